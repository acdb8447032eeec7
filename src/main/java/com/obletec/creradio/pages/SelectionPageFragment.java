/*
 * Shows a paged playlist of selection tracks, loaded through the net client and filtered by the
 * settings saved on the settings pages. load builds a filter key from the stored settings and,
 * only when it differs from the key of the last load, clears the list and requests the first page.
 * request asks for the next page, starting at the number of tracks already held. refresh receives
 * each page, appends it to _tracks and shows the list, with an extra "more" row when the page was
 * full. Tapping that row goes through playTrack, which requests the next page.
 */
package com.obletec.creradio.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obletec.creradio.App;
import com.obletec.creradio.data.Track;
import com.obletec.creradio.data.TrackType;
import com.obletec.creradio.musicplayer.PlaylistMusicService;
import com.obletec.creradio.netclient.RequestSelection;
import com.obletec.utils.Res;
import com.obletec.utils.netclient.NetClientRequestException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectionPageFragment extends PlaylistPageFragment {

	/**
	 * Real tracks loaded so far across all pages, never including _moreButton; its size is the
	 * start offset of the next request.
	 */
	private List<Track> _tracks;
	/**
	 * Placeholder row marked moreButton, added only to the displayed copy so it never shifts the
	 * paging offset.
	 */
	private Track _moreButton;
	/**
	 * Page size; a page of at least this many items is taken to mean more may follow.
	 */
	private int _limit = 10;
	/**
	 * Filter key of the last load; load compares against it to decide whether to reload.
	 */
	private String _filter;
	private boolean _updated;


	/**
	 * Registered for the selection-update broadcast in setupViews and unregistered in onDestroy.
	 */
	private BroadcastReceiver _messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

	@Override
	protected View getRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(Res.getLayoutId(getActivity(), "fragment_pageselection"), container, false);
	}

	@Override
	protected void setupViews(View rootView, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.setupViews(rootView, inflater, container, savedInstanceState);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver, new IntentFilter(App.LOCALMESSAGE_SELECTIONUPDATE));
        
        // The placeholder row is built here, so load and refresh must not run before setupViews.
        _trackListFragment.setNotfoundLabelText("selectionlist_notfoundlabel");
        
		_tracks = new ArrayList<Track>();
		_moreButton = new Track();
		_moreButton.moreButton = true;
	}

	@Override
	protected PlaylistMusicService.PLAYLIST getPlaylist() {
		return PlaylistMusicService.PLAYLIST.PLAYLISTSELECTION;
	}

	@Override
	protected void onListDidCreate() {
		load();
	}

	@Override
	public void request() {
		// Paging offset: with 20 tracks held, the request starts at 20 and asks for _limit more.
		int start = _tracks.size();
		RequestSelection request = new RequestSelection(start, _limit);
		request.setListener(_netClientListener);
		try {
			if (!App.getNetClient().request(request)) {
				// A false return from the net client shows PWL on the list.
				_trackListFragment.showPWL(true);
			}
		} catch (NetClientRequestException e) {
			e.printStackTrace();
			// The next visit loads again.
			_filter = null;
		}
	}

	@Override
	public void pageDidAppear() {
		super.pageDidAppear();
		// Reloads only if the settings changed since the last load, so returning to the page with
		// the same settings keeps the list.
		load();
		//send GA
		gaReport(getFilterName());
		if (isDisplayed() && _banner != null) {
			// A banner id of 0 is not reported.
			if (_banner.getId() != 0) {
				Log.d(App.LOGD_TAG, getClass().toString());
				App.gaBannerShow(_banner.getId());
			}
		}
	}

	public void load() {
		// Returns early until the list exists and is rendered; onListDidCreate calls load again
		// once it is.
		if (_trackListFragment == null) {
			return;
		}
		if (!_trackListFragment.isRendered()) {
			return;
		}
		String filter = getFilter();
		_updated = true;
		// On the first call _filter is null, so this always starts a load.
		if (!filter.equals(_filter)) {
			_updated = false;
			_filter = filter;
		}
		if (!_updated) {
			// Clearing first makes request start at offset 0.
			_tracks.clear();

			request();
		}
	}

	@Override
	public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);
		super.onDestroy();
	}

	@Override
	public void refresh(List<Track> items) {
		
		List<Track> tracks = new ArrayList<Track>();
		
		// Only the first page, arriving while _tracks is empty, invalidates the list; later pages
		// are appended to what is shown.
		boolean invalidate = true;
        if (_tracks.size() > 0) {
        	invalidate = false;
        }
        
        if (items != null && items.size() > 0) {
        	// Sorts the caller's list in place and only within this page, so pages stay in arrival
        	// order.
        	Collections.sort(items, Track.comparatorByDateDesc);
        	_tracks.addAll(items);
        }

        tracks.addAll(_tracks);
        // Example with _limit 10: a page of 10 adds the "more" row, a page of 7 does not.
        if (items != null && items.size() >= _limit) {
            tracks.add(_moreButton);
        }
        _updated = true;
		super.refresh(tracks, invalidate);
	}
	
	@Override
	protected void playTrack(Track track) {
		if (track != null && track.moreButton) {
			request();
		} else {
			super.playTrack(track);
		}
	}
	
	/**
	 * Builds a key from the track type ids, the checked content type indexes and the stored days
	 * choice. With types 3 and 5, content types 0 and 2 and days 1, it returns "3,5-, 0, 2-1";
	 * because the builder is no longer empty after the first "-", every content type index gets a
	 * ", " in front.
	 */
	private String getFilter() {
		StringBuilder sb = new StringBuilder("");
		
		List<TrackType> trackTypes = App.getTrackTypes(true);
        if (trackTypes != null) {
	        for (int i = 0; i < trackTypes.size(); i++) {
	        	TrackType trackType = trackTypes.get(i);
	        	if (sb.length() > 0) {
	        		sb.append(",");
	        	}
	        	sb.append("" + trackType.getId());
	        }
        }
        sb.append("-");
        for (int i = 0; i < 7; i++) {
            boolean checked = App.getStoredBoolVal(App.SETTINGS_CONTENTTYPE + i);
            if (checked) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("" + i);
            }
        }
        sb.append("-");
        int days = App.getStoredIntVal(App.SETTINGS_DAYS, 0);
        sb.append("" + days);
        return sb.toString();
	}

	/**
	 * Builds the analytics screen name from the days choice and the stored flags under keys
	 * "type0".."type3" and "contenttype0".."contenttype6", each group joined with ", ". A days
	 * value outside 0 to 3 adds no label.
	 */
	private String getFilterName() {
		StringBuilder sb = new StringBuilder("Selection_");
        int days = App.getStoredIntVal(App.SETTINGS_DAYS, 0);
        switch (days) {
			case 0: sb.append("1 неделя");
			break;	
			case 1: sb.append("2 недели");
			break;	
			case 2: sb.append("1 месяц");
			break;	
			case 3: sb.append("все дни");
			break;	
		}
        sb.append("_");
        
        StringBuilder sbt = new StringBuilder();
        boolean type = App.getStoredBoolVal("type0");
        writeValue(sbt, type, "нов");
		type = App.getStoredBoolVal("type1");
		writeValue(sbt, type, "отк");
		type = App.getStoredBoolVal("type2");
		writeValue(sbt, type, "пгв");
		type = App.getStoredBoolVal("type3");
		writeValue(sbt, type, "тчк");
        sb.append("_" + sbt.toString());
        
        StringBuilder sbct = new StringBuilder();
        boolean ct0 = App.getStoredBoolVal("contenttype0");
		writeValue(sbct, ct0, "офс");
		ct0 = App.getStoredBoolVal("contenttype1");
		writeValue(sbct, ct0, "трг");
		ct0 = App.getStoredBoolVal("contenttype2");
		writeValue(sbct, ct0, "скл");
		ct0 = App.getStoredBoolVal("contenttype3");
		writeValue(sbct, ct0, "мфк");
		ct0 = App.getStoredBoolVal("contenttype4");
		writeValue(sbct, ct0, "гст");
		ct0 = App.getStoredBoolVal("contenttype5");
		writeValue(sbct, ct0, "мрп");
		ct0 = App.getStoredBoolVal("contenttype6");
		writeValue(sbct, ct0, "рзн");
        sb.append("_" + sbct.toString());
        
        return sb.toString();
	}

	/**
	 * Appends value only when condition holds, with ", " before it unless the builder is empty.
	 */
	private void writeValue(StringBuilder sb, boolean condition, String value) {
		if (condition) {
			if (value != null) {
				if (sb.length() != 0) {
					sb.append(", ");
				}
				sb.append(value);
			}
		}
	}
}
