package com.pelbevan.periodparkingpay;

/**
 * 微信提现账户
 */
public class WXExpEntity {

	private String openid;
	private String nickname;

	public WXExpEntity(String openid, String nickname) {
		this.openid = openid;
		this.nickname = nickname;
	}

	public String getOpenid() {
		return openid;
	}

	public String getNickname() {
		return nickname;
	}

	/**
	 * The display text is the openid alone, not the nickname.
	 */
	@Override
	public String toString() {
		return openid;
	}

}
