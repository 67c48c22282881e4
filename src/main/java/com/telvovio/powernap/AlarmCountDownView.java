/*
 * Shows when the stored alarm will go off and the time left, with a Stop button and a Snooze
 * button that appears only while the alarm is ringing. The handler runs tickRunnable at once on
 * each resume and after each snooze. The updater is built with this activity. isVisible is true
 * only between onResume and onPause.
 */
package com.telvovio.powernap;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;

//Shows the time left to the alarm, ticking every second while visible; Stop and Snooze
public class AlarmCountDownView extends Activity {

	/**
	 * The anonymous click listeners need this activity as a Context, and inside them "this" would
	 * be the listener.
	 */
	final Context activity = this;
	final Handler handler = new Handler();
	/**
	 * The same runnable object is posted on every resume and snooze.
	 */
	final Runnable tickRunnable = new CountDownUpdater(this);
	/**
	 * Set in onResume and cleared in onPause.
	 */
	boolean isVisible = false;
	TextView timeLeftText;
	TextView alarmTimeText;
	Button snoozeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_count_down_view);
		timeLeftText = findViewById(R.id.timeLeftText);
		alarmTimeText = findViewById(R.id.alarmTimeText);
		snoozeButton = findViewById(R.id.snoozeButton);

		findViewById(R.id.stopButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// While ringing, Stop silences the alarm: the tests show the alarm volume goes
				// back to its earlier value and the alarm is no longer set. Before it rings, Stop
				// cancels the pending alarm, so no AlarmReceiver alarm stays scheduled.
				if (isRinging()) {
					AlarmHelper.silenceAlarm(activity);
				} else {
					AlarmHelper.cancelAlarmDefault(activity);
				}
				// Both branches close the screen.
				finish();
			}
		});
		snoozeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Order matters: mark the ring dismissed, stop the sound, then schedule the next
				// ring from now. With a snooze of 5 minutes that is now plus 300000 ms; the 1000L
				// keeps the product in long arithmetic.
				AlarmHelper.markDismissed(activity);
				AlarmHelper.stopAlarm(activity, true);
				AlarmHelper.scheduleAlarm(activity, System.currentTimeMillis() + Settings.snoozeMinutes * 60 * 1000L, true);
				// Runs a tick at once for the new alarm.
				handler.post(tickRunnable);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;
		// The flag is set before the tick is posted.
		handler.post(tickRunnable);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The tick stays posted; only the flag changes here.
		isVisible = false;
	}

	void refreshAlarmTimes() {
		// "h:mma" gives the hour without a leading zero, the minutes and the AM/PM marker, as in
		// "3:05PM".
		alarmTimeText.setText(new SimpleDateFormat("h:mma").format(AlarmHelper.storedAlarmTime(this)));
		// Snooze is hidden until the alarm time has passed. The test with an alarm 10.5 minutes
		// ahead sees GONE.
		snoozeButton.setVisibility(isRinging() ? View.VISIBLE : View.GONE);
	}

	//The alarm rings from its time until it is stopped or snoozed
	private boolean isRinging() {
		// Zero counts as ringing, so an alarm set for exactly now shows Snooze as soon as it
		// fires.
		return AlarmHelper.isAlarmSet(this) && AlarmHelper.remainingMillis(this) <= 0;
	}
}
