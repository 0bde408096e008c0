/*
 * Tests the plug-in's advertising-id lookup under Robolectric. Each case sets the Android id and
 * what AdvertisingIdClient answers, reruns the lookup from a cleared state, then reads gida() and
 * isLat(). A last case checks isJailBroken() against the build tags.
 */
package com.evtetec.dcpi.swrveutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SwrveUtilsPluginTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@After
	public void forgetPlayServices() {
		// With answer null, getAdvertisingIdInfo throws IOException, as on a device without Play
		// services, so the next test starts from that state.
		AdvertisingIdClient.answer = null;
	}

	/** Starts the lookup afresh, as a newly installed plug-in does, and waits for it to store its result. */
	private SwrveUtilsPlugin lookUp() throws Exception {
		// This clears the preferences, the singleton and the private static utilsInfo field read
		// by reflection. Without it, a second lookUp in the same test would be checked against the
		// first result.
		activity.getSharedPreferences("SwrveUtilsInfo", 0).edit().clear().commit();
		SwrveUtilsPlugin.instance = null;
		Field cached = SwrveUtilsPlugin.class.getDeclaredField("utilsInfo");
		cached.setAccessible(true);
		cached.set(null, null);
		SwrveUtilsPlugin.setContext(activity);
		SwrveUtilsPlugin plugin = SwrveUtilsPlugin.instance();
		// The wait is at most 5 s. If no result is available by then, the assert below fails the
		// test.
		plugin.gidaThread.join(5000);
		assertNotNull(SwrveUtilsPlugin.getUtilsInfo());
		return plugin;
	}

	@Test
	public void withoutPlayServicesTheAndroidIdIsUsed() throws Exception {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		SwrveUtilsPlugin plugin = lookUp();
		// The ad lookup throws here, so gida() is the Android id set above and isLat() is -1.
		assertEquals("a1b2c3d4", plugin.gida());
		assertEquals(SwrveUtilsInfo.isLatException, plugin.isLat());
	}

	@Test
	public void playServicesIdAndLimitAdTrackingState() throws Exception {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		AdvertisingIdClient.answer = new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", true);
		SwrveUtilsPlugin plugin = lookUp();
		assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", plugin.gida());
		assertEquals(SwrveUtilsInfo.isLatEnabled, plugin.isLat());

		// This second lookUp starts from cleared state again, so the new answer with tracking not
		// limited gives 0.
		AdvertisingIdClient.answer = new AdvertisingIdClient.Info("6f1d0000-0000-4000-8000-000000000001", false);
		plugin = lookUp();
		assertEquals("6f1d0000-0000-4000-8000-000000000001", plugin.gida());
		assertEquals(SwrveUtilsInfo.isLatDisabled, plugin.isLat());
	}

	@Test
	public void playServicesWithoutAnIdGivesTheDefaultNotTheAndroidId() throws Exception {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		AdvertisingIdClient.answer = new AdvertisingIdClient.Info(null, false);
		assertEquals(SwrveUtilsInfo.defaultGida, lookUp().gida());
	}

	@Test
	public void jailBrokenOnlyOnTestKeys() throws Exception {
		SwrveUtilsPlugin plugin = lookUp();
		// Tags are changed after the lookup and still take effect: release-keys gives 0, and a
		// list containing test-keys gives 1.
		ShadowBuild.setTags("release-keys");
		assertEquals(0, plugin.isJailBroken());
		ShadowBuild.setTags("dev-keys,test-keys");
		assertEquals(1, plugin.isJailBroken());
	}
}
