/*
 * Writes text commands to the shared MyApplication.outputStream and reacts to replies that arrive
 * as "NewServiceNotification" broadcasts carrying a "Data" string. onCreate sends PS1.
 * MessageReceiver is registered in onStart and removed in onStop, and it routes each reply by its
 * text: status words open dialogs or return to HomeActivity. Other replies either fill the VIN, TN
 * and SV fields through disp_list or are compared with the acceptable codes typed in ed_adtc. The
 * comparison happens when eol_btn_next has sent EOL_DT and set flag_dtc_response. Each check ends
 * in a dialog whose Proceed starts EolRsActivity with the key_rs and key_adtc texts.
 */
package in.brarovia.trw;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import in.brarovia.trw.adapter.AdapterEol;

import java.util.ArrayList;

public class EolActivity extends AppCompatActivity {

    Intent intent;
    MyApplication app;
    Toolbar toolbar;
    EditText ed_vin, ed_sv, ed_tn, ed_rs, ed_adtc;
    SharedPreferences sharedPref;
    /**
     * pd is static and recreated in each onCreate with the new activity, so the receiver and the
     * check methods reach the dialog of the latest instance.
     */
    static ProgressDialog pd;
    static AdapterEol disadpt;
    Snackbar snackbar;

    static String[] arr_parameter_set;
    /**
     * Reply items for disp_list. The receiver clears it at the start of every broadcast, so it
     * holds only the latest reply.
     */
    static ArrayList<String> list_parameter_set = new ArrayList<String>();
    /**
     * Static, so these outlive one activity instance. onCreate resets flag_dtc_response, so a
     * leftover 1 cannot send the first reply of a new screen to the DTC check.
     */
    static int flag_dtc_response = 0, acceptable_dtc_count = 0;
    private boolean mIsReceiverRegistered = false;
    private MessageReceiver mMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eol);
        ed_vin = (EditText) findViewById(R.id.ed_vin);
        ed_sv = (EditText) findViewById(R.id.ed_sv);
        ed_tn = (EditText) findViewById(R.id.ed_tn);
        ed_rs = (EditText) findViewById(R.id.ed_rs);
        ed_adtc = (EditText) findViewById(R.id.ed_adtc);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        toolbar = (Toolbar) findViewById(R.id.toolbar_eol);
        toolbar.setTitle("TDS");
        toolbar.setTitleTextColor(Color.parseColor("#00FFFFFF"));
        toolbar.setSubtitle("EOL TEST");
        toolbar.setSubtitleTextColor(Color.parseColor("#353334"));

        pd = new ProgressDialog(this);
        flag_dtc_response = 0;

        try {
            // PS1 is stored with its line ending, so a BUSY retry resends it unchanged; a failed
            // write is only logged.
            MyApplication.str_last_cmd = "PS1\r\n";
            byte[] msg = MyApplication.str_last_cmd.getBytes();
            MyApplication.outputStream.write(msg);
            MyApplication.outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new receiver is made on every start and unregistered in onStop, so replies are handled
        // only between those two calls.
        IntentFilter filter = new IntentFilter("NewServiceNotification");
        mMessageReceiver = new MessageReceiver();
        registerReceiver(mMessageReceiver, filter);
        mIsReceiverRegistered = true;
    }

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            // Clearing first makes each reply replace the previous parameter list rather than
            // extend it, even when the reply turns out to be a status word.
            list_parameter_set.clear();
            Bundle extras = aIntent.getExtras();
            if (extras != null) {
                String messageStr = extras.getString("Data");
                // The checks run in this order and the first match wins. BUSY and WAIT_TRW are
                // tested with contains before the comma test, so a comma reply containing either
                // word is handled as that status, not as data.
                if (messageStr.trim().equals("DISCONNECT")) {
                    try {
                        // Dismisses the application-wide progress dialog, not this activity's pd;
                        // a failure there is logged and the alert is still shown.
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(EolActivity.this);
                    builder1.setMessage("Unable to communicate with the vehicle please turn on the " +
                            "ignition and try again");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton(
                            "ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        byte[] msg = ("#EXIT").getBytes();
                                        MyApplication.outputStream.write(msg);
                                        MyApplication.outputStream.flush();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dialog.cancel();
                                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                    // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an
                                    // existing HomeActivity in the task, this one included.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });
                    android.app.AlertDialog alert11 = builder1.create();
                    alert11.show();
                } else if (messageStr.trim().contains("BUSY")) {
                    android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(EolActivity.this);
                    builder1.setMessage("ECU Busy..! Click ok to continue");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton(
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // Resends str_last_cmd exactly as stored.
                                        // flag_dtc_response is left unchanged here, so the reply
                                        // to a retried EOL_DT still goes to the DTC check.
                                        byte[] msg = MyApplication.str_last_cmd.getBytes();
                                        MyApplication.outputStream.write(msg);
                                        MyApplication.outputStream.flush();

                                        pd.show();
                                        pd.setMessage("Loading Parameters...");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dialog.cancel();
                                }
                            });
                    android.app.AlertDialog alert11 = builder1.create();
                    alert11.show();
                } else if (messageStr.trim().contains("WAIT_TRW")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The dialog appears only when flag_dtc_click is 1. Resetting the flag to 0
                    // makes it show once for each time the flag is set, however many WAIT_TRW
                    // replies follow.
                    if (MyApplication.flag_dtc_click == 1) {
                        MyApplication.flag_dtc_click = 0;
                        android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(EolActivity.this);
                        builder1.setMessage("Wait response received, execution in progress");
                        builder1.setCancelable(true);
                        builder1.setPositiveButton(
                                "ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        dialog.cancel();
                                    }
                                });
                        builder1.setNegativeButton(
                                "Exit",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // Exit finishes this activity without writing any command.
                                        finish();
                                    }
                                });
                        android.app.AlertDialog alert11 = builder1.create();
                        alert11.show();
                    }
                } else if (messageStr.trim().equals("bt_fail")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (messageStr.trim().contains(",")) {
                    // Items are trimmed by dtc_check_arr, and when added to the parameter list.
                    arr_parameter_set = messageStr.split(",");
                    // flag_dtc_response decides what a comma reply means. A value of 1 means the
                    // reply answers EOL_DT and is checked as a list of codes; 0 means it is
                    // parameter data. The flag is cleared after one check, so later comma replies
                    // go to disp_list.
                    if (flag_dtc_response == 1) {
                        // Java's split drops trailing empty items, so "A,B," gives two codes. A
                        // lone "," gives none, which dtc_check_arr treats as all acceptable (0 of
                        // 0).
                        dtc_check_arr(arr_parameter_set);
                        flag_dtc_response = 0;
                    } else {
                        // For example, "a,b,c,d" fills the list as {a,b,c,d}. disp_list then shows
                        // a as the VIN, c as TN and d as SV; b is not displayed.
                        for (int i = 0; i < arr_parameter_set.length; i++) {
                            try {
                                list_parameter_set.add(arr_parameter_set[i].trim());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        disp_list();
                    }
                } else {
                    if (flag_dtc_response == 1) {
                        // With the flag set, a bare "NA" means no codes were reported and leads
                        // straight to the Proceed or Abort choice. Any other value is checked as
                        // one code by dtc_check_str.
                        if (messageStr.trim().equals("NA")) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(EolActivity.this);
                            builder1.setMessage("No DTCs found.");
                            builder1.setCancelable(true);
                            builder1.setPositiveButton(
                                    "Proceed",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            intent = new Intent(EolActivity.this, EolRsActivity.class);
                                            Log.d("tag rs", ed_rs.getText().toString().trim());
                                            // EolRsActivity receives the trimmed ed_rs and ed_adtc
                                            // texts, not the parsed arr_adtc.
                                            intent.putExtra("key_rs", ed_rs.getText().toString().trim());
                                            intent.putExtra("key_adtc", ed_adtc.getText().toString().trim());
                                            startActivity(intent);
                                            finish();


                                        }
                                    });
                            builder1.setNegativeButton(
                                    "Abort",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    });
                            AlertDialog alert11 = builder1.create();
                            alert11.show();
                        } else {
                            dtc_check_str(messageStr.trim());
                        }
                        // Reset after both the NA and the single-code case, so only the first
                        // reply after EOL_DT is read as DTC data.
                        flag_dtc_response = 0;
                    } else {
                        // A single value fills only index 0. disp_list then sets the VIN and
                        // throws on get(2), and that exception is caught.
                        list_parameter_set.add(messageStr.trim());

                        disp_list();
                    }
                }

            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; broadcasts sent while the activity is stopped do
        // not reach this receiver.
        unregisterReceiver(mMessageReceiver);
    }

    /**
     * Shows items 0, 2 and 3 of list_parameter_set in the VIN, TN and SV fields; item 1 is never
     * displayed. The fields are set in order, so a three-item list sets VIN and TN before get(3)
     * throws into the catch.
     */
    public void disp_list() {
        try {
            // pd is dismissed first, so the progress dialog closes even when the list is too short
            // to fill every field.
            pd.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ed_vin.setText(list_parameter_set.get(0));
            ed_tn.setText(list_parameter_set.get(2));
            ed_sv.setText(list_parameter_set.get(3));


        } catch (Exception e) {
            e.printStackTrace();
            pd.dismiss();
        }


    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then #STOP is written. A failed write is only
        // logged, so the activity finishes either way.
        super.onBackPressed();
        try {
            byte[] byte_cmd = ("#STOP\r\n").getBytes();
            MyApplication.outputStream.write(byte_cmd);
            MyApplication.outputStream.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }

        this.finish();
    }

    /**
     * Builds MyApplication.arr_adtc from ed_adtc, then asks for DTCs. The input is split on commas
     * and the spaces around them: "A, B" gives {"A","B"}.
     */
    public void eol_btn_next(View v) {
        // When both fields are empty, arr_adtc becomes the placeholder {"-"}, so only a reported
        // code of "-" counts as acceptable.
        if (ed_adtc.getText().toString().trim().isEmpty() &&
                ed_rs.getText().toString().trim().isEmpty()) {
            MyApplication.arr_adtc = new String[]{"-"};
        } else if (ed_adtc.getText().toString().trim().contains(",")) {
            // The outer trim removes spaces at the ends and the regex removes those around commas,
            // so the entries need no trimming in the checks. Trailing empty items are dropped ("A,
            // B," gives {"A","B"}), but an inner empty one stays ("A,,B" gives {"A","","B"}).
            MyApplication.arr_adtc = ed_adtc.getText().toString().trim().split("\\s*,\\s*");
        } else {
            // An empty ed_adtc with ed_rs filled gives {""}, which matches only an empty reported
            // code.
            MyApplication.arr_adtc = new String[]{ed_adtc.getText().toString().trim()};
        }
        try {
            // Set before the write so a BUSY reply can resend it.
            MyApplication.str_last_cmd = "EOL_DT";
            byte[] byte_cmd = (MyApplication.str_last_cmd + "\r\n").getBytes();
            MyApplication.outputStream.write(byte_cmd);
            MyApplication.outputStream.flush();

            // The flag is set only after the write and flush succeed. If writing throws, the flag
            // stays 0 and pd is not shown.
            flag_dtc_response = 1;

            pd.show();
            pd.setMessage("Clearing previous faults record and reading present faults..");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the reported codes that match any acceptable entry, ignoring case and the spaces
     * around each reported code. The break counts each code at most once, so the count equals
     * str_arr.length only when every reported code is acceptable. For example, reported {"A","B"}
     * with acceptable {"a"} gives 1 of 2, which means non-permissible.
     */
    public void dtc_check_arr(String[] str_arr) {
        // Reset on each call because the count is a static field shared across checks.
        acceptable_dtc_count = 0;
        for (int i = 0; i < str_arr.length; i++) {
            for (int k = 0; k < MyApplication.arr_adtc.length; k++) {
                // Only the reported code is trimmed here; the acceptable entries were already
                // trimmed when eol_btn_next built arr_adtc.
                if (str_arr[i].trim().equalsIgnoreCase(MyApplication.arr_adtc[k])) {
                    acceptable_dtc_count++;
                    break;
                }
            }
        }
        // Equality means every reported code matched. An empty array also lands here, with 0 of 0.
        if (acceptable_dtc_count == str_arr.length) {
            try {
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertDialog.Builder builder1 = new AlertDialog.Builder(EolActivity.this);
            builder1.setMessage("No DTCs found other than Acceptable DTCs.");
            builder1.setCancelable(true);
            builder1.setPositiveButton(
                    "Proceed",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            intent = new Intent(EolActivity.this, EolRsActivity.class);
                            Log.d("tag rs", ed_rs.getText().toString().trim());
                            intent.putExtra("key_rs", ed_rs.getText().toString().trim());
                            intent.putExtra("key_adtc", ed_adtc.getText().toString().trim());
                            startActivity(intent);
                            finish();


                        }
                    });
            builder1.setNegativeButton(
                    "Abort",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
            AlertDialog alert11 = builder1.create();
            alert11.show();

        } else {
            try {
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertDialog.Builder builder1 = new AlertDialog.Builder(EolActivity.this);
            builder1.setMessage("Non permissible DTCs found.");
            builder1.setCancelable(true);
            // Proceed still opens EolRsActivity when non-permissible codes were found.
            builder1.setPositiveButton(
                    "Proceed",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            intent = new Intent(EolActivity.this, EolRsActivity.class);
                            intent.putExtra("key_rs", ed_rs.getText().toString().trim());
                            intent.putExtra("key_adtc", ed_adtc.getText().toString().trim());
                            startActivity(intent);
                            finish();


                        }
                    });
            // Unlike the other Abort buttons, this one only closes the dialog and does not call
            // finish, so the activity stays open.
            builder1.setNegativeButton(
                    "Abort",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert11 = builder1.create();
            alert11.show();

        }
    }

    /**
     * Checks one reported code, trimmed by the caller. Because of the break, acceptable_dtc_count ends
     * at 0 or 1.
     */
    public void dtc_check_str(String str) {
        acceptable_dtc_count = 0;

        for (int k = 0; k < MyApplication.arr_adtc.length; k++) {
            // For example, with arr_adtc {"X","Y"} a reported "y" matches and the count becomes 1.
            // With the placeholder {"-"}, any code other than "-" leaves it at 0.
            if (str.equalsIgnoreCase(MyApplication.arr_adtc[k])) {
                acceptable_dtc_count++;
                break;
            }
        }
        if (acceptable_dtc_count == 1) {

            try {
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertDialog.Builder builder1 = new AlertDialog.Builder(EolActivity.this);
            builder1.setMessage("Test success");
            builder1.setCancelable(true);
            builder1.setPositiveButton(
                    "Proceed",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            intent = new Intent(EolActivity.this, EolRsActivity.class);
                            // FLAG_ACTIVITY_BROUGHT_TO_FRONT is added only on this path; the other
                            // Proceed handlers start EolRsActivity without flags.
                            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            intent.putExtra("key_rs", ed_rs.getText().toString().trim());
                            intent.putExtra("key_adtc", ed_adtc.getText().toString().trim());
                            startActivity(intent);
                            finish();
                        }
                    });
            builder1.setNegativeButton(
                    "Abort",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
            AlertDialog alert11 = builder1.create();
            alert11.show();
        } else {
            try {
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failure offers only ok, which closes the dialog. The activity stays open and no
            // command is written.
            AlertDialog.Builder builder1 = new AlertDialog.Builder(EolActivity.this);
            builder1.setMessage("Test failed");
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
    }
}
