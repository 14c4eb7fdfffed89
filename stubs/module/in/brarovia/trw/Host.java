// The host's part: what Android itself does for the app, done here under Robolectric for the start
// and the tests. It creates BluetoothService and hands its binder to whoever binds to it, starts the
// activities that the app asks for, and runs the main looper while the connection thread works.
package in.brarovia.trw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class Host {
    private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /** Creates BluetoothService and answers the app's bindService with its binder. */
    public static BluetoothService provideService() {
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), service.onBind(new Intent(app, BluetoothService.class)));
        return service;
    }

    /** Lets the app's posted steps run for the given time on the main looper's clock. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper in real time until the condition holds (or the time is up), so that
     * what the connection and AsyncTask threads post is delivered. Returns the condition.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper in real time for the given time. */
    public static void settle(long millis) {
        waitFor(() -> false, millis);
    }

    /** Forgets the activities of an earlier run. */
    public static void reset() {
        stack.clear();
    }

    /** Launches an activity as the launcher does. */
    public static <T extends Activity> T launch(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        stack.push(controller);
        return controller.get();
    }

    /**
     * Starts, as Android does, the next activity that the app asked for, after pausing and
     * stopping the one shown (and destroying it when it has finished); null if none was asked for.
     */
    public static Activity startNext() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            // A permission request or a system screen, not one of the app's activities: passed over.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        ActivityController<? extends Activity> shown = stack.peek();
        if (shown != null) {
            shown.pause().stop();
            if (shown.get().isFinishing()) {
                stack.pop().destroy();
            }
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            stack.push(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closes the activities that have finished, as Android does, and shows again the one below
     * them; returns the activity shown.
     */
    public static Activity shown() {
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) {
                stack.peek().restart().resume();
            }
        }
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Every text shown in the view tree, in drawing order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
