/*
 * Shows a list of car parks passed in as a JSON array string and lets the user pick a start day
 * and time before paying. onCreate parses the "info" extra into os, which both the list adapter
 * and the map screen read, and sets the start label from the current time index. Tapping the time
 * row starts TimeSelectActivity with request 1000, and onActivityResult updates tdate and ttime
 * from its answer. A result for request 1001 is forwarded with its carpark, tdate and ttime to
 * PaymentClosecarActivity.
 */
package com.ralsarel.carpark.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.app.Constant;
import com.ralsarel.carpark.adapter.ChoiceClosecarAdapter;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;
import com.ralsarel.util.TimeUitl;
import com.ralsarel.views.pickerview.TodayTomorrowPickerWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ChoiceClosecarActivity extends BaseActivity implements View.OnClickListener{
	private ImageButton back;
	LinearLayout used_time;
	ImageButton goto_closecar_map;
	/**
	 * Car park list parsed from the "info" extra; it stays null when the extra is absent or is not
	 * valid JSON, because the JSONArray constructor throws before the assignment.
	 */
	JSONArray os;
	ChoiceClosecarAdapter adapter;
	ListView list;
	TextView today_start_time_view;
    
	TodayTomorrowPickerWindow window;
	 /**
	  * Day labels indexed by the picker's first value, filled in onCreate with the entries for
	  * today and tomorrow.
	  */
	 List<String> items1 = new ArrayList<String>(); 
	 /**
	  * Time labels indexed by the picker's second value; onCreate replaces it with a fixed-size
	  * list view of Constant.times.
	  */
	 List<String> items2 = new ArrayList<String>(); 
	 
	 
	/**
	 * Index into Constant.times for the chosen start time; it starts at the index for the current
	 * time and is sent to the picker as "time_pos".
	 */
	public int ttime=0;
	/**
	 * Day index into items1: 0 for today, 1 for tomorrow.
	 */
	public int tdate;

	private AbHttpUtil mAbHttpUtil = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choice_closecar_activity);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);	
        used_time =(LinearLayout) findViewById(R.id.used_time);
        goto_closecar_map = (ImageButton )findViewById(R.id.goto_closecar_map);
        goto_closecar_map.setOnClickListener(this);
        today_start_time_view = (TextView ) findViewById(R.id.today_start_time_view);
        ttime = TimeUitl.getTodayHHmmInt();
        today_start_time_view.setText("今天"+Constant.times[ttime]+"起停");

	    list = (ListView) findViewById(R.id.carpark_info_list);
	    String info = getIntent().getStringExtra("info");
	    // Without the extra, the list gets no adapter and os stays null.
	    if(info!=null){
	       try {
	    	   os = new JSONArray(info);
	    	   adapter = new ChoiceClosecarAdapter(os, this);
	    	   list.setAdapter(adapter);

			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	    
	    
	    mAbHttpUtil = AbHttpUtil.getInstance(this);
	    items1.add("今天");
	    items1.add("明天"); 
	    items2 = Arrays.asList(Constant.times);
	    used_time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Intent mainIntent = new Intent(ChoiceClosecarActivity.this,TimeSelectActivity.class);
				 mainIntent.putExtra("time_pos", ttime);
				 startActivityForResult(mainIntent, 1000);
			}
		});
	}

	@Override
	public void onClick(View arg0) {
		int viewId=arg0.getId();
		switch(viewId){
			case R.id.back:
				finish();
				break;
			case R.id.goto_closecar_map:
				Intent mainIntent = new Intent(this,MaperActivity2.class);
				// os may be null here, and in that case the map gets a null "xy" extra.
				mainIntent.putExtra("xy",os == null ? null : os.toString());
				startActivity(mainIntent);
				break;
			default:
				break;
		}
	}

	
	private void httpGet(){
		String loginstr1 = "http://www.carpark.example/parking/login?";
		mAbHttpUtil.get(loginstr1, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				AppData ad  = AppDataParser.parseData(content);
				if(ad.result.equals("0")){
					showToast(ad.message);
				}else{
					showToast(ad.message);
				}
				

			}

			@Override
			public void onFailure(int statusCode, String content,Throwable error){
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
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Cancelled results change nothing.
		if(resultCode == RESULT_OK){
			// Request 1000 from the time row, and any code other than 1001, is handled as a picker
			// result.
			if(requestCode!=1001){
		    	// result of the time picker
		    	int[] items = intent.getIntArrayExtra("items");
		    	this.tdate = items[0];
		    	this.ttime = items[1];
		    	int ctime =TimeUitl.getTodayHHmmInt();
		    	// A time earlier than now is not kept for today. For example, with tdate 0, a
		    	// picked index of 5 and a current index of 8, ttime becomes 8 and the label shows
		    	// Constant.times[8]. For tomorrow, any index is kept.
		    	if(items[0]==0&&items[1]<ctime){
		    		this.ttime = ctime;
		    		today_start_time_view.setText(items1.get(items[0])+" "+items2.get(ctime)+"起停");
		    	}else{
		    		today_start_time_view.setText(items1.get(items[0])+" "+items2.get(items[1])+"起停");
		    	}
			}else{
				
				// Request 1001 hands the carpark, day and time from the returned intent on to
				// payment, with both indexes defaulting to 0.
				Intent mainIntent = new Intent(this,PaymentClosecarActivity.class);
				mainIntent.putExtra("carpark", intent.getStringExtra("carpark"));
				mainIntent.putExtra("tdate", intent.getIntExtra("tdate",0));
				mainIntent.putExtra("ttime", intent.getIntExtra("ttime",0));
				startActivity(mainIntent);

			}
		}
	}

}
