/*
 * Lets the user pay the rest of an order received as the bill extra. onCreate fills the price
 * breakdown and computes otherprive, the amount in cents that the frozen deposit does not cover.
 * It uses otherprive to show or hide the payment choices, and tapping a choice sets apyid to 0, 1
 * or 2. pay_start then either calls httpGet directly (apyid 0) or hands an OrderEntity to
 * PalmParkPayKit. The kit's success callbacks also call httpGet, which reports the bill as paid
 * and opens ApplyResultActivity when the service answers "0".
 */
package com.ralsarel.carpark.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.pelbevan.periodparkingpay.OrderEntity;
import com.pelbevan.periodparkingpay.PalmParkPayKit;
import com.pelbevan.periodparkingpay.PalmParkPayListener;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.carpark.entity.OrderForm;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.List;

public class OrderApplyActivity extends BaseActivity implements
		PalmParkPayListener, View.OnClickListener {
	TextView payment;
	TextView payment_pro;
	TextView order_pay_time;
	TextView order_cprice;
	TextView pay_order_total;
	TextView user_acc_o;
	ImageView mybill_ok;
	TextView all_totel, out_pay_time, out_time_price, out_total;
	RelativeLayout my_bill_id, weixin, zhifubao;
	LinearLayout weixin_ok, zhifubao_ok;
	OrderForm of;
	/**
	 * Payment method: 0 is the account balance and 1 and 2 are the two external methods. It stays
	 * 0 until a choice row is tapped.
	 */
	int apyid = 0;
	Button pay_start;
	private ImageButton back;
	PalmParkPayKit payKit;
	private AbHttpUtil mAbHttpUtil = null;
	View view_1,view_2,view_3;
	float otherprive; // cents left to pay after the deposit
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.order_apply_activity);
		Serializable ob = getIntent().getSerializableExtra("bill");
		view_1=findViewById(R.id.view_1);
		view_2=findViewById(R.id.view_2);
		view_3=findViewById(R.id.view_3);
		// Every line below reads of, so this screen needs the bill extra to be present.
		if (ob != null)
			of = (OrderForm) ob;
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		pay_close_desc = (ImageButton) findViewById(R.id.pay_close_desc);
		pay_close_desc.setOnClickListener(this);
		// Tag "0" means the description panel is hidden; onClick flips it between "0" and "1".
		pay_close_desc.setTag("0");
		pay_desc = (LinearLayout) findViewById(R.id.pay_desc);
		pay_start = (Button) findViewById(R.id.pay_start);
		pay_start.setOnClickListener(this);
		DecimalFormat format = new DecimalFormat("#0.00");
		payment = (TextView) findViewById(R.id.payment);
		payment.setText(format.format(Float.parseFloat(of.pay)));
		payment_pro = (TextView) findViewById(R.id.payment_pro);
		float prive = Float.parseFloat(of.pay);
		otherprive=0;
		// of.pay is in yuan and money_freeze is in cents, so the price is scaled by 100 before
		// comparing. For example, pay "12.50" with a freeze of 1000 gives otherprive 250 and a
		// label of 10.00. With a freeze of 2000, otherprive stays 0 and the label shows the whole
		// 12.50.
		if (prive * 100 > of.money_freeze) {
			otherprive = prive * 100 - of.money_freeze;
			payment_pro.setText("押金已抵" + format.format(of.money_freeze / 100.0));
		} else {
			payment_pro.setText("押金已抵" + format.format(prive));
		}
		order_cprice = (TextView) findViewById(R.id.order_cprice);
		order_cprice.setText(format.format(of.d_price) + "元");
		order_pay_time = (TextView) findViewById(R.id.order_pay_time);
		// Each time id counts as half an hour here, so start 10 and end 13 show "1.5小时".
		order_pay_time.setText((of.end - of.start) / 2.0 + "小时");
		pay_order_total = (TextView) findViewById(R.id.pay_order_total);
		pay_order_total.setText(format.format(Float.parseFloat(of.pay)));
		out_pay_time = (TextView) findViewById(R.id.out_pay_time);
		out_pay_time.setText(of.out_time + "小时");
		out_time_price = (TextView) findViewById(R.id.out_time_price);
		out_time_price.setText(format.format(of.out_price) + "元");
		out_total = (TextView) findViewById(R.id.out_total);
		out_total.setText(format.format(of.out_total) + "元");
		all_totel = (TextView) findViewById(R.id.all_totel);
		all_totel.setText(format.format(Float.parseFloat(of.pay)) + "元");
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		my_bill_id = (RelativeLayout) findViewById(R.id.my_bill_id);
		my_bill_id.setOnClickListener(this);
		weixin = (RelativeLayout) findViewById(R.id.weixin);
		weixin.setOnClickListener(this);
		weixin_ok = (LinearLayout) findViewById(R.id.weixin_ok);
		weixin_ok.setVisibility(View.GONE);
		zhifubao = (RelativeLayout) findViewById(R.id.zhifubao);
		zhifubao.setOnClickListener(this);
		zhifubao_ok = (LinearLayout) findViewById(R.id.zhifubao_ok);
		zhifubao_ok.setVisibility(View.GONE);
		mybill_ok = (ImageView) findViewById(R.id.mybill_ok);
		user_acc_o = (TextView) findViewById(R.id.user_acc_o);
		// Nothing is left to pay, so every choice and divider is hidden. pay_start then uses apyid
		// 0 and goes straight to httpGet.
		if (otherprive == 0) {
			my_bill_id.setVisibility(View.GONE);
			view_1.setVisibility(View.GONE);
			weixin.setVisibility(View.GONE);
			view_2.setVisibility(View.GONE);
			zhifubao.setVisibility(View.GONE);
			view_3.setVisibility(View.GONE);
			
		} else {
			// money_available is also in cents. When it is below otherprive, the account row is
			// disabled and only the two external rows can be tapped.
			if (otherprive>of.money_available){
				user_acc_o.setText("不可用");
				
				my_bill_id.setEnabled(false);
				weixin.setVisibility(View.VISIBLE);
				zhifubao.setVisibility(View.VISIBLE);
				
			}else{
				// This text is replaced by the balance line set just after.
				user_acc_o.setText("不可用");
				my_bill_id.setEnabled(true);
				my_bill_id.setVisibility(View.VISIBLE);
				weixin.setVisibility(View.VISIBLE);
				zhifubao.setVisibility(View.VISIBLE);
				user_acc_o.setText("可用余额"+format.format(of.money_available / 100.0)
						+"元");
			}
		}
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		String mobile = sp.getString("usertel", "0");
		String userid = sp.getString("userid", "");
		// The kit uses the same preference values as httpGet. Registering this activity routes the
		// payKit_ callbacks back here.
		payKit = PalmParkPayKit.kit(this, userid, mobile);
		payKit.registerPayListener(this);

	}

	LinearLayout pay_desc;
	ImageButton pay_close_desc;

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;
		case R.id.pay_close_desc:

			// The tag records the panel state, so the icon and visibility switch together on each
			// tap.
			String tag = (String) pay_close_desc.getTag();
			if ("0".equals(tag)) {
				pay_desc.setVisibility(View.VISIBLE);
				pay_close_desc.setBackground(getResources().getDrawable(
						R.drawable.pay_close));
				pay_close_desc.setTag("1");
			} else {
				pay_desc.setVisibility(View.GONE);
				pay_close_desc.setBackground(getResources().getDrawable(
						R.drawable.pay_exp));
				pay_close_desc.setTag("0");
			}
			break;
		case R.id.my_bill_id:
			mybill_ok.setVisibility(View.VISIBLE);
			weixin_ok.setVisibility(View.GONE);
			zhifubao_ok.setVisibility(View.GONE);
			apyid = 0;
			break;
		case R.id.weixin:
			mybill_ok.setVisibility(View.GONE);
			weixin_ok.setVisibility(View.VISIBLE);
			zhifubao_ok.setVisibility(View.GONE);
			apyid = 1;
			break;
		case R.id.zhifubao:
			mybill_ok.setVisibility(View.GONE);
			weixin_ok.setVisibility(View.GONE);
			zhifubao_ok.setVisibility(View.VISIBLE);
			apyid = 2;
			break;
		// Dispatches on apyid: 0 pays from the account through the service, and 1 and 2 go through
		// the pay kit.
		case R.id.pay_start:
			if (apyid == 0)
				httpGet();
			else if (apyid == 1) {
				payWX();
			} else if (apyid == 2) {
				aliPay();
			}
			break;
		}

	}

	private void aliPay() {
		OrderEntity entity = new OrderEntity();
		entity.setDetail("预定 " + of.carpark_address + " 车位");
		// The kit gets whole cents, and rounding absorbs float error, so 249.99997 becomes 250.
		entity.setPrice(Math.round(otherprive));
		entity.setTitle("支付宝支付");
		entity.setTradeNo(of.order_id);

		payKit.setOrder(entity);
		payKit.aliPay();

	}

	private void payWX() {
		OrderEntity entity = new OrderEntity();
		entity.setDetail("预定 " + of.carpark_address + " 车位");
		entity.setPrice(Math.round(otherprive));
		entity.setTitle("微信支付");
		entity.setTradeNo(of.order_id);

		payKit.setOrder(entity);
		payKit.wxPay();
	}

	private void httpGetSigup() {
		// Sends a request without parameters; on result "0" it shows the message and closes the
		// screen.
		String loginstr = "http://www.carpark.example/CarParkService/login?";
		mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {

			@Override
			public void onSuccess(int statusCode, String content) {
				AppData ad = AppDataParser.parseData(content);
				if (ad.result.equals("0")) {
					showToast(ad.message);
					finish();
				} else {
					showToast(ad.message);
				}

			}

			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				showToast(error.getMessage());
			}

			@Override
			public void onStart() {
				showProgressDialog();
			}

			@Override
			public void onFinish() {
				removeProgressDialog();
			}
		});
	}

	@Override
	public void payKit_createPayList(Object obj, int code, String message) {
		// This callback only matters for apyid 1: code 200 moves on to recording the payment, and
		// any other code is shown. The message is printed in every case.
		if (apyid == 1) {
			if (code == 200)
				httpGet();
			else
				showToast(code + "," + message);
		}
		System.out.println(message);
	}

	@Override
	public void payKit_payStatus(int status, String message) {

		// Status 0 is taken as a completed payment and is then recorded with the service.
		if (status == 0)
			httpGet();
		else
			showToast(status + ":" + message);
	}

	@Override
	public void payKit_scheduleOfPayLists(List lists, int code, String msg) {
		Log.e("payKit_payStatus", code + "/" + msg);

	}

	private void httpGet() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		String mobile = sp.getString("usertel", "0");
		String userid = sp.getString("userid", "");
		// type is always 2 and paytype carries apyid, so the service learns which method was used.
		String loginstr = "https://www.carpark.example/CarParkService/paymentbill?userid="
				+ userid
				+ "&mobile="
				+ mobile
				+ "&billid=" + of.order_id + "&type=2&paytype=" + apyid;
		mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {

			@Override
			public void onSuccess(int statusCode, String content) {
				AppData ad = AppDataParser.parseData(content);
				if (ad.result.equals("0")) {
					Intent systemmsg = new Intent(OrderApplyActivity.this,
							ApplyResultActivity.class);
					// The result screen gets the full order price of.pay, not otherprive.
					systemmsg.putExtra("price", of.pay);
					systemmsg.putExtra("result", true);
					startActivity(systemmsg);
				} else {
					showToast(ad.message);
				}

			}

			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				showToast(error.getMessage());
			}

			@Override
			public void onStart() {
				showProgressDialog();
			}

			@Override
			public void onFinish() {
				removeProgressDialog();
			}
		});
	}

}
