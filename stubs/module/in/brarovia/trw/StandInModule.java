// Stand-in for the Bluetooth vehicle-interface module, a device these machines lack. It runs under
// Robolectric as a paired device at a fixed address and serves the RFCOMM socket that the app
// opens to it: every write the app flushes is one command, and every reply line is written as its
// own chunk ending in CR LF. Licence and expiry stay in force: "USERKEY:" is always refused with
// SERIALFAIL, and the ECU selection line is answered EXPIRED unless the caller's table says
// otherwise.
package in.brarovia.trw;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class StandInModule {
    public static final String ADDRESS = "00:1A:7D:DA:71:13";
    public static final String NAME = "TRW VCI";
    /** The module's 14-digit id, sent in answer to the app's greeting. */
    public static final String ID = "35209100176148";

    private final Map<String, List<String>> replies = new LinkedHashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private BluetoothDevice device;
    private volatile BluetoothSocket socket;
    private volatile boolean stopped;

    /** Answers a command equal to, or starting with, prefix with these lines. The longest prefix wins. */
    public StandInModule reply(String prefix, String... lines) {
        replies.put(prefix, Arrays.asList(lines));
        return this;
    }

    /** Makes the module a paired device and starts serving the app's connections to it. */
    public BluetoothDevice pair() {
        device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singleton(device)));
        Thread server = new Thread(this::serve, "stand-in module");
        server.setDaemon(true);
        server.start();
        return device;
    }

    /** Saves the module as the chosen one, as a pick in Settings does. */
    public void choose(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("bt_cnt_name", NAME).putString("bt_mac", ADDRESS).commit();
    }

    /**
     * Stops serving. The serving thread stays parked: it wrote last to the app's side of the link,
     * and a pipe whose writer has ended breaks, which the app would report as a lost link.
     */
    public void stop() {
        stopped = true;
    }

    /** Drops the link, as when the module loses power: the app's reader sees the end of the stream. */
    public void drop() throws IOException {
        BluetoothSocket current = socket;
        if (current != null) {
            ((ShadowBluetoothSocket) Shadow.extract(current)).getInputStreamFeeder().close();
        }
    }

    /** The commands received so far, in order. */
    public List<String> commands() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Sends a line the module reports by itself, such as a progress line. */
    public void send(String line) throws IOException {
        BluetoothSocket current = socket;
        if (current != null) {
            write(current, line);
        }
    }

    private void serve() {
        while (!stopped) {
            BluetoothSocket current = MyApplication.bluetoothSocket;
            if (current == null || current == socket || !current.isConnected()) {
                pause(20);
                continue;
            }
            socket = current;
            try {
                InputStream commands = ((ShadowBluetoothSocket) Shadow.extract(current)).getOutputStreamSink();
                boolean greeted = false;
                byte[] buffer = new byte[1024];
                while (!stopped && current.isConnected()) {
                    if (commands.available() == 0) {
                        pause(10);
                        continue;
                    }
                    int n = commands.read(buffer);
                    for (String command : new String(buffer, 0, n, StandardCharsets.UTF_8).split("\r\n|\n")) {
                        if (command.isEmpty()) {
                            continue;
                        }
                        received.add(command);
                        List<String> lines = greeted ? answer(command) : Collections.singletonList(ID);
                        greeted = true;
                        for (String line : lines) {
                            write(current, line);
                        }
                    }
                }
            } catch (IOException e) {
                // The app closed the link: wait for the next one.
            }
        }
        while (true) {
            LockSupport.park();
        }
    }

    private List<String> answer(String command) {
        if (command.startsWith("USERKEY:")) {
            return Collections.singletonList("SERIALFAIL");
        }
        String best = null;
        for (String prefix : replies.keySet()) {
            if (command.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        if (best != null) {
            return replies.get(best);
        }
        if (command.contains("@")) {
            // The ECU selection line: "<ecu command>-<vehicle>@<location>".
            return Collections.singletonList("EXPIRED");
        }
        return Collections.emptyList();
    }

    private static void write(BluetoothSocket socket, String line) throws IOException {
        // Each line goes out alone: the app's reader takes one message per chunk it reads.
        InputStream appSide = socket.getInputStream();
        for (int i = 0; i < 200 && appSide.available() > 0; i++) {
            pause(10);
        }
        OutputStream out = ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder();
        synchronized (out) {
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        pause(30);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
