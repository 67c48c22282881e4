/*
 * Turns seek bar progress into the minute part of AlarmSetView's nap length, keeping whole hours
 * taken from the previous napMinutes, then refreshes the display.
 */
package com.telvovio.powernap;

import android.widget.SeekBar;

class NapLengthSeekListener implements SeekBar.OnSeekBarChangeListener {
	final AlarmSetView alarmSetView;
	NapLengthSeekListener(AlarmSetView alarmSetView) {
		this.alarmSetView = alarmSetView;
	}
	
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if(alarmSetView.napMinutes > 59) {
			alarmSetView.hours = alarmSetView.napMinutes/60;
		}
		
		// Blocks a zero-length nap: with hours 0 and progress 0, progress becomes 1 and napMinutes
		// 1.
		if((alarmSetView.hours < 1)&&(progress<1)) {
			seekBar.setProgress(1);
			progress = 1;
		}
		
		alarmSetView.extraMinutes = progress;
		alarmSetView.napMinutes = (alarmSetView.extraMinutes + (alarmSetView.hours * 60));
		alarmSetView.updateDisplay();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
