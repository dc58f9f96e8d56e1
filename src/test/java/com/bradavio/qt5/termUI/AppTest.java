/*
 * Robolectric tests of the BradavioAddons activity through its lifecycle and its static entry
 * points. Each test builds a fresh controller with Start.launch, which also clears the recorded
 * native callbacks. It then sets the activity up and checks what the activity started, registered,
 * showed or reported. Native callbacks show up as strings in ShadowBradavioAddons.calls, so index
 * checks depend on the order of calls within one test.
 */
package com.bradavio.qt5.termUI;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	private ActivityController<BradavioAddons> app;
	private BradavioAddons activity;

	@Before
	public void launch()
	{
		app = Start.launch();
	}

	/**
	 * Runs the controller through setup, from create to resume, and keeps the activity so that
	 * later calls in the same test reach this instance.
	 */
	private BradavioAddons start()
	{
		return activity = app.setup().get();
	}

	private boolean receiving(String action)
	{
		// Asks the application's shadow whether any registered receiver matches an intent with
		// this action; the test uses it to tell whether the activity's Wi-Fi receivers are
		// registered.
		return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action));
	}

	@Test
	public void startAsksForSettingsAndPagerAndHoldsWifiReceiversWhileVisible()
	{
		// In the default setup the first activity started is the battery-exemption request, aimed
		// at the app's own package, and no second activity follows it.
		ShadowActivity shadow = shadowOf(start());
		Intent battery = shadow.getNextStartedActivity();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
		assertEquals("package:com.bradavio.qt5.termUI", battery.getDataString());
		assertNull(shadow.getNextStartedActivity());
		// The Pager service is started with a Messenger extra under EXTRA_MSG.
		Intent pager = shadow.getNextStartedService();
		assertEquals(Pager.class.getName(), pager.getComponent().getClassName());
		assertTrue(pager.getParcelableExtra(BradavioAddons.EXTRA_MSG) instanceof Messenger);
		String[] actions = {WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.SUPPLICANT_STATE_CHANGED_ACTION, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION};
		for (String action : actions)
			assertTrue(action, receiving(action));
		// After pause and stop, none of the three Wi-Fi actions may still have a receiver, so the
		// receivers are held only while the activity is visible.
		app.pause().stop();
		for (String action : actions)
			assertFalse(action, receiving(action));
	}

	@Test
	public void exemptAppWithoutWriteSettingsIsSentToWriteSettingsScreenOnly()
	{
		Context context = RuntimeEnvironment.getApplication();
		// Marks the app as already exempt from battery optimizations and denies its write-settings
		// op, so the only activity expected is the write-settings screen, with no battery request.
		shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
		shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
		ShadowActivity shadow = shadowOf(start());
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadow.getNextStartedActivity().getAction());
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void optionsMenuIsInflated()
	{
		// RoboMenu gives a Menu to inflate into without a window; the test expects the item
		// R.id.dummy with the title "Menu".
		Menu menu = new RoboMenu(start());
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Menu", menu.findItem(R.id.dummy).getTitle().toString());
	}

	@Test
	public void keysReachNativeCodeAndOnlyMenuBackAndVolumeAreConsumed()
	{
		start();
		for (int key : new int[] {KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN})
		{
			// A down event with repeat count 2 must be consumed and reported as
			// keyPressCallback(key, 2); the up event must be consumed too. Each loop key adds one
			// entry, so the four keys fill calls 0 to 3.
			assertTrue(activity.onKeyDown(key, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 2)));
			assertTrue(activity.onKeyUp(key, new KeyEvent(0, 0, KeyEvent.ACTION_UP, key, 0)));
			assertTrue(ShadowBradavioAddons.calls.contains("keyPressCallback(" + key + ", 2)"));
		}
		// Back is consumed, so it must not finish the activity.
		assertFalse(activity.isFinishing());
		// Other keys, such as A, are not consumed but still reported: this down event is expected
		// as entry 4, keyPressCallback(29, 0).
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		assertEquals("keyPressCallback(29, 0)", ShadowBradavioAddons.calls.get(4));
		// Pausing the activity adds one more entry, number 5, with key code 26 and repeat count 0.
		app.pause();
		assertEquals("keyPressCallback(26, 0)", ShadowBradavioAddons.calls.get(5));
	}

	@Test
	public void systemInfoGoesToNativeCode()
	{
		start();
		BradavioAddons.getSystemInfo();
		// The expected string lists the Build fields in the callback's parameter order, joined the
		// way ShadowBradavioAddons formats them.
		assertEquals(ShadowBradavioAddons.calls.toString(), "[getSystemInfoCallback(" + Build.VERSION.SDK_INT + ", " + Build.MODEL + ", " + Build.PRODUCT
				+ ", " + Build.MANUFACTURER + ", " + Build.SERIAL + ", )]");
	}

	@Test
	public void alertIsShownOnTheActivityThread()
	{
		start();
		// The dialog only shows after the main looper is idled, so showAlert hands its work to the
		// activity's thread rather than showing the dialog directly.
		BradavioAddons.showAlert("Ordine pronto");
		shadowOf(activity.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Messaggio da Euro3G", shadowOf(dialog).getTitle().toString());
		assertEquals("Ordine pronto", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		// Pressing the single neutral OK button and idling again dismisses the dialog.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void ringtonePlaysTheNotifySound()
	{
		start();
		BradavioAddons.playRingtone(3);
		// The player sits in the private static m_player field, read by reflection; Start.launch
		// registered media info for the raw sounds so that the shadow player can start.
		assertTrue(((MediaPlayer) ReflectionHelpers.getStaticField(BradavioAddons.class, "m_player")).isPlaying());
	}

	@Test
	public void orientationContextAndFinish()
	{
		start();
		// setOrientation, getAppContext and appFinish are static yet act on the activity set up
		// last, which the assertSame confirms by identity.
		BradavioAddons.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertSame(activity, BradavioAddons.getAppContext());
		BradavioAddons.appFinish();
		assertTrue(activity.isFinishing());
	}
}
