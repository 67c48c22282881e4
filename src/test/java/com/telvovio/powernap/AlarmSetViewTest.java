/*
 * Robolectric tests of the launcher screen. They cover seeking and Set, which schedule the nap and
 * open the countdown. They also check the formatting rules and that values edited in SettingsView
 * reach Settings, with a non-numeric nap length falling back to 20. The last two cover the DND
 * toggle with and without policy access, including the filter during a nap and after Stop.
 */
package com.telvovio.powernap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmSetViewTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private AlarmSetView launch() {
		// Starting from the launch intent also checks that AlarmSetView is the launcher activity.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(AlarmSetView.class, launcher).setup().get();
	}

	@Test
	public void seekAndSetScheduleTheNap() {
		AlarmSetView view = launch();
		// 20 is the default nap length.
		assertEquals("20", view.napLengthText.getText().toString());
		SeekBar seekBar = view.findViewById(R.id.napSeekBar);
		seekBar.setProgress(0);
		// Bar position 0 still shows 1, so a nap is never zero minutes.
		assertEquals("1", view.napLengthText.getText().toString());
		seekBar.setProgress(35);
		assertEquals("35", view.napLengthText.getText().toString());

		long now = System.currentTimeMillis();
		view.findViewById(R.id.setButton).performClick();
		assertEquals(now + 35 * 60000L, TestAlarms.find(app, AlarmReceiver.class).getTriggerAtMs(), 1000);
		assertTrue(AlarmHelper.isAlarmSet(app));
		// The countdown opens because opening on Set is the default.
		assertEquals(AlarmCountDownView.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void formatRules() {
		assertEquals("45", AlarmHelper.formatMinutes(45));
		// 125 minutes is 2 hours and 5 minutes.
		assertEquals("2h 5", AlarmHelper.formatMinutes(125));
		assertEquals("1m 5s", AlarmHelper.formatCountdown(65000L));
		// 3723000 ms is 1 h 2 min 3 s.
		assertEquals("1h 2m 3s", AlarmHelper.formatCountdown(3723000L));
		// The remaining-time form drops the seconds.
		assertEquals("1h 2m left", AlarmHelper.formatRemaining(3723000L));
		assertEquals("5m left", AlarmHelper.formatRemaining(300000L));
		// 30000 ms is under a minute, so it shows "<1 m left".
		assertEquals("<1 m left", AlarmHelper.formatRemaining(30000L));
	}

	@Test
	public void settingsScreenChangesWhatTheAppLoads() {
		AlarmSetView view = launch();
		view.findViewById(R.id.settingsButton).performClick();
		Intent opened = shadowOf(view).getNextStartedActivity();
		SettingsView settings = Robolectric.buildActivity(SettingsView.class, opened).setup().get();
		// These keys must match both the preference XML and what loadPreferences reads.
		EditTextPreference napLength = (EditTextPreference) settings.findPreference("setview_default_nap_length_preference");
		napLength.setText("45");
		((EditTextPreference) settings.findPreference("cd_snooze_default_preference")).setText("7");

		Settings.loadPreferences(app);
		assertEquals(7, (int) Settings.snoozeMinutes);
		// A fresh launch reads the saved 45.
		assertEquals("45", launch().napLengthText.getText().toString());

		// A non-numeric entry makes loadPreferences fall back to the default 20.
		napLength.setText("abc");
		Settings.loadPreferences(app);
		assertEquals(20, (int) Settings.napLengthMinutes);
	}

	@Test
	public void dndToggleWithoutAccessAsksForIt() {
		AlarmSetView view = launch();
		view.dndButton.performClick();
		// Without access, the toggle opens the access settings instead of turning DND on.
		assertEquals(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(view).getNextStartedActivity().getAction());
		assertFalse(Settings.dndEnabled);
	}

	@Test
	public void dndOnForTheNapAndOffAtItsEnd() {
		NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
		// Grants access in the shadow so the toggle and the filters take effect.
		shadowOf(nm).setNotificationPolicyAccessGranted(true);
		AlarmSetView view = launch();
		view.dndButton.performClick();
		Settings.loadPreferences(app);
		assertTrue(Settings.dndEnabled);

		view.findViewById(R.id.setButton).performClick();
		assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.getCurrentInterruptionFilter());
		// Built without an intent; the alarm is still ahead, so Stop cancels rather than silences.
		AlarmCountDownView countDown = Robolectric.buildActivity(AlarmCountDownView.class).setup().get();
		countDown.findViewById(R.id.stopButton).performClick();
		assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
	}
}
