/*
 * Shows one ABS/ESP adjustment, lets the user pick one of three states and writes the choice to
 * the vehicle link, then reacts to the reply. onCreate looks the adjustment up by name in
 * MyApplication.adjlist, fills the labels and preselects the spinner from the current value text.
 * A user selection builds an "ADJ_W[...](n)" command, stores it in MyApplication.str_last_cmd,
 * writes it to MyApplication.outputStream and shows a progress dialog. Replies arrive as
 * "NewServiceNotification" broadcasts, which MessageReceiver handles only between onStart and
 * onStop. The value last written is kept in str_cmd so the receiver can update the screen on
 * success.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class AdjustmentSettingsDropdown extends AppCompatActivity implements AdapterView.OnItemSelectedListener{
    Toolbar toolbar;
    TextView tv_name,tv_actual,tv_min,tv_max;
    Spinner spinner;
    /**
     * Index in this array is the spinner position, and the same exact strings are matched against
     * the incoming value text and shown again after a successful write.
     */
    String[] bitexts={"ABS/ESP Not Present","ABS Present","ESP Present"};
    Snackbar snackbar;
    private MessageReceiver mMessageReceiver;
    private boolean mIsReceiverRegistered = false;
    Bundle extras;
    /**
     * Static, so these values outlive one activity instance; str_cmd holds the last written value
     * ("0", "1" or "3") for the ADJ_OK handler.
     */
    static String str_name,str_id,str_type,str_unit,str_min,str_max,str_inc,str_read,str_write,str_cmd;
    /**
     * str_key is the adjustment name used for the lookup, and str_key2 is the current value text
     * shown and used for preselection.
     */
    String str_key,str_key2,str_key3;
    ProgressDialog progressDialog;
    /**
     * Position last shown or written; onItemSelected treats a matching position as no change.
     */
    int pos_shown;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjustment_settings_dropdown);

        toolbar= (Toolbar) findViewById(R.id.toolbar_adj_s);
        toolbar.setTitle("TDS");
        // Alpha 00 makes the title text fully transparent, so only the subtitle is visible.
        toolbar.setTitleTextColor(Color.parseColor ( "#00FFFFFF" ));
        toolbar.setSubtitle("Adjustments");
        toolbar.setSubtitleTextColor(Color.parseColor ( "#353334" ));

        tv_name= (TextView) findViewById(R.id.textView8_dropdown);
        tv_actual= (TextView) findViewById(R.id.textView10_dropdown);
        tv_min= (TextView) findViewById(R.id.textView12_dropdown);
        tv_max= (TextView) findViewById(R.id.textView14_dropdown);
        spinner= (Spinner) findViewById(R.id.spinner_dropdown);
        ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,bitexts);
        adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter (adapter);

        progressDialog=new ProgressDialog(AdjustmentSettingsDropdown.this);

        // Without extras the keys stay null, no list entry matches, and the views get null text.
        extras = getIntent().getExtras();
        if (extras != null) {
            str_key = extras.getString("key");
            str_key2=extras.getString("key2");
            str_key3=extras.getString("key3");
        }

        // Reset first because the fields are static; otherwise a name with no match would show
        // values left by an earlier instance.
        str_id="";str_name="";str_unit="";str_type="";str_min="";str_max="";str_inc="";str_read="";str_write="";
        // Linear scan by name; if several entries share the name, the last match wins, since later
        // matches overwrite the fields.
        for(int i=0; i< MyApplication.adjlist.size(); i++){
            Adj_Object obj= MyApplication.adjlist.get(i);
            if(obj.str_name.equals(str_key)){
                str_id=obj.str_id;
                str_name=obj.str_name;
                str_unit=obj.str_unit;
                str_type=obj.str_type;
                str_min=obj.str_min;
                str_max=obj.str_max;
                str_inc=obj.str_inc;
                str_read=obj.str_read;
                str_write=obj.str_write;
            }
            tv_name.setText(str_key);
            tv_actual.setText(str_key2);
            tv_min.setText(str_min);
            tv_max.setText(str_max);
            // Both branches match the trimmed text exactly, so " ABS Present " selects position 1,
            // while text that equals no label leaves the spinner on its default first item.
            if(str_key2.trim().contains(" ")){
                if(str_key2.trim().equals("ABS/ESP Not Present")){
                    spinner.setSelection(0);
                }else if(str_key2.trim().equals("ABS Present")){
                    spinner.setSelection(1);
                }else if(str_key2.trim().equals("ESP Present")){
                    spinner.setSelection(2);
                }
            }else{
                if(str_key2.trim().equals("ABS/ESP Not Present")){
                    spinner.setSelection(0);
                }else if(str_key2.trim().equals("ABS Present")){
                    spinner.setSelection(1);
                }else if(str_key2.trim().equals("ESP Present")){
                    spinner.setSelection(2);
                }
            }
        }
        // Takes the shown selection as the current one, so that only a choice of the user writes.
        spinner.setSelection(spinner.getSelectedItemPosition(), false);
        pos_shown=spinner.getSelectedItemPosition();
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only a change writes: the spinner may still report the selection shown on opening (posted when accessibility is on)
        if(position==pos_shown){return;}
        pos_shown=position;
        // Positions map to written values 0->0, 1->1, 2->3; with str_write "12", picking "ABS
        // Present" sends "ADJ_W[12](1)".
        if(position==0){
            // Kept in MyApplication so the BUSY handler can resend exactly these bytes.
            MyApplication.str_last_cmd = "ADJ_W[" + str_write + "](0)";
            try {
                byte[] msg = MyApplication.str_last_cmd.getBytes();
                MyApplication.outputStream.write(msg);
                MyApplication.outputStream.flush();
                // Set only after write and flush succeed; if either throws, no progress dialog
                // appears and str_cmd keeps its earlier value.
                str_cmd="0";
                progressDialog.show();
                progressDialog.setMessage ("Processing...");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(position==1){
            MyApplication.str_last_cmd = "ADJ_W[" + str_write + "](1)";
            try {
                byte[] msg = MyApplication.str_last_cmd.getBytes();
                MyApplication.outputStream.write(msg);
                MyApplication.outputStream.flush();
                str_cmd="1";
                progressDialog.show();
                progressDialog.setMessage ("Processing...");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(position==2){
            // "ESP Present" is written to the ECU as value 3
            MyApplication.str_last_cmd = "ADJ_W[" + str_write + "](3)";
            try {
                byte[] msg = MyApplication.str_last_cmd.getBytes();
                MyApplication.outputStream.write(msg);
                MyApplication.outputStream.flush();
                str_cmd="3";
                progressDialog.show();
                progressDialog.setMessage ("Processing...");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so replies are handled only while the
        // activity is visible; a new receiver is created on each start.
        IntentFilter filter = new IntentFilter("NewServiceNotification");
        mMessageReceiver = new MessageReceiver();
        this.registerReceiver(mMessageReceiver, filter);
        mIsReceiverRegistered = true;
    }
    @Override
    public void onStop () {
        super.onStop();
        unregisterReceiver(mMessageReceiver);
    }
    @Override
    public void onBackPressed(){
        // finish() after the default handling makes sure the activity closes.
        super.onBackPressed();
        finish();
    }



    /**
     * Inner (non-static) class, so it can reach the activity's views, dialogs and str_cmd.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            Bundle extras = aIntent.getExtras();
            if(extras != null)
            {
                try {
                    // Checks run in order and the first match wins: DISCONNECT, bt_fail, ADJ_OK
                    // and ADJ_FAIL need an exact trimmed match, WAIT_TRW and BUSY only need to be
                    // contained; a missing "Data" extra throws inside the outer try and is only
                    // logged.
                    String messageStr = extras.getString ( "Data" );
                    if(messageStr.trim().equals("DISCONNECT")){
                        try{
                            progressDialog.dismiss ();
                            // Also dismisses the shared dialog in MyApplication, which other
                            // screens may have opened; each dismiss failure is caught so the alert
                            // still shows.
                            MyApplication.pd.dismiss ();
                        }catch (Exception e){e.printStackTrace();}
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(AdjustmentSettingsDropdown.this);
                        builder1.setMessage("Unable to communicate with the vehicle please turn on the ignition and try again");
                        builder1.setCancelable(true);
                        builder1.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try{
                                    // Tapping ok sends "#EXIT" on the shared stream before closing
                                    // the alert.
                                    byte[] msg = "#EXIT".getBytes();
                                    MyApplication.outputStream.write(msg);
                                    MyApplication.outputStream.flush();
                                }catch (Exception e){e.printStackTrace();}
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    }else if(messageStr.trim().equals("bt_fail")){
                        try{
                            progressDialog.dismiss ();
                        }catch (Exception e){e.printStackTrace();}
                        snackbar.make ( spinner,"Bluetooth Connection Terminated",Snackbar.LENGTH_LONG ).show ();
                        // CLEAR_TOP returns to an existing HomeActivity in the task and removes
                        // the activities above it, this one included.
                        Intent intent=new Intent(getApplicationContext(), HomeActivity.class);
                        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity ( intent );
                    }else if(messageStr.trim().equals("ADJ_OK")){
                        try{
                            progressDialog.dismiss ();
                        }catch (Exception e){e.printStackTrace();}
                        try {
                            // If ADJ_OK arrives before any write from this class, str_cmd is null,
                            // the check throws and is caught, and the success dialog still appears
                            // with the screen unchanged.
                            if (str_cmd.trim().equals("0")) {
                                // This selection does not write again because onItemSelected
                                // already set pos_shown to this position when the command was
                                // sent.
                                spinner.setSelection(0);
                                tv_actual.setText("ABS/ESP Not Present");
                            } else if (str_cmd.trim().equals("1")) {
                                spinner.setSelection(1);
                                tv_actual.setText("ABS Present");
                            } else if (str_cmd.trim().equals("3")) {
                                spinner.setSelection(2);
                                tv_actual.setText("ESP Present");
                            }
                        }catch (Exception e){e.printStackTrace();}
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(AdjustmentSettingsDropdown.this);
                        builder1.setMessage("Adjustment Sucess");
                        builder1.setCancelable(true);
                        builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                try{
                                    // Closing the activity after the user confirms success returns
                                    // to the previous screen.
                                    finish();
                                 }catch (Exception e){e.printStackTrace();}
                            }
                        });
                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    }else if(messageStr.trim().equals("ADJ_FAIL")){
                        try{
                            progressDialog.dismiss ();
                        }catch (Exception e){e.printStackTrace();}
                        snackbar.make (spinner,"Adjustment Failed",Snackbar.LENGTH_LONG).show();
                    }else if (messageStr.trim().contains("WAIT_TRW")) {
                        try {
                            MyApplication.pd.dismiss();
                        }catch (Exception e){e.printStackTrace();}
                        // The flag is reset here, so only the first WAIT_TRW after it was set to 1
                        // shows the alert; later ones only dismiss MyApplication.pd.
                        if(MyApplication.flag_dtc_click==1) {
                            MyApplication.flag_dtc_click=0;
                            AlertDialog.Builder builder1 = new AlertDialog.Builder ( AdjustmentSettingsDropdown.this );
                            builder1.setMessage ( "Wait response received, execution in progress" );
                            builder1.setCancelable ( true );
                            builder1.setPositiveButton ( "ok", new DialogInterface.OnClickListener () {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel ();
                                }
                            } );
                            AlertDialog alert11 = builder1.create ();
                            alert11.show ();
                        }
                    }else if (messageStr.trim().contains("BUSY")) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(AdjustmentSettingsDropdown.this);
                        builder1.setMessage("ECU Busy..! Click ok to continue");
                        builder1.setCancelable(true);
                        builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    byte[] msg = MyApplication.str_last_cmd.getBytes();
                                    MyApplication.outputStream.write(msg);
                                    MyApplication.outputStream.flush();
                                    progressDialog.show();
                                    progressDialog.setMessage("Loading Parameters...");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.cancel();
                            }
                        });
                        builder1.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                progressDialog.dismiss();
                                finish();
                            }
                        });
                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        }
    }
}
