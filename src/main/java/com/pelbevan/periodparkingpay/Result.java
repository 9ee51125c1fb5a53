/*
 * Parses a raw payment result string into status, memo and result, each taken from between "key={"
 * and the next "};".
 */
package com.pelbevan.periodparkingpay;

/**
 * 支付宝支付结果 "resultStatus={9000};memo={…};result={…}"
 */
class Result {

	public String resultStatus;
	public String memo;
	public String result;

	Result(String rawResult) {
		if (rawResult == null) {
			// A null input leaves all three fields null.
			return;
		}
		resultStatus = valueOf(rawResult, "resultStatus");
		memo = valueOf(rawResult, "memo");
		result = valueOf(rawResult, "result");
	}

	private static String valueOf(String raw, String key) {
		String prefix = key + "={";
		int start = raw.indexOf(prefix);
		if (start < 0) {
			return null;
		}
		start += prefix.length();
		int end = raw.indexOf("};", start);
		if (end < 0) {
			// The last field has no trailing "};", so the final '}' closes it; e.g.
			// "memo={};result={ok}" gives result "ok".
			end = raw.lastIndexOf('}');
		}
		return end < start ? null : raw.substring(start, end);
	}

}
