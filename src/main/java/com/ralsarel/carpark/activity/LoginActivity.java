/*
 * Runs phone-number sign-in: the user types an 11-digit mobile number, requests an SMS code, types
 * a 4-digit code and submits. Two TextWatchers switch the code and start buttons between clickable
 * and grey. The code request sets isReqCheckNum, which the code watcher needs before it enables
 * the start button. A successful login stores the user's fields in the default SharedPreferences
 * and returns RESULT_OK. The caller's car-park extras read in onCreate go back in that result
 * unchanged.
 */
package com.ralsarel.carpark.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;
import com.ralsarel.util.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
	private Button start_btn,checknum;
	private ImageButton back;
	private TextView tel,smscode;
	TextView login_law;
	private TimeCount time;
	/**
	 * Set to true as soon as any check-code response reaches onSuccess, whatever its message says,
	 * so one request is enough to unlock the start button.
	 */
	private boolean isReqCheckNum = false;
	/**
	 * Filled only when the launching intent's "intent" extra is "choicecarpark"; otherwise carpark
	 * stays null and tdate/ttime stay 0, and those values are still echoed in the result intent.
	 */
	String classname,carpark;
	int tdate,ttime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		start_btn = (Button)findViewById(R.id.start);
		start_btn.setOnClickListener(this);
		login_law = (TextView)findViewById(R.id.login_law);
		login_law.setOnClickListener(this);
		back = (ImageButton)findViewById(R.id.back);
		back.setOnClickListener(this);
		checknum = (Button)findViewById(R.id.checknum);
		checknum.setOnClickListener(this);
		
		// The timer runs for 60000 ms and ticks every 1000 ms; each tick shows whole seconds left,
		// so 45300 ms gives "45".
		time=new TimeCount(60000, 1000);
		
		tel = (TextView)findViewById(R.id.tel);
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
		
		tel.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// For example "13800000000" enables the code button, while a 10-digit number or
				// one starting with '2' disables both buttons.
				if(s.length()==11&&s.charAt(0)=='1'){
					checknum.setBackground(getResources().getDrawable(R.drawable.btn_click));
					checknum.setEnabled(true);
				}
				else{
					checknum.setBackground(getResources().getDrawable(R.color.grey));
					checknum.setEnabled(false);
					
					start_btn.setBackground(getResources().getDrawable(R.color.grey));
					start_btn.setEnabled(false);
				}
					
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		// The watcher is registered before this prefill, so a stored number also sets the button
		// state at once.
		tel.setText(sp.getString("exit", ""));
		smscode = (TextView)findViewById(R.id.smscode);
		smscode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Exactly 4 characters are needed, and only after a code has been requested.
				if(s.length()==4&&isReqCheckNum){
					start_btn.setBackground(getResources().getDrawable(R.drawable.btn_click));
					start_btn.setEnabled(true);
				}
				else{
					start_btn.setBackground(getResources().getDrawable(R.color.grey));
					start_btn.setEnabled(false);
					
				}
					
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		classname = getIntent().getStringExtra("intent");
		if("choicecarpark".equals(classname)){
			carpark = getIntent().getStringExtra("carpark");
			tdate = getIntent().getIntExtra("tdate", 0);
			ttime = getIntent().getIntExtra("ttime", 0);
		}
		// Both HTTP methods use this instance, so they can only run after onCreate.
		mAbHttpUtil = AbHttpUtil.getInstance(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.back:
			finish();
			break;
		case R.id.start:
			// Only the length is checked here; the leading '1' rule lives in the tel watcher.
			if(tel.getText().toString().length()!=11){
				showToast("输入手机号码有误");
				return;
			}
			httpGetSigup();
			break;
		case R.id.checknum:
			if(tel.getText().toString().length()!=11){
				showToast("输入手机号码有误");
				return;
			}
			// The countdown starts before the request is sent, so it runs even if the request
			// fails.
			time.start();
			httpGetCheckNum();
			break;
		case R.id.login_law:
			Intent mainIntent = new Intent(this,HTML5Activity.class);
			mainIntent.putExtra("title", "服务协议");
			mainIntent.putExtra("url", "http://www.parking.example/app/serve_protocol.html");
			this.startActivity(mainIntent);
			break;
		}
		
	}
	private void httpGetSigup(){
		
		String loginstr = "https://www.parking.example/app/login?";
		
		loginstr += "mobile="+tel.getText().toString();
		loginstr += "&checknum="+smscode.getText().toString();
		
		mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {
			public void onSuccess(int statusCode, String content) {
				AppData ad = AppDataParser.parseData(content);
				// A result of "0" means success; any other value only shows the server message and
				// keeps the screen open.
				if(ad.result.equals("0")){
					showToast(ad.message);
					SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
					SharedPreferences.Editor editor=sp.edit();
					// This first value is overwritten with the server's PHONE_NUM further down
					// when that field is present.
					editor.putString("usertel",tel.getText().toString()); 
					try {
						// User fields come from the first element of the data array. A
						// JSONException on USER_ID or PHONE_NUM skips the later puts, but commit
						// still saves the values put before it.
						JSONObject o = ad.data.getJSONObject(0);
						editor.putString("userid",ad.data.getJSONObject(0).getString("USER_ID"));
						
						// optString falls back to null, so an absent field leaves any earlier
						// stored value in place.
						tmp = o.optString("NICK_NAME", null);
						if(tmp!=null)
							editor.putString("username",tmp); 
						tmp = o.optString("sex", null);
						
						// "1" maps to the first label; any other non-null value maps to the
						// second.
						if(tmp!=null)
							if("1".equals(tmp))
								editor.putString("usersex","男"); 
							else
								editor.putString("usersex","女");
							
						tmp = o.getString("PHONE_NUM");
						editor.putString("usertel",tmp); 
						// The avatar download runs off the UI thread; its URL and target name come
						// from the shared field tmp.
						new Thread(){
	    					public void run() {
	    						HttpHelper.getBitMap("http://www.parking.example/app/files/"+tmp+".jpg",tmp);
	    					};
	    				}.start();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				    // commit writes synchronously, so the values are stored before the activity
				    // finishes.
				    editor.commit();
					
					Intent intent = new Intent();
					intent.putExtra("intent", classname);
					intent.putExtra("carpark",carpark);
					intent.putExtra("tdate",tdate);
					intent.putExtra("ttime",ttime);
					
					setResult(RESULT_OK, intent);
					LoginActivity.this.finish();
				}else{
					showToast(ad.message);
				}
			}

			public void onFailure(int statusCode, String content, Throwable error) {
				showToast(error.getMessage());
			}

			public void onStart() {
				showProgressDialog();
			}

			public void onFinish() {
				removeProgressDialog();
			}

		});
	}
	
	@Override
	public void onDestroy() {
		time.cancel();
		super.onDestroy();
	}

	private AbHttpUtil mAbHttpUtil = null;
	String tmp ="";
	/**
	 * Asks the server to send an SMS code to the typed number, using type=1.
	 */
	private void httpGetCheckNum(){
		String loginstr = "https://www.parking.example/app/checknum?";
		
		loginstr += "mobile="+tel.getText().toString()+"&type=1";
		
		System.out.println(loginstr);
		mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {
			public void onSuccess(int statusCode, String content) {
				AppData ad = AppDataParser.parseData(content);
				isReqCheckNum = true;
				// The message is trimmed first, so "ok" with spaces around it still counts as
				// success.
				if("ok".equals(ad.message.trim())){
					showToast("获取验证码成功");
				}else{
					showToast(ad.message);
				}
			}

			public void onFailure(int statusCode, String content, Throwable error) {
				showToast(error.getMessage());
			}

			public void onStart() {
				showProgressDialog();
			}

			public void onFinish() {
				removeProgressDialog();
			}

		});
	}
	/**
	 * Relabels the code button with the seconds left, then offers it again when the time runs out.
	 */
	class TimeCount extends CountDownTimer {
		
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {
			checknum.setText("重新验证");
			// Only clickability is restored here; the enabled state is still controlled by the tel
			// watcher.
			checknum.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			checknum.setClickable(false);
			checknum.setText(millisUntilFinished / 1000+"秒");
		}
	}
}
