/*
 * Shows a day-and-time picker screen and returns the chosen indices to the activity that started
 * it. onCreate fills the picker through OptionsWindowHelper, starting from the "time_pos" extra,
 * and gives the submit and cancel buttons string tags. onClick tells the two buttons apart by
 * those tags and sets RESULT_CANCELED, or RESULT_OK with the picker's current indices under
 * "items", before finishing.
 */
package com.ralsarel.carpark.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.app.Constant;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.carpark.sample.OptionsWindowHelper;
import com.ralsarel.views.pickerview.TodayTomorrowPickerView;
import com.ralsarel.views.pickerview.TodayTomorrowPickerWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimeSelectActivity extends BaseActivity implements android.view.View.OnClickListener 
{

	View time_select_view;
	TextView today_start_time_view;
	List<String> items1 = new ArrayList<String>();
	List<String> items2 = new ArrayList<String>();
	public int ttime = 0;
	public int tdate;
	TodayTomorrowPickerView pickerView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.todaytomorrowpicker);
		time_select_view = findViewById(R.id.time_select_view);
		
		items1.add("今天");
		items1.add("明天");
		pickerView = (TodayTomorrowPickerView)this.findViewById(R.id.j_optionspicker);
		// Arrays.asList gives a fixed-size list backed by Constant.times, so adding to or removing
		// from items2 would throw UnsupportedOperationException.
		items2 = Arrays.asList(Constant.times);
		
		btnSubmit = this.findViewById(R.id.j_btnSubmit);
		// Both buttons share this activity as listener, so these tags are the only thing onClick
		// uses to tell them apart.
		btnSubmit.setTag(TAG_SUBMIT);
		btnCancel = this.findViewById(R.id.j_btnCancel);
		btnCancel.setTag(TAG_CANCEL);
		btnSubmit.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		// Falls back to 0 when the caller did not put "time_pos" in the intent.
		int postion = getIntent().getIntExtra("time_pos", 0);
		OptionsWindowHelper.setTodayTomorrowPickerData(pickerView, postion);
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
	
	public void setOptionsSelectListener(TodayTomorrowPickerWindow.OnOptionsSelectListener optionsSelectListener)
	{
		this.optionsSelectListener = optionsSelectListener;
	}
	
	private static final String TAG_SUBMIT = "submit";
	private static final String TAG_CANCEL = "cancel";
	private View btnSubmit,btnCancel;
	
	private TodayTomorrowPickerWindow.OnOptionsSelectListener optionsSelectListener;
	
	@Override
	public void onClick(View v) 
	{
		String tag = (String) v.getTag();
		// Any tag other than "cancel", not only "submit", takes the submit branch.
		if(tag.equals(TAG_CANCEL))
		{
			Intent intent=new Intent();
			this.setResult(RESULT_CANCELED, intent);
			this.finish();
		}
		else
		{
			Intent intent=new Intent();
			// The caller reads this int array from the "items" extra of the result intent in its
			// onActivityResult.
			int arr[] = pickerView.getCurrentItems();
			intent.putExtra("items", arr);
			this.setResult(RESULT_OK, intent);
			this.finish();
		}
	}

}
