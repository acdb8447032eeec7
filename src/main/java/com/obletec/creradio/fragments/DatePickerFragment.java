/*
 * A date-choosing dialog in which _calendar holds the chosen date: it starts at the current time
 * and follows the picker through onDateChanged. OK sends getDate() to the listener and Cancel
 * calls onCancel, each then closing the dialog; with no listener set they only close it.
 * setPureDate can set the date before or after the view exists, since onCreateView reads the
 * calendar when it initialises the picker.
 */
package com.obletec.creradio.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.obletec.utils.Res;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment implements DatePicker.OnDateChangedListener {
    private DatePicker _datePicker;
    private Calendar _calendar;

    /**
     * Pattern getDate uses for the OK result; setDateFormat replaces it but ignores null.
     */
    private String _dateFormat = "yyyy-MM-dd HH:mm:ss";
    private Locale _locale = new Locale("ru", "RU");

    public interface DatePickerFragmentListener {
        public void onOk(String date);
        public void onCancel();
    }

    private DatePickerFragmentListener _listener;

    public DatePickerFragment() {
        // Starts at the current date and time, which the picker shows unless setPureDate is called
        // first.
        _calendar = Calendar.getInstance(_locale);
    }

    public void setListener(DatePickerFragmentListener listener) {
        this._listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style must be set before the dialog is built with it.
        setStyle(DialogFragment.STYLE_NO_TITLE, Res.getStyleId(getActivity(), "com_obletec_utils_Dialog"));
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The no-title feature has to be requested before the window gets its content, which is
        // added after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent because the dialog window becomes the parent, so the root's
        // own layout params are not applied.
        LinearLayout rootView = (LinearLayout) inflater.inflate(Res.getLayoutId(getActivity(), "fragment_datepicker"), null);

        _datePicker = (DatePicker) rootView.findViewById(Res.getId(getActivity(), "datepicker"));
        // Passing this as listener routes every change the user makes into onDateChanged and so
        // into _calendar.
        _datePicker.init(_calendar.get(Calendar.YEAR), _calendar.get(Calendar.MONTH), _calendar.get(Calendar.DAY_OF_MONTH), this);

        LinearLayout buttonsContainer = (LinearLayout) rootView.findViewById(Res.getId(getActivity(), "buttons"));

        Button okBtn = new Button(getActivity());
        okBtn.setTextSize(12);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listener!=null) {
                    _listener.onOk(getDate());
                }
                dismiss();
            }
        });
        okBtn.setText(Res.getStrId(getActivity(), "datepicker_ok"));
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, not dp.
        okParams.setMargins(5, 5, 5, 5);
        buttonsContainer.addView(okBtn, okParams);

        Button cancelBtn = new Button(getActivity());
        cancelBtn.setTextSize(12);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listener!=null) {
                    _listener.onCancel();
                }
                dismiss();
            }
        });
        cancelBtn.setText(Res.getStrId(getActivity(), "datepicker_cancel"));
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParams.setMargins(5, 5, 5, 5);
        buttonsContainer.addView(cancelBtn, cancelParams);

        // Must run after _datePicker is found; setCalendarViewShown and CalendarViewShown use it
        // without a null check, so calling them before onCreateView fails.
        setCalendarViewShown(false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public int get(int field) {
        return _calendar.get(field);
    }

    public long getDateTimeMillis() {
        return _calendar.getTimeInMillis();
    }

    public void setCalendarViewShown(boolean calendarView) {
        _datePicker.setCalendarViewShown(calendarView);
    }

    public boolean CalendarViewShown() {
        return _datePicker.getCalendarViewShown();
    }

    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        // Before the view exists nothing happens here; setPureDate covers that case by setting
        // _calendar first.
        if (_datePicker!=null) {
            _datePicker.updateDate(year, monthOfYear, dayOfMonth);
        }
    }

    public String getDate() {
        SimpleDateFormat dt = new SimpleDateFormat(getDateFormat(), new Locale("ru", "RU"));
        return dt.format(_calendar.getTime());
    }

    public String getPureDate() {
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd", new Locale("ru", "RU"));
        return dt.format(_calendar.getTime());
    }

    public void setPureDate(String date) {
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd", new Locale("ru", "RU"));
        try {
            // Parsing yields midnight, so the hour and minute become 00:00 afterwards. A string
            // that fails to parse leaves both the calendar and the picker as they were.
            Date dd_date = dt.parse(date);
            _calendar.setTime(dd_date);
            updateDate(_calendar.get(Calendar.YEAR), _calendar.get(Calendar.MONTH), _calendar.get(Calendar.DAY_OF_MONTH));
        } catch(ParseException e) {
        }

    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Keeps the current hour and minute. Seconds and milliseconds are not touched, so getDate
        // still shows their earlier values.
        _calendar.set(year, monthOfYear, dayOfMonth, _calendar.get(Calendar.HOUR_OF_DAY), _calendar.get(Calendar.MINUTE));
    }

    public String getDateFormat() {
        return _dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        if (dateFormat != null) {
            _dateFormat = dateFormat;
        }
    }

    public Locale getLocale() {
        return _locale;
    }

    public void setLocale(Locale locale) {
        if (locale != null) {
            _locale = locale;
        }
    }
}
