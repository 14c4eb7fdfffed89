/*
 * Checks the menu grid against the TILES table: the label and icon resource each tile shows, in
 * order, and where a tap on each tile leads. Each test opens the menu for one vehicle entry with
 * openMenu and taps tiles. After each tap it waits for the started screen and then finishes it, so
 * every tap starts from the menu. Tiles whose target is null are checked separately: Vehicle
 * Parameters through its popup rows, and Clear Faults through the command it sends and the
 * progress dialog it shows.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** MenuActivity's tiles, their icons, and the screen each one reaches. */
public class MenuTest extends AppHarness {
    /** Label, icon MenuAdapter gives it (0: none), screen a tap opens (null: popup or callback). */
    static final Object[][] TILES = {
            {"ECU Details", R.drawable.ecudetails, ParameterSetDisplayActivity.class},
            {"Vehicle Parameters", R.drawable.livedata, null},
            {"Fault Codes", R.drawable.dtc, TcActivity.class},
            {"Clear Faults", R.drawable.dtc, null},
            {"Test Actuators", R.drawable.actuator, ActuatorActivity.class},
            {"Freeze Frame", R.drawable.freeze_frame, FreezeFrame.class},
            {"Performance Analysis", R.drawable.troubleshoot, GraphActivity.class},
            {"Service Bleeding", R.drawable.actuator, ServiceBleeding.class},
            {"Adjustments", R.drawable.adjustments, AdjustmentsActivity.class},
            {"EOL Test", R.drawable.freeze_frame, EolActivity.class},
            {"TROUBLE SHOOTING GUIDELINES", 0, TroubleShootActivity.class},
            {"Remote Diagnostics", R.drawable.troubleshoot, RemoteDiagnosticsActivity.class}};

    /**
     * The tall screen qualifier makes the RecyclerView lay out all twelve tiles at once. The loop
     * below reads only laid-out children, so a shorter screen would give a shorter list and the
     * equality would fail.
     */
    @Test
    @Config(qualifiers = "w400dp-h1400dp")
    public void menuShowsEveryTileWithItsIcon() {
        MenuActivity menu = openMenu(launch(), R.id.nav_trw_w105);
        Host.settle(100);
        RecyclerView grid = menu.findViewById(R.id.recyclerview_menu);
        List<String> shown = new ArrayList<>(), expected = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            ImageView icon = tile.findViewById(R.id.image_cardview);
            // Each tile becomes "label resId", or "label 0" when the ImageView has no drawable, to
            // match the 0 entry in TILES. For example, the guidelines tile gives "TROUBLE SHOOTING
            // GUIDELINES 0". getCreatedFromResId is the resource the shadowed drawable was loaded
            // from.
            shown.add(((TextView) tile.findViewById(R.id.text_cardview_menu)).getText() + " "
                    + (icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId()));
        }
        for (Object[] tile : TILES) {
            expected.add(tile[0] + " " + tile[1]);
        }
        // Comparing whole lists checks the order and the number of tiles as well as their content.
        assertEquals(expected, shown);
        assertTrue(screen(menu).contains("ABS Hydraulic W105"));
    }

    /** Taps a row of the popup a tile opened, and returns the screen it starts. */
    private Activity popupRow(int row) {
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
        // The click passes no row view, and uses the same number for both position and id.
        rows.performItemClick(null, row, row);
        return awaitStarted();
    }

    /**
     * Finishes the started screen so the next tile tap is made on the menu again, then calls
     * Host.shown().
     */
    private void back(Activity screen) {
        screen.finish();
        Host.shown();
    }

    @Test
    public void eachTileReachesItsScreen() {
        MenuActivity menu = openMenu(launch(), R.id.nav_trw_w105);
        for (Object[] tile : TILES) {
            // A null target means the tile opens a popup or sends a command instead of a screen;
            // these tiles are handled after the loop.
            if (tile[2] == null) {
                continue;
            }
            tapTile(menu, (String) tile[0]);
            Activity screen = awaitStarted();
            assertEquals(tile[2], screen.getClass());
            // On W105 the bleeding tile starts ServiceBleeding directly with type "3". On CV a
            // popup offers types "1" and "2" instead, as the last test checks.
            if (screen instanceof ServiceBleeding) {
                assertEquals("3", screen.getIntent().getStringExtra("type"));
            }
            back(screen);
        }

        tapTile(menu, "Vehicle Parameters");
        Activity screen = popupRow(0);
        assertEquals(ParameterSetActivity.class, screen.getClass());
        back(screen);
        tapTile(menu, "Vehicle Parameters");
        screen = popupRow(1);
        assertEquals(ParameterCheckActivity.class, screen.getClass());
        back(screen);

        tapTile(menu, "Clear Faults");
        // Clear Faults starts no screen: it sends EOL_DT and shows MyApplication.pd. The test
        // sends no reply, so the dialog is still showing when it is checked.
        assertTrue(awaitCommand("EOL_DT"));
        assertEquals("Clearing DTC...", shadowOf(MyApplication.pd).getMessage().toString());
        assertTrue(MyApplication.pd.isShowing());
    }

    @Test
    public void serviceBleedingOnCvOffersItsTwoTests() {
        MenuActivity menu = openMenu(launch(), R.id.nav_trw_cv);
        // The popup row index maps to the type extra: row 0 gives "1" and row 1 gives "2".
        String[] types = {"1", "2"};
        for (int row = 0; row < 2; row++) {
            // The tile is tapped again on each pass, so that popupRow reads the dialog this tap
            // opened as the latest one.
            tapTile(menu, "Service Bleeding");
            Activity screen = popupRow(row);
            assertEquals(ServiceBleeding.class, screen.getClass());
            assertEquals(types[row], screen.getIntent().getStringExtra("type"));
            back(screen);
        }
    }
}
