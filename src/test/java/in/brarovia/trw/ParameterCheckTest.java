/*
 * Checks the "Select Parameter" path from the Vehicle Parameters popup on W105: a list of 19
 * distinct names, checkbox taps and the Done button. Picked rows are sent as one "CHECKBOX-"
 * command of numbers, each comma-separated reply is shown converted, row by row, and going back
 * sends "#STOP". A second test checks the limit of ten picks.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ParameterCheckTest extends AppHarness {

    private Activity choices() {
        return ParameterSetTest.vehicleParameters(this, openMenu(launch(), R.id.nav_trw_w105), "Select Parameter");
    }

    private static void tap(ListView list, int... rows) {
        for (int row : rows) {
            // A real row view built by the adapter is passed to the click. Settling happens once,
            // after all the taps.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        Host.settle(100);
    }

    /** Taps Done (the round button at the bottom) and lets a snackbar show. */
    private static void done(Activity choices) {
        choices.findViewById(R.id.fab).performClick();
        Host.settle(100);
    }

    /** No screen was asked for (the location permission request of the start may still wait). */
    private static boolean nothingStarted() {
        // peekNextStartedActivity does not consume the intent. A pending intent with no component,
        // such as a permission request, counts as nothing started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return next == null || next.getComponent() == null;
    }

    @Test
    public void chosenParametersAreReadAndConverted() throws Exception {
        Activity choices = choices();
        ListView list = choices.findViewById(R.id.listview_pc);
        List<String> names = ParameterSetTest.items(list);
        assertEquals(19, names.size());
        assertEquals(names.size(), new HashSet<>(names).size());
        assertEquals(Arrays.asList("Ignition Status", "Return Pump State", "Brake Pressure"),
                Arrays.asList(names.get(7), names.get(13), names.get(14)));

        done(choices);
        // Done with nothing picked shows the prompt and starts no screen.
        assertTrue(screen(choices).contains("Please select parameters"));
        assertTrue(nothingStarted());

        tap(list, 7, 13, 14);
        done(choices);
        Activity shown = awaitStarted();
        // Rows 7, 13 and 14 are sent as 13, 19 and 20: the list row plus 6, just as rows 0 to 9
        // become 6 to 15 in the next test.
        assertTrue(awaitCommand("CHECKBOX-13,19,20"));
        // There are four values for three picks, because Brake Pressure fills two rows, each with
        // "bar" added. The value 2 for Return Pump State reads as Overcurrent.
        moduleSays("1,2,85,86");
        assertEquals(Arrays.asList("Ignition Status=ON", "Return Pump State=Overcurrent", "Master Cylinder Pressure=85 bar",
                "Accumulator Pressure=86 bar"), ParameterSetTest.rows(shown, R.id.listView_pcd));
        // A bit-text value with no entry in its set is shown as received, and the values after it keep their rows.
        moduleSays("1,9,87,88");
        assertEquals(Arrays.asList("Ignition Status=ON", "Return Pump State=9", "Master Cylinder Pressure=87 bar",
                "Accumulator Pressure=88 bar"), ParameterSetTest.rows(shown, R.id.listView_pcd));
        shown.onBackPressed();
        assertTrue(awaitCommand("#STOP"));
    }

    @Test
    public void atMostTenParameters() throws Exception {
        Activity choices = choices();
        ListView list = choices.findViewById(R.id.listview_pc);
        // After these eleven taps the limit message shows and Done starts nothing. Tapping row 10
        // once more leaves rows 0 to 9 picked, which are sent as 6 to 15.
        tap(list, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        assertTrue(screen(choices).contains("Maximum 10 parameter can be selected"));
        done(choices);
        assertTrue(nothingStarted());

        tap(list, 10);
        done(choices);
        awaitStarted();
        assertTrue(awaitCommand("CHECKBOX-6,7,8,9,10,11,12,13,14,15"));
    }
}
