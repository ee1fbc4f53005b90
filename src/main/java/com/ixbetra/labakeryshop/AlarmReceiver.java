/*
 * Turns each alarm broadcast into one run of AsyncService, started with the context the broadcast
 * brings, so the check runs off the receiver's own call.
 */
package com.ixbetra.labakeryshop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the repeating alarm that Principal4 and OnBootReceiver schedule: runs the new-post
 * check with the context it receives.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		new AsyncService().execute(context);
	}
}
