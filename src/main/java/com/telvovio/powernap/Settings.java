/*
 * Holds app-wide options in public static fields that other classes read and assign directly, so
 * values reflect the last loadPreferences call or any later assignment. Numeric options are stored
 * as strings and parsed; a missing key yields the default string, and an unparseable value falls
 * back to the same default in its catch.
 */
package com.telvovio.powernap;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Application-wide settings, loaded from the default shared preferences.
 */
public class Settings {
	
	/**
	 * Initialisers match the defaults used in loadPreferences, so an empty preferences file yields
	 * these same values.
	 */
	public static Integer napLengthMinutes = 20;
	public static Integer snoozeMinutes = 5;
	public static Integer snoozePlusMinutes = 3;
	public static Integer snoozeMinusMinutes = 2;
	public static Boolean notificationBarEnabled = true;
	public static Boolean vibrateEnabled = true;
	public static Boolean soundEnabled = true;
	public static Boolean countDownLoadOnSet = true;
	public static Boolean defaultPhoneSound = false;
	public static Boolean dndEnabled = false;

	public static void loadPreferences (Context mcontext) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mcontext);
		
		try {
			// For example, a stored "25" gives 25, while "abc" throws in parseInt and gives 20.
			napLengthMinutes = Integer.parseInt(prefs.getString("setview_default_nap_length_preference", "20"));
		} catch(Exception e) {
			napLengthMinutes = 20;
		}
		
		try {
			snoozeMinutes = Integer.parseInt(prefs.getString("cd_snooze_default_preference", "5"));
		} catch(Exception e) {
			snoozeMinutes = 5;
		}
		
		try {
			snoozePlusMinutes = Integer.parseInt(prefs.getString("nb_snoozeplus_default_preference", "3"));
		} catch(Exception e) {
			snoozePlusMinutes = 3;
		}
		
		try {
			snoozeMinusMinutes = Integer.parseInt(prefs.getString("nb_snoozeminus_default_preference", "2"));
		} catch(Exception e) {
			snoozeMinusMinutes = 2;
		}
		
		notificationBarEnabled = prefs.getBoolean("notification_bar_preference", true);
		vibrateEnabled = prefs.getBoolean("vibrate_preference", true);
		soundEnabled = prefs.getBoolean("sound_boolean_preference", true);
		countDownLoadOnSet = prefs.getBoolean("countdown_load_on_set_preference", true);	
		defaultPhoneSound = prefs.getBoolean("default_phone_sound", false);	
		dndEnabled = prefs.getBoolean("dnd_preference", false);

	}
	
	
}
