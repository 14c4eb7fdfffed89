// The start, the host's part: runs the app under Robolectric from its launcher, as a phone would,
// with the stand-in module paired and chosen. SplashActivity starts and binds BluetoothService,
// connects and answers the module; then HomeActivity shows. Prints what the screen shows and
// writes a PNG of it to target/start-home.png. Run: mvn -B test -Dtest=AppStart
package in.brarovia.trw;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInModule module = new StandInModule();
        module.pair();
        module.choose(RuntimeEnvironment.getApplication());
        Host.provideService();

        Host.launch(SplashActivity.class);
        System.out.println("Shown: SplashActivity");
        Host.advance(1000);
        Host.advance(1000);
        Host.waitFor(() -> module.commands().size() >= 2, 10000);
        Host.advance(2000);
        Activity home = Host.startNext();
        Host.settle(300);

        System.out.println("Module received: " + module.commands());
        System.out.println("Shown: " + home.getClass().getSimpleName());
        Toolbar toolbar = home.findViewById(R.id.my_toolbar);
        System.out.println("Toolbar: " + toolbar.getSubtitle());
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        System.out.println("Drawer open: " + drawer.isDrawerOpen(Gravity.LEFT));
        Menu menu = ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Drawer item: " + menu.getItem(i).getTitle());
        }
        View root = home.getWindow().getDecorView();
        for (String text : Host.texts(root)) {
            System.out.println("Text: " + text.replace("\n", " / "));
        }

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start-home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start-home.png");
        module.stop();
    }
}
