/*
 * List adapter that shows each BLEDevice as labelled name, rssi, mac, type and state lines plus
 * its raw scan record, using the ble_list_cell layout. When the ListView passes in a recycled row
 * view, that view is filled again instead of inflating a new one.
 */
package com.ralsarel.carpark.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.entity.BLEDevice;

/**
 * @Description: 蓝牙适配器
 */
public class BLEAdapter extends ArrayAdapter<BLEDevice> 
{
	
	public BLEAdapter(Context context) 
	{
		// The resource id is 0 because getView inflates its own row layout and never uses
		// ArrayAdapter's default one.
		super(context,0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if(convertView==null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.ble_list_cell, null);
		}
		TextView title = (TextView)convertView.findViewById(R.id.ble_name);
		// getItem(position) is called again for each field, and the same device comes back each
		// time.
		title.setText("name : " + getItem(position).name);
		TextView rssi = (TextView)convertView.findViewById(R.id.rssi);
		rssi.setText("rssi : " + getItem(position).rssi );
		TextView ble_mac = (TextView)convertView.findViewById(R.id.ble_mac);
		ble_mac.setText("mac : "+ getItem(position).mac);
		TextView ble_type = (TextView)convertView.findViewById(R.id.ble_type);
		ble_type.setText("type : "+ getItem(position).type);
		TextView state = (TextView)convertView.findViewById(R.id.ble_state);
		state.setText("state : " + getItem(position).state);
		TextView ble_scanRecord = (TextView)convertView.findViewById(R.id.ble_scanRecord);
		// Unlike the other fields, the scan record is shown without a label prefix.
		ble_scanRecord.setText(getItem(position).scanRecord);
		return convertView;
	}

}
