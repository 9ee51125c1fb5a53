/*
 * Shows one parking order to the car owner and fetches the other party's user details. onCreate
 * fills the address, spot id, time, price and status views from the OrderForm passed as "bill",
 * then calls httpGet. The reply fills the name view, stores the phone number in tel, and writes
 * balance and TB_ID values into the same OrderForm. onClick then relies on that state: the call
 * button dials tel, and the navigation button turns the order's id, address and coordinates into a
 * one-element JSON array for the map screen. tel is set only by that reply.
 */
package com.ralsarel.carpark.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.carpark.entity.OrderForm;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;
import com.ralsarel.views.alertview.OnItemClickListener;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述: 车主订单信息
 */
public class BillInfoCarOwerActivity extends BaseActivity implements
		View.OnClickListener, OnItemClickListener {

	// 顶部
	private ImageButton back;

	// 底部
	private ImageButton navi_to;
	TextView carpark_status;
	int stat = 0;
	int status = 1;
	
	TextView billop_address_carpark;
	TextView billop_carpark_id;
	TextView billop_stop_time;
	TextView billop_pay_price;

	OrderForm of;
	
	
	private Handler mHandler;
	private AbHttpUtil mAbHttpUtil = null;
	LinearLayout carpark_time;
	TextView carpark_username;
	TextView tv_userphone;
	ImageButton bill_tel_call;
	String tel;
	
	
	/**
	 * Alert-view callback: the first button (position 0) closes the screen, and any other position
	 * is ignored.
	 */
	@Override
	public void onItemClick(Object result, int position) {
		if (position == 0) {
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bill_info_caruser_activity);
		getIntent().getIntExtra("status", 0);
		status = 1;
		// The order arrives as a Serializable extra. When it is absent, of stays null, and the
		// setText calls below read its fields without a check, so callers are expected to always
		// pass "bill".
		Serializable ob = getIntent().getSerializableExtra("bill");
		if(ob!=null){
			of = (OrderForm)ob;
		}
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		carpark_status = (TextView) findViewById(R.id.carpark_status);

		bill_tel_call = (ImageButton) findViewById(R.id.bill_tel_call);
		bill_tel_call.setOnClickListener(this);
		
		navi_to = (ImageButton) findViewById(R.id.navi_to);
		navi_to.setOnClickListener(this);

		carpark_username = (TextView) findViewById(R.id.carpark_username);
		
		// The pattern #0.00 always prints two decimals and at least one integer digit. For
		// example, pay "12.5" shows as "12.50" and ".5" as "0.50". Float.parseFloat throws when
		// pay is not a number.
		DecimalFormat df = new DecimalFormat("#0.00");
		
		billop_address_carpark = (TextView) findViewById(R.id.billop_address_carpark);
		billop_address_carpark.setText(of.carpark_address);
		billop_carpark_id = (TextView) findViewById(R.id.billop_carpark_id);
		billop_carpark_id.setText(of.pl_id);
		billop_stop_time = (TextView) findViewById(R.id.billop_stop_time);
		billop_stop_time.setText(of.apply_time);
		billop_pay_price = (TextView) findViewById(R.id.billop_pay_price);
		billop_pay_price.setText(df.format(Float.parseFloat(of.pay)));
		carpark_status.setText(of.status());
		
		// The helper must exist before httpGet runs, because httpGet uses it straight away.
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		
		
		httpGet();
	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		switch (id) {

		case R.id.back:
			finish();
			break;
		case R.id.navi_to:
			Intent mainIntent = new Intent(BillInfoCarOwerActivity.this, MaperActivity.class);
			// Latitude comes from x and longitude from y. For example, pl_id "A1", address "Lot",
			// x 30.1 and y 120.2 give
			// [{"pl_ID":"A1","park_NAME":"Lot","site_LAT":30.1,"site_LONG":120.2}].
			String xy = "[{\"pl_ID\":\"" + //
					of.pl_id + "\",\"park_NAME\":\"" + of.carpark_address+ "\",\"site_LAT\":" + //
					of.x + ",\"site_LONG\":"+of.y+"}]"; 
			mainIntent.putExtra("xy", xy );
			startActivity(mainIntent);
			break;
			
		case R.id.bill_tel_call:
			// ACTION_CALL places the call directly, which needs the CALL_PHONE permission. The
			// number comes from the httpGet reply.
			Uri uri = Uri.parse("tel:"+tel);
			Intent intent = new Intent(Intent.ACTION_CALL, uri);
			startActivity(intent);
			break;
		case R.id.carpark_time:
			mainIntent = new Intent(this, TimeHourSelectActivity.class);
			mainIntent.putExtra("pl_id", of.pl_id);
			// Request code 1001 marks this launch when the time picker returns a result.
			startActivityForResult(mainIntent, 1001);
			break;
		case R.id.ble_con_quest:
			Toast.makeText(this, "请靠近车位锁并开启蓝牙", Toast.LENGTH_SHORT).show();
			break;
		case R.id.op_prepect_3:
			mainIntent = new Intent(BillInfoCarOwerActivity.this, HTML5Activity.class);
			mainIntent.putExtra("title", "问题解决");
			mainIntent.putExtra("url", "http://www.carpark.example/PelbeVanCarPark/question_list.html");
			startActivity(mainIntent);
			break;

		}
	}

	private void httpGet() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The query carries the order's user id, the logged-in user id from default preferences
		// ("0" when none is stored) and the spot id.
		String loginstr = "http://www.carpark.example/PelbeVanCarPark/getuser?userid=" + //
				of.order_userid + //
				"&accuserid=" + sp.getString("userid", "0") + //
				"&plid=" + of.pl_id;
		mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				AppData ad = AppDataParser.parseData(content);
				// Result "0" means success, and then only the first element of data is read. Any
				// other result shows the server's message.
				if (ad.result.equals("0")) {
					if(ad.data!=null && ad.data.length()>0) {
						try {
							JSONObject o = ad.data.getJSONObject(0);

							// isNull covers both a missing key and a JSON null, so the name view
							// is cleared instead of showing stale text.
							if (!o.isNull("NICK_NAME")) {
								carpark_username.setText(o
										.getString("NICK_NAME"));
							}else {
								carpark_username.setText("");
							}
							// Each getter throws JSONException when its key is missing, and the
							// catch skips the remaining assignments. For example, if
							// money_available is absent, tel is set but acc, TB_ID and TB_ID_1
							// keep their old values.
							tel = o.getString("phone_NUM");
							of.acc = o.getInt("money_available");
							of.TB_ID = o.getString("TB_ID");
							of.TB_ID_1 = o.getString("TB_ID_1");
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
				// onStart and onFinish wrap the request with the progress dialog.
				showProgressDialog();
			}
			@Override
			public void onFinish() {
				removeProgressDialog();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	
}
