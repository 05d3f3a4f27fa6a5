package com.elvevo.mm2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class PowerManagement extends BroadcastReceiver {

    public static boolean battery_is_low = false;
    public static boolean charger_connected =false;

    PowerManagement(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Register the receiver to receive power connected/disconnected
        // intentions, as well as battery state changes.
        context.registerReceiver(this, filter);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Power connected and disconnected carry no battery extras; the battery change sent with
        // them does.
        if (!intent.hasExtra(BatteryManager.EXTRA_LEVEL))
            return;
        int state = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1); // Battery status (charging, discharging..)
        charger_connected = (state == BatteryManager.BATTERY_STATUS_CHARGING || state == BatteryManager.BATTERY_STATUS_FULL);
                                                                        // We from here on and until further notice, we're
                                                                        // going to use the "battery is low" flag to indicate that we're not going to
                                                                        // use the location services because official charger is not connected
                                                                        // and battery maybe low.
        if(charger_connected)                                           // also we're using it such that false means that all is okay, ie. being charged.
            battery_is_low = false;
        else {                                                          // if battery is below 1/6 of full capacity,
            battery_is_low = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)*6 < intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        if(battery_is_low)
            Background.StopBackgroundService();
        else if(CLocationStuff.recordInBackground())
            Background.StartBackgroundService("");
    }
}
