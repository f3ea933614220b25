/*
 * Reads and writes files under the external storage root. Paths are built by string concatenation
 * onto SDPATH, so callers pass paths relative to that root without a leading slash.
 */
package com.fm1039.taxi.passenger.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 描述:SD卡文件操作
 */
public class FileUtils {

	/**
	 * SD卡根目录, 以"/"结尾, 后面直接接相对路径
	 */
	private String SDPATH;

	public FileUtils() {
		// Concatenating the File adds its path string, and the trailing "/" lets relative paths be
		// appended directly.
		SDPATH = Environment.getExternalStorageDirectory() + "/";
	}

	public String getSDPATH() {
		return SDPATH;
	}

	/**
	 * 判断SD卡上的文件是否存在
	 * 
	 * @param fileName 相对SD卡根目录的路径, 例如 "passenger/icon/icon0.png"
	 */
	public boolean isFileExist(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.exists();
	}

	/**
	 * 把输入流写入SD卡上的文件
	 * 
	 * @param path 相对SD卡根目录的目录, 以"/"结尾, 不存在时创建
	 * @param fileName 文件名
	 * @param input 要写入的数据, 由调用者关闭
	 * @return 写好的文件; 写入失败(包括input为null)时删除写了一半的文件并返回null
	 */
	public File write2SDFromInput(String path, String fileName, InputStream input) {
		File dir = new File(SDPATH + path);
		// The mkdirs result is not checked. If the directory cannot be made, the FileOutputStream
		// below throws, and that leads to the delete-and-null branch.
		dir.mkdirs();
		File file = new File(dir, fileName);
		OutputStream output = null;
		try {
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
		} catch (Exception e) {
			// Any failure, including an IOException mid-copy or a null input, lands here. A partly
			// written file is removed so that isFileExist does not report it.
			e.printStackTrace();
			file.delete();
			file = null;
		} finally {
			// The stream is closed on both the success and the failure path; a close error is only
			// printed and does not change the returned value.
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	/**
	 * 删除文件或目录, 目录连同其中所有文件和子目录一起删除
	 * 
	 * @param dir
	 */
	public static void deleteDir(File dir) {
		File[] files = dir.listFiles();
		// 不是目录时listFiles返回null
		if (files != null) {
			for (File file : files) {
				// Children go first because File.delete removes only empty directories. For a
				// directory a holding a file b, b is deleted, then a.
				deleteDir(file);
			}
		}
		dir.delete();
	}
}
