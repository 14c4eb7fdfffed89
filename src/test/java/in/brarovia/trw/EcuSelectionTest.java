/*
 * Covers picking an ECU from HomeActivity's drawer: a module answering INITOK, INITFAIL or Invalid
 * Command, an expired tool, and no link. It also calls the two static load_ecu loaders,
 * HomeActivity's and RecyclerViewAdapter's, directly on a small definition. loaded() reduces every
 * list in MyApplication that a definition fills to one line each, so a single comparison shows
 * what a pick loaded. The loader tests skip the launch, so they set MyApplication's pd,
 * outputStream and ECU fields themselves.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Selecting an ECU from HomeActivity's drawer, and the rules of HomeActivity.load_ecu. */
public class EcuSelectionTest extends AppHarness {
    /**
     * The one message shown for a failed ECU pick; the newline splits it over two lines.
     */
    static final String FAILED = "ECU communication failed\nPlease ensure module is connected with correct vehicle";

    static <T> String join(List<T> list, Function<T, String> f) {
        // An empty list joins to an empty string.
        return list.stream().map(f).collect(Collectors.joining(","));
    }

    /** Size, first and last entry of a list. */
    static <T> String span(List<T> l, Function<T, String> f) {
        // For example, 19 read commands from R9_01 to R9_24 give "19 R9_01..R9_24", while an empty
        // list gives just "0".
        return l.size() + (l.isEmpty() ? "" : " " + f.apply(l.get(0)) + ".." + f.apply(l.get(l.size() - 1)));
    }

    /** What MyApplication's lists hold, one line per list. */
    static String loaded() {
        // The lists appear in a fixed order. The act_list line is prefixed directly by
        // str_act_type, with nothing added between them.
        return String.join("\n", span(MyApplication.ecu_details_list, o -> o.str_name),
                span(MyApplication.para_list, o -> o.str_read), span(MyApplication.tc_data_code, o -> o),
                span(MyApplication.tclist, o -> o.str_tc), span(MyApplication.trlist, o -> o.str_tc),
                span(MyApplication.telist, o -> o.str_tc), span(MyApplication.dtcchecklist, o -> o.str_tc),
                span(MyApplication.dtcsteplist, o -> o.str_tc), span(MyApplication.adjlist, o -> o.str_write),
                MyApplication.str_act_type + span(MyApplication.act_list, o -> o),
                span(MyApplication.sub_parm_list, o -> o.str_sub_set_name + ":" + o.str_name),
                span(MyApplication.freezelist, o -> o.str_name), span(MyApplication.bitextlist, o -> o.str_set + o.str_id));
    }

    @Test
    public void drawerLoadsTheChosenDefinitionAndTheOtherReplacesIt() throws Exception {
        HomeActivity home = launch();
        MenuActivity menu = openMenu(home, R.id.nav_trw_w105);
        // The ECU command sent carries the vehicle after a dash and the device location after @;
        // freshProcess set that location to NA.
        assertTrue(module.commands().contains("$ECU9-ABS Hydraulic W105@NA"));
        assertEquals(String.join("\n", "6 VIN..Manufacturing Date", "19 R9_01..R9_24", "4 C0045..C0561",
                "3 C0045..C0121", "2 C0045..C0121", "2 C0045..C0121", "2 C0045..C0121", "3 C0045..C0121",
                "4 AW9_01..AW9_04", "ACT_W105_5 Inlet Valve Front Left..ABS Warning Lamp",
                "2 subparm_pressure:Master Cylinder Pressure..subparm_pressure:Accumulator Pressure",
                "4 Vehicle Speed at Fault..Ambient Temperature at Fault", "6 BITEXT10..BITEXT32"), loaded());

        // After going back, the second pick must replace every list rather than add to it, which
        // the CV counts below show by differing from the W105 ones.
        menu.onBackPressed();
        Host.shown();
        openMenu(home, R.id.nav_trw_cv);
        assertTrue(module.commands().contains("$ECU8-ABS Hydraulic CV@NA"));
        assertEquals(String.join("\n", "5 VIN..Hardware Version", "19 R8_01..R8_24", "4 C0035..C0245",
                "3 C0035..C0110", "2 C0035..C0110", "2 C0035..C0110", "2 C0035..C0110", "3 C0035..C0110",
                "5 AW8_01..AW8_05", "ACT_CV_5 Front Left Modulator Valve..ABS Warning Lamp",
                "3 subparm_axle:Front Axle Load..subparm_axle:Load Sensor Supply",
                "4 Vehicle Speed at Fault..Fault Occurrence Count", "6 BITEXT10..BITEXT22"), loaded());
    }

    @Test
    public void expiredOpensSignUpAndFailuresShowTheirMessage() throws Exception {
        HomeActivity home = launch();
        // No $ECU answer is set here, and the pick opens SignUpActivity with the expired-tool text
        // instead of the menu.
        letSnackbarGo();
        drawer(home, R.id.nav_trw_cv);
        Activity signUp = awaitStarted();
        assertTrue(signUp instanceof SignUpActivity);
        Host.settle(200);
        assertTrue(screen(signUp).contains("Tool Expired please provide Authentication Key"));
        signUp.onBackPressed();
        Host.shown();

        for (String reply : new String[] {"INITFAIL", "Invalid Command"}) {
            // Resetting ShadowDialog lets dialogMessage see only the dialog raised in this round,
            // not the one left from the last.
            ShadowDialog.reset();
            module.reply("$ECU", reply);
            drawer(home, R.id.nav_trw_w105);
            // Both answers must lead to the same FAILED message.
            Host.waitFor(() -> FAILED.equals(dialogMessage()), 5000);
            assertEquals(reply, FAILED, dialogMessage());
        }
    }

    @Test
    public void withoutALinkTheDrawerAsksToConnect() {
        // Nothing was paired, so launchAsIs(false) waits only briefly for the greeting and the app
        // runs without a link.
        HomeActivity home = launchAsIs(false);
        drawer(home, R.id.nav_trw_w105);
        assertEquals("Please Connect to module", ShadowToast.getTextOfLatestToast());
        // str_ecu staying empty shows that no ECU was chosen.
        assertEquals("", MyApplication.str_ecu);
    }

    /**
     * Late lists its read_command before its name, ECU Details follows an ordinary set, and two
     * sub_sets and two bitext_sets each hold an entry with the same id. Only their section names
     * tell those entries apart.
     */
    static final String RULES_XML = "<definition><ecu command=\"$T\"/>"
            + "<parameter_set name=\"Set A\" command=\"PA\">"
            + "<parameter><id>1</id><name>Speed</name><unit>km/h</unit><type>float</type>"
            + "<supports_graphics>true</supports_graphics><read_command>RA1</read_command></parameter>"
            + "<parameter><id>2</id><read_command>RA2</read_command><name>Late</name></parameter></parameter_set>"
            + "<parameter_set name=\"ECU Details\" command=\"PS1\">"
            + "<parameter><id>1</id><name>VIN</name><read_command>RD1</read_command></parameter></parameter_set>"
            + "<trouble_codes><tc code=\"C1\">Desc one</tc></trouble_codes>"
            + "<cause_and_remedy><tc code=\"C1\"><cause>c</cause><check>k</check></tc></cause_and_remedy>"
            + "<sub_set name=\"subparm_x\"><parameter><id>1</id><name>X1</name><read_command>RX1</read_command></parameter></sub_set>"
            + "<sub_set name=\"subparm_y\"><parameter><id>1</id><name>Y1</name><read_command>RY1</read_command></parameter></sub_set>"
            + "<bitext_set name=\"BITEXT1\"><entry><id>0</id><name>Off</name></entry></bitext_set>"
            + "<bitext_set name=\"BITEXT2\"><entry><id>0</id><name>Hold</name></entry></bitext_set>"
            + "</definition>";

    @Test
    public void loadEcuClosesRecordsByTheirLastChildAndKeysEntriesBySection() {
        // load_ecu is called without a launch, so the progress dialog, output stream, ECU flag and
        // vehicle name are set by hand.
        MyApplication.pd = new ProgressDialog(RuntimeEnvironment.getApplication());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        MyApplication.outputStream = sent;
        MyApplication.flag_ecu = 9;
        MyApplication.str_ecu_vehicle = "Van";
        // A left-over check entry shows that this loader clears dtcchecklist first, since only
        // C1:k remains afterwards.
        MyApplication.dtcchecklist.add(new DtcCheckObject("OLD", "left over"));
        HomeActivity.inputstream = new ByteArrayInputStream(RULES_XML.getBytes(StandardCharsets.UTF_8));
        HomeActivity.load_ecu();

        // This loader sends the command with vehicle, location and CR LF, unlike XmlParser's bare
        // command.
        assertEquals("$T-Van@NA\r\n", sent.toString());
        // A parameter's fields are taken up to its read_command, so Late's name, read after it, is
        // lost. The second record therefore has an empty name, unit, type and graphics flag.
        assertEquals("PA:1:Speed:km/h:float:true:RA1,PA:2:::::RA2",
                join(MyApplication.para_list, o -> String.join(":", o.str_parameter_set_command, o.str_id, o.str_name,
                        o.str_unit, o.str_type, o.str_support_graphics, o.str_read)));
        assertEquals("ECU Details:PS1:VIN:RD1", join(MyApplication.ecu_details_list,
                o -> o.str_parameter_set_name + ":" + o.str_parameter_set_command + ":" + o.str_name + ":" + o.str_read));
        // Entries with equal ids stay distinct because each keeps its own section's name.
        assertEquals("subparm_x:X1:RX1,subparm_y:Y1:RY1",
                join(MyApplication.sub_parm_list, o -> o.str_sub_set_name + ":" + o.str_name + ":" + o.str_read));
        assertEquals("BITEXT1:0:Off,BITEXT2:0:Hold", join(MyApplication.bitextlist, o -> o.str_set + ":" + o.str_id + ":" + o.str_name));
        // C1's cause goes to tclist and its check to dtcchecklist.
        assertEquals("C1:c C1:k", MyApplication.tclist.get(0).str_tc + ":" + MyApplication.tclist.get(0).str_cause
                + " " + join(MyApplication.dtcchecklist, o -> o.str_tc + ":" + o.str_check));
    }

    @Test
    public void adapterLoaderKeepsTheSetCommandAndReplacesChecksAndSteps() {
        MyApplication.pd = new ProgressDialog(RuntimeEnvironment.getApplication());
        MyApplication.outputStream = new ByteArrayOutputStream();
        MyApplication.dtcchecklist.add(new DtcCheckObject("OLD", "left over"));
        // Left-over entries in both lists show that this loader replaces checks and steps. The
        // steps list ends empty, which leaves a trailing space in the expected string, because the
        // definition has no step.
        MyApplication.dtcsteplist.add(new DtcStepObject("OLD", "left over"));
        RecyclerViewAdapter.inputstream = new ByteArrayInputStream(RULES_XML.getBytes(StandardCharsets.UTF_8));
        RecyclerViewAdapter.load_ecu();

        // Every parameter keeps its set's command PA.
        assertEquals("PA:RA1,PA:RA2", join(MyApplication.para_list, o -> o.str_parameter_set_command + ":" + o.str_read));
        assertEquals("C1:k ", join(MyApplication.dtcchecklist, o -> o.str_tc + ":" + o.str_check)
                + " " + join(MyApplication.dtcsteplist, o -> o.str_tc + ":" + o.str_step));
    }
}
