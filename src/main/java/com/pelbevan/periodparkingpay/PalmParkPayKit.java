package com.pelbevan.periodparkingpay;

import android.app.Activity;

public class PalmParkPayKit {

	WXPayClient wxPayClient;
	AliPayClient aliPayClient;
	/**
	 * Kept here and passed to pay by aliPay() and wxPay(). If it was never set, AliPayClient
	 * answers 900.
	 */
	OrderEntity orderEntity;

	private PalmParkPayKit(Activity context) {
	}

	/**
	 * create a class kit
	 * 
	 * @param context
	 * @return
	 */
	public static PalmParkPayKit kit(Activity context, String userId,
			String password) {
		PalmParkPayKit kit = new PalmParkPayKit(context);
		// Both clients start without a listener until registerPayListener.
		kit.wxPayClient = WXPayClient.kit(context, userId, password, null);
		kit.aliPayClient = AliPayClient.kit(context, userId, password, null);
		return kit;
	}

	/**
	 * set pay entity required for request
	 * 
	 * @param orderEntity
	 */
	public void setOrder(OrderEntity orderEntity) {
		this.orderEntity = orderEntity;
	}

	/**
	 * register pay listener
	 * 
	 * @param listener
	 */
	public void registerPayListener(PalmParkPayListener listener) {
		wxPayClient.registerPayListener(listener);
		aliPayClient.registerPayListener(listener);
	}

	/**
	 * 使用已设置的订单发起支付宝支付
	 */
	public void aliPay() {
		// The server first creates the Alipay payment data, then the SDK is started.
		aliPayClient.pay(this.orderEntity);
	}

	/**
	 * mask that 使用本地保存的订单
	 */
	public void aliPay(AliPayEntity payment) {
		// Skips the server; the entity must already carry partner, key and amount.
		aliPayClient.pay(payment);
	}

	/**
	 * 使用已设置的订单发起微信支付
	 */
	public void wxPay() {
		wxPayClient.pay(this.orderEntity);
	}

	/**
	 * 使用本地保存的微信订单
	 */
	public void wxPay(WXPayEntity payment) {
		wxPayClient.pay(payment);
	}

	/**
	 * wx async request the order list
	 */
	public void asyncPayListsOfWX() {
		wxPayClient.asyncScheduleOfPayLists();
	}

	/**
	 * ali async request the order list
	 */
	public void asyncPayListsOfAli() {
		aliPayClient.asyncScheduleOfPayLists();
	}

	/**
	 * destory the clients
	 */
	public void destory() {
		if (aliPayClient != null)
			this.aliPayClient.destory();
		if (wxPayClient != null)
			this.wxPayClient.destory();
	}
}
