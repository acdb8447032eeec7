/*
 * LinearLayout with the same extras as ARFrameLayout: it sends size changes and its view id to one
 * optional listener. A transparent flag makes it report every touch as unhandled; otherwise it
 * consumes every touch that reaches it.
 */
package com.obletec.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ARLinearLayout extends LinearLayout {
	
	public interface OnResizeViewListener
	{
		void onResizeView(int viewId, int wNew, int hNew, int wOld, int hOld);
	} 
	
	/**
	 * Holds only the last listener set; null means size changes go unreported.
	 */
	OnResizeViewListener _orl = null;
	
	private boolean _isTransparentForTouches = false;
	
	public void setTransparentTouches(boolean transparentTouches)
	{
		_isTransparentForTouches = transparentTouches;
	}
	
	public boolean isTransparentForTouches()
	{
		return _isTransparentForTouches;
	}
	
	public ARLinearLayout(Context context) {
		super(context);
	}
	
	public ARLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ARLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnResizeListener(final OnResizeViewListener orlExt)
	{
		_orl = orlExt;
	}
	
	@Override
	protected void onSizeChanged(int wNew, int hNew, int wOld, int hOld)
	{ 
		// The base runs first; the listener gets the new and old sizes with getId().
		super.onSizeChanged(wNew, hNew, wOld, hOld);
		if (_orl != null)
		{
			_orl.onResizeView(getId(), wNew, hNew, wOld, hOld);
		}
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// ignore onTouchEvent when transparent mode
		return 	!_isTransparentForTouches;
	}
	
}
