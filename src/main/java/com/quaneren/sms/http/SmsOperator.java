/*
 * Builds gateway requests from credentials and messages, sends each over a raw socket as an
 * HTTP/1.0 GET whose path carries tag-wrapped fields, and turns the reply into a "result=...,
 * des=..." string. Each public network method checks its inputs first and returns a result=-1
 * string without connecting when a check fails. It then opens a fresh socket, hands writing and
 * reading to writeToReadFromSocket, parses the reply and closes the socket. Those methods are
 * synchronized on the one shared instance, so calls run one at a time, and exceptions come back as
 * result=-1 text rather than being thrown.
 */
package com.quaneren.sms.http;

import java.net.Socket;
import java.net.URLEncoder;

public class SmsOperator {

	/**
	 * Sole instance; the constructor is private, so callers reach it only through getInstance.
	 */
	private final static SmsOperator m_instance = new SmsOperator();
	/**
	 * Gateway address is read once at class load from the sms.host and sms.port system properties,
	 * falling back to the defaults when unset; Integer.getInteger also falls back when the port
	 * value is not a number.
	 */
	private final static String host = System.getProperty("sms.host", "www.smsgateway.example");
	private final static int port = Integer.getInteger("sms.port", 8080);
	
	private SmsOperator() {
	}

	public static SmsOperator getInstance() {
		return m_instance;
	}

	/**
	 * Sends one shared content and tim to many numbers. Checks run in order (reg, pwd, phone
	 * array, at least one valid number, count, content), and the first failure decides the message
	 * returned. The 100 limit counts array entries, invalid ones included.
	 */
	public synchronized String sendMulSms(String reg, String pwd, String tim, String content, String[] phone) {
		String strRes;
		try {
			int result = -1;
			String des = "";

			Boolean bol = false;
			if (reg == null || reg.length() == 0) {
				return "result=-1, des=注册号不能为空！";
			} else if (pwd == null || pwd.length() == 0) {
				return "result=-1, des=密码不能为空！";
			} else if (phone == null) {
				return "result=-1, des=手机号码不能为空！";
			} else {
				// One entry passing IsMobile is enough to go on; null and invalid entries are
				// skipped here and again when the request is built.
				for (int i = 0; i < phone.length; i++) {
					if (phone[i] != null && IsMobile(phone[i])) {
						bol = true;
						break;
					}
				}
			}
			if (bol == false) {
				return "result=-1, des=全部为非法手机号,请输入正确手机号!";
			}
			if (phone.length > 100) {
				return "result=-1, des=手机号码不能超过100个！";
			} else if (content == null || content.length() == 0) {
				return "result=-1, des=短信内容不能为空！";
			} else if (tim == null) {
				// A null tim becomes empty so the encode call below receives a string.
				tim = "";
			}

			StringBuilder bufcon = new StringBuilder();
			// Credentials, tim and content are URL-encoded because they travel in the request
			// path; numbers are appended as-is since IsMobile lets only digits through.
			bufcon.append("/<END><COMMAND>S058" + "</COMMAND><REGISTRYCODE>" + URLEncoder.encode(reg, "UTF-8") + "</REGISTRYCODE><PWD>"
					+ URLEncoder.encode(pwd, "UTF-8") + "</PWD><TIM>" + URLEncoder.encode(tim, "UTF-8") + "</TIM><CONTENT>"
					+ URLEncoder.encode(content, "UTF-8") + "</CONTENT>");
			boolean bolMobile = false;

			int i = 0;
			for (i = 0; i < phone.length; i++) {
				if (phone[i] != null && IsMobile(phone[i])) {
					bufcon.append("<SMSID>");
					// SMSID is the 1-based position in the input array, so skipped entries leave
					// gaps: for {null, "13800000000"} the only id sent is 2.
					bufcon.append((i + 1));
					bufcon.append("</SMSID>");
					bufcon.append("<MOBILE>");
					bufcon.append(phone[i]);
					bufcon.append("</MOBILE>");

					bolMobile = true;
				}
			}
			bufcon.append("</END>");

			if (bolMobile == true) {
				Socket socket = new Socket(host, port);
				StringBuilder buf = new StringBuilder();
				// A bare request line, one header and a blank line; HTTP/1.0 means one request per
				// connection.
				buf.append("GET ").append(bufcon.toString()).append(" HTTP/1.0\r\n")
						.append("Content-Type: application/x-www-form-urlencoded\r\n").append("\r\n");
				String rawResponse = writeToReadFromSocket(socket, buf.toString());

				// Both groups are greedy and stop at a line end; a reply "result=0&des=ok</DES>"
				// gives result 0 and des "ok</DES>". A non-integer first group throws
				// NumberFormatException, which the catch turns into the returned text.
				java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("result=(.*)&des=(.*)");
				java.util.regex.Matcher matcher = pattern.matcher(rawResponse);
				if (matcher.find()) {
					result = Integer.parseInt(matcher.group(1));
					des = matcher.group(2);
					strRes = "result=" + result + ", des=" + des;
				} else
					strRes = "result=-1, des=接收服务器响应错误！";
				socket.close();
			} else
				strRes = "result=-1, des=手机号码不能为空！";
		} catch (Exception e) {
			// Connect, encode and parse failures all end here as text instead of propagating.
			strRes = "result=-1, des=" + e.toString();
		}
		return strRes;
	}
	
	/**
	 * Sends messages that each carry their own phone, content and tim. There is no up-front check
	 * for a valid number; when no entry passes IsMobile nothing is sent and an error string is
	 * returned.
	 */
	public synchronized String sendSms(String reg, String pwd, Sms[] sms) {
		String strRes;
		try {
			int result = -1;
			String des = "";

			if (reg == null || reg.length() == 0) {
				return "result=-1, des=注册号不能为空！";
			} else if (pwd == null || pwd.length() == 0) {
				return "result=-1, des=密码不能为空！";
			} else if (sms == null) {
				return "result=-1, des=短信对象不能为空！";				
			} else if (sms.length > 100) {
				return "result=-1, des=短信不能超过100个！";
			}

			StringBuilder bufcon = new StringBuilder();
			bufcon.append("/<END><COMMAND>S060" + "</COMMAND><REGISTRYCODE>" + URLEncoder.encode(reg, "UTF-8") + "</REGISTRYCODE><PWD>"
					+ URLEncoder.encode(pwd, "UTF-8") + "</PWD>");
			boolean bolMobile = false;

			int i = 0;
			for (i = 0; i < sms.length; i++) {
				// A null phone inside a non-null Sms makes IsMobile throw, which ends the whole
				// call through the catch below.
				if (sms[i] != null && IsMobile(sms[i].phone)) {
					bufcon.append("<SMSID>");
					bufcon.append((i + 1));
					bufcon.append("</SMSID>");
					bufcon.append("<MOBILE>");
					bufcon.append(sms[i].phone);
					bufcon.append("</MOBILE>");
					bufcon.append("<CONTENT>");
					// String.valueOf turns a null content or tim into the text "null" instead of
					// failing the encode.
					bufcon.append(URLEncoder.encode(String.valueOf(sms[i].content), "UTF-8"));
					bufcon.append("</CONTENT>");
					bufcon.append("<TIM>");
					bufcon.append(URLEncoder.encode(String.valueOf(sms[i].tim), "UTF-8"));
					bufcon.append("</TIM>");

					bolMobile = true;
				}
			}
			bufcon.append("</END>");

			if (bolMobile == true) {
				Socket socket = new Socket(host, port);
				StringBuilder buf = new StringBuilder();
				buf.append("GET ").append(bufcon.toString()).append(" HTTP/1.0\r\n")
						.append("Content-Type: application/x-www-form-urlencoded\r\n").append("\r\n");
				String rawResponse = writeToReadFromSocket(socket, buf.toString());

				java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("result=(.*)&des=(.*)");
				java.util.regex.Matcher matcher = pattern.matcher(rawResponse);
				if (matcher.find()) {
					result = Integer.parseInt(matcher.group(1));
					des = matcher.group(2);
					strRes = "result=" + result + ", des=" + des;
				} else
					strRes = "result=-1, des=接收服务器响应错误！";
				socket.close();
			} else
				strRes = "result=-1, des=短信不能为空！";
		} catch (Exception e) {
			strRes = "result=-1, des=" + e.toString();
		}
		return strRes;
	}
	
	/**
	 * Sends only credentials and returns "result=..., balance=..." when the reply carries a
	 * balance field.
	 */
	public synchronized String getBalance(String reg, String pwd) {
		String strRes;
		try {
			int result = -1;
			String des = "";

			if (reg == null || reg.length() == 0) {
				return "result=-1, des=注册号不能为空！";
			} else if (pwd == null || pwd.length() == 0) {
				return "result=-1, des=密码不能为空！";
			}

			StringBuilder bufcon = new StringBuilder();
			bufcon.append("/<END><COMMAND>S059" + "</COMMAND><REGISTRYCODE>" + URLEncoder.encode(reg, "UTF-8") + "</REGISTRYCODE><PWD>"
					+ URLEncoder.encode(pwd, "UTF-8") + "</PWD></END>");

			Socket socket = new Socket(host, port);
			StringBuilder buf = new StringBuilder();
			buf.append("GET ").append(bufcon.toString()).append(" HTTP/1.0\r\n")
					.append("Content-Type: application/x-www-form-urlencoded\r\n").append("\r\n");
			String rawResponse = writeToReadFromSocket(socket, buf.toString());

			java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("result=(.*)&balance=(.*)");
			java.util.regex.Matcher matcher = pattern.matcher(rawResponse);
			if (matcher.find()) {
				result = Integer.parseInt(matcher.group(1));
				des = matcher.group(2);
				strRes = "result=" + result + ", balance=" + des;
			} else {
				// A reply without a balance field is tried against the des form before a parse
				// error is reported.
				pattern = java.util.regex.Pattern.compile("result=(.*)&des=(.*)");
				matcher = pattern.matcher(rawResponse);
				if (matcher.find()) {
					result = Integer.parseInt(matcher.group(1));
					des = matcher.group(2);
					strRes = "result=" + result + ", des=" + des;
				} else
					strRes = "result=-1, des=接收服务器响应错误！";
			}

			socket.close();
		} catch (Exception e) {
			strRes = "result=-1, des=" + e.toString();
		}
		return strRes;
	}
	
	/**
	 * Same credential-only request under another command code, but the reply is parsed with
	 * indexOf instead of a pattern, so the first "&des=" wins.
	 */
	public synchronized String getMo(String reg, String pwd) {
		String strRes;
		try {
			if (reg == null || reg.length() == 0) {
				return "result=-1, des=注册号不能为空！";
			} else if (pwd == null || pwd.length() == 0) {
				return "result=-1, des=密码不能为空！";
			}

			StringBuilder bufcon = new StringBuilder();
			bufcon.append("/<END><COMMAND>S691" + "</COMMAND><REGISTRYCODE>" + URLEncoder.encode(reg, "UTF-8") + "</REGISTRYCODE><PWD>"
					+ URLEncoder.encode(pwd, "UTF-8") + "</PWD></END>");

			Socket socket = new Socket(host, port);
			StringBuilder buf = new StringBuilder();
			buf.append("GET ").append(bufcon.toString()).append(" HTTP/1.0\r\n")
					.append("Content-Type: application/x-www-form-urlencoded\r\n").append("\r\n");
			String rawResponse = writeToReadFromSocket(socket, buf.toString());

			int result = -1;
			String des = "";
			int begin = rawResponse.indexOf("result=");
			int end = rawResponse.indexOf("&des=");
			// 7 is the length of "result=" and 5 that of "&des="; for "result=3&des=x", begin is 0
			// and end is 8, so result is parsed from substring(7, 8) as 3 and des is "x". The
			// range check keeps substring from throwing when the markers are missing or out of
			// order.
			if (begin >= 0 && end >= 0 && begin + 7 <= end) {
				result = Integer.parseInt(rawResponse.substring(begin + 7, end));
				des = rawResponse.substring(end + 5);
				strRes = "result=" + result + ", des=" + des;
			} else
				strRes = "result=-1, des=接收服务器响应错误!</DES>";

			socket.close();
		} catch (Exception e) {
			strRes = "result=-1, des=" + e.toString();
		}
		return strRes;
	}

	/**
	 * Writes the request as UTF-8 and reads characters until the text ends with "</DES>" or the
	 * stream ends, so anything after that tag is left unread. A failure returns the exception
	 * text, which callers then parse like a reply.
	 */
	private String writeToReadFromSocket(Socket socket, String writeTo) {
		try {
			java.io.BufferedWriter bufferedWriter = new java.io.BufferedWriter(
					new java.io.OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
			bufferedWriter.write(writeTo);
			bufferedWriter.flush();
			java.io.BufferedReader bufferedReader = new java.io.BufferedReader(
					new java.io.InputStreamReader(socket.getInputStream(), "UTF-8"));
			int aChar = -1;
			StringBuilder sb = new StringBuilder();
			// read (each read waits for the gateway) until the closing DES tag or the end of the stream
			while ((aChar = bufferedReader.read()) != -1) {
				sb.append((char) aChar);
				if (sb.toString().endsWith("</DES>")) {
					break;
				}
			}
			// Closing the reader closes the socket's input stream, which also closes the socket.
			bufferedReader.close();
			return sb.toString();
		} catch (Exception e) {
			return e.toString();
		}
	}
	
	/**
	 * Accepts 0 followed by 10 or 11 digits, or 1 followed by exactly 10 digits; Pattern.matches
	 * needs the whole string to match, so "13800000000" passes and " 13800000000" does not. A null
	 * argument throws.
	 */
	public Boolean IsMobile(String mobile)
    {
        return java.util.regex.Pattern.matches("^0([0-9]{10,11})$|(1[0-9]{10})", mobile);
    }

}
