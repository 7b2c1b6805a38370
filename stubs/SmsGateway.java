// Stand-in for the SMS gateway (www.smsgateway.example:8080) that SmsOperator talks to; not the real gateway.
// It keeps the accounts of a properties file in memory and answers S058, S059, S060 and S691 on loopback.
// Start: java stubs/SmsGateway.java <port> <accounts file>
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class SmsGateway {

	public static void main(String[] args) throws IOException {
		Properties accounts = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8)) {
			accounts.load(reader);
		}
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("SmsGateway listening on port " + server.getLocalPort());
			while (true) {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					String request = in.readLine();
					for (String line = request; line != null && line.length() > 0; line = in.readLine())
						;
					Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
					out.write("HTTP/1.0 200 OK\r\n\r\n" + answer(accounts, request == null ? "" : request));
					out.flush();
				} catch (IOException e) {
					System.out.println(e);
				}
			}
		}
	}

	// account line: REGISTRYCODE=password,balance; waiting messages: REGISTRYCODE.mo=mobile:text;mobile:text
	// the values between the tags come URL-encoded (UTF-8), as SmsOperator sends them
	static String answer(Properties accounts, String request) {
		String reg = tag(request, "REGISTRYCODE"), command = tag(request, "COMMAND");
		String[] account = accounts.getProperty(reg, "").split(",");
		if (account.length < 2 || !account[0].equals(tag(request, "PWD")))
			return "result=-2&des=注册号或密码错误！";
		int balance = Integer.parseInt(account[1]);
		if (command.equals("S059"))
			return "result=0&balance=" + balance;
		if (command.equals("S691"))
			return "result=0&des=" + Objects.toString(accounts.remove(reg + ".mo"), "");
		if (!command.equals("S058") && !command.equals("S060"))
			return "result=-3&des=未知命令！";
		// S058: one CONTENT and TIM before all the mobiles; S060: each MOBILE followed by its own CONTENT and TIM
		List<String> messages = new ArrayList<>();
		Matcher m = Pattern.compile("<MOBILE>(.*?)</MOBILE>(?:<CONTENT>(.*?)</CONTENT><TIM>(.*?)</TIM>)?").matcher(request);
		while (m.find())
			messages.add(m.group(1) + ", " + (m.group(2) == null ? tag(request, "TIM") + ", " + tag(request, "CONTENT")
					: URLDecoder.decode(m.group(3) + ", " + m.group(2), StandardCharsets.UTF_8)));
		if (messages.size() > balance)
			return "result=-4&des=余额不足！";
		accounts.setProperty(reg, account[0] + "," + (balance - messages.size()));
		messages.forEach(System.out::println);
		return "result=0&des=成功提交" + messages.size() + "条短信";
	}

	static String tag(String request, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(request);
		return m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : "";
	}
}
