/*
 * Application subclass that sets up app-wide values at startup: onCreate calls init, which first
 * sets up TimeStamp, then stores the build code and version name from the package and the device
 * type from manifest metadata in static fields.
 */
package com.oblarel.omni;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class GlobalVariants extends Application {

	private final String TAG = GlobalVariants.class.getSimpleName();

	public static int appBuildCode;
	public static String appVersionName;
	public static String deviceType;
	/**
	 * An instance field rather than a static one, so it must be read through the application
	 * object.
	 */
	public boolean use12Format = false;
	
	public static SharedPreferences getSharedPreference(Context context) {
		return context.getSharedPreferences("Omni", Context.MODE_PRIVATE);
	}
	
	/**
	 * Runs init, which fills appBuildCode, appVersionName and deviceType.
	 */
	public void onCreate() {
		super.onCreate();
		init();
	}
	
	public void init() {
		Log.d(TAG, "GlobalVariants.onCreat()");
		TimeStamp.initAllStamp(this.getApplicationContext());
		try{
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),0);
			appBuildCode = pi.versionCode;
			appVersionName = pi.versionName;
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Falls back to bh_z2 when the metadata key is absent.
			deviceType = appInfo.metaData.getString("com.bithealth.wristband.devicetype", "bh_z2");
			
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package lookup fails, fixed defaults are used and deviceType stays unset.
			appBuildCode = 1;
			appVersionName = "1.0.1";
		}
		
	}
	
	public void updateTimeFormat(boolean is12) {
		use12Format = is12;
	}

	public void destroy() {
		System.gc();
	}

}
