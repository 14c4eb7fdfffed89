/*
 * Enters a key in the device_fota setting, then checks what is written to the module and what the
 * app shows for each reply. enterKey sets the preference's edit text and clicks OK on its dialog.
 * copyOfWrites is taken before the key is entered, so the raw bytes, CRLF included, can be
 * compared. Each FOTA reply is fed in turn and its message must appear among the dialog texts, and
 * an empty key must add no command.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** Settings "device_fota" sends the key as FOTA1_<key> and shows the module's progress. */
public class FirmwareUpdateTest extends AppHarness {

    @Test
    public void keySentAndEachReplyShowsItsMessage() throws Exception {
        HomeActivity home = launch();
        ByteArrayOutputStream sent = copyOfWrites();
        enterKey(home, "K123");
        assertTrue(awaitCommand("FOTA1_K123"));
        // The capture holds only this line, so nothing else was written between copyOfWrites and
        // the key.
        assertEquals("FOTA1_K123\r\n", sent.toString("UTF-8"));

        String[][] replies = {
                {"FOTA_INIT", "FOTA Initialized"},
                {"FOTA_CONNECT", "Server Connect Success"},
                {"FOTA_UNLOCK", "Access Authorized"},
                {"FOTA_GET_40", "Downloading Firmware 40%"},
                {"FOTA_GET_100", "Downloading Firmware 100%"},
                {"FOTA_REBOOT", "Device will restart within few seconds..."},
                {"FOTA_FAIL", "Firmware Upgrade failed"},
                {"FOTA_LOCK", "Access Unauthorized"},
        };
        // The replies are fed one after another into the same session; the two GET replies expect
        // the percentage carried in the reply, such as 40 for FOTA_GET_40.
        for (String[] reply : replies) {
            moduleSays(reply[0]);
            String shown = dialogTexts();
            assertTrue(reply[0] + ": " + shown, shown != null && shown.contains(reply[1]));
        }
    }

    @Test
    public void emptyKeyAsksForKeyAndSendsNothing() throws Exception {
        HomeActivity home = launch();
        letSnackbarGo();
        // The count is taken after launch, so the equality below shows that the empty key sent
        // nothing new.
        int before = module.commands().size();
        enterKey(home, "");
        Host.advance(1000);
        assertTrue(screen(home), screen(home).contains("Please Enter Key"));
        assertEquals(before, module.commands().size());
    }

    /** Taps the entry, types the key into its dialog and presses OK. */
    private static void enterKey(HomeActivity home, String key) {
        tapSetting(home, "device_fota");
        EditTextPreference fota = (EditTextPreference) settings(home).findPreference("device_fota");
        // Sets the key on the preference's own EditText and then presses the dialog's positive
        // button, which is how the value reaches the app.
        fota.getEditText().setText(key);
        ((AlertDialog) fota.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(100);
    }
}
