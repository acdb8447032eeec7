/*
 * Settings page for a single choice among four day ranges, saved as an int index 0 to 3 under
 * SETTINGS_DAYS. setupViews builds one radio-style CheckBox per index and marks the one matching
 * the saved value, which defaults to 0. Selecting a row saves its index, clears every other row
 * and sends the local selection-update broadcast, so exactly one row stays selected.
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

public class SettingsDaysPageFragment extends PageFragment {
	
	private List<CheckBox> _checkBoxes;

	/**
	 * SelectionPageFragment gives labels to indexes 0 to 3, so this count matches those four
	 * choices.
	 */
	private static final int COUNT = 4;

	@Override
	protected View getRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(Res.getLayoutId(getActivity(), "fragment_pagesettings_days"), container, false);
	}
	
	@Override
	protected void setupViews(View rootView, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.setupViews(rootView, inflater, container, savedInstanceState);
		
		int days = App.getStoredIntVal(App.SETTINGS_DAYS, 0);
		_checkBoxes = new ArrayList<CheckBox>();
        for (int i = 0; i < COUNT; i++) {
        	CheckBox checkbox = new CheckBox(i, rootView, "settings_days");
        	// Only the saved index starts selected; a saved value of 4 or more would leave all
        	// rows clear.
        	checkbox.setChecked(i == days);
            _checkBoxes.add(checkbox);
        }
	}
	
	private void onCheckBox(int tag, boolean checked) {
        // The index itself is stored: tapping the third row saves 2.
        App.storeIntVal(App.SETTINGS_DAYS, tag);
        // Clears the other rows without touching the tapped one, which the click handler has
        // already turned on.
        for (int i = 0; i < COUNT; i++) {
        	if (i != tag) {
        		_checkBoxes.get(i).setChecked(false);
        	}
        }
        Intent intent = new Intent(App.LOCALMESSAGE_SELECTIONUPDATE);
        intent.setPackage(getActivity().getPackageName());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	public class CheckBox {
		private int tag;
		private View container;
		private boolean checked;
		private ImageView checkbox;
		
		public void setChecked(boolean checked) {
			this.checked = checked;
			String str = this.checked ? "radioswitch_on" :"radioswitch_off";
			checkbox.setImageResource(Res.getDrawableId(getActivity(), str));
		}

		public CheckBox(int tag, View rootView, String prefix) {
			this.tag = tag;
			container = rootView.findViewById(Res.getId(getActivity(), prefix + tag));
			checkbox = (ImageView)rootView.findViewById(Res.getId(getActivity(), prefix + tag + "_imageview"));
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the selected row does nothing, so a row cannot be cleared, the
					// stored value does not change and no broadcast is sent.
					if (!checked) {
						setChecked(!checked);
						onCheckBox(CheckBox.this.tag, checked);
					}
				}
			});
		}
	}

	@Override
	public void pageDidAppear() {
		super.pageDidAppear();
		gaReport("SettingsDays");
	}
}
