/*
 * Runs once at launch. It resets the stored Bluetooth state, turns on the Bluetooth adapter and
 * schedules three steps: start and bind BluetoothService at 1 s, connect at 2 s, and open
 * HomeActivity at 4 s. While it is started, it listens for "NewServiceNotification" broadcasts. It
 * answers a 14-digit reply with a computed code and records bt_ok or bt_fail in
 * MyApplication.flag_bt_state.
 */
package in.brarovia.trw;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends
        AppCompatActivity {

    static boolean mBounded;
    static BluetoothService bservice;
    static Intent intent;
    Context context;
    SharedPreferences sharedPref;
    static SharedPreferences sp_cnt;
    static SharedPreferences.Editor editor;
    static SharedPreferences.Editor editor2;
    Snackbar snackbar;
    private boolean mIsReceiverRegistered = false;
    private MessageReceiver mMessageReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        context = new SplashActivity();
        // "bt_bool" in the "bt_state" preferences is forced to false on every launch; commit()
        // writes it before the steps go on.
        sp_cnt = getSharedPreferences("bt_state", MODE_PRIVATE);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = sp_cnt.edit();
        editor2 = sharedPref.edit();
        editor.putBoolean("bt_bool", false);
        editor.commit();
        // Launch flags in MyApplication are reset here each time the splash screen starts.
        MyApplication.flag_gps_alert = 0;
        MyApplication.flag_application_launch = 1;
        MyApplication.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is enabled directly when it is off, with no user prompt.
        if (!MyApplication.bluetoothAdapter.isEnabled()) {
            MyApplication.bluetoothAdapter.enable();
        }
        // Binds with SettingsFragment.mConnection, so the bound service becomes
        // SettingsFragment.bservice, which Connect_Class uses.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        try {
                            Intent i = new Intent(SplashActivity.this, BluetoothService.class);
                            startService(i);
                            mBounded = bindService(i, SettingsFragment.mConnection, BIND_AUTO_CREATE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } // This method will be executed once the timer is over
                },
                1000);
        // Runs one second after the bind, so SettingsFragment.bservice has had time to be set; if
        // it is still null, the exception is printed inside Connect_Class.
        new android.os.Handler().postDelayed(new Runnable() {
            public void run() {
                new Connect_Class().execute("", "");
            }
        }, 2000);
        // Opens HomeActivity and finishes; onStop then unregisters the receiver and unbinds if
        // still bound.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        intent = new Intent(SplashActivity.this, HomeActivity.class);
                        startActivity(intent);
                        finish();
                    } // This method will be executed once the timer is over
                },
                4000);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Keeps mBounded and bservice in step with the connection: both are set on connect and cleared
     * on disconnect.
     */
    static ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            bservice = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            BluetoothService.LocalBinder mLocalBinder = (BluetoothService.LocalBinder) service;
            bservice = mLocalBinder.getServerInstance();
        }
    };

    /**
     * Calls bt_connect off the main thread. Errors are printed, and the result is always null.
     */
    public class Connect_Class extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            try {
                SettingsFragment.bservice.bt_connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("NewServiceNotification");
        mMessageReceiver = new MessageReceiver();
        registerReceiver(mMessageReceiver, filter);
        mIsReceiverRegistered = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(mMessageReceiver);
        // Unbinds only when bindService reported success, then clears the flag so a second stop
        // does not unbind again.
        if (mBounded) {
            unbindService(SettingsFragment.mConnection);
            mBounded = false;
        }
    }

    public class MessageReceiver extends BroadcastReceiver {
        public void onReceive(Context aContext, Intent aIntent) {
            Bundle bundle = aIntent.getExtras();
            if (bundle != null) {
                String messageStr = bundle.getString("Data");
                if (messageStr.trim().equals("DISCONNECT")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(SplashActivity.this);
                    builder1.setMessage("Unable to communicate with the vehicle please turn on the ignition and try again");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                byte[] msg = ("#EXIT").getBytes();
                                MyApplication.outputStream.write(msg);
                                MyApplication.outputStream.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                } else if (messageStr.trim().matches("\\d{14}")) {
                    MyApplication.char_imei = messageStr.trim().toCharArray();
                    MyApplication.i_imei = 0;
                    for (int i = 0; i < MyApplication.char_imei.length; i++) {
                        if ((i + 1) % 2 == 0) {
                            int e_val = Integer.parseInt(String.valueOf(MyApplication.char_imei[i])) * 2;
                            if (e_val > 9) {
                                char[] arr_eval = String.valueOf(e_val).toCharArray();
                                e_val = Integer.parseInt(String.valueOf(arr_eval[0])) + Integer.parseInt(String.valueOf(arr_eval[1]));
                                MyApplication.i_imei += e_val;
                            } else {
                                MyApplication.i_imei += e_val;
                            }
                        } else {
                            MyApplication.i_imei += Integer.parseInt(String.valueOf(MyApplication.char_imei[i]));
                        }
                    }
                    try {
                        String str_val = String.valueOf((int) (Math.random() * 9.0) + 1) + String.valueOf((10 - MyApplication.i_imei % 10) % 10) + String.valueOf((int) (Math.random() * 9.0) + 1);
                        byte[] msg = ("©TRW" + String.valueOf(Integer.parseInt(str_val) * 2) + "\r\n").getBytes();
                        MyApplication.outputStream.write(msg);
                        MyApplication.outputStream.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (messageStr.trim().equals("bt_ok")) {
                    MyApplication.flag_bt_state = 1;
                } else if (messageStr.trim().equals("bt_fail")) {
                    MyApplication.flag_bt_state = 0;
                }
            }
        }
    }
}
