/*
 * Shows one parking order, received as a serialized OrderForm in the "bill" extra, and lets the
 * user drive the spot's Bluetooth lock from it. onCreate derives a time-based status from the
 * order's start slot and length and binds BluetoothLeService2 only for active orders. It then
 * calls httpGet, whose reply fills in the lock address and lock state and triggers initview, which
 * redraws every panel. Pressing the lock panel resets the link, starts a five-second TimeCount and
 * connects. The GATT broadcast receiver then enables notifications and either sends the key
 * command or asks for confirmation through AlertView. Lock replies are parsed in displayData,
 * which sends follow-up commands, reports lock states to the server and, after one lowering reply,
 * sets the order to status 4 and opens OrderApplyActivity.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevan.periodparking.R;
import com.ralsarel.ble.BLEConfig;
import com.ralsarel.ble.BluetoothLeService2;
import com.ralsarel.carpark.base.BaseActivity;
import com.ralsarel.carpark.entity.OrderForm;
import com.ralsarel.carpark.protocol.PParkingCommand;
import com.ralsarel.http.AbHttpUtil;
import com.ralsarel.http.AbStringHttpResponseListener;
import com.ralsarel.model.AppData;
import com.ralsarel.parser.AppDataParser;
import com.ralsarel.util.TimeUitl;
import com.ralsarel.views.alertview.AlertView;
import com.ralsarel.views.alertview.OnItemClickListener;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the click listener for every button and as the AlertView item listener, so the
 * lock-confirmation dialog and all buttons route back into this same instance.
 */
public class BillInfoOpActivity extends BaseActivity implements
		View.OnClickListener, OnItemClickListener {
	private ImageButton back;
	/**
	 * The order on screen. It is read from the "bill" extra in onCreate and then updated in place
	 * by httpGet, httpGetContinue and lock replies before being handed to OrderApplyActivity. Most
	 * methods read it directly, so the screen needs that extra to be present.
	 */
	OrderForm of;
	LinearLayout op_server_info, carpark_time;
	RelativeLayout op_prepect_1, op_prepect_2, op_prepect_3, op_prepect_4,
			op_prepect_5;
	LinearLayout start_unused_time, start_used_time, unstart_used_carpak;
	TextView start_unused_s, start_unused_h, op_prepect_1_price,
			op_prepect_1_pro;
	TextView billop_start_used_s, billop_start_used_h, billop_start_used_ss,
			billop_start_used_sh;
	TextView outtime_pro;

	// info
	ImageButton bill_tel_call;
	private ImageButton navi_to;
	TextView carpark_username;
	TextView billop_address_carpark, billop_carpark_id, billop_stop_time,
			billop_pay_price, billop_payment_accound;

	Button pay_order_start, continue_order;

	ImageView bill_ble_con_view;
	TextView ble_con_text;
	ImageView bill_carclose_stat_image, bill_carclose_stat_view_image;
	TextView bill_car_up_pro, bill_carclose_view_text;

	RelativeLayout close_carpark_a_bill;

	/**
	 * Set only when the services-discovered broadcast arrives. Both writeDataToCharacteristic and
	 * enableCharacteristicNotification read it, so any write depends on that broadcast having come
	 * first.
	 */
	private BluetoothGattService mGattService;
	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected. connect and
	 * onResume check it for null; the reply handlers call it directly.
	 */
	private BluetoothLeService2 mBluetoothLeService;
	private BluetoothGattCharacteristic mNotifyCharacteristic;
	/**
	 * Set true by the connected broadcast and cleared by the disconnected broadcast, by
	 * TimeCount.onFinish and by most lock replies. initview uses it to choose the link label, and
	 * PantThread uses it as its loop condition.
	 */
	public boolean mConnected = false;
	/**
	 * Phone number from the getuser reply in httpGet, later dialled by the call button.
	 */
	String tel;

	// ble
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning;
	private Handler mHandler;
	/**
	 * Command builder for the lock protocol. It is created only inside onCreate's Bluetooth
	 * branch, and onItemClick, the receiver and displayData all build their command bytes from it.
	 */
	private PParkingCommand pcd;
	private String scn = "";
	/**
	 * Numeric lock state, -1 until known. httpGet parses it from tb_status, and lock replies set
	 * it to 0 or 1.
	 */
	int stat = -1;
	String first = "1";
	/**
	 * Time-based order state. 1 means more than ten minutes before the start. 2 means inside the
	 * booked slots or up to ten minutes past them. 4 means later than that while order_status is
	 * "2". 5 covers everything else. onCreate and every initview call recompute it.
	 */
	int status = 1;
	private AbHttpUtil mAbHttpUtil = null;
	Button bill_info_cancel;

	ImageView ble_con_quest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bill_info_op_activity);
		// Five-second timeout with one-second ticks. connect starts it. Replies that finish the
		// exchange cancel it; otherwise its onFinish drops the link state and re-enables the lock
		// panel.
		time = new TimeCount(5000, 1000);
		// The status extra is read but its value is not kept; status starts at 1 and the time
		// checks below decide the real value.
		getIntent().getIntExtra("status", 0);
		status = 1;
		Serializable ob = getIntent().getSerializableExtra("bill");
		if (ob != null) {
			of = (OrderForm) ob;
		}
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		bill_info_cancel = (Button) findViewById(R.id.bill_info_cancel);
		bill_info_cancel.setOnClickListener(this);
		start_unused_s = (TextView) findViewById(R.id.start_unused_s);
		start_unused_h = (TextView) findViewById(R.id.start_unused_h);
		op_prepect_1_pro = (TextView) findViewById(R.id.op_prepect_1_pro);
		op_prepect_1_price = (TextView) findViewById(R.id.op_prepect_1_price);
		billop_start_used_sh = (TextView) findViewById(R.id.billop_start_used_sh);
		billop_start_used_ss = (TextView) findViewById(R.id.billop_start_used_ss);
		billop_start_used_h = (TextView) findViewById(R.id.billop_start_used_h);
		billop_start_used_s = (TextView) findViewById(R.id.billop_start_used_s);

		outtime_pro = (TextView) findViewById(R.id.outtime_pro);
		unstart_used_carpak = (LinearLayout) findViewById(R.id.unstart_used_carpak);
		start_used_time = (LinearLayout) findViewById(R.id.billop_start_used_time);
		start_unused_time = (LinearLayout) findViewById(R.id.start_unused_time);
		op_server_info = (LinearLayout) findViewById(R.id.op_server_info);
		carpark_time = (LinearLayout) findViewById(R.id.carpark_time);
		carpark_time.setOnClickListener(this);
		bill_tel_call = (ImageButton) findViewById(R.id.bill_tel_call);
		bill_tel_call.setOnClickListener(this);
		op_prepect_1 = (RelativeLayout) findViewById(R.id.op_prepect_1);
		op_prepect_2 = (RelativeLayout) findViewById(R.id.op_prepect_2);
		op_prepect_3 = (RelativeLayout) findViewById(R.id.op_prepect_3);
		op_prepect_4 = (RelativeLayout) findViewById(R.id.op_prepect_4);
		op_prepect_5 = (RelativeLayout) findViewById(R.id.op_prepect_5);
		close_carpark_a_bill = (RelativeLayout) findViewById(R.id.close_carpark_a_bill);
		close_carpark_a_bill.setOnClickListener(this);
		pay_order_start = (Button) findViewById(R.id.pay_order_start);
		pay_order_start.setOnClickListener(this);
		continue_order = (Button) findViewById(R.id.continue_order);
		continue_order.setOnClickListener(this);

		// Milliseconds from TimeUitl.getTimeSpane for the order date and start slot. The checks
		// read a positive value as time still to go before the start, and each slot unit of end
		// minus start counts as 30 minutes. Example: time = -30 min and end - start = 4 gives -30
		// + 120 = 90 min, which is above zero, so status becomes 2.
		long time = TimeUitl.getTimeSpane(of.order_DATE, of.start);
		if (time > 1000 * 60 * 10) {
			// 未开始使用
			status = 1;
		} else if (time + (of.end - of.start) * 30 * 60 * 1000 > 0) {
			// 使用中
			status = 2;
		} else if (time + (of.end - of.start) * 30 * 60 * 1000 + 1000 * 60 * 10 > 0) {
			// 超时
			status = 2;
			// Past the booked slots but still within ten minutes, so status stays 2 with the
			// overtime suffix. Example: 4 slots and time = -125 min give -125 + 120 = -5, and -5 +
			// 10 = 5 > 0.
			outtime_pro.setText("分，超时");
		} else if ("2".equals(of.order_status)) {
			// More than ten minutes past the end while order_status is "2" gives status 4, and
			// cancelling is hidden.
			outtime_pro.setText("分，超时");
			status = 4;
			bill_info_cancel.setVisibility(View.GONE);
		} else {
			status = 5;
			bill_info_cancel.setVisibility(View.GONE);
		}

		// Bluetooth is prepared only when status is below 4 and order_status is "2". Other orders
		// never bind the service or create pcd.
		if (status < 4 && "2".equals(of.order_status)) {
			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(this, "手机不支持蓝牙", Toast.LENGTH_SHORT).show();
			}
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			try {
				Intent gattServiceIntent = new Intent(this,
						BluetoothLeService2.class);
				// Binding is asynchronous. mBluetoothLeService is only assigned later, in
				// mServiceConnection.onServiceConnected.
				boolean bll = bindService(gattServiceIntent,
						mServiceConnection, BIND_AUTO_CREATE);
				if (bll) {
					System.out.println("---------------");
				} else {
					System.out.println("===============");
				}
				if (mBluetoothAdapter == null) {
					Toast.makeText(this, "手机不支持蓝牙", Toast.LENGTH_SHORT).show();
				}
				// Asks the system to switch Bluetooth on. The answer comes back to
				// onActivityResult with request code 1.
				if (!mBluetoothAdapter.isEnabled()) {
					Intent mIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(mIntent, 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			pcd = new PParkingCommand();
		}
		ble_con_text = (TextView) findViewById(R.id.ble_con_text);
		ble_con_quest = (ImageView) findViewById(R.id.ble_con_quest);
		bill_ble_con_view = (ImageView) findViewById(R.id.bill_ble_con_view);
		navi_to = (ImageButton) findViewById(R.id.navi_to);
		navi_to.setOnClickListener(this);
		// Nothing has set mConnected yet at this point, so this shows the not-connected look. The
		// same label block is repeated in initview and in the receiver.
		if (mConnected) {
			bill_ble_con_view.setBackground(getResources().getDrawable(
					R.drawable.ble_con));
			ble_con_text.setText("已连接");
			ble_con_text.setTextColor(getResources().getColor(R.color.blue));
			ble_con_quest.setVisibility(View.GONE);
		} else {
			bill_ble_con_view.setBackground(getResources().getDrawable(
					R.drawable.ble_notcon));
			ble_con_text.setText("未连接");
			ble_con_text.setTextColor(getResources().getColor(R.color.grey));
			ble_con_quest.setVisibility(View.VISIBLE);
		}
		ble_con_quest.setOnClickListener(this);
		bill_carclose_stat_image = (ImageView) findViewById(R.id.bill_carclose_stat_image);
		bill_car_up_pro = (TextView) findViewById(R.id.bill_car_up_pro);
		bill_carclose_view_text = (TextView) findViewById(R.id.bill_carclose_view_text);
		carpark_username = (TextView) findViewById(R.id.carpark_username);
		bill_carclose_stat_view_image = (ImageView) findViewById(R.id.bill_carclose_stat_view_image);
		billop_address_carpark = (TextView) findViewById(R.id.billop_address_carpark);
		billop_carpark_id = (TextView) findViewById(R.id.billop_carpark_id);
		billop_stop_time = (TextView) findViewById(R.id.billop_stop_time);
		billop_pay_price = (TextView) findViewById(R.id.billop_pay_price);
		// Shared HTTP helper used by every request method below.
		mAbHttpUtil = AbHttpUtil.getInstance(this);

		// tb_status "1" selects the down_btn image, and any other value selects up_btn. The same
		// pair is re-applied after dialogs, timeouts and resumes.
		if ("1".equals(of.tb_status)) {
			bill_carclose_stat_image.setBackground(getResources().getDrawable(
					R.drawable.down_btn));
		} else {
			bill_carclose_stat_image.setBackground(getResources().getDrawable(
					R.drawable.up_btn));
		}

		// Fetches the owner and lock details. The lock address (TB_ID) and tb_status used by the
		// lock panel come only from this reply.
		httpGet();
	}

	/**
	 * Recomputes status exactly as onCreate does, refreshes the link label and order fields, then
	 * shows or hides each panel. order_status "7"/"8" and "9" take priority over the time status.
	 * It is rerun after every reply, timeout, resume and dialog cancel, so it must stay free of
	 * side effects beyond the views.
	 */
	private void initview() {
		long time = TimeUitl.getTimeSpane(of.order_DATE, of.start);
		if (time > 1000 * 60 * 10) {
			// 未开始使用
			status = 1;
		} else if (time + (of.end - of.start) * 30 * 60 * 1000 > 0) {
			// 使用中
			status = 2;
		} else if (time + (of.end - of.start) * 30 * 60 * 1000 + 1000 * 60 * 10 > 0) {
			// 超时
			status = 2;
			outtime_pro.setText("分，超时");
		} else if ("2".equals(of.order_status)) {
			outtime_pro.setText("分，超时");
			status = 4;
			bill_info_cancel.setVisibility(View.GONE);
		} else {
			status = 5;
			bill_info_cancel.setVisibility(View.GONE);
		}
		if (mConnected) {
			bill_ble_con_view.setBackground(getResources().getDrawable(
					R.drawable.ble_con));
			ble_con_text.setText("已连接");
			ble_con_text.setTextColor(getResources().getColor(R.color.blue));
			ble_con_quest.setVisibility(View.GONE);
		} else {
			bill_ble_con_view.setBackground(getResources().getDrawable(
					R.drawable.ble_notcon));
			ble_con_text.setText("未连接");
			ble_con_text.setTextColor(getResources().getColor(R.color.grey));
			ble_con_quest.setVisibility(View.VISIBLE);
		}

		// Two decimal places, so a pay value of "12.5" shows as "12.50". Float.parseFloat needs
		// of.pay to be numeric text.
		DecimalFormat format = new DecimalFormat("#0.00");
		billop_address_carpark.setText(of.carpark_address);
		billop_carpark_id.setText(of.pl_id);
		billop_stop_time.setText(of.apply_time);
		billop_pay_price.setText(format.format(Float.parseFloat(of.pay)));
		// Order statuses "7" and "8" show only the op_prepect_2 panel and hide every action
		// button.
		if ("7".equals(of.order_status) || "8".equals(of.order_status)) {
			unstart_used_carpak.setVisibility(View.GONE);
			start_used_time.setVisibility(View.GONE);
			op_server_info.setVisibility(View.GONE);
			op_prepect_1.setVisibility(View.GONE);
			op_prepect_2.setVisibility(View.VISIBLE);
			op_prepect_3.setVisibility(View.GONE);
			op_prepect_4.setVisibility(View.GONE);
			op_prepect_5.setVisibility(View.GONE);
			pay_order_start.setVisibility(View.GONE);
			continue_order.setVisibility(View.GONE);
			bill_info_cancel.setVisibility(View.GONE);
		} else {
			// Order status "9" shows the amount due in op_prepect_1 together with the pay button.
			if ("9".equals(of.order_status)) {
				unstart_used_carpak.setVisibility(View.GONE);
				start_used_time.setVisibility(View.GONE);
				op_server_info.setVisibility(View.GONE);
				op_prepect_1.setVisibility(View.GONE);
				op_prepect_2.setVisibility(View.GONE);
				op_prepect_3.setVisibility(View.GONE);
				op_prepect_4.setVisibility(View.GONE);
				op_prepect_5.setVisibility(View.GONE);
				op_prepect_1.setVisibility(View.VISIBLE);
				op_prepect_1_price.setText(format.format(Float
						.parseFloat(of.pay)));
				op_prepect_1_pro.setText("订单取消，应支付金额");
				op_prepect_1.setVisibility(View.VISIBLE);
				pay_order_start.setVisibility(View.VISIBLE);
				bill_info_cancel.setVisibility(View.GONE);
				continue_order.setVisibility(View.GONE);
			} else {
				if (status == 1) {
					// 未开始
					unstart_used_carpak.setVisibility(View.VISIBLE);
					bill_carclose_stat_image.setBackground(getResources()
							.getDrawable(R.drawable.ub_btn_no));
					bill_carclose_stat_image.setEnabled(false);
					bill_car_up_pro.setText("降下");
					start_unused_time.setVisibility(View.VISIBLE);
					// Whole hours and leftover minutes until the start. Example: time = 5,400,000
					// ms gives 1 hour and (5,400,000 % 3,600,000) / 60,000 = 30 minutes. The lock
					// button is disabled in this state.
					start_unused_h.setText(time / (60 * 60 * 1000) + "");
					start_unused_s.setText((time % (60 * 60 * 1000)) / (1000 * 60)
							+ "");
					op_server_info.setVisibility(View.GONE);
					op_prepect_1.setVisibility(View.GONE);
					op_prepect_2.setVisibility(View.GONE);
					op_prepect_3.setVisibility(View.GONE);
					op_prepect_4.setVisibility(View.GONE);
					op_prepect_5.setVisibility(View.GONE);
					pay_order_start.setVisibility(View.GONE);
					continue_order.setVisibility(View.GONE);

					start_used_time.setVisibility(View.GONE);

				} else if (status == 2) {
					// Within status 2, order statuses "4" and "5" replace the lock controls with
					// the amount panel. The pay button is shown only for "4".
					if ("4".equals(of.order_status)
							|| "5".equals(of.order_status)) {
						unstart_used_carpak.setVisibility(View.GONE);
						start_used_time.setVisibility(View.GONE);
						op_server_info.setVisibility(View.GONE);
						op_prepect_1.setVisibility(View.GONE);
						op_prepect_2.setVisibility(View.GONE);
						op_prepect_3.setVisibility(View.GONE);
						op_prepect_4.setVisibility(View.GONE);
						op_prepect_5.setVisibility(View.GONE);
						if ("5".equals(of.order_status)) {
							op_prepect_1.setVisibility(View.VISIBLE);
							pay_order_start.setVisibility(View.GONE);
							op_prepect_1_price.setText(format.format(Float
									.parseFloat(of.pay)));
							op_prepect_1_pro.setText("订单完成，已支付金额");
							bill_info_cancel.setVisibility(View.GONE);
						} else if ("4".equals(of.order_status)) {
							op_prepect_1.setVisibility(View.VISIBLE);
							op_prepect_1_price.setText(format.format(Float
									.parseFloat(of.pay)));
							op_prepect_1_pro.setText("停车结束，应支付金额");
							op_prepect_1.setVisibility(View.VISIBLE);
							bill_info_cancel.setVisibility(View.GONE);
							pay_order_start.setVisibility(View.VISIBLE);
						}
						continue_order.setVisibility(View.GONE);
					} else {
						if ("1".equals(of.tb_status)) {
							unstart_used_carpak.setVisibility(View.VISIBLE);
							start_used_time.setVisibility(View.VISIBLE);
							// Math.abs turns elapsed negative time into positive parts. Example:
							// time = -5,400,000 gives -1 hour, shown as 1, and a remainder of
							// -1,800,000, shown as 30 minutes.
							billop_start_used_h.setText(Math.abs(time
									/ (60 * 60 * 1000))
									+ "");
							billop_start_used_s.setText(Math.abs(time
									% (60 * 60 * 1000))
									/ (60 * 1000) + "");
							// Time left in the booking: the start offset plus the booked length.
							// Example: time = -30 min with 4 slots gives -1,800,000 + 7,200,000 =
							// 5,400,000, shown as 1 h 30 min.
							long st1 = time + (of.end - of.start) * 30 * 60 * 1000;
							billop_start_used_sh.setText(Math.abs(st1
									/ (60 * 60 * 1000))
									+ "");
							billop_start_used_ss.setText(Math.abs(st1
									% (60 * 60 * 1000))
									/ (60 * 1000) + "");
							bill_carclose_view_text.setText("已预定");
							bill_carclose_view_text.setTextColor(getResources()
									.getColor(R.color.bill_red));
							bill_carclose_stat_image.setEnabled(true);
							bill_car_up_pro.setText("降下");
							((TextView) findViewById(R.id.bill_car_up_pro1))
									.setText("车位锁");
							op_server_info.setVisibility(View.GONE);
							op_prepect_1.setVisibility(View.GONE);
							op_prepect_2.setVisibility(View.GONE);
							op_prepect_3.setVisibility(View.GONE);
							op_prepect_4.setVisibility(View.GONE);
							op_prepect_5.setVisibility(View.GONE);
							pay_order_start.setVisibility(View.GONE);
							continue_order.setVisibility(View.GONE);
						} else if ("0".equals(of.tb_status)) {
							// Lock state "0" shows the end-parking labels, the help panel and the
							// continue button.
							unstart_used_carpak.setVisibility(View.VISIBLE);
							start_used_time.setVisibility(View.VISIBLE);
							bill_carclose_stat_image.setBackground(getResources()
									.getDrawable(R.drawable.up_btn));
							billop_start_used_h.setText(Math.abs(time
									/ (60 * 60 * 1000))
									+ "");
							billop_start_used_s.setText(Math.abs(time
									% (60 * 60 * 1000))
									/ (60 * 1000) + "");
							long st2 = time + (of.end - of.start) * 30 * 60 * 1000;
							billop_start_used_sh.setText(Math.abs(st2
									/ (60 * 60 * 1000))
									+ "");
							billop_start_used_ss.setText(Math.abs(st2
									% (60 * 60 * 1000))
									/ (60 * 1000) + "");
							bill_carclose_view_text.setText("使用中");
							bill_carclose_view_text.setTextColor(getResources()
									.getColor(R.color.bill_red));
							bill_carclose_stat_view_image
									.setBackground(getResources().getDrawable(
											R.drawable.carclose_down));
							bill_car_up_pro.setText("结束停车");
							((TextView) findViewById(R.id.bill_car_up_pro1))
									.setText("升起车位锁");
							op_server_info.setVisibility(View.GONE);
							op_prepect_1.setVisibility(View.GONE);
							op_prepect_2.setVisibility(View.GONE);
							op_prepect_3.setVisibility(View.VISIBLE);
							// The help panel gets its click listener only on this path, so
							// op_prepect_3 clicks work only after this state has been drawn once.
							op_prepect_3.setOnClickListener(this);
							op_prepect_4.setVisibility(View.GONE);
							op_prepect_5.setVisibility(View.VISIBLE);
							pay_order_start.setVisibility(View.GONE);
							continue_order.setVisibility(View.VISIBLE);

						}
					}
				} else if (status == 4) {
					// 使用中
					unstart_used_carpak.setVisibility(View.VISIBLE);
					// Status 4 shows elapsed and remaining times like the in-use view, with the
					// end-and-pay wording and the continue button.
					start_used_time.setVisibility(View.VISIBLE);
					billop_start_used_h.setText(Math.abs(time
							/ (60 * 60 * 1000))
							+ "");
					billop_start_used_s.setText(Math.abs(time
							% (60 * 60 * 1000))
							/ (60 * 1000) + "");
					long st3 = time + (of.end - of.start) * 30 * 60 * 1000;
					billop_start_used_sh.setText(Math.abs(st3
							/ (60 * 60 * 1000))
							+ "");
					billop_start_used_ss.setText(Math.abs(st3
							% (60 * 60 * 1000))
							/ (60 * 1000) + "");
					bill_carclose_view_text.setText("使用中");
					bill_carclose_view_text.setTextColor(getResources().getColor(
							R.color.bill_red));
					bill_carclose_stat_image.setBackground(getResources()
							.getDrawable(R.drawable.up_btn));
					bill_carclose_stat_view_image.setBackground(getResources()
							.getDrawable(R.drawable.carclose_down));
					bill_car_up_pro.setText("结束停车");
					((TextView) findViewById(R.id.bill_car_up_pro1)).setText("并支付");
					op_server_info.setVisibility(View.GONE);
					op_prepect_1.setVisibility(View.GONE);
					op_prepect_2.setVisibility(View.GONE);
					op_prepect_3.setVisibility(View.GONE);
					op_prepect_4.setVisibility(View.GONE);
					op_prepect_5.setVisibility(View.VISIBLE);
					pay_order_start.setVisibility(View.GONE);
					continue_order.setVisibility(View.VISIBLE);
				} else if (status == 5 || status == 2) {
					// 停车结束
					unstart_used_carpak.setVisibility(View.GONE);
					// Shows the amount panel as paid for order status "5", and as payable with the
					// pay button for "4". Any other status shows the pay button alone.
					start_used_time.setVisibility(View.GONE);
					op_server_info.setVisibility(View.GONE);
					op_prepect_1.setVisibility(View.GONE);
					op_prepect_2.setVisibility(View.GONE);
					op_prepect_3.setVisibility(View.GONE);
					op_prepect_4.setVisibility(View.GONE);
					op_prepect_5.setVisibility(View.GONE);
					if ("5".equals(of.order_status)) {
						op_prepect_1.setVisibility(View.VISIBLE);
						pay_order_start.setVisibility(View.GONE);
						op_prepect_1_price.setText(format.format(Float
								.parseFloat(of.pay)));
						op_prepect_1_pro.setText("订单完成，已支付金额");
					} else if ("4".equals(of.order_status)) {
						op_prepect_1.setVisibility(View.VISIBLE);
						op_prepect_1_price.setText(format.format(Float
								.parseFloat(of.pay)));
						op_prepect_1_pro.setText("停车结束，应支付金额");
						op_prepect_1.setVisibility(View.VISIBLE);
						pay_order_start.setVisibility(View.VISIBLE);
					} else {
						pay_order_start.setVisibility(View.VISIBLE);
					}
					continue_order.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Receives the AlertView choice. Position 0 is the single "confirm" button and sends the key
	 * command, and the lock's replies then continue in displayData. Position -1 restores the panel
	 * and the lock image without sending anything.
	 */
	@Override
	public void onItemClick(Object o, int position) {
		if (position == 0) {
			try {
				sendData(pcd.getPrivateKey(of.TB_ID));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (position == -1) {
			initview();
			close_carpark_a_bill.setEnabled(true);
			if ("1".equals(of.tb_status)) {
				bill_carclose_stat_image.setBackground(getResources()
						.getDrawable(R.drawable.down_btn));
			} else {
				bill_carclose_stat_image.setBackground(getResources()
						.getDrawable(R.drawable.up_btn));
			}
		}
	}

	@Override
	public void onClick(View arg0) {
		// Dispatches on the clicked view id. Every branch reads of, so this relies on the order
		// extra.
		switch (arg0.getId()) {
		case R.id.back: {
			this.finish();
		}
			break;
		case R.id.bill_info_cancel: {
			httpGetCancel();
		}
			break;
		case R.id.navi_to: {
			Intent mainIntent = new Intent(BillInfoOpActivity.this,
					MaperActivity.class);
			// Builds a one-element JSON array for MaperActivity, with of.x as site_LAT and of.y as
			// site_LONG. The two coordinates are inserted unquoted, so they must be numeric text.
			String xy = "[{\"pl_ID\":\"" + of.pl_id + "\",\"park_NAME\":\""
					+ of.carpark_address + "\",\"site_LAT\":" + of.x
					+ ",\"site_LONG\":" + of.y + "}]";
			mainIntent.putExtra("xy", xy);
			startActivity(mainIntent);
		}
			break;
		case R.id.bill_tel_call: {
			// tel is filled by the httpGet reply. ACTION_CALL dials immediately rather than
			// opening the dialer.
			Uri uri = Uri.parse("tel:" + tel);
			Intent intent = new Intent(Intent.ACTION_CALL, uri);
			startActivity(intent);
		}
			break;
		case R.id.carpark_time: {
			Intent mainIntent = new Intent(BillInfoOpActivity.this,
					TimeHourSelectActivity.class);
			mainIntent.putExtra("pl_id", of.pl_id);
			// Opens the hour picker for this spot with request code 1001.
			startActivityForResult(mainIntent, 1001);
		}
			break;
		case R.id.ble_con_quest: {
			Toast.makeText(this, "请靠近车位锁并开启蓝牙", Toast.LENGTH_SHORT).show();
		}
			break;
		case R.id.close_carpark_a_bill: {

			try {
				// Drops any earlier GATT session so the connection below starts fresh.
				if (mBluetoothLeService != null) {
					mBluetoothLeService.disconnect();
					mBluetoothLeService.close();
				}
				BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
				// onResume has already registered the receiver, so unregistering and registering
				// again keeps exactly one registration. unregisterReceiver throws
				// IllegalArgumentException if the receiver is not registered.
				unregisterReceiver(mGattUpdateReceiver);
				registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

				// Status 2 talks to the lock. Status 4 skips Bluetooth and asks the server to move
				// the order on.
				if (status == 2) {
					connect(of.TB_ID);
					// connect is asynchronous. This check acts only if mConnected is already true;
					// otherwise the services-discovered broadcast makes the same choice once the
					// link is up.
					if (mConnected) {
						if ("1".equals(of.tb_status)) {
							stat = 0;
							sendData(pcd.getPrivateKey(of.TB_ID));
						} else if (mConnected && "0".equals(of.tb_status)) {

							// The timer is cancelled so the confirmation dialog can wait without
							// the five-second timeout resetting the panel.
							time.cancel();
							new AlertView(
									"请确认车辆离开车位后再升起地锁",
									"请在地锁20米范围内操作地锁升起后将自动进入支付页面",
									"取消",
									new String[] { "确认升起" },
									null,
									BillInfoOpActivity.this,
									AlertView.Style.Alert,
									BillInfoOpActivity.this).show();
						}
					}

				} else if (status == 4) {
					// On success httpOrderSatus opens OrderApplyActivity with order_status set to
					// "4".
					httpOrderSatus("5");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
			break;
		case R.id.op_prepect_3: {
			Intent mainIntent = new Intent(BillInfoOpActivity.this,
					HTML5Activity.class);
			mainIntent.putExtra("title", "问题解决");
			mainIntent
					.putExtra("url",
							"http://api.parking.example/app/question_list.html");
			startActivity(mainIntent);
		}
			break;
		case R.id.pay_order_start: {
			Intent mainIntent = new Intent(BillInfoOpActivity.this,
					OrderApplyActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("bill", of);
			mainIntent.putExtras(mBundle);
			startActivity(mainIntent);
		}
			break;
		case R.id.continue_order: {
			httpGetContinue();
		}
			break;

		default:
			break;
		}
	}

	private void httpGetContinue() {
		// Asks the server to extend the order. On success the reply's first data object supplies
		// the new end slot, price and status.
		String loginstr = "http://api.parking.example/app/continueorder?orderid=" + of.order_id;
		mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				AppData ad = AppDataParser.parseData(content);
				if (ad.result.equals("0")) {
					try {
						JSONObject o = ad.data.getJSONObject(0);
						if (o != null) {
							of.end = o.getInt("end_TIMEID");
							// The price is divided by 100 and stored as text. Example: a c_price
							// of 1250 becomes "12.5", which initview shows as "12.50".
							of.pay = o.getDouble("c_price") / 100.0 + "";
							of.order_status = o.getString("status_NOW");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					new AlertView("订单续订", "成功续订", null, new String[] { "确定", },
							null, BillInfoOpActivity.this,
							AlertView.Style.Alert, null)
							.show();

					if ("1".equals(of.tb_status)) {
						bill_carclose_stat_image.setBackground(getResources()
								.getDrawable(R.drawable.down_btn));
					} else {
						bill_carclose_stat_image.setBackground(getResources()
								.getDrawable(R.drawable.up_btn));
					}
					// Redraws with the new end slot, so the remaining time and status reflect the
					// extension.
					initview();

				} else {
					showToast(ad.message);
				}
			}

			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				showToast(error.getMessage());

			}

			@Override
			public void onStart() {
				showProgressDialog();

			}

			@Override
			public void onFinish() {
				removeProgressDialog();

			}
		});
	}

	private void httpGet() {
		// The current user's id, stored in default preferences under "userid"; an empty string is
		// used when it is absent.
		String userid = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("userid", "");
		String loginstr = "http://api.parking.example/app/getuser?userid=" + of.carpark_userid
				+ "&accuserid=" + userid + "&plid=" + of.pl_id;
		mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				AppData ad = AppDataParser.parseData(content);
				if (ad.result.equals("0")) {
					if (ad.data != null && ad.data.length() > 0) {
						try {
							JSONObject o = ad.data.getJSONObject(0);
							// A null nickname shows as empty text instead of failing the lookup.
							if (!o.isNull("NICK_NAME")) {
								carpark_username.setText(o
										.getString("NICK_NAME"));
							} else {
								carpark_username.setText("");
							}
							tel = o.getString("phone_NUM");
							of.acc = o.getInt("MONEY_ACC");
							of.TB_ID = o.getString("TB_ID");
							of.TB_ID_1 = o.getString("TB_ID_1");
							of.tb_status = o.getString("tb_status");
							of.money_available = o.getInt("money_available");
							of.money_freeze = o.getInt("money_freeze");
							// Integer.parseInt expects tb_status to be a plain number such as "0"
							// or "1".
							stat = Integer.parseInt(of.tb_status);

							if ("1".equals(of.tb_status)) {
								bill_carclose_stat_image.setBackground(getResources()
										.getDrawable(R.drawable.down_btn));
							} else {
								bill_carclose_stat_image.setBackground(getResources()
										.getDrawable(R.drawable.up_btn));
							}
							
							// The redraw runs only after the lock address and state are stored, so
							// the lock panels reflect this reply.
							initview();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				} else {
					showToast(ad.message);
				}
			}

			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				showToast(error.getMessage());
			}

			@Override
			public void onStart() {
				showProgressDialog();

			}

			@Override
			public void onFinish() {
				removeProgressDialog();

			}
		});
	}

	/**
	 * Connection timeout. Only onFinish does work; ticks are ignored.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {
			// Reached when no reply cancelled the timer within five seconds. It marks the link as
			// down and re-enables the lock panel for another try.
			mConnected = false;
			initview();
			close_carpark_a_bill.setEnabled(true);
			if ("1".equals(of.tb_status)) {
				bill_carclose_stat_image.setBackground(getResources()
						.getDrawable(R.drawable.down_btn));
			} else {
				bill_carclose_stat_image.setBackground(getResources()
						.getDrawable(R.drawable.up_btn));
			}

		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}

	private TimeCount time;

	// 连接车位锁
	public void connect(String mDeviceAddress) {
		// The timer starts before the address check, so even a malformed address ends with the
		// panel restored after five seconds.
		time.start();
		bill_carclose_stat_image.setBackground(getResources().getDrawable(
				R.drawable.ub_btn_no));
		close_carpark_a_bill.setEnabled(false);
		// Accepts only colon-separated Bluetooth addresses such as "AA:BB:CC:DD:EE:FF", which have
		// 17 characters and split into 6 parts. The connect call also needs the service to be
		// bound.
		if ((mDeviceAddress != null) && mDeviceAddress.length() == 17
				&& mDeviceAddress.split(":").length == 6) {
			if (mBluetoothLeService != null) {
				mBluetoothLeService.connect(mDeviceAddress);
			}
		}
	}

	/**
	 * The five actions broadcast by BluetoothLeService2 that mGattUpdateReceiver handles.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ralsarel.ble2.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.ralsarel.ble2.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.ralsarel.ble2.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.ralsarel.ble2.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.ralsarel.ble2.ACTION_READ_RSSI");
		return intentFilter;
	}

	public void writeDataToCharacteristic(final byte[] data) {
		// Needs mGattService from the services-discovered broadcast; with no connection yet, this
		// dereference throws.
		BluetoothGattCharacteristic characteristic = mGattService
				.getCharacteristic(UUID.fromString(BLEConfig.UUID_CHAR_WRITE));
		int charaProp = characteristic.getProperties();
		System.out.println("charaProp = " + charaProp + ",UUID = "
				+ characteristic.getUuid().toString());

		// UUID.toString yields lowercase hex, so the write goes ahead only when the configured
		// constant is written in lowercase.
		if (characteristic.getUuid().toString()
				.equals(BLEConfig.UUID_CHAR_WRITE)) {
			characteristic.setValue(data);
			mBluetoothLeService.wirteCharacteristic(characteristic);
		}

	}

	public void enableCharacteristicNotification(boolean enable) {
		BluetoothGattCharacteristic characteristic = mGattService
				.getCharacteristic(UUID.fromString(BLEConfig.UUID_CHAR_READ));
		int charaProp = characteristic.getProperties();
		System.out.println("charaProp = " + charaProp + ",UUID = "
				+ characteristic.getUuid().toString());

		// Notifications are enabled only when the characteristic advertises the NOTIFY property
		// bit.
		if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
			if (characteristic.getUuid().toString()
					.equals(BLEConfig.UUID_CHAR_READ)) {
				System.out.println("enable notification");
				mNotifyCharacteristic = characteristic;
				mBluetoothLeService.setCharacteristicNotification(
						characteristic, enable);
			}
		}
	}

	/**
	 * Starts an LE scan that stops itself after 10 seconds through mHandler, or stops an ongoing
	 * scan when enable is false.
	 */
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
			}, 10000);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Stores the bound service and initializes it. It is cleared on disconnect so later null
	 * checks skip the calls.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService2.LocalBinder) service)
					.getService();
			mBluetoothLeService.initialize();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device,
				final int rssi, final byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (of.TB_ID.equals(device.getAddress())) {
					}
				}
			});

		}
	};

	// 蓝牙广播接收器
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			System.out.println("action = " + action);

			// Only the label changes here. Commands wait for service discovery, because
			// mGattService is not set yet.
			if ("com.ralsarel.ble2.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
				if (mConnected) {
					bill_ble_con_view.setBackground(getResources().getDrawable(
							R.drawable.ble_con));
					ble_con_text.setText("已连接");
					ble_con_text.setTextColor(getResources().getColor(
							R.color.blue));
					ble_con_quest.setVisibility(View.GONE);
				} else {
					bill_ble_con_view.setBackground(getResources().getDrawable(
							R.drawable.ble_notcon));
					ble_con_text.setText("未连接");
					ble_con_text.setTextColor(getResources().getColor(
							R.color.grey));
					ble_con_quest.setVisibility(View.VISIBLE);
				}
				
			} else if ("com.ralsarel.ble2.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				mConnected = false;
				if (mConnected) {
					bill_ble_con_view.setBackground(getResources().getDrawable(
							R.drawable.ble_con));
					ble_con_text.setText("已连接");
					ble_con_text.setTextColor(getResources().getColor(
							R.color.blue));
					ble_con_quest.setVisibility(View.GONE);
				} else {
					bill_ble_con_view.setBackground(getResources().getDrawable(
							R.drawable.ble_notcon));
					ble_con_text.setText("未连接");
					ble_con_text.setTextColor(getResources().getColor(
							R.color.grey));
					ble_con_quest.setVisibility(View.VISIBLE);
				}
				
			} else if ("com.ralsarel.ble2.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// Looks up the lock's GATT service and turns on notifications, after which replies
				// arrive as data-available broadcasts.
				if (mConnected) {
					try {
						mGattService = mBluetoothLeService
								.getGattServiceByUUID(BLEConfig.UUID_SERVICE);
						enableCharacteristicNotification(true);
						// Lock state "0" needs user confirmation first, so the timeout is
						// cancelled and the dialog shown. State "1" sends the key command straight
						// away.
						if (mConnected && "0".equals(of.tb_status)) {
							time.cancel();
							new AlertView(
									"请确认车辆离开车位后再升起地锁",
									"请在地锁20米范围内操作地锁升起后将自动进入支付页面",
									"取消",
									new String[] { "确认升起" },
									null,
									BillInfoOpActivity.this,
									AlertView.Style.Alert,
									BillInfoOpActivity.this).show();
						} else if (mConnected && "1".equals(of.tb_status)) {
							sendData(pcd.getPrivateKey(of.TB_ID));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if ("com.ralsarel.ble2.ACTION_DATA_AVAILABLE"
					.equals(action)) {
				// The service passes each reply as text in this extra, and displayData parses it.
				String data = intent
						.getStringExtra("com.ralsarel.ble2.EXTRA_DATA");
				displayData(data);
			} else if ("com.ralsarel.ble2.ACTION_READ_RSSI".equals(action)) {
			}
		}
	};

	// 发送指令
	private void sendData(final byte[] data) {
		// A null command is ignored. Otherwise the write is posted to the UI thread.
		if (data != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The two 200 ms sleeps run on the UI thread, so each command holds that
						// thread for about 400 ms around the write.
						Thread.sleep(200);
						writeDataToCharacteristic(data);
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	boolean isok = false;

	// 处理车位锁返回指令
	private void displayData(String data) {
		// Parses one lock reply of comma-separated fields and picks the handler by field count:
		// 18, 5 or 7. Any other count tears down the link. Field 2 carries the command code, and
		// field 3 or 5 carries the result.
		if (data != null) {
			// Example: "a,b,21,1,c" splits into 5 fields with command code "21" at index 2 and
			// result "1" at index 3. The fields are trimmed before each comparison.
			String[] commonds = data.split(",");
			// An 18-field reply with code "32" and result "1" is answered with pcd.geterrordata().
			if (commonds.length == 18) {
				if ("32".equals(commonds[2].trim())) {
					if ("1".equals(commonds[3].trim())) {
						sendData(pcd.geterrordata());
					}
				}
			} else if (commonds.length == 5) {
				// A 5-field reply with code "21" and result "1" is answered with the read command
				// and cancels the timeout. Any other result ends the session and redraws.
				if ("21".equals(commonds[2].trim())) {
					if ("1".equals(commonds[3].trim())) {
						sendData(pcd.getreaddata());
						time.cancel();
					} else {
						// 连接失败
						mConnected = false;
						mBluetoothLeService.disconnect();
						mBluetoothLeService.close();
						time.cancel();
						initview();
					}
				}
			} else if (commonds.length == 7) {
				// 7-field replies carry their result in field 5. Codes "48", "49" and "50" each
				// have their own branch.
				if ("48".equals(commonds[2].trim())) {
					// 连接
					if ("33".equals(commonds[5].trim())) {
						// Result "33" sends the raising command, but only when the lock state is
						// already known as "0" or "1".
						if ("1".equals(of.tb_status) || "0".equals(of.tb_status)) {
							sendData(pcd.getupdata());
						}
					} else if ("32".equals(commonds[5].trim())) {
						sendData(pcd.getdowndata());
					} else if ("48".equals(commonds[5].trim())) {
						// Results "48" and "49" both end the session: they re-enable the panel,
						// redraw, close the link and stop the timeout.
						close_carpark_a_bill.setEnabled(true);
						mConnected = false;
						initview();
						mBluetoothLeService.disconnect();
						mBluetoothLeService.close();
						time.cancel();
					} else if ("49".equals(commonds[5].trim())) {
						close_carpark_a_bill.setEnabled(true);
						mConnected = false;
						initview();
						mBluetoothLeService.disconnect();
						mBluetoothLeService.close();
						time.cancel();
					}
				} else if ("49".equals(commonds[2].trim())) {
					// 升起
					if ("33".equals(commonds[5].trim())) {
						// 升起成功
						time.cancel();
						// Result "33" under code "49" records the lock state as "0" in both stat
						// and the order, redraws, and reports status "0" to the server.
						close_carpark_a_bill.setEnabled(true);
						mBluetoothLeService.disconnect();
						mBluetoothLeService.close();
						mConnected = false;
						stat = 0;
						first = "0";
						of.tb_status = "0";
						initview();
						// The raw reply text goes to the server as the log, with the current time
						// in milliseconds.
						carparkstatus(System.currentTimeMillis() + "",
								"0", data);
					} else if ("32".equals(commonds[5].trim())) {
						// The other results under code "49" end the session and show a toast. Only
						// result "48" also reports status "2".
						close_carpark_a_bill.setEnabled(true);
						initview();
						mConnected = false;
						mBluetoothLeService.disconnect();
						mBluetoothLeService.close();
						time.cancel();
						Toast.makeText(this, "重复开锁", Toast.LENGTH_SHORT).show();
					} else if ("48".equals(commonds[5].trim())) {
						close_carpark_a_bill.setEnabled(true);
						mConnected = false;
						mBluetoothLeService.disconnect();
						mBluetoothLeService.close();
						time.cancel();
						initview();
						Toast.makeText(this, "受阻", Toast.LENGTH_SHORT).show();
						carparkstatus(System.currentTimeMillis() + "",
								"2", data);
					} else if ("49".equals(commonds[5].trim())) {
						close_carpark_a_bill.setEnabled(true);
						initview();
						Toast.makeText(this, "电量不足 ", Toast.LENGTH_SHORT)
								.show();
						mConnected = false;
						mBluetoothLeService.disconnect();
						mBluetoothLeService.close();
						time.cancel();
					}
				} else if ("50".equals(commonds[2].trim())) {
					// 降下
					if ("33".equals(commonds[5].trim())) {
						// Under code "50", result "33" ends the session with a toast and sends no
						// report.
						close_carpark_a_bill.setEnabled(true);
						initview();
						Toast.makeText(this, " 重复关锁", Toast.LENGTH_SHORT).show();
						mConnected = false;
						mBluetoothLeService.disconnect();
						mBluetoothLeService.close();
						time.cancel();
					} else if ("32".equals(commonds[5].trim())) {
						// Result "32" under code "50" ends the session and sets the order status
						// to "4" on the server; the success callback then opens payment. The lock
						// state is recorded as "1" and reported.
						time.cancel();
						mBluetoothLeService.disconnect();
						mBluetoothLeService.close();
						mConnected = false;
						stat = 1;
						// The request is asynchronous, so of.tb_status is already "1" by the time
						// its success callback serializes the order.
						httpOrderSatus("4");
						of.tb_status = "1";
						carparkstatus(System.currentTimeMillis() + "",
								"1", data);
					} else if ("48".equals(commonds[5].trim())) {
						mConnected = false;
						mBluetoothLeService.disconnect();
						mBluetoothLeService.close();
						time.cancel();
						close_carpark_a_bill.setEnabled(true);
						initview();

						Toast.makeText(this, "受阻", Toast.LENGTH_SHORT).show();
						carparkstatus(System.currentTimeMillis() + "",
								"2", data);
					} else if ("49".equals(commonds[5].trim())) {
						close_carpark_a_bill.setEnabled(true);
						mConnected = false;
						mBluetoothLeService.disconnect();
						mBluetoothLeService.close();
						time.cancel();
						initview();
						Toast.makeText(this, "电量不足", Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				// Any other field count closes the link, redraws and shows the raw reply as a
				// toast.
				mConnected = false;
				mBluetoothLeService.disconnect();
				mBluetoothLeService.close();
				time.cancel();
				initview();
				Toast.makeText(this, data, Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 上报车位锁状态
	private void carparkstatus(String time, String status, String log) {
		// Reports a lock state to the server. The parameters time and status shadow the fields of
		// the same names, so inside this method they are the passed strings.
		SharedPreferences spf = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The user's phone number from preferences, or "0" if none is stored.
		String mobile = spf.getString("usertel", "0");
		try {
			// The reply text contains commas, so it is URL-encoded before being placed in the
			// query. If the encoding fails, the unencoded text is sent.
			log = URLEncoder.encode(log, "utf8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The time argument is sent in the userid query parameter.
		String loginstr = "http://api.parking.example/app/parkingbt?mobile=" + mobile + "&plid="
				+ of.pl_id + "&status=" + status + "&log=" + log + "&userid="
				+ time;
		System.out.println(loginstr);

		mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
			}

			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				// Only failures are visible: the response body is shown as a toast, and success
				// does nothing.
				showToast(content);
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {

			}
		});
	}

	private void setPant() {
		// Starts PantThread on a new background thread.
		new Thread(new PantThread()).start();
	}

	public class PantThread implements Runnable {
		@Override
		public void run() {
			// Writes pcd.bank every 8 seconds while mConnected stays true. The flag is re-read
			// only once per cycle, so the thread can run up to 8 seconds after the link drops.
			while (mConnected) {
				try {
					writeDataToCharacteristic(pcd.bank);
					try {
						Thread.sleep(8000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with the unregister in onPause, so the receiver is registered only while the
		// screen is in the foreground.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		if (mBluetoothLeService != null) {
			// Any link left from before the pause is closed, so a new lock exchange always starts
			// with connect.
			mBluetoothLeService.disconnect();
			mBluetoothLeService.close();
		}
		isok = false;
		// Re-enables the lock panel in case a timeout or exchange was interrupted by leaving the
		// screen.
		close_carpark_a_bill.setEnabled(true);
		if ("1".equals(of.tb_status)) {
			bill_carclose_stat_image.setBackground(getResources().getDrawable(
					R.drawable.down_btn));
		} else {
			bill_carclose_stat_image.setBackground(getResources().getDrawable(
					R.drawable.up_btn));
		}
		// The first full layout comes from here, using the extra's data, until the httpGet reply
		// redraws it.
		initview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Broadcasts that arrive while paused are not delivered, so a reply sent during that time
		// is lost.
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the Bluetooth-enable prompt started in onCreate; the two results only
		// produce toasts.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "蓝牙已经开启", Toast.LENGTH_SHORT).show();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(this, "不允许蓝牙开启", Toast.LENGTH_SHORT).show();
			}

		}
	}

	private void httpGetCancel() {
		// Cancels the order with op=1. On success the message is shown and the screen closes.
		String loginstr = "http://api.parking.example/app/cancelorder?orderid=" + of.order_id
				+ "&op=1";
		mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				AppData ad = AppDataParser.parseData(content);
				if (ad.result.equals("0")) {
					showToast(ad.message);
					finish();
				} else {
					showToast(ad.message);
				}
			}

			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				showToast(error.getMessage());

			}

			@Override
			public void onStart() {
				showProgressDialog();

			}

			@Override
			public void onFinish() {
				removeProgressDialog();

			}
		});
	}

	private void httpOrderSatus(final String orderstatus) {
		// Asks the server to set the order status; the current time in milliseconds is appended to
		// the query.
		String loginstr = "http://api.parking.example/app/orderstatus?orderid=" + of.order_id
				+ "&orderstatus=" + orderstatus + "&time="
				+ System.currentTimeMillis();
		mAbHttpUtil.get(loginstr, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				AppData ad = AppDataParser.parseData(content);
				if (ad.result.equals("0")) {
					// A "4" request puts order_status "4" on the local order, opens payment with
					// it, then calls returnOrderList.
					if ("4".equals(orderstatus)) {
						Intent mainIntent = new Intent(
								BillInfoOpActivity.this, OrderApplyActivity.class);
						Bundle mBundle = new Bundle();
						of.order_status = "4";
						mBundle.putSerializable("bill", of);
						mainIntent.putExtras(mBundle);
						startActivity(mainIntent);
						returnOrderList();
					} else if ("5".equals(orderstatus)) {
						Intent mainIntent = new Intent(
								BillInfoOpActivity.this, OrderApplyActivity.class);
						Bundle mBundle = new Bundle();
						// A "5" request also opens payment with order_status set to "4", but does
						// not call returnOrderList.
						of.order_status = "4";
						mBundle.putSerializable("bill", of);
						mainIntent.putExtras(mBundle);
						startActivity(mainIntent);
					}

				} else {
					// A non-zero result code shows the server's message and leaves the screen as
					// it is.
					showToast(ad.message);
				}
			}

			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				showToast(error.getMessage());

			}

			@Override
			public void onStart() {
				showProgressDialog();

			}

			@Override
			public void onFinish() {
				removeProgressDialog();

			}
		});
	}

}
