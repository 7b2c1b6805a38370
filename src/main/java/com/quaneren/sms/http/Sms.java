/*
 * Holds one message's phone, text and tim value for a batch send.
 */
package com.quaneren.sms.http;

public class Sms {
	public String phone = " ";
	public String content = " ";
	public String tim = "";
}
