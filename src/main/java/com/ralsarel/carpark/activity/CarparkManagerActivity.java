/*
 * Menu screen for one parking spot whose id arrives in "pl_id". It shows the id and forwards that
 * same id to the authorised-user screen and the lock-history screen. httpGet requests the spot
 * list for the stored phone number and only shows the server's message.
 */
package com.ralsarel.carpark.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;

public class CarparkManagerActivity extends BaseActivity implements
		View.OnClickListener {

	// 顶部
	private ImageButton back;
	TextView carpark_plid;
	RelativeLayout closecar_history;
	String pl_id;
	RelativeLayout closecar_auth;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carpark_manager_activity);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		closecar_history = (RelativeLayout) findViewById(R.id.closecar_history);
		closecar_history.setOnClickListener(this);
		closecar_auth = (RelativeLayout) findViewById(R.id.closecar_auth);
		closecar_auth.setOnClickListener(this);
		// pl_id may be null when the extra is absent. It is displayed and forwarded unchanged.
		pl_id = getIntent().getStringExtra("pl_id");
		carpark_plid = (TextView) findViewById(R.id.carpark_plid);
		carpark_plid.setText(pl_id);
		mAbHttpUtil = AbHttpUtil.getInstance(this);

	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		// One intent variable is shared by both launching cases, and each case assigns it before
		// use.
		Intent mainIntent = null;
		switch (id) {

		case R.id.back:
			finish();
			break;
		case R.id.closecar_auth:
			mainIntent = new Intent(CarparkManagerActivity.this, AuthUserActivity.class);
			mainIntent.putExtra("pl_id", pl_id);
			startActivity(mainIntent);
			break;
		case R.id.closecar_history:
			mainIntent = new Intent(CarparkManagerActivity.this, CarcloseHistoryActivity.class);
			mainIntent.putExtra("pl_id", pl_id);
			startActivity(mainIntent);
			break;

		}
	}

	private AbHttpUtil mAbHttpUtil = null;

	private void httpGet() {
		String loginstr = "http://www.carpark.example/PelbeVanCarPark/mycarpark?mobile=";
		// Falls back to a fixed default number when no "usertel" is stored.
		String mobile = PreferenceManager.getDefaultSharedPreferences(this).getString("usertel", "13900000000");
		loginstr += mobile;
		mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				AppData ad = AppDataParser.parseData(content);
				// Both branches show the server's message, so success and failure look the same to
				// the user.
				if (ad.result.equals("0")) {
					showToast(ad.message);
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
				// The progress dialog stays up from onStart until onFinish, whatever the outcome.
				showProgressDialog();
			}
			@Override
			public void onFinish() {
				removeProgressDialog();
			}
		});
	}
}
