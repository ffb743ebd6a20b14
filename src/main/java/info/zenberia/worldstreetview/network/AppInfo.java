/*
 * Static helpers that ask the package manager and activity manager about apps: whether a package
 * is installed, whether an app is running, and this app's label and version name. The three named
 * checks all go through isInstalled with a fixed package name. isAppRunning asks MyApplication's
 * activity tracker about this app and the running-process list about any other package.
 */
package info.zenberia.worldstreetview.network;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import info.zenberia.worldstreetview.MyApplication;

/**
 * Facts about this app and the other apps on the device.
 */
public class AppInfo {

	public static boolean isWechatInstalled(Context context) {
		return isInstalled(context, "com.tencent.mm");
	}

	public static boolean isWeiboInstalled(Context context) {
		return isInstalled(context, "com.sina.weibo");
	}

	public static boolean isQQInstalled(Context context) {
		return isInstalled(context, "com.tencent.mobileqq");
	}

	public static boolean isInstalled(Context context, String packageName) {
		// getPackageInfo throws NameNotFoundException for an unknown package; that is turned into
		// false rather than passed on.
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * This app runs while one of its activities is alive; another app while its process is.
	 */
	public static boolean isAppRunning(Context context, String packageName) {
		if (context.getPackageName().equals(packageName)) {
			return MyApplication.activityTracker != null && MyApplication.activityTracker.hasActivities();
		}
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
			if (process.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty string, not null, when this app's own package info cannot be found.
			return "";
		}
	}
}
