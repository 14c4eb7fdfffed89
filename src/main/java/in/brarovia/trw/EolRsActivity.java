/*
 * Runs a roller speed test on a connected vehicle unit over the shared output stream in
 * MyApplication, stepping it through ten valve test commands and then a final fault code check.
 * onCreate builds the parameter rows of Parameter Set 1 and requests live values with PS2, and
 * MessageReceiver turns each broadcast reply into list rows, dialogs or state changes. Each
 * Proceed press stops the stream and, two seconds later, runnable_cmd sends the command held in
 * str_next_command and advances it, so that field always names the step still to be sent. An
 * EOL_OK reply ends the step, and after some steps the operator must brake before Proceed
 * reappears. Static flags carry this state between the button handlers, the receiver and the
 * runnables, and onCreate resets them.
 */
package in.brarovia.trw;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import in.brarovia.trw.adapter.AdapterEol;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Most of its state is static, so it outlives one instance of the screen; onCreate resets the
 * flags and lists that the receiver reads, and the receiver is only registered afterwards in
 * onStart.
 */
public class EolRsActivity extends AppCompatActivity {
    Button btn_abort, btn_proceed;
    TextView tv_rs, tv_eol_rs_msg;
    /**
     * A new receiver is created and registered in onStart and unregistered in onStop, so replies
     * are handled only while the screen is started.
     */
    private MessageReceiver mMessageReceiver;
    private boolean mIsReceiverRegistered = false;
    /**
     * Display values of the newest data line, one per parameter row; the receiver clears it at
     * every broadcast and refills it in place, so the adapter built in disp_list keeps the same
     * list object.
     */
    static ArrayList<String> list_parameter_set = new ArrayList<String>();
    /**
     * Fields of the last comma-separated reply, split on commas without trimming, so each use
     * below trims them itself.
     */
    static String[] arr_parameter_set;
    /**
     * Static, so these survive into a new instance; onCreate assigns a fresh ListView and dialog,
     * and disp_list builds a new adapter when that ListView has none.
     */
    static ListView lv;
    static AdapterEol disadpt;
    static ProgressDialog pd;
    Toolbar toolbar;
    MyApplication app;
    /**
     * Row names and units, aligned by index with MyApplication.list_parametersettype; onCreate
     * fills all three together, so field i of a PS2 reply maps to name i, unit i and type i.
     */
    static ArrayList<String> list_parameter_name = new ArrayList<>();
    static ArrayList<String> list_parameter_unit = new ArrayList<>();
    Intent intent;
    Bundle b;
    Animation anim;
    SharedPreferences sharedPref;
    Snackbar snackbar;
    /**
     * str_rs and str_adtc hold the roller speed and the comma-separated acceptable fault codes
     * read from the intent extras in onCreate.
     */
    static String str_type = "", str_cmd = "", str_rs = "", str_adtc = "";
    /**
     * str_next_command names the step command that runnable_cmd will send next, not the last one
     * sent; disp_list, the Proceed handler and the EOL_OK branch all choose their action from it.
     * str_ed_msg takes the instruction text at each Proceed press.
     */
    static String str_next_command = "EOL_TET1", str_ed_msg = "";
    /**
     * Posting runnable_ps2 writes one PS2 request, the same request onCreate and the EOL_OK branch
     * send to get live values.
     */
    Handler handler_ps2=new Handler();
    Runnable runnable_ps2 = new Runnable() {
        @Override
        public void run() {
            try {
                byte[] byte_cmd = ("PS2\r\n").getBytes();
                // Any failure of the write, including a missing stream, is caught and only
                // printed.
                MyApplication.outputStream.write(byte_cmd);
                MyApplication.outputStream.flush();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    Handler handler_cmd = new Handler();
    /**
     * Sends one step command per run and then advances str_next_command, so each Proceed press
     * moves the sequence forward by one: EOL_TET1 through EOL_TET10, then EOL_DT. Once the field
     * holds EOL_DT, or any value not listed here, a run sends nothing.
     */
    Runnable runnable_cmd = new Runnable() {
        @Override
        public void run() {
            try {
                // Example: on the first Proceed press the field is EOL_TET1, so this branch writes
                // EOL_TET1 followed by CR LF and leaves EOL_TET2 behind, which disp_list then uses
                // to show the ISO_ALL message.
                if (str_next_command.equals("EOL_TET1")) {
                    try {
                        byte[] byte_cmd = (str_next_command+"\r\n").getBytes();
                        MyApplication.outputStream.write(byte_cmd);
                        MyApplication.outputStream.flush();
                        // Recorded so the Proceed action of the ECU Busy dialog in MessageReceiver
                        // can write the last command again.
                        MyApplication.str_last_cmd=str_next_command;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Advanced even when the write fails, because the catch above only prints the
                    // error.
                    str_next_command = "EOL_TET2";

                } else if (str_next_command.equals("EOL_TET2")) {
                    try {
                        byte[] byte_cmd = (str_next_command+"\r\n").getBytes();
                        MyApplication.outputStream.write(byte_cmd);
                        MyApplication.outputStream.flush();
                        MyApplication.str_last_cmd=str_next_command;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    str_next_command = "EOL_TET3";

                } else if (str_next_command.equals("EOL_TET3")) {
                    try {
                        byte[] byte_cmd = (str_next_command+"\r\n").getBytes();
                        MyApplication.outputStream.write(byte_cmd);
                        MyApplication.outputStream.flush();
                        MyApplication.str_last_cmd=str_next_command;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    str_next_command = "EOL_TET4";

                } else if (str_next_command.equals("EOL_TET4")) {
                    try {
                        byte[] byte_cmd = (str_next_command+"\r\n").getBytes();
                        MyApplication.outputStream.write(byte_cmd);
                        MyApplication.outputStream.flush();
                        MyApplication.str_last_cmd=str_next_command;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    str_next_command = "EOL_TET5";

                } else if (str_next_command.equals("EOL_TET5")) {
                    try {
                        byte[] byte_cmd = (str_next_command+"\r\n").getBytes();
                        MyApplication.outputStream.write(byte_cmd);
                        MyApplication.outputStream.flush();
                        MyApplication.str_last_cmd=str_next_command;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    str_next_command = "EOL_TET6";

                } else if (str_next_command.equals("EOL_TET6")) {
                    try {
                        byte[] byte_cmd = (str_next_command+"\r\n").getBytes();
                        MyApplication.outputStream.write(byte_cmd);
                        MyApplication.outputStream.flush();
                        MyApplication.str_last_cmd=str_next_command;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    str_next_command = "EOL_TET7";

                } else if (str_next_command.equals("EOL_TET7")) {
                    try {
                        byte[] byte_cmd = (str_next_command+"\r\n").getBytes();
                        MyApplication.outputStream.write(byte_cmd);
                        MyApplication.outputStream.flush();
                        MyApplication.str_last_cmd=str_next_command;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    str_next_command = "EOL_TET8";

                } else if (str_next_command.equals("EOL_TET8")) {
                    try {
                        byte[] byte_cmd = (str_next_command+"\r\n").getBytes();
                        MyApplication.outputStream.write(byte_cmd);
                        MyApplication.outputStream.flush();
                        MyApplication.str_last_cmd=str_next_command;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    str_next_command = "EOL_TET9";

                } else if (str_next_command.equals("EOL_TET9")) {
                    try {
                        byte[] byte_cmd = (str_next_command+"\r\n").getBytes();
                        MyApplication.outputStream.write(byte_cmd);
                        MyApplication.outputStream.flush();
                        MyApplication.str_last_cmd=str_next_command;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    str_next_command = "EOL_TET10";

                } else if (str_next_command.equals("EOL_TET10")) {
                    try {
                        byte[] byte_cmd = (str_next_command+"\r\n").getBytes();
                        MyApplication.outputStream.write(byte_cmd);
                        MyApplication.outputStream.flush();
                        MyApplication.str_last_cmd=str_next_command;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // After the tenth step the sequence moves to EOL_DT, which this runnable does
                    // not send; the Proceed handler writes that request itself.
                    str_next_command = "EOL_DT";

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Shared state for the reply handler: break_timer counts the brake countdown from 3 down to 0;
     * flag_break_bit is 1 while the screen waits for a brake reading and flag_break_timer is 1
     * while the countdown runs; flag_dtc_response is 1 when the next data line holds fault codes;
     * flag_btn_press is 1 from a Proceed press until EOL_OK; flag_first_data lets one line through
     * while a command is in flight. All are reset in onCreate.
     */
    static int break_timer = 3, flag_break_timer = 0, flag_break_bit = 0, flag_dtc_response = 0, acceptable_dtc_count = 0, flag_first_data = 0,flag_btn_press=0,flag_final_msg=0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eol_rs);
        // When the extras are absent, str_rs and str_adtc keep their static values from an earlier
        // run and MyApplication.arr_adtc is left as it was.
        b = getIntent().getExtras();
        if (b != null) {
            str_rs = b.getString("key_rs");
            str_adtc = b.getString("key_adtc");
            // The regex also removes spaces around each comma: " C101 , C202 " trims to "C101 ,
            // C202" and splits into C101 and C202. Without a comma the whole trimmed text becomes
            // the only allowed code.
            if (str_adtc.trim().contains(",")) {
                MyApplication.arr_adtc = str_adtc.trim().split("\\s*,\\s*");
            } else {
                MyApplication.arr_adtc = new String[]{str_adtc.trim()};
            }
        }
        // Reset because the field is static and would otherwise keep the step reached by an
        // earlier test run.
        str_next_command = "EOL_TET1";
        //preferences
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        //toolbar settings
        toolbar = (Toolbar) findViewById(R.id.toolbar_eol_rs);
        toolbar.setTitle("TDS");
        // The colour string has a zero alpha byte, so the title is drawn fully transparent and
        // only the subtitle can be seen.
        toolbar.setTitleTextColor(Color.parseColor("#00FFFFFF"));
        toolbar.setSubtitle("Roller Speed Test");
        toolbar.setSubtitleTextColor(Color.parseColor("#353334"));
        setSupportActionBar(toolbar);

        //animation setting
        anim = new AlphaAnimation(0.0f, 1.0f);
        // A fade from invisible to opaque over 500 ms, starting after 20 ms, that reverses
        // direction each cycle and repeats without end.
        anim.setDuration(500); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);

        btn_abort = (Button) findViewById(R.id.eol_btn_abort);
        btn_proceed = (Button) findViewById(R.id.eol_btn_proceed);
        lv = (ListView) findViewById(R.id.listView_eol_rs);
        tv_rs = (TextView) findViewById(R.id.eol_rs_tv_rs);
        tv_eol_rs_msg = (TextView) findViewById(R.id.eol_tv_msg);

        // A blank roller speed is shown as Not Entered instead of an empty field.
        if (!str_rs.trim().equals("") && !str_rs.trim().equals(null)) {
            tv_rs.setText(str_rs);
        } else {
            tv_rs.setText("Not Entered");
        }
        // Left empty so disp_list or a button handler supplies the first instruction.
        tv_eol_rs_msg.setText("");

        // Stays up until disp_list or a reply handler dismisses it; the first data line after the
        // PS2 request below normally does that.
        pd = new ProgressDialog(EolRsActivity.this);
        pd.show();
        pd.setMessage("Loading Parameters...");
        // These lists and flags are static, so they are cleared here before the new rows are built
        // and before onStart lets the receiver read them.
        list_parameter_name.clear();
        list_parameter_unit.clear();
        MyApplication.list_parametersettype.clear();
        flag_dtc_response = 0;
        acceptable_dtc_count = 0;
        flag_break_bit = 0;
        flag_break_timer = 0;
        break_timer = 3;
        flag_first_data = 0;
        flag_btn_press=0;
        flag_final_msg=0;
        //adding parameter list1 names & unit setting
        try {
            // Only entries of Parameter Set 1 are listed, in para_list order. An entry whose type
            // contains subparm stands for a group: every sub-parameter whose set name equals that
            // type is added in its place, in sub_parm_list order. This keeps names, units and
            // types aligned by index with the fields of a PS2 reply; any exception stops the build
            // silently.
            for (Parameter_Set_Object m : MyApplication.para_list) {
                if (m.str_parameter_set_name.equals("Parameter Set 1")) {
                    if (m.str_type.contains("subparm")) {
                        for (Sub_Set_Object o : MyApplication.sub_parm_list) {
                            if (o.str_sub_set_name.equals(m.str_type)) {
                                list_parameter_name.add(o.str_name);
                                MyApplication.list_parametersettype.add(o.str_type);
                                list_parameter_unit.add(o.str_unit);
                            }
                        }
                    } else {
                        if(m.str_name.trim()=="Battery Voltage" && m.str_name.trim()=="vehicle speed")
                        {

                        }else
                        {
                            list_parameter_name.add(m.str_name);
                            MyApplication.list_parametersettype.add(m.str_type);
                            list_parameter_unit.add(m.str_unit);
                        }

                    }
                }
            }

        } catch (Exception e) {

        }

        //first PS2
        try {
            // Stored with its line ending so a busy reply resends exactly this request.
            MyApplication.str_last_cmd = "PS2\r\n";
            byte[] msg = ("PS2\r\n").getBytes();
            MyApplication.outputStream.write(msg);
            MyApplication.outputStream.flush();
            // Lets one data line through while a command is in flight; see the flag_btn_press
            // branch in MessageReceiver.
            flag_first_data = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the current reply values and, unless a brake wait is active, the instruction for the
     * step just sent. The progress dialog is closed first; the adapter is built once per ListView
     * from the three static lists, and later calls only notify it because the receiver refills
     * list_parameter_set in place.
     */
    public void disp_list() {
        try {
            pd.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //setting list adapter
        try {
            // A fresh ListView from onCreate has no adapter, so a restarted screen gets a new
            // adapter even though disadpt is static.
            if (lv.getAdapter() == null) {
                // The adapter receives the same static list objects that the receiver clears and
                // refills, so rows follow the newest reply.
                disadpt = new AdapterEol(EolRsActivity.this, list_parameter_name, list_parameter_set, list_parameter_unit);
                lv.setAdapter(disadpt);
                pd.dismiss();
            } else {
                disadpt.notifyDataSetChanged();
                pd.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // While flag_break_bit is set the APPLY BRAKES text or the countdown stays on screen
        // instead of being overwritten by each incoming data line.
        if (flag_break_bit == 0) {
            // Each message describes the step last sent, because str_next_command has already
            // advanced: EOL_TET1 means no step has been sent yet, EOL_TET3 means EOL_TET2 was
            // sent, and EOL_DT means EOL_TET10 was sent.
            if (str_next_command.equals("EOL_TET1")) {
                tv_eol_rs_msg.setText("Compare speed data with Roller speed. If within acceptable range, proceedwith test, else stop test.");
            } else if (str_next_command.equals("EOL_TET2")) {
                tv_eol_rs_msg.setText("Activated ISO_ALL. check if FL Wheel Speed should be equivalent to Roller speed." +
                        "Other Wheel speedsshould be zero. If condition matches, proceed, else stop test.");
            } else if(str_next_command.equals("EOL_TET3")) {
                tv_eol_rs_msg.setText("Deactivated ISO_FL. check if FL wheel speed reduces or becomes zero." +
                        "If condition matches, proceed, else stop test.");
            }else if(str_next_command.equals("EOL_TET4")) {
                tv_eol_rs_msg.setText("Activated ISO_FL_DUMP. check if FL wheel speed increases and becomes " +
                        "equivalent to Roller speed (If RollerSpeed is low and pressure reduces fully)." +
                        "If condition matches, proceed, else stop test.");
            }else if(str_next_command.equals("EOL_TET5")) {
                tv_eol_rs_msg.setText("DeactivatedISO FL & Dump FL Deactivated ISO FR. check if FR wheel speed reduces or becomes zero." +
                        "If condition matches, proceed, else stop test.");
            }else if(str_next_command.equals("EOL_TET6")) {
                tv_eol_rs_msg.setText("Activating ISO FR_DUMP. check if FR wheel speed increases and becomes " +
                        "equivalent to Roller speed (If RollerSpeed is low and pressure reduces fully)." +
                        "If condition matches, proceed, else stop test.");
            }else if(str_next_command.equals("EOL_TET7")) {
                tv_eol_rs_msg.setText("Deactivated ISO FL, Dump FL, ISO FR, Dump FR & ISO RL. check if RL wheel speed reduces or becomes zero." +
                        "If condition matches, proceed, else stop test.");
            }else if(str_next_command.equals("EOL_TET8")) {
                tv_eol_rs_msg.setText("Activated ISO RL_DUMP. check if RL wheel speed increases and becomes " +
                        "equivalent to Roller speed (If RollerSpeed is low and pressure reduces fully)." +
                        "If condition matches, proceed, else stop test.");
            }else if(str_next_command.equals("EOL_TET9")) {
                tv_eol_rs_msg.setText("Deactivated ISO FL, Dump FL, ISO FR, Dump FR, ISO RL , Dump RL & ISO RR. check if RR wheel speed reduces or becomes zero." +
                        "If condition matches, proceed, else stop test.");
            }else if(str_next_command.equals("EOL_TET10")) {
                tv_eol_rs_msg.setText("Activated ISO RR_DUMP. check if RR wheel speed increases and becomes " +
                        "equivalent to Roller speed (If RollerSpeed is low and pressure reduces fully)." +
                        "If condition matches, proceed, else stop test.");
            }else if(str_next_command.equals("EOL_DT")) {
                tv_eol_rs_msg.setText("Deactivated ALL_VALVES. Press Proceed to continue for Clearing previous faults record and reading present faults");
            }

        }
    }

    /**
     * Asks before leaving; confirming cancels the pending step command, stops the data stream and
     * clears the static name and unit lists before finishing.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage("Do you want exit this session?");
        builder1.setCancelable(true);
        builder1.setPositiveButton(
                "ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Removed first so a step command posted less than two seconds ago is not
                        // sent after the session ends.
                        handler_cmd.removeCallbacks(runnable_cmd);
                        try {
                            // Any exception while clearing, such as no adapter existing yet, is
                            // caught so that #STOP is still sent.
                            disadpt.clear();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            byte[] msg = ("#STOP\r\n").getBytes();
                            MyApplication.outputStream.write(msg);
                            MyApplication.outputStream.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The type list in MyApplication is not cleared here; onCreate clears it
                        // at the next start.
                        list_parameter_name.clear();
                        list_parameter_unit.clear();
                        dialog.cancel();
                        EolRsActivity.this.finish();
                        dialog.cancel();
                    }
                });
        builder1.setNegativeButton(
                "cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Registers a new receiver each time the screen starts; onStop unregisters it, so the two
     * calls must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        //Register BroadcastReceiver to receive events
        IntentFilter filter = new IntentFilter("NewServiceNotification");
        mMessageReceiver = new MessageReceiver();
        registerReceiver(mMessageReceiver, filter);
        mIsReceiverRegistered = true;
    }

    /**
     * Runs the current step from the Proceed button: for EOL_TET1 to EOL_TET10 it stops the data
     * stream and posts runnable_cmd to send the step two seconds later; for EOL_DT it sends the
     * fault code request at once. The button stays hidden until an EOL_OK reply or the brake
     * countdown shows it again.
     */
    public void btn_eol_rs_proceed(View v) {
        btn_proceed.setVisibility(View.INVISIBLE);
        try {
            // While set, data lines are dropped except for one when flag_first_data is set; the
            // EOL_OK branch clears it.
            flag_btn_press=1;
            if (str_next_command.equals("EOL_TET1")) {
                try {
                    byte[] byte_cmd = ("#STOP\n").getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // For the first step the toolbar subtitle carries the instruction; the message
                    // view keeps the compare-speed text.
                    toolbar.setSubtitle("Rotate FL Roller Only\nActivating ISO_ALL");
                    toolbar.setSubtitleTextColor(Color.parseColor("#353334"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                str_ed_msg=tv_eol_rs_msg.getText().toString().trim();
                // The two second delay lies between the stop and the step command; abort and back
                // press cancel it with removeCallbacks.
                handler_cmd.postDelayed(runnable_cmd, 2000);

            }else if (str_next_command.equals("EOL_TET2")) {
                // From this step on, the message view names the step about to run, and str_ed_msg
                // takes that text.
                tv_eol_rs_msg.setText("Rotate FL Roller Only\nDeactivating ISO_FL");
                try {
                    byte[] byte_cmd = ("#STOP\n").getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                str_ed_msg=tv_eol_rs_msg.getText().toString().trim();
                handler_cmd.postDelayed(runnable_cmd, 2000);

            }else if (str_next_command.equals("EOL_TET3")) {
                tv_eol_rs_msg.setText("Rotate FL Roller Only\nActivating ISO_FL_DUMP");
                try {
                    byte[] byte_cmd = ("#STOP\n").getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                str_ed_msg=tv_eol_rs_msg.getText().toString().trim();
                handler_cmd.postDelayed(runnable_cmd, 2000);

            }else if (str_next_command.equals("EOL_TET4")) {
                tv_eol_rs_msg.setText("Rotate FR Roller Only\nDeactivating ISO FL & Dump FL Deactivate _ISO FR");
                try {
                    byte[] byte_cmd = ("#STOP\n").getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Steps that switch to another wheel also change the subtitle to name the
                    // roller to rotate.
                    toolbar.setSubtitle("ROTATE FR ROLLER ONLY");
                    toolbar.setSubtitleTextColor(Color.parseColor("#353334"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                str_ed_msg=tv_eol_rs_msg.getText().toString().trim();
                handler_cmd.postDelayed(runnable_cmd, 2000);

            }else if (str_next_command.equals("EOL_TET5")) {
                tv_eol_rs_msg.setText("Rotate FR Roller Only\nActivating ISO FR_DUMP");
                try {
                    byte[] byte_cmd = ("#STOP\n").getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                str_ed_msg=tv_eol_rs_msg.getText().toString().trim();
                handler_cmd.postDelayed(runnable_cmd, 2000);

            }else if (str_next_command.equals("EOL_TET6")) {
                tv_eol_rs_msg.setText("Rotate RL Roller Only\nDeactivating_ISO FL, Dump FL, ISO FR, Dump FR & ISO RL");
                try {
                    byte[] byte_cmd = ("#STOP\n").getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    toolbar.setSubtitle("ROTATE RL ROLLER ONLY");
                    toolbar.setSubtitleTextColor(Color.parseColor("#353334"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                str_ed_msg=tv_eol_rs_msg.getText().toString().trim();
                handler_cmd.postDelayed(runnable_cmd, 2000);

            }else if (str_next_command.equals("EOL_TET7")) {
                tv_eol_rs_msg.setText("Rotate RL Roller Only\nActivating ISO RL_DUMP");
                try {
                    byte[] byte_cmd = ("#STOP\n").getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                str_ed_msg=tv_eol_rs_msg.getText().toString().trim();
                handler_cmd.postDelayed(runnable_cmd, 2000);

            }else if (str_next_command.equals("EOL_TET8")) {
                tv_eol_rs_msg.setText("Rotate RR Roller Only\nDeactivating_ISO FL, Dump FL, ISO FR, Dump FR, ISO RL , Dump RL & ISO RR");
                try {
                    byte[] byte_cmd = ("#STOP\n").getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    toolbar.setSubtitle("ROTATE RR ROLLER ONLY");
                    toolbar.setSubtitleTextColor(Color.parseColor("#353334"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                str_ed_msg=tv_eol_rs_msg.getText().toString().trim();
                handler_cmd.postDelayed(runnable_cmd, 2000);

            }else if (str_next_command.equals("EOL_TET9")) {
                tv_eol_rs_msg.setText("Rotate RR Roller Only\nActivating ISO RR_DUMP");
                try {
                    byte[] byte_cmd = ("#STOP\n").getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                str_ed_msg=tv_eol_rs_msg.getText().toString().trim();
                handler_cmd.postDelayed(runnable_cmd, 2000);

            }else if (str_next_command.equals("EOL_TET10")) {
                tv_eol_rs_msg.setText("Rotate RR Roller Only\nDeactivating ALL_VALVES");
                try {
                    byte[] byte_cmd = ("#STOP\n").getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                str_ed_msg=tv_eol_rs_msg.getText().toString().trim();
                handler_cmd.postDelayed(runnable_cmd, 2000);

            }else if (str_next_command.equals("EOL_DT")) {
                flag_final_msg=0;
                flag_dtc_response=1;
                tv_eol_rs_msg.setText("Static Check");
                str_ed_msg=tv_eol_rs_msg.getText().toString().trim();
                try {
                    // Sent directly, without the #STOP and the two second delay used for the valve
                    // steps.
                    byte[] byte_cmd = (str_next_command + "\r\n").getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                    // Set only after a successful write; on failure the message stays at Static
                    // Check.
                    tv_eol_rs_msg.setText("Static Check\nClearing previous faults record and reading present faults");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Cancels any pending step command before sending #STOP, so no step command reaches the unit
     * after the screen closes.
     */
    public void btn_eol_rs_abort(View v) {
        handler_cmd.removeCallbacks(runnable_cmd);
        try {
            byte[] byte_cmd = ("#STOP\r\n").getBytes();
            MyApplication.outputStream.write(byte_cmd);
            MyApplication.outputStream.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            EolRsActivity.this.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters the receiver created in onStart; replies broadcast while the screen is stopped
     * are not handled.
     */
    @Override
    public void onStop() {
        // Unregister the receiver
        super.onStop();
        unregisterReceiver(mMessageReceiver);

    }

    /**
     * Dispatches each broadcast reply by its trimmed Data text: status words such as DISCONNECT,
     * BUSY, EOL_OK and EOL_FAIL first, then data lines. A data line with commas holds one field
     * per parameter row or a list of fault codes; a line without commas is a single value, a brake
     * state or one fault code, depending on the flags.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            // Cleared on every broadcast, including status replies, so the list shown holds only
            // the newest data line.
            list_parameter_set.clear();
            Bundle extras = aIntent.getExtras();
            if (extras != null) {
                String messageStr = extras.getString("Data");
                // DISCONNECT and bt_fail must match exactly after trimming; the other status words
                // are matched with contains.
                if (messageStr.trim().equals("DISCONNECT")) {
                    try {
                        pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Not cancellable, so the operator must press OK, which stops the stream and
                    // leaves the screen.
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(EolRsActivity.this);
                    builder1.setMessage("Unable to communicate with the vehicle please turn on the ignition and try again");
                    builder1.setCancelable(false);
                    builder1.setPositiveButton(
                            "ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        byte[] byte_cmd = ("#STOP\r\n").getBytes();
                                        MyApplication.outputStream.write(byte_cmd);
                                        MyApplication.outputStream.flush();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dialog.cancel();
                                    // CLEAR_TOP returns to an existing HomeActivity in the task
                                    // and finishes the activities above it, this screen included.
                                    Intent intent = new Intent(EolRsActivity.this.getApplicationContext(), HomeActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);

                                }
                            });
                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                } else if (messageStr.trim().contains("BUSY")) {
                    try {
                        // Dismisses the application-wide dialog in MyApplication, not this
                        // screen's pd.
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(EolRsActivity.this);
                    builder1.setMessage("ECU Busy..! Click Proceed to continue");
                    builder1.setCancelable(false);
                    builder1.setPositiveButton(
                            "Proceed",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // Proceed writes the last recorded command again and shows
                                        // this screen's loading dialog until the next data line
                                        // closes it.
                                        byte[] msg = (MyApplication.str_last_cmd).getBytes();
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
                    AlertDialog alert11 = builder1.create();
                    alert11.show();

                } else if (messageStr.trim().contains("WAIT_TRW")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The dialog appears only when MyApplication.flag_dtc_click is set, and
                    // clearing it here shows it at most once per setting; otherwise the wait reply
                    // is ignored.
                    if (MyApplication.flag_dtc_click == 1) {
                        MyApplication.flag_dtc_click = 0;
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(EolRsActivity.this);
                        builder1.setMessage("Wait response received, execution in progress");
                        builder1.setCancelable(false);
                        builder1.setPositiveButton(
                                "ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        // Exit stops the stream and closes the screen; ok only closes the dialog
                        // and keeps waiting.
                        builder1.setNegativeButton(
                                "Exit",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            byte[] byte_cmd = ("#STOP\r\n").getBytes();
                                            MyApplication.outputStream.write(byte_cmd);
                                            MyApplication.outputStream.flush();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        dialog.cancel();
                                        EolRsActivity.this.finish();
                                    }
                                });
                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    }


                } else if (messageStr.trim().contains("EOL_OK")) {
                    // EOL_OK ends the step in flight, so data lines are shown again.
                    flag_btn_press=0;
                    // These values mean EOL_TET1, EOL_TET4, EOL_TET6 or EOL_TET9 was just sent.
                    // The stream restarts and the operator must brake; Proceed stays hidden until
                    // a brake reading of 1 runs the countdown.
                    if (str_next_command.equals("EOL_TET2") || str_next_command.equals("EOL_TET5") || str_next_command.equals("EOL_TET7") || str_next_command.equals("EOL_TET10")) {
                        flag_break_bit = 1;
                        try {
                            byte[] byte_cmd = ("PS2\r\n").getBytes();
                            MyApplication.outputStream.write(byte_cmd);
                            MyApplication.outputStream.flush();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        tv_eol_rs_msg.setText(Html.fromHtml("<b>APPLY BRAKES...</b> \n and resume test"));

                    }else if (str_next_command.equals("EOL_TET10")||str_next_command.equals("EOL_DT")) {
                        btn_proceed.setVisibility(View.VISIBLE);
                        try
                        {
                            pd.dismiss();
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else {
                        try
                        {
                            // For the remaining steps the stream restarts at once and Proceed
                            // returns; str_last_cmd is set so a busy reply resends this PS2
                            // request.
                            MyApplication.str_last_cmd="PS2\r\n";
                            byte[] msg = (MyApplication.str_last_cmd).getBytes();
                            MyApplication.outputStream.write(msg);
                            MyApplication.outputStream.flush();
                            btn_proceed.setVisibility(View.VISIBLE);
                            try
                            {
                                // Closed by disp_list when the first wheel speed line arrives.
                                pd.setMessage("Loading Wheel Speeds...");
                                pd.show();

                            }catch(Exception e)
                            {
                                e.printStackTrace();
                            }

                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }


                    }

                } else if (messageStr.trim().contains("EOL_FAIL")) {
                    // A failed step ends the test: OK stops the stream and closes the screen.
                    try {
                        pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(EolRsActivity.this);
                    builder1.setMessage("Test Fail");
                    builder1.setCancelable(false);
                    builder1.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        byte[] byte_cmd = ("#STOP\r\n").getBytes();
                                        MyApplication.outputStream.write(byte_cmd);
                                        MyApplication.outputStream.flush();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dialog.cancel();
                                    EolRsActivity.this.finish();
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

                    // Shows a message and returns to HomeActivity without sending #STOP.
                    snackbar.make(toolbar, "Bluetooth Connection Terminated", Snackbar.LENGTH_LONG).show();
                    Intent intent = new Intent(EolRsActivity.this.getApplicationContext(), HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else
                {
                    // Blank data lines are skipped and leave the rows as they were.
                    if(!messageStr.trim().equals(" "))
                    {
                        if (messageStr.trim().equals(""))
                        {

                        }else
                        {
                            if (messageStr.trim().contains(","))
                            {
                                // Fields keep their spaces after the split, so each use below
                                // trims them, except the brake test on the last field, which needs
                                // exactly 1.
                                arr_parameter_set = messageStr.split(",");
                                // After an EOL_DT request the line is a list of fault codes, not
                                // parameter values, and the flag is cleared after one check.
                                if (flag_dtc_response == 1) {
                                    tv_eol_rs_msg.setText("");
                                    dtc_check_arr(arr_parameter_set);
                                    flag_dtc_response = 0;

                                }else if(flag_btn_press==0)
                                {
                                    for (int i = 0; i < arr_parameter_set.length; i++) {
                                        try {
                                            if(i!=0 || i!=1)
                                            {
                                                if (MyApplication.list_parametersettype.get(i).equals("ONOFF")) {
                                                    if (arr_parameter_set[i].trim().equals("1")) {
                                                        list_parameter_set.add("ON");
                                                    } else if (arr_parameter_set[i].trim().equals("0")) {
                                                        list_parameter_set.add("OFF");
                                                    } else {
                                                        list_parameter_set.add(arr_parameter_set[i].trim());
                                                    }
                                                } else {
                                                    list_parameter_set.add(arr_parameter_set[i].trim());
                                                }
                                            }
                                            // During a brake wait a last field of exactly 1 starts
                                            // the countdown; flag_break_timer keeps the repeated
                                            // check in this loop from posting it more than once.
                                            if(flag_break_bit==1 && arr_parameter_set[arr_parameter_set.length-1].equals("1") && flag_break_timer==0)
                                            {
                                                handler_break_timer.post(runnable_break_timer);
                                                flag_break_timer=1;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                    disp_list();

                                }else
                                {
                                    // While a command is in flight a line gets through only if
                                    // flag_first_data is set; that flag is set only in onCreate
                                    // and cleared here, so this happens at most once per screen
                                    // start.
                                    if(flag_first_data==1)
                                    {
                                        for (int i = 0; i < arr_parameter_set.length; i++) {
                                            try {
                                                if(i!=0 || i!=1)
                                                {
                                                    if (MyApplication.list_parametersettype.get(i).equals("ONOFF")) {
                                                        if (arr_parameter_set[i].trim().equals("1")) {
                                                            list_parameter_set.add("ON");
                                                        } else if (arr_parameter_set[i].trim().equals("0")) {
                                                            list_parameter_set.add("OFF");
                                                        } else {
                                                            list_parameter_set.add(arr_parameter_set[i].trim());
                                                        }
                                                    } else {
                                                        list_parameter_set.add(arr_parameter_set[i].trim());
                                                    }
                                                }
                                                if(flag_break_bit==1 && arr_parameter_set[arr_parameter_set.length-1].equals("1") && flag_break_timer==0)
                                                {
                                                    handler_break_timer.post(runnable_break_timer);
                                                    flag_break_timer=1;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                        // Cleared after the loop, so further lines are dropped
                                        // until EOL_OK clears flag_btn_press.
                                        flag_first_data=0;
                                        disp_list();

                                    }
                                }

                            }
                            else {
                                // A line without commas during a brake wait is the brake state;
                                // only 1 starts the countdown, and other values are dropped.
                                if (flag_break_bit == 1) {
                                    if (messageStr.trim().equals("1")) {
                                        if (flag_break_timer == 0) {
                                            if(flag_break_timer==0) {
                                                handler_break_timer.post(runnable_break_timer);
                                                flag_break_timer=1;
                                            }

                                        }
                                    }

                                } else if (flag_dtc_response == 1) {
                                    tv_eol_rs_msg.setText("");
                                    // NA means no fault codes are present, which passes the test
                                    // and closes the screen after OK.
                                    if (messageStr.trim().equals("NA"))
                                    {
                                        android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(EolRsActivity.this);
                                        builder1.setMessage("Test success...");
                                        builder1.setCancelable(false);
                                        builder1.setPositiveButton(
                                                "OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                        EolRsActivity.this.finish();
                                                    }
                                                });
                                        android.support.v7.app.AlertDialog alert11 = builder1.create();
                                        alert11.show();
                                    }else {
                                        // Any other single line is one fault code, checked against
                                        // the allowed list.
                                        dtc_check_str(messageStr.trim());
                                    }
                                    flag_dtc_response = 0;

                                }else
                                {
                                    // A single value fills a one-row list by the same rules as a
                                    // comma line, including the once-only rule while a command is
                                    // in flight.
                                    if(flag_btn_press==0 )
                                    {
                                        list_parameter_set.add(messageStr.trim());
                                        disp_list();
                                    }else
                                    {
                                        if(flag_first_data==1)
                                        {
                                            list_parameter_set.add(messageStr.trim());
                                            flag_first_data=0;
                                            disp_list();
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes only if every reported code is in the allowed list. Each code is trimmed and compared
     * ignoring case, and the inner break counts a code once even if it appears twice in the
     * allowed list. Example: C101 and c202 against allowed C101 and C202 gives a count of 2, equal
     * to the length, so the test passes; against C101 alone the count is 1 and it fails.
     */
    public void dtc_check_arr(String str_arr[])
    {
        acceptable_dtc_count = 0;
        // A trailing comma in the reply adds no field, because String.split drops trailing empty
        // strings.
        for (int i = 0; i < str_arr.length; i++) {
            for (int k = 0; k < MyApplication.arr_adtc.length; k++) {
                if (str_arr[i].trim().equalsIgnoreCase(MyApplication.arr_adtc[k])) {
                    acceptable_dtc_count++;
                    break;
                }
            }
        }
        // The count cannot exceed the array length, since each reported code adds at most one, so
        // equality means no reported code is outside the list.
        if (acceptable_dtc_count == str_arr.length)
        {
            try {
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(EolRsActivity.this);
            builder1.setMessage("Test success...");
            builder1.setCancelable(false);
            builder1.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            EolRsActivity.this.finish();
                        }
                    });

            android.support.v7.app.AlertDialog alert11 = builder1.create();
            alert11.show();
        } else {
            try {
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On failure the dialog only closes and the screen stays open, unlike the success
            // case.
            android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(EolRsActivity.this);
            builder1.setMessage("Test failed...Non permissible DTCs found.");
            builder1.setCancelable(false);
            builder1.setPositiveButton(
                    "ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            android.support.v7.app.AlertDialog alert11 = builder1.create();
            alert11.show();
        }
    }


    /**
     * Single-code form: the test passes when the code equals any allowed code ignoring case, so
     * the count is 0 or 1. The caller has already trimmed the code.
     */
    public void dtc_check_str(String str)
    {
        acceptable_dtc_count = 0;
        for (int k = 0; k < MyApplication.arr_adtc.length; k++) {
            if (str.equalsIgnoreCase(MyApplication.arr_adtc[k])) {
                acceptable_dtc_count++;
                break;
            }
        }
        if (acceptable_dtc_count == 1)
        {
            try {
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(EolRsActivity.this);
            builder1.setMessage("Test success...");
            builder1.setCancelable(false);
            builder1.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            EolRsActivity.this.finish();
                        }
                    });

            android.support.v7.app.AlertDialog alert11 = builder1.create();
            alert11.show();
        } else {
            try {
                pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Unlike dtc_check_arr, the failure dialog here also closes the screen after OK.
            android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(EolRsActivity.this);
            builder1.setMessage("Test failed...Non permissible DTCs found.");
            builder1.setCancelable(false);
            builder1.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            EolRsActivity.this.finish();
                        }
                    });

            android.support.v7.app.AlertDialog alert11 = builder1.create();
            alert11.show();
        }
    }

    /**
     * Drives the three second brake countdown started by the receiver.
     */
    Handler handler_break_timer = new Handler();
    /**
     * Each run at 3, 2 and 1 shows the remaining time, decrements and reposts itself one second
     * later; the run at 0 shows Proceed and clears the brake flags. Posted at once, it shows 3,
     * then 2 after one second, 1 after two, and Proceed after three.
     */
    Runnable runnable_break_timer = new Runnable() {
        @Override
        public void run() {
            if (break_timer == 3) {
                tv_eol_rs_msg.setText("Break detected test resumes in 3 seconds");
                break_timer--;
                handler_break_timer.postDelayed(runnable_break_timer, 1000);
            }else if (break_timer == 2) {
                tv_eol_rs_msg.setText("Break detected test resumes in 2 seconds");
                break_timer--;
                handler_break_timer.postDelayed(runnable_break_timer, 1000);
            }else if (break_timer == 1) {
                tv_eol_rs_msg.setText("Break detected test resumes in 1 seconds");
                break_timer--;
                handler_break_timer.postDelayed(runnable_break_timer, 1000);
            } else if (break_timer == 0) {
                    // Resetting break_timer to 3 and flag_break_timer to 0 lets the next brake
                    // wait start a new countdown, and clearing flag_break_bit lets disp_list show
                    // step messages again.
                    btn_proceed.setVisibility(View.VISIBLE);
                    flag_break_bit = 0;
                    flag_break_timer = 0;
                    break_timer = 3;
                }

        }
    };

}
