/*
 * Drives HomeActivity through both ways of quitting, the drawer's exit item and Back pressed
 * several times, and checks the confirmation dialog's text and what each answer leaves behind.
 * After the positive answer the Bluetooth socket is disconnected, the activity is finishing and
 * the adapter is disabled; after the negative answer all three are as before. Both tests use
 * answer, which clicks a button on the latest dialog and then settles for 50 ms before the caller
 * asserts.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Leaving the app from the drawer or with Back twice. */
public class ExitTest extends AppHarness {
    private static final String ASK = "Do you want exit the Application?";

    @Test
    public void exitFromTheDrawerClosesTheLinkAndBluetooth() {
        HomeActivity home = launch();

        drawer(home, R.id.nav_exit);
        assertEquals(ASK, dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);

        assertFalse(MyApplication.bluetoothSocket.isConnected());
        assertTrue(home.isFinishing());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /** One Back opens the drawer; a second within two seconds asks; No leaves all as it was. */
    @Test
    public void backTwiceWithinTwoSecondsAsks() {
        HomeActivity home = launch();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).closeDrawers();
        assertFalse(LaunchAndConnectTest.drawerOpen(home));

        home.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertTrue(LaunchAndConnectTest.drawerOpen(home));
        assertNull(dialogMessage());

        // Advancing the clock by 2000 ms lets the window opened by the first Back lapse, so the
        // next Back shows no dialog; the third Back, with no time advanced, falls inside the new
        // window and asks.
        Host.advance(2000);
        home.onBackPressed();
        assertNull("the window has closed", dialogMessage());
        home.onBackPressed();
        assertEquals(ASK, dialogMessage());
        answer(DialogInterface.BUTTON_NEGATIVE);

        assertNull(dialogMessage());
        assertTrue(MyApplication.bluetoothSocket.isConnected());
        assertFalse(home.isFinishing());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /**
     * Casts the latest dialog to the support-library AlertDialog, so a framework dialog here would
     * fail with ClassCastException; the settle runs before the caller checks the socket, adapter
     * and activity.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.settle(50);
    }
}
