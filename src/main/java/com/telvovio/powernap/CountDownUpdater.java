package com.telvovio.powernap;

//This runnable controls the second-by-second countdown when it is running. Every time it runs, 
//The countdown view timeleft is refreshed.
//If the Countdown isn't visible anymore, it stops...
class CountDownUpdater implements Runnable {
	
	final AlarmCountDownView countDownView;

	CountDownUpdater(AlarmCountDownView countDownView) {
		this.countDownView = countDownView;
	}
	
	/**
	 * Any queued tick is removed before re-posting so only one chain runs. The chain stops once 1
	 * ms or less remains or the view is no longer visible.
	 */
	public void run() { 
		Long countdown = AlarmHelper.remainingMillis(countDownView.activity);
		countDownView.timeLeftText.setText(AlarmHelper.formatCountdown(countdown));
		countDownView.refreshAlarmTimes();	
		countDownView.handler.removeCallbacks(countDownView.tickRunnable);
		if((countdown > 1)&&(countDownView.isVisible)) {
			countDownView.handler.postDelayed(countDownView.tickRunnable, 1000);
		} 	
	}
}
