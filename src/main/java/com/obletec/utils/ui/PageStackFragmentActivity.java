/*
 * Hosts pages in three kinds of stack: a main stack shown in mainpage_container (id -1), five tab
 * stacks shown in page_container0 to page_container4 (ids 0 to 4), and a fullscreen stack (id -2)
 * that takes precedence over both. Push and pop methods keep the lists and the fragment
 * transactions in step. showStack switches which container is visible and which tab is active, and
 * notifyPageDidAppear draws the top fullscreen page or, if there is none, the top page of the
 * active stack. Each draw calls back into pageDidAppeared, which clears every other stacked page,
 * so afterwards only the drawn page keeps its views. Back presses, tab taps and an exit
 * confirmation dialog drive these calls; separate helpers register the device with Google Cloud
 * Messaging and cache the registration ID in shared preferences.
 */
package com.obletec.utils.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obletec.utils.Res;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PageStackFragmentActivity extends FragmentActivity implements PageStack {

    /**
     * Read only by onBackPressed: while null, back on a tab's root page asks to exit instead of
     * switching to the main stack.
     */
    protected PageFragment _mainPage;

    protected TabbarFragment _tabbar;
    /**
     * Set up in onCreate with the no-connection title and an OK button.
     */
    protected AlertFragment _alert;

    protected View _mainPageContainer;
    /**
     * Indexed by tab id; showStack makes only the entry matching the stack id visible.
     */
    protected List<View> _tabViews;

    protected List<PageFragment> _fullscreenStack;
    protected List<PageFragment> _mainStack;
    /**
     * Keys 0 to 4, each given an empty list in onCreate; the loops that read it by position rely
     * on keys equalling positions.
     */
    protected SparseArray<List<PageFragment>> _tabStacks;

    /**
     * Holds 0 until showStack first runs; -1 means the main stack, and any value below 0 makes
     * back ask to exit when no fullscreen page is open.
     */
    protected int _activeStackId;
    
    /**
     * Read only by onBackPressed: when set, back on the last fullscreen page asks to exit instead
     * of popping it.
     */
    protected boolean _isFullscreenOnly;
    
 // ==========  GOOGLE CLOUD MESSAGING VARS ====================== //
    
    // None GoogleCloudMessaging stored constants
    protected static final String PROPERTY_APP_VERSION = "appVersion";
    
    // GoogleCloudMessaging neeeded constants
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    protected static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    protected static final String TAG = "CRERadio";

    protected static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Created lazily on the background thread in registerInBackground.
     */
    protected GoogleCloudMessaging gcm;
    protected AtomicInteger msgId = new AtomicInteger();
    /**
     * Application context set in onCreate; registerInBackground uses it for the GCM instance and
     * the stored preferences.
     */
    protected Context context;

    /**
     * Written by the background registration task.
     */
    protected String gcmRegId;

 // ==========  END GOOGLE CLOUD MESSAGING VARS ====================== //   
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.getLayoutId(this, "activity_main"));
        
        // in case of GCM is needed
        context = getApplicationContext();

        // SETUP ALERT
        _alert = new AlertFragment();
        _alert.setTitle(Res.getStrId(this, "alert_noinet_title"));
        _alert.setButtons(new Integer[] {
                Res.getStrId(this, "alert_ok")
        });
        
        // SETUP TABBAR
        _tabbar = new TabbarFragment();
        _tabbar.setListener(_tabbarListener);
        // Override this function for set your custom tabs
        setTabs();
        // Runs after setTabs, so tabs configured by an override are in place before the tabbar
        // fragment is added.
        getSupportFragmentManager().beginTransaction().add(Res.getId(this, "tabbar_container"), _tabbar).commit();

        // SETUP INTERNAL DATA
        _fullscreenStack = new ArrayList<PageFragment>();
        _mainStack = new ArrayList<PageFragment>();
        _tabViews = new ArrayList<View>();

        _tabStacks = new SparseArray<List<PageFragment>>();
        // Creates five tab stacks, ids 0 to 4, each paired with the view whose id getTabViewResId
        // builds; for example, tab 3 uses page_container3.
        for (int i = 0; i < 5; i++) {
            _tabStacks.put(i, new ArrayList<PageFragment>());
            
            _tabViews.add(findViewById(getTabViewResId(i)));
        }
        
        // SETUP MAIN PAGE CONTAINER VIEW
        _mainPageContainer = findViewById(Res.getId(this, "mainpage_container"));
        
    }

    // Override this for add your custom tabs
    protected void setTabs() {
    }

    // This function return the specified resource id used to paint each tab contents
    protected int getTabViewResId(int tabIndex) {
        // Appends the index to the name page_container, so tab 0 maps to page_container0.
        return Res.getId(this, "page_container" + tabIndex);
    }
    
    public void setFullscreenOnly(boolean isFullscreenOnly) {
        _isFullscreenOnly = isFullscreenOnly;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    // ==========  PAGE STACK CONTROL ====================== //

    private void pageDidAppeared(List<PageFragment> stack, PageFragment page) {
        // Clears every page in the list except the given one; a null page clears all of them, and
        // a null list is skipped.
        if (stack != null) {
            for (int i = 0; i < stack.size(); i++) {
                PageFragment stackPage = stack.get(i);
                if (page == null || page != stackPage) {
                    stackPage.pageWillDisappear();
                }
            }
        }
    }

    /**
     * Called by a page just after it drew itself; sweeps the fullscreen stack, the main stack and
     * every tab stack.
     */
    public void pageDidAppeared(PageFragment page) {
        pageDidAppeared(_fullscreenStack, page);
        pageDidAppeared(_mainStack, page);

        for (int si = 0; si < _tabStacks.size(); si++) {
            List<PageFragment> stack = _tabStacks.get(si);
            pageDidAppeared(stack, page);
        }
    }

    public void pushPage(PageFragment page, int stackId) {
        pushPage(page, stackId, true);
    }
    
    /**
     * Ids other than -1 and a valid tab index are ignored, as is -1 when the layout has no main
     * container. The page's stack, id and flag are set before the transaction is committed. The
     * commit runs later, and onCreateView then sees the flag and draws the page. With willAppear
     * false the page stays blank until a later notifyPageDidAppear draws it.
     */
    public void pushPage(PageFragment page, int stackId, boolean willAppear) {
    	hideKeyboard();

        if (stackId == -1) {
            if (_mainPageContainer != null) {
                _mainStack.add(page);
                page.setStackId(-1);
                page.setPageStack(this);
                
                if (willAppear) {
                	page.pageWillAppear();
                }

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(Res.getAnimId(this, "enter_from_right"), Res.getAnimId(this, "exit_to_right"));
                ft.add(_mainPageContainer.getId(), page).commit();
                // Switches the visible container and the tabbar to this stack; drawing the new
                // page relies on the willAppear flag handled in onCreateView.
                showStack(stackId);
            }
        } else if (stackId >= 0 && stackId < _tabStacks.size()) {
            List<PageFragment> stack = _tabStacks.get(stackId);
            stack.add(page);
            
            page.setStackId(stackId);
            page.setPageStack(this);
            
            if (willAppear) {
            	page.pageWillAppear();
            }

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(Res.getAnimId(this, "enter_from_right"), Res.getAnimId(this, "exit_to_right"));
            ft.add(getTabViewResId(stackId), page).commit();
            showStack(stackId);
        }
    }

    public void pushFullscreenPage(PageFragment page) {
        pushFullscreenPage(page, true);
    }
    
    /**
     * Null pages are ignored. The fullscreen flag makes the page's own back button pop this stack,
     * and id -2 matches no list in removePageFromStack. The visible container and the active tab
     * are left unchanged.
     */
    public void pushFullscreenPage(PageFragment page, boolean willAppear) {
        if (page != null) {
            page.setFullscreen(true);
            page.setStackId(-2);
            page.setPageStack(this);
            
            if (willAppear) {
            	page.pageWillAppear();
            }
            
            _fullscreenStack.add(page);
            hideKeyboard();
            getSupportFragmentManager().beginTransaction().
                    add(Res.getId(this, "fullscreencontainer"), page).commit();
        }
    }

    /**
     * Example: showStack(2) shows page_container2 only, while showStack(-1) hides all tab views
     * and shows the main container. Any other id, such as -2, hides every tab view and the main
     * container. This changes visibility only; drawing the top page needs notifyPageDidAppear.
     */
    public void showStack(int stackId) {
    	_activeStackId = stackId;
    	
        hideKeyboard();
        
        for (int i = 0; i < _tabViews.size(); i++) {
            _tabViews.get(i).setVisibility(i == stackId ?
                    View.VISIBLE : View.GONE);
        }
        
        if (_mainPageContainer != null) {
            _mainPageContainer.setVisibility(-1 != stackId ?
                    View.GONE : View.VISIBLE);
        }
        
        if (_tabbar != null) {
            _tabbar.setActiveItem(stackId);
        }
    }

    /**
     * The bottom page of each stack is never popped; stacks of size 1 or 0 are left as they are.
     * The popped page is cleared before its fragment is removed. notifyPageDidAppear then draws
     * the top of the active stack, which may differ from stackId.
     */
    public void popPage(int stackId) {
        hideKeyboard();

        if (stackId == -1) {
            if (_mainStack.size() > 1) {
                PageFragment page = _mainStack.
                        remove(_mainStack.size() - 1);
                page.pageWillDisappear();
                
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(Res.getAnimId(this, "exit_to_left"), Res.getAnimId(this, "exit_to_right"));
                ft.remove(page).commit();
            }

        } else if (stackId >= 0 && stackId < _tabStacks.size()) {
            List<PageFragment> stack = _tabStacks.get(stackId);
            if (stack.size() > 1) {
                PageFragment page = stack.remove(stack.size() - 1);
                page.pageWillDisappear();

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(Res.getAnimId(this, "exit_to_left"), Res.getAnimId(this, "exit_to_right"));
                ft.remove(page).commit();
            }
        }
        
        notifyPageDidAppear();
    }

    /**
     * If the top page is flagged exit-on-back, only the exit dialog is shown: the page stays on
     * its stack and attached, and no other page is rendered.
     */
    public void popFullscreenPage() {
        hideKeyboard();

        if (_fullscreenStack.size() > 0) {
            PageFragment page = _fullscreenStack.
                    get(_fullscreenStack.size() - 1);
            if (page.isExitOnBack()) {
                onExit();
            } else {
                // The removed page is not cleared here; notifyPageDidAppear draws the next
                // fullscreen page, or the active stack's top when this was the last one.
                _fullscreenStack.remove(page);
                getSupportFragmentManager().beginTransaction().
                        remove(page).commit();
                notifyPageDidAppear();
            }
        }
    }

    public void popAllFullscreenPages() {
        // Stops at a page flagged exit-on-back, which only asks to exit.
        while (_fullscreenStack.size() > 0
                && !_fullscreenStack.get(_fullscreenStack.size() - 1).isExitOnBack()) {
            popFullscreenPage();
        }

        // Each pop already redraws; this final call also redraws when nothing was popped.
        notifyPageDidAppear();
    }
    
    /**
     * Pops tab stack si down to its root page; a null map or a negative or out-of-range id does
     * nothing. Each popPage call also redraws the active stack.
     */
    protected void resetStack(int si) {
        if (_tabStacks == null) {

        } else {
            if (si < 0) {

            } else {
                if (si <= _tabStacks.size() - 1) {
                    List<PageFragment> stack = _tabStacks.
                            get(si);
                    while (stack.size() > 1) {
                        popPage(si);
                    }

                }
            }
        }
    }
   
    /**
     * Does nothing when no view has focus.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (v != null) {
            imm.hideSoftInputFromWindow(v.
                    getWindowToken(), 0);
        }
    }

    /**
     * Checks run in this order: an open fullscreen stack comes first; otherwise the main stack, or
     * any id below 0, asks to exit; otherwise the active tab is handled. Example: on tab 1 with
     * three pages, back asks the top page, and if it returns true the stack drops to two pages.
     * With one page left, back switches to the main stack, or asks to exit while _mainPage is
     * null. An active id at or above the tab count does nothing.
     */
    @Override
    public void onBackPressed() {
        if (_fullscreenStack.size() > 0) {
            if (_isFullscreenOnly && _fullscreenStack.size() <= 1) {
                onExit();
            } else {
                popFullscreenPage();
            }
        } else if (_activeStackId < 0) {
            onExit();
        } else {
            if (_activeStackId >= 0 && _activeStackId < _tabStacks.size()) {
                List<PageFragment> stack = _tabStacks.
                        get(_activeStackId);
                if (stack.size() > 1) {
                    PageFragment page = stack.
                            get(stack.size() - 1);
                    if (page.onBackPressed()) {
                        popPage(_activeStackId);

                        // The popped page's flag is read after the pop; popPage's own redraw used
                        // the tab stack, so showStack(-1) and a second redraw are needed to show
                        // the main stack's top page.
                        if (page.getReturnToMainPage()) {
                            showStack(-1);
                            notifyPageDidAppear();
                        }
                    }

                } else {
                    if (_mainPage == null) {
                        onExit();
                    } else {
                        showStack(-1);
                        notifyPageDidAppear();
                    }

                }
            }
        }
    };
    
    /**
     * Shows a confirmation dialog with OK at index 0 and No at index 1; only OK leads to
     * onFinalExit, and any other index leaves the stacks as they are.
     */
    protected void onExit() {
        AlertFragment alert = new AlertFragment();
        alert.setTitle(Res.getStrId(this, "alert_exit_title"));
        alert.setButtons(new Integer[] {
            Res.getStrId(this, "alert_ok"),
            Res.getStrId(this, "alert_no")
        });
        alert.setText(Res.getStrId(this, "alert_exit_message"));
        alert.setOnButtonClickListener(new AlertFragment.OnButtonClickListener() {
            
            @Override
            public void onButtonClick(AlertFragment alertFragment, int index) {
                if (index == 0) {
                    onFinalExit();
                }
            }
        });
        alert.show(getSupportFragmentManager(), "finish");
    }
    
    /**
     * Skips this class's override and uses FragmentActivity's default back handling.
     */
    protected void onFinalExit() {
        super.onBackPressed();
    }

    /**
     * Picks the page to draw: the top fullscreen page if there is one, otherwise the top of the
     * active stack. Empty stacks and out-of-range ids draw nothing. The chosen page draws itself
     * if needed and then clears all others through pageDidAppeared.
     */
    public void notifyPageDidAppear() {
        if (_fullscreenStack.size() > 0) {
            PageFragment p = _fullscreenStack.
                    get(_fullscreenStack.size() - 1);
            p.pageDidAppear();
        } else {
            if (_activeStackId == -1) {

                if (_mainStack.size() > 0) {
                    PageFragment page = _mainStack.get(_mainStack.size() - 1);
                    page.pageDidAppear();
                }

            } else if (_activeStackId >= 0 && _activeStackId < _tabStacks.size()) {
                List<PageFragment> stack = _tabStacks.get(_activeStackId);
                if (stack.size() > 0) {
                    PageFragment page = stack.get(stack.size() - 1);
                    page.pageDidAppear();
                }
            }

        }

    }
    
    
    /**
     * Removes the page from the list its stack id names, then removes the fragment. A fullscreen
     * page (id -2) matches no list and stays in _fullscreenStack. No other page is drawn
     * afterwards.
     */
    private void removePageFromStack(PageFragment page) {
        if (page != null) {
            int stackId = page.getStackId();

            if (stackId == -1) {
                _mainStack.remove(page);
            } else if (stackId >= 0 && stackId < _tabStacks.size()) {
                List<PageFragment> stack = _tabStacks.get(stackId);
                stack.remove(page);
            }
            
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(page).commit();
        }
    }

    
    /**
     * Created while the activity object is constructed, which happens on the main thread, so
     * posted tasks run there.
     */
    private Handler _handler = new Handler();
    /**
     * Removal runs 300 milliseconds after this call, through the handler.
     */
    public void removePage(final PageFragment page) {
        _handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                removePageFromStack(page);
            }
        }, 300);
    }
    
    // ==========  GoogleCloudMesages methods ====================== //
    
    protected boolean checkPlayServices() {
        // Returns true only when Play services report SUCCESS. For a user-recoverable error it
        // also shows the platform's error dialog with request code
        // PLAY_SERVICES_RESOLUTION_REQUEST; the method returns false in either case.
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }
    
    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        // Access the Shared Preferences. 
        return getSharedPreferences(PageStackFragmentActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
    
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    protected static int getAppVersion(Context context) {
        // Looks up this package's own versionCode; a failed lookup becomes an unchecked exception.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    protected void storeRegistrationId(Context context, String regId) {
        // The context argument does not pick the file: the preferences come from this activity, in
        // a private file named after this class's simple name.
        SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, which fits its use from the background thread in
        // registerInBackground.
        editor.commit();
    }
    
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    protected String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // Because the stored version defaults to Integer.MIN_VALUE, an ID saved without a version
        // is treated as stale and an empty string is returned.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
    
    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    protected void registerInBackground() {
        // Registration blocks, so it runs in doInBackground. The ID goes to the backend hook
        // before it is stored, and an IOException skips both; the result or error message is
        // logged in onPostExecute on the main thread.
        new AsyncTask<Void, Void, String>() {
            
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    gcmRegId = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + gcmRegId;
                    
                    sendRegistrationIdToBackend();
                    
                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, gcmRegId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
            
            @Override
            protected void onPostExecute(String msg) {
                Log.i(TAG, msg);
            }
        }.execute(null, null, null);
    }
    
    // Override this for send the registration ID to your server over HTTP
    protected void sendRegistrationIdToBackend() {
    }
    
// ==============================================================//
    
    
	protected TabbarFragment.TabbarFragmentListener _tabbarListener = new TabbarFragment.TabbarFragmentListener() {
		
		@Override
        public void tabbarFragmentIsPressed(TabbarItemFragment tabItem) {
	        // Tapping the tab that is already active first pops that tab's stack back to its root
	        // page; any tap then switches to the tab and draws its top page.
	        if (_activeStackId == tabItem.getTabItemId()) {
                resetStack(tabItem.getTabItemId());
            }
            showStack(tabItem.getTabItemId());
            notifyPageDidAppear();
        }
	};
	
}
