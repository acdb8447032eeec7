/*
 * Base page that draws its content only while it is on top of its stack. A host first calls
 * pageWillAppear. onCreateView then inflates an empty container and, when that flag is set, calls
 * pageDidAppear. pageDidAppear inflates the subclass's getRootView into the container, wires the
 * back buttons in setupViews and reports to the PageStack, which calls pageWillDisappear on every
 * other stacked page so their views are cleared by destroyView. The inflater, container and saved
 * state from onCreateView are kept so the page can be drawn again each time it comes back to the
 * top. Back buttons route through onBack to the owning PageStack.
 */
package com.obletec.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obletec.utils.Res;

public class PageFragment extends Fragment {
    
    
    /**
     * Set by the host when the page is pushed. pageDidAppear uses it without a null check, so a
     * page must be pushed before it is shown; onBack does nothing while it is null.
     */
    protected PageStack _pageStack;
    
    protected ViewGroup _containerView;
    private LayoutInflater _inflater;
    
    /**
     * Optional view found by the id "pwl" in the drawn root view; showPWL toggles it and does
     * nothing when the layout has none.
     */
    protected View _pwl;

    /**
     * Set by pushFullscreenPage; makes onBack pop the fullscreen stack instead of a numbered
     * stack.
     */
    protected boolean _fullscreen;
    /**
     * Chooses which of the two back buttons setupViews shows, and makes onBack switch to the main
     * stack (-1) before popping.
     */
    protected boolean _returnToMainPage;
    /**
     * Set by pageWillAppear and cleared in onCreateView; it defers the first draw until the
     * container view exists.
     */
    protected boolean _pageWillAppear;
    /**
     * True between createView and destroyView; pageDidAppear and pageWillDisappear check it so
     * drawing and clearing each happen once per showing.
     */
    protected boolean _isRendered;
    
    /**
     * Stack the page belongs to, as assigned by PageStackFragmentActivity: -1 for the main stack,
     * -2 for fullscreen, 0 and up for tab stacks.
     */
    protected int _stackId;

    /**
     * Kept from onCreateView so a later createView can hand the same state to getRootView and
     * setupViews.
     */
    private Bundle _savedInstanceState;
    
    /**
     * Read by the activity: when the top fullscreen page has this set, popping it only shows the
     * exit dialog.
     */
    protected boolean _exitOnBack;

    
    public void setPageStack(PageStack pageStack) {
        _pageStack = pageStack;
    }
    
    public PageStack getPageStack() {
        return _pageStack;
    }
    
    public void setFullscreen(boolean isFullscreen) {
        _fullscreen = isFullscreen;
    }
    
    public int getStackId() {
        return _stackId;
    }
    
    public void setStackId(int stackId) {
        _stackId = stackId;
    }
    
    public boolean getReturnToMainPage() {
        return _returnToMainPage;
    }
    
    public void setReturnToMainPage(boolean returnToMainPage) {
        _returnToMainPage = returnToMainPage;
    }
    
    
    public void setExitOnBack(boolean exitOnBack) {
        _exitOnBack = exitOnBack;
    }
    
    public boolean isExitOnBack() {
        return _exitOnBack;
    }
    
    public boolean isRendered() {
        return _isRendered;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Subclass hook for the page content; createView passes whatever it returns straight to
     * addView on the root container.
     */
    protected View getRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
    
    /**
     * Runs after every draw with the freshly inflated view, so listeners are attached again each
     * time the page reappears. Exactly one of the two back buttons is visible, chosen by
     * _returnToMainPage, and both call onBack; the pwl view starts hidden.
     */
    protected void setupViews(View rootView, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View backButton = rootView.findViewById(Res.getId(getActivity(), "pagefragment_backbutton"));
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBack();
                }
            });
            
            backButton.setVisibility(_returnToMainPage ? View.GONE : View.VISIBLE);
        }
        
        View backMainButton = rootView.findViewById(Res.getId(getActivity(), "pagefragment_backmainbutton"));
        if (backMainButton != null) {
            backMainButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBack();
                }
            });
            
            backMainButton.setVisibility(_returnToMainPage ? View.VISIBLE : View.GONE);
        }
        
        _pwl = rootView.findViewById(Res.getId(getActivity(), "pwl"));
        showPWL(false);
    }
    
    /**
     * Draws only if not already drawn, then reports to the stack in either case, and the stack
     * clears every other stacked page.
     */
    public void pageDidAppear() {
        if (!isRendered()) {
            createView();
        }

        getPageStack().pageDidAppeared(this);
    }
    
    /**
     * Only sets a flag; the draw happens in onCreateView once the fragment's view exists.
     */
    public void pageWillAppear() {
        _pageWillAppear = true;
    }
    
    public void pageWillDisappear() {
        if (isRendered()) {
            destroyView();
        }
    }
    
    /**
     * Marks the page drawn before inflating; the content goes into the view with id
     * fragment_rootview found inside the container.
     */
    private void createView() {
        _isRendered = true;
        
        ViewGroup rv = (ViewGroup)_containerView.findViewById(Res.getId(getActivity(), "fragment_rootview"));
        
        View rootView = getRootView(_inflater, _containerView, _savedInstanceState);
        rv.addView(rootView);
        
        setupViews(rootView, _inflater, _containerView, _savedInstanceState);
    }
    
    /**
     * Removes every child of the container while the fragment stays attached, so a later
     * pageDidAppear can draw the page again.
     */
    protected void destroyView() {
        _isRendered = false;

        _containerView.removeAllViews();
    }
    
    /**
     * The returned container starts without page content, which createView adds later. If
     * pageWillAppear flagged the page before it was attached, the flag is consumed here and the
     * page is drawn at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _containerView = (ViewGroup) inflater.inflate(Res.getLayoutId(getActivity(), "fragment_pagecontainer"), container, false);
        _inflater = inflater;
        _savedInstanceState = savedInstanceState;
        
        if (_pageWillAppear) {
            _pageWillAppear = false;
            pageDidAppear();
        }
        
        return _containerView;
    }

    /**
     * The activity asks this before popping a tab page; returning false keeps the page on its
     * stack.
     */
    public boolean onBackPressed() {
        return true;
    }
    
    /**
     * Example: a tab page on stack 2 with _returnToMainPage set first switches to the main stack
     * (-1) and then pops stack 2, so the redraw that follows the pop shows the main stack's top
     * page.
     */
    protected void onBack() {
        if (_pageStack != null) {
            if (_fullscreen) {
                _pageStack.popFullscreenPage();
            } else {
                if (_returnToMainPage) {
                    _pageStack.showStack(-1);
                }
                _pageStack.popPage(_stackId);
            }
        }
    }
    
    protected void showPWL(boolean show) {
        if (_pwl != null) {
            _pwl.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Does nothing when the fragment is detached or no view has focus.
     */
    public void hideSoftKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager)activity.
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = activity.
                    getCurrentFocus();
            if (v != null) {
                imm.hideSoftInputFromWindow(v.
                        getWindowToken(), 0);
            }
        }
    }
    
    /**
     * The listener returns false, so the touched view still handles the event itself. The
     * recursion reaches every descendant present at call time; views added afterwards get no
     * listener.
     */
    public void setupKeyboardHiding(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View arg0, MotionEvent arg1) {
                    hideSoftKeyboard();
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i <
                    ((ViewGroup)view).getChildCount(); i++) {
                View innerView = ((ViewGroup)view).
                        getChildAt(i);
                setupKeyboardHiding(innerView);
            }
        }
    }
    
    /**
     * Returns an empty string, never null, when the field or its text is null.
     */
    protected String getEditValue(EditText et) {
        String s = "";
        if (et == null) {
        } else {
          Editable e = et.getText();
          if (e == null) {
          } else {
            s = e.toString();
          }
        }
        return s;
    }
    
    /**
     * Any parse failure gives 0: "42" gives 42, while "", "4.2" or "99999999999" (beyond int
     * range) give 0.
     */
    protected int getEditValueInt(EditText et) {
        String v = getEditValue(et);
        int i = 0;
        try {
            i = Integer.parseInt(v);
        } catch (Exception e) {}
        return i;
    }

}
