/*
 * Shows two choices, highlights the one that matches the stored usersex preference, and on a tap
 * writes the new value and closes.
 */
package com.ralsarel.carpark.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.base.BaseActivity;

/**
 * 选择性别，保存为偏好 usersex（"男"/"女"），以结果码 0 返回让个人资料页刷新
 */
public class SexSelectActivity extends BaseActivity implements View.OnClickListener
{
	private View back;
	private TextView sex_male, sex_female;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sex_select_activity);
		back = findViewById(R.id.back);
		back.setOnClickListener(this);
		sex_male = (TextView) findViewById(R.id.sex_male);
		sex_male.setOnClickListener(this);
		sex_female = (TextView) findViewById(R.id.sex_female);
		sex_female.setOnClickListener(this);

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		String sex = sp.getString("usersex", "");
		// Any value other than the two literals, including the empty default, leaves both options
		// black.
		sex_male.setTextColor(getResources().getColor("男".equals(sex) ? R.color.blue : R.color.black));
		sex_female.setTextColor(getResources().getColor("女".equals(sex) ? R.color.blue : R.color.black));
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back:
			// Back and a save both return code 0, which equals RESULT_CANCELED, so the caller
			// cannot tell them apart and has to reread the preference.
			setResult(0);
			finish();
			break;
		case R.id.sex_male:
			save("男");
			break;
		case R.id.sex_female:
			save("女");
			break;
		}
	}

	private void save(String sex)
	{
		SharedPreferences.Editor e = sp.edit();
		e.putString("usersex", sex);
		// commit is synchronous, so the value is stored before finish() hands control back.
		e.commit();
		setResult(0);
		finish();
	}
}
