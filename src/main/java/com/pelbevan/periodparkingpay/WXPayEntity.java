/*
 * Holds a server-created prepay order parsed from one JSON object; callPay passes its fields to
 * the payment SDK.
 */
package com.pelbevan.periodparkingpay;

import org.json.JSONObject;

/**
 * 微信支付实体类(服务器生成的预支付订单)
 */
public class WXPayEntity {

	public String appid;
	public String partnerid;
	public String prepayid;
	public String packageValue; // "package"
	public String noncestr;
	public String timestamp;
	public String sign;
	public String outTradeNo;
	public int total_fee;

	/**
	 * Missing keys become empty strings, and total_fee becomes 0, so a partial object still
	 * builds; the SDK then gets those empty values.
	 */
	protected WXPayEntity(JSONObject dic) {
		this.appid = dic.optString("appid");
		this.partnerid = dic.optString("partnerid");
		this.prepayid = dic.optString("prepayid");
		// The JSON key is "package", a Java keyword, so the field is named packageValue.
		this.packageValue = dic.optString("package");
		this.noncestr = dic.optString("noncestr");
		this.timestamp = dic.optString("timestamp");
		this.sign = dic.optString("sign");
		this.outTradeNo = dic.optString("outTradeNo");
		this.total_fee = dic.optInt("total_fee");
	}

	public String getAppid() {
		return appid;
	}

	public String getPartnerid() {
		return partnerid;
	}

	public String getPrepayid() {
		return prepayid;
	}

	public String getPackageValue() {
		return packageValue;
	}

	public String getNoncestr() {
		return noncestr;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getSign() {
		return sign;
	}

}
