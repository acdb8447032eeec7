/*
 * Checks the splash screen. When the server supplies a banner, the splash shows and reports it,
 * counts down and opens MainActivity; the close button skips the wait. A tap on the banner reports
 * a click and passes the link to MainActivity, which opens it. Without a server the splash keeps
 * its logo and moves on after about two seconds. showBanner treats the countdown label becoming
 * visible as the sign that the banner is shown.
 */
package com.obletec.creradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.host.ApiServerRule;
import com.obletec.host.Host;
import com.obletec.utils.Res;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private Activity splash;

    private View view(String id) {
        return splash.findViewById(Res.getId(splash, id));
    }

    private Activity showBanner() {
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(Host.await(() -> view("label").getVisibility() == View.VISIBLE));
        return splash;
    }

    /**
     * True once the server has received a report of the given type for banner id 7.
     */
    private boolean reported(String type) {
        return server.reported(type, "bannerid", "7");
    }

    @Test
    public void theStartBannerCountsDownThenOpensTheMainScreen() {
        showBanner();
        assertTrue(Host.await(() -> ((ImageView) view("adbanner")).getDrawable() != null));
        // The logo is hidden while the banner is shown.
        assertEquals(View.INVISIBLE, view("logo").getVisibility());
        assertTrue(Host.await(() -> reported("1")));

        List<String> labels = new ArrayList<String>();
        Intent next = null;
        // Advances virtual time one second at a time and records the label, until the splash
        // starts an activity; the ten-step cap ends the loop if it never does.
        for (int i = 0; i < 10 && next == null; i++) {
            Host.pass(Duration.ofSeconds(1));
            labels.add(((TextView) view("label")).getText().toString());
            next = shadowOf(splash).getNextStartedActivity();
        }
        // One second in, the label shows three seconds left, and "1 sec" appears before
        // MainActivity starts without an adurl extra.
        assertEquals("осталось 3 сек", labels.get(0));
        assertTrue(labels.contains("осталось 1 сек"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getStringExtra("adurl"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theCloseButtonOpensTheMainScreenAtOnce() {
        showBanner();
        view("close").performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapOnTheBannerReportsTheClickAndTheMainScreenOpensItsLink() {
        showBanner();
        view("adbanner").performClick();
        assertTrue(Host.await(() -> reported("2")));

        Intent next = shadowOf(splash).getNextStartedActivity();
        // The link travels to MainActivity as the adurl extra, and MainActivity opens it at start
        // with a view intent.
        assertEquals("http://sponsor.example", next.getStringExtra("adurl"));
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://sponsor.example", browser.getDataString());
    }

    @Test
    public void withoutABannerTheSplashClosesAfterTwoSeconds() {
        // With the server stopped no banner arrives; the real-time sleep lets the failed request
        // finish before virtual time moves.
        server.stop();
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Host.await(() -> { Thread.sleep(1000); return true; });
        // At 1.9 seconds nothing has started; after 2.1 seconds MainActivity has started and the
        // logo is still visible.
        Host.pass(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        Host.pass(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, view("logo").getVisibility());
    }
}
