/*
 * Checks MainActivity's five-tab navigation, its back and exit handling, and the reset of the
 * program when the app resumes after an hour. Setup keeps the ActivityController so tests can
 * recreate, pause, stop and resume the same activity. The `tabView` and `shown` helpers scope
 * every view lookup to one tab's container. The stub server's call log shows whether the calendar
 * and playlist were fetched again.
 */
package com.obletec.creradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obletec.host.ApiServerRule;
import com.obletec.host.Host;
import com.obletec.stubs.ApiServer;
import com.obletec.utils.Res;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The device clock drives the app's own time here, so a pause can last an hour. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.obletec"})
public class MainActivityTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() {
        // The controller is kept so later steps can recreate the activity or run it through pause,
        // stop, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Host.await(() -> main.findViewById(id("listview")) != null);
    }

    private int id(String name) {
        return Res.getId(main, name);
    }

    private View tabView(int tab) {
        return main.findViewById(id("tab" + tab + "_container"));
    }

    private void tapTab(int tab) {
        Host.tapTab(main, tab);
        // An always-true wait gives queued work one turn after the tap before anything is checked.
        Host.await(() -> true);
    }

    // A view counts only if it exists inside that tab's container and is actually on screen, since
    // several tabs reuse the same ids.
    private boolean shown(int tab, String viewId) {
        View view = tabView(tab).findViewById(id(viewId));
        return view != null && view.isShown();
    }

    @Test
    public void eachTabShowsItsOwnPage() {
        assertTrue(shown(1, "listview"));
        // Expected views are indexed by tab number; the loop visits every tab and ends on tab 1,
        // the start tab.
        String[] pageViews = {"calendar_pager", "listview", "listview", "search", "settings_notify"};
        for (int tab : new int[] {0, 2, 3, 4, 1}) {
            tapTab(tab);
            // Exactly the tapped tab's container is VISIBLE, and the other four are not.
            for (int other = 0; other < 5; other++)
                assertEquals(other == tab, tabView(other).getVisibility() == View.VISIBLE);
            assertTrue("tab " + tab, Host.await(() -> shown(tab, pageViews[tab])));
        }
    }

    @Test
    public void theActiveTabPopsToItsRootAndBackPopsThenAsksToExit() {
        tapTab(4);
        main.findViewById(id("settings_about")).performClick();
        assertTrue(Host.await(() -> shown(4, "pagefragment_backbutton")));
        // Tapping the tab that is already active pops its stack back to the root, so the pushed
        // page's back button disappears.
        tapTab(4);
        assertTrue(Host.await(() -> tabView(4).findViewById(id("pagefragment_backbutton")) == null));

        main.findViewById(id("settings_days")).performClick();
        assertTrue(Host.await(() -> shown(4, "settings_days0")));
        // Back first pops a pushed page without asking to exit.
        main.onBackPressed();
        assertTrue(Host.await(() -> tabView(4).findViewById(id("settings_days0")) == null));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("finish"));

        // Back at a tab's root shows the dialog tagged "finish", whose first button is OK.
        main.onBackPressed();
        Host.await(() -> true);
        DialogFragment exit = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("finish");
        assertNotNull(exit);
        ViewGroup buttons = (ViewGroup) exit.getDialog().findViewById(id("alert_buttons"));
        assertEquals(main.getString(Res.getStrId(main, "alert_ok")), ((Button) buttons.getChildAt(0)).getText());
        // The dialog survives recreation and is found again by its tag; its second button closes
        // it and the activity keeps running.
        main = controller.recreate().get();
        Host.await(() -> true);
        exit = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("finish");
        ((ViewGroup) exit.getDialog().findViewById(id("alert_buttons"))).getChildAt(1).performClick();
        Host.await(() -> true);

        main.onBackPressed();
        Host.await(() -> true);
        exit = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("finish");
        buttons = (ViewGroup) exit.getDialog().findViewById(id("alert_buttons"));
        assertFalse(main.isFinishing());
        // Only the first button, OK, finishes the activity.
        buttons.getChildAt(0).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void resumingAfterAnHourResetsTheProgram() {
        tapTab(0);
        // A specific day is opened and the played-track counters are set to nonzero values, so the
        // reset has something to undo.
        main.showRadioPage("2026-12-01");
        tapTab(0);
        App.storeIntVal("numberOfPlayedTracks", 4);
        App.storeBoolVal("startTrackIsPlayed", true);
        // The calendar request count before the pause is the baseline for proving a fresh fetch.
        int calendarRequests = server.calls("/api/programdays/").size();

        controller.pause().stop();
        // 61 minutes is just over the one-hour limit.
        Host.pass(Duration.ofMinutes(61));
        controller.start().resume();

        // After the long pause the start tab is shown, both counters are reset, the calendar is
        // fetched again, and the selected day becomes the stub's current day.
        assertEquals(View.VISIBLE, tabView(1).getVisibility());
        assertEquals(0, App.getStoredIntVal("numberOfPlayedTracks", -1));
        assertFalse(App.getStoredBoolVal("startTrackIsPlayed"));
        assertTrue(Host.await(() -> server.calls("/api/programdays/").size() > calendarRequests));
        assertTrue(Host.await(() -> "2026-12-15".equals(App.getInstance().getSelectedDay())));
        List<ApiServer.Call> playlists = server.calls("/api/playlist/");
        // The latest playlist request has no date parameter, unlike the dated one made for the day
        // opened before the pause.
        assertNull(playlists.get(playlists.size() - 1).params.get("date"));
    }
}
