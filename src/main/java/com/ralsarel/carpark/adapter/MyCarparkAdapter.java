/*
 * Binds parking-lock entries to list rows and turns taps on a row's controls into screen launches
 * or a connect request to the owning MyCarparkActivity. getView reads one MyCarCloseDevice and
 * sets the row's section header, its owner-only manager block, its Bluetooth connection status and
 * its lock raise/lower state. Each clickable view gets the row position as its tag, and onClick
 * reads that tag back to find the entry in list. The inner filter replaces list with a
 * prefix-matched subset and redraws, so tags index the list as it was last drawn.
 */
package com.ralsarel.carpark.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.activity.CarparkManagerActivity;
import com.ralsarel.carpark.activity.HTML5Activity;
import com.ralsarel.carpark.activity.MyCarparkActivity;
import com.ralsarel.carpark.activity.ShareSettingActivity;
import com.ralsarel.carpark.activity.TimeHourSelectActivity;
import com.ralsarel.carpark.entity.MyCarCloseDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * One adapter instance is the click listener for the row controls, and onClick tells them apart by
 * view id.
 */
public class MyCarparkAdapter extends BaseAdapter implements Filterable,View.OnClickListener{
	
	private Context context;
	
	/**
	 * Entries currently shown; the filter replaces this with its result, so it can differ from the
	 * list passed to the constructor.
	 */
	List<MyCarCloseDevice> list;
	
	/**
	 * These row view fields are reassigned on every getView call, so they refer to the row bound
	 * most recently, not to any fixed row.
	 */
	TextView tag_title;
	
	RelativeLayout tag_view;
	
	LinearLayout carpark_manager_view ;
	
	View carpark_manager_divider;
	
	TextView bond_close_tbtn;
	
	BLEAdapter adapter;
	
	LinearLayout carpark_time;
	
	LinearLayout carpark_shara;
	
	TextView carclose_num;

	ImageView carclose_stat_image;
	
	ImageView carclose_stat_view_image;
	
	TextView carclose_view_text;
	
	TextView car_up_pro;
	
	ImageView ble_con_view;
	
	TextView ble_con_text;
	
	TextView connect_stus;
	
	ImageView ble_con_quest;
	
	RelativeLayout close_car_action;
	
	RelativeLayout close_carpark_a;
	
	LinearLayout close_car_manager;
	
	/**
	 * Entry for the row being bound in getView; onClick uses its own local variable instead.
	 */
	MyCarCloseDevice ad;
	
	Button start;
	Button scan;
	Button conn;
	EditText tel;
	Button close;
	Button read;
	Button crc8;
	TextView data_view;
	Button privatekey;
	
	MyCarparkActivity ac;
	/**
	 * Created lazily by getFilter and then kept, so its original list is the one held when the
	 * filter was first requested.
	 */
	private MyCarparkAdapter.MyCarparkFilter filter;
	/**
	 * Keeps the given list reference itself, so the activity's changes to that list show after
	 * notifyDataSetChanged.
	 */
	public MyCarparkAdapter(List<MyCarCloseDevice> ads, Context context,MyCarparkActivity ac){
		this.context=context;
		list=ads;
		this.ac=ac;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids shift whenever the list is filtered.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is given; every view below is looked up and set again
		// because a recycled row still carries the previous entry's state.
		if (convertView == null) { 
			convertView = LayoutInflater.from(context).inflate(R.layout.my_carpark_cell, null);
		}
		ad = list.get(position);
		//友情提示
		tag_view=(RelativeLayout) convertView.findViewById(R.id.tag_view);
		tag_title=(TextView) convertView.findViewById(R.id.tag_title);
		bond_close_tbtn=(TextView) convertView.findViewById(R.id.bond_close_tbtn);
		bond_close_tbtn.setOnClickListener(MyCarparkAdapter.this);
		// Tags hold the row position; onClick casts them back to Integer to index list.
		bond_close_tbtn.setTag(position);
		ble_con_quest=(ImageView)convertView.findViewById(R.id.ble_con_quest);
		
		if(ad.istag){
			tag_view.setVisibility(View.VISIBLE);
			tag_title.setText(ad.tagString);
			// The button is hidden for tagtype 1 and shown for the other headers, also on a recycled row.
			if(ad.tagtype==1){
				bond_close_tbtn.setVisibility(View.GONE);
			}else{
				bond_close_tbtn.setVisibility(View.VISIBLE);
			}
		}else{
			tag_view.setVisibility(View.GONE);
		}
		//我的车位
		
		carpark_manager_view=(LinearLayout) convertView.findViewById(R.id.carpark_manager_view);
		carpark_manager_divider=convertView.findViewById(R.id.carpark_manager_divider);
		// The manager divider and block are shown only for entries flagged ismy.
		if(!ad.ismy){
			carpark_manager_divider.setVisibility(View.GONE);
			carpark_manager_view.setVisibility(View.GONE);
		}else{
			carpark_manager_divider.setVisibility(View.VISIBLE);
			carpark_manager_view.setVisibility(View.VISIBLE);
		}
		
		carpark_time=(LinearLayout) convertView.findViewById(R.id.carpark_time);
		carpark_time.setOnClickListener(this);
		carpark_time.setTag(position);
		//车位锁的信息
		close_car_action=(RelativeLayout) convertView.findViewById(R.id.close_carpark_a);
		close_car_action.setOnClickListener(this);
		close_car_action.setTag(position);
		
		close_car_manager=(LinearLayout)convertView.findViewById(R.id.close_car_manager);
		close_car_manager.setOnClickListener(MyCarparkAdapter.this);
		close_car_manager.setTag(position);
		carpark_shara=(LinearLayout)convertView.findViewById(R.id.carpark_shara);
		carpark_shara.setOnClickListener(MyCarparkAdapter.this);
		carpark_shara.setTag(position);
		carclose_num=(TextView)convertView.findViewById(R.id.carclose_num);
		carclose_num.setText(ad.carclosenum);
	
		carclose_stat_image=(ImageView)convertView.findViewById(R.id.carclose_stat_image);
		carclose_stat_view_image=(ImageView)convertView.findViewById(R.id.carclose_stat_view_image);
		car_up_pro=(TextView)convertView.findViewById(R.id.car_up_pro);
		carclose_view_text=(TextView)convertView.findViewById(R.id.carclose_view_text);
		


		ble_con_view=(ImageView)convertView.findViewById(R.id.ble_con_view);
		// Connected rows show the connected icon with blue "connected" text and hide the help
		// icon; otherwise the text reads "not connected" in grey and tapping the help icon shows a
		// hint toast.
		if(ad.isconnect){
			ble_con_view.setBackground(context.getResources().getDrawable(R.drawable.ble_con));
			ble_con_text=(TextView)convertView.findViewById(R.id.ble_con_text);
			ble_con_text.setText("已连接");
			ble_con_text.setTextColor(context.getResources().getColor(R.color.blue));
			ble_con_quest.setVisibility(View.GONE);
		}else{
			ble_con_view.setBackground(context.getResources().getDrawable(R.drawable.ble_notcon));
			ble_con_text=(TextView)convertView.findViewById(R.id.ble_con_text);
			ble_con_text.setText("未连接");
			ble_con_text.setTextColor(context.getResources().getColor(R.color.grey));
			ble_con_quest.setVisibility(View.VISIBLE);
			ble_con_quest.setOnClickListener(this);
		}
		//车位锁状态升起、下降
		
		close_car_action.setEnabled(true);
		// Statuses "3" and "4" fill in the raise/lower text and the state from the lock's stat; "3"
		// then shows the disabled image and blocks the up/down action.
		if("3".equals(ad.opstatus) || "4".equals(ad.opstatus)){
			close_car_action.setEnabled(true);
			// Example: opstatus "4" with stat "1" shows the lower text, the down button, the
			// raised-lock image and green idle text; a stat other than "0" or "1" leaves these
			// views as the recycled row had them.
			if("0".equals(ad.stat)){
				car_up_pro.setText("升起");
				carclose_stat_image.setBackground(context.getResources().getDrawable(R.drawable.up_btn));
				carclose_stat_view_image.setBackground(context.getResources().getDrawable(R.drawable.carclose_down));
				carclose_view_text.setText("使用中");
				carclose_view_text.setTextColor(Color.RED);
			}else if("1".equals(ad.stat)){
				car_up_pro.setText("降落");
				carclose_stat_image.setBackground(context.getResources().getDrawable(R.drawable.down_btn));
				carclose_stat_view_image.setBackground(context.getResources().getDrawable(R.drawable.carclose_up));
				carclose_view_text.setText("空闲中");
				carclose_view_text.setTextColor(context.getResources().getColor(R.color.green));
			}
		}
		// Must run after the stat branch, because placed earlier its image would be overwritten by
		// up_btn or down_btn.
		if("3".equals(ad.opstatus)){
			carclose_stat_image.setBackground(context.getResources().getDrawable(R.drawable.ub_btn_no));
			close_car_action.setEnabled(false);
		}
		
	
		return convertView;
	}
	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new MyCarparkAdapter.MyCarparkFilter(list);
		}
		return filter;
	}
	
	private class MyCarparkFilter extends Filter {
		private List<MyCarCloseDevice> original;

		public MyCarparkFilter(List<MyCarCloseDevice> list) {
			original = list;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			/** 当筛选器为空时显示原数据 */
			if (constraint == null || constraint.length() == 0) {
				results.values = original;
				results.count = original.size();
			} else {
				List<MyCarCloseDevice> mList = new ArrayList<MyCarCloseDevice>();
				/** 检查每一条车位锁的 result 是否以筛选内容开头 */
				for (MyCarCloseDevice p : original) {
					// Case-insensitive prefix test on result: constraint "ab" keeps an entry whose
					// result is "ABC1" but not one whose result is "XAB".
					if (p.result.toUpperCase().startsWith(constraint.toString().toUpperCase())) {
						mList.add(p);
					}
				}
				results.values = mList;
				results.count = mList.size();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Replaces the shown list with the result and redraws; later taps index into this new
			// list.
			list = (List<MyCarCloseDevice>) results.values;
			notifyDataSetChanged();
		}
	}
	/**
	 * Finds the tapped entry by the position tag set in getView.
	 */
	@Override
	public void onClick(View v) {
		
		Intent mainIntent;
		int i=v.getId();
		switch (i) {
		case R.id.close_carpark_a:
			int index=(Integer) v.getTag();
			// Before connecting, each other entry is marked disconnected, given opstatus "4" and
			// has clicktime reset, so on redraw none of them shows as connected or blocked; the
			// tapped entry is left unchanged here.
			for(int k=0;k<list.size();k++){
				if(k!=index){
					list.get(k).isconnect=false;
					list.get(k).opstatus="4";
					list.get(k).clicktime=0;
				}
			}
			ac.connect((Integer) v.getTag());
			break;
		case R.id.bond_close_tbtn:
			// Opens HTML5Activity with a title and page address as extras.
			mainIntent = new Intent(this.context, HTML5Activity.class);
			mainIntent.putExtra("title","申请车位锁");
			mainIntent.putExtra("url","http://www.carpark-service.example/carpark/apply.html");
			context.startActivity(mainIntent);
			break;
		case R.id.carpark_time:
			mainIntent = new Intent(this.context, TimeHourSelectActivity.class);
			// Started for a result with request code 1001, which needs context to be an Activity;
			// the result goes to that activity's onActivityResult, not to this adapter.
			mainIntent.putExtra("pl_id", list.get((Integer) v.getTag()).carclosenum);
			((Activity) context).startActivityForResult(mainIntent, 1001);
			break;

		case R.id.carpark_shara:
			mainIntent = new Intent(this.context, ShareSettingActivity.class);
			// The row's lock number and address are passed to ShareSettingActivity as pl_id and
			// address.
			MyCarCloseDevice ad=list.get((Integer) v.getTag());
			mainIntent.putExtra("pl_id",ad.carclosenum);
			mainIntent.putExtra("address",ad.address);
			context.startActivity(mainIntent);
			break;
		case R.id.close_car_manager:
			mainIntent = new Intent(this.context, CarparkManagerActivity.class);
			mainIntent.putExtra("pl_id",list.get((Integer) v.getTag()).carclosenum);
			context.startActivity(mainIntent);
			break;
		case R.id.ble_con_quest:
			// The toast asks the user to move near the parking lock and turn on Bluetooth.
			Toast.makeText(context, "请靠近车位锁并开启蓝牙", Toast.LENGTH_SHORT).show();
			
			
		}
	}
	
}
