/*
 * Lists the user's parking locks fetched from the server and runs a Bluetooth LE exchange with one
 * chosen lock to raise or lower it. onCreateView binds BluetoothLeService and calls httpGet, whose
 * reply feeds initList to build the adapter rows. connect(int) takes an adapter position, resets
 * the link, connects by MAC and starts a 5 s TimeCount. GATT broadcasts reach mGattUpdateReceiver,
 * which sends the key once services are discovered and passes every reply frame to displaycarData;
 * that method either sends the next command or drops the link and reports the final state through
 * carparkstatus. The field ad, the row being operated, is shared by the receiver, the timer and
 * the send path.
 */
package com.ralsarel.carpark.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevan.periodparking.R;
import com.ralsarel.base.BaseFragment;
import com.ralsarel.ble.BLEConfig;
import com.ralsarel.ble.BluetoothLeService;
import com.ralsarel.carpark.adapter.MyCarparkAdapter;
import com.ralsarel.carpark.entity.MyCarCloseDevice;
import com.ralsarel.carpark.protocol.PParkingCommand;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;
import com.ralsarel.util.LogcatHelper;
import com.ralsarel.util.TimeUitl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的车位锁列表
 */
public class MyCarparkActivity extends BaseFragment implements View.OnClickListener {

    public static String FRAGMENT_TAG =
            MyCarparkActivity.class.getSimpleName();
    View view;
    /**
     * Builds the byte commands sent to the lock (key, poll, up, down, error); created in onCreate
     * before any send can happen.
     */
    private PParkingCommand pcd; // 车锁指令

    ListView list;
    LinearLayout ll;
    MyCarparkAdapter adapter;
    /**
     * Clicking it opens the apply page handled in onClick.
     */
    TextView bond_closecar;
    /**
     * Five-second countdown with one-second ticks. connect(String) starts it, and most reply
     * branches in displaycarData cancel it; if it runs out, onFinish puts the current row back to
     * idle.
     */
    private TimeCount time; // 计时器

    /**
     * Row currently being operated, or null when none is. The receiver, the timer, sendData and
     * displaycarData all read its mac, opstatus, isconnect and clicktime.
     */
    public MyCarCloseDevice ad; // 保存当前的实例

    @Override
    public void onClick(View v) {
        Intent mainIntent;
        switch (v.getId()) {
            case R.id.bond_closecar:
                mainIntent = new Intent(getContext(), HTML5Activity.class);
                mainIntent.putExtra("title", "申请车位锁");
                mainIntent.putExtra("url",
                        "http://www.parkinglock.example/CarPark/apply.html");
                getContext().startActivity(mainIntent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pcd = new PParkingCommand();
        log = LogcatHelper.getInstance(mContext);
        mHandler = new Handler();
        // The timer must exist before onCreateView runs, because httpGet, called from there,
        // cancels it first.
        time = new TimeCount(5000, 1000);
    }

    /**
     * Set true on GATT connect and service discovery, and cleared on disconnect, timeout and each
     * terminal reply; connect(int) reads it right after connect(String) to decide whether to send
     * a command at once.
     */
    public boolean mConnected = false;
    private Handler mHandler;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null until mServiceConnection receives the binder, and null again after the service
     * disconnects.
     */
    public BluetoothLeService mBluetoothLeService;

    /**
     * Set by scanLeDevice while an LE scan is running.
     */
    private boolean mScanning;
    private String scn = "";

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {

            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            // initialize() runs once per binding, before any connect request from this screen
            // reaches the service.
            mBluetoothLeService.initialize();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    /**
     * Found by BLEConfig.UUID_SERVICE when services are discovered; writeDataToCharacteristic and
     * enableCharacteristicNotification read it, so both need discovery to have happened first.
     */
    private BluetoothGattService mGattService;
    /**
     * Kept by enableCharacteristicNotification when the read characteristic supports notify.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private String mac = "";
    public long currenttime;

    /**
     * Registered in onAttach and registered again by connect(int); it turns the service's
     * broadcasts into row state changes and lock commands.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A plain connect leaves isconnect false; the key is not sent yet because the GATT
            // service is only known after discovery.
            if ("com.ralsarel.ble.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
                if (ad != null) {
                    ad.isconnect = false;
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralsarel.ble.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                // On a drop the row goes back to idle state "4" so it can be tapped again.
                mConnected = false;
                if (ad != null) {
                    ad.isconnect = false;
                    ad.opstatus = "4";
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralsarel.ble.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                // Order matters here: mGattService must be looked up before notifications are
                // enabled and the key is written, since both use it.
                mConnected = true;
                mGattService = mBluetoothLeService
                        .getGattServiceByUUID(BLEConfig.UUID_SERVICE);
                enableCharacteristicNotification(true);
                try {
                    if (ad != null) {
                        // Marking "3" and stamping clicktime makes a new connect(int) on the same
                        // row within 8 s return without reconnecting. The key is built from
                        // current, the MAC that connect(int) stored.
                        ad.opstatus = "3";
                        start1 = System.currentTimeMillis();
                        ad.clicktime = System.currentTimeMillis();
                        sendData(pcd.getPrivateKey(current));
                        ad.isconnect = true;
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if ("com.ralsarel.ble.ACTION_DATA_AVAILABLE".equals(action)) {
                // Exceptions from parsing a frame are caught and printed, so a bad reply does not
                // end the receiver callback with an error.
                try {
                    String data = intent
                            .getStringExtra("com.ralsarel.ble.EXTRA_DATA");
                    displaycarData(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.ralsarel.ble.ACTION_READ_RSSI".equals(action)) {

            }
        }
    };

    @SuppressWarnings("deprecation")
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (ad.mac.equals(device.getAddress())) {
                        connect(ad.mac);
                    }
                }
            });// 在运行在UI线程中的方法

        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.my_carpark_activity, null);
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this.getActivity());
        String usertel = sharedPref.getString("usertel", "");

        if (usertel.length() > 10)// 已保存手机号时才初始化蓝牙和列表
        {
            // Use this check to determine whether BLE is supported on the
            // device. Then you can
            // selectively disable BLE-related features.
            if (!mContext.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(mContext, "手机不支持蓝牙", Toast.LENGTH_SHORT).show();
            }
            // Initializes a Bluetooth adapter through BluetoothManager.
            final BluetoothManager bluetoothManager = (BluetoothManager) mContext
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                Toast.makeText(mContext, "手机不支持蓝牙", Toast.LENGTH_SHORT).show();
                return view;
            }
            Intent gattServiceIntent = new Intent(mContext,
                    BluetoothLeService.class);
            // bindService returns whether binding was started; the result is only printed.
            boolean bll = mContext.bindService(gattServiceIntent,
                    mServiceConnection, Context.BIND_AUTO_CREATE);
            if (bll) {
                System.out.println("---------------");
            } else {
                System.out.println("===============");

            }

            list = (ListView) view.findViewById(R.id.my_carpark_list);
            ll = (LinearLayout) view.findViewById(R.id.no_closecar);// 显示
            bond_closecar = (TextView) view.findViewById(R.id.bond_closecar);
            bond_closecar.setOnClickListener(this);
            // mAbHttpUtil has to be set here, before httpGet uses it at the end of this block.
            mAbHttpUtil = AbHttpUtil.getInstance(view.getContext());

            // 如果本地蓝牙没有开启，则开启
            if (!mBluetoothAdapter.isEnabled()) {
                // 我们通过startActivityForResult()方法发起的Intent将会在onActivityResult()回调方法中获取用户的选择，比如用户单击了Yes开启，
                // 那么将会收到RESULT_OK的结果，
                // 如果RESULT_CANCELED则代表用户不愿意开启蓝牙
                Intent mIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(mIntent, 1);
            }
            httpGet();
        }
        return view;
    }

    /**
     * Rows come from the first element of data. The "my" entries are matched by index to
     * "mystatus", then "friend" to "friendstatus", and the first row of each group carries the
     * header with tagtype 0 or 1. Example: my=[A,B], friend=[C] gives A (header, tagtype 0), B, C
     * (header, tagtype 1).
     */
    private void initList(View view, JSONArray data) {
        List<MyCarCloseDevice> ads = new ArrayList<MyCarCloseDevice>();

        try {
            JSONObject o = data.getJSONObject(0);
            if (!o.isNull("my")) {
                JSONArray my = o.getJSONArray("my");
                JSONArray mys = o.getJSONArray("mystatus");

                for (int i = 0; i < my.length(); i++) {
                    MyCarCloseDevice mad = new MyCarCloseDevice();
                    mad.result = "0";
                    if (i == 0) {
                        mad.istag = true;
                        mad.tagString = "我的车锁";
                        mad.tagtype = 0;
                    } else {
                        mad.istag = false;
                    }

                    mad.ismy = true;
                    mad.carclosenum = my.getJSONObject(i).getString("pl_ID");
                    mad.address = my.getJSONObject(i).getString("park_NAME");
                    mad.mac = my.getJSONObject(i).getString("tb_ID");

                    // A tb_ID given as the text "null" falls back to BLEConfig.mDeviceAddress, so
                    // every row still has a MAC to connect to.
                    if (mad.mac == null || "null".equals(mad.mac)) {
                        mad.mac = BLEConfig.mDeviceAddress;
                    }
                    // Status text "0" stays "0", and any other value becomes "1", for example "2"
                    // gives "1". Every row starts in idle state "4".
                    String s = (String) mys.get(i);
                    mad.stat = "0".equals(s) ? "0" : "1";
                    mad.opstatus = "4";
                    ads.add(mad);
                }
            }
            if (!o.isNull("friend")) {
                JSONArray friend = o.getJSONArray("friend");
                JSONArray friends = o.getJSONArray("friendstatus");

                for (int i = 0; i < friend.length(); i++) {

                    MyCarCloseDevice fad = new MyCarCloseDevice();
                    fad.result = "0";
                    if (i == 0) {
                        fad.istag = true;
                        fad.tagString = "朋友授权给我的车锁";
                        fad.tagtype = 1;
                    } else {
                        fad.istag = false;
                    }

                    fad.ismy = false;
                    fad.carclosenum = friend.getJSONObject(i).getString("pl_ID");
                    fad.address = friend.getJSONObject(i)
                            .getString("park_NAME");
                    fad.mac = friend.getJSONObject(i).getString("tb_ID");
                    if (fad.mac == null || "null".equals(fad.mac)) {
                        fad.mac = BLEConfig.mDeviceAddress;
                    }

                    String s = (String) friends.get(i);
                    fad.stat = "0".equals(s) ? "0" : "1";
                    fad.opstatus = "4";
                    ads.add(fad);
                }
            }

            {
                // The empty-state view is shown when "my" exists but has no entries, even if
                // friend rows follow.
                if (!o.isNull("my")) {
                    JSONArray my = o.getJSONArray("my");
                    if (my.length() == 0) {
                        ll.setVisibility(View.VISIBLE);
                    }
                }
            }

            // An object with no keys also shows the empty-state view.
            if (o == null || o.length() == 0) {
                ll.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        {
            // A new adapter is built over the new rows and given this screen, so it can call back
            // into connect(int).
            adapter = null;
            if (list.getChildCount() > 0) {
                list.removeAllViews();
            }
            adapter = new MyCarparkAdapter(ads, view.getContext(), this);
            list.setAdapter(adapter);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Reports the final lock state for the row in ad. The raw reply frame is URL-encoded as UTF-8
     * (left as is if encoding fails) and sent with the mobile number, ad.carclosenum, the status
     * and the given millisecond time in the userid parameter. Nothing is sent when ad is null.
     * Callers pass "0" after a successful up reply and "1" after a successful down reply.
     */
    private void carparkstatus(String time, String status, String log) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this.getContext());

        String usertel = sharedPref.getString("usertel", "0");
        String ilog = log;
        try {
            ilog = URLEncoder.encode(log, "utf8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (ad != null) {
            String loginstr = "http://www.parkinglock.example/CarPark/parkingbt?mobile="
                    + usertel
                    + "&plid="
                    + ad.carclosenum
                    + "&status="
                    + status
                    + "&log="
                    + ilog
                    + "&userid=" + time;
            System.out.println(loginstr);
            mAbHttpUtil.get(loginstr,
                    new AbStringHttpResponseListener() {
                        // 获取数据成功会调用这里
                        @Override
                        public void onSuccess(int statusCode, String content) {
                            // The parsed reply is not used; on failure the response text is shown
                            // as a toast.
                            AppDataParser.parseData(content);
                        }

                        // 开始执行前
                        @Override
                        public void onStart() {
                        }

                        // 失败，调用
                        @Override
                        public void onFailure(int statusCode, String content,
                                              Throwable error) {
                            showToast(content);
                        }

                        // 完成后调用，失败，成功
                        @Override
                        public void onFinish() {
                        }
                    });
        }
    }

    /**
     * State is reset before reloading: the timer is cancelled, ad is cleared and the link is
     * closed, so a reload never keeps a half-finished exchange. The stored usertel is sent, or "0"
     * if none is saved.
     */
    private void httpGet() {
        time.cancel();
        ad = null;
        mConnected = false;

        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
        }
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this.getContext());

        String usertel = sharedPref.getString("usertel", "0");
        String loginstr = "http://www.parkinglock.example/CarPark/mycarpark?mobile="
                + usertel;
        System.out.println(loginstr);
        mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {
            // 获取数据成功会调用这里
            @Override
            public void onSuccess(int statusCode, String content) {
                // This local ad is the parsed AppData and hides the field of the same name inside
                // this callback.
                AppData ad = AppDataParser.parseData(content);
                // No data or an empty array shows the empty-state view and hides the list;
                // otherwise initList fills it.
                if (ad.data == null || ad.data.length() == 0) {
                    ll.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                } else {
                    ll.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                    initList(view, ad.data);
                }
            }

            // 开始执行前
            @Override
            public void onStart() {
            }

            // 失败，调用
            @Override
            public void onFailure(int statusCode, String content,
                                  Throwable error) {
                showToast(error.getMessage());

            }

            // 完成后调用，失败，成功
            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Created in onCreateView; stays null when no phone number is saved.
     */
    private AbHttpUtil mAbHttpUtil = null;

    public void unregisterReceiver() {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Registered in onAttach, so released at detach: a view rebuilt in between still hears the lock.
        try {
            // unregisterReceiver throws if the receiver is not registered, for example when
            // registration in onAttach failed, so the error is caught here.
            mContext.unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Registration errors are caught so the attach still completes.
            activity.registerReceiver(mGattUpdateReceiver,
                    makeGattUpdateIntentFilter());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MAC of the lock being operated; connect(int) sets it and the services-discovered branch
     * builds the key from it.
     */
    String current = "";

    /**
     * 开锁或者关锁
     *
     * @param index
     */
    public void connect(int index) {
        try {
            ad = (MyCarCloseDevice) adapter.getItem(index);
            if (ad == null) {
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.disconnect();
                }
                mConnected = false;
            } else {
                if (ad.isconnect == false) {
                    try {
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.disconnect();
                            mBluetoothLeService.close();
                        }
                        mConnected = false;
                        ad.opstatus = "4";

                        final BluetoothManager bluetoothManager = (BluetoothManager) mContext
                                .getSystemService(Context.BLUETOOTH_SERVICE);
                        mBluetoothAdapter = bluetoothManager.getAdapter();

                        // If the receiver is not registered, unregister throws and the catch skips
                        // both the re-register and the pause.
                        mContext.unregisterReceiver(mGattUpdateReceiver);

                        mContext.registerReceiver(mGattUpdateReceiver,
                                makeGattUpdateIntentFilter());

                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Only MACs in the form "AA:BB:CC:DD:EE:FF" are used: 17 characters and six
                // colon-separated parts.
                if (ad.mac.length() == 17
                        && ad.mac.split(":").length == 6) {
                    boolean bb = "3".equals(ad.opstatus);
                    if (bb) {
                        long curr = System.currentTimeMillis();
                        long s = curr - ad.clicktime;

                        if (s < 8000)// 操作中且未超过8s 则不重新连接
                        {
                            return;
                        }
                    }
                    ad.opstatus = "3";
                    current = ad.mac;
                    connect(current);
                    // After the reset above, mConnected is false for a row that was not connected,
                    // so such a row gets its key from the services-discovered broadcast. A row
                    // already marked connected gets the poll command right away.
                    if (mConnected) {
                        ad.opstatus = "3";
                        ad.clicktime = System.currentTimeMillis();
                        start1 = System.currentTimeMillis();
                        if (ad.isconnect == false) {

                            sendData(pcd.getPrivateKey(current));
                        } else {
                            sendData(pcd.getreaddata());
                        }
                        ad.isconnect = true;
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the timeout timer and connects to the GATT server hosted on the
     * Bluetooth LE device.
     *
     * @param mDeviceAddress The device address of the destination device.
     */
    public void connect(String mDeviceAddress) {
        // The timer starts even when the service is not bound yet, so the row still goes back to
        // idle after 5 s.
        time.start();
        if (mBluetoothLeService != null)
            mBluetoothLeService.connect(mDeviceAddress);
    }

    /**
     * The five actions here match the ones mGattUpdateReceiver checks.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralsarel.ble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ralsarel.ble.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.ralsarel.ble.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.ralsarel.ble.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.ralsarel.ble.ACTION_READ_RSSI");
        return intentFilter;

    }

    public void writeDataToCharacteristic(byte data[]) {
        // Runs on a PantThread. It needs mGattService from a finished discovery and writes only
        // when the characteristic's UUID string equals BLEConfig.UUID_CHAR_WRITE exactly.
        BluetoothGattCharacteristic characteristic = mGattService
                .getCharacteristic(UUID.fromString(BLEConfig.UUID_CHAR_WRITE));

        int charaProp = characteristic.getProperties();
        System.out.println("charaProp = " + charaProp + ",UUID = "
                + characteristic.getUuid().toString());

        if (characteristic.getUuid().toString()
                .equals(BLEConfig.UUID_CHAR_WRITE)) {
            characteristic.setValue(data);
            mBluetoothLeService.wirteCharacteristic(characteristic);
        }
    }

    /*
     * 使能蓝牙通知
     */
    public void enableCharacteristicNotification(boolean enabled) {

        // Notification is turned on only when the characteristic exists and has the notify bit.
        // For example, properties 0x12 (read 0x02 plus notify 0x10) give 0x12 & 0x10 = 0x10 > 0,
        // so it is enabled.
        BluetoothGattCharacteristic characteristic = mGattService
                .getCharacteristic(UUID.fromString(BLEConfig.UUID_CHAR_READ));
        if (characteristic != null) {
            int charaProp = characteristic.getProperties();
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                    && characteristic.getUuid()
                    .toString()
                    .equals(BLEConfig.UUID_CHAR_READ)) {
                System.out.println("enable notification");
                mNotifyCharacteristic = characteristic;
                mBluetoothLeService.setCharacteristicNotification(
                        characteristic, enabled);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void scanLeDevice(final boolean enable) {
        scn = "";
        if (enable) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    scn.length();
                }
            }, 10000);// 10s
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Set when a key or command exchange starts, next to ad.clicktime.
     */
    long start1 = 0;// 毫秒
    long sleep = 8000;// 毫秒

    /**
     * Each frame is logged with the row's MAC and lock number, then split on commas and handled by
     * its field count: 18, 5 or 7, and anything else. In the 5-field and 7-field forms, field 2
     * names the reply kind and field 3 or field 5 its result. Example: "a,b,49,c,d,33,e" has 7
     * fields, field 2 "49" and field 5 "33", so the row gets stat "0" and the server is told "0".
     */
    private void displaycarData(String data) {

        log.writelog(ad.mac + "-" + ad.carclosenum + "-"
                + TimeUitl.getTestViewDate() + "-" + data + "\n");

        if (data != null) {
            String[] commonds = data.split(",");

            if (commonds.length == 18) {
                // 设备秘钥应答
                if ("32".equals(commonds[2].trim())
                        && "1".equals(commonds[3].trim())) {
                    sendData(pcd.geterrordata());
                }
            } else if (commonds.length == 5) {
                // A result of "1" goes on to polling and stops the timer. A result of "0" ends the
                // exchange: the link is closed and ad is cleared, so the next tap starts from
                // scratch.
                if ("21".equals(commonds[2].trim())) {
                    if ("1".equals(commonds[3].trim())) {
                        // 发送轮询请求
                        sendData(pcd.getreaddata());
                        time.cancel();
                    } else if ("0".equals(commonds[3].trim())) {
                        time.cancel();
                        ad.isconnect = false;
                        mConnected = false;
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();
                        ad.opstatus = "4";
                        ad = null;
                    }
                }
            }

            else if (commonds.length == 7) {
                if ("48".equals(commonds[2].trim()))// 轮询返回数据分析
                {
                    // The polled field 5 picks the next step: "33" sends the up command and "32"
                    // the down command, while "48" and "49" close the link without changing stat.
                    if ("33".equals(commonds[5].trim())) {
                        sendData(pcd.getupdata());

                    } else if ("32".equals(commonds[5].trim())) {
                        sendData(pcd.getdowndata());
                    } else if ("48".equals(commonds[5].trim())) {
                        ad.isconnect = false;
                        mConnected = false;
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();

                        time.cancel();
                    } else if ("49".equals(commonds[5].trim())) {
                        ad.isconnect = false;
                        mConnected = false;
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();
                        time.cancel();
                    }
                } else if ("49".equals(commonds[2].trim())) {// 表示上锁
                    // Only this result changes the row's stat and reports it; the other results
                    // show a toast and close the link.
                    if ("33".equals(commonds[5].trim())) {
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();
                        ad.isconnect = false;
                        mConnected = false;
                        time.cancel();
                        if (ad != null) {
                            ad.stat = "0";
                            ad.opstatus = "4";
                        }
                        carparkstatus(System.currentTimeMillis() + "", "0",
                                data);
                    } else if ("32".equals(commonds[5].trim())) {
                        Toast.makeText(mContext, "重复开锁",
                                Toast.LENGTH_SHORT).show();
                        ad.isconnect = false;
                        mConnected = false;
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();
                        time.cancel();
                    } else if ("48".equals(commonds[5].trim())) {
                        if (ad != null) {
                            ad.opstatus = "4";
                        }
                        Toast.makeText(mContext, "受阻",
                                Toast.LENGTH_SHORT).show();
                        ad.isconnect = false;
                        mConnected = false;
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();
                        time.cancel();
                    } else if ("49".equals(commonds[5].trim())) {
                        Toast.makeText(mContext, "电量不足 ",
                                Toast.LENGTH_SHORT).show();
                        ad.isconnect = false;
                        mConnected = false;
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();
                        time.cancel();
                    }
                } else if ("50".equals(commonds[2].trim())) {// 表示下锁
                    // Here "32" is the result that sets stat "1" and reports it; "33", "48" and
                    // "49" show a toast and close the link.
                    if ("33".equals(commonds[5].trim())) {
                        Toast.makeText(mContext, " 重复关锁",
                                Toast.LENGTH_SHORT).show();
                        ad.isconnect = false;
                        mConnected = false;
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();
                        time.cancel();
                    } else if ("32".equals(commonds[5].trim())) {
                        time.cancel();
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();
                        ad.isconnect = false;
                        mConnected = false;
                        if (ad != null) {
                            ad.stat = "1";
                            ad.opstatus = "4";
                        }
                        carparkstatus(System.currentTimeMillis() + "", "1",
                                data);
                    } else if ("48".equals(commonds[5].trim())) {
                        if (ad != null) {
                            ad.opstatus = "4";
                        }
                        Toast.makeText(mContext, "受阻",
                                Toast.LENGTH_SHORT).show();
                        ad.isconnect = false;
                        mConnected = false;
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();
                        time.cancel();
                    } else if ("49".equals(commonds[5].trim())) {
                        Toast.makeText(mContext, "电量不足",
                                Toast.LENGTH_SHORT).show();
                        ad.isconnect = false;
                        mConnected = false;
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();
                        time.cancel();
                    }
                }
            } else {
                // A frame with any other field count is shown as a toast and the link is dropped.
                Toast.makeText(mContext, data,
                        Toast.LENGTH_SHORT).show();
                ad.isconnect = false;
                mConnected = false;
                mBluetoothLeService.disconnect();
                mBluetoothLeService.close();
                time.cancel();
            }
            // Each handled frame refreshes the list so the row's state is redrawn.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes each sent and received frame with the row's MAC, lock number and time.
     */
    LogcatHelper log;

    private void setPant() {

    }

    /**
     * A null command is ignored. The bytes are logged as Arrays.toString text, for example "[1,
     * -2]", and each send gets its own thread, so two sends issued close together run
     * independently of each other.
     */
    private synchronized void sendData(byte[] data) {
        if (data != null) {
            try {
                String senddata = Arrays.toString(data);
                log.writelog(ad.mac + "-" + ad.carclosenum + "-"
                        + TimeUitl.getTestViewDate() + "-" + senddata + "\n");
                Thread nThread = new Thread(new PantThread(data));
                nThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
        }
        // The current lock's connection is dropped here, so its timer ends now and frees the row.
        time.cancel();
        // onFinish reads ad, so it is called directly only while a row is selected; ad is cleared
        // afterwards.
        if (ad != null) {
            time.onFinish();
        }
        ad = null;
        mConnected = false;

        Log.v(TAG, "onResume");
        super.onResume();
    }

    /**
     * Waits 200 ms before and after writing one command, off the thread that called sendData.
     */
    public class PantThread implements Runnable {
        byte[] da;

        public PantThread(byte[] data) {
            this.da = data;
        }

        public void run() {
            try {
                try {
                    Thread.sleep(200);

                    writeDataToCharacteristic(da);
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
    }

    // 用户单击Yes/NO最终将会回调这个方法
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the Bluetooth enable request made in onCreateView.
        if (requestCode == 1) {
            if (resultCode == getActivity().RESULT_OK) {
                Toast.makeText(mContext, "蓝牙已经开启", Toast.LENGTH_SHORT).show();
            } else if (resultCode == getActivity().RESULT_CANCELED) {
                Toast.makeText(mContext, "不允许蓝牙开启", Toast.LENGTH_SHORT).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onFinish puts the current row back to idle and unconnected and redraws the list; it reads
     * ad, so it relies on a row being selected when the countdown ends. onTick does nothing.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            ad.opstatus = "4";
            mConnected = false;
            ad.isconnect = false;
            adapter.notifyDataSetChanged();

        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
        }
    }
}
