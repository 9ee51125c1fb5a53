/*
 * Stand-in for the WeChat pay SDK (the real SDK hands the prepaid order to the WeChat app and
 * reports its errCode). No payment can be made here: it answers "user cancelled" unless a test's
 * own call has set it to pay.
 */
package com.tencent.mm.sdk;

import android.app.Activity;

public class WXPayTask {

	public static final int ERR_OK = 0;
	public static final int ERR_USER_CANCEL = -2;

	private static volatile boolean paid = false;

	/** Only for tests: make the following payments succeed (true) or be cancelled (false). */
	public static void setPaidForTest(boolean pay) {
		paid = pay;
	}

	public WXPayTask(Activity activity) {
	}

	/**
	 * Pays the prepaid order; blocks like the SDK round trip and returns the errCode.
	 */
	public int pay(String appid, String partnerid, String prepayid,
			String noncestr, String timestamp, String packageValue, String sign) {
		return paid ? ERR_OK : ERR_USER_CANCEL;
	}

}
