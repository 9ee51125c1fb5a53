/*
 * Translates between local file paths, file URIs and cached copies of remote images, treating any
 * string that starts with "http" as remote. The list variants rewrite each element in place and
 * return the same list, or null for a null list.
 */
package com.ralsarel.util;

import android.net.Uri;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UriUtil {

	/**
	 * 获取文件uri路径
	 * 
	 * @param filepath
	 *            文件path路径 如果是远程地址，不存到本地，返回原url
	 * 
	 */
	public static String getUriPath(String filepath) {
		// A local path becomes a file URI that is then decoded, so escaped characters such as
		// spaces come back as plain text.
		if (!filepath.startsWith("http")) {
			File file = new File(filepath);
			Uri uri = Uri.fromFile(file);
			filepath = Uri.decode(uri.toString());
		}
		return filepath;
	}

	/**
	 * uri路径转换为文件系统路径
	 * 
	 * @param uri
	 *            uri 文件路径
	 * 
	 */
	public static String getFilePath(String uri) {
		Uri parse = Uri.parse(uri);
		return parse.getPath();
	}

	/**
	 * 将本地图片filepath先转为uri后，返回uri文件列表
	 * 
	 * @param filelist
	 */
	public static List<String> getUriPath(List<String> filelist) {

		if (filelist == null) {
			return null;
		}
		int len = filelist.size();
		for (int j = 0; j < len; j++) {
			String path = filelist.get(j);
			String uri = UriUtil.getUriPath(path);
			filelist.set(j, uri);
		}
		return filelist;
	}

	/**
	 * 将远程图片uri先转为本地缓存图片文件后，返回本地文件列表
	 * 
	 * @param uriList
	 */
	public static ArrayList<String> getFilePath(ArrayList<String> uriList) {

		if (uriList == null) {
			return null;
		}
		int len = uriList.size();
		for (int j = 0; j < len; j++) {
			String path = uriList.get(j);
			// 网络图片
			if (path.startsWith("http")) {
				// A remote entry is swapped for the Universal Image Loader disk-cache file of that
				// URL, whose path string then goes through getFilePath like any local entry.
				path = ImageLoader.getInstance().getDiskCache().get(path).toString();
			}
			String filePath = UriUtil.getFilePath(path);
			uriList.set(j, filePath);
		}
		return uriList;
	}

	/**
	 * 将远程图片uri转为本地缓存图片文件路径，本地路径原样返回
	 * 
	 * @param uri
	 */
	public static String getFileUrl(String uri) {
		// 网络图片
		if (uri.startsWith("http")) 
			return ImageLoader.getInstance().getDiskCache().get(uri).toString();
		return uri;
	}
}
