/*
 * Settings menu. The back row closes the screen, the feedback and lock-binding rows open their own
 * activities, and the logout row clears the stored login before calling the base class's logout().
 */
package com.ralsarel.carpark.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.base.BaseActivity;

/**
 * 设置：意见反馈、绑定车锁、退出登录
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener
{
	private View back;
	private View setting_feedback, setting_bond, setting_logout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		back = findViewById(R.id.back);
		back.setOnClickListener(this);
		setting_feedback = findViewById(R.id.setting_feedback);
		setting_feedback.setOnClickListener(this);
		setting_bond = findViewById(R.id.setting_bond);
		setting_bond.setOnClickListener(this);
		setting_logout = findViewById(R.id.setting_logout);
		setting_logout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		Intent mainIntent;
		switch (v.getId())
		{
		case R.id.back:
			// Back finishes without setting a result.
			finish();
			break;
		case R.id.setting_feedback:
			mainIntent = new Intent(this, FeedbackActivity.class);
			startActivity(mainIntent);
			break;
		case R.id.setting_bond:
			mainIntent = new Intent(this, BondCloseCarActivity.class);
			startActivity(mainIntent);
			break;
		case R.id.setting_logout:
			// Logout keeps the phone number under exit, then deletes usertel and userid. commit
			// writes synchronously, so the change is stored before logout() runs.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor e = sp.edit();
			// 登录页从 exit 预填上次的手机号
			e.putString("exit", sp.getString("usertel", ""));
			e.remove("usertel");
			e.remove("userid");
			e.commit();
			showToast("已退出登录");
			logout();
			break;
		}
	}
}
