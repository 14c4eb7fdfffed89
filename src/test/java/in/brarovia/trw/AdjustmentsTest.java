/*
 * Exercises the adjustments screens from an ECU's menu tile: the list, which reads all values with
 * ADJ_R, and the numeric, toggle and dropdown settings screens reached by tapping a row. Every
 * byte the app writes after the menu opens is copied into written, and tapRow clears it, so sent()
 * holds only what the current settings screen wrote. Module answers are scripted before each
 * action. Each test starts from cleared shared adjustment state, so values from an earlier test
 * cannot show.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Adjustments, from the menu tile of an ECU through the three settings screens. */
public class AdjustmentsTest extends AppHarness {
    /** Every byte the app writes to the module, as written (the module's list loses the line ends). */
    private ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Before
    public void freshAdjustments() {
        // These static lists and flags outlive a single test, so clearing them keeps one test's
        // reads out of the next.
        MyApplication.adj_val_list.clear();
        MyApplication.arr_adjustments = null;
        MyApplication.flag_adj = 0;
        AdjustmentSettingsToggle.flag_toggle = 0;
        // A Spinner reports a selection when it lays out a changed one, as on a phone; Robolectric's
        // default reports every setSelection call, even of the position already selected.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void plainSpinners() {
        // Cleared so that later test classes get the default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void readWriteAndReread() throws Exception {
        AdjustmentsActivity list = openAdjustments(R.id.nav_trw_cv);
        // The list opens with a progress dialog while its ADJ_R read is pending.
        assertEquals("Processing...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Five values for the five rows in order: 3000.5 for the tyre circumference, 1 for the
        // relay (ON), 1 for ABS (ABS Present), 100 teeth, and 1 for the control mode (Automatic).
        moduleSays("3000.5,1,1,100,1");
        String shown = screen(list);
        assertTrue(shown, shown.contains("Tyre Circumference\n3000.5 mm"));
        assertTrue(shown, shown.contains("Exciter Ring Teeth\n100 teeth"));

        AdjustmentSettings settings = (AdjustmentSettings) tapRow(list, 0);
        // The screen shows the name, the current value with its unit, min 2500.0, max 3800.0, the
        // current value again in the field, and then the Write button.
        assertTrue(screen(settings), screen(settings).contains("Tyre Circumference\n3000.5 mm\n2500.0\n3800.0\n3000.5\nWrite"));
        // Two answers are queued: ADJ_OK for the write, then a new read reply for when the list
        // rereads.
        module.reply("ADJ_W", "ADJ_OK").reply("ADJ_R", "3150.0,1,1,100,1");
        write(settings, "3150.0");
        assertTrue(awaitCommand("ADJ_W"));
        // The row's id goes in brackets and the typed value in parentheses, and the line ends with
        // CR LF.
        assertTrue(sent().contains("ADJ_W[AW8_01](3150.0)\r\n"));
        Host.settle(300);
        assertEquals("Adjustment Sucess", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(100);
        assertEquals(list, Host.shown());
        // Closing the success dialog returns to the list, which sends a second ADJ_R and then
        // shows 3150.0.
        assertTrue(Host.waitFor(() -> module.commands().stream().filter("ADJ_R"::equals).count() == 2, 5000));
        Host.settle(300);
        assertTrue(screen(list), screen(list).contains("Tyre Circumference\n3150.0 mm"));

        list.onBackPressed();
        // Leaving the list sends "#STOP".
        assertTrue(awaitCommand("#STOP"));
    }

    @Test
    public void settingsCheckFloatAndIntegerAgainstMinAndMax() throws Exception {
        AdjustmentsActivity list = openAdjustments(R.id.nav_trw_cv);
        moduleSays("3000.5,1,1,100,1");
        AdjustmentSettings settings = (AdjustmentSettings) tapRow(list, 0);
        module.reply("ADJ_W", "ADJ_FAIL");
        // 3801.0 is above the 3800.0 max and 2499.5 is below the 2500.0 min; both are refused
        // before anything is sent.
        for (String value : new String[] {"3801.0", "2499.5"}) {
            letSnackbarGo();
            write(settings, value);
            assertTrue(value, screen(settings).contains("Please enter value between min & max"));
        }
        letSnackbarGo();
        write(settings, "abc");
        assertTrue(screen(settings).contains("Check The Value"));
        // Neither the range failures nor the non-number wrote a single byte.
        assertEquals("", sent());
        letSnackbarGo();
        write(settings, "3800.0");
        assertTrue(awaitCommand("ADJ_W"));
        Host.settle(300);
        // 3800.0 equals the max and is sent, so the bounds are inclusive; the scripted ADJ_FAIL
        // shows "Adjustment Failed".
        assertEquals("ADJ_W[AW8_01](3800.0)\r\n", sent());
        assertTrue(screen(settings).contains("Adjustment Failed"));

        settings.onBackPressed();
        Host.shown();
        settings = (AdjustmentSettings) tapRow(list, 3);
        // Row 3 is a whole-number setting with min 80 and max 120.
        assertTrue(screen(settings), screen(settings).contains("Exciter Ring Teeth\n100 teeth\n80\n120\n100"));
        letSnackbarGo();
        write(settings, "121");
        assertTrue(screen(settings).contains("Please enter value between min & max"));
        letSnackbarGo();
        write(settings, "100.5");
        // 100.5 lies within the range but is refused because it is not a whole number.
        assertTrue(screen(settings).contains("Check The Value"));
        assertEquals("", sent());
        // 80 equals the min and is written as "(80)".
        write(settings, "80");
        assertTrue(Host.waitFor(() -> sent().equals("ADJ_W[AW8_04](80)\r\n"), 5000));
    }

    @Test
    public void toggleAndDropdownWriteOnlyTheUsersChoice() throws Exception {
        AdjustmentsActivity list = openAdjustments(R.id.nav_trw_cv);
        moduleSays("3000.5,1,1,100,1");
        // Toggle and dropdown rows show their value as text: relay 1 as ON, ABS 1 as ABS Present,
        // and control mode 1 as Automatic.
        assertTrue(screen(list).contains("Retarder Relay Fitted\nON \nABS Configuration\nABS Present "));
        assertTrue(screen(list).contains("Brake Control Mode Setting\nAutomatic "));
        AdjustmentSettingsToggle toggle = (AdjustmentSettingsToggle) tapRow(list, 1);
        Switch sw = toggle.findViewById(R.id.switch1);
        assertTrue(sw.isChecked());
        module.reply("ADJ_W", "ADJ_FAIL");
        // Turning the switch off writes "(0)" with no line end; after ADJ_FAIL the switch goes
        // back to on.
        sw.performClick();
        assertTrue(awaitCommand("ADJ_W"));
        Host.settle(300);
        assertTrue("switch back", sw.isChecked());
        assertTrue(screen(toggle).contains("Adjustment Failed"));
        assertEquals("ADJ_W[AW8_02](0)", sent());
        module.reply("ADJ_W", "ADJ_OK").reply("ADJ_R", "3000.5,0,1,100,0");
        // The switch is on again, so this click writes the same "(0)". ADJ_OK now sets the text to
        // OFF, and the reread shows relay OFF and mode MANUAL.
        sw.performClick();
        assertTrue(Host.waitFor(() -> module.commands().stream().filter(c -> c.startsWith("ADJ_W")).count() == 2, 5000));
        Host.settle(300);
        assertEquals("ADJ_W[AW8_02](0)ADJ_W[AW8_02](0)", sent());
        assertEquals("OFF", ((TextView) toggle.findViewById(R.id.textView10)).getText().toString());
        assertEquals("Adjustment Sucess", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(100);
        assertEquals(list, Host.shown());
        assertTrue(Host.waitFor(() -> module.commands().stream().filter("ADJ_R"::equals).count() == 2, 5000));
        Host.settle(300);
        assertTrue(screen(list), screen(list).contains("Retarder Relay Fitted\nOFF "));
        assertTrue(screen(list), screen(list).contains("Brake Control Mode Setting\nMANUAL "));

        // An accessibility service is on, as on many phones: the spinner then posts its first selection.
        shadowOf((AccessibilityManager) list.getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        AdjustmentSettingsDropdown dropdown = (AdjustmentSettingsDropdown) tapRow(list, 2);
        Spinner spinner = dropdown.findViewById(R.id.spinner_dropdown);
        assertEquals(Arrays.asList("ABS/ESP Not Present", "ABS Present", "ESP Present"),
                Arrays.asList(spinner.getAdapter().getItem(0), spinner.getAdapter().getItem(1), spinner.getAdapter().getItem(2)));
        // Position 1 is preselected from the current value 1, and nothing is written.
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals("nothing written before a choice", "", sent());
        spinner.setSelection(2);
        Host.settle(300);
        // The third entry, ESP Present, is written as 3, not as its position 2.
        assertEquals("ADJ_W[AW8_03](3)", sent());
        assertEquals("ESP Present", ((TextView) dropdown.findViewById(R.id.textView10_dropdown)).getText().toString());
        assertEquals("Adjustment Sucess", dialogMessage());
    }

    @Test
    public void valuesAreConvertedByTypeAndUnit() throws Exception {
        AdjustmentsActivity list = openAdjustments(R.id.nav_trw_w105);
        // Four W105 values: 2200.5 mm, 1 as 4 Wheel Drive, 3 as ESP Present, and 1 as Left Hand
        // Drive.
        moduleSays("2200.5,1,3,1");
        assertTrue(screen(list), screen(list).contains("Tyre Rolling Circumference\n2200.5 mm\nDrive Configuration\n4 Wheel Drive \n"
                + "ABS Configuration\nESP Present \nSteering Side\nLeft Hand Drive "));
        // A reply with a single value still updates the first row.
        moduleSays("2250.0");
        assertTrue(screen(list), screen(list).contains("Tyre Rolling Circumference\n2250.0 mm"));
        moduleSays("2200.5,1,9,1"); // 9 is no option of the ABS configuration's set
        // A value with no matching option is shown as the bare number.
        assertTrue(screen(list), screen(list).contains("ABS Configuration\n9 \nSteering Side\nLeft Hand Drive "));
        moduleSays("2200.5,0,3,0");
        // 0 reads as 2 Wheel Drive for the drive row and as Right Hand Drive for the steering row.
        assertTrue(screen(list), screen(list).contains("Drive Configuration\n2 Wheel Drive \nABS Configuration\nESP Present \nSteering Side\nRight Hand Drive "));

        AdjustmentSettingsToggle toggle = (AdjustmentSettingsToggle) tapRow(list, 3);
        Switch sw = toggle.findViewById(R.id.switch1);
        // The switch itself carries the current option's name, not ON or OFF.
        assertEquals("Right Hand Drive", sw.getText().toString());
        module.reply("ADJ_W", "ADJ_OK");
        sw.performClick();
        assertTrue(awaitCommand("ADJ_W"));
        Host.settle(300);
        // Turning the switch on writes "(1)", and both texts change to Left Hand Drive.
        assertTrue(sent(), sent().endsWith("](1)"));
        assertEquals("Left Hand Drive", sw.getText().toString());
        assertEquals("Left Hand Drive", ((TextView) toggle.findViewById(R.id.textView10)).getText().toString());
        toggle.onBackPressed();
        Host.shown();

        AdjustmentSettingsDropdown dropdown = (AdjustmentSettingsDropdown) tapRow(list, 2);
        Spinner spinner = dropdown.findViewById(R.id.spinner_dropdown);
        // Value 3 preselects ESP Present; choosing position 0 then writes "(0)".
        assertEquals("ESP Present", spinner.getSelectedItem());
        spinner.setSelection(0);
        Host.settle(300);
        assertTrue(sent(), sent().startsWith("ADJ_W[") && sent().endsWith("](0)"));
    }

    private AdjustmentsActivity openAdjustments(int ecu) throws IOException {
        MenuActivity menu = openMenu(launch(), ecu);
        // Taken after the menu has opened, so the menu's own traffic is not in written.
        written = copyOfWrites();
        tapTile(menu, "Adjustments");
        AdjustmentsActivity list = (AdjustmentsActivity) awaitStarted();
        assertTrue(awaitCommand("ADJ_R"));
        return list;
    }

    private String sent() {
        return new String(written.toByteArray(), StandardCharsets.UTF_8);
    }

    private Activity tapRow(AdjustmentsActivity list, int row) {
        ListView lv = list.findViewById(R.id.listview_adj);
        // Cleared before the tap so that sent() holds only what the opened screen writes.
        written.reset();
        shadowOf(lv).performItemClick(row);
        Activity next = awaitStarted();
        assertNotNull(next);
        Host.settle(300);
        return next;
    }

    /**
     * Types the value into the field, presses the button labelled Write, then lets the screen
     * settle for 100 ms.
     */
    private void write(AdjustmentSettings settings, String value) {
        EditText field = settings.findViewById(R.id.editText);
        field.requestFocus(); // the tap that starts typing; Robolectric keeps the activity's focus apart
        shadowOf(settings).setCurrentFocus(field);
        field.setText(value);
        find(settings.findViewById(android.R.id.content), "Write").performClick();
        Host.settle(100);
    }

    /**
     * Depth-first search for the first Button whose text equals the given one; returns null when
     * there is none.
     */
    private static View find(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
