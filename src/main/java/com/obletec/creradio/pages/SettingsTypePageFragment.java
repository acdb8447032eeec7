/*
 * Settings page with one checkbox per track type, built at runtime as child CheckBoxFragments
 * inside the "layout" container. Each box starts from the boolean stored under SETTINGS_TYPE plus
 * the type id. Each change is saved through the shared listener.
 */
package com.obletec.creradio.pages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obletec.creradio.App;
import com.obletec.creradio.data.TrackType;
import com.obletec.creradio.fragments.CheckBoxFragment;
import com.obletec.utils.Res;

import java.util.List;

public class SettingsTypePageFragment extends PageFragment {
	
	private List<TrackType> _trackTypes;
	
	/**
	 * Shared by every box; uses the box's object id, which is the track type id, to pick the
	 * settings key.
	 */
	private CheckBoxFragment.CheckBoxFragmentListener _listener = new CheckBoxFragment.CheckBoxFragmentListener() {
		@Override
		public void checkBoxFragmentDidChange(CheckBoxFragment checkbox) {
			App.storeBoolVal(App.SETTINGS_TYPE + checkbox.getObjectId(), checkbox.isChecked());
		}
	};

	@Override
	protected View getRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(Res.getLayoutId(getActivity(), "fragment_pagesettings_type"), container, false);
	}
	
	@Override
	protected void setupViews(View rootView, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.setupViews(rootView, inflater, container, savedInstanceState);
        
		int containerId = Res.getId(getActivity(), "layout");

        // A null list adds no boxes and leaves the page empty.
        _trackTypes = App.getTrackTypes(false);
        if (_trackTypes != null) {
	        for (int i = 0; i < _trackTypes.size(); i++) {
	        	TrackType trackType = _trackTypes.get(i);
	        	addCheckBox(containerId, trackType.getId(), trackType.getName());
	        }
        }
	}
	
	private void addCheckBox(int containerId, int id, String title) {
		CheckBoxFragment cb = new CheckBoxFragment();
		cb.setObjectId(id);
		cb.setTitle(title);
		cb.setChecked(App.getStoredBoolVal(App.SETTINGS_TYPE + id));
		cb.setListener(_listener);
		// Each box goes into the same container, so boxes appear in list order.
		getChildFragmentManager().beginTransaction().add(containerId, cb).commit();
	}
	
	/**
	 * Saves the state under the track type key, then sends the local selection-update broadcast.
	 */
	private void onCheckBox(int tag, boolean checked) {
        App.storeBoolVal(App.SETTINGS_TYPE + tag, checked);
        Intent intent = new Intent(App.LOCALMESSAGE_SELECTIONUPDATE);
        intent.setPackage(getActivity().getPackageName());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}
	
	private static final int COUNT = 4;

	@Override
	public void pageDidAppear() {
		super.pageDidAppear();
		gaReport("SettingsTypes");
	}
}
