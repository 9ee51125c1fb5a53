/*
 * Variant of the day-and-time picker screen that can also show an options row with a checkbox, and
 * that returns more data. The "time_type" extra only controls whether that row is visible. The
 * "time_pos" extra is read once in onCreate, kept in the postion field, used to fill the picker
 * through setTodayTomorrowPickerData2, and sent back unchanged on submit. On submit the result
 * carries the checkbox state, the picker's current indices and that position.
 */
package com.ralsarel.carpark.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.app.Constant;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.carpark.sample.OptionsWindowHelper;
import com.ralsarel.views.pickerview.TodayTomorrowPickerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimeSelectActivity2 extends BaseActivity implements android.view.View.OnClickListener 
{
	View time_select_view;
	TextView today_start_time_view;
	List<String> items1 = new ArrayList<String>();
	List<String> items2 = new ArrayList<String>();
	LinearLayout time_seletct_opt;
	List<String> items3 = new ArrayList<String>();
	public int ttime = 0;
	public int tdate;
	TodayTomorrowPickerView pickerView;
	CheckBox by_setting;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.todaytomorrowpicker);
		time_select_view = findViewById(R.id.time_select_view);
		
		items1.add("今天");
		items1.add("明天");
		items2 = Arrays.asList(Constant.times);
		pickerView = (TodayTomorrowPickerView)this.findViewById(R.id.j_optionspicker);
		items3 = Arrays.asList(Constant.times);
		time_seletct_opt = (LinearLayout)this.findViewById(R.id.time_seletct_opt);
		
		// Only whether this extra is null is tested: any non-null value reveals the options row,
		// and otherwise the row keeps the visibility the layout gives it.
		final String time_type = getIntent().getStringExtra("time_type");
		
		// Stored in a field rather than a local so onClick can return the same value as
		// "time_pos".
		postion = getIntent().getIntExtra("time_pos", 0);
		by_setting = (CheckBox) findViewById(R.id.by_setting);

		if(time_type!=null)
		{
			time_seletct_opt.setVisibility(View.VISIBLE);
		}
		
		btnSubmit = this.findViewById(R.id.j_btnSubmit);
		btnSubmit.setTag(TAG_SUBMIT);
		btnCancel = this.findViewById(R.id.j_btnCancel);
		btnCancel.setTag(TAG_CANCEL);
		btnSubmit.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		OptionsWindowHelper.setTodayTomorrowPickerData2(pickerView, postion);
		pickerView.setOnOptionChangedListener(new TodayTomorrowPickerView.OnOptionChangedListener()
		{
			
			@Override
			public void onOptionChanged(TodayTomorrowPickerView picker, int todayOrTomorrow,
					int startTime, int endTime)
			{
					Log.e("test", todayOrTomorrow+","+startTime+","+endTime);
			}
		});
	}
	
	private static final String TAG_SUBMIT = "submit";
	private static final String TAG_CANCEL = "cancel";
	private View btnSubmit,btnCancel;
	/**
	 * Stays 0 until onCreate reads the intent extra, and also stays 0 when the caller did not send
	 * one.
	 */
	int postion = 0;
	@Override
	public void onClick(View v) 
	{
		String tag = (String) v.getTag();
		// Any tag other than "cancel" is treated as submit.
		if(tag.equals(TAG_CANCEL))
		{
			Intent intent=new Intent();
			this.setResult(RESULT_CANCELED, intent);
			this.finish();
		}
		else
		{
			Intent intent=new Intent();
			// The checkbox state is sent even when the options row was left hidden.
			intent.putExtra("checked", by_setting.isChecked());
			int arr[] = pickerView.getCurrentItems();
			intent.putExtra("items", arr);
			
			// Sends back the position this screen was opened with, not the picker's selection: if
			// the caller passed 3, the result holds 3 however the wheels were moved.
			intent.putExtra("time_pos", postion);

			this.setResult(RESULT_OK, intent);
			this.finish();
		}
	}
}
