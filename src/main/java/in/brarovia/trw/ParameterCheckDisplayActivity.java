/*
 * Sends a selection command for the chosen parameters over the shared output stream, then shows
 * and logs the live readings that come back as broadcasts. onCreate builds the command and fills
 * the name, unit and MyApplication.list_parametersettype lists in step, in one of two modes chosen
 * by MyApplication.flag_obd. MessageReceiver, registered in onStart and unregistered in onStop,
 * handles the DISCONNECT, BUSY, WAIT_TRW and bt_fail replies. Any other reply is decoded value by
 * value, using the type stored at the same index, and then disp_list is called. disp_list sets up
 * the adapter and a timestamped log file on its first run and appends a block to that file on each
 * later run; onBackPressed sends "#STOP" and closes the file.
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
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * The lists and views below are static, so their contents are shared by every instance and outlive
 * any one activity; onCreate clears names and units, but list_parameter_set is rebuilt only when a
 * broadcast arrives.
 */
public class ParameterCheckDisplayActivity extends AppCompatActivity {

   // Class object declaration
    static DisplayAdapter2 disadpt2;
    /**
     * Holds the latest comma-split reply; element i is decoded with the type at index i of
     * MyApplication.list_parametersettype.
     */
    static String[] arr_parameter_set;

    /**
     * Decoded display values, rebuilt on each broadcast; row i of the adapter pairs this with name
     * i and unit i, so all three lists must stay the same length and order.
     */
    static ArrayList<String> list_parameter_set=new ArrayList<String>();
    /**
     * Filled in onCreate in exactly the order the device is asked for values, one entry per
     * displayed row.
     */
    static ArrayList<String> list_parameter_name=new ArrayList<String>();
    static ArrayList<String> list_parameter_unit=new ArrayList<String>();

    Snackbar snackbar;
    Intent intent;
    Toolbar toolbar;

    // Variable declaration
    static int ecu_details_count=0;
    SharedPreferences sharedPref;
    static String str_type="";
    /**
     * Built in onCreate as a prefix followed by comma-separated indices, then sent with a trailing
     * CR LF.
     */
    static String str_cmd="";
    /**
     * Opened by the first disp_list call that finds storage permission granted, appended to by
     * later calls, and closed in onBackPressed and onDestroy.
     */
    FileWriter writer;

    // Initializing reference to the message receiver
    private MessageReceiver mMessageReceiver;
    private boolean mIsReceiverRegistered = false;
    MyApplication app;

    /**
     * Shown in onCreate and again on a BUSY retry; dismissed when disp_list displays readings.
     */
    static ProgressDialog pd;
    static  ListView lv;
    static TextView tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parameter_check_display);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Initializing toolbar and setting it
        toolbar =  findViewById(R.id.toolbar_pcd);
        toolbar.setTitle("TDS");
        toolbar.setTitleTextColor(Color.parseColor("#00FFFFFF"));
        toolbar.setSubtitle("Selected Parameters");
        toolbar.setSubtitleTextColor(Color.parseColor("#353334"));
        setSupportActionBar(toolbar);

        // Initializing the list view
        lv =findViewById(R.id.listView_pcd);

        // Initializing progress dialog
        pd = new ProgressDialog(this);
        // The dialog is shown before the command is sent, so it stays up until the first reading
        // reaches disp_list.
        pd.show();
        pd.setMessage("Loading Parameters...");

        // The three lists are cleared together so that index i refers to the same parameter in
        // names, units and the shared type list that the receiver reads.
        list_parameter_name.clear();
        list_parameter_unit.clear();
        MyApplication.list_parametersettype.clear();

        // Getting check box labels
        try {
            str_cmd="";
            // Mode 0 sends "CHECKBOX-" with each selected index shifted by the number of ECU
            // Details entries; mode 1 sends "SELECT-" with the raw indices.
            if(MyApplication.flag_obd==0) {
                str_cmd="CHECKBOX-";
                for(int i=0;i<MyApplication.parameter_set_check.size();i++){
                    // Counts the entries of ecu_details_list whose set name is "ECU Details". The
                    // count is recomputed on every pass but gives the same result each time,
                    // because the list is not changed inside the loop.
                    ecu_details_count=0;
                    for(Ecu_Details_Object m:MyApplication.ecu_details_list){
                        if(m.str_parameter_set_name.equals("ECU Details")){
                            ecu_details_count++;
                        }
                    }

                    // Example: parameter_set_check ["2","5"] with three ECU Details entries gives
                    // "CHECKBOX-5,8". The first index gets no leading comma.
                    if(i==0) {
                        str_cmd=str_cmd+(String.valueOf(Integer.parseInt(MyApplication.parameter_set_check.get(i))+ecu_details_count));
                    }
                    else{
                        str_cmd=str_cmd+","+String.valueOf(Integer.parseInt(MyApplication.parameter_set_check.get(i))+ecu_details_count);
                    }

                    // The name lookup uses the unshifted selected index into
                    // parameter_name_check_list, even though the command carries the shifted one.
                    for(Parameter_Set_Object m:MyApplication.para_list) {
                        if (m.str_name.equals(MyApplication.parameter_name_check_list.get(Integer.parseInt(MyApplication.parameter_set_check.get(i))))) {
                            // A type containing "subparm" expands to every sub-parameter whose set
                            // name equals that type string, so one selection can add several rows;
                            // other entries add one row. Each row appends to the names, the types
                            // and the units together.
                            if (m.str_type.contains("subparm")) {
                                for (Sub_Set_Object o:MyApplication.sub_parm_list) {
                                    if (o.str_sub_set_name.equals(m.str_type)) {
                                        list_parameter_name.add(o.str_name);
                                        MyApplication.list_parametersettype.add(o.str_type);
                                        list_parameter_unit.add(o.str_unit);
                                    }
                                }
                            }
                            else{
                                list_parameter_name.add(m.str_name);
                                MyApplication.list_parametersettype.add(m.str_type);
                                list_parameter_unit.add(m.str_unit);
                            }
                        }
                    }
                }

            }
            else if(MyApplication.flag_obd==1) {
                // Example: parameter_set_check ["0","3"] gives "SELECT-0,3"; matches are taken
                // from para_list_obd instead of para_list.
                str_cmd="SELECT-";
                for(int i=0;i<MyApplication.parameter_set_check.size();i++){
                    if(i==0) {
                        str_cmd=str_cmd+MyApplication.parameter_set_check.get(i);
                    }
                    else{
                        str_cmd=str_cmd+","+MyApplication.parameter_set_check.get(i);
                    }

                    for(Parameter_Set_Object m:MyApplication.para_list_obd) {
                        if (m.str_name.equals(MyApplication.parameter_name_check_list.get(Integer.parseInt(MyApplication.parameter_set_check.get(i))))) {
                            if (m.str_type.contains("subparm")) {
                                for (Sub_Set_Object o:MyApplication.sub_parm_list) {
                                    if (o.str_sub_set_name.equals(m.str_type)) {
                                        list_parameter_name.add(o.str_name);
                                        MyApplication.list_parametersettype.add(o.str_type);
                                        list_parameter_unit.add(o.str_unit);
                                    }
                                }
                            }
                            else{
                                list_parameter_name.add(m.str_name);
                                MyApplication.list_parametersettype.add(m.str_type);
                                list_parameter_unit.add(m.str_unit);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Save the last command and send it
        try {
            // The command is stored with its line ending so that the BUSY retry resends exactly
            // the same bytes.
            MyApplication.str_last_cmd = str_cmd + "\r\n";
            byte[] msg = (str_cmd + "\r\n").getBytes();
            MyApplication.outputStream.write(msg);
            MyApplication.outputStream.flush();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called by the receiver after list_parameter_set has been rebuilt. While no adapter is set it
     * does first-time setup; after that it only refreshes the view and appends to the log.
     */
    public void disp_list()
    {
        try {
            if (lv.getAdapter() == null) {
                // Once the adapter is set, every later call takes the else branch, so this setup
                // and the file creation below happen only once per list view.
                disadpt2 = new DisplayAdapter2(this, list_parameter_name, list_parameter_set, list_parameter_unit);
                lv.setAdapter(disadpt2);
                pd.dismiss();

                // Create the log file and write the first set of readings
                if (isStoragePermissionGranted()) {
                    try {
                        // Creates ECUSCAN/Live_Parameters under external storage; the result of
                        // mkdirs is ignored, so a folder that already exists is fine.
                        new File(Environment.getExternalStorageDirectory(), "ECUSCAN/Live_Parameters").mkdirs();
                        File root = new File(Environment
                                .getExternalStorageDirectory() + "/ECUSCAN/Live_Parameters/");
                        // Day, month, year, hour, minute and second joined by underscores form the
                        // file name; FileWriter opens without append, so a second run in the same
                        // second replaces the file.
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
                        // Writes each row as name:value unit. If the reply had fewer values than
                        // there are names, get(i) throws and the outer catch ends the block early.
                        for (int i = 0; i < list_parameter_name.size(); i++) {

                            writer.append(list_parameter_name.get(i) + ":" + list_parameter_set.get(i) + " "+list_parameter_unit.get(i) + "\n");
                        }
                        // The dashed line ends one batch; flush pushes each batch to the file
                        // right away rather than on close.
                        writer.append("-------------------------------------------------------------" + "\n");
                        writer.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                // The adapter was created over these same list objects, so a refresh after
                // list_parameter_set has been rebuilt is enough.
                disadpt2.notifyDataSetChanged();
                try {
                    // Dismissed here as well because a BUSY retry may have shown the dialog again.
                    pd.dismiss();
                } catch (Exception e) {
                e.printStackTrace();
                }
                // Each later broadcast appends a new block with its own timestamp header to the
                // same open file.
                try {
                    SimpleDateFormat s = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
                    String format = s.format(new Date());
                    writer.append("Date:" + format + "\n");
                    writer.append("\n");
                    writer.append("Vehicle:" + MyApplication.str_ecu_vehicle + "\n");
                    writer.append("\n");
                    writer.append("Live Parameters" + "\n");
                    writer.append("\n");
                    for (int i = 0; i < list_parameter_name.size(); i++) {

                        writer.append(list_parameter_name.get(i) + ":" + list_parameter_set.get(i) + " "+list_parameter_unit.get(i) + "\n");
                    }
                    writer.append("-------------------------------------------------------------" + "\n");
                    writer.flush();
                } catch (IOException e) {
                e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            pd.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Cleanup runs after the default back handling. The adapter is null if no reading ever
        // arrived, which is why clear is wrapped.
        super.onBackPressed();
        try {
            disadpt2.clear();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try{

            // "#STOP" with CR LF is sent so the device stops streaming values once this screen is
            // left.
            byte[] byte_cmd="#STOP\r\n".getBytes();
            MyApplication.outputStream.write(byte_cmd);
            MyApplication.outputStream.flush();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Only names and units are cleared here; list_parameter_set and the shared type list keep
        // their contents until the next onCreate or broadcast.
        list_parameter_name.clear();
        list_parameter_unit.clear();

        try{
            // onDestroy closes the writer again; under the Writer contract, closing an already
            // closed stream has no effect.
            writer.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        finish();
    }


    // Receiving messages

    @Override
    protected void onStart() {
        // A new receiver for the "NewServiceNotification" action is registered on every start and
        // removed in onStop, so replies are handled only while the activity is started.
        super.onStart();
        IntentFilter filter = new IntentFilter("NewServiceNotification");
        mMessageReceiver = new MessageReceiver();
        registerReceiver(mMessageReceiver, filter);
        mIsReceiverRegistered = true;

    }

    @Override
    public void onStop(){
        super.onStop();
        // Unregisters the receiver created in the matching onStart call.
        unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The writer is null if no log file was opened; the resulting exception is caught and
        // printed.
        try{
            writer.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * An inner class, so it can update the activity's lists, show dialogs tied to this activity
     * and call finish.
     */
    public class MessageReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context aContext, Intent aIntent)
        {
            // Cleared for every broadcast, control messages included, before anything is parsed. A
            // broadcast without extras does nothing further.
            list_parameter_set.clear();
            Bundle extras = aIntent.getExtras();
            if (extras != null) {
                String messageStr = extras.getString("Data");

            // DISCONNECT must match exactly after trimming. OK sends "#EXIT" with no line ending
            // and returns to HomeActivity with CLEAR_TOP set.
            if (messageStr.trim().equals("DISCONNECT")) {

                try {
                    MyApplication.pd.dismiss();
                } catch (Exception e) {
                e.printStackTrace();
                }

                AlertDialog.Builder builder1 = new AlertDialog.Builder(ParameterCheckDisplayActivity.this);
                builder1.setMessage("Unable to communicate with the vehicle please turn on the ignition and try again");
                builder1.setCancelable(true);
                builder1.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        try {
                            byte[] msg = ("#EXIT").getBytes();
                            MyApplication.outputStream.write(msg);
                            MyApplication.outputStream.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.cancel();
                        final Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    }
                });
                AlertDialog alert11 = builder1.create();
                alert11.show();


            } else if (messageStr.trim().contains("BUSY")) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(ParameterCheckDisplayActivity.this);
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
            } else if (messageStr.trim().contains("WAIT_TRW")) {

                try {
                    MyApplication.pd.dismiss();
                } catch (Exception e) {
                e.printStackTrace();
                }

                // The alert appears only while flag_dtc_click is 1, and the flag is reset at once,
                // so one click gives at most one alert.
                if (MyApplication.flag_dtc_click == 1) {
                    MyApplication.flag_dtc_click = 0;
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ParameterCheckDisplayActivity.this);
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

            } else if (messageStr.trim().equals("bt_fail")) {
                try {
                    MyApplication.pd.dismiss();
                } catch (Exception e) {
                e.printStackTrace();
                }

                // Snackbar.make is a static method, so this call does not depend on the snackbar
                // field holding an instance.
                snackbar.make(lv, "Bluetooth Connection Terminated", Snackbar.LENGTH_LONG).show();

                final Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            } else {
                // A reply with a comma is treated as one value per row. Each field is trimmed and
                // mapped by its row type; for example, with type "toggle", "1" becomes ON, "0"
                // becomes OFF and any other value is kept as it is.
                if (messageStr.trim().contains(",")) {
                    arr_parameter_set =messageStr.split(",");
                    for(int i=0;i<arr_parameter_set.length;i++){
                        try {
                            // A field beyond the number of stored types throws here. The catch
                            // skips that field, so no entry is added for it.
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
                            }else if(MyApplication.list_parametersettype.get(i).contains("BITEXT")) {
                                list_parameter_set.add(arr_parameter_set[i].trim());
                                for (Bitext_Object m : MyApplication.bitextlist) {
                                    if (m.str_set.trim().equals(MyApplication.list_parametersettype.get(i).trim())) {
                                        if(m.str_id.equals(arr_parameter_set[i].trim())) {
                                            list_parameter_set.set(i, m.str_name);
                                        }
                                    }
                                }
                            }
                            else {
                                list_parameter_set.add(arr_parameter_set[i].trim());
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                        // Called once after all fields are decoded, so the view and the log see
                        // the whole batch together.
                        disp_list();
                    }
                else {
                    // A reply without a comma is one value decoded with the first row's type. Only
                    // toggle, YESNO, PRABS and BITEXT are mapped here, and any value other than
                    // "1" becomes OFF, NO or ABSENT. An empty type list makes get(0) throw, and
                    // then disp_list is skipped.
                    try{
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
                        }else if(MyApplication.list_parametersettype.get(0).contains("BITEXT")) {
                            list_parameter_set.add(messageStr.trim());
                            for (Bitext_Object m : MyApplication.bitextlist) {

                                 // Unlike the multi-value path, neither side of the set comparison
                                 // is trimmed here.
                                 if (m.str_set.equals(MyApplication.list_parametersettype.get(0))) {
                                    if (m.str_id.equals(messageStr.trim())) {
                                        list_parameter_set.set(0, m.str_name);
                                    }
                                }
                            }

                        }
                        else {
                            list_parameter_set.add(messageStr.trim());
                        }
                        disp_list();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            }
        }
    }


    // If it is not granted then it will be requested
    public boolean isStoragePermissionGranted() {
        // Below API 23 the method returns true without a check. From API 23 on it checks the
        // runtime permission; if it is not granted, it asks with request code 1 and returns false
        // at once, without waiting for the user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED ) {
                return true;
            } else {

                ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }
}// End of class
