/*
 * Base class for the payment clients. It holds the Activity, credentials, listener and a Volley
 * queue that is started on construction and stopped by destory. Its async methods are empty for
 * subclasses to override, and its callback helpers drop results when no listener is set.
 */
package com.pelbevan.periodparkingpay;

import android.app.Activity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.List;

class IPayClient {

	protected RequestQueue mQueue;
	/**
	 * An Activity rather than a plain Context, because AliPayClient passes it to the Alipay
	 * PayTask.
	 */
	protected Activity context;
	protected PalmParkPayListener listener;
	protected String userId;
	protected String password;

	protected IPayClient(Activity activity) {
		context = activity;
		this.mQueue = Volley.newRequestQueue(activity);
		this.mQueue.start();
	}

	public void registerPayListener(PalmParkPayListener listener) {
		this.listener = listener;
	}

	public void destory() {
		mQueue.stop();
	}

	public void asyncScheduleOfPayLists() {
	}

	public void pay(Object orderEntity) {
	}


	protected void scheduleOfPayLists(List orders, int code, String msg) {
		if (listener != null)
			listener.payKit_scheduleOfPayLists(orders, code, msg);
	}

	protected void createPayList(Object order, int code, String msg) {
		if (listener != null)
			listener.payKit_createPayList(order, code, msg);
	}

	protected void payStatus(int code, String msg) {
		if (listener != null)
			listener.payKit_payStatus(code, msg);
	}

}
