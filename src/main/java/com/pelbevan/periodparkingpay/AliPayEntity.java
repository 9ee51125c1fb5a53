/*
 * Holds the Alipay order parameters the server returns, read from one JSON object. AliPayClient
 * later turns them into the signed order string.
 */
package com.pelbevan.periodparkingpay;

import org.json.JSONObject;

/**
 * 支付宝支付实体类
 */
public class AliPayEntity {

	/**
	 * Amount in hundredths, which AliPayClient divides by 100 to get total_fee.
	 */
	public int total_fee;
	public String _input_charset;
	public String notify_url;
	public String outTradeNo;
	public String partner;
	public String private_key;
	public String seller_id;
	public String subject;
	public String valid_period;

	/**
	 * A null object leaves every string null and the fee at 0. Otherwise each missing key gives an
	 * empty string, and a missing fee gives 0, through optString and optInt.
	 */
	protected AliPayEntity(JSONObject dic) {
		if(dic != null) {
			this._input_charset = dic.optString("_input_charset");
			this.private_key = dic.optString("private_key");
			this.total_fee = dic.optInt("total_fee");
			this.subject = dic.optString("subject");
			this.notify_url = dic.optString("notify_url");
			this.outTradeNo = dic.optString("outTradeNo");
			this.valid_period = dic.optString("valid_period");
			this.seller_id = dic.optString("seller_id");
			this.partner = dic.optString("partner");
		}
	}
	
	public int getTotal_fee() {
		return total_fee;
	}

	public String get_input_charset() {
		return _input_charset;
	}
	public String getNotify_url() {
		return notify_url;
	}

	public String getOutTradeNo() {
		return outTradeNo;
	}

	public String getPartner() {
		return partner;
	}

	public String getPrivate_key() {
		return private_key;
	}

	public String getSeller_id() {
		return seller_id;
	}

	public String getSubject() {
		return subject;
	}

	public String getValid_period() {
		return valid_period;
	}

}
