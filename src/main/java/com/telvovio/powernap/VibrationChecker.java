/*
 * Self-rescheduling loop on AlarmHelper.handler: each tick vibrates 100 ms, then either stops the
 * player and clears both flags when silenced or dismissed is set, or reposts itself after 120 to
 * 1000 ms.
 */
package com.telvovio.powernap;

import android.util.Log;

final class VibrationChecker implements Runnable {
	
	public void run() {
		AlarmHelper.vibrator.vibrate(100);
		AlarmHelper.handler.removeCallbacks(AlarmHelper.vibrationChecker);
		
		if( (AlarmHelper.silenced)||(AlarmHelper.dismissed) ) {
			AlarmHelper.silenced = false;	
			AlarmHelper.dismissed = false;
					
			AlarmSoundPlayer.getPlayer().stop();
			
			Log.e("powernap", "check vibrate dismissal thread else");
			AlarmHelper.handler.removeCallbacks(AlarmHelper.vibrationChecker);
			
		} else {
			AlarmHelper.handler.postDelayed(AlarmHelper.vibrationChecker, (long) Math.max(120, (Math.random()*1000)));
		}
		
	}
	
}
