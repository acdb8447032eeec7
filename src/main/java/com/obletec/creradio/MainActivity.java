/*
 * Hosts the app's five tabbed page stacks (calendar, radio, selection, companies, settings), with
 * the indexes 0 to 4 shared by pushPage, setTabs and getTabViewResId. onCreate reads the extras
 * that SplashScreenActivity passes, resets the stored play counters, builds the pages and opens
 * the radio tab. It then sets up Google Cloud Messaging registration through members inherited
 * from PageStackFragmentActivity. While started, a program-reset local broadcast restarts this
 * activity. Resuming after more than an hour away clears the selected day, the counters and the
 * radio date, and reloads the calendar.
 */
package com.obletec.creradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obletec.creradio.fragments.CalendarTabbarItemFragment;
import com.obletec.creradio.pages.CalendarPageFragment;
import com.obletec.creradio.pages.CompaniesPageFragment;
import com.obletec.creradio.pages.RadioPageFragment;
import com.obletec.creradio.pages.SelectionPageFragment;
import com.obletec.creradio.pages.SettingsPageFragment;
import com.obletec.utils.Res;
import com.obletec.utils.Str;
import com.obletec.utils.ui.PageStackFragmentActivity;
import com.obletec.utils.ui.TabbarItemFragment;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class MainActivity extends PageStackFragmentActivity {
	private RadioPageFragment radioPage;
	private CalendarPageFragment calendarPage;
	private long pauseTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent in = getIntent();
        String td = in.getStringExtra("td");
        // tid arrives as a string, which SplashScreenActivity builds with String.valueOf, and only
        // a value above 0 is applied to the radio page below.
        int tid = Str.parseInt(in.getStringExtra("tid"));
        String adurl = in.getStringExtra("adurl");
        
        // A link from a clicked splash banner is opened in a browser at once, on top of this
        // activity.
        if(Str.isNotEmpty(adurl)){
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adurl));
			startActivity(browserIntent);
        }
        
        // Each launch starts with fresh play counters, and resetProgram clears the same keys again
        // after a long pause.
        App.storeBoolVal("startTrackIsPlayed", false);
        App.storeIntVal("numberOfPlayedTracks", 0);
        App.storeIntVal("lastAdTrackNumber", 0);
        App.storeIntVal("lastNextTrackNumber", 0);
        App.getInstance().setStartTrackLastNumber(-1);
        
        calendarPage = new CalendarPageFragment();
        pushPage(calendarPage, 0, false);
                
		radioPage = new RadioPageFragment();
		
		// The date and start track are applied only when the launch carried them.
		if(td != null) radioPage.setDate(td);
		if(tid > 0) radioPage.setStartTrackId(tid);
		
		pushPage(radioPage, 1, false);
				
		SelectionPageFragment selectionPage = new SelectionPageFragment();
		pushPage(selectionPage, 2, false);
		
		CompaniesPageFragment companiesPage = new CompaniesPageFragment();
		pushPage(companiesPage, 3, false);
		
		SettingsPageFragment settingsPage = new SettingsPageFragment();
		pushPage(settingsPage, 4, false);
		
		// Index 1 is the radio page, so the app opens on the radio tab.
		showStack(1);
        
		// gcm, gcmRegId, context and TAG are inherited. An empty stored id triggers background
		// registration; otherwise the existing id goes straight to App.requestRegToken.
		if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            gcmRegId = getRegistrationId(context);
            if (gcmRegId.isEmpty()) {
                registerInBackground();
            }else{
            	App.getInstance().requestRegToken(gcmRegId);
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
	}
	
	@Override
    protected void sendRegistrationIdToBackend() {
		// Forwards gcmRegId the same way onCreate forwards an already stored id.
		App.getInstance().requestRegToken(gcmRegId);
    }
	
	/**
	 * Switches to the radio tab with the given date and notifies the visible page as on a normal
	 * appearance.
	 */
	public void showRadioPage(String date){
		radioPage.setDate(date);
		showStack(1);
		notifyPageDidAppear();		
	}
	
	@Override
	protected void setTabs(){
		
		// Tab ids must match the pushPage indexes. The calendar tab uses its own fragment class
		// and layout, and the last tab gets a separate layout.
		_tabbar.addTabItem(getCalendarTabItem());
		_tabbar.addTabItem(1, Res.getDrawableId(this, "tabbar_icon_radio"), Res.getStrId(this, "tabbar_title_radio"));
		_tabbar.addTabItem(2, Res.getDrawableId(this, "tabbar_icon_selection"), Res.getStrId(this, "tabbar_title_selection"));
		_tabbar.addTabItem(3, Res.getDrawableId(this, "tabbar_icon_companies"), Res.getStrId(this, "tabbar_title_companies"));
		
		TabbarItemFragment tabItem;
		tabItem = _tabbar.addTabItem(4, Res.getDrawableId(this, "tabbar_icon_settings"), Res.getStrId(this, "tabbar_title_settings"));
		tabItem.setLayoutRId(Res.getLayoutId(this, "fragment_tabbar_item_last"));
	}
	
	private TabbarItemFragment getCalendarTabItem(){
		CalendarTabbarItemFragment tabItem;
		tabItem = new CalendarTabbarItemFragment();
		tabItem.setTabItemId(0);
		tabItem.setIconResId(Res.getDrawableId(this, "tabbar_icon_calendar"));
		tabItem.setTextResId(Res.getStrId(this, "tabbar_title_calendar"));
		tabItem.setLayoutRId(Res.getLayoutId(this, "fragment_calendar_tabbar_item"));
		return tabItem;
	}
	
	@Override
	protected int getTabViewResId(int tabIndex){
		int id;
		
		switch (tabIndex) {
		case 0:
			id = Res.getId(this, "tab0_container");
			break;
		case 1:
			id = Res.getId(this, "tab1_container");
			break;
		case 2:
			id = Res.getId(this, "tab2_container");
			break;
		case 3:
			id = Res.getId(this, "tab3_container");
			break;
		case 4:
			id = Res.getId(this, "tab4_container");
			break;
		default:
			id = 0;
		}
		return id;
	}
	
	private BroadcastReceiver _messageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	Intent i = new Intent(context, MainActivity.class);
	    	// NEW_TASK allows the start from the receiver's context, and SINGLE_TOP reuses this
	    	// activity when it is already on top.
	    	i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	    	context.startActivity(i);
	    }
	};
	
	@Override
	public void onStart() {
		super.onStart();
		// Registered while started, as onStop unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(_messageReceiver, 
				new IntentFilter(App.LOCALMESSAGE_PROGRAMRESET));   
	}
	
	@Override 
    public void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_messageReceiver);
        super.onStop();
    }
	
	@Override
	public void onResume() {
		long time = System.currentTimeMillis();
		// 1000 * 60 * 60 is 3,600,000 ms. A pauseTime of 0 means no pause was recorded, so the
		// first resume never resets.
		if(pauseTime > 0 && (time - pauseTime) > 1000 * 60 * 60){ // if resumed after 1 hour
			resetProgram();
		}
		// Cleared so that only a pause followed by a resume is measured.
		pauseTime = 0;
		super.onResume();
	}
	
	/**
	 * Restarts the program: the selected day becomes null, the counters and start-track number
	 * return to the values onCreate sets, the radio date is cleared and the calendar is requested
	 * again.
	 */
	private void resetProgram(){
		App.getInstance().setSelectedDay(null);
		
		App.storeBoolVal("startTrackIsPlayed", false);
		
		App.getInstance().setStartTrackLastNumber(-1);
		App.storeIntVal("numberOfPlayedTracks", 0);
        App.storeIntVal("lastAdTrackNumber", 0);
        App.storeIntVal("lastNextTrackNumber", 0);
		
		radioPage.setDate(null);
		showStack(1);
		notifyPageDidAppear();		
		calendarPage.request();		
	}
	
	@Override
	public void onPause() {
		pauseTime = System.currentTimeMillis();
		super.onPause();
	}
	
	@Override
    protected void onFinalExit(){   
		super.onFinalExit();	
    }

	@Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
