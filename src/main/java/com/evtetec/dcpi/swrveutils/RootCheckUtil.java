package com.evtetec.dcpi.swrveutils;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted: a test-keys build, or an su binary in a usual place.
 */
public class RootCheckUtil {
	private final static String[] SU_PATHS = { "/system/app/Superuser.apk", "/sbin/su",
			"/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
			"/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su" };

	public boolean isDeviceRooted() {
		String tags = Build.TAGS;
		if (tags != null && tags.contains("test-keys")) {
			return true;
		}
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
