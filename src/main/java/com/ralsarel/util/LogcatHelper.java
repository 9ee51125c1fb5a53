/*
 * Appends timestamped text lines to one log file per day under the app's files directory. It works
 * through a lazily created singleton whose writes are serialized by synchronized methods.
 */
package com.ralsarel.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;

/** 把日志逐行追加到 <应用目录>/log/yyyy-MM-dd.log */
public class LogcatHelper {

	private static LogcatHelper instance;

	private final File dir;

	private LogcatHelper(Context context) {
		// getExternalFilesDir returns null when shared storage is unavailable, so internal storage
		// is the fallback.
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		dir = new File(base, "log");
	}

	public static synchronized LogcatHelper getInstance(Context context) {
		if (instance == null) {
			// Keeping the application context means the singleton does not retain an activity.
			instance = new LogcatHelper(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized void writelog(String line) {
		// One Date serves both the line's time and the file name, so a line written around
		// midnight lands in the file that matches its own timestamp.
		Date now = new Date();
		String text = new SimpleDateFormat("HH:mm:ss.SSS").format(now) + " " + line;
		if (!text.endsWith("\n")) {
			text += "\n";
		}
		// The directory is recreated on every write if it was deleted; any write failure is
		// printed below and that line is dropped.
		dir.mkdirs();
		File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd").format(now) + ".log");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file, true);
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
