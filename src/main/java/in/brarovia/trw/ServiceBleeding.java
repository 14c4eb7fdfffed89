/*
 * Runs a service bleeding test by writing one command to MyApplication.outputStream and following
 * progress broadcasts until a result arrives. onCreate chooses the command from
 * MyApplication.str_ecu and the "type" extra, labels the step rows to match, and sends the
 * command. Progress returns as broadcasts with action "NewServiceNotification", which
 * MessageReceiver turns into a blinking step button, result dialogs or a return to HomeActivity.
 * The receiver is registered in onStart and removed in onStop, so updates are handled only while
 * the screen is visible. flag_serviceBleed links the send, the result messages and onBackPressed,
 * which while it is 1 offers to abort by sending "#STOP\r\n".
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
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class ServiceBleeding extends AppCompatActivity {
    /**
     * fab_s and fab_1 to fab_3 mark the start step and three test steps. Whichever button matches
     * the latest progress message blinks, and tv_s to tv_3 hold the step labels.
     */
    FloatingActionButton fab_s,fab_1,fab_2,fab_3;
    TextView tv_s,tv_1,tv_2,tv_3;
    Intent intent;
    Snackbar snackbar;
    Toolbar toolbar;
    Animation anim;
    Bundle b;
    /**
     * Static, so these values outlast this instance. flag_serviceBleed is 1 from a successful send
     * until TEST_OK, TEST_FAIL or Abort, and it decides whether back asks before closing.
     */
    static String str_type;
    static int flag_serviceBleed = 0;
    static AlertDialog alertDialog;
    private boolean mIsReceiverRegistered = false;
    private MessageReceiver mMessageReceiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_bleeding);

        // Extras may be absent; in that case str_type keeps whatever value the static field
        // already held.
        b = getIntent().getExtras();
        if (b != null) {
            str_type = b.getString("type");
        }
        //Animation
        anim = new AlphaAnimation(0.0f, 1.0f);
        // The view fades from invisible to fully opaque over 100 ms, after a 20 ms start offset,
        // and then fades back because of REVERSE. With INFINITE repeats, a full fade in and out
        // takes at least 200 ms and continues until clearAnimation is called.
        anim.setDuration(100); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);

        // The dialog is created once per onCreate and stored in the static field. TEST_OK and
        // TEST_FAIL reuse this same dialog and change its text and button each time.
        alertDialog = new AlertDialog.Builder(ServiceBleeding.this).create();

        toolbar =(Toolbar)findViewById(R.id.my_toolbar_service_bleeding);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        toolbar.setTitle("ECUScan");
        // The alpha byte 00 makes the title text fully transparent, so only the subtitle is
        // visible.
        toolbar.setTitleTextColor(Color.parseColor("#00FFFFFF"));
        toolbar.setSubtitle("Service Bleeding");
        toolbar.setSubtitleTextColor(Color.parseColor("#353334"));

        fab_s = (FloatingActionButton)findViewById(R.id.fab_s);
        fab_1 = (FloatingActionButton)findViewById(R.id.fab_1);
        fab_2 = (FloatingActionButton)findViewById(R.id.fab_2);
        fab_3 = (FloatingActionButton)findViewById(R.id.fab_3);

        tv_s = (TextView)findViewById(R.id.textView__t_start);
        tv_1 = (TextView)findViewById(R.id.textView__t1);
        tv_2 = (TextView)findViewById(R.id.textView__t2);
        tv_3 = (TextView)findViewById(R.id.textView__t3);

        try
        {
            // Every row starts visible because the TEST2 path below hides step 3. An exception
            // from a missing view is only printed.
            fab_s.setVisibility(View.VISIBLE);
            fab_1.setVisibility(View.VISIBLE);
            fab_2.setVisibility(View.VISIBLE);
            fab_3.setVisibility(View.VISIBLE);
            tv_s.setVisibility(View.VISIBLE);
            tv_1.setVisibility(View.VISIBLE);
            tv_2.setVisibility(View.VISIBLE);
            tv_3.setVisibility(View.VISIBLE);


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }



        // There are three cases. ABS_CV with type "1" sends TEST1 and uses four steps. ABS_CV with
        // any other type sends TEST2 and hides step 3. Any other ECU sends TEST3 with four steps.
        if(MyApplication.str_ecu == "ABS_CV")
        {

            if(str_type.equals("1"))
            {
                tv_s.setText("Enter EOL Session");
                tv_1.setText("Turn on all dump Valves (FL,FR,RL,RR)");
                tv_2.setText("Turn on all dump,Iso Valves,Motor");
                tv_3.setText("Turn off all dump,Iso Valves,\nMotor only on");

                try
                {
                    // str_last_cmd is set before sending so that a BUSY reply can resend the same
                    // command. The flag is set to 1 only after write and flush succeed, so a send
                    // that throws never sets it; each branch follows this order.
                    MyApplication.str_last_cmd = "TEST1";
                    byte[] byte_cmd = "TEST1".getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                    flag_serviceBleed = 1;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                tv_s.setText("Enter EOL Session");
                tv_1.setText("Turn on FL, FR Dump Valves");
                tv_2.setText("Turn on RL, RR Dump Valves");

                // This mode has only two valve steps, so the third row and its button are hidden.
                tv_3.setVisibility(View.INVISIBLE);
                fab_3.setVisibility(View.INVISIBLE);
                try
                {
                    MyApplication.str_last_cmd = "TEST2";
                    byte[] byte_cmd = "TEST2".getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                    flag_serviceBleed = 1;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }
        else
        {
            tv_s.setText("Enter End of Line Session");
            tv_1.setText("Turn on all dump Valves (FL,FR,RL,RR)");
            tv_2.setText("Turn on all dump and Iso Valves and Motor");
            tv_3.setText("Turn off all dump and Iso Valves\n ( Only Motor ON)");
            try
            {
                MyApplication.str_last_cmd = "TEST3";
                byte[] byte_cmd = "TEST3".getBytes();
                MyApplication.outputStream.write(byte_cmd);
                MyApplication.outputStream.flush();
                flag_serviceBleed = 1;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }


    }
    @Override
    protected void onStart() {
        super.onStart();
        // Only this action is received. Each start registers a fresh receiver, which onStop
        // removes, so messages sent while the screen is stopped are not seen here.
        IntentFilter filter = new IntentFilter("NewServiceNotification");
        mMessageReceiver = new ServiceBleeding.MessageReceiver();
        this.registerReceiver(mMessageReceiver,filter);
        mIsReceiverRegistered = true;
    }
    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(mMessageReceiver);
    }
    /**
     * Dispatches on the trimmed "Data" text. Exact matches are checked first, then BUSY and
     * WAIT_TRW by substring, so a message such as "ECU_BUSY" still opens the resend prompt. Text
     * that matches no branch changes nothing apart from the clear below.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            // MyApplication.tc is cleared on every broadcast, including one without extras.
            MyApplication.tc.clear();
            Bundle extras = aIntent.getExtras();
            if (extras != null) {
                String messageStr = extras.getString("Data");

                // Every comparison trims first, so "DISCONNECT\r\n" still matches.
                if(messageStr.trim().equals("DISCONNECT")) {
                    try
                    {
                        // The dismissal is wrapped so that a failure here still lets the dialog
                        // below appear.
                        MyApplication.pd.dismiss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ServiceBleeding.this);
                    builder1.setMessage("Unable to communicate with the vehicle please turn on the ignition and try again");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton(
                            "ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                    // CLEAR_TOP returns to an existing HomeActivity in the task by
                                    // finishing the activities above it, this screen included.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);

                                }
                            });


                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                }
                else if(messageStr.trim().equals("SUCCESS"))
                {
                    try
                    {
                        MyApplication.pd.dismiss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Unlike TEST_OK and TEST_FAIL, the SUCCESS and FAIL reports leave
                    // flag_serviceBleed and any blinking unchanged and keep the screen open.
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ServiceBleeding.this);
                    builder1.setMessage("DTC cleared successfully");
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
                else if(messageStr.trim().equals("FAIL"))
                {
                    try
                    {
                        MyApplication.pd.dismiss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ServiceBleeding.this);
                    builder1.setMessage("DTC clear failed");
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
                else if(messageStr.trim().equals("bt_fail"))
                {
                    try
                    {
                        MyApplication.pd.dismiss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Unlike DISCONNECT, this case leaves for HomeActivity at once, without
                    // waiting for the user to press a button.
                    snackbar.make(toolbar, "Bluetooth Connection Terminated", Snackbar.LENGTH_LONG).show();
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                else if(messageStr.trim().equals("TEST_START")){
                    // Progress messages move the blink so that exactly one of the four buttons
                    // animates. For example, TEST2 starts fab_2 and clears fab_s, fab_1 and fab_3.
                    fab_s.startAnimation(anim);
                    fab_1.clearAnimation();fab_2.clearAnimation();fab_3.clearAnimation();
                }
                else if(messageStr.trim().equals("TEST1")){
                    fab_1.startAnimation(anim);
                    fab_s.clearAnimation();fab_2.clearAnimation();fab_3.clearAnimation();
                }
                else if(messageStr.trim().equals("TEST2")){
                    fab_2.startAnimation(anim);
                    fab_1.clearAnimation();fab_s.clearAnimation();fab_3.clearAnimation();
                }
                else if(messageStr.trim().equals("TEST3")){
                    fab_3.startAnimation(anim);
                    fab_1.clearAnimation();fab_2.clearAnimation();fab_s.clearAnimation();
                }
                else if(messageStr.trim().equals("TEST_OK"))
                {
                    // A final result clears the flag first, so back no longer asks for
                    // confirmation, and then stops all blinking. Pressing OK on the shared dialog
                    // finishes this screen.
                    flag_serviceBleed = 0;
                    fab_3.clearAnimation();fab_1.clearAnimation();fab_2.clearAnimation();fab_s.clearAnimation();
                    alertDialog.setTitle("Service Bleeding Test");
                    alertDialog.setMessage("TEST SUCCESS");
                    alertDialog.setIcon(R.mipmap.icon);
                    // setButton replaces any earlier listener on the reused dialog, so only one OK
                    // handler is active.
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                            finish();
                        }
                    });
                    alertDialog.show();
                }
                else if(messageStr.trim().equals("TEST_FAIL"))
                {
                    flag_serviceBleed = 0;
                    // This is the same reset as TEST_OK; only the message text differs.
                    fab_3.clearAnimation();fab_1.clearAnimation();fab_2.clearAnimation();fab_s.clearAnimation();
                    alertDialog.setTitle("Service Bleeding Test");
                    alertDialog.setMessage("TEST FAILED");
                    alertDialog.setIcon(R.mipmap.icon);
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                            finish();
                        }
                    });
                    alertDialog.show();
                }
                else if(messageStr.trim().contains("BUSY"))
                {
                    // BUSY does not clear the flag, so the test stays pending while the user
                    // decides.
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ServiceBleeding.this);
                    builder1.setMessage("ECU Busy..! Click ok to continue");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton(
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // Resends the last recorded command; for example, TEST2 is
                                        // sent again after a BUSY reply to TEST2. A failed write
                                        // is only printed, and the dialog still closes.
                                        byte[] msg = MyApplication.str_last_cmd.getBytes();
                                        MyApplication.outputStream.write(msg);
                                        MyApplication.outputStream.flush();
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }

                                    dialog.cancel();
                                }
                            });


                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                }
                else if(messageStr.trim().contains("WAIT_TRW"))
                {
                    try
                    {
                        MyApplication.pd.dismiss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // The notice shows only when MyApplication.flag_dtc_click is 1. Resetting it
                    // to 0 keeps later WAIT_TRW messages silent until it is set to 1 again.
                    if(MyApplication.flag_dtc_click == 1)
                    {
                        MyApplication.flag_dtc_click = 0;
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(ServiceBleeding.this);
                        builder1.setMessage("Wait response received, execution in progress");
                        builder1.setCancelable(true);
                        builder1.setPositiveButton(
                                "ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();

                                    }
                                });
                        // Exit closes this screen without sending anything, unlike Abort in
                        // onBackPressed.
                        builder1.setNegativeButton(
                                "Exit",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        finish();
                                    }
                                });


                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    }

                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // After a successful send and before any result arrives, back opens a choice instead of
        // leaving: ok keeps waiting, and Abort stops the test.
        if(flag_serviceBleed == 1) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(ServiceBleeding.this);
            builder1.setMessage("Please wait for few seconds..! Service bleeding in progress..!");
            builder1.setCancelable(true);
            builder1.setPositiveButton(
                    "ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder1.setNegativeButton(
                    "Abort",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try
                            {
                                // Abort sends "#STOP\r\n", then clears the flag and finishes even
                                // if the write failed.
                                byte[] msg = "#STOP\r\n".getBytes();
                                MyApplication.outputStream.write(msg);
                                MyApplication.outputStream.flush();

                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                            flag_serviceBleed = 0;
                            dialog.cancel();
                            finish();
                        }
                    });



            AlertDialog alert11 = builder1.create();
            alert11.show();
        }
        else
        {
            // With no test pending, back closes the screen directly.
            finish();
        }
    }

}
