/*
 * List adapter that fills a mybill_cell row for each Bill, showing its operation text, a signed
 * and coloured amount, and its pay time. When a recycled row view is passed in, it is reused.
 */
package com.ralsarel.carpark.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.entity.Bill;

/**
 * @Description: 账单列表适配器
 */
public class MyBillAdapter extends ArrayAdapter<Bill> 
{

	public MyBillAdapter(Context context) 
	{
		// The resource id is 0 because getView inflates mybill_cell itself.
		super(context,0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if(convertView==null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.mybill_cell, null);
		}
		Bill b = getItem(position);
		TextView mybill_op = (TextView)convertView.findViewById(R.id.mybill_op);
		mybill_op.setText(b.getOPString());
		TextView mybill_price_m = (TextView)convertView.findViewById(R.id.mybill_price_m);
		// isAdd picks the sign and colour: pay 20 is shown as "+20" in bill_red when true, and
		// "-20" in green when false.
		if(b.isAdd)
		{
			mybill_price_m.setText("+"+b.pay);
			mybill_price_m.setTextColor(getContext().getResources().getColor(R.color.bill_red));
		}
		else
		{
			mybill_price_m.setText("-"+b.pay);
			mybill_price_m.setTextColor(getContext().getResources().getColor(R.color.green));
		}
		
		TextView mybill_time = (TextView)convertView.findViewById(R.id.mybill_time);
		// The displayed time comes from the Bill's getPayTime() method.
		mybill_time.setText(b.getPayTime());
		return convertView;
	}

}
