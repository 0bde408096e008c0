/*
 * Stores the plug-in lookup's three values under the keys GIDA, ANID and ISLAT in one private
 * preferences file. Each setter writes one key with its own synchronous commit. getUtilsInfo reads
 * all three back as one map, and only once ISLAT is present.
 */
package com.evtetec.dcpi.swrveutils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the advertising-id lookup's result in the app's SharedPreferences.
 */
public class SwrveUtilsInfo {
	public final static String GIDA = "GIDA";
	public final static String ISLAT = "ISLAT";
	public final static String ANID = "ANID";

	/**
	 * These are the ISLAT codes that setIsLat stores and that the tests compare isLat() against.
	 */
	public final static int isLatEnabled = 1;
	public final static int isLatDisabled = 0;
	public final static int isLatException = -1;

	public final static String defaultGida = "00000000-0000-0000-0000-000000000000";

	private final static String PREFS = "SwrveUtilsInfo";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void setGida(Context context, String gida) {
		// commit() writes before returning. Because every setter commits on its own, a reader
		// between two calls can see some keys set and others not yet set.
		prefs(context).edit().putString(GIDA, gida).commit();
	}

	public static void setAnID(Context context, String anId) {
		prefs(context).edit().putString(ANID, anId).commit();
	}

	public static void setIsLat(Context context, int isLat) {
		prefs(context).edit().putInt(ISLAT, isLat).commit();
	}

	/**
	 * Null until the lookup has stored ISLAT, which it stores last and in every case.
	 */
	public static Map<String, Object> getUtilsInfo(Context context) {
		SharedPreferences p = prefs(context);
		if (!p.contains(ISLAT)) {
			return null;
		}
		Map<String, Object> info = new HashMap<String, Object>();
		// GIDA and ANID come back null if no setter wrote them.
		info.put(GIDA, p.getString(GIDA, null));
		// The fallback -1 is never used here, because the contains check above has already proved
		// ISLAT is stored.
		info.put(ISLAT, p.getInt(ISLAT, isLatException));
		info.put(ANID, p.getString(ANID, null));
		return info;
	}
}
