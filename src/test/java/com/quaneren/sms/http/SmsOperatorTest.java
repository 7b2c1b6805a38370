/*
 * Tests SmsOperator end to end against the gateway program in stubs/SmsGateway.java, run as a
 * child process on a free loopback port. startGateway sets sms.host and sms.port before calling
 * SmsOperator.getInstance(), and every test shares that one operator and the gateway's in-memory
 * account balances. Balance tests compare readings taken before and after a send, so they do not
 * depend on test order. The one ordered test kills the gateway and must run last.
 */
package com.quaneren.sms.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Runs each job against the stand-in gateway stubs/SmsGateway.java, started as the README starts it.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SmsOperatorTest {

	/**
	 * Destroyed in stopGateway, and also earlier by gatewayUnreachableOrSilent.
	 */
	private static Process gateway;
	private static SmsOperator operator;

	@BeforeAll
	static void startGateway() throws Exception {
		int port;
		// Binding port 0 lets the OS pick a free port; the socket closes before the child binds
		// that same number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Uses the running JDK's java launcher; merging stderr into stdout lets the assertion
		// below show a startup error as its message.
		gateway = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=UTF-8",
				"stubs/SmsGateway.java", String.valueOf(port), "stubs/accounts.properties").redirectErrorStream(true).start();
		// Blocks until the child prints its first line. The gateway prints "listening" only after
		// binding, so later requests can connect; null means the child exited silently.
		String line = new BufferedReader(new InputStreamReader(gateway.getInputStream())).readLine();
		assertTrue(line != null && line.startsWith("SmsGateway listening"), line);
		System.setProperty("sms.host", "localhost");
		System.setProperty("sms.port", String.valueOf(port));
		operator = SmsOperator.getInstance();
	}

	@AfterAll
	static void stopGateway() {
		gateway.destroy();
	}

	/**
	 * Example: "result=0, balance=57" gives indexOf("balance=") + 8 at the digits, so 57.
	 */
	private static int balance() {
		String res = operator.getBalance("DEMO", "demo");
		assertTrue(res.matches("result=0, balance=\\d+"), res);
		return Integer.parseInt(res.substring(res.indexOf("balance=") + 8));
	}

	@Test
	void sendMulSmsSkipsInvalidNumbersAndCostsOneEach() {
		int before = balance();
		// "12345" fails IsMobile and is skipped, while the other two pass, so 2 are submitted and
		// the balance drops by 2.
		String res = operator.sendMulSms("DEMO", "demo", "", "群发测试", new String[] { "13800138000", "12345", "01012345678" });
		assertEquals("result=0, des=成功提交2条短信", res);
		assertEquals(before - 2, balance());
		assertEquals("result=0, des=成功提交1条短信", operator.sendMulSms("DEMO", "demo", "", "第一行\r\n第二行", new String[] { "13800138000" }));
	}

	@Test
	void sendSmsSendsEachItsOwn() {
		Sms sms = new Sms();
		sms.phone = "13900139000";
		sms.content = "单发测试";
		int before = balance();
		// The null entry is skipped, so only one message is charged.
		assertTrue(operator.sendSms("DEMO", "demo", new Sms[] { sms, null }).startsWith("result=0, des="));
		assertEquals(before - 1, balance());
		Sms twoLines = new Sms();
		twoLines.phone = "13800138000";
		twoLines.content = "第一行\r\n第二行";
		// Each Sms counts as one message even when its content holds CRLF, so the total is 2.
		assertEquals("result=0, des=成功提交2条短信", operator.sendSms("DEMO", "demo", new Sms[] { twoLines, sms }));
	}

	@Test
	void getMoListsWaitingMessagesOnce() {
		// The gateway deletes the waiting messages when it answers S691, so a second call returns
		// an empty des.
		assertEquals("result=0, des=13800138000:你好;13900139000:TD", operator.getMo("DEMO", "demo"));
		assertEquals("result=0, des=", operator.getMo("DEMO", "demo"));
	}

	@Test
	void getBalanceWithWrongPasswordTakesDesBranch() {
		String res = operator.getBalance("DEMO", "wrong");
		assertTrue(res.startsWith("result=-") && res.contains(", des="), res);
	}

	@Test
	void checksBeforeSending() {
		String[] phones = { "13800138000" };
		Sms[] sms = { new Sms() };
		for (String res : new String[] { operator.sendMulSms("", "demo", "", "x", phones), operator.sendSms("", "demo", sms),
				operator.getBalance("", "demo"), operator.getMo(null, "demo") })
			assertEquals("result=-1, des=注册号不能为空！", res);
		for (String res : new String[] { operator.sendMulSms("DEMO", "", "", "x", phones), operator.sendSms("DEMO", null, sms),
				operator.getBalance("DEMO", ""), operator.getMo("DEMO", "") })
			assertEquals("result=-1, des=密码不能为空！", res);
		assertEquals("result=-1, des=手机号码不能为空！", operator.sendMulSms("DEMO", "demo", "", "x", null));
		assertEquals("result=-1, des=全部为非法手机号,请输入正确手机号!", operator.sendMulSms("DEMO", "demo", "", "x", new String[] { "123", null }));
		String[] many = new String[101];
		Arrays.fill(many, "13800138000");
		assertEquals("result=-1, des=手机号码不能超过100个！", operator.sendMulSms("DEMO", "demo", "", "x", many));
		assertEquals("result=-1, des=短信内容不能为空！", operator.sendMulSms("DEMO", "demo", "", "", phones));
		assertEquals("result=-1, des=短信对象不能为空！", operator.sendSms("DEMO", "demo", null));
		// An array of 101 nulls still gets the size message, so the count is checked before the
		// contents.
		assertEquals("result=-1, des=短信不能超过100个！", operator.sendSms("DEMO", "demo", new Sms[101]));
		assertEquals("result=-1, des=短信不能为空！", operator.sendSms("DEMO", "demo", sms));
	}

	@Test
	void isMobileForms() {
		// Accepted: 11 digits starting with 1, or 11 to 12 digits starting with 0.
		for (String mobile : new String[] { "13800138000", "01012345678", "010123456789" })
			assertTrue(operator.IsMobile(mobile), mobile);
		for (String mobile : new String[] { "1380013800", "138001380001", "23800138000", "0101234567", "1380013800a" })
			assertFalse(operator.IsMobile(mobile), mobile);
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void gatewayUnreachableOrSilent() throws Exception {
		gateway.destroy();
		// Waiting for exit frees the port, so the next connect is refused.
		gateway.waitFor();
		assertTrue(operator.getBalance("DEMO", "demo").startsWith("result=-1, des=java.net.ConnectException"));
		try (ServerSocket silent = new ServerSocket(Integer.getInteger("sms.port"), 50, InetAddress.getLoopbackAddress())) {
			// Runs asynchronously because accept() must proceed on this thread while the request
			// waits.
			CompletableFuture<String> res = CompletableFuture.supplyAsync(() -> operator.getBalance("DEMO", "demo"));
			try (Socket socket = silent.accept()) {
				socket.shutdownOutput(); // closes without answering
				assertEquals("result=-1, des=接收服务器响应错误！", res.get(10, TimeUnit.SECONDS));
			}
		}
	}
}
