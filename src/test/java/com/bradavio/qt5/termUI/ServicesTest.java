/*
 * Robolectric tests of the two socket servers the app starts: the Bluetooth bridge on port 9100
 * and the Pager on port 45789. Each test sets up the activity, takes the service intent it
 * started, builds the service from it and then talks to it over real loopback sockets. Because the
 * servers answer on their own threads, every check of their effects polls with waitFor instead of
 * reading once. The bridge test also closes and replaces the shadow Bluetooth socket's streams to
 * drive a reconnect.
 */
package com.bradavio.qt5.termUI;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Each server keeps its port until its service is destroyed, so each is started by one test alone. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	private Application application;
	private ActivityController<BradavioAddons> app;

	@Before
	public void launch()
	{
		application = RuntimeEnvironment.getApplication();
		app = Start.launch().setup();
	}

	/**
	 * Drains the application's queue of started services and returns the first intent aimed at the
	 * given class. Intents for other services read before it are dropped, and null means none was
	 * queued.
	 */
	private Intent started(Class<?> service)
	{
		for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; )
			if (intent.getComponent().getClassName().equals(service.getName()))
				return intent;
		return null;
	}

	/** Sends the bytes to the local port, trying again while the server thread is still starting. */
	private static void send(int port, String text) throws Exception
	{
		// A ConnectException means nothing is listening yet, so the attempt reports false and
		// waitFor retries; any other I/O error ends the test.
		waitFor(() -> {
			try (Socket socket = new Socket("127.0.0.1", port))
			{
				OutputStream out = socket.getOutputStream();
				out.write(text.getBytes(StandardCharsets.UTF_8));
				return true;
			}
			catch (java.net.ConnectException e)
			{
				return false;
			}
		});
	}

	/**
	 * Makes the same connect attempt as send, without writing or retrying; the bridge test polls
	 * it to wait for the port to close.
	 */
	private static boolean connects(int port) throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			return true;
		}
		catch (java.net.ConnectException e)
		{
			return false;
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Polls the condition every 50 ms and fails with "timed out" after 100 retries, about five
		// seconds of sleeping.
		for (int tries = 0; !condition.call(); tries++)
		{
			assertTrue("timed out", tries < 100);
			Thread.sleep(50);
		}
	}

	private static String received(InputStream sink, int length) throws Exception
	{
		byte[] bytes = new byte[length];
		// readFully blocks until exactly length bytes arrive, so a shorter write leaves the test
		// waiting instead of returning a partial string.
		new DataInputStream(sink).readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Test
	public void bridgeForwardsTcpToTheBluetoothPrinterInTheForegroundAndReconnects() throws Exception
	{
		// The address passed to startBtBridge must reach the service as its
		// BLUETOOTH_DEVICE_ADDRESS extra.
		BradavioAddons.startBtBridge("00:11:22:33:44:55");
		Intent intent = started(TcpToBluetoothService.class);
		assertEquals("00:11:22:33:44:55", intent.getStringExtra("BLUETOOTH_DEVICE_ADDRESS"));
		// Running the start command is expected to put the service in the foreground, with its
		// notification on the "service_channel" channel.
		ServiceController<TcpToBluetoothService> bridge = Robolectric.buildService(TcpToBluetoothService.class, intent).create().startCommand(0, 1);
		assertEquals("service_channel", shadowOf(bridge.get()).getLastForegroundNotification().getChannelId());

		send(9100, "^XA^FDuno^FS^XZ");
		// The test waits for the private bluetoothSocket field to be set before reading the 15
		// bytes of the label from that socket's output sink.
		waitFor(() -> ReflectionHelpers.getField(bridge.get(), "bluetoothSocket") != null);
		BluetoothSocket first = ReflectionHelpers.getField(bridge.get(), "bluetoothSocket");
		assertEquals("^XA^FDuno^FS^XZ", received(shadowOf(first).getOutputStreamSink(), 15));

		// Closing the sink makes the next write to the printer fail, which must clear
		// isBluetoothConnected.
		shadowOf(first).getOutputStreamSink().close(); // the link fails
		send(9100, "lost");
		waitFor(() -> !(Boolean) ReflectionHelpers.getField(bridge.get(), "isBluetoothConnected"));
		PipedInputStream restored = new PipedInputStream();
		shadowOf(first).setOutputStream(new PipedOutputStream(restored)); // the link is back,
		// blockConnect holds the reconnect's connect call until the helper thread unblocks it one
		// second later.
		shadowOf(first).blockConnect(); // slow to answer
		AtomicBoolean answered = new AtomicBoolean();
		new Thread(() -> {
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}
			answered.set(true);
			shadowOf(first).unblockConnect();
		}).start();
		// Idling five seconds of main-looper time runs the scheduled reconnect. If the connect ran
		// on the main thread, idleFor would wait for the unblock, and answered would already be
		// true.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the scheduled reconnect
		assertFalse("the reconnect blocked the main thread", answered.get());
		// Once reconnected, data goes to the restored pipe and is read back as the second 15-byte
		// label.
		waitFor(() -> (Boolean) ReflectionHelpers.getField(bridge.get(), "isBluetoothConnected"));
		send(9100, "^XA^FDdue^FS^XZ");
		assertEquals("^XA^FDdue^FS^XZ", received(restored, 15));

		// Destroying the activity must stop the bridge service; destroying the service then closes
		// its server, and the poll waits until port 9100 refuses connections.
		app.pause().stop().destroy();
		assertEquals(TcpToBluetoothService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
		bridge.destroy();
		waitFor(() -> !connects(9100));
	}

	@Test
	public void pagerSavesLinesAndNotifiesTheActivity() throws Exception
	{
		ServiceController<Pager> pager = Robolectric.buildService(Pager.class, started(Pager.class)).create().startCommand(0, 1);
		// Both the player, a private static field, and the vibration pattern, an instance field,
		// are read by reflection.
		MediaPlayer player = ReflectionHelpers.getStaticField(Pager.class, "player");
		ShadowVibrator vibrator = shadowOf((Vibrator) pager.get().getSystemService(Context.VIBRATOR_SERVICE));
		// Received messages are written to e3g_msg.txt in the service's files directory.
		File saved = new File(pager.get().getFilesDir(), "e3g_msg.txt");

		// Only the first line is kept, saved with a CRLF ending; the rest of the text is ignored.
		send(45789, "Tavolo 5 pronto\nignored\n");
		waitFor(() -> saved.exists() && Files.readString(saved.toPath()).equals("Tavolo 5 pronto\r\n"));
		try (Socket dropped = new Socket("127.0.0.1", 45789))
		{
			// A linger time of zero makes close send a reset instead of a normal end. The server
			// must survive this and accept the next message, which replaces the file's content.
			dropped.setSoLinger(true, 0); // the line is cut off by a reset
		}
		send(45789, "Tavolo 6 pronto\n");
		waitFor(() -> Files.readString(saved.toPath()).equals("Tavolo 6 pronto\r\n"));
		assertTrue(player.isPlaying());
		// The vibrator gets the Pager's own pattern, and a repeat index of -1 means the pattern
		// plays once.
		assertArrayEquals((long[]) ReflectionHelpers.getField(pager.get(), "vibrate_pattern"), vibrator.getPattern());
		assertEquals(-1, vibrator.getRepeat());

		// Stopping the player first shows that notify starts the sound again, besides showing a
		// toast and a dialog that appears after the looper runs.
		player.stop();
		Pager.notify("Consegna");
		assertTrue(player.isPlaying());
		assertEquals("Consegna", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Consegna", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

		// Destroying the service leads to a "Service done" dialog, visible once the looper is
		// idled.
		pager.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Service done", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

		// startPager queues a new start of the Pager service from the given context.
		Pager.startPager(application);
		assertNotNull(started(Pager.class));
	}
}
