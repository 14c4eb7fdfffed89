/*
 * Shows the twelve titles of menu_list in a two-column grid through MenuAdapter, which calls back
 * into this screen for the fault clear and for remote diagnostics. The fault clear shows the
 * shared progress dialog, stores and sends "EOL_DT\n", and then waits. Replies come as
 * "NewServiceNotification" broadcasts, read only between onStart and onStop. The receiver acts on
 * DISCONNECT, SUCCESS, FAIL, WAIT_TRW, replies containing BUSY, and bt_fail; any other reply is
 * ignored and leaves the progress dialog showing.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The menu of the selected ECU, opened on INITOK. Each tile is handled by MenuAdapter; this screen
 * clears the faults and opens remote diagnostics for it.
 */
public class MenuActivity extends AppCompatActivity implements MenuAdapter.AdapterCallback, MenuAdapter.AdapterRemoteCallback {
    /**
     * Static, so every MenuActivity shares it. The grid shows the titles in this order, two per
     * row, and the tests find tiles by these exact titles.
     */
    static final ArrayList<String> menu_list = new ArrayList<String>(Arrays.asList("ECU Details", "Vehicle Parameters", "Fault Codes", "Clear Faults",
            "Test Actuators", "Freeze Frame", "Performance Analysis", "Service Bleeding", "Adjustments", "EOL Test",
            "TROUBLE SHOOTING GUIDELINES", "Remote Diagnostics"));
    RecyclerView recyclerView;
    Toolbar toolbar;
    MyApplication app;
    Snackbar snackbar;
    private MessageReceiver mMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        toolbar = (Toolbar) findViewById(R.id.toolbar_menu);
        toolbar.setTitle("TDS");
        toolbar.setTitleTextColor(Color.parseColor("#00FFFFFF"));
        toolbar.setSubtitle(MyApplication.str_ecu_vehicle);
        toolbar.setSubtitleTextColor(Color.parseColor("#353334"));
        setSupportActionBar(toolbar);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_menu);
        // Two columns put the twelve tiles in six rows.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(new MenuAdapter(menu_list, this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // As HomeActivity does: the shared context and progress dialog belong to the screen shown.
        app = new MyApplication(this);
    }

    @Override
    public void onMethodCallback() {
        try {
            MyApplication.pd.setMessage("Clearing DTC...");
            MyApplication.pd.show();
            MyApplication.str_last_cmd = "EOL_DT\n";
            byte[] byte_cmd = "EOL_DT\n".getBytes();
            MyApplication.outputStream.write(byte_cmd);
            MyApplication.outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRemoteCallback() {
        // Starts remote diagnostics on top of this screen with no extras and sends nothing to the
        // module.
        startActivity(new Intent(this, RemoteDiagnosticsActivity.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("NewServiceNotification");
        mMessageReceiver = new MessageReceiver();
        registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; while the screen is stopped, replies are not
        // seen here.
        unregisterReceiver(mMessageReceiver);
    }

    /**
     * One-button dialog that reports the outcome of a fault clear.
     */
    private void showMessage(String message) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(MenuActivity.this);
        builder1.setMessage(message);
        builder1.setCancelable(true);
        builder1.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder1.create().show();
    }

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            Bundle extras = aIntent.getExtras();
            if (extras != null) {
                String messageStr = extras.getString("Data");
                // Handled as on the actuator screen: the Ok button sends "#EXIT" with no line end.
                if (messageStr.trim().equals("DISCONNECT")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(MenuActivity.this);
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
                        }
                    });
                    builder1.create().show();
                } else if (messageStr.trim().equals("SUCCESS")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showMessage("DTC cleared successfully");
                } else if (messageStr.trim().equals("FAIL")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showMessage("DTC clear failed");
                } else if (messageStr.trim().equals("WAIT_TRW")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The notice shows only when flag_dtc_click is 1, and the flag is reset to 0
                    // at once, so a second WAIT_TRW for the same click only closes the progress
                    // dialog.
                    if (MyApplication.flag_dtc_click == 1) {
                        MyApplication.flag_dtc_click = 0;
                        showMessage("Wait response received, execution in progress");
                    }
                } else if (messageStr.trim().contains("BUSY")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(MenuActivity.this);
                    builder1.setMessage("ECU Busy..! Click ok to continue");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                byte[] msg = MyApplication.str_last_cmd.getBytes();
                                MyApplication.outputStream.write(msg);
                                MyApplication.outputStream.flush();
                                MyApplication.pd.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.cancel();
                        }
                    });
                    // Exit here only closes the dialog and the menu stays open, whereas the
                    // actuator screen finishes.
                    builder1.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder1.create().show();
                } else if (messageStr.trim().equals("bt_fail")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The snackbar is made on this screen just before home is started with
                    // FLAG_ACTIVITY_CLEAR_TOP. If home is already in the task, that flag closes
                    // the activities above it, this menu included.
                    snackbar.make(recyclerView, "Bluetooth Connection Terminated", Snackbar.LENGTH_LONG).show();
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }
    }
}
