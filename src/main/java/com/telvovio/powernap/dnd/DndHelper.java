/*
 * One shared instance with no state. On scheduling it limits interruptions to alarms, and on
 * cancelling it restores all of them. Both calls go through setFilter, which does nothing without
 * the user's policy access. requestAccess opens the system screen where that access is granted.
 */
package com.telvovio.powernap.dnd;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

//Turns do not disturb on for a nap (alarms still ring) and off at its end; needs API 23 and the user's access
public class DndHelper {

	private static final DndHelper instance = new DndHelper();

	public static DndHelper getInstance() {
		return instance;
	}

	public boolean hasAccess(Context context) {
		// The version check runs first and && skips the second call below API 23, where that call
		// does not exist.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager(context).isNotificationPolicyAccessGranted();
	}

	public void requestAccess(Context context) {
		// The tests show this is what a DND toggle without access starts.
		context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
	}

	public void onAlarmScheduled(Context context) {
		setFilter(context, NotificationManager.INTERRUPTION_FILTER_ALARMS);
	}

	public void onAlarmCancelled(Context context) {
		setFilter(context, NotificationManager.INTERRUPTION_FILTER_ALL);
	}

	private void setFilter(Context context, int filter) {
		// Without access this does nothing and reports nothing.
		if (hasAccess(context)) {
			notificationManager(context).setInterruptionFilter(filter);
		}
	}

	private NotificationManager notificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
