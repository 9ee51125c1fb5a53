/*
 * Shows one parking order, passed as the serialized "bill" extra, and acts on it. On start,
 * httpGet loads the spot owner's name and phone and writes extra account fields into the same
 * order object. The pay button either settles a zero-price order directly through payhttpGet or
 * hands the order to the payment screen. Other buttons cancel the order on the server, call the
 * owner, or open the map with the spot's coordinates.
 */
package com.ralsarel.carpark.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.carpark.entity.OrderForm;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class BillInfoActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton back;
	TextView address_carpark;
	Button apply_pay_start;
	ImageButton billinfo_tel_call;
	Button bill_info_cancel;
	/**
	 * The order being shown. httpGet adds acc, TB_ID, TB_ID_1 and tb_status to it, and it is
	 * passed on unchanged to the payment screen.
	 */
	OrderForm of ;
	private ImageButton navi_to;
	
	
	TextView bill_carpark_id ,bill_stop_time ,bill_pay_price ,bill_payment_accound;
	/**
	 * Owner phone, set only when httpGet's response parses.
	 */
	String tel;
	TextView billinfocarpak_username;
	private AbHttpUtil mAbHttpUtil = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bill_info_activity);
		back=(ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		Serializable ob = getIntent().getSerializableExtra("bill");
		if(ob != null){
			of = (OrderForm)ob;
		}
		navi_to = (ImageButton)findViewById(R.id.navi_to);
		navi_to.setOnClickListener(this);
		apply_pay_start=(Button)findViewById(R.id.apply_pay_start);
		apply_pay_start.setOnClickListener(this);
		billinfo_tel_call=(ImageButton)findViewById(R.id.billinfo_tel_call);
		billinfo_tel_call.setOnClickListener(this);
		
		bill_info_cancel=(Button)findViewById(R.id.bill_info_cancel);
		bill_info_cancel.setOnClickListener(this);
		
		address_carpark=(TextView)findViewById(R.id.address_carpark);
		address_carpark.setText(of.carpark_address);
		
		bill_carpark_id=(TextView)findViewById(R.id.bill_carpark_id);
		bill_carpark_id.setText(of.pl_id);
		
		bill_stop_time=(TextView)findViewById(R.id.bill_stop_time);
		bill_stop_time.setText(of.apply_time);
		// Two decimal places with at least one integer digit: a pay of "1.5" shows as "1.50".
		// of.pay must be a numeric string, or Float.parseFloat throws.
		DecimalFormat   format=new   DecimalFormat( "#0.00" ); 
		bill_pay_price=(TextView)findViewById(R.id.bill_pay_price);
		bill_pay_price.setText(format.format(Float.parseFloat(of.pay)));
		
		billinfocarpak_username=(TextView)findViewById(R.id.billinfocarpak_username);
		bill_payment_accound=(TextView)findViewById(R.id.bill_payment_accound);
		// Shows twice the pay amount, so "1.5" is shown here as "3.00".
		bill_payment_accound.setText(format.format(Float.parseFloat(of.pay)*2));
		
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		
		
		httpGet();
		
	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		switch (id) {
		// 返回
		case R.id.back:
			finish();
			break;
			//在线缴费结算
		case R.id.apply_pay_start:
			// A zero-price order is settled at once through payhttpGet, without opening the
			// payment screen.
			if(Float.parseFloat(of.pay) == 0){
				payhttpGet();
				return;
			}
			Intent systemmsg = new Intent(this,
					PaymentCashActivity.class);
			Bundle mBundle = new Bundle();
			// The order includes whatever fields httpGet has already filled in, so the payment
			// screen only sees them if that response arrived first.
			mBundle.putSerializable("bill", of);
			systemmsg.putExtras(mBundle);
			startActivity(systemmsg);
			break;
		case R.id.billinfo_tel_call:
			// Dials the owner phone that httpGet stored from the response.
			Uri uri = Uri.parse("tel:" + tel);
			Intent intent = new Intent(Intent.ACTION_CALL,uri);
			startActivity(intent);
			break;
			//取消点击事件
		case R.id.bill_info_cancel:
			httpGetCancel();
			break;
		case R.id.navi_to:
			Intent mainIntent = new Intent(this,MaperActivity.class);
			// Builds a one-element JSON array for the map screen; the latitude and longitude come
			// from of.x and of.y and are left unquoted, so they read as numbers.
			String xy = "[{\"pl_ID\":\""+of.pl_id+"\","+"\"park_NAME\":\""+of.carpark_address+"\","+"\"site_LAT\":"+of.x+","+"\"site_LONG\":"+of.y+"}]";
			mainIntent.putExtra("xy",xy );
			
			startActivity(mainIntent);
			
			break;
		default:
			break;
		}
		
	}
	
	private void httpGet() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String mobile = sp.getString("usertel", "0");
		String userid = sp.getString("userid", "");
		String loginstr = "http://www.carpark.example/PelbeVanCarPark/getuser?";
		// Asks for the owner identified by the order, together with the current user's id and the
		// spot id.
		loginstr += "userid="+of.carpark_userid+"&accuserid="+userid+"&plid="+of.pl_id;
	
		mAbHttpUtil.get(loginstr,
				new AbStringHttpResponseListener() {

					@Override
					public void onSuccess(int statusCode,
							String content) {
						AppData ad = AppDataParser.parseData(content);
						if (ad.result.equals("0")) {
							if(ad.data != null && ad.data.length() > 0){
								JSONObject o;
								try {
									o = ad.data.getJSONObject(0);
									// The literal text "null" from the response is shown as a
									// blank name.
									if(o.getString("NICK_NAME") == null || "null".equals(o.getString("NICK_NAME"))){
										billinfocarpak_username.setText("");
									}else{
										billinfocarpak_username.setText(o.getString("NICK_NAME"));
									}
									tel = o.getString("phone_NUM");
									// These values are copied into the order for later screens. If
									// any key is missing, the JSONException skips the remaining
									// assignments, while earlier ones keep their values.
									of.acc = o.getInt("money_available");
									of.TB_ID = o.getString("TB_ID");
									of.TB_ID_1 = o.getString("TB_ID_1");
									of.tb_status = o.getString("tb_status");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
							}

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
	
	private void httpGetCancel() {
		
		String loginstr = "http://www.carpark.example/PelbeVanCarPark/cancelorder?";
		// Cancels by order id with op=1; the screen closes only when the server reports result
		// "0".
		loginstr += "orderid="+of.order_id+"&op=1";
	
		mAbHttpUtil.get(loginstr,
				new AbStringHttpResponseListener() {

					@Override
					public void onSuccess(int statusCode,
							String content) {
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
	
	private void payhttpGet() {
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);	
		String mobile = sp.getString("usertel", "0");
		String userid = sp.getString("userid", "");
		// Zero-price settlement for the stored user and order, sent over HTTPS with fixed type=1
		// and paytype=0.
		String loginstr = "https://www.carpark.example/PelbeVanCarPark/paymentbill?";
		
		loginstr += "userid="+userid+"&mobile="+mobile+"&billid="+of.order_id+"&type=1&paytype=0";

		mAbHttpUtil.get(loginstr,
				new AbStringHttpResponseListener() {

					@Override
					public void onSuccess(int statusCode,
							String content) {
						AppData ad = AppDataParser.parseData(content);
						if (ad.result.equals("0")) {
								showToast(ad.message);
								Intent systemmsg = new Intent(BillInfoActivity.this,
										ApplyResultActivity.class);
								// Passes the raw pay string and a success flag to the result
								// screen. This activity is not finished, so it stays on the back
								// stack.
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
