/*
 * Shows a company's tracks as a playlist page, starting from the tracks carried by the Company and
 * loading more from the network in pages of _limit. A synthetic more track is appended after a
 * full page, and tapping it requests the next page instead of playing anything. setCompany must be
 * called before the views are set up or a request is made, since both read _company.
 */
package com.obletec.creradio.pages;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obletec.creradio.App;
import com.obletec.creradio.data.Company;
import com.obletec.creradio.data.Track;
import com.obletec.creradio.musicplayer.PlaylistMusicService;
import com.obletec.creradio.netclient.RequestCompanyTracks;
import com.obletec.utils.Res;
import com.obletec.utils.netclient.NetClientRequestException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompanyPageFragment extends PlaylistPageFragment {

	private Company _company;
	private List<Track> _tracks;
	private List<Track> _companyTracks;
	private Track _moreButton;
	
	public void setCompany(Company company) {
		_company = company;

		_companyTracks = new ArrayList<Track>();
		if (company.getTracks() != null) {
			_companyTracks.addAll(company.getTracks());
		}
	}
	
	@Override
	protected View getRootView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(Res.getLayoutId(this.getActivity(), "fragment_pagecompany"), container, false);
	}
	
	@Override
	protected void setupViews(View rootView, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.setupViews(rootView, inflater, container, savedInstanceState);

		TextView title = (TextView)rootView.findViewById(Res.getId(this.getActivity(), "company_title"));
		title.setText(_company.getTitle());
		title.setSelected(true);
		
		_tracks = new ArrayList<Track>();
		_moreButton = new Track();
		// A placeholder track flagged as the more button, reused across refreshes.
		_moreButton.moreButton = true;
	}
	
	@Override
	protected PlaylistMusicService.PLAYLIST getPlaylist() {
		return PlaylistMusicService.PLAYLIST.PLAYLISTCOMPANY;
	}

	private int _limit = 10;
	
	@Override
	public void refresh(List<Track> items) {
		
		List<Track> tracks = new ArrayList<Track>();
		
		boolean invalidate = true;
		// invalidate is true only when no tracks were held before this batch, that is, on the
		// first load after onListDidCreate.
		if (_tracks.size() > 0) {
			invalidate = false;
		}
		
		if (items != null && items.size() > 0) {
			// Sorts only this batch, newest first, in place in the caller's list, so earlier
			// tracks keep their order ahead of it.
			Collections.sort(items, Track.comparatorByDateDesc);
			_tracks.addAll(items);
		}
		
		tracks.addAll(_tracks);
		
		// The more button appears only when the batch filled the limit; e.g. with _limit 10, a
		// batch of 10 shows it and a batch of 7 does not.
		if (items != null && items.size() >= _limit) {
			tracks.add(_moreButton);
		}
		
		for (Track track : tracks) {
			if (_company != null) {
				track.setCompanyName(_company.getTitle());
			}
		}
		
		super.refresh(tracks, invalidate);		
	}
	
	@Override
	public void request() {

		if (_tracks.size() == 0) {
			_tracks.addAll(_companyTracks);
		}
		
		// The offset counts only network-loaded tracks; e.g. with 3 company tracks and one page of
		// 10 loaded, _tracks holds 13 and the next request starts at offset 10.
		int offset = _tracks.size() - _companyTracks.size();
		
		RequestCompanyTracks request = new RequestCompanyTracks(_company.getId(), offset, _limit);
		request.setListener(_netClientListener);

		try {
			boolean failed = App.getNetClient().request(request);
			if (!failed) {
				_trackListFragment.showPWL(true);
			}
		} catch (NetClientRequestException e) {
			// Handle request exception
			e.printStackTrace();
		}
	}
	
	protected void onListDidCreate() {
		// Clearing makes the following request reseed from the company's own tracks and start
		// again at offset 0.
		_tracks.clear();
		request();
	}

	@Override
	protected void requestBanner() {

		if (_company != null && _company.getBanner() != null) {
			refreshBanner(_company.getBanner());
		} else {
			super.requestBanner();
		}
	}
	
	@Override
	public void pageDidAppear() {
		super.pageDidAppear();
		
		postUpdate();
		
		if (_company != null && _company.getTitle() != null) {
			gaReport("Company_" + _company.getTitle());
		}
		
		if (this.isDisplayed()) {
			if (_banner != null) {
				if (_banner.getId() != 0) {
					Log.d(App.LOGD_TAG, this.getClass().toString());
					App.gaBannerShow(_banner.getId());
				}				
			}
		}
	}

	@Override
	protected void playTrack(Track track) {
		
		if (track != null && track.moreButton) {
			request();
		} else {
			super.playTrack(track);
		}
	}
	
}
