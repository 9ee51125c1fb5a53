/*
 * Callbacks for the withdrawal clients. AliExpClient delivers the cached-account list from a
 * background thread.
 */
package com.pelbevan.periodparkingpay;

import java.util.List;

public interface PalmParkExpListener {

	void expKit_scheduleOfExpLists(List ls, int code, String msg);

	void expKit_authorUser(Object user, int code, String msg);

	void expKit_authorHisUsers(List users);

	/**
	 * 通知回调结果
	 */
	void expKit_expStatus(int code, String msg);

}
