/*
 * Hosts a navigation drawer whose ECU entries, when the shared Bluetooth socket is connected, open
 * an encrypted raw resource, decrypt it with AES and parse the XML into MyApplication's static
 * lists, then send a command line over MyApplication.outputStream. decryptMyXML builds the key and
 * cipher, readMyCiphered wraps the stream and stores it in the static inputstream, and load_ecu
 * reads that field, so the three must run in that order on one thread. Parse state lives in static
 * string fields shared across calls. Other entries and onResume flags swap in a SettingsFragment,
 * open the drawer or confirm exit.
 */
package in.brarovia.trw;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Most fields are static, which lets the static load_ecu and readMyCiphered reach the context,
 * parser, dialogs and record buffers without an activity instance.
 */
public class HomeActivity extends AppCompatActivity {
    /**
     * Public static handle to the same drawer view as drawerLayout, assigned in onCreate, so it
     * points at the view of the most recently created instance.
     */
    public static DrawerLayout mDrawerLayout;

    boolean isNetworkEnabled = false;

    /**
     * Last fragment built; it stays set after onCreate, so the code after the menu switch
     * re-commits whatever it holds whenever a non-ECU item creates no new fragment.
     */
    Fragment fragment = null;
    DrawerLayout drawerLayout;
    Snackbar snackbar;

    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationView mNavigationView;
    MyApplication app;

    /**
     * Set to the activity at the start of onCreate; load_ecu and the ECU menu branches use it for
     * resources and toasts, so it must be assigned before any ECU item is chosen.
     */
    static Context context;
    /**
     * Static, so the two-press window is shared across instances; the first back press sets it and
     * a delayed runnable clears it 2000 ms later.
     */
    static boolean doubleBackToExitPressedOnce = false;

    /**
     * Label of the last drawer choice; the code after the switch compares it to decide whether to
     * swap fragments and close the drawer.
     */
    static String menu_name = "";

    static Intent intent;
    static SharedPreferences sp;
    static SharedPreferences.Editor editor;
    final String tag="HomeActivity.this";

    static XmlPullParser myparser;
    /**
     * Holds the most recent TEXT event; END_TAG handling reads it, so each leaf value is the text
     * seen just before its closing tag, and whitespace between elements can replace it.
     */
    static String text = "";
    /**
     * Name and command attributes of the current parameter_set, copied into every parameter record
     * until the next parameter_set tag replaces them.
     */
    static String parameter_set_name = "",parameter_set_command="";
    /**
     * Per-record buffers shared by parameter_set and sub_set entries, filled by leaf end tags and
     * emitted when read_command closes.
     */
    static String parameter_id = "",parameter_name = "",parameter_unit = "",parameter_type = "",parameter_support_graphics = "",parameter_read_command = "";

    /**
     * Trouble code buffers; str_tc_code comes from the code attribute of the latest tc start tag
     * and keys every description, cause, remedy, effect, check and step record that follows.
     */
    static String str_tc_code = "",str_tc_desc = "",str_tc_cause = "",str_tc_remedy = "",str_tc_effect = "",str_tc_check = "",str_tc_step = "";
    static String starttext ="";
    /**
     * str_ecu_command is the command attribute of the ecu element and becomes the prefix of the
     * line sent after parsing, unless flag_ecu is 3 or 7.
     */
    static String endtext ="",str_ecu_command="";

    /**
     * Adjustment buffers, emitted as one Adj_Object when write_command closes and then cleared.
     */
    static String adj_id = "",adj_name = "",adj_unit = "",adj_type = "",adj_min = "",adj_max = "",adj_inc,adj_read = "",adj_write = "";

    /**
     * Freeze frame buffers, emitted when the type element closes.
     */
    static String freeze_id = "",freeze_name = "",freeze_unit = "",freeze_type = "";

    /**
     * bitext_set is the name attribute of the current bitext_set element and tags each id and name
     * pair inside it.
     */
    static String bitext_set = "",bitext_id = "",bitext_name = "";

    /**
     * Troubleshooting buffers filled from the trouble_shooting section and cleared when remedy
     * closes.
     */
    static String tsg_id = "",tsg_name = "",tsg_platform = "",tsg_type = "",tsg_model = "",tsg_chasis = "",tsg_check = "",tsg_remedy = "";

    /**
     * Checked after every parser event; a value of 1 stops the parse loop early, and nothing in
     * this class sets it.
     */
    static int flag_while_exit = 0;
    /**
     * Section selector for END_TAG handling: 1 parameter_set, 2 trouble_codes, 3 cause_and_remedy,
     * 4 adjustments, 5 actuators, 6 sub_set, 7 freeze_frame, 8 bitext_set, 9 trouble_shooting. It
     * keeps its value until another section start tag, including across load_ecu calls.
     */
    static int int_xml_root_type = 0;
    static XmlPullParserFactory xmlFactoryObject = null;
    /**
     * First holds the raw resource stream, then readMyCiphered replaces it with the decrypting
     * stream; load_ecu parses whatever this field holds when it runs.
     */
    static InputStream inputstream = null;

    static AlertDialog.Builder alertDialog = null;
    /**
     * Dismissed by load_ecu after the command is sent or when sending fails; dismissal errors are
     * caught and printed.
     */
    static AlertDialog alert = null;


    /**
     * Builds the toolbar, drawer toggle and navigation handler, loads default preferences and
     * shows a SettingsFragment as the first screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Stored first so static methods and the menu handler registered below can use the
        // activity.
        context = this;

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        drawerLayout = (DrawerLayout) findViewById ( R.id.drawer_layout );

        // Makes the toolbar the action bar that getSupportActionBar configures on the following
        // lines.
        setSupportActionBar ( myToolbar );

        mNavigationView = (NavigationView) findViewById ( R.id.navigation_view );
        mDrawerLayout = (DrawerLayout) findViewById ( R.id.drawer_layout );

        getSupportActionBar ().setDisplayShowTitleEnabled(false);

        // The null toolbar argument ties the toggle to the activity's action bar; opening and
        // closing both rebuild the options menu so onPrepareOptionsMenu can hide the settings
        // action while the drawer is open.
        mDrawerToggle = new ActionBarDrawerToggle ( this, mDrawerLayout, null, R.string.app_name, R.string.app_name ) {
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu ();
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu ();
            }
        };

        // Registers the toggle so drawer slide and open/close events reach it and its indicator
        // stays in step.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mNavigationView.setNavigationItemSelectedListener ( new NavigationView.OnNavigationItemSelectedListener () {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Marks the chosen item as checked in the navigation view before any branch runs.
                menuItem.setChecked ( true );
                // Any exception inside, including one from the socket connection check, lands in
                // the catch below, which shows the same connect prompt.
                try
                {
                    switch (menuItem.getItemId ())
                    {
                        case R.id.nav_trw_w105:
                            menu_name = "ABS Hydraulic W105";
                            // ECU data is loaded only with a connected socket, since load_ecu ends
                            // by writing a command to MyApplication.outputStream.
                            if(MyApplication.bluetoothSocket.isConnected())
                            {
                                myToolbar. setTitle ( "TRW" );
                                // An #AARRGGBB value with zero alpha, so the title text is
                                // invisible and only the subtitle shows.
                                myToolbar.setTitleTextColor ( Color.parseColor("#00FFFFFF") );
                                myToolbar.setSubtitleTextColor ( Color.parseColor("#353334") );
                                myToolbar.setSubtitle ( "Settings" );

                                // These globals are set before decryptMyXML because load_ecu reads
                                // flag_ecu and str_ecu_vehicle when it builds the command;
                                // flag_ecu 9 is neither 3 nor 7, so the prefix comes from the XML
                                // ecu tag.
                                MyApplication.str_ecu = "ABS_W105";
                                MyApplication.str_ecu_vehicle = "ABS Hydraulic W105";
                                inputstream = context.getResources ().openRawResource ( R.raw.mat9 );
                                MyApplication.flag_obd = 0;
                                MyApplication.flag_ecu = 9;
                                // Decrypts, parses and sends synchronously before the handler
                                // continues.
                                decryptMyXML (inputstream);
                            }
                            else
                            {
                                Toast.makeText(HomeActivity.this, "Please Connect to module", Toast.LENGTH_SHORT).show();

                            }
                            break;
                        case R.id.nav_trw_cv:
                            menu_name = "ABS Hydraulic CV";
                            if(MyApplication.bluetoothSocket.isConnected())
                            {
                                myToolbar. setTitle ( "TRW" );
                                myToolbar.setTitleTextColor ( Color.parseColor("#00FFFFFF") );
                                myToolbar.setSubtitleTextColor ( Color.parseColor("#353334") );
                                myToolbar.setSubtitle ( "Settings" );

                                // Same sequence as the W105 branch with the other resource and
                                // flag_ecu 8, which also takes the command prefix from the XML ecu
                                // tag.
                                MyApplication.str_ecu = "ABS_CV";
                                MyApplication.str_ecu_vehicle = "ABS Hydraulic CV";
                                inputstream = context.getResources ().openRawResource ( R.raw.mat8 );
                                MyApplication.flag_obd = 0;
                                MyApplication.flag_ecu = 8;
                                decryptMyXML (inputstream);
                            }
                            else
                            {
                                Toast.makeText(HomeActivity.this, "Please Connect to module", Toast.LENGTH_SHORT).show();

                            }
                            break;
                        case R.id.nav_settings:
                            menu_name = "settings";
                            // Only creates the fragment; it is committed after the switch,
                            // together with the drawer handling.
                            fragment = new SettingsFragment();
                            myToolbar. setTitle ( "IVDS" );
                            myToolbar.setTitleTextColor ( Color.parseColor("#00FFFFFF") );
                            myToolbar.setSubtitleTextColor ( Color.parseColor("#353334") );
                            myToolbar.setSubtitle ( "Settings" );
                            break;
                        case R.id.nav_exit:
                            menu_name = "exit";
                            // Exit goes through a confirmation dialog; nothing closes until the
                            // user picks Yes.
                            android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(HomeActivity.this);
                            builder1.setMessage("Do you want exit the Application?");
                            builder1.setCancelable(true);

                            builder1.setPositiveButton(
                                    "Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            try
                                            {
                                                // Closing the socket has its own try so a failure
                                                // there still lets finish and the Bluetooth shutdown
                                                // run.
                                                MyApplication.bluetoothSocket.close ();
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                            // finish only marks the activity to end; the dialog is
                                            // cancelled and the adapter disabled in the same
                                            // callback afterwards.
                                            HomeActivity.this.finish();
                                            dialog.cancel();
                                            try
                                            {
                                                // Turns the Bluetooth radio off if it is on, the
                                                // same sequence as the back-press dialog.
                                                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter ();
                                                if(mBluetoothAdapter.isEnabled())
                                                {
                                                    mBluetoothAdapter.disable();
                                                }
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                            builder1.setNegativeButton(
                                    "No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            android.support.v7.app.AlertDialog alert11 = builder1.create();
                            alert11.show();
                            break;
                        default:
                            break;
                    }

                    // ECU items stop here: no fragment swap and the drawer stays open, with the
                    // loaded data left in MyApplication's lists.
                    if(menu_name.equals("ABS Hydraulic W105") || menu_name.equals("ABS Hydraulic CV"))
                    {
                    }
                    else
                    {
                        // fragment keeps its last value, so the exit item or any unmatched id
                        // re-commits the SettingsFragment already shown.
                        if(fragment!=null)
                        {
                            FragmentManager fragmentManager = getFragmentManager();
                            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
                        }

                        // The settings branch always closes the drawer, with or without a
                        // connection.
                        if(menu_name.equals("settings") || menu_name.equals("about"))
                        {

                            mDrawerLayout.closeDrawers();
                        }

                        // For other items the drawer closes only while the socket is connected, so
                        // an exit choice without a connection leaves it open behind the dialog.
                        if(MyApplication.bluetoothSocket.isConnected())
                        {

                            mDrawerLayout.closeDrawers();
                        }
                    }
                }
                catch (Exception e)
                {

                    e.printStackTrace();
                    // The same prompt as the disconnected ECU branch, shown for any failure in the
                    // handler.
                    Toast.makeText(HomeActivity.this, "Please Connect to module", Toast.LENGTH_SHORT).show();
                }
                // Returning true keeps the item displayed as selected.
                return true;
            }
        } );

        //Initialize SharedPreferences
        sp = PreferenceManager.getDefaultSharedPreferences (this);

        // Initial content, committed before onCreate returns so the frame is not empty on first
        // display.
        fragment = new SettingsFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

        try
        {
            // Title hidden by the zero-alpha color, leaving the Settings subtitle visible.
            myToolbar.setTitle ( "ECU SCAN" );
            myToolbar.setTitleTextColor ( Color.parseColor("#00FFFFFF") );
            myToolbar.setSubtitleTextColor ( Color.parseColor("#353334") );
            myToolbar.setSubtitle ( "Settings" );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows a short toast and rebuilds the options menu, which reruns onPrepareOptionsMenu.
     */
    public void imgm(View v)
    {
        Toast.makeText(this, "Diangle", Toast.LENGTH_SHORT).show();
        invalidateOptionsMenu();
    }

    public void imgs(View v)
    {
    }


    /**
     * Runs after each invalidateOptionsMenu; hides the settings action while the navigation view
     * is open, since that action only opens the drawer.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean drawerOpen = mDrawerLayout.isDrawerOpen ( mNavigationView );
        menu.findItem ( R.id.action_settings ).setVisible ( !drawerOpen );
        return super.onPrepareOptionsMenu ( menu );
    }

    /**
     * Syncs the toggle indicator with the drawer state after any restored state has been applied.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate ( savedInstanceState );
        mDrawerToggle.syncState ();
    }

    /**
     * Forwards the change so the toggle can refresh its indicator for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged ( newConfig );
        mDrawerToggle.onConfigurationChanged ( newConfig );
    }

    /**
     * First press opens the drawer, shows a hint and starts a 2000 ms window; a second press
     * inside it shows the exit dialog. For example, presses at 0 ms and 1500 ms reach the dialog,
     * while a second press at 2500 ms starts a new window instead.
     */
    public void onBackPressed()
    {
        try
        {
            if (doubleBackToExitPressedOnce)
            {
                android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(HomeActivity.this);
                builder1.setMessage("Do you want exit the Application?");
                builder1.setCancelable(true);

                builder1.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try
                                {
                                    // Closed in its own try so finish and the adapter shutdown
                                    // still run if closing fails.
                                    MyApplication.bluetoothSocket.close ();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                // The activity is already finishing when the radio is switched off
                                // below.
                                HomeActivity.this.finish();
                                dialog.cancel();
                                try
                                {
                                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter ();
                                    if(mBluetoothAdapter.isEnabled())
                                    {
                                        mBluetoothAdapter.disable();
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });

                builder1.setNegativeButton(
                        "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                android.support.v7.app.AlertDialog alert11 = builder1.create();
                alert11.show();
            }
            else
            {
                doubleBackToExitPressedOnce = true;
                mDrawerLayout.openDrawer(Gravity.LEFT);
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

                // The Handler binds to this thread's looper; the runnable clears the static flag
                // after 2000 ms even if the activity has gone.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce=false;
                    }
                }, 2000);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stops BluetoothService when the activity is destroyed; any failure is only printed.
     */
    protected void onDestroy()
    {
        super.onDestroy();

        try
        {
            stopService( new Intent(this, BluetoothService.class) );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the menu, then tints the icon of item 0, which must exist and carry an icon or
        // the calls below fail.
        getMenuInflater().inflate(R.menu.menu, menu);

        Drawable yourdrawable = menu.getItem(0).getIcon();

        // mutate gives this drawable its own state so the color filter does not spread to other
        // users of the same resource.
        yourdrawable.mutate();
        // SRC_IN keeps the icon's shape and fills it with the configured color.
        yourdrawable.setColorFilter(getResources().getColor(R.color.img_color), PorterDuff.Mode.SRC_IN);

        return true;

    }
    /**
     * Only the settings action is handled here, by opening the drawer; any other id falls through
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_settings:
                mDrawerLayout.openDrawer(Gravity.LEFT);
                handled = true;
                break;
        }

        if(!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Consumes one-shot flags that other screens leave in MyApplication, clearing each after
     * acting on it.
     */
    protected void onResume()
    {
        super.onResume();
        // A new MyApplication is built on every resume, with this activity as its argument.
        app   = new MyApplication(this);

        // Reloads a fresh SettingsFragment when flag_scv is 1 and resets the flag so it happens
        // once.
        if(MyApplication.flag_scv == 1)
        {
            MyApplication.flag_scv = 0;
            fragment = new SettingsFragment();
            FragmentManager fragmentManager1 = getFragmentManager();
            fragmentManager1.beginTransaction().replace(R.id.content_frame, fragment).commit();
        }

        if(MyApplication.flag_exit == 1)
        {
            mDrawerLayout.openDrawer(Gravity.LEFT);
            MyApplication.flag_exit = 0;
        }

        // flag_application_launch is cleared whether or not Bluetooth was connected, so the
        // connected notice can appear at most once per set flag.
        if (MyApplication.flag_application_launch == 1)
        {
            if (MyApplication.flag_bt_state == 1)
            {
                mDrawerLayout.openDrawer(Gravity.LEFT);
                try
                {
                    snackbar.make(drawerLayout, "Bluetooth Connected", Snackbar.LENGTH_SHORT).show();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            MyApplication.flag_application_launch = 0;
        }
    }


    /**
     * On API 23 and above checks the runtime grant; when missing it starts a request with code 1
     * and returns false, so the caller learns the outcome later through the permission callback.
     * Older versions grant at install, so it returns true.
     */
    public  boolean isStoragePermissionGranted()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
            {
                return true;
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]   {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else
        {
            return true;
        }
    }


    /**
     * Derives an AES-128 key and an AES/CBC/PKCS5Padding cipher, then passes them with the stream
     * to readMyCiphered. Returns true only when no exception escapes; any failure in key setup,
     * cipher creation or readMyCiphered returns false with nothing shown or logged.
     */
    private boolean decryptMyXML(InputStream file)
    {
        try
        {
            String key = "KEY_PLACEHOLDER";
            MessageDigest sha = null;
            byte[] keyBytes = key.getBytes("UTF-8");
            sha = MessageDigest.getInstance("SHA-1");
            // SHA-1 yields 20 bytes; the copy below keeps bytes 0 to 15 and drops the last 4,
            // giving the 16-byte length AES-128 needs.
            keyBytes = sha.digest(keyBytes);
            final byte[] newKey = new byte[16];
            System.arraycopy(keyBytes, 0, newKey, 0, newKey.length);
            final SecretKeySpec secKey = new SecretKeySpec(newKey, "AES");

            /* Create the cipher */
            Cipher cipher = null;
            // With PKCS5 padding the decrypting stream strips the padding when it reaches the end
            // of the data.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            /* Decrypt the file */
            readMyCiphered(cipher, secKey, file);
            return true;
        }
        catch (Exception e)
        {
        }

        return false;
    }

    /**
     * Initializes the cipher for decryption, wraps the stream and publishes it through the static
     * inputstream, since load_ecu takes no argument. Closing the CipherInputStream after parsing
     * also closes the raw resource stream beneath it.
     */
    private static void readMyCiphered (Cipher cipher, SecretKeySpec key, InputStream fileIn) throws InvalidKeyException, IOException, InvalidAlgorithmParameterException
    {
        // The IV must equal the one used when the data was encrypted; here it is a new 16-byte
        // array.
        IvParameterSpec CBC_SALT = new IvParameterSpec(new byte[16]);
        cipher.init(Cipher.DECRYPT_MODE, key, CBC_SALT);
        CipherInputStream cin = new CipherInputStream(fileIn, cipher);
        inputstream = cin;
        // The parser reads straight from the cipher stream, so bytes are decrypted as the parser
        // pulls them.
        load_ecu();
        cin.close();
    }

    /**
     * Shows the progress dialog, clears every MyApplication list, turns XML events from
     * inputstream into typed records, then sends one command line to the module. Parser and read
     * errors are printed and end the parse; records added before the error stay in the lists.
     */
    public static void load_ecu()
    {
        try
        {
            // Show failures are caught, yet the setMessage call below runs outside the try.
            MyApplication.pd.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        MyApplication.pd.setMessage("Initializing...");

        // Cleared first so choosing another ECU replaces the previous data instead of appending to
        // it.
        MyApplication.tc_data_code.clear();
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

        int event=0;

        try
        {
            // A new parser each call; the null encoding lets the parser detect it from the
            // document.
            xmlFactoryObject = XmlPullParserFactory.newInstance ();
            myparser = xmlFactoryObject.newPullParser ();
            myparser.setInput(inputstream,null);

            // Loops until END_DOCUMENT; each pass handles one event, then advances with next at
            // the bottom.
            event = myparser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                switch (event)
                {
                    case XmlPullParser.START_TAG:
                        starttext = myparser.getName();
                        // Checked with a separate if, so an ecu tag also runs through the chain
                        // below without matching any branch.
                        if (starttext.equalsIgnoreCase("ecu"))
                        {
                            str_ecu_command = myparser.getAttributeValue (null, "command");
                        }
                        // Section start tags set int_xml_root_type, which decides how every
                        // following end tag is read.
                        if (starttext.equalsIgnoreCase("parameter_set"))
                        {
                            int_xml_root_type=1;
                            parameter_set_name = myparser.getAttributeValue (null, "name");
                            parameter_set_command = myparser.getAttributeValue (null, "command");
                        }
                        else if (starttext.equalsIgnoreCase("trouble_codes"))
                        {
                            int_xml_root_type=2;
                        }
                        else if (starttext.equalsIgnoreCase("tc"))
                        {
                            // A tc start tag only records the code. Under trouble_codes, for
                            // example, a tc element with code X and text desc adds X to
                            // tc_data_code and desc to tc_data_desc at the same index.
                            str_tc_code = myparser.getAttributeValue (null, "code");
                        }
                        else if (starttext.equalsIgnoreCase("cause_and_remedy"))
                        {
                            int_xml_root_type=3;
                        }
                        else if (starttext.equalsIgnoreCase("adjustments"))
                        {
                            int_xml_root_type=4;
                        }
                        else if (starttext.equalsIgnoreCase("actuators"))
                        {
                            int_xml_root_type=5;
                            // The type attribute lands in a single global, so each later actuators
                            // tag replaces it.
                            MyApplication.str_act_type = myparser.getAttributeValue (null, "type");
                        }
                        else if (starttext.equalsIgnoreCase("sub_set"))
                        {
                            int_xml_root_type=6;
                            MyApplication.str_sub_name = myparser.getAttributeValue (null, "name");
                        }
                        else if (starttext.equalsIgnoreCase("freeze_frame"))
                        {
                            int_xml_root_type=7;
                        }
                        else if (starttext.equalsIgnoreCase("bitext_set"))
                        {
                            int_xml_root_type=8;
                            bitext_set = myparser.getAttributeValue (null, "name");
                        }
                        else if (starttext.equalsIgnoreCase("trouble_shooting"))
                        {
                            int_xml_root_type=9;
                        }
                        break;

                    case XmlPullParser.TEXT:
                        // Stores raw text; trimming happens where each value is consumed.
                        text = myparser.getText ();
                        break;

                    case XmlPullParser.END_TAG:
                        endtext = myparser.getName();


                        // Leaf end tags fill the buffers and read_command completes a record, so a
                        // parameter lacking read_command is never emitted and its values carry
                        // into the next one.
                        if(int_xml_root_type==1)
                        {
                            if (endtext.equalsIgnoreCase("id"))
                            {
                                parameter_id = text.trim();
                            }
                            else if (endtext.equalsIgnoreCase("name"))
                            {
                                parameter_name = text.trim();
                            }
                            else if (endtext.equalsIgnoreCase("unit"))
                            {
                                parameter_unit = text.trim ();
                            }
                            else if (endtext.equalsIgnoreCase("type"))
                            {
                                parameter_type = text.trim ();
                            }
                            else if (endtext.equalsIgnoreCase("supports_graphics"))
                            {
                                parameter_support_graphics = text.trim ();
                            }
                            else if (endtext.equalsIgnoreCase("read_command"))
                            {
                                parameter_read_command = text.trim ();
                                // The set named ECU Details goes to ecu_details_list; every other
                                // set goes to para_list.
                                if(parameter_set_name.trim().equals("ECU Details"))
                                {
                                    MyApplication.ecu_details_list.add(new Ecu_Details_Object(parameter_set_name,parameter_set_command,parameter_id,parameter_name,parameter_unit,parameter_type,parameter_support_graphics,parameter_read_command));
                                }
                                else
                                {
                                    MyApplication.para_list.add(new Parameter_Set_Object(parameter_set_name,parameter_set_command,parameter_id,parameter_name,parameter_unit,parameter_type,parameter_support_graphics,parameter_read_command));
                                }

                                parameter_id = "";
                                parameter_name = "";
                                parameter_unit = "";
                                parameter_type = "";
                                parameter_support_graphics = "";
                            }
                        }

                        else if(int_xml_root_type==2)
                        {
                            // The tc end tag's text becomes the description; the two parallel
                            // lists grow together so their indices stay aligned.
                            if (endtext.equalsIgnoreCase("tc"))
                            {
                                str_tc_desc = text.trim ();
                                try
                                {
                                    MyApplication.tc_data_code.add(str_tc_code);
                                    MyApplication.tc_data_desc.add(str_tc_desc);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }

                        else if(int_xml_root_type==3)
                        {
                            // Each cause, remedy, effect, check or step element becomes its own
                            // record keyed by the latest tc code, so one code can own several of
                            // each.
                            if (endtext.equalsIgnoreCase("cause"))
                            {
                                str_tc_cause = text.trim ();
                                MyApplication.tclist.add(new TCObject(str_tc_code,str_tc_cause));
                            }
                            else if (endtext.equalsIgnoreCase("remedy"))
                            {
                                str_tc_remedy = text.trim ();
                                MyApplication.trlist.add(new TRObject(str_tc_code,str_tc_remedy));
                            }
                            else if (endtext.equalsIgnoreCase("effect"))
                            {
                                str_tc_effect = text.trim ();
                                MyApplication.telist.add(new TEObject(str_tc_code,str_tc_effect));
                            }
                            else if (endtext.equalsIgnoreCase("check"))
                            {
                                str_tc_check = text.trim ();
                                MyApplication.dtcchecklist.add(new DtcCheckObject(str_tc_code,str_tc_check));
                            }
                            else if (endtext.equalsIgnoreCase("step"))
                            {
                                str_tc_step = text.trim ();
                                MyApplication.dtcsteplist.add(new DtcStepObject(str_tc_code,str_tc_step));
                            }
                        }

                        else if(int_xml_root_type==4)
                        {
                            // Adjustment fields arrive as separate leaves; write_command closes
                            // the record, so it must come last in each entry.
                            if (endtext.equalsIgnoreCase("id"))
                            {
                                adj_id = text.trim();
                            }
                            else if (endtext.equalsIgnoreCase("name"))
                            {
                                adj_name = text.trim();
                            }
                            else if (endtext.equalsIgnoreCase("unit"))
                            {
                                adj_unit = text.trim ();
                            }
                            else if (endtext.equalsIgnoreCase("type"))
                            {
                                adj_type = text.trim ();
                            }
                            else if (endtext.equalsIgnoreCase("min_value"))
                            {
                                adj_min = text.trim ();
                            }
                            else if (endtext.equalsIgnoreCase("max_value"))
                            {
                                adj_max = text.trim ();
                            }
                            else if (endtext.equalsIgnoreCase("increment"))
                            {
                                adj_inc = text.trim ();
                            }
                            else if (endtext.equalsIgnoreCase("read_command"))
                            {
                                adj_read = text.trim ();
                            }
                            else if (endtext.equalsIgnoreCase("write_command"))
                            {
                                adj_write = text.trim ();
                                MyApplication.adjlist.add(new Adj_Object(adj_id,adj_name,adj_unit,adj_type,adj_min,adj_max,adj_inc,adj_read,adj_write));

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

                        else if(int_xml_root_type==5)
                        {
                            // Each description becomes one string entry in act_list; no other
                            // actuator fields are kept per entry.
                            if (endtext.equalsIgnoreCase("description"))
            {
                MyApplication.act_list.add(text.trim());
            }
                        }

                        else if(int_xml_root_type==6)
                        {
                            // Reuses the parameter buffers and tags each record with the current
                            // sub_set name from MyApplication.str_sub_name.
                            if (endtext.equalsIgnoreCase("id"))
                            {
                                parameter_id = text.trim();
                            }
                            else if (endtext.equalsIgnoreCase("name"))
                            {
                                parameter_name = text.trim();
                            }
                            else if (endtext.equalsIgnoreCase("unit"))
                            {
                                parameter_unit = text.trim ();
                            }
                            else if (endtext.equalsIgnoreCase("type"))
                            {
                                parameter_type = text.trim ();
                            }
                            else if (endtext.equalsIgnoreCase("supports_graphics"))
                            {
                                parameter_support_graphics = text.trim ();
                            }
                            else if (endtext.equalsIgnoreCase("read_command"))
                            {
                                parameter_read_command = text.trim ();
                                MyApplication.sub_parm_list.add(new Sub_Set_Object(MyApplication.str_sub_name,parameter_id,parameter_name,parameter_unit,parameter_type,parameter_support_graphics,parameter_read_command));

                                parameter_id = "";
                                parameter_name = "";
                                parameter_unit = "";
                                parameter_type = "";
                                parameter_support_graphics = "";
                                parameter_read_command = "";
                            }
                        }

                        else if(int_xml_root_type==7)
                        {
                            // type closes the record, so id, name and unit must precede it within
                            // each freeze frame entry.
                            if (endtext.equalsIgnoreCase("id"))
                            {
                                freeze_id = text.trim();
                            }
                            else if (endtext.equalsIgnoreCase("name"))
                            {
                                freeze_name = text.trim();
                            }
                            else if (endtext.equalsIgnoreCase("unit"))
                            {
                                freeze_unit = text.trim ();
                            }
                            else if (endtext.equalsIgnoreCase("type"))
                            {
                                freeze_type = text.trim ();
                                MyApplication.freezelist.add(new Freeze_Object(freeze_id,freeze_name,freeze_unit,freeze_type));

                                freeze_id = "";
                                freeze_name = "";
                                freeze_unit = "";
                                freeze_type = "";
                            }
                        }

                        else if(int_xml_root_type==8)
                        {


                            // name closes the pair, so id must come first; each pair carries the
                            // current bitext_set name.
                            if (endtext.equalsIgnoreCase("id"))
                            {
                                bitext_id = text.trim();
                            }
                            else if (endtext.equalsIgnoreCase("name"))
                            {
                                bitext_name = text.trim();
                                MyApplication.bitextlist.add(new Bitext_Object(bitext_set,bitext_id,bitext_name));

                                bitext_id = "";
                                bitext_name = "";
                            }

                        }

                        else if(int_xml_root_type==9)
                        {
                            // Troubleshooting fields fill in order and are all cleared when remedy
                            // closes, so the next entry starts empty.
                            if (endtext.equalsIgnoreCase("id"))
                            {
                                tsg_id = text.trim ();
                            }
                            else if (endtext.equalsIgnoreCase("complaint"))
                            {
                                tsg_name = text.trim();
                            }
                            else if (endtext.equalsIgnoreCase("platform"))
                            {
                                tsg_platform = text.trim();
                            }
                            else if (endtext.equalsIgnoreCase("type"))
                            {
                                tsg_type = text.trim ();
                            }
                            else if (endtext.equalsIgnoreCase("model"))
                            {
                                tsg_model = text.trim ();
                            }
                            else if (endtext.equalsIgnoreCase("chasis"))
                            {
                                tsg_chasis = text.trim ();
                            }
                            else if (endtext.equalsIgnoreCase("check"))
                            {
                                tsg_check = text.trim ();
                            }
                            else if (endtext.equalsIgnoreCase("remedy"))
                            {
                                tsg_remedy = text.trim ();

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

                // Leaving here skips the remaining events but still reaches the command write
                // below.
                if(flag_while_exit==1)
                {
                    break;
                }
                // Advances to the next event; read or parse failures surface as the exceptions
                // caught at the end.
                event = myparser.next();
            }

            try
            {
                // flag_ecu 3 and 7 use fixed prefixes; every other value, including 8 and 9 set by
                // this activity, uses the ecu command attribute. With command C, vehicle ABS
                // Hydraulic CV and location L, the bytes of C-ABS Hydraulic CV@L followed by CR LF
                // are sent, encoded in the platform default charset.
                if(MyApplication.flag_ecu==3)
                {
                    byte[] byte_cmd = ("$ECU3-" + MyApplication.str_ecu_vehicle+"@"+MyApplication.str_device_location+"\r\n").getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                }
                else if(MyApplication.flag_ecu==7)
                {
                    byte[] byte_cmd = ("$ECU7-" + MyApplication.str_ecu_vehicle+"@"+MyApplication.str_device_location+"\r\n").getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                }
                else
                {
                    byte[] byte_cmd = (str_ecu_command + "-" + MyApplication.str_ecu_vehicle+"@"+MyApplication.str_device_location+"\r\n").getBytes();
                    MyApplication.outputStream.write(byte_cmd);
                    MyApplication.outputStream.flush();
                }
                // Dismissed in its own try so a dismissal failure does not reach the outer catch
                // and trigger the connect prompt.
                try
                {
                    alert.dismiss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
            catch (Exception e)
            {
                // A write failure dismisses both dialogs and asks the user to connect, using the
                // stored context because this method is static.
                e.printStackTrace();
                try
                {
                    alert.dismiss();
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
                try
                {
                    MyApplication.pd.dismiss();
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
                Toast.makeText(context, "Please Connect to Module", Toast.LENGTH_SHORT).show();
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }


    }

}
