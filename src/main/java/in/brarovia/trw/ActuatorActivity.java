/*
 * Lists the actuators held in MyApplication.act_list and runs one test per tap. A tap builds a
 * command from the shared actuator type and the 1-based row number, stores it in
 * MyApplication.str_last_cmd, writes it to the shared output stream and shows a progress dialog.
 * The module's answer comes back as a "NewServiceNotification" broadcast with a "Data" extra,
 * which MessageReceiver gets only between onStart and onStop. The receiver closes the progress
 * dialog and picks one of four outcomes: a disconnect notice, a return home on Bluetooth loss, a
 * BUSY prompt that can resend the stored command, or the answer shown as text.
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
import android.widget.ListView;

/**
 * Lists the actuators of the selected ECU's definition. A tap sends the actuators section's type
 * followed by the row's number (1 for the first row) and shows the module's answer.
 */
public class ActuatorActivity extends AppCompatActivity {
    ListView lv;
    Toolbar toolbar;
    /**
     * Created once in onCreate and reused: every tap and every BUSY retry shows it, and each reply
     * with extras dismisses it.
     */
    ProgressDialog pd;
    Snackbar snackbar;
    /**
     * A new receiver is built at each onStart and that same object is unregistered in onStop, so
     * replies reach this screen only while it is started.
     */
    private MessageReceiver mMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actuator);
        toolbar = (Toolbar) findViewById(R.id.toolbar_act);
        toolbar.setTitle("TDS");
        // The alpha byte 00 makes the title text fully transparent, leaving only the subtitle
        // visible.
        toolbar.setTitleTextColor(Color.parseColor("#00FFFFFF"));
        toolbar.setSubtitle("Test Actuators");
        toolbar.setSubtitleTextColor(Color.parseColor("#353334"));

        pd = new ProgressDialog(this);
        lv = (ListView) findViewById(R.id.listview_act);
        // Rows follow the order of act_list, and that order decides the number each row sends.
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, MyApplication.act_list));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count from 0 and the module's numbers from 1: tapping the fifth row
                // (position 4) gives "5", so with the type "ACT_W105_" the line becomes
                // "ACT_W105_5\r\n".
                MyApplication.str_actuation_position = String.valueOf(position + 1);
                // Kept in shared state so the BUSY prompt can resend exactly this line, CR LF
                // included.
                MyApplication.str_last_cmd = MyApplication.str_act_type + MyApplication.str_actuation_position + "\r\n";
                try {
                    byte[] byte_cmd = MyApplication.str_last_cmd.getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                    // Reached only after the write and flush return; if either throws, the
                    // exception is printed and no progress dialog appears.
                    pd.setMessage("Testing " + MyApplication.act_list.get(position) + "...");
                    pd.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every module reply arrives through this action, and the other screens listen for the
        // same one.
        IntentFilter filter = new IntentFilter("NewServiceNotification");
        mMessageReceiver = new MessageReceiver();
        registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(mMessageReceiver);
    }

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            // A broadcast with no extras is ignored and leaves the progress dialog open.
            Bundle extras = aIntent.getExtras();
            if (extras != null) {
                String messageStr = extras.getString("Data");
                try {
                    // Any exception from dismissing is only printed, so the reply is still
                    // handled.
                    pd.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AlertDialog.Builder builder1 = new AlertDialog.Builder(ActuatorActivity.this);
                builder1.setCancelable(true);
                if (messageStr.trim().equals("DISCONNECT")) {
                    builder1.setMessage("Unable to communicate with the vehicle please turn on the ignition and try again");
                    builder1.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // Sent without a line end, unlike the actuator commands.
                                byte[] msg = ("#EXIT").getBytes();
                                MyApplication.outputStream.write(msg);
                                MyApplication.outputStream.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.cancel();
                        }
                    });
                } else if (messageStr.trim().equals("bt_fail")) {
                    // Returns before any dialog is built. The home screen is brought forward with
                    // FLAG_ACTIVITY_CLEAR_TOP, which closes the activities above it in the task if
                    // it is already there.
                    snackbar.make(lv, "Bluetooth Connection Terminated", Snackbar.LENGTH_LONG).show();
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return;
                } else if (messageStr.trim().contains("BUSY")) {
                    builder1.setMessage("ECU Busy..! Click ok to continue");
                    builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // Resends the stored line and reopens the progress dialog so that
                                // the next reply closes it again.
                                byte[] msg = MyApplication.str_last_cmd.getBytes();
                                MyApplication.outputStream.write(msg);
                                MyApplication.outputStream.flush();
                                pd.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.cancel();
                        }
                    });
                    builder1.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Exit closes the dialog and finishes this screen.
                            finish();
                        }
                    });
                } else {
                    // Any other reply is shown trimmed, as it came, for example "ACTUATION OK".
                    builder1.setMessage(messageStr.trim());
                    builder1.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                }
                builder1.create().show();
            }
        }
    }
}
