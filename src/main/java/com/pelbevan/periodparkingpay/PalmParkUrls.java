/*
 * Builds each endpoint URL by appending a fixed path segment to the shared HOST base, with one
 * getter per list, create-order and withdrawal call for each channel.
 */
package com.pelbevan.periodparkingpay;

/**
 * 支付服务器地址
 */
class PalmParkUrls {

	/**
	 * Ends with a slash because every getter appends a bare segment.
	 */
	static final String HOST = "http://pay.parking.example/palmpark/";

	static String getAliGetPaylistUrl() {
		return HOST + "alipaylist";
	}

	static String getAliCreateOrderUrl() {
		return HOST + "alicreateorder";
	}

	static String getAliTixianUrl() {
		return HOST + "alitixian";
	}

	static String getWXGetPaylistUrl() {
		return HOST + "wxpaylist";
	}

	static String getWXCreateOrderUrl() {
		return HOST + "wxcreateorder";
	}

	static String getWXTixianUrl() {
		return HOST + "wxtixian";
	}

}
