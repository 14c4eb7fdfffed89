package in.brarovia.trw;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Runs the app as its jobs run it: from SplashActivity, with the stand-in module paired and
 * chosen, through HomeActivity's drawer and MenuActivity's tiles. The app keeps its state in
 * static fields, which outlive a test: each test starts from the state a fresh process has.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected StandInModule module;

    @Before
    public void freshProcess() {
        MyApplication.bluetoothSocket = null;
        MyApplication.outputStream = null;
        MyApplication.flag_bt_state = 0;
        MyApplication.flag_application_launch = 0;
        MyApplication.flag_tool_expired = 0;
        MyApplication.flag_dtc_click = 0;
        MyApplication.flag_gps_alert = 0;
        MyApplication.str_device_location = "NA";
        MyApplication.str_ecu = "";
        MyApplication.str_last_cmd = "";
        HomeActivity.doubleBackToExitPressedOnce = false;
        SettingsFragment.flag_pair_dialog = 0;
        Host.reset();
        module = new StandInModule();
    }

    @After
    public void stopModule() {
        module.stop();
    }

    /** Launches the app with the module paired and chosen; returns HomeActivity once it shows. */
    protected HomeActivity launch() {
        module.pair();
        module.choose(RuntimeEnvironment.getApplication());
        return launchAsIs(true);
    }

    /**
     * Launches the app with whatever is paired and chosen; connected tells whether to wait for the
     * module's greeting to be answered.
     */
    protected HomeActivity launchAsIs(boolean connected) {
        Host.provideService();
        Host.launch(SplashActivity.class);
        Host.advance(1000);
        Host.advance(1000);
        Host.waitFor(() -> module.commands().size() >= 2, connected ? 5000 : 500);
        Host.settle(100);
        Host.advance(2000);
        HomeActivity home = (HomeActivity) Host.startNext();
        assertNotNull("HomeActivity started", home);
        Host.settle(100);
        return home;
    }

    /** Picks a drawer item of HomeActivity, as a tap on it does. */
    protected void drawer(HomeActivity home, int itemId) {
        NavigationView nav = home.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
    }

    /**
     * Selects an ECU from the drawer with the module answering INITOK; returns MenuActivity. Home's
     * Snackbar goes first, so that the screens after it show theirs at once.
     */
    protected MenuActivity openMenu(HomeActivity home, int itemId) {
        letSnackbarGo();
        module.reply("$ECU", "INITOK");
        drawer(home, itemId);
        return (MenuActivity) awaitStarted();
    }

    /** Taps a tile of the menu through MenuAdapter, as a finger does. */
    protected void tapTile(MenuActivity menu, String label) {
        RecyclerView grid = menu.findViewById(R.id.recyclerview_menu);
        MenuAdapter adapter = (MenuAdapter) grid.getAdapter();
        MenuAdapter.MyViewHolder holder = adapter.onCreateViewHolder(grid, 0);
        adapter.onBindViewHolder(holder, adapter.myValues.indexOf(label));
        holder.view.performClick();
    }

    /** Waits until the app starts an activity, and starts it as Android does. */
    protected Activity awaitStarted() {
        Activity[] started = new Activity[1];
        Host.waitFor(() -> (started[0] = Host.startNext()) != null, 5000);
        return started[0];
    }

    /** Cuts the module's link while the screen is shown: it says so and HomeActivity is started. */
    protected void dropLinkGoesHome(Activity screen) throws IOException {
        module.drop();
        Host.waitFor(() -> screen(screen).contains("Bluetooth Connection Terminated"), 3000);
        assertTrue(screen(screen), screen(screen).contains("Bluetooth Connection Terminated"));
        assertTrue(awaitStarted() instanceof HomeActivity);
    }

    /** Waits until the module has received a command starting with the prefix. */
    protected boolean awaitCommand(String prefix) {
        return Host.waitFor(() -> module.commands().stream().anyMatch(c -> c.startsWith(prefix)), 5000);
    }

    /** Sends a line from the module and lets the app take it. */
    protected void moduleSays(String line) throws Exception {
        module.send(line);
        Host.settle(150);
    }

    /** The message of the dialog shown last, or null. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Every text shown in the dialog shown last (its title, message and buttons), or null. */
    protected static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return String.join("\n", Host.texts(dialog.getWindow().getDecorView()));
    }

    /** Every text shown on the activity's screen. */
    protected static String screen(Activity activity) {
        return String.join("\n", Host.texts(activity.getWindow().getDecorView()));
    }

    /** The Settings screen: the preference fragment in HomeActivity's content frame. */
    protected static PreferenceFragment settings(HomeActivity home) {
        return (PreferenceFragment) home.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Lets the Snackbar shown (such as Home's "Bluetooth Connected") go before a test asks for
     * another: a Snackbar queued behind one still showing is held only weakly by the support
     * library, so a garbage collection may drop it before it shows.
     */
    protected static void letSnackbarGo() {
        Host.advance(3500);
    }

    /** Taps a Settings entry, as a finger does. */
    protected static void tapSetting(HomeActivity home, String key) {
        PreferenceFragment settings = settings(home);
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
    }

    /** From now on, keeps a copy of the bytes the app writes to the module, line endings included. */
    protected static ByteArrayOutputStream copyOfWrites() {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        MyApplication.outputStream = new FilterOutputStream(MyApplication.outputStream) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                copy.write(b, off, len);
                out.write(b, off, len);
            }
        };
        return copy;
    }
}
