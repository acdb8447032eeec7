/*
 * Draws one month as a grid through CalendarMonthAdapter, with a month-and-year title and arrows
 * to the neighbouring months. The parent must set the calendar, days map, first/last flags and
 * listener before the view is created, since setupViews reads all of them. Tapping a date that has
 * a program day marks it opened through App.storeBoolVal and reports it to the listener. The
 * arrows only forward taps; the listener moves the pager. Each App.LOCALMESSAGE_CALENDARUPDATE
 * broadcast redraws the grid.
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.obletec.creradio.App;
import com.obletec.creradio.R;
import com.obletec.creradio.data.CalendarMonthAdapter;
import com.obletec.creradio.data.ProgramDay;
import com.obletec.utils.Res;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class CalendarMonthFragment extends BaseFragment {
	
	private boolean 		isFirst;
	private boolean 		isLast;

	private GregorianCalendar 			_calendar;
	public void setIsFirst(boolean v)  	{ isFirst = v; }
	public void setIsLast(boolean v) 	{ isLast = v; }
	public void setCalendar(GregorianCalendar v) {
		// Keeps a private copy; a null argument throws on clone.
		_calendar = (GregorianCalendar) v.clone();
	}
	public GregorianCalendar getCalendar() {
		return _calendar;
	}
	
	private Map<String,ProgramDay> _days;
	/**
	 * Copies into a fresh map, so after this call _days is never null; null or empty input gives
	 * an empty map.
	 */
	public void setDays(Map<String,ProgramDay> days) {
		_days = new HashMap<String, ProgramDay>();
		if (days != null && days.size() > 0) {
			_days.putAll(days);
		}
	}

	private CalendarMonthAdapter _monthAdapter;
	private TextView _titleView;
	
	@Override
	protected View getRootView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(Res.getLayoutId(getActivity(), "fragment_calendarmonth"), container, false);
	}
	
	
    public static interface CalendarMonthFragmentListener {
    	public void onPrevMonth();
    	public void onNextMonth();
    	public void onDayDidSelect(ProgramDay day, GregorianCalendar selectedMonth);
    }

	/**
	 * Held weakly. getListener returns null once the referent is collected, and taps are then
	 * ignored. Passing null keeps the previous listener.
	 */
	private WeakReference<CalendarMonthFragmentListener> _listener;
	public void setListener(CalendarMonthFragmentListener listener) {
		if (listener != null) {
			_listener = new WeakReference<CalendarMonthFragmentListener>(listener);
		}
	}
	
	protected CalendarMonthFragmentListener getListener() {
		return _listener != null ? _listener.get() : null;
	}	
	
	@Override
	protected void setupViews(View rootView, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.setupViews(rootView, inflater, container, savedInstanceState);
		
		final Context context = getActivity();

		_monthAdapter = new CalendarMonthAdapter(context);
		
		GridView gridview = (GridView) rootView.findViewById(R.id.gridview);
		gridview.setAdapter(_monthAdapter);
		// Calendar and days go into the adapter before it is invalidated, so the first draw
		// already uses them.
		_monthAdapter.setCalendar(_calendar);
		_monthAdapter.setAvailableDays(_days);
		
  	   	_monthAdapter.notifyDataSetInvalidated();
		
		_titleView = (TextView) rootView.findViewById(R.id.title);
		
		// Calendar.MONTH counts from 0, hence the +1. For March, MONTH is 2 and the resource name
		// is "calendar_month_3".
		CharSequence month = App.getStr("calendar_month_" + (1+_calendar.get(Calendar.MONTH)));
		int year = _calendar.get(Calendar.YEAR);
		_titleView.setText(month + " " + year);
		
		View previousArrow = rootView.findViewById(R.id.previous);
		previousArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
        		CalendarMonthFragmentListener listener = getListener();
        		if (listener != null) {
        			listener.onPrevMonth();
        		}
			}
			
		});
        previousArrow.setVisibility(isFirst ? View.GONE : View.VISIBLE);

		View nextArrow = rootView.findViewById(R.id.next);
		nextArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
        		CalendarMonthFragmentListener listener = getListener();
        		if (listener != null) {
        			listener.onNextMonth();
        		}
			}
			
		});
		nextArrow.setVisibility(isLast ? View.GONE : View.VISIBLE);

        
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	            	// Each grid item is a date string used as the key into _days. Cells with no
	            	// program day do nothing.
	            	String selectedGridDate =(String) _monthAdapter.getItem(position);
	            	if (_days != null) {
	            		ProgramDay day = _days.get(selectedGridDate);
	            		if (day != null) {
	            			// Mark the day as opened so it no longer counts toward the badge
	            			App.storeBoolVal("day" + day.getDateStr(), true);
	            			
			        		CalendarMonthFragmentListener listener = getListener();
			        		if (listener != null) {
			        			// Passes this page's calendar; CalendarFragment clones it as the
			        			// month to reopen on the next refresh.
			        			listener.onDayDidSelect(day, _calendar);
			        		}		            			
	            		}
	            	}
            	}
            });		

		// Registered on each view setup and unregistered in onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver, 
				new IntentFilter(App.LOCALMESSAGE_CALENDARUPDATE));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);
	}

	private BroadcastReceiver _messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            // The broadcast's extras are ignored; it only triggers a redraw, so opened days show
            // their new state.
            if(_monthAdapter != null) {
                _monthAdapter.notifyDataSetChanged();
            }
		}
	};

	protected void showToast(String string) {
		Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT).show();
	}
	
}
