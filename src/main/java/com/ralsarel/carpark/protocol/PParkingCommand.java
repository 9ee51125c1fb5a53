/*
 * Builds byte frames for the parking lock. Each frame starts with 0xAA, followed by the total
 * frame length, the command code, any payload, and a one-byte checksum. Every public method
 * delegates to frame, which is static and holds no state.
 */
package com.ralsarel.carpark.protocol;

/**
 * 车位锁指令：0xAA, 帧长(整帧), 命令, 数据…, 校验(之前所有字节之和的低字节)
 */
public class PParkingCommand {

	private static final int HEAD = 0xAA;

	private static final int CMD_KEY = 0x20; // 秘钥
	private static final int CMD_VERIFY = 0x15; // 验证
	private static final int CMD_READ = 0x30; // 轮询
	private static final int CMD_UP = 0x31; // 开锁(降下挡杆)
	private static final int CMD_DOWN = 0x32; // 关锁(升起挡杆)
	private static final int CMD_BANK = 0x00; // 心跳

	/** 心跳帧 */
	public byte[] bank = frame(CMD_BANK);

	/**
	 * 秘钥请求，数据为车位锁 MAC 地址 "AA:BB:CC:DD:EE:FF" 的6个字节
	 */
	public byte[] getPrivateKey(String mac) {
		String[] parts = mac.split(":");
		byte[] payload = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// Each colon-separated part is parsed as hex, so a six-part address gives a 10-byte
			// frame.
			payload[i] = (byte) Integer.parseInt(parts[i].trim(), 16);
		}
		return frame(CMD_KEY, payload);
	}

	public byte[] geterrordata() {
		return frame(CMD_VERIFY);
	}

	public byte[] getreaddata() {
		return frame(CMD_READ);
	}

	public byte[] getupdata() {
		return frame(CMD_UP);
	}

	public byte[] getdowndata() {
		return frame(CMD_DOWN);
	}

	private static byte[] frame(int command, byte... payload) {
		byte[] data = new byte[payload.length + 4];
		data[0] = (byte) HEAD;
		data[1] = (byte) data.length;
		data[2] = (byte) command;
		System.arraycopy(payload, 0, data, 3, payload.length);
		int sum = 0;
		for (int i = 0; i < data.length - 1; i++) {
			sum += data[i] & 0xFF;
		}
		// The cast keeps the low byte of the sum. For example, the read frame AA 04 30 sums to
		// 222, so its checksum byte is 0xDE.
		data[data.length - 1] = (byte) sum;
		return data;
	}

}
