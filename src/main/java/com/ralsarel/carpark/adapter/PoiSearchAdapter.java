/*
 * Renders Poi items as single-line rows that show the name; PoiSearchActivity fills and clears the
 * list.
 */
package com.ralsarel.carpark.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.entity.Poi;

/**
 * 地点联想结果列表，每行显示地点名称
 */
public class PoiSearchAdapter extends ArrayAdapter<Poi>
{

	public PoiSearchAdapter(Context context)
	{
		// The parent never inflates resource id 0, because getView below supplies its own layout.
		super(context, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			// Rows are inflated only when no recycled view is offered.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.poi_search_cell, null);
		}
		TextView poi_name = (TextView) convertView.findViewById(R.id.poi_name);
		poi_name.setText(getItem(position).name);
		return convertView;
	}
}
