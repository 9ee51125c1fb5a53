/*
 * Runs Alipay payments from one of two inputs: an OrderEntity, for which the server is first asked
 * to create the order, or an AliPayEntity the server returned earlier. Either way the order string
 * is signed and handed to the Alipay SDK. The SDK call blocks, so it runs on a new thread, and its
 * result string is posted to mHandler, which turns the SDK status into a payStatus callback.
 * Order-creation failures go to createPayList and list queries go to scheduleOfPayLists, all
 * through the listener held by IPayClient. Instances come from the kit factory, which sets the
 * credentials and the listener.
 */
package com.pelbevan.periodparkingpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支付宝支付
 */
class AliPayClient extends IPayClient {

	private static final int SDK_PAY_FLAG = 1;

	OrderEntity oe;

	/**
	 * Built with no Looper argument, this Handler binds to the thread that constructs the client.
	 * That thread must have a Looper, and payment results are delivered on it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				Result resultObj = new Result((String) msg.obj);
				String resultStatus = resultObj.resultStatus;
				// Status 9000 is reported as code 0. 8000 and every other status are passed on
				// unchanged as the code, each with its own message.
				switch (Integer.valueOf(resultStatus)) {
				case 9000:
					payStatus(0, "支付成功");
					break;
				case 8000:
					payStatus(Integer.valueOf(resultStatus), "支付结果确认中");
					break;
				default:
					payStatus(Integer.valueOf(resultStatus), "支付失败");
				}
				break;
			}
			default:
				break;
			}
		};
	};

	/** 下单请求失败：有响应时报告其状态码，没有响应（网络不通、超时）时报告 902 */
	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			createPayList(null, volleyError.networkResponse != null ? volleyError.networkResponse.statusCode : 902,
					volleyError.getMessage());
		}
	};

	private AliPayClient(Activity activity) {
		super(activity);
	}

	/**
	 * Factory used in place of the private constructor. The credentials and listener set here are
	 * read later by getParams and the callbacks.
	 */
	protected static AliPayClient kit(Activity context, String userId,
			String password, PalmParkPayListener listener) {
		AliPayClient kit = new AliPayClient(context);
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
		// Missing credentials report code 900, and no request is sent.
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(password)) {
			scheduleOfPayLists(null, 900, "参数错误");
			return;
		}
		StringRequest request = new StringRequest(Request.Method.POST,
				PalmParkUrls.getAliGetPaylistUrl(),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String s) {
						try {
							JSONObject json = new JSONObject(s);
							int code = json.optInt("return_code");
							String msg = json.optString("return_msg");
							JSONArray datas = json.optJSONArray("data");
							// Each element of data becomes an AliPayEntity, which can later be
							// passed back to pay() to pay again without creating a new order.
							if (code == 200) {
								List<AliPayEntity> results = new ArrayList<AliPayEntity>(
										datas.length());
								for (int i = 0; i < datas.length(); i++) {
									JSONObject data = datas.getJSONObject(i);
									AliPayEntity entity = new AliPayEntity(data);
									results.add(entity);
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

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						scheduleOfPayLists(null, volleyError.networkResponse != null
								? volleyError.networkResponse.statusCode : 902, volleyError.getMessage());
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("orderType", "2");
				params.put("userid", userId);
				params.put("password", password);
				return params;
			}

		};
		mQueue.add(request);
		mQueue.start();
	}

	@Override
	public void pay(Object orderEntity) {
		// A null argument reports 900. An object that is neither an AliPayEntity nor an
		// OrderEntity is ignored with no callback.
		if(orderEntity == null) {
			payStatus(900, "参数错误");
			return;
		}
		if (orderEntity.getClass() == AliPayEntity.class) {
			callPay((AliPayEntity) orderEntity);
		} else if (orderEntity.getClass() == OrderEntity.class) {
			// Kept in a field because getParams runs later on a Volley thread and reads the order
			// from there.
			this.oe = (OrderEntity) orderEntity;
			StringRequest request = new StringRequest(Request.Method.POST,
					PalmParkUrls.getAliCreateOrderUrl(),
					new Response.Listener<String>() {
						@Override
						public void onResponse(String s) {
							try {
								JSONObject json = new JSONObject(s);
								int code = json.optInt("return_code");
								String msg = json.optString("return_msg");
								JSONArray datas = json.optJSONArray("data");
								// Only the first element of data is used. On success createPayList
								// is not called, and the flow goes straight to the SDK, so the
								// listener hears about it only through payStatus.
								if (code == 200 && datas.length() > 0) {
									JSONObject data = datas.getJSONObject(0);
									AliPayEntity entity = new AliPayEntity(data);
									callPay(entity);
								} else {
									createPayList(null, code, msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
								// A reply that does not parse reports 101 here, while the list
								// query reports 901.
								createPayList(null, 101, "服务器返回信息异常");
							}
						}

					}, errorListener) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("client_ip","192.168.1.101");
					params.put("outTradeNo", AliPayClient.this.oe.getTradeNo());
					params.put("userid", userId);
					params.put("password", password);
					params.put("remark", AliPayClient.this.oe.getTitle());
					params.put("totalFee", String.valueOf(AliPayClient.this.oe.getPrice()));
					return params;
				}

			};
			mQueue.add(request);
		}
	}

	void callPay(final AliPayEntity payment) {
		String orderInfo = getOrderInfo(payment);
		// Signed with the private key from the server's reply, over exactly the string that
		// getOrderInfo built.
		String sign = AliSignUtils.sign(orderInfo,payment.getPrivate_key());
		try {
			// The signature is URL-encoded before it is quoted into payInfo. Java always supports
			// UTF-8, so the catch does not run in practice.
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The final string has the form orderInfo&sign="…"&sign_type="RSA".
		final String payInfo = orderInfo + "&sign=" + "\"" + sign + "\""
				+ "&" + getSignType();
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// PayTask.pay blocks until the SDK returns, which is why this runs on its own
				// thread. The result string comes back through mHandler under SDK_PAY_FLAG.
				PayTask alipay = new PayTask(context);
				String result = alipay.pay(payInfo);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * stop the request queue
	 */
	@Override
	public void destory() {
		super.destory();
	}

	private String getOrderInfo(AliPayEntity payment) {
		// Every value is wrapped in double quotes, and body repeats the subject.
		String orderInfo = "partner=" + "\"" + payment.getPartner() + "\"";
		orderInfo += "&seller_id=" + "\"" + payment.getSeller_id() + "\"";
		orderInfo += "&out_trade_no=" + "\"" + payment.getOutTradeNo() + "\"";
		orderInfo += "&subject=" + "\"" + payment.getSubject() + "\"";
		orderInfo += "&body=" + "\"" + payment.getSubject() + "\"";
		// total_fee arrives in hundredths and is divided by 100 as a double, so 7 becomes 0.07 and
		// 1500 becomes 15.0.
		orderInfo += "&total_fee=" + "\"" + payment.getTotal_fee()/100D + "\"";
		orderInfo += "&notify_url=" + "\"" + payment.getNotify_url() + "\"";
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		orderInfo += "&payment_type=\"1\"";
		orderInfo += "&_input_charset=\"utf-8\"";
		orderInfo += "&it_b_pay=\"" + payment.getValid_period() + "\"";
		orderInfo += "&return_url=\"m.alipay.com\"";
		return orderInfo;
	}

	private String getSignType() {
		return "sign_type=\"RSA\"";
	}

}
