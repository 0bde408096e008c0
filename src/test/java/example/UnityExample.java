/*
 * Runs the three plug-ins one after another on a single Robolectric activity, with every input
 * read from a system property. First it sets up the device: tags, Android id and, optionally, a
 * Play services answer. It then waits for the advertising-id lookup, checks and requests
 * permissions, and answers the dialog from the granted list. Next it opens app settings and, when
 * given a file, copies it into Movies. Last it sends a battery broadcast and reads the temperature
 * back.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.evtetec.dcpi.swrveutils.SwrveUtilsPlugin;
import com.evtetec.forcevision.permissions.Permissions;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import tortevel.unity.sensor.BatteryInfoReceiver;

/**
 * Plays the Unity app's part under Robolectric: loads the three plug-ins, calls each on the input
 * given as system properties, and prints what they answer. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    private static String input(String name, String fallback) {
        String value = System.getProperty(name);
        // An empty property counts as unset; for example, -Dtags= still gives release-keys.
        return value == null || value.isEmpty() ? fallback : value;
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This is set before any plug-in call, so everything reached through
        // UnityPlayer.currentActivity uses this activity.
        UnityPlayer.currentActivity = activity;

        // The device and Play services, as the input describes them.
        ShadowBuild.setTags(input("tags", "release-keys"));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
                input("androidId", "0123456789abcdef"));
        // adId is checked raw, not through input, so an empty adId still sets an answer with an
        // empty id. With no adId at all, the lookup sees IOException.
        if (System.getProperty("adId") != null) {
            AdvertisingIdClient.answer = new AdvertisingIdClient.Info(System.getProperty("adId"),
                    Boolean.parseBoolean(input("lat", "false")));
        }

        SwrveUtilsPlugin.setContext(activity);
        SwrveUtilsPlugin plugin = SwrveUtilsPlugin.instance();
        // Polls up to 100 times at 50 ms, about 5 s in all, and stops at the first non-null
        // result. The values print even if the wait ran out.
        for (int i = 0; i < 100 && SwrveUtilsPlugin.getUtilsInfo() == null; i++) {
            Thread.sleep(50);
        }
        System.out.println("gida: " + plugin.gida());
        System.out.println("isLat: " + plugin.isLat());
        System.out.println("isJailBroken: " + plugin.isJailBroken());

        // Names are split on commas with no trimming, so a space after a comma becomes part of the
        // next name and never matches.
        String[] permissions = input("permissions", "android.permission.CAMERA,android.permission.RECORD_AUDIO").split(",");
        List<String> granted = Arrays.asList(input("granted", "android.permission.CAMERA").split(","));
        System.out.println("CheckPermission: " + Permissions.CheckPermission(permissions));
        Permissions.RequestPermission(permissions);
        shadowOf(Looper.getMainLooper()).idle();
        // The system dialog: the user grants those named in granted and denies the rest.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The answer covers exactly the names the plug-in asked for, in its order, not the input
        // list.
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // A new int array starts at 0, which is PERMISSION_GRANTED, so only denied entries need
        // setting.
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            if (granted.contains(asked[i])) {
                // Granting in the shadow application as well means later permission checks in this
                // run see the grant.
                shadowOf(activity.getApplication()).grantPermissions(asked[i]);
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // This prints every message logged under the UnityPlayer tag, in the order it was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("UnitySendMessage: " + item.msg);
        }

        Permissions.GotoApplicationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        System.out.println("GotoApplicationSettings: " + settings.getAction() + " " + settings.getDataString());

        String file = input("file", null);
        if (file != null) {
            // The copy keeps the source file's own name unless name is given.
            String name = input("name", new File(file).getName());
            Permissions.CopyFile(file, name);
            File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
            System.out.println("CopyFile: " + copy + " (" + copy.length() + " bytes)");
        }

        // The host registers the receiver at run time; Unity reads the temperature through JNI.
        BatteryInfoReceiver battery = new BatteryInfoReceiver();
        activity.registerReceiver(battery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_TEMPERATURE is in tenths of a degree, as the receiver's test shows, so the default
        // 250 reads back as 25.0.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE,
                Integer.parseInt(input("temperature", "250"))));
        // Idling the main looper delivers the broadcast before the value is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The same-package test calls getTemperature directly; from this package it is reached by
        // reflection with setAccessible.
        Method getTemperature = BatteryInfoReceiver.class.getDeclaredMethod("getTemperature");
        getTemperature.setAccessible(true);
        System.out.println("getTemperature: " + getTemperature.invoke(battery));
    }
}
