package com.ralsarel.http;

/**
 * AbHttpUtil 请求的回调，全部在主线程执行：
 * onStart → onSuccess（2xx）或 onFailure（网络错误或其它状态码，error 不为 null）→ onFinish
 */
public abstract class AbStringHttpResponseListener {

	/** 请求开始前 */
	public abstract void onStart();

	/** 请求成功，content 为返回内容 */
	public abstract void onSuccess(int statusCode, String content);

	/** 请求失败，statusCode 为 0 表示网络错误 */
	public abstract void onFailure(int statusCode, String content, Throwable error);

	/** 完成后调用，失败，成功 */
	public abstract void onFinish();
}
