/*
 * One withdrawal record parsed from a JSON object, with its numeric status turned into a display
 * message when asked.
 */
package com.pelbevan.periodparkingpay;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 提现记录查询实体
 */
public class ExpScheduleEntity {
	private String pay_status_msg;
	private String prepayid;
	private String total_fee; // :"0.07"
	private String timestamp;
	private String pay_status;
	
	public ExpScheduleEntity(JSONObject json) {
		if (json != null) {
			prepayid = json.optString("prepayid");
			total_fee = json.optString("total_fee");
			timestamp = json.optString("timestamp");
			pay_status = json.optString("pay_status");
		}
	}

	public String getPay_status() {
		return pay_status;
	}

	public String getPay_status_msg() {
		String ret = "";
		// A missing or empty status counts as 0, and like any value not listed below it reads as
		// 预支付. The message is worked out again on each call.
		switch (TextUtils.isEmpty(pay_status) ? 0 : Integer.valueOf(pay_status)) {
		case -1:
			ret = "支付失败";
			break;
		case 1:
			ret = "预支付";
			break;
		case 2:
			ret = "支付中";
			break;
		case 3:
			ret = "支付成功";
			break;
		default:
			ret = "预支付";
		}
		return ret;
	}

	public String getPrepayid() {
		return prepayid;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getTotal_fee() {
		return total_fee;
	}

}
