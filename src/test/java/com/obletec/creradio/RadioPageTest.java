/*
 * Drives MainActivity's radio page against the stub API server from ApiServerRule and checks what
 * reaches the screen, the server and the playback service. Each test opens the activity through
 * open, which waits until the playlist ListView has rows, and then looks views up by resource name
 * through Res. Playback controls are checked by reading the service intents the activity starts.
 * One of those intents is then sent back to the service, so the player bar can follow real
 * playback while host.play runs. Banner display and banner taps are checked as reports recorded by
 * the stub server.
 */
package com.obletec.creradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obletec.creradio.data.Track;
import com.obletec.creradio.musicplayer.PlaylistMusicService;
import com.obletec.host.ApiServerRule;
import com.obletec.host.Host;
import com.obletec.stubs.ApiServer;
import com.obletec.utils.Res;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioPageTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    /**
     * The instance is needed for run and play; await and pass are called statically on Host.
     */
    private final Host host = new Host();
    private MainActivity main;
    private ListView list;

    /**
     * Looks a view up by its resource name rather than a generated id constant; findViewById
     * returns null when the current layout lacks that id.
     */
    private View view(String id) {
        return main.findViewById(Res.getId(main, id));
    }

    private String text(View row, String id) {
        return ((TextView) row.findViewById(Res.getId(main, id))).getText().toString();
    }

    /**
     * Builds the activity through its whole start-up lifecycle with the given launch intent, which
     * is null in most tests. It fails unless the list shows at least one row, so later checks can
     * read rows by index.
     */
    private void open(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        list = (ListView) view("listview");
        assertTrue(host.run(() -> list.getChildCount() > 0));
    }

    /**
     * Each call removes one intent from the shadow application's queue of started services, so
     * successive calls return them in start order; null means the queue is empty.
     */
    private Intent nextServiceIntent() {
        return shadowOf(Host.app()).getNextStartedService();
    }

    @Test
    public void theNewestDayIsListedWithItsBadgeAndBanner() {
        // With no chosen day the page shows the newest day: the first playlist request carries no
        // date parameter, and the selected day becomes the newest one listed.
        open(null);
        assertEquals(4, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals("Земля под склады", text(first, "title"));
        assertEquals("15 дек. 2026", text(first, "date"));
        assertEquals("00:01", text(first, "duration"));
        assertEquals("Анна Смирнова\nКонсалт Групп\nАналитик", text(first, "expert"));
        assertEquals("2026-12-15", App.getInstance().getSelectedDay());
        assertNull(server.calls("/api/playlist/").get(0).params.get("date"));

        // the first program response marks all older days as listened: one day is new
        TextView badge = (TextView) view("badge");
        assertTrue(Host.await(() -> badge.getVisibility() == View.VISIBLE));
        assertEquals("1", badge.getText().toString());

        ImageView banner = (ImageView) view("banner");
        assertTrue(Host.await(() -> banner.getDrawable() != null));
        // A type "1" report for banner id 8 must reach the server once the banner image has been
        // set.
        assertTrue(Host.await(() -> server.reported("1", "bannerid", "8")));
    }

    @Test
    public void repliesThatComeAfterTheScreenIsGoneStillReachTheBadge() {
        // The receiver is registered on the application, not the activity, so it keeps collecting
        // calendar update broadcasts after the activity is destroyed.
        List<Integer> badges = new java.util.ArrayList<Integer>();
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { badges.add(intent.getIntExtra("badgeCount", 0)); }
        }, new IntentFilter("com.obletec.creradio.LOCALMESSAGE.CALENDARUPDATE"));
        // The activity is torn down right after setup, before its requests can answer, yet both
        // the 1 and the -1 badge counts must still be broadcast.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertTrue(Host.await(() -> badges.contains(1) && badges.contains(-1)));
    }

    @Test
    public void aChosenDayLoadsItsPlaylistAndNewsJingle() {
        // The "td" extra chooses the day; the latest playlist request must carry it as its date
        // parameter.
        open(new Intent().putExtra("td", "2026-12-14"));
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("14 дек. 2026", text(list.getChildAt(0), "date"));
        List<ApiServer.Call> playlists = server.calls("/api/playlist/");
        assertEquals("2026-12-14", playlists.get(playlists.size() - 1).params.get("date"));

        String jingle = App.getStoredStrVal("newsjingle2026-12-14", null);
        assertEquals("http://stream-host.example/files/silence.mp3", jingle);
        assertTrue(Host.await(() -> new File(App.getInstance().getCacheDir(),
                "update/jingle/http___stream-host_example_files_silence_mp3").exists()));
    }

    @Test
    public void theControlsSendTheirActionsAndThePlayerBarFollowsPlayback() throws Exception {
        open(null);
        while (nextServiceIntent() != null) ;

        // Tapping row 1 asks the service to toggle playback of that track. The intent names
        // playlist 0 and carries the track as a string that Track.parseItem reads back.
        list.getChildAt(1).performClick();
        Intent toggle = nextServiceIntent();
        assertEquals(PlaylistMusicService.ACTION_TOGGLE_PLAYBACK, toggle.getAction());
        assertEquals(0, toggle.getIntExtra(PlaylistMusicService.EXTRA_PLAYLIST, -1));
        Track tapped = (Track) list.getAdapter().getItem(1);
        assertEquals(tapped.getId(), Track.parseItem(toggle.getStringExtra(PlaylistMusicService.EXTRA_TRACK)).getId());

        // The player bar's play button sends the same toggle action with no track, while first and
        // last send previous-track and next-track.
        view("player_btn_play").performClick();
        Intent play = nextServiceIntent();
        assertEquals(PlaylistMusicService.ACTION_TOGGLE_PLAYBACK, play.getAction());
        assertNull(play.getStringExtra(PlaylistMusicService.EXTRA_TRACK));
        view("player_btn_first").performClick();
        assertEquals(PlaylistMusicService.ACTION_PREVTRACK, nextServiceIntent().getAction());
        view("player_btn_last").performClick();
        assertEquals(PlaylistMusicService.ACTION_NEXTTRACK, nextServiceIntent().getAction());

        // The captured toggle is sent back to the service so playback really starts; the wait ends
        // once the player is playing and no jingle is current.
        Host.app().startService(toggle);
        assertTrue(host.play(Duration.ofSeconds(10), () -> App.getMusicDownloadManager().isPlaying()
                && App.getInstance().getCurrentJingle() == null));
        SeekBar seekbar = (SeekBar) view("seekbar");
        TextView remaining = (TextView) ((View) seekbar.getParent()).findViewById(Res.getId(main, "duration"));
        // Once the track plays, the bar becomes visible with a max of 1000, the remaining-time
        // label reads -00:01, and the play button shows the pause drawable.
        assertTrue(host.play(Duration.ofSeconds(3), () -> seekbar.getVisibility() == View.VISIBLE));
        assertEquals(1000, seekbar.getMax());
        assertEquals("-00:01", remaining.getText().toString());
        assertEquals(Res.getDrawableId(main, "player_btn_pause"),
                shadowOf(((ImageView) view("player_btn_play")).getDrawable()).getCreatedFromResId());

        assertTrue(App.getInstance().getMediaPlayer().getCurrentPosition() < 990);
        // The listener is called directly with fromUser true, as a user drag would call it.
        // Because the position was checked to be below 990 first, reaching exactly 990 shows that
        // a seek happened, not plain playback.
        shadowOf(seekbar).getOnSeekBarChangeListener().onProgressChanged(seekbar, 990, true);
        Host.await(() -> true);
        assertEquals(990, App.getInstance().getMediaPlayer().getCurrentPosition());
    }

    @Test
    public void aTapOnThePageBannerReportsTheClickAndOpensItsLink() {
        open(null);
        ImageView banner = (ImageView) view("banner");
        assertTrue(Host.await(() -> banner.getDrawable() != null));
        // The tap must start a view intent for the banner's link and report type "2" for the same
        // banner id 8.
        banner.performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://sponsor.example/page", browser.getDataString());
        assertTrue(Host.await(() -> server.reported("2", "bannerid", "8")));
    }

    @Test
    public void expertPhotosDownloadIntoTheRowsAndAMissingOneKeepsTheDefault() {
        open(null);
        // Row 0's expert photo exists on the stub server but row 1's does not.
        ImageView found = (ImageView) list.getChildAt(0).findViewById(Res.getId(main, "experticon"));
        ImageView missing = (ImageView) list.getChildAt(1).findViewById(Res.getId(main, "experticon"));
        assertEquals("Олег Волков", text(list.getChildAt(1), "expert").split("\n")[0]);
        // A drawable built from a downloaded bitmap has no positive resource id, so this shows the
        // download replaced the default. The file is cached under its URL, with ':', '/' and '.'
        // turned into '_'.
        assertTrue(Host.await(() -> shadowOf(found.getDrawable()).getCreatedFromResId() <= 0));
        assertTrue(new File(App.getInstance().getCacheDir(), "http___stream-host_example_files_expert_png").exists());
        assertTrue(Host.await(() -> server.calls("/files/volkov.png").size() > 0));
        // After the failed request has been seen, a short pause lets its error path finish before
        // the check that row 1 still shows person_default.
        Host.pass(Duration.ofMillis(100));
        assertEquals(Res.getDrawableId(main, "person_default"), shadowOf(missing.getDrawable()).getCreatedFromResId());
    }
}
