/*
 * Offers two network helpers. The first is a static, blocking image download that saves to DCIM
 * and decodes the saved file. The second is an instance upload that sends one file as multipart
 * form data on a shared static thread pool and reports through the listener on the main thread.
 * Only upload uses the listener, and the constructor does not keep its context.
 */
package com.ralsarel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.ralsarel.carpark.config.HttpConfig;

/** 头像下载与文件上传 */
public class HttpHelper {

	private static final int TIMEOUT = 15000;
	/**
	 * Static, so uploads from every HttpHelper instance share one pool.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	/** 上传结果回调，在主线程执行；url 为调用 upload 时的 tag */
	public interface onNetListener {
		void onSuccess(String url, String json);

		void onNetFailure(String url, String error);

		void onError(String url, String error);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private onNetListener listener;

	public HttpHelper(Context context) {
	}

	public void setOnNetListener(onNetListener listener) {
		this.listener = listener;
	}

	/**
	 * 下载图片并保存为 <外部存储>/DCIM/<name>.jpg；在调用者的线程里执行（不要在主线程调用）。
	 * 返回保存的图片，失败返回 null。
	 */
	public static Bitmap getBitMap(String url, String name) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Non-2xx responses return null before any file is created or overwritten.
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				return null;
			}
			File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
			dir.mkdirs();
			// An existing file with the same name is overwritten.
			File file = new File(dir, name + ".jpg");
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
				out.close();
			}
			// Decoding returns null if the saved bytes are not an image, and the file stays on
			// disk.
			return BitmapFactory.decodeFile(file.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 以 multipart/form-data（字段 file）上传文件到 HttpConfig.upload，结果回调带上 tag */
	public void upload(final String tag, final String filePath) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					File file = new File(filePath);
					// The boundary is built from the current time, giving each request its own
					// separator.
					String boundary = "----" + System.currentTimeMillis();
					conn = (HttpURLConnection) new URL(HttpConfig.upload).openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					OutputStream out = conn.getOutputStream();
					try {
						// The part header, the raw file bytes and the closing boundary must be
						// written in this order, each line ending in CRLF as multipart form data
						// requires.
						out.write(("--" + boundary + "\r\n"
								+ "Content-Disposition: form-data; name=\"file\"; filename=\""
								+ file.getName() + "\"\r\n"
								+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
						InputStream in = new FileInputStream(file);
						try {
							copy(in, out);
						} finally {
							in.close();
						}
						out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
					} finally {
						out.close();
					}
					// Reading the status after the output stream is closed sends the request and
					// waits for the reply.
					int code = conn.getResponseCode();
					if (code >= 200 && code < 300) {
						final String body = readString(conn.getInputStream());
						post(new Runnable() {
							@Override
							public void run() {
								listener.onSuccess(tag, body);
							}
						});
					} else {
						String body = readString(conn.getErrorStream());
						// The server's error body is preferred; an empty one falls back to a
						// message with the status code.
						final String error = body.length() > 0 ? body : "上传失败(" + code + ")";
						post(new Runnable() {
							@Override
							public void run() {
								listener.onError(tag, error);
							}
						});
					}
				} catch (final IOException e) {
					post(new Runnable() {
						@Override
						public void run() {
							listener.onNetFailure(tag, "网络连接失败：" + e.getMessage());
						}
					});
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	/** 在主线程回调（未设置监听时不回调） */
	private void post(final Runnable r) {
		// Without a listener the outcome is dropped silently. The posted runnable reads the
		// listener field again when it runs on the main thread.
		if (listener != null) {
			handler.post(r);
		}
	}

	/**
	 * Neither stream is closed here; callers close them.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	private static String readString(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			copy(in, out);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
