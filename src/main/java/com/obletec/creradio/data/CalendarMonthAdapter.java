/*
 * Builds a month grid for a GridView and draws each cell with availability, weekend, today and
 * selection marks. setCalendar fills _days with one yyyy-MM-dd string per cell and leaves empty
 * strings for cells outside the month. getView then matches those strings against the
 * setAvailableDays keys, today's string and the app's selected day. Until setCalendar runs there
 * are no cells.
 */
package com.obletec.creradio.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.creradio.App;
import com.obletec.creradio.R;
import com.obletec.utils.DateUtils;
import com.obletec.utils.Res;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CalendarMonthAdapter extends BaseAdapter {
	private GregorianCalendar						_monthCalendar;
	private Map<String, ProgramDay>					_availableDays;
	private List<String>							_days			= new ArrayList<String>();
	private String									_currentDateString;
	private Context									_context;
	private int										_firstDay;
	private DateFormat								_dateFormat;

	private View previousView;
	public CalendarMonthAdapter(Context context) {
		_context = context;
		_dateFormat = new SimpleDateFormat("yyyy-MM-dd", App.getLocale());
		// The today marker is formatted in Europe/Moscow. The cells are built at local midnight, so
		// refreshDays formats them in the device zone.
		_dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
	}

	public void setCalendar(GregorianCalendar calendar) {
		// Only the year and month are kept, with day 1, so the grid never depends on the day
		// passed in.
		_monthCalendar = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
		refreshDays();
	}

	public void setAvailableDays(Map<String, ProgramDay> availableDays) {
		// A null or empty map leaves an empty map, so no day is marked available.
		_availableDays = new HashMap<String, ProgramDay>();
		if(availableDays != null && availableDays.size() > 0) 
			_availableDays.putAll(availableDays); 
	}

	@Override
	public int getCount() {
		return _days.size();
	}

	@Override
	public Object getItem(int position) {
		return _days.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.fragment_calendarmonth_item, null);
		}

		String date = _days.get(position);
		TextView dateView = (TextView) view.findViewById(R.id.date);
		String day = "";
		if(date != null && date.length() > 0) {
			// Leading zeros are dropped from the day part, e.g. "07" shows as "7"; empty cells
			// show nothing.
			day = date.split("-")[2].replaceFirst("^0*", "");
		}
		
		ImageView playableDot = (ImageView) view.findViewById(R.id.date_icon);
		// Reused cells may still show marks from another date, so all three marks start hidden.
		playableDot.setVisibility(View.GONE);
		ImageView currentDate = (ImageView) view.findViewById(R.id.date_currentbg);
		currentDate.setVisibility(View.GONE);
		ImageView selectedDate = (ImageView) view.findViewById(R.id.date_selectedbg);
		selectedDate.setVisibility(View.GONE);
		

		if(day.length() > 0) {
			if(_availableDays != null && _availableDays.get(date) != null) {
				ProgramDay programDay = _availableDays.get(date);
				dateView.setTextColor(Res.getColor(_context, "calendar_day_available"));
				// The dot shows until the stored flag "day" plus the date string is true.
				if(!App.getStoredBoolVal("day" + programDay.getDateStr())) {
					playableDot.setVisibility(View.VISIBLE);
				}
			} else {
				// The last two columns of each row get the weekend colour.
				int dayPos = position % 7;
				if(dayPos == 6 || dayPos == 5){
					dateView.setTextColor(Res.getColor(_context, "calendar_day_weekend"));
				} else {
					dateView.setTextColor(Res.getColor(_context, "calendar_day"));
				}
			}
			
			if(date.equals(_currentDateString)) {
				currentDate.setVisibility(View.VISIBLE);
			} else if(date.length() > 0 && date.equals(App.getInstance().getSelectedDay())) {
				selectedDate.setVisibility(View.VISIBLE);
			} 
		}
		
		dateView.setText(day);
		
		return view;
	}
	
	public View setSelected(View view) { 
		if(previousView != null) {
		}
		previousView = view;
		return view;
	}

	private void refreshDays() {
		_days.clear();

		_currentDateString = _dateFormat.format(GregorianCalendar.getInstance().getTime());
		DateFormat cellFormat = new SimpleDateFormat("yyyy-MM-dd", App.getLocale());

		// Gives the 1-based column of the 1st, counted from the locale's first weekday. A month
		// starting on Wednesday with Monday first gives 4 - 2 + 1 = 3, so _firstDay is 2. A result
		// of 0 or less wraps by 7.
		int dayOfWeek = (_monthCalendar.get(Calendar.DAY_OF_WEEK) - _monthCalendar.getFirstDayOfWeek() + 1);
		int firstDay = dayOfWeek > 0 ? dayOfWeek : dayOfWeek + 7;
		
		_firstDay = firstDay - 1;
		
		
		GregorianCalendar cal = DateUtils.getPreviousMonth(_monthCalendar);
		
		// The grid holds whole weeks, e.g. 5 weeks give 35 cells.
		int maxP = _monthCalendar.getActualMaximum(Calendar.WEEK_OF_MONTH) * 7;
		int calMaxP = cal.getActualMaximum(Calendar.DAY_OF_MONTH) - _firstDay;
		// Starts cal _firstDay days before the 1st: after a 30-day month with _firstDay 2, it
		// begins on day 29.
		cal.set(Calendar.DAY_OF_MONTH, calMaxP + 1);
		
		for (int p = 0; p < maxP; p++) {
			String dateStr = "";
			
			// Cells that DateUtils.isCalendarTheSame does not match to _monthCalendar stay empty
			// strings.
			if(DateUtils.isCalendarTheSame(_monthCalendar, cal)) {
				dateStr = cellFormat.format(cal.getTime());
			}
			_days.add(dateStr);

			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
	}
}
