/*
 * Bridges a Qt Android app to platform services: it starts helper services, forwards key presses
 * to native code, shows alert dialogs and manages Wi-Fi connection, roaming and IP settings for
 * the native side. Native code calls the public static methods, which work through the static
 * fields filled by onCreate, so onCreate must run before any of them. Three broadcast receivers
 * registered in onResume keep the shared Wi-Fi state, supplicant state and their timestamps
 * current. getWifiInfo, setWifiSSID and the scan receiver read that state to decide when to scan,
 * switch networks or roam. Results go back to native code through the native callback methods at
 * the end.
 */
package com.bradavio.qt5.termUI;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;

public class BradavioAddons extends QtActivity
{
	/**
	 * Used both as the Intent extra key that hands m_messenger to the Pager service and as the
	 * Bundle key for alert text in messages handled by handler.
	 */
	public static final String EXTRA_MSG = "com.bradavio.qt5.termUI.Pager.EXTRA_MSG";
	public static final String QtTAG = "Qt5.BradaVioAddOns";
	/**
	 * Set in onCreate; the static entry points return early or use it to reach system services, so
	 * calls made before onCreate see null.
	 */
	private static BradavioAddons m_instance;
	private static MediaPlayer m_player;
	private static RingtoneManager m_ringtoneManager;
	private static WifiManager m_wifi;
	private static NotificationManager m_notificationManager;
	/**
	 * Wraps handler, so messages sent through it, from showAlert or from the Pager service, are
	 * handled on the activity's thread.
	 */
	private static Messenger m_messenger;
	private static Vibrator m_vibrator;
	private static TelephonyManager m_telephony;
	private static AlertDialog.Builder m_alertBuilder;
	private static ContentResolver m_resolver;
	/**
	 * Starts at UNINITIALIZED, one of the three states the scan receiver accepts for a roam, so a
	 * roam can happen before any supplicant broadcast arrives.
	 */
	private static SupplicantState currentSupplicantState = SupplicantState.UNINITIALIZED;
	/**
	 * Starts at the unknown value until the first WIFI_STATE_CHANGED broadcast; readableWifiState
	 * maps 0–4 to text.
	 */
	private static int currentWifiState = WifiManager.WIFI_STATE_UNKNOWN;
	/**
	 * last_rssi and wifi_info_count track how long the signal of the same SSID has stayed
	 * unchanged across getWifiInfo calls; see getWifiInfo for the counting rule.
	 */
	private static int last_rssi = 0;  
	private static int wifi_info_count=0;
	/**
	 * last_ssid is the SSID seen on the previous getWifiInfo call. wanted_ssid is the network
	 * requested through setWifiSSID, used by the scan receiver while no BSSID is connected.
	 */
	private static String last_ssid = "";
	private static String wanted_ssid = "";
	/**
	 * Toggled by wifiScanEnable and reconnectStrongerWifiEnable from native code; both default to
	 * enabled.
	 */
	private static boolean do_wifi_scan = true;
	private static boolean do_stronger_wifi_reconnect = true;
	/**
	 * Times of the last supplicant and Wi-Fi state broadcasts; setWifiSSID treats more than 3000
	 * ms without a change in a transitional state as stuck.
	 */
	private static long last_supplicant_message_time = System.currentTimeMillis();
	private static long last_wifistate_message_time = System.currentTimeMillis();
	
	private int notifyId;
	private boolean restart_needed=false;
	
	public static Context getAppContext() {
	    return m_instance;
	 }

	/**
	 * Walks every interface and address and returns the first non-loopback IPv6 address whose text
	 * does not contain "dummy". It returns "" below LOLLIPOP_MR1, when nothing matches, or when
	 * enumeration throws, so callers always get a non-null string.
	 */
	private static String getLocalIpV6()
    {        
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			try
			{
		        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
		        {
		            NetworkInterface networkinterface = en.nextElement();
		            for (Enumeration<InetAddress> enumIpAddr = networkinterface.getInetAddresses(); enumIpAddr.hasMoreElements();)
		            {
		            	InetAddress inetAddress = enumIpAddr.nextElement();
		                System.out.println("ip1--:" + inetAddress);
		                System.out.println("ip2--:" + inetAddress.getHostAddress());

		                if (!inetAddress.isLoopbackAddress())
		                {
		                    if (inetAddress instanceof Inet6Address)
		                    {
		                    	String s = inetAddress.getHostAddress();
		                        Log.i(QtTAG,"IPv6addr: " + s);
		                        // Addresses on interfaces whose text carries "dummy" are skipped,
		                        // so the loop goes on to the next address.
		                        if (!s.contains("dummy"))
		                        	return s;
		                    }
		                }
		            }
		        }
		    }
			catch (Exception ex)
		    {
		        Log.e("IP Address", ex.toString());
		    }
		}
		return ("");
    }

	/**
	 * Order matters: m_instance and the managers are set before anything else, so the static calls
	 * from native code find them. Settings permission and battery-exemption screens are launched
	 * if missing, and the Pager service is started last with the messenger it uses to post alerts
	 * back.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("Qt5.termUI","BradavioAddons::onCreate() called ....");

		m_instance = this;
		m_ringtoneManager = new RingtoneManager(m_instance.getApplicationContext());
		m_wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		m_vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		m_telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		m_resolver = this.getContentResolver();

		// MediaPlayer.create returns a player already prepared, so playRingtone can call start
		// directly.
		if (m_player != null)
			m_player.release();
		m_player = MediaPlayer.create(m_instance.getApplicationContext(), R.raw.notify);
		m_alertBuilder = new AlertDialog.Builder(m_instance.getApplicationContext());
		m_messenger = new Messenger(handler);
		// From API 23 on, writing Settings.System (done by updateIPConfig) needs this user grant,
		// so the system settings screen is opened when it is missing.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
			{
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + this.getPackageName()));
				startActivity(intent);
			}
		}

		// Asks the user to exempt the app from battery optimisation so the services keep running
		// while the device is idle.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
		{
			Intent intent = new Intent();
			String packageName = this.getPackageName();
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			if (!pm.isIgnoringBatteryOptimizations(packageName))
			{
				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		        intent.setData(Uri.parse("package:" + packageName));
				startActivity(intent); 
			}
		}

		// The Messenger travels as a Parcelable extra; Pager can send Messages to handler through
		// it.
		Intent intent=new Intent(this, Pager.class);
		intent.putExtra(EXTRA_MSG, m_messenger);
		startService(intent);
	}

	/**
	 * Stops the Bluetooth bridge service that startBtBridge started through BtServiceStarter, so
	 * it does not outlive the activity.
	 */
	@Override
	protected void onDestroy()
	{
	    Log.i("Qt5.termUI","BradavioAddons::onDestroy() called ....");
		stopService(new Intent(this, TcpToBluetoothService.class));
	    super.onDestroy();
	}

	protected void onDestructor()
	{
	    Log.i("Qt5.termUI","BradavioAddons::onDestructor() called ....");
		stopService(new Intent(this, TcpToBluetoothService.class));
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
	    Log.i("Qt5.termUI","BradavioAddons::onCreateOptionsMenu() called ....");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		return true;
	}

	/**
	 * Receivers are registered here and unregistered in onStop. A resume without a stop in between
	 * would register them again.
	 */
	@Override
	protected void onResume()
	{
	    Log.i(QtTAG,"onResume() called");
		this.registerReceiver(WifiStateChangedReceiver,new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		this.registerReceiver(SupplicantStateChangedReceiver,new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		this.registerReceiver(WifiScanResultsReceiver,new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	    super.onResume();
	}

	/**
	 * Unregisters the three receivers registered in onResume; the shared Wi-Fi state stays frozen
	 * at its last value until the next resume.
	 */
	@Override
	protected void onStop()
	{
	    Log.i(QtTAG,"onStop() called");
	    super.onStop();
	    Log.i(QtTAG,"onStop() after super called");
		unregisterReceiver(WifiStateChangedReceiver);
		unregisterReceiver(SupplicantStateChangedReceiver);
		unregisterReceiver(WifiScanResultsReceiver);
		restart_needed = true;
	}

	@Override
	protected void onPause()
	{
	    Log.i(QtTAG,"onPause() called");
		// Reports a power-key press with repeat count 0 to native code each time the activity
		// pauses.
		this.keyPressCallback(KeyEvent.KEYCODE_POWER, 0);
	    super.onPause();
		restart_needed = true;
	}

	/**
	 * Every key-down is forwarded to native code with its repeat count before the local decision.
	 * Menu, back and volume up/down are then consumed, so the system does not act on them;
	 * other keys go to QtActivity.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent msg 
	) {
	    Log.i(QtTAG, "onKeyDown keycode = " + keyCode);
		keyPressCallback(keyCode,msg.getRepeatCount());
	    if(keyCode==KeyEvent.KEYCODE_MENU){
	        Log.i(QtTAG, "MENU KEY PRESS INTERCEPTED");
	        return true;
	    }
	    else if(keyCode==KeyEvent.KEYCODE_BACK){
	        Log.i(QtTAG, "BACK KEY PRESS INTERCEPTED");
	        return true;
	    }
	    else if(keyCode==KeyEvent.KEYCODE_VOLUME_UP){
	        Log.i(QtTAG, "VOLUME_UP KEY PRESS INTERCEPTED");
	        return true;
	    }
	    else if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN){
	        Log.i(QtTAG, "VOLUME_DOWN KEY PRESS INTERCEPTED");
	        return true;
	    }
	    return super.onKeyDown(keyCode, msg);
	}

	/**
	 * Key-ups are not forwarded to native code; only the same four keys are consumed so their
	 * releases do not reach the system either.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent msg 
	) {
	    Log.i(QtTAG, "onKeyUp keycode = " + keyCode);
	    if(keyCode==KeyEvent.KEYCODE_MENU){
	        Log.i(QtTAG, "MENU KEY RELEASE INTERCEPTED");
	        return true;
	    }
	    else if(keyCode==KeyEvent.KEYCODE_BACK){
	        Log.i(QtTAG, "BACK KEY RELEASE INTERCEPTED");
	        return true;
	    }
	    else if(keyCode==KeyEvent.KEYCODE_VOLUME_UP){
	        Log.i(QtTAG, "VOLUME_UP KEY RELEASE INTERCEPTED");
	        return true;
	    }
	    else if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN){
	        Log.i(QtTAG, "VOLUME_DOWN KEY RELEASE INTERCEPTED");
	        return true;
	    }
	    return super.onKeyUp(keyCode, msg);
	}

	// Handler for messages sent by Pager Service
	private Handler handler = new Handler()
	{
		// Builds a fresh dialog for each message with a bundle, using the activity as context. The
		// text is read from the char array under EXTRA_MSG, which showAlert fills.
		public void handleMessage(Message msg)
		{
		    Log.i("Qt5.termUI", "BradavioAddons::MessageHandler msg=" + msg);
	        Bundle bundle = msg.getData();
	        if (bundle != null)
	        {
	        	// A bundle without the EXTRA_MSG array makes the String constructor throw, so
	        	// senders must always set it.
	        	String msgText = new String(bundle.getCharArray(EXTRA_MSG));
	        	AlertDialog alertDialog;
	        	Log.i("Qt5.termUI", "BradavioAddons::MessageHandler message text=" + msgText);
	        	alertDialog = new AlertDialog.Builder(BradavioAddons.this).create();
	        	alertDialog.setTitle("Messaggio da Euro3G");
	        	alertDialog.setMessage(msgText);
	        	alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
	        			new DialogInterface.OnClickListener()
	        	        {
	        	          public void onClick(DialogInterface dialog, int which)
	        	          {
	        	        	  dialog.dismiss();
	        	          }
	        	        });
	        	alertDialog.show();
	        }
		}
	};


	/**
	 * Records the new Wi-Fi state (0–4) and its arrival time for readableWifiState, getWifiInfo,
	 * setWifiSSID and the scan receiver; it only logs and takes no action.
	 */
	public static BroadcastReceiver WifiStateChangedReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			currentWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			last_wifistate_message_time = System.currentTimeMillis();
			switch (currentWifiState)
			{
			case WifiManager.WIFI_STATE_DISABLING:
				{
					Log.i(QtTAG,"WIFI STATE DISABLING");
					break;
				}
			case WifiManager.WIFI_STATE_DISABLED:
				{
					Log.i(QtTAG,"WIFI STATE DISABLED");
					break;
				}
			case WifiManager.WIFI_STATE_ENABLING:
				{
					Log.i(QtTAG,"WIFI STATE ENABLING");
					break;
				}
			case WifiManager.WIFI_STATE_ENABLED:
				{
					Log.i(QtTAG,"WIFI STATE ENABLED");
					break;
				}
			case WifiManager.WIFI_STATE_UNKNOWN:
				{
					Log.i(QtTAG,"WIFI STATE UNKNOWN");
					break;
				}
			}
		}
	};

	/**
	 * When scan results arrive, picks the strongest access point of the current network, or of
	 * wanted_ssid while no BSSID is connected. If roaming is enabled, it pins the matching saved
	 * configuration to that BSSID and reconnects. Scans are started by getWifiInfo.
	 */
	public static BroadcastReceiver WifiScanResultsReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Log.i(QtTAG, "Got WIFI SCAN result ..... stronger_reconnect="+do_stronger_wifi_reconnect+", wanted SSID= ["+wanted_ssid+"]");
			if ((m_wifi != null))
			{
				ScanResult stronger_network_scan_result = null;
				List<WifiConfiguration> config_networks = m_wifi.getConfiguredNetworks();
				List<ScanResult> scan_results = m_wifi.getScanResults();
				WifiInfo current_wifi_info = m_wifi.getConnectionInfo();
				Log.i(QtTAG, "current network [" + current_wifi_info.getSSID() + "], BSSID ["+current_wifi_info.getBSSID()+"] level: " + current_wifi_info.getRssi());
				
			    for (ScanResult res : scan_results)
			    {
			    	try
			    	{
			    		Log.i(QtTAG,"Checking SCAN result of ["+res.SSID+"] - BSSID ["+res.BSSID+" ] level: "+res.level);
			    		// Scan SSIDs carry no quotes, while the connection SSID may carry them, so
			    		// both the raw and the unquoted form are compared. wanted_ssid is only
			    		// considered while no BSSID is connected.
			    		if (res.SSID.equals(current_wifi_info.getSSID())||res.SSID.equals(current_wifi_info.getSSID().replace("\"","")) || ((current_wifi_info.getBSSID() == null)&&(res.SSID.equals(wanted_ssid)||res.SSID.equals("\"" + wanted_ssid + "\""))))
			    		{
				    		Log.i(QtTAG,"It is our WiFi network ..... actual stronger="+stronger_network_scan_result);
			    			if (stronger_network_scan_result == null)
			    			{
			    				// The first match is kept only if it is stronger than the current
			    				// link. For example, current −70 dBm and a candidate at −55 dBm
			    				// give a negative comparison, so the candidate is kept.
			    				if (WifiManager.compareSignalLevel(current_wifi_info.getRssi(), res.level) < 0)
			    				{
					    			Log.i(QtTAG,"Found another stronger AP for "+res.SSID+" - BSSID ["+res.BSSID+ " ]");
			    					stronger_network_scan_result = res;
			    				}
			    					
			    			}
			    			else 
			    			{
			    				// Later matches must beat the best candidate so far, so the loop
			    				// ends with the strongest AP of that SSID.
			    				if (WifiManager.compareSignalLevel(stronger_network_scan_result.level,res.level)<0)
			    				{
					    			Log.i(QtTAG,"Found new stronger AP for "+res.SSID+" - BSSID ["+res.BSSID+ " ]");
			    					stronger_network_scan_result = res;
			    				}
			    			}
			    		}
			    	}
			    	catch( Exception ex)
			    	{
			    		ex.printStackTrace();
			    	}
			    }
			    
			    if (stronger_network_scan_result != null)
			    {
			    	if (do_stronger_wifi_reconnect)
			    	{
					    for (WifiConfiguration config : config_networks)
					    {
					    	Log.i(QtTAG,"Checking network config for ["+config.SSID+"], stronger network ["+stronger_network_scan_result.SSID+"], actual BSSID="+config.BSSID+", stronger BSSID="+stronger_network_scan_result.BSSID);
					    	try
					    	{
					    		// Roams only when Wi-Fi is enabled, the supplicant is idle or
					    		// connected (COMPLETED, DISCONNECTED or UNINITIALIZED), and the
					    		// candidate is a different BSSID than the current one. Saved
					    		// configs store the SSID in quotes, hence the quoted comparison.
					    		if ((currentWifiState == WifiManager.WIFI_STATE_ENABLED)
								&& ((currentSupplicantState == SupplicantState.COMPLETED || currentSupplicantState == SupplicantState.DISCONNECTED || currentSupplicantState == SupplicantState.UNINITIALIZED))
								&& ((config.SSID.equals("\"" +stronger_network_scan_result.SSID+ "\""))&&((current_wifi_info.getBSSID() == null) || (!current_wifi_info.getBSSID().equals(stronger_network_scan_result.BSSID)))))
								{
						   			Log.i(QtTAG,"Found active network config for "+config.SSID+" and trying switch to BSSID ["+stronger_network_scan_result.BSSID+ " ]");
						       		// Pinning BSSID in the saved config makes the supplicant join
						       		// that specific AP; the pin stays in the saved configuration
						       		// after the roam.
						       		config.BSSID = stronger_network_scan_result.BSSID;
									m_wifi.updateNetwork(config);
									m_wifi.saveConfiguration();
									int ret = 1;
									m_wifi.enableNetwork(config.networkId, true);
									// When already connected, reassociate moves to the pinned AP.
									// Otherwise enableNetwork is retried and its result sets ret,
									// where −3 means failure.
									if (currentSupplicantState == SupplicantState.COMPLETED)
									{
										m_wifi.reassociate();
									}
									else
									{
										if (!m_wifi.enableNetwork(config.networkId, true))
											ret = -3;
					    				Log.i(QtTAG, "Reconnect to stronger BSSID ("+stronger_network_scan_result.BSSID+") returns "+ret);
									}
								}
					    			
					    	}
					    	catch( Exception ex)
					    	{
					    		ex.printStackTrace();
					    	}
			
					    }
			    	}
			    }
	    	}
		}
	};

	/**
	 * Stores the new supplicant state from the broadcast and its time, and logs it; the state
	 * decides whether getWifiInfo scans and whether setWifiSSID or the scan receiver act.
	 */
	public static BroadcastReceiver SupplicantStateChangedReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			currentSupplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
			last_supplicant_message_time = System.currentTimeMillis();
			switch (currentSupplicantState)
			{
				case ASSOCIATED:
				{
					Log.i(QtTAG,"Supplicant ASSOCIATED");
					break;
				}
				case ASSOCIATING:
				{
					Log.i(QtTAG,"Supplicant ASSOCIATING");
					break;
				}
				case COMPLETED:
				{
					Log.i(QtTAG,"Supplicant COMPLETED");
					break;
				}
				case DISCONNECTED:
				{
					Log.i(QtTAG,"Supplicant DISCONNECTED");
					break;
				}
				case DORMANT:
				{
					Log.i(QtTAG,"Supplicant DORMANT");
					break;
				}
				case FOUR_WAY_HANDSHAKE:
				{
					Log.i(QtTAG,"Supplicant FOUR_WAY_HANDSHAKE");
					break;
				}
				case GROUP_HANDSHAKE:
				{
					Log.i(QtTAG,"Supplicant GROUP_HANDSHAKE");
					break;
				}
				case INACTIVE:
				{
					Log.i(QtTAG,"Supplicant INACTIVE");
					break;
				}
				case INVALID:
				{
					Log.i(QtTAG,"Supplicant INVALID");
					break;
				}
				case SCANNING:
				{
					Log.i(QtTAG,"Supplicant SCANNING");
					break;
				}
				case UNINITIALIZED:
				{
					Log.i(QtTAG,"Supplicant UNINITIALIZED");
					break;
				}
			}
		}
	};

	/**
	 * Turns currentWifiState into log text; values outside 0–4 give "".
	 */
	public static String readableWifiState()
	{
			switch (currentWifiState)
			{
			case WifiManager.WIFI_STATE_DISABLING:
				{
					return("WIFI STATE DISABLING");
				}
			case WifiManager.WIFI_STATE_DISABLED:
				{
					return("WIFI STATE DISABLED");
				}
			case WifiManager.WIFI_STATE_ENABLING:
				{
					return("WIFI STATE ENABLING");
				}
			case WifiManager.WIFI_STATE_ENABLED:
				{
					return("WIFI STATE ENABLED");
				}
			case WifiManager.WIFI_STATE_UNKNOWN:
				{
					return("WIFI STATE UNKNOWN");
				}
			}
			return("");
	}

	/**
	 * Turns currentSupplicantState into log text; a state not listed gives "".
	 */
	public static String readableSupplicantState()
	{
			switch (currentSupplicantState)
			{
				case ASSOCIATED:
				{
					return("Supplicant ASSOCIATED");
				}
				case ASSOCIATING:
				{
					return("Supplicant ASSOCIATING");
				}
				case COMPLETED:
				{
					return("Supplicant COMPLETED");
				}
				case DISCONNECTED:
				{
					return("Supplicant DISCONNECTED");
				}
				case DORMANT:
				{
					return("Supplicant DORMANT");
				}
				case FOUR_WAY_HANDSHAKE:
				{
					return("Supplicant FOUR_WAY_HANDSHAKE");
				}
				case GROUP_HANDSHAKE:
				{
					return("Supplicant GROUP_HANDSHAKE");
				}
				case INACTIVE:
				{
					return("Supplicant INACTIVE");
				}
				case INVALID:
				{
					return("Supplicant INVALID");
				}
				case SCANNING:
				{
					return("Supplicant SCANNING");
				}
				case UNINITIALIZED:
				{
					return("Supplicant UNINITIALIZED");
				}
			}
			return("");
	}

	/**
	 * Called by native code, typically again and again. It updates the stability counter, may
	 * trigger a scan for roaming, and reports network id, SSID, RSSI, IPv4 and IPv6 addresses to
	 * native code through getWifiInfoCallback.
	 */
	public static void getWifiInfo()
	{
    	Log.i(QtTAG,"GET WIFI INFO CALLED");
        WifiInfo current_wifi_info;
        // Reacquires the WifiManager if it is missing; this needs m_instance, so onCreate must
        // have run.
        if (m_wifi==null)
        	{
        		m_wifi = (WifiManager) m_instance.getSystemService(Context.WIFI_SERVICE); 
    			Log.i(QtTAG,"WifiManager poiner was invalid. Trying to get new one ==> "+m_wifi);
        	}
        if ((m_wifi != null))
        {
			Log.i(QtTAG, "+++ WiFi status  == [" + readableWifiState() + "] " + (System.currentTimeMillis() - last_wifistate_message_time) + " ms ago ");
			Log.i(QtTAG, "+++ Supplicant status == [" + readableSupplicantState() + "] " + (System.currentTimeMillis() - last_supplicant_message_time) + " ms ago ");
    		current_wifi_info = m_wifi.getConnectionInfo();
        	if (current_wifi_info != null)
			{
				// A different SSID (see the else branch) resets the counter and remembers the new
				// SSID and RSSI, so counting restarts for each network.
				if ((current_wifi_info.getSSID()!= null)&&((current_wifi_info.getSSID())).equals(last_ssid))
				{
					if (current_wifi_info.getRssi() != last_rssi)
					{
						last_rssi = current_wifi_info.getRssi();
						// calculateSignalLevel with 5 gives 0–4. A change to a weak level (below
						// 3) lifts the counter to at least 4, so a scan comes sooner. A change to
						// a strong level resets it to 0.
						if (WifiManager.calculateSignalLevel(current_wifi_info.getRssi(),5) < 3)
						{
							if (wifi_info_count < 4)
							{
								wifi_info_count = 4;
							}
						}
						else
						{
							wifi_info_count = 0;
						}
					}
					else
					{
						// An unchanged RSSI adds one. Trace: weak change sets 4, then three
						// unchanged calls give 5, 6, 7, and 7 > 6 starts a scan. A strong signal
						// needs seven unchanged calls from 0.
						wifi_info_count++;
					}
					Log.i(QtTAG, "+++ WiFi status  == [" + readableWifiState() + "]"); 
					Log.i(QtTAG, "+++ Supplicant status == [" + readableSupplicantState() + "]"); 
    				// Scans only when enabled and the supplicant is COMPLETED or DISCONNECTED. The
    				// counter is reset even when scanning is disabled, so the wait starts over.
    				if ((currentWifiState == WifiManager.WIFI_STATE_ENABLED)&&(currentSupplicantState == SupplicantState.COMPLETED||currentSupplicantState == SupplicantState.DISCONNECTED)&&(wifi_info_count > 6))
    				{
						wifi_info_count = 0;
						if (do_wifi_scan)
						{
							Log.i(QtTAG, "STARTING WIFI SCAN ....." + m_wifi.startScan());
						}
    				}
				}
				else
				{
					wifi_info_count = 0;
					last_ssid = current_wifi_info.getSSID();
					last_rssi = current_wifi_info.getRssi();
				}
			}
        	
            String ip = Formatter.formatIpAddress(current_wifi_info.getIpAddress());
            getLocalIpV6();
            String ssid = current_wifi_info.getSSID();
            String bssid = current_wifi_info.getBSSID();
            int level = current_wifi_info.getRssi();
            Log.i(QtTAG, "getWifiInfo():BeforeCallback - current network [" + ssid + "], IP Addr ["+ip+"], BSSID ["+bssid+"] level: " + level);
            // Formatter.formatIpAddress turns the int address into dotted text; the callback fires
            // only when SSID and IP text are non-null.
            if (ssid != null && ip != null)
            	getWifiInfoCallback(current_wifi_info.getNetworkId(),ssid, level,ip,getLocalIpV6());
            Log.i(QtTAG, "getWifiInfo() - current network [" + ssid + "], IP Addr ["+ip+"], BSSID ["+bssid+"] level: " + level);
        }
        else
        {
        	Log.i(QtTAG, "getWifiInfo() - unable to get WifiInfo");
        }
    	Log.i(QtTAG,"getWifiInfo() finished");
	}

	/**
	 * Drives the Wi-Fi toward the requested SSID, one step per call, so native code is expected to
	 * call it repeatedly. It returns −1 with no WifiManager, 1 when it took or waits on an action,
	 * 0 when already on the SSID, −2 when no saved config matches, and −3 when enabling the
	 * network failed.
	 */
	public static int setWifiSSID(String wifi)
	{
		
		wanted_ssid = "\"" + wifi + "\"";
		Log.i(QtTAG, "SET WIFI SSID to " + wanted_ssid);
		if (m_wifi == null)
		{
			Log.i(QtTAG, "setWifiSSID('" + wifi + "') returns -1");
			return -1;
		}
		// Step one: a disabled radio is switched on and the call returns; the next call continues
		// once the state changes.
		if(currentWifiState == WifiManager.WIFI_STATE_DISABLED)
		{
			Log.i(QtTAG, "Enabling WiFi .......");
			m_wifi.setWifiEnabled(true);
			return (1);
		}
		wanted_ssid = wifi;
    	String ssid = m_wifi.getConnectionInfo().getSSID();
    	Log.i(QtTAG, "Current WIFI SSID is '" + ssid + "'");
    	// The request "SETWIFIOFF" switches the radio off.
    	if (wifi.equals("SETWIFIOFF"))
    	{
			m_wifi.setWifiEnabled(false);
			return (1);
    	}
    	if ((currentWifiState != WifiManager.WIFI_STATE_ENABLED) && (System.currentTimeMillis() - last_wifistate_message_time > 3000))
    	{
			Log.i(QtTAG, "WiFi manager disabled and no activity for last 3 seconds - turning off .... ");
			m_wifi.setWifiEnabled(false);
			return (1);
    	}
    	// The same 3 s rule applies to a supplicant stuck outside COMPLETED/DISCONNECTED:
    	// disconnecting forces it back to a known state.
    	if ((currentSupplicantState != SupplicantState.COMPLETED) && (currentSupplicantState != SupplicantState.DISCONNECTED) && (System.currentTimeMillis() - last_supplicant_message_time > 3000))
    	{
			Log.i(QtTAG, "WiFiSupplicant not associated and no activity for last 3 seconds - disconnecting .... ");
			m_wifi.disconnect();
			return (1);
    	}
		if ((currentWifiState == WifiManager.WIFI_STATE_ENABLED) && ((currentSupplicantState == SupplicantState.COMPLETED) || (currentSupplicantState == SupplicantState.DISCONNECTED)))
		{
	    	if (ssid != null)
	    	{
	    		// Connection SSIDs may come quoted, so both the raw and the quoted wanted name
	    		// count as already connected and return 0.
	    		if (ssid.equals(wanted_ssid)||(ssid.equals("\"" + wanted_ssid + "\"")))
	    		{
		    		Log.i(QtTAG, "setWifiSSID('" + wifi + "') returns 0");
					return(0);
	    		}
	    		Log.i(QtTAG, "disconnecting from ('" + ssid + "')");
				// Leaves the current network before searching for the wanted one; if no saved
				// config matches, the device stays disconnected and −2 is returned.
				m_wifi.disconnect();
	    	}
    		List<WifiConfiguration> mWifiConfigList = m_wifi.getConfiguredNetworks();
    		Log.i(QtTAG, "Found " + mWifiConfigList.size() + " network configuration(s)");
    		for (WifiConfiguration wifiConfig : mWifiConfigList)
    		{
    			Log.i(QtTAG, "checking '" + wifiConfig.SSID + "'");
    			if ((wifiConfig.SSID.equals(wanted_ssid))||(wifiConfig.SSID.equals("\""+wanted_ssid + "\"")))
    			{
    				// enableNetwork with true disables the other saved networks, so the device
    				// joins only this one. The first matching config wins.
    				int ret = m_wifi.enableNetwork(wifiConfig.networkId, true) ? 1 : -3;
    				Log.i(QtTAG, "setWifiSSID('" + wifi + "') returns " + ret);
    				return(ret);
    			}
    		}
    		Log.i(QtTAG, "setWifiSSID('" + wifi + "') returns -2");
    		return(-2);
		}
		// Reached when Wi-Fi is enabled but the supplicant is in a transitional state under 3 s
		// old; 1 tells the caller to try again later.
		return(1);
	}

	/**
	 * Any non-zero value enables roaming to stronger APs in the scan receiver; 0 disables it.
	 */
	public static void reconnectStrongerWifiEnable(int use_scan)
	{
    	if (use_scan == 0)
    	{
    		do_stronger_wifi_reconnect = false;
    	}
    	else
    	{
    		do_stronger_wifi_reconnect = true;
    	}
	}

	/**
	 * Any non-zero value lets getWifiInfo start scans; 0 stops them, which also stops roaming
	 * since it depends on scan results.
	 */
	public static void wifiScanEnable(int use_scan)
	{
    	if (use_scan == 0)
    	{
    		do_wifi_scan = false;
    	}
    	else
    	{
    		do_wifi_scan = true;
    	}
	}

	/**
	 * Passes the value straight to setRequestedOrientation, so callers use ActivityInfo
	 * orientation constants; it is ignored before onCreate.
	 */
	public static void setOrientation(int orientation)
	{
		if (m_instance != null)
		{
		  Log.i(QtTAG, "Orientation set to "+orientation);
		  m_instance.setRequestedOrientation(orientation);
		}
	}
	
	/**
	 * mode is only logged; the sound created in onCreate plays each time.
	 */
	public static void playRingtone(int mode)
	{
		Log.i(QtTAG, "playRingtone: mode = "+mode);
		if (m_instance == null)
			return;
		Log.i(QtTAG, "Got valid pointer to QtActivity instance ......");
		m_player.start(); // no need to call prepare(); create() does that for you
	}

	/**
	 * Starts the TCP-to-Bluetooth bridge for the given device address through BtServiceStarter;
	 * onDestroy stops it again.
	 */
	public static void startBtBridge(String mac)
	{
		Log.i(QtTAG, "startBtBridge: mac = "+mac);
		if (m_instance == null)
			return;
		BtServiceStarter.startTcpToBluetoothService(m_instance.getApplicationContext(), mac);
	}

	public static void appFinish()
	{
		if (m_instance != null)
		{
			m_instance.finish();
		}
	}

	/**
	 * Packs the text as a char array under EXTRA_MSG and sends it to handler, so the dialog is
	 * shown on the activity thread whatever thread native code calls from. m_messenger must exist,
	 * that is onCreate must have run.
	 */
	public static void showAlert(String msg)
	{
		Log.i(QtTAG, "showAlert: msg = "+msg);
        Message message = Message.obtain();
        Bundle b = new Bundle();
        b.putCharArray(EXTRA_MSG,msg.toCharArray());
        message.setData(b);
        try
        {
                m_messenger.send(message);
        }
        catch (RemoteException e)
        {
                Log.i(QtTAG, "Exception sending message", e);
        }
	}


	/**
	 * Works from LOLLIPOP on, where IP settings live in hidden IpConfiguration and
	 * StaticIpConfiguration classes reached through reflection. It sets the STATIC assignment,
	 * builds a LinkAddress from address and prefix, fills gateway and DNS, and saves. Any missing
	 * class, method or field throws to the caller.
	 */
	private static void setStaticIpConfiguration(WifiManager manager, WifiConfiguration config, InetAddress ipAddress, int prefixLength, InetAddress gateWay, InetAddress [] dns) throws ClassNotFoundException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, NoSuchFieldException, InstantiationException 
	{
	    Object ipAssignment = getEnumValue("android.net.IpConfiguration$IpAssignment","STATIC");
	    callMethod(config, "setIpAssignment", new String[]{"android.net.IpConfiguration$IpAssignment"}, new Object[]{ipAssignment});
	
	    //Again using reflection, setup the ip address, gateway, dns locations and inject into the wifi config
	    Object linkAddress = newInstance("android.net.LinkAddress", 
	        new Class<?>[]{InetAddress.class, int.class}, 
	        new Object[]{ipAddress, prefixLength});
	
	    Object staticIpConfig = newInstance("android.net.StaticIpConfiguration");
	    setField(staticIpConfig, "ipAddress", linkAddress);
	    setField(staticIpConfig, "gateway", gateWay);
	    // The DNS list object is modified in place rather than replaced; clearing first makes the
	    // given array the whole list, in order.
	    ArrayList<InetAddress> dnsServers = getField(staticIpConfig, "dnsServers", ArrayList.class);
	    dnsServers.clear();
	    for (int dns_counter = 0; dns_counter < dns.length; dns_counter++) 
	    { 
	        dnsServers.add(dns[dns_counter]);
	    }
	
	    callMethod(config, "setStaticIpConfiguration", new String[]{"android.net.StaticIpConfiguration"}, new Object[]{staticIpConfig});
	
	    // updateNetwork pushes the changed config to the system and saveConfiguration persists it;
	    // without them the reflective changes stay in this object only.
	    manager.updateNetwork(config);
	    manager.saveConfiguration();
	}
	
	/**
	 * Sets the ipAssignment enum field by name ("STATIC" or "DHCP"). From LOLLIPOP on it goes
	 * through the config's own setIpAssignment and swallows any exception there; older versions set
	 * the field on the config itself and throw on failure.
	 */
	public static void setIpAssignment(String assign , WifiConfiguration wifiConf) throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException 
	{
	    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
        {
        	try
        	{
   		        callMethod(wifiConf, "setIpAssignment", new String[]{"android.net.IpConfiguration$IpAssignment"}, new Object[]{getEnumValue("android.net.IpConfiguration$IpAssignment", assign)});
   		        return;
        	}
        	catch( Exception ex)
        	{
        		ex.printStackTrace();
   		        return;
        	}
        }
		setEnumField(wifiConf,assign,"ipAssignment"); 
	}
	  
	/**
	 * For versions before LOLLIPOP_MR1, replaces every address in the config's hidden link
	 * properties with one LinkAddress of addr and prefixLength. If no link properties are present,
	 * it returns without change.
	 */
	public static void setIpAddress(InetAddress addr, int prefixLength,WifiConfiguration wifiConf) throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException, NoSuchMethodException, ClassNotFoundException, InstantiationException, InvocationTargetException 
	{
		
		Object linkProperties = null;
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1)
		{
    		Method getIpConfiguration = wifiConf.getClass().getMethod("getIpConfiguration");
    		linkProperties = getField(getIpConfiguration.invoke(wifiConf),"linkProperties"); 
		}
		else
		{		        
			linkProperties = getField(wifiConf,"linkProperties");
		}
		if(linkProperties == null)
			return;
		Class laClass = Class.forName("android.net.LinkAddress");
		Constructor laConstructor = laClass.getConstructor(new Class[]{InetAddress.class, int.class});
		Object linkAddress = laConstructor.newInstance(addr, prefixLength);
	
		// The private list is modified in place, so the config sees the change without a setter.
		ArrayList mLinkAddresses = (ArrayList)getDeclaredField(linkProperties,"mLinkAddresses");
		mLinkAddresses.clear();
		mLinkAddresses.add(linkAddress);
	}
  
	/**
	 * Replaces all gateways in the legacy link properties with this one; updateIPConfig falls back
	 * to setDefaultRoute when this throws.
	 */
	public static void setGateway(InetAddress gateway,WifiConfiguration wifiConf)throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InstantiationException, InvocationTargetException
	{
		Object linkProperties = getField(wifiConf,"linkProperties");
	    if(linkProperties == null)return;
	
	    ArrayList mGateways = (ArrayList) getDeclaredField(linkProperties,"mGateways");
	    mGateways.clear();
	    mGateways.add(gateway);
	}
  
	/**
	 * Builds a single RouteInfo for the gateway and makes it the only route, as an alternative to
	 * mGateways.
	 */
	public static void setDefaultRoute(InetAddress gateway,WifiConfiguration wifiConf)throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InstantiationException, InvocationTargetException
	{
		Object linkProperties = getField(wifiConf,"linkProperties");
	    if(linkProperties == null)return;
	
	    Class routeInfoClass = Class.forName("android.net.RouteInfo");
	    Constructor routeInfoConstructor = routeInfoClass.getConstructor(new Class[]{ InetAddress.class });
	    Object routeInfo = routeInfoConstructor.newInstance(gateway);
	
	    ArrayList mRoutes = (ArrayList) getDeclaredField(linkProperties,"mRoutes");
	    mRoutes.clear();
	    mRoutes.add(routeInfo);
	}
  
	/**
	 * Works on the legacy linkProperties field in the same way as setGateway.
	 */
	public static void setDNS(InetAddress dns,WifiConfiguration wifiConf)throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException
	{
		Object linkProperties = getField(wifiConf,"linkProperties");
		if(linkProperties == null)return;

		ArrayList<InetAddress> mDnses = (ArrayList<InetAddress>) getDeclaredField(linkProperties,"mDnses");
		mDnses.clear(); // replaces all DNS entries with the given one
		mDnses.add(dns);
	}
  
	/**
	 * Reads a public field, including inherited ones, through Class.getField.
	 */
	public static Object getField(Object obj, String name)throws SecurityException, NoSuchFieldException,IllegalArgumentException, IllegalAccessException
	{
		Field f =obj.getClass().getField(name);
		return f.get(obj);
	}
  
	/**
	 * Reads a field declared on the object's own class, even a private one, after making it
	 * accessible; inherited fields are not found.
	 */
	public static Object getDeclaredField(Object obj, String name)throws SecurityException, NoSuchFieldException,
	IllegalArgumentException, IllegalAccessException
	{
		Field f =obj.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}
  
	/**
	 * Converts value to a constant of the field's own enum type by name, so a wrong name throws
	 * IllegalArgumentException.
	 */
	public static void setEnumField(Object obj, String value, String name)throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException 
		{
		Field f =obj.getClass().getField(name);
		f.set(obj, Enum.valueOf((Class<Enum>) f.getType(), value));
		}
	
	private static Object newInstance(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException
	{
	    return newInstance(className, new Class<?>[0], new Object[0]);
	}

	/**
	 * Resolves the class by name and calls the public constructor that matches parameterClasses
	 * exactly.
	 */
	private static Object newInstance(String className, Class<?>[] parameterClasses, Object[] parameterValues) throws NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException 
	{
	    Class<?> clz = Class.forName(className);
	    Constructor<?> constructor = clz.getConstructor(parameterClasses);
	
	    return constructor.newInstance(parameterValues);
	}
	
	/**
	 * Loads a hidden enum by name and returns the named constant.
	 */
	private static Object getEnumValue(String enumClassName, String enumValue) throws ClassNotFoundException
	{
	    Class<Enum> enumClz = (Class<Enum>)Class.forName(enumClassName);
	    return Enum.valueOf(enumClz, enumValue);
	}
	
	/**
	 * Unlike getDeclaredField this does not call setAccessible, so it only works on fields the
	 * caller may already access.
	 */
	private static void setField(Object object, String fieldName, Object fieldValue) throws IllegalAccessException, IllegalArgumentException, NoSuchFieldException
	{
	    Field field = object.getClass().getDeclaredField(fieldName);
	    field.set(object, fieldValue);
	}
	
	/**
	 * Reads a declared field and casts it to type, throwing ClassCastException on a mismatch.
	 */
	private static <T> T getField(Object object, String fieldName, Class<T> type) throws IllegalAccessException, IllegalArgumentException, NoSuchFieldException
	{
	    return type.cast(object.getClass().getDeclaredField(fieldName).get(object));
	}
	
	/**
	 * Parameter types are given as class names so hidden classes can be named; the method must be
	 * declared on the object's own class.
	 */
	private static void callMethod(Object object, String methodName, String[] parameterTypes, Object[] parameterValues) throws ClassNotFoundException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException
	{
	    Class<?>[] parameterClasses = new Class<?>[parameterTypes.length];
	    for (int i = 0; i < parameterTypes.length; i++)
	    {
	        parameterClasses[i] = Class.forName(parameterTypes[i]);
	    }
	
	    Method method = object.getClass().getDeclaredMethod(methodName, parameterClasses);
	    method.invoke(object, parameterValues);
	}
  
	/**
	 * Removes the saved network whose stored SSID equals ssid exactly, so callers must pass the
	 * stored form, quotes included. With duplicates only the last match is removed. It returns 0
	 * whether or not anything was removed, and −1 with no WifiManager.
	 */
	public static int removeWifiConfig(String ssid)
	{
		if (m_wifi == null)
		{
			Log.i(QtTAG, "removeWifiConfig('"+ssid+ "') returns -1");
			return (-1);
		}
		
		List<WifiConfiguration> networks = m_wifi.getConfiguredNetworks();
		if (networks == null) // null while Wi-Fi is off
			networks = new ArrayList<WifiConfiguration>();
		WifiConfiguration wifi_config = null;
		boolean config_exists = false;
		for (WifiConfiguration existing_config : networks)
		{
			Log.i(QtTAG, "checking '" + existing_config.SSID + "'");
			if (existing_config.SSID.equals(ssid))
			{
				config_exists = true;
				wifi_config = existing_config;
			}
		}
		if (config_exists)
		{
			m_wifi.removeNetwork(wifi_config.networkId);
		}
		return (0);
	}

	/**
	 * Makes sure a saved network for ssid exists and connects to it; ssid must be in the stored
	 * form, quotes included. An existing config is only logged and re-applied, so key is used only
	 * when a new one is created. It returns −1 with no WifiManager, otherwise 0 even if adding
	 * failed.
	 */
	public static int updateWifiConfig(String ssid, String key)
	{
		if (m_wifi == null)
		{
			Log.i(QtTAG, "updateWifiConfig('"+ssid+ "','***') returns -1");
			return (-1);
		}
		
		List<WifiConfiguration> networks = m_wifi.getConfiguredNetworks();
		if (networks == null) // null while Wi-Fi is off
			networks = new ArrayList<WifiConfiguration>();
		boolean config_exists = false;
		WifiConfiguration wifi_config = null;
		for (WifiConfiguration existing_config : networks)
		{
			Log.i(QtTAG, "checking '" + existing_config.SSID + "'");
			if (existing_config.SSID.equals(ssid))
			{
				wifi_config = existing_config;
				config_exists = true;
			}
		}
		boolean new_config = false;
		if (config_exists)
		{
			Log.i(QtTAG,"Updating existing configuration ....");
			Log.i(QtTAG,"act_config.allowedAuthAlgorithms="+wifi_config.allowedAuthAlgorithms);
			Log.i(QtTAG,"act_config.allowedGroupCiphers="+wifi_config.allowedGroupCiphers);
			Log.i(QtTAG,"act_config.allowedKeyManagement="+wifi_config.allowedKeyManagement);
			Log.i(QtTAG,"act_config.allowedPairwiseCiphers="+wifi_config.allowedPairwiseCiphers);
			Log.i(QtTAG,"act_config.allowedProtocols="+wifi_config.allowedProtocols);
			Log.i(QtTAG,"act_config.SSID="+wifi_config.SSID);
			Log.i(QtTAG,"act_config.BSSID="+wifi_config.BSSID);
			Log.i(QtTAG,"act_config.preSharedKey="+(wifi_config.preSharedKey == null ? "null" : "***"));
			Log.i(QtTAG,"act_config.wepKeys[0]="+(wifi_config.wepKeys[0] == null ? "null" : "***"));
			Log.i(QtTAG,"act_config.wepTxKeyIndex="+wifi_config.wepTxKeyIndex);
			Log.i(QtTAG,"act_config.status="+wifi_config.status);
			Log.i(QtTAG,"act_config.hiddenSSID="+wifi_config.hiddenSSID);
			Log.i(QtTAG,"act_config.priority="+wifi_config.priority);
		}
		else
		{
			Log.i(QtTAG,"Creating new configuration ....");
			WifiConfiguration new_config_object = new WifiConfiguration();
		
			new_config_object.allowedAuthAlgorithms.clear();
			new_config_object.allowedGroupCiphers.clear();
			new_config_object.allowedKeyManagement.clear();
			new_config_object.allowedPairwiseCiphers.clear();
			new_config_object.allowedProtocols.clear();
			
			new_config_object.SSID = ssid; 
			new_config_object.preSharedKey = key;
			new_config_object.status = WifiConfiguration.Status.CURRENT;
			new_config_object.hiddenSSID = false;
			new_config_object.priority = 5;
			new_config_object.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			new_config_object.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			new_config_object.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			// A non-blank key makes a WPA/WPA2 PSK network with TKIP and CCMP; a blank key makes
			// an open network with no key management.
			if (key.trim().length() > 0)
			{
				new_config_object.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				new_config_object.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				new_config_object.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				new_config_object.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				new_config_object.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			}
			else
			{
				new_config_object.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			}

			// A negative id means the system rejected the config; config_exists then stays false
			// and nothing is applied.
			int networkId = m_wifi.addNetwork(new_config_object);

			if (networkId < 0)
			{
				Log.i(QtTAG,"Failed to add new configuration ....");
			}
			else
			{
				m_wifi.saveConfiguration();

				m_wifi.enableNetwork(networkId, false);
				m_wifi.saveConfiguration();
				// The config is read back from the system so it carries the assigned networkId and
				// stored fields; new_config marks it for reassociate rather than reconnect below.
				networks = m_wifi.getConfiguredNetworks();
				for (WifiConfiguration updated_config : networks)
				{
					Log.i(QtTAG, "checking '" + updated_config.SSID + "'");
					if (updated_config.SSID.equals(ssid))
					{
						wifi_config = updated_config;
						config_exists = true;
						new_config = true;
					}
				}
			}
		}
		if (config_exists)
		{
			Log.i(QtTAG,"Applying new settings ....");
			// updateNetwork returns the network id or −1; it is only logged. enableNetwork with
			// true then makes this the only enabled network.
			int networkId = m_wifi.updateNetwork(wifi_config);
			Log.i(QtTAG,"updateNetwork return networkID="+networkId +" [ was "+wifi_config.networkId+" ]" );
			m_wifi.enableNetwork(wifi_config.networkId, true);
			if (new_config)
				m_wifi.reassociate();
			else
				m_wifi.reconnect();
		}
		return 0;
	}

	/**
	 * Static mode is used only when address, gateway and DNS are all non-blank, and the netmask is
	 * always /24. It first writes the legacy system settings, then changes the saved config of
	 * ssid by reflection suited to the Android version, and finally re-applies and reconnects. It
	 * returns −1 with no WifiManager, otherwise 0 whether or not a config matched or reflection
	 * failed.
	 */
	public static int updateIPConfig(String ssid, String ipaddr, String gw, String dns)
	{
    	boolean use_static = ((ipaddr.trim().length() > 0)&&(gw.trim().length() > 0)&&(dns.trim().length() > 0));  // Check if all fields are set
    	
        // The flag is cleared first and set to "1" only after all static values are written, so
        // DHCP is the result when any field is blank.
        // Without the write-settings grant, or where a key is not a public setting, the writes
        // throw; the saved network below is still configured.
        try
        {
            Settings.System.putString(m_resolver, "wifi_use_static_ip", "0");
            
        	if (use_static)
        	{
                Settings.System.putString(m_resolver, "wifi_static_ip", ipaddr.trim());
                Settings.System.putString(m_resolver, "wifi_static_dns1", dns.trim());
                Settings.System.putString(m_resolver, "wifi_static_gateway", gw.trim());
                Settings.System.putString(m_resolver, "wifi_static_netmask", "255.255.255.0");
                Settings.System.putString(m_resolver, "wifi_use_static_ip", "1");
        	}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
		// The system settings are already written before this check, so they change even when −1
		// is returned.
		if (m_wifi == null)
		{
			Log.i(QtTAG, "updateIPConfig(WIFI='"+ssid+ "', IP Addr="+ipaddr+", GW="+gw+", DNS="+dns+") returns -1");
			return (-1);
		}
		boolean config_exists = false;
		WifiConfiguration wifi_config = null;
		List<WifiConfiguration> networks = m_wifi.getConfiguredNetworks();
		if (networks == null) // null while Wi-Fi is off
			networks = new ArrayList<WifiConfiguration>();
		for (WifiConfiguration existing_config : networks)
		{
			Log.i(QtTAG, "checking '" + existing_config.SSID + "'");
			if (existing_config.SSID.equals(ssid))
			{
				wifi_config = existing_config;
				config_exists = true;
			}
		}
		if (config_exists)
		{
			Log.i(QtTAG,"Updating existing configuration ....");

			if (use_static)
			{
				try
				{
					Log.i(QtTAG,"Setting Static IP mode ....");
					setIpAssignment("STATIC" , wifi_config); 
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					Log.i(QtTAG,"Setting DHCP mode ....");
					setIpAssignment("DHCP" , wifi_config);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// From LOLLIPOP on one reflective call sets the whole static configuration, with
			// the one DNS server listed twice. Older versions set address, gateway and DNS one by
			// one, each failure logged and skipped.
			if (use_static)
			{
    			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
    			{
    				try
    				{
    					setStaticIpConfiguration(m_wifi,wifi_config, InetAddress.getByName(ipaddr.trim()), 24, InetAddress.getByName(gw.trim()), new InetAddress[] {InetAddress.getByName(dns.trim()), InetAddress.getByName(dns.trim())} );
    				}
    				catch( Exception ex)
    				{
    					ex.printStackTrace();
    				}
    			}
    			else 
    			{
    				try
    				{
    					Log.i(QtTAG,"Setting IP address ....");
    					setIpAddress(InetAddress.getByName(ipaddr.trim()), 24, wifi_config);
    				}
    				catch (Exception e)
    				{
    					e.printStackTrace();
    				}
       
    				try
    				{
    					Log.i(QtTAG,"Setting Gateway ....");
    					setGateway(InetAddress.getByName(gw.trim()), wifi_config);
    				}
    				catch (Exception e)
    				{
    					e.printStackTrace();
    					// If the gateway list cannot be set, the gateway is installed as the only
    					// route instead.
    					try
    					{
    						Log.i(QtTAG,"Setting Default route ....");
    						setDefaultRoute(InetAddress.getByName(gw.trim()), wifi_config);
    					}
    					catch (Exception ex)
    					{
    						ex.printStackTrace();
    					}
       
    				}
       
    				try
    				{
    					Log.i(QtTAG,"Setting DNS ....");
    					setDNS(InetAddress.getByName(dns.trim()), wifi_config);
    				}
    				catch (Exception e)
    				{
    					e.printStackTrace();
    				}
    			}
			}
			// Runs even when every reflective step failed, so the network is always re-enabled and
			// reconnected once a config matched.
			Log.i(QtTAG,"Applying new settings ....");
			m_wifi.updateNetwork(wifi_config);
			m_wifi.enableNetwork(wifi_config.networkId, true);
			m_wifi.reconnect();
		}
		return 0;
	}

	/**
	 * Gathers API level, model, product, manufacturer and serial from Build and sends them to
	 * native code. The IMEI is read only on versions below ICE_CREAM_SANDWICH; otherwise it stays
	 * "", and a null result also becomes "".
	 */
	public static void getSystemInfo()
	{
    	Log.i(QtTAG,"GET SYSTEM INFO CALLED");
    	String imei="";
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if (m_telephony==null)
            {
            	Log.i(QtTAG,"Trying to get TelephonyManager poiner");
            	m_telephony = (TelephonyManager)m_instance.getSystemService(Context.TELEPHONY_SERVICE);
    			Log.i(QtTAG,"TelephonyManager poiner was invalid. Trying to get new one ==> "+m_telephony);
            }
            if (m_telephony != null)
            {
            	Log.i(QtTAG,"Trying to get IMEI");
            	imei = m_telephony.getDeviceId();
            }
            if (imei==null)
            	imei="";
        }
    	Log.i(QtTAG, "getSystemInfo() Android API Version: ["+Build.VERSION.SDK_INT+"]");
    	Log.i(QtTAG, "getSystemInfo() manufacturer: ["+Build.MANUFACTURER+"], product: ["+Build.PRODUCT+"] model: "+Build.MODEL);
    	Log.i(QtTAG, "getSystemInfo() SerialNr: ["+Build.SERIAL+"]");
    	Log.i(QtTAG, "getSystemInfo() IMEI: ["+imei+"]");
    	
    	getSystemInfoCallback(Build.VERSION.SDK_INT,Build.MODEL,Build.PRODUCT,Build.MANUFACTURER,Build.SERIAL,imei);
    	Log.i(QtTAG, "GET SYSTEM INFO FINISHED");	
	}

	/**
	 * Implemented in native code through JNI; the Java side only calls these three to report
	 * system info, Wi-Fi info and key presses.
	 */
	private static native void getSystemInfoCallback(int apiVersion,String model,String product,String manufacturer,String serial, String imei);
	private static native void getWifiInfoCallback(int networkID, String currentNetwork,int rssi,String ip,String ipv6);
	private static native void keyPressCallback(int keycode, int repeat_count);
}
