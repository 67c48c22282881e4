package com.telvovio.powernap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Fired by the alarm that AlarmHelper.scheduleAlarm sets: rings and opens the countdown to stop or snooze
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmHelper.ringAlarm(context);
		Intent countDownIntent = new Intent(context, AlarmCountDownView.class);
		countDownIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(countDownIntent);
	}
}
