/*
 * Drives the real start path: it builds the splash activity and waits until its label view is
 * shown. It then polls once per simulated second, for up to fifteen seconds, for the activity the
 * splash starts. That intent builds the main activity, whose started services the host runs before
 * the screen is dumped. Each captured screen is printed as a view tree along with its screenshot
 * path.
 */
package com.obletec.creradio;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obletec.host.ApiServerRule;
import com.obletec.host.Host;
import com.obletec.host.Screens;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (mvn -q test -Dtest=AppRun): the launcher
 * splash with the start banner, then the main screen. Prints each screen's views and writes its
 * screenshot to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    @Test
    public void run() throws Exception {
        Host host = new Host();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Host.await(() -> bannerShown(splash));
        Host.pass(Duration.ofSeconds(1));
        show(splash, "1-splash");

        Intent next = null;
        // Gives up after 15 passes; the assertion below then fails with its message.
        for (int i = 0; i < 15 && next == null; i++) {
            Host.pass(Duration.ofSeconds(1));
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the splash opens the main screen", next);

        // Built from the splash's own intent, so the main screen receives whatever extras the
        // splash set.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The lambda returns true after one round of started services plus a 300 ms pause.
        Host.await(() -> { host.runStartedServices(); Thread.sleep(300); return true; });
        Host.pass(Duration.ofSeconds(2));
        show(main, "2-main");
    }

    private static boolean bannerShown(Activity splash) {
        // Looked up by name; if no view is named label, the id is 0, no view is found and the
        // check throws rather than returning false.
        return splash.findViewById(com.obletec.utils.Res.getId(splash, "label")).isShown();
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        System.out.print(Screens.tree(activity));
        System.out.println("screenshot: " + Screens.screenshot(activity, name));
    }
}
