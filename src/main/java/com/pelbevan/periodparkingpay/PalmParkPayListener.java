/*
 * Callbacks through which IPayClient subclasses return order lists, order-creation failures and
 * payment results.
 */
package com.pelbevan.periodparkingpay;

import java.util.List;

public interface PalmParkPayListener {

	/**
	 * 获取的订单回调列表
	 */
	void payKit_scheduleOfPayLists(List ls, int code, String msg);

	/**
	 * 生成微信/支付宝订单(从服务器获取微信/支付宝支付相关信息)
	 */
	void payKit_createPayList(Object ls, int code, String msg);

	/**
	 * 微信/支付宝支付结果
	 */
	void payKit_payStatus(int code, String msg);

}
