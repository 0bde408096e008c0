/*
 * Registers the receiver for battery broadcasts and sends one with EXTRA_TEMPERATURE 347. It then
 * checks that getTemperature reports 34.7, which is the tenths value divided by ten.
 */
package tortevel.unity.sensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryInfoReceiverTest {
    @Test
    public void reportsTheBroadcastTemperatureInCelsius() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BatteryInfoReceiver receiver = new BatteryInfoReceiver();
        activity.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 347));
        // Delivery is queued on the main looper; idling it runs the receiver before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        // The 0.0001 tolerance absorbs float rounding in 347 / 10.
        assertEquals(34.7f, receiver.getTemperature(), 0.0001f);
    }
}
