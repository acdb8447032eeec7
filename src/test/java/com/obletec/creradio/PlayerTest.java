/*
 * Checks the order in which the music service loads jingles, ads and tracks, and what follows from
 * it: stat reports, downloads and their failures, the notification and remote-control state, and
 * stopping at a list's end. Tests open a tab's list, tap a row, and let `host` advance time while
 * `listen` notes each newly loaded file. Paths are cut to their part below the cache directory, so
 * expected entries look like "mp3/…" or "update/…". Ad and jingle files are present only in tests
 * that call `downloadUpdates` first.
 */
package com.obletec.creradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RemoteControlClient;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.creradio.musicplayer.BaseMusicService;
import com.obletec.creradio.musicplayer.MusicIntentReceiver;
import com.obletec.creradio.musicplayer.MusicService;
import com.obletec.creradio.musicplayer.PlaylistMusicService;
import com.obletec.creradio.musicplayer.RemoteControlClientCompat;
import com.obletec.host.ApiServerRule;
import com.obletec.host.Host;
import com.obletec.stubs.ApiServer;
import com.obletec.utils.Res;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    /**
     * The instance keeps per-test state such as the intents it delivered, and JUnit builds a new
     * test object for each test method, so nothing carries over.
     */
    private final Host host = new Host();
    /**
     * Loaded files in order, with consecutive repeats collapsed into one entry.
     */
    private final List<String> played = new ArrayList<String>();
    private MainActivity main;
    private ListView list;

    private void openTab(int tab) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.tapTab(main, tab);
        // The wait is for child views, not just adapter items, because the tests click child
        // views.
        assertTrue(host.run(() -> {
            list = (ListView) main.findViewById(Res.getId(main, "tab" + tab + "_container"))
                    .findViewById(Res.getId(main, "listview"));
            return list != null && list.getChildCount() > 0;
        }));
    }

    private void tapRow(int position) {
        // The row is scrolled into view first; a ListView child index is its position minus the
        // first visible position.
        list.setSelection(position);
        assertTrue(host.run(() -> list.getFirstVisiblePosition() <= position && list.getLastVisiblePosition() >= position));
        list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
    }

    /** Plays for the given time, or until the given file loads, noting each file the player loads. */
    private void listen(int seconds, String until) throws Exception {
        host.play(Duration.ofSeconds(seconds), () -> {
            MusicService service = host.service(MusicService.class);
            String file = service == null ? null : service.getLoadedFilePath();
            // Adding 7 skips the length of "/cache/", so "…/cache/mp3/x" becomes "mp3/x".
            file = file == null ? null : file.substring(file.indexOf("/cache/") + 7);
            // A file is added only when it differs from the last entry, so a file seen over many
            // polls appears once, and so does the same file loaded twice in a row.
            if (file != null && (played.isEmpty() || !played.get(played.size() - 1).equals(file)))
                played.add(file);
            // With `until` null this never holds, because `played` gets no null entries, so
            // playback runs for the full time.
            return played.contains(until);
        });
    }

    private void listen(int seconds) throws Exception {
        listen(seconds, null);
    }

    private void downloadUpdates() {
        // The update request fills cache/update with ads and jingles; the wait holds until both an
        // ad spot and a jingle file exist.
        App.getUpdater().runUpdateRequest();
        File ads = new File(App.getInstance().getCacheDir(), "update/ads/data/audioad.json");
        assertTrue(Host.await(() -> new File(ads.getParentFile(), "spot_gamma.mp3").exists() && new File(App.getInstance().getCacheDir(),
                "update/jingle/http___stream-host_example_jingles_tochka_mp3").exists()));
        Host.decodeAudio(ads.getParentFile());
    }

    /**
     * Returns the `idKey` values of stat calls of the given type, in the order the server received
     * them.
     */
    private List<String> reports(String type, String idKey) {
        List<String> ids = new ArrayList<String>();
        for (ApiServer.Call call : server.calls("/api/stat/"))
            if (type.equals(call.params.get("type"))) ids.add(call.params.get(idKey));
        return ids;
    }

    @Test
    public void aResetProgramStartsWithTheStartBlockThenEachTrackWithItsJingle() throws Exception {
        downloadUpdates();
        openTab(1);
        // With counters reset, the sequence is the start jingle, the partner ad, the logo, one
        // spot (beta or gamma), the "tochka" jingle, track 120, then the "otklik" jingle before
        // track 121.
        list.getChildAt(0).performClick();
        listen(12);

        assertEquals("update/jingle/http___stream-host_example_jingles_start_mp3", played.get(0));
        assertEquals("update/ads/data/adv_partner.mp3", played.get(1));
        assertEquals("update/ads/data/logo_alpha.mp3", played.get(2));
        assertTrue(played.get(3).matches("update/ads/data/spot_(beta|gamma).mp3"));
        assertEquals("update/jingle/http___stream-host_example_jingles_tochka_mp3", played.get(4));
        assertEquals("mp3/http___stream-host_example_media_120_mp3", played.get(5));
        assertEquals("update/jingle/http___stream-host_example_jingles_otklik_mp3", played.get(6));
        assertEquals("mp3/http___stream-host_example_media_121_mp3", played.get(7));

        // Stat type "0" reports each track id in play order; type "3" reports ad audio ids, and
        // the first and third ids are checked.
        assertTrue(Host.await(() -> reports("0", "trackid").size() >= 2));
        assertEquals("120", reports("0", "trackid").get(0));
        assertEquals("121", reports("0", "trackid").get(1));
        List<String> ads = reports("3", "audioid");
        assertEquals("0", ads.get(0));
        assertEquals("11", ads.get(2));

        // A second later the first row's title uses the played-track color.
        Host.pass(Duration.ofSeconds(1));
        TextView title = (TextView) list.getChildAt(0).findViewById(Res.getId(main, "title"));
        assertEquals(Res.getColor(main, "track_played_text"), title.getCurrentTextColor());
    }

    @Test
    public void scheduledAdsAndTheTenthTrackJinglePlayAtTheirCounts() throws Exception {
        downloadUpdates();
        openTab(1);
        // Preset counters mark the start block as played, 8 tracks as played, and the last ad as
        // following track 7, so the first click opens with the partner ad and two spots before
        // track 120.
        App.storeBoolVal("startTrackIsPlayed", true);
        App.storeIntVal("numberOfPlayedTracks", 8);
        App.storeIntVal("lastAdTrackNumber", 7);
        list.getChildAt(0).performClick();
        listen(15);

        assertEquals("update/ads/data/adv_partner.mp3", played.get(0));
        assertTrue(played.get(1).startsWith("update/ads/data/spot_"));
        assertTrue(played.get(2).startsWith("update/ads/data/spot_"));
        assertEquals("mp3/http___stream-host_example_media_120_mp3", played.get(4));
        int third = played.indexOf("mp3/http___stream-host_example_media_122_mp3");
        // The "next" jingle comes two entries before track 122, with one other file between them.
        assertEquals("update/jingle/http___stream-host_example_jingles_next_mp3", played.get(third - 2));
    }

    @Test
    public void tracksDownloadBeforeTheyPlayAndAFailedDownloadSkipsToTheNext() throws Exception {
        openTab(1);
        File mp3 = new File(App.getInstance().getCacheDir(), "mp3");
        // No track file exists before the click, so the player must download track 120 before it
        // loads; track 121 is then fetched ahead while 120 plays.
        assertFalse(new File(mp3, "http___stream-host_example_media_120_mp3").exists());
        list.getChildAt(0).performClick();
        listen(5, "mp3/http___stream-host_example_media_120_mp3");
        assertTrue(played.contains("mp3/http___stream-host_example_media_120_mp3"));
        assertTrue(Host.await(() -> new File(mp3, "http___stream-host_example_media_121_mp3").exists()));
        assertTrue(host.delivered.stream().anyMatch(i -> PlaylistMusicService.ACTION_DOWNLOADTRACK.equals(i.getAction())));

        // With the server stopped, tapping row 2 makes downloads fail: error intents name tracks
        // 122 and then 123, and the service ends stopped.
        server.stop();
        tapRow(2);
        listen(2);
        List<String> failed = new ArrayList<String>();
        for (Intent intent : host.delivered)
            if (PlaylistMusicService.ACTION_ERRORDOWNLOADTRACK.equals(intent.getAction()))
                failed.add(intent.getStringExtra(PlaylistMusicService.EXTRA_URL));
        assertEquals("http://stream-host.example/media/122.mp3", failed.get(0));
        assertEquals("http://stream-host.example/media/123.mp3", failed.get(1));
        assertEquals(BaseMusicService.State.Stopped, host.service(MusicService.class).getState());
    }

    @Test
    public void theNotificationAndTheMediaButtonsFollowTheTrack() throws Exception {
        openTab(1);
        list.getChildAt(0).performClick();
        MusicService service;
        // The wait ends once no jingle is current and the manager is playing, so the track itself
        // is playing and its title shows in the foreground notification.
        assertTrue(host.play(Duration.ofSeconds(5), () -> App.getInstance().getCurrentJingle() == null
                && App.getMusicDownloadManager().isPlaying()));
        service = host.service(MusicService.class);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Земля под склады", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The remote-control client and its playback state are private, so they are read by
        // reflection.
        RemoteControlClient client = (RemoteControlClient) ((RemoteControlClientCompat) ReflectionHelpers
                .getField(service, "_remoteControlClientCompat")).getActualRemoteControlClientObject();
        assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, (int) ReflectionHelpers.getField(client, "mPlaybackState"));

        // Play/pause pauses both the service and the remote-control state.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(BaseMusicService.State.Paused, service.getState());
        assertEquals(RemoteControlClient.PLAYSTATE_PAUSED, (int) ReflectionHelpers.getField(client, "mPlaybackState"));

        // Next moves to track 121; stop clears the current track and sets the remote-control state
        // to stopped.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(121, App.getMusicDownloadManager().getCurrentTrack().getId());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        assertNull(App.getMusicDownloadManager().getCurrentTrack());
        assertEquals(RemoteControlClient.PLAYSTATE_STOPPED, (int) ReflectionHelpers.getField(client, "mPlaybackState"));
    }

    private void pressMediaButton(int keyCode) {
        // The media-button broadcast is aimed at MusicIntentReceiver by component, carrying a
        // key-down event for the given code.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(Host.app(), MusicIntentReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        // An always-true run gives the receiver and service one turn to act before the caller
        // checks state.
        host.run(() -> true);
    }

    @Test
    public void aPlaylistEndingInAMoreRowStopsAfterItsLastTrack() throws Exception {
        openTab(2);
        // The tab 2 list has 11 rows: tracks at 0 to 9 and a more row at 10.
        assertEquals(11, list.getAdapter().getCount());
        tapRow(9);
        listen(6);
        // After row 9, the last track, playback stops with a track as the last loaded file instead
        // of moving on to the more row.
        assertTrue(played.get(played.size() - 1).startsWith("mp3/"));
        assertEquals(BaseMusicService.State.Stopped, host.service(MusicService.class).getState());
        assertNull(App.getMusicDownloadManager().getCurrentTrack());
    }
}
