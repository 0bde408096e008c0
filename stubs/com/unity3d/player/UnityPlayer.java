// A plain stand-in for Unity's player, which is not rebuilt here: the Unity app brings the real one.
// It holds the current Activity and logs each message sent to Unity, so a run or a test can read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
    }
}
