/*
 * Shows one row per ShareCarCloseTime entry with a weekday label, an on/off switch image and a
 * time-range text. Tapping the switch flips the entry's isopen flag and redraws, which greys out
 * and disables the label and time text of closed entries. Tapping the time text opens
 * TimeSelectActivity2 for a result and passes the row position as time_pos.
 */
package com.ralsarel.carpark.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.app.Constant;
import com.ralsarel.carpark.activity.TimeSelectActivity2;
import com.ralsarel.carpark.entity.ShareCarCloseTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareCarCloseCellAdapter extends ArrayAdapter<ShareCarCloseTime> implements
		View.OnClickListener {

	Context context;

	TextView share_week_text;
	
	ImageButton week_time_check;
	
	TextView share_setting_time;
	
	ShareCarCloseTime scct;
	
	public ShareCarCloseCellAdapter(Context context) {
		super(context, 0);
		this.context = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {  
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.share_setting_cell, null);
		}
		scct=this.getItem(position);
		//星期几
		share_week_text = (TextView) convertView
				.findViewById(R.id.share_week_text);
		share_week_text.setText(scct.week);
		
		//开关的图片
		week_time_check=(ImageButton)convertView.findViewById(R.id.week_time_check);
		week_time_check.setOnClickListener(this);
		// The position tag is read back in onClick to find the entry whose switch was tapped.
		week_time_check.setTag(position);
		
		//设置的时间段
		share_setting_time=(TextView)convertView.findViewById(R.id.share_setting_time);
		List<String> ls1 = new ArrayList<String>();
		List<String> ls2 = new ArrayList<String>();
		ls1=Arrays.asList(Constant.times);
		ls2=Arrays.asList(Constant.times);
		share_setting_time.setText(scct.time);
		share_setting_time.setTag(position);
		share_setting_time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int t = (Integer)v.getTag();
				scct = ShareCarCloseCellAdapter.this.getItem(t);
				Intent mainIntent = new Intent(ShareCarCloseCellAdapter.this.context,
						TimeSelectActivity2.class);
				// time_type "1" and request code 1000 go to TimeSelectActivity2; the result
				// arrives at the host activity's onActivityResult, which needs context to be an
				// Activity.
				mainIntent.putExtra("time_pos", t);
				mainIntent.putExtra("time_type", "1");
				((Activity) ShareCarCloseCellAdapter.this.context).startActivityForResult(mainIntent, 1000);
			}
		});
		// Closed entries get the split_close image and grey, disabled texts, and open ones get
		// split_open with black, enabled texts. Both branches set every property because a
		// recycled row keeps the previous entry's look.
		if(!scct.isopen){
			week_time_check.setBackground(context.getResources().getDrawable(R.drawable.split_close));
			share_week_text.setEnabled(false);
			share_week_text.setTextColor(context.getResources().getColor(R.color.grey));
			share_setting_time.setEnabled(false);
			share_setting_time.setTextColor(context.getResources().getColor(R.color.grey));
		}else{
			week_time_check.setBackground(context.getResources().getDrawable(R.drawable.split_open));
			share_week_text.setEnabled(true);
			share_week_text.setTextColor(context.getResources().getColor(R.color.black));
			share_setting_time.setEnabled(true);
			share_setting_time.setTextColor(context.getResources().getColor(R.color.black));

		}
		
		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.week_time_check:
			// The clicked view is the switch of whichever row was tapped, and its tag gives that
			// entry's position.
			week_time_check=(ImageButton)v;
			int postion = (Integer)week_time_check.getTag();
			ShareCarCloseTime scct=this.getItem(postion);
			if(scct.isopen){//false表示关闭  true表示开启
				scct.isopen=false;
			}else{
				scct.isopen=true;
			}
			// The redraw lets getView apply the new isopen look; no other state changes.
			this.notifyDataSetChanged();
			break;

		}
	}

	
}
