/*
 * Drives the actuator screen of the W105 ECU from its menu tile, with module answers scripted
 * before each tap. It checks the listed names and that a tap sends "ACT_W105_" plus the 1-based
 * row number. It also checks that an answer becomes the dialog message, that BUSY's Ok resends the
 * same command and that BUSY's Exit finishes the screen.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Test actuators, from the menu tile of an ECU. */
public class ActuatorTest extends AppHarness {
    @Test
    public void tapSendsTypeAndRowNumberAndShowsTheAnswer() throws Exception {
        MenuActivity menu = openMenu(launch(), R.id.nav_trw_w105);
        tapTile(menu, "Test Actuators");
        ActuatorActivity actuators = (ActuatorActivity) awaitStarted();
        Host.settle(200);
        // Five names in list order, so position 1 is "Inlet Valve Front Right" and position 4 is
        // "ABS Warning Lamp".
        assertTrue(screen(actuators), screen(actuators).contains("Inlet Valve Front Left\nInlet Valve Front Right\n"
                + "Outlet Valve Rear Axle\nReturn Pump Motor\nABS Warning Lamp"));
        ListView list = actuators.findViewById(R.id.listview_act);

        // The answer is scripted before the tap so that it is ready when the command arrives.
        module.reply("ACT_W105_", "ACTUATION OK");
        shadowOf(list).performItemClick(1);
        assertTrue(awaitCommand("ACT_W105_2"));
        Host.settle(300);
        assertEquals("ACTUATION OK", dialogMessage());

        module.reply("ACT_W105_", "BUSY");
        shadowOf(list).performItemClick(4);
        assertTrue(awaitCommand("ACT_W105_5"));
        Host.settle(300);
        // The stored command keeps its CR LF, and the fifth row stores its position as the string
        // "5".
        assertEquals("ACT_W105_5\r\n", MyApplication.str_last_cmd);
        assertEquals("5", MyApplication.str_actuation_position);
        assertEquals("ECU Busy..! Click ok to continue", dialogMessage());
        // Switched before Ok is pressed, so the resent command gets a normal answer; two identical
        // commands in the module's list prove the resend.
        module.reply("ACT_W105_", "ACTUATION OK");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> module.commands().stream().filter("ACT_W105_5"::equals).count() == 2, 5000));
        Host.settle(300);
        assertEquals("ACTUATION OK", dialogMessage());

        module.reply("ACT_W105_", "BUSY");
        // BUSY again, this time on the first row; pressing Exit must finish the actuator screen.
        shadowOf(list).performItemClick(0);
        assertTrue(awaitCommand("ACT_W105_1"));
        Host.settle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle(100);
        assertTrue("Exit closes the screen", actuators.isFinishing());
    }
}
