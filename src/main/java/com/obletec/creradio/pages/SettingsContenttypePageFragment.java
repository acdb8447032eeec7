/*
 * Settings page with seven on/off toggles for content types, saved as booleans under
 * SETTINGS_CONTENTTYPE plus the index 0 to 6. setupViews binds one CheckBox per index to views in
 * the layout and loads its saved state. A tap flips the toggle, saves it in onCheckBox and sends
 * the local selection-update broadcast.
 */
package com.obletec.creradio.pages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obletec.creradio.App;
import com.obletec.utils.Res;

import java.util.ArrayList;
import java.util.List;

public class SettingsContenttypePageFragment extends PageFragment {
	
	private List<CheckBox> _checkBoxes;
	/**
	 * Must match both the number of toggle views in the layout and the seven indexes that
	 * SelectionPageFragment reads.
	 */
	private static final int COUNT = 7;

	@Override
	protected View getRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(Res.getLayoutId(getActivity(), "fragment_pagesettings_contenttype"), container, false);
	}
	
	@Override
	protected void setupViews(View rootView, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.setupViews(rootView, inflater, container, savedInstanceState);

		_checkBoxes = new ArrayList<CheckBox>();
		
        for (int i = 0; i < COUNT; i++) {
        	CheckBox checkbox = new CheckBox(i, rootView, "settings_contenttype");
        	checkbox.setChecked(App.getStoredBoolVal(App.SETTINGS_CONTENTTYPE + i));
            _checkBoxes.add(checkbox);
        }
	}
	
	private void onCheckBox(int tag, boolean checked) {
        // Saves before broadcasting, so a listener reading the setting sees the new value.
        App.storeBoolVal(App.SETTINGS_CONTENTTYPE + tag, checked);
        Intent intent = new Intent(App.LOCALMESSAGE_SELECTIONUPDATE);
        intent.setPackage(getActivity().getPackageName());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	/**
	 * Wraps one row, found by id names built from the prefix and tag, such as
	 * "settings_contenttype3" and "settings_contenttype3_imageview".
	 */
	public class CheckBox {
		private int tag;
		private View container;
		private boolean checked;
		private ImageView checkbox;
		
		public void setChecked(boolean checked) {
			this.checked = checked;
			String str = this.checked ? "check_on" : "check_off";
			checkbox.setImageResource(Res.getDrawableId(getActivity(), str));
		}

		public CheckBox(int tag, View rootView, String prefix) {
			this.tag = tag;
			container = rootView.findViewById(Res.getId(getActivity(), prefix + tag));
			checkbox = (ImageView)rootView.findViewById(Res.getId(getActivity(), prefix + tag + "_imageview"));
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips first, so onCheckBox receives the new state.
					setChecked(!checked);
					onCheckBox(CheckBox.this.tag, checked);
				}
			});
		}
	}

	@Override
	public void pageDidAppear() {
		super.pageDidAppear();
		gaReport("SettingsContent");
	}
}
