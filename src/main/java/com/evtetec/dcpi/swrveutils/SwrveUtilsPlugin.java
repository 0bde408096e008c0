/*
 * Collects the device's advertising identifier and its limit-ad-tracking state, falls back to the
 * Android ID when that identifier can't be read, and exposes them together with a debug-logging
 * flag and a root check. Construction, usually through the lazily created shared instance, stores
 * the static context, loads the cached info map and starts a background Looper thread. That thread
 * calls getAdInfo and packs the result in a Message. Its Handler then writes the identifier or the
 * Android ID, plus the tracking state, through SwrveUtilsInfo and quits the loop. setContext must
 * run before the first instance() call, since the constructor and getUtilsInfo both read the
 * static context.
 */
package com.evtetec.dcpi.swrveutils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SwrveUtilsPlugin {
	/**
	 * Shared object returned by instance(); calling the constructor directly doesn't set it.
	 */
	static SwrveUtilsPlugin instance = null;

	private final static String TAG = "SwrveUtils";
	private static Context _context;

	private boolean debugLogging;
	/**
	 * Static cache of the map from SwrveUtilsInfo.getUtilsInfo, loaded once and then read by every
	 * instance through gida() and isLat().
	 */
	private static Map<String, Object> utilsInfo = null;

	// starts a thread to get the GIDA/isLAT values for later retrieval
	Thread gidaThread = new Thread(new Runnable() {

		@Override
		public void run() {
			// The no-argument Handler below binds to the current thread's Looper, so the Looper
			// must be prepared first or creating the Handler throws.
			Looper.prepare(); // makes it a Looper thread

			Handler  gidaHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					Bundle adValues = msg.getData();
					String idValue = adValues.getString(SwrveUtilsInfo.GIDA);
					int isLatValue = adValues.getInt(SwrveUtilsInfo.ISLAT);
					
					// getAdInfo marks every reflection failure with isLatException and no GIDA
					// entry, so that case stores the Android ID instead of a null identifier.
					if (isLatValue != SwrveUtilsInfo.isLatException)
					{
						SwrveUtilsInfo.setGida(_context, idValue);
					}
					else
					{
						Log.d(TAG, "isLat Exception, no GIDA available, set AN_ID");
						String an_id = Settings.Secure.getString(_context.getContentResolver(),
								Settings.Secure.ANDROID_ID);
						Log.d(TAG, "an_id value is: " + an_id);
						SwrveUtilsInfo.setAnID(_context, an_id);
					}
					// The tracking state is stored in both branches; quitting the Looper
					// afterwards lets Looper.loop() return, so the thread ends after this single
					// message.
					SwrveUtilsInfo.setIsLat(_context, isLatValue);
					
					// now stop this looper thread
					Looper.myLooper().quit();
				}

			};

			Message msg = new Message();
			Bundle b = new Bundle();
			HashMap<String, Object> adInfo = getAdInfo(); // does the
			// AdvertisingIdClient.getAdvertisingIdInfo call

			// now either set both idValue and adnonymous value, or send message
			// with empty/null value
			if (!adInfo.isEmpty()) {

				// getAdInfo puts ISLAT on its success path and in every catch block, so this cast
				// reads a value; GIDA is present only on success.
				b.putInt(SwrveUtilsInfo.ISLAT, (Integer) adInfo.get(SwrveUtilsInfo.ISLAT));
				if (adInfo.containsKey(SwrveUtilsInfo.GIDA)) {
					b.putString(SwrveUtilsInfo.GIDA, (String) adInfo.get(SwrveUtilsInfo.GIDA));
				}

			} else {
				Log.e(TAG, "AdvertisingIdClient is not available");
				b.putInt(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);
			}
                        
			msg.setData(b);
			// The message is queued before the loop starts; Looper.loop() then blocks, dispatches
			// it to handleMessage, and returns once that handler quits.
			gidaHandler.sendMessage(msg);
			
			Looper.loop();
		}
	});

	public SwrveUtilsPlugin(Context c) {
		// Set first because getUtilsInfo and the background thread both read the static context.
		_context = c;
		utilsInfo = getUtilsInfo();
		gidaThread.start();
	}
	
	/**
	 * Reaches AdvertisingIdClient by reflection, so the class needn't be present at build time;
	 * any failure leaves a map holding only ISLAT = isLatException.
	 */
	public HashMap<String, Object> getAdInfo() {
		final HashMap<String, Object> adInfoMap = new HashMap<String, Object>();
		try {
			Class<?> adIdClientClass = Class
					.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			Method getAdvertisingIdInfoMethod = adIdClientClass
					.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
			// The receiver is null because getAdvertisingIdInfo is invoked as a static method.
			Object adInfo = getAdvertisingIdInfoMethod.invoke(null, _context);
			Class<?> adIdClientInfoClass = adInfo.getClass();
			String adInfoId = (String) adIdClientInfoClass.getDeclaredMethod(
					"getId").invoke(adInfo);
			boolean isLatStatus = (boolean) adIdClientInfoClass
					.getDeclaredMethod("isLimitAdTrackingEnabled").invoke(
							adInfo);

			Log.d(TAG, "[GIDA] adInfoId -> " + adInfoId);

			adInfoMap.put(SwrveUtilsInfo.GIDA, adInfoId);
			// Example: limited tracking gives ISLAT = isLatEnabled, otherwise isLatDisabled,
			// stored alongside the id.
			if (isLatStatus) {
				adInfoMap.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatEnabled);

			} else {
				adInfoMap.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatDisabled);

			}

		} catch (ClassNotFoundException e) {
			Log.e(TAG, "[GIDA] ClassNotFoundException. AdvertisingIdClient not available: "
					+ e.getMessage());
			adInfoMap.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);

		} catch (SecurityException e) {
			Log.e(TAG, "[GIDA] SecurityException. AdvertisingIdClient not available: "
					+ e.getMessage());
			adInfoMap.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);

		} catch (NoSuchMethodException e) {
			Log.e(TAG, "[GIDA] NoSuchMethodException. AdvertisingIdClient not available: "
					+ e.getMessage());
			adInfoMap.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);

		} catch (IllegalArgumentException e) {
			Log.e(TAG, "[GIDA] IllegalArgumentException. AdvertisingIdClient not available: "
					+ e.getMessage());
			adInfoMap.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);

		} catch (IllegalAccessException e) {
			Log.e(TAG, "[GIDA] IllegalAccessException. AdvertisingIdClient not available: "
					+ e.getMessage());
			adInfoMap.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);

		} catch (InvocationTargetException e) {
			Log.e(TAG, "[GIDA] InvocationTargetException. AdvertisingIdClient not available: "
					+ e.getMessage());
			adInfoMap.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);

		} catch (Exception e) {
			Log.e(TAG, "[GIDA] AdvertisingIdClient not available: " + e.getMessage());
			adInfoMap.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);
		}
		return adInfoMap;
	}

	public static void setContext(Activity ctx) {
		_context = ctx.getApplicationContext();
	}

	public static void setContext(Context applicationContext) {
		_context = applicationContext;
	}

	/**
	 * Creates the object on first call using whatever context setContext last stored; later calls
	 * return the same object.
	 */
	public static SwrveUtilsPlugin instance() {
		if (instance == null) {
			instance = new SwrveUtilsPlugin(_context);
		}

		return instance;
	}

	public boolean get() {
		return debugLogging;
	}

	public void setDebugLogging(boolean b) {
		debugLogging = b;
	}

	public static Map<String, Object> getUtilsInfo() {
		
		// Loaded only while the cache is null; once it is set, later context changes don't reload
		// it.
		if(utilsInfo == null)
		{
			utilsInfo = SwrveUtilsInfo.getUtilsInfo(_context);
		}
		
		return utilsInfo;
	}

	private void logToConsole(String stuff) {
		if (debugLogging) {
			Log.d(TAG, TAG + ":\n" + stuff);
		}
	}

	/**
	 * Returns the lowercase hex of the AES ciphertext of plain's UTF-8 bytes, or an empty string
	 * if one of the listed exceptions is caught.
	 */
	private String encrypt(String plain) {
		String cipherText = "";
		try {
			// Hash the salt using a one-way hash function
			MessageDigest md = MessageDigest.getInstance("MD5"); 
			md.reset(); 
			// generateSalt supplies 16 bytes, and their 16-byte MD5 digest becomes an AES-128 key.
			md.update(generateSalt());

			// Use the hashed salt as the AES encryption key.
			SecretKeySpec key = new SecretKeySpec(md.digest(), "AES");

			// Create and initialize the AES Cipher with the key and get a
			// byte [] to encrypt
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, key);

			byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8")); 

			// Encode encrypted bytes to hexidecimal
			StringBuilder hex = new StringBuilder();
			for (byte b : encrypted) {
				// A byte formats as unsigned here, so -1 becomes "ff" and 10 becomes "0a"; each
				// byte adds two characters.
				hex.append(String.format("%02x", b));
			}
			cipherText = hex.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, e.getMessage());
		} catch (NoSuchPaddingException e) {
			Log.e(TAG, e.getMessage());
		} catch (InvalidKeyException e) {
			Log.e(TAG, e.getMessage());
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalBlockSizeException e) {
			Log.e(TAG, e.getMessage());
		} catch (BadPaddingException e) {
			Log.e(TAG, e.getMessage());
		}
		return cipherText;
	}

	private byte[] generateSalt() {
		// 16 salt bytes interleaved with junk entries at positions 1, 4, 11 and 19
		int[] salt_ = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0 };

		byte[] finalSalt = new byte[16];

		int j = 0;
		// Walks 20 entries and skips 4, so j ends at exactly 16 and fills finalSalt without
		// overflow.
		for (int k = 0; k < 20; ++k) {
			if (k == 1 || k == 4 || k == 11 || k == 19) {
				continue;
			}
			finalSalt[j++] = (byte) salt_[k];
		}
		return finalSalt;
	}

	/**
	 * Prefers a stored GIDA and falls back to the Android ID only when isLat() reports
	 * isLatException. Otherwise it returns defaultGida, which is also the result when the cache is
	 * null.
	 */
	public String gida() {
		String retValue = SwrveUtilsInfo.defaultGida;
		if (utilsInfo != null) {
			if (utilsInfo.get(SwrveUtilsInfo.GIDA) != null) {
				retValue = (String) utilsInfo.get(SwrveUtilsInfo.GIDA);
			} else if (utilsInfo.get(SwrveUtilsInfo.ANID) != null
					&& isLat() == SwrveUtilsInfo.isLatException) {
				retValue = (String) utilsInfo.get(SwrveUtilsInfo.ANID);
				Log.d(TAG, "[GIDA] using an_id value of: " + retValue);
			}
		}

		Log.d(TAG, "[GIDA] retValue from gida(): " + retValue);
		return retValue;
	}


	/**
	 * Reads ISLAT from the cached map, or returns isLatException when no map was loaded.
	 */
	public int isLat() {
		int retValue = SwrveUtilsInfo.isLatException;
		if (utilsInfo != null) {
			retValue = (Integer) utilsInfo.get(SwrveUtilsInfo.ISLAT);
		}
		return retValue;
	}

	/**
	 * Returns 1 when RootCheckUtil reports a rooted device and 0 otherwise; a new checker runs on
	 * every call.
	 */
	public int isJailBroken() {
		int retValue = 0; // 0 false, 1 true

		RootCheckUtil rootCheck = new RootCheckUtil();
		if (rootCheck.isDeviceRooted()) {
			retValue = 1; // means determined to be rooted/jail broken
		}

		Log.d(TAG, "[isJailBroken] retValue is: " + retValue);
		return retValue;
	}

}
