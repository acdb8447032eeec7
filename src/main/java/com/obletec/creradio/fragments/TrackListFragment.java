/*
 * Concrete list of Track rows built on ListFragment. It inflates the list layout, binds the
 * ListView and the "pwl" view, gives a TrackBlockAdapter its row layout and block container ids,
 * and forwards creation and track selection to its own listener. That listener is separate from
 * the base class's private one, and on list creation the base listener's onLoad runs before
 * onFragmentCreate.
 */
package com.obletec.creradio.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obletec.creradio.data.Track;
import com.obletec.creradio.data.TrackBlockAdapter;
import com.obletec.utils.Res;

public class TrackListFragment extends ListFragment<Track> {

	public static interface TrackListFragmentListener {
		void onFragmentCreate();
		void onTrackDidSelect(Track track);
	}
	
	protected ListView _listView;
	
	TrackListFragmentListener _listener;
	public void setTrackListFragmentListener(TrackListFragmentListener listener) {
		_listener = listener;
	}

	@Override
	protected View getRootView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(Res.getLayoutId(getActivity(), "fragment_list"), container, false);
	}
	
	@Override
	protected void setupViews(View rootView, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Must run first, because it creates the _adapter configured below.
		super.setupViews(rootView, inflater, container, savedInstanceState);
		
		_listView = (ListView)rootView.findViewById(Res.getId(getActivity(), "listview"));
		_pwl = rootView.findViewById(Res.getId(getActivity(), "pwl"));
		showPWL(false);
		
		_adapter.setItemLayoutId(Res.getLayoutId(getActivity(), "row_track"));
		_adapter.setBlockContainerId(Res.getId(getActivity(), "block"));
		// Attached only after the row layout and block container ids are set on the adapter.
		_listView.setAdapter(_adapter);
	}
	
	@Override
	public void onListCreate() {
		super.onListCreate();
		if (_listener != null)
			_listener.onFragmentCreate();
	}

	@Override
	protected TrackBlockAdapter createAdapter() {
		TrackBlockAdapter adapter = new TrackBlockAdapter();
		return adapter;
	}
	
	@Override
	public ListView getList() {
		return _listView;
	}

	@Override
	protected void onBlockDidCreate(View view, Track track) {
	}

	@Override
	protected void onBlockDidSelect(int listId, int position, Track track) {
		if (_listener != null)
			_listener.onTrackDidSelect(track);
	}
}
