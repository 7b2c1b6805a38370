// Example: works each job of the library through SmsOperator.getInstance() and prints what it returns.
// Run: java -Dsms.host=localhost -Dsms.port=8080 -cp target/classes example/SmsExample.java DEMO demo 13800138000 13900139000
import com.quaneren.sms.http.Sms;
import com.quaneren.sms.http.SmsOperator;
import java.util.Arrays;

public class SmsExample {

	public static void main(String[] args) {
		// Needs at least the registry code and password; any further arguments are phone numbers,
		// and none gives an empty array.
		String reg = args[0], pwd = args[1];
		String[] phones = Arrays.copyOfRange(args, 2, args.length);
		SmsOperator operator = SmsOperator.getInstance();
		System.out.println("getBalance: " + operator.getBalance(reg, pwd));
		System.out.println("sendMulSms: " + operator.sendMulSms(reg, pwd, "", "您好，这是一条群发短信", phones));
		Sms[] sms = new Sms[phones.length];
		for (int i = 0; i < phones.length; i++) {
			sms[i] = new Sms();
			sms[i].phone = phones[i];
			sms[i].content = "您好，这是第" + (i + 1) + "条单发短信";
		}
		System.out.println("sendSms: " + operator.sendSms(reg, pwd, sms));
		System.out.println("getMo: " + operator.getMo(reg, pwd));
		// Asked again so the drop after both sends shows.
		System.out.println("getBalance: " + operator.getBalance(reg, pwd));
	}
}
