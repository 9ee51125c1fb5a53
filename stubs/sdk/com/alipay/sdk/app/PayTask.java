/*
 * Stand-in for the Alipay SDK class PayTask (the real one hands the signed order to Alipay and
 * blocks until the user has paid or cancelled). No payment can be made here: it answers "user
 * cancelled" unless a test's own call has set it to pay.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static volatile boolean paid = false;
	private static volatile String lastPayInfo;

	/** Only for tests: make the following payments succeed (true) or be cancelled (false). */
	public static void setPaidForTest(boolean pay) {
		paid = pay;
	}

	/** Only for tests: the signed order string of the last pay call (read-only). */
	public static String lastPayInfoForTest() {
		return lastPayInfo;
	}

	/**
	 * The activity is ignored here; the real task opens its payment page from it.
	 */
	public PayTask(Activity activity) {
	}

	/** Pays the order described by payInfo; returns Alipay's answer "resultStatus={..};memo={..};result={..}". */
	public String pay(String payInfo) {
		lastPayInfo = payInfo;
		if (paid) {
			return "resultStatus={9000};memo={};result={" + payInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
