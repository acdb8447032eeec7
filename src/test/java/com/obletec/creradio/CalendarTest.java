/*
 * UI tests of the calendar tab against the stub API server. Before each test the main activity is
 * set up, the first tab is tapped, and the test waits until the pager has pages and shows the
 * December 2026 page, whose title is in Russian. Helpers find a month page by its title, a day
 * cell by its date string, and the badge view. The tests cover month navigation and day markers,
 * tapping a day, reloading after the update broadcast, and month cells under a zone east of
 * Moscow.
 */
package com.obletec.creradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obletec.host.ApiServerRule;
import com.obletec.host.Host;
import com.obletec.stubs.ApiServer;
import com.obletec.utils.Res;

import com.obletec.creradio.data.CalendarMonthAdapter;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    /**
     * Kept so a test can move the activity through its lifecycle.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ViewPager pager;

    @Before
    public void openCalendar() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Host.tapTab(main, 0);
        // month reads pager, so the lambda assigns pager first on every poll.
        assertTrue(Host.await(() -> {
            pager = (ViewPager) main.findViewById(id("calendar_pager"));
            return pager != null && pager.getAdapter().getCount() > 0 && month("Декабрь 2026") != null;
        }));
    }

    private int id(String name) {
        return Res.getId(main, name);
    }

    /** The shown month page with this title, or null. */
    private View month(String title) {
        // Only pages the pager has attached as children are searched, so a month that is not laid
        // out gives null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            TextView titleView = (TextView) page.findViewById(R.id.title);
            if (titleView != null && titleView.getText().toString().equals(title)) return page;
        }
        return null;
    }

    private View cell(View month, String date) {
        GridView grid = (GridView) month.findViewById(R.id.gridview);
        for (int p = 0; p < grid.getAdapter().getCount(); p++)
            if (date.equals(grid.getAdapter().getItem(p))) return grid.getChildAt(p - grid.getFirstVisiblePosition());
        return null;
    }

    private TextView badge() {
        return (TextView) main.findViewById(id("badge"));
    }

    @Test
    public void monthsRunFromTheFirstToTheLastProgramDayWithUnlistenedDaysDotted() {
        // Three months of program days, with the pager opened on the last of them.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        View december = month("Декабрь 2026");
        // The newest month shows no next arrow.
        assertEquals(View.GONE, december.findViewById(R.id.next).getVisibility());

        View newest = cell(december, "2026-12-15");
        // The 15th shows the dot and the available colour, the 14th shows no dot, and the 2nd uses
        // the plain day colour.
        assertEquals(View.VISIBLE, newest.findViewById(R.id.date_icon).getVisibility());
        assertEquals(Res.getColor(main, "calendar_day_available"), ((TextView) newest.findViewById(R.id.date)).getCurrentTextColor());
        View listened = cell(december, "2026-12-14");
        assertEquals(View.GONE, listened.findViewById(R.id.date_icon).getVisibility());
        View plain = cell(december, "2026-12-02");
        assertEquals(Res.getColor(main, "calendar_day"), ((TextView) plain.findViewById(R.id.date)).getCurrentTextColor());

        // Previous moves to index 1, which is November; next on that page returns to index 2.
        december.findViewById(R.id.previous).performClick();
        assertTrue(Host.await(() -> pager.getCurrentItem() == 1 && month("Ноябрь 2026") != null));
        month("Ноябрь 2026").findViewById(R.id.next).performClick();
        assertTrue(Host.await(() -> pager.getCurrentItem() == 2));
    }

    @Test
    public void tappingAProgramDayMarksItListenedAndShowsItOnTheRadioTab() {
        // The badge must read 1 and be shown before the tap; afterwards it must be gone.
        assertTrue(Host.await(() -> "1".equals(badge().getText().toString()) && badge().isShown()));
        GridView grid = (GridView) month("Декабрь 2026").findViewById(R.id.gridview);
        View cell = cell(month("Декабрь 2026"), "2026-12-15");
        // performItemClick takes the adapter position, so the child index is shifted back by the
        // first visible position.
        grid.performItemClick(cell, grid.indexOfChild(cell) + grid.getFirstVisiblePosition(), 0);

        // Listened days are stored as booleans under "day" followed by the date.
        assertTrue(App.getStoredBoolVal("day2026-12-15"));
        // The tap switches to the container of the second tab.
        assertEquals(View.VISIBLE, main.findViewById(id("tab1_container")).getVisibility());
        // Waits until the latest playlist request carries the tapped date.
        assertTrue(Host.await(() -> {
            List<ApiServer.Call> playlists = server.calls("/api/playlist/");
            return !playlists.isEmpty() && "2026-12-15".equals(playlists.get(playlists.size() - 1).params.get("date"));
        }));
        assertEquals("2026-12-15", App.getInstance().getSelectedDay());
        assertEquals(View.GONE, badge().getVisibility());
    }

    @Test
    public void theUpdaterBroadcastReloadsTheDaysAndTheBadgeStillFollowsAfterAStop() {
        // Counts the earlier programdays requests so the wait below can detect a new one.
        int requests = server.calls("/api/programdays/").size();
        // Stopping and restarting first checks that the broadcast is still received after the
        // activity has been stopped.
        controller.pause().stop().start().resume();
        // Marking the 14th as not listened should raise the badge from 1 to 2 once the days are
        // reloaded.
        App.storeBoolVal("day2026-12-14", false);
        // Sent through LocalBroadcastManager, which delivers only to receivers registered with it
        // inside this process.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(App.LOCALMESSAGE_UPDATE));
        assertTrue(Host.await(() -> server.calls("/api/programdays/").size() > requests));
        assertTrue(Host.await(() -> "2".equals(badge().getText().toString())));
    }

    @Test
    public void monthCellsKeepTheirDaysInAZoneEastOfMoscow() {
        // The default zone applies to the whole JVM, so it is saved here and restored in finally
        // to keep it from leaking into later tests.
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is ahead of Moscow, so a midnight shifted between the two zones could land on
        // another day; the cells must still hold December's own dates.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            CalendarMonthAdapter adapter = new CalendarMonthAdapter(main);
            // Month 11 is December, since GregorianCalendar months start at 0.
            adapter.setCalendar(new GregorianCalendar(2026, 11, 1));
            List<Object> cells = new java.util.ArrayList<>();
            for (int p = 0; p < adapter.getCount(); p++) cells.add(adapter.getItem(p));
            assertTrue(cells.contains("2026-12-01"));
            assertTrue(cells.contains("2026-12-31"));
            // 30 November must not appear, showing that no cell slipped back a day.
            assertTrue(!cells.contains("2026-11-30"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
