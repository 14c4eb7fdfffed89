/*
 * Shows one two-state adjustment from a shared list, writes a toggle command for it to an output
 * stream, and then reacts to the reply broadcast. onCreate reads the adjustment name and current
 * value from intent extras, copies that entry's fields from MyApplication.adjlist into static
 * strings, and sets the labels and the switch. Only after that does it attach the switch listener.
 * Flipping the switch writes an ADJ_W command and shows a progress dialog, and MessageReceiver,
 * registered between onStart and onStop, handles the reply text. The static flag_toggle links the
 * ADJ_FAIL handler to the listener, so reverting the switch does not send another command.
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
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

public class AdjustmentSettingsToggle extends AppCompatActivity {

    TextView tv_name,tv_actual,tv_min,tv_max;
    Switch sw_;
    Bundle intentExtras;
    String str_key, str_key2, str_key3;
    /**
     * Static, so these values are shared by every instance of this activity and outlive it.
     * onCreate clears all of them except str_ed before filling them from the matching list entry,
     * and str_write is the identifier placed in the written command.
     */
    static String str_id, str_name, str_unit, str_type, str_min, str_max, str_read, str_write,str_inc,str_ed;
    ProgressDialog pd;
    /**
     * 0 means the next switch change came from the user and must send a command. 1 means it came
     * from the ADJ_FAIL revert and must only be consumed. Static, so it is shared across
     * instances.
     */
    static int flag_toggle=0;
    Snackbar snackbar;
    Toolbar toolbar;
    private boolean mIsReceiverRegistered = false;
    /**
     * A new receiver is created in each onStart and unregistered in onStop, so each registration
     * is matched by one unregistration.
     */
    private MessageReceiver mMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjustment_settings_toggle);



        toolbar = (Toolbar) findViewById(R.id.toolbar_adj_s);
        toolbar.setTitle("TDS");
        toolbar.setTitleTextColor(Color.parseColor("#00FFFFFF"));
        toolbar.setSubtitle("Adjustments");
        toolbar.setSubtitleTextColor(Color.parseColor("#353334"));


        tv_name = (TextView) findViewById(R.id.textView8);
        tv_actual = (TextView) findViewById(R.id.textView10);
        tv_min = (TextView) findViewById(R.id.textView12);
        tv_max = (TextView) findViewById(R.id.textView14);

        sw_ = (Switch) findViewById(R.id.switch1);
        pd= new ProgressDialog(this);

        // getExtras returns null when the intent carries no extras, and then str_key, str_key2 and
        // str_key3 stay null.
        intentExtras = getIntent().getExtras();

        if (intentExtras != null) {
            // key is the adjustment name matched against list entries; key2 is its current value
            // text, which is displayed and also used to set the switch.
            str_key = intentExtras.getString("key");
            str_key2 = intentExtras.getString("key2");
            str_key3 = intentExtras.getString("key3");
        }

        // Cleared first because these fields are static; a name with no match in adjlist then
        // leaves empty strings instead of the values of a previously opened adjustment.
        str_id = "";
        str_name = "";
        str_unit = "";
        str_type = "";
        str_min = "";
        str_max = "";
        str_inc = "";
        str_read = "";
        str_write = "";

        // Every entry whose str_name equals str_key overwrites the fields, so with duplicate names
        // the last one wins. The label and switch setup runs inside the loop once per entry, so
        // when adjlist is empty the views keep their layout values.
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

            tv_name.setText(str_key);
            tv_actual.setText(str_key2);
            tv_min.setText(str_min);
            tv_max.setText(str_max);

            // A value containing spaces has its last word dropped for the switch label, so "Left
            // Hand Drive" gives "Left Hand". The checked state is still chosen from the full
            // trimmed value.
            if (str_key2.trim().contains(" ")) {
                sw_.setText(str_key2.trim().substring(0, str_key2.lastIndexOf(" ")));

                // ON, Automatic, Left Hand Drive and 4 Wheel Drive check the switch, and their
                // partners OFF, MANUAL, Right Hand Drive and 2 Wheel Drive uncheck it. Any other
                // value leaves the switch unchanged.
                if (str_key2.trim().equals("ON")) {
                    sw_.setChecked(true);
                } else if (str_key2.trim().equals("OFF")) {
                    sw_.setChecked(false);
                } else if (str_key2.trim().equals("Automatic")) {
                    sw_.setChecked(true);
                } else if (str_key2.trim().equals("MANUAL")) {
                    sw_.setChecked(false);
                } else if (str_key2.trim().equals("Left Hand Drive")) {
                    sw_.setChecked(true);
                } else if (str_key2.trim().equals("Right Hand Drive")) {
                    sw_.setChecked(false);
                } else if (str_key2.trim().equals("4 Wheel Drive")) {
                    sw_.setChecked(true);
                } else if (str_key2.trim().equals("2 Wheel Drive")) {
                    sw_.setChecked(false);
                }

            }else {

                // Single-word values such as ON or MANUAL are shown as they are, then mapped to
                // the checked state in the same way as in the branch above.
                sw_.setText(str_key2.trim());


                if (str_key2.trim().equals("ON")) {
                    sw_.setChecked(true);
                } else if (str_key2.trim().equals("OFF")) {
                    sw_.setChecked(false);
                } else if (str_key2.trim().equals("Automatic")) {
                    sw_.setChecked(true);
                } else if (str_key2.trim().equals("MANUAL")) {
                    sw_.setChecked(false);
                } else if (str_key2.trim().equals("Left Hand Drive")) {
                    sw_.setChecked(true);
                } else if (str_key2.trim().equals("Right Hand Drive")) {
                    sw_.setChecked(false);
                } else if (str_key2.trim().equals("4 Wheel Drive")) {
                    sw_.setChecked(true);
                } else if (str_key2.trim().equals("2 Wheel Drive")) {
                    sw_.setChecked(false);
                }
            }

        }

        // Attached after the initial setChecked calls, so setting the starting state sends no
        // command.
        sw_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // flag_toggle is set when the switch is reverted after a failed adjustment
                if(flag_toggle==0) {


                    // The command carries 1 when the switch is checked and 0 when unchecked; with
                    // str_write "12", checking gives ADJ_W[12](1).
                    if (isChecked) {
                        // Stored in MyApplication.str_last_cmd so the BUSY dialog can resend
                        // exactly this command.
                        MyApplication.str_last_cmd = "ADJ_W[" + str_write + "]" + "(" + "1" + ")";

                        try {
                            // getBytes uses the platform default charset. The progress dialog is
                            // shown only after the write and flush succeed; if either throws, the
                            // exception is printed and no dialog appears.
                            byte[] msg = MyApplication.str_last_cmd.getBytes();
                            MyApplication.outputStream.write(msg);
                            MyApplication.outputStream.flush();
                            pd.show();
                            pd.setMessage("Processing...");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        MyApplication.str_last_cmd = "ADJ_W[" + str_write + "]" + "(" + "0" + ")";

                        try {
                            byte[] msg = MyApplication.str_last_cmd.getBytes();
                            MyApplication.outputStream.write(msg);
                            MyApplication.outputStream.flush();
                            pd.show();
                            pd.setMessage("Processing...");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                } else{

                    // Consumes the single callback fired by the ADJ_FAIL revert, so the next
                    // change the user makes sends a command again.
                    flag_toggle=0;

                }
            }
        });


    }

    @Override
    protected void onStart() {


        super.onStart();


        // Register mMessageReceiver to receive messages.
        IntentFilter filter = new IntentFilter("NewServiceNotification");
        mMessageReceiver = new MessageReceiver();//receiver implementation
        this.registerReceiver(mMessageReceiver, filter);
        mIsReceiverRegistered = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the registration in onStart; because each onStart creates and registers a fresh
        // receiver, skipping this would leave earlier receivers registered.
        this.unregisterReceiver(mMessageReceiver);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    /**
     * Handles reply strings from the Data extra: exact matches for DISCONNECT, bt_fail, ADJ_OK and
     * ADJ_FAIL, then substring matches for WAIT_TRW and BUSY. They are tested in that order and
     * the first matching branch wins. A missing Data extra throws inside the outer try and is only
     * printed.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            Bundle extras = aIntent.getExtras();

            if ( extras != null) {
                try{
                    String messageStr = extras.getString("Data");

                    if(messageStr.trim().equals("DISCONNECT")){
                        try {
                            // Both dismissals share one try, so an exception from this screen's
                            // dialog skips the application-wide one.
                            pd.dismiss();
                            MyApplication.pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        AlertDialog.Builder builder1 = new AlertDialog.Builder(AdjustmentSettingsToggle.this);
                        builder1.setMessage("Unable to communicate with the vehicle please turn on the ignition and try again");
                        builder1.setCancelable(true);

                        builder1.setPositiveButton(
                                "ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {


                                        try {
                                            // Writes #EXIT when the user confirms, then closes the
                                            // dialog.
                                            byte[] msg = "#EXIT".getBytes();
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

                    }

                    else if(messageStr.trim().equals("bt_fail")) {
                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // The snackbar is anchored to this screen's switch.
                        // FLAG_ACTIVITY_CLEAR_TOP returns to an existing HomeActivity in the task
                        // by closing the activities above it, including this one.
                        Snackbar.make(sw_, "Bluetooth Connection Terminated", Snackbar.LENGTH_LONG).show();
                        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
                        startActivity(intent);


                    }
                    else if(messageStr.trim().equals("ADJ_OK")) {
                        try {
                            pd.dismiss();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Only the labels change here, because the switch's checked state already
                        // moved when the user toggled it. Each known label becomes its partner in
                        // both the switch and tv_actual, so ON becomes OFF; an unknown label is
                        // left as is.
                        try {
                            if(sw_.getText().toString().trim().equals("ON")){

                                sw_.setText("OFF");
                                tv_actual.setText("OFF");

                            }else if(sw_.getText().toString().trim().equals("OFF")){

                                sw_.setText("ON");
                                tv_actual.setText("ON");
                            }else if(sw_.getText().toString().trim().equals("Automatic")){

                                sw_.setText("MANUAL");
                                tv_actual.setText("MANUAL");

                            }else if(sw_.getText().toString().trim().equals("MANUAL")){

                                sw_.setText("Automatic");
                                tv_actual.setText("Automatic");

                            }else if(sw_.getText().toString().trim().equals("Left Hand Drive")){

                                sw_.setText("Right Hand Drive");
                                tv_actual.setText("Right Hand Drive");

                            }else if(sw_.getText().toString().trim().equals("Right Hand Drive")){

                                sw_.setText("Left Hand Drive");
                                tv_actual.setText("Left Hand Drive");

                            }else if(sw_.getText().toString().trim().equals("4 Wheel Drive")){

                                sw_.setText("2 Wheel Drive");
                                tv_actual.setText("2 Wheel Drive");

                            }else if(sw_.getText().toString().trim().equals("2 Wheel Drive")){

                                sw_.setText("4 Wheel Drive");
                                tv_actual.setText("4 Wheel Drive");

                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }




                            // Pressing Ok on the success dialog closes this activity.
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(AdjustmentSettingsToggle.this);
                            builder1.setMessage("Adjustment Sucess");
                            builder1.setCancelable(true);

                            builder1.setPositiveButton(
                                    "Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            dialog.cancel();
                                            try{
                                                finish();
                                            }catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                            AlertDialog alert11 = builder1.create();
                            alert11.show();


                    }else if(messageStr.trim().equals("ADJ_FAIL")) {
                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Must be set before the setChecked calls below, because setChecked calls
                        // the listener synchronously when the state changes. The listener then
                        // sees 1, resets it and sends nothing.
                        flag_toggle=1;

                        // Flips the switch back to its state before the user's toggle. The state
                        // always changes here, so the listener always runs exactly once.
                        if( sw_.isChecked()){
                            sw_.setChecked(false);
                        }else{
                            sw_.setChecked(true);
                        }

                        Snackbar.make(sw_, "Adjustment Failed", Snackbar.LENGTH_LONG).show();


                    }else if(messageStr.trim().contains("WAIT_TRW"))
                    {
                        {
                            try {
                                // Only the application-wide dialog is dismissed; this screen's
                                // progress dialog stays open while the command runs.
                                MyApplication.pd.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The notice appears only when flag_dtc_click is 1, and the flag is
                            // cleared first, so repeated WAIT_TRW replies show it once until the
                            // flag is set to 1 again.
                            if(MyApplication.flag_dtc_click==1) {
                                MyApplication.flag_dtc_click=0;

                                AlertDialog.Builder builder1 = new AlertDialog.Builder(AdjustmentSettingsToggle.this);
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
                        }

                    }else if(messageStr.trim().contains("BUSY")){

                        // Ok resends MyApplication.str_last_cmd, the last command written, and
                        // shows the progress dialog again. Exit dismisses the progress dialog and
                        // closes this activity.
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(AdjustmentSettingsToggle.this);
                        builder1.setMessage("ECU Busy..! Click ok to continue");
                        builder1.setCancelable(true);

                        builder1.setPositiveButton(
                                "Ok",
                                new DialogInterface.OnClickListener() {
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

                        builder1.setNegativeButton("Exit",new DialogInterface.OnClickListener() {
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
}
