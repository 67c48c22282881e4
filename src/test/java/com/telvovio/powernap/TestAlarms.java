/*
 * Finds, in Robolectric's scheduled alarms, the first one whose PendingIntent targets the given
 * receiver class, or returns null. fire() triggers that alarm, then idles the main looper so the
 * broadcast reaches the receiver before the test goes on.
 */
package com.telvovio.powernap;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

//Finds the scheduled alarm that broadcasts to a receiver, or null
final class TestAlarms {

	static ScheduledAlarm find(Context context, Class<?> receiver) {
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
				return alarm;
			}
		}
		return null;
	}

	static void fire(Context context, Class<?> receiver) {
		shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).fireAlarm(find(context, receiver));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
