/*
 * Keeps a process-wide stack of activities that callers register with addActivity, so any screen
 * can be found or finished later. The singleton holds no state of its own; the stack is static and
 * is created on the first addActivity, so the other methods need at least one addActivity call
 * first.
 */
package com.fm1039.taxi.passenger.utils;

import android.app.Activity;

import java.util.Iterator;
import java.util.Stack;

/**
 * activity管理
 * 
 */

public class ActivityManager {

	private static Stack<Activity> activityStack;// 存放活动页面的资源
	private static ActivityManager appInstance;

	private ActivityManager() {

	}

	public static ActivityManager getInstance() {
		if (appInstance == null) {
			appInstance = new ActivityManager();
		}
		return appInstance;
	}

	/**
	 * 添加一个Activity
	 * 
	 * @param activity
	 */
	public void addActivity(Activity activity) {
		if (activityStack == null) {
			activityStack = new Stack<Activity>();
		}
		activityStack.add(activity);
	}

	/**
	 * 获取最新的Activity
	 */
	public Activity getCurrentActivity() {
		// lastElement throws NoSuchElementException when the stack is empty.
		Activity activity = activityStack.lastElement();
		return activity;
	}

	/**
	 * 结束最新的Activity
	 */
	public void finishActivity() {
		// Finishes the top activity without removing it from the stack.
		Activity activity = activityStack.lastElement();
		activity.finish();
	}

	/**
	 * 结束activity
	 * 
	 * @param activity
	 */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			activity.finish();
		}
	}

	/**
	 * 判断页面里是否有页面
	 */
	public boolean hasActivity(String activityName) {
		boolean isExists = false;
		Iterator<Activity> it = activityStack.iterator();
		while (it.hasNext()) {
			Activity activity = it.next();
			if (activity.getComponentName().getShortClassName().equals(activityName)) {
				isExists = true;
				break;
			}
		}
		return isExists;
	}

	/**
	 * 关闭指定的Activity
	 * 
	 * @param cls
	 */
	public void finishActivity(Class<?> cls) {
		Iterator<Activity> it = activityStack.iterator();
		while (it.hasNext()) {
			Activity activity = it.next();
			// Exact class match, so subclasses are skipped; matching entries are finished but stay
			// in the stack.
			if (activity.getClass().equals(cls)) {
				activity.finish();
			}
		}
	}

	/**
	 * 结束所有Activity
	 */
	public void finishAllActivity() {
		// Removes from the top, so the newest activity finishes first; null entries are dropped
		// without a finish call.
		while (activityStack.size() > 0) {
			Activity activity = activityStack.get(activityStack.size() - 1);
			activityStack.remove(activityStack.size() - 1);
			if (activity != null) {
				activity.finish();
			}
		}
		activityStack.clear();
	}

}
