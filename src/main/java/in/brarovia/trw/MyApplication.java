/*
 * Process-wide state shared by the app's screens, kept in static fields so any class in the
 * package reads and writes it directly and values outlive each activity. It holds the Bluetooth
 * connection objects, integer mode flags, the selected ECU names, and lists that screens fill with
 * parsed results and read back. Paired lists with an _obd suffix are chosen instead when flag_obd
 * is 1. The constructor stores a context and builds a progress dialog bound to it.
 */
package in.brarovia.trw;

import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class MyApplication extends Application
{
    static String str_sub_name, str_module_location, str_act_type;
    static BluetoothAdapter bluetoothAdapter = null;
    static BluetoothSocket bluetoothSocket = null;
    static OutputStream outputStream = null;
    /**
     * The standard Bluetooth Serial Port Profile UUID, as used when opening an RFCOMM socket.
     */
    static final UUID MY_UUID = UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );
    /**
     * Mode switch read by MenuAdapter and ParameterCheckActivity. At 0 the plain lists are used,
     * at 1 the _obd lists.
     */
    static int flag_obd = 0;
    static int flag_scv = 0;
    static int flag_bt_state = 0, flag_ecu = 0;
    static int flag_application_launch = 0;
    static int flag_gps_alert = 0;
    static int alert_status_boolean = 0;
    /**
     * flag_adj is reset to 0 by MenuAdapter before the Adjustments, EOL Test and Test Actuators
     * screens open.
     */
    static int flag_exit = 0, flag_adj = 0;
    /**
     * Compared with "ABS_CV" in MenuAdapter. The empty default takes the non-ABS service bleeding
     * path.
     */
    static String str_ecu = "";
    static String str_ecu_vehicle = "";
    static String str_actuation_position = "";
    static String str_device_location = "NA";
    /**
     * Context through which MenuAdapter's popups start activities. It is assigned in the
     * constructor below.
     */
    static Context context;
    static String  str_last_cmd = "";
    static ProgressDialog pd;
    static ArrayList< Ecu_Details_Object > ecu_details_list= new ArrayList< Ecu_Details_Object >();
    static ArrayList<Parameter_Set_Object> para_list= new ArrayList< Parameter_Set_Object >();
    /**
     * Emptied by MenuAdapter before the ECU details screen opens.
     */
    static ArrayList< String > parameter_set= new ArrayList< String >();

    static ArrayList< String > list_parametersettype = new ArrayList<>();

    /**
     * Distinct parameter names, rebuilt by ParameterCheckActivity each time it is created.
     */
    static ArrayList< String > parameter_name_check_list= new ArrayList< String >();
    /**
     * Indices, as strings, of the names checked in ParameterCheckActivity. Example: rows 0 and 3
     * checked give "0" and "3".
     */
    static ArrayList< String > parameter_set_check= new ArrayList< String >();
    static ArrayList< String > tc= new ArrayList< String >();
    static ArrayList< String > tc_stat= new ArrayList< String >();
    static ArrayList< String > tc_desc= new ArrayList< String >();
    static ArrayList< String > tc_data_desc= new ArrayList< String >();
    static ArrayList< String > tc_data_code= new ArrayList< String >();
    static ArrayList< TCObject > tclist= new ArrayList< TCObject >();
    static ArrayList< TRObject > trlist= new ArrayList< TRObject >();
    static ArrayList< TEObject > telist= new ArrayList< TEObject >();
    static ArrayList< DtcCheckObject > dtcchecklist= new ArrayList< DtcCheckObject >();
    static ArrayList< DtcStepObject > dtcsteplist= new ArrayList< DtcStepObject >();

    static ArrayList< Adj_Object > adjlist= new ArrayList< Adj_Object >();
    static ArrayList< String > adj_val_list= new ArrayList< String >();
    static ArrayList< String > act_list= new ArrayList< String >();
    static ArrayList< Freeze_Object > freezelist= new ArrayList< Freeze_Object >();
    static ArrayList< String > freeze_val_list= new ArrayList< String >();
    static ArrayList< Bitext_Object > bitextlist= new ArrayList< Bitext_Object >();
    static ArrayList< Sub_Set_Object > sub_parm_list= new ArrayList< Sub_Set_Object >();
    static char[] char_imei;
    static int i_imei = 0;
    static String str_pid = "";
    static ArrayList< String > pid_list= new ArrayList< String >();
    static String[] arr_parameter_set;
    static String[] arr_obd_v;
    static String[] arr_obd_p;
    static String[] arr_pid_name;
    static String[] arr_pid;
    static String[] arr_adjustments;
    static String[] arr_adtc;
    static int flag_tool_expired = 0;
    /**
     * Set to 1 when "Clear Faults" is tapped in MenuAdapter.
     */
    static int flag_dtc_click = 0;
    /**
     * OBD counterparts of ecu_details_list, para_list, parameter_set and list_parametersettype,
     * read when flag_obd is 1.
     */
    static ArrayList< Ecu_Details_Object > ecu_details_list_obd = new ArrayList< Ecu_Details_Object >();
    static ArrayList<Parameter_Set_Object> para_list_obd = new ArrayList< Parameter_Set_Object >();
    static ArrayList< String > parameter_set_obd = new ArrayList< String >();
    static ArrayList< String > list_parametersettype_obd = new ArrayList<>();

    /**
     * Overwrites the shared context and replaces the shared progress dialog on every construction.
     */
    public MyApplication(Context contexts)
    {
        context = contexts;
        pd = new ProgressDialog( context );
    }
}
