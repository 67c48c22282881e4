/*
 * Robolectric tests of the countdown screen and the ringing path. One test checks the countdown
 * ticks and that Stop before the alarm time cancels the alarm. ring() fires the receiver and
 * checks sound, vibration, full volume and no notification. Other tests cover Stop silencing a
 * ringing alarm, Snooze scheduling another ring, and a stored sound that fails to prepare falling
 * back to the ringtone. Setup makes the shadow player act like a real one, gives it playable media
 * and lowers the alarm volume.
 */
package com.telvovio.powernap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmCountDownViewTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Lets the tests see the alarm stream raised to max while ringing and put back afterwards.
	 */
	private final AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);

	@Before
	public void soundAndVolume() {
		// As a real MediaPlayer: a call in the wrong state puts it in its error state
		shadowOf(AlarmSoundPlayer.getPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// MediaInfo(1000, 0) is a 1000 ms clip with no preparation delay, so the shadow player can
		// play this URI.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("default ringtone")), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// 2 is below max, so both the raise while ringing and the restore after Stop can be seen.
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
	}

	@Test
	public void countdownTicksAndStopCancels() {
		// 630000 ms is 10 min 30 s ahead, so the countdown text starts with "10m ".
		long alarmTime = System.currentTimeMillis() + 630000L;
		AlarmHelper.setAlarm(app, alarmTime);
		AlarmCountDownView view = Robolectric.buildActivity(AlarmCountDownView.class).setup().get();
		assertEquals(new SimpleDateFormat("h:mma").format(alarmTime), view.alarmTimeText.getText().toString());
		assertTrue(view.timeLeftText.getText().toString().startsWith("10m "));
		// Clearing the text and then idling one second proves the tick wrote it again.
		view.timeLeftText.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(view.timeLeftText.getText().toString().startsWith("10m "));
		assertEquals(View.GONE, view.snoozeButton.getVisibility());

		view.findViewById(R.id.stopButton).performClick();
		assertFalse(AlarmHelper.isAlarmSet(app));
		assertNull(TestAlarms.find(app, AlarmReceiver.class));
		assertTrue(view.isFinishing());
	}

	/**
	 * Sets the alarm for now and fires AlarmReceiver. It checks the ring and opens the countdown
	 * from the intent the receiver started. Snooze must be visible because the alarm time has
	 * passed.
	 */
	private AlarmCountDownView ring() {
		AlarmHelper.setAlarm(app, System.currentTimeMillis());
		TestAlarms.fire(app, AlarmReceiver.class);
		assertTrue(AlarmSoundPlayer.getPlayer().isPlaying());
		assertTrue(AlarmHelper.handler.hasCallbacks(AlarmHelper.vibrationChecker));
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
		// No notification with id 0 is shown while ringing.
		assertNull(shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(0));
		Intent opened = shadowOf(app).getNextStartedActivity();
		AlarmCountDownView view = Robolectric.buildActivity(AlarmCountDownView.class, opened).setup().get();
		assertEquals(View.VISIBLE, view.snoozeButton.getVisibility());
		return view;
	}

	@Test
	public void alarmRingsAndStopSilencesIt() {
		ring().findViewById(R.id.stopButton).performClick();
		// Stop puts the volume back to the value from setup.
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		// Two seconds let queued handler work run before vibration and playback are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(AlarmHelper.handler.hasCallbacks(AlarmHelper.vibrationChecker));
		assertFalse(AlarmSoundPlayer.getPlayer().isPlaying());
		assertFalse(AlarmHelper.isAlarmSet(app));
	}

	@Test
	public void snoozeRingsAgainLater() {
		AlarmCountDownView view = ring();
		long now = System.currentTimeMillis();
		view.snoozeButton.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(AlarmSoundPlayer.getPlayer().isPlaying());
		// The 5 minutes is the snooze default; the tolerance allows 1000 ms between now and the
		// click.
		assertEquals(now + 5 * 60000L, TestAlarms.find(app, AlarmReceiver.class).getTriggerAtMs(), 1000);
		// Ringing a second time shows the shared player still works after snooze.
		ring();
	}

	@Test
	public void storedSoundThatFailsToPrepareFallsBackToTheRingtone() throws Exception {
		// Only the first prepare fails, so the second attempt, with the ringtone, succeeds.
		MediaPlayer failsFirstPrepare = new MediaPlayer() {
			private boolean failed;
			@Override
			public void prepare() throws IOException {
				if (!failed) {
					failed = true;
					throw new IOException("unplayable sound");
				}
				super.prepare();
			}
		};
		shadowOf(failsFirstPrepare).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		// The ringtone URI needs its own media info or the fallback could not play either.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The private static player field is replaced by reflection so ring() uses the failing
		// player.
		Field player = AlarmSoundPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		player.set(null, failsFirstPrepare);
		ring();
		// The player's last data source is the default ringtone, which proves the fallback
		// happened.
		assertEquals(DataSource.toDataSource(app, ringtone), shadowOf(failsFirstPrepare).getDataSource());
	}
}
