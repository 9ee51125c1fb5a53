package com.ralsarel.carpark.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.adapter.MyBillAdapter;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.carpark.entity.Bill;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBillActivity extends BaseActivity implements View.OnClickListener{
	
	TextView money_freeze;
	TextView money_available;
	TextView my_bill_account;
	TextView apply_cash;
	LinearLayout apply_cash_rule;
	ListView list;
	private ImageButton back;
	MyBillAdapter adapter;
	/**
	 * A shared instance from AbHttpUtil.getInstance, assigned in onCreate before httpGet uses it.
	 */
	private AbHttpUtil mAbHttpUtil = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_bill_activity);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		list = (ListView) findViewById(R.id.mybill_list);
		apply_cash = (TextView) findViewById(R.id.apply_cash);
		apply_cash.setOnClickListener(this);
		my_bill_account = (TextView) findViewById(R.id.my_bill_account);
		money_freeze = (TextView) findViewById(R.id.money_freeze);
		money_available = (TextView) findViewById(R.id.money_available);
		adapter = new MyBillAdapter(this);
		apply_cash_rule = (LinearLayout) findViewById(R.id.apply_cash_rule);
		apply_cash_rule.setOnClickListener(this);
		list.setAdapter(adapter);
		mAbHttpUtil = AbHttpUtil.getInstance(MyBillActivity.this);
		httpGet();  
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.apply_cash:
			Intent systemmsg = new Intent(MyBillActivity.this, ApplyCashActivity.class);
			startActivity(systemmsg);
			break;
		case R.id.apply_cash_rule:
			Toast.makeText(MyBillActivity.this, "冻结金额将在订单结束后返还", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;

		}
	}

	/**
	 * Reads only the first object of data. Its optional "bill" object fills the balances, and its
	 * optional "list" array fills the adapter.
	 */
	public void initView(JSONArray data){
		try {
			DecimalFormat    df   = new DecimalFormat("#0.00");
			// If the array is empty this throws JSONException, which is caught below, so nothing
			// is shown.
			JSONObject o = data.getJSONObject(0);
			if(!o.isNull("bill")){
				JSONObject jo = o.getJSONObject("bill");
				// Amounts arrive as integer cents and are shown with two decimals, e.g. 12345
				// becomes "123.45" and 5 becomes "0.05".
				my_bill_account.setText(""+df.format(jo.getInt("money_ACC")/100.0));
				money_freeze.setText(""+df.format(jo.getInt("money_freeze")/100.0));
				money_available.setText(""+df.format(jo.getInt("money_available")/100.0));
			}
			if(!o.isNull("list")){
				JSONArray oo = o.getJSONArray("list");
				for(int i = 0;i < oo.length();i++){
					Bill bill = new Bill();
					bill.op = oo.getJSONObject(i).getString("bill_function");
					bill.pay = df.format(oo.getJSONObject(i).getInt("price")/100.0)+"";
					bill.time = oo.getJSONObject(i).getString("tdate");
					adapter.add(bill);
				}
				// The adapter is notified once, after all rows have been added.
				adapter.notifyDataSetChanged();
			}

		} catch (JSONException e) {
			// An exception partway through the list ends processing; rows already added remain in
			// the adapter.
			e.printStackTrace();
		}
	}

	private void httpGet(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
				MyBillActivity.this);
		
		// When the preferences hold no phone number or user id, "0" is sent in its place.
		String loginstr = "http://www.parking.example/carpark/mybilllist?mobile="
				+ sp.getString("usertel", "0") +  "&userid="
				+ sp.getString("userid", "0");
		mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {

			@Override
			public void onSuccess(int statusCode, String content) {
				AppData ad = AppDataParser.parseData(content);
				// A result of "0" means success. The server message is shown as a toast in both
				// branches.
				if(ad.result.equals("0")){
					showToast(ad.message);
					initView(ad.data);
					
				}
				else{
					showToast(ad.message);
				}
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				showToast(error.getMessage());

			}

			@Override
			public void onStart() {
				// The progress dialog opens at request start and closes in onFinish.
				showProgressDialog();
			}

			@Override
			public void onFinish() {
				removeProgressDialog();
			}

		});
	}
}
