/*
 * Shows a list of adjustable parameters with their current values read from the connected unit,
 * and opens an editor screen for the tapped row. onCreate copies each entry of
 * MyApplication.adjlist into three parallel static lists of names, units and types. onResume sends
 * the read command over the shared output stream. Replies arrive as broadcasts with action
 * "NewServiceNotification" and a "Data" extra, and MessageReceiver turns them into display strings
 * in MyApplication.adj_val_list, which stays index-aligned with the parallel lists. Status replies
 * show dialogs or return home instead; the receiver is registered in onStart and removed in
 * onStop.
 */
package in.brarovia.trw;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.ListView;

import in.brarovia.trw.adapter.AdapterAdjst;

import java.util.ArrayList;

public class AdjustmentsActivity extends AppCompatActivity {
    ListView lv;
    Toolbar toolbar;
    private RecyclerViewAdapterAdj adapter;
    /**
     * Adapter shared across the receiver's replies; created on the first value reply and then
     * refreshed in place.
     */
    static AdapterAdjst disadpt;
    /**
     * Index i of these three lists and of MyApplication.adj_val_list all describe the same
     * parameter, in the order of MyApplication.adjlist.
     */
    static ArrayList<String> name_list = new ArrayList<String>();
    static ArrayList<String> unit_list = new ArrayList<String>();
    static ArrayList<String> type_list = new ArrayList<String>();
    Snackbar snackbar;
    ProgressDialog progressDialog;
    Intent intent;
    private boolean mIsReceiverRegistered = false;
    private MessageReceiver mMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjustments);
        toolbar = (Toolbar) findViewById(R.id.toolbar_adj);
        lv = (ListView) findViewById(R.id.listview_adj);
        toolbar.setTitle("IVDS");
        // Alpha 00 makes the title text fully transparent, so only the subtitle is visible on the
        // toolbar.
        toolbar.setTitleTextColor(Color.parseColor("#00FFFFFF"));
        toolbar.setSubtitle("Adjustments");
        toolbar.setSubtitleTextColor(Color.parseColor("#353334"));

        //Init progressDialog instance
        progressDialog = new ProgressDialog(AdjustmentsActivity.this);
        // Stays up until a value reply or a disconnect reply dismisses it in the receiver.
        progressDialog.show();
        progressDialog.setMessage("Processing...");

        // The lists are static and outlive the activity, so they are emptied before refilling;
        // otherwise a recreated screen would append a second copy of every parameter.
        MyApplication.adj_val_list.clear();
        name_list.clear();
        unit_list.clear();
        type_list.clear();


        for (Adj_Object m : MyApplication.adjlist) {
            name_list.add(m.str_name);
            unit_list.add(m.str_unit);
            type_list.add(m.str_type);
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The editor is chosen by the exact, untrimmed type: the four two-state types
                    // open the toggle screen, "BITEXT1" opens the dropdown, and anything else
                    // opens the generic screen, which gets no "key3". For example, a row of type
                    // "RHDLHD" opens the toggle screen with key = its name, key2 = its shown value
                    // and key3 = "RHDLHD". Tapping before any values arrive makes adj_val_list.get
                    // throw, and the catch below ignores the click.
                    if (type_list.get(position).equals("PRABS") || type_list.get(position).equals("MANAUTO") || type_list.get(position).equals("RHDLHD") || type_list.get(position).equals("WD2WD4")) {
                        intent = new Intent(AdjustmentsActivity.this, AdjustmentSettingsToggle.class);
                        intent.putExtra("key", name_list.get(position));
                        intent.putExtra("key2", MyApplication.adj_val_list.get(position));
                        intent.putExtra("key3", type_list.get(position).trim());
                        startActivity(intent);
                    } else if (type_list.get(position).equals("BITEXT1")) {
                        intent = new Intent(AdjustmentsActivity.this, AdjustmentSettingsDropdown.class);
                        intent.putExtra("key", name_list.get(position));
                        intent.putExtra("key2", MyApplication.adj_val_list.get(position));
                        intent.putExtra("key3", type_list.get(position).trim());
                        startActivity(intent);
                    } else {
                        intent = new Intent(AdjustmentsActivity.this, AdjustmentSettings.class);
                        intent.putExtra("key", name_list.get(position));
                        intent.putExtra("key2", MyApplication.adj_val_list.get(position));

                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration happens on every start and is undone in onStop, so replies are handled only
        // while the screen is visible.
        IntentFilter filter = new IntentFilter("NewServiceNotification");
        mMessageReceiver = new MessageReceiver();
        registerReceiver(mMessageReceiver, filter);
        mIsReceiverRegistered = true;
    }

    /**
     * Handles every device reply; the trimmed "Data" text picks the branch, with exact status
     * words checked first, then "BUSY" anywhere in the text, then comma-separated values, then a
     * single value.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            Bundle extras = aIntent.getExtras();
            if (extras != null) {
                String messageStr = extras.getString("Data");
                if (messageStr.trim().equals("DISCONNECT")) {
                    try {
                        progressDialog.dismiss();
                        // Both this screen's dialog and the app-wide one may be showing, so both
                        // are closed; each dismiss failure is caught separately from the alert
                        // below.
                        MyApplication.pd.dismiss();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(AdjustmentsActivity.this);
                    builder1.setMessage("Unable to communicate with the vehicle please turn on the ignition and try again");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton(
                            "ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // Tells the unit to leave the current mode once the user
                                        // acknowledges the disconnect.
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
                } else if (messageStr.trim().equals("WAIT_TRW")) {
                    try {
                        MyApplication.pd.dismiss();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The alert appears only when the flag is 1, and the flag is reset so the same
                    // wait is reported once.
                    if (MyApplication.flag_dtc_click == 1) {
                        MyApplication.flag_dtc_click = 0;
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(AdjustmentsActivity.this);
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
                } else if(messageStr.trim().contains("BUSY")){
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(AdjustmentsActivity.this);
                    builder1.setMessage("ECU Busy..! Click ok to continue");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton(
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // Resends whatever command was last recorded, which is
                                        // "ADJ_R" after onResume, and shows progress again until
                                        // the new reply arrives.
                                        byte[] msg = MyApplication.str_last_cmd.getBytes();
                                        MyApplication.outputStream.write(msg);
                                        MyApplication.outputStream.flush();
                                        progressDialog.show();
                                        progressDialog.setMessage("Loading Parameters...");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dialog.cancel();
                                }
                            });
                    builder1.setNegativeButton(
                            "Exit",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Exit closes the progress dialog before finishing so it is
                                    // not left attached to a finished activity.
                                    progressDialog.dismiss();
                                    finish();
                                }
                            });
                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                } else if (messageStr.trim().equals("bt_fail")) {
                    try {
                        MyApplication.pd.dismiss();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    snackbar.make(lv, "Bluetooth Connection Terminated", snackbar.LENGTH_LONG).show();
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    // CLEAR_TOP brings an existing HomeActivity forward and removes the screens
                    // above it, this one included.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (messageStr.trim().contains(",")) {
                    MyApplication.arr_adjustments = messageStr.trim().split(",");

                    try {
                        MyApplication.adj_val_list.clear();
                        // The loop runs over the reply's values, not the parameter list; a reply
                        // with more values than types makes type_list.get throw, and the outer
                        // catch leaves the list holding only the values built so far.
                        for (int i = 0; i < MyApplication.arr_adjustments.length; i++) {
                            if (type_list.get(i).trim().equals("PRABS")) {
                                // Each two-state type maps exactly "1" to its first label and
                                // every other value, including an empty one, to the second.
                                if (MyApplication.arr_adjustments[i].equals("1")) {
                                    MyApplication.adj_val_list.add("ON " + unit_list.get(i));
                                } else {
                                    MyApplication.adj_val_list.add("OFF " + unit_list.get(i));
                                }
                            } else if (type_list.get(i).trim().equals("MANAUTO")) {
                                if (MyApplication.arr_adjustments[i].equals("1")) {
                                    MyApplication.adj_val_list.add("Automatic " + unit_list.get(i));
                                } else {
                                    MyApplication.adj_val_list.add("MANUAL " + unit_list.get(i));
                                }
                            } else if (type_list.get(i).trim().equals("RHDLHD")) {
                                if (MyApplication.arr_adjustments[i].equals("1")) {
                                    MyApplication.adj_val_list.add("Left Hand Drive " + unit_list.get(i));
                                } else {
                                    MyApplication.adj_val_list.add("Right Hand Drive " + unit_list.get(i));
                                }
                            } else if (type_list.get(i).trim().equals("WD2WD4")) {
                                if (MyApplication.arr_adjustments[i].equals("1")) {
                                    MyApplication.adj_val_list.add("4 Wheel Drive " + unit_list.get(i));
                                } else {
                                    MyApplication.adj_val_list.add("2 Wheel Drive " + unit_list.get(i));
                                }
                            } else if (type_list.get(i).contains("BITEXT")) {
                                // Adds one entry for each option whose set matches this
                                // parameter's set type and whose id equals the value; adds the
                                // value itself if no option matches.
                                for (Bitext_Object m : MyApplication.bitextlist) {
                                    if (m.str_set.trim().equals(type_list.get(i).trim())) {
                                        if (m.str_id.equals(MyApplication.arr_adjustments[i].trim())) {
                                            MyApplication.adj_val_list.add(m.str_name + " " + unit_list.get(i));
                                        }
                                    }
                                }
                                // Before this index the list held exactly i entries, so a size
                                // still equal to i means no option matched and the raw value is
                                // used.
                                if (MyApplication.adj_val_list.size() == i) {
                                    MyApplication.adj_val_list.add(MyApplication.arr_adjustments[i] + " " + unit_list.get(i));
                                }
                            } else {
                                MyApplication.adj_val_list.add(MyApplication.arr_adjustments[i] + " " + unit_list.get(i));
                            }
                        }

                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The adapter is built once over name_list and the shared value list;
                        // later replies refill that same list object, so notifyDataSetChanged is
                        // enough to redraw.
                        if (lv.getAdapter() == null) {
                            disadpt = new AdapterAdjst(AdjustmentsActivity.this, name_list, MyApplication.adj_val_list);
                            lv.setAdapter(disadpt);
                            progressDialog.dismiss();
                        } else {
                            disadpt.notifyDataSetChanged();
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        MyApplication.adj_val_list.clear();
                        if (type_list.get(0).trim().equals("PRABS")) {
                            if (messageStr.trim().equals("1")) {
                                MyApplication.adj_val_list.add("ON " + unit_list.get(0));
                            } else {
                                MyApplication.adj_val_list.add("OFF " + unit_list.get(0));
                            }
                        } else if (type_list.get(0).trim().equals("MANAUTO")) {
                            if (messageStr.trim().equals("1")) {
                                MyApplication.adj_val_list.add("Automatic " + unit_list.get(0));
                            } else {
                                MyApplication.adj_val_list.add("MANUAL " + unit_list.get(0));
                            }
                        } else if (type_list.get(0).trim().equals("RHDLHD")) {
                            if (messageStr.trim().equals("1")) {
                                MyApplication.adj_val_list.add("Left Hand Drive " + unit_list.get(0));
                            } else {
                                MyApplication.adj_val_list.add("Right Hand Drive " + unit_list.get(0));
                            }
                        } else if (type_list.get(0).trim().equals("WD2WD4")) {
                            if (messageStr.trim().equals("1")) {
                                // These labels have no space between the number and "Wheel",
                                // unlike the multi-value branch.
                                MyApplication.adj_val_list.add("4Wheel Drive " + unit_list.get(0));
                            } else {
                                MyApplication.adj_val_list.add("2Wheel Drive " + unit_list.get(0));
                            }
                        } else if (type_list.get(0).contains("BITEXT")) {
                            for (Bitext_Object m : MyApplication.bitextlist) {
                                if (m.str_set.trim().equals(type_list.get(0).trim())) {
                                    if (m.str_id.equals(messageStr.trim())) {
                                        MyApplication.adj_val_list.add(m.str_name + " " + unit_list.get(0));
                                    }
                                }
                            }
                            // Only index 0 is filled here, so an empty list means no option
                            // matched.
                            if (MyApplication.adj_val_list.isEmpty()) {
                                MyApplication.adj_val_list.add(messageStr.trim() + " " + unit_list.get(0));
                            }
                        } else {
                            MyApplication.adj_val_list.add(messageStr.trim() + " " + unit_list.get(0));
                        }

                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (lv.getAdapter() == null) {
                            disadpt = new AdapterAdjst(AdjustmentsActivity.this, name_list, MyApplication.adj_val_list);
                            lv.setAdapter(disadpt);
                            progressDialog.dismiss();
                        } else {
                            disadpt.notifyDataSetChanged();
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart.
        unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Recorded so the BUSY retry can resend it; running on each resume also re-reads the
            // values after returning from an editor screen.
            MyApplication.str_last_cmd = "ADJ_R";
            byte[] msg = MyApplication.str_last_cmd.getBytes();
            MyApplication.outputStream.write(msg);
            MyApplication.outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            // Sent after super.onBackPressed has already begun closing the screen; a failed write
            // is only logged and finish still runs.
            byte[] byte_cmd = "#STOP\r\n".getBytes();
            MyApplication.outputStream.write(byte_cmd);
            MyApplication.outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
