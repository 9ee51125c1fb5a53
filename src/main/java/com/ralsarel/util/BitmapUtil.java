/*
 * Loads an image file downsampled by powers of two. It then re-encodes it as JPEG at falling
 * quality to approach a size limit and decodes the result back into a Bitmap.
 */
package com.ralsarel.util;

import java.io.ByteArrayOutputStream;
import java.io.File;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

	/** 缩放后的最长边 */
	private static final int MAX_SIDE = 800;

	/**
	 * 读取图片文件：按比例缩小到最长边不超过 800 像素，再降低 JPEG 质量直到小于 kb 千字节。
	 * 文件不存在或无法解码时返回 null。
	 */
	public static Bitmap getimage(String path, int kb) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int side = Math.max(opts.outWidth, opts.outHeight);
		if (side <= 0) {
			return null;
		}
		int sample = 1;
		// Doubles until the longest side fits; for example, 3000 px needs 4, giving 750 px.
		while (side / sample > MAX_SIDE) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		return compressImage(bitmap, kb);
	}

	/** 质量压缩到 kb 千字节以内 */
	private static Bitmap compressImage(Bitmap image, int kb) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Quality drops in steps of 10 and stops at 10, so an image can still exceed kb. Integer
		// division lets sizes just under (kb + 1) KB pass.
		while (baos.size() / 1024 > kb && quality > 10) {
			baos.reset();
			quality -= 10;
			image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		byte[] bytes = baos.toByteArray();
		Bitmap result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return result != null ? result : image;
	}
}
