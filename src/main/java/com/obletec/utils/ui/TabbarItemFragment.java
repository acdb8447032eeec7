/*
 * Shows one tab button with an icon and a title, and reports presses to a
 * TabbarItemFragmentListener. The setters only store ids, before the view exists. onCreateView
 * fills any id still at 0 with a default from Res, inflates the layout, finds the icon, title and
 * clickable container, and wires the click. setActive keeps the _isActive flag and, once the views
 * exist, copies it to their selected state and switches between the normal and the selected icon.
 */
package com.obletec.utils.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.utils.Res;

public class TabbarItemFragment extends Fragment
{
	protected int _id;
	protected int _layoutRId;
	protected int _containerRId;
	protected int _imageRId;
	protected int _titleRId;
	
	protected ImageView _imageView;
	protected TextView _titleView;
	protected View _layout;
	protected boolean _isActive;
	
	protected int _iconResId;
	/**
	 * The icon shown while active. A value of 0 keeps whatever image is already showing.
	 */
	protected int _selIconResId;
	protected int _textResId;
	
	protected TabbarItemFragmentListener _listener;
	
	public TabbarItemFragment()
	{
	}
	
	public void setTabItemId(int id)
	{
		_id = id;
	}
	
	public int getTabItemId()
	{
		return _id;
	}
	
	public void setSelIconResId(int iconResId)
	{
		_selIconResId = iconResId;
	}
	
	public void setIconResId(int iconResId)
	{
		_iconResId = iconResId;
	}
	
	public void setTextResId(int textResId)
	{
		_textResId = textResId;
	}
	
	public void setListener(TabbarItemFragmentListener listener)
	{
		_listener = listener;
	}
	
	public void setLayoutRId(int rId)
	{
		this._layoutRId = rId;
	}
	
	public void setImageRId(int rId)
	{
		this._imageRId = rId;
	}
	
	public void setTitleRId(int rId)
	{
		this._titleRId = rId;
	}
	
	public void setContainerRId(int rId)
	{
		this._containerRId = rId;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * This can run before the view exists. Then only the flag is stored, and onCreateView applies
	 * it later.
	 */
	public void setActive(boolean isActive)
	{
		_isActive = isActive;
		if (_layout != null)
		{
			_layout.setSelected(isActive);
		}
		if (_imageView != null)
		{
			_imageView.setSelected(isActive);
			// A resource id of 0 or below is never set. So with no selected icon, the normal icon
			// stays when the item is activated. With no normal icon, the selected icon stays when
			// it is deactivated.
			if (isActive) {
				if (_selIconResId > 0)
					_imageView.setImageResource(_selIconResId);
			} else {
				if (_iconResId > 0)
					_imageView.setImageResource(_iconResId);
			}
		}
		if (_titleView != null)
		{
			_titleView.setSelected(_isActive);
		}
	}
	
	public boolean isActive()
	{
		return _isActive;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
    	if (_layoutRId == 0)
    		_layoutRId = Res.getLayoutId(this.getActivity(), "fragment_tabbar_item");
    	if (_imageRId == 0)
    		_imageRId = Res.getId(this.getActivity(), "fragment_tabbar_item_icon");
    	if (_titleRId == 0)
    		_titleRId = Res.getId(this.getActivity(), "fragment_tabbar_item_title");
    	if (_containerRId == 0)
    		_containerRId = Res.getId(this.getActivity(), "fragment_tabbar_item");
    	
    	ViewGroup rootView = (ViewGroup)inflater.inflate(_layoutRId,  
                            container, false);
    	
    	_imageView = (ImageView)rootView.findViewById(_imageRId);
    	_titleView = (TextView)rootView.findViewById(_titleRId);
    	_layout = rootView.findViewById(_containerRId);
    	
    	_layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				// The item marks itself active before it notifies, so the listener only has to
				// clear the other items.
				setActive(true);
				if(_listener != null)
					_listener.tabbarItemFragmentIsPressed(TabbarItemFragment.this);
			}});
    	if (_iconResId > 0)
    		_imageView.setImageResource(_iconResId);
    	if (_textResId > 0)
    		_titleView.setText(_textResId);
    	// An item activated before its view existed applies that state now and reports itself as
    	// pressed. This way the bar and the outer listener learn which tab starts active.
    	if (_isActive)
    	{
    		setActive(true);
    		if(_listener != null)
				_listener.tabbarItemFragmentIsPressed(this);
    	}
    	return rootView;
    }
}
