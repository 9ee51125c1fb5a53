package com.ralsarel.parser;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralsarel.model.AppData;

public class AppDataParser {

	/**
	 * 解析服务器返回的数据；不会返回 null，result 与 message 也不会为 null。
	 * 没有 data 时为空数组；内容不是 JSON 时 result 为 "-1"。
	 */
	public static AppData parseData(String content) {
		AppData ad = new AppData();
		try {
			JSONObject o = new JSONObject(content);
			// A missing result counts as failure "-1". Any parse exception, such as a body that is
			// not a JSON object, falls to the catch below.
			ad.result = o.optString("result", "-1");
			ad.message = o.optString("message", "");
			JSONArray data = o.optJSONArray("data");
			ad.data = data != null ? data : new JSONArray();
		} catch (Exception e) {
			ad.result = "-1";
			ad.message = "数据解析错误";
			ad.data = new JSONArray();
		}
		return ad;
	}
}
