/*
 * Acts as a checkbox made of a clickable container, an image that swaps between two icons, and a
 * title. Callers set layout ids, icons, text, listener and initial state through setters before
 * the view is created; any id left at 0 falls back to a default resource looked up by name. A
 * click toggles the state through setChecked, which marks the three views selected or not, and
 * then notifies the listener. setChecked also works before the view exists: the state is kept and
 * applied in onCreateView.
 */
package com.obletec.creradio.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.utils.Res;

public class CheckBoxFragment extends Fragment {

	protected View _layout;
	
	protected boolean _isChecked;
	
	protected int _iconResId;
	protected int _selIconResId;
	
	/**
	 * A caller-chosen value returned by getObjectId, which lets one listener tell several
	 * instances apart.
	 */
	protected int _id;
	
	public void setObjectId(int id) 		{ _id = id; }
	public int getObjectId()				{ return _id; }
	
	public void setSelIconResId(int val)	{ _selIconResId = val; }
	public void setIconResId(int val)		{ _iconResId = val; }
	protected int _textResId;
	public void setTextResId(int val)		{ _textResId = val; }
	
	public static interface CheckBoxFragmentListener {
		public void checkBoxFragmentDidChange(CheckBoxFragment sender);
	}
	
	protected CheckBoxFragmentListener _listener;
	public void setListener(CheckBoxFragmentListener listener) { _listener = listener; }
	
	protected int _layoutRId;
	public void setLayoutRId(int rId)	{ _layoutRId = rId; }
	protected int _imageRId;
	public void setImageRId(int rId)	{ _imageRId = rId; }
	protected int _titleRId;
	public void setTitleRId(int rId)	{ _titleRId = rId; }
	protected String _title;
	public void setTitle(String title)	{ _title = title; }
	protected int _containerRId;
	public void setContainerRId(int rId){ _containerRId = rId; }


	protected ImageView _imageView;
	protected TextView _titleView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	/**
	 * Each view is updated only if it already exists, and icons are swapped only when their
	 * resource id is positive.
	 */
	public void setChecked(boolean isActive) {
		_isChecked = isActive;
		
		if (_layout != null) {
			_layout.setSelected(isActive);
		}
		
		if (_imageView != null) {
			_imageView.setSelected(isActive);
			if (isActive) {
				if (_selIconResId > 0) {
					_imageView.setImageResource(_selIconResId);
				}
			} else {
				if (_iconResId > 0) {
					_imageView.setImageResource(_iconResId);
				}
			}
		}
		if (_titleView != null) {
			_titleView.setSelected(_isChecked);
		}
	}
	
	public boolean isChecked() {
		return _isChecked;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Fall back to the default layout and resources when none were set
		if (_layoutRId == 0) {
			_layoutRId = Res.getLayoutId(getActivity(), "fragment_checkbox");
		}
		if (_containerRId == 0) {
			_containerRId = Res.getId(getActivity(), "container");
		}
		if (_imageRId == 0) {
			_imageRId = Res.getId(getActivity(), "imageview");
		}
		if (_titleRId == 0) {
			_titleRId = Res.getId(getActivity(), "title");
		}
		if (_iconResId == 0) {			
			_iconResId = Res.getDrawableId(getActivity(), "check_off");
		}
		if (_selIconResId == 0) {			
			_selIconResId = Res.getDrawableId(getActivity(), "check_on");
		}
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(_layoutRId, container, false);
		
		_imageView = (ImageView) rootView.findViewById(_imageRId);
		_titleView = (TextView) rootView.findViewById(_titleRId);
		
		_layout = rootView.findViewById(_containerRId);
		_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles before notifying, so the listener reads the new state through isChecked.
				setChecked(!_isChecked);
				if (_listener != null) {
					_listener.checkBoxFragmentDidChange(CheckBoxFragment.this);
				}
			}
		});
		
		if (_iconResId > 0) {
			_imageView.setImageResource(_iconResId);
		}
		
		if (_textResId > 0) {
			_titleView.setText(_textResId);
		}
		// _title is set after _textResId, so it wins when both are given.
		if (_title != null) {
			_titleView.setText(_title);
		}
		// The view fields are new here, so a checked state set earlier is applied again. The
		// unchecked state needs nothing, because the unchecked icon was set above.
		if (_isChecked) {
			setChecked(true);
		}
		
		return rootView;
		
	}
	
}
