/*
 * Plots live readings of one parameter chosen from a list. onCreate fills the static
 * list_parameter_name and list_parameter_unit with graph-capable entries from
 * MyApplication.para_list and sub_parm_list, picks the filter by MyApplication.flag_obd, and sets
 * a 40-unit x window. Tapping a row sends "#STOP", and 500 ms later runnable sends that row's read
 * command and starts a fresh series. Each numeric broadcast is rounded into parameter_value and
 * posted to mTimer1, which appends it as the next point. Status replies show alerts or return to
 * HomeActivity instead.
 */
package in.brarovia.trw;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.IOException;
import java.util.ArrayList;

public class GraphActivity extends AppCompatActivity {
    MyApplication app;
    Snackbar snackbar;
    static double i_x_cord = 0;
    static GraphView graph = null;
    private LineGraphSeries<DataPoint> mSeries1;
    static ArrayList<String> list_parameter_name = new ArrayList<>();
    static ArrayList<String> list_parameter_unit = new ArrayList<>();
    /**
     * Name of the tapped row, written by the click listener and read by runnable 500 ms later.
     */
    static String str_lv_value;
    ListView lv_graph;
    TextView tv_graph;
    private MessageReceiver mMessageReceiver;
    private boolean mIsReceiverRegistered = false;
    /**
     * X coordinate of the last appended point. It is reset to 0 whenever a parameter is chosen, so
     * each new series starts at x = 1.
     */
    private double graph2LastXValue = 0;
    /**
     * Latest reading, rounded to an int by MessageReceiver. It holds 7 until the first numeric
     * reply arrives.
     */
    private int parameter_value = 7;
    private final Handler mHandler = new Handler();

    // Appends the latest received value as the next point of the graph
    private Runnable mTimer1 = new Runnable() {
        @Override
        public void run() {
            graph2LastXValue = graph2LastXValue+1;
            // With scrollToEnd true and a cap of 40 points, the series scrolls and drops its
            // oldest point. For example, the 41st reading at x = 41 removes the point at x = 1.
            mSeries1.appendData(new DataPoint(graph2LastXValue, parameter_value), true, 40);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);
        lv_graph = (ListView) findViewById(R.id.lv_graph);

        tv_graph = (TextView) findViewById(R.id.tv_graph);
        graph = (GraphView) findViewById(R.id.graph);
        graph.removeAllSeries();
        graph.getGridLabelRenderer().setPadding(64);

        mSeries1 = new LineGraphSeries<>();
        graph.addSeries(mSeries1);
        // Manual x bounds of 0 to 40 match the 40-point cap in mTimer1, so a full series exactly
        // fills the window.
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(0);
        graph.getViewport().setMaxX(40);
        list_parameter_name.clear();
        list_parameter_unit.clear();

        // Any exception while building the list is printed and leaves lv_graph without an adapter.
        // Rows added before the failure stay in the static lists.
        try{
            // Mode 0 lists a sub-parameter only when its sub-set name equals the parent's
            // str_type. A flag_obd value other than 0 or 1 leaves the list empty.
            if(MyApplication.flag_obd==0){
                for(Parameter_Set_Object m:MyApplication.para_list){
                    if(m.str_support_graphics.equals("true")) {
                        // A type containing "subparm" marks a parent whose rows come from
                        // sub_parm_list. The parent's own name is not listed.
                        if (m.str_type.contains("subparm")){
                            for (Sub_Set_Object o : MyApplication.sub_parm_list) {
                                if(o.str_sub_set_name.equals(m.str_type)) {
                                    list_parameter_name.add(o.str_name);
                                    list_parameter_unit.add(o.str_unit);
                                }
                            }
                        }
                        else {
                            list_parameter_name.add(m.str_name);
                            list_parameter_unit.add(m.str_unit);
                        }
                    }
                }
                ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.listview_layout, list_parameter_name);
                lv_graph.setAdapter(adapter);
            }
            else if(MyApplication.flag_obd==1){
                for(Parameter_Set_Object m:MyApplication.para_list){
                    if(m.str_support_graphics.equals("true")) {
                        if (m.str_type.contains("subparm")){
                            for (Sub_Set_Object o : MyApplication.sub_parm_list) {
                                // Mode 1 ignores which parent a sub-parameter belongs to and takes
                                // every one that supports graphics. So with two "subparm" parents,
                                // each such sub-parameter is listed twice.
                                if(o.str_support_graphics.equals("true")) {
                                    list_parameter_name.add(o.str_name);
                                    list_parameter_unit.add(o.str_unit);
                                }
                            }
                        }
                        else {
                            list_parameter_name.add(m.str_name);
                            list_parameter_unit.add(m.str_unit);
                        }
                    }
                }
                ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.listview_layout, list_parameter_name);
                lv_graph.setAdapter(adapter);
            }
        }catch(Exception e){e.printStackTrace();}

        lv_graph.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                str_lv_value = parent.getItemAtPosition(position).toString();
                try {
                    // Stops the current reading stream before switching. The new read command is
                    // sent by runnable after a 500 ms delay.
                    byte[] msg = ("#STOP" + "\r\n").getBytes();
                    MyApplication.outputStream.write(msg);
                    MyApplication.outputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // mHandler1 is a separate Handler from mHandler, so removeCallbacks in onPause
                // does not cancel this pending switch.
                mHandler1.postDelayed(runnable,500);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        // Drops any queued mTimer1 runs, so no point is appended while paused. Broadcasts still
        // arrive until onStop.
        mHandler.removeCallbacks(mTimer1);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            // This is the same stop command as on a row tap, so the device stops sending before
            // the activity closes.
            byte[] byte_cmd = ("#STOP"+"\r\n").getBytes();
            MyApplication.outputStream.write(byte_cmd);
            MyApplication.outputStream.flush();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        // Cleared so the static lists start empty on the next visit; onCreate also clears them.
        list_parameter_name.clear();
        list_parameter_unit.clear();
        finish();
    }

    private final Handler mHandler1 = new Handler();
    // Sends the read command of the selected parameter and resets the graph
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The list shows sub-set rows too, so their read commands are looked up with the rest.
                ArrayList<Parameter_Set_Object> rows = new ArrayList<>(MyApplication.para_list);
                for (Sub_Set_Object o : MyApplication.sub_parm_list) {
                    rows.add(new Parameter_Set_Object(o.str_sub_set_name, "", o.str_id, o.str_name, o.str_unit, o.str_type, o.str_support_graphics, o.str_read));
                }
                // The first row whose name equals str_lv_value wins, so a name shared by a
                // parameter and a sub-parameter resolves to the para_list entry. With no match,
                // nothing is sent and the graph is left as it was.
                for (Parameter_Set_Object m : rows) {
                    if (m.str_name.equals(str_lv_value)) {
                        byte[] byte_cmd = (m.str_read + "\r\n").getBytes();
                        MyApplication.outputStream.write(byte_cmd);
                        MyApplication.outputStream.flush();
                        tv_graph.setText(str_lv_value);
                        // The old series is removed and replaced, so points of the previous
                        // parameter never mix into the new plot. mTimer1 then appends to the new
                        // mSeries1 starting at x = 1.
                        graph.removeAllSeries();
                        mSeries1 = new LineGraphSeries<>();
                        graph2LastXValue =0;
                        graph.getViewport().setXAxisBoundsManual(true);
                        graph.getViewport().setMinX(0);
                        graph.getViewport().setMaxX(40);
                        graph.addSeries(mSeries1);
                        break;
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onStart()
    {
        super.onStart();
        // A receiver is registered on every start and removed on every stop, so readings are
        // plotted only while the activity is visible.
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
            MyApplication.tc.clear();
            Bundle extras = aIntent.getExtras();
            if (extras != null)
            {
                String messageStr = extras.getString("Data");
                if(messageStr.trim().equals("DISCONNECT")){
                    try{
                        MyApplication.pd.dismiss();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(GraphActivity.this);
                    builder1.setMessage("Unable to communicate with the vehicle please turn on the ignition and try again");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton("ok",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Here ok only returns to HomeActivity; no exit command is written to
                            // the device.
                            dialog.cancel();
                            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });

                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                }
                else if(messageStr.trim().equals("SUCCESS")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(GraphActivity.this);
                    // "SUCCESS" and "FAIL" only report an outcome in an alert and leave the graph
                    // untouched.
                    builder1.setMessage("DTC cleared successfully");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton("ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                }
                else if(messageStr.trim().equals("FAIL")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(GraphActivity.this);
                    builder1.setMessage("DTC clear failed");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton("ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                }
                else if(messageStr.trim().equals("bt_fail")){
                    try {
                        MyApplication.pd.dismiss();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    snackbar.make(lv_graph, "Bluetooth Connection Terminated", Snackbar.LENGTH_LONG).show();
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                else if(!messageStr.trim().contains(",")) {
                    try {
                    // Example: "12.6" becomes 13 and "-0.5" becomes 0, since Math.round rounds
                    // halves up. Text that is not a number throws, and no point is added.
                    parameter_value = (int) Math.round(Double.parseDouble(messageStr.trim()));
                    // Queued on mHandler rather than run directly, so onPause can still remove it
                    // before it appends.
                    mHandler.post(mTimer1);
                }catch(Exception e){
                    e.printStackTrace();
                    }
                }
            }
        }
    }
}
