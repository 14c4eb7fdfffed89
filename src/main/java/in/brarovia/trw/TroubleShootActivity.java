/*
 * Shows the causes, effects, checkpoints and troubleshooting steps for one trouble code, passed in
 * the "key_tc" extra, as one flat list of strings in a ListView. onCreate filters four static
 * lists in MyApplication by that code and adds a section header before the first match of each
 * section, then hands the list to DisplayAdapterCRE. Between onStart and onStop a MessageReceiver
 * listens for "NewServiceNotification" broadcasts. On "DISCONNECT" it shows a dialog whose button
 * writes "#EXIT" to the shared output stream and returns to HomeActivity. On "bt_fail" it shows a
 * snackbar and returns to HomeActivity straight away.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class TroubleShootActivity extends AppCompatActivity {

    /**
     * Holds the extras of the launching intent. The field is static, so every instance of this
     * activity shares it.
     */
    static Bundle b;

    static ArrayAdapter<String> adapter;

    MyApplication app;

    Toolbar toolbar;

    /**
     * Static and shared with the adapter built in onCreate. It is cleared at the start of each
     * onCreate so rows from an earlier trouble code never carry over.
     */
    static ArrayList<String> cre_list = new ArrayList<>();

    /**
     * Static, so when the intent carries no extras the code from the previous launch is used
     * again.
     */
    static String str_tc_code="";

    /**
     * Per-section flag that makes each header appear once, just before the first matching entry.
     * It is reset to false after every loop so the next section can add its own header.
     */
    static boolean b_cre=false;

    ListView lv;

    Snackbar snackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trouble_shoot);

        lv=(ListView) findViewById(R.id.listview_ts);

        toolbar = (Toolbar) findViewById(R.id.toolbar_ts);

        b = getIntent().getExtras();

        if(b != null)
        {
            str_tc_code = b.getString("key_tc");
        }

        toolbar.setTitle("TDS");

        // The leading 00 in this ARGB string is the alpha, so the "TDS" title is drawn fully
        // transparent while the subtitle stays visible.
        toolbar.setTitleTextColor(Color.parseColor("#00FFFFFF"));

        toolbar.setSubtitle("Cause & Remedy");

        toolbar.setSubtitleTextColor(Color.parseColor("#33cccc"));

        cre_list.clear();

        // Sections are built in a fixed order: causes, effects, checkpoints, steps. For example,
        // two matching causes and no matching effects give "POSSIBLE CAUSES", cause1, cause2, and
        // no effects header at all.
        for (TCObject m : MyApplication.tclist)
        {
            if(m.str_tc.equals(str_tc_code))
            {
                if(!b_cre)
                {
                    cre_list.add("POSSIBLE CAUSES");
                    b_cre=true;
                }
                cre_list.add(m.str_cause);
            }
        }

        b_cre=false;

        for (TEObject m : MyApplication.telist)
        {
            if(m.str_tc.equals(str_tc_code))
            {
                if(!b_cre)
                {
                    cre_list.add("POSSIBLE EFFECTS");
                    b_cre=true;
                }
                cre_list.add(m.str_effect);
            }
        }


        b_cre=false;

        for (DtcCheckObject m : MyApplication.dtcchecklist)
        {
            if(m.str_tc.equals(str_tc_code))
            {
                if(!b_cre)
                {
                    cre_list.add("CHECKPOINTS");
                    b_cre=true;
                }
                cre_list.add(m.str_check);
            }
        }

        b_cre=false;

        for (DtcStepObject m : MyApplication.dtcsteplist)
        {
            if(m.str_tc.equals(str_tc_code))
            {
                if(!b_cre)
                {
                    cre_list.add("TROUBLE SHOOTING STEPS");
                    b_cre=true;
                }
                cre_list.add(m.str_step);
            }
        }

        b_cre=false;

        // The adapter receives the static cre_list itself, so it shows exactly what the four loops
        // above produced.
        DisplayAdapterCRE displayAdapterCRE = new DisplayAdapterCRE(TroubleShootActivity.this,cre_list);

        lv.setAdapter(displayAdapterCRE);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // finish() runs after the default back handling, which ends this activity and returns to
        // the previous screen.
        finish();

    }

    /**
     * Broadcast receiver for connection status messages
     * (disconnect and Bluetooth failure)
     */
    private MessageReceiver mMessageReceiver;
    private boolean mIsReceiverRegistered = false;


    @Override
    protected void onStart() {
        super.onStart();

        // The action string must match the one the broadcasting code sends, or no message arrives.
        IntentFilter filter = new IntentFilter("NewServiceNotification");
        // A new receiver is created on every start and registered here, and onStop unregisters it,
        // so the two calls stay paired.
        mMessageReceiver = new MessageReceiver();
        registerReceiver(mMessageReceiver, filter);
        mIsReceiverRegistered = true;
    }

    /**
     * This is an inner class, so it can build dialogs on the activity and start activities from
     * it.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context aContext, Intent aIntent)
        {
            Bundle extras = aIntent.getExtras();

            if (extras != null)
            {
                String messageStr = extras.getString("Data");

                // The comparison uses trimmed text, so surrounding whitespace in the message is
                // tolerated.
                if(messageStr.trim().equals("DISCONNECT"))
                {

                    // Any exception from dismissing the progress dialog is printed and ignored, so
                    // the alert is still shown.
                    try
                    {
                        MyApplication.pd.dismiss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(TroubleShootActivity.this);
                    builder1.setMessage("Unable to communicate with the vehicle please turn on the ignition and try again");
                    builder1.setCancelable(true);

                    builder1.setPositiveButton(
                            "ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try
                                    {
                                        // "#EXIT" is sent to the shared stream before navigating
                                        // away. A write failure is only printed, and navigation
                                        // still happens.
                                        byte[] msg = "#EXIT".getBytes();
                                        MyApplication.outputStream.write(msg);
                                        MyApplication.outputStream.flush();

                                    }catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                    dialog.cancel();
                                    Intent intent1 = new Intent(getApplicationContext(),HomeActivity.class);
                                    // CLEAR_TOP finishes the activities above an existing
                                    // HomeActivity in the task, so this screen is removed from the
                                    // back stack.
                                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent1);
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

                    // The message is attached to the list, and HomeActivity is
                    // started immediately afterwards.
                    snackbar.make(lv,"Bluetooth Connection Terminated", Snackbar.LENGTH_LONG).show();

                    Intent intent1 = new Intent(getApplicationContext(),HomeActivity.class);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent1);
                }
            }
        }
    }// end of class MessageReceiver

    @Override
    public void onStop()
    {
        super.onStop();
        // Matches the registration made in onStart.
        unregisterReceiver(mMessageReceiver);

    }
}
