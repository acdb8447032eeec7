/*
 * Shows a titleless dialog that the user cannot cancel. Its layout and text view are looked up by
 * resource name, and its text can be replaced once the view exists.
 */
package com.obletec.creradio;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.obletec.utils.Res;

public class PWLDialogFragment extends DialogFragment {
	private TextView _textView;
	public PWLDialogFragment() {
		super();
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog's content is set, so it is done
        // here on the fresh dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(Res.getLayoutId(getActivity(), "fragment_pwldialog"), null);
		_textView = (TextView)rootView.findViewById(Res.getId(getActivity(), "text"));
		setCancelable(false);
		return rootView;
	}
	
	/**
	 * Does nothing before onCreateView has found the text view, so text set earlier is dropped.
	 */
	public void setText(CharSequence text){
		if(_textView != null){
			_textView.setText(text);
		}
	}
}
