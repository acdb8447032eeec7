/*
 * A callback through which a tab bar item reports that it was pressed, passing the item itself.
 */
package com.obletec.utils.ui;

public interface TabbarItemFragmentListener
{
	public void tabbarItemFragmentIsPressed(TabbarItemFragment item);
}
