/*
 * Robolectric tests of the notification with id 0. Its action buttons are pressed by sending their
 * PendingIntents: index 0 is minus, 1 is plus and 2 is dismiss. Each move of the alarm is checked
 * against the scheduled trigger and the notification title. The minute-update receiver should
 * re-post the time left and schedule the next minute, but only while an alarm is set.
 */
package com.telvovio.powernap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);

	private Notification notification() {
		return shadowOf(nm).getNotification(0);
	}

	private void press(int button) throws Exception {
		// Idling the main looper delivers the broadcast to NotificationButtonReceiver before the
		// next check.
		notification().actions[button].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertAlarmAt(long time) {
		long trigger = TestAlarms.find(app, AlarmReceiver.class).getTriggerAtMs();
		assertEquals(time, trigger, 1000);
		// The title is the trigger time in "h:mma" form.
		assertEquals(new SimpleDateFormat("h:mma").format(trigger), notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void plusAndMinusButtonsMoveTheAlarm() throws Exception {
		long alarmTime = System.currentTimeMillis() + 20 * 60000L;
		AlarmHelper.setAlarm(app, alarmTime);
		press(1);
		// Plus moves the alarm 3 minutes later by default.
		assertAlarmAt(alarmTime + 3 * 60000L);
		press(0);
		// Minus moves it 2 minutes earlier from the moved time, a net change of +1 minute.
		assertAlarmAt(alarmTime + 60000L);
	}

	@Test
	public void dismissCancelsAndALateMinuteUpdatePostsNothing() throws Exception {
		AlarmHelper.setAlarm(app, System.currentTimeMillis() + 20 * 60000L);
		press(2);
		assertFalse(AlarmHelper.isAlarmSet(app));
		assertNull(notification());
		assertNull(TestAlarms.find(app, AlarmReceiver.class));

		// A minute update that arrives after dismissal must neither post a notification nor
		// schedule another update.
		app.sendBroadcast(new Intent(app, NotificationMinuteUpdateReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification());
		assertNull(TestAlarms.find(app, NotificationMinuteUpdateReceiver.class));
	}

	@Test
	public void minuteUpdateRepostsTimeLeftAndSchedulesTheNextMinute() {
		long now = System.currentTimeMillis();
		// 8 min 30 s ahead shows as "8m left", because the seconds are dropped.
		AlarmHelper.setAlarm(app, now + 8 * 60000L + 30000L);
		// Removing the notification first proves the update posted it again.
		nm.cancel(0);
		TestAlarms.fire(app, NotificationMinuteUpdateReceiver.class);
		assertEquals("8m left", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		long next = TestAlarms.find(app, NotificationMinuteUpdateReceiver.class).getTriggerAtMs();
		// The next update falls on a whole-minute boundary within the coming minute.
		assertEquals(0, next % 60000);
		assertTrue(next > now && next <= System.currentTimeMillis() + 60000);
	}
}
