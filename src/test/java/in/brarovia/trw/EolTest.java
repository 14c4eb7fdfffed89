/*
 * Runs the EOL test from the menu tiles. EolActivity fills its fields from the PS1 reply, sends
 * EOL_DT on Next and weighs the module's codes against the typed acceptable ones. Confirming a
 * verdict opens EolRsActivity, which polls PS2 and sends EOL_TET1 to EOL_TET10 on each Proceed.
 * Answers are set ahead with reply or sent with moduleSays. The break fields of both activities
 * are static, so they are reset before each test. A last test opens Remote Diagnostics from its
 * tile.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The EOL test (EolActivity then EolRsActivity) and remote diagnostics, from the menu tiles. */
public class EolTest extends AppHarness {
    /** What the roller screen says once each EOL_TETn is done (the brake steps wait for the brake first). */
    static final String[] AFTER = {null, "Break detected", "Deactivated ISO_FL.", "Activated ISO_FL_DUMP.",
            "Break detected", "Activating ISO FR_DUMP.", "Break detected", "Activated ISO RL_DUMP.",
            "Deactivated ISO FL, Dump FL, ISO FR, Dump FR, ISO RL , Dump RL & ISO RR.", "Break detected",
            "Rotate RR Roller Only"};

    /**
     * freshProcess does not touch these static fields, so they are reset here; break_timer starts
     * each test at 3.
     */
    @Before
    public void freshEol() {
        EolActivity.flag_dtc_response = 0;
        EolRsActivity.break_timer = 3;
        EolRsActivity.flag_break_bit = 0;
        EolRsActivity.flag_break_timer = 0;
    }

    @Test
    public void eolTestRunsFromEcuDetailsThroughTheRollerStepsToItsFinalMessage() throws Exception {
        // Every EOL_DT gets the lowercase c0035 with C0110, and every EOL_TETn gets EOL_OK.
        module.reply("EOL_DT", "c0035,C0110").reply("EOL_TET", "EOL_OK");
        EolActivity eol = openEol(R.id.nav_trw_cv, "VIN80001,PN-8-100,T8,SW8.2,HW1");
        // Writes are copied from here on so that the line ending after each PS2 can be checked at
        // the end.
        ByteArrayOutputStream writes = copyOfWrites();
        // The fields take the first, third and fourth parts of the PS1 reply.
        assertEquals("VIN80001 T8 SW8.2", eol.ed_vin.getText() + " " + eol.ed_tn.getText() + " " + eol.ed_sv.getText());
        eol.ed_rs.setText("40");
        eol.ed_adtc.setText("C0035,C0110");
        next(eol, "No DTCs found other than Acceptable DTCs.");
        press(DialogInterface.BUTTON_POSITIVE);

        EolRsActivity rs = (EolRsActivity) awaitStarted();
        // The module answers the first PS2 once the screen listens; later PS2s from its table.
        assertTrue(awaitCommand("PS2"));
        // The seven PS2 fields become the rows in order, with km/h and V units, and a brake value
        // of 1 reads as ON.
        moduleSays("10,20,30,40,50,24.5,1");
        module.reply("PS2", "10,20,30,40,50,24.5,1");
        Host.waitFor(() -> rs.lv.getAdapter() != null, 5000);
        assertEquals("40", rs.tv_rs.getText().toString());
        assertEquals(Arrays.asList("Vehicle Speed 10 km/h", "FL Wheel Speed 20 km/h", "FR Wheel Speed 30 km/h",
                "RL Wheel Speed 40 km/h", "RR Wheel Speed 50 km/h", "Battery Voltage 24.5 V", "Brake Switch ON"), rows(rs));
        assertTrue(message(rs).startsWith("Compare speed data with Roller speed."));

        // Each Proceed sends the next EOL_TETn. After a step that waits for the brake, Proceed is
        // hidden, and advancing 3000 ms lets the screen pass that wait before Proceed is checked
        // again.
        for (int n = 1; n <= 10; n++) {
            assertEquals("Proceed before EOL_TET" + n, View.VISIBLE, rs.btn_proceed.getVisibility());
            rs.btn_proceed.performClick();
            Host.advance(2000);
            String after = AFTER[n];
            Host.waitFor(() -> message(rs).startsWith(after), 5000);
            assertTrue("after EOL_TET" + n + ": " + message(rs), message(rs).startsWith(after));
            if (after.equals("Break detected")) {
                assertEquals(View.INVISIBLE, rs.btn_proceed.getVisibility());
                Host.advance(3000);
            }
        }
        // The eleventh tap sends a second EOL_DT and ends with the success dialog.
        rs.btn_proceed.performClick();
        Host.waitFor(() -> dialogMessage() != null, 5000);
        assertEquals("Test success...", dialogMessage());
        List<String> steps = module.commands().stream().filter(c -> c.startsWith("EOL_")).collect(Collectors.toList());
        assertEquals(Arrays.asList("EOL_DT", "EOL_TET1", "EOL_TET2", "EOL_TET3", "EOL_TET4", "EOL_TET5", "EOL_TET6",
                "EOL_TET7", "EOL_TET8", "EOL_TET9", "EOL_TET10", "EOL_DT"), steps);
        // Removing every PS2 followed by CR LF must leave no PS2 at all, so none was written
        // without a line ending.
        assertFalse("every PS2 ends in CR LF", writes.toString().replace("PS2\r\n", "").contains("PS2"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(rs.isFinishing());
    }

    @Test
    public void acceptableCodesIgnoreCaseAndALostLinkOnTheRollerScreenGoesHome() throws Exception {
        EolActivity eol = openEol(R.id.nav_trw_w105, "VIN90001,PN-9-100,T9,SW9.2,CAL9A,2019-05-01");
        // Matching ignores case (c0045 against C0045) and spaces around codes (" C0045 "), and NA
        // from the module means no codes.
        String[][] cases = {
                // typed acceptable codes, the module's codes, what the user is told
                {"C0045", "C0045,C0121", "Non permissible DTCs found."},
                {"c0045,c0121", "C0045,C0121", "No DTCs found other than Acceptable DTCs."},
                {"C0045,C0121", "c0121", "Test success"},
                {"C0045,C0121", "C0561", "Test failed"},
                {"C0045", " C0045 ", "Test success"},
                {"C0045, C0121", "C0121 , C0045", "No DTCs found other than Acceptable DTCs."},
                {"C0045", "NA", "No DTCs found."}};
        for (String[] c : cases) {
            ShadowDialog.reset();
            eol.ed_adtc.setText(c[0]);
            module.reply("EOL_DT", c[1]);
            next(eol, c[2]);
            // Only the NA verdict is confirmed, which opens the roller screen; the other verdicts
            // are cancelled so the loop stays on EolActivity.
            if (c[1].equals("NA")) {
                press(DialogInterface.BUTTON_POSITIVE);
            } else {
                ShadowDialog.getLatestDialog().cancel();
            }
        }
        EolRsActivity rs = (EolRsActivity) awaitStarted();
        assertTrue(awaitCommand("PS2"));
        // No roller speed was typed here, so the screen shows Not Entered.
        assertEquals("Not Entered", rs.tv_rs.getText().toString());

        dropLinkGoesHome(rs);
    }

    @Test
    public void leavingEitherScreenEarlyLeavesNothingBehind() throws Exception {
        MenuActivity menu = openMenu(launch(), R.id.nav_trw_w105);
        tapTile(menu, "EOL Test");
        EolActivity eol = (EolActivity) awaitStarted();
        assertTrue(awaitCommand("PS1"));
        // Leaving after EOL_DT has been sent returns to the menu.
        tapNext(eol);
        assertTrue(awaitCommand("EOL_DT"));
        eol.onBackPressed();
        assertTrue(Host.shown() instanceof MenuActivity);

        tapTile(menu, "EOL Test");
        EolActivity again = (EolActivity) awaitStarted();
        // Opening again sends a second PS1, and its reply fills the new screen's fields.
        assertTrue(Host.waitFor(() -> module.commands().stream().filter("PS1"::equals).count() == 2, 5000));
        moduleSays("VIN90001,PN-9-100,T9,SW9.2,CAL9A,2019-05-01");
        assertEquals("VIN90001", again.ed_vin.getText().toString());

        module.reply("EOL_DT", "NA");
        next(again, "No DTCs found.");
        press(DialogInterface.BUTTON_POSITIVE);
        EolRsActivity rs = (EolRsActivity) awaitStarted();
        assertTrue(awaitCommand("PS2"));
        // Proceed and then Abort: after the wait, the last command the module received is #STOP.
        rs.btn_proceed.performClick();
        rs.btn_abort.performClick();
        Host.advance(3000);
        Host.settle(200);
        List<String> sent = module.commands();
        assertEquals("#STOP", sent.get(sent.size() - 1));
    }

    @Test
    public void remoteDiagnosticsTileOpensItsScreen() {
        tapTile(openMenu(launch(), R.id.nav_trw_cv), "Remote Diagnostics");
        Activity shown = awaitStarted();
        assertTrue(String.valueOf(shown), shown instanceof RemoteDiagnosticsActivity);
        assertTrue(screen(shown).contains("Remote Diagnostics"));
    }

    /** Opens the EOL test; the module answers PS1 once the screen listens (its reply could beat onStart). */
    private EolActivity openEol(int ecu, String ecuDetails) throws Exception {
        tapTile(openMenu(launch(), ecu), "EOL Test");
        EolActivity eol = (EolActivity) awaitStarted();
        assertTrue(awaitCommand("PS1"));
        moduleSays(ecuDetails);
        Host.waitFor(() -> eol.ed_vin.length() > 0, 5000);
        return eol;
    }

    /** Taps Next, the button after the acceptable codes' field. */
    private static void tapNext(EolActivity eol) {
        // Next is found by position, as the view right after ed_adtc in the same parent.
        ViewGroup form = (ViewGroup) eol.ed_adtc.getParent();
        form.getChildAt(form.indexOfChild(eol.ed_adtc) + 1).performClick();
    }

    /** Taps Next and waits for the verdict on the module's codes. */
    private void next(EolActivity eol, String verdict) {
        // Counting commands before the tap lets the check read exactly the first command that tap
        // sent, which must be EOL_DT.
        int sent = module.commands().size();
        tapNext(eol);
        assertTrue(Host.waitFor(() -> module.commands().size() > sent, 5000));
        assertEquals("EOL_DT", module.commands().get(sent));
        Host.waitFor(() -> verdict.equals(dialogMessage()), 5000);
        assertEquals(verdict, dialogMessage());
    }

    private static String message(EolRsActivity rs) {
        return rs.tv_eol_rs_msg.getText().toString();
    }

    private static List<String> rows(EolRsActivity rs) {
        ListAdapter adapter = rs.lv.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row's texts are trimmed and blanks dropped, so a row reads as name, value and
            // unit separated by single spaces.
            rows.add(Host.texts(adapter.getView(i, null, rs.lv)).stream().map(String::trim)
                    .filter(t -> !t.isEmpty()).collect(Collectors.joining(" ")));
        }
        return rows;
    }

    private static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog may be the support AlertDialog or the platform one, so each type is cast
        // before getButton.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        Host.settle(50);
    }
}
