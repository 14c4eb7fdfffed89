/*
 * Fragment version of the About screen: it requests device details over MyApplication.outputStream
 * and shows them as label/value rows in a ListView. onViewCreated sends the ABOUT request and
 * fills the labels. A MessageReceiver registered on the host activity between onStart and onStop
 * parses the comma-separated reply into values and rebuilds the adapter. The same receiver reacts
 * to disconnect, Bluetooth failure and init results, and answers a 14-digit challenge with a
 * computed check digit.
 */
package in.brarovia.trw;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

public class AboutFragment  extends Fragment {

    ListView lv_about;

    MyApplication app;
    Snackbar snackbar;

    /**
     * These static lists belong to this fragment class and are separate from the activity's lists
     * of the same name. They are shared across fragment instances and cleared before every refill.
     */
    static ArrayList<String>about_details=new ArrayList<String>();
    static ArrayList<String>about_description=new ArrayList<String>();

    private boolean mIsReceiverRegistered = false;
    private MessageReceiver mMessageReceiver;

    String arr_about[];

    /**
     * Static, so the most recently built adapter is shared by all instances of this fragment.
     */
    static DisplayAdapterTc disadpt;

    /**
     * Passing false lets the fragment manager attach the inflated view instead of adding it to
     * container here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about, container, false);
    }
    /**
     * Runs after the view exists, so lv_about can be looked up in it before the request goes out.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        app=new MyApplication(getActivity());

        lv_about=(ListView)view.findViewById(R.id.lv_about);

        about_details.clear();
        try {

            // If the write throws, no labels are added here and control moves to the fallback.
            // Otherwise the reply arrives later as a broadcast.
            byte[] msg = "ABOUT\r\n".getBytes();
            MyApplication.outputStream.write(msg);
            MyApplication.outputStream.flush();

            about_details.clear();
            about_details.add("Application Name:");
            about_details.add("App Version No:");
            about_details.add("DEVICE SERIAL NO:");
            about_details.add("IMEI NO:");
            about_details.add("DEVICE FWID:");
            about_details.add("FIRMWARE VERSION:");
            about_details.add("EC VERSION:");
            about_details.add("HARDWARE VERSION:");
            about_details.add("BOOT VERSION:");
            about_details.add("RUN COUNT:");
            about_details.add("UPDATE COUNT:");
            about_details.add("DEVICE STATUS:");
        }catch (Exception e)
        {
            // Fallback: shows two local rows at once when the request cannot be sent.
            e.printStackTrace();
            try{
                about_details.clear();
                about_details.add("Application Name:");
                about_details.add("App Version No:");
                about_description.clear();
                about_description.add("TDS");
                about_description.add("1.0.5");
                disadpt=new DisplayAdapterTc(getActivity(),about_details,about_description);
                lv_about.setAdapter(disadpt);

            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

    }

    /**
     * The receiver is registered on the host activity, so getActivity() must be non-null here and
     * again in onStop.
     */
    public void onStart() {
        super.onStart();
        // register a broadcast receiver that
        // listens for "new service" message

        IntentFilter iff = new IntentFilter("NewServiceNotification");
        mMessageReceiver = new MessageReceiver();
        getActivity().registerReceiver(mMessageReceiver, iff);
        mIsReceiverRegistered = true;
    }
    /**
     * Unregisters from the same activity used in onStart; a mismatched or repeated unregister
     * throws IllegalArgumentException.
     */
    public void onStop() {
        super.onStop();
        // disconnect the broadcast receiver in onStop
        getActivity().unregisterReceiver(mMessageReceiver);
    }
    /**
     * Rebuilds app with the current host activity on each resume.
     */
    public void onResume() {
        super.onResume();
        app=new MyApplication(getActivity());

    }
    /**
     * Same dispatch order as the activity's receiver: exact "DISCONNECT" and "bt_fail" first, then
     * substring tests for INITOK, Invalid Command, INITFAIL and a comma, and finally a 14-digit
     * match.
     */
    public class MessageReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context aContext, Intent aIntent)
        {
            // get message string from intent
            Bundle extras = aIntent.getExtras();

            if (extras != null)
            {
                String messageStr = extras.getString("Data");

                if(messageStr.trim().equals("DISCONNECT"))
                {
                    try {
                        // The shared progress dialog may be absent or already closed, so failures
                        // here are only logged.
                        MyApplication.pd.dismiss();
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                    builder1.setMessage("Unable to communicate with the vehicle please turn on the ignition and try again");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton(
                            "ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    try{
                                        byte[] msg = "#EXIT".getBytes();
                                        MyApplication.outputStream.write(msg);
                                        MyApplication.outputStream.flush();
                                    }catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }

                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert11 = builder1.create();
                    // Not cancelable by back or an outside tap; only OK closes it and sends
                    // "#EXIT".
                    alert11.setCancelable(false);
                    alert11.show();

                }
                else if(messageStr.trim().equals("bt_fail"))
                {
                    try {
                        MyApplication.pd.dismiss();
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }


                    // getView() returns the fragment's root, giving the snackbar a parent to
                    // attach to.
                    snackbar.make(getView(),"Bluetooth Connection Terminated",Snackbar.LENGTH_LONG).show();
                    Intent intent=new Intent(getActivity(),HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Clears activities above an existing HomeActivity.
                    startActivity(intent);

                }
                else if(messageStr.trim().contains("INITOK"))
                {
                    try {
                        MyApplication.pd.dismiss();
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }


                    Intent i=new Intent(getActivity(),MenuActivity.class);
                    getActivity().startActivity(i);

                }
                else if(messageStr.trim().contains("Invalid Command"))
                {
                    try {
                        MyApplication.pd.dismiss();
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Shared message for "Invalid Command" and "INITFAIL"; OK only closes the
                    // dialog.
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                    builder1.setMessage("ECU communication failed\nPlease ensure module is connected with correct vehicle");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton(
                            "ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {


                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert11 = builder1.create();
                    alert11.setCancelable(false);
                    alert11.show();
                }
                else if(messageStr.trim().contains("INITFAIL"))
                {
                    try {
                        MyApplication.pd.dismiss();
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                    builder1.setMessage("ECU communication failed\nPlease ensure module is connected with correct vehicle");
                    builder1.setCancelable(true);
                    builder1.setPositiveButton(
                            "ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {


                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert11 = builder1.create();
                    alert11.setCancelable(false);
                    alert11.show();
                }
                else if(messageStr.trim().contains(","))
                {
                    try {
                        // Needs at least ten fields. Fields 0 to 8 fill rows three to eleven, and
                        // field 9 is the status code.
                        arr_about=messageStr.trim().split(",");

                        about_description.clear();
                        about_description.add("TDS");
                        about_description.add("1.0.5");
                        about_description.add(arr_about[0]);
                        about_description.add(arr_about[1]);
                        about_description.add(arr_about[2]);
                        about_description.add(arr_about[3]);
                        about_description.add(arr_about[4]);
                        about_description.add(arr_about[5]);
                        about_description.add(arr_about[6]);
                        about_description.add(arr_about[7]);
                        about_description.add(arr_about[8]);

                        // Codes other than 0, 1 or 2 add no status text.
                        if(arr_about[9].trim().equals("0"))
                        {
                            about_description.add("DEMO");
                        }

                        else if(arr_about[9].trim().equals("1"))
                        {
                            about_description.add("EXPIRED");
                        }

                        else if(arr_about[9].trim().equals("2"))
                        {
                            about_description.add("AUTHORIZED");
                        }

                        // A fresh adapter is built on each valid reply.
                        disadpt=new DisplayAdapterTc(getContext(),about_details,about_description);
                        lv_about.setAdapter(disadpt);


                    }catch (Exception e)
                    {
                        // A short reply ends here with a partly filled value list and the previous
                        // adapter still shown.
                        e.printStackTrace();
                    }
                }

                else if(messageStr.trim().matches("\\d{14}"))
                {
                    // checksum over the received digits: every second digit doubled, digit sum taken
                    MyApplication.char_imei=messageStr.trim().toCharArray();
                    MyApplication.i_imei=0;

                    for(int i=0;i<MyApplication.char_imei.length;i++)
                    {
                        // Doubles the digits at 1-based even positions.
                        if((i+1)%2==0)
                        {
                            int e_val=Integer.parseInt(String.valueOf(MyApplication.char_imei[i]))*2;
                            // Reduces a two-digit product to its digit sum, for example 6 → 12 →
                            // 3.
                            if(e_val>9)
                            {
                                char arr_eval[]=String.valueOf(e_val).toCharArray();
                                e_val=Integer.parseInt(String.valueOf(arr_eval[0]))+Integer.parseInt(String.valueOf(arr_eval[1]));
                                MyApplication.i_imei=MyApplication.i_imei+e_val;
                            }
                            else {
                                MyApplication.i_imei=MyApplication.i_imei+e_val;
                            }
                        }
                        else
                        {
                            MyApplication.i_imei=MyApplication.i_imei+Integer.parseInt(String.valueOf(MyApplication.char_imei[i]));
                        }

                    }

                    try
                    {
                        String str_val;

                        // The check digit (10 - sum % 10) % 10 sits between two random digits from
                        // 1 to 9. A sum of 63 gives 7, so a value such as "374" results.
                        str_val=String.valueOf((int)(Math.random() * 9 + 1))+String.valueOf((10-MyApplication.i_imei%10)%10)+String.valueOf((int)(Math.random() * 9 + 1));

                        // The doubled value is sent with a CRLF terminator. For example, "374" is
                        // sent as 748.
                        String status="©TATA"+String.valueOf((Integer.parseInt(str_val)*2))+"\r\n";
                        byte[] msg = status.getBytes();
                        MyApplication.outputStream.write(msg);
                        MyApplication.outputStream.flush();
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

            }
        }
    }
}
