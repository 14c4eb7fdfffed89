/*
 * Drives the ServiceBleeding screen from the Service Bleeding tile. On CV a popup,
 * MenuAdapter.alert, offers two tests that send TEST1 or TEST2; on W105 TEST3 is sent without a
 * popup. Each progress reply from the module makes one step button animate, and blinking() reads
 * this as letters from "S123"; steps() lists the labels whose button and label are both visible.
 * TEST_OK or TEST_FAIL ends a run with a dialog, and back during a run shows a wait message
 * instead of closing the screen.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Service bleeding from the menu tile, for ABS Hydraulic CV (two tests) and W105. */
public class ServiceBleedingTest extends AppHarness {

    @Before
    public void noTestRunning() {
        // flag_serviceBleed is static, so it keeps its value between tests in one run. Resetting
        // it before each test stops one test's value from carrying into the next.
        ServiceBleeding.flag_serviceBleed = 0;
    }

    @Test
    public void valveAndMotorTestBlinksEachStepUntilSuccess() throws Exception {
        tapTile(openMenu(launch(), R.id.nav_trw_cv), "Service Bleeding");
        ListView rows = MenuAdapter.alert.findViewById(R.id.listView1);
        assertEquals(Arrays.asList("Valve & Motor Test", "Filling Routine-I/O Control"),
                Arrays.asList(rows.getItemAtPosition(0), rows.getItemAtPosition(1)));
        ServiceBleeding screen = choose(rows, 0, "TEST1");
        assertEquals(Arrays.asList("Enter EOL Session", "Turn on all dump Valves (FL,FR,RL,RR)",
                "Turn on all dump,Iso Valves,Motor", "Turn off all dump,Iso Valves,\nMotor only on"), steps(screen));

        // Each reply is paired with the single button expected to animate: TEST_START gives "S",
        // TEST1 gives "1", and so on. The reply is also used as the failure message.
        String[][] progress = {{"TEST_START", "S"}, {"TEST1", "1"}, {"TEST2", "2"}, {"TEST3", "3"}};
        for (String[] p : progress) {
            moduleSays(p[0]);
            assertEquals(p[0], p[1], blinking(screen));
        }
        // Back during the run shows the wait message, and OK leaves the screen open.
        screen.onBackPressed();
        assertEquals("Please wait for few seconds..! Service bleeding in progress..!", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(screen.isFinishing());

        // TEST_OK stops every animation and shows success; pressing OK then finishes the screen.
        moduleSays("TEST_OK");
        assertEquals("TEST SUCCESS", dialogMessage());
        assertEquals("", blinking(screen));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fillingRoutineHidesItsLastStepAndALostLinkGoesHome() throws Exception {
        tapTile(openMenu(launch(), R.id.nav_trw_cv), "Service Bleeding");
        ServiceBleeding screen = choose(MenuAdapter.alert.findViewById(R.id.listView1), 1, "TEST2");
        assertEquals(Arrays.asList("Enter EOL Session", "Turn on FL, FR Dump Valves", "Turn on RL, RR Dump Valves"),
                steps(screen));
        // The fourth button is hidden for the filling routine, which is why steps() lists only
        // three labels.
        assertEquals(View.INVISIBLE, screen.fab_3.getVisibility());
        moduleSays("TEST_START");
        assertEquals("S", blinking(screen));

        dropLinkGoesHome(screen);
    }

    @Test
    public void w105SendsTest3AtOnceAndAFailureFreesBack() throws Exception {
        tapTile(openMenu(launch(), R.id.nav_trw_w105), "Service Bleeding");
        ServiceBleeding screen = (ServiceBleeding) awaitStarted();
        // TEST3 goes out as soon as the screen starts and is the last command recorded.
        assertTrue(awaitCommand("TEST3"));
        assertEquals("TEST3", last());
        assertEquals(Arrays.asList("Enter End of Line Session", "Turn on all dump Valves (FL,FR,RL,RR)",
                "Turn on all dump and Iso Valves and Motor", "Turn off all dump and Iso Valves\n ( Only Motor ON)"),
                steps(screen));
        moduleSays("TEST3");
        assertEquals("3", blinking(screen));

        moduleSays("TEST_FAIL");
        assertEquals("TEST FAILED", dialogMessage());
        // After a failure no button animates, and back finishes the screen at once.
        assertEquals("", blinking(screen));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    private ServiceBleeding choose(ListView rows, int row, String command) {
        // The click passes the adapter's row view, with position and id both set to the row.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        ServiceBleeding screen = (ServiceBleeding) awaitStarted();
        assertTrue(awaitCommand(command));
        assertEquals(command, last());
        return screen;
    }

    private String last() {
        List<String> sent = module.commands();
        // This would throw on an empty list; choose calls it only after awaitCommand has seen the
        // command.
        return sent.get(sent.size() - 1);
    }

    private static List<String> steps(ServiceBleeding s) {
        List<String> shown = new ArrayList<>();
        View[] fabs = {s.fab_s, s.fab_1, s.fab_2, s.fab_3};
        TextView[] labels = {s.tv_s, s.tv_1, s.tv_2, s.tv_3};
        for (int i = 0; i < 4; i++) {
            // A step counts only when both its button and its label are visible, so hiding either
            // one drops that step.
            if (fabs[i].getVisibility() == View.VISIBLE && labels[i].getVisibility() == View.VISIBLE) {
                shown.add(labels[i].getText().toString());
            }
        }
        return shown;
    }

    private static String blinking(ServiceBleeding s) {
        String on = "";
        View[] fabs = {s.fab_s, s.fab_1, s.fab_2, s.fab_3};
        for (int i = 0; i < 4; i++) {
            // The letters follow the button order, so two animating buttons would give, for
            // example, "S1", while every case checked here expects a single letter.
            on += fabs[i].getAnimation() != null ? "S123".charAt(i) : "";
        }
        return on;
    }

    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Host.settle(50);
    }
}
