/*
 * Starts TcpToBluetoothService with the given MAC address in the extra key that the service reads
 * in onStartCommand. The service opens its TCP server only when that address is non-null.
 */
package com.bradavio.qt5.termUI;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BtServiceStarter {

    private static final String TAG = "BtServiceStarter";

    public static void startTcpToBluetoothService(Context context, String mac) {
        Log.d(TAG, "startTcpToBluetoothService - mac = " + mac);
        Intent intent = new Intent(context, TcpToBluetoothService.class);
        intent.putExtra("BLUETOOTH_DEVICE_ADDRESS", mac);
        context.startService(intent);
    }
}
