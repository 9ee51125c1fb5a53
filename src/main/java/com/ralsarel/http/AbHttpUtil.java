/*
 * Runs GET requests on a cached thread pool and delivers each outcome to the listener on the main
 * thread. The order is onStart, then onSuccess or onFailure, then onFinish. getInstance hands out
 * one shared instance, so all callers share the pool and the main-thread handler.
 */
package com.ralsarel.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** 在后台线程执行 GET 请求，回调在主线程 */
public class AbHttpUtil {

	private static final int TIMEOUT = 15000;

	private static AbHttpUtil instance;

	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private AbHttpUtil() {
	}

	/**
	 * The context argument is not used; synchronized stops two threads from creating separate
	 * instances.
	 */
	public static synchronized AbHttpUtil getInstance(Context context) {
		if (instance == null) {
			instance = new AbHttpUtil();
		}
		return instance;
	}

	public void get(final String url, final AbStringHttpResponseListener listener) {
		// On the main thread onStart runs synchronously, so a progress dialog is up before the
		// request starts; from other threads it is posted.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			listener.onStart();
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onStart();
				}
			});
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				int code = 0;
				String content = "";
				Throwable error = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					conn.setRequestMethod("GET");
					code = conn.getResponseCode();
					InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
					content = readString(in);
					// A non-2xx status still keeps the body read above and passes it to onFailure
					// with that code.
					if (code < 200 || code >= 300) {
						error = new IOException("请求失败(" + code + ")");
					}
				} catch (Exception e) {
					// Code stays 0 when the exception came before a response was read, and the
					// body becomes the error message.
					error = new IOException("网络连接失败，请检查网络", e);
					content = error.getMessage();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				final int statusCode = code;
				final String body = content;
				final Throwable failure = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (failure == null) {
								listener.onSuccess(statusCode, body);
							} else {
								listener.onFailure(statusCode, body, failure);
							}
						} finally {
							listener.onFinish();
						}
					}
				});
			}
		});
	}

	/** 以 UTF-8 读完输入流，流为 null 时返回空串 */
	static String readString(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
