/*
 * Contract between pages and their host: pages are pushed to and popped from numbered stacks or a
 * fullscreen stack, and a page reports pageDidAppeared after drawing so the host can clear the
 * rest.
 */
package com.obletec.utils.ui;

public interface PageStack {
    
    public void pushPage(PageFragment page, int stackId);
    public void pushPage(PageFragment page, int stackId, boolean willAppear);
    
    public void pushFullscreenPage(PageFragment page);
    public void pushFullscreenPage(PageFragment page, boolean willAppear);
    
    public void showStack(int stackId);
    
    public void popPage(int stackId);
    public void popFullscreenPage();
    public void popAllFullscreenPages();
    
    public void pageDidAppeared(PageFragment page);
    
    public void removePage(PageFragment page);

}
