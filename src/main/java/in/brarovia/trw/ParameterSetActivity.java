/*
 * Lists the distinct parameter group names of either the full parameter list or the OBD subset,
 * chosen by MyApplication.flag_obd. Tapping a group opens ParameterSetDisplayActivity with the
 * group name and a command string. While the activity is started, a broadcast receiver reads the
 * "Data" extra of "NewServiceNotification" intents. That extra reports a disconnect, a wait
 * response, a Bluetooth failure, or an "LD-" list of supported PID indexes. The LD- reply rebuilds
 * MyApplication.para_list_obd from para_list and appends its group names to the list shown on
 * screen, with state shared through static fields here and in MyApplication.
 */
package in.brarovia.trw;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;

public class ParameterSetActivity extends AppCompatActivity {

    /**
     * Static, so the click handler and the receiver reach the same view; it is reassigned on every
     * onCreate.
     */
    static ListView lv_parameter_set;
    static String str_parameter_set;
    static ArrayAdapter<String> adapter_parameter_set;
    Toolbar toolbar;
    Snackbar snackbar;
    /**
     * Holds each group name at most once, in first-seen order, and backs the adapter built from
     * it.
     */
    static ArrayList<String> parameter_set_list = new ArrayList<String>();
    static MyApplication app;
    static Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parameter_set);
        // A new MyApplication is built with this activity and kept in the static app field; the
        // lists read below are static members of MyApplication.
        app=new MyApplication(this);
        lv_parameter_set = (ListView) findViewById(R.id.listView_ps);
        try {
            toolbar = (Toolbar) findViewById(R.id.toolbar_ps);
            toolbar.setTitle("TDS");
            // Alpha 00 in the ARGB string makes the title fully transparent, so only the subtitle
            // is visible.
            toolbar.setTitleTextColor(Color.parseColor("#00FFFFFF"));
            toolbar.setSubtitle("Parameter Group");
            toolbar.setSubtitleTextColor(Color.parseColor("#353334"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared first because the list is static and would otherwise keep names from an earlier
        // visit.
        parameter_set_list.clear();
        // Only flag values 0 and 1 are handled; any other value leaves the ListView without an
        // adapter.
        if (MyApplication.flag_obd==0) {
            for (Parameter_Set_Object m : MyApplication.para_list) {
                // contains keeps only the first occurrence, so entries with group names A, A, B
                // yield the list [A, B].
                if (!parameter_set_list.contains(m.str_parameter_set_name)) {
                    parameter_set_list.add(m.str_parameter_set_name);
                }
            }
            adapter_parameter_set = new ArrayAdapter<String>(ParameterSetActivity.this, android.R.layout.simple_list_item_1, parameter_set_list);
            lv_parameter_set.setAdapter(adapter_parameter_set);
        } else if (MyApplication.flag_obd==1) {
            for (Parameter_Set_Object m : MyApplication.para_list_obd) {
                if (!parameter_set_list.contains(m.str_parameter_set_name)) {
                    parameter_set_list.add(m.str_parameter_set_name);
                }
            }
            adapter_parameter_set = new ArrayAdapter<String>(ParameterSetActivity.this, android.R.layout.simple_list_item_1, parameter_set_list);
            lv_parameter_set.setAdapter(adapter_parameter_set);
        }
        lv_parameter_set.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                str_parameter_set = parent.getItemAtPosition(position).toString().trim();
                try {
                    // The lookup runs over para_list in both modes; para_list_obd entries are
                    // copies of para_list entries, so an OBD group name is found here too. The
                    // first matching entry decides, and break limits each tap to one activity
                    // start.
                    for (Parameter_Set_Object m : MyApplication.para_list) {
                        if (m.str_parameter_set_name.equals(str_parameter_set)) {

                            if (MyApplication.flag_obd==0) {
                                intent = new Intent(ParameterSetActivity.this, ParameterSetDisplayActivity.class);
                                intent.putExtra("key", str_parameter_set);
                                // In normal mode the command comes from the first para_list entry
                                // of the tapped group.
                                intent.putExtra("cmd", m.str_parameter_set_command);
                                startActivity(intent);
                                break;
                            } else if (MyApplication.flag_obd==1) {

                                // OBD groups are addressed by their 1-based position in the list
                                intent = new Intent(ParameterSetActivity.this, ParameterSetDisplayActivity.class);
                                intent.putExtra("key", str_parameter_set);
                                // Position 0 yields "OBDLD1", position 2 yields "OBDLD3".
                                intent.putExtra("cmd", "OBDLD"+String.valueOf(position+1));
                                startActivity(intent);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

     private MessageReceiver mMessageReceiver;
    private boolean mIsReceiverRegistered = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so broadcasts are handled only between those two
        // callbacks.
        IntentFilter filter = new IntentFilter("NewServiceNotification");
        mMessageReceiver = new ParameterSetActivity.MessageReceiver();
        registerReceiver(mMessageReceiver, filter);
        mIsReceiverRegistered = true;
    }
    public class MessageReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context aContext, Intent aIntent)
        {
            Bundle extras = aIntent.getExtras();
            // Intents without extras are ignored; when extras exist, a "Data" string is required
            // because trim is called on it directly.
            if (extras != null) {
                String messageStr = extras.getString("Data");
                // Branches test the trimmed text in order: exact DISCONNECT, then text containing
                // WAIT_TRW, then exact bt_fail, then text containing LD-; only the first match
                // runs.
                if (messageStr.trim().equals("DISCONNECT")) {
                    try {
                        // The progress dialog may be missing or already closed; the failure is
                        // printed and the alert is still shown.
                        MyApplication.pd.dismiss();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ParameterSetActivity.this);
                    builder1.setMessage("Unable to communicate with the vehicle please turn on the ignition and try again");
                    builder1.setCancelable(true);

                    builder1.setPositiveButton(
                            "ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // On OK, "#EXIT" is written and flushed to the shared
                                        // output stream before returning to HomeActivity;
                                        // CLEAR_TOP removes activities above an existing
                                        // HomeActivity.
                                        byte[] msg = "#EXIT".getBytes();
                                        MyApplication.outputStream.write(msg);
                                        MyApplication.outputStream.flush();
                                    }
                                    catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    dialog.cancel();
                                    Intent intent=new Intent(getApplicationContext(),HomeActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });

                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                } else if(messageStr.trim().contains("WAIT_TRW")){
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The alert appears only when flag_dtc_click is 1, and the flag is reset
                    // first, so later WAIT_TRW messages stay silent until it is set to 1 again.
                    if(MyApplication.flag_dtc_click==1) {
                        MyApplication.flag_dtc_click = 0;
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(ParameterSetActivity.this);
                        builder1.setMessage("Wait response received, execution in progress");
                        builder1.setCancelable(true);
                        builder1.setPositiveButton(
                                "ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    }
                } else if (messageStr.trim().equals("bt_fail")) {
                    try {
                        MyApplication.pd.dismiss();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    // Snackbar.make is a static method, so the call does not depend on the
                    // snackbar field holding an instance.
                    snackbar.make(lv_parameter_set, "Bluetooth Connection Terminated", Snackbar.LENGTH_LONG)
                            .show();
                    Intent i=new Intent(getApplicationContext(),HomeActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } else if(messageStr.trim().contains("LD-")){
                    // Both lists are emptied so that a repeated LD- reply replaces the OBD
                    // selection instead of extending it.
                    MyApplication.pid_list.clear();
                    MyApplication.para_list_obd.clear();
                    try {
                        MyApplication.pd.setMessage("PID's found...");

                        // Takes the text after the first '-' and splits it on commas, so
                        // "LD-0,3,x" gives ["0","3","x"].
                        MyApplication.arr_obd_p = (messageStr.trim().substring(messageStr.trim().indexOf("-") + 1)).split(",");
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // pid_list mirrors para_list names in the same order, so an index into it is
                    // also an index into para_list; it must be filled before the loop below reads
                    // it.
                    for (Parameter_Set_Object m : MyApplication.para_list) {
                        MyApplication.pid_list.add(m.str_name);
                    }
                    MyApplication.arr_pid_name = new String[MyApplication.arr_obd_p.length];
                    // Each reported PID is an index into the full parameter list
                    for (int i = 0; i < MyApplication.arr_obd_p.length; i++) {
                        int pid_index;
                        try {
                            pid_index = Integer.parseInt(MyApplication.arr_obd_p[i]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            continue;
                        }
                        // With a three-entry para_list, "x" is dropped by the parse above and "3"
                        // by this bounds check, while "0" maps to the first name.
                        if (pid_index < 0 || pid_index >= MyApplication.pid_list.size()) {
                            continue;
                        }
                        for (Parameter_Set_Object m : MyApplication.para_list) {
                            // Matching by name copies the first para_list entry with that name
                            // into a new Parameter_Set_Object with the same field values.
                            if (m.str_name.equals(MyApplication.pid_list.get(pid_index))) {
                                MyApplication.para_list_obd.add(new Parameter_Set_Object(m.str_parameter_set_name, m.str_parameter_set_command, m.str_id, m.str_name, m.str_unit, m.str_type, m.str_support_graphics, m.str_read));
                                break;
                            }
                        }
                    }

                    // parameter_set_list is not cleared here, so new group names are appended
                    // after those already listed; the fresh adapter makes the ListView show the
                    // result.
                    for (Parameter_Set_Object m : MyApplication.para_list_obd) {
                        if (!parameter_set_list.contains(m.str_parameter_set_name)) {
                            parameter_set_list.add(m.str_parameter_set_name);
                        }
                    }
                    adapter_parameter_set = new ArrayAdapter<String>(ParameterSetActivity.this, android.R.layout.simple_list_item_1, parameter_set_list);
                    lv_parameter_set.setAdapter(adapter_parameter_set);

                }
            }
        }
    }



    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; each start registers a new receiver instance.
        unregisterReceiver(mMessageReceiver);
    }
}
