/*
 * Opens ECU Details from the W105 menu and answers its PS1 with six comma-separated fields. It
 * then checks that the list pairs each field with its label, in order, under the ECU Details
 * title.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The ECU Details tile sends PS1 and shows each name with its value. */
public class EcuDetailsTest extends AppHarness {
    @Test
    public void ecuDetailsShowsEachNameWithItsValue() throws Exception {
        tapTile(openMenu(launch(), R.id.nav_trw_w105), "ECU Details");
        Activity details = awaitStarted();
        assertTrue(awaitCommand("PS1"));
        // The fields are matched to labels by position. Waiting for the sixth field to appear
        // shows that the whole reply has been taken.
        moduleSays("VIN90001,PN-9-100,T9,SW9.2,CAL9A,2019-05-01");
        assertTrue(Host.waitFor(() -> screen(details).contains("2019-05-01"), 5000));

        // Reads only the rows the ListView has laid out, taking txt_id as the label and txt_fName
        // as the value.
        ListView rows = details.findViewById(R.id.listView3);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            shown.add(((TextView) row.findViewById(R.id.txt_id)).getText() + " = "
                    + ((TextView) row.findViewById(R.id.txt_fName)).getText());
        }
        assertEquals(List.of("VIN = VIN90001", "ECU Part Number = PN-9-100", "ECU Type Number = T9",
                "Software Version = SW9.2", "Calibration ID = CAL9A", "Manufacturing Date = 2019-05-01"), shown);
        assertTrue(screen(details).contains("ECU Details"));
    }
}
