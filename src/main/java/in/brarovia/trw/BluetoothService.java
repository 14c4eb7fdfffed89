/*
 * Keeps one RFCOMM link to a device whose address is stored in shared preferences and turns what
 * arrives on it into broadcasts. A client binds through LocalBinder and calls bt_connect, which
 * builds a ConnectThread. Its constructor connects on the caller's thread and publishes the socket
 * and output stream in MyApplication. run then reads on the new thread and broadcasts each
 * received line under the "Data" extra of a NEW_SERVICE_NOTIFICATION intent. Status goes out on
 * the same channel as the strings "bt_ok" and "bt_fail", so receivers tell status from device text
 * by its value.
 */
package in.brarovia.trw;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothService extends Service {

    public static final String NEW_SERVICE_NOTIFICATION = "NewServiceNotification";
    public static final String BROADCAST_FIELD_TYPE = "Type";
    public static final String BROADCAST_FIELD_DATA = "Data";
    public static final int NOTIFICATION_TYPE_CONTROL_MSG = 1;
    public static final int NOTIFICATION_TYPE_DEVICE_MSG = 2;
    public static final int CONTROL_MSG_CONNECTION_FAILED = 101;
    public static final int CONTROL_MSG_CONNECTION_SUCCEDED = 102;

    private int mState;
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Static, and replaced by each bt_connect call.
     */
    private static ConnectThread mConnectThread;
    /**
     * onCreate sets both to the same default preferences. sp supplies the device address, and
     * editor records the link status from the reader thread.
     */
    static SharedPreferences sharedPrefs, sp;
    static SharedPreferences.Editor editor;
    private static BluetoothService mSelfInstance = null;




    public static final String KEY_BT_DEVICE_ADDRESS = "BluetoothService.BTDeviceAddress";

    @Override
    public void onCreate() {
        super.onCreate();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mSelfInstance = this;
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPrefs.edit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // not read, so a restart with a null intent needs no handling here.
        return START_STICKY;
    }

    IBinder mBinder = new LocalBinder();

    /**
     * Returned from onBind so that clients in the same process can call bt_connect directly on the
     * service object.
     */
    public class LocalBinder extends Binder {
        public BluetoothService getServerInstance() {
            return BluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private synchronized void setState(int aState) {
        mState = aState;
    }



    public class ConnectThread extends Thread {
        private BluetoothSocket mmSocket = null;
        private BluetoothDevice mmDevice = null;
        private InputStream mmInStream = null;
        private OutputStream mmOutStream = null;
        private boolean  isCancelled = false;

        /**
         * The connection is made here, on the thread that calls bt_connect, before start() is
         * called, so connect() blocks that caller. On success it broadcasts "bt_ok". Any failure,
         * including an invalid address from getRemoteDevice, closes the socket if one was made,
         * broadcasts "bt_fail" and leaves the state unchanged.
         */
        public ConnectThread(String str_device) {
            try {
                mmDevice = mBluetoothAdapter.getRemoteDevice(str_device);
                mmSocket = createBluetoothSocket(mmDevice);
                mmSocket.connect();
                mmOutStream = mmSocket.getOutputStream();
                mmInStream = mmSocket.getInputStream();
                // Published before the broadcast, so a receiver reacting to "bt_ok" can already
                // write through MyApplication.outputStream.
                MyApplication.bluetoothSocket = mmSocket;
                MyApplication.outputStream = mmOutStream;
                Intent broadcastIntent = new Intent(NEW_SERVICE_NOTIFICATION);
                broadcastIntent.putExtra("Data", "bt_ok");
                sendBroadcast(broadcastIntent);
                setState(STATE_CONNECTED);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    mmSocket.close();
                } catch (Exception ex) {    }
                Intent broadcastIntent = new Intent(NEW_SERVICE_NOTIFICATION);
                broadcastIntent.putExtra("Data", "bt_fail");
                sendBroadcast(broadcastIntent);
            }
        }

        public void run() {
            try {
                // A fixed line is sent before any read. If the connect failed before the streams
                // were opened, the exception from write lands in the outermost catch, which only
                // logs it.
                String message = "©EXAMPLECO\n";
                write(message.getBytes());
                // Holds the text after the last newline seen so far and carries it into the next
                // chunk until a newline completes it.
                String validMsg = new String();
                byte[] buffer = new byte[1024];
                try {
                    while (true) {
                        // When the socket reports it is disconnected, the loop ends after one
                        // "bt_fail" broadcast and does not call connectionFailed.
                        if (mmSocket.isConnected()) {
                            // read blocks until data arrives and throws once cancel closes the
                            // socket. A return of -1 makes the String constructor throw, so both
                            // cases leave through the outer catch.
                            int bytes = mmInStream.read(buffer);
                            String readMessage = new String(buffer, 0, bytes);
                            // Everything up to the last newline in a chunk is appended to the
                            // pending text, which is sent line by line, each without its CR LF.
                            // Example: pending "" and chunk "AB\r\nCD\r\nEF" give endIdx 7,
                            // broadcasts "AB" and "CD", pending "EF".
                            int endIdx = readMessage.lastIndexOf("\n");
                            if (endIdx == -1) {
                                validMsg += readMessage;
                            } else {
                                try {
                                    validMsg += readMessage.substring(0, endIdx + 1);
                                    // Blank lines between two newlines are broadcast as empty
                                    // strings, while split drops trailing empty ones. Example:
                                    // "A\r\n\r\nB\n" broadcasts "A", "" and "B".
                                    for (String line : validMsg.split("\r?\n")) {
                                        Intent broadcastIntent = new Intent(NEW_SERVICE_NOTIFICATION);
                                        broadcastIntent.putExtra("Data", line);
                                        sendBroadcast(broadcastIntent);
                                    }
                                    // A chunk ending in a bare "\n" takes the else branch, where
                                    // substring(endIdx + 1) is also empty, so either ending resets
                                    // the pending text.
                                    if (readMessage.endsWith("\r\n")) {
                                        validMsg = "";
                                    } else {
                                        validMsg = readMessage.substring(endIdx + 1);
                                    }
                                } catch (Exception ex) {
                                    // A failure here is logged and the loop keeps reading.
                                    ex.printStackTrace();
                                }
                            }

                        } else {
                            MyApplication.flag_bt_state = 0;
                            Intent broadcastIntent = new Intent(NEW_SERVICE_NOTIFICATION);
                            broadcastIntent.putExtra("Data", "bt_fail");
                            sendBroadcast(broadcastIntent);
                            break;
                        }
                    }
                } catch (Exception exx) {
                    MyApplication.flag_bt_state = 0;
                    Intent broadcastIntent = new Intent(NEW_SERVICE_NOTIFICATION);
                    broadcastIntent.putExtra("Data", "bt_fail");
                    sendBroadcast(broadcastIntent);
                    editor.putString("bt_stat", "Disconnected").commit();
                    // cancel sets isCancelled before closing the socket, so a deliberate close
                    // still broadcasts "bt_fail" but does not stop the service.
                    if (!isCancelled) {
                        connectionFailed();
                    }
                }
            } catch (Exception apx) {
                apx.printStackTrace();
            }
        }

        /**
         * IOExceptions are swallowed, so a caller cannot tell a failed write from a sent one.
         */
        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
            } catch (IOException ex) { }
        }

        public void cancel() {
            try {
                isCancelled = true;
                mmSocket.close();
            } catch (IOException ex) {    }
        }
    }

    private static BluetoothSocket createBluetoothSocket(BluetoothDevice device) throws IOException {
        // From API 10 on, the insecure RFCOMM socket is created through reflection. Any reflection
        // failure is logged and falls through to the secure socket with the same
        // MyApplication.MY_UUID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                final Method m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", new Class[]{UUID.class});
                return (BluetoothSocket) m.invoke(device, MyApplication.MY_UUID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return device.createRfcommSocketToServiceRecord(MyApplication.MY_UUID);
    }


    /**
     * Runs on the reader thread. Any exception from dismissing MyApplication.pd, including a null
     * dialog, is logged, so the broadcast and stopSelf still happen.
     */
    private void connectionFailed() {
        setState(STATE_NONE);
        MyApplication.flag_bt_state = 0;
        try {
            MyApplication.pd.dismiss();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        Intent broadcastIntent = new Intent(NEW_SERVICE_NOTIFICATION);
        broadcastIntent.putExtra(BROADCAST_FIELD_DATA, "bt_fail");
        sendBroadcast(broadcastIntent);
        stopSelf();
        mSelfInstance = null;
    }

    /**
     * Blocks the caller for the whole connect attempt, because the ConnectThread constructor does
     * the connecting, and start() follows even after a failure. When no address is stored, the
     * empty default is not a valid address, so the constructor takes its failure path.
     */
    public void bt_connect() {
        mConnectThread = new ConnectThread(sp.getString("bt_mac",""));
        mConnectThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
