/*
 * Binds a parking lock to the logged-in phone number after SMS verification. onCreate fills the
 * phone field from preferences and locks it. TextWatchers enable the code button for a plausible
 * number, and enable the bind button only for a 4-digit code typed after a code request has
 * succeeded. The code button starts a 60-second TimeCount and calls httpGetCheckNum. The bind
 * button calls httpGetbond, which sends the phone, code, lock number and stored phone. On success
 * it shows an alert whose button closes the screen. The timer is cancelled in onDestroy.
 */
package com.ralsarel.carpark.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;
import com.ralsarel.views.alertview.AlertView;
import com.ralsarel.views.alertview.OnDismissListener;
import com.ralsarel.views.alertview.OnItemClickListener;

public class BondCloseCarActivity extends BaseActivity implements android.view.View.OnClickListener, OnItemClickListener, OnDismissListener {

	// 顶部
	private ImageButton back;
	private Button checknum;
	private EditText smscode;
	private EditText tel;
	private Button start_btn;
	private TimeCount time;
	private TextView apply_closecar_btn;
	private EditText carclose_num;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bond_carclose_activity);
		
		start_btn = (Button) findViewById(R.id.bond_closecar_start);
		start_btn.setOnClickListener(this);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		checknum = (Button) findViewById(R.id.bond_checknum);
		checknum.setOnClickListener(this);
		tel = (EditText) findViewById(R.id.bond_tel);
		smscode = (EditText) findViewById(R.id.bond_smscode);
		carclose_num = (EditText) findViewById(R.id.carclose_num);
		apply_closecar_btn = (TextView) findViewById(R.id.apply_closecar_btn);
		apply_closecar_btn.setOnClickListener(this);
		
		mAbHttpUtil = AbHttpUtil.getInstance(this);

		// Stored phone number, or "0" when none is saved. It prefills the field and is also the
		// number sent by httpGetCheckNum and as omobile.
		mobile = PreferenceManager.getDefaultSharedPreferences(this).getString("usertel", "0");


		tel.setText(mobile);
		// The field cannot be edited. The watcher below is attached after setText, so the
		// prefilled number does not trigger it.
		tel.setEnabled(false);

		tel.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A value such as "13912345678" (11 characters, starting with '1') enables the
				// code button. Any other length or first character greys out and disables both the
				// code and bind buttons.
				if(s.length() == 11 && s.charAt(0) == '1') {
					checknum.setBackground( getResources().getDrawable(R.drawable.btn_click) );
					checknum.setEnabled(true);
				}else {
					checknum.setBackground( getResources().getDrawable(R.color.grey) );
					checknum.setEnabled(false);
					start_btn.setBackground( getResources().getDrawable(R.color.grey) );
					start_btn.setEnabled(false);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			public void afterTextChanged(Editable s) {
			}
		});

		smscode.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Both exactly 4 characters and a prior successful code request are needed. The
				// flag is read only when the text changes, so a code typed before the reply
				// arrives stays disabled until it is edited again.
				if(s.length() == 4 && isReqCheckNum) {
					start_btn.setBackground( getResources().getDrawable(R.drawable.btn_click) );
					start_btn.setEnabled(true);
				}else {
					start_btn.setBackground( getResources().getDrawable(R.color.grey) );
					start_btn.setEnabled(false);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			public void afterTextChanged(Editable s) {
			}
		});

		// 60000 ms in total with 1000 ms ticks. The timer is created once and started on each code
		// request.
		time = new TimeCount(60000, 1000);

	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;
		
		case R.id.bond_checknum:
			if(tel.getText().toString().length() == 11){
				// The countdown starts before the request is sent, so the button stays unclickable
				// even if the request fails.
				time.start();
				httpGetCheckNum();
			}else {
				showToast("输入手机号码有误");
			}
			break;
		case R.id.bond_closecar_start:
			// Only the phone length is checked here. The 4-digit code rule is enforced by the
			// button's enabled state.
			if(tel.getText().toString().length() == 11 ){
				httpGetbond();
			}else {
				showToast("输入手机号码有误");
			}
			break;
		case R.id.apply_closecar_btn:
			Intent mainIntent = new Intent(this, HTML5Activity.class);
			mainIntent.putExtra("title", "申请车位锁");
			mainIntent.putExtra("url", "http://www.carpark.example/PelbeVanCarPark/apply.html");
			startActivity(mainIntent);
			break;
		
		}
	}

	private AbHttpUtil mAbHttpUtil = null;
	String mobile = "";

	/**
	 * Set true once a code request returns result "0". Nothing in this class resets it.
	 */
	boolean isReqCheckNum = false;

	private void httpGetCheckNum() {
		// Uses the stored mobile, not the field text.
		String loginstr = "http://www.carpark.example/PelbeVanCarPark/checknum?mobile=" + mobile + "&type=2";
		mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				AppData ad = AppDataParser.parseData(content);
				if ("0".equals(ad.result)) {
					isReqCheckNum = true;
					// With result "0", the message "ok" (after trimming) gives the generic success
					// toast. Any other message is shown as is, but still counts as a successful
					// request.
					if ("ok".equals(ad.message.trim())) {
						showToast("获取验证码成功");
					} else {
						showToast(ad.message);
					}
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


	private void httpGetbond() {
		
		String loginstr = "http://www.carpark.example/PelbeVanCarPark/bondclosecar?";
		loginstr += "mobile=" + tel.getText().toString();
		loginstr += "&checknum=" + smscode.getText().toString();
		
		loginstr += "&carclose_num=" + carclose_num.getText().toString();

		// mobile is the field text and omobile the stored value. With the field disabled, both
		// normally hold the same number.
		loginstr += "&omobile="+mobile;
	
		// The alert is built before the request with a placeholder message. The success branch
		// swaps in the real message and shows it. This activity listens to the alert, so its
		// single button (position 0) reaches onItemClick and finishes the screen.
		final AlertView alert = new AlertView("提示信息", "内容", null, new String[]{"确定"}, null, BondCloseCarActivity.this, AlertView.Style.Alert, BondCloseCarActivity.this);
		mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				AppData ad = AppDataParser.parseData(content);
				if (ad.result.equals("0")) {
					alert.setMSG("恭喜您，绑定成功");
					alert.show();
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

	@Override
	public void onItemClick(Object o, int position) {
		if(position == 0) {
			finish();
		}
	}
	/**
	 * Drives the code button label. Integer division shows whole seconds, so 59999 ms left shows
	 * as "59秒". onFinish restores the retry text and makes the button clickable again.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			checknum.setText("重新验证");
			checknum.setClickable(true);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			checknum.setClickable(false);
			checknum.setText((millisUntilFinished / 1000) + "秒");
		}
	}
	@Override
	public void onDismiss(Object o) {
		// Dismiss callback that only shows a short toast.
		Toast.makeText(BondCloseCarActivity.this, "消失了", Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onDestroy() {
		// Cancelling stops further ticks from updating the button after the activity is destroyed.
		time.cancel();
		super.onDestroy();
	}
}
