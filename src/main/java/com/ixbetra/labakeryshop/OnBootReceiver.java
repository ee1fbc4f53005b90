package com.ixbetra.labakeryshop;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

/**
 * After a reboot this registers the repeating new-post check again, since alarms do not survive a
 * restart.
 */
public class OnBootReceiver extends BroadcastReceiver {
	private static final String TAG = "ON_BOOT_RECEIVER";
    public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "EVENTO DE REINICIO " + intent.getAction());
		SharedPreferences prefs = context.getSharedPreferences("LaBakeryShop",Context.MODE_PRIVATE);
		// Notifications are on by default when the user has never changed the checkbox.
		boolean notificaciones = prefs.getBoolean("notificaciones", true);
		if(notificaciones) {
			//Activamos las notificaciones una vez reiniciado el dispositivo
			Calendar updateTime = Calendar.getInstance();
			// The first run is 6 hours from now, then every 6 hours.
			updateTime.add(Calendar.HOUR,6);
			Intent mIntent = new Intent(context, AlarmReceiver.class);
			// Request code 0, as in Principal4, so this is the same alarm that the checkbox cancels.
			PendingIntent pendIntent = PendingIntent.getBroadcast(context, 0,
			 mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarms = (AlarmManager) context
			 .getSystemService(Context.ALARM_SERVICE);
			alarms.cancel(pendIntent);
			alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP,
			 updateTime.getTimeInMillis(),
			 AlarmManager.INTERVAL_HOUR*6, pendIntent); 
		}
	}
}
