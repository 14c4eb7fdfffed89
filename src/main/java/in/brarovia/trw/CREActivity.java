/*
 * Lists the possible causes, remedies and effects for one trouble code, and leaves the screen when
 * the Bluetooth link reports trouble. onCreate reads the code from the "key_tc" extra and scans
 * MyApplication.tclist, trlist and telist in that order. It builds one flat list in which each
 * non-empty group follows a header string that DisplayAdapterCRE recognises and styles. Between
 * onStart and onStop, a receiver listens for NEW_SERVICE_NOTIFICATION broadcasts and acts only on
 * the "DISCONNECT" and "bt_fail" values of the "Data" extra; every other device line is ignored.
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

public class CREActivity extends AppCompatActivity {
    static ListView lv;
    Toolbar toolbar;
    static Bundle b;
    /**
     * Static and shared by every instance, so it is cleared at the top of onCreate before it is
     * refilled.
     */
    static ArrayList<String> cre_list =  new ArrayList<>();
    static ArrayList<String> cause_list= new ArrayList<>();
    static ArrayList<String> remedy_list= new ArrayList<>();
    static ArrayList<String> effect_list= new ArrayList<>();
    static ArrayAdapter<String> adapter;
    Snackbar snackbar;
    /**
     * Static, so when the intent has no extras the code from the previous opening is reused.
     */
    static String str_tc_code = "";
    /**
     * Marks that the current group's header was added, so the header appears once, before the
     * first match. It is reset after each loop, so a group with no matches gets no header.
     * Example: two causes, no remedies and one effect give "POSSIBLE CAUSES", c1, c2, "POSSIBLE
     * EFFECTS", e1.
     */
    static boolean b_cre = false;
    MyApplication app;
    private boolean mIsReceiverRegistered = false;
    private MessageReceiver mMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cre);
        lv = (ListView) findViewById(R.id.listview_cre);
        toolbar = (Toolbar) findViewById(R.id.toolbar_cre);
        b = this.getIntent().getExtras();
        if (b != null) {
            str_tc_code = b.getString("key_tc");
        }
        toolbar.setTitle("TDS");
        // The leading 00 is the alpha byte in #AARRGGBB, so the title text is fully transparent
        // and only the subtitle shows.
        toolbar.setTitleTextColor(Color.parseColor("#00FFFFFF"));
        toolbar.setSubtitle("Causes & Remedies");
        toolbar.setSubtitleTextColor(Color.parseColor("#33cccc"));
        cre_list.clear();
        for(TCObject m:MyApplication.tclist){
            if(m.str_tc.equals(str_tc_code)){
                if(b_cre==false){
                    cre_list.add("POSSIBLE CAUSES");
                    b_cre=true;
                }
                cre_list.add(m.str_cause);
            }
        }
        b_cre=false;
        for(TRObject m:MyApplication.trlist){
            if(m.str_tc.equals(str_tc_code)){
                if(b_cre==false){
                    cre_list.add("POSSIBLE REMEDIES");
                    b_cre=true;
                }
                cre_list.add(m.str_remedy);
            }
        }
        b_cre=false;
        for(TEObject m:MyApplication.telist){
            if(m.str_tc.equals(str_tc_code)){
                if(b_cre==false){
                    cre_list.add("POSSIBLE EFFECTS");
                    b_cre=true;
                }
                cre_list.add(m.str_effect);
            }
        }
        b_cre=false;
        DisplayAdapterCRE displayAdapterCRE = new DisplayAdapterCRE(this, cre_list);

        lv.setAdapter(displayAdapterCRE);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(BluetoothService.NEW_SERVICE_NOTIFICATION);
        mMessageReceiver = new MessageReceiver();
        // Registered here and unregistered in onStop, so broadcasts are handled only while the
        // activity is started.
        registerReceiver(mMessageReceiver,filter);
        mIsReceiverRegistered = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(mMessageReceiver);
    }

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            // Get extra data included in the Intent
            Bundle extras = aIntent.getExtras();
            if(extras != null) {
                String messageStr = extras.getString("Data");
                if (messageStr.trim().equals("DISCONNECT")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(CREActivity.this);
                    builder1.setMessage("Unable to communicate with the vehicle please turn on the ignition and try again");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton("ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            // The "#EXIT" bytes go straight to the stream
                                            // published by BluetoothService. A write failure is
                                            // logged, and the return to HomeActivity still
                                            // happens.
                                            byte[] msg = "#EXIT".getBytes();
                                            MyApplication.outputStream.write(msg);
                                            MyApplication.outputStream.flush();
                                        } catch (Exception exx) {
                                            exx.printStackTrace();
                                        }
                                        dialog.cancel();
                                        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                        // If HomeActivity is already in the task, CLEAR_TOP
                                        // finishes the activities above it, including this one.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                });

                        AlertDialog alert11 = builder1.create();
                        // Overrides the builder's setCancelable(true), so back presses and outside
                        // taps cannot close the dialog and only the ok button leads away.
                        alert11.setCancelable(false);
                        alert11.show();
                } else if (messageStr.trim().equals("bt_fail")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    // Shown on this screen just before the jump to HomeActivity.
                    snackbar.make(lv, "Bluetooth Connection Terminated", Snackbar.LENGTH_LONG).show();
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }
    }
}
