/*
 * Lists the lock history of one parking spot. onCreate reads pl_id from the intent and calls
 * httpGet. The reply is turned row by row into CarcloseHistory items in the adapter, and the
 * adapter is attached to the list after the loop.
 */
package com.ralsarel.carpark.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.adapter.CarcloseHistoryAdapter;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.carpark.entity.CarcloseHistory;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;
import com.ralsarel.util.TimeUitl;

import org.json.JSONException;

/**
 * 车锁历史记录
 */
public class CarcloseHistoryActivity extends BaseActivity implements
		View.OnClickListener {

	// 顶部
	private ImageButton back;
	String pl_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carclose_history_activity);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		list = (ListView) findViewById(R.id.carclose_history_list);
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		adapter = new CarcloseHistoryAdapter(this);
		pl_id = getIntent().getStringExtra("pl_id");
		httpGet();
	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;
		}
	}
	private AbHttpUtil mAbHttpUtil = null;
	CarcloseHistoryAdapter adapter;
	ListView list;
	private void httpGet() {
		String loginstr = "http://www.carpark.example/PelbeVanCarPark/carclosehistory?plid=" + pl_id ;
		mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				AppData ad = AppDataParser.parseData(content);
				if (ad.result.equals("0")) {
					// Each row's phone, date and status are copied. If a key is missing,
					// JSONException is thrown before adapter.add, so that row is logged and
					// skipped while the loop goes on to the next.
					for(int i = 0 ; i < ad.data.length(); i++){
						try {
							CarcloseHistory ch = new CarcloseHistory();
							ch.phonenum = ad.data.getJSONObject(i).getString("phone_num");
							// The long date is turned into its decimal string before formatting,
							// so 1500000000000 is passed as "1500000000000".
							ch.time = TimeUitl.getYyyyMMddHHmm(ad.data.getJSONObject(i).getLong("pl_DATE")+"");
							ch.propect = ad.data.getJSONObject(i).getString("pl_STATUS");
							adapter.add(ch);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// The adapter is attached only once all rows have been added. On a failed
					// result the list is never given an adapter.
					list.setAdapter(adapter);
				} else {
					showToast(ad.message);
				}
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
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
