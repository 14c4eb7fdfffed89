/*
 * Opens Performance Analysis for the W105 ECU, checks its nine parameter names in order, taps one
 * and follows the graph's commands and plotted points. "#STOP" goes out first, and the read
 * command follows only after 500 ms. Back sends "#STOP" a second time. points reads the first
 * series of the static GraphActivity.graph.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.series.DataPointInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class GraphTest extends AppHarness {

    private Activity graphFor(String name) {
        tapTile(openMenu(launch(), R.id.nav_trw_w105), "Performance Analysis");
        Activity graph = awaitStarted();
        ListView list = graph.findViewById(R.id.lv_graph);
        assertEquals(Arrays.asList("Vehicle Speed", "FL Wheel Speed", "FR Wheel Speed", "RL Wheel Speed", "RR Wheel Speed",
                "Supply Voltage", "Master Cylinder Pressure", "Accumulator Pressure", "Steering Angle"), ParameterSetTest.items(list));
        // Finds the row by its name; indexOf gives -1 if the name is missing, and 0 is passed as
        // the id.
        list.performItemClick(null, ParameterSetTest.items(list).indexOf(name), 0);
        return graph;
    }

    /** The plotted points as "x:y". */
    private static List<String> points() {
        List<String> points = new ArrayList<>();
        // getValues(0, 40) returns the points whose x lies from 0 to 40, which covers the few
        // replies fed here.
        Iterator<DataPointInterface> it = GraphActivity.graph.getSeries().get(0).getValues(0, 40);
        while (it.hasNext()) {
            DataPointInterface p = it.next();
            // The int cast truncates, so the expected "2:16" for the reply 15.6 means the app
            // itself rounded that value before plotting it.
            points.add((int) p.getX() + ":" + (int) p.getY());
        }
        return points;
    }

    @Test
    public void tappedParameterIsReadAndPlotted() throws Exception {
        Activity graph = graphFor("Master Cylinder Pressure");
        assertTrue(awaitCommand("#STOP"));
        assertFalse(module.commands().contains("R9_S1"));
        Host.advance(500);
        assertTrue(awaitCommand("R9_S1"));
        assertEquals("Master Cylinder Pressure", ((TextView) graph.findViewById(R.id.tv_graph)).getText().toString());

        moduleSays("12");
        moduleSays("15.6");
        moduleSays("20");
        // x counts accepted replies from 1, and 15.6 is expected to appear as 16.
        assertEquals(Arrays.asList("1:12", "2:16", "3:20"), points());

        graph.onBackPressed();
        Host.settle(150);
        assertEquals(2, Collections.frequency(module.commands(), "#STOP"));
    }

    @Test
    public void onlyNumbersArePlotted() throws Exception {
        graphFor("Vehicle Speed");
        Host.advance(500);
        assertTrue(awaitCommand("R9_01"));
        moduleSays("abc");
        moduleSays("10,20");
        moduleSays("-3");
        // "abc" and "10,20" add no point, so -3 takes x 1, which also shows that negative values
        // are kept.
        assertEquals(Arrays.asList("1:-3"), points());
    }
}
