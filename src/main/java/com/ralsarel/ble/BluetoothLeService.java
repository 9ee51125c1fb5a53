/*
 * Android service that owns one GATT connection to a parking lock. Callers bind, call initialize
 * and then connect. Each callback event becomes a broadcast whose name comes from
 * getActionPrefix(), so a subclass with another prefix gives its screen a separate channel. Writes
 * and notification setup act on the current mBluetoothGatt and do nothing once close has cleared
 * it, and unbinding triggers close.
 */
package com.ralsarel.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * 与车位锁的 GATT 连接；连接状态和车位锁的应答以广播发出
 * (动作名以 getActionPrefix() 开头)。
 */
public class BluetoothLeService extends Service {

	private static final String TAG = BluetoothLeService.class.getSimpleName();

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;

	/**
	 * Returned from onBind through createBinder, so a client bound in the same process gets this
	 * service instance directly.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	/**
	 * 广播动作和附加数据名的前缀
	 */
	protected String getActionPrefix() {
		// Action and extra names are appended directly, so the prefix ends with a dot, e.g.
		// "com.ralsarel.ble.ACTION_GATT_CONNECTED".
		return "com.ralsarel.ble.";
	}

	/**
	 * Overridden by subclasses so they hand out a binder typed to themselves.
	 */
	protected IBinder createBinder() {
		return new LocalBinder();
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Service discovery starts right after connecting, so receivers must wait for
			// ACTION_GATT_SERVICES_DISCOVERED before looking up services; the status argument is
			// not checked.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate("ACTION_GATT_CONNECTED");
				Log.i(TAG, "Connected, discovering services: "
						+ gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate("ACTION_GATT_DISCONNECTED");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failure is only logged and sends no broadcast, so receivers never see a discovery
			// event for it.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED");
			} else {
				Log.w(TAG, "onServicesDiscovered status: " + status);
			}
		}

		// Newer Android versions call this overload with the value, older ones call the one below
		// with only the characteristic; both feed broadcastData.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, byte[] value) {
			broadcastData(value);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			broadcastData(characteristic.getValue());
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// Only signals that a read finished; neither rssi nor status is put in the broadcast.
			broadcastUpdate("ACTION_READ_RSSI");
		}
	};

	private void broadcastUpdate(String action) {
		sendBroadcast(new Intent(getActionPrefix() + action));
	}

	/**
	 * 收到的字节以无符号十进制用","连接
	 */
	private void broadcastData(byte[] data) {
		// A null or empty payload sends no broadcast.
		if (data == null || data.length == 0) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			// Masking with 0xFF maps signed bytes to 0..255, e.g. bytes 0x01 and 0xFE become
			// "1,254".
			sb.append(data[i] & 0xFF);
		}
		Intent intent = new Intent(getActionPrefix() + "ACTION_DATA_AVAILABLE");
		// The extra key also carries the prefix, so receivers of each service variant must read
		// their own key.
		intent.putExtra(getActionPrefix() + "EXTRA_DATA", sb.toString());
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return createBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The platform calls this when every client has unbound, so the GATT client is released
		// then.
		close();
		return super.onUnbind(intent);
	}

	public boolean initialize() {
		// The manager is looked up once, but the adapter is read on every call. A false return
		// leaves mBluetoothAdapter null, and connect then refuses to run.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * 连接车位锁；结果由 onConnectionStateChange 广播
	 */
	public boolean connect(String address) {
		// Requires a successful initialize first.
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// With autoConnect false a direct connection attempt starts now; a true return means only
		// that the attempt began, not that it is connected.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		// Keeps the GATT object, so the DISCONNECTED callback still arrives; only close releases
		// it.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			// After this, the methods below return null, return false or do nothing until the next
			// connect.
			mBluetoothGatt = null;
		}
	}

	public BluetoothGattService getGattServiceByUUID(String uuid) {
		// Also null before service discovery has finished, since getService only knows discovered
		// services.
		if (mBluetoothGatt == null) {
			return null;
		}
		return mBluetoothGatt.getService(UUID.fromString(uuid));
	}

	@SuppressWarnings("deprecation")
	public boolean wirteCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt == null) {
			return false;
		}
		// true only means the write was started; this service does not override
		// onCharacteristicWrite, so the outcome is not reported.
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * 打开或关闭特征的通知，并写入客户端特征配置描述符
	 */
	@SuppressWarnings("deprecation")
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null) {
			return;
		}
		// Enabling locally only routes notifications to the callback; the descriptor write below
		// is what asks the device to send them.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID
				.fromString(BLEConfig.UUID_CLIENT_CHARACTERISTIC_CONFIG));
		// A characteristic without the config descriptor gets only the local setting.
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

}
