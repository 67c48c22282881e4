/*
 * Moves the stored alarm later or earlier, or cancels it, based on the intent's "action" extra;
 * any other value does nothing.
 */
package com.telvovio.powernap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Handles the notification's -N, +N and Dismiss buttons
public class NotificationButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Loaded first because the snooze amounts come from Settings and no activity may have
		// loaded them in this process.
		Settings.loadPreferences(context);
		String action = intent.getStringExtra("action");
		Long alarmTime = AlarmHelper.storedAlarmTime(context);
		if ("snoozeplus".equals(action)) {
			// Moves the stored alarm time, not the current time; with the tests' defaults, +3 then
			// -2 leaves the alarm 1 minute later than set.
			AlarmHelper.scheduleAlarm(context, alarmTime + Settings.snoozePlusMinutes * 60 * 1000L, true);
		} else if ("snoozeminus".equals(action)) {
			AlarmHelper.scheduleAlarm(context, alarmTime - Settings.snoozeMinusMinutes * 60 * 1000L, true);
		} else if ("cancel".equals(action)) {
			AlarmHelper.cancelAlarm(context, true);
		}
	}
}
