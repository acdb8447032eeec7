/*
 * Loads and shows the radio programme playlist for the date given to setDate, and can auto-play
 * one chosen track once the list arrives. Setting up the views requests the programme days, and
 * the number of days not marked as played is broadcast locally as the calendar badge. The playlist
 * is requested when a date is already set and again when the list fragment reports creation. Each
 * playlist request also fetches the news jingle URL for that date, stores it under a key built
 * from the date and downloads it. The overridden refresh sorts the tracks, updates the selected
 * day, replaces the service's tracks and, if setStartTrackId was called, scrolls to that track and
 * plays it after a delay.
 */
package com.obletec.creradio.pages;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obletec.creradio.App;
import com.obletec.creradio.data.ProgramDay;
import com.obletec.creradio.data.Track;
import com.obletec.creradio.musicplayer.PlaylistMusicService;
import com.obletec.creradio.netclient.RequestNewsJingle;
import com.obletec.creradio.netclient.RequestPlaylist;
import com.obletec.creradio.netclient.RequestProgram;
import com.obletec.creradio.updater.Updater;
import com.obletec.utils.Res;
import com.obletec.utils.netclient.NetClientRequestBase;
import com.obletec.utils.netclient.NetClientRequestException;
import com.obletec.utils.netclient.NetClientRequestListener;

import java.util.Collections;
import java.util.List;

public class RadioPageFragment extends PlaylistPageFragment {
  private String date;
  /**
   * Id of a track to auto-play after the next playlist load; 0 or less means none, and refresh
   * resets it to 0.
   */
  private int startTrackId;

  // Setters
  public void setStartTrackId(int id) {
    startTrackId = id;
  }

  /**
   * Reloads at once only when the views exist; otherwise setupViews or list creation picks up the
   * date.
   */
  public void setDate(String date) {
    this.date = date;
    if (isRendered()) {
      request();
    }
  }

  // Lifecycle
  @Override
  protected View getRootView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(
        Res.getLayoutId(getActivity(), "fragment_pageradio"), container,
        false);
  }

  @Override
  protected void setupViews(View rootView, LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {
    super.setupViews(rootView, inflater, container, savedInstanceState);

    // Request Days for calendar
    requestDays();

    // Request if start
    if (date != null) {
      request();
    }
  }

  // Requests
  @Override
  protected PlaylistMusicService.PLAYLIST getPlaylist() {
    return PlaylistMusicService.PLAYLIST.PLAYLISTPROGRAM;
  }

  @Override
  public void request() {
    // News jingle
    requestNewsJingle(date);
    // Playlist
    RequestPlaylist rq = new RequestPlaylist(date);
    rq.setListener(_netClientListener);
    try {
      boolean netRequested = App.getNetClient().request(rq);
      // The progress indicator is shown only when request returns false; _netClientListener hides
      // it on either outcome.
      if (!netRequested) {
        _trackListFragment.showPWL(true);
      }
    } catch (NetClientRequestException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onListDidCreate() {
    request();
  }

  protected NetClientRequestListener<String> _newsJingleListener = new NetClientRequestListener<String>() {
    @Override
    public void onSuccess(NetClientRequestBase<String> request,
        String jingleUrl) {
      // The date is read from the request itself, so each URL is stored under the date it was
      // asked for even if setDate changed meanwhile. An empty date or URL stores nothing.
      String date = ((RequestNewsJingle) request).getDate();
      if (date != null && date.length() > 0 && jingleUrl != null
          && jingleUrl.length() > 0) {
        App.storeStrVal("newsjingle" + date, jingleUrl);
        App.getUpdater().downloadJingle(Updater.KEY_JINGLE, jingleUrl);
      }
    }

    @Override
    public void onError(NetClientRequestBase<String> request) {
    }
  };

  public void requestNewsJingle(String date) {
    RequestNewsJingle rq = new RequestNewsJingle(date);
    rq.setListener(_newsJingleListener);
    try {
      App.getNetClient().request(rq);
    } catch (NetClientRequestException e) {
      e.printStackTrace();
    }
  }

  // Net request callbacks
  @Override
  public void refresh(List<Track> tracks) {
    int startPlayingSortId = -1;
    if (tracks != null) {
      // Sorted in place before the search, so startPlayingSortId is a position in the same sorted
      // list the list fragment receives.
      Collections.sort(tracks, Track.comparatorBySort);
      if (tracks.size() > 0) {
        Track track = tracks.get(0);
        App.getInstance().setSelectedDay(track.getDate());
        // Update days calendar
        Intent intent = new Intent(App.LOCALMESSAGE_CALENDARUPDATE);
        intent.putExtra("badgeCount", -1);
        intent.setPackage(App.getInstance().getPackageName());
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
      }
      // Example: sorted ids 7, 12 and 40 with startTrackId 12 give startPlayingSortId 1; with no
      // match it stays -1.
      if (startTrackId > 0) {
        int sortId = 0;
        for (Track track : tracks) {
          if (track.getId() == startTrackId) {
            startPlayingSortId = sortId;
            break;
          }
          sortId++;
        }
      }
    }
    if (getActivity() != null) {
      Intent intent = new Intent(PlaylistMusicService.ACTION_SETTRACKS);
      intent.setPackage(getActivity().getPackageName());
      intent.putExtra(PlaylistMusicService.EXTRA_PLAYLIST,
          getPlaylist().getValue());
      intent.putExtra(PlaylistMusicService.EXTRA_TRACKS,
          Track.getJSONString(tracks));
      getActivity().startService(intent);
    }
    _trackListFragment.refresh(tracks, true);

    // A pushed clone is serialised, so the list's own track is left unchanged. The scroll and play
    // run 2000 ms after the service intent and list refresh above have been issued.
    if (tracks != null && startTrackId > 0) {
      for (Track track : tracks) {
        if (track.getId() == startTrackId) {
          Track newTrack = Track.cloneTrack(track);
          newTrack.setPushed(true);
          final int trackPos = startPlayingSortId;
          final String json = newTrack.getJSONString();
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              _trackListFragment.getList().smoothScrollToPosition(trackPos);
              playTrackJson(json);
            }
          }, 2000);
          break;
        }
      }
    }
    // Cleared after every refresh, even without a match, so a later reload does not start the
    // track again.
    startTrackId = 0;
  }

  // Days
  private void requestDays() {
    RequestProgram rq = new RequestProgram();
    rq.setListener(_daysListener);
    try {
      App.getNetClient().request(rq);
    } catch (NetClientRequestException e) {
      e.printStackTrace();
    }
  }

  protected NetClientRequestListener<List<ProgramDay>> _daysListener = new NetClientRequestListener<List<ProgramDay>>() {
    @Override
    public void onSuccess(NetClientRequestBase<List<ProgramDay>> rq,
        List<ProgramDay> data) {
      // Counts days whose stored "day" plus date flag is false; a null list broadcasts a badge of
      // 0.
      int badgeCount = 0;
      if (data != null) {
        for (ProgramDay pd : data) {
          String dateStr = pd.getDateStr();
          boolean isPlayed = App.getStoredBoolVal("day" + dateStr);
          if (!isPlayed) {
            badgeCount++;
          }
        }
      }
      Intent intent = new Intent(App.LOCALMESSAGE_CALENDARUPDATE);
      intent.putExtra("badgeCount", badgeCount);
      intent.setPackage(App.getInstance().getPackageName());
      LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    }

    @Override
    public void onError(NetClientRequestBase<List<ProgramDay>> rq) {
    }
  };

  @Override
  public void pageDidAppear() {
    super.pageDidAppear();
    gaReport("Radio" + (date != null ? ("_" + date) : ""));
    // Reports the stored banner as shown each time the visible page reappears; refreshBanner
    // reports it only when it first arrives.
    if (isDisplayed()) {
      if (_banner != null && _banner.getId() != 0) {
        Log.d(App.LOGD_TAG, getClass().toString());
        App.gaBannerShow(_banner.getId());
      }
    }
  }
}
