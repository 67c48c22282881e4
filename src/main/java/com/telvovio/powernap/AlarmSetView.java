/*
 * Shows the nap length, and Set schedules the alarm that many minutes from now. If the matching
 * setting is on, Set also opens the countdown. Preferences are loaded before any field is read.
 * The seek bar and DND listeners get this activity and act through its fields and its update
 * methods. The tests show that moving the bar changes napMinutes and what napLengthText shows. The
 * settings button opens SettingsView.
 */
package com.telvovio.powernap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

//The launcher screen: pick the nap length, set the alarm, toggle do not disturb
public class AlarmSetView extends Activity {

	/**
	 * The minutes the Set button schedules; the tests show moving the seek bar changes it.
	 */
	int napMinutes;
	/**
	 * hours and extraMinutes split the nap length, so 125 becomes 2 and 5.
	 */
	int hours;
	int extraMinutes;
	TextView napLengthText;
	Button dndButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_set_view);
		// Must run before Settings.napLengthMinutes is read below.
		Settings.loadPreferences(this);

		napMinutes = Settings.napLengthMinutes;
		hours = napMinutes / 60;
		extraMinutes = napMinutes % 60;

		napLengthText = findViewById(R.id.napLengthText);
		dndButton = findViewById(R.id.dndButton);
		SeekBar napSeekBar = findViewById(R.id.napSeekBar);
		// Only the minutes past whole hours go on the bar, so a 125-minute nap puts the bar at 5.
		napSeekBar.setProgress(extraMinutes);
		napSeekBar.setOnSeekBarChangeListener(new NapLengthSeekListener(this));
		dndButton.setOnClickListener(new DndToggleListener(this));

		findViewById(R.id.setButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A 35-minute nap triggers at now plus 2100000 ms; the 1000L keeps the arithmetic
				// long.
				AlarmHelper.setAlarm(AlarmSetView.this, System.currentTimeMillis() + napMinutes * 60 * 1000L);
				// With default settings the countdown opens, as the tests expect.
				if (Settings.countDownLoadOnSet) {
					startActivity(new Intent(AlarmSetView.this, AlarmCountDownView.class));
				}
			}
		});
		findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(AlarmSetView.this, SettingsView.class));
			}
		});

		// Both updates need the views found above.
		updateDisplay();
		updateDndButton();
	}

	void updateDisplay() {
		// Below an hour this is the bare number ("45"); from an hour up it adds hours, as in "2h
		// 5" for 125.
		napLengthText.setText(AlarmHelper.formatMinutes(napMinutes));
	}

	//Shows the do not disturb state and stores it, so Settings.loadPreferences reads it back
	void updateDndButton() {
		// Reads Settings.dndEnabled as the toggle listener left it; without DND access the tests
		// see it stay false.
		dndButton.setText(Settings.dndEnabled ? "Do not disturb: on" : "Do not disturb: off");
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("dnd_preference", Settings.dndEnabled).commit();
	}
}
