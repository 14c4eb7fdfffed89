/*
 * Registers the tool: it validates the entered details and sends them as one text line over
 * MyApplication.outputStream. It then reacts to replies that arrive as "NewServiceNotification"
 * broadcasts. onResume either asks for fine location permission or, when it is already granted,
 * calls get_latlng. get_latlng creates gps and fills MyApplication.str_device_location, and
 * btn_reg needs both before it can check isGPSEnabled and build its message. MessageReceiver is
 * registered from onStart to onStop. It closes the progress dialog, then shows a result dialog,
 * opens MenuActivity, or answers a 14-digit reply with a computed code.
 */
package in.brarovia.trw;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.util.regex.Pattern;

public class SignUpActivity extends AppCompatActivity {
    EditText ed_company_name, ed_phone_no, ed_email, ed_location;
    private MessageReceiver mMessageReceiver;
    EditText ed_auth_key;
    View parentview;
    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    Snackbar snackbar;
    private boolean mIsReceiverRegistered = false;
    /**
     * Request code passed to requestPermissions so a permission result can be matched to this
     * request.
     */
    static final int REQUEST_FINE_LOCATION = 3;
    /**
     * Static, so it is shared by every instance and replaced on each onCreate. The receiver
     * dismisses whichever dialog the latest instance created.
     */
    static ProgressDialog pd;
    /**
     * Set only in get_latlng; btn_reg reads it, so get_latlng must have run first.
     */
    GPSTracker gps;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        parentview = findViewById(R.id.rl_sign_up);
        pd = new ProgressDialog(this);
        ed_company_name = (EditText) findViewById(R.id.editText_cn);
        ed_phone_no = (EditText) findViewById(R.id.editText_p);
        ed_email = (EditText) findViewById(R.id.editText_e);
        ed_location = (EditText) findViewById(R.id.editText_l);
        ed_auth_key = (EditText) findViewById(R.id.editText_sl);
        // The flag is set outside this file. It is reset to 0 after the message is shown, so a
        // later onCreate does not repeat it.
        if (MyApplication.flag_tool_expired == 1) {
            snackbar.make(parentview, "Tool Expired please provide Authentication Key", Snackbar.LENGTH_LONG).show();
            MyApplication.flag_tool_expired = 0;
        }
    }

    /**
     * Checks the fields in order (company, phone, email, location, key) and shows the message for
     * the first one that fails. When all fields pass and GPS is on, it sends the registration line
     * and waits for a broadcast reply.
     */
    public void btn_reg(View v) {
        if (!ed_company_name.getText().toString().trim().equals(null) && !ed_company_name.getText().toString().trim().equals("")) {
            // The trimmed phone text must be 10 to 12 characters long; the characters themselves
            // are not checked, so "98765-4321" passes.
            if (!ed_phone_no.getText().toString().trim().equals(null) && !ed_phone_no.getText().toString().trim().equals("") && ed_phone_no.getText().toString().trim().length() >= 10 && ed_phone_no.getText().toString().trim().length() <= 12) {
                if (!ed_email.getText().toString().trim().equals(null) && !ed_email.getText().toString().trim().equals("") && checkEmail(ed_email.getText().toString().trim())) {
                    if (!ed_location.getText().toString().trim().equals(null) && !ed_location.getText().toString().trim().equals("")) {
                        if (!ed_auth_key.getText().toString().trim().equals(null) && !ed_auth_key.getText().toString().trim().equals("")) {
                            // With GPS off nothing is sent, and the GPSTracker settings alert is
                            // shown instead.
                            if (gps.isGPSEnabled) {
                                try {
                                    byte[] msg = ("USERKEY:" + ed_auth_key.getText().toString().trim() + "," + ed_company_name.getText().toString().trim() + "," + ed_phone_no.getText().toString().trim() + "," + ed_email.getText().toString().trim() + "," + ed_location.getText().toString().trim() + "@" + MyApplication.str_device_location + "\r\n").getBytes();
                                    MyApplication.outputStream.write(msg);
                                    MyApplication.outputStream.flush();
                                    // The dialog is shown only after write and flush succeed. If
                                    // they throw, the exception is printed and no dialog appears.
                                    pd.show();
                                    pd.setMessage("Processing...");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                gps.showSettingsAlert();
                            }
                        } else {
                            snackbar.make(parentview, "Invalid Authentication key", Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        snackbar.make(parentview, "Invalid Location", Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    snackbar.make(parentview, "Invalid Email ID", Snackbar.LENGTH_LONG).show();
                }
            } else {
                snackbar.make(parentview, "Invalid Phone No", Snackbar.LENGTH_LONG).show();
            }
        } else {
            snackbar.make(parentview, "Invalid Company Name", Snackbar.LENGTH_LONG).show();
        }
    }

    private boolean checkEmail(String email) {
        // matches() tests the whole string, not a substring, so extra text around an address makes
        // it fail.
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    public void onStart() {
        super.onStart();
        // A new receiver is registered on every onStart, and onStop unregisters it, so the two
        // calls must stay paired.
        IntentFilter filter = new IntentFilter("NewServiceNotification");
        mMessageReceiver = new MessageReceiver();
        registerReceiver(mMessageReceiver, filter);
        mIsReceiverRegistered = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Reads the "Data" extra and picks a branch by its trimmed text. DISCONNECT and bt_fail must
     * match exactly; the others only need to contain their marker, and the first matching branch
     * wins. Intents without extras are ignored.
     */
    public class MessageReceiver extends BroadcastReceiver {
        public void onReceive(Context aContext, Intent aIntent) {
            Bundle bundle = aIntent.getExtras();
            if (bundle != null) {
                String messageStr = bundle.getString("Data");
                if (messageStr.trim().equals("DISCONNECT")) {
                    try {
                        pd.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(SignUpActivity.this);
                    builder1.setMessage("Unable to communicate with the vehicle please turn on the ignition and try again");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // Sent without the CRLF that ends the other outgoing messages.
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
                    alert11.show();
                } else if (messageStr.trim().equals("bt_fail")) {
                    try {
                        pd.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    snackbar.make(parentview, "Bluetooth Connection Terminated", Snackbar.LENGTH_LONG).show();
                } else if (messageStr.trim().contains("INITOK")) {
                    if (MyApplication.flag_obd == 0) {
                        try {
                            MyApplication.pd.dismiss();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        Intent i = new Intent(SignUpActivity.this, MenuActivity.class);
                        startActivity(i);
                    }
                } else if (messageStr.trim().contains("SERIALOK")) {
                    try {
                        pd.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(SignUpActivity.this);
                    builder1.setMessage("License update Successful");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Closing the activity after any license result returns the user to
                            // the previous screen.
                            finish();
                        }
                    });
                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                } else if (messageStr.trim().contains("SERIALFAIL")) {
                    try {
                        pd.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(SignUpActivity.this);
                    builder1.setMessage("License key is Invalid");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                } else if (messageStr.trim().contains("SERIAL_PRE")) {
                    try {
                        pd.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(SignUpActivity.this);
                    builder1.setMessage("Device already authorized");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                } else if (messageStr.trim().contains("Invalid Command")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(SignUpActivity.this);
                    builder1.setMessage("ECU communication failed\nPlease ensure module is connected with correct vehicle");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                } else if (messageStr.trim().contains("INITFAIL")) {
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(SignUpActivity.this);
                    builder1.setMessage("ECU communication failed\nPlease ensure module is connected with correct vehicle");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                } else if (messageStr.trim().contains("LD-")) {
                    // Both lists are cleared first so that a repeated LD reply does not append
                    // duplicates.
                    MyApplication.pid_list.clear();
                    MyApplication.para_list_obd.clear();
                    try {
                        MyApplication.pd.setMessage("PID's found...");
                        // Takes the text after the first "-" as comma-separated indexes, so
                        // "LD-0,3" gives ["0","3"].
                        MyApplication.arr_obd_p = messageStr.trim().substring(messageStr.indexOf("-") + 1).split(",");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    // pid_list holds the para_list names in para_list order, so an index from the
                    // reply selects a name by position.
                    for (Parameter_Set_Object m : MyApplication.para_list) {
                        MyApplication.pid_list.add(m.str_name);
                    }
                    MyApplication.arr_pid_name = new String[MyApplication.arr_obd_p.length];
                    for (int i = 0; i < MyApplication.arr_obd_p.length; i++) {
                        for (Parameter_Set_Object m : MyApplication.para_list) {
                            // For "LD-0,3", the first para_list entries named like positions 0 and
                            // 3 are copied, in reply order, into para_list_obd.
                            if (m.str_name.equals(MyApplication.pid_list.get(Integer.parseInt(MyApplication.arr_obd_p[i])))) {
                                MyApplication.para_list_obd.add(new Parameter_Set_Object(m.str_parameter_set_name, m.str_parameter_set_command, m.str_id, m.str_name, m.str_unit, m.str_type, m.str_support_graphics, m.str_read));
                                break;
                            }
                        }
                    }
                    try {
                        MyApplication.pd.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    Intent i = new Intent(SignUpActivity.this, MenuActivity.class);
                    startActivity(i);
                } else if (messageStr.trim().matches("\\d{14}")) {
                    MyApplication.char_imei = messageStr.trim().toCharArray();
                    MyApplication.i_imei = 0;
                    for (int i = 0; i < MyApplication.char_imei.length; i++) {
                        if ((i + 1) % 2 == 0) {
                            int e_val = Integer.parseInt(String.valueOf(MyApplication.char_imei[i])) * 2;
                            if (e_val > 9) {
                                char[] arr_eval = String.valueOf(e_val).toCharArray();
                                // For digit 8, 8*2=16 becomes 1+6=7.
                                e_val = Integer.parseInt(String.valueOf(arr_eval[0])) + Integer.parseInt(String.valueOf(arr_eval[1]));
                                MyApplication.i_imei += e_val;
                            } else {
                                MyApplication.i_imei += e_val;
                            }
                        } else {
                            MyApplication.i_imei += Integer.parseInt(String.valueOf(MyApplication.char_imei[i]));
                        }
                    }
                    try {
                        // For "12345678901234" the sum is 34+29=63, so the check digit is
                        // (10-3)%10=7. It is wrapped between two random digits from 1 to 9, for
                        // example "473", and 473*2=946 is sent after the prefix.
                        String str_val = String.valueOf((int) (Math.random() * 9.0) + 1) + String.valueOf((10 - MyApplication.i_imei % 10) % 10) + String.valueOf((int) (Math.random() * 9.0) + 1);
                        byte[] msg = ("©TATA" + String.valueOf(Integer.parseInt(str_val) * 2) + "\r\n").getBytes();
                        MyApplication.outputStream.write(msg);
                        MyApplication.outputStream.flush();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Creates a new GPSTracker and stores the position as "lat lng" in
     * MyApplication.str_device_location. While the string contains "0.0 0.0", it calls itself
     * again every 1000 ms through parentview.
     */
    public void get_latlng() {
        try {
            gps = new GPSTracker(SignUpActivity.this);
            if (gps.canGetLocation()) {
                MyApplication.str_device_location = String.valueOf(gps.getLatitude()) + " " + String.valueOf(gps.getLongitude());
                Log.d("device", MyApplication.str_device_location);
                if (MyApplication.str_device_location.contains("0.0 0.0")) {
                    parentview.postDelayed(new Runnable() {
                        public void run() {
                            get_latlng();
                        }
                    }, 1000);
                }
            } else {
                // When location cannot be read, the tracker's alert is shown and no retry is
                // scheduled.
                gps.showSettingsAlert_1();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume without permission, only the request is made. get_latlng runs on a
        // later resume once the permission is granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_FINE_LOCATION);
        } else if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            get_latlng();
        }
    }
}
