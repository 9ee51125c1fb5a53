/*
 * Withdrawal client for the WeChat channel. The client factory stores the credentials and listener
 * that every request later reads. asyncScheduleOfExpLists posts them to the pay-list URL and turns
 * the JSON reply into ExpScheduleEntity objects for scheduleOfExpLists. asyncExportCash needs an
 * order already held in orderEntity; it caches the target account in the "wxusercaches"
 * preferences, then posts the withdrawal, and the result goes to expStatus. asyncHisUsers reads
 * those cached accounts back on a worker thread and delivers them on the main thread.
 */
package com.pelbevan.periodparkingpay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 微信提现client
 */
class WXExpClient extends IExpClient {

	/**
	 * Shared by both requests, so a network failure while loading the list is also reported
	 * through expStatus; with no HTTP response at all the code is 902.
	 */
	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			int code = volleyError.networkResponse != null ? volleyError.networkResponse.statusCode
					: 902;
			expStatus(code, "网络错误");
		}
	};

	/**
	 * Opens the private preferences file that saveUser writes and asyncHisUsers reads; sp itself
	 * is not declared in this class.
	 */
	public WXExpClient(Context activity) {
		super(activity);
		//openid 相关缓存
		sp = context.getSharedPreferences("wxusercaches", Context.MODE_PRIVATE);
	}

	/**
	 * Stores credentials and listener on a new instance; the requests read userId and password
	 * when they are built or sent, so set them before any async call.
	 */
	protected static WXExpClient client(Context context, String userId,
			String password, PalmParkExpListener listener) {
		WXExpClient kit = new WXExpClient(context);
		kit.userId = userId;
		kit.password = password;
		kit.listener = listener;
		return kit;
	}

	@Override
	public void asyncScheduleOfExpLists() {
		// Both credentials are required; a missing one is reported at once with code 900 and no
		// request is queued.
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(password)) {
			scheduleOfExpLists(null, 900, "参数错误");
			return;
		}
		StringRequest request = new StringRequest(Request.Method.POST,
				PalmParkUrls.getWXGetPaylistUrl(),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String s) {
						try {
							JSONObject json = new JSONObject(s);
							int code = json.optInt("return_code");
							String msg = json.optString("return_msg");
							JSONArray datas = json.optJSONArray("data");
							// Only return_code 200 counts as success. If data is then missing, the
							// null array throws inside the try and is reported as 901. Each
							// element becomes one ExpScheduleEntity, in server order.
							if (code == 200) {
								List<ExpScheduleEntity> results = new ArrayList<ExpScheduleEntity>(
										datas.length());
								for (int i = 0; i < datas.length(); i++) {
									results.add(new ExpScheduleEntity(datas
											.getJSONObject(i)));
								}
								scheduleOfExpLists(results, code, msg);
							} else {
								scheduleOfExpLists(null, code, msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Also reached when the reply is not valid JSON.
							scheduleOfExpLists(null, 901, "服务器返回信息异常");
						}
					}

				}, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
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
		// Needs an order already set, because the amount and remark come from it, and an object
		// whose class is exactly WXExpEntity (a subclass fails this check); otherwise code 900.
		if (orderEntity == null || obj == null
				|| obj.getClass() != WXExpEntity.class) {
			expStatus(900, "参数错误");
			return;
		}
		final WXExpEntity account = (WXExpEntity) obj;
		// The account is cached before the request goes out, so it shows in asyncHisUsers even if
		// the withdrawal later fails.
		saveUser(account);
		StringRequest request = new StringRequest(Request.Method.POST,
				PalmParkUrls.getWXTixianUrl(),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String string) {
						try {
							JSONObject json = new JSONObject(string);
							// The server's code and message are passed through unchanged; missing
							// keys become 0 and an empty string.
							expStatus(json.optInt("return_code"),
									json.optString("return_msg"));
						} catch (Exception e) {
							expStatus(102, "服务器失败");
						}
					}

				}, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// First non-loopback IPv4 address from WXPayClient, or an empty string if there is
				// none.
				params.put("client_ip", WXPayClient.clientIp());
				params.put("userid", userId);
				// Amount in cents, as OrderEntity stores it.
				params.put("totalFee", String.valueOf(orderEntity.getPrice()));
				params.put("remark", orderEntity.getTitle());
				params.put("openid", account.getOpenid());
				params.put("password", password);
				return params;
			}
		};
		mQueue.add(request);
	}

	/**
	 * 微信授权登录需要微信客户端，此处没有可用的登录服务
	 */
	@Override
	public void asyncAuthorCurUser() {
		// Always reports a null user with code 801; no request is made.
		authorUser(null, 801, "微信授权登录失败");
	}

	@Override
	public void asyncHisUsers() {
		//在子线程进行数据转换
		new Thread() {
			@Override
			public void run() {
				// Each preference entry is one account, with the openid as key and the nickname as
				// value, as saveUser writes them.
				Map<String, ?> us = sp.getAll();
				List<WXExpEntity> userInfos = new ArrayList<WXExpEntity>(
						us.size());
				for (Map.Entry<String, ?> e : us.entrySet()) {
					userInfos.add(new WXExpEntity(e.getKey(), String.valueOf(e
							.getValue())));
				}
				//在主线程回传数据
				final List<WXExpEntity> users = userInfos;
				// Posting to the main looper keeps the authorHisUsers callback on the UI thread,
				// although the read ran on this worker.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						authorHisUsers(users);
					}
				});
			}
		}.start();
	}

	/**
	 * 保存用户信息 openid → 昵称
	 */
	private void saveUser(WXExpEntity us) {
		// commit writes synchronously; an openid that is already stored has its nickname
		// overwritten.
		sp.edit().putString(us.getOpenid(), us.getNickname()).commit();
	}

}
