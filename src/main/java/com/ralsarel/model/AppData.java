/*
 * Holds one parsed server reply; callers test result before reading data.
 */
package com.ralsarel.model;

import org.json.JSONArray;

/** 服务器返回的通用结构 {"result":"0","message":"…","data":[…]} */
public class AppData {
	/** "0" 成功，其它为失败 */
	public String result;
	/** 提示信息 */
	public String message;
	public JSONArray data;
}
