/*
 * Edits a parking space's weekly sharing schedule. onCreate builds seven closed 0-0 rows in
 * Monday-first order, then httpGet overwrites them from getsharecarpark. The time picker,
 * returning through onActivityResult, changes the slot range of one row or of all rows. The save
 * button serialises the rows through toShare and POSTs them on a worker thread in httpPost. Row
 * index is the only link between WEEKS, KEYS and the setter order in toShare, so all three must
 * stay aligned.
 */
package com.ralsarel.carpark.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevan.periodparking.R;
import com.ralsarel.app.Constant;
import com.ralsarel.carpark.adapter.ShareCarCloseCellAdapter;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.carpark.config.HttpConfig;
import com.ralsarel.carpark.entity.CloseDeviceShare;
import com.ralsarel.carpark.entity.ShareCarCloseTime;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车位每周共享计划：每天一行（开关 + 共享时段），保存时把 CloseDeviceShare.toJSON() POST 到 sharecarpark。
 * 某天开始时段 &lt; 结束时段表示当天共享 [开始, 结束)；两者都为 0 表示当天不共享。
 */
public class ShareSettingActivity extends BaseActivity implements View.OnClickListener
{
	private static final String[] WEEKS = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };
	/** 与 CloseDeviceShare.toJSON() 的键前缀同序 */
	private static final String[] KEYS = { "mon", "tue", "wed", "thu", "fri", "sat", "sun" };

	private View back;
	private TextView share_address;
	private ListView share_setting_list;
	private Button share_setting_save;
	private ShareCarCloseCellAdapter adapter;
	private String plid;
	/**
	 * Day and night prices come from the loaded schedule and are sent back unchanged; they stay 0
	 * if loading failed.
	 */
	private int priceDay, priceNight;
	private AbHttpUtil mAbHttpUtil = null;
	/**
	 * Bound to the main looper so the worker thread in httpPost can hand its result back to the
	 * UI.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_setting_activity);
		back = findViewById(R.id.back);
		back.setOnClickListener(this);
		share_address = (TextView) findViewById(R.id.share_address);
		share_setting_list = (ListView) findViewById(R.id.share_setting_list);
		share_setting_save = (Button) findViewById(R.id.share_setting_save);
		share_setting_save.setOnClickListener(this);

		plid = getIntent().getStringExtra("pl_id");
		share_address.setText(getIntent().getStringExtra("address"));

		adapter = new ShareCarCloseCellAdapter(this);
		// Exactly seven rows exist before any data arrives, because httpGet and toShare address
		// rows by index 0 to 6.
		for (int i = 0; i < WEEKS.length; i++)
		{
			ShareCarCloseTime scct = new ShareCarCloseTime();
			scct.week = WEEKS[i];
			setTime(scct, 0, 0);
			scct.isopen = false;
			adapter.add(scct);
		}
		share_setting_list.setAdapter(adapter);

		mAbHttpUtil = AbHttpUtil.getInstance(this);
		httpGet();
	}

	private void setTime(ShareCarCloseTime scct, int start, int end)
	{
		scct.starttime = start;
		scct.endtime = end;
		// start and end are indexes into Constant.times, and the label is built from those slot
		// names, so both must be valid indexes.
		scct.time = Constant.times[start] + "-" + Constant.times[end];
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back:
			finish();
			break;
		case R.id.share_setting_save:
			httpPost();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != 1000 || resultCode != RESULT_OK || data == null)
		{
			return;
		}
		int[] items = data.getIntArrayExtra("items");
		// items[1] and items[2] are the start and end slot indexes; index 0 is not used here.
		int start = items[1];
		int end = items[2];
		// An empty or reversed range, such as 20 to 20, is rejected, so every range stored here
		// keeps start < end.
		if (end <= start)
		{
			showToast("结束时间须晚于开始时间");
			return;
		}
		// With checked set, the range is copied to all seven days; otherwise only the row at
		// time_pos changes, defaulting to 0 (Monday). The isopen flag is left untouched either
		// way.
		if (data.getBooleanExtra("checked", false))
		{
			for (int i = 0; i < adapter.getCount(); i++)
			{
				setTime(adapter.getItem(i), start, end);
			}
		}
		else
		{
			setTime(adapter.getItem(data.getIntExtra("time_pos", 0)), start, end);
		}
		adapter.notifyDataSetChanged();
	}

	/** 读取车位现有的共享计划 */
	private void httpGet()
	{
		String url = HttpConfig.getsharecarpark + "plid=" + plid;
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
						// Only the first data object is read. An empty array throws JSONException,
						// which leaves the default closed rows in place.
						JSONObject o = ad.data.getJSONObject(0);
						for (int i = 0; i < KEYS.length; i++)
						{
							int start = o.optInt(KEYS[i] + "_BGN", 0);
							int end = o.optInt(KEYS[i] + "_END", 0);
							ShareCarCloseTime scct = adapter.getItem(i);
							setTime(scct, start, end);
							// A day counts as open only when start < end. For example, mon_BGN 16
							// and mon_END 36 open Monday, while missing keys read as 0 and leave
							// it closed.
							scct.isopen = start < end;
						}
						priceDay = o.optInt("price_DAY", 0);
						priceNight = o.optInt("price_NIGHT", 0);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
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

	private CloseDeviceShare toShare()
	{
		int[] s = new int[7];
		int[] e = new int[7];
		for (int i = 0; i < 7; i++)
		{
			ShareCarCloseTime scct = adapter.getItem(i);
			// Closed days send 0 and 0 whatever range their row holds, matching the both-zero
			// meaning of not shared.
			if (scct.isopen)
			{
				s[i] = scct.starttime;
				e[i] = scct.endtime;
			}
		}
		CloseDeviceShare cds = new CloseDeviceShare();
		cds.setPL_ID(plid);
		cds.setMON_BGN(s[0]);
		cds.setMON_END(e[0]);
		cds.setTUE_BGN(s[1]);
		cds.setTUE_END(e[1]);
		cds.setWED_BGN(s[2]);
		cds.setWED_END(e[2]);
		cds.setTHU_BGN(s[3]);
		cds.setTHU_END(e[3]);
		cds.setFRI_BGN(s[4]);
		cds.setFRI_END(e[4]);
		cds.setSAT_BGN(s[5]);
		cds.setSAT_END(e[5]);
		cds.setSUN_BGN(s[6]);
		cds.setSUN_END(e[6]);
		cds.setPRICE_DAY(priceDay);
		cds.setPRICE_NIGHT(priceNight);
		return cds;
	}

	/** 在子线程 POST 共享计划，结果回到主线程显示 */
	private void httpPost()
	{
		final String body = toShare().toJSON();
		// The dialog is shown on the calling thread before the worker starts, and the posted
		// callback removes it first thing.
		showProgressDialog();
		new Thread()
		{
			@Override
			public void run()
			{
				String content = null;
				String error = null;
				HttpURLConnection conn = null;
				try
				{
					conn = (HttpURLConnection) new URL(HttpConfig.sharecarpark).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					int code = conn.getResponseCode();
					// Status 400 and above is read from the error stream; only 2xx responses keep
					// their body as content.
					InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					if (in != null)
					{
						byte[] buf = new byte[4096];
						int n;
						while ((n = in.read(buf)) != -1)
						{
							bos.write(buf, 0, n);
						}
						in.close();
					}
					if (code >= 200 && code < 300)
					{
						content = bos.toString("UTF-8");
					}
					else
					{
						error = "请求失败(" + code + ")";
					}
				}
				catch (Exception e)
				{
					// Any exception, including a failed write, replaces the outcome with one
					// generic network message.
					error = "网络连接失败，请检查网络";
				}
				finally
				{
					if (conn != null)
					{
						conn.disconnect();
					}
				}
				final String result = content;
				final String failure = error;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeProgressDialog();
						if (failure != null)
						{
							showToast(failure);
							return;
						}
						AppData ad = AppDataParser.parseData(result);
						showToast(ad.message);
						// The activity closes only when the server reports result 0; any other
						// result just shows its message.
						if (ad.result.equals("0"))
						{
							finish();
						}
					}
				});
			}
		}.start();
	}
}
