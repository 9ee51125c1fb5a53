/*
 * Collects a feedback category and text and sends them to the server with a GET request. The three
 * category buttons restyle themselves so that the tapped one has the focus background and color,
 * and they record the choice in opid. The commit button calls httpGet, which builds the query from
 * opid, the text and the stored user id. A server result of "0" shows its message and closes the
 * screen; any other result shows the message and keeps the text for another try.
 */
package com.ralsarel.carpark.activity;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener{
	private ImageButton back;
	Button about_op_error;
	Button design_error;
	Button system_error;
	Button feedback_commit;
	EditText feedback_content;
	//0 :about_op_error
	//1 :system_error
	//2 :design_error
	int opid=0;
	

	private AbHttpUtil mAbHttpUtil = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);	
        about_op_error =(Button) findViewById(R.id.about_op_error);
        about_op_error.setOnClickListener(this);
        design_error =(Button) findViewById(R.id.design_error);
        design_error.setOnClickListener(this);
        system_error =(Button) findViewById(R.id.system_error);
        system_error.setOnClickListener(this);
        feedback_commit=(Button) findViewById(R.id.feedback_commit);
        feedback_commit.setOnClickListener(this);
        feedback_content=(EditText) findViewById(R.id.feedback_content);
        
	    
	    mAbHttpUtil = AbHttpUtil.getInstance(this);
	}

	@Override
	public void onClick(View arg0) {
		int viewId=arg0.getId();		
		switch(viewId){
			case R.id.back:
				finish();
				break;
			case R.id.system_error:
				// Each category case gives its own button the focus drawable and color and clears
				// the other two, so after any category tap exactly one button is highlighted.
				system_error.setBackground(getResources().getDrawable(R.drawable.btn_title));
				system_error.setTextColor(getResources().getColor(R.color.button_text_focus));
				design_error.setBackground(null);
				design_error.setTextColor(getResources().getColor(R.color.button_text_normal));
				about_op_error.setBackground(null);
				about_op_error.setTextColor(getResources().getColor(R.color.button_text_normal));
				opid=1;
				break;
			case R.id.design_error:
				design_error.setBackground(getResources().getDrawable(R.drawable.btn_title));
				design_error.setTextColor(getResources().getColor(R.color.button_text_focus));
				system_error.setBackground(null);
				system_error.setTextColor(getResources().getColor(R.color.button_text_normal));
				about_op_error.setBackground(null);
				about_op_error.setTextColor(getResources().getColor(R.color.button_text_normal));
				opid=2;
				break;
			case R.id.about_op_error:
				about_op_error.setBackground(getResources().getDrawable(R.drawable.btn_title));
				about_op_error.setTextColor(getResources().getColor(R.color.button_text_focus));
				system_error.setBackground(null);
				system_error.setTextColor(getResources().getColor(R.color.button_text_normal));
				design_error.setBackground(null);
				design_error.setTextColor(getResources().getColor(R.color.button_text_normal));
				opid=0;
				break;
			case R.id.feedback_commit:
				httpGet();
				break;
			default:
				break;
		}
	}
	private void httpGet(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty user id is sent when none is stored.
        String userid = sp.getString("userid", "");

		// Uri.encode escapes the text and the user id so that spaces, '&' or '=' in them cannot
		// break the query; filename is always sent empty.
		String loginstr1 = "http://www.carpark.example/parking/feedback?opid="+opid+"&content="+Uri.encode(feedback_content.getText().toString())+"&filename=&userid="+Uri.encode(userid);
		mAbHttpUtil.get(loginstr1, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				// The response body is parsed into result and message, and a result of "0" counts
				// as success, which closes the screen.
				AppData ad  = AppDataParser.parseData(content);
				if(ad.result.equals("0")){
					showToast(ad.message);
					finish();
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

}
