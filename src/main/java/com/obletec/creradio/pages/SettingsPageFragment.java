/*
 * Main settings page: rows that open the days, track type, content type and about subpages on the
 * page stack, plus a notification toggle. pageDidAppear fills the summary text of each row from
 * the stored settings, so the text is rebuilt every time it runs. The notification toggle is saved
 * under SETTINGS_NOTIFICATION.
 */
package com.obletec.creradio.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.creradio.App;
import com.obletec.creradio.data.TrackType;
import com.obletec.utils.Res;

import java.util.List;

public class SettingsPageFragment extends PageFragment {
	
	private ImageView _notifyImageView;
	private View _typeView;
	private View _aboutView;
	private View _daysView;
	private View _contentView;
	private View _notifyView;
	private TextView _contenttypeValueView;
	private TextView _typeValueView;
	private TextView _daysValueView;
	/**
	 * Current toggle state as shown; starts false until pageDidAppear loads the saved value.
	 */
	private boolean _notify;

	@Override
	protected View getRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(Res.getLayoutId(getActivity(), "fragment_pagesettings"), container, false);
	}
	
	@Override
	protected void setupViews(View rootView, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.setupViews(rootView, inflater, container, savedInstanceState);
		
		_notifyView = rootView.findViewById(Res.getId(getActivity(), "settings_notify"));
		_notifyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the old value, but setNotify saves again right after it changes the state,
				// so the new value is the one that remains stored.
				App.storeBoolVal(App.SETTINGS_NOTIFICATION, _notify);
				setNotify(!_notify);
			}
		});
		_notifyImageView = (ImageView)rootView.findViewById(Res.getId(getActivity(), "settings_notify_imageview"));

		_aboutView = rootView.findViewById(Res.getId(getActivity(), "settings_about"));
		_aboutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageFragment page = new AboutPageFragment();
				// Each subpage is pushed onto this page's own stack.
				getPageStack().pushPage(page, getStackId());
			}
		});
		
		_daysView = rootView.findViewById(Res.getId(getActivity(), "settings_days"));
		_daysView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageFragment page = new SettingsDaysPageFragment();
				getPageStack().pushPage(page, getStackId());
			}
		});
		_typeView = rootView.findViewById(Res.getId(getActivity(), "settings_type"));
		_typeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageFragment page = new SettingsTypePageFragment();
				getPageStack().pushPage(page, getStackId());
			}
		});
		_contentView = rootView.findViewById(Res.getId(getActivity(), "settings_content"));
		_contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageFragment page = new SettingsContenttypePageFragment();
				getPageStack().pushPage(page, getStackId());
			}
		});
		
		_daysValueView = (TextView)rootView.findViewById(Res.getId(getActivity(), "settings_days_value"));
		_typeValueView = (TextView)rootView.findViewById(Res.getId(getActivity(), "settings_type_value"));
		_contenttypeValueView = (TextView)rootView.findViewById(Res.getId(getActivity(), "settings_contenttype_value"));
	}
	
	/**
	 * Does nothing when the value equals the current state, so the image and the stored value are
	 * only updated on a real change.
	 */
	private void setNotify(boolean notify) {
		if (notify != _notify) {
	        _notify = notify;
	        String str = _notify ? "check_on" :"check_off";
	        _notifyImageView.setImageResource(Res.getDrawableId(getActivity(), str));
	        App.storeBoolVal(App.SETTINGS_NOTIFICATION, _notify);
		}
	}

	@Override
	public void pageDidAppear() {
		super.pageDidAppear();
		
		int days = App.getStoredIntVal(App.SETTINGS_DAYS, 0);
		// The stored index picks a string resource, such as "settings_days2_label" for index 2.
		CharSequence str = App.getStr("settings_days" + days + "_label");
		_daysValueView.setText(str);
		StringBuilder sb = new StringBuilder("");
        // Type summary is the names of the returned track types, one per line; an empty or null
        // list gives empty text.
        List<TrackType> trackTypes = App.getTrackTypes(true);
        if (trackTypes != null) {
	        for (int i = 0; i < trackTypes.size(); i++) {
	        	TrackType trackType = trackTypes.get(i);
	        	if (sb.length() > 0) {
	        		sb.append("\n");
	        	}
	        	sb.append(trackType.getName());
	        }
        }
        _typeValueView.setText(sb.toString());
        sb = new StringBuilder("");
        // Seven indexes, as on the content type page; each checked one adds its
        // "settings_contenttype<i>_label" string on its own line.
        for (int i = 0; i < 7; i++) {
            boolean checked = App.getStoredBoolVal(App.SETTINGS_CONTENTTYPE + i);
            if (checked) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                str = App.getStr("settings_contenttype" + i + "_label");
                sb.append(str);
            }
        }
        _contenttypeValueView.setText(sb.toString());
        boolean notify = App.getStoredBoolVal(App.SETTINGS_NOTIFICATION);
        // Loads the saved toggle state and its image through setNotify.
        setNotify(notify);

		gaReport("Settings");
	}
}
