/*
 * Checks the selection tab. Its request parameters come from stored filter settings, and results
 * arrive in pages of ten followed by a "more" row. A changed filter reloads the list from offset
 * zero. Each test opens MainActivity and switches to tab 2 through showSelection, which waits
 * until the expected number of selection requests has been made and the loading view is hidden.
 * Counting requests lets a test tell a fresh reload from the previous result.
 */
package com.obletec.creradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.creradio.data.Track;
import com.obletec.host.ApiServerRule;
import com.obletec.host.Host;
import com.obletec.stubs.ApiServer;
import com.obletec.utils.Res;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private MainActivity main;
    private ListView list;

    @Before
    public void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await(() -> main.findViewById(Res.getId(main, "listview")) != null);
    }

    /**
     * expectedRequests is the total number of selection requests since the test began. The list is
     * reread on each poll, so it refers to the view present when the wait ends.
     */
    private void showSelection(int expectedRequests) {
        Host.tapTab(main, 2);
        View page = main.findViewById(Res.getId(main, "tab2_container"));
        assertTrue(Host.await(() -> {
            list = (ListView) page.findViewById(Res.getId(main, "listview"));
            return server.calls("/api/selection/").size() == expectedRequests
                    && page.findViewById(Res.getId(main, "pwl")).getVisibility() == View.GONE;
        }));
    }

    private ApiServer.Call lastRequest() {
        List<ApiServer.Call> calls = server.calls("/api/selection/");
        return calls.get(calls.size() - 1);
    }

    private Track item(int position) {
        return (Track) list.getAdapter().getItem(position);
    }

    private TextView notFound() {
        return (TextView) main.findViewById(Res.getId(main, "tab2_container")).findViewById(Res.getId(main, "notfoundlabel"));
    }

    @Test
    public void tenNewestTracksOfTheFilterComeWithAMoreRowThatLoadsTheNextPage() {
        showSelection(1);
        ApiServer.Call request = lastRequest();
        assertEquals("0", request.params.get("offset"));
        assertEquals("10", request.params.get("limit"));
        // With default settings every type 0..3 and content type 0..6 is on and days is 0; the two
        // lists use different separators.
        assertEquals("0,1,2,3", request.params.get("type"));
        assertEquals("0, 1, 2, 3, 4, 5, 6", request.params.get("contenttype"));
        assertEquals("0", request.params.get("days"));
        // The list holds ten tracks, newest first from 2026-12-15, plus the more row at position
        // 10.
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("2026-12-15", item(0).getDate());
        assertTrue(item(9).getDate().compareTo("2026-12-10") >= 0);
        assertTrue(item(10).moreButton);

        // The more row is scrolled into view first, because only laid-out rows are children; its
        // child index is its position minus the first visible position.
        list.setSelection(10);
        assertTrue(Host.await(() -> list.getLastVisiblePosition() == 10));
        list.getChildAt(10 - list.getFirstVisiblePosition()).performClick();
        // The next page is requested with offset 10. The single track it adds ends the list with
        // no more row, giving 12 items.
        assertTrue(Host.await(() -> list.getAdapter().getCount() == 12));
        assertEquals("10", lastRequest().params.get("offset"));
        assertTrue(!item(11).moreButton);
    }

    @Test
    public void aChangedFilterReloadsFromTheStartAndAnEmptyResultShowsTheLabel() {
        showSelection(1);
        App.storeIntVal(App.SETTINGS_DAYS, 3);
        App.storeBoolVal("type0", false);
        // Leaving for the radio page and tapping tab 2 again triggers a new request built from the
        // changed settings.
        main.showRadioPage(null);
        showSelection(2);
        assertEquals("0", lastRequest().params.get("offset"));
        assertEquals("3", lastRequest().params.get("days"));
        // Turning type0 off drops 0 from the type list, and no track before the final row has type
        // 0.
        assertEquals("1,2,3", lastRequest().params.get("type"));
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++)
            assertTrue(item(i).getType() != 0);

        // With all seven content types off, the parameter is left out entirely and the empty
        // result shows the not-found label.
        for (int i = 0; i < 7; i++) App.storeBoolVal("contenttype" + i, false);
        main.showRadioPage(null);
        showSelection(3);
        assertNull(lastRequest().params.get("contenttype"));
        assertEquals(View.VISIBLE, notFound().getVisibility());
        assertEquals("Ничего не найдено", notFound().getText().toString());
    }
}
