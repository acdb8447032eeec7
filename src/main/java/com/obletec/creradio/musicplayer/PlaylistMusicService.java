/*
 * Runs as a started Android service that keeps three track lists keyed by playlist number, plays
 * one track at a time from the selected list, and gets audio through the app's download manager
 * before playing it. Each command Intent reaches onStartCommand and is sent by its action to a
 * handler that replaces or appends list contents, toggles, plays, pauses, stops or steps through
 * tracks. Player state (_state, _player) comes from the base class, while _currentTrack and
 * _currentPlaylist pick what plays; checkCurrentPlaylist switches playlists by force-stopping and
 * clearing the current track. A track not yet on disk is queued for download by playTrack, and
 * later DOWNLOADTRACK or ERRORDOWNLOADTRACK intents either start it or skip ahead.
 */
package com.obletec.creradio.musicplayer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.util.SparseArray;

import com.obletec.creradio.App;
import com.obletec.creradio.data.Track;

import java.util.ArrayList;
import java.util.List;

public class PlaylistMusicService extends BaseMusicService {

    /**
     * Commands compared with equals in onStartCommand; the two download actions are notices keyed
     * by the audio URL in EXTRA_URL rather than user requests.
     */
    public static final String ACTION_SETTRACKS = "com.obletec.creradio.musicplayer.action.SETTRACKS";
    public static final String ACTION_ADDTRACKS = "com.obletec.creradio.musicplayer.action.ADDTRACKS";
    public static final String ACTION_DOWNLOADTRACK = "com.obletec.creradio.musicplayer.action.DOWNLOADTRACK";
    public static final String ACTION_ERRORDOWNLOADTRACK = "com.obletec.creradio.musicplayer.action.ERRORDOWNLOADTRACK";
    public static final String ACTION_NEXTTRACK = "com.obletec.creradio.musicplayer.action.NEXTTRACK";
    public static final String ACTION_PREVTRACK = "com.obletec.creradio.musicplayer.action.PREVTRACK";

    /**
     * EXTRA_PLAYLIST holds a PLAYLIST int value, EXTRA_TRACK one track string for Track.parseItem,
     * and EXTRA_TRACKS a list string for Track.parseItems.
     */
    public static final String EXTRA_PLAYLIST = "com.obletec.creradio.musicplayer.action.EXTRA_PLAYLIST";
    public static final String EXTRA_TRACK = "com.obletec.creradio.musicplayer.action.EXTRA_TRACK";
    public static final String EXTRA_TRACKS = "com.obletec.creradio.musicplayer.action.EXTRA_TRACKS";
    public static final String EXTRA_URL = "com.obletec.creradio.musicplayer.action.EXTRA_URL";
    public static final String EXTRA_FILEPATH = "com.obletec.creradio.musicplayer.action.EXTRA_FILEPATH";

    /**
     * The int values serve both as keys into _tracks and as the playlistId stamped on each Track.
     */
    public enum PLAYLIST {
        PLAYLISTPROGRAM(0),
        PLAYLISTSELECTION(1),
        PLAYLISTCOMPANY(2);

        private final int value;

        PLAYLIST(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps 1 and 2 to their constants and every other value, including the default 0 of a
         * missing extra or an out-of-range 7, to PLAYLISTPROGRAM.
         */
        public static PLAYLIST parse(int index) {
            return index == 1 ? PLAYLISTSELECTION : (index == 2 ? PLAYLISTCOMPANY : PLAYLISTPROGRAM);
        }
    };

    /**
     * The track being played or waiting on its download; null after any stop.
     */
    protected Track _currentTrack;
    /**
     * Playlist value to track list; onCreate fills keys 0, 1 and 2 with empty lists.
     */
    protected SparseArray<List<Track>> _tracks;
    protected PLAYLIST _currentPlaylist;

    /**
     * True only when the base player has a file loaded and the download manager's local path for
     * this track's URL equals that loaded path; a null path gives false.
     */
    public boolean isTrackLoaded(Track track) {
        boolean result = false;
        if(isLoaded() && track != null) {
            String fileName = App.getMusicDownloadManager().getLocalFilePath(track.getAudioUrl());
            if (fileName != null && fileName.equals(getLoadedFilePath())) {
                result = true;
            }
        }
        return result;
    }

    public boolean isCurrentTrackLoaded() {
        return isTrackLoaded(_currentTrack);
    }

    /**
     * Linear search using Track.equals that returns the first match; a null track, missing or
     * empty list, or no match gives -1, which playNextSong turns into index 0.
     */
    protected int getTrackPosition(PLAYLIST playlist, Track track){
        List<Track> tracks = _tracks.get(playlist.getValue());
        if(track != null && tracks != null && tracks.size() > 0){
            for(int i=0; i < tracks.size(); ++i){
                Track temp = tracks.get(i);
                if(track.equals(temp))
                    return i;
            }
        }
        return -1;
    }

    /**
     * The bounds check returns null instead of throwing, and playNextSong's loop stops on that
     * null.
     */
    protected Track getTrack(PLAYLIST playlist, int position){
        Track track = null;
        List<Track> tracks = _tracks.get(playlist.getValue());
        if(tracks != null && tracks.size() > 0 && position >= 0 && position < tracks.size()){
            track = tracks.get(position);
        }
        return track;
    }

    public boolean isDownloaded(String url){
        return App.getMusicDownloadManager().isFileDownloaded(url);
    }

    @Override
    public void onCreate() {
        // Create variables
        _currentPlaylist = PLAYLIST.PLAYLISTPROGRAM;
        _currentTrack = null;
        // The lists are built before super.onCreate so every playlist key already has an empty
        // list.
        _tracks = new SparseArray<List<Track>>();
        _tracks.put(PLAYLIST.PLAYLISTPROGRAM.getValue(), new ArrayList<Track>());
        _tracks.put(PLAYLIST.PLAYLISTSELECTION.getValue(), new ArrayList<Track>());
        _tracks.put(PLAYLIST.PLAYLISTCOMPANY.getValue(), new ArrayList<Track>());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Actions not listed here are ignored.
        if (action.equals(ACTION_TOGGLE_PLAYBACK)) processTogglePlaybackRequest(intent);
        else if (action.equals(ACTION_PLAY)) processPlayRequest(intent);
        else if (action.equals(ACTION_NEXTTRACK)) processPlayNextRequest(intent);
        else if (action.equals(ACTION_PREVTRACK)) processPlayPrevRequest(intent);
        else if (action.equals(ACTION_PAUSE)) processPauseRequest(intent);
        else if (action.equals(ACTION_STOP)) processStopRequest(intent);
        else if(action.equals(ACTION_SETTRACKS)) processSetTracksRequest(intent);
        else if(action.equals(ACTION_ADDTRACKS)) processAddTracksRequest(intent);
        else if(action.equals(ACTION_DOWNLOADTRACK)) processDownloadCompleteRequest(intent);
        else if(action.equals(ACTION_ERRORDOWNLOADTRACK)) processDownloadErrorRequest(intent);

        // START_NOT_STICKY: if the system kills the service it is not restarted just to get a null
        // intent.
        return START_NOT_STICKY;
    }

    protected void processDownloadCompleteRequest(Intent intentData){
        String url = intentData.getStringExtra(EXTRA_URL);
        // Only the current track's download matters; a finished download for a track already
        // skipped is ignored, as is one arriving while playback is running.
        if(url != null && _currentTrack != null && url.equals(_currentTrack.getAudioUrl())){
            if(_state == State.Paused || _state == State.Stopped) {
                playCurrent();
            }
        }
    }

    /**
     * Resolves the downloaded file's local path, hands it to the base player with the title, and
     * records the URL as played once.
     */
    protected void playCurrent(){
        if(_currentTrack != null) {
            String path = App.getMusicDownloadManager().getLocalFilePath(_currentTrack.getAudioUrl());
            super.play(path, _currentTrack.getTitle());
            if(!MusicDownloadManager.isPlayed(_currentTrack.getAudioUrl())){
                MusicDownloadManager.markAsPlayed(_currentTrack.getAudioUrl());
            }
        }
    }

    protected void processDownloadErrorRequest(Intent intentData){
        String url = intentData.getStringExtra(EXTRA_URL);
        // A failed download of the current track moves on to the next playable entry.
        if(url != null && _currentTrack != null && url.equals(_currentTrack.getAudioUrl())){
            if(_state == State.Paused || _state == State.Stopped) {
                playNextSong();
            }
        }
    }

    protected void processSetTracksRequest(Intent intentData){
        PLAYLIST playlist = PLAYLIST.parse(intentData.getIntExtra(EXTRA_PLAYLIST, 0));
        List<Track> playlistTracks = _tracks.get(playlist.getValue());
        if(playlistTracks == null){
            playlistTracks = new ArrayList<Track>();
            _tracks.put(playlist.getValue(), playlistTracks);
        }

        // Clears the existing list in place, so the same List object stays in _tracks.
        playlistTracks.clear();
        String tracks = intentData.getStringExtra(EXTRA_TRACKS);
        if(tracks != null){
            List<Track> list = Track.parseItems(tracks);
            if(list != null && list.size() > 0){
                for(Track track : list){
                    track.playlistId = playlist.getValue();
                    playlistTracks.add(track);
                }
            }
        }

        // When a track is also supplied, the same intent goes to processPlayRequest, which reads
        // the same playlist and track extras.
        Track selected = Track.parseItem(intentData.getStringExtra(EXTRA_TRACK));
        if(selected != null)
            processPlayRequest(intentData);
    }

    protected void processAddTracksRequest(Intent intentData){
        PLAYLIST playlist = PLAYLIST.parse(intentData.getIntExtra(EXTRA_PLAYLIST, 0));
        List<Track> playlistTracks = _tracks.get(playlist.getValue());
        if(playlistTracks == null){
            playlistTracks = new ArrayList<Track>();
            _tracks.put(playlist.getValue(), playlistTracks);
        }

        boolean currentPlayListChanged = false;
        String tracks = intentData.getStringExtra(EXTRA_TRACKS);
        if(tracks != null){
            // Appends without clearing or filtering duplicates.
            List<Track> list = Track.parseItems(tracks);
            if(list != null && list.size() > 0){
                for(Track track : list){
                    track.playlistId = playlist.getValue();
                    playlistTracks.add(track);
                }
            }
        }
        if(_currentPlaylist == playlist && currentPlayListChanged){
            stop(false);
        }
    }

    /**
     * For example, current PROGRAM and an intent carrying 1: the player is force-stopped even if
     * already stopped, SELECTION becomes current and no track is selected. A missing extra means
     * 0, so it switches back to PROGRAM.
     */
    protected void checkCurrentPlaylist(Intent intent){
        PLAYLIST playlist = PLAYLIST.parse(intent.getIntExtra(EXTRA_PLAYLIST, 0));
        if(playlist != _currentPlaylist){
            stop(true);
            _currentPlaylist = playlist;
            _currentTrack = null;
        }
    }

    @Override
    protected void processTogglePlaybackRequest(Intent intent) {
        checkCurrentPlaylist(intent);
        Track track = Track.parseItem(intent.getStringExtra(EXTRA_TRACK));
        if(track != null)
            track.playlistId = _currentPlaylist.getValue();

        // With no track in the intent the current track is toggled; with no current track either,
        // playNextSong starts from index 0.
        if (track == null) {
            if (_currentTrack != null) {
                if (_state == State.Playing) {
                    setState(State.Paused);
                    _player.pause();
                    relaxResources(false); // while paused, we always retain the MediaPlayer
                } else if (_state == State.Paused) {
                    setState(State.Playing);
                    setUpAsForeground(_currentTrack.getTitle());
                    configAndStartMediaPlayer();
                } else {
                    // Stopped with a current track: playTrack replays it from disk or requests its
                    // download again.
                    playTrack(_currentTrack);
                }
            } else {
                stop(false);
                playNextSong();
            }
        } else {
            // The same track toggles pause and resume; a different one stops the current track and
            // starts the new one.
            if (track.equals(_currentTrack)) {
                if (_state == State.Playing) {
                    setState(State.Paused);
                    _player.pause();
                    relaxResources(false); // while paused, we always retain the MediaPlayer
                } else if (_state == State.Paused) {
                    setState(State.Playing);
                    setUpAsForeground(_currentTrack.getTitle());
                    configAndStartMediaPlayer();
                } else
                    // Still downloading: it starts when the download completes.
                    playTrack(_currentTrack);
            } else {
                stop(false);
                playTrack(track);
            }
        }
    }

    @Override
    protected void processPlayRequest(Intent intent) {
        checkCurrentPlaylist(intent);
        Track track = Track.parseItem(intent.getStringExtra(EXTRA_TRACK));
        if(track != null)
            track.playlistId = _currentPlaylist.getValue();

        // Switching track while playing first stops, which leaves _state Stopped, and only plays
        // the new track if it is in the current playlist.
        if(_state == State.Playing && track != null && !track.equals(_currentTrack)){
            stop(false);
            int position = getTrackPosition(_currentPlaylist, track);
            if(position != -1){
                playTrack(track);
            }
        }

        if (_state == State.Stopped) {
            // From Stopped, a track not in the list, or none at all (position -1), falls back to
            // playNextSong.
            int position = getTrackPosition(_currentPlaylist, track);
            if(position == -1){
                //Selected track not in the list
                playNextSong();
            }
            else{
                playTrack(track);
            }
        }
        else if (_state == State.Paused) {
            // From Paused, another track replaces the current one; the same or no track resumes
            // it.
            if(track != null && !track.equals(_currentTrack)){
                if(!track.equals(_currentTrack)) {
                    stop(false);
                    playTrack(track);
                }
            }
            else {
                setState(State.Playing);
                setUpAsForeground(_currentTrack.getTitle());
                configAndStartMediaPlayer();
            }
        }
    }

    /**
     * Example: five tracks with the current one at index 2 puts index 3 into EXTRA_TRACK and
     * replays the intent through processPlayRequest. At index 4 nothing happens; with no current
     * track (-1) index 0 is chosen; an empty list gives -1 < -1, so nothing.
     */
    protected void processPlayNextRequest(Intent intent) {
        PLAYLIST playlist = PLAYLIST.parse(intent.getIntExtra(EXTRA_PLAYLIST, 0));
        List<Track> playlistTracks = _tracks.get(playlist.getValue());
        int listSize = 0;
        if(playlistTracks != null){
            listSize = playlistTracks.size();
        }
        int currentPosition = getTrackPosition(playlist, _currentTrack);
        if(currentPosition < listSize - 1){
            ++currentPosition;
            Track next = getTrack(playlist, currentPosition);
            if(next != null){
                intent.putExtra(EXTRA_TRACK, next.getJSONString());
            }
            processPlayRequest(intent);
        }
    }

    protected void processPlayPrevRequest(Intent intent) {
        PLAYLIST playlist = PLAYLIST.parse(intent.getIntExtra(EXTRA_PLAYLIST, 0));
        int currentPosition = getTrackPosition(playlist, _currentTrack);
        // At index 0, or with no current track, there is nothing earlier and the request is
        // ignored.
        if(currentPosition > 0){
            --currentPosition;
            Track next = getTrack(playlist, currentPosition);
            if(next != null){
                intent.putExtra(EXTRA_TRACK, next.getJSONString());
            }
            processPlayRequest(intent);
        }
    }

    @Override
    protected void processPauseRequest(Intent intent) {
        // Runs first, so a pause naming another playlist force-stops and switches instead of
        // pausing.
        checkCurrentPlaylist(intent);
        if (_state == State.Playing) {
            // Pause media player.
            setState(State.Paused);
            _player.pause();
            relaxResources(false); // while paused, we always retain the MediaPlayer
        }
    }

    @Override
    protected void processStopRequest(Intent intent) {
        stop(false);
        // Ends the service after releasing the player.
        stopSelf();
    }

    @Override
    protected void stop(boolean force) {
        // The current track is always cleared, but resources are released only while playing or
        // paused or when forced; a plain stop while waiting on a download changes nothing else.
        App.getMusicDownloadManager().setCurrentTrack(null);
        _currentTrack = null;
        if (_state == State.Playing || _state == State.Paused || force) {
            setState(State.Stopped);
            // let go of all resources...
            relaxResources(true);
            giveUpAudioFocus();
        }
    }

    /**
     * Advances from the current track's position: with current at index 2 it tries index 3, and
     * with no current track (position -1) it starts at index 0. Entries that playTrack refuses,
     * such as a "more" row without an audio URL, are passed over. Past the end of the list it
     * force-stops.
     */
    protected void playNextSong() {
        int currentPosition = getTrackPosition(_currentPlaylist, _currentTrack);
        Track next = getTrack(_currentPlaylist, ++currentPosition);

        while (next != null && !playTrack(next))
            next = getTrack(_currentPlaylist, ++currentPosition);
        if (next == null)
            stop(true);
    }

    /**
     * Returns true when the track is in the current playlist, has a non-empty URL, and was either
     * already downloaded and started or accepted for download. _currentTrack is set before that
     * outcome, so a refused download still leaves it selected.
     */
    protected boolean playTrack(Track track){
        boolean result = false;

        int currentPosition = getTrackPosition(_currentPlaylist, track);
        if(track != null && currentPosition != -1) {
            String host = track.getAudioUrl();
            if (host != null && host.length() > 0) {
                _currentTrack = track;
                App.getMusicDownloadManager().setCurrentTrack(_currentTrack);
                if(isDownloaded(host)) {
                    playCurrent();
                    result = true;
                }
                else{
                    if(App.getMusicDownloadManager().download(host))
                        result = true;
                }
            }
        }
        return result;
    }

    /**
     * Called when playback of the current track completes.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // Set to Stopped before advancing so that a download-complete notice for the next track,
        // which requires Paused or Stopped, can start it.
        setState(State.Stopped);
        App.getMusicDownloadManager().setCurrentTrack(null);
        playNextSong();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void setState(State state) {
        super.setState(state);
        App.getMusicDownloadManager().setState(state);
    }

}
