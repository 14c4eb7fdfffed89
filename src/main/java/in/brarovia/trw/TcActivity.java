/*
 * Requests diagnostic trouble codes from a connected device over the shared output stream in
 * MyApplication, parses the text replies that arrive as "NewServiceNotification" broadcasts, and
 * lists each code with its description. Replies reach MessageReceiver, which either handles a
 * control message (handshake, busy, wait, disconnect, Bluetooth failure) or parses a code list
 * into MyApplication.tc and tc_stat and then calls disp_list. disp_list looks up descriptions,
 * binds one of two adapters depending on whether str_ecu is "c_55", and writes a timestamped text
 * log when storage permission is held. Tapping a listed code opens a follow-up screen only if that
 * code appears in one of five shared lookup lists.
 */
package in.brarovia.trw;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Most fields are static, so their values outlive a single instance of this screen; the listeners,
 * the timeout runnable and the receiver all read and write them.
 */
public class TcActivity extends AppCompatActivity {

    /**
     * Position of the last looked-up code in MyApplication.tc_data_code, or -1 when it is not
     * there; overwritten for each entry on every pass of disp_list.
     */
    static int index;
    static Intent intent;
    static SingleDisplayAdapter singleDisplayAdapter;
    /**
     * Pieces of the last comma-separated reply, one raw code entry per element, still carrying any
     * status prefix.
     */
    static String arr_tc[];
    static DisplayAdapterTc disadpt;
    static DisplayAdapterTcStat disadpt_stat;
    private MessageReceiver mMessageReceiver;
    Cursor c;
    Database db;
    private boolean mIsReceiverRegistered = false;
    static Animation show_fab_1, hide_fab_1, show_fab_2, hide_fab_2;
    static int i_fab_status = 0;
    MyApplication app;
    Snackbar snackbar;
    static ListView lv;
    /**
     * Set to 0 whenever a code request is sent and to 1 once a code payload (including "NA") is
     * parsed; the 7-second check in runnable reads it to tell whether any reply arrived.
     */
    static int flag_incomming = 0;
    String str_tc_code = "";
    String str_tc_status = "";
    /**
     * Set on each tap by the item-click listener; true when the tapped code occurs in any of the
     * five shared lookup lists.
     */
    static boolean dtc_present = false;
    /**
     * Progress dialog shown while a request is outstanding; dismissed by disp_list or by the
     * control-message branches of MessageReceiver.
     */
    static ProgressDialog pd;
    static android.app.AlertDialog.Builder builder_;
    static android.app.AlertDialog alert1_;
    Toolbar toolbar;
    TextView tv_clear_dtc;

    /**
     * Wires the clear button and list taps, then sends the first code request; the receiver that
     * handles the reply is registered in onStart, which runs after this method returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tc);

        lv = (ListView) findViewById(R.id.listview_tc);
        // Created before any send so both listeners and the receiver can show and dismiss it.
        pd = new ProgressDialog(this);
        db = new Database(this);
        tv_clear_dtc = (TextView) findViewById(R.id.tc_txt_clear_dtc);

        toolbar = (Toolbar) findViewById(R.id.toolbar_tc);
        toolbar.setTitle("TDS");
        // The title colour has a zero alpha byte, so the "TDS" title is drawn fully transparent
        // and only the subtitle is visible.
        toolbar.setTitleTextColor(Color.parseColor("#00FFFFFF"));
        toolbar.setSubtitle("Trouble Codes");
        toolbar.setSubtitleTextColor(Color.parseColor("#353334"));
        setSupportActionBar(toolbar);

        // Sends the clear command; the reply comes back through MessageReceiver, whose handshake,
        // failure and payload branches dismiss the progress dialog.
        tv_clear_dtc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    pd.setMessage("Clearing DTC...");
                    pd.show();
                    // Stored before writing so that a "BUSY" reply can resend exactly this command
                    // from the busy dialog.
                    MyApplication.str_last_cmd = "EOL_DT\n";
                    byte[] byte_cmd = "EOL_DT\n".getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


        // Opens detail for a tapped code. The adapter read depends on str_ecu because disp_list
        // binds DisplayAdapterTcStat in "c_55" mode and DisplayAdapterTc otherwise, so each branch
        // reads the adapter that is actually on the list.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The field is static, so it is reset on every tap; otherwise a true left from an
                // earlier tap would let an unlisted code through.
                dtc_present = false;

                // str_ecu selects the "c_55" handling here, in onCreate, in disp_list and in
                // MessageReceiver alike.
                if (MyApplication.str_ecu == "c_55") {

                    str_tc_code = disadpt_stat.getItem(position).toString();

                    // The five scans don't stop on a match, and one match in any list is enough.
                    // Example: a code found only in dtcsteplist still sets dtc_present and opens a
                    // screen.
                    for (TCObject m : MyApplication.tclist) {
                        if (m.str_tc.equals(str_tc_code)) {
                            dtc_present = true;
                        }
                    }

                    for (TRObject m : MyApplication.trlist) {
                        if (m.str_tc.equals(str_tc_code)) {
                            dtc_present = true;
                        }
                    }

                    for (TEObject m : MyApplication.telist) {
                        if (m.str_tc.equals(str_tc_code)) {
                            dtc_present = true;
                        }
                    }

                    for (DtcCheckObject m : MyApplication.dtcchecklist) {
                        if (m.str_tc.equals(str_tc_code)) {
                            dtc_present = true;
                        }
                    }

                    for (DtcStepObject m : MyApplication.dtcsteplist) {
                        if (m.str_tc.equals(str_tc_code)) {
                            dtc_present = true;
                        }
                    }

                    if (dtc_present) {

                        // flag_ecu values 3, 7, 6 and 9 all open TroubleShootActivity with the
                        // code under "key_tc"; every other value opens CREActivity with the same
                        // extra.
                        if (MyApplication.flag_ecu==3){

                            intent = new Intent(TcActivity.this, TroubleShootActivity.class);
                            intent.putExtra("key_tc", disadpt_stat.getItem(position).toString());
                            startActivity(intent);
                        }else if (MyApplication.flag_ecu==7){

                            intent = new Intent(TcActivity.this, TroubleShootActivity.class);
                            intent.putExtra("key_tc", disadpt_stat.getItem(position).toString());
                            startActivity(intent);

                        }else if (MyApplication.flag_ecu==6){

                            intent = new Intent(TcActivity.this, TroubleShootActivity.class);
                            intent.putExtra("key_tc", disadpt_stat.getItem(position).toString());
                            startActivity(intent);
                        }else if (MyApplication.flag_ecu==9){

                            intent = new Intent(TcActivity.this, TroubleShootActivity.class);
                            intent.putExtra("key_tc", disadpt_stat.getItem(position).toString());
                            startActivity(intent);


                        }else {
                            intent = new Intent(TcActivity.this, CREActivity.class);
                            intent.putExtra("key_tc", disadpt_stat.getItem(position).toString());
                            startActivity(intent);
                        }


                    } else {
                        // Shown when the code is absent from all five lists, which includes the
                        // "NA" placeholder row unless a list holds that text.
                        Toast.makeText(TcActivity.this, "Not Available", Toast.LENGTH_SHORT).show();
                    }
                } else {        // FOR OTHER ECU
                    // Same lookup and routing as the "c_55" branch, reading from the adapter
                    // without a status column.
                    str_tc_code = disadpt.getItem(position).toString();

                    for (TCObject m : MyApplication.tclist) {
                        if (m.str_tc.equals(str_tc_code)) {
                            dtc_present = true;
                        }
                    }

                    for (TRObject m : MyApplication.trlist) {
                        if (m.str_tc.equals(str_tc_code)) {
                            dtc_present = true;
                        }
                    }

                    for (TEObject m : MyApplication.telist) {
                        if (m.str_tc.equals(str_tc_code)) {
                            dtc_present = true;
                        }
                    }

                    for (DtcCheckObject m : MyApplication.dtcchecklist) {
                        if (m.str_tc.equals(str_tc_code)) {
                            dtc_present = true;
                        }
                    }

                    for (DtcStepObject m : MyApplication.dtcsteplist) {
                        if (m.str_tc.equals(str_tc_code)) {
                            dtc_present = true;
                        }
                    }

                    if (dtc_present) {
                        if (MyApplication.flag_ecu==3){

                            intent = new Intent(TcActivity.this, TroubleShootActivity.class);
                            intent.putExtra("key_tc", disadpt.getItem(position).toString());
                            startActivity(intent);
                        }else if (MyApplication.flag_ecu==7){

                            intent = new Intent(TcActivity.this, TroubleShootActivity.class);
                            intent.putExtra("key_tc", disadpt.getItem(position).toString());
                            startActivity(intent);

                        }else if (MyApplication.flag_ecu==6){

                            intent = new Intent(TcActivity.this, TroubleShootActivity.class);
                            intent.putExtra("key_tc", disadpt.getItem(position).toString());
                            startActivity(intent);
                        }else if (MyApplication.flag_ecu==9){

                            intent = new Intent(TcActivity.this, TroubleShootActivity.class);
                            intent.putExtra("key_tc", disadpt.getItem(position).toString());
                            startActivity(intent);


                        }else {
                            intent = new Intent(TcActivity.this, CREActivity.class);
                            intent.putExtra("key_tc", disadpt.getItem(position).toString());
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(TcActivity.this, "Not Available", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Requests the code list as soon as the screen is built; the result arrives later through
        // the broadcast receiver.
        try {
            MyApplication.str_last_cmd = "DTC\n";
            byte[] byte_cmd = "DTC\n".getBytes();
            MyApplication.outputStream.write(byte_cmd);
            MyApplication.outputStream.flush();
            // Reset before the timeout is armed so the runnable can tell whether a payload arrived
            // after this request.
            flag_incomming = 0;

            pd.show();
            pd.setMessage("Loading Trouble Codes...");

            // Only "c_55" mode gets the 7-second no-reply check; in other modes the progress
            // dialog stays up until a reply or control message dismisses it.
            if (MyApplication.str_ecu=="c_55") {

                handler.postDelayed(runnable, 7000);


            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Builds MyApplication.tc_desc so that entry i describes MyApplication.tc entry i, then shows
     * the list and logs it. It must run after MessageReceiver has refilled tc (and tc_stat in
     * "c_55" mode); the adapters and the log read tc and tc_desc by the same positions, so the two
     * lists are expected to have equal length.
     */
    public void disp_list() {

        // Rebuilt from scratch on each call, since tc itself was cleared and refilled just before
        // this runs.
        MyApplication.tc_desc.clear();

        try {
            if (MyApplication.str_ecu == "c_55") {

                for (int i = 0; i < MyApplication.tc.size(); i++) {
                    try {

                        // "NA" is the no-codes reply; it becomes a single placeholder row, and in
                        // "c_55" mode a "NO DATA" status is appended so the status list has an
                        // entry for that row.
                        if (MyApplication.tc.get(i).trim().equals("NA")) {
                            MyApplication.tc_desc.add("NO DTC FOUND");
                            MyApplication.tc_stat.add("NO DATA");
                        } else {
                            // tc_data_code and tc_data_desc are parallel lists: a code at position
                            // k is described by tc_data_desc entry k. Example: if "P0101" sits at
                            // position 4 in tc_data_code, its row gets tc_data_desc.get(4); a code
                            // not present gives -1 and the fallback text.
                            if (MyApplication.tc_data_code.contains(MyApplication.tc.get(i).trim())) {
                                index = MyApplication.tc_data_code.indexOf(MyApplication.tc.get(i).trim());
                            }
                            index = MyApplication.tc_data_code.indexOf(MyApplication.tc.get(i).trim());
                            if (index == -1) {
                                MyApplication.tc_desc.add("Description Not Available");
                            } else {
                                MyApplication.tc_desc.add(MyApplication.tc_data_desc.get(index));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The adapter is created on the first pass only; later passes refill the same
                // shared list objects in place and just call notifyDataSetChanged. The progress
                // dialog is dismissed either way.
                if (lv.getAdapter() == null) {
                    disadpt_stat = new DisplayAdapterTcStat(this, MyApplication.tc, MyApplication.tc_desc, MyApplication.tc_stat);
                    lv.setAdapter(disadpt_stat);
                    pd.dismiss();
                } else {
                    disadpt_stat.notifyDataSetChanged();
                    pd.dismiss();
                }
            } else {
                // Same description lookup as above, but no status values are added; the adapter
                // for this mode shows code and description only.
                for (int i = 0; i < MyApplication.tc.size(); i++) {
                    try {

                        if (MyApplication.tc.get(i).trim().equals("NA")) {
                            MyApplication.tc_desc.add("NO DTC FOUND");
                        } else {
                            if (MyApplication.tc_data_code.contains(MyApplication.tc.get(i).trim())) {
                                index = MyApplication.tc_data_code.indexOf(MyApplication.tc.get(i).trim());
                            }
                            index = MyApplication.tc_data_code.indexOf(MyApplication.tc.get(i).trim());
                            if (index == -1) {
                                MyApplication.tc_desc.add("Description Not Available");
                            } else {
                                MyApplication.tc_desc.add(MyApplication.tc_data_desc.get(index));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (lv.getAdapter() == null) {
                    disadpt = new DisplayAdapterTc(this, MyApplication.tc, MyApplication.tc_desc);
                    lv.setAdapter(disadpt);
                    pd.dismiss();
                } else {
                    disadpt.notifyDataSetChanged();
                    pd.dismiss();
                }
            }
            // The log is written only when permission is already held; when the check requests it
            // instead, it returns false and this pass writes no file.
            if (isStoragePermissionGranted()) {
                try {
                    // mkdirs creates both ECUSCAN and DTCs under external storage when missing and
                    // does nothing when they already exist.
                    new File(Environment.getExternalStorageDirectory(), "ECUSCAN/DTCs").mkdirs();
                    File root = new File(Environment.getExternalStorageDirectory() + "/ECUSCAN/DTCs/");

                    // Names the file by the current time as day_month_year_hour_minute_second, so
                    // each load writes a new file unless two loads fall in the same second, in
                    // which case FileWriter replaces the earlier file.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
                    String format = dateFormat.format(new Date());

                    File gpxfile = new File(root, format + ".txt");

                    // try-with-resources closes the writer even when a write throws; an
                    // IOException is then caught just below.
                    try (FileWriter writer = new FileWriter(gpxfile)) {
                        writer.append("Date:" + format + "\n");
                        writer.append("Vehicle:" + MyApplication.str_ecu_vehicle + "\n");
                        writer.append("TROUBLE CODES" + "\n");
                        // One "code:description" line per entry, indexing tc_desc by tc's
                        // positions; any exception other than IOException goes to the outer catch
                        // after the writer is closed.
                        for (int i = 0; i < MyApplication.tc.size(); i++) {
                            writer.append(MyApplication.tc.get(i) + ":" + MyApplication.tc_desc.get(i) + "\n");
                            writer.flush();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the stop command to the device and empties the non-"c_55" adapter before leaving; any
     * exception is printed and the screen still finishes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            byte[] byte_cmd = "#STOP\r\n".getBytes();
            MyApplication.outputStream.write(byte_cmd);
            MyApplication.outputStream.flush();
            disadpt.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();

    }

    /**
     * Registers the receiver each time the screen becomes visible, so replies broadcast while the
     * screen is stopped are not handled here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("NewServiceNotification");
        mMessageReceiver = new MessageReceiver();
        registerReceiver(mMessageReceiver, filter);
        mIsReceiverRegistered = true;
    }

    /**
     * Pairs with onStart so each receiver registered there is unregistered once.
     */
    @Override
    public void onStop() {
        // Unregister the message receiver
        super.onStop();
        unregisterReceiver(mMessageReceiver);
    }

    /**
     * Created on the thread that builds the activity, the main thread, so the posted runnable runs
     * there and can show dialogs.
     */
    Handler handler = new Handler();

    /**
     * Timeout check posted 7 seconds after the first request in "c_55" mode. If no payload has set
     * flag_incomming by then, it shows the no-codes dialog whose OK closes the screen; if one
     * arrived, it does nothing.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (flag_incomming == 0) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(TcActivity.this);
                builder1.setMessage("NO DTC FOUND");
                builder1.setCancelable(true);
                builder1.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                                dialog.cancel();
                            }
                        });

                AlertDialog alert11 = builder1.create();
                alert11.show();
            }

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.refresh, menu);
        return true;
    }

    /**
     * The refresh item resends the code request and resets flag_incomming, but arms no timeout and
     * leaves str_last_cmd as it was, so a later busy retry resends whatever command was stored
     * last.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {

            try {
                byte[] byte_cmd = "DTC\n".getBytes();
                MyApplication.outputStream.write(byte_cmd);
                MyApplication.outputStream.flush();

                flag_incomming = 0;

                pd.show();
                pd.setMessage("Loading Trouble Codes...");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles each "NewServiceNotification" broadcast while the screen is started. The "Data"
     * extra is matched in order: exact handshake and failure words first, then substring checks
     * for "BUSY" and "WAIT_TRW", then exact "DISCONNECT" and "bt_fail"; any other non-blank text
     * is parsed as a trouble-code payload. Blank text dismisses MyApplication's progress dialog
     * and closes the screen.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            // Get extra data included in the Intent
            Bundle extras = aIntent.getExtras();

            // Broadcasts without extras are ignored entirely.
            if (extras != null) {
                // Extract data included in the Intent

                String messageStr = extras.getString("Data");

                if (!messageStr.trim().equals(null) && !messageStr.trim().equals("")) {


                    // Intermediate handshake steps; the progress dialog stays up until a final
                    // step or a payload arrives.
                    if ((messageStr.trim().equals("S2S_INIT")) || (messageStr.trim().equals("S2S_OK1"))) {
                        // nothing to do for these messages

                    } else if (messageStr.trim().equals("S2S_OK2")) {
                        // "S2S_OK2" and each "S2S_FAIL" variant only dismiss the progress dialog;
                        // no message or retry follows.
                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (messageStr.trim().equals("S2S_FAIL1")) {
                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (messageStr.trim().equals("S2S_FAIL2")) {
                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (messageStr.trim().equals("S2S_FAIL3")) {
                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else if (messageStr.trim().contains("BUSY")) {
                        // Substring match, so any message containing "BUSY" lands here before
                        // payload parsing. Ok resends the last stored command and shows the
                        // progress dialog again; Exit closes the screen.
                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(TcActivity.this);
                        builder1.setMessage("ECU Busy..! Click ok to continue");
                        builder1.setCancelable(true);
                        builder1.setPositiveButton(
                                "Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //------------SENDING AGAIN-------------------


                                        try {
                                            // str_last_cmd is set to the code request in onCreate
                                            // and to the clear command by the Clear DTC button, so
                                            // the retry repeats whichever of those ran last.
                                            byte[] msg = MyApplication.str_last_cmd.getBytes();    // converting last command to bytes

                                            MyApplication.outputStream.write(msg);  // sending bytes to the device
                                            MyApplication.outputStream.flush();       // flushing outputStream

                                            pd.show();
                                            pd.setMessage("Loading Trouble Codes...");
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
                                        finish();
                                    }
                                });

                        android.app.AlertDialog alert11 = builder1.create();
                        alert11.show();
                    } else if (messageStr.trim().contains("WAIT_TRW")) {
                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (MyApplication.flag_dtc_click == 1) {
                            MyApplication.flag_dtc_click = 0;
                            android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(TcActivity.this);
                            builder1.setMessage("Wait response received, execution in progress");
                            builder1.setCancelable(true);
                            builder1.setPositiveButton(
                                    "ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            dialog.cancel();


                                        }
                                    });

                            android.app.AlertDialog alert11 = builder1.create();
                            alert11.show();
                        }
                    } else if (messageStr.trim().equals("DISCONNECT")) {


                        // The disconnect dialog's OK sends "#EXIT" to the device and returns to
                        // HomeActivity.
                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(TcActivity.this);
                        builder1.setMessage("Unable to communicate with the vehicle please turn on the ignition and try again");
                        builder1.setCancelable(true);
                        builder1.setPositiveButton(
                                "ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        try {
                                            byte[] msg = "#EXIT".getBytes();
                                            MyApplication.outputStream.write(msg);
                                            MyApplication.outputStream.flush();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        dialog.cancel();
                                        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                        // When HomeActivity is already in the task,
                                        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above
                                        // it, this screen included, instead of stacking a new one
                                        // on top.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                });

                        android.app.AlertDialog alert11 = builder1.create();
                        alert11.show();


                    } else if (messageStr.trim().equals("bt_fail")) {
                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The snackbar is attached to this screen's list just before HomeActivity
                        // is started over it.
                        Snackbar.make(lv, "Bluetooth Connection Terminated", Snackbar.LENGTH_LONG)
                                .show();

                        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    } else {
                        // Each payload replaces the previous codes and statuses rather than adding
                        // to them.
                        MyApplication.tc.clear();
                        MyApplication.tc_stat.clear();

                        // "NA" means no codes: it is stored as the single entry, the no-codes
                        // dialog closes the screen on OK, and disp_list below still fills the
                        // placeholder row.
                        if (messageStr.trim().equals("NA")) {
                            flag_incomming = 1;
                            MyApplication.tc.add(messageStr.trim());

                            AlertDialog.Builder builder1 = new AlertDialog.Builder(TcActivity.this);
                            builder1.setMessage("NO DTC FOUND");
                            builder1.setCancelable(true);
                            builder1.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert11 = builder1.create();
                            alert11.show();
                        } else if (messageStr.trim().contains(",")) {
                            flag_incomming = 1;
                            // Split on the untrimmed message, so each piece is trimmed separately
                            // below. Example: "&P0101,#C1234" gives "&P0101" and "#C1234".
                            arr_tc = messageStr.split(",");

                            if (MyApplication.str_ecu == "c_55") {

                                for (int i = 0; i < arr_tc.length; i++) {
                                    // The text before the first P, C, B or U is the status marker.
                                    // Example: "&P0101" becomes "&" here, giving CONFIRMED, while
                                    // the line below strips that prefix and keeps "P0101"; "#"
                                    // gives MEMORIZED and "?" TEMPORARY. A prefix matching none of
                                    // the three adds no status entry for that code.
                                    str_tc_status = arr_tc[i].replaceAll("[PCBU].*", "").trim();

                                    if (str_tc_status.equals("&")) {
                                        MyApplication.tc_stat.add("CONFIRMED");
                                    } else if (str_tc_status.equals("#")) {
                                        MyApplication.tc_stat.add("MEMORIZED");
                                    } else if (str_tc_status.equals("?")) {
                                        MyApplication.tc_stat.add("TEMPORARY");
                                    }
                                    // replaceFirst removes everything before the first P, C, B or
                                    // U; a piece containing none of those letters becomes an empty
                                    // string.
                                    MyApplication.tc.add(arr_tc[i].replaceFirst("^[^PCBU]*", "").trim());
                                }
                            } else {
                                // Without status markers, each trimmed code is stored in both
                                // lists, so tc_stat mirrors tc.
                                for (int i = 0; i < arr_tc.length; i++) {
                                    MyApplication.tc_stat.add(arr_tc[i].trim());
                                    MyApplication.tc.add(arr_tc[i].trim());
                                }
                            }
                        } else {


                            // A message with no comma is one code, parsed the same way as a single
                            // piece of a list.
                            flag_incomming = 1;

                            if (MyApplication.str_ecu == "c_55") {
                                str_tc_status = messageStr.replaceAll("[PCBU].*", "").trim();

                                if (str_tc_status.equals("&")) {
                                    MyApplication.tc_stat.add("CONFIRMED");
                                } else if (str_tc_status.equals("#")) {
                                    MyApplication.tc_stat.add("MEMORIZED");
                                } else if (str_tc_status.equals("?")) {
                                    MyApplication.tc_stat.add("TEMPORARY");
                                }
                                MyApplication.tc.add(messageStr.replaceFirst("^[^PCBU]*", "").trim());
                            } else {

                                // In other modes only the code is stored, and tc_stat stays empty
                                // after the clear above.
                                MyApplication.tc.add(messageStr.trim());
                            }

                        }

                        // Runs for every payload branch, including "NA", so the list and the log
                        // reflect the new codes.
                        disp_list();
                    }
                } else {
                    // Blank data dismisses the application-wide progress dialog held in
                    // MyApplication, not this screen's pd, then closes the screen.
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                }
            }
        }
    }


    /**
     * Returns true when writing to external storage is allowed right now. On API 23 and above
     * without the grant it starts the system request with request code 1 and returns false at
     * once, without waiting for the user's answer.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { // permission is granted at install time below API 23
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending 7-second check so it cannot show a dialog for a destroyed screen.
        handler.removeCallbacks(runnable);
    }

}
