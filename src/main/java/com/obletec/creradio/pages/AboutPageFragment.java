/*
 * Builds a static about page from three drawables appended in order to the LinearLayout found in
 * the inflated layout, where the second image opens a website in a browser and the third starts an
 * email. It reports the screen to analytics once the page is shown.
 */
package com.obletec.creradio.pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obletec.creradio.App;
import com.obletec.utils.Res;

public class AboutPageFragment extends PageFragment {

	@Override
	protected View getRootView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Resources are looked up by name through Res, so the layout name must match a resource
		// the app contains.
		return inflater.inflate(Res.getLayoutId(this.getActivity(), "fragment_pageabout"), container, false);
	}
	
	@Override
	protected void setupViews(View rootView, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.setupViews(rootView, inflater, container, savedInstanceState);
		LinearLayout layout = (LinearLayout)rootView.findViewById(Res.getId(this.getActivity(), "layout"));
		
		ImageView aboutImage = new ImageView(this.getActivity());
		aboutImage.setImageResource(Res.getDrawableId(getActivity(), "about")); 
		// Lets the image adjust its bounds to keep the drawable's aspect ratio when it is scaled.
		aboutImage.setAdjustViewBounds(true);
		layout.addView(aboutImage);
		
		ImageView aboutImage1 = new ImageView(this.getActivity());
		aboutImage1.setImageResource(Res.getDrawableId(getActivity(), "about1")); 
		aboutImage1.setAdjustViewBounds(true);
		layout.addView(aboutImage1);
		
		aboutImage1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.radio.example"));
		        startActivity(browserIntent);				
			}
		});
		
		
		ImageView aboutImage2 = new ImageView(this.getActivity());
		aboutImage2.setImageResource(Res.getDrawableId(getActivity(), "about2")); 
		aboutImage2.setAdjustViewBounds(true);
		layout.addView(aboutImage2);
		
		aboutImage2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent emailIntent = App.createEmailIntent("team@radio.example", null, null, null);
		        startActivity(emailIntent);
			}
		});
		
	}
	
	public void pageDidAppear() {
		super.pageDidAppear();
		
		// gaReport sends only while the page is displayed, and the super call sets that flag
		// first, so this call must stay after it.
		gaReport("SettingsAbout");
	}
	
}
