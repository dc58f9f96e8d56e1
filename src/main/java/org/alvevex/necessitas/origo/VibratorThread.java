/*
 * Runs one vibration on its own thread, using the vibrator and millisecond length given to the
 * constructor.
 */
package org.alvevex.necessitas.origo;

import android.os.Vibrator;

class VibratorThread extends Thread
{
    /**
     * Static, so all instances share these, and run uses whatever the latest constructor stored.
     */
    private static Vibrator m_vibrator;
    private static int mslen;

    VibratorThread(Vibrator vibrator, int len)
    {
        m_vibrator = vibrator;
        mslen = len;
    }

    @Override
    public void run()
    {
        // The shared field may be replaced by another thread, so use one snapshot of it
        Vibrator vibrator = m_vibrator;
        if(vibrator != null)
            vibrator.vibrate(mslen);
    }
}
