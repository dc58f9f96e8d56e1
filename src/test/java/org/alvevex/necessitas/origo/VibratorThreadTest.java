/*
 * Checks that each VibratorThread passes its own duration to the shared Vibrator, reading the
 * shadow's last duration after each thread finishes.
 */
package org.alvevex.necessitas.origo;

import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VibratorThreadTest
{
	@Test
	public void eachThreadVibratesForItsOwnLength() throws Exception
	{
		Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
		VibratorThread first = new VibratorThread(vibrator, 120);
		VibratorThread second = new VibratorThread(vibrator, 450);
		first.start();
		// join waits for the thread's vibrate call to finish before the shadow is read, so each
		// check sees that thread's length.
		first.join();
		assertEquals(120, shadowOf(vibrator).getMilliseconds());
		second.start();
		second.join();
		assertEquals(450, shadowOf(vibrator).getMilliseconds());
	}
}
