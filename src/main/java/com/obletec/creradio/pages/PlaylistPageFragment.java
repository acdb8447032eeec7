/*
 * Hosts a track list for one playlist together with player controls, a banner and a share button,
 * and drives playback only by sending intents to the music service, each tagged with the value
 * from getPlaylist(). Track lists that arrive through _netClientListener are stamped with that
 * playlist, sent to the service as a replacement set and shown in the child TrackListFragment.
 * While the page is shown, a Handler loop runs about once a second and redraws the visible list
 * rows, the play button, the seekbar and the remaining-time label from the shared MediaPlayer and
 * MusicDownloadManager. pageWillDisappear and onDestroy cancel that loop. The banner is requested
 * each time the page appears, and clicking it opens its link in a browser.
 */
package com.obletec.creradio.pages;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obletec.creradio.App;
import com.obletec.creradio.data.Banner;
import com.obletec.creradio.data.Jingle;
import com.obletec.creradio.data.Track;
import com.obletec.creradio.fragments.SharingFragment;
import com.obletec.creradio.fragments.TrackListFragment;
import com.obletec.creradio.musicplayer.BaseMusicService;
import com.obletec.creradio.musicplayer.MusicDownloadManager;
import com.obletec.creradio.musicplayer.PlaylistMusicService;
import com.obletec.creradio.netclient.RequestBanner;
import com.obletec.utils.Res;
import com.obletec.utils.net.ImageViewDownloader;
import com.obletec.utils.netclient.NetClientRequestBase;
import com.obletec.utils.netclient.NetClientRequestException;
import com.obletec.utils.netclient.NetClientRequestListener;

import java.util.List;

public class PlaylistPageFragment extends PageFragment {
    protected TrackListFragment _trackListFragment;
    protected SharingFragment _sharingFragment;
    protected ImageView _bannerView;
    protected ImageView _shareView;
    protected ImageView _playBtn;
    protected ImageView _prevBtn;
    protected ImageView _nextBtn;
    protected TextView _durationView;
    protected SeekBar _seekbar;
    // Banner
    protected Banner _banner;
    /**
     * Fetched lazily on first use by refreshPlayer, onSeekbarTouch or onShareClick, and reused
     * after that.
     */
    protected App _app;
    protected MusicDownloadManager _mdm;

    /**
     * Every track is tagged with this page's playlist before refresh, so the service and the list
     * receive tagged tracks. A null list is still passed to refresh, which subclasses may
     * override. The progress indicator is hidden on both success and error.
     */
    protected NetClientRequestListener<List<Track>> _netClientListener = new NetClientRequestListener<List<Track>>() {
        @Override
        public void onSuccess(NetClientRequestBase<List<Track>> rq,
                List<Track> tracks) {
            if (tracks != null) {
                for (Track track : tracks) {
                    track.playlistId = getPlaylist().getValue();
                }
            }
            refresh(tracks);
            _trackListFragment.showPWL(false);
        }

        @Override
        public void onError(NetClientRequestBase<List<Track>> rq) {
            _trackListFragment.showPWL(false);
        }
    };

    // Lifecycle
    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Returns no view here; subclasses inflate their own layout, as RadioPageFragment does.
        return null;
    }

    @Override
    protected void setupViews(View rootView, LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        super.setupViews(rootView, inflater, container, savedInstanceState);

        // Create fragments
        _trackListFragment = new TrackListFragment();
        _trackListFragment
                .setTrackListFragmentListener(new TrackListFragment.TrackListFragmentListener() {
                    @Override
                    public void onFragmentCreate() {
                        onListDidCreate();
                    }

                    @Override
                    public void onTrackDidSelect(Track item) {
                        playTrack(item);
                    }
                });
        // The list goes into the container with id "list". Its onFragmentCreate callback is what
        // calls onListDidCreate, so loading that needs the list waits until the fragment exists.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(Res.getId(getActivity(), "list"), _trackListFragment);
        ft.commit();

        // Add listeners
        _bannerView = (ImageView) rootView.findViewById(Res.getId(
                getActivity(), "banner"));
        _bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBannerClick();
            }
        });
        _shareView = (ImageView) rootView.findViewById(Res.getId(
                getActivity(), "share"));
        // The share view is optional in the layout, so its listener and every later visibility
        // change are guarded by a null check.
        if (_shareView != null) {
          _shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onShareClick();
            }
          });
        }
        // Player buttons
        _prevBtn = (ImageView) rootView.findViewById(Res.getId(getActivity(),
                "player_btn_first"));
        _prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPrev();
            }
        });
        _playBtn = (ImageView) rootView.findViewById(Res.getId(getActivity(),
                "player_btn_play"));
        _playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null track sends the toggle intent with no track extra.
                playTrack(null);
            }
        });
        _nextBtn = (ImageView) rootView.findViewById(Res.getId(getActivity(),
                "player_btn_last"));
        _nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNext();
            }
        });
        // Seekbar
        _durationView = (TextView) rootView.findViewById(Res.getId(
                getActivity(), "duration"));
        _seekbar = (SeekBar) rootView.findViewById(Res.getId(getActivity(),
                "seekbar"));
        _seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Only drags by the user seek, and only while this page's playlist is playing. The
                // setProgress calls from refreshPlayer arrive with fromUser false and are ignored
                // here.
                if (fromUser) {
                    MediaPlayer player = App.getInstance().getMediaPlayer();
                    if (player != null) {
                        boolean isCurrentPlaylist = App
                                .getMusicDownloadManager().isCurrentPlaylist(
                                        getPlaylist());
                        boolean isPlaying = isCurrentPlaylist
                                && App.getMusicDownloadManager().isPlaying();
                        if (isPlaying) {
                            player.seekTo(progress);
                        }
                    }
                }
            }
        });
        _seekbar.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the touch, so the bar cannot be dragged while an ad jingle
            // is current.
            return onSeekbarTouch();
          }
        });
    }

    /**
     * Hook run when the child list reports creation; empty here.
     */
    protected void onListDidCreate() {
    }

    /**
     * Sends the whole list to the service as one JSON string, either appended (ACTION_ADDTRACKS)
     * or as a replacement (ACTION_SETTRACKS). Nothing is sent while the fragment is detached,
     * because getActivity() is then null.
     */
    protected void setPlayerTracks(List<Track> tracks, boolean add) {
        if (getActivity() != null) {
            Intent intent = new Intent(
                    add ? PlaylistMusicService.ACTION_ADDTRACKS
                            : PlaylistMusicService.ACTION_SETTRACKS);
            intent.setPackage(getActivity().getPackageName());
            intent.putExtra(
                    PlaylistMusicService.EXTRA_PLAYLIST,
                    getPlaylist().getValue());
            intent.putExtra(PlaylistMusicService.EXTRA_TRACKS,
                    Track.getJSONString(tracks));
            getActivity().startService(intent);
        }
    }

    // Public
    public void refresh(List<Track> tracks) {
        refresh(tracks, true);
    }

    /**
     * The service receives the tracks before the list fragment shows them.
     */
    public void refresh(List<Track> tracks, boolean scrollToCurrent) {
        setPlayerTracks(tracks, false);
        _trackListFragment.refresh(tracks, scrollToCurrent);
    }

    // Banner
    protected void requestBanner() {
        // A failure when submitting the request is only logged; the response is handled in
        // _bannerListener.
        RequestBanner rq = new RequestBanner();
        rq.setListener(_bannerListener);
        try {
            App.getNetClient().request(rq);
        } catch (NetClientRequestException e) {
            e.printStackTrace();
        }
    }

    protected NetClientRequestListener<Banner> _bannerListener = new NetClientRequestListener<Banner>() {
        @Override
        public void onSuccess(NetClientRequestBase<Banner> rq, Banner data) {
            if (data != null) {
                refreshBanner(data);
            }
        }
        @Override
        public void onError(NetClientRequestBase<Banner> rq) {
        }
    };

    /**
     * Stores the banner even when the view is missing or the image URL is empty, so a click can
     * still open its link. The view report and the image download happen only when there is a URL.
     */
    protected void refreshBanner(Banner data) {
        if (data != null) {
            _banner = data;
            if (_bannerView != null) {
                String url = _banner.getImageUrl();
                if (url != null && url.length() > 0) {
                    App.getInstance().requestBannerViewReport(_banner.getId());
                    ImageViewDownloader ivd = new ImageViewDownloader(
                            App.getDownloadManager(), getActivity(),
                            _bannerView);
                    ivd.setSize(0, 0);
                    ivd.start(url);

                    // The banner-show analytics event fires only if the page is visible when the
                    // banner arrives; RadioPageFragment.pageDidAppear reports a stored banner
                    // again.
                    if (isDisplayed()) {
                      Log.d(App.LOGD_TAG, getClass().toString());
                      App.gaBannerShow(_banner.getId());
                    }
                }
            }
        }
    }

    /**
     * Ignores the click without a banner or with an empty href. Otherwise it reports the click to
     * the server, opens the link and logs an analytics event.
     */
    protected void onBannerClick() {
        if (_banner != null) {
            String url = _banner.getHref();
            if (url != null && url.length() > 0) {
                App.getInstance().requestBannerClickReport(_banner.getId());
                showUrl(url);
                App.gaBannerClick(_banner.getId());
            }
        }
    }

    /**
     * The toggle intent always names the playlist, so the service knows which list the command
     * targets. The track, if any, travels as its JSON string.
     */
    protected void playTrack(Track track) {
        Intent intent = new Intent(
                BaseMusicService.ACTION_TOGGLE_PLAYBACK);
        intent.putExtra(
                PlaylistMusicService.EXTRA_PLAYLIST,
                getPlaylist().getValue());
        intent.setPackage(getActivity().getPackageName());
        if (track != null) {
            intent.putExtra(PlaylistMusicService.EXTRA_TRACK,
                    track.getJSONString());
        }
        getActivity().startService(intent);
    }

    /**
     * Same as playTrack but takes a track that is already serialised, so a caller can send a
     * modified copy.
     */
    protected void playTrackJson(String js) {
      Intent intent = new Intent(
          BaseMusicService.ACTION_TOGGLE_PLAYBACK);
      intent.putExtra(
          PlaylistMusicService.EXTRA_PLAYLIST,
          getPlaylist().getValue());
      intent.setPackage(getActivity().getPackageName());
      if (js != null) {
          intent.putExtra(PlaylistMusicService.EXTRA_TRACK, js);
      }
      getActivity().startService(intent);
    }

    /**
     * Only the playlist is named; choosing the next track is left to the service.
     */
    protected void playNext() {
        Intent intent = new Intent(PlaylistMusicService.ACTION_NEXTTRACK);
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra(
                PlaylistMusicService.EXTRA_PLAYLIST,
                getPlaylist().getValue());
        getActivity().startService(intent);
    }

    /**
     * Mirrors playNext; choosing the previous track is left to the service.
     */
    protected void playPrev() {
        Intent intent = new Intent(PlaylistMusicService.ACTION_PREVTRACK);
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra(
                PlaylistMusicService.EXTRA_PLAYLIST,
                getPlaylist().getValue());
        getActivity().startService(intent);
    }

    // Methods to override
    protected PlaylistMusicService.PLAYLIST getPlaylist() {
        return PlaylistMusicService.PLAYLIST.PLAYLISTPROGRAM;
    }

    @Override
    public void pageDidAppear() {
      super.pageDidAppear();
      // Each appearance restarts the banner request and the refresh loop.
      requestBanner();

      postUpdate();
    }

    public void request() {
    }

    @Override
    public void pageWillDisappear() {
        super.pageWillDisappear();

        // Stops the loop while the page is hidden; pageDidAppear starts it again.
        _updateHandler.removeCallbacks(_updateRunnable);
    }

    // Timer
    protected final Handler _updateHandler = new Handler();
    /**
     * Each tick redraws the visible rows and the player, then reschedules itself. The loop
     * continues until its callbacks are removed.
     */
    protected Runnable _updateRunnable = new Runnable() {
        @Override
        public void run() {
            _trackListFragment.refreshVisible();
            refreshPlayer();
            postUpdate();
        }
    };

    /**
     * Removing before posting keeps at most one pending run of _updateRunnable, so repeated
     * appearances do not stack loops.
     */
    protected void postUpdate() {
        _updateHandler.removeCallbacks(_updateRunnable);
        _updateHandler.postDelayed(_updateRunnable, 1000);
    }

    @Override
    public void onDestroy() {
        // Cancelled first so no tick runs after the fragment is destroyed.
        _updateHandler.removeCallbacks(_updateRunnable);
        super.onDestroy();
    }

    /**
     * isPlaying and isStopped count only when this page's playlist is current. A jingle that is
     * not an ad hides the seekbar. An ad jingle keeps the seekbar visible but maps it onto the ad
     * block.
     */
    protected void refreshPlayer() {
        if (_app == null) {
            _app = App.getInstance();
        }
        if (_mdm == null) {
            _mdm = App.getMusicDownloadManager();
        }
        // States
        Jingle jingle = _app.getCurrentJingle();
        boolean isCurrentPlaylist = _mdm.isCurrentPlaylist(getPlaylist());
        boolean isPlaying = isCurrentPlaylist && _mdm.isPlaying();
        boolean isJinglePlaying = jingle != null && !jingle.isAd();
        boolean isStopped = isCurrentPlaylist && _mdm.isStopped();
        boolean isAdPlaying = jingle != null && jingle.isAd();
        // Play button
        String imgBtnPlay = isPlaying ? "player_btn_pause" : "player_btn_play";
        _playBtn.setImageResource(Res.getDrawableId(getActivity(),
                imgBtnPlay));
        // Seekbar
        MediaPlayer player = App.getInstance().getMediaPlayer();
        if (player != null && isCurrentPlaylist && !isJinglePlaying
                && !isStopped) {
            _durationView.setVisibility(View.VISIBLE);
            _seekbar.setVisibility(View.VISIBLE);
            if (_shareView != null)
                _shareView.setVisibility(isAdPlaying ? View.GONE : View.VISIBLE);
            // During an ad, the bar spans the whole block and the player position is offset by the
            // block start. Example: block start 30000, block duration 90000 and player at 15000
            // give progress 45000 out of 90000.
            double duration = isAdPlaying ? jingle.getBlockDuration()
                    : player.getDuration();
            double position = (isAdPlaying ? jingle.getBlockStart() : 0)
                    + player.getCurrentPosition();
            _seekbar.setMax((int) duration);
            _seekbar.setProgress((int) position);
            // Remaining time
            int rest = (int) Math.ceil(0.001 * (duration - position));
            int seconds = rest % 60;
            int min = (rest / 60) % 60;
            int hours = rest / 3600;
            String ss = (seconds < 10 ? "0" : "") + seconds;
            String mm = (min < 10 ? "0" : "") + min;
            String hh = hours > 0 ? (hours + ":") : "";
            String durationStr = "-" + hh + mm + ":" + ss;
            _durationView.setText(durationStr);
        } else {
            _durationView.setVisibility(View.GONE);
            _seekbar.setVisibility(View.GONE);
            if (_shareView != null)
                _shareView.setVisibility(View.GONE);
        }
    }

    private void showUrl(String songUrl) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(songUrl));
        startActivity(browserIntent);
    }

    /**
     * Tells whether an ad jingle is current; the seekbar touch listener returns this value to
     * decide whether to consume the touch.
     */
    private boolean onSeekbarTouch() {
      if (_app == null) {
          _app = App.getInstance();
      }
      if (_mdm == null) {
          _mdm = App.getMusicDownloadManager();
      }
      // States
      Jingle jingle = _app.getCurrentJingle();
      boolean isAdPlaying = jingle != null && jingle.isAd();
      System.out.println("isAdPlaying=" + isAdPlaying);
      return isAdPlaying;
    }

    /**
     * Opens the sharing dialog only for a current track of this playlist while no jingle of any
     * kind is current, and only when that track has a non-empty share URL; otherwise the click is
     * ignored.
     */
    private void onShareClick() {
      if (_app == null) {
        _app = App.getInstance();
      }
      if (_mdm == null) {
        _mdm = App.getMusicDownloadManager();
      }
      // States
      boolean isCurrentPlaylist = _mdm.isCurrentPlaylist(getPlaylist());
      Jingle jingle = _app.getCurrentJingle();
      Track track = _mdm.getCurrentTrack();
      MediaPlayer player = App.getInstance().getMediaPlayer();
      if (player != null && isCurrentPlaylist && jingle == null && track != null) {
        String url = track.getShareUrl();
        if (url != null && url.length() > 0) {
          SharingFragment sf = new SharingFragment();
          sf.setUrl(url);
          sf.setTitle(track.getTitle());
          sf.show(getChildFragmentManager(), "alert");
        }
      }
    }
}
