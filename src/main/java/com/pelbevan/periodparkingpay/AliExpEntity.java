/*
 * Immutable holder pairing an Alipay account id with a display name; toString returns only the
 * account id.
 */
package com.pelbevan.periodparkingpay;

/**
 * 支付宝提现账户
 */
public class AliExpEntity {

	private String userid; // 支付宝账号
	private String username;

	public AliExpEntity(String userid, String username) {
		this.userid = userid;
		this.username = username;
	}

	public String getUserid() {
		return userid;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public String toString() {
		return userid;
	}

}
