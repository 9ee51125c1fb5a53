/*
 * Base class for the withdrawal clients. It owns a Volley queue that the constructor starts, plus
 * the credentials, debit order, listener and preferences that subclasses fill in. Its async
 * methods do nothing and are overridden per channel. The four callback helpers forward to the
 * listener and drop the result when none is registered.
 */
package com.pelbevan.periodparkingpay;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.List;

/**
 * 提现请求client
 */
class IExpClient {

	protected RequestQueue mQueue;
	protected Context context;
	protected PalmParkExpListener listener;
	protected String userId;
	protected String password;
	/**
	 * Set through setDebitEntity. AliExpClient.asyncExportCash refuses to run while this is null.
	 */
	protected OrderEntity orderEntity;
	/**
	 * Left null here; AliExpClient assigns its own preferences file.
	 */
	protected SharedPreferences sp;

	public IExpClient(Context activity) {
		context = activity;
		this.mQueue = Volley.newRequestQueue(activity);
		this.mQueue.start();
	}

	public void registerExpListener(PalmParkExpListener listener) {
		this.listener = listener;
	}

	public void setDebitEntity(OrderEntity entity) {
		this.orderEntity = entity;
	}

	public void asyncScheduleOfExpLists() {
	}

	public void asyncExportCash(Object user) {
	}

	public void asyncAuthorCurUser() {
	}

	public void pay() {
	}

	public void destory() {
	}

	public void asyncHisUsers() {
	}

	public void scheduleOfExpLists(List orders, int code, String msg) {
		if (listener != null)
			listener.expKit_scheduleOfExpLists(orders, code, msg);
	}

	public void authorUser(Object user, int code, String msg) {
		if (listener != null)
			listener.expKit_authorUser(user, code, msg);
	}

	public void authorHisUsers(List orders) {
		if (listener != null)
			listener.expKit_authorHisUsers(orders);
	}

	public void expStatus(int code, String msg) {
		if (listener != null)
			listener.expKit_expStatus(code, msg);
	}

}
