/*
 * Builds fragment views in two steps: onCreateView asks the subclass for a root view through
 * getRootView, then passes it to setupViews. The base setupViews creates one shared alert dialog
 * with a single OK button, so every alert and assert helper does nothing until it has run.
 * Subclasses set the optional view _pwl, which showPWL shows or hides. The class also reads
 * EditText input without nulls and hides the soft keyboard when any view other than an EditText is
 * touched.
 */
package com.obletec.creradio.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obletec.utils.Res;
import com.obletec.utils.exception.ARException;
import com.obletec.utils.ui.AlertFragment;
import com.obletec.utils.validation.ARValidation;

public class BaseFragment extends Fragment {

	/**
	 * Subclasses assign this in setupViews; while it is null, showPWL does nothing.
	 */
	protected View 		_pwl;
	protected AlertFragment _alert;
	/**
	 * Flag kept for callers; nothing in this class reads it.
	 */
	private boolean _isRendered;
	public void setRendered(boolean val) { _isRendered = val; }
	public boolean isRendered() { return _isRendered; }
	
	/**
	 * Runs right after getRootView. Overrides must call super first, since _alert is created here,
	 * with one button taken from the string resource named "alert_ok".
	 */
	protected void setupViews(View rootView, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_alert = new AlertFragment();
		_alert.setButtons(new Integer[]{
				Res.getStrId(getActivity(), "alert_ok")
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Subclasses return their inflated layout. The base returns null, and onCreateView passes that
	 * null on to setupViews and to the framework.
	 */
	protected View getRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		
		// The root view must exist before setupViews runs, because subclasses look up their child
		// views in it.
		View rootView = getRootView(inflater, container, savedInstanceState);
		setupViews(rootView, inflater, container, savedInstanceState);
        return rootView;
    }
	
	public void showPWL(boolean val) {
		if (_pwl != null) {
			_pwl.setVisibility(val ? View.VISIBLE : View.GONE);
		}
	}

	// Keeps child fragments visible while the parent fragment animates out
	private static final Animation dummyAnimation = new AlphaAnimation(1.0f, 1.0f);
	static {
	   // The alpha stays at 1.0 for all 500 ms, so the child keeps showing for the length of the
	   // parent's exit instead of fading.
	   dummyAnimation.setDuration(500);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
	      // Only exit transitions of nested fragments get the dummy animation; enter transitions
	      // and top-level fragments keep the default.
	      return !enter && getParentFragment() != null ? dummyAnimation : super.onCreateAnimation(transit, enter, nextAnim);
	}
	
	/**
	 * Every alert overload reuses the single _alert instance and shows it with the tag "alert" in
	 * the child fragment manager, replacing the previous text and listener each time.
	 */
	protected void alert(int strResId, AlertFragment.OnButtonClickListener listener) {
		if (_alert != null) {
			_alert.setText(strResId);
			_alert.setOnButtonClickListener(listener);
			_alert.show(getChildFragmentManager(), "alert");
		}
	}

	protected void alert(CharSequence text, AlertFragment.OnButtonClickListener listener) {
		if (_alert != null) {
			_alert.setText(text);
			_alert.setOnButtonClickListener(listener);
			_alert.show(getChildFragmentManager(), "alert");
		}
	}
	
	protected void alert(String text, AlertFragment.OnButtonClickListener listener) {
		if (_alert != null) {
			_alert.setText(text);
			_alert.setOnButtonClickListener(listener);
			_alert.show(getChildFragmentManager(), "alert");
		}
	}	
	
	protected void alertStrRes(String strName, AlertFragment.OnButtonClickListener listener) {
		if (_alert != null) {
			_alert.setText(Res.getStrId(getActivity(), strName));
			_alert.setOnButtonClickListener(listener);
			_alert.show(getChildFragmentManager(), "alert");
		}
	}
	
	/**
	 * Rejects only null and zero-length strings, so " " passes.
	 */
	protected boolean assertString(String str, String errStrResId) {
		return assertValue(str != null && str.length() != 0, errStrResId);
	}
	
	/**
	 * Returns isValid unchanged. When it is false, shows the message named by errStrResId with no
	 * click listener.
	 */
	protected boolean assertValue(boolean isValid, String errStrResId) {
		boolean res = true;
		if (!isValid) {
			if (_alert != null) {
				alertStrRes(errStrResId, null);
			}
			res = false;
		}
		return res;
	}
	
	/**
	 * Only an ARException from checkEmail counts as invalid; any normal return means valid.
	 */
	protected boolean assertEmail(String email, String errStrResId) {
		boolean res = false;
		try {
			ARValidation.checkEmail(email);
			res = true;
		} catch (ARException e) {
			assertValue(false, errStrResId);
		}
		return res;
	}
	
	/**
	 * Never returns null: a null EditText or null text gives "".
	 */
	protected String getEditValue(EditText et) {
		String res = "";
		if (et != null) {
			Editable e = et.getText();
			res = e != null ? e.toString() : "";
		}
		return res;
	}
	
	/**
	 * Any parse failure gives 0, e.g. "", "12a" or "3000000000", which is beyond int range. A
	 * result of 0 therefore can't be told apart from a typed "0".
	 */
	protected int getEditValueInt(EditText et) {
		int res = 0;
		String v = getEditValue(et);
		try {
			res = Integer.parseInt(v);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Needs the window token of the focused view, so nothing happens when the fragment is detached
	 * or no view has focus.
	 */
	public void hideSoftKeyboard() {
	    Activity activity = getActivity();
	    if(activity != null){
	        InputMethodManager inputMethodManager =(InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	        View v = activity.getCurrentFocus();
	        if (v != null) {
	            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	        }
	     }
	}
	
    /**
     * Walks the view tree recursively. Every view that is not an EditText, groups included, gets a
     * touch listener that replaces any earlier one. Returning false leaves the touch unconsumed,
     * so normal click handling still runs.
     */
    public void setupKeyboardHiding(View view) {
        if(!(view instanceof EditText)){
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    hideSoftKeyboard();
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupKeyboardHiding(innerView);
            }
        }
    }

}
