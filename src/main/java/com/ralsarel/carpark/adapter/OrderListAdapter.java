/*
 * Fills each order row from an OrderForm held by the ArrayAdapter: commit time formatted by
 * TimeUitl, type and status texts, car park address, payment amount and apply time. The
 * constructor starts the adapter empty with no layout resource, so items come in through the
 * ArrayAdapter's own add methods and rows are inflated here.
 */
package com.ralsarel.carpark.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.entity.OrderForm;
import com.ralsarel.util.TimeUitl;

import java.text.DecimalFormat;

public class OrderListAdapter extends ArrayAdapter<OrderForm> {

	Context context;

	TextView order_time_propect;

	TextView order_status_propect;

	TextView order_coming_propect;

	TextView order_carpark_address;

	TextView order_pay_propect;

	TextView order_stop_time;

	public OrderListAdapter(Context context) {
		super(context, 0);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row is reused as is, since every text below is set again for the new item.
		if (convertView == null) {  
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.my_order_list_cell, null);
		}
		OrderForm of=getItem(position);
		order_time_propect=(TextView)convertView.findViewById(R.id.order_time_propect);
		order_time_propect.setText(TimeUitl.getMMDDHHSS(of.commit_time));
		order_status_propect=(TextView)convertView.findViewById(R.id.order_status_propect);
		order_status_propect.setText(of.type());
		order_coming_propect=(TextView)convertView.findViewById(R.id.order_coming_propect);
		order_coming_propect.setText(of.status());
		
		order_carpark_address=(TextView)convertView.findViewById(R.id.order_carpark_address);
		order_carpark_address.setText(of.carpark_address);
		// pay is a string parsed as a float and shown with exactly two decimals: "12.5" gives
		// "12.50" and "3" gives "3.00". A non-numeric pay throws NumberFormatException and a null
		// pay throws NullPointerException.
		DecimalFormat format = new DecimalFormat("#0.00");
		order_pay_propect=(TextView)convertView.findViewById(R.id.order_pay_propect);
		order_pay_propect.setText(format.format(Float.parseFloat(of.pay)));
		order_stop_time=(TextView)convertView.findViewById(R.id.order_stop_time);
		order_stop_time.setText(of.apply_time);
		return convertView;
		
	}

}
