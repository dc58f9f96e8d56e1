/*
 * Runs one vibration on its own thread, using the vibrator and millisecond length given to the
 * constructor.
 */
package org.alvevex.necessitas.origo;

import android.os.Vibrator;

class VibratorThread extends Thread
{
    private Vibrator m_vibrator;
    private int mslen;

    VibratorThread(Vibrator vibrator, int len)
    {
        m_vibrator = vibrator;
        mslen = len;
    }

    @Override
    public void run()
    {
        if(m_vibrator != null)
            m_vibrator.vibrate(mslen);
    }
}
