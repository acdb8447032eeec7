/*
 * Dialog fragment showing a title, a message and a row of buttons built at run time from resource
 * ids or strings. Callers set the texts, buttons and listener before it is shown, and onCreateView
 * fills a layout found by name through Res. Each button's tag holds its index, which the shared
 * click listener reports after dismissing the dialog. Button lists survive re-creation through the
 * saved-state bundle; title, text and listener are not saved.
 */
package com.obletec.utils.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obletec.utils.Res;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlertFragment extends DialogFragment {
	
	public interface OnButtonClickListener {
		void onButtonClick(AlertFragment alert, int buttonIndex);
	}
	
	/* Interfaces */
	
	private OnButtonClickListener _buttonListener;
	
	/**
	 * A set string (_title) wins over this id; 0 means no id.
	 */
	private int _titleResId;
	private CharSequence _title;
	
	private int _textResId;
	private CharSequence _text;
	
	/**
	 * Resource-id buttons take precedence over the string list whenever both are set.
	 */
	private List<Integer> _buttons;
	private List<CharSequence> _buttonsStr;

    /* Set/Add/Remove */

    public void setTitle(int resId) { _titleResId = resId; }
    public void setTitle(String text) { _title = text; }
    public void setTitle(CharSequence text) { _title = text; }

    public void setText(int resId) { _textResId = resId; }
    public void setText(String text) { _text = text; }
    public void setText(CharSequence text) { _text = text; }

    public void setOnButtonClickListener(OnButtonClickListener bl) { _buttonListener = bl; }

    /**
     * Arrays.asList gives a fixed-size list backed by the caller's array.
     */
    public void setButtons(Integer[] buttonsResId) { _buttons = Arrays.asList(buttonsResId); }
    public void setButtons(CharSequence[] buttonsStr) { _buttonsStr = Arrays.asList(buttonsStr); }

    /* Create */

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window is asked for no title bar before the fragment's view becomes its content;
        // alert_title shows the title instead.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	return dialog;
    }
    
    /* Object */
    
    public AlertFragment() {
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The "fragment_alert" layout must contain alert_title, alert_text and alert_buttons, all
		// looked up by name.
		LinearLayout root = (LinearLayout)inflater.inflate(Res.getLayoutId(getActivity(), "fragment_alert"), null);
		
		TextView tvTitle = (TextView)root.findViewById(Res.getId(getActivity(), "alert_title"));
		// With neither a string nor an id, the layout's own text stays.
		if (_title != null) {
			tvTitle.setText(_title);
		} else if (_titleResId > 0) {
			tvTitle.setText(_titleResId);
		}
		
		TextView tvText = (TextView)root.findViewById(Res.getId(getActivity(), "alert_text"));
		if (_text != null) {
			tvText.setText(_text);
		} else if (_textResId > 0) {
			tvText.setText(_textResId);
		}
		
		LinearLayout buttons = (LinearLayout)root.findViewById(Res.getId(getActivity(), "alert_buttons"));
        // After re-creation the fields are empty, so the saved lists are restored; this is skipped
        // when buttons were already set.
        if (savedInstanceState != null && _buttons == null && _buttonsStr == null) {
            _buttons = savedInstanceState.getIntegerArrayList("buttons");
            _buttonsStr = savedInstanceState.getCharSequenceArrayList("buttonsStr");
        }
        // Example: setButtons(new Integer[]{ok, cancel}) gives a count of 2 with labels read from
        // resources.
        final int buttonsCount = _buttons == null ? _buttonsStr.size() : _buttons.size();
        
        for(int i=0; i < buttonsCount; i++)
        {
            Button button = new Button(getActivity());
            button.setTextSize(12);
            // The tag is read back on click, so the index reported equals the position in the
            // list.
            button.setTag(i);
            button.setOnClickListener(_onClickListener);
            if (_buttons == null) {
                button.setText(_buttonsStr.get(i));
            } else {
                button.setText(_buttons.get(i));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are raw pixels, not scaled by density.
            lp.setMargins(5, 5, 5 ,5);
            buttons.addView(button, lp);
        }
        
		return root;
    }
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A dialog that the system rebuilds gets its buttons back in onCreateView.
		if (_buttons != null)
			outState.putIntegerArrayList("buttons", new ArrayList<Integer>(_buttons));
		if (_buttonsStr != null)
			outState.putCharSequenceArrayList("buttonsStr", new ArrayList<CharSequence>(_buttonsStr));
	}

	private View.OnClickListener _onClickListener = new View.OnClickListener() {
		
		public void onClick(View view) {
            if (_buttonListener != null) {
            	Button b = (Button)view;
            	int index = (Integer)b.getTag();
            	// The dialog is dismissed before the listener runs; with no listener, a click only
            	// dismisses it.
            	dismiss();
            	_buttonListener.onButtonClick(AlertFragment.this, index);
            } else {
            	dismiss();
            }
		}
	};	
}
