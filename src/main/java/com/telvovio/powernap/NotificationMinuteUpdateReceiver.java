package com.telvovio.powernap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Re-posts the notification each minute so its time left stays current
public class NotificationMinuteUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Settings.loadPreferences(context);
		AlarmHelper.showNotification(context, AlarmHelper.storedAlarmTime(context));
		if (AlarmHelper.isAlarmSet(context)) {
			AlarmHelper.scheduleNotificationUpdate(context);
		}
	}
}
