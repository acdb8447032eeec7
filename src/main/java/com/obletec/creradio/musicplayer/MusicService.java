/*
 * Extends the playlist player so that ads and jingles play between tracks. playCurrent asks
 * getNextJingle for a queued ad or a jingle; if one is returned it plays first while the track
 * stays pending. onCompletion then goes through onAdCompletion or onJingleCompletion back into
 * playCurrent until the track itself plays. Play, pause and toggle requests are handled here while
 * an ad (or, for play, a jingle) is loaded, and otherwise pass to the parent. Counters kept in app
 * storage decide when ads and jingles fire, so they carry over between runs.
 */
package com.obletec.creradio.musicplayer;

import android.content.Intent;
import android.media.MediaPlayer;

import com.obletec.creradio.App;
import com.obletec.creradio.data.Jingle;
import com.obletec.creradio.data.Track;
import com.obletec.creradio.updater.Updater;

import java.util.List;

public class MusicService extends PlaylistMusicService {

    /**
     * Queue of ads, consumed from the front by popAd; replaced whole when new start or scheduled
     * ads are fetched.
     */
    protected List<Jingle> _ads;
    /**
     * Set by popAd and cleared when the ad completes, when getNextJingle picks no ad, or when an
     * unknown file completes.
     */
    protected Jingle _currentAd;
    protected Jingle _currentJingle;
    /**
     * Remembers the previous jingle so that a type jingle is not repeated for consecutive tracks
     * of the same type.
     */
    protected Jingle _lastJingle;


    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    protected void processDownloadCompleteRequest(Intent serviceIntent){
        super.processDownloadCompleteRequest(serviceIntent);
    }

    @Override
    protected void processDownloadErrorRequest(Intent serviceIntent){
        super.processDownloadErrorRequest(serviceIntent);
    }

    @Override
    protected void processSetTracksRequest(Intent serviceIntent){
        super.processSetTracksRequest(serviceIntent);
        PLAYLIST playlist = PLAYLIST.parse(serviceIntent.getIntExtra(
                EXTRA_PLAYLIST,
                0));

        // A parsed value of 0 or the current playlist clears the current track; playback stops
        // only when no ad is playing, so an ad already running finishes first.
        if (playlist.getValue() == 0 || playlist == _currentPlaylist) {
            _currentTrack = null;

            if (_currentAd == null)
                stop(false);
        }
    }



    @Override
    protected void processAddTracksRequest(Intent serviceIntent){
        super.processAddTracksRequest(serviceIntent);
    }

    @Override
    protected void processTogglePlaybackRequest(Intent serviceIntent){
        Track track = Track.parseItem(serviceIntent
                .getStringExtra(EXTRA_TRACK));

        if (_currentAd != null) {
            // While an ad is active, only a request with no track or with the current track's id
            // toggles the player; requests for other tracks are dropped, so an ad cannot be
            // skipped by picking a track.
            if (track == null || (_currentTrack != null && track.getId() == _currentTrack.getId())) {
                if (_state == State.Paused) {
                    configAndStartMediaPlayer();
                    setState(State.Playing);
                } else if (_state == State.Playing) {
                    if (_player != null && _player.isPlaying())
                        _player.pause();
                    setState(State.Paused);
                }
            }
        } else {
            super.processTogglePlaybackRequest(serviceIntent);
        }
    }

    @Override
    protected void processPlayRequest(Intent serviceIntent){
        // During an ad or jingle, play only resumes a paused player; any other state leaves the ad
        // or jingle untouched.
        if (_currentAd != null || _currentJingle != null) {
            if (_state == State.Paused) {
                configAndStartMediaPlayer();
                setState(State.Playing);
            }
        } else {
            super.processPlayRequest(serviceIntent);
        }
    }


    @Override
    protected void processPauseRequest(Intent serviceIntent){
        if(_currentAd != null){
            if(_state == State.Playing) {
                if (_player != null && _player.isPlaying())
                    _player.pause();
                setState(State.Paused);
            }
        } else super.processPauseRequest(serviceIntent);
    }

    @Override
    protected void stop(boolean notifyListeners){
        super.stop(notifyListeners);
    }

    @Override
    protected void playNextSong(){
        super.playNextSong();
    }

    @Override
    protected boolean playTrack(Track newSong){
        return super.playTrack(newSong);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The state is set to Stopped before the branch below, so the next play call starts from
        // Stopped.
        setState(State.Stopped);
        String file = getLoadedFilePath();
        // The track check comes first; ad and jingle are matched by comparing the loaded file path
        // with their audio paths.
        if (isCurrentTrackLoaded()) {
            onTrackCompletion();
        } else if(file != null && _currentAd != null && file.equals(_currentAd.getAudioPath())){
            onAdCompletion();
        } else if(file != null && _currentJingle != null && file.equals(_currentJingle.getAudioPath())){
            onJingleCompletion();
        } else {
            // A finished file matching nothing known clears both ad and jingle and starts nothing
            // further.
            _currentAd = null;
            _currentJingle = null;
        }
    }

    protected void onTrackCompletion(){
        App.getMusicDownloadManager().setCurrentTrack(null);
        playNextSong();
    }

    protected void onAdCompletion(){
        if(_currentAd != null) {
            // Every finished ad is reported, but the analytics event is sent only for a nonzero
            // id.
            App.getInstance().requestAdReport(_currentAd.getId());
            if(_currentAd.getId() != 0){
                App.gaAdPlaying(_currentAd.getId());
            }
        }
        _currentAd = null;
        // Continues if more ads are queued (getNextJingle pops the next one) or a track is still
        // waiting.
        if((_ads != null && _ads.size() > 0) || _currentTrack != null){
            playCurrent();
        }
    }

    protected void onJingleCompletion(){
        _currentJingle = null;
        if(_currentTrack != null){
            playCurrent();
        }
    }

    @Override
    protected void setState(State newState){
        super.setState(newState);
    }

    @Override
    protected void playCurrent(){
        // Runs before the track starts, so a returned ad or jingle plays in its place and the
        // track plays on the next completion.
        Jingle jingle = getNextJingle();
        if(jingle != null){
            _lastJingle = jingle;
            _currentJingle = jingle;
            App.getInstance().setCurrentJingle(_currentJingle);
            super.play(jingle.getAudioPath(), "");
            downloadNext();
        } else {
            App.getInstance().setCurrentJingle(null);
            _currentJingle = null;
            // Pushed tracks do not advance the played-track counter, so they never shift the ad
            // and jingle schedule.
            if(_currentTrack == null || !_currentTrack.isPushed()){
                int cont = App.getStoredIntVal("numberOfPlayedTracks", 0);
                cont ++;
                App.storeIntVal("numberOfPlayedTracks", cont);
            }
            if(_currentTrack != null) {
                App.getInstance().requestTrackReport(_currentTrack.getId());
                App.gaTrackPlaying(_currentTrack.getGALabel());
            }
            super.playCurrent();
            downloadNext();
        }
    }

    /**
     * Prefetches the track after the current one in the current playlist. Example: with 5 tracks
     * and the current at position 2, position 3 is downloaded if missing; at position 4 nothing
     * happens.
     */
    protected void downloadNext(){
        List<Track> tracks = _tracks.get(_currentPlaylist.getValue());
        int count = tracks == null ? 0 : tracks.size();
        int i = getTrackPosition(_currentPlaylist, _currentTrack);
        if(i < count-1){
            i++;
            Track track = getTrack(_currentPlaylist, i);
            if(track != null && !App.getMusicDownloadManager().isFileDownloaded(track.getAudioUrl())){
                App.getMusicDownloadManager().download(track.getAudioUrl());
            }
        }
    }

    /**
     * Priority order: queued ads, start ads, ads scheduled for the counter, the every-tenth "next"
     * jingle, then a jingle for the track type. The first non-null result wins.
     */
    protected Jingle getNextJingle() {
        Jingle jingle = popAd();
        if(jingle != null)
            return jingle;

        // Pushed tracks and an empty slot get no jingle, though ads still queued are popped above.
        if(_currentTrack == null || _currentTrack.isPushed())
            return null;

        int playlist = _currentTrack.playlistId;
        int numberOfPlayedTracks = App.getStoredIntVal("numberOfPlayedTracks", 0);
        int lastAdTrackNumber = App.getStoredIntVal("lastAdTrackNumber", 0);
        int lastStartTrackNumber = App.getInstance().getStartTrackLastNumber();
        int lastNextTrackNumber = App.getStoredIntVal("lastNextTrackNumber", 0);

        boolean startTrackIsPlayed = App.getStoredBoolVal("startTrackIsPlayed");

        // Start ads are considered once per stored flag: always on the program playlist, and on
        // company or selection only while no track has been counted yet.
        if(!startTrackIsPlayed){
            App.storeBoolVal("startTrackIsPlayed", true);
            App.getInstance().setStartTrackLastNumber(numberOfPlayedTracks);
            if(playlist == PlaylistMusicService.PLAYLIST.PLAYLISTPROGRAM.getValue() ||
                    ((playlist == PlaylistMusicService.PLAYLIST.PLAYLISTCOMPANY.getValue()
                            || playlist == PlaylistMusicService.PLAYLIST.PLAYLISTSELECTION.getValue()) && numberOfPlayedTracks == 0)){
                if(lastStartTrackNumber != numberOfPlayedTracks){
                    List<Jingle> ads = App.getUpdater().getStartAds();
                    if(ads != null && ads.size() > 0){
                        _ads = ads;
                        return popAd();
                    }
                }
            }
        }

        // Storing the counter first means each counter value fetches scheduled ads once. A second
        // call at the same count, such as after an ad finishes, skips this block.
        if(lastAdTrackNumber != numberOfPlayedTracks){
            App.storeIntVal("lastAdTrackNumber", numberOfPlayedTracks);
            List<Jingle> ads = App.getUpdater().getAds(numberOfPlayedTracks);
            if(ads != null && ads.size() > 0) {
                _ads = ads;
                return popAd();
            }
        }

        // No ad was picked, so a leftover ad reference is cleared before any jingle is chosen.
        _currentAd = null;

        // Fires on counts 0, 10, 20 and so on, once per count. Example: after the tenth counted
        // track the counter reads 10, this jingle plays, and 10 is stored so it is not played
        // again.
        if(numberOfPlayedTracks >= 0 && (numberOfPlayedTracks % 10) == 0 && lastNextTrackNumber != numberOfPlayedTracks){
            App.storeIntVal("lastNextTrackNumber", numberOfPlayedTracks);
            jingle = App.getUpdater().getJingle(Updater.JINGLETYPE.JINGLETYPE_NEXT);
            if(jingle != null){
                return jingle;
            }
        }

        int trackType = _currentTrack.getType();

        // On the program playlist, a jingle matching the track type (0 news, 1 respond, 2 talk, 3
        // point) plays when the previous jingle's type differs.
        if(playlist == PlaylistMusicService.PLAYLIST.PLAYLISTPROGRAM.getValue()) {
            if (trackType == 0 && (_lastJingle == null || _lastJingle.getTrackType() != 0)){
                jingle = App.getUpdater().getNewsJingle(_currentTrack.getDate());
                if (jingle != null) {
                    return jingle;
                }
            }

            if (trackType == 1 && (_lastJingle == null || _lastJingle.getTrackType() != 1)) {
                jingle = App.getUpdater().getJingle(Updater.JINGLETYPE.JINGLETYPE_RESPOND);
                if (jingle != null) {
                    return jingle;
                }
            }
            if (trackType == 2 && (_lastJingle == null || _lastJingle.getTrackType() != 2)) {
                jingle = App.getUpdater().getJingle(Updater.JINGLETYPE.JINGLETYPE_TALK);
                if (jingle != null) {
                    return jingle;
                }
            }
            if (trackType == 3 && (_lastJingle == null || _lastJingle.getTrackType() != 3)) {
                jingle = App.getUpdater().getJingle(Updater.JINGLETYPE.JINGLETYPE_POINT);
                if (jingle != null) {
                    return jingle;
                }
            }

        } else {
            // Outside the program playlist, a type-0 track only records the news jingle as last
            // and returns no jingle.
            if (trackType == 0 && (_lastJingle == null || _lastJingle.getTrackType() != 0)) {
                _lastJingle = App.getUpdater().getNewsJingle(_currentTrack.getDate());
                return null;
            }
            if (trackType == 1 && (_lastJingle == null || _lastJingle.getTrackType() != 1)) {
                jingle = App.getUpdater().getJingle(Updater.JINGLETYPE.JINGLETYPE_RESPOND);
                if (jingle != null) {
                    return jingle;
                }
            }
            if (trackType == 2 && (_lastJingle == null || _lastJingle.getTrackType() != 2)) {
                jingle = App.getUpdater().getJingle(Updater.JINGLETYPE.JINGLETYPE_TALK);
                if (jingle != null) {
                    return jingle;
                }
            }
            if (trackType == 3 && (_lastJingle == null || _lastJingle.getTrackType() != 3)) {
                jingle = App.getUpdater().getJingle(Updater.JINGLETYPE.JINGLETYPE_POINT);
                if (jingle != null) {
                    return jingle;
                }
            }
        }

        return null;
    }

    /**
     * True from the moment popAd hands out an ad until that ad completes or is cleared.
     */
    protected boolean isAdActive(){
        return _currentAd != null;
    }


    protected Jingle popAd(){
        // An empty or null queue returns null and leaves _currentAd as it is.
        if(_ads == null || _ads.size() <= 0)
            return null;
        Jingle ad = _ads.get(0);
        _ads.remove(0);
        _currentAd = ad;
        return ad;
    }

}
