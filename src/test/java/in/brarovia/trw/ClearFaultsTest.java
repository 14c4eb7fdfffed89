/*
 * Drives the Clear Faults tile of MenuActivity and checks what the app shows for each answer the
 * module gives after EOL_DT. Both tests reach the menu through launch and openMenu, feed answers
 * with moduleSays and read the latest dialog's message. They show that BUSY offers a retry, that
 * WAIT_TRW is reported once per tap, and how SUCCESS and FAIL end.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Clear Faults from the menu (MenuActivity's AdapterCallback). */
public class ClearFaultsTest extends AppHarness {

    /**
     * Presses the positive button (button1) of the latest dialog and gives the app 50 ms to act on
     * it. A dialog must already be showing.
     */
    private static void ok() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Host.settle(50);
    }

    @Test
    public void clearFaultsTileClearsTheCodes() throws Exception {
        MenuActivity menu = openMenu(launch(), R.id.nav_trw_w105);
        tapTile(menu, "Clear Faults");
        assertTrue(awaitCommand("EOL_DT"));
        // While the command is pending, the progress dialog in MyApplication.pd shows only this
        // text.
        assertEquals("Clearing DTC...", String.join("/", Host.texts(MyApplication.pd.getWindow().getDecorView())));
        moduleSays("BUSY");
        assertEquals("ECU Busy..! Click ok to continue", dialogMessage());
        assertFalse(MyApplication.pd.isShowing());
        // OK after BUSY makes the app send EOL_DT a second time, counted below, and shows the
        // progress dialog again.
        ok();
        assertTrue(Host.waitFor(() -> module.commands().stream().filter(c -> c.startsWith("EOL_DT")).count() == 2, 5000));
        assertTrue(MyApplication.pd.isShowing());
        moduleSays("BUSY");
        // button2 is the negative button: on this second BUSY it closes the question and leaves
        // the progress dialog hidden.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        Host.settle(50);
        assertFalse(MyApplication.pd.isShowing());
        moduleSays("SUCCESS");
        assertEquals("DTC cleared successfully", dialogMessage());
    }

    @Test
    public void failAndOneWaitMessagePerTap() throws Exception {
        MenuActivity menu = openMenu(launch(), R.id.nav_trw_cv);
        // A WAIT_TRW before any tap raises no dialog.
        moduleSays("WAIT_TRW");
        assertNull(dialogMessage());

        tapTile(menu, "Clear Faults");
        assertTrue(awaitCommand("EOL_DT"));
        moduleSays("WAIT_TRW");
        assertEquals("Wait response received, execution in progress", dialogMessage());
        ok();
        // A further WAIT_TRW after the first was answered raises no new dialog.
        moduleSays("WAIT_TRW");
        assertNull(dialogMessage());

        moduleSays("FAIL");
        assertEquals("DTC clear failed", dialogMessage());
    }
}
