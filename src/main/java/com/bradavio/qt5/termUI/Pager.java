/*
 * Runs a started service that alerts the user with the pager sound, a vibration and a toast. It
 * listens on local TCP port 45789 for one-line messages, and each message triggers the sound and
 * vibration and overwrites e3g_msg.txt in the app's files directory. onCreate fills the static
 * instance and player that the static notify relies on, so notify works only after the service has
 * been created. onStartCommand stores a Messenger passed in the intent extras, and notify forwards
 * each message text to it.
 */
package com.bradavio.qt5.termUI;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class Pager extends Service
{
    private static MediaPlayer player;
    private static Messenger m_messenger;
	private static Pager m_instance;
	private static NotificationManager m_notificationManager;

	public static final String EXTRA_MSG = "com.bradavio.qt5.termUI.Pager.EXTRA_MSG";

	private int notifyId;

	private static Context m_context;

	private ServerSocket m_server;

	private final int SERVER_PORT = 45789;

	/**
	 * Off/on durations in milliseconds for Vibrator.vibrate, starting with a wait; it is passed
	 * with repeat index -1, so it plays once.
	 */
	private long[] vibrate_pattern = {
		20, 80,
		20, 80,
		50, 600,
		200, 80,
		20,	80,
		50,	600,
		300, 80,
		20,	80,
		50,	600,
		200, 80,
		20,	80,
		50, 600};

	/**
	 * Plays the sound, vibrates and shows a long toast through the static player and m_instance.
	 * It then sends the text as a char array under EXTRA_MSG to the registered Messenger, if one
	 * is set; a failed send is only logged.
	 */
	public static void notify(String message)
	{
		Log.i("Qt5.termUI.Pager", "Notify: [" + message + "], messenger=" + m_messenger);

		player.start(); // play the pager sound
		Vibrator vibrator = (Vibrator)m_instance.getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(m_instance.vibrate_pattern, -1);


		Toast.makeText(m_instance.getApplicationContext(), message, Toast.LENGTH_LONG).show();


		// forward the message to the registered messenger
		if(m_messenger != null)
		{
			Message msg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putCharArray(EXTRA_MSG, message.toCharArray());
			msg.setData(bundle);
			try 
			{
				m_messenger.send(msg);
			}
			catch (RemoteException e)
			{
				Log.w("Qt5.termUI.Pager", "Exception sending message", e);
			}
		}

        m_instance.notifyId++;
	}

	@Override
	public IBinder onBind(Intent intent) 
	{

		return null;
	}
    @Override
    public void onCreate() {

        m_instance = this;

        notifyId = 1;

        // player is static, so a player left by an earlier instance is released before a new one
        // is created from the raw pager resource.
        if (player != null)
            player.release();
        player = MediaPlayer.create(getApplicationContext(), R.raw.pager);

		Log.i("Qt5.termUI.Pager", "OnCreate: this=" + this + ",appContext=" + getApplicationContext() + ",m_context=" + m_context);

		// listen for pager messages on a local TCP port
		new Thread(new Runnable()
        {
			public void run()
            {
				Looper.prepare();
				Log.i("Qt5.termUI.Pager", "before main loop ... pager@" + this);
                try
                {
                    // A failed bind, or any IOException from accept or from the file write below,
                    // ends the loop and this thread. Closing m_server in onDestroy makes the
                    // blocked accept throw, which is how the listener stops.
                    ServerSocket ss = m_server = new ServerSocket(SERVER_PORT);
                    while(true)
                    {
                        Log.i("Qt5.termUI.Pager", "waiting for client ... pager@" + this);
                        Socket client = ss.accept();
                        String content = null;
                        try
                        {
                            InputStream in = client.getInputStream();
                            Log.i("Qt5.termUI.Pager", "got connection from client ... pager@" + this);
                            BufferedReader br = new BufferedReader(new InputStreamReader(in));
                            // Only the first line is read; content stays null if the client closes
                            // before sending a line or the read fails.
                            content = br.readLine();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            client.close();
                        }
                        Log.i("Qt5.termUI.Pager", "YY Got data from Euro3G: " + content);
                        if(content != null) {
							player.start();
							Vibrator vibrator = (Vibrator)m_instance.getSystemService(VIBRATOR_SERVICE);
                        	vibrator.vibrate(m_instance.vibrate_pattern, -1);
						}
						if(content == null) {
							continue;
						}

						File filesDir = getFilesDir();
						File outFile = new File(filesDir, "e3g_msg.txt");
						Log.i("Qt5.termUI.Pager", "Saving message to: " + filesDir + "/e3g_msg.txt :" + outFile);
						// FileOutputStream without append truncates the file, so it holds only the
						// latest message plus CRLF, encoded in the platform default charset.
						FileOutputStream out = new FileOutputStream(outFile); 
						try {
							out.write(content.getBytes());
							out.write("\r\n".getBytes());
						} finally {
							out.close();
						}

                     }
                }
                catch (IOException e)
                {

                    e.printStackTrace();
                }
			}
		}).start();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
		Log.i("Qt5.termUI.Pager", "onStartCommand called....");
		Toast.makeText(this, "service starting", Toast.LENGTH_SHORT).show();   

		if (intent != null) 
		{
			Log.i("Qt5.termUI.Pager", "started with intent " + intent);
    	Bundle extras = intent.getExtras();
			if (extras != null) 
			{
				Log.i("Qt5.termUI.Pager", "intent has extras " + extras);
				// Bundle.get returns null for a missing key, so extras without EXTRA_MSG clear any
				// previously registered Messenger.
				m_messenger = (Messenger) extras.get(EXTRA_MSG);

			}
			else 
			{
				Log.i("Qt5.termUI.Pager", "intent has no extras ");
			}
		}
		else 
		{
			Log.i("Qt5.termUI.Pager", "started with no intent ");
		}

    	// If we get killed, after returning from here, restart
    	return START_STICKY;
    }

	@Override
    public void onDestroy() {
      Toast.makeText(this, "service done", Toast.LENGTH_SHORT).show();
	  // Runs the full alert once more, which also forwards "Service done" to the Messenger.
	  notify("Service done");
      try
      {
          if (m_server != null)
              m_server.close();
      }
      catch (IOException e)
      {
          e.printStackTrace();
      }
      Log.i("Qt5.termUI.Pager", "pager destroyed - pager@" + this);
    }

    public static void startPager(Context context)
    {
		Log.i("Qt5.termUI.Pager", "startPager called.... , context is " + context);
        context.startService(new Intent(context, Pager.class));
        m_context = context;
    }
}
