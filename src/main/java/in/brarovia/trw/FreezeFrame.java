/*
 * Shows freeze-frame readings fetched from a connected device as a list. onCreate opens a progress
 * dialog and copies each entry's name and unit from MyApplication.freezelist into the parallel
 * static name_list and unit_list. It then writes the request to the shared output stream. Replies
 * arrive as "NewServiceNotification" broadcasts handled by MessageReceiver, which is registered
 * only between onStart and onStop. A comma-separated reply is paired field by field with
 * unit_list, while a single value takes the first unit; either way the dialog is dismissed and the
 * RecyclerView gets a fresh adapter, and "DISCONNECT" or "bt_fail" replies lead to an alert or a
 * return to HomeActivity instead.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import java.util.ArrayList;

public class FreezeFrame extends AppCompatActivity {
    private RecyclerViewAdapterFreezeFrame adapter;
    private MessageReceiver mMessageReceiver;
    private boolean mIsReceiverRegistered = false;
    /**
     * Static, so these lists outlive the activity and are shared by all its instances. Index i of
     * name_list and of unit_list describes the same entry, and onCreate rebuilds both.
     */
    static ArrayList<String> name_list = new ArrayList<>();
    static ArrayList<String> unit_list = new ArrayList<>();
    Snackbar snackbar;
    ProgressDialog pd;
    Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freeze_frame);
        toolbar = (Toolbar) findViewById(R.id.toolbar_f);

        toolbar.setTitle("TDS");
        // Alpha 00 in this ARGB string draws the title text fully transparent, so only the
        // subtitle is visible.
        toolbar.setTitleTextColor(Color.parseColor("#00FFFFFF"));
        toolbar.setSubtitle("Freeze Frame");
        toolbar.setSubtitleTextColor(Color.parseColor("#33cccc"));

        pd = new ProgressDialog(this);
        pd.show();
        pd.setMessage("Processing...");
        // Cleared before the request goes out, so values from an earlier visit are not reused
        // while the new reply is pending.
        MyApplication.freeze_val_list.clear();
        name_list.clear();
        unit_list.clear();
        // The order of freezelist is kept, because reply fields are later matched to units purely
        // by position.
        for (Freeze_Object m : MyApplication.freezelist) {
            name_list.add(m.str_name);
            unit_list.add(m.str_unit);
        }
        // Request the freeze frame values from the device
        try {
            byte[] msg = ("FRA\r\n").getBytes();
            MyApplication.outputStream.write(msg);
            MyApplication.outputStream.flush();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        // Broadcasts sent while the activity is stopped are missed, since onStop removes this
        // receiver.
        IntentFilter filter = new IntentFilter("NewServiceNotification");
        mMessageReceiver = new MessageReceiver();
        this.registerReceiver(mMessageReceiver, filter);
        mIsReceiverRegistered=true;
    }
    @Override
    public void onStop() {
        super.onStop();
        this.unregisterReceiver(mMessageReceiver);
    }
    public class MessageReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context aContext, Intent aIntent)
        {
            Bundle extras = aIntent.getExtras();
            if (extras != null)
            {
                String messageStr = extras.getString("Data");
                if(messageStr.trim().equals("DISCONNECT")){
                    try{
                        pd.dismiss();
                        MyApplication.pd.dismiss();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(FreezeFrame.this);
                    builder1.setMessage("Unable to communicate with the vehicle please turn on the ignition and try again");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton("ok",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // This exit command is written without the trailing CR LF that the
                                // request in onCreate carries.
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
                    // Overrides the builder's cancelable setting, so the back key does not close
                    // the alert and only the ok button does.
                    alert11.setCancelable(false);
                    alert11.show();
                }
                else if(messageStr.trim().equals("bt_fail")){
                    try {
                        pd.dismiss();
                        MyApplication.pd.dismiss();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    snackbar.make(toolbar, "Bluetooth Connection Terminated", Snackbar.LENGTH_LONG).show();
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    // CLEAR_TOP closes the activities above an existing HomeActivity in the task
                    // instead of stacking another copy on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                else if(messageStr.trim().contains(",")) {
                    // Example: reply "12.5,3000" with unit_list ["V", "rpm"] gives freeze_val_list
                    // ["12.5 V", "3000 rpm"]. If the reply has more fields than unit_list has
                    // entries, get throws, and the catch skips the adapter setup and leaves the
                    // progress dialog open.
                    MyApplication.arr_adjustments = messageStr.trim().split(",");
                    try {
                        MyApplication.freeze_val_list.clear();
                        for (int i = 0; i < MyApplication.arr_adjustments.length; i++) {
                            MyApplication.freeze_val_list.add(MyApplication.arr_adjustments[i] + " " + unit_list.get(i));
                        }


                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A new adapter and layout manager are built on every reply, so the list
                        // always reflects the latest reply rather than merging with earlier ones.
                        adapter = new RecyclerViewAdapterFreezeFrame(name_list, MyApplication.freeze_val_list, FreezeFrame.this);
                        RecyclerView myView = (RecyclerView) findViewById(R.id.recyclerview_f);
                        myView.setHasFixedSize(true);
                        myView.setAdapter(adapter);
                        LinearLayoutManager llm = new LinearLayoutManager(FreezeFrame.this);
                        llm.setOrientation(LinearLayoutManager.VERTICAL);
                        myView.setLayoutManager(llm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else{
                    // Any other reply is taken as one value: "42" with unit_list ["V"] becomes "42
                    // V". An empty unit_list makes get(0) throw, and the catch leaves the list as
                    // it was.
                    try {
                        MyApplication.adj_val_list.clear();
                            MyApplication.adj_val_list.add(messageStr.trim() + " " + unit_list.get(0));

                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // This branch shows adj_val_list, which it has just reduced to a single
                        // entry, next to the full name_list.
                        adapter = new RecyclerViewAdapterFreezeFrame(name_list, MyApplication.adj_val_list, FreezeFrame.this);
                        RecyclerView myView = (RecyclerView) findViewById(R.id.recyclerview_f);
                        myView.setHasFixedSize(true);
                        myView.setAdapter(adapter);
                        LinearLayoutManager llm = new LinearLayoutManager(FreezeFrame.this);
                        llm.setOrientation(LinearLayoutManager.VERTICAL);
                        myView.setLayoutManager(llm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
