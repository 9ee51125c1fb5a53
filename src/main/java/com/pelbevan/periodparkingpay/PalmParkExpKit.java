package com.pelbevan.periodparkingpay;

import android.app.Activity;
import android.content.Context;

/**
 * Front for the WeChat and Alipay withdrawal clients, which share the credentials and one
 * listener.
 */
public class PalmParkExpKit {

	WXExpClient wxExpClient;
	AliExpClient aliExpClient;

	private PalmParkExpKit(Context context) {
	}

	/**
	 * create a class kit
	 * 
	 * @param context
	 * @return
	 */
	public static PalmParkExpKit kit(Activity context, String userId,
			String password) {
		// Both clients start without a listener; call registerExpListener before any request or
		// its results are dropped.
		PalmParkExpKit kit = new PalmParkExpKit(context);
		kit.wxExpClient = WXExpClient.client(context, userId, password, null);
		kit.aliExpClient = AliExpClient.client(context, userId, password, null);
		return kit;
	}

	/**
	 * The same order goes to both clients; withdrawing needs it first.
	 */
	public void setDebitInfo(OrderEntity entity) {
		wxExpClient.setDebitEntity(entity);
		aliExpClient.setDebitEntity(entity);
	}

	/**
	 * register exp listener
	 * 
	 * @param listener
	 */
	public void registerExpListener(PalmParkExpListener listener) {
		wxExpClient.registerExpListener(listener);
		aliExpClient.registerExpListener(listener);
	}

	/**
	 * async query wx export cash list
	 */
	public void asyncQueryscheduleOfWXExportCash() {
		wxExpClient.asyncScheduleOfExpLists();
	}

	/**
	 * async query ali export cash list
	 */
	public void asyncQueryscheduleOfAliExportCash() {
		aliExpClient.asyncScheduleOfExpLists();
	}

	/**
	 * async get a wx user and make wx export cash
	 */
	public void asyncExportCashToWX(WXExpEntity entity) {
		wxExpClient.asyncExportCash(entity);
	}

	/**
	 * mask ali export cash
	 * 
	 * @param entity
	 */
	public void asyncExportCashToALI(AliExpEntity entity) {
		aliExpClient.asyncExportCash(entity);
	}

	/**
	 * load wx history users
	 */
	public void asyncLoadHisUsersOfWX() {
		wxExpClient.asyncHisUsers();
	}

	/**
	 * load ali histiry users
	 */
	public void asyncLoadHisUsersOfAli() {
		aliExpClient.asyncHisUsers();
	}

	/**
	 * async get current wx user
	 */
	public void asyncAuthorWX() {
		wxExpClient.asyncAuthorCurUser();
	}

	/**
	 * destory the clients
	 */
	public void destory() {
		// kit() always sets both clients, so no null checks are made.
		this.aliExpClient.destory();
		this.wxExpClient.destory();
	}

}
