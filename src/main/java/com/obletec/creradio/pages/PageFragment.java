/*
 * Base page for the app that records whether it is displayed, from pageDidAppear until
 * pageWillDisappear. It offers input checks that report errors through an optional AlertFragment,
 * and analytics screen reports that are sent only while the page is displayed. The alert helpers
 * and the assert helpers show nothing while _alert is null.
 */
package com.obletec.creradio.pages;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obletec.creradio.App;
import com.obletec.utils.Res;
import com.obletec.utils.exception.ARException;
import com.obletec.utils.ui.AlertFragment;
import com.obletec.utils.validation.ARValidation;

public class PageFragment extends com.obletec.utils.ui.PageFragment {
	
	protected AlertFragment _alert;
	/**
	 * Set true in pageDidAppear and false in pageWillDisappear; subclasses call super first so
	 * that gaReport sees the new value.
	 */
	protected boolean _isDisplayed;

	public boolean isDisplayed() {
		return _isDisplayed;
	}
	
	@Override
	protected void setupViews(View rootView, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.setupViews(rootView, inflater, container, savedInstanceState);
		
	}	
	
	@Override
	protected void destroyView() { }
	
	public void pageDidAppear() { 
		super.pageDidAppear();
		_isDisplayed = true;
		Log.d(App.LOGD_TAG, "pageDidAppear " + this.getClass().toString());
	}
	
	public void pageWillAppear() { 
		super.pageWillAppear();
	}
	
	public void pageWillDisappear() {
		super.pageWillDisappear();
		
		_isDisplayed = false;
		Log.d(App.LOGD_TAG, "pageWillDisappear " + this.getClass().toString());
	}
	
	protected boolean assertString(String value, String errStrResId) {
		// Null and empty strings both fail; e.g. "" returns false and shows the alert for
		// errStrResId if an alert is set.
		return assertValue((value == null || value.length() == 0) ? false : true, errStrResId);
	}
	
	protected boolean assertValue(boolean value, String errStrResId) {
		boolean result = true;
		// The result depends only on value; the alert is a side effect that is skipped when no
		// _alert is set.
		if (!value) {
			if (_alert != null) {
				alertStrRes(errStrResId, null);
			}
			
			result = false;
		}
		
		return result;
	}
	
	protected boolean assertEmail(String email, String errStrResId) {
		boolean result = false;
		try {
			ARValidation.checkEmail(email);
			result = true;
		} catch (ARException e) {
			// Any ARException from ARValidation.checkEmail marks the address invalid and shows the
			// error alert.
			assertValue(false, errStrResId);
		}
		
		return result;		
	}
	
	protected void alert(int text, AlertFragment.OnButtonClickListener listener) {
		if (_alert != null) {
			_alert.setText(text);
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
	
	protected void alertStrRes(String resId, AlertFragment.OnButtonClickListener listener) {
		if (_alert != null) {
			// resId is a string resource name, resolved to its id through Res.getStrId.
			_alert.setText(Res.getStrId(this.getActivity(), resId));
			_alert.setOnButtonClickListener(listener);
			_alert.show(getChildFragmentManager(), "alert");
		}
	}
	
	protected void gaReport(String name) {
		// Reports made while the page is not displayed are dropped, including any made before
		// super.pageDidAppear runs.
		if (name != null && this.isDisplayed()) {
			App.gaScreenSend(name);
		}
	}
}
