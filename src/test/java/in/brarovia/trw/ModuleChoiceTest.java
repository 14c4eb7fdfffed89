/*
 * Drives the Bluetooth settings entries "bt_mac" and "bt_pair" on the home screen through
 * Robolectric shadows of the adapter, devices and broadcasts. Choosing a bonded device saves its
 * address under "bt_mac" in the default shared preferences and starts a connection, which the
 * module field records as commands. For pairing, the test plays the host's role by broadcasting
 * ACTION_FOUND and ACTION_DISCOVERY_FINISHED, then reads the dialog the app builds. Other tests
 * cover pairing with Bluetooth off, a search that finds no TRW device, and the link closed when
 * the device list opens.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** Choosing the module among the paired devices, and pairing a new one. */
public class ModuleChoiceTest extends AppHarness {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Test
    public void choosingAPairedDeviceSavesItAndConnects() {
        BluetoothDevice paired = module.pair();
        // The bonded set holds the module's device and a second device, so the list must offer
        // both as "name\naddress".
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(paired, device("00:11:22:33:44:55", "Phone"))));
        HomeActivity home = launchAsIs(false);

        tapSetting(home, "bt_mac");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose Bluetooth Device", shadowOf(list).getTitle().toString());
        // The items are sorted before comparing, so the iteration order of the HashSet behind the
        // bonded devices does not matter.
        String[] items = Arrays.stream(shadowOf(list).getItems()).map(CharSequence::toString).sorted().toArray(String[]::new);
        String chosen = StandInModule.NAME + "\n" + StandInModule.ADDRESS;
        assertArrayEquals(new String[] {"Phone\n00:11:22:33:44:55", chosen}, items);

        // The click uses the index in the unsorted items, because that is the order the dialog
        // itself holds.
        shadowOf(list).clickOnItem(Arrays.asList(shadowOf(list).getItems()).indexOf(chosen));

        // Right after the pick, the latest dialog is the one showing "Connecting...".
        assertEquals("[Connecting...]", progress());
        assertEquals(StandInModule.ADDRESS, PreferenceManager.getDefaultSharedPreferences(app).getString("bt_mac", ""));
        // Waits up to 5000 ms for at least two commands and the connected text. The second
        // command, at index 1, is the one checked as the check-digit reply.
        assertTrue(Host.waitFor(() -> module.commands().size() >= 2 && screen(home).contains("Bluetooth Connected"), 5000));
        LaunchAndConnectTest.assertCheckDigitReply(module.commands().get(1));
        // An empty result means the progress dialog has closed by the time the connection is
        // reported.
        assertEquals("", progress());
        assertTrue(LaunchAndConnectTest.drawerOpen(home));
        assertEquals(StandInModule.NAME, settings(home).findPreference("bt_mac").getSummary());
    }

    /** Only new devices whose name holds "TRW" are offered; a pick bonds it and shows Settings anew. */
    @Test
    public void discoveryOffersNewTrwDevicesAndAPickBondsIt() {
        HomeActivity home = launch();
        // next() would throw if launch left nothing bonded. The first bonded device is found again
        // below, to show that an already bonded device is not offered.
        BluetoothDevice paired = adapter.getBondedDevices().iterator().next();
        BluetoothDevice fresh = device("00:1A:7D:DA:71:20", "TRW VCI 2");
        // setCreatedBond(true) lets createBond succeed on this device, so the pick can reach
        // BOND_BONDED.
        shadowOf(fresh).setCreatedBond(true);
        // Coarse location is granted before every pairing search in this class.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The fragment shown before pairing is kept so the test can later check that a different
        // instance replaced it.
        PreferenceFragment before = settings(home);

        tapSetting(home, "bt_pair");
        assertEquals("[Searching Bluetooth Devices]", progress());
        assertTrue(adapter.isDiscovering());
        // Four found broadcasts arrive: fresh twice, a headset, and the bonded device. The list
        // must end with exactly "TRW VCI 2", so the duplicate, the name without "TRW" and the
        // bonded device are all left out.
        found(fresh);
        found(device("00:11:22:33:44:66", "Headset"));
        found(paired);
        found(fresh);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Host.settle(50);

        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pair Bluetooth", shadowOf(list).getTitle().toString());
        assertArrayEquals(new CharSequence[] {"TRW VCI 2"}, shadowOf(list).getItems());
        shadowOf(list).clickOnItem(0);
        Host.settle(50);

        assertEquals(BluetoothDevice.BOND_BONDED, fresh.getBondState());
        assertTrue(settings(home) instanceof SettingsFragment);
        assertNotSame(before, settings(home));

        // A search from the Settings shown anew is answered by it alone, not by the one it replaced.
        tapSetting(home, "bt_pair");
        // If the replaced fragment also answered the broadcast, it would add a dialog of its own,
        // and the shown + 1 check would fail.
        int shown = ShadowDialog.getShownDialogs().size();
        // No device is found in this second search, so the only reply expected is the none-found
        // message.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Host.settle(50);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("No Bluetooth Device found", dialogMessage());
    }

    @Test
    public void pairWithBluetoothOffAsksToEnableItAndSearchesOnceItIsOn() {
        HomeActivity home = launch();
        letSnackbarGo();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        // With the adapter disabled, the tap leads to the enable prompt rather than discovery.
        // Advancing 1000 ms lets the prompt reach the screen, and the screen text is the failure
        // message if it does not.
        adapter.disable();
        tapSetting(home, "bt_pair");
        Host.advance(1000);
        assertTrue(screen(home), screen(home).contains("Please Enable Bluetooth"));
        adapter.enable();
        // A second tap is needed after enabling; discovery starts from this tap.
        tapSetting(home, "bt_pair");

        assertTrue(adapter.isDiscovering());
        assertEquals("[Searching Bluetooth Devices]", progress());
    }

    /** Opening the device list closes the link: its reader stops at the next line and reports the loss once. */
    @Test
    public void theLinkClosedByTheDeviceListStopsItsReader() throws Exception {
        HomeActivity home = launch();

        tapSetting(home, "bt_mac");
        // The line is sent after the device list closed the link. Settling for 300 ms gives the
        // reader time to take it, then all broadcast intents the app sent are searched for
        // "bt_fail" in the "Data" extra, and exactly one must be found.
        module.send("BUSY");
        Host.settle(300);

        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(sent -> "bt_fail".equals(sent.getStringExtra("Data"))).count());
    }

    @Test
    public void discoveryWithoutTrwDevicesSaysNoneFound() {
        HomeActivity home = launch();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        tapSetting(home, "bt_pair");
        // Only a headset is found, and its name lacks "TRW", so nothing qualifies for the list.
        found(device("00:11:22:33:44:66", "Headset"));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Host.settle(50);

        assertEquals("No Bluetooth Device found", dialogMessage());
    }

    /** The texts of the progress dialog shown. */
    private static String progress() {
        Dialog shown = ShadowDialog.getLatestDialog();
        // Host.texts collects the texts of the dialog's decor view. An empty string stands for a
        // latest dialog that is no longer showing.
        return shown.isShowing() ? Host.texts(shown.getWindow().getDecorView()).toString() : "";
    }

    private static BluetoothDevice device(String address, String name) {
        // The name is set through the shadow, because BluetoothDevice has no public setter for it.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The host's part of discovery: a device found nearby. */
    private void found(BluetoothDevice device) {
        // Settling 20 ms after each broadcast lets its receiver handle it before the next one
        // arrives.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Host.settle(20);
    }
}
