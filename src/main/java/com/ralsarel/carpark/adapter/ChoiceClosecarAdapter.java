/*
 * Lists car parks held in a JSONArray, one row per object, showing a 1-based index, distance text,
 * name, a time range and a price. Tapping the time icon opens TimeHourSelectActivity for that
 * park's pl_ID. Tapping any other marked area of a row checks login state in default
 * SharedPreferences. A logged-out user goes to LoginActivity (for result 1001), a logged-in one to
 * PaymentClosecarActivity, and both receive the row's JSON plus tdate and ttime from the hosting
 * ChoiceClosecarActivity. Click handlers find their row through the position stored as each view's
 * tag. The filter can replace os.
 */
package com.ralsarel.carpark.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.app.Constant;
import com.ralsarel.carpark.activity.ChoiceClosecarActivity;
import com.ralsarel.carpark.activity.LoginActivity;
import com.ralsarel.carpark.activity.PaymentClosecarActivity;
import com.ralsarel.carpark.activity.TimeHourSelectActivity;
import com.ralsarel.model.AppData;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceClosecarAdapter extends BaseAdapter implements Filterable, View.OnClickListener
{

	AppData ad;
	private Context context;
	private ChoiceClosecarFilter filter;
	/**
	 * Backing data for rows; getCount, getView and onClick all read it, and publishResults may
	 * replace it.
	 */
	JSONArray os;
	RelativeLayout close_car_action;
	/**
	 * These view fields are reassigned on every getView call, so afterwards they point at the most
	 * recently bound row, not at any fixed row.
	 */
	RelativeLayout park_btn1;
	RelativeLayout park_btn2;
	TextView park_time;
	ImageView park_time_choice;

	public ChoiceClosecarAdapter(JSONArray os, Context context)
	{
		this.context = context;
		this.os = os;
	}

	@Override
	public int getCount()
	{
		return os.length();
	}

	@Override
	public Object getItem(int postion)
	{
		// Stays null when getJSONObject throws, for example when the index is out of range, so
		// callers can receive null.
		JSONObject jsonObject = null;
		try
		{
			jsonObject = os.getJSONObject(postion);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	LinearLayout park_btn3;
	LinearLayout park_all;
	TextView park_fei;

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.choice_closecar_cell, null);
		}

		park_time_choice = (ImageView) convertView.findViewById(R.id.park_time_choice);
		park_time_choice.setOnClickListener(this);
		// Tags are reset on every bind because a recycled row view may have shown a different
		// position before.
		park_time_choice.setTag(position);
		
		park_time = (TextView) convertView.findViewById(R.id.park_time);
		park_time.setOnClickListener(this);
		park_time.setTag(position);
		
		park_btn1 = (RelativeLayout) convertView.findViewById(R.id.park_btn1);
		park_btn1.setOnClickListener(this);
		park_btn1.setTag(position);
		park_btn3 = (LinearLayout) convertView.findViewById(R.id.park_btn3);
		park_btn3.setOnClickListener(this);
		park_all = (LinearLayout) convertView.findViewById(R.id.park_all);
		park_all.setOnClickListener(this);
		park_all.setTag(position);
		
		// park_btn3 gets its tag here, after park_all, but still within the same bind, before any
		// click can arrive.
		park_btn3.setTag(position);

		
		park_btn2 = (RelativeLayout) convertView.findViewById(R.id.park_btn2);
		park_btn2.setOnClickListener(this);
		park_btn2.setTag(position);
		
		
		try
		{
			JSONObject ad = os.getJSONObject(position);
			// "#0.00" always gives two decimals, e.g. price 1250 becomes 12.5 and is shown as
			// "12.50元".
			DecimalFormat df = new DecimalFormat("#0.00");
			park_fei = (TextView) convertView.findViewById(R.id.park_fei);

			TextView park_index = (TextView) convertView.findViewById(R.id.park_index);
			// Positions start at 0, so adding 1 shows "1" for the first row.
			park_index.setText((position + 1) + "");

			TextView park_dist = (TextView) convertView.findViewById(R.id.park_dist);
			park_dist.setText(ad.getString("distdesc"));

			TextView park_address = (TextView) convertView.findViewById(R.id.park_address);
			park_address.setText(ad.getString("park_NAME"));
			
			// start and end are indexes into Constant.times; e.g. start 2 and end 5 show
			// times[2]-times[5]. An out-of-range index throws ArrayIndexOutOfBoundsException,
			// which the JSONException catch does not handle.
			park_time.setText(Constant.times[ad.getInt("start")]+"-"+Constant.times[ad.getInt("end")]);
			// Dividing by 100. (a double) keeps the fraction, e.g. 1234 becomes 12.34 before the
			// cast to float.
			float pr = (float) (ad.getInt("price") / 100.);
			park_fei.setText(df.format(pr)+"元");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return convertView;
	}

	@Override
	public Filter getFilter()
	{
		// Created once, on first request, around the array os held at that moment.
		if (filter == null)
		{
			filter = new ChoiceClosecarFilter(os);
		}
		return filter;
	}

	@Override
	public void onClick(View v)
	{
		// Every row uses the same view ids, so the id says which kind of area was tapped and the
		// tag says which row.
		int id = v.getId();
		
		switch (id)
		{
		case R.id.park_time_choice:
			int p = (Integer) v.getTag();
			Intent mainIntent = new Intent(context, TimeHourSelectActivity.class);
			
			try
			{
				JSONObject ob = os.getJSONObject(p);
				mainIntent.putExtra("pl_id", ob.getString("pl_ID"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			// The activity starts even if the JSON lookup failed; it then has no "pl_id" extra.
			context.startActivity(mainIntent);
			
			break;
		case R.id.park_all:
		case R.id.park_btn1:
		case R.id.park_btn2:
		case R.id.park_time:
		case R.id.park_btn3:
			//判断用户是否登陆
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// "0" is the default for a missing key, so a missing phone or a missing user id both
			// count as logged out.
			String mobile = sp.getString("usertel", "0");
			String userid = sp.getString("userid", "0");

			// The cast needs the adapter's context to be a ChoiceClosecarActivity; any other
			// context throws ClassCastException here.
			ChoiceClosecarActivity cca = (ChoiceClosecarActivity)context;

			p = (Integer) v.getTag();
			if ("0".equals(mobile) || "0".equals(userid))
			{
				mainIntent = new Intent(context, LoginActivity.class);
				mainIntent.putExtra("intent", "choicecarpark");
				try
				{
					String j = os.getJSONObject(p).toString();
					mainIntent.putExtra("carpark", j);
				}
				catch (JSONException e2)
				{
					e2.printStackTrace();
				}
				mainIntent.putExtra("tdate", cca.tdate);
				mainIntent.putExtra("ttime", cca.ttime);

				// Started through the activity with request code 1001, so ChoiceClosecarActivity
				// gets the login result in its onActivityResult.
				cca.startActivityForResult(mainIntent, 1001);
			}
			else
			{
				mainIntent = new Intent(context, PaymentClosecarActivity.class);

				try
				{
					String j = os.getJSONObject(p).toString();
					mainIntent.putExtra("carpark", j);
				}
				catch (JSONException e2)
				{
					e2.printStackTrace();
				}
				mainIntent.putExtra("tdate", cca.tdate);
				mainIntent.putExtra("ttime", cca.ttime);
				// Started without a request code, so no result comes back to this screen.
				context.startActivity(mainIntent);
			}

			break;
		default:
			break;
		}

	}

	private class ChoiceClosecarFilter extends Filter
	{
		private JSONArray original;

		public ChoiceClosecarFilter(JSONArray list)
		{
			this.original = list;
		}

		protected FilterResults performFiltering(CharSequence prefix)
		{
			FilterResults results = new FilterResults();
			// Both branches return the whole original array, so the count equals original.length()
			// for any prefix.
			if (prefix == null || prefix.length() == 0)
			{
				results.values = original;
				results.count = original.length();
			}
			else
			{
				results.values = original;
				results.count = original.length();
			}
			return results;
		}

		protected void publishResults(CharSequence prefix, FilterResults results)
		{
			// Replaces the rows with the filter result and asks the list to redraw from it.
			os = (JSONArray) results.values;
			notifyDataSetChanged();
		}
	}

}
