/*
 * Drives SignUpActivity, reached from the device_auth setting or from the W105 drawer item,
 * through its form checks, its location handling and the module's replies. register fills the five
 * fields in order (company, phone, email, location, key) and clicks every Button in the form.
 * location turns both GPS and network providers on or off and sets a GPS fix at 18.52, 73.85,
 * which shows up as "@18.52 73.85" at the end of the key command. reply sends a line as a
 * "NewServiceNotification" broadcast with a "Data" extra. Fine-location permission is granted
 * before every test.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings "device_auth" opens SignUpActivity, which checks the form and sends the key. */
public class LicenceRegistrationTest extends AppHarness {
    /**
     * Set in the Before method; location uses it for the location manager and reply uses it for
     * broadcasts.
     */
    private Application app;

    @Before
    public void locationAllowed() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void completeFormSendsKeyAndModuleRefusesIt() throws Exception {
        location(true);
        HomeActivity home = launch();
        tapSetting(home, "device_auth");
        SignUpActivity signUp = (SignUpActivity) awaitStarted();
        ByteArrayOutputStream sent = copyOfWrites();
        // Expected line: the key, then the four other fields in form order, then "@", then
        // latitude and longitude separated by a space, then CRLF.
        register(signUp, "Acme Motors", "9876543210", "fleet.ops@acme-motors.co.in", "Pune", "K123");
        // "Processing..." must already be showing before the key command is checked.
        assertTrue(dialogTexts(), dialogTexts().contains("Processing..."));
        assertTrue(awaitCommand("USERKEY:"));
        assertEquals("USERKEY:K123,Acme Motors,9876543210,fleet.ops@acme-motors.co.in,Pune@18.52 73.85\r\n",
                sent.toString("UTF-8"));
        // The result of waitFor is not asserted here; the assertEquals that follows fails if the
        // dialog never appears.
        Host.waitFor(() -> "License key is Invalid".equals(dialogMessage()), 3000);
        assertEquals("License key is Invalid", dialogMessage());
        pressOk();
        assertTrue(signUp.isFinishing());
    }

    @Test
    public void eachWrongFieldHasItsMessageAndLocationOffAsksToTurnItOn() throws Exception {
        location(false);
        HomeActivity home = launch();
        letSnackbarGo();
        tapSetting(home, "device_auth");
        SignUpActivity signUp = (SignUpActivity) awaitStarted();
        int before = module.commands().size();
        // Each row holds company, phone, email, location and key, then the expected message. The
        // fourth row's twelve-digit phone passes while the blank location fails, whereas the
        // nine-digit phone above is refused. These messages appear with location off, so the
        // fields are checked before location.
        String[][] forms = {
                {"", "9876543210", "a@b.co", "Pune", "K1", "Invalid Company Name"},
                {"Acme", "987654321", "a@b.co", "Pune", "K1", "Invalid Phone No"},
                {"Acme", "9876543210", "a@b", "Pune", "K1", "Invalid Email ID"},
                {"Acme", "987654321012", "a@b.co", " ", "K1", "Invalid Location"},
                {"Acme", "9876543210", "a@b.co", "Pune", "", "Invalid Authentication key"},
        };
        for (String[] form : forms) {
            register(signUp, form[0], form[1], form[2], form[3], form[4]);
            Host.advance(1000);
            assertTrue(form[5], screen(signUp).contains(form[5]));
            letSnackbarGo();
        }
        // Accepts a dotted local part with a plus sign and a hyphenated multi-level domain; the
        // loop below rejects a space, an empty local part, a domain starting with a dot or a
        // hyphen, a double dot and a trailing dot.
        assertTrue(SignUpActivity.EMAIL_ADDRESS_PATTERN.matcher("first.last+tag@mail-host.co.in").matches());
        for (String bad : new String[] {"fleet acme@b.co", "@b.co", "a@.co", "a@b..co", "a@-b.co", "a@b.co."}) {
            assertFalse(bad, SignUpActivity.EMAIL_ADDRESS_PATTERN.matcher(bad).matches());
        }

        // Opening the form already asked once; Register asks again.
        Dialog asked = ShadowDialog.getLatestDialog();
        register(signUp, "Acme", "9876543210", "a@b.co", "Pune", "K1");
        assertNotSame(asked, ShadowDialog.getLatestDialog());
        assertTrue(String.valueOf(dialogMessage()), String.valueOf(dialogMessage()).contains("Turn it on"));
        Host.settle(200);
        // No attempt sent a command, including the valid form that was stopped for location.
        assertEquals(before, module.commands().size());
    }

    @Test
    public void serialOkAndAlreadyAuthorizedShowTheirDialogs() throws Exception {
        location(true);
        HomeActivity home = launch();
        tapSetting(home, "device_auth");
        SignUpActivity signUp = (SignUpActivity) awaitStarted();
        // The module refuses every key: these replies come from the test alone.
        reply("SERIAL_PRE");
        assertEquals("Device already authorized", dialogMessage());
        // SERIALOK arrives while the SERIAL_PRE dialog is still open; only the latest dialog's OK
        // is pressed, and it finishes the activity.
        reply("SERIALOK");
        assertEquals("License update Successful", dialogMessage());
        pressOk();
        assertTrue(signUp.isFinishing());
    }

    @Test
    public void expiredToolOpensRegistration() throws Exception {
        location(true);
        HomeActivity home = launch();
        letSnackbarGo();
        // Tapping the W105 ECU opens SignUpActivity instead of the menu, and by then a command
        // ending in the location fix has already been sent.
        drawer(home, R.id.nav_trw_w105);
        SignUpActivity signUp = (SignUpActivity) awaitStarted();
        assertTrue(module.commands().stream().anyMatch(c -> c.endsWith("@18.52 73.85")));
        Host.advance(1000);
        assertTrue(screen(signUp), screen(signUp).contains("Tool Expired please provide Authentication Key"));
    }

    /** With location on but no fix yet, the form waits for one and the key goes out with it. */
    @Test
    public void registrationWaitsForTheFirstLocationFix() throws Exception {
        // GPS is enabled but no fix is set when the form opens; location(true) supplies one later,
        // and the key command still carries it.
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HomeActivity home = launch();
        tapSetting(home, "device_auth");
        SignUpActivity signUp = (SignUpActivity) awaitStarted();

        location(true);
        Host.advance(1000);
        register(signUp, "Acme Motors", "9876543210", "fleet.ops@acme-motors.co.in", "Pune", "K123");

        assertTrue(awaitCommand("USERKEY:"));
        assertTrue(module.commands().stream().anyMatch(c -> c.startsWith("USERKEY:") && c.endsWith("@18.52 73.85")));
        Host.waitFor(() -> "License key is Invalid".equals(dialogMessage()), 3000);
        pressOk();
    }

    private void location(boolean on) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        // The fix is registered for GPS_PROVIDER only, so the network provider, though enabled,
        // has no last known location.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(18.52);
        fix.setLongitude(73.85);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private void reply(String line) {
        // Uses the application context; the 100 ms settle runs before the caller reads the dialog.
        app.sendBroadcast(new Intent("NewServiceNotification").putExtra("Data", line));
        Host.settle(100);
    }

    /**
     * fields must hold at least five values, in the order of ids; only direct Button children of
     * rl_sign_up are clicked, so nested buttons are not reached.
     */
    private static void register(SignUpActivity signUp, String... fields) {
        int[] ids = {R.id.editText_cn, R.id.editText_p, R.id.editText_e, R.id.editText_l, R.id.editText_sl};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) signUp.findViewById(ids[i])).setText(fields[i]);
        }
        ViewGroup form = signUp.findViewById(R.id.rl_sign_up);
        for (int i = 0; i < form.getChildCount(); i++) {
            View child = form.getChildAt(i);
            if (child instanceof Button) {
                child.performClick();
            }
        }
    }

    /**
     * Uses the framework android.app.AlertDialog, unlike the support-library cast in ExitTest.
     */
    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(50);
    }
}
