/*
 * Runs the settings screen, which lets the user choose a bonded Bluetooth device to connect to,
 * scan for and bond new devices, send a firmware-over-the-air key, open the sign-up, about and
 * privacy screens, and record the phone's location. onCreate wires every preference listener, then
 * starts and binds BluetoothService and reads the last chosen device from the default shared
 * preferences. Choosing a device saves its name and MAC and runs Connect_Class. Connect_Class
 * calls bservice.bt_connect off the main thread, and the outcome comes back as
 * "NewServiceNotification" broadcasts that MessageReceiver handles while the fragment is started.
 * A scan uses mReceiver to collect matching unbonded devices and shows them when discovery
 * finishes, with flag_pair_dialog blocking a second scan meanwhile.
 */
package in.brarovia.trw;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class SettingsFragment extends PreferenceFragment implements
        LocationListener {
    Preference pref_bt_pair, pref_about;
    /**
     * Static, so it is replaced by each new instance's onCreate; the connect task, the discovery
     * receiver and the FOTA progress messages all show and dismiss this same dialog.
     */
    static ProgressDialog pd;
    BluetoothAdapter ba;
    IntentFilter filter;
    /**
     * 0 means no scan is running and 1 means one is; the pair click sets it to 1, and every early
     * exit and both outcomes of a finished discovery set it back to 0.
     */
    static int flag_pair_dialog = 0;
    Snackbar snackbar;
    /**
     * Null until mConnection's onServiceConnected runs and again after onServiceDisconnected;
     * Connect_Class calls through it.
     */
    static BluetoothService bservice;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop, which must
     * reset it by hand because unbinding does not call onServiceDisconnected.
     */
    static boolean mBounded;
    static SharedPreferences sp;
    SharedPreferences.Editor editor;

    Set<BluetoothDevice> pairedDevices;
    Preference pref_bt_connect, pref_fota, pref_auth, pref_privacy;
    MyApplication app;

    String str_mac;
    String[] str_array;
    String itemValue;
    final String tag = "SettingsFragment";
    /**
     * Raw list of "name\naddress" strings for the bonded devices, rebuilt on every connect click.
     */
    ArrayList list;
    /**
     * Snapshot of the bonded devices taken when a scan starts, so devices already bonded are left
     * out of the pair dialog.
     */
    ArrayList<BluetoothDevice> bt_paired = new ArrayList<BluetoothDevice>();
    /**
     * bt_names and bt_device are parallel lists: row i of the pair dialog shows bt_names.get(i)
     * and bonds bt_device.get(i), so both must be added to and cleared together.
     */
    ArrayList<String> bt_names = new ArrayList<String>();
    ArrayList<BluetoothDevice> bt_device = new ArrayList<BluetoothDevice>();
    /**
     * One builder, shared by the connect dialog and the pair dialog; each use sets a new title and
     * item list before create().
     */
    static AlertDialog.Builder builder;
    /**
     * Holds the most recently created list dialog so the pair dialog's click handler can dismiss
     * it.
     */
    static AlertDialog alert;

    /**
     * Request codes checked in onRequestPermissionsResult; isPermissionGranted asks with code 1
     * instead, which no case there handles, so the user has to tap again after granting.
     */
    final static int REQUEST_FINE_LOCATION = 3;
    final static int REQUEST_COURSE_LOCATION = 4;
    GPSTracker gps;

    LocationManager locationManager;
    static String mprovider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preference XML must be inflated before the findPreference calls below, or they would
        // return null.
        addPreferencesFromResource(R.xml.preference);
        app = new MyApplication(getActivity());
        pd = new ProgressDialog(getActivity());
        ba = BluetoothAdapter.getDefaultAdapter();
        filter = new IntentFilter();

        builder = new AlertDialog.Builder(getActivity());
        pref_bt_pair = findPreference("bt_pair");
        pref_fota = findPreference("device_fota");
        pref_auth = findPreference("device_auth");
        pref_privacy = findPreference("privacy_policy");
        pref_about = findPreference("app_about");
        pref_bt_connect = findPreference("bt_mac");
        // The keys bt_cnt_name and bt_mac hold the last device picked in the connect dialog and
        // are read back here on every creation.
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = sp.edit();





        // Three cases: no saved name gives a prompt; a saved name with no bonded devices left
        // clears both saved keys so the stale choice is dropped; otherwise the saved name becomes
        // the summary.
        if (sp.getString("bt_cnt_name", "").trim().equals(null) || sp.getString("bt_cnt_name", "").trim().equals("")) {
            pref_bt_connect.setSummary("Select Bluetooth device from list");
        } else {
            if (ba.getBondedDevices().size() == 0) {
                pref_bt_connect.setSummary("No bluetooth device found please pair bluetooth device");
                editor.putString("bt_cnt_name", "");
                editor.putString("bt_mac", "");
                // commit writes synchronously, so the cleared keys are in place before the rest of
                // onCreate reads preferences.
                editor.commit();
            } else {
                pref_bt_connect.setSummary(sp.getString("bt_cnt_name", ""));
            }
        }





        // Starting the service before binding keeps it running after this fragment unbinds in
        // onStop; the binder reaches mConnection asynchronously, so bservice can still be null
        // right after this.
        Intent i = new Intent(getActivity(), BluetoothService.class);
        getActivity().startService(i);
        getActivity().bindService(i, mConnection, getActivity().BIND_AUTO_CREATE);

        locationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // An empty Criteria with enabledOnly false lets any provider be returned, including one
        // that is switched off.
        mprovider = locationManager.getBestProvider(criteria, false);




        // enable() returns at once while the adapter turns on in the background, so bonded-device
        // calls made soon after may still see it off.
        if (!ba.isEnabled()) {
            ba.enable();
        }


        // Closes and drops the shared socket before offering a new device; when there is nothing
        // to close the exception is only printed and the dialog is still built.
        pref_bt_connect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    MyApplication.bluetoothSocket.close();
                    MyApplication.bluetoothSocket = null;
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e1) {
                        return false;
                    }
                }

                try {
                    Set<BluetoothDevice> pairedDevices = ba.getBondedDevices();
                    list = new ArrayList();
                    for (BluetoothDevice bt : pairedDevices) {
                        // The newline joins name and address so the item click can split them
                        // back; for example "Module\n00:11:22:33:44:55" splits into the name at
                        // index 0 and the MAC at index 1.
                        list.add((bt.getName() + "\n" + bt.getAddress()));
                    }
                    final String[] array = new String[list.size()];
                    for (int j = 0; j < list.size(); j++) {
                        array[j] = (String) list.get(j);
                    }


                    builder.setTitle("Choose Bluetooth Device");
                    builder.setItems(array, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // item is the tapped row's index into array, which was built in the
                            // same order as list.
                            itemValue = array[item];
                            str_array = itemValue.split("\n");
                            str_mac = str_array[1];
                            editor.putString("bt_cnt_name", str_array[0]);
                            editor.putString("bt_mac", str_mac);
                            editor.commit();
                            pref_bt_connect.setSummary(sp.getString("bt_cnt_name", ""));
                            // Saves the choice and updates the summary before connecting, so the
                            // summary shows the new device even if the connection then fails.
                            new Connect_Class().execute("", "");
                        }
                    });

                    alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                }
                // Returning false leaves the preference's default click handling in place.
                return false;
            }
        });

        pref_auth.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), SignUpActivity.class);
                startActivity(i);

                return false;
            }
        });

        pref_about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), AboutActivity.class);
                startActivity(i);

                return false;
            }
        });


        pref_privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), PrivacyPolicy.class);
                startActivity(i);

                return false;
            }
        });


        // An empty key only shows a snackbar; otherwise "FOTA1_" plus the key plus CRLF goes to
        // the shared output stream, and progress arrives later as FOTA_* broadcasts.
        pref_fota.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    if (newValue.toString().equals("") || newValue.toString().equals(null)) {
                        snackbar.make(getView(), "Please Enter Key", Snackbar.LENGTH_LONG).show();
                    } else {
                        byte[] msg1 = ("FOTA1_" + newValue.toString() + "\r\n").getBytes();
                        MyApplication.outputStream.write(msg1);
                        MyApplication.outputStream.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false rejects the change, so the typed key is never saved to the
                // preferences.
                return false;
            }
        });


        pref_bt_pair.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The guard drops taps while a scan is already running; each branch below that
                // does not start discovery puts the flag back to 0.
                if (flag_pair_dialog == 0) {
                    flag_pair_dialog = 1;
                    if (ba.isEnabled()) {

                        // All three lists are emptied so results from an earlier scan cannot
                        // appear or shift the index mapping.
                        bt_names.clear();
                        bt_device.clear();
                        bt_paired.clear();
                        Set<BluetoothDevice> devices = ba.getBondedDevices();

                        for (BluetoothDevice device : devices) {
                            bt_paired.add(device);
                        }




                        // Discovery starts only once coarse location is granted; the receiver is
                        // registered before startDiscovery so the first ACTION_FOUND events are
                        // not missed.
                        if (isPermissionGranted()) {
                            pd.setMessage("Searching Bluetooth Devices");
                            pd.setCanceledOnTouchOutside(false);
                            pd.show();
                            filter.addAction(BluetoothDevice.ACTION_FOUND);
                            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                            getActivity().registerReceiver(mReceiver, filter);
                            ba.startDiscovery();
                        } else {
                            flag_pair_dialog = 0;
                        }

                    } else {
                        flag_pair_dialog = 0;
                        snackbar.make(getView(), "Please Enable Bluetooth", Snackbar.LENGTH_LONG).show();
                    }
                }

                return false;
            }
        });

        // Fine location is requested at creation; when it is already granted the location is read
        // at once.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                get_latlng();
            }
        }

    }


    public boolean isPermissionGranted() {
        boolean return_flag = false;
        // From API 23 on, location is a runtime permission that discovery results need; below that
        // it is granted at install time, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                return_flag = true;
            } else {
                Log.v("TAG", "Permission is revoked");
                // On refusal the scan flag is reset and the request is made, and false is returned
                // so this tap starts no scan.
                flag_pair_dialog = 0;
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                return_flag = false;
            }
        } else {
            Log.v("TAG", "Permission is granted");
            return_flag = true;
        }

        return return_flag;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Repeats the enable request from onCreate once the view exists.
        if (!ba.isEnabled()) {
            ba.enable();
        }
    }


    /**
     * Static, so every instance binds and unbinds through the same callback object and writes the
     * same static bservice and mBounded.
     */
    static ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            bservice = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            // The cast only succeeds for a binder returned by BluetoothService in the same
            // process.
            BluetoothService.LocalBinder mLocalBinder = (BluetoothService.LocalBinder) service;
            bservice = mLocalBinder.getServerInstance();
        }
    };


    /**
     * ACTION_FOUND events fill bt_names and bt_device during a scan, and ACTION_DISCOVERY_FINISHED
     * turns what was collected into either a pick list or a "none found" message.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                try {
                    pd.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A non-empty result becomes a pick list; an empty one shows a simple message
                // dialog.
                if (bt_names.size() > 0) {
                    String[] array = new String[bt_names.size()];
                    for (int j = 0; j < bt_names.size(); j++) {
                        array[j] = bt_names.get(j);
                    }


                    builder.setTitle("Pair Bluetooth");
                    builder.setItems(array, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            try {
                                // createBond returns true when bonding has started; this fragment
                                // is then replaced by a new SettingsFragment in content_frame,
                                // whose onCreate rebuilds everything.
                                Boolean isPaired = createBond(bt_device.get(item));
                                if (isPaired) {
                                    Fragment fragment = new SettingsFragment();
                                    FragmentManager fragmentManager = getFragmentManager();
                                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // Dismissed whether or not bonding started, since a tap always
                                // ends the choice.
                                alert.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    alert = builder.create();
                    alert.show();
                    // Reset once the list is showing, so another scan can begin while the dialog
                    // is open.
                    flag_pair_dialog = 0;
                } else if (bt_names.size() == 0) {
                    Log.d(tag, "no device");
                    flag_pair_dialog = 0;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("No Bluetooth Device found");
                    builder.setCancelable(true);

                    builder.setPositiveButton(
                            "ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert11 = builder.create();
                    alert11.show();

                }

            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                try {
                    // Keeps only named devices whose trimmed name contains the fixed filter text,
                    // skipping ones already bonded and ones already found in this scan, since
                    // ACTION_FOUND can fire more than once per device; a device with no name
                    // throws inside the try and is skipped.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        Log.d(tag, device.getName().toString());
                        if (device.getName().toString().trim().contains("TRW")) {
                            if (contains(bt_paired, device)) {
                                Log.d(tag, "already paired");
                            } else if (contains(bt_device, device)) {
                                Log.d(tag, "contains");
                            } else {
                                bt_names.add(device.getName().toString().trim());
                                bt_device.add(device);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    };


    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // Stored as "lat,lng", for example "12.97,77.59"; get_latlng writes a space-separated
            // form to a different field.
            MyApplication.str_module_location = location.getLatitude() + "," + location.getLongitude();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }


    private class Bt_pairing extends AsyncTask<BluetoothDevice, Void, String> {
        @Override
        protected String doInBackground(BluetoothDevice... params) {

            try {
                Method deviceMethod = params.getClass().getMethod("createBond", (Class[]) null);
                deviceMethod.invoke(params, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread after the background work and dismisses the shared progress
         * dialog.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // MessageReceiver is registered here and unregistered in onStop, so broadcasts arrive only
        // while the fragment is started.
        IntentFilter filter = new IntentFilter("NewServiceNotification");
        mMessageReceiver = new MessageReceiver();
        getActivity().registerReceiver(mMessageReceiver, filter);
        mIsReceiverRegistered = true;


    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mMessageReceiver);
        // Unbinds only if bound; after that bservice keeps its last value, since
        // onServiceDisconnected is not called on an unbind.
        if (mBounded) {
            getActivity().unbindService(mConnection);
            mBounded = false;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // No search was started from this screen.
        }
    }

    private MessageReceiver mMessageReceiver;
    private boolean mIsReceiverRegistered = false;

    /**
     * Dispatches on the trimmed "Data" extra; equals branches need the exact text, while contains
     * branches also match longer messages, so a message such as "FOTA_GET_45" is caught by the
     * contains test for FOTA_GET.
     */
    public class MessageReceiver extends BroadcastReceiver {
        public MessageReceiver() {
        }

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            Bundle extras = aIntent.getExtras();
            if (extras != null) {
                String messageStr = extras.getString("Data");
                Log.d("TAG", "message recived ." + messageStr);
                // The dialog's OK button sends "#EXIT" with no line ending, unlike the
                // CRLF-terminated FOTA and reply commands.
                if (messageStr.trim().equals("DISCONNECT")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Unable to communicate with the vehicle please turn on the ignition and try again");
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        byte[] msg1 = ("#EXIT").getBytes();
                                        MyApplication.outputStream.write(msg1);
                                        MyApplication.outputStream.flush();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dialog.cancel();

                                }
                            });

                    AlertDialog alert11 = builder.create();
                    alert11.show();
                } else if (messageStr.trim().equals("bt_ok")) {
                    try {
                        pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Opens the home screen's left drawer through a static reference; any
                        // failure is printed and the snackbar still shows.
                        HomeActivity.mDrawerLayout.openDrawer(Gravity.LEFT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    snackbar.make(getView(), "Bluetooth Connected", Snackbar.LENGTH_LONG).show();
                } else if (messageStr.trim().equals("bt_fail")) {
                    try {
                        pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    snackbar.make(getView(), "Bluetooth Connection Terminated", Snackbar.LENGTH_LONG).show();
                } else if (messageStr.trim().contains("INITOK")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent i = new Intent(getActivity(), MenuActivity.class);
                    getActivity().startActivity(i);
                } else if (messageStr.trim().contains("Invalid Command")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("ECU communication failed\nPlease ensure module is connected with correct vehicle");
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                }
                            });

                    AlertDialog alert11 = builder.create();
                    alert11.show();

                } else if (messageStr.trim().contains("EXPIRED")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent i = new Intent(getActivity(), SignUpActivity.class);
                    // The flag is set before the activity starts, so the flag is already in place
                    // when SignUpActivity starts.
                    MyApplication.flag_tool_expired = 1;
                    getActivity().startActivity(i);
                } else if (messageStr.trim().contains("INITFAIL")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("ECU communication failed\nPlease ensure module is connected with correct vehicle");
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                }
                            });

                    AlertDialog alert11 = builder.create();
                    alert11.show();
                } else if (messageStr.trim().equals("FOTA_INIT")) {
                    try {
                        // Each FOTA progress step reuses the shared dialog, showing it again in
                        // case it was dismissed and replacing its message.
                        pd.show();
                        pd.setMessage("FOTA Initialized");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (messageStr.trim().equals("FOTA_CONNECT")) {
                    try {
                        pd.show();
                        pd.setMessage("Server Connect Success");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (messageStr.trim().equals("FOTA_UNLOCK")) {
                    try {
                        pd.show();
                        pd.setMessage("Access Authorized");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (messageStr.trim().contains("FOTA_GET")) {
                    try {
                        pd.show();
                        // Takes the text after the last underscore as the percentage;
                        // "FOTA_GET_45" yields "45" and the message "Downloading Firmware 45%".
                        String str_percentage = messageStr.trim().substring(messageStr.trim().lastIndexOf("_") + 1);
                        pd.setMessage("Downloading Firmware " + str_percentage + "%");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (messageStr.trim().equals("FOTA_REBOOT")) {
                    // FOTA_REBOOT, FOTA_FAIL and FOTA_LOCK each close the progress dialog and end
                    // the flow with a single-button message.
                    try {
                        pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Device will restart within few seconds...");
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                }
                            });

                    AlertDialog alert11 = builder.create();
                    alert11.show();
                } else if (messageStr.trim().equals("FOTA_FAIL")) {
                    try {
                        pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Firmware Upgrade failed");
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                }
                            });

                    AlertDialog alert11 = builder.create();
                    alert11.show();
                } else if (messageStr.trim().equals("FOTA_LOCK")) {
                    try {
                        pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Access Unauthorized");
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                }
                            });

                    AlertDialog alert11 = builder.create();
                    alert11.show();
                } else if (messageStr.trim().matches("\\d{14}")) {
                    // Luhn-style digit sum over the 14-digit module id, answered with a check-digit reply
                    MyApplication.char_imei = messageStr.trim().toCharArray();
                    // Worked example for "12345678901234": odd positions add 1+3+5+7+9+1+3 = 29,
                    // even positions double to 4,8,12,16,0,4,8, where 12 and 16 become 3 and 7,
                    // adding 34, so i_imei ends at 63.
                    MyApplication.i_imei = 0;
                    for (int i = 0; i < MyApplication.char_imei.length; i++) {
                        if ((i + 1) % 2 == 0) {
                            int e_val = Integer.parseInt(String.valueOf(MyApplication.char_imei[i])) * 2;

                            if (e_val > 9) {
                                char[] arr_eval = String.valueOf(e_val).toCharArray();
                                e_val = Integer.parseInt(String.valueOf(arr_eval[0])) + Integer.parseInt(String.valueOf(arr_eval[1]));
                                MyApplication.i_imei = MyApplication.i_imei + e_val;
                            } else {
                                MyApplication.i_imei = MyApplication.i_imei + e_val;
                            }
                        } else {
                            MyApplication.i_imei = MyApplication.i_imei + Integer.parseInt(String.valueOf(MyApplication.char_imei[i]));
                        }
                    }
                    try {
                        // The reply number is a random digit from 1 to 9, the check digit, then
                        // another random digit from 1 to 9; for a sum of 63 the check digit is
                        // (10-3)%10 = 7, so for example 574 is doubled to 1148 and sent as
                        // "©TRW1148\r\n".
                        String str_val = String.valueOf((int) (Math.random() * 9) + 1) + String.valueOf((10 - (MyApplication.i_imei % 10)) % 10) + String.valueOf((int) (Math.random() * 9) + 1);
                        // getBytes uses the platform default charset, which on Android is UTF-8,
                        // so the © sign is sent as two bytes.
                        byte[] msg1 = ("©TRW" + String.valueOf((Integer.parseInt(str_val)) * 2) + "\r\n").getBytes();
                        MyApplication.outputStream.write(msg1);
                        MyApplication.outputStream.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 3 reads the location when granted; a denial of code 3 or code 4 stores "NA" as the
        // module location, and any other code, including the 1 from isPermissionGranted, does
        // nothing.
        switch (requestCode) {
            case REQUEST_FINE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    get_latlng();
                } else {
                    MyApplication.str_module_location = "NA";
                }
                return;
            }
            case REQUEST_COURSE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    MyApplication.str_module_location = "NA";
                }
                return;
            }
        }
    }


    /**
     * Stores "lat lng" with a space in str_device_location when GPSTracker can supply a location;
     * otherwise the settings alert is shown only while flag_gps_alert is 0, which is then set to 1
     * so later resumes do not show it again.
     */
    public void get_latlng() {
        try {
            gps = new GPSTracker(getActivity());
            if (gps.canGetLocation()) {
                MyApplication.str_device_location = String.valueOf(gps.getLatitude()) + " " + String.valueOf(gps.getLongitude());
            } else {
                if (MyApplication.flag_gps_alert == 0) {
                    gps.showSettingsAlert();
                    MyApplication.flag_gps_alert = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // BluetoothDevice.createBond is invoked through reflection
    public boolean createBond(BluetoothDevice btDevice)
            throws Exception {
        // The Boolean returned by the invoked method is unboxed, so a null result would throw a
        // NullPointerException; the pair dialog catches any exception thrown here.
        Class<?> class1 = Class.forName("android.bluetooth.BluetoothDevice");
        Method createBondMethod = class1.getMethod("createBond");
        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }

    /**
     * Linear search using BluetoothDevice.equals, which compares hardware addresses, so a device
     * seen again in a new event object still matches.
     */
    boolean contains(ArrayList<BluetoothDevice> list, BluetoothDevice device) {
        for (BluetoothDevice item : list) {
            if (item.equals(device)) {
                return true;
            }
        }
        return false;
    }


    /**
     * onPreExecute runs on the main thread and shows "Connecting..."; doInBackground runs
     * bt_connect off it; with no onPostExecute, the dialog stays until MessageReceiver handles
     * bt_ok, bt_fail or another message that dismisses it.
     */
    public class Connect_Class extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            pd.show();
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Connecting...");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Relies on mConnection having already set bservice by the time a device is chosen.
            bservice.bt_connect();
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the location every time the screen returns, but only when fine location is
        // already granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            get_latlng();
        }
    }
}
