/*
 * Shows the half-hour slot states of one parking space for today or tomorrow. Two fixed 48-entry
 * arrays hold the states. showDay points the adapter at one of them, and httpGet fills both in
 * place from getcarparkstatus. Switching days therefore never refetches, and a refresh needs only
 * notifyDataSetChanged.
 */
package com.ralsarel.carpark.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.app.Constant;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.carpark.config.HttpConfig;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车位今天/明天各半小时时段的状态：0 未共享，1 空闲，2 已预订
 * 接口 getcarparkstatus?plid= 返回 data [{"today":[48个数],"tomorrow":[48个数]}]
 */
public class TimeHourSelectActivity extends BaseActivity implements View.OnClickListener
{
	private View back;
	private Button day_today, day_tomorrow;
	private GridView slot_grid;
	private SlotAdapter adapter;
	/**
	 * Zero-filled, so every slot shows as not shared until the request succeeds.
	 */
	private int[] today = new int[48];
	private int[] tomorrow = new int[48];
	private String plid;
	private AbHttpUtil mAbHttpUtil = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_hour_select_activity);
		back = findViewById(R.id.back);
		back.setOnClickListener(this);
		day_today = (Button) findViewById(R.id.day_today);
		day_today.setOnClickListener(this);
		day_tomorrow = (Button) findViewById(R.id.day_tomorrow);
		day_tomorrow.setOnClickListener(this);
		slot_grid = (GridView) findViewById(R.id.slot_grid);
		adapter = new SlotAdapter();
		slot_grid.setAdapter(adapter);
		// Called before the request so the adapter has a status array before the grid draws its
		// first cell.
		showDay(true);

		plid = getIntent().getStringExtra("pl_id");
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		httpGet();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back:
			finish();
			break;
		case R.id.day_today:
			showDay(true);
			break;
		case R.id.day_tomorrow:
			showDay(false);
			break;
		}
	}

	private void showDay(boolean isToday)
	{
		// The adapter holds a reference, not a copy, so later in-place writes by readSlots show up
		// on the next refresh.
		adapter.status = isToday ? today : tomorrow;
		day_today.setTextColor(getResources().getColor(isToday ? R.color.blue : R.color.grey));
		day_tomorrow.setTextColor(getResources().getColor(isToday ? R.color.grey : R.color.blue));
		adapter.notifyDataSetChanged();
	}

	private void readSlots(JSONArray ja, int[] to) throws JSONException
	{
		// Copies at most 48 values. A longer array is cut off, and a shorter one leaves the
		// remaining slots at their previous values.
		for (int i = 0; i < to.length && i < ja.length(); i++)
		{
			to[i] = ja.getInt(i);
		}
	}

	private void httpGet()
	{
		String url = HttpConfig.getcarparkstatus + "plid=" + plid;
		mAbHttpUtil.get(url, new AbStringHttpResponseListener()
		{
			@Override
			public void onSuccess(int statusCode, String content)
			{
				AppData ad = AppDataParser.parseData(content);
				if (ad.result.equals("0"))
				{
					try
					{
						JSONObject o = ad.data.getJSONObject(0);
						readSlots(o.getJSONArray("today"), today);
						// If today parses but tomorrow fails, today's new values are kept and the
						// grid still refreshes below.
						readSlots(o.getJSONArray("tomorrow"), tomorrow);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						showToast("车位时段数据有误");
					}
					adapter.notifyDataSetChanged();
				}
				else
				{
					showToast(ad.message);
				}
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error)
			{
				showToast(error.getMessage());
			}

			@Override
			public void onStart()
			{
				showProgressDialog();
			}

			@Override
			public void onFinish()
			{
				removeProgressDialog();
			}
		});
	}

	/** 48 个时段的格子，按状态着色 */
	class SlotAdapter extends BaseAdapter
	{
		int[] status;

		@Override
		public int getCount()
		{
			// The count comes from Constant.times, so status[position] stays in range only while
			// that array has no more than 48 entries.
			return Constant.times.length;
		}

		@Override
		public Object getItem(int position)
		{
			return Constant.times[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				// Cells are inflated once and then reused by the grid, which is why every text and
				// colour is set again below.
				convertView = mInflater.inflate(R.layout.time_hour_select_cell, null);
			}
			TextView slot_time = (TextView) convertView.findViewById(R.id.slot_time);
			TextView slot_status = (TextView) convertView.findViewById(R.id.slot_status);
			slot_time.setText(Constant.times[position]);
			int color;
			// Status 1 means free and shows green, and 2 means booked and shows red; any other
			// value, including 0, shows as not shared in grey.
			switch (status[position])
			{
			case 1:
				slot_status.setText("空闲");
				color = R.color.green;
				break;
			case 2:
				slot_status.setText("已预订");
				color = R.color.bill_red;
				break;
			default:
				slot_status.setText("未共享");
				color = R.color.grey;
				break;
			}
			slot_time.setTextColor(getResources().getColor(color));
			slot_status.setTextColor(getResources().getColor(color));
			return convertView;
		}
	}
}
