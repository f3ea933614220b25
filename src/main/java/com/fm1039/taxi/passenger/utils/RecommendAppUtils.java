/*
 * Static helpers over PackageManager: list installed package names, read one package's
 * versionCode, and start a package's launcher activity. None of them keeps state.
 */
package com.fm1039.taxi.passenger.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述:推荐应用的安装状态与启动
 */
public class RecommendAppUtils {

	/**
	 * 本机已安装的所有应用的包名
	 * 
	 * @param context
	 */
	public static List<String> getAllInstalledpackageNames(Context context) {
		List<String> packageNames = new ArrayList<String>();
		// Flag 0 asks for no extra package details; only packageName is read.
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		for (PackageInfo info : packages) {
			packageNames.add(info.packageName);
		}
		return packageNames;
	}

	/**
	 * 已安装应用的versionCode, 与服务器的subver比较判断能否更新
	 * 
	 * @param context
	 * @param packageName
	 * @return 未安装时为0
	 */
	public static int getVersionCodeFromPackageName(Context context, String packageName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 打开已安装的应用(它的启动页面)
	 * 
	 * @param packageName
	 * @param context
	 */
	public static void startAppByPackageName(String packageName, Context context) {
		// 没有启动页面的应用返回null, 这时不打开
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			context.startActivity(intent);
		}
	}
}
