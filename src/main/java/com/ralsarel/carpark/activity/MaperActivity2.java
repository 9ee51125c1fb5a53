/*
 * Shows a Baidu map of car park locations passed in as a JSON string, plus the user's own position
 * on demand. onCreate initializes the map SDK and a location client, parses the "xy" intent extra
 * into a list of DBMapData, and places one marker per entry via addOverlay. Location fixes reach
 * the map only through MyLocationListener, and the client is started only when the location button
 * is pressed. Custom buttons handle zoom and back, and the MapView lifecycle is forwarded from the
 * activity's own callbacks.
 */
package com.ralsarel.carpark.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.pelbevan.periodparking.R;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.carpark.sample.DBMapData;
import com.ralsarel.util.IconGenerator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaperActivity2 extends BaseActivity implements View.OnClickListener {

	/**
	 * Created and initialized in onCreate, then destroyed and set to null in onDestroy.
	 */
	private BMapManager mBMapManager;
	DBMapData dd;
	private BaiduMap mBaiduMap;
	private MapView mMapView = null;
	private LocationClient mLocationClient = null; // 声明LocationClient类
	/**
	 * This one listener instance is registered on the client built in onCreate and again on any
	 * replacement client built by the location button.
	 */
	public BDLocationListener mBDListener = new MyLocationListener();

	private boolean isFirstLocate = true;
	/**
	 * Starting coordinates, replaced by each accepted fix in MyLocationListener, which is also
	 * their only reader.
	 */
	private double latitude = 39.299;
	private double longitude = 116.989;

	/**
	 * Filled by initMapDataList and read by addOverlay, so those two must run in that order.
	 */
	private List<DBMapData> bdMapClientList;
	private ImageButton back;
	private ImageButton carpark_navi_to;
	LinearLayout layout_bottom_left;
	LinearLayout layout_bottom_right;
	Button btn_location;
	Button btn_zoomin;
	Button btn_zoomout;
	TextView carpark_plid;
	TextView carpark_address;
	RelativeLayout carpark_info;
	/**
	 * Stays null when the "xy" extra is missing or fails to parse, which leaves the marker list
	 * empty.
	 */
	JSONArray os;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Baidu SDK is initialized before setContentView inflates the layout that contains the
		// MapView.
		SDKInitializer.initialize(getApplicationContext());
		// Window features must be requested before setContentView, so this call cannot move below
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mBMapManager = new BMapManager();
		mBMapManager.init();
		setContentView(R.layout.carpark_mapview2);

		mMapView = (MapView) findViewById(R.id.bmapView); // 获取地图控件MapView
		// The built-in zoom controls are hidden because btn_zoomin and btn_zoomout drive zooming
		// instead.
		mMapView.showZoomControls(false);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		btn_location = (Button) findViewById(R.id.btn_location);
		btn_location.setOnClickListener(this);
		btn_zoomin = (Button) findViewById(R.id.btn_zoomin);
		btn_zoomin.setOnClickListener(this);
		btn_zoomout = (Button) findViewById(R.id.btn_zoomout);
		btn_zoomout.setOnClickListener(this);
		// 实例百度地图，并通过查看百度地图api得知地图对象类为BaiduMap
		mBaiduMap = mMapView.getMap();
		// 用于在自己位置显示级别和小蓝点使用的
		mBaiduMap.setMyLocationEnabled(true);
		// 实例化定位类对象
		mLocationClient = new LocationClient(getApplicationContext());
		// 注册监听类
		mLocationClient.registerLocationListener(mBDListener);
		// 调用初始化定位函数
		initLocation();
		// Expected to be a JSON array of objects with the keys read in initMapDataList.
		String xy = getIntent().getStringExtra("xy");
		if (xy != null) {
			try {
				os = new JSONArray(xy);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Parses os into bdMapClientList first, then draws markers from that list.
		initMapDataList();
		addOverlay();
	}

	@Override
	protected void onResume() {
		// The MapView receives onResume and onPause from the activity, as the Baidu map view
		// requires.
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mBMapManager != null) {
			mBMapManager.destroy();
			mBMapManager = null;
		}
		// Stops whichever client mLocationClient holds now, which may be the one the location
		// button created.
		mLocationClient.stop();
		mMapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * Adds one marker per entry in bdMapClientList, then centers the map on the last entry's point
	 * and zooms to level 16.
	 */
	private void addOverlay() {

		// 定义Maker坐标点
		LatLng point = null;
		// 构建Marker图标
		BitmapDescriptor bitmap = null;

		IconGenerator iconGenerator = new IconGenerator(this);
		iconGenerator.initmappoi();
		int num = 1;
		for (DBMapData pd : bdMapClientList) {
	        final MarkerOptions option;
			point = new LatLng(pd.getLatitude(), pd.getLongitude());
			// A lone car park gets an icon rendered from its name text; with two or more entries,
			// every marker uses the map_car_close drawable.
			if (bdMapClientList.size() == 1) {
				bitmap = BitmapDescriptorFactory.fromBitmap(iconGenerator
						.makeIcon(pd.getName()));
				option = new MarkerOptions().position(point).icon(bitmap);
			} else {
				bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_car_close);
				option = new MarkerOptions().position(point).icon(bitmap);
			}
			Marker marker = (Marker) mBaiduMap.addOverlay(option);
			Bundle bundle = new Bundle();
			num++;
			// Stores a pipe-joined string on the marker, e.g. name "A" at 39.1, 117.2 becomes
			// "A|39.1|117.2".
			bundle.putSerializable("info", pd.getName() + "|" + pd.getLatitude()
					+ "|" + pd.getLongitude());
	        marker.setExtraInfo(bundle);
		}

		// point still holds the last entry from the loop, so the view centers there. The zoom is
		// animated while the center is set at once.
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(point);
		MapStatusUpdate u2 = MapStatusUpdateFactory.zoomTo(16f);
		mBaiduMap.animateMapStatus(u2);
		mBaiduMap.setMapStatus(u);
	}
	
	/**
	 * 设置百度地图定位参数
	 */
	private void initLocation() {
		LocationClientOption option = new LocationClientOption();

		// 打开高精度定位模式
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		// 返回的定位结果是百度经纬度
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Once started, the client requests a fix every 1000 ms.
		int span = 1000;// 设置发起定位请求的间隔时间
		option.setScanSpan(span);
		option.setIsNeedAddress(true);// 反地理编码
		option.setOpenGps(true);// 使用GPS
		option.setLocationNotify(true);// 设置是否当GPS有效时按照1S1次的频率输出GPS结果
		option.setIsNeedLocationDescribe(true);// 设置是否需要位置语义化结果，可以在BDLocation
												// .getLocationDescribe里得到，结果类似“在北京天安门附近”
		option.setIsNeedLocationPoiList(true);// 设置是否需要POI结果
		option.setIgnoreKillProcess(false);// 设置是否当Service
											// onDestroy时是否杀死定位进程，默认不杀死
		option.SetIgnoreCacheException(false);// 设置是否需要收集CRASH信息，默认不收集
		option.setEnableSimulateGps(false);// 设置是否需要过滤GPS仿真结果，默认需要

		mLocationClient.setLocOption(option);
	}

	/**
	 * Turns each location fix into the blue-dot overlay and recenters the map on it.
	 */
	private class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// 服务器错误、网络错误或定位条件不足时不更新位置
			if (location.getLocType() == BDLocation.TypeServerError
					|| location.getLocType() == BDLocation.TypeNetWorkException
					|| location.getLocType() == BDLocation.TypeCriteriaException) {
				Toast.makeText(MaperActivity2.this, "定位失败", Toast.LENGTH_SHORT).show();
				return;
			}
			MyLocationData locData = new MyLocationData.Builder()
			.accuracy(location.getRadius())
			// 此处设置开发者获取到的方向信息，顺时针0-360
			.direction(100).latitude(location.getLatitude())
			.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			LatLng ll = new LatLng(latitude,longitude);
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			// Recentering happens on every accepted fix, so with the one-second span the map keeps
			// following the user.
			mBaiduMap.animateMapStatus(u);

		}

	}
	
	/**
	 * Builds one DBMapData per array element from pl_ID, site_LAT, site_LONG and park_NAME. An
	 * element that lacks a key or has a non-numeric coordinate is skipped by the catch, and the
	 * rest are still added.
	 */
	private void initMapDataList() {
		bdMapClientList = new ArrayList<DBMapData>();
		if(os != null){
			for(int i = 0;i < os.length();i++){
				try {
					JSONObject object = os.getJSONObject(i);
					bdMapClientList.add(new DBMapData(object.getString("pl_ID"),object.getDouble("site_LAT"),object.getDouble("site_LONG"),object.getString("park_NAME")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 网络不可用提示对话框
	 */
	public void simpleDialog() {
		// Shows a message with a single dismiss button; tapping outside the dialog also closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("当前网络不可用，请检查网络设置") // 提示消息
				.setNeutralButton("确定", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.btn_location:
				if (mLocationClient != null) {
					// A running client is asked for a fresh fix instead of being rebuilt.
					if (mLocationClient.isStarted()) {// 判断LocationClient是否在定位
						mLocationClient.requestLocation(); // 重新开始定位
					} else {
						// 实例化定位类对象
						mLocationClient = new LocationClient(getApplicationContext());
						// 注册监听类
						mLocationClient.registerLocationListener(mBDListener);
						// 调用初始化定位函数
						initLocation();
						mLocationClient.start(); // 开始定位
					}
				}
				mMapView.refreshDrawableState();
				break;
			case R.id.btn_zoomin:
				MapStatusUpdate u = MapStatusUpdateFactory.zoomOut();
				mBaiduMap.animateMapStatus(u);
				break;
			case R.id.btn_zoomout:
				MapStatusUpdate u2 = MapStatusUpdateFactory.zoomIn();
				mBaiduMap.animateMapStatus(u2);
				break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

}
