/*
 * Shows the signed-in user's orders and opens a detail screen for the one tapped. onResume calls
 * httpGet, which requests either the user's order list or, when the launching intent's ordertype
 * extra is 1, the car order list. On a result of "0" it passes the data array to init. init clears
 * the shared adapter, builds an OrderForm for each entry in the first element's user and ower
 * arrays, and marks them type 0 and type 1. Each tapped row's OrderForm goes to its detail screen
 * under the key bill.
 */
package com.ralsarel.carpark.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.pelbevan.periodparking.R;
import com.ralsarel.app.Constant;
import com.ralsarel.carpark.adapter.OrderListAdapter;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.carpark.entity.OrderForm;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;
import com.ralsarel.util.TimeUitl;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderListActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Holds the rows; the click handler reads from it and init refills it, so both see the same
	 * OrderForm objects.
	 */
	OrderListAdapter adapter;
	private ImageButton back;
	ListView list;
	private AbHttpUtil mAbHttpUtil = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_order_list_activity);
		
		adapter=new OrderListAdapter(this);
		back=(ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		list=(ListView) findViewById(R.id.my_order_list);
		mAbHttpUtil= AbHttpUtil.getInstance(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				OrderForm of=adapter.getItem(position);
				// Status "1" is checked first, so a status-1 order opens BillInfoActivity whatever
				// its type. Otherwise type 1 (ower rows) opens BillInfoCarOwerActivity and
				// everything else opens BillInfoOpActivity.
				if("1".equals(of.order_status)){
					Intent systemmsg = new Intent(MyOrderListActivity.this,BillInfoActivity.class);
					Bundle mBundle = new Bundle();

					mBundle.putSerializable("bill", of);
					systemmsg.putExtras(mBundle);
					startActivity(systemmsg);
				}
				else if(of.type==1){//停车场主
					Intent systemmsg = new Intent(MyOrderListActivity.this,BillInfoCarOwerActivity.class);
					Bundle mBundle = new Bundle();

					mBundle.putSerializable("bill", of);
					systemmsg.putExtras(mBundle);
					startActivity(systemmsg);
				}
				else{
					Intent systemmsg = new Intent(MyOrderListActivity.this,BillInfoOpActivity.class);
					Bundle mBundle = new Bundle();

					mBundle.putSerializable("bill", of);
					systemmsg.putExtras(mBundle);
					startActivity(systemmsg);
				}
			}
		});
	}
	/**
	 * Only element 0 of the array is read. A missing key throws JSONException, which stops
	 * parsing; rows added before the failure stay in the adapter.
	 */
	void init(JSONArray ad){
	
		adapter.clear();
		int count=ad.length();
		DecimalFormat format = new DecimalFormat("#0.00");
		// On an empty array the adapter stays cleared, and the dialog is still removed and the
		// list refreshed below.
		if(count>0){
			try {
				JSONObject oo=ad.getJSONObject(0);
				if(!oo.isNull("user")){
				
				JSONArray add=oo.getJSONArray("user");
				
				int icount=add.length();
				for(int i=0;i<icount;i++){
					JSONObject o=add.getJSONObject(i);
					OrderForm of=new OrderForm();
					int start=o.getInt("bgn_TIMEID");
					int end=o.getInt("end_TIMEID");
					of.pl_id=o.getString("pl_ID");
					of.order_id=o.getString("order_ID");
					of.carpark_address=o.getString("carpark_address");
					of.x=(float)o.getDouble("x");
					of.y=(float)o.getDouble("y");
					of.carpark_userid=o.getString("carpark_userid");
					of.start=start;
					of.end=end;
					of.order_DATE=o.getString("order_DATE");
					// The clamp only limits the index into Constant.times for the label; of.end
					// keeps the server value. For example, end_TIMEID 50 is stored as 50 but
					// labelled with times[47].
					if(end>47){
						end=47;
					}
					of.apply_time=TimeUitl.getYYYYmmDD(o.getString("order_DATE"))+" "+Constant.times[start]+"-"+Constant.times[end];
					// c_price is divided by 100 and kept as a plain string without the
					// DecimalFormat, so 1250 becomes "12.5".
					of.pay=o.getDouble("c_price")/100+"";
					of.order_status=o.getString("status_NOW");
					of.commit_time=o.getString("submit_TIME");
					of.order_userid=o.getString("user_ID");
					of.type=0;
					adapter.add(of);
					
				}
				}
				// Same mapping as the user block, except these rows get type 1, which sends them
				// to the owner detail screen.
				if(!oo.isNull("ower")){
				JSONArray add=oo.getJSONArray("ower");
				
				int icount=add.length();
				for(int i=0;i<icount;i++){
					JSONObject o=add.getJSONObject(i);
					OrderForm of=new OrderForm();
					int start=o.getInt("bgn_TIMEID");
					int end=o.getInt("end_TIMEID");
					of.pl_id=o.getString("pl_ID");
					of.order_id=o.getString("order_ID");
					of.carpark_address=o.getString("carpark_address");
					of.x=(float)o.getDouble("x");
					of.y=(float)o.getDouble("y");
					of.carpark_userid=o.getString("carpark_userid");
					of.start=start;
					of.end=end;
					of.order_DATE=o.getString("order_DATE");
					if(end>47){
						end=47;
					}
					of.apply_time=TimeUitl.getYYYYmmDD(o.getString("order_DATE"))+" "+Constant.times[start]+"-"+Constant.times[end];
					of.pay=o.getDouble("c_price")/100+"";
					of.order_status=o.getString("status_NOW");
					of.commit_time=o.getString("submit_TIME");
					of.order_userid=o.getString("user_ID");
					adapter.add(of);
					// type is set after add, but the adapter holds this same object, so a tapped
					// row still reads type 1.
					of.type=1;
				}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The dialog is removed here as well as in onFinish, so it is gone once the list is
		// rebuilt.
		removeProgressDialog();
		adapter.notifyDataSetChanged();
	}
	

	@Override
	public void onClick(View view) {
		int id=view.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;

		}

	}
	
	/**
	 * The mobile and userid query values come from default shared preferences, falling back to "0"
	 * and "" when unset.
	 */
	private void httpGet(){
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
		String mobile=sp.getString("usertel", "0");
		String userid=sp.getString("userid", "");
		int index=getIntent().getIntExtra("ordertype", 0);
		String loginstr="http://www.carpark.example/CarParkService/myorderlist?";
		if(index==1){
			loginstr="http://www.carpark.example/CarParkService/carorderlist?";
		}
		loginstr+="mobile="+mobile+"&userid="+userid;
		
		mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {

			@Override
			public void onSuccess(int statusCode, String content) {
				AppData ad=AppDataParser.parseData(content);
				// Only result "0" counts as success; any other result shows the server message and
				// leaves the list unchanged.
				if(ad.result.equals("0")){

					init(ad.data);
				
				}
				else{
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
	protected void onResume() {
		super.onResume();
		// The list is re-fetched on every resume, so coming back from a detail screen reloads it.
		httpGet();
		adapter.notifyDataSetChanged();
	}
}
