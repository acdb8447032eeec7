/*
 * Shows program days in a ViewPager with one page per month, from the month of the first listed
 * day to that of the last. refresh takes the day list; load reads it, sorted by date, on a
 * database thread and hands it to refresh on the main thread. refresh rebuilds the adapter and
 * returns to the remembered month. Month pages report arrow and day taps back through
 * CalendarMonthFragmentListener. A day tap stores the selected day in App, notifies the outer
 * listener and broadcasts the count of unopened days on App.LOCALMESSAGE_CALENDARUPDATE.
 * _selectedMonth is shared with the inner adapter and carries the chosen month across refreshes.
 */
package com.obletec.creradio.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obletec.creradio.App;
import com.obletec.creradio.data.ProgramDay;
import com.obletec.utils.DateUtils;
import com.obletec.utils.Res;
import com.obletec.utils.exception.ARException;
import com.obletec.utils.sqlite.DbAllocableRunnable;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarFragment extends BaseFragment implements CalendarMonthFragment.CalendarMonthFragmentListener {
	
	public static interface CalendarFragmentListener {
		public void onProgramDayDidSelect(ProgramDay day);
		public void onFragmentCreate();
	}
	
	/**
	 * Must be set before the view is created to receive onFragmentCreate.
	 */
	private CalendarFragmentListener _listener;
	public void setListener(CalendarFragmentListener listener) {
		_listener = listener;
	}
	
	@Override
	protected View getRootView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(Res.getLayoutId(getActivity(), "fragment_calendar"), container, false);
	}
	
	ViewPager _viewPager;
	CalendarPagerAdapter _pagerAdapter;
	@Override
	protected void setupViews(View rootView, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.setupViews(rootView, inflater, container, savedInstanceState);
		
		_pwl = rootView.findViewById(Res.getId(getActivity(), "fragment_pwl"));
		
		// Pages are nested in the child fragment manager, which is also why
		// BaseFragment.onCreateAnimation gives them the dummy exit animation.
		_pagerAdapter = new CalendarPagerAdapter(getChildFragmentManager());
		_viewPager = (ViewPager) rootView.findViewById(Res.getId(getActivity(), "calendar_pager"));
		// The pager does not save or restore its own state; refresh sets the page from
		// getSelectedIndex instead.
		_viewPager.setSaveEnabled(false);
		_viewPager.setAdapter(_pagerAdapter);
		_viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }
			
			@Override
			public void onPageScrollStateChanged(int arg0) { }
		});

		// Fires only after the pager and adapter exist, so refresh can be called from inside this
		// callback.
		if (_listener != null) {
			_listener.onFragmentCreate();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPrevMonth() {
		// ViewPager clamps the index to the valid page range, so stepping past either end has no
		// effect.
		_viewPager.setCurrentItem(_viewPager.getCurrentItem()-1);
	}
	
	@Override
	public void onNextMonth() {
		_viewPager.setCurrentItem(_viewPager.getCurrentItem()+1);
	}
	
	GregorianCalendar _selectedMonth;
	@Override
	public void onDayDidSelect(ProgramDay day, GregorianCalendar selectedMonth) {
		if (day != null) {
			App.getInstance().setSelectedDay(day.getDateStr());
		}
		if (_listener != null) {
			_listener.onProgramDayDidSelect(day);
		}

		// A clone, so later changes to the page's calendar don't move the remembered month.
		// setDays reads it on the next refresh.
		_selectedMonth = (GregorianCalendar) selectedMonth.clone();
		
		// Badge shows the number of days not yet opened
		int count = 0;
		if (_programDays != null) {
			for (ProgramDay pd : _programDays) {
				// For a date string d, the key is "day" + d, the same key CalendarMonthFragment
				// sets to true when that day is tapped.
				if (!App.getStoredBoolVal("day" + pd.getDateStr())) {
					count ++;
				}
			}
		}

		// setPackage limits delivery to this app. Receivers are the tab badge and every registered
		// month page, which redraws its grid.
		Intent intent = new Intent(App.LOCALMESSAGE_CALENDARUPDATE);
		intent.setPackage(getActivity().getPackageName());
		intent.putExtra("badgeCount", count);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);	
	}

	List<ProgramDay> 		_programDays;
	/**
	 * A null list keeps the current pages but still hides _pwl.
	 */
	public void refresh(List<ProgramDay> days) {
		if (days != null) {
			_programDays = days;
			
			int count = 0;
			if (_programDays != null) {
				for (ProgramDay pd : _programDays) {
					if (!App.getStoredBoolVal("day" + pd.getDateStr())) {
						count ++;
					}
				}
			}

			Intent intent = new Intent(App.LOCALMESSAGE_CALENDARUPDATE);
			intent.setPackage(getActivity().getPackageName());
			intent.putExtra("badgeCount", count);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);	 
			
			// Order matters: setDays recomputes selectedIndex, notifyDataSetChanged rebuilds every
			// page because getItemPosition returns POSITION_NONE, and only then does the pager
			// jump to the page.
			_pagerAdapter.setDays(days);
			_pagerAdapter.notifyDataSetChanged();
			_viewPager.setCurrentItem(_pagerAdapter.getSelectedIndex());
		}
		showPWL(false);
	}

    /**
     * _pwl stays visible until refresh runs. If getAll throws, days stays null and refresh only
     * hides _pwl. If runAsync itself throws, _pwl stays shown.
     */
    private void load() {
    	showPWL(true);
    	try {
	    	App.getDB().runAsync(new DbAllocableRunnable<CalendarFragment>(this) {

				private List<ProgramDay> days;
				
				@Override
				public void run() {
					try {
						days = App.getDB().getTableProgramDay().getAll(null, null, "date");
					} catch (ARException e) {
						e.printStackTrace();
					}
					// Called whether or not the query succeeded.
					startOnMainThread();
				}

				@Override
				protected void runOnMainThread() {
					getCaller().refresh(days);
				}
				
			});
    	} catch (ARException e) {
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Inner, not static, so it can read the outer _selectedMonth and pass the outer fragment as
	 * each page's listener.
	 */
	public class CalendarPagerAdapter extends FragmentStatePagerAdapter {

		private List<GregorianCalendar> _months;
		private Map<String,ProgramDay> _days;
				
		private int selectedIndex;
		public int getSelectedIndex() { return selectedIndex; }
		/**
		 * Indexes days by date string; a later entry with the same date replaces an earlier one.
		 * The month range comes from the first and last elements, so the list must be sorted by
		 * date. Example: days from Jan 15 to Mar 2 give months Jan, Feb, Mar. If _selectedMonth is
		 * Feb, selectedIndex is 1; if no month matches, it falls back to the last index, 2.
		 */
		public void setDays(List<ProgramDay> days) {
			_days = new HashMap<String, ProgramDay>();
			for (ProgramDay day : days) {
				_days.put(day.getDateStr(), day);
			}
			// Stays -1 when the list is empty.
			selectedIndex = -1;
			
			_months = new ArrayList<GregorianCalendar>();
			
			if (days != null && days.size() > 0) {
				GregorianCalendar minCalendar = (GregorianCalendar) GregorianCalendar.getInstance().clone();
				minCalendar.setTime(ProgramDay.getDateFromString(days.get(0).getDateStr()));
				
				GregorianCalendar maxCalendar = (GregorianCalendar) GregorianCalendar.getInstance().clone();
				maxCalendar.setTime(ProgramDay.getDateFromString(days.get(days.size() - 1).getDateStr()));

				int index = 0;
				GregorianCalendar monthCalendar = minCalendar;
				// Starts from the first day's own date and advances with DateUtils.getNextMonth
				// for as long as isLessOrEqual holds against the last day's date.
				while (DateUtils.isLessOrEqual(monthCalendar, maxCalendar)) {
					if (DateUtils.isCalendarTheSame(_selectedMonth, monthCalendar)) {
						selectedIndex = index;
					}
					_months.add(monthCalendar);
					
					monthCalendar = DateUtils.getNextMonth(monthCalendar);
					index ++;
				}
				
				
				if (selectedIndex == -1) {
					selectedIndex = _months.size() > 0 ? _months.size()-1 : 0;
				}
			}
		}
	
		public CalendarPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			GregorianCalendar calendar = null;
			if (_months != null && _months.size() > 0) {
				if (position >= 0 && position < _months.size()) {
					calendar = _months.get(position);
				}
			} else {
				calendar = (GregorianCalendar) GregorianCalendar.getInstance().clone();
			}
    		CalendarMonthFragment fragment = new CalendarMonthFragment();

    		fragment.setCalendar(calendar);
    		// These flags let the first and last pages hide their outward arrow.
    		fragment.setIsFirst(position == 0);
    		fragment.setIsLast(position >= getCount()-1);
    		
    		// Each page receives the whole map and keeps its own copy.
    		fragment.setDays(_days);
    		
    		fragment.setListener(CalendarFragment.this);
    		
    		return fragment;
		}
	
		@Override
		public int getCount() {
			return _months != null && _months.size() > 0 ? _months.size() : 0;
		}
		
		// Forces pages to be recreated on notifyDataSetChanged
		@Override
		public int getItemPosition(Object object){
		    return POSITION_NONE;
		}

	}

    
}
