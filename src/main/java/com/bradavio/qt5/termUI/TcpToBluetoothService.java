/*
 * Keeps a foreground service that accepts TCP clients on port 9100 and copies their bytes to an
 * RFCOMM Bluetooth socket opened to the address in the start intent. onStartCommand posts the
 * notification and starts the server thread, which serves one client at a time and opens the
 * Bluetooth link on first need. The link state lives in volatile fields shared with reconnect
 * threads, and the synchronized connect methods stop two threads from connecting at once. A
 * connect or write failure schedules a retry five seconds later.
 */
package com.bradavio.qt5.termUI;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

public class TcpToBluetoothService extends Service {
    private static final String TAG = "TcpToBluetoothService";
    private static final int TCP_PORT = 9100;
    /**
     * Service record UUID that the RFCOMM connect looks up on the remote device.
     */
    private static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket bluetoothSocket;
    private volatile OutputStream outputStream;
    private String bluetoothAddress;
    private volatile boolean isBluetoothConnected = false;
    private ServerSocket serverSocket;
    /**
     * Created with the service on the main thread, so delayed reconnects run on the main looper,
     * which only spawns a worker thread for the blocking connect.
     */
    private Handler reconnectHandler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart delivers a null intent, so the restarted service stays in the
        // foreground but starts no TCP server.
        bluetoothAddress = intent != null ? intent.getStringExtra("BLUETOOTH_DEVICE_ADDRESS") : null;

        // Notificación para mantener el servicio en primer plano
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "service_channel", "TCP to Bluetooth Service", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "service_channel")
                .setContentTitle("TCP to Bluetooth Bridge")
                .setContentText("Running...")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        startForeground(1, builder.build());

        if (bluetoothAddress != null) {
            // A second start with an address launches another thread whose bind to 9100 fails
            // while the first server holds the port; that thread only logs the error.
            new Thread(this::startTcpServer).start();
        }

        return START_STICKY;
    }

    private void startTcpServer() {
        try {
            Log.d(TAG, "Trying to start TCP Server on port " + TCP_PORT);
            // The field is assigned only after the bind succeeds, so onDestroy can close it;
            // try-with-resources closes it when the loop ends.
            try (ServerSocket serverSocket = this.serverSocket = new ServerSocket(TCP_PORT)) {
                Log.d(TAG, "TCP Server started on port " + TCP_PORT);
                while (!serverSocket.isClosed()) {
                    // After onDestroy closes the server socket, accept throws, the inner catch
                    // logs it, and the isClosed check then ends the loop.
                    try (Socket socket = serverSocket.accept()) {
                        Log.d(TAG, "Client connected: " + socket.getInetAddress());
                        if (ensureBluetoothConnection()) {
                            forwardData(socket.getInputStream());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Client connection error: " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "TCP Server error: " + e.getMessage());
        }
    }

    /**
     * Returns at once when the flag says connected; otherwise it connects on the calling thread,
     * and a false result drops the client unread.
     */
    private synchronized boolean ensureBluetoothConnection() {
        if (isBluetoothConnected) {
            return true;
        }

        return connectToBluetoothDevice();
    }

    private synchronized boolean connectToBluetoothDevice() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Bluetooth not supported");
            return false;
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(bluetoothAddress);
        try {
            bluetoothSocket = device.createRfcommSocketToServiceRecord(BT_UUID);
            bluetoothSocket.connect();
            outputStream = bluetoothSocket.getOutputStream();
            isBluetoothConnected = true;
            Log.d(TAG, "Connected to Bluetooth device: " + bluetoothAddress);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Bluetooth connection failed: " + e.getMessage());
            isBluetoothConnected = false;
            scheduleReconnect();
            return false;
        }
    }

    private void scheduleReconnect() {
        Log.d(TAG, "Scheduling Bluetooth reconnect in 5 seconds...");
        // Waits 5000 ms on the Handler, then starts a new thread because connect blocks.
        reconnectHandler.postDelayed(() -> new Thread(this::connectToBluetoothDevice).start(), 5000);
    }

    private void forwardData(InputStream inputStream) {
        try {
            byte[] buffer = new byte[1024];
            int bytesRead;
            // Copies until the client's end of stream, with at most 1024 bytes per write and a
            // flush after each write. For example, a 2500-byte upload needs at least three writes.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                if (isBluetoothConnected) {
                    outputStream.write(buffer, 0, bytesRead);
                    outputStream.flush();
                    Log.d(TAG, "Forwarded " + bytesRead + " bytes to Bluetooth");
                } else {
                    Log.e(TAG, "Bluetooth disconnected. Stopping data transfer.");
                    scheduleReconnect();
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error forwarding data: " + e.getMessage());
            // Clearing the flag makes the next client trigger a fresh connect instead of writing
            // to the failed stream.
            isBluetoothConnected = false;
            scheduleReconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error closing sockets: " + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
