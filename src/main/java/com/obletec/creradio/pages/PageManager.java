/*
 * Contract for hosts that push, show and pop PageFragment pages and are told when a page has
 * appeared.
 */
package com.obletec.creradio.pages;

public interface PageManager {
	public void pushPage(PageFragment fragment);
	public void pushPage(PageFragment fragment, boolean animated);
	public void showPage(PageFragment fragment);
	public void popPage();
	public void pageDidAppeared(PageFragment page);
}
