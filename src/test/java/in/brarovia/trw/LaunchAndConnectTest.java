package in.brarovia.trw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** Launch and connect, and a lost link; the reader's framing and the check-digit reply. */
public class LaunchAndConnectTest extends AppHarness {

    @Test
    public void launchConnectsAnswersTheIdAndShowsSettings() {
        HomeActivity home = launch();

        List<String> sent = module.commands();
        assertEquals(sent.toString(), 2, sent.size());
        assertEquals("©EXAMPLECO", sent.get(0));
        assertCheckDigitReply(sent.get(1));
        String shown = screen(home);
        for (String text : new String[] {"Bluetooth Connected", "Select Bluetooth Device", StandInModule.NAME,
                "Pair Bluetooth Device", "Firmware Update", "License Registration", "ABS Hydraulic W105", "Exit"}) {
            assertTrue(text + " in\n" + shown, shown.contains(text));
        }
        assertTrue(drawerOpen(home));
    }

    @Test
    public void withNoModuleSavedSettingsAsksForOne() {
        HomeActivity home = launchAsIs(false);

        String shown = screen(home);
        assertTrue(shown, shown.contains("Select Bluetooth device from list"));
        assertFalse(shown, shown.contains("Bluetooth Connected"));
        assertEquals(0, MyApplication.flag_bt_state);
        assertNull(MyApplication.bluetoothSocket);
    }

    @Test
    public void aSavedModuleNoLongerPairedIsForgotten() {
        module.choose(RuntimeEnvironment.getApplication());
        HomeActivity home = launchAsIs(false);

        assertTrue(screen(home).contains("No bluetooth device found please pair bluetooth device"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        assertEquals("", prefs.getString("bt_cnt_name", null));
        assertEquals("", prefs.getString("bt_mac", null));
    }

    /** Replies cut anywhere but between CR and LF are put together again before they are taken. */
    @Test
    public void readerJoinsRepliesSplitOverChunks() throws Exception {
        launch();
        String id = StandInModule.ID;

        chunk(id.substring(0, 4));
        chunk(id.substring(4, 9));
        chunk(id.substring(9) + "\r\n" + id.substring(0, 3));
        chunk(id.substring(3) + "\r\n");

        assertTrue(Host.waitFor(() -> replies().size() == 3, 5000));
        for (String reply : replies()) {
            assertCheckDigitReply(reply);
        }
    }

    /** Replies sharing a chunk are taken one by one, and so is one whose LF comes in the next chunk. */
    @Test
    public void readerSeparatesRepliesSharingAChunk() throws Exception {
        launch();
        String id = StandInModule.ID;

        chunk(id + "\r\n" + id + "\r\n");
        chunk(id + "\r");
        chunk("\n");

        assertTrue(replies().toString(), Host.waitFor(() -> replies().size() == 4, 5000));
        for (String reply : replies()) {
            assertCheckDigitReply(reply);
        }
    }

    /**
     * The splash screen and Settings answer the id with a trailing space too, and with the check
     * digit 0 where the digit sum is a multiple of ten.
     */
    @Test
    public void splashAndSettingsAnswerIdWithTrailingSpaceOrDigitSumOfTens() throws Exception {
        String tens = "35209100176147";
        module.pair();
        module.choose(RuntimeEnvironment.getApplication());
        Host.provideService();
        Host.launch(SplashActivity.class);
        Host.advance(1000);
        Host.advance(1000);
        assertTrue(Host.waitFor(() -> replies().size() == 1, 5000));
        module.send(StandInModule.ID + " ");
        module.send(tens);
        assertTrue(replies().toString(), Host.waitFor(() -> replies().size() == 3, 5000));
        Host.advance(2000);
        assertTrue(Host.startNext() instanceof HomeActivity);
        module.send(StandInModule.ID + " ");
        module.send(tens);
        assertTrue(replies().toString(), Host.waitFor(() -> replies().size() == 5, 5000));

        List<String> replies = replies();
        for (int i : new int[] {0, 1, 3}) {
            assertCheckDigitReply(replies.get(i));
        }
        assertCheckDigitReply(replies.get(2), tens);
        assertCheckDigitReply(replies.get(4), tens);
    }

    @Test
    public void aLostLinkIsReported() throws Exception {
        HomeActivity home = launch();
        letSnackbarGo();

        module.drop();

        assertTrue(Host.waitFor(() -> screen(home).contains("Bluetooth Connection Terminated"), 5000));
        assertEquals(0, MyApplication.flag_bt_state);
    }

    private List<String> replies() {
        return module.commands().stream().filter(c -> c.startsWith("©TRW")).collect(Collectors.toList());
    }

    /** Writes one raw chunk from the module's side and waits until the app has read it. */
    private void chunk(String text) throws Exception {
        OutputStream feeder = ((ShadowBluetoothSocket) Shadow.extract(MyApplication.bluetoothSocket)).getInputStreamFeeder();
        synchronized (feeder) {
            feeder.write(text.getBytes(StandardCharsets.UTF_8));
            feeder.flush();
        }
        assertTrue(Host.waitFor(() -> available() == 0, 2000));
    }

    private static int available() {
        try {
            return MyApplication.bluetoothSocket.getInputStream().available();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Draws the frames of the drawer's slide (Robolectric draws none by itself); tells whether it is open. */
    static boolean drawerOpen(HomeActivity home) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 40; i++) {
            Host.advance(16);
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(Gravity.LEFT);
    }

    /** "©TRW" and n, where the middle digit of n / 2 is the check digit of the module's id. */
    static void assertCheckDigitReply(String reply) {
        assertCheckDigitReply(reply, StandInModule.ID);
    }

    /** "©TRW" and n, where the middle digit of n / 2 is the check digit of the id. */
    static void assertCheckDigitReply(String reply, String id) {
        assertTrue(reply, reply.matches("©TRW\\d+"));
        int half = Integer.parseInt(reply.substring(4)) / 2;
        assertTrue(reply, half >= 100 && half <= 999 && Integer.parseInt(reply.substring(4)) % 2 == 0);
        int sum = 0;
        for (int i = 0; i < id.length(); i++) {
            int digit = id.charAt(i) - '0';
            sum += i % 2 == 1 ? (digit * 2) / 10 + (digit * 2) % 10 : digit;
        }
        assertEquals(reply, (10 - sum % 10) % 10, half / 10 % 10);
    }
}
