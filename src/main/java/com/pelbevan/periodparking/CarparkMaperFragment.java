/*
 * Shows a Baidu map of nearby parking. Each location fix, chosen suggestion or search-screen
 * result becomes an HTTP query by coordinates, and a successful reply is drawn as labelled markers
 * whose parking lists open in ChoiceClosecarActivity. The location listener, the suggestion list
 * and the activity result all lead into httpGet, whose success path calls addOverlay. The carpark
 * field is shared: addOverlay writes it for each marker and the send button forwards whatever it
 * last held. A location client is created in onCreateView and stopped in onDestroyView, so each
 * view owns one client.
 */
package com.pelbevan.periodparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.Address;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.ralsarel.base.BaseFragment;
import com.ralsarel.carpark.activity.ChoiceClosecarActivity;
import com.ralsarel.carpark.activity.PoiSearchActivity;
import com.ralsarel.carpark.adapter.PoiSearchAdapter;
import com.ralsarel.carpark.entity.Poi;
import com.ralsarel.carpark.sample.DBMapData;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;
import com.ralsarel.util.IconGenerator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarparkMaperFragment extends BaseFragment implements View.OnClickListener,OnGetPoiSearchResultListener,
OnGetSuggestionResultListener{
    public static String FRAGMENT_TAG = CarparkMaperFragment.class.getSimpleName();
    
	private BMapManager mBMapManager;
	
	View view;	
	
	private AbHttpUtil mAbHttpUtil = null;
	private MapView mMapView = null;
	private BaiduMap mBaiduMap;
	
	private LocationClient mLocationClient= null;
	public BDLocationListener mBDListener= new MyLocationListener();
	
	/**
	 * Fallback coordinates used by the location-failure path until a fix overwrites them; because
	 * the instance is retained, the last fix survives recreation of the activity.
	 */
	private double latitude = 39.299;
	private double longitude = 116.989;
	private Button btn_location;
	private Button btn_sendmsg;
	private LinearLayout poi_result;
	private LinearLayout layout_bottom_right;
	private TextView location_propect;
	private TextView poi_close;
	
	//搜索相关
	private PoiSearch mPoiSearch = null;
	private SuggestionSearch mSuggestionSearch = null;
	private TextView keyWorldsView = null;
	private ListView poisearchlist = null;
	private PoiSearchAdapter sugAdapter = null;
	
	
    private List<DBMapData> bdMapClientList;
    private InputMethodManager imm;
    private Toast mToast;
    
    /**
     * JSON text of a parking list written by addOverlay, "[]" when an entry has none; after a
     * redraw it holds the last entry's list, which the send button passes on.
     */
    private String carpark;
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       // Keeps this instance across configuration changes, so fields such as the coordinates and
       // carpark persist while the view references are reassigned in each onCreateView.
       setRetainInstance(true);
       mAbHttpUtil = AbHttpUtil.getInstance(getActivity()); 
       SDKInitializer.initialize(getActivity().getApplicationContext());
       imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
       mBMapManager = new BMapManager();
       BMapManager.init();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.carpark_map_activity, null);
        
       	//初始化检索
		mPoiSearch = PoiSearch.newInstance();
		// Search results come back to this fragment's onGetPoiResult and onGetPoiDetailResult, and
		// suggestions to onGetSuggestionResult.
		mPoiSearch.setOnGetPoiSearchResultListener(this);
		mSuggestionSearch = SuggestionSearch.newInstance();
	 	mSuggestionSearch.setOnGetSuggestionResultListener(this);
	 	
	 	keyWorldsView = (TextView) view.findViewById(R.id.searchkey);
	 	poi_result = (LinearLayout)view.findViewById(R.id.poi_result);
	 	layout_bottom_right = (LinearLayout) view.findViewById(R.id.layout_bottom_right);
	 	location_propect = (TextView) view.findViewById(R.id.location_propect);
	 	poi_close = (TextView) view.findViewById(R.id.poi_close);
	 	poi_close.setOnClickListener(this);
        btn_sendmsg = (Button) view.findViewById(R.id.btn_sendmsg);
        btn_sendmsg.setOnClickListener(this);
	 	
	 	keyWorldsView.setOnClickListener(this);
	 	
	 	// The list is held in a local; the item listener reads the adapter field, which is
	 	// assigned below before any click can happen.
	 	ListView poisearchlist = (ListView) view.findViewById(R.id.poisearchlist);
	 	poisearchlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {	
				 // Suggestion points keep latitude in x and longitude in y, the same order httpGet
				 // gets from a good fix and the x/y order of points in the reply.
				 keyWorldsView.setText(sugAdapter.getItem(position).name);					
				 httpGet(sugAdapter.getItem(position).x, sugAdapter.getItem(position).y,"0");				
				 // Hides the suggestion panel and brings back the location text and bottom
				 // buttons, the reverse of what onGetSuggestionResult does when it shows results.
				 poi_result.setVisibility(View.GONE);
				 location_propect.setVisibility(View.VISIBLE);
				 layout_bottom_right.setVisibility(View.VISIBLE);
			}
		});
		sugAdapter = new PoiSearchAdapter(view.getContext());
		poisearchlist.setAdapter(sugAdapter);
		
        mMapView = (MapView) view.findViewById(R.id.bmapView);
        btn_location =(Button) view.findViewById(R.id.btn_location);
        btn_location.setOnClickListener(this);
        // 不显示缩放控件 
        mMapView.showZoomControls(false);
 
        mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);

        mLocationClient = new LocationClient(getActivity().getApplicationContext());
		mLocationClient.registerLocationListener(mBDListener);
		// The options have to be set before start, which is called just before the view is
		// returned; each fix then arrives in MyLocationListener.
		initLocation();
		
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener(){
			@Override
			public boolean onMarkerClick(Marker marker) {
				// The info is the JSON string that addOverlay stored under "info"; an empty string
				// is sent when it is absent.
				String info = "";
				Object o = marker.getExtraInfo().get("info");
				if (o!=null){
					info = (String)o;
				}
				
				Intent mainIntent = new Intent(view.getContext(), ChoiceClosecarActivity.class);
		    	mainIntent.putExtra("info", info);
		    	startActivity(mainIntent);
				return true;
			}
		});
		mLocationClient.start();
        return view;
    }

    /** Each view made its own location client; the client stops with the view it reports into. */
    @Override
    public void onDestroyView() {
        mLocationClient.stop();
        super.onDestroyView();
    }
    
    /**
     * 增加Maker到地图上
     */
    private void addOverlay(AppData ad){
    	IconGenerator iconGenerator = new IconGenerator(getActivity());
    	iconGenerator.initpoiview();
    	JSONArray os = ad.data;
    	    	
    	// A null data array returns before the clear, so the previous markers stay on the map.
    	if (os==null) return;
    	mBaiduMap.clear();
		// A JSONException in one entry is printed and only that entry is skipped; markers already
		// added stay, and later entries still load.
		for(int i=0;i<os.length();i++){
			JSONObject o;
			try {
				o = os.getJSONObject(i);
				LatLng point = new LatLng( o.getDouble("x"),  o.getDouble("y"));  
				String count = o.getInt("count")+"";
				String propect = o.getString("propect");
				// When count is 0 the propect text moves into the count slot and the third label
				// is blank, e.g. count 0 and propect "P" give makeIcon(place, "P", "").
				if ("0".equals(count)){
					count = o.getString("propect");
					propect ="";
				}
				BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(
						iconGenerator.makeIcon(o.getString("place"),count, propect));


				//构建MarkerOption，用于在地图上添加Marker  
				MarkerOptions option = new MarkerOptions().position(point).icon(bitmap);  
				// Later entries get a higher z-index, so they draw above earlier ones where
				// markers overlap.
				option.zIndex(i);
				//在地图上添加Marker，并显示  
				Marker marker = (Marker) mBaiduMap.addOverlay(option);

				Button mButton = new Button(getActivity().getApplicationContext());
				InfoWindow mInfoWindow = new InfoWindow(mButton, point, 0);
				Bundle bundle=new Bundle();

				// isNull is true both for a missing key and for a JSON null, so either case stores
				// "[]".
				if (!o.isNull("carparkings")){
					carpark = o.getJSONArray("carparkings").toString();
				}else{
					carpark = "[]";
				}   		
				bundle.putSerializable("info", carpark);
				marker.setExtraInfo(bundle);

				// The map recentres on every marker in turn, so it ends on the last entry's point.
				MapStatusUpdate guide = MapStatusUpdateFactory.newLatLng(point);
				mBaiduMap.setMapStatus(guide);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }    
    
    private void initLocation(){
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式：高精度
		option.setCoorType("bd09ll");//设置返回的定位结果坐标系
		// A span below 1000 ms gives one fix per start or requestLocation; each fix queries parkings.
		int span=0;
		option.setScanSpan(span);//设置发起定位请求的间隔，单位ms
		option.setIsNeedAddress(true);//需要地址信息
		option.setOpenGps(true);//使用gps
		option.setLocationNotify(true);//设置是否当gps有效时输出GPS结果
		option.setIsNeedLocationDescribe(true);//需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到
		option.setIsNeedLocationPoiList(true);//需要POI结果，可以在BDLocation.getPoiList里得到
		option.setIgnoreKillProcess(false);//设置是否在stop的时候杀死定位服务进程
		option.SetIgnoreCacheException(false);//设置是否收集CRASH信息
		option.setEnableSimulateGps(false);//设置是否需要过滤gps仿真结果

		mLocationClient.setLocOption(option);		
	}
    
    /**
     * Both the neutral button and a touch outside the dialog only dismiss it.
     */
    public void simpleDialog(){
    	// 创建一个对话框建造器，构造的时候传入activity对象引用
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// 设置对话框的内容
		builder.setMessage("当前网络不可用，请检查网络设置");
		// 设置正常人按着确定按钮要执行的事件监听器，这里为了简单起见，只用普通的内部类OnClickListener来实现监听
		builder.setNeutralButton("确定",
		new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// 根据建造器创建对话框
		AlertDialog dialog = builder.create();
		// 设置为ture后，点击对话框之外的地方，对话框会消失
		dialog.setCanceledOnTouchOutside(true);
		// 显示对话框
		dialog.show();
    }
  
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_location:
			//定位
			if (mLocationClient != null ){
				if (mLocationClient.isStarted()){
					mLocationClient.requestLocation();
				} else {
					mLocationClient = new LocationClient(getActivity().getApplicationContext());
					mLocationClient.registerLocationListener(mBDListener);
					initLocation();					
					mLocationClient.start();
				}
			}
			break;
		case R.id.btn_sendmsg:
	    	// Sends the carpark text from the latest redraw; before any redraw the field has not
	    	// been assigned and is null.
	    	Intent mainIntent = new Intent(view.getContext(), ChoiceClosecarActivity.class);
	    	mainIntent.putExtra("info", carpark);
	    	startActivity(mainIntent);
			break;
		case R.id.searchkey:
			// Request code 1001 is the one matched in onActivityResult.
			Intent searchInt = new Intent(mContext, PoiSearchActivity.class);
			startActivityForResult(searchInt,1001);
			break;
		case R.id.poi_close:
			poi_result.setVisibility(View.GONE);
			location_propect.setVisibility(View.VISIBLE);
		    layout_bottom_right.setVisibility(View.VISIBLE);
		    break;
		}
	}
    
	private class MyLocationListener implements BDLocationListener{

		@Override
		public void onReceiveLocation(BDLocation location) {
	        // On server, network or criteria errors the search box shows grey failure text, and
	        // the query still runs with the stored coordinates, passed longitude first, with type
	        // "1".
	        if (location.getLocType() == BDLocation.TypeServerError
	        		|| location.getLocType() == BDLocation.TypeNetWorkException
	                || location.getLocType() == BDLocation.TypeCriteriaException) {
	        	keyWorldsView.setText("定位失败");
	        	keyWorldsView.setTextColor(getActivity().getResources().getColor(R.color.grey));
	        	httpGet((float)longitude, (float)latitude,"1");
	        } else {
	        	// A good fix overwrites the stored coordinates, shows the address and queries with
	        	// latitude first and type "0".
	        	latitude = location.getLatitude();
				longitude = location.getLongitude(); 
				Address address  = location.getAddress();
				keyWorldsView.setText(address.address);
				keyWorldsView.setTextColor(getActivity().getResources().getColor(R.color.context_color));
	        	httpGet((float)latitude, (float)longitude,"0");
	        } 	
		}
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
		if (result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(view.getContext(), "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onGetPoiResult(PoiResult result) {
	    // A null result or RESULT_NOT_FOUND changes nothing.
	    if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
	        return;
	    }
	   
	    // A successful search removes every overlay, parking markers included, and adds nothing.
	    if (result.error == SearchResult.ERRORNO.NO_ERROR) {
	        mBaiduMap.clear();
	        return;
	    }
	    
	    if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
	 
	        // 当输入关键字在本市没有找到，但在其他城市找到时，返回包含该关键字信息的城市列表
	    	String strInfo = "在";
	        for (CityInfo cityInfo : result.getSuggestCityList()) {
	            strInfo += cityInfo.city;
	            strInfo += ",";
	        }
	        strInfo += "找到结果";
	        return;
	    }
	}

	
	/**
	 * 按坐标查询附近车位并显示在地图上
	 */
    private void httpGet(float x, float y, String type){
    	// Coordinates are joined in Java's default float format, e.g. x 39.9, y 116.4, type "0"
    	// give "...searchparking?x=39.9&y=116.4&type=0".
    	String loginstr = "http://www.carpark-service.example/CarParkApi/"+"searchparking"+ 
				"?x=" + x+ "&y="+y + "&type="+type;
		mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener(){

			@Override
			public void onStart() {
				
			}


			@Override
			public void onSuccess(int statusCode, String content) {
				AppData ad = AppDataParser.parseData(content);
				// A result of "0" redraws the markers; any other value shows the server's message
				// instead.
				if (ad.result.equals("0")){
					addOverlay(ad);
				}else{
					showToast(ad.message);
				}

			}


			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				// A failed request shows the throwable's message and leaves the map as it was.
				showToast(error.getMessage());
			}


			@Override
			public void onFinish() {
				
			}
		});
	}
	
	@Override
	public void onGetSuggestionResult(SuggestionResult res) {
		// A null result or suggestion list leaves the previous suggestions in place.
		if (res == null || res.getAllSuggestions() == null) {
			return;
		}
		sugAdapter.clear();
		int i=0;
		for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
			// Only entries with both a key and a point are added, and i counts only those.
			if (info.key != null && info.pt != null) {
				Poi p = new Poi();
				p.name=info.key;
				p.x = (float) info.pt.latitude;
				p.y = (float) info.pt.longitude;
				sugAdapter.add(p);
				i++;
			}
			// Stopping once i exceeds 3 caps the list at four: after the fourth add i is 4 and the
			// loop ends.
			if (i>3)break;
		}
		
		// The panel opens only when at least one suggestion was added; the adapter is refreshed in
		// either case.
		if (i>0){
			poi_result.setVisibility(View.VISIBLE);
			location_propect.setVisibility(View.GONE);
			layout_bottom_right.setVisibility(View.GONE);
		}
		sugAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled search screen leaves the text and the map unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1001:
				keyWorldsView.setText(data.getStringExtra("poiname"));	
				keyWorldsView.setTextColor(getActivity().getResources().getColor(R.color.context_color));
				// Missing coordinates default to 0, so the query then goes to 0,0.
				float x = data.getFloatExtra("x", 0);
				float y = data.getFloatExtra("y", 0);
				httpGet(x,y,"0");
				break;
			}
		}
		
	}

}
