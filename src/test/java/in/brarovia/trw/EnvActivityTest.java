/*
 * Checks that the package manager knows EnvActivity under its own class name and that, when built
 * directly, its screen shows only the text Environment.
 */
package in.brarovia.trw;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** EnvActivity is registered and shows its layout (nothing in the app starts it). */
public class EnvActivityTest extends AppHarness {
    @Test
    public void envActivityIsRegisteredAndShowsItsLayout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(EnvActivity.class.getName(),
                app.getPackageManager().getActivityInfo(new ComponentName(app, EnvActivity.class), 0).name);
        // setup() takes the activity through create, start and resume, so its layout is in place
        // before screen reads it.
        Activity env = Robolectric.buildActivity(EnvActivity.class, new Intent(app, EnvActivity.class)).setup().get();
        assertEquals("Environment", screen(env));
    }
}
