/*
 * Shows the live values of one parameter set read over the vehicle link held in
 * MyApplication.outputStream. onCreate builds three parallel lists (names, units and
 * MyApplication.list_parametersettype) for the set named in the launch extras, then writes that
 * set's command to the stream. Each reply arrives as a "NewServiceNotification" broadcast, and
 * MessageReceiver turns its fields into display strings in list_parameter_set, matched to the
 * other lists by index. It then calls disp_list, which fills or refreshes the ListView and, for
 * sets other than ECU Details, appends a snapshot to a timestamped text file. The lists, adapters,
 * ListView and progress dialog are static, so every instance of the activity shares them.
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
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ParameterSetDisplayActivity extends AppCompatActivity {
    /**
     * Raw fields of the latest data reply, split on commas; field i belongs to the row at index i.
     */
    static String[] arr_parameter_set;
    static DisplayAdapter disadpt;
    static DisplayAdapter2 disadpt2;
    Intent intent;
    Cursor c, cursor_unit;
    static ListView lv;
    Database db;
    static ProgressDialog pd;
    /**
     * Taken from the "key" extra; the value "ECU Details" selects other source tables in onCreate
     * and the DisplayAdapter path in disp_list.
     */
    static String str_set_name = "";
    /**
     * Taken from the "cmd" extra and written once in onCreate with CRLF appended.
     */
    static String str_cmd = "";
    /**
     * Log file for the session, opened by the first disp_list call for a set other than ECU
     * Details, and only if storage permission is already granted; it stays open for later
     * snapshots.
     */
    FileWriter writer;
    static Bundle b;
    Toolbar toolbar;
    Snackbar snackbar;
    SharedPreferences sharedPref;
    MyApplication app;
    /**
     * Display values, rebuilt from scratch on every reply; entry i goes with list_parameter_name,
     * list_parameter_unit and MyApplication.list_parametersettype at the same i.
     */
    static ArrayList<String> list_parameter_set = new ArrayList<String>();
    static ArrayList<String> list_parameter_name = new ArrayList<String>();
    static ArrayList<String> list_parameter_unit = new ArrayList<String>();
    private MessageReceiver mMessageReceiver;
    private boolean mIsReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parameter_set_display);


        // With no extras, str_set_name and str_cmd keep their previous static values, which start
        // as "".
        b = getIntent().getExtras();
        if (b != null) {
            str_set_name = b.getString("key");
            str_cmd = b.getString("cmd");
        }
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        toolbar = (Toolbar) findViewById(R.id.toolbar_psd);
        toolbar.setTitle("TDS");
        // The title colour has zero alpha, so "TDS" is not drawn and only the subtitle with the
        // set name shows.
        toolbar.setTitleTextColor(Color.parseColor("#00FFFFFF"));
        toolbar.setSubtitle(str_set_name);
        toolbar.setSubtitleTextColor(Color.parseColor("#353334"));
        setSupportActionBar(toolbar);
        lv = (ListView) findViewById(R.id.listView3);
        pd = new ProgressDialog(ParameterSetDisplayActivity.this);
        db = new Database(ParameterSetDisplayActivity.this);
        // Stays up until disp_list handles the first data reply, or until a failure in disp_list
        // dismisses it.
        pd.show();
        pd.setMessage("Loading Parameters...");


        // The three parallel lists are emptied before being rebuilt so their indices restart at 0;
        // list_parameter_set is emptied by the receiver on each reply instead.
        list_parameter_name.clear();
        list_parameter_unit.clear();
        MyApplication.list_parametersettype.clear();

        try {
            // flag_obd 0 reads MyApplication.para_list and flag_obd 1 reads para_list_obd; any
            // other value leaves all three lists empty.
            if (MyApplication.flag_obd == 0) {
                // ECU Details rows come from ecu_details_list, filtered to entries whose set name
                // is also "ECU Details".
                if (str_set_name.equals("ECU Details")) {
                    for (Ecu_Details_Object m : MyApplication.ecu_details_list) {

                        if (m.str_parameter_set_name.equals("ECU Details")) {

                            list_parameter_name.add(m.str_name);
                            MyApplication.list_parametersettype.add(m.str_type);
                            list_parameter_unit.add(m.str_unit);

                        }
                    }
                } else {
                    for (Parameter_Set_Object m : MyApplication.para_list) {
                        if (m.str_parameter_set_name.equals(str_set_name)) {
                            // A type containing "subparm" stands for a sub-set. The row is
                            // replaced by every sub_parm_list entry whose sub-set name equals the
                            // whole type, in list order. For example, one such row with three
                            // matching entries adds three rows, so the reply must carry three
                            // fields at those positions.
                            if (m.str_type.contains("subparm")) {
                                for (Sub_Set_Object o : MyApplication.sub_parm_list) {
                                    if (o.str_sub_set_name.equals(m.str_type)) {

                                        list_parameter_name.add(o.str_name);
                                        MyApplication.list_parametersettype.add(o.str_type);


                                        list_parameter_unit.add(o.str_unit);
                                    }
                                }
                            } else {

                                // Any other type adds one row with the entry's own name, type and
                                // unit.
                                list_parameter_name.add(m.str_name);
                                MyApplication.list_parametersettype.add(m.str_type);

                                list_parameter_unit.add(m.str_unit);
                            }
                        }
                    }
                }
            } else if (MyApplication.flag_obd == 1) {
                if (str_set_name.equals("ECU Details")) {

                    for (int i = 0; i < MyApplication.arr_obd_v.length; i++) {
                    }
                    // For these two str_ecu values the rows are fixed: one row or four rows, each
                    // with unit "-" and type "-". Type "-" matches no case in the receiver, so the
                    // value is shown as received.
                    if (MyApplication.str_ecu.equals("c_55")) {
                        list_parameter_name.add("VIN(Chassis Number)");

                        list_parameter_unit.add("-");
                        MyApplication.list_parametersettype.add("-");

                    } else if (MyApplication.str_ecu.equals("c_53")) {
                        list_parameter_name.add("VIN(Chassis Number)");
                        list_parameter_name.add("ECU Hardware Number");
                        list_parameter_name.add("ECU Hardware Version Number");
                        list_parameter_name.add("Programming Date");

                        list_parameter_unit.add("-");
                        list_parameter_unit.add("-");
                        list_parameter_unit.add("-");
                        list_parameter_unit.add("-");
                        MyApplication.list_parametersettype.add("-");
                        MyApplication.list_parametersettype.add("-");
                        MyApplication.list_parametersettype.add("-");
                        MyApplication.list_parametersettype.add("-");

                    } else {
                        // Any other str_ecu falls back to the same ecu_details_list filter as the
                        // flag_obd 0 path.
                        for (Ecu_Details_Object m : MyApplication.ecu_details_list) {
                            if (m.str_parameter_set_name.equals("ECU Details")) {

                                list_parameter_name.add(m.str_name);
                                MyApplication.list_parametersettype.add(m.str_type);
                                list_parameter_unit.add(m.str_unit);

                            }
                        }
                    }

                } else {

                    // Same sub-set expansion as the flag_obd 0 path, but reading para_list_obd;
                    // sub-sets still come from sub_parm_list.
                    for (Parameter_Set_Object m : MyApplication.para_list_obd) {
                        if (m.str_parameter_set_name.equals(str_set_name)) {
                            if (m.str_type.contains("subparm")) {
                                for (Sub_Set_Object o : MyApplication.sub_parm_list) {
                                    if (o.str_sub_set_name.equals(m.str_type)) {

                                        list_parameter_name.add(o.str_name);
                                        MyApplication.list_parametersettype.add(o.str_type);


                                        list_parameter_unit.add(o.str_unit);
                                    }
                                }
                            } else {

                                list_parameter_name.add(m.str_name);
                                MyApplication.list_parametersettype.add(m.str_type);

                                list_parameter_unit.add(m.str_unit);
                            }
                        }
                    }


                }
            }

        } catch (Exception e) {
            // An exception ends the build part way; rows added before it stay, and the command
            // below is still sent.
            e.printStackTrace();
        }


        try {

            // The command is kept with its CRLF ending so the BUSY dialog can resend exactly the
            // same bytes.
            MyApplication.str_last_cmd = str_cmd + "\r\n";
            byte[] msg = (str_cmd + "\r\n").getBytes();
            // A failed write is only logged. With no reply, disp_list never runs and the progress
            // dialog stays on screen.
            MyApplication.outputStream.write(msg);
            MyApplication.outputStream.flush();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the receiver after each parsed reply. The first call for the ListView creates its
     * adapter, and later calls only notify it. Both paths dismiss the progress dialog.
     */
    public void disp_list() {
        // ECU Details values are only displayed, never written to the log file.
        if (str_set_name.equals("ECU Details")) {
            try {

                // lv is reassigned in onCreate, so its adapter is null on the first reply after
                // each onCreate.
                if (lv.getAdapter() == null) {
                    // Rows pair list_parameter_name[i] with list_parameter_set[i].
                    disadpt = new DisplayAdapter(ParameterSetDisplayActivity.this, list_parameter_name, list_parameter_set);
                    lv.setAdapter(disadpt);
                    pd.dismiss();
                } else {
                    disadpt.notifyDataSetChanged();
                    pd.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
                pd.dismiss();
            }
        } else {
            try {

                if (lv.getAdapter() == null) {
                    // Each row shows the name, value and unit at the same index.
                    disadpt2 = new DisplayAdapter2(ParameterSetDisplayActivity.this, list_parameter_name, list_parameter_set, list_parameter_unit);
                    lv.setAdapter(disadpt2);
                    pd.dismiss();
                    // When this returns false, the first snapshot is not logged and no file is
                    // opened.
                    if(isStoragePermissionGranted()) {
                        try {


                            // mkdirs creates any missing folders and simply returns false if they
                            // already exist, so its result can be ignored.
                            new File(Environment.getExternalStorageDirectory(), "ECUSCAN/Live_Parameters").mkdirs();
                            File root = new File(Environment.getExternalStorageDirectory() + "/ECUSCAN/Live_Parameters/");
                            // The file name is day_month_year_hour_minute_second. A second session
                            // started in the same second gets the same name, and FileWriter would
                            // truncate that file.
                            SimpleDateFormat s = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
                            String format = s.format(new Date());

                            File gpxfile = new File(root, format + ".txt");
                            writer = new FileWriter(gpxfile);
                            writer.append("Date:" + format + "\n");
                            writer.append("\n");
                            writer.append("Vehicle:" + MyApplication.str_ecu_vehicle + "\n");
                            writer.append("\n");
                            writer.append("Live Parameters" + "\n");
                            writer.append("\n");

                            // The loop runs over the names. If the reply gave fewer values, get
                            // throws IndexOutOfBoundsException, which skips the IOException
                            // handler, leaves a partial block in the file and is logged by the
                            // outer catch.
                            for(int i=0;i<list_parameter_name.size();i++){
                                writer.append(list_parameter_name.get(i) + ":" + list_parameter_set.get(i) + " " + list_parameter_unit.get(i)+"\n");
                            }
                            // The dashed line separates one snapshot from the next in the file.
                            writer.append("-------------------------------------------------------------"+"\n");



                            // The writer stays open so later replies can append to the same file.
                            // It is closed in onBackPressed, or else in onDestroy.
                            writer.flush();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // The adapter was built over the same static list objects, which the receiver
                    // clears and refills in place, so notifying it is enough to show the new
                    // values.
                    disadpt2.notifyDataSetChanged();
                    try{
                        pd.dismiss();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    try{
                        // Each later reply appends a new dated block to the same open writer,
                        // using the format of the first block.
                        SimpleDateFormat s = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
                        String format = s.format(new Date());
                        writer.append("Date:" + format + "\n");
                        writer.append("\n");
                        writer.append("Vehicle:" + MyApplication.str_ecu_vehicle + "\n");
                        writer.append("\n");
                        writer.append("Live Parameters" + "\n");
                        writer.append("\n");
                        for(int i=0;i<list_parameter_name.size();i++){
                            writer.append(list_parameter_name.get(i) + ":" + list_parameter_set.get(i) + " " + list_parameter_unit.get(i)+"\n");
                        }
                        writer.append("-------------------------------------------------------------"+"\n");
                        writer.flush();
                    }
                    catch(IOException e){
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                pd.dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            // Either adapter may never have been created, so each clear has its own catch and a
            // failure there cannot stop the "#STOP" write.
            disadpt.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            try {
                disadpt2.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // "#STOP" is sent with the same CRLF ending as the set command.
            byte[] byte_cmd = "#STOP\r\n".getBytes();
            MyApplication.outputStream.write(byte_cmd);
            MyApplication.outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Names and units are cleared here. list_parameter_set and the type list are reset by the
        // next reply and the next onCreate.
        list_parameter_name.clear();
        list_parameter_unit.clear();
        try{
            // If no file was opened, writer is null and the exception is only logged. onDestroy
            // closes the writer again.
            writer.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The action string must match the action used by whatever sends the replies.
        IntentFilter filter = new IntentFilter("NewServiceNotification");
        mMessageReceiver = new MessageReceiver();
        // Registered here and unregistered in onStop, so replies are handled only while the
        // activity is started; replies broadcast while it is stopped are never delivered to it.
        registerReceiver(mMessageReceiver, filter);
        mIsReceiverRegistered = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(mMessageReceiver);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            writer.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * From API 23, a missing permission starts an asynchronous request (request code 1), and this
     * call still returns false. So the snapshot being shown at the time is not logged, even if the
     * user grants the permission.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                return true;
            } else {


                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation


            return true;
        }
    }
    /**
     * Handles one device message per broadcast, read from the "Data" extra.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            // Cleared before checking the message kind, so a control message such as BUSY also
            // leaves the list empty until the next data reply.
            list_parameter_set.clear();

            Bundle extras = aIntent.getExtras();
            if (extras != null) {

                String messageStr = extras.getString("Data");
                // Control words are tested before data. "DISCONNECT" and "bt_fail" must match
                // exactly, while "BUSY" and "WAIT_TRW" only need to be contained. Because of this
                // order, a comma-separated reply containing one of those words is handled as that
                // control message.
                if (messageStr.trim().equals("DISCONNECT")) {

                    try {
                        // MyApplication.pd is a separate dialog from this activity's pd and may
                        // not be showing, so the exception is only logged.
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ParameterSetDisplayActivity.this);
                    builder1.setMessage("Unable to communicate with the vehicle please turn on the ignition and try again");
                    builder1.setCancelable(true);

                    builder1.setPositiveButton(
                            "ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {

                                        // "#EXIT" is written without the CRLF ending used by the
                                        // other commands.
                                        byte[] msg = ("#EXIT").getBytes();
                                        MyApplication.outputStream.write(msg);
                                        MyApplication.outputStream.flush();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dialog.cancel();
                                    // With FLAG_ACTIVITY_CLEAR_TOP, an existing HomeActivity in
                                    // the task is brought forward and the activities above it,
                                    // including this one, are finished.
                                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });

                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                } else if (messageStr.trim().contains("BUSY")) {

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ParameterSetDisplayActivity.this);
                    builder1.setMessage("ECU Busy..! Click ok to continue");
                    builder1.setCancelable(true);

                    builder1.setPositiveButton(
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // str_last_cmd already ends in CRLF, so the bytes resent
                                        // here are the same as the original command.
                                        byte[] msg = MyApplication.str_last_cmd.getBytes();
                                        MyApplication.outputStream.write(msg);
                                        MyApplication.outputStream.flush();

                                        // The progress dialog shows again until the next data
                                        // reply reaches disp_list.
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
                    // The dialog appears only when flag_dtc_click is 1, and the flag is reset so
                    // it appears once per click; otherwise the message only dismisses
                    // MyApplication.pd.
                    if (MyApplication.flag_dtc_click == 1) {
                        MyApplication.flag_dtc_click = 0;

                        AlertDialog.Builder builder1 = new AlertDialog.Builder(ParameterSetDisplayActivity.this);
                        builder1.setMessage("Wait response received, execution in progress");
                        builder1.setCancelable(true);

                        builder1.setPositiveButton(
                                "ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        builder1.setNegativeButton("Exit",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // Exit finishes the activity without sending "#STOP" or
                                        // clearing the lists, unlike onBackPressed.
                                        finish();
                                    }
                                });
                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    }
                } else if (messageStr.trim().equals("bt_fail")) {

                    try {

                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The snackbar is anchored to the list, and HomeActivity is started straight
                    // after it.
                    snackbar.make(lv, "Bluetooth Connection Terminated", Snackbar.LENGTH_LONG).show();
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (messageStr.trim().contains(",")) {

                    // String.split drops trailing empty fields, so "1,0," gives two fields.
                    // Example: types toggle, YESNO and another type with reply "1,0, 12.5" give
                    // ON, NO and 12.5.
                    arr_parameter_set = messageStr.split(",");
                    for (int i = 0; i < arr_parameter_set.length; i++) {
                        try {

                            // If the reply has more fields than there are types, get(i) throws and
                            // the catch skips that field, so extra fields are dropped. Each
                            // two-state type maps "1" and "0" to its pair of labels and shows any
                            // other value trimmed. For example, RHDLHD maps 1 to Left Hand Drive,
                            // and toggle and ONOFF give the same labels.
                            if (MyApplication.list_parametersettype.get(i).equals("toggle")) {

                                if (arr_parameter_set[i].trim().equals("1")) {
                                    list_parameter_set.add("ON");
                                } else if (arr_parameter_set[i].trim().equals("0")) {
                                    list_parameter_set.add("OFF");
                                } else {
                                    list_parameter_set.add(arr_parameter_set[i].trim());

                                }

                            } else if (MyApplication.list_parametersettype.get(i).equals("YESNO")) {
                                if (arr_parameter_set[i].trim().equals("1")) {
                                    list_parameter_set.add("YES");
                                } else if (arr_parameter_set[i].trim().equals("0")) {
                                    list_parameter_set.add("NO");
                                } else {
                                    list_parameter_set.add(arr_parameter_set[i].trim());

                                }
                            } else if (MyApplication.list_parametersettype.get(i).equals("PRABS")) {
                                if (arr_parameter_set[i].trim().equals("1")) {
                                    list_parameter_set.add("PRESENT");
                                } else if (arr_parameter_set[i].trim().equals("0")) {
                                    list_parameter_set.add("ABSENT");
                                } else {
                                    list_parameter_set.add(arr_parameter_set[i].trim());

                                }
                            } else if (MyApplication.list_parametersettype.get(i).equals("ONOFF")) {
                                if (arr_parameter_set[i].trim().equals("1")) {
                                    list_parameter_set.add("ON");
                                } else if (arr_parameter_set[i].trim().equals("0")) {
                                    list_parameter_set.add("OFF");
                                } else {
                                    list_parameter_set.add(arr_parameter_set[i].trim());

                                }
                            } else if (MyApplication.list_parametersettype.get(i).equals("VLDNVLD")) {
                                if (arr_parameter_set[i].trim().equals("1")) {
                                    list_parameter_set.add("Valid");
                                } else if (arr_parameter_set[i].trim().equals("0")) {
                                    list_parameter_set.add("Not valid");
                                } else {
                                    list_parameter_set.add(arr_parameter_set[i].trim());

                                }
                            } else if (MyApplication.list_parametersettype.get(i).equals("FLTNFLT")) {
                                if (arr_parameter_set[i].trim().equals("1")) {
                                    list_parameter_set.add("Fault");
                                } else if (arr_parameter_set[i].trim().equals("0")) {
                                    list_parameter_set.add("No fault");
                                } else {
                                    list_parameter_set.add(arr_parameter_set[i].trim());

                                }
                            } else if (MyApplication.list_parametersettype.get(i).equals("MANAUTO")) {
                                if (arr_parameter_set[i].trim().equals("1")) {
                                    list_parameter_set.add("Automatic");
                                } else if (arr_parameter_set[i].trim().equals("0")) {
                                    list_parameter_set.add("Manual");
                                } else {
                                    list_parameter_set.add(arr_parameter_set[i].trim());

                                }
                            } else if (MyApplication.list_parametersettype.get(i).equals("RHDLHD")) {
                                if (arr_parameter_set[i].trim().equals("1")) {
                                    list_parameter_set.add("Left Hand Drive");
                                } else if (arr_parameter_set[i].trim().equals("0")) {
                                    list_parameter_set.add("Right Hand Drive");
                                } else {
                                    list_parameter_set.add(arr_parameter_set[i].trim());

                                }
                            } else if (MyApplication.list_parametersettype.get(i).equals("WD2WD4")) {
                                if (arr_parameter_set[i].trim().equals("1")) {
                                    list_parameter_set.add("4 Wheel Drive");
                                } else if (arr_parameter_set[i].trim().equals("0")) {
                                    list_parameter_set.add("2 Wheel Drive");
                                } else {
                                    list_parameter_set.add(arr_parameter_set[i].trim());

                                }
                            } else if (MyApplication.list_parametersettype.get(i).contains("BITEXT")) {
                                // The label is the bitextlist entry whose set equals this type and
                                // whose id equals the value. If there is no match, the value is
                                // shown as received. If several entries match, the last one is shown.
                                list_parameter_set.add(arr_parameter_set[i].trim());
                                // Because a skipped field only happens when i is past the end of
                                // the type list, every earlier field was added, and set(i)
                                // replaces this field's own entry.
                                for (Bitext_Object m : MyApplication.bitextlist) {
                                    // Both the entry's set and the type are trimmed before
                                    // comparing, but the id is compared to the trimmed value as
                                    // is.
                                    if (m.str_set.trim().equals(MyApplication.list_parametersettype.get(i).trim())) {
                                        if (m.str_id.equals(arr_parameter_set[i].trim())) {
                                            list_parameter_set.set(i, m.str_name);
                                        }
                                    }
                                }
                            } else {
                                list_parameter_set.add(arr_parameter_set[i].trim());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The list is refreshed once, after every field has been mapped.
                    disp_list();
                } else if (!MyApplication.list_parametersettype.isEmpty()) {


                    // A reply without a comma is mapped against the first type only, and is
                    // dropped while there is none. Here, anything other than "1" becomes OFF, NO or
                    // ABSENT.
                    if (MyApplication.list_parametersettype.get(0).equals("toggle")) {
                        if (messageStr.trim().equals("1")) {
                            list_parameter_set.add("ON");
                        } else {

                            list_parameter_set.add("OFF");

                        }

                    } else if (MyApplication.list_parametersettype.get(0).equals("YESNO")) {
                        if (messageStr.trim().equals("1")) {
                            list_parameter_set.add("YES");
                        } else {

                            list_parameter_set.add("NO");

                        }
                    } else if (MyApplication.list_parametersettype.get(0).equals("PRABS")) {
                        if (messageStr.trim().equals("1")) {
                            list_parameter_set.add("PRESENT");
                        } else {

                            list_parameter_set.add("ABSENT");

                        }

                    } else if (MyApplication.list_parametersettype.get(0).contains("BITEXT")) {
                        list_parameter_set.add(messageStr.trim());
                        for (Bitext_Object m : MyApplication.bitextlist) {
                            // Unlike the comma path, the set name and the type are compared
                            // without trimming.
                            if (m.str_set.equals(MyApplication.list_parametersettype.get(0))) {
                                if (m.str_id.equals(messageStr.trim())) {
                                    // Index 0 is valid here because the list was cleared at the
                                    // start of onReceive and one value has just been added.
                                    list_parameter_set.set(0, m.str_name);
                                }
                            }
                        }
                    } else {
                        // Any other first type shows the trimmed reply as the only value.
                        list_parameter_set.add(messageStr.trim());
                    }


                    disp_list();
                }
            }

        }
    }

}
