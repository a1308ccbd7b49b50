/*
 * Robolectric tests that drive RazorActivity through touches on its switch and razor views, menu
 * clicks, pauses and real waits, then check drawables, the seconds text, saved preferences, played
 * sounds and vibrator patterns. Each test begins with start(), which builds a fresh activity and
 * takes its vibrator shadow, and turnOff() pauses any activity still on after each test. Helpers
 * read private fields by name (soundPool, streamID, interstitial, adListener) through reflection,
 * so renaming those fields breaks the tests. ShadowStreams stands in for SoundPool so a stream's
 * volume and pause state can be read back.
 */
package fi.garteren.simurazor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RazorActivityTest.ShadowStreams.class)
public class RazorActivityTest {
	/** Numbers streams across all pools, as a device does, and keeps each one's volume and pause. */
	@Implements(SoundPool.class)
	public static class ShadowStreams extends ShadowSoundPool {
		/**
		 * Static and pre-incremented, so the first stream is 101 and ids keep climbing across
		 * every pool instance; two players' streams never share an id within one run.
		 */
		private static int lastStreamID = 100;
		/**
		 * Keyed by stream id; only the left channel's volume is kept, the right one is dropped.
		 */
		private final Map<Integer, Float> volumes = new HashMap<>();
		private final Set<Integer> paused = new HashSet<>();

		@Implementation
		protected int _play(int soundID, float left, float right, int priority, int loop, float rate, int playerIId) {
			// The superclass call keeps its record of played resources, which played() reads
			// through wasResourcePlayed.
			super._play(soundID, left, right, priority, loop, rate, playerIId);
			volumes.put(++lastStreamID, left);
			return lastStreamID;
		}

		@Implementation
		protected void _setVolume(int streamID, float left, float right) {
			// A volume change on a stream this pool never returned is ignored rather than creating
			// an entry.
			if (volumes.containsKey(streamID)) volumes.put(streamID, left);
		}

		@Implementation
		protected void pause(int streamID) {
			// A set, not a count: pausing a stream twice and resuming it once leaves it unpaused.
			paused.add(streamID);
		}

		@Implementation
		protected void resume(int streamID) {
			paused.remove(streamID);
		}
	}

	private ActivityController<RazorActivity> controller;
	private RazorActivity activity;
	private ShadowVibrator vibrator;

	private void start() {
		// An earlier activity that is still on is paused first, so its posted work stops before a
		// second one starts.
		if (activity != null) turnOff();
		controller = Robolectric.buildActivity(RazorActivity.class).setup();
		activity = controller.get();
		vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
	}

	@After
	public void turnOff() {
		// Pauses only while the razor runs; an activity left off is not paused again.
		if (activity.on) controller.pause();
	}

	private static SharedPreferences preferences() {
		// Tests seed charge and settings here before start() and read them back afterwards to see
		// what the activity saved.
		return RuntimeEnvironment.getApplication().getSharedPreferences("razorPreferences", Context.MODE_PRIVATE);
	}

	private int image(int viewId) {
		// Compares the resource id the drawable was created from, so assertions use R.drawable ids
		// rather than pixels.
		return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
	}

	private String seconds() {
		return ((TextView) activity.findViewById(R.id.secondsView)).getText().toString();
	}

	private boolean played(String player, int sound) {
		// Two reflective reads: the named player field on the activity, then that player's
		// soundPool.
		SoundPool pool = getField(getField(activity, player), "soundPool");
		return shadowOf(pool).wasResourcePlayed(sound);
	}

	/** The volume at which a player's stream is heard: 0 while it is paused. */
	private float heard(String player) {
		RazorSoundPlayer soundPlayer = getField(activity, player);
		ShadowStreams pool = Shadow.extract(getField(soundPlayer, "soundPool"));
		int stream = getField(soundPlayer, "streamID");
		// A paused stream reports 0 whatever volume it holds; for example onPlayer reads 0 after
		// the chin fade pauses it.
		return pool.paused.contains(stream) ? 0 : pool.volumes.get(stream);
	}

	private void touch(int action, int viewId, float dy, long time) {
		View view = activity.findViewById(viewId);
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// Every event shares one downTime and adds time to it as eventTime, so a sequence sent at
		// once still looks spread over time; coordinates are the view's screen centre plus dy.
		long now = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(now, now + time, action,
				at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f + dy, 0));
	}

	/** A swipe over the switch, up for a negative dy. */
	private void swipe(float dy) {
		// All moves land within 40 ms; swipe(-15) leaves the switch off, swipe(-30) turns it on.
		touch(MotionEvent.ACTION_DOWN, R.id.switchView, 0, 0);
		touch(MotionEvent.ACTION_MOVE, R.id.switchView, dy / 2, 20);
		touch(MotionEvent.ACTION_MOVE, R.id.switchView, dy, 40);
		touch(MotionEvent.ACTION_UP, R.id.switchView, dy, 50);
	}

	/** A drag over the switch through these offsets, held still before the finger lifts: no fling. */
	private void drag(float... dys) {
		touch(MotionEvent.ACTION_DOWN, R.id.switchView, dys[0], 0);
		for (int i = 1; i < dys.length; i++) touch(MotionEvent.ACTION_MOVE, R.id.switchView, dys[i], 20 * i);
		// The extra move at the final offset, 500 ms in, with the lift 10 ms later, holds the
		// finger still before release.
		touch(MotionEvent.ACTION_MOVE, R.id.switchView, dys[dys.length - 1], 500);
		touch(MotionEvent.ACTION_UP, R.id.switchView, dys[dys.length - 1], 510);
	}

	private static void waitMillis(long millis) throws InterruptedException {
		// Sleeps in real time, then runs the main looper's tasks that are due, so callbacks the
		// activity posted get their turn.
		Thread.sleep(millis);
		shadowOf(getMainLooper()).idle();
	}

	private void assertVibrating(long[] pattern, int repeat) {
		assertTrue(vibrator.isVibrating());
		assertArrayEquals(pattern, vibrator.getPattern());
		assertEquals(repeat, vibrator.getRepeat());
	}

	@Test
	public void startShowsTheSavedChargeAndSettings() {
		start();
		// Without saved preferences the charge shows 60 s and a green light.
		assertEquals("60 s", seconds());
		assertEquals(R.drawable.green, image(R.id.batteryLightView));
		assertEquals(R.drawable.off, image(R.id.switchView));
		assertEquals(R.drawable.razor, image(R.id.razorView));

		// At 25 points the light turns red, and with vibration off turning the razor on leaves the
		// vibrator still.
		preferences().edit().putInt("chargePoints", 25).putBoolean("vibrate", false)
				.putBoolean("touch_sensitivity", false).commit();
		start();
		assertEquals("25 s", seconds());
		assertEquals(R.drawable.red, image(R.id.batteryLightView));
		swipe(-30);
		assertTrue(activity.on);
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void swipeUpOverTheSwitchTurnsTheRazorOn() {
		start();
		swipe(-15);
		assertEquals(R.drawable.off, image(R.id.switchView));
		assertFalse(activity.on);

		swipe(-30);
		assertEquals(R.drawable.on, image(R.id.switchView));
		assertEquals(R.drawable.razor_on, image(R.id.razorView));
		assertTrue(played("onPlayer", R.raw.on));
		// Repeat index 0 loops the whole {0, 10} pattern, a steady buzz while on.
		assertVibrating(new long[] {0, 10}, 0);

		// Each further 20 px of one drag measures from its last toggle; a new drag, from its start.
		drag(0, 15, 30);
		assertFalse(activity.on);
		// From 30 up to -30 is 60 px upward, so the razor off after the last drag turns on again.
		drag(30, 15, 0, -30);
		assertTrue(activity.on);
		// Moving 30 px upward while already on leaves it on.
		drag(35, 15, 5);
		assertTrue(activity.on);
		// Down 25 px turns it off, the way back up 25 px turns it on again, so it ends on.
		drag(10, 22, 35, 22, 10);
		assertTrue(activity.on);
	}

	@Test
	public void swipeDownOrPauseTurnsTheRazorOff() throws Exception {
		start();
		swipe(-30);
		swipe(30);
		assertEquals(R.drawable.off, image(R.id.switchView));
		assertEquals(R.drawable.razor, image(R.id.razorView));
		assertTrue(played("offPlayer", R.raw.stop));
		assertFalse(vibrator.isVibrating());
		// After 1.5 s off, the count still reads 60: no countdown while off.
		waitMillis(1500);
		assertEquals("60 s", seconds());

		swipe(-30);
		controller.pause();
		assertFalse(activity.on);
		assertFalse(vibrator.isVibrating());
		// Pausing saves both settings.
		assertTrue(preferences().contains("vibrate"));
		assertTrue(preferences().contains("touch_sensitivity"));
	}

	@Test
	public void pressOnTheRunningRazorFadesIntoTheChinSound() throws Exception {
		start();
		// A press on the razor while off neither starts the chin sound nor vibrates.
		touch(MotionEvent.ACTION_DOWN, R.id.razorView, 0, 0);
		assertFalse(activity.onChin);
		assertFalse(vibrator.isVibrating());

		swipe(-30);
		waitMillis(1000);
		assertEquals(1.0f, heard("onPlayer"), 0);
		touch(MotionEvent.ACTION_DOWN, R.id.razorView, 0, 0);
		// Repeat index 2 loops only the 5 ms pause and 10 ms buzz after the first pulse.
		assertVibrating(new long[] {0, 10, 5, 10}, 2);
		waitMillis(300);
		assertTrue(played("onChinPlayer", R.raw.on_chin));
		waitMillis(300);
		assertEquals(1.0f, heard("onChinPlayer"), 0);
		assertEquals(0.0f, heard("onPlayer"), 0);

		touch(MotionEvent.ACTION_UP, R.id.razorView, 0, 0);
		assertVibrating(new long[] {0, 10}, 0);
		assertTrue(played("fromChinPlayer", R.raw.from_chin));

		shadowOf(activity).clickMenuItem(R.id.interactive_vibration_item);
		touch(MotionEvent.ACTION_DOWN, R.id.razorView, 0, 0);
		// With touch sensitivity off, a press on the running razor keeps the long single-buzz
		// pattern instead of the chin pulses.
		assertVibrating(new long[] {0, 120000000}, 0);

		waitMillis(300);
		touch(MotionEvent.ACTION_UP, R.id.razorView, 0, 0);
		swipe(30);
		// One wait for the reverse fade, one for the fade that it would chain.
		waitMillis(300);
		waitMillis(300);
		assertEquals(0.0f, heard("onPlayer"), 0);
	}

	@Test
	public void runningRazorCountsTheSecondsDown() throws Exception {
		// At 30 points the light is green; one second of running brings 29 and red.
		preferences().edit().putInt("chargePoints", 30).commit();
		start();
		assertEquals(R.drawable.green, image(R.id.batteryLightView));
		swipe(-30);
		waitMillis(1500);
		assertEquals("29 s", seconds());
		assertEquals(29, preferences().getInt("chargePoints", 0));
		assertEquals(R.drawable.red, image(R.id.batteryLightView));

		preferences().edit().putInt("chargePoints", 1).commit();
		start();
		swipe(-30);
		waitMillis(1500);
		// A single point runs out within the wait and the razor shuts itself off.
		assertEquals("0 s", seconds());
		assertFalse(activity.on);
		assertEquals(R.drawable.razor, image(R.id.razorView));

		// With zero charge saved, a swipe up plays the stop sound and the razor image stays off.
		start();
		swipe(-30);
		assertEquals(R.drawable.razor, image(R.id.razorView));
		assertTrue(played("offPlayer", R.raw.stop));
	}

	@Test
	public void rechargeAddsSecondsOnceTheAdAnswers() {
		start();
		ArrayList<View> buttons = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(buttons, "Recharge", View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		// Runs the stub's posted onAdLoaded, which adds 30 seconds and closes the spinner.
		shadowOf(getMainLooper()).idle();
		assertEquals("90 s", seconds());
		assertEquals("Charging successful!", ShadowToast.getTextOfLatestToast());
		assertEquals(90, preferences().getInt("chargePoints", 0));
		assertFalse(spinner.isShowing());

		AdListener listener = getField(getField(activity, "interstitial"), "adListener");
		// The listener is called directly: a network error shows its toast and adds nothing,
		// no-fill adds 30 (90 to 120), and an unknown code adds nothing.
		listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
		assertEquals("Charging failed. Check your internet connection and try again.", ShadowToast.getTextOfLatestToast());
		assertEquals("90 s", seconds());
		listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		assertEquals("120 s", seconds());
		listener.onAdFailedToLoad(-1);
		assertEquals("Charging failed due to an unknown error.", ShadowToast.getTextOfLatestToast());
		assertEquals("120 s", seconds());

		// The screen turns while the spinner waits: the old screen's listener is let go.
		buttons.get(0).performClick();
		activity = controller.recreate().get();
		shadowOf(getMainLooper()).idle();
		assertEquals("120 s", seconds());
		// The count stays at 120, so the ad load that answers after recreate reaches no listener
		// that charges.
		assertEquals(120, preferences().getInt("chargePoints", 0));
	}

	@Test
	public void menuTogglesVibrationAndTouchSensitivity() {
		start();
		swipe(-30);
		shadowOf(activity).clickMenuItem(R.id.vibration_item);
		assertEquals("Vibration off", ShadowToast.getTextOfLatestToast());
		assertFalse(vibrator.isVibrating());
		assertFalse(preferences().getBoolean("vibrate", true));

		shadowOf(activity).clickMenuItem(R.id.vibration_item);
		assertEquals("Vibration on", ShadowToast.getTextOfLatestToast());
		assertVibrating(new long[] {0, 10}, 0);
		assertTrue(preferences().getBoolean("vibrate", false));

		shadowOf(activity).clickMenuItem(R.id.interactive_vibration_item);
		assertEquals("Touch sensitivity off", ShadowToast.getTextOfLatestToast());
		assertFalse(preferences().getBoolean("touch_sensitivity", true));
		// Turning sensitivity off while on replaces the running pattern with the single long buzz.
		assertVibrating(new long[] {0, 120000000}, 0);
	}
}
