/*
 * Sends Alipay withdrawal requests and withdrawal-record queries through the Volley queue
 * inherited from IExpClient, and keeps a local cache of the accounts used to withdraw. Each async
 * method checks its inputs and then posts form parameters. It then parses return_code, return_msg
 * and data from the JSON reply and reports through the inherited callbacks to the registered
 * PalmParkExpListener. asyncExportCash needs setDebitEntity to have been called first, because it
 * reads the order's price and title. Accounts that asyncExportCash writes to shared preferences
 * are read back by asyncHisUsers.
 */
package com.pelbevan.periodparkingpay;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支付宝提现client
 */
class AliExpClient extends IExpClient {

	/** 提现请求失败：有响应时报告其状态码，没有响应（网络不通、超时）时报告 902 */
	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			expStatus(volleyError.networkResponse != null ? volleyError.networkResponse.statusCode : 902,
					volleyError.getMessage());
		}
	};

	public AliExpClient(Context activity) {
		super(activity);
		//user id相关缓存
		context = activity;
		// Account cache keyed by user id, written by saveUser and read back in full by
		// asyncHisUsers.
		sp = context.getSharedPreferences("aliusercaches", Context.MODE_MULTI_PROCESS);
	}

	protected static AliExpClient client(Context context, String userId,
			String password, PalmParkExpListener listener) {
		AliExpClient kit = new AliExpClient(context);
		kit.userId = userId;
		kit.password = password;
		kit.listener = listener;
		return kit;
	}

	@Override
	public void asyncScheduleOfExpLists() {
		// Without credentials no request is sent, and the listener gets code 900 at once on the
		// caller's thread.
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(password)) {
			scheduleOfExpLists(null, 900, "参数错误");
			return;
		}
		StringRequest request = new StringRequest(Request.Method.POST,
				PalmParkUrls.getAliGetPaylistUrl(),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String s) {
						try {
							JSONObject json = new JSONObject(s);
							Log.e("json", json.toString());
							int code = json.optInt("return_code");
							String msg = json.optString("return_msg");
							JSONArray datas = json.optJSONArray("data");
							// Only code 200 builds the list. A 200 reply without a data array
							// leaves datas null, and the exception from datas.length() is reported
							// below as 901.
							if (code == 200) {
								List<ExpScheduleEntity> results = new ArrayList<ExpScheduleEntity>(
										datas.length());
								for (int i = 0; i < datas.length(); i++) {
									JSONObject data = datas.getJSONObject(i);
									ExpScheduleEntity entity = new ExpScheduleEntity(
											data);
									results.add(entity);
								}
								scheduleOfExpLists(results, code, msg);
							} else {
								scheduleOfExpLists(null, code, msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
							scheduleOfExpLists(null, 901, "服务器返回信息异常");
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						scheduleOfExpLists(null, volleyError.networkResponse != null
								? volleyError.networkResponse.statusCode : 902, volleyError.getMessage());
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// This request posts orderType 3 to the same list URL that AliPayClient posts
				// orderType 2 to.
				params.put("orderType", "3");
				params.put("userid", userId);
				params.put("password", password);
				return params;
			}

		};
		mQueue.add(request);
	}

	@Override
	public void asyncExportCash(Object obj) {
		// Refuses to run when no order was set through setDebitEntity, or when the argument's
		// class is not exactly AliExpEntity, so subclasses are refused too. Both cases report code
		// 900.
		if (orderEntity == null || obj == null
				|| obj.getClass() != AliExpEntity.class) {
			expStatus(900, "参数错误");
			return;
		}
		final AliExpEntity account = (AliExpEntity) obj;
		// The account is cached before the request goes out, so it shows up in asyncHisUsers even
		// if the withdrawal then fails.
		saveUser(account);
		StringRequest request = new StringRequest(Request.Method.POST,
				PalmParkUrls.getAliTixianUrl(),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String string) {
						try {
							JSONObject json = new JSONObject(string);
							int code = json.optInt("return_code");
							String msg = json.optString("return_msg");
							// Any reply that parses is passed on with its own code and message,
							// whether it succeeded or not. Only text that is not JSON becomes 102.
							expStatus(code, msg);
						} catch (Exception e) {
							expStatus(102, "服务器失败");
						}

					}

				}, errorListener) {
			// Volley calls this when it sends the request, so price and title come from whatever
			// orderEntity holds at that moment, not when asyncExportCash was called.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("client_ip", "192.168.1.101");
				params.put("userid", userId);
				params.put("totalFee",
						String.valueOf(orderEntity.getPrice()));
				params.put("remark", orderEntity.getTitle());
				params.put("openid", account.toString());
				params.put("password", password);
				return params;
			}
		};
		mQueue.add(request);
	}

	@Override
	public void asyncAuthorCurUser() {
		// This client has no current-user lookup, so it always reports code 800 with a null user.
		authorUser(null, 800, "支付宝不能调用此方法");
	}

	@Override
	public void asyncHisUsers() {
		//在子线程进行数据转换
		new Thread() {
			@Override
			public void run() {
				// Reads the whole cache off the main thread. Each entry becomes an AliExpEntity of
				// (user id, user name) as saveUser wrote it, and authorHisUsers is then called on
				// this background thread.
				Map<String, String> us = (Map<String, String>) sp.getAll();
				List<AliExpEntity> userInfos = new ArrayList<AliExpEntity>(
						us.size());
				// 缓存map转换为alientity
				if (us != null) {
					for (Iterator<String> keys = us.keySet().iterator(); keys
							.hasNext();) {
						String key = keys.next();
						String val = us.get(key);
						userInfos.add(new AliExpEntity(key, val));
					}
				}
				//回传数据
				authorHisUsers(userInfos);
			}
		}.start();

	}

	/**
	 * 保存用户信息
	 * 
	 * @param us
	 */
	private void saveUser(AliExpEntity us) {
		// commit writes synchronously. An id already cached has its name replaced, so each id
		// appears only once.
		sp.edit().putString(us.getUserid(), us.getUsername()).commit();
	}

}
