/*
 * Stand-in for the app's native (Qt C++) side, which receives BradavioAddons' three native
 * callbacks. A Robolectric shadow, registered in robolectric.properties: it logs each call with
 * its arguments and keeps it in calls, in order, where a test can read it.
 */
package com.bradavio.qt5.termUI;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(BradavioAddons.class)
public class ShadowBradavioAddons extends ShadowActivity
{
	public static final List<String> calls = new CopyOnWriteArrayList<>();

	private static void received(String call)
	{
		Log.i("Qt5.native", call);
		calls.add(call);
	}

	@Implementation
	protected static void getSystemInfoCallback(int apiVersion, String model, String product, String manufacturer, String serial, String imei)
	{
		received("getSystemInfoCallback(" + apiVersion + ", " + model + ", " + product + ", " + manufacturer + ", " + serial + ", " + imei + ")");
	}

	@Implementation
	protected static void getWifiInfoCallback(int networkID, String currentNetwork, int rssi, String ip, String ipv6)
	{
		received("getWifiInfoCallback(" + networkID + ", " + currentNetwork + ", " + rssi + ", " + ip + ", " + ipv6 + ")");
	}

	@Implementation
	protected static void keyPressCallback(int keycode, int repeat_count)
	{
		received("keyPressCallback(" + keycode + ", " + repeat_count + ")");
	}
}
