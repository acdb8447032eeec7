/*
 * Shows a badge on a tab item with the number of unopened calendar days, taken from the badgeCount
 * extra of App.LOCALMESSAGE_CALENDARUPDATE broadcasts. The receiver is registered once the view
 * exists and removed in onDestroyView, so updates arrive only while the badge view is alive.
 */
package com.obletec.creradio.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obletec.creradio.App;
import com.obletec.utils.Res;
import com.obletec.utils.ui.TabbarItemFragment;

public class CalendarTabbarItemFragment extends TabbarItemFragment {

	TextView _badgeView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		// Looked up by the name "badge" inside the view built by TabbarItemFragment.
		_badgeView = (TextView) rootView.findViewById(Res.getId(getActivity(), "badge"));
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver, 
				new IntentFilter(App.LOCALMESSAGE_CALENDARUPDATE));
		
		return rootView;
	}

	@Override
	public void onDestroyView() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);
		super.onDestroyView();
	}
	
	private BroadcastReceiver _messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0, which hides the badge, and -1 leaves it unchanged. A
			// count of 3 shows "3".
			int badgeCount = intent.getIntExtra("badgeCount", 0);
            if(_badgeView != null && badgeCount != -1) {
                _badgeView.setText("" + badgeCount);
                _badgeView.setVisibility(badgeCount > 0 ? View.VISIBLE : View.GONE);
            }
		}
	};
	
}
