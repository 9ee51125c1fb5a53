package com.ralsarel.ble;

/**
 * 车位锁蓝牙配置
 */
public class BLEConfig {

	/** 车位锁服务 */
	public static final String UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
	/** 写指令的特征 */
	public static final String UUID_CHAR_WRITE = "0000fff1-0000-1000-8000-00805f9b34fb";
	/** 接收应答(通知)的特征 */
	public static final String UUID_CHAR_READ = "0000fff2-0000-1000-8000-00805f9b34fb";
	/** 客户端特征配置描述符 */
	public static final String UUID_CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	/** 服务器未给出车位锁地址时使用的默认地址 */
	public static String mDeviceAddress = "C8:FD:19:00:00:01";

}
