/*
 * Checks that XmlParser.load_ecu sends the definition's ECU command to MyApplication.outputStream
 * and fills Database, and that each query reads the stored rows back in document order. The two
 * truncate calls are then shown to empty their own tables only.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** XmlParser.load_ecu stores a definition through Database, whose queries read it back. */
public class DefinitionDatabaseTest extends AppHarness {
    /**
     * One ECU command, two parameter sets, two trouble codes and a cause for one of them. Brake
     * Switch has no unit, and the queries return that unit as an empty column.
     */
    static final String XML = "<definition><ecu command=\"$ECU9\"/>\n"
            + "<parameter_set name=\"ECU Details\" command=\"PS1\"><parameter><id>1</id><name>VIN</name>"
            + "<read_command>R9_D1</read_command></parameter></parameter_set>\n"
            + "<parameter_set name=\"Parameter Set 1\" command=\"PS2\">"
            + "<parameter><id>1</id><name>Vehicle Speed</name><unit>km/h</unit><type>float</type>"
            + "<supports_graphics>true</supports_graphics><read_command>R9_01</read_command></parameter>\n"
            + "<parameter><id>2</id><name>Brake Switch</name><type>ONOFF</type>"
            + "<supports_graphics>false</supports_graphics><read_command>R9_07</read_command></parameter></parameter_set>\n"
            + "<trouble_codes><tc code=\"C0045\">Rear Left Wheel Speed Sensor Circuit</tc><tc code=\"C0050\">Rear Right</tc></trouble_codes>\n"
            + "<cause_and_remedy><tc code=\"C0045\"><cause>Harness damaged</cause></tc></cause_and_remedy></definition>";

    /** Every row of the cursor, its columns joined by commas. */
    static List<String> rows(Cursor c) {
        // Reads forward from the cursor's current position and closes it at the end, so each
        // cursor passed in is used up once.
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            List<String> row = new ArrayList<>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // getString reads every column as text, so ids and graphics flags appear in the
                // expected rows as strings such as 1 and true.
                row.add(c.getString(i));
            }
            rows.add(String.join(",", row));
        }
        c.close();
        return rows;
    }

    @Test
    public void loadEcuStoresTheDefinitionAndTheQueriesReadItBack() {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Capturing the stream shows that this parser sends only the bare ECU command, with no
        // line ending after it.
        MyApplication.outputStream = sent;
        XmlParser parser = new XmlParser(RuntimeEnvironment.getApplication());
        parser.load_ecu(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
        assertEquals("$ECU9", sent.toString());

        Database db = parser.db;
        // The set names come back in document order, and ECU Details is among them.
        assertEquals(List.of("ECU Details", "Parameter Set 1"), rows(db.get_parameter_set()));
        // Each row holds set name, set command, id, name, unit, type, graphics flag and read
        // command, one row per parameter of the set.
        assertEquals(List.of("Parameter Set 1,PS2,1,Vehicle Speed,km/h,float,true,R9_01",
                "Parameter Set 1,PS2,2,Brake Switch,,ONOFF,false,R9_07"), rows(db.get_parameter_set_info("Parameter Set 1")));
        // The _disp query returns name and type only, and _unit_disp returns the unit only, each
        // in parameter order.
        assertEquals(List.of("Vehicle Speed,float", "Brake Switch,ONOFF"), rows(db.get_parameter_set_info_disp("Parameter Set 1")));
        assertEquals(List.of("km/h", ""), rows(db.get_parameter_set_unit_disp("Parameter Set 1")));
        assertEquals(List.of("Rear Left Wheel Speed Sensor Circuit"), rows(db.get_tc_info("C0045")));
        assertEquals(List.of("Rear Right"), rows(db.get_tc_info("C0050")));

        // truncate_tc empties the trouble codes but keeps both parameter sets until
        // truncate_parameter_set runs.
        db.truncate_tc();
        assertEquals(List.of(), rows(db.get_tc_info("C0045")));
        assertEquals(2, rows(db.get_parameter_set()).size());
        db.truncate_parameter_set();
        assertEquals(List.of(), rows(db.get_parameter_set()));
    }
}
