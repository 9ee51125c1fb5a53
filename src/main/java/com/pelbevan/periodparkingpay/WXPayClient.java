/*
 * Handles WeChat payments: it lists pending pay orders, creates a server-side prepay order from an
 * OrderEntity, and launches the SDK payment with the returned parameters. pay accepts either a
 * ready WXPayEntity, which goes straight to callPay, or an OrderEntity, which is first posted to
 * the create-order URL; the first returned element is then paid. callPay runs the blocking SDK
 * call on a worker thread and hands its code to mHandler, which turns it into payStatus. Network
 * failures of either request, and failed create-order replies, go to createPayList; failed list
 * replies go to scheduleOfPayLists.
 */
package com.pelbevan.periodparkingpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tencent.mm.sdk.WXPayTask;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 微信支付
 */
class WXPayClient extends IPayClient {

	/**
	 * Value in msg.what that marks SDK results; handleMessage ignores every other value.
	 */
	private static final int SDK_PAY_FLAG = 1;

	/**
	 * Last OrderEntity given to pay; getParams reads it when the request is sent, so a second pay
	 * call before then changes the order that is sent.
	 */
	OrderEntity oe;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG:
				switch (msg.arg1) {
				// Success is reported as code 0; every other outcome forwards the SDK's own code.
				case WXPayTask.ERR_OK:
					payStatus(0, "支付成功");
					break;
				case WXPayTask.ERR_USER_CANCEL:
					payStatus(msg.arg1, "用户取消");
					break;
				default:
					payStatus(msg.arg1, "支付失败");
				}
				break;
			default:
				break;
			}
		}
	};

	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			// 902 is used when the error carries no HTTP response, e.g. a timeout.
			int code = volleyError.networkResponse != null ? volleyError.networkResponse.statusCode
					: 902;
			createPayList(null, code, "网络错误");
		}
	};

	/**
	 * Private, so instances are made only through kit.
	 */
	private WXPayClient(Activity activity) {
		super(activity);
	}

	protected static WXPayClient kit(Activity context, String userId,
			String password, PalmParkPayListener listener) {
		WXPayClient kit = new WXPayClient(context);
		kit.userId = userId;
		kit.password = password;
		kit.listener = listener;
		return kit;
	}

	/**
	 * get the geted order informaction list
	 */
	@Override
	public void asyncScheduleOfPayLists() {
		// Missing credentials fail at once with 900 and no request is sent.
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(password)) {
			scheduleOfPayLists(null, 900, "参数错误");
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
							// Parsed the same way as the withdrawal list: 200 gives one
							// WXPayEntity per element, and a missing data array throws and becomes
							// 901.
							if (code == 200) {
								List<WXPayEntity> results = new ArrayList<WXPayEntity>(
										datas.length());
								for (int i = 0; i < datas.length(); i++) {
									results.add(new WXPayEntity(datas
											.getJSONObject(i)));
								}
								scheduleOfPayLists(results, code, msg);
							} else {
								scheduleOfPayLists(null, code, msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
							scheduleOfPayLists(null, 901, "服务器返回信息异常");
						}
					}

				}, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// Differs from the withdrawal client's orderType on the same list URL.
				params.put("orderType", "2");
				params.put("userid", userId);
				params.put("password", password);
				return params;
			}

		};
		mQueue.add(request);
	}

	@Override
	public void pay(Object orderEntity) {
		// Null is reported as 900; an object of any other class than the two handled below gets no
		// callback at all.
		if (orderEntity == null) {
			payStatus(900, "参数错误");
			return;
		}
		if (orderEntity.getClass() == WXPayEntity.class) {
			callPay((WXPayEntity) orderEntity);
		} else if (orderEntity.getClass() == OrderEntity.class) {
			this.oe = (OrderEntity) orderEntity;
			StringRequest request = new StringRequest(Request.Method.POST,
					PalmParkUrls.getWXCreateOrderUrl(),
					new Response.Listener<String>() {
						@Override
						public void onResponse(String s) {
							try {
								JSONObject json = new JSONObject(s);
								int code = json.optInt("return_code");
								String msg = json.optString("return_msg");
								JSONArray datas = json.optJSONArray("data");
								// Only the first element of data is used as the prepay order; an
								// empty or missing array sends the server's code and message to
								// createPayList.
								if (code == 200 && datas != null
										&& datas.length() > 0) {
									callPay(new WXPayEntity(datas.getJSONObject(0)));
								} else {
									createPayList(null, code, msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
								// Parse errors in this request use code 101, not the 901 used by
								// the list request.
								createPayList(null, 101, "服务器返回信息异常");
							}
						}

					}, errorListener) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("client_ip", clientIp());
					// Read through the outer instance when Volley sends the request.
					params.put("outTradeNo", WXPayClient.this.oe.getTradeNo());
					params.put("userid", userId);
					params.put("password", password);
					params.put("remark", WXPayClient.this.oe.getTitle());
					params.put("totalFee",
							String.valueOf(WXPayClient.this.oe.getPrice()));
					return params;
				}

			};
			mQueue.add(request);
		}
	}

	/**
	 * 调起微信支付(在子线程中等待结果)
	 */
	void callPay(final WXPayEntity payment) {
		new Thread() {
			@Override
			public void run() {
				int code = new WXPayTask(context).pay(payment.getAppid(),
						payment.getPartnerid(), payment.getPrepayid(),
						payment.getNoncestr(), payment.getTimestamp(),
						payment.getPackageValue(), payment.getSign());
				// obtainMessage takes a pooled message; arg1 carries the SDK's return code to
				// handleMessage.
				Message msg = mHandler.obtainMessage(SDK_PAY_FLAG);
				msg.arg1 = code;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 本机的 IPv4 地址(统一下单需要终端 IP)
	 */
	static String clientIp() {
		// Walks interfaces and their addresses in enumeration order and returns the first
		// non-loopback IPv4 one; IPv6 addresses are skipped.
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface
					.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni
						.getInetAddresses())) {
					if (!address.isLoopbackAddress()
							&& address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both an exception and having no match give an empty string.
		return "";
	}

}
