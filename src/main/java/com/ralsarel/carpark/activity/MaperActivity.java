/*
 * Shows car parks, passed in as a JSON array in the "xy" extra, as markers on a Baidu map and
 * tracks the device's location. onCreate initialises the SDK before it inflates the MapView. It
 * then sets up the location client, parses the extra into a DBMapData list and draws the markers.
 * With exactly one car park, that park fills the info panel and becomes the navigation target;
 * with more than one, the panel is hidden. Each location fix moves the my-location dot and pans
 * the map, and the lifecycle callbacks are forwarded to the MapView.
 */
package com.ralsarel.carpark.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.ralsarel.util.Gps;
import com.ralsarel.util.IconGenerator;
import com.ralsarel.util.PositionUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaperActivity extends BaseActivity implements View.OnClickListener{
    private MapView mMapView = null;
    private ImageButton back,carpark_navi_to;
    RelativeLayout carpark_info;
    Button btn_location,btn_zoomin,btn_zoomout;
    TextView carpark_address,carpark_plid;
    LinearLayout layout_bottom_left,layout_bottom_right;
	private BMapManager mBMapManager;
    private BaiduMap mBaiduMap;
    JSONArray os;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to run before setContentView, because the layout inflates a MapView.
        SDKInitializer.initialize(getApplicationContext());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mBMapManager=new BMapManager();
        BMapManager.init();
        setContentView(R.layout.carpark_mapview);
        mMapView = (MapView) findViewById(R.id.bmapView);
        mMapView.showZoomControls(false);
        carpark_info = (RelativeLayout)findViewById(R.id.carpark_info);
        back = (ImageButton)findViewById(R.id.back);
        back.setOnClickListener(this);
        carpark_navi_to = (ImageButton)findViewById(R.id.carpark_navi_to);
        carpark_navi_to.setOnClickListener(this);
        btn_location = (Button)findViewById(R.id.btn_location);
        btn_location.setOnClickListener(this);
        btn_zoomin = (Button)findViewById(R.id.btn_zoomin);
        btn_zoomin.setOnClickListener(this);
        btn_zoomout = (Button)findViewById(R.id.btn_zoomout);
        btn_zoomout.setOnClickListener(this);
        carpark_address = (TextView)findViewById(R.id.carpark_address);
        carpark_plid = (TextView)findViewById(R.id.carpark_plid);
        layout_bottom_left = (LinearLayout)findViewById(R.id.layout_bottom_left);
        layout_bottom_right = (LinearLayout)findViewById(R.id.layout_bottom_right);
        
        mBaiduMap = mMapView.getMap();

        // ① 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // onCreate creates and configures the client but never calls start(); start() is reached
        // only from the location button when the client is not started.
        mLocationClient = new LocationClient(getApplicationContext());
        // ② 初始化定位SDK,注册监听函数
        mLocationClient.registerLocationListener(mBDListener);
        initLocation();
        
        // If the extra is missing or is not valid JSON, os stays null, the car-park list is empty
        // and no markers are added.
        String xy = getIntent().getStringExtra("xy");

        if(xy!=null)
			try {
				 os = new JSONArray(xy);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        initMapDataList();
        addOverlay();
    }
    @Override
    protected void onResume() {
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
    	if(mBMapManager!=null){
			BMapManager.destroy();
			mBMapManager=null;
		};
        // Location updates are stopped before the map view is destroyed, so the listener no longer
        // gets fixes for a torn-down map.
        mLocationClient.stop();
        mMapView.onDestroy();
        super.onDestroy();
    }

	/**
	 * Set only when the list holds exactly one car park; while it is null, the navigate button
	 * does nothing.
	 */
	DBMapData dd;
	private List<DBMapData> bdMapClientList;
	private void  addOverlay(){
		LatLng point = null;
		IconGenerator iconGenerator = new IconGenerator(this);
		iconGenerator.initmappoi();
		int num = 1;
		for(DBMapData data:bdMapClientList){
			BitmapDescriptor bitmap;
			point = new LatLng(data.getLatitude(), data.getLongitude());
			MarkerOptions option;
			// With one entry, the marker is a generated icon showing the park name; with several,
			// every marker uses the same drawable and the info panel is hidden.
			if(bdMapClientList.size()==1){
				dd = data;
				carpark_plid.setText(dd.getName());
				carpark_address.setText(dd.getAddress());
				bitmap = BitmapDescriptorFactory
						.fromBitmap(iconGenerator.makeIcon(data.getName()));
				option = new MarkerOptions()
				.position(point)
				.icon(bitmap);
			}else{
				carpark_info.setVisibility(View.GONE);
				bitmap = BitmapDescriptorFactory
						.fromResource(R.drawable.map_car_close);
				option = new MarkerOptions()
				.position(point)
				.icon(bitmap);
			}
			Marker marker = (Marker) (mBaiduMap.addOverlay(option));
			Bundle bundle = new Bundle();
			num++;
			// The marker carries "name|lat|lng", for example "Park A|39.1|117.2".
			bundle.putSerializable("info", data.getName()+"|"+data.getLatitude()+"|"+data.getLongitude());
			marker.setExtraInfo(bundle);
		}
		
		// The map centres on the last point added, at zoom level 16. The zoom is animated, and the
		// centre is then set directly.
		MapStatusUpdate status = MapStatusUpdateFactory.newLatLng(point);
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(16);
    	mBaiduMap.animateMapStatus(u);
    	mBaiduMap.setMapStatus(status);
	}
	 /**
     * 定位相关字段
     */
    private LocationClient     mLocationClient         = null;
    public BDLocationListener   mBDListener       = new MyLocationListener();
    private boolean isFirstLocate = true;
    
    /**
     * Default coordinates used until the first fix arrives; each later fix overwrites them.
     */
    private double latitude=39.299;
    private double longitude=116.989;  
    
    private class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
        	
        	// Server, network and criteria errors only show a toast and leave the map unchanged.
        	if(bdLocation.getLocType()==BDLocation.TypeServerError||bdLocation.getLocType()==BDLocation.TypeNetWorkException||bdLocation.getLocType()==BDLocation.TypeCriteriaException){
        		Toast.makeText(MaperActivity.this, "定位失败", Toast.LENGTH_SHORT).show();
        	}else{
        	if(bdLocation.getLocType()==BDLocation.TypeGpsLocation||bdLocation.getLocType()==BDLocation.TypeNetWorkLocation||bdLocation.getLocType()==BDLocation.TypeOffLineLocation
        			||bdLocation.getLocType()==BDLocation.TypeServerError||bdLocation.getLocType()==BDLocation.TypeNetWorkException)
	        	{
	        		
	        	}
        	
            // The direction is fixed at 100 degrees, so the location arrow never follows the
            // device heading.
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(bdLocation.getRadius())
                    .direction(100.0f)
                    .latitude(bdLocation.getLatitude())
                    .longitude(bdLocation.getLongitude())
                    .build();
            mBaiduMap.setMyLocationData(locData);
            MaperActivity.this.latitude = bdLocation.getLatitude();
            MaperActivity.this.longitude  = bdLocation.getLongitude();
            LatLng ll = new LatLng(MaperActivity.this.latitude,MaperActivity.this.longitude);
            
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
        	mBaiduMap.animateMapStatus(u);
        	}
            
        }
    }
    private void initLocation(){

        LocationClientOption option = new LocationClientOption();

        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
        // bd09ll is the same BD-09 system that the navigate branch assumes for car-park
        // coordinates when it converts them to WGS-84.
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系
        int span=1000;
        // Once the client is started, the listener receives a fix about every 1000 ms.
        option.setScanSpan(span);//设置发起定位请求的间隔(ms)
        option.setIsNeedAddress(true);//需要地址信息
        option.setOpenGps(true);//使用gps
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);//需要位置语义化结果
        option.setIsNeedLocationPoiList(true);//需要POI结果
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        mLocationClient.setLocOption(option);
    }
    private void initMapDataList() {
    	bdMapClientList = new ArrayList<DBMapData>();
    	if(os!=null)
			for (int i = 0; i < os.length(); i++) {
				try {
					JSONObject o = os.getJSONObject(i);
					// Each element needs pl_ID, site_LAT, site_LONG and park_NAME. An element
					// missing any of them is skipped by the catch, and the others are still added.
					bdMapClientList.add(new DBMapData(o.getString("pl_ID"), o.getDouble("site_LAT"),o.getDouble("site_LONG"),o.getString("park_NAME")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		
	}
    /**
     * Shows a one-button message dialog that also closes when the user touches outside it.
     */
    public void simpleDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("当前网络不可用，请检查网络设置").setNeutralButton(
				"确定", new DialogInterface.OnClickListener() {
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
		switch(v.getId()) {  
	    case R.id.btn_location: 
	    	// A running client is asked for one immediate fix. Otherwise a new client is built
	    	// with the same listener and options, then started.
	    	if (mLocationClient != null) {
	          if (mLocationClient.isStarted()) {
				mLocationClient.requestLocation();
	          } else {
	            mLocationClient = new LocationClient(getApplicationContext());

	            mLocationClient.registerLocationListener(mBDListener);
	            initLocation();
	            mLocationClient.start();
	            
	          }
	        }
	    	mMapView.refreshDrawableState();
	    	  
	        break;  
	    case R.id.back:
	    	finish();
	    	break;
	    case R.id.carpark_navi_to:
	    	try{
	    		if(dd!=null){
		    		// geo: URIs use WGS-84 coordinates, so the BD-09 position is converted first,
		    		// and the address is URI-encoded as the query.
		    		Gps g = PositionUtil.bd09_To_Gps84(dd.getLatitude(), dd.getLongitude());
		    		String url = "geo:"+g.getWgLat()+","+g.getWgLon()+"?q="+Uri.encode(dd.getAddress());
		    		Uri uri = Uri.parse(url);
		    		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		    		startActivity(it);
	    		}
	    	}catch (Exception e){
	    		e.printStackTrace();
				showToast("请您下载本地导航地图APP！");
			}
	    	break;
	    case R.id.btn_zoomout:
	    	MapStatusUpdate u1 = MapStatusUpdateFactory.zoomIn();
	    	mBaiduMap.animateMapStatus(u1);
	    	break;
	    case R.id.btn_zoomin:
	    	MapStatusUpdate u2 = MapStatusUpdateFactory.zoomOut();
	    	mBaiduMap.animateMapStatus(u2);
	    break;
	  }
		
	}
}
