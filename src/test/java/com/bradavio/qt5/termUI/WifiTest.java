/*
 * Robolectric tests of BradavioAddons' Wi-Fi helpers, run against a shadow WifiManager. Setup
 * turns on scanning and roaming to stronger access points and broadcasts an enabled radio with a
 * completed supplicant. Helpers then fake the connection info, saved networks and scan results,
 * send state and scan broadcasts, and idle the main looper so that the activity's receivers run.
 * The assertions read back the shadow's saved configurations, its last enabled network, the system
 * settings, the recorded native callbacks and the count of scan broadcasts.
 */
package com.bradavio.qt5.termUI;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Pair;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import static android.net.wifi.WifiManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiTest
{
	private BradavioAddons activity;
	private WifiManager wifi;

	@Before
	public void launch()
	{
		activity = Start.launch().setup().get();
		wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		// wifiScanEnable and reconnectStrongerWifiEnable take 1 to turn a feature on and 0 to turn
		// it off, as the tests below use them.
		BradavioAddons.wifiScanEnable(1);
		BradavioAddons.reconnectStrongerWifiEnable(1);
		// Every test starts from an enabled radio with a completed supplicant.
		states(WIFI_STATE_ENABLED, SupplicantState.COMPLETED);
	}

	private void states(int wifiState, SupplicantState supplicant)
	{
		// The supplicant state travels as a Parcelable extra, hence the cast; idling for zero time
		// delivers both broadcasts before the method returns.
		activity.sendBroadcast(new Intent(WIFI_STATE_CHANGED_ACTION).putExtra(EXTRA_WIFI_STATE, wifiState));
		activity.sendBroadcast(new Intent(SUPPLICANT_STATE_CHANGED_ACTION).putExtra(EXTRA_NEW_STATE, (Parcelable) supplicant));
		idle(Duration.ZERO);
	}

	private void idle(Duration duration)
	{
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	private void connect(String ssid, String bssid, int rssi) throws Exception
	{
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ssid != null)
			shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setRssi(rssi);
		shadowOf(info).setNetworkId(7);
		shadowOf(info).setInetAddress(InetAddress.getByName("192.0.2.7"));
		shadowOf(wifi).setConnectionInfo(info);
	}

	private int save(String ssid)
	{
		WifiConfiguration config = new WifiConfiguration();
		// Configured SSIDs are stored in double quotes; the returned network id is what later
		// lookups use.
		config.SSID = "\"" + ssid + "\"";
		return wifi.addNetwork(config);
	}

	private static ScanResult ap(String ssid, String bssid, int level)
	{
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = bssid;
		result.level = level;
		return result;
	}

	/**
	 * Counts every scan-results broadcast the application has sent so far; the tests use it as the
	 * number of scans and compare it with a baseline taken mid-test.
	 */
	private long scans()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().filter(i -> SCAN_RESULTS_AVAILABLE_ACTION.equals(i.getAction())).count();
	}

	@Test
	public void wifiInfoGoesToNativeCode() throws Exception
	{
		connect("office", "02:00:00:00:00:01", -55);
		BradavioAddons.getWifiInfo();
		// Only the prefix is checked, so the IPv6 argument may hold any value.
		String call = ShadowBradavioAddons.calls.get(0);
		assertTrue(call, call.startsWith("getWifiInfoCallback(7, \"office\", -55, 192.0.2.7, "));
	}

	@Test
	public void scanStartsAfterSevenSteadyReadingsOrThreeAfterAWeakChangeWhileEnabled() throws Exception
	{
		// The scan list is set so a scan has results, but this test only counts scans.
		shadowOf(wifi).setScanResults(Arrays.asList(ap("counter", "02:00:00:00:00:09", -80)));
		connect("counter", "02:00:00:00:00:01", -50);
		// This first call sees a new SSID and resets the steady count, so the baseline is taken
		// after it.
		BradavioAddons.getWifiInfo(); // a new SSID starts the count over
		long before = scans();
		for (int call = 1; call <= 7; call++)
		{
			BradavioAddons.getWifiInfo();
			idle(Duration.ZERO);
			// Seven more calls with the same reading must start no scan on calls 1 to 6 and
			// exactly one scan on call 7.
			assertEquals("call " + call, before + (call == 7 ? 1 : 0), scans());
		}
		// A weaker RSSI with a 25 percent signal level: call 1 sees the change, and the second
		// scan is expected on call 4, three calls later.
		connect("counter", "02:00:00:00:00:01", -85);
		ShadowWifiManager.setSignalLevelInPercent(0.25f); // the radio calls it weak
		for (int call = 1; call <= 4; call++)
		{
			BradavioAddons.getWifiInfo();
			idle(Duration.ZERO);
			assertEquals("weak call " + call, before + (call == 4 ? 2 : 1), scans());
		}
		// With scanning off, eight more calls, past both thresholds, must start no scan.
		BradavioAddons.wifiScanEnable(0);
		for (int call = 1; call <= 8; call++)
			BradavioAddons.getWifiInfo();
		idle(Duration.ZERO);
		assertEquals(before + 2, scans());
		// Sets the static signal level back to full.
		ShadowWifiManager.setSignalLevelInPercent(1f);
	}

	@Test
	public void receiversKeepTheWifiAndSupplicantStates()
	{
		// readableWifiState and readableSupplicantState must report the last states the receivers
		// got, as fixed text.
		states(WIFI_STATE_DISABLING, SupplicantState.FOUR_WAY_HANDSHAKE);
		assertEquals("WIFI STATE DISABLING", BradavioAddons.readableWifiState());
		assertEquals("Supplicant FOUR_WAY_HANDSHAKE", BradavioAddons.readableSupplicantState());
	}

	@Test
	public void roamingPinsTheStrongestApOfTheCurrentOrWantedNetwork() throws Exception
	{
		// Two networks are saved; the device is on office through access point ...:01 at -70.
		int office = save("office");
		int lobby = save("lobby");
		connect("office", "02:00:00:00:00:01", -70);
		// Office has two more access points, at -60 and -50; lobby's single one is stronger at -30
		// but belongs to another network.
		shadowOf(wifi).setScanResults(Arrays.asList(ap("office", "02:00:00:00:00:02", -60), ap("office", "02:00:00:00:00:03", -50), ap("lobby", "02:00:00:00:01:01", -30)));
		// With roaming off, a scan result must pin no BSSID.
		BradavioAddons.reconnectStrongerWifiEnable(0);
		activity.sendBroadcast(new Intent(SCAN_RESULTS_AVAILABLE_ACTION));
		idle(Duration.ZERO);
		assertNull(shadowOf(wifi).getWifiConfiguration(office).BSSID);
		BradavioAddons.reconnectStrongerWifiEnable(1);
		activity.sendBroadcast(new Intent(SCAN_RESULTS_AVAILABLE_ACTION));
		idle(Duration.ZERO);
		// With roaming on, office is pinned to its strongest access point (-50) and enabled, while
		// lobby stays unpinned although it is stronger.
		assertEquals("02:00:00:00:00:03", shadowOf(wifi).getWifiConfiguration(office).BSSID);
		assertNull(shadowOf(wifi).getWifiConfiguration(lobby).BSSID);
		assertEquals(Pair.create(office, true), shadowOf(wifi).getLastEnabledNetwork());

		// With no connection, setWifiSSID("lobby") makes lobby the wanted network, so the next
		// scan pins lobby's access point.
		connect(null, null, -127);
		assertEquals(1, BradavioAddons.setWifiSSID("lobby"));
		activity.sendBroadcast(new Intent(SCAN_RESULTS_AVAILABLE_ACTION));
		idle(Duration.ZERO);
		assertEquals("02:00:00:00:01:01", shadowOf(wifi).getWifiConfiguration(lobby).BSSID);
	}

	@Test
	public void setWifiSsidStepsTowardTheNetwork() throws Exception
	{
		int lobby = save("lobby");
		connect("office", "02:00:00:00:00:01", -50);
		// Return codes: 0 when already on that SSID, 1 when the helper switches to a saved network
		// and enables it, and -2 when no saved network has that SSID.
		assertEquals(0, BradavioAddons.setWifiSSID("office"));
		assertEquals(1, BradavioAddons.setWifiSSID("lobby"));
		assertEquals(Pair.create(lobby, true), shadowOf(wifi).getLastEnabledNetwork());
		assertEquals(-2, BradavioAddons.setWifiSSID("nowhere"));

		// The special SSID SETWIFIOFF turns Wi-Fi off and returns 1. Once the disabled state
		// arrives, asking for a network turns Wi-Fi back on.
		assertEquals(1, BradavioAddons.setWifiSSID("SETWIFIOFF"));
		assertFalse(wifi.isWifiEnabled());
		states(WIFI_STATE_DISABLED, SupplicantState.DISCONNECTED);
		assertEquals(1, BradavioAddons.setWifiSSID("office"));
		assertTrue(wifi.isWifiEnabled());

		// With the static m_wifi field cleared, the call returns -1.
		ReflectionHelpers.setStaticField(BradavioAddons.class, "m_wifi", null);
		assertEquals(-1, BradavioAddons.setWifiSSID("office"));
	}

	@Test
	public void setWifiSsidActsOnStatesStuckForThreeSeconds() throws Exception
	{
		save("lobby");
		connect("office", "02:00:00:00:00:01", -50);
		// The reported state is ENABLING while the radio is enabled; the first request returns 1
		// and leaves Wi-Fi on.
		states(WIFI_STATE_ENABLING, SupplicantState.COMPLETED);
		assertEquals(1, BradavioAddons.setWifiSSID("lobby"));
		assertTrue(wifi.isWifiEnabled());
		// Four seconds later the same state has lasted over three seconds, so the next request
		// turns Wi-Fi off.
		idle(Duration.ofSeconds(4));
		assertEquals(1, BradavioAddons.setWifiSSID("lobby"));
		assertFalse(wifi.isWifiEnabled());

		// With the supplicant ASSOCIATING, a fresh request must enable no network.
		states(WIFI_STATE_ENABLED, SupplicantState.ASSOCIATING);
		assertEquals(1, BradavioAddons.setWifiSSID("lobby"));
		assertEquals(null, shadowOf(wifi).getLastEnabledNetwork());
		// Once that state has lasted over three seconds, the request disconnects. The log is
		// cleared first so the check sees only this call's lines under QtTAG.
		idle(Duration.ofSeconds(4));
		ShadowLog.clear();
		assertEquals(1, BradavioAddons.setWifiSSID("lobby"));
		assertTrue(ShadowLog.getLogsForTag(BradavioAddons.QtTAG).stream().anyMatch(l -> l.msg.contains("disconnecting")));
	}

	@Test
	public void updateWifiConfigAddsWpaOrOpenNetworksAndConnects()
	{
		// A quoted SSID with a password is added as WPA-PSK with RSN and enabled; a result of 0
		// means success.
		assertEquals(0, BradavioAddons.updateWifiConfig("\"cafe\"", "secret"));
		WifiConfiguration cafe = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
		assertEquals("\"cafe\"", cafe.SSID);
		assertTrue(cafe.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertTrue(cafe.allowedProtocols.get(WifiConfiguration.Protocol.RSN));
		assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);

		// A password made of one blank gives an open network with key management NONE.
		assertEquals(0, BradavioAddons.updateWifiConfig("\"guest\"", " "));
		WifiConfiguration guest = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
		assertEquals("\"guest\"", guest.SSID);
		assertTrue(guest.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertFalse(guest.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

		// Updating an SSID that is already saved reuses its network id instead of adding a third
		// configuration.
		assertEquals(0, BradavioAddons.updateWifiConfig("\"cafe\"", "other"));
		assertEquals(Pair.create(cafe.networkId, true), shadowOf(wifi).getLastEnabledNetwork());
		assertEquals(2, wifi.getConfiguredNetworks().size());

		// removeWifiConfig deletes by quoted SSID and leaves the other entry in place.
		assertEquals(0, BradavioAddons.removeWifiConfig("\"cafe\""));
		assertEquals(1, wifi.getConfiguredNetworks().size());
		assertEquals("\"guest\"", wifi.getConfiguredNetworks().get(0).SSID);
	}

	@Test
	public void updateIpConfigSetsStaticIpWhenAllIsGivenAndDhcpOtherwise()
	{
		int office = save("office");
		assertEquals(0, BradavioAddons.updateIPConfig("\"office\"", " 192.0.2.10 ", "192.0.2.1", "192.0.2.53"));
		assertEquals("1", Settings.System.getString(activity.getContentResolver(), "wifi_use_static_ip"));
		assertEquals("192.0.2.10", Settings.System.getString(activity.getContentResolver(), "wifi_static_ip"));
		assertEquals("192.0.2.1", Settings.System.getString(activity.getContentResolver(), "wifi_static_gateway"));
		assertEquals("192.0.2.53", Settings.System.getString(activity.getContentResolver(), "wifi_static_dns1"));
		assertEquals("255.255.255.0", Settings.System.getString(activity.getContentResolver(), "wifi_static_netmask"));
		WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(office);
		assertEquals("STATIC", ReflectionHelpers.callInstanceMethod(config, "getIpAssignment").toString());
		Object staticIp = ReflectionHelpers.callInstanceMethod(config, "getStaticIpConfiguration");
		assertEquals("192.0.2.10/24", ReflectionHelpers.callInstanceMethod(staticIp, "getIpAddress").toString());
		assertEquals(Pair.create(office, true), shadowOf(wifi).getLastEnabledNetwork());

		// A blank gateway switches the network back to DHCP and sets the use-static flag to "0".
		assertEquals(0, BradavioAddons.updateIPConfig("\"office\"", "192.0.2.10", " ", "192.0.2.53"));
		assertEquals("0", Settings.System.getString(activity.getContentResolver(), "wifi_use_static_ip"));
		assertEquals("DHCP", ReflectionHelpers.callInstanceMethod(shadowOf(wifi).getWifiConfiguration(office), "getIpAssignment").toString());
	}
}
