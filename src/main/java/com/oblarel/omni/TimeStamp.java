package com.oblarel.omni;

import android.content.Context;

public class TimeStamp {
	public static final String STAMP_APP_START = "stamp_app_start";

	/**
	 * Records the app's start time (ms) in the shared "Omni" preferences.
	 */
	public static void initAllStamp(Context context) {
		GlobalVariants.getSharedPreference(context).edit()
				.putLong(STAMP_APP_START, System.currentTimeMillis()).apply();
	}
}
