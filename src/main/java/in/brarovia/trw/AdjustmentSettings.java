/*
 * Shows one adjustable parameter, lets the user type a new value, and sends it as a write command
 * over the shared output stream in MyApplication. onCreate finds the parameter in
 * MyApplication.adjlist by the name passed in the intent and copies its fields into static
 * strings. adj_btn checks the typed text against the parameter's type and min/max, then writes
 * "ADJ_W[write](value)\r\n" and shows a progress dialog. MessageReceiver reacts to
 * "NewServiceNotification" broadcasts. On ADJ_OK it reads str_ed, the value adj_btn stored, and
 * records it, so a press must come before the reply.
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
import android.widget.EditText;
import android.widget.TextView;

public class AdjustmentSettings extends AppCompatActivity {

    /**
     * Extras from the launching intent; only "key" and "key2" are read.
     */
    Bundle intentExtras;
    /**
     * str_key is the parameter name matched against adjlist, and str_key2 is its current value
     * text, which may be followed by a unit after a space.
     */
    String str_key, str_key2;
    Toolbar toolbar;
    Snackbar snackbar;
    TextView tv_name, tv_actual, tv_min, tv_max;
    /**
     * Static, so these values outlive the activity instance. adj_btn and the receiver both read
     * them: str_ed carries the last submitted value to the ADJ_OK handler, and str_id and str_unit
     * shape the stored result.
     */
    static String str_ed, str_id, str_name, str_unit, str_type, str_min, str_max, str_inc, str_read, str_write;
    EditText ed_adj;
    private MessageReceiver mMessageReceiver;
    private boolean mIsReceiverRegistered = false;
    /**
     * Progress dialog owned by this screen, separate from the app-wide MyApplication.pd. Several
     * receiver branches dismiss one or both of them.
     */
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_adjustment_settings);

        toolbar = (Toolbar) findViewById(R.id.toolbar_adj_s);
        toolbar.setTitle("IVDS");
        toolbar.setTitleTextColor(Color.parseColor("#00FFFFFF"));
        toolbar.setSubtitle("Adjustments");
        toolbar.setSubtitleTextColor(Color.parseColor("#353334"));

        tv_name = (TextView) findViewById(R.id.textView8);
        tv_actual = (TextView) findViewById(R.id.textView10);
        tv_min = (TextView) findViewById(R.id.textView12);
        tv_max = (TextView) findViewById(R.id.textView14);
        ed_adj = (EditText) findViewById(R.id.editText);

        pd = new ProgressDialog(this);

        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            str_key = intentExtras.getString("key");
            str_key2 = intentExtras.getString("key2");
        }

        // Reset before the search because these fields are static. Without it, a name that matches
        // nothing would inherit the previous screen's id, type, limits and write code.
        str_id = "";
        str_name = "";
        str_unit = "";
        str_type = "";
        str_min = "";
        str_max = "";
        str_inc = "";
        str_read = "";
        str_write = "";

        // No break, so if several entries share the name, the last match wins. The label and
        // edit-box updates sit inside the loop and run once per element. With an empty adjlist the
        // views keep their layout text.
        for (Adj_Object m : MyApplication.adjlist) {
            if (m.str_name.equals(str_key)) {
                str_id = m.str_id;
                str_name = m.str_name;
                str_unit = m.str_unit;
                str_type = m.str_type;
                str_min = m.str_min;
                str_max = m.str_max;
                str_inc = m.str_inc;
                str_read = m.str_read;
                str_write = m.str_write;
            }
            // str_key2 must be non-null by this point, or the trim calls below throw.
            tv_name.setText(str_key);
            tv_actual.setText(str_key2);
            tv_min.setText(str_min);
            tv_max.setText(str_max);

            // Pre-fills the edit box with the numeric part of the current value. For example,
            // "12.5 km/h" becomes "12.5" (text up to the first space), while "ABC" with no space
            // is used whole. The cursor is then placed at the end.
            if (str_key2.trim().contains(" ")) {
                ed_adj.setText(str_key2.trim().substring(0, str_key2.trim().indexOf(" ")));
                ed_adj.setSelection(ed_adj.length());
            } else {
                ed_adj.setText(str_key2.trim());
                ed_adj.setSelection(ed_adj.length());
            }
        }
    }

    /**
     * Handles replies from the device connection, each arriving as the trimmed "Data" extra of a
     * broadcast. DISCONNECT, bt_fail, ADJ_OK and ADJ_FAIL need exact matches, while WAIT_TRW and
     * BUSY only need to appear somewhere in the text. A null "Data" or any other failure is
     * swallowed by the outer catch.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            Bundle aBundlein = aIntent.getExtras();
            if (aBundlein != null) {
                try {
                    String messageStr = aBundlein.getString("Data");

                    if (messageStr.trim().equals("DISCONNECT")) {

                        // Both dialogs are dismissed, since either may be showing. Each dismiss is
                        // wrapped so a failure does not stop the alert from appearing.
                        try {
                            pd.dismiss();
                            MyApplication.pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        AlertDialog.Builder builder1 = new AlertDialog.Builder(AdjustmentSettings.this);
                        builder1.setMessage("Unable to communicate with the vehicle please turn on the ignition and try again");
                        builder1.setCancelable(true);
                        builder1.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                try {
                                    // Acknowledging the alert sends "#EXIT" on the shared stream
                                    // before closing the dialog.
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
                    } else if (messageStr.trim().equals("bt_fail")) {

                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Snackbar.make(toolbar, "Bluetooth Connection Terminated", Snackbar.LENGTH_LONG).show();
                        // CLEAR_TOP returns to HomeActivity and drops the activities above it if
                        // it is already in the task.
                        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else if (messageStr.trim().equals("ADJ_OK")) {
                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // str_id is 1-based: an id of "3" updates index 2 in both arr_adjustments
                        // and adj_val_list. A non-numeric or empty id throws, which skips the
                        // updates, but the success dialog still shows.
                        try {
                            // The displayed and stored value is rebuilt from str_ed plus the unit,
                            // for example "40" and "km/h" give "40 km/h". This matches the "value
                            // unit" form that onCreate splits.
                            tv_actual.setText(str_ed + " " + str_unit);
                            MyApplication.arr_adjustments[Integer.parseInt(str_id) - 1] = str_ed + " " + str_unit;
                            MyApplication.adj_val_list.set(Integer.parseInt(str_id) - 1, str_ed + " " + str_unit);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        AlertDialog.Builder builder1 = new AlertDialog.Builder(AdjustmentSettings.this);
                        builder1.setMessage("Adjustment Sucess");
                        builder1.setCancelable(true);
                        builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();

                                // Pressing Ok on the success dialog closes this screen.
                                try {
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    } else if (messageStr.trim().equals("ADJ_FAIL")) {

                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Snackbar.make(getCurrentFocus(), "Adjustment Failed", Snackbar.LENGTH_LONG).show();
                    } else if (messageStr.trim().contains("WAIT_TRW")) {

                        try {
                            MyApplication.pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The wait notice shows only when MyApplication.flag_dtc_click is 1. The
                        // flag is cleared at once, so repeated WAIT_TRW messages show it only once
                        // per time the flag is set.
                        if (MyApplication.flag_dtc_click == 1) {
                            MyApplication.flag_dtc_click = 0;

                            AlertDialog.Builder builder1 = new AlertDialog.Builder(AdjustmentSettings.this);
                            builder1.setMessage("Wait response received, execution in progress");
                            builder1.setCancelable(true);
                            builder1.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.cancel();

                                }
                            });

                            AlertDialog alert11 = builder1.create();
                            alert11.show();
                        }
                    } else if (messageStr.trim().contains("BUSY")) {

                        // "Ok" resends MyApplication.str_last_cmd, which adj_btn sets on every
                        // press before validating, and shows the local progress dialog again.
                        // "Exit" dismisses it and finishes the screen.
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(AdjustmentSettings.this);
                        builder1.setMessage("ECU Busy..! Click ok to continue");
                        builder1.setCancelable(true);
                        builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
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
                        builder1.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                pd.dismiss();
                                finish();
                            }
                        });
                        AlertDialog alert11 = builder1.create();
                        alert11.show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Button handler. It validates the trimmed input according to str_type, then writes the
     * command to MyApplication.outputStream. Each successful write clears the edit box and shows
     * the progress dialog until the receiver dismisses it. If str_type matches none of the listed
     * types, nothing is sent, but str_last_cmd is still updated.
     */
    public void adj_btn(View v) {

        try {
            str_ed = ed_adj.getText().toString().trim();
            // Set before any checks, so a BUSY retry resends whatever was last attempted, even
            // input that then failed validation.
            MyApplication.str_last_cmd = "ADJ_W[" + str_write + "](" + str_ed + ")" + "\r\n";

            if (str_type.equalsIgnoreCase("string")) {

                // For "string", min and max are length limits unless both are "-", which means no
                // limit. For example, with min "2" and max "8", "ABC" (length 3) is sent. A
                // non-numeric limit makes parseInt throw, and the outer catch drops the press
                // silently.
                if (!((str_min.equals("-") && str_max.equals("-")) || (str_min.equals(null) && str_max.equals(null)))) {

                    if ((str_ed.length() >= Integer.parseInt(str_min)) && (str_ed.length() <= Integer.parseInt(str_max))) {

                        try {
                            byte[] msg = ("ADJ_W[" + str_write + "](" + str_ed + ")" + "\r\n").getBytes();
                            MyApplication.outputStream.write(msg);
                            MyApplication.outputStream.flush();
                            ed_adj.setText("");
                            pd.show();
                            pd.setMessage("Processing...");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Snackbar.make(getCurrentFocus(), "Please enter the value of length between min & max", Snackbar.LENGTH_LONG).show();
                    }
                } else {

                    try {
                        byte[] msg = ("ADJ_W[" + str_write + "](" + str_ed + ")" + "\r\n").getBytes();
                        MyApplication.outputStream.write(msg);
                        MyApplication.outputStream.flush();
                        ed_adj.setText("");
                        pd.show();
                        pd.setMessage("Processing...");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (str_type.equalsIgnoreCase("float")) {

                try {
                    // For "float", both limits "-" means unchecked. Otherwise the value must lie
                    // within [min, max] inclusive: with min "0.5" and max "3.0", "2.25" is sent
                    // and "4" shows the range message. Unparseable input or limits land in the
                    // catch below with "Check The Value".
                    if (!(str_min.trim().equals("-") && str_max.trim().equals("-"))) {

                        // The upper bound re-reads the edit box rather than str_ed. It is the same
                        // trimmed text, so the comparison is identical.
                        if (((Double.parseDouble(str_ed) >= Double.parseDouble(str_min)) && (Double.parseDouble(ed_adj.getText().toString().trim()) <= Double.parseDouble(str_max)))) {

                            try {
                                byte[] msg = ("ADJ_W[" + str_write + "](" + str_ed + ")" + "\r\n").getBytes();
                                MyApplication.outputStream.write(msg);
                                MyApplication.outputStream.flush();
                                ed_adj.setText("");
                                pd.show();
                                pd.setMessage("Processing...");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Snackbar.make(getCurrentFocus(), "Please enter value between min & max", Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        try {
                            byte[] msg = ("ADJ_W[" + str_write + "](" + str_ed + ")" + "\r\n").getBytes();
                            MyApplication.outputStream.write(msg);
                            MyApplication.outputStream.flush();
                            ed_adj.setText("");
                            pd.show();
                            pd.setMessage("Processing...");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(getCurrentFocus(), "Check The Value", Snackbar.LENGTH_LONG).show();
                }

            } else if (str_type.equalsIgnoreCase("integer")) {
                try {
                    // Parsing first rejects non-integer input, for example "12.5", through the
                    // catch below. This applies even when both limits are "-" and no range check
                    // follows.
                    Integer.parseInt(str_ed);

                    if (!(str_min.trim().equals("-") && str_max.trim().equals("-"))) {

                        // Inclusive integer range: with min "0" and max "100", "100" is sent and
                        // "101" shows the range message.
                        if (((Integer.parseInt(str_ed) >= Integer.parseInt(str_min)) && (Integer.parseInt(str_ed) <= Integer.parseInt(str_max)))) {

                            try {
                                byte[] msg = ("ADJ_W[" + str_write + "](" + str_ed + ")" + "\r\n").getBytes();
                                MyApplication.outputStream.write(msg);
                                MyApplication.outputStream.flush();
                                ed_adj.setText("");
                                pd.show();
                                pd.setMessage("Processing...");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Snackbar.make(getCurrentFocus(), "Please enter value between min & max", Snackbar.LENGTH_LONG).show();
                        }
                    } else {

                        try {
                            byte[] msg = ("ADJ_W[" + str_write + "](" + str_ed + ")" + "\r\n").getBytes();
                            MyApplication.outputStream.write(msg);
                            MyApplication.outputStream.flush();
                            ed_adj.setText("");
                            pd.show();
                            pd.setMessage("Processing...");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(getCurrentFocus(), "Check The Value", Snackbar.LENGTH_LONG).show();

                }
            } else if (str_type.equalsIgnoreCase("PRABS")) {

                //--------------------------------------------------------------------------------------------PRABS-----------------------------------------------------------------------------------
                try {
                    // PRABS, MANAUTO, RHDLHD, WD2WD4 and BITEXT values are sent exactly as typed,
                    // with no format or range check.
                    byte[] msg = ("ADJ_W[" + str_write + "](" + str_ed + ")" + "\r\n").getBytes();
                    MyApplication.outputStream.write(msg);
                    MyApplication.outputStream.flush();
                    ed_adj.setText("");
                    pd.show();
                    pd.setMessage("Processing...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //--------------------------------------------------------------------------------------END OF PRABS-----------------------------------------------------------------------------------
            } else if (str_type.equalsIgnoreCase("MANAUTO")) {

                //--------------------------------------------------------------------------------------------MANAUTO-----------------------------------------------------------------------------------

                try {
                    byte[] msg = ("ADJ_W[" + str_write + "](" + str_ed + ")" + "\r\n").getBytes();
                    MyApplication.outputStream.write(msg);
                    MyApplication.outputStream.flush();
                    ed_adj.setText("");
                    pd.show();
                    pd.setMessage("Processing...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //--------------------------------------------------------------------------------------END OF MANAUTO-----------------------------------------------------------------------------------
            } else if (str_type.equalsIgnoreCase("RHDLHD")) {


                //--------------------------------------------------------------------------------------------RHDLHD-----------------------------------------------------------------------------------

                try {
                    byte[] msg = ("ADJ_W[" + str_write + "](" + str_ed + ")" + "\r\n").getBytes();
                    MyApplication.outputStream.write(msg);
                    MyApplication.outputStream.flush();
                    ed_adj.setText("");
                    pd.show();
                    pd.setMessage("Processing...");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //---------------------------------------------------------------------------------------END OF RHDLHD----------------------------------------------------------------------------------
            } else if (str_type.equalsIgnoreCase("WD2WD4")) {


                //--------------------------------------------------------------------------------------------WD2WD4-----------------------------------------------------------------------------------

                try {
                    byte[] msg = ("ADJ_W[" + str_write + "](" + str_ed + ")" + "\r\n").getBytes();
                    MyApplication.outputStream.write(msg);
                    MyApplication.outputStream.flush();
                    ed_adj.setText("");
                    pd.show();
                    pd.setMessage("Processing...");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //---------------------------------------------------------------------------------------END OF WD2WD4----------------------------------------------------------------------------------

            } else if (str_type.equalsIgnoreCase("BITEXT")) {

                //--------------------------------------------------------------------------------------------BITEXT-----------------------------------------------------------------------------------

                try {
                    byte[] msg = ("ADJ_W[" + str_write + "](" + str_ed + ")" + "\r\n").getBytes();
                    MyApplication.outputStream.write(msg);
                    MyApplication.outputStream.flush();
                    ed_adj.setText("");
                    pd.show();
                    pd.setMessage("Processing...");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //---------------------------------------------------------------------------------------END OF BITEXT----------------------------------------------------------------------------------


            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Registers the receiver for service notifications
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The action string must match the one the service broadcasts with, or no replies reach
        // this screen.
        IntentFilter intentFilter = new IntentFilter("NewServiceNotification");
        // A new receiver is created on each start and removed in onStop, so replies are handled
        // only while the screen is visible.
        mMessageReceiver = new MessageReceiver();
        registerReceiver(mMessageReceiver, intentFilter);
        mIsReceiverRegistered = true;
    }

    /**
     * Unregisters the notification receiver when the activity stops
     */
    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the receiver created by the latest onStart. Broadcasts sent while stopped,
        // such as a late ADJ_OK, are not handled here.
        unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sets MyApplication.flag_adj to 1 whenever this screen is left with the Back button.
        MyApplication.flag_adj = 1;
        finish();
    }
}
