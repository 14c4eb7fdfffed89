/*
 * Opens an ECU's fault-code screen, feeds module replies through moduleSays and checks the listed
 * codes with their descriptions, the DTC log on external storage and the details screen each row
 * opens. It also covers refresh, clear, busy and a lost link. Each test first waits for the "DTC"
 * command, so replies are fed only after TcActivity has asked. Progress is read from the static
 * TcActivity.pd dialog, and sent counts matches in the module's recorded commands. Storage
 * permission is granted and the static TroubleShootActivity.str_tc_code is reset to empty before
 * every test.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Fault codes and their details, and the trouble-shooting guidelines. */
@Config(qualifiers = "w360dp-h1600dp")
public class FaultCodesTest extends AppHarness {

    /**
     * WRITE_EXTERNAL_STORAGE is needed for the DTC log that the first test finds under
     * ECUSCAN/DTCs.
     */
    @Before
    public void storageAllowedNoCodeViewedYet() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TroubleShootActivity.str_tc_code = "";
    }

    /** Opens "Fault Codes" from the ECU's menu and waits for "DTC". */
    private TcActivity faultCodes(MenuActivity menu) {
        tapTile(menu, "Fault Codes");
        TcActivity tc = (TcActivity) awaitStarted();
        assertTrue(awaitCommand("DTC"));
        return tc;
    }

    /** The progress message TcActivity shows, or null. */
    private static String progress() {
        // Joins every text in the dialog's decor view with "/", so a title and a message would
        // both appear; pd is dereferenced without a null check, so it must already exist when this
        // is called.
        return TcActivity.pd.isShowing() ? String.join("/", Host.texts(TcActivity.pd.getWindow().getDecorView())) : null;
    }

    /**
     * Counts exact matches only, so the refresh and resend checks can wait for a second "DTC" or
     * "EOL_DT" rather than the first.
     */
    private long sent(String command) {
        return module.commands().stream().filter(command::equals).count();
    }

    /**
     * Clicks with a null view, passing the position as both position and id, so the list's
     * listener must rely on position or id alone.
     */
    private static void tapRow(TcActivity tc, int position) {
        ((ListView) tc.findViewById(R.id.listview_tc)).performItemClick(null, position, position);
    }

    /**
     * android.R.id.button1 is the positive button, looked up by id so this works whichever
     * AlertDialog class the screen used.
     */
    private static void ok() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Host.settle(50);
    }

    @Test
    public void faultCodesShowTheirDescriptionsAndDetails() throws Exception {
        TcActivity tc = faultCodes(openMenu(launch(), R.id.nav_trw_w105));
        assertEquals("Loading Trouble Codes...", progress());

        moduleSays("C0045,C0121,C9999");
        assertNull(progress());
        // Rows follow the reply's order, and C9999, which has no description, stays listed with
        // "Description Not Available" rather than being dropped.
        assertTrue(screen(tc).endsWith("Clear DTC\nC0045\nRear Left Wheel Speed Sensor Circuit\nC0121\nValve Relay Circuit Malfunction\n"
                + "C9999\nDescription Not Available"));
        // Expecting exactly one file means any log already in this directory would fail the
        // assertion.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "ECUSCAN/DTCs").listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).endsWith("Vehicle:ABS Hydraulic W105\nTROUBLE CODES\n"
                + "C0045:Rear Left Wheel Speed Sensor Circuit\nC0121:Valve Relay Circuit Malfunction\nC9999:Description Not Available\n"));

        // Row 1 is C0121, whose details list causes, effects, checkpoints and troubleshooting
        // steps under their headings.
        tapRow(tc, 1);
        Activity details = awaitStarted();
        assertTrue(details instanceof TroubleShootActivity);
        assertTrue(screen(details).endsWith("Cause & Remedy\nPOSSIBLE CAUSES\nValve relay supply fuse blown\nPoor ground at the hydraulic unit\n"
                + "POSSIBLE EFFECTS\nABS and EBD functions switched off\nCHECKPOINTS\nSupply voltage at the valve relay terminal\n"
                + "TROUBLE SHOOTING STEPS\nMeasure the supply voltage with the ignition on"));
    }

    @Test
    public void oneCodeThenRefreshThenNoCodes() throws Exception {
        TcActivity tc = faultCodes(openMenu(launch(), R.id.nav_trw_w105));
        moduleSays("C0050");
        assertTrue(screen(tc).endsWith("Clear DTC\nC0050\nRear Right Wheel Speed Sensor Circuit"));

        // Refresh must send "DTC" again, so the count goes from 1 to 2 within five seconds before
        // the next reply is fed.
        shadowOf(tc).clickMenuItem(R.id.action_refresh);
        assertTrue(Host.waitFor(() -> sent("DTC") == 2, 5000));
        assertEquals("Loading Trouble Codes...", progress());
        // "NA" is listed as a row followed by "NO DTC FOUND", and the same text opens a dialog
        // whose OK finishes the activity.
        moduleSays("NA");
        assertTrue(screen(tc).endsWith("Clear DTC\nNA\nNO DTC FOUND"));
        assertEquals("NO DTC FOUND", dialogMessage());
        ok();
        assertTrue(tc.isFinishing());
    }

    @Test
    public void aNoticeAfterTheCodesKeepsThemListed() throws Exception {
        TcActivity tc = faultCodes(openMenu(launch(), R.id.nav_trw_w105));
        moduleSays("C0045,C0121");
        // A notice arriving after the codes must not replace the list: row 1 still opens the
        // details screen.
        moduleSays("WAIT_TRW");
        tapRow(tc, 1);
        assertTrue(awaitStarted() instanceof TroubleShootActivity);
    }

    @Test
    public void clearTextSendsTheClearCommandAndBusyOffersTheResend() throws Exception {
        TcActivity tc = faultCodes(openMenu(launch(), R.id.nav_trw_w105));
        tc.findViewById(R.id.tc_txt_clear_dtc).performClick();
        assertTrue(awaitCommand("EOL_DT"));
        assertEquals("Clearing DTC...", progress());

        // "BUSY" shows a dialog, and pressing its OK resends the clear command, which makes two
        // "EOL_DT" commands in all.
        moduleSays("BUSY");
        assertEquals("ECU Busy..! Click ok to continue", dialogMessage());
        ok();
        assertTrue(Host.waitFor(() -> sent("EOL_DT") == 2, 5000));
    }

    @Test
    public void aLostLinkGoesBackHome() throws Exception {
        TcActivity tc = faultCodes(openMenu(launch(), R.id.nav_trw_w105));
        dropLinkGoesHome(tc);
    }

    @Test
    public void cvCodesOpenCausesRemediesAndEffectsOrSayNotAvailable() throws Exception {
        TcActivity tc = faultCodes(openMenu(launch(), R.id.nav_trw_cv));
        moduleSays("C0035,C0040");
        assertTrue(screen(tc).endsWith("C0035\nFront Left Wheel Speed Sensor Circuit\nC0040\nFront Right Wheel Speed Sensor Circuit"));

        // For this ECU, row 1 (C0040) has no details: a toast says so, and Host.startNext
        // returning null shows that no activity started.
        tapRow(tc, 1);
        assertEquals("Not Available", ShadowToast.getTextOfLatestToast());
        assertNull(Host.startNext());

        // Row 0 (C0035) opens CREActivity here, not the TroubleShootActivity used for the W105.
        tapRow(tc, 0);
        Activity details = awaitStarted();
        assertTrue(details instanceof CREActivity);
        assertTrue(screen(details).endsWith("Causes & Remedies\nPOSSIBLE CAUSES\nFront left wheel speed sensor open or shorted\n"
                + "Sensor connector loose or corroded\nPOSSIBLE REMEDIES\nRepair the sensor wiring or replace the front left sensor\n"
                + "POSSIBLE EFFECTS\nABS control of the front left wheel disabled and ABS warning lamp on"));
    }

    @Test
    public void guidelinesTileOpensTroubleShooting() {
        MenuActivity menu = openMenu(launch(), R.id.nav_trw_cv);
        // The guidelines tile opens TroubleShootActivity with no code tapped; with str_tc_code
        // left empty by the Before method, only the title is expected at the end of the screen.
        tapTile(menu, "TROUBLE SHOOTING GUIDELINES");
        Activity guidelines = awaitStarted();
        assertTrue(guidelines instanceof TroubleShootActivity);
        assertTrue(screen(guidelines).endsWith("Cause & Remedy"));
    }
}
