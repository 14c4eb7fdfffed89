/*
 * A list preference whose choices are the paired Bluetooth devices, shown by name and stored by
 * address. The constructor and onPrepareDialogBuilder both rebuild the choices and the summary, so
 * the list is current each time the dialog opens. Opening the dialog also closes the app's shared
 * socket, and closing it switches the adapter on and, only when the user confirms, connects in the
 * background through SettingsFragment.
 */
package in.brarovia.trw;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import java.util.Set;

public class BluetoothPref extends ListPreference {
    static SharedPreferences sharedPrefs;
    static int is_device_tds = 0;
    static String str_device_bt_name;
    Context context;

    public BluetoothPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bta.getBondedDevices();

        // Both arrays are sized to the paired set, so index i holds the name and address of the
        // same device; a device with no name is shown as "unknown".
        CharSequence[] entries = new CharSequence[pairedDevices.size()];
        CharSequence[] entryValues = new CharSequence[pairedDevices.size()];

        int i = 0;
        for (BluetoothDevice dev : pairedDevices) {
            entries[i] = dev.getName();
            if (entries[i] == null) entries[i] = "unknown";
            entryValues[i] = dev.getAddress();
            i++;
        }
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        setEntries(entries);
        setEntryValues(entryValues);

        // Summary priority: no paired devices, then no saved "bt_mac" (a missing key reads as the
        // empty default), then the saved address itself.
        if (bta.getBondedDevices().size() == 0)
            setSummary("No bluetooth device found please pair bluetooth device");
        else if (sharedPrefs.getString("bt_mac", "").equals(""))
            setSummary("Select Bluetooth Device");
        else
            setSummary(sharedPrefs.getString("bt_mac", ""));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        try {
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            // Runs whether or not the choice was confirmed, so cancelling the dialog still
            // switches Bluetooth on.
            if (!ba.isEnabled()) ba.enable();
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // Only a confirmed choice starts a connection.
        if (!positiveResult) return;

        try {
            // The two empty arguments are not read by doInBackground.
            new Connect_Class().execute("", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        try {
            // Dropping the open socket before a new device is picked; if no socket exists, close
            // throws and the catch skips the reset to null.
            MyApplication.bluetoothSocket.close();
            MyApplication.bluetoothSocket = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bta.getBondedDevices();

        CharSequence[] entries = new CharSequence[pairedDevices.size()];
        CharSequence[] entryValues = new CharSequence[pairedDevices.size()];

        int i = 0;
        for (BluetoothDevice dev : pairedDevices) {
            entries[i] = dev.getName();
            if (entries[i] == null) entries[i] = "unknown";
            entryValues[i] = dev.getAddress();
            i++;
        }
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        setEntries(entries);
        setEntryValues(entryValues);

        if (bta.getBondedDevices().size() == 0)
            setSummary("No bluetooth device found please pair bluetooth device");
        else if (sharedPrefs.getString("bt_mac", "").equals(""))
            setSummary("Select Bluetooth Device");
        else
            setSummary(sharedPrefs.getString("bt_mac", ""));
    }

    public class Connect_Class extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts, so the progress dialog is
            // visible during the connect.
            SettingsFragment.pd.show();
            SettingsFragment.pd.setMessage("Connecting...");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // The connect runs off the UI thread; the task returns null and defines no completion
            // step.
            SettingsFragment.bservice.bt_connect();
            return null;
        }
    }
}
