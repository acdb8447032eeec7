/*
 * Checks the settings tab: the root page's summaries, the reminder switch, and the sub-pages for
 * track types, content types, period and about. showSettings waits until the server's track types
 * have been stored, then opens MainActivity, registers a receiver that counts selection update
 * broadcasts, and switches to tab 4. A sub-page opens when its row is tapped and closes through
 * its back button, and the root summary is read again after going back. Stored choices are checked
 * through App's getters and through a fresh RequestSelection, whose parameters reflect the same
 * stored values.
 */
package com.obletec.creradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.creradio.netclient.RequestSelection;
import com.obletec.host.ApiServerRule;
import com.obletec.host.Host;
import com.obletec.utils.Res;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    private MainActivity main;
    private View page;
    /**
     * A change that affects the selection must send exactly one broadcast, and repeating the
     * current choice must send none.
     */
    private final AtomicInteger selectionUpdates = new AtomicInteger();

    @Before
    public void showSettings() {
        // The activity starts only after the server's track types are stored, so the root can list
        // them.
        assertTrue(Host.await(() -> App.getStoredStrVal(App.SETTINGS_TRACKTYPES, null) != null));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                selectionUpdates.incrementAndGet();
            }
        }, new IntentFilter(App.LOCALMESSAGE_SELECTIONUPDATE));
        Host.tapTab(main, 4);
        page = main.findViewById(id("tab4_container"));
        assertTrue(Host.await(() -> view("settings_notify") != null));
    }

    private int id(String name) {
        return Res.getId(main, name);
    }

    private View view(String name) {
        return page.findViewById(id(name));
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private int image(String name) {
        return shadowOf(((ImageView) view(name)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Taps a row on the current page and waits for a view that only the opened page has.
     */
    private void open(String row, String viewOfPage) {
        view(row).performClick();
        assertTrue(Host.await(() -> view(viewOfPage) != null));
    }

    /**
     * Waits until the back button is gone, which means the root page is showing again.
     */
    private void back() {
        view("pagefragment_backbutton").performClick();
        Host.await(() -> view("pagefragment_backbutton") == null);
    }

    @Test
    public void theRootShowsTheSettingsAndTheReminderSwitchFlips() {
        // The defaults are one week, four track types on, all seven content types listed one per
        // line, and the reminder on.
        assertEquals("1 неделя", text("settings_days_value"));
        assertEquals("Новости рынка\nОтклики\nПоговорим\nТочка зрения", text("settings_type_value"));
        assertEquals(7, text("settings_contenttype_value").split("\n").length);
        assertEquals("Офисы", text("settings_contenttype_value").split("\n")[0]);
        assertEquals(Res.getDrawableId(main, "check_on"), image("settings_notify_imageview"));

        view("settings_notify").performClick();
        assertFalse(App.getStoredBoolVal(App.SETTINGS_NOTIFICATION));
        assertEquals(Res.getDrawableId(main, "check_off"), image("settings_notify_imageview"));
        // Calling showSettings again builds a new activity, so the unchecked switch there must
        // come from storage, not from the old view.
        showSettings();
        assertEquals(Res.getDrawableId(main, "check_off"), image("settings_notify_imageview"));
        view("settings_notify").performClick();
        assertTrue(App.getStoredBoolVal(App.SETTINGS_NOTIFICATION));
        assertEquals(Res.getDrawableId(main, "check_on"), image("settings_notify_imageview"));
    }

    @Test
    public void theServersTrackTypesCanBeSwitchedOffForTheSelection() {
        open("settings_type", "layout");
        ViewGroup boxes = (ViewGroup) view("layout");
        // The page lists five types although the root summary named four: only the box titled
        // "Интервью" starts unchecked.
        assertTrue(Host.await(() -> boxes.getChildCount() == 5));
        View talk = null;
        for (int i = 0; i < 5; i++) {
            View box = boxes.getChildAt(i);
            String title = ((TextView) box.findViewById(id("title"))).getText().toString();
            int check = shadowOf(((ImageView) box.findViewById(id("imageview"))).getDrawable()).getCreatedFromResId();
            assertEquals(title, Res.getDrawableId(main, title.equals("Интервью") ? "check_off" : "check_on"), check);
            if (title.equals("Поговорим")) talk = box;
        }
        // Turning type 2 off removes 2 from the selection request's type list and removes its
        // title from the root summary.
        talk.findViewById(id("container")).performClick();
        assertFalse(App.getStoredBoolVal("type2"));
        assertEquals("0,1,3", new RequestSelection(0, 10).getParams().get("type"));

        back();
        assertEquals("Новости рынка\nОтклики\nТочка зрения", text("settings_type_value"));
    }

    @Test
    public void contentTypesToggleEachOnItsOwnAndAnnounceTheChange() {
        open("settings_content", "settings_contenttype6");
        // Each content type has its own stored key "contenttype" plus its index. Turning 3 off
        // leaves 4 on and sends one update broadcast.
        assertEquals(Res.getDrawableId(main, "check_on"), image("settings_contenttype3_imageview"));
        view("settings_contenttype3").performClick();
        assertFalse(App.getStoredBoolVal("contenttype3"));
        assertTrue(App.getStoredBoolVal("contenttype4"));
        assertEquals(Res.getDrawableId(main, "check_off"), image("settings_contenttype3_imageview"));
        Host.await(() -> true);
        assertEquals(1, selectionUpdates.get());

        back();
        // After going back, the summary lists the six content types still on.
        assertEquals(6, text("settings_contenttype_value").split("\n").length);
    }

    @Test
    public void thePeriodIsOneChoiceOfFourAndTheSelectionRequestCarriesIt() {
        open("settings_days", "settings_days3");
        // The period is one of four switches, and its index is stored as the setting. Choosing 2
        // stores 2, marks only that switch and sends one broadcast; tapping it again sends none.
        view("settings_days2").performClick();
        assertEquals(2, App.getStoredIntVal(App.SETTINGS_DAYS, -1));
        for (int i = 0; i < 4; i++)
            assertEquals(Res.getDrawableId(main, i == 2 ? "radioswitch_on" : "radioswitch_off"), image("settings_days" + i + "_imageview"));
        Host.await(() -> true);
        assertEquals(1, selectionUpdates.get());
        view("settings_days2").performClick();
        Host.await(() -> true);
        assertEquals(1, selectionUpdates.get());
        assertEquals("2", new RequestSelection(0, 10).getParams().get("days"));

        back();
        // The root summary shows stored period 2 under its own label.
        assertEquals("1 месяц", text("settings_days_value"));
    }

    @Test
    public void aboutOpensTheSiteAndTheMail() {
        // The about layout holds three images: the second opens the site in a view intent, and the
        // third starts an email intent of type message/rfc822.
        open("settings_about", "layout");
        ViewGroup images = (ViewGroup) view("layout");
        assertEquals(3, images.getChildCount());
        images.getChildAt(1).performClick();
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.radio.example", site.getDataString());
        images.getChildAt(2).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("team@radio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
