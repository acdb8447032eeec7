/*
 * Shows the program schedule in a child CalendarFragment and fetches program days from the
 * network. A fetch runs when the calendar fragment is created, when a local update broadcast
 * arrives, and from a 30-second timer while the page is visible. A timer tick fetches only when
 * the last successful fetch is more than ten minutes old. Selecting a day asks the hosting
 * MainActivity to show the radio page for that day's date string.
 */
package com.obletec.creradio.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obletec.creradio.App;
import com.obletec.creradio.MainActivity;
import com.obletec.creradio.data.ProgramDay;
import com.obletec.creradio.fragments.CalendarFragment;
import com.obletec.creradio.netclient.RequestProgram;
import com.obletec.utils.Res;
import com.obletec.utils.netclient.NetClientRequestBase;
import com.obletec.utils.netclient.NetClientRequestException;
import com.obletec.utils.netclient.NetClientRequestListener;

import java.util.List;

public class CalendarPageFragment extends PageFragment {

	private CalendarFragment _calendar;
	
	/**
	 * Any App.LOCALMESSAGE_UPDATE broadcast triggers a fresh fetch; it is registered in setupViews
	 * and unregistered in onDestroy.
	 */
	private BroadcastReceiver _messageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  request();
		  }
	};
	
	@Override
	protected View getRootView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(Res.getLayoutId(this.getActivity(), "fragment_pagecalendar"), container, false);
	}
	
	@Override
	protected void setupViews(View rootView, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {		
		super.setupViews(rootView, inflater, container, savedInstanceState);

		_calendar = new CalendarFragment();
		_calendar.setListener(new CalendarFragment.CalendarFragmentListener() {
			
			@Override
			public void onProgramDayDidSelect(ProgramDay day) {
				
				// Assumes the page stack is a MainActivity; under any other host this cast throws
				// ClassCastException.
				MainActivity ma = (MainActivity) getPageStack();
				ma.showRadioPage(day.getDateStr());
			
			}

			@Override
			public void onFragmentCreate() {
				request();
			}
		});
		
		FragmentManager fm = this.getChildFragmentManager();
		fm.beginTransaction().add(Res.getId(this.getActivity(), "calendar"), _calendar).commit();
		
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(_messageReceiver, new IntentFilter(App.LOCALMESSAGE_UPDATE)
        );
	}
	
	public void refresh(List<ProgramDay> items) {
		if (_calendar != null) {
			_calendar.refresh(items);
		}
	}
	
	public void request() {

		RequestProgram request = new RequestProgram();
		request.setListener(_netClientListener);

		try {
			// A false return from the net client leads to the progress indicator being shown, and
			// the listener hides it again on success or error.
			boolean failed = App.getNetClient().request(request);
			if (!failed) {
				this.showPWL(true);
			}
		} catch (NetClientRequestException e) {
			// Handle request exception
			e.printStackTrace();
		}
	}
	
	protected NetClientRequestListener<List<ProgramDay>> _netClientListener = new NetClientRequestListener<List<ProgramDay>>() {

		@Override
		public void onSuccess(NetClientRequestBase<List<ProgramDay>> request, List<ProgramDay> items) {
			refresh(items);
			// Updated only on success, so after errors each 30-second tick fetches again.
			lastUpdateTime = System.currentTimeMillis();
			showPWL(false);
		}

		@Override
		public void onError(NetClientRequestBase<List<ProgramDay>> request) {
			showPWL(false);
		}
	};
	
	public void pageDidAppear() {
		super.pageDidAppear();

		postUpdate();
		
		gaReport("Calendar");
	}
	
	public void pageWillDisappear() {
		super.pageWillDisappear();
		_updateHandler.removeCallbacks(_updateRunnable);
	}
	
	/**
	 * Starts at 0, so the first timer tick after the page appears always fetches.
	 */
	private long lastUpdateTime;
	
	protected final Handler _updateHandler = new Handler();
	
	protected Runnable _updateRunnable = new Runnable() {
        public void run() {
        	
        	long time = System.currentTimeMillis();
        	
        	// 10*60*1000 is 600000 ms; e.g. a success 9 minutes ago skips the fetch, one 11
        	// minutes ago triggers it.
        	if (time - lastUpdateTime > 10*60*1000) {
        		request();
        	}
       	
        	// Reschedules itself, so the timer keeps running until pageWillDisappear or onDestroy
        	// removes it.
        	postUpdate();
        }
    };

	protected void postUpdate() {
		// Removing the pending callback first keeps at most one tick queued when pageDidAppear
		// runs repeatedly.
		_updateHandler.removeCallbacks(_updateRunnable);
		_updateHandler.postDelayed(_updateRunnable, 30000);
	}
	
	@Override public void onDestroy() {
	    _updateHandler.removeCallbacks(_updateRunnable);
	    LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(_messageReceiver);
	    super.onDestroy();
	}
	
}
