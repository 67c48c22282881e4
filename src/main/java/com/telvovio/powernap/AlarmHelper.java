/*
 * Schedules, shows, rings and cancels one nap alarm through static state. scheduleAlarm registers
 * an AlarmReceiver broadcast (request code 0), commits the alarm time to default shared
 * preferences, posts notification 0 and queues a NotificationMinuteUpdateReceiver broadcast
 * (request code 10) for the next minute boundary. cancelAlarm undoes each of these and overwrites
 * the stored time with the current time. ringAlarm saves the alarm stream volume, prepares the
 * shared AlarmSoundPlayer at full volume, removes the notification and its update, then starts
 * vibration and sound. VibrationChecker polls the silenced and dismissed flags to end ringing, and
 * stopAlarm relies on audioManager and streamVolume set by ringAlarm.
 */
package com.telvovio.powernap;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telvovio.powernap.dnd.DndHelper;

import java.text.SimpleDateFormat;

public class AlarmHelper {

	/**
	 * Set by ringAlarm; stopAlarm uses it to restore the volume, so stopAlarm expects ringAlarm to
	 * have run earlier in the process.
	 */
	static AudioManager audioManager;
	/**
	 * Set by stopAlarm to end the vibration loop; cleared by scheduleAlarm and by VibrationChecker
	 * once it acts on it.
	 */
	static Boolean silenced = false;
	/**
	 * Alarm stream volume captured just before ringAlarm raises it to the maximum; stopAlarm
	 * writes it back.
	 */
	static int streamVolume;
	static Vibrator vibrator;
	/**
	 * Built during class initialisation with the no-argument constructor, so it binds to the
	 * looper of whichever thread first touches AlarmHelper, and vibration ticks run on that
	 * thread.
	 */
	static Handler handler = new Handler();
	/**
	 * One shared instance, so removeCallbacks can find and drop the queued tick.
	 */
	static Runnable vibrationChecker = new VibrationChecker();
	/**
	 * Set by markDismissed and cleared by ringAlarm and VibrationChecker; only the vibration loop
	 * reads it.
	 */
	static Boolean dismissed = false;
	
	public AlarmHelper() {
		
	}
	
	//Check whether an alarm is currently set
	public static Boolean isAlarmSet(Context thecontext) {
		// FLAG_NO_CREATE looks up without creating, and Intent matching ignores extras, so the
		// alarm posted by scheduleAlarm with its AlarmTime extra is found; null means none is
		// pending or cancelAlarm cancelled it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(thecontext, 0, new Intent(thecontext, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE);
		if(pendingIntent == null) {
			return false;
		} else {
			return true;
		}
	}
	
	//format into String from minutes
	public static String formatMinutes(Integer mins) {
		// Under an hour only the bare minute count is returned: 45 gives "45", while 75 gives "1h
		// 15".
		Integer minutes = mins % 60;
		Integer hours = mins / 60;
		if(hours < 1) {
			return Integer.toString(minutes);
		} else {
			return ((hours + "h " + minutes));
		}
	}
	
	//format into String from millis
	public static String formatCountdown(Long millis) {
		// Seconds are truncated by integer division, so 3,725,999 ms gives cdS 3725 and "1h 2m
		// 5s", and 125,000 ms gives "2m 5s"; negative input yields negative parts, such as "0m
		// -5s" for -5000.
		Long countdown = millis/1000;
		Integer cdS = Math.round(millis/1000);
		Integer seconds = (cdS%60);
		Integer minutes = (cdS/60);
		Integer cdM = ((cdS/60)%60);
		Integer hours = Math.round(countdown/3600);
		if(hours < 1) {
			return ((minutes + "m " + seconds + "s"));
		} else {
			return hours + "h " + (cdM%60) + "m " + (cdS%60) + "s";	
		}
		
		
	}
	
	public static void showNotification(Context mcontext, Long alarmtime) {
	
		// Posts only while the alarm broadcast is still pending, so a call after cancelAlarm
		// cannot bring the notification back.
		if(!AlarmHelper.isAlarmSet(mcontext)) {
			Log.e("Notification", "Notification was going to be re-created, but we stopped it!");
		} else {
		
			String snoozePlusText = "";
			String snoozeMinusText = "";
					
			//Open up the apps countdown when notification bar is clicked
			Intent countdownIntent = new Intent(mcontext, AlarmCountDownView.class);
			PendingIntent pIntent = PendingIntent.getActivity(mcontext, 0, countdownIntent, 0);
			
			//Notification button click handlers
			Intent cancelIntent = new Intent(mcontext, NotificationButtonReceiver.class);
			cancelIntent.putExtra("action", "cancel");
			// The three button intents differ only in their action extra, which PendingIntent
			// matching ignores, so the distinct request codes 1 to 3 keep them from collapsing
			// into one PendingIntent.
			PendingIntent cancelPIntent = PendingIntent.getBroadcast(mcontext, 1, cancelIntent, 0);
			
			Intent snoozePlusIntent = new Intent(mcontext, NotificationButtonReceiver.class);
			snoozePlusIntent.putExtra("action", "snoozeplus");
			PendingIntent snoozePlusPIntent = PendingIntent.getBroadcast(mcontext, 2, snoozePlusIntent, 0);
			
			Intent snoozeMinusIntent = new Intent(mcontext, NotificationButtonReceiver.class);
			snoozeMinusIntent.putExtra("action", "snoozeminus");
			PendingIntent snoozeMinusPIntent = PendingIntent.getBroadcast(mcontext, 3, snoozeMinusIntent, 0);
				
			SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma");
			String alarmTimeString = timeFormat.format(alarmtime);
			// Remaining time comes from the stored preference, not from alarmtime; the two agree
			// when called from scheduleAlarm because it commits first.
			Long millisLeft = remainingMillis(mcontext);
			String nbBigMsg = formatRemaining(millisLeft);
			
			// From API 24 the button labels gain a sign, e.g. "+3 Min"; earlier versions show "3
			// Min".
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				snoozePlusText = "+";
				snoozeMinusText = "-";
			}
				
			Notification notif;
			
			//Create notification
			if(Settings.notificationBarEnabled == true) {
				notif = new NotificationCompat.Builder(mcontext)
						.setContentTitle(alarmTimeString).setContentText(nbBigMsg)
						.setSmallIcon(R.drawable.ic_stat_pn_notification)
						.setContentIntent(pIntent)
						.setCategory(NotificationCompat.CATEGORY_ALARM)
						.setColor(mcontext.getResources().getColor(R.color.defaultBG))
						.setOngoing(true)
						.setPriority(NotificationCompat.PRIORITY_MAX)
						.addAction(R.drawable.minus_notification_icon, (snoozeMinusText + Settings.snoozeMinusMinutes + " Min"), snoozeMinusPIntent)
						.addAction(R.drawable.plus_notification_icon, (snoozePlusText + Settings.snoozePlusMinutes + " Min"), snoozePlusPIntent)
						.addAction(R.drawable.dismiss_notification_icon, "Dismiss", cancelPIntent).build();
				
				NotificationManager notificationManager = (NotificationManager) mcontext.getSystemService(Context.NOTIFICATION_SERVICE);
			
				notif.priority = Notification.PRIORITY_MAX;
			
				// ID 0 replaces any earlier alarm notification and is the ID that cancelAlarm and
				// ringAlarm remove.
				notificationManager.notify(0, notif); 
			} else {
				notif = new NotificationCompat.Builder(mcontext)
						.setContentTitle(alarmTimeString).setContentText(nbBigMsg)
						.setSmallIcon(R.drawable.ic_stat_pn_notification)
						.setContentIntent(pIntent)
						.setCategory(NotificationCompat.CATEGORY_ALARM)
						.setColor(mcontext.getResources().getColor(R.color.defaultBG))
						.addAction(R.drawable.minus_notification_icon, (snoozeMinusText + Settings.snoozeMinusMinutes + " Min"), snoozeMinusPIntent)
						.addAction(R.drawable.plus_notification_icon, (snoozePlusText + Settings.snoozePlusMinutes + " Min"), snoozePlusPIntent)
						.addAction(R.drawable.dismiss_notification_icon, "Dismiss", cancelPIntent).build();
				
				NotificationManager notificationManager = (NotificationManager) mcontext.getSystemService(Context.NOTIFICATION_SERVICE);
			
				notif.priority = Notification.PRIORITY_MAX;
			
				notificationManager.notify(0, notif); 
			}
		}
		
	}
	
	public static void scheduleAlarm(Context mcontext, Long time, boolean snooze) {
		
		//Let the do not disturb helper react to a new (non-snooze) alarm
		if( (Settings.dndEnabled) && (!snooze) && (DndHelper.getInstance().hasAccess(mcontext)) ) {
			DndHelper.getInstance().onAlarmScheduled(mcontext);
		}
		
		// Clears a silence left by an earlier stopAlarm, so the next VibrationChecker tick does
		// not end the new alarm's ringing at once.
		silenced = false;
		
		Intent alarmIntent = new Intent(mcontext, AlarmReceiver.class);
		// The same component and request code 0 with FLAG_UPDATE_CURRENT reuse one PendingIntent
		// and replace its extras, so rescheduling moves the existing alarm instead of adding a
		// second.
		alarmIntent.putExtra("AlarmTime", time);   
		//Create pending intent that contains the AlarmReciever intent, it starts when point in time (time) is reached
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mcontext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		//Set alarm, either using AlarmClockInfo (API 23+) or default
		AlarmManager alarmManager = (AlarmManager)mcontext.getSystemService(Context.ALARM_SERVICE);
		// setAlarmClock fires exactly and shows the alarm to the system, with the same broadcast
		// serving as the show intent; the pre-23 set() may be delivered late from API 19 on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, pendingIntent), pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
		}
		
		//Store alarm time to a shared preference
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mcontext.getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		// commit() writes synchronously, so remainingMillis inside showNotification below already
		// sees the new time.
		editor.putLong("storedalarmtimelong", time);
		editor.commit();
		
		//Post a notification that alarm is set
		showNotification(mcontext, time);
		
		//Schedule a notification update at the start of the next minute
		scheduleNotificationUpdate(mcontext);
		
   }
	
	static void scheduleNotificationUpdate(Context mcontext) {
		Long currentTime = System.currentTimeMillis();
		// Rounds down to the current minute so the update fires on the next boundary: at 125,500
		// ms this gives 120,000 and a trigger at 180,000. RTC does not wake the device, and
		// request code 10 with FLAG_UPDATE_CURRENT keeps a single pending update.
		Long alarmTimeRounded = (currentTime/60000) * 60 * 1000L;
		Intent notificationMinuteUpdateIntent = new Intent(mcontext, NotificationMinuteUpdateReceiver.class);
		PendingIntent notificationMinuteUpdatePendingIntent = PendingIntent.getBroadcast(mcontext, 10, notificationMinuteUpdateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
		AlarmManager nalarmManager = (AlarmManager)mcontext.getSystemService(Context.ALARM_SERVICE);
		nalarmManager.set(AlarmManager.RTC, alarmTimeRounded+(60*1000), notificationMinuteUpdatePendingIntent);
	}
	
	
	//Stop the alarm sound and restore the alarm stream volume
	public static void stopAlarm(Context mcontext, boolean isNotif) {
		// Makes a running VibrationChecker stop the player and its own loop on its next tick.
		silenced = true;
		cancelAlarm(mcontext, isNotif);
		if( AlarmSoundPlayer.getPlayer() != null) {
			AlarmSoundPlayer.getPlayer().stop();
			AlarmSoundPlayer.getPlayer().reset();
		}
		// Restores the volume saved by ringAlarm.
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, streamVolume, AudioManager.FLAG_PLAY_SOUND);	  
	}
	
	//format into String from millis
	public static String formatRemaining(Long millis) {	
		// Seconds are dropped, not rounded: 3,725,000 ms gives "1h 2m left", 125,000 gives "2m
		// left" and 90,000 gives "1m left"; exactly 60,000, less, zero or negative gives "<1 m
		// left".
		Long countdown = millis/1000;
		Integer cdS = Math.round(millis/1000);
		Integer seconds = (cdS%60);
		Integer minutes = (cdS/60);
		Integer cdM = ((cdS/60)%60);
		Integer hours = Math.round(countdown/3600);
		String remainingTxt = "";
		
		if(hours > 0) {
			remainingTxt = hours + "h " + (cdM%60) + "m left";
			Log.e("With hours :",String.valueOf((minutes)));
		} else {
			if(countdown > 60) {
				remainingTxt = (minutes) + "m left";
				Log.e("With minutes :",String.valueOf((cdS)));
			} else {
				remainingTxt = "<1 m left";
				Log.e("less than minutes :",String.valueOf((cdS)));
			}
		}
		return remainingTxt;
	}
	
	public static void markDismissed(Context mcontext) {
		// Only sets the flag that VibrationChecker reads, so dismissal stops sound and vibration
		// on its next tick and has no effect while that loop is not running, as when vibration is
		// off.
		dismissed = true;
	}

	public static void setAlarm(Context mcontext, Long time) {
		scheduleAlarm(mcontext, time, false);
	}

	public static void cancelAlarm(Context mcontext, boolean isNotif) {
		
		// Storing the current time makes remainingMillis run from zero into negatives after a
		// cancel instead of counting toward the old alarm.
		Long alarmtime = System.currentTimeMillis();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mcontext.getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("storedalarmtimelong", alarmtime);
		editor.commit();
		
		NotificationManager notificationManager = (NotificationManager) mcontext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
		
		//Cancel the scheduled notification bar update
		Intent notificationMinuteUpdateIntent = new Intent(mcontext, NotificationMinuteUpdateReceiver.class);
	    // Each item is looked up without creation, then both its AlarmManager entry and the
	    // PendingIntent itself are cancelled, so later FLAG_NO_CREATE lookups, including
	    // isAlarmSet, return null.
	    PendingIntent notificationMinuteUpdateAlarmIntent = PendingIntent.getBroadcast(mcontext, 10, notificationMinuteUpdateIntent, PendingIntent.FLAG_NO_CREATE);
		AlarmManager nalarmManager = (AlarmManager)mcontext.getSystemService(Context.ALARM_SERVICE);
	    if (notificationMinuteUpdateAlarmIntent != null) {
		    nalarmManager.cancel(notificationMinuteUpdateAlarmIntent);
			notificationMinuteUpdateAlarmIntent.cancel();
		}
	      
		PendingIntent intent = PendingIntent.getBroadcast(mcontext, 0, new Intent(mcontext, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE);
		if(intent != null) {
        	AlarmManager alarmManager = (AlarmManager)mcontext.getSystemService(Context.ALARM_SERVICE);
        	alarmManager.cancel(intent);
        	intent.cancel();	
		} else {
			// With no alarm pending, the set-up screen is opened instead.
			Intent setIntent = new Intent(mcontext, AlarmSetView.class);
			mcontext.startActivity(setIntent);
		}
		
		//The do not disturb helper is only told about the cancellation when isNotif is false
		if((Settings.dndEnabled)&&(!isNotif)) {
			DndHelper.getInstance().onAlarmCancelled(mcontext);
		}
	}

	public static void ringAlarm(Context mcontext) {
		
		//LOAD SETTINGS SO USER CHANGES CAN TAKE IMMEDIATE EFFECT
		Settings.loadPreferences(mcontext);
		
		audioManager = (AudioManager) mcontext.getSystemService(Context.AUDIO_SERVICE);
		// Captured before the volume is raised so stopAlarm can restore it.
		streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		
		try {
			SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(mcontext);
			// Any exception in this block, from setDataSource or prepare, moves to the catch,
			// which retries with the system default ringtone.
			Uri myUri = Uri.parse(sP.getString("default_phone_sound_two", "default ringtone"));
			dismissed = false;		
			// VibrationChecker's stop() after stopAlarm's reset() leaves the player in its error
			// state, where setDataSource throws: reset() makes it idle again.
			AlarmSoundPlayer.getPlayer().reset();
			AlarmSoundPlayer.getPlayer().setDataSource(mcontext, myUri);
			AlarmSoundPlayer.getPlayer().setLooping(true);
			AlarmSoundPlayer.getPlayer().setAudioStreamType(AudioManager.STREAM_ALARM);
			AlarmSoundPlayer.getPlayer().setScreenOnWhilePlaying(true);
			AlarmSoundPlayer.getPlayer().prepare();
			// Volume is maxed only after a successful prepare; if the fallback also fails, its
			// catch swallows the error and the volume stays unchanged.
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_PLAY_SOUND);
			
			Log.e("powernap", "alarm ring try clause");
			
		} catch (Exception e) {
			Log.e("powernap", "alarm ring catch clause:" + e.getMessage());
			try {
				dismissed = false;	
				// A failed prepare() leaves the player in its error state: reset() makes it idle again.
				AlarmSoundPlayer.getPlayer().reset();
				Uri nuri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				AlarmSoundPlayer.getPlayer().setDataSource(mcontext, nuri);
				AlarmSoundPlayer.getPlayer().setLooping(true);
				AlarmSoundPlayer.getPlayer().setAudioStreamType(AudioManager.STREAM_ALARM);
				AlarmSoundPlayer.getPlayer().setScreenOnWhilePlaying(true);
				AlarmSoundPlayer.getPlayer().prepare();
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_PLAY_SOUND);
			} catch (Exception e2) {
			}
		}
		
		// Ringing ends the countdown, so the minute update broadcast is cancelled here and
		// notification 0 removed below.
		PendingIntent notificationMinuteUpdateAlarmIntent = PendingIntent.getBroadcast(mcontext, 10, new Intent(mcontext, NotificationMinuteUpdateReceiver.class), PendingIntent.FLAG_NO_CREATE);
		if(notificationMinuteUpdateAlarmIntent != null) {
			((AlarmManager)mcontext.getSystemService(Context.ALARM_SERVICE)).cancel(notificationMinuteUpdateAlarmIntent);
			notificationMinuteUpdateAlarmIntent.cancel();
		} else {
			Log.e("pending intent still"," so keep the nb up");
		}
		
		NotificationManager notificationManager = 
                (NotificationManager) mcontext.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.cancel(0);
		
		Log.e("powernap", "NB cancelled");
		
		// Vibration and sound start independently; with both off, ringAlarm only removes the
		// notification.
		if (Settings.vibrateEnabled) {
			startVibration(mcontext);
		}	
		
		if (Settings.soundEnabled) {
			startSound();
		}
	}
	
	
	public static void silenceAlarm(Context mContext) {
		stopAlarm(mContext, false);
	}
	
	public static void cancelAlarmDefault(Context mcontext) {
		cancelAlarm(mcontext, false);
	}
	
	public static Long remainingMillis(Context mcontext){
		// Positive before the alarm and negative after, e.g. stored 1,000,000 and now 940,000
		// gives 60,000; with nothing stored, the default 0 makes it a large negative number.
		return (storedAlarmTime(mcontext) - System.currentTimeMillis());
	}
	
	//The alarm time that scheduleAlarm stored, or the time of the last cancel
	static Long storedAlarmTime(Context mcontext) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mcontext.getApplicationContext());
		return settings.getLong("storedalarmtimelong", 0);
	}
	
	private static void startSound() {
		AlarmSoundPlayer.getPlayer().start();
	}
	
	private static void startVibration(Context mContext) {
		vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// First tick after 200 ms; VibrationChecker then reposts itself until silenced or
		// dismissed is set.
		handler.postDelayed(vibrationChecker, 200);
	}

}
