/*
 * Tests the Permissions plug-in under Robolectric, with UnityPlayer.currentActivity set to a fresh
 * activity. What the plug-in sends to Unity is read from the UnityPlayer log tag, where each
 * message is logged as object.method(message). A request is answered by replaying a
 * permission-dialog result on the activity's pending request. Other cases check CheckPermission,
 * the settings intent, and CopyFile's copy into the public Movies directory.
 */
package com.evtetec.forcevision.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    private Activity activity;

    @Before
    public void startUnity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The static is overwritten before each test, so no test acts on an earlier test's
        // activity.
        UnityPlayer.currentActivity = activity;
    }

    private List<String> sentToUnity() {
        List<String> messages = new ArrayList<String>();
        // Messages come back in the order they were logged; an empty list means nothing was sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Answers the pending permission request as the system dialog does; returns what it asked for. */
    private String[] answer(String[] names, int[] results) {
        // Idling the main looper runs any queued work, so the request has been started before it
        // is read below.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(12124, request.requestCode);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The result goes to the request taken above, with the names and results as the dialog's
        // extras.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        // This returns what the plug-in asked for, taken from its own request intent, not the
        // names passed in.
        return request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    }

    @Test
    public void eachAnswerReachesUnity() {
        String[] asked = { CAMERA, AUDIO };
        Permissions.RequestPermission(asked);
        // Results pair with names by index: CAMERA granted gives |true and AUDIO denied gives
        // |false, one message each, in that order.
        assertArrayEquals(asked, answer(asked, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED }));
        List<String> expected = new ArrayList<String>();
        expected.add("Controller.OnRequestPermissionsResult(" + CAMERA + "|true)");
        expected.add("Controller.OnRequestPermissionsResult(" + AUDIO + "|false)");
        assertEquals(expected, sentToUnity());
    }

    @Test
    public void cancelledRequestSendsNothing() {
        Permissions.RequestPermission(new String[] { CAMERA });
        // Empty name and result arrays stand for a cancelled dialog, so no message may reach
        // Unity.
        answer(new String[0], new int[0]);
        assertTrue(sentToUnity().isEmpty());
    }

    @Test
    public void checkIsTrueOnlyWhenAllAreGranted() {
        // Only CAMERA is granted, so any array containing AUDIO must give false, whatever position
        // AUDIO has.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(Permissions.CheckPermission(new String[] { CAMERA }));
        assertFalse(Permissions.CheckPermission(new String[] { AUDIO, CAMERA }));
        assertFalse(Permissions.CheckPermission(new String[] { CAMERA, AUDIO }));
    }

    @Test
    public void settingsOpenThisAppsDetails() {
        Permissions.GotoApplicationSettings();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
    }

    @Test
    public void copyLandsInMoviesUnderTheNewName() throws Exception {
        File source = File.createTempFile("clip", ".mp4");
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) {
            // The cast wraps every 256 values, so the content varies through the file and a
            // truncated or shifted copy fails the comparison.
            bytes[i] = (byte) i;
        }
        Files.write(source.toPath(), bytes);
        Permissions.CopyFile(source.getPath(), "renamed.mp4");
        // The copy is looked for under the new name, not the source's temp name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "renamed.mp4");
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }
}
