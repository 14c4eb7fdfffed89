/*
 * Shows a list of menu labels as clickable cards and, on a tap, either opens another screen or
 * loads an ECU definition. For the two ABS entries, it opens an encrypted raw resource and passes
 * it to decryptMyXML, which derives an AES key; readMyCiphered then stores a decrypting stream in
 * the static inputstream field and calls load_ecu. load_ecu empties the shared lists in
 * MyApplication and walks the XML with a pull parser, using int_xml_root_type to track the current
 * section and static string fields to hold a partial record. It appends each finished record to a
 * list, then writes an ECU selection line to MyApplication.outputStream, or shows a toast if that
 * write fails. Most state is static, so the context, dialogs and parser fields are shared by every
 * instance and by the static methods.
 */
package in.brarovia.trw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The label text itself, compared exactly with equals, chooses what a tap does, so a label must
 * match one of the strings in the click handler to have any effect.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {
    /**
     * List inside the "Select Type" popup; it is reassigned each time the Vehicle Parameters
     * dialog is built.
     */
    ListView lv_popup;
    /**
     * One card per entry; the constructor stores the caller's list reference, so getItemCount and
     * binding read that same list.
     */
    public ArrayList<String> myValues = null;
    /**
     * Static so the static load_ecu can use it for its toast; each new adapter overwrites it for
     * all instances.
     */
    static Context context;
    /**
     * Scratch state for load_ecu: text holds the most recent TEXT event, starttext and endtext
     * hold the current tag name, and the other fields collect one record's child values until its
     * last child tag closes and the record is stored.
     */
    static String text = "", parameter_set_name = "", parameter_set_command = "",
            parameter_id = "", parameter_name = "", parameter_unit = "", parameter_type = "",
            parameter_support_graphics = "", parameter_read_command = "", str_tc_code = "",
            str_tc_desc = "", str_tc_cause = "", str_tc_remedy = "", str_tc_effect = "",
            str_tc_check = "", str_tc_step = "",
            starttext = "", endtext = "", str_ecu_command = "", adj_id = "", adj_name = "",
            adj_unit = "", adj_type = "", adj_min = "", adj_max = "",
            adj_read = "", adj_write = "",  freeze_id = "", freeze_name = "",
            freeze_unit = "", freeze_type = "",
            bitext_set = "", bitext_id = "", bitext_name = "",
            tsg_id = "", tsg_name = "", tsg_platform = "", tsg_type = "", tsg_model = "",
            tsg_chasis = "", tsg_check = "", tsg_remedy = "";
    /**
     * Reused for every navigation started from this adapter.
     */
    static Intent intent;
    /**
     * The stream load_ecu parses; readMyCiphered replaces the raw resource stream here with the
     * decrypting stream before calling load_ecu.
     */
    static InputStream inputstream;
    /**
     * When it equals 1, the parse loop stops after handling the current event instead of reading
     * to END_DOCUMENT.
     */
    static int flag_while_exit = 0;
    /**
     * Section of the XML being read: 1 parameter_set, 2 trouble_codes, 3 cause_and_remedy, 4
     * adjustments, 5 actuators, 6 sub_set, 7 freeze_frame, 8 bitext_set, 9 trouble_shooting. Only
     * those start tags change it, so every end tag is read against the last section opened.
     */
    static int int_xml_root_type = 0;
    /**
     * A new factory and parser are created on each load_ecu call and kept here.
     */
    static XmlPullParser myparser;
    static XmlPullParserFactory xmlFactoryObject = null;
    /**
     * Builder for the Vehicle Parameters popup; the dialog it creates is kept in alert, which
     * load_ecu also dismisses after sending its command.
     */
    static AlertDialog.Builder alertDialog = null;
    static final String[] arr_scv_ace_variant = new String[] {"Ace HT BSIV (IDI EGR)",  "Dicor 800CC TCIC (BSIV)", "Dicor 800CC NA (BSIII)"};
    static final String[] arr_scv_superace_variant = new String[] {"Super Ace (BSIII)", "Super Ace Mint (BSIV) 1.4L Dicor"};
    static final String[] arr_scv_xenondicor_variant = new String[] {"3L DICOR N1 Domestic(115 PS)", "3L DICOR CR-10(85 PS)"};
    static final String[] arr_scv_winger_variant = new String[] {"2.2L / 3.0L DI BSIV"};
    static final String[] arr_scv_pickup_variant = new String[] {"207 DI BSIV"};
    /**
     * Options in the Vehicle Parameters popup; the item click handler matches these strings
     * (trimmed, ignoring case), so renaming one here needs the same change there.
     */
    static final String[] vehicle_parameter_type_variant = new String[] {"Group Parameter", "Select Parameter"};
    static AlertDialog alert = null;
    /**
     * Receiver for the Clear Faults action, taken from the context in the constructor.
     */
    private AdapterCallback mAdapterCallback;
    /**
     * Increment of the adjustment being read; it is reset to "" after each adjustment is stored.
     */
    static String adj_inc;

    /**
     * The context is later cast to Activity in the click handler and is expected to implement
     * AdapterCallback; if that cast fails, the exception is printed and mAdapterCallback stays
     * null, while myValues and context are already assigned.
     */
    public RecyclerViewAdapter(ArrayList<String> myValues, Context context) {
        // Passing the data into the constructor
        try {
            this.myValues = myValues;
            RecyclerViewAdapter.context = context;
            mAdapterCallback = ((AdapterCallback) RecyclerViewAdapter.context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Inflates the card with attachToRoot false because RecyclerView adds the returned view to the
     * parent itself.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // LayoutInflater's job is  to find the layout and instantiate the layout's View objects
        // Here we are using the cardview which was created
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview, parent, false);
        return  new MyViewHolder(listItem);
    }

    /**
     * Keeps the card's text view and root view, so binding does not search the layout again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView myTextView;
        public View view;
        public MyViewHolder(View itemView) {
            super(itemView);
            myTextView = (TextView) itemView.findViewById(R.id.text_cardview);
            view = itemView;
        }
    }
    /**
     * Sets the text and installs a new click listener on every bind; position is final, so at
     * click time the listener reads the label at the bound position from myValues.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // Here we are connecting the textView to the record we are going to display
        holder.myTextView.setText(myValues.get(position));
        holder.view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing happens while the hosting activity is finishing, so no dialog is shown
                // and no screen is started from a closing activity.
                if (!((Activity) context).isFinishing()) {
                    try {
                        // Every tap first empties the OBD parameter and value arrays in
                        // MyApplication, whichever action follows.
                        MyApplication.arr_obd_p = new String[0];
                        MyApplication.arr_obd_v = new String[0];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The ECU name, vehicle label and flags are set before decryption because
                    // load_ecu reads str_ecu_vehicle and flag_ecu when it builds its command; with
                    // flag_ecu 8, neither the 3 nor the 7 branch applies, so the command comes
                    // from the ecu tag's command attribute.
                    if (myValues.get(position).equals("ABS Hydraulic CV")) {
                        MyApplication.str_ecu = "ABS_CV";
                        MyApplication.str_ecu_vehicle = "ABS Hydraulic CV";
                        // Decryption, parsing and sending all run inside this click handler before
                        // it returns.
                        inputstream = context.getResources().openRawResource(R.raw.mat8);
                        MyApplication.flag_obd = 0;
                        MyApplication.flag_ecu = 8;
                        decryptMyXML(inputstream);

                    }
                    else if (myValues.get(position).equals("ABS Hydraulic W105")) {
                        // Same sequence as the entry above, with a different resource and names.
                        MyApplication.str_ecu = "ABS_W105";
                        MyApplication.str_ecu_vehicle = "ABS Hydraulic W105";
                        inputstream = context.getResources().openRawResource(R.raw.mat9);
                        MyApplication.flag_obd = 0;
                        MyApplication.flag_ecu = 8;
                        decryptMyXML(inputstream);

                    }
                    else if (myValues.get(position).equals("ECU Details")) {
                        // Clears parameter_set, then opens ParameterSetDisplayActivity with key
                        // set to this label and cmd "PS1"; the screen starts only when flag_obd is
                        // 0 or 1.
                        MyApplication.parameter_set.clear();
                        try {
                            if (MyApplication.flag_obd == 0) {
                                intent = new Intent(context, ParameterSetDisplayActivity.class);
                                intent.putExtra("key", myValues.get(position));
                                intent.putExtra("cmd", "PS1");
                                context.startActivity(intent);
                            } else if (MyApplication.flag_obd == 1) {

                                intent = new Intent(context, ParameterSetDisplayActivity.class);
                                intent.putExtra("key", myValues.get(position));
                                intent.putExtra("cmd", "PS1");
                                context.startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else if (myValues.get(position).equals("Vehicle Parameters")) {

                        // Builds a "Select Type" dialog that lists the two vehicle parameter types
                        // from vehicle_parameter_type_variant.
                        alertDialog = new AlertDialog.Builder(context);
                        alert = alertDialog.create();
                        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View convertView = layoutInflater.inflate(R.layout.custom, null);
                        alert.setView(convertView);
                        lv_popup = (ListView) convertView.findViewById(R.id.listView1);
                        alert.setTitle("Select Type");
                        ArrayAdapter<String> adapter_popup = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, vehicle_parameter_type_variant);
                        lv_popup.setAdapter(adapter_popup);
                        alert.show();
                        // The listener is attached after show, but taps can only arrive later on
                        // the same thread, so it is in place before any selection.
                        lv_popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> a, View v, int position1, long id) {

                                // "Group Parameter" opens ParameterSetActivity and "Select
                                // Parameter" opens ParameterCheckActivity; the dialog is dismissed
                                // first, and the activity is started through MyApplication.context
                                // rather than the adapter's context.
                                if (a.getItemAtPosition(position1).toString().trim().equalsIgnoreCase("Group Parameter")) {

                                    intent = new Intent(context, ParameterSetActivity.class);

                                    try {
                                        alert.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    MyApplication.context.startActivity(intent);
                                } else if (a.getItemAtPosition(position1).toString().trim().equalsIgnoreCase("Select Parameter")) {

                                    intent = new Intent(context, ParameterCheckActivity.class);
                                    try {
                                        alert.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    MyApplication.context.startActivity(intent);

                                }
                            }
                        });

                    }
                    else if (myValues.get(position).equals("Read Faults")) {

                        // Opens the fault code screen with no extras.
                        intent = new Intent(context, TcActivity.class);

                        context.startActivity(intent);
                    }
                    else if (myValues.get(position).equals("Clear Faults")) {
                        try {
                            // Clear Faults is handed to the host through AdapterCallback; a
                            // ClassCastException from this call is caught and ignored.
                            mAdapterCallback.onMethodCallback();
                        }
                        catch(ClassCastException e){
                        }
                    }
                    else if (myValues.get(position).equals("Adjustments")) {
                        // flag_adj is reset to 0 before the adjustments screen opens; Test
                        // Actuators does the same before its own screen.
                        MyApplication.flag_adj = 0;
                        intent = new Intent(context, AdjustmentsActivity.class);
                        context.startActivity(intent);
                    }
                    else if (myValues.get(position).equals("Test Actuators")) {
                        MyApplication.flag_adj = 0;
                        intent = new Intent(context, ActuatorActivity.class);
                        context.startActivity(intent);
                    }
                    else if (myValues.get(position).equals("Freeze Frame")) {

                        // Each of the remaining labels opens one screen with no extras.
                        intent = new Intent(context, FreezeFrame.class);
                        context.startActivity(intent);
                    }
                    else if (myValues.get(position).equals("Performance Analysis")) {

                        intent = new Intent(context, GraphActivity.class);
                        context.startActivity(intent);
                    }
                    else if (myValues.get(position).equals("TROUBLE SHOOTING GUIDELINES")) {

                        intent = new Intent(context, TroubleShootActivity.class);
                        context.startActivity(intent);
                    }

                }
            }

        });

    }

    /**
     * One card per label in myValues.
     */
    @Override
    public int getItemCount() {
        // Once again this is the size of the array we passed into our recyclerview
        return myValues.size();
    }

    /**
     * Requires inputstream to hold a readable XML stream; readMyCiphered sets it just before
     * calling. The method parses the whole stream into the MyApplication lists and then sends one
     * command line to the module.
     */
    public static void load_ecu()
    {
        //Initializing ProgressDialog
        try {
            // If showing the progress dialog throws, the exception is printed and the message is
            // still set.
            MyApplication.pd.show();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        MyApplication.pd.setMessage("Initializing...");

        //clear lists
        MyApplication.tc_data_code.clear();
        // With the line above, these clears make a new load replace the previous ECU's records
        // rather than add to them.
        MyApplication.tc_data_desc.clear();
        MyApplication.tclist.clear();
        MyApplication.trlist.clear();
        MyApplication.telist.clear();
        MyApplication.dtcchecklist.clear();
        MyApplication.dtcsteplist.clear();
        MyApplication.adjlist.clear();
        MyApplication.act_list.clear();
        MyApplication.para_list.clear();
        MyApplication.para_list_obd.clear();
        MyApplication.freezelist.clear();
        MyApplication.ecu_details_list.clear();
        MyApplication.sub_parm_list.clear();
        MyApplication.bitextlist.clear();

        //load Parser
        try {
            // Passing a null encoding lets the parser detect the encoding from the stream itself.
            xmlFactoryObject = XmlPullParserFactory.newInstance();
            myparser = xmlFactoryObject.newPullParser();
            myparser.setInput(inputstream, null);
            int event = myparser.getEventType();
            // Each pass handles one event and then advances with next(): START_TAG reads
            // attributes and switches section, TEXT stores the text, and END_TAG stores a field or
            // a finished record.
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        starttext = myparser.getName();

                        if (starttext.equalsIgnoreCase("ecu")) {

                            // Kept for the command line sent after parsing, in the default branch.
                            str_ecu_command = myparser.getAttributeValue(null, "command");
                        }

                        // These start tags open sections; some also read attributes that every
                        // record in that section uses.
                        if (starttext.equalsIgnoreCase("parameter_set")) {
                            int_xml_root_type = 1;
                            parameter_set_name = myparser.getAttributeValue(null, "name");
                            parameter_set_command = myparser.getAttributeValue(null, "command");
                        } else if (starttext.equalsIgnoreCase("trouble_codes")) {
                            int_xml_root_type = 2;
                        } else if (starttext.equalsIgnoreCase("tc")) {
                            // The code is taken at the tc start tag. Section 2 pairs it with the
                            // tag's text, and section 3 attaches every cause, remedy, effect,
                            // check and step to the most recent tc start tag seen.
                            str_tc_code = myparser.getAttributeValue(null, "code");
                        } else if (starttext.equalsIgnoreCase("cause_and_remedy")) {
                            int_xml_root_type = 3;
                        } else if (starttext.equalsIgnoreCase("adjustments")) {
                            int_xml_root_type = 4;
                        } else if (starttext.equalsIgnoreCase("actuators")) {
                            int_xml_root_type = 5;
                            MyApplication.str_act_type = myparser.getAttributeValue(null, "type");

                        } else if (starttext.equalsIgnoreCase("sub_set")) {
                            int_xml_root_type = 6;
                            MyApplication.str_sub_name = myparser.getAttributeValue(null, "name");
                        } else if (starttext.equalsIgnoreCase("freeze_frame")) {
                            int_xml_root_type = 7;
                        } else if (starttext.equalsIgnoreCase("bitext_set")) {
                            int_xml_root_type = 8;
                            bitext_set = myparser.getAttributeValue(null, "name");
                        } else if (starttext.equalsIgnoreCase("trouble_shooting")) {
                            int_xml_root_type = 9;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Overwritten by every TEXT event. For <id>5</id>, TEXT "5" arrives just
                        // before END_TAG id, so the id branch reads "5".
                        text = myparser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        // The section blocks below are separate ifs, but int_xml_root_type holds
                        // one value, so at most one of them acts on a given end tag.
                        endtext = myparser.getName();
                        if (int_xml_root_type == 1) {
                            if (endtext.equalsIgnoreCase("id")) {
                                parameter_id = text.trim();
                            } else if (endtext.equalsIgnoreCase("name")) {
                                parameter_name = text.trim();
                            } else if (endtext.equalsIgnoreCase("unit")) {
                                parameter_unit = text.trim();
                            } else if (endtext.equalsIgnoreCase("type")) {
                                parameter_type = text.trim();
                            } else if (endtext.equalsIgnoreCase("supports_graphics")) {
                                parameter_support_graphics = text.trim();
                            } else if (endtext.equalsIgnoreCase("read_command")) {
                                // The record is stored when read_command closes, so read_command
                                // must be the last child; for children id, name, unit, type,
                                // supports_graphics, read_command, one object is stored with all
                                // six values.
                                parameter_read_command = text.trim();

                                // A set whose trimmed name is exactly "ECU Details" feeds
                                // ecu_details_list; any other set name feeds para_list.
                                if (parameter_set_name.trim().equals("ECU Details")) {

                                    MyApplication.ecu_details_list.add(new Ecu_Details_Object(parameter_set_name, parameter_set_command, parameter_id, parameter_name, parameter_unit, parameter_type, parameter_support_graphics, parameter_read_command));

                                } else {

                                    MyApplication.para_list.add(new Parameter_Set_Object(parameter_set_name, parameter_set_command, parameter_id, parameter_name, parameter_unit, parameter_type, parameter_support_graphics, parameter_read_command));

                                }

                                // Reset so a field missing from the next parameter stays "" rather
                                // than repeating the previous parameter's value.
                                parameter_id = "";
                                parameter_name = "";
                                parameter_unit = "";
                                parameter_type = "";
                                parameter_support_graphics = "";
                            }
                        }
                        if (int_xml_root_type == 2) {
                            if (endtext.equalsIgnoreCase("tc")) {
                                // The description is the tc element's own text: <tc
                                // code="A">Text</tc> stores "A" in tc_data_code and "Text" at the
                                // same index in tc_data_desc.
                                str_tc_desc = text.trim();
                                try {
                                    MyApplication.tc_data_code.add(str_tc_code);
                                    MyApplication.tc_data_desc.add(str_tc_desc);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (int_xml_root_type == 3) {
                            if (endtext.equalsIgnoreCase("cause")) {
                                str_tc_cause = text.trim();

                                // Each child stores a separate object keyed by the current code,
                                // so a code with two cause elements yields two TCObject entries.
                                MyApplication.tclist.add(new TCObject(str_tc_code, str_tc_cause));
                            } else if (endtext.equalsIgnoreCase("remedy")) {
                                str_tc_remedy = text.trim();
                                MyApplication.trlist.add(new TRObject(str_tc_code, str_tc_remedy));
                            } else if (endtext.equalsIgnoreCase("effect")) {
                                str_tc_effect = text.trim();
                                MyApplication.telist.add(new TEObject(str_tc_code, str_tc_effect));
                            } else if (endtext.equalsIgnoreCase("check")) {
                                str_tc_check = text.trim();
                                MyApplication.dtcchecklist.add(new DtcCheckObject(str_tc_code, str_tc_check));
                            } else if (endtext.equalsIgnoreCase("step")) {
                                str_tc_step = text.trim();
                                MyApplication.dtcsteplist.add(new DtcStepObject(str_tc_code, str_tc_step));
                            }
                        }
                        // Adjustment fields collect until write_command closes, which stores the
                        // record, so write_command must be the last child.
                        if (int_xml_root_type == 4) {
                            if (endtext.equalsIgnoreCase("id")) {
                                adj_id = text.trim();
                            } else if (endtext.equalsIgnoreCase("name")) {
                                adj_name = text.trim();
                            } else if (endtext.equalsIgnoreCase("unit")) {
                                adj_unit = text.trim();
                            } else if (endtext.equalsIgnoreCase("type")) {
                                adj_type = text.trim();
                            } else if (endtext.equalsIgnoreCase("min_value")) {
                                adj_min = text.trim();
                            } else if (endtext.equalsIgnoreCase("max_value")) {
                                adj_max = text.trim();
                            } else if (endtext.equalsIgnoreCase("increment")) {
                                adj_inc = text.trim();
                            }
                            else if (endtext.equalsIgnoreCase("read_command")) {
                                adj_read = text.trim();
                            } else if (endtext.equalsIgnoreCase("write_command")) {
                                adj_write = text.trim();
                                // Argument order: id, name, unit, type, min, max, increment, read
                                // command, write command; the fields are then cleared for the next
                                // adjustment.
                                MyApplication.adjlist.add(new Adj_Object(adj_id, adj_name, adj_unit, adj_type, adj_min, adj_max, adj_inc, adj_read, adj_write));
                                adj_id = "";
                                adj_name = "";
                                adj_unit = "";
                                adj_type = "";
                                adj_min = "";
                                adj_max = "";
                                adj_inc = "";
                                adj_read = "";
                                adj_write = "";
                            }
                        }
                        if (int_xml_root_type == 5) {
                            if (endtext.equalsIgnoreCase("description")) {
                                // Each description is stored as a plain string; the actuator type
                                // comes from the actuators start tag instead.
                                MyApplication.act_list.add(text.trim());
                            }
                        }
                        if (int_xml_root_type == 6) {
                            if (endtext.equalsIgnoreCase("id")) {
                                parameter_id = text.trim();
                            } else if (endtext.equalsIgnoreCase("name")) {
                                parameter_name = text.trim();
                            } else if (endtext.equalsIgnoreCase("unit")) {
                                parameter_unit = text.trim();
                            } else if (endtext.equalsIgnoreCase("type")) {
                                parameter_type = text.trim();
                            } else if (endtext.equalsIgnoreCase("supports_graphics")) {
                                parameter_support_graphics = text.trim();
                            } else if (endtext.equalsIgnoreCase("read_command")) {
                                parameter_read_command = text.trim();

                                // Each sub-set parameter is tagged with str_sub_name from the
                                // latest sub_set start tag and is stored when read_command closes.
                                MyApplication.sub_parm_list.add(new Sub_Set_Object(MyApplication.str_sub_name, parameter_id, parameter_name, parameter_unit, parameter_type, parameter_support_graphics, parameter_read_command));

                                parameter_id = "";
                                parameter_name = "";
                                parameter_unit = "";
                                parameter_type = "";
                                parameter_support_graphics = "";
                                parameter_read_command = "";
                            }
                        }
                        if (int_xml_root_type == 7) {
                            if (endtext.equalsIgnoreCase("id")) {
                                freeze_id = text.trim();
                            } else if (endtext.equalsIgnoreCase("name")) {
                                freeze_name = text.trim();
                            } else if (endtext.equalsIgnoreCase("unit")) {
                                freeze_unit = text.trim();
                            } else if (endtext.equalsIgnoreCase("type")) {
                                freeze_type = text.trim();
                                // For freeze frame entries, type is the closing child that stores
                                // the record.
                                MyApplication.freezelist.add(new Freeze_Object(freeze_id, freeze_name, freeze_unit, freeze_type));
                                freeze_id = "";
                                freeze_name = "";
                                freeze_unit = "";
                                freeze_type = "";
                            }
                        }
                        if (int_xml_root_type == 8) {
                            if (endtext.equalsIgnoreCase("id")) {
                                bitext_id = text.trim();
                            } else if (endtext.equalsIgnoreCase("name")) {
                                bitext_name = text.trim();
                                // For bitext entries, name closes the record, which is tagged with
                                // the name attribute of the bitext_set start tag.
                                MyApplication.bitextlist.add(new Bitext_Object(bitext_set, bitext_id, bitext_name));
                                bitext_id = "";
                                bitext_name = "";
                            }
                        }
                        if (int_xml_root_type == 9) {
                            if (endtext.equalsIgnoreCase("id")) {
                                tsg_id = text.trim();
                            } else if (endtext.equalsIgnoreCase("complaint")) {
                                tsg_name = text.trim();
                            } else if (endtext.equalsIgnoreCase("platform")) {
                                tsg_platform = text.trim();
                            } else if (endtext.equalsIgnoreCase("type")) {
                                tsg_type = text.trim();
                            } else if (endtext.equalsIgnoreCase("model")) {
                                tsg_model = text.trim();
                            } else if (endtext.equalsIgnoreCase("chasis")) {
                                tsg_chasis = text.trim();
                            } else if (endtext.equalsIgnoreCase("check")) {
                                tsg_check = text.trim();
                            } else if (endtext.equalsIgnoreCase("remedy")) {
                                tsg_remedy = text.trim();

                                tsg_id = "";
                                tsg_name = "";
                                tsg_platform = "";
                                tsg_type = "";
                                tsg_model = "";
                                tsg_chasis = "";
                                tsg_check = "";
                                tsg_remedy = "";
                            }
                        }
                        break;
                    default:
                        break;

                }

                // The flag is checked after each event, so the event just handled is fully applied
                // before the loop stops.
                if (flag_while_exit == 1)
                    break;
                event = myparser.next();
            }

            try {
                // Line format is prefix, "-", vehicle label, "@", device location, CRLF; with
                // flag_ecu 3, vehicle "V" and location "L", the bytes of "$ECU3-V@L\r\n" are sent.
                if (MyApplication.flag_ecu == 3) {
                    byte[] byte_cmd = ("$ECU3-" + MyApplication.str_ecu_vehicle + "@" + MyApplication.str_device_location + "\r\n").getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                } else if (MyApplication.flag_ecu == 7) {
                    byte[] byte_cmd = ("$ECU7-" + MyApplication.str_ecu_vehicle + "@" + MyApplication.str_device_location + "\r\n").getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                } else {
                    // Default branch: with command "C", vehicle "ABS Hydraulic CV" and location
                    // "L", it sends "C-ABS Hydraulic CV@L\r\n" in the platform default charset.
                    byte[] byte_cmd = (str_ecu_command + "-" + MyApplication.str_ecu_vehicle + "@" + MyApplication.str_device_location + "\r\n").getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                }

                try {
                    // After a successful send, the Vehicle Parameters dialog is closed if one
                    // exists; a failed dismiss is only printed.
                    alert.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                // Any exception while sending closes the dialog and progress dialog and tells the
                // user to connect to the module; the parsed lists stay filled.
                e.printStackTrace();
                try {
                    alert.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                try {
                    MyApplication.pd.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                Toast.makeText(context, "Please Connect to Module", Toast.LENGTH_SHORT).show();
            }
        } catch (XmlPullParserException e) {
            // On a parse or read error, the lists keep the records added before the error, and no
            // command is sent because the send block is inside this try.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true only if readMyCiphered returns without an exception; that call includes the
     * whole parse and send, since load_ecu runs inside it, and any exception gives false.
     */
    private boolean decryptMyXML(InputStream aFile){

        boolean bFlag = false;
        try{

            // SHA-1 of the UTF-8 bytes yields 20 bytes; the first 16 are copied into newKey to
            // form a 128-bit AES key, and the last 4 are dropped.
            byte[] key = ("ENCRYPTION_KEY_PLACEHOLDER").getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            byte[] newKey = new byte[16];
            System.arraycopy(key, 0, newKey, 0, 16);
            SecretKeySpec secKey = new SecretKeySpec(newKey,"AES");

            // CBC with PKCS5 padding, so the padding on the final 16-byte block is removed during
            // decryption.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            readMyCiphered(cipher, secKey, aFile);
            bFlag = true;
        }catch(Exception e){}
        return bFlag;

    }
    /**
     * Sets the cipher to decrypt with the given key and IV, wraps the input in a
     * CipherInputStream, publishes it through the static inputstream, runs load_ecu on it, then
     * closes it.
     */
    private static void readMyCiphered(Cipher cipher, SecretKeySpec key, InputStream aFileIn) throws InvalidKeyException, IOException, InvalidAlgorithmParameterException{

        // IV placeholder for the encrypted resources
        IvParameterSpec CBC_SALT = new IvParameterSpec(new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 });
        // The IV must match the one used to encrypt the resource; in CBC, a different IV corrupts
        // the first 16-byte block of output.
        cipher.init(Cipher.DECRYPT_MODE, key, CBC_SALT);
        CipherInputStream cin = new CipherInputStream(aFileIn, cipher);
        // load_ecu reads the static field, not a parameter, so the field must be set before the
        // call.
        inputstream = cin;
        load_ecu();
        // Closed only after load_ecu returns because the parser reads and decrypts lazily; closing
        // the CipherInputStream also closes the underlying raw resource stream.
        cin.close();


    }
    /**
     * Implemented by the host context; onMethodCallback is invoked when the Clear Faults card is
     * tapped.
     */
    public interface AdapterCallback {
        void onMethodCallback();
    }
}
