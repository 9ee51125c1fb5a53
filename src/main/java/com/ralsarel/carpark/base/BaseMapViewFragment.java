/*
 * Shows a Baidu map with the device location and an optional list of marker overlays, drawn only
 * at zoom 12 or more and only inside the recorded visible bounds. initMap wires the map listeners
 * and starts a LocationClient; each fix moves the location dot, and the first fix (or the first
 * after the locate button) animates the map to it. When a pan or zoom ends, refushMapStatus
 * records bounds, centre and zoom, then refreshMarks redraws markers and re-shows any open info
 * window. Tapping a marker builds an info window and either shows it or first moves the map there;
 * tapping the map drops it.
 */
package com.ralsarel.carpark.base;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.pelbevan.periodparking.R;
import com.ralsarel.base.BaseFragment;

import java.util.ArrayList;

public class BaseMapViewFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Below this zoom level refreshMarks clears the overlays instead of drawing markers.
	 */
	private Integer mMaxZoom = 12; // 缩放等级达到此值时才显示标记
	
	private MapView mMapView;
	private BaiduMap mBaiduMap;

	/**
	 * True until the first location fix centres the map; the locate button sets it again.
	 */
	boolean isFirstLoc = true;// 是否首次定位
	private MyLocationListenner myListener = new MyLocationListenner();
	private LatLng myLatLng;

	private MyLocationConfiguration.LocationMode mCurrentMode;
	private BitmapDescriptor mCurrentMarker;
	private LocationClient mLocClient;

	private BDLocation mBDLocation;
	/**
	 * Visible area used to filter markers, refreshed when each map movement ends.
	 */
	private LatLngBounds mLatLngBounds;
	private InfoWindow mInfoWindow;
	/**
	 * Map centre recorded at the end of each movement; marker clicks compare against it.
	 */
	private LatLng mCenterLatLng;
	private Integer mGridSize = 60;

	protected String mVehicleType = "";
	protected String mMinLengthVehicle = "";
	protected String mMaxLengthVehicle = "";
	protected String mMinLoadVehicle = "";
	protected String mMaxLoadVehicle = "";

	private static final String LESS_THAN_UNIT = "以下";
	private static final String GREATHER_THAN_UNIT = "以上";
	private static final String MITER_UNIT = "米";
	private static final String TONE_UNIT = "吨";

	private View mView;
	private Animation translateAnimation;
	private ImageView imageTemp;

	private float zoom;
	private FrameLayout fram_mapContent;
	private int popuIndex;
	private Bitmap tempBitmap;
	private ImageView img_map_center;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both initMap and initViews look up views inside mView, so it is inflated first.
		mView = inflater.inflate(R.layout.fragment_mapview, container, false);
		imageTemp = (ImageView) mView.findViewById(R.id.image_temp);
		fram_mapContent = (FrameLayout) mView.findViewById(R.id.fram_mapContent);
		// 初始化地图
		initMap();
		initViews();
		return mView;
	}

	private void initViews() {
		img_map_center = (ImageView) mView.findViewById(R.id.img_map_center);
		mView.findViewById(R.id.btn_refresh).setOnClickListener(this);
		mView.findViewById(R.id.btn_location).setOnClickListener(this);
		mView.findViewById(R.id.btn_sendmsg).setOnClickListener(this);
	}

	private void addFakeDate() {

		// Replaces any earlier list with a new one holding a single marker.
		mMarkers = new ArrayList<MarkerOptions>();
		mMarkers.clear();

		LatLng pt = new LatLng(119, 40);
		MarkerOptions item = new MarkerOptions().position(pt).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_car_loction));
		mMarkers.add(item);
	}

	/**
	 * 刷新地图内容标记
	 * 
	 * @param list
	 */
	private void pinMarkers(ArrayList<MarkerOptions> list) {
		// 清除地图所有的覆盖物
		mBaiduMap.clear();
		// Overlays are added in list order after the map has been cleared.
		for (int i = 0; i < list.size(); i++) {
			mBaiduMap.addOverlay(list.get(i));
		}
		mMapView.refreshDrawableState();
		// Re-shows the current info window after the overlays are re-added.
		if (mInfoWindow != null) {
			mBaiduMap.showInfoWindow(mInfoWindow);
		}
	}

	private ArrayList<MarkerOptions> mMarkers;

	/**
	 * 刷新地图标记
	 */
	private void refreshMarks() {
		// 有数据时，再 添加
		if (mMarkers != null && mMarkers.size() != 0) {
			MapStatus mMapStatus = mBaiduMap.getMapStatus();
			// Example: at zoom 15 the markers inside the bounds are pinned; at zoom 11 the map is
			// cleared.
			if (mMapStatus.zoom >= mMaxZoom) {
				mBaiduMap.clear();
				pinMarkers(refreshVersionClusterMarker(mMarkers));
			} else {
				mBaiduMap.clear();

			}
		} else {
			// With a null or empty marker list, only the info window is re-shown.
			if (mInfoWindow != null) {
				mBaiduMap.showInfoWindow(mInfoWindow);
			}

		}
	}

	/**
	 * 筛选出当前可视范围内的标记
	 */
	private ArrayList<MarkerOptions> refreshVersionClusterMarker(ArrayList<MarkerOptions> list) {

		ArrayList<MarkerOptions> result = new ArrayList<MarkerOptions>();
		// 尚未记录可视范围时取当前地图的范围
		if (mLatLngBounds == null) {
			// Before any movement has finished, the bounds are read from the current map status.
			mLatLngBounds = mBaiduMap.getMapStatus().bound;
		}

		for (int i = 0; i < list.size(); i++) {
			// Only markers whose position lies inside the bounds are kept.
			if (mLatLngBounds.contains(list.get(i).getPosition())) {
				result.add(list.get(i));
			}
		}

		return result;

	}

	/**
	 * 地图加载完成后刷新标记
	 */
	BaiduMap.OnMapLoadedCallback mOnMapLoadedCallback = new BaiduMap.OnMapLoadedCallback() {

		@Override
		public void onMapLoaded() {
			// Markers are drawn only once the map has loaded.
			refreshMarks();
		}
	};

	/**
	 * 点击地图上车标弹出车的信息窗口
	 */
	BaiduMap.OnMarkerClickListener mOnMarkerClickListener = new BaiduMap.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(Marker marker) {
			// 标记在地图中心时显示信息窗口，否则先把地图移到标记处
			if (mCenterLatLng.toString().equals(marker.getPosition().toString())) {
				// The marker is already at the centre, so its window is shown straight away.
				initCarInfoWindow(marker.getPosition());
				mBaiduMap.showInfoWindow(mInfoWindow);
			} else {
				initCarInfoWindow(marker.getPosition());
				// Otherwise the map moves to the marker; when that movement ends, refreshMarks
				// shows the window built here.
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(marker.getPosition());
				mBaiduMap.animateMapStatus(u);
			}

			// Returning false leaves the click unconsumed.
			return false;
		}
	};

	/**
	 * 点击地图时关闭信息框
	 */
	BaiduMap.OnMapClickListener mOnMapClickListener = new BaiduMap.OnMapClickListener() {

		@Override
		public void onMapClick(LatLng arg0) {
			// Clearing the window first stops refreshMarks from showing it again.
			mInfoWindow = null;
			refreshMarks();
		}

		@Override
		public boolean onMapPoiClick(MapPoi arg0) {
			return false;
		}
	};

	private double mDistance = 600000;

	BaiduMap.OnMapStatusChangeListener mapStatusChangeListener = new BaiduMap.OnMapStatusChangeListener() {

		/**
		 * 手势操作地图，设置地图状态等操作导致地图状态开始改变。
		 * 
		 * @param status
		 *            地图状态改变开始时的地图状态
		 */
		public void onMapStatusChangeStart(MapStatus status) {
		}

		/**
		 * 地图状态变化中
		 * 
		 * @param status
		 *            当前地图状态
		 */
		public void onMapStatusChange(MapStatus status) {

		}

		/**
		 * 地图状态改变结束
		 * 
		 * @param status
		 *            地图状态改变结束后的地图状态
		 */
		public void onMapStatusChangeFinish(MapStatus status) {

			// Bounds and centre must be recorded before refreshMarks filters against them.
			refushMapStatus();
			refreshMarks();
		}
	};

	/**
	 * 地图状态变化时刷新 视图范围
	 */
	private void refushMapStatus() {
		mLatLngBounds = mBaiduMap.getMapStatus().bound;
		mCenterLatLng = mBaiduMap.getMapStatus().target;

		zoom = mBaiduMap.getMapStatus().zoom;
	}

	/**
	 * 初始化地图
	 */
	private void initMap() {
		// Starting status: zoom 15 with an overlook of -20.
		MapStatus ms = new MapStatus.Builder().overlook(-20).zoom(15).build();
		BaiduMapOptions bdMapOptions = new BaiduMapOptions();
		bdMapOptions.mapStatus(ms).compassEnabled(false).zoomControlsEnabled(false);
		mMapView = (MapView) mView.findViewById(R.id.bmapView);
		mMapView.showZoomControls(false);// 地图缩放控件
		// Removes the MapView's child at index 1, the logo per the comment.
		mMapView.removeViewAt(1);// 百度logo
		mMapView.showScaleControl(false);// 比例尺
		mBaiduMap = mMapView.getMap();
		// 百度地图，地图缩放大小变化，中心点变化，回调监听
		mBaiduMap.setOnMapStatusChangeListener(mapStatusChangeListener);

		// 标记在地图加载完成之后添加
		mBaiduMap.setOnMapLoadedCallback(mOnMapLoadedCallback);// 地图加载
		mBaiduMap.setOnMarkerClickListener(mOnMarkerClickListener);// 标记点击
		mBaiduMap.setOnMapClickListener(mOnMapClickListener);//地图点击
		//-----------定位-------------------
		mBaiduMap.setMyLocationEnabled(true);

		// NORMAL mode draws the location with the custom icon and does not make the map follow it.
		mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
		mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.icon_my_loction);
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));
		// 定位初始化
		mLocClient = new LocationClient(getActivity());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		// bd09ll is Baidu's latitude/longitude system, matching the map's coordinates.
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a fix every 1000 ms, so onReceiveLocation is called repeatedly.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	/**
	 * 在地图指定位置创建信息窗口
	 */
	private void initCarInfoWindow(LatLng mLatLng) {

		// The fragment's root view becomes the window content, placed 30 pixels above the point.
		mInfoWindow = new InfoWindow(mView, mLatLng, -30);
	}

	/**
	 * 得到存储在点击Marker中的数据
	 * 
	 * @param latLng
	 * @return
	 */
	private Object getClickMarkerData(LatLng latLng) {
		return null;
	}

	public void setTraffic(boolean isOpen) {
		// Turns the traffic layer on or off.
		mBaiduMap.setTrafficEnabled(isOpen);
	}

	/**
	 * 
	 * 点击事件
	 */
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_location:
			// Resetting the flag makes the next fix centre the map again.
			isFirstLoc = true;
			mLocClient.start();
			break;
		}
	}

	@Override
	public void onPause() {
		// The MapView gets each lifecycle call alongside the fragment.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Location updates stop first, then the map is destroyed.
		mLocClient.stop();
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		// A null mMapView makes any late location callback return early.
		mMapView = null;
		super.onDestroy();
	}

	/**
	 * 定位SDK监听函数
	 */
	class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			mBDLocation = location;

			// Accuracy and position come from the fix; direction is fixed at 100 degrees.
			MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			// Later fixes only move the location dot and leave the camera alone.
			if (isFirstLoc) {
				isFirstLoc = false;
				myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(myLatLng);
				mBaiduMap.animateMapStatus(u);
			}

		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	private void initAnimation() {
		if (translateAnimation == null) {
			// The animation is loaded once and reused on later starts.
			translateAnimation = AnimationUtils.loadAnimation(mContext, R.anim.anim_map_center);

		}
	}

	private void startAnimation() {
		initAnimation();
		// Plays the animation on the map-centre image.
		img_map_center.startAnimation(translateAnimation);
	}

	private void stopAnimation() {
		img_map_center.clearAnimation();
	}

}
