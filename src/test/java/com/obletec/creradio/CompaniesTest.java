/*
 * Drives the companies tab of MainActivity under Robolectric against a stub API server, checking
 * the lettered list, its side index and search, then a company's own page. Setup builds the
 * activity, switches to tab 3 and captures `page` and `list`, which both tests read. `row` turns
 * each adapter item into a plain string, so list order can be compared directly. The server rule's
 * recorded calls show which requests each step made.
 */
package com.obletec.creradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.creradio.data.Company;
import com.obletec.creradio.data.Track;
import com.obletec.host.ApiServerRule;
import com.obletec.host.Host;
import com.obletec.stubs.ApiServer;
import com.obletec.utils.Res;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompaniesTest {

    /**
     * Each test gets a fresh stub server, and its recorded calls are counted per path to prove
     * when the app does or does not fetch.
     */
    @Rule
    public ApiServerRule server = new ApiServerRule();

    private MainActivity main;
    private View page;
    private ListView list;
    private ListView tracks;
    private TextView title;

    @Before
    public void showCompanies() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The companies tab is tapped only after the start page's list exists, so setup begins
        // from a fully built start screen.
        Host.await(() -> main.findViewById(id("listview")) != null);
        tapCompaniesTab();
        // The list is looked up again on every check because the tab's page may not have its
        // listview yet; setup fails unless it ends with at least one row.
        assertTrue(Host.await(() -> {
            list = (ListView) page.findViewById(id("listview"));
            return list != null && list.getAdapter().getCount() > 0;
        }));
    }

    private void tapCompaniesTab() {
        Host.tapTab(main, 3);
        // Lookups are scoped to this container because other tabs also have a view with the id
        // "listview".
        page = main.findViewById(id("tab3_container"));
    }

    private int id(String name) {
        return Res.getId(main, name);
    }

    /**
     * A header renders as its letter in brackets, e.g. "[А]", and a company as its title.
     */
    private String row(int position) {
        Company company = (Company) list.getAdapter().getItem(position);
        return company.isIndex() ? "[" + company.getIndex() + "]" : company.getTitle();
    }

    @Test
    public void companiesAreListedUnderLetterHeadersWithASideIndexAndASearch() {
        assertEquals("[I]", row(0));
        assertEquals("Icon Estate", row(1));
        assertEquals("[А]", row(2));
        assertEquals("Альфа Девелопмент", row(3));
        assertEquals("[Б]", row(4));
        // Names starting with a digit sort last, under the "#" header, after the Latin and
        // Cyrillic groups.
        assertEquals("[#]", row(list.getAdapter().getCount() - 2));
        assertEquals("1-й Торговый", row(list.getAdapter().getCount() - 1));

        ViewGroup index = (ViewGroup) page.findViewById(id("sideindex"));
        assertTrue(index.getChildCount() > 3);
        assertEquals("#", ((TextView) index.getChildAt(index.getChildCount() - 1)).getText().toString());
        long now = SystemClock.uptimeMillis();
        // A touch two pixels above the bottom edge of the index hits its last entry, "#", so the
        // list must scroll away from position 0.
        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, index.getHeight() - 2, 0));
        assertTrue(Host.await(() -> list.getFirstVisiblePosition() > 0));

        EditText search = (EditText) page.findViewById(id("search"));
        search.setText("ГРАНД");
        // At 400 ms after typing the list still has all 20 rows, and only later does it drop to 2
        // (the "[Г]" header and "Гранд Сити"), so the filter applies after a delay of between 400
        // and 600 ms.
        Host.pass(Duration.ofMillis(400));
        assertEquals(20, list.getAdapter().getCount());
        Host.pass(Duration.ofMillis(200));
        assertTrue(Host.await(() -> list.getAdapter().getCount() == 2));
        assertEquals("Гранд Сити", row(1));
        // Emptying the text brings back all 20 rows, and typing again filters again, so the search
        // can be repeated.
        search.setText("");
        Host.pass(Duration.ofMillis(600));
        assertEquals(20, list.getAdapter().getCount());
        search.setText("ГРАНД");
        Host.pass(Duration.ofMillis(600));
        assertTrue(Host.await(() -> list.getAdapter().getCount() == 2));

        // The clear button both empties the field and restores the unfiltered list.
        page.findViewById(id("clearsearch")).performClick();
        Host.pass(Duration.ofMillis(600));
        assertEquals("", search.getText().toString());
        assertEquals(20, list.getAdapter().getCount());

        // Leaving for the radio page and coming back must reuse the loaded companies: the list
        // path is requested only once.
        main.showRadioPage(null);
        tapCompaniesTab();
        Host.await(() -> true);
        assertEquals(1, server.calls("/api/companies/").size());
    }

    @Test
    public void aCompanyPageListsItsTracksWithMorePagesAndItsOwnBanner() {
        assertTrue(Host.await(() -> list.getChildAt(3) != null));
        ImageView logo = (ImageView) list.getChildAt(3).findViewById(id("icon"));
        // Row 3 is "Альфа Девелопмент"; its logo must end up as a bitmap that was not created from
        // a resource id, not a packaged drawable.
        assertTrue(Host.await(() -> logo.getDrawable() instanceof BitmapDrawable
                && shadowOf(logo.getDrawable()).getCreatedFromResId() <= 0));
        list.getChildAt(3).performClick();

        assertTrue(Host.await(() -> {
            title = (TextView) page.findViewById(id("company_title"));
            // The track list is found through the title's parent, because `page` still holds the
            // company list's own listview.
            tracks = title == null ? null : (ListView) ((View) title.getParent()).findViewById(id("listview"));
            return tracks != null && tracks.getAdapter().getCount() >= 12;
        }));
        assertEquals("Альфа Девелопмент", title.getText().toString());
        // Twelve rows: a featured banner track at 0, ten tracks, and a more row at 11; the first
        // page was requested with id 1 and offset 0.
        assertEquals(12, tracks.getAdapter().getCount());
        Track featured = (Track) tracks.getAdapter().getItem(0);
        // The featured row has a negative id, and its analytics label joins the track title and
        // the company title with an underscore.
        assertEquals(-101, featured.getId());
        assertEquals("Рынок офисной недвижимости_Альфа Девелопмент", featured.getGALabel());
        assertTrue(((Track) tracks.getAdapter().getItem(11)).moreButton);
        ApiServer.Call first = server.calls("/api/companytracks/").get(0);
        assertEquals("1", first.params.get("id"));
        assertEquals("0", first.params.get("offset"));

        tracks.setSelection(11);
        assertTrue(Host.await(() -> tracks.getLastVisiblePosition() == 11));
        // ListView children exist only for visible rows, so the child index is the position minus
        // the first visible position.
        tracks.getChildAt(11 - tracks.getFirstVisiblePosition()).performClick();
        // The next page is requested at offset 10, after the ten tracks already shown; the list
        // grows to 13 rows and its last row is a track, so no further page is offered.
        assertTrue(Host.await(() -> tracks.getAdapter().getCount() == 13));
        assertEquals("10", server.calls("/api/companytracks/").get(1).params.get("offset"));
        assertFalse(((Track) tracks.getAdapter().getItem(12)).moreButton);

        // Opening a company page reports that company's banner to the server.
        assertTrue(Host.await(() -> server.reported("1", "bannerid", "9")));

        // Back removes the company page and leaves the list page with its search field.
        page.findViewById(id("pagefragment_backbutton")).performClick();
        assertTrue(Host.await(() -> page.findViewById(id("company_title")) == null));
        assertNotEquals(null, page.findViewById(id("search")));
    }
}
