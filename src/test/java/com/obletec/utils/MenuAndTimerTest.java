/*
 * Two checks on UI helpers, run against Robolectric's main looper, where device time moves only
 * when Host.pass lets it. In the first, the MenuController slides a content view aside when its
 * button is clicked and back on a second click. In the second, Timer calls its listener once per
 * interval until it is stopped.
 */
package com.obletec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.FrameLayout;

import com.obletec.host.Host;
import com.obletec.utils.ui.MenuController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuAndTimerTest {

    @Test
    public void theMenuButtonSlidesTheContentAsideAndBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        FrameLayout menu = new FrameLayout(activity);
        FrameLayout content = new FrameLayout(activity);
        Button button = new Button(activity);
        content.addView(button);
        root.addView(menu);
        root.addView(content);
        activity.setContentView(root);
        MenuController controller = new MenuController(activity);
        controller.initMenu(root, content, menu, button);
        // Waits for layout, so that the content width used below is known.
        Host.await(() -> content.getWidth() > 0);

        int width = content.getWidth();
        // The content is expected to stay 60 dp in view. For example, at density 1.5 the offset is
        // 90 px, so a 480 px wide content ends at left -390 and the menu at left 90.
        int offset = (int) (60 * App.getInstance().getDensity());
        button.performClick();
        // Right after the click the slide is still running; 400 ms of device time is enough for it
        // to end.
        assertTrue(controller.isMenuMoving());
        Host.pass(Duration.ofMillis(400));
        assertTrue(controller.isMenuShown());
        assertFalse(controller.isMenuMoving());
        assertEquals(-(width - offset), content.getLeft());
        assertEquals(offset, menu.getLeft());

        button.performClick();
        Host.pass(Duration.ofMillis(400));
        assertFalse(controller.isMenuShown());
        assertEquals(0, content.getLeft());
    }

    @Test
    public void theTimerCallsItsListenerAtItsIntervalUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        Timer timer = new Timer(200);
        timer.setListener(ticks::incrementAndGet);
        timer.start();
        Host.pass(Duration.ofMillis(1000));
        // 1000 ms at a 200 ms interval gives five ticks, one at each of 200, 400, 600, 800 and
        // 1000 ms.
        assertEquals(5, ticks.get());
        timer.stop();
        // Once stopped, another 1000 ms adds no ticks.
        Host.pass(Duration.ofMillis(1000));
        assertEquals(5, ticks.get());
    }
}
