/*
 * Covers the "Group Parameter" path: the Vehicle Parameters popup, a list of three parameter sets,
 * and a screen that sends a "PS" command and shows each comma-separated reply as converted rows.
 * The static helpers vehicleParameters, items and rows are also used by ParameterCheckTest. The
 * tests check on/off, text-set and unit conversions, and that a later reply updates the same
 * adapter. They also check that a BUSY reply is resent after OK, that back sends "#STOP", and that
 * a log file is written under external storage.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ParameterSetTest extends AppHarness {

    /** "Vehicle Parameters" tile, then the popup's row with that label; returns the screen it opens. */
    static Activity vehicleParameters(AppHarness test, MenuActivity menu, String choice) {
        test.tapTile(menu, "Vehicle Parameters");
        ListView popup = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        // The row is found by its label, with position from indexOf and id 0. A label missing from
        // the popup gives position -1.
        popup.performItemClick(null, items(popup).indexOf(choice), 0);
        return test.awaitStarted();
    }

    static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // String.valueOf turns any item type, including null, into text.
            items.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return items;
    }

    /** Each row of a value list as "name=value unit", as its row view shows it. */
    static List<String> rows(Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            // The text is the name view, "=", then the value and unit views joined and trimmed. An
            // empty unit therefore leaves no trailing space, as in "Ignition Status=ON".
            rows.add(text(row, R.id.txt_id) + "=" + (text(row, R.id.txt_fName) + text(row, R.id.txt_lName)).trim());
        }
        return rows;
    }

    private static String text(android.view.View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    private Activity openSet(int ecu, String set) {
        Activity sets = vehicleParameters(this, openMenu(launch(), ecu), "Group Parameter");
        ListView list = sets.findViewById(R.id.listView_ps);
        // Both ECUs offer the same three set labels.
        assertEquals(Arrays.asList("Parameter Set 1", "Parameter Set 2", "Parameter Set 3"), items(list));
        list.performItemClick(null, items(list).indexOf(set), 0);
        return awaitStarted();
    }

    @Test
    public void groupShowsConvertedValuesResendsOnBusyAndLogs() throws Exception {
        // Write permission is granted so the screen can write the log that is checked after going
        // back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity shown = openSet(R.id.nav_trw_w105, "Parameter Set 2");
        // "Parameter Set 2" sends PS3, and MyApplication.str_last_cmd holds it with CR LF. In the
        // next test "Parameter Set 3" sends PS4, so set n sends PS(n+1).
        assertTrue(awaitCommand("PS3"));
        assertEquals("PS3\r\n", MyApplication.str_last_cmd);
        assertEquals("Loading Parameters...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());

        // The nine values fill the nine rows in order. The same 1 reads as ON, YES, Fault or
        // Running, and 0 as OFF, Not valid or ABSENT, depending on each row's set.
        moduleSays("1,0,1,0,1,0,1,85,86");
        assertEquals(Arrays.asList("Ignition Status=ON", "ABS Warning Lamp=OFF", "EBD Warning Lamp=YES",
                "Pressure Sensor Signal=Not valid", "Return Pump=Fault", "ESP Module=ABSENT", "Return Pump State=Running",
                "Master Cylinder Pressure=85 bar", "Accumulator Pressure=86 bar"), rows(shown, R.id.listView3));
        ListView list = shown.findViewById(R.id.listView3);
        Object adapter = list.getAdapter();
        moduleSays("0,1,0,1,0,1,2,90,91");
        // The identity check shows that a new reply refreshes the existing adapter rather than
        // installing a new one.
        assertTrue(adapter == list.getAdapter());
        assertEquals("Ignition Status=OFF", rows(shown, R.id.listView3).get(0));
        assertEquals("Return Pump State=Overcurrent", rows(shown, R.id.listView3).get(6));
        assertEquals("Accumulator Pressure=91 bar", rows(shown, R.id.listView3).get(8));
        // A bit-text value with no entry in its set is shown as received, and the values after it keep their rows.
        moduleSays("1,0,1,0,1,0,9,70,71");
        assertEquals("Return Pump State=9", rows(shown, R.id.listView3).get(6));
        assertEquals("Accumulator Pressure=71 bar", rows(shown, R.id.listView3).get(8));

        // BUSY shows a dialog, and pressing OK sends the last command again, so PS3 is recorded
        // twice.
        moduleSays("BUSY");
        assertEquals("ECU Busy..! Click ok to continue", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(150);
        assertEquals(2, Collections.frequency(module.commands(), "PS3"));

        shown.onBackPressed();
        assertTrue(awaitCommand("#STOP"));
        // Exactly one log file is written for this visit, and it holds every reply shown. Its
        // lines read "name:value unit", so a value with no unit ends in a space, as in "Ignition
        // Status:ON \n", and the unmatched 9 appears as received.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "ECUSCAN/Live_Parameters").listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.contains("Vehicle:ABS Hydraulic W105\n"));
        assertTrue(log, log.contains("Ignition Status:ON \n") && log.contains("Master Cylinder Pressure:85 bar\n"));
        assertTrue(log, log.contains("Ignition Status:OFF \n") && log.contains("Accumulator Pressure:91 bar\n"));
        assertTrue(log, log.contains("Return Pump State:9 ") && log.contains("Master Cylinder Pressure:70 bar\n"));
    }

    @Test
    public void displayConvertsEachType() throws Exception {
        // CV set 2 has ten values, the last a decimal with "V".
        Activity shown = openSet(R.id.nav_trw_cv, "Parameter Set 2");
        moduleSays("1,1,1,1,1,1,0,4200,4300,24.5");
        assertEquals(Arrays.asList("Ignition Status=ON", "ABS Warning Lamp=ON", "Retarder Relay=PRESENT",
                "Wheel Sensor Signal=Valid", "Pump Motor=Fault", "Trailer Connected=YES", "Modulator Valve State=Hold",
                "Front Axle Load=4200 kg", "Rear Axle Load=4300 kg", "Load Sensor Supply=24.5 V"), rows(shown, R.id.listView3));
        moduleSays("0,0,0,0,0,0,2,1,2,3");
        assertEquals(Arrays.asList("Ignition Status=OFF", "ABS Warning Lamp=OFF", "Retarder Relay=ABSENT",
                "Wheel Sensor Signal=Not valid", "Pump Motor=No fault", "Trailer Connected=NO", "Modulator Valve State=Apply",
                "Front Axle Load=1 kg", "Rear Axle Load=2 kg", "Load Sensor Supply=3 V"), rows(shown, R.id.listView3));
        // A 7 matches no entry in the first six sets, so each of those rows shows 7 as received.
        // The seventh value, 1, reads as Release.
        moduleSays("7,7,7,7,7,7,1,1,2,3");
        assertEquals(Arrays.asList("Ignition Status=7", "ABS Warning Lamp=7", "Retarder Relay=7", "Wheel Sensor Signal=7",
                "Pump Motor=7", "Trailer Connected=7", "Modulator Valve State=Release"), rows(shown, R.id.listView3).subList(0, 7));
        // A reply without a comma is read against the first type only: "1" is ON, anything else OFF.
        moduleSays("1");
        assertEquals("Ignition Status=ON", rows(shown, R.id.listView3).get(0));
        moduleSays("5");
        assertEquals("Ignition Status=OFF", rows(shown, R.id.listView3).get(0));

        shown.onBackPressed();
        // Going back returns to the set list, which Host.shown() gives; its third row, position 2,
        // opens set 3.
        Activity sets = Host.shown();
        ((ListView) sets.findViewById(R.id.listView_ps)).performItemClick(null, 2, 0);
        shown = awaitStarted();
        assertTrue(awaitCommand("PS4"));
        // Set 3 on CV has four values: 1 or 0 choose between two texts in each of the first three
        // rows, and the last value takes "bar".
        moduleSays("1,1,1,85");
        assertEquals(Arrays.asList("Brake Control Mode=Automatic", "Drive Side=Left Hand Drive", "Drive Type=4 Wheel Drive",
                "Brake Fluid Pressure=85 bar"), rows(shown, R.id.listView3));
        moduleSays("0,0,0,7");
        assertEquals(Arrays.asList("Brake Control Mode=Manual", "Drive Side=Right Hand Drive", "Drive Type=2 Wheel Drive",
                "Brake Fluid Pressure=7 bar"), rows(shown, R.id.listView3));
    }
}
