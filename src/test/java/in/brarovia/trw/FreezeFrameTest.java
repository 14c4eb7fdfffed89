/*
 * Opens Freeze Frame from the CV ECU's menu, waits for "FRA" and feeds comma-separated replies,
 * checking that each value appears with its unit under its label. A second reply replaces the
 * first values.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Freeze frame, from the menu tile of an ECU. */
public class FreezeFrameTest extends AppHarness {
    @Test
    public void showsEachEntryWithValueAndUnit() throws Exception {
        MenuActivity menu = openMenu(launch(), R.id.nav_trw_cv);
        tapTile(menu, "Freeze Frame");
        FreezeFrame frame = (FreezeFrame) awaitStarted();
        assertTrue(awaitCommand("FRA"));
        moduleSays("45.5,24.1,120345,3");
        assertTrue(screen(frame), screen(frame).contains("Vehicle Speed at Fault\n45.5 km/h\nSupply Voltage at Fault\n24.1 V\n"
                + "Odometer at Fault\n120345 km\nFault Occurrence Count\n3 "));

        moduleSays("50.5,23.9,120400,4");
        assertTrue(screen(frame), screen(frame).contains("Vehicle Speed at Fault\n50.5 km/h\nSupply Voltage at Fault\n23.9 V\n"
                + "Odometer at Fault\n120400 km\nFault Occurrence Count\n4 "));

        // A reply with one field fills only the vehicle speed; the later labels follow each other
        // with no value between them.
        moduleSays("60");
        assertTrue(screen(frame), screen(frame).contains("Vehicle Speed at Fault\n60 km/h\nSupply Voltage at Fault\nOdometer at Fault"));
    }
}
