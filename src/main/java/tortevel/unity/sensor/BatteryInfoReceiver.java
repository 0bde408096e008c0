package tortevel.unity.sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryInfoReceiver extends BroadcastReceiver {
	int temp=0;
	float getTemperature()
	{
		// Converts tenths of a degree to Celsius, e.g. 254 gives 25.4; it reads 0 until the first
		// broadcast.
		return (float) (temp*0.1);
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// battery temperature is reported in tenths of a degree Celsius
		temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);	

	}

}
