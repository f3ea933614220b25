/*
 * Caches downloaded images on external storage and loads them back as bitmaps. downFile checks the
 * FileUtils storage location first and downloads only when the file is missing, returning the full
 * path or null. getImageFromSdk decodes a stored file and updates its modification time.
 */
package com.fm1039.taxi.passenger.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageUtils {

	// 下载网络文件
	public static String downFile(final String urlStr, String saveImgURL,
			String imgName) {
		InputStream inputStream = null;
		String fileName = null;
		try {
			try {
				FileUtils fileUtils = new FileUtils();
				// The cache check uses only saveImgURL plus imgName, so an existing file is
				// returned without comparing it to urlStr.
				if (fileUtils.isFileExist(saveImgURL + imgName)) {
					fileName = fileUtils.getSDPATH() + saveImgURL + imgName;
					return fileName;
				} else {
					// A failed connection yields a null stream, which is still passed to
					// write2SDFromInput.
					inputStream = getInputStreamFromURL(urlStr);
					File resultFile = fileUtils.write2SDFromInput(saveImgURL,
							imgName, inputStream);
					if (resultFile == null) {
						return null;
					}
					fileName = fileUtils.getSDPATH() + saveImgURL + imgName;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If an exception was caught before fileName was assigned, this returns null.
			return fileName;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static InputStream getInputStreamFromURL(String urlStr) {
		HttpURLConnection urlConn = null;
		InputStream inputStream = null;
		try {
			URL url = new URL(urlStr);
			urlConn = (HttpURLConnection) url.openConnection();
			inputStream = urlConn.getInputStream();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	// 获取SD卡图片
	public static Bitmap getImageFromSdk(String imgPath) {
		Bitmap bitmap = null;
		File imgFile = new File(imgPath);
		if (imgFile.exists()) {
			bitmap = BitmapFactory.decodeFile(imgPath);
			// Updating the modification time on each read marks the file as recently used.
			imgFile.setLastModified(System.currentTimeMillis());
		}
		return bitmap;
	}
}
