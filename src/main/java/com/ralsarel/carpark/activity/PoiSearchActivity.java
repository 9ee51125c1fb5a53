/*
 * Turns typed keywords into Baidu place suggestions and returns the one the user taps. Every text
 * change sends a nationwide suggestion request. onGetSuggestionResult replaces the adapter
 * contents with the answers that carry both a name and a point. A row click finishes with
 * RESULT_OK and the extras poiname, x and y. One SuggestionSearch instance lives from onCreate to
 * onDestroy.
 */
package com.ralsarel.carpark.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.adapter.PoiSearchAdapter;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.carpark.entity.Poi;

/**
 * 地点搜索：输入关键字时请求联想结果，选中一项后把名称和坐标返回给地图页
 */
public class PoiSearchActivity extends BaseActivity implements View.OnClickListener,
		OnGetSuggestionResultListener
{
	/** 联想检索不限定城市 */
	private static final String SEARCH_CITY = "全国";

	private View back;
	private EditText poi_search_key;
	private ListView poi_search_list;
	private PoiSearchAdapter adapter;
	private SuggestionSearch mSuggestionSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_search_activity);
		back = findViewById(R.id.back);
		back.setOnClickListener(this);

		mSuggestionSearch = SuggestionSearch.newInstance();
		mSuggestionSearch.setOnGetSuggestionResultListener(this);

		adapter = new PoiSearchAdapter(this);
		poi_search_list = (ListView) findViewById(R.id.poi_search_list);
		poi_search_list.setAdapter(adapter);
		poi_search_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Poi p = adapter.getItem(position);
				Intent intent = new Intent();
				intent.putExtra("poiname", p.name);
				// x and y hold the latitude and longitude stored in onGetSuggestionResult.
				intent.putExtra("x", p.x);
				intent.putExtra("y", p.y);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		poi_search_key = (EditText) findViewById(R.id.poi_search_key);
		poi_search_key.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String key = s.toString().trim();
				// Blank or whitespace-only input empties the list without sending a request.
				if (key.length() == 0)
				{
					adapter.clear();
					adapter.notifyDataSetChanged();
					return;
				}
				mSuggestionSearch.requestSuggestion(new SuggestionSearchOption().keyword(key).city(
						SEARCH_CITY));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
	}

	@Override
	public void onGetSuggestionResult(SuggestionResult res)
	{
		// The list is rebuilt from scratch for each response, so earlier suggestions never linger;
		// a null result leaves it empty.
		adapter.clear();
		if (res != null && res.getAllSuggestions() != null)
		{
			for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions())
			{
				// Suggestions lacking a name or coordinates are dropped, since a row click returns
				// both.
				if (info.key != null && info.pt != null)
				{
					Poi p = new Poi();
					p.name = info.key;
					// Latitude goes to x and longitude to y; the float cast keeps only about seven
					// significant digits.
					p.x = (float) info.pt.latitude;
					p.y = (float) info.pt.longitude;
					adapter.add(p);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy()
	{
		// Releases the search instance before the activity is torn down; it must not be used
		// afterwards.
		mSuggestionSearch.destroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}
}
