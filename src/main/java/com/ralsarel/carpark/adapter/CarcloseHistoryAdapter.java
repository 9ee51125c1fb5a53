/*
 * List adapter that fills a carclose_history_cell row for each CarcloseHistory, showing its phone
 * number, its status() text and its time. When a recycled row view is passed in, it is reused.
 */
package com.ralsarel.carpark.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.entity.CarcloseHistory;

public class CarcloseHistoryAdapter extends ArrayAdapter<CarcloseHistory>
{
	Context context;
	TextView share_week_text;

	public CarcloseHistoryAdapter(Context context)
	{
		super(context, 0);
		this.context = context;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.carclose_history_cell, null);
		}
		// The item is fetched once and then used for all three text fields.
		CarcloseHistory ch = getItem(position);
		TextView d_tel = (TextView) convertView.findViewById(R.id.d_tel);
		d_tel.setText(ch.phonenum);
		TextView d_status = (TextView) convertView.findViewById(R.id.d_status);
		// The status label comes from the entity's status() method, not from a stored field.
		d_status.setText(ch.status());
		TextView d_time = (TextView) convertView.findViewById(R.id.d_time);
		d_time.setText(ch.time);

		return convertView;
	}
}
