/*
 * Mutable description of one payment or withdrawal order: trade number, title, detail and an
 * amount in cents, filled through setters before it is handed to a pay or withdrawal client.
 */
package com.pelbevan.periodparkingpay;

/**
 * 支付/提现订单
 */
public class OrderEntity {

	private String tradeNo;
	private String title;
	private String detail;
	private int price; // 分

	public String getTradeNo() {
		return tradeNo;
	}

	public void setTradeNo(String tradeNo) {
		this.tradeNo = tradeNo;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

}
