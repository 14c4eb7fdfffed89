/*
 * Tests the settings entries "app_about" and "privacy_policy" from the home screen, through the
 * AppHarness helpers. With a module link, About sends "ABOUT" and lists two app rows, then the ten
 * comma-separated fields of the module's reply, with the last field turned into a status word;
 * each later reply of that shape replaces the rows. Without a link only the app rows show. The
 * privacy screen must show its text and go back to the same home instance.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Settings "privacy_policy" and "app_about". */
public class AboutAndPrivacyTest extends AppHarness {

    @Test
    public void aboutAsksModuleAndShowsItsTenFields() throws Exception {
        HomeActivity home = launch();
        tapSetting(home, "app_about");
        AboutActivity about = (AboutActivity) awaitStarted();
        assertTrue(awaitCommand("ABOUT"));
        moduleSays("TRW0001,352091001761480,FW01,2.1.0,EC12,HW3,BL1.2,57,4,2");
        // The fields fill the rows in reply order after the two app rows, and the final "2" reads
        // AUTHORIZED.
        assertEquals(List.of("Application Name: ECU SCAN", "App Version No: 1.0.4", "DEVICE SERIAL NO: TRW0001",
                "IMEI NO: 352091001761480", "DEVICE FWID: FW01", "FIRMWARE VERSION: 2.1.0", "EC VERSION: EC12",
                "HARDWARE VERSION: HW3", "BOOT VERSION: BL1.2", "RUN COUNT: 57", "UPDATE COUNT: 4",
                "DEVICE STATUS: AUTHORIZED"), rows(about));
        // The status digit: 0 demo, 1 expired.
        moduleSays("TRW0001,352091001761480,FW01,2.1.0,EC12,HW3,BL1.2,57,4,0");
        // Index 11 is the twelfth and last row, the status.
        assertEquals("DEVICE STATUS: DEMO", rows(about).get(11));
        moduleSays("TRW0001,352091001761480,FW01,2.1.0,EC12,HW3,BL1.2,57,4,1");
        assertEquals("DEVICE STATUS: EXPIRED", rows(about).get(11));
        // A line of fourteen characters that is not the module's id is passed over.
        moduleSays("FW UPDATE DONE");
        // The status still reading EXPIRED shows that the line changed no row.
        assertEquals("DEVICE STATUS: EXPIRED", rows(about).get(11));
        View banner = about.findViewById(R.id.adView);
        // The ad banner must be an AdView and must actually be visible.
        assertTrue(banner instanceof AdView && banner.isShown());
    }

    @Test
    public void aboutWithoutLinkShowsAppNameAndVersion() {
        HomeActivity home = launchAsIs(false);
        tapSetting(home, "app_about");
        AboutActivity about = (AboutActivity) awaitStarted();
        // No ABOUT reply arrives here, so the list stops after the two app rows.
        assertEquals(List.of("Application Name: ECU SCAN", "App Version No: 1.0.4"), rows(about));
        assertTrue(about.findViewById(R.id.adView).isShown());
    }

    @Test
    public void privacyPolicyShowsTextAndBackCloses() {
        HomeActivity home = launch();
        tapSetting(home, "privacy_policy");
        PrivacyPolicy policy = (PrivacyPolicy) awaitStarted();
        // The whole screen text is the failure message, so a failed check prints what was shown.
        assertTrue(screen(policy), screen(policy).contains("Sent to the diagnostic module"));
        policy.onBackPressed();
        // assertSame, not assertEquals: going back must reveal the very home instance launched
        // earlier.
        assertSame(home, Host.shown());
    }

    /** Each row of the About list as the list shows it: "label value". */
    private static List<String> rows(AboutActivity about) {
        // Each row's view is built afresh, with no recycled view, and its texts are joined by
        // single spaces. A list without an adapter gives an empty list.
        ListView list = about.findViewById(R.id.lv_about);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(String.join(" ", Host.texts(adapter.getView(i, null, list))));
        }
        return rows;
    }
}
