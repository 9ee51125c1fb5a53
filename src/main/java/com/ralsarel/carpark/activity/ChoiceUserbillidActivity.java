/*
 * Lets the user pick a payout account type and enter its account, saving both to default shared
 * preferences. The two rows toggle which check indicator is visible and set userbillid: 1 for the
 * weixin row and 2 for the zhifubao row. The save button writes "billid" and the account text
 * under "weixin" or "zhifubao", then closes the screen.
 */
package com.ralsarel.carpark.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.http.AbHttpUtil;

public class ChoiceUserbillidActivity extends BaseActivity implements View.OnClickListener{
	private ImageButton back;
    RelativeLayout zhifubao_choice;
    RelativeLayout weixin_choice;
    ImageButton zhifubao_btn;
    ImageButton weixin_btn;
    
    EditText zhifubao_btn_bill,weixin_btn_bill;
    
	Button choice_userid_save;
	SharedPreferences sp;
	
	/**
	 * Account type, where 1 selects the weixin field and 2 the zhifubao field; onCreate overwrites
	 * it with the stored "billid", which defaults to 2.
	 */
	int userbillid=1;

	private AbHttpUtil mAbHttpUtil = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choice_userbillid_activity);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);	
        choice_userid_save =(Button) findViewById(R.id.choice_userid_save);
        choice_userid_save.setOnClickListener(this);
        zhifubao_choice =(RelativeLayout) findViewById(R.id.zhifubao_choice);
        zhifubao_choice.setOnClickListener(this);
        weixin_choice =(RelativeLayout) findViewById(R.id.weixin_choice);
        weixin_choice.setOnClickListener(this);
        
        zhifubao_btn=(ImageButton) findViewById(R.id.zhifubao_btn);
        weixin_btn=(ImageButton) findViewById(R.id.weixin_btn);
        zhifubao_btn_bill = (EditText)findViewById(R.id.zhifubao_btn_bill);
        weixin_btn_bill = (EditText)findViewById(R.id.weixin_btn_bill);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        userbillid = sp.getInt("billid", 2);
        
        // At start the zhifubao indicator is shown and only its stored account is loaded into its
        // field, whatever billid holds.
        weixin_btn.setVisibility(View.INVISIBLE);
        zhifubao_btn.setVisibility(View.VISIBLE);
        zhifubao_btn_bill.setText(sp.getString("zhifubao", ""));
        
        
	    
	    mAbHttpUtil = AbHttpUtil.getInstance(this);
	}

	@Override
	public void onClick(View arg0) {
		int viewId=arg0.getId();		
		switch(viewId){
			case R.id.back:
				finish();
				break;
			case R.id.choice_userid_save:
				SharedPreferences.Editor e = sp.edit();
				userbillid=2;
				e.putInt("billid", userbillid);
				// An empty account for the chosen type shows a toast and returns before commit. No
				// edit from this click, billid included, reaches storage, and the screen stays
				// open.
				if(userbillid==1){
					if(weixin_btn_bill.getText().toString().length()==0){
						showToast("账户不能为空");
						return;
					}
					e.putString("weixin", weixin_btn_bill.getText().toString());
				}else if(userbillid==2){
					if(zhifubao_btn_bill.getText().toString().length()==0){
						showToast("账户不能为空");
						return;
					}
					e.putString("zhifubao", zhifubao_btn_bill.getText().toString());
				}
				// commit writes synchronously, so the values are stored before finish closes the
				// screen.
				e.commit();
				finish();
				break;
			case R.id.zhifubao_choice:
				weixin_btn.setVisibility(View.INVISIBLE);
			    zhifubao_btn.setVisibility(View.VISIBLE);
			    userbillid=2;
				break;
			case R.id.weixin_choice:
				weixin_btn.setVisibility(View.VISIBLE);
				zhifubao_btn.setVisibility(View.INVISIBLE);
				userbillid=1;
				break;
			default:
				break;
		}
	}

	

}
