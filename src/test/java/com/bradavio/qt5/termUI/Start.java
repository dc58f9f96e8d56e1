package com.bradavio.qt5.termUI;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host: Robolectric launches BradavioAddons and lets the Pager service it
 * asked for start, printing the app's log. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	/**
	 * Builds the activity as the host does, with the media info its player needs for the app's raw
	 * sounds, and a fresh record of the native callbacks.
	 */
	static ActivityController<BradavioAddons> launch()
	{
		for (int sound : new int[] {R.raw.notify, R.raw.pager})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.bradavio.qt5.termUI/" + sound), new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowBradavioAddons.calls.clear();
		return Robolectric.buildActivity(BradavioAddons.class);
	}

	@Test
	public void start()
	{
		BradavioAddons activity = launch().setup().get();
		Intent pager = shadowOf(activity).getNextStartedService();
		Robolectric.buildService(Pager.class, pager).create().startCommand(0, 1);
	}
}
