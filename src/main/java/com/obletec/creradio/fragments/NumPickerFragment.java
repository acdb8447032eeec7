/*
 * Dialog that lets the user pick an integer in a range and reports it through a listener. The min,
 * max and count setters store their values and also push them into the picker once it exists.
 * onCreateView inflates the layout, wires OK to report the current count and Cancel to report
 * cancellation, and then applies the stored range and value. Both buttons notify the listener
 * first and then dismiss the dialog.
 */
package com.obletec.creradio.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.obletec.utils.Res;

public class NumPickerFragment extends DialogFragment implements
		NumberPicker.OnValueChangeListener {

	public interface NumberPickerFragmentListener {
		void onOk(int count);

		void onCancel();
	}

	private NumberPicker _numPicker;

	private NumberPickerFragmentListener _listener;

	public void setListener(NumberPickerFragmentListener listener) {
		_listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The style must be set before the dialog is built with it.
		setStyle(DialogFragment.STYLE_NO_TITLE, Res.getStyleId(getActivity(),
				"com_obletec_utils_Dialog"));
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout rootView = (LinearLayout) inflater.inflate(
				Res.getLayoutId(getActivity(), "fragment_numpicker"), null);
		_numPicker = (NumberPicker) rootView.findViewById(Res.getId(getActivity(), "numpicker"));
		// A programmatic setValue does not fire this listener, so _count is read back after the
		// picker is set up.
		_numPicker.setOnValueChangedListener(this);

		View btn = rootView.findViewById(Res.getId(getActivity(), "numpicker_ok"));
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (_listener != null)
					_listener.onOk(_count);
				dismiss();
			}
		});

		btn = rootView.findViewById(Res.getId(getActivity(), "numpicker_cancel"));
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (_listener != null)
					_listener.onCancel();
				dismiss();
			}
		});

		// Stored values default to 0, and NumberPicker rejects negative bounds. For example, with
		// min 1, max 10 and count 0, the picker shows 1 and _count becomes 1.
		_numPicker.setMinValue(_minValue);
		_numPicker.setMaxValue(_maxValue);
		_numPicker.setValue(_count);
		// The picker moves a value outside the range into it, and OK reports what it shows.
		_count = _numPicker.getValue();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private int _count;

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int picked) {
		// Keeps _count in step with each change the user makes, so OK needs no picker lookup.
		_count = picked;
	}

	public int getCount() {
		return _count;
	}

	/**
	 * Before onCreateView this only stores the value, which is applied when the view is built.
	 */
	public void setCount(int count) {
		_count = count;
		if (_numPicker != null)
			_numPicker.setValue(_count);
	}

	private int _minValue;

	public int getMinValue() {
		return _minValue;
	}

	public void setMinValue(int minValue) {
		_minValue = minValue;
		if (_numPicker != null)
			_numPicker.setMinValue(_minValue);
	}

	private int _maxValue;

	public int getMaxValue() {
		return _maxValue;
	}

	public void setMaxValue(int maxValue) {
		_maxValue = maxValue;
		if (_numPicker != null)
			_numPicker.setMaxValue(_maxValue);
	}
}
