/*
 * Same GATT service, but it broadcasts under its own prefix and its binder returns this subclass,
 * so it does not pick up the base service's broadcasts.
 */
package com.ralsarel.ble;

import android.os.Binder;
import android.os.IBinder;

/**
 * 订单页使用的蓝牙服务：与 BluetoothLeService 相同，广播以 "com.ralsarel.ble2." 开头
 */
public class BluetoothLeService2 extends BluetoothLeService {

	public class LocalBinder extends Binder {
		/**
		 * Return type lets clients reach this subclass without a cast.
		 */
		public BluetoothLeService2 getService() {
			return BluetoothLeService2.this;
		}
	}

	@Override
	protected String getActionPrefix() {
		return "com.ralsarel.ble2.";
	}

	@Override
	protected IBinder createBinder() {
		return new LocalBinder();
	}

}
