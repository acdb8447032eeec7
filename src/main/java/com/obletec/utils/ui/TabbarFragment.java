/*
 * Hosts a row of TabbarItemFragment children and keeps at most one of them active. Each addTabItem
 * overload registers the shared _tabItemListener on the item it adds. When an item is pressed,
 * that listener deactivates every other item and passes the press to the outer
 * TabbarFragmentListener. onCreateView inflates the bar, adds each item not yet added as a child
 * fragment into one container, and reapplies the stored active index.
 */
package com.obletec.utils.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obletec.utils.Res;

import java.util.ArrayList;
import java.util.List;

public class TabbarFragment extends Fragment 
{
	public static interface TabbarFragmentListener
	{
		void tabbarFragmentIsPressed(TabbarItemFragment item);
	}
	
	protected ViewGroup _rootView;
	protected int _layoutRId;
	protected int _containerRId;
	
	protected TabbarFragmentListener _listener;
	protected List<TabbarItemFragment> _tabItems;
	/**
	 * Kept even while there are no items or views yet, so onCreateView can reapply it later.
	 */
	protected int _activeIndex;
	
	/**
	 * The pressed item has already set itself active in its own click handler, so this only clears
	 * the others. It also runs when an item that was already active gets its view.
	 */
	protected TabbarItemFragmentListener _tabItemListener = new TabbarItemFragmentListener() {
		public void tabbarItemFragmentIsPressed(
				TabbarItemFragment pressedTabItem) {
			for (TabbarItemFragment tabItem : _tabItems)
			{
				if (tabItem != pressedTabItem)
					tabItem.setActive(false);
			}
			if(_listener != null)
				_listener.tabbarFragmentIsPressed(pressedTabItem);
		}
	};
	
	public TabbarFragment()
	{
	}
	
	public void setLayoutRId(int rId)
	{
		this._layoutRId = rId;
	}
	
	public void setContainerRId(int rId)
	{
		this._containerRId = rId;
	}
	
	/**
	 * With three items, an index of 1 activates the middle item and clears the other two. An index
	 * outside the list leaves every item inactive.
	 */
	public void setActiveItem(int index)
	{
		this._activeIndex = index;
		
		if (_tabItems != null)
		{
			int i = 0;
			for (TabbarItemFragment tabItem : _tabItems)
			{
				tabItem.setActive(i == index);
				i += 1;
			}
		}
	}
	
	public void setListener(TabbarFragmentListener listener)
	{
		this._listener = listener;
	}
	
	public TabbarItemFragment addTabItem(int id, int iconResId, int textResId)
	{
		TabbarItemFragment tabItem = new TabbarItemFragment();
		tabItem.setTabItemId(id);
		tabItem.setIconResId(iconResId);
		tabItem.setTextResId(textResId);
		this.addTabItem(tabItem);
		
		return tabItem;
	}
	
	public TabbarItemFragment addTabItem(int id, int iconResId, int selIconResId, int textResId)
	{
		TabbarItemFragment tabItem = new TabbarItemFragment();
		tabItem.setTabItemId(id);
		tabItem.setIconResId(iconResId);
		tabItem.setSelIconResId(selIconResId);
		tabItem.setTextResId(textResId);
		this.addTabItem(tabItem);
		
		return tabItem;
	}
	
	/**
	 * The names are looked up through Res with getActivity(), which is null until the fragment is
	 * attached.
	 */
	public TabbarItemFragment addTabItem(int id, String iconResId, String textResId)
	{
		TabbarItemFragment tabItem = new TabbarItemFragment();
		tabItem.setTabItemId(id);
		tabItem.setIconResId(Res.getDrawableId(this.getActivity(), iconResId));
		tabItem.setTextResId(Res.getStrId(this.getActivity(), textResId));
		this.addTabItem(tabItem);
		
		return tabItem;
	}
	
	public void addTabItem(TabbarItemFragment tabItem)
	{
		// A null item is ignored, and the list is created on the first add.
		if (tabItem != null)
		{
			if (_tabItems == null)
				_tabItems = new ArrayList<TabbarItemFragment>();
			_tabItems.add(tabItem);
			tabItem.setListener(_tabItemListener);
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
    	if (_layoutRId == 0)
    		_layoutRId = Res.getLayoutId(this.getActivity(), "fragment_tabbar");
    	if (_containerRId == 0)
    		_containerRId = Res.getId(this.getActivity(), "fragment_tabbar");
    	_rootView = (ViewGroup)inflater.inflate(_layoutRId,  
                container, false);
    
    	if (_tabItems != null)
    	{
    		// Commits are scheduled, not run immediately, so the item views do not exist yet when
    		// setActiveItem runs below. Items still added from an earlier view come back by
    		// themselves.
    		for (int i = 0; i < _tabItems.size(); i++)
    		{
    			TabbarItemFragment tabItem;
    			tabItem =  _tabItems.get(i);
    		    // Every item is placed in the same container, in list order.
    		    int id = _containerRId;
    		    if (!tabItem.isAdded())
    		    	getChildFragmentManager().beginTransaction().add(id, tabItem).commit();
    		}
    	}
    	
    	// The item views are not built yet at this point, so this only sets each item's flag. Each
    	// item applies that flag when its own view is created.
    	this.setActiveItem(_activeIndex);
        return _rootView;
    }
    
}
