/*
 * Shows a splash screen, asks the server for a start banner and downloads its image, then counts
 * down the banner's timeout once a second before opening MainActivity. A request error, a null
 * banner, an empty image URL or a failed download each schedule MainActivity to open after 2
 * seconds. The "td" and "tid" extras pass through to MainActivity. A banner click adds its link as
 * "adurl", which MainActivity opens in a browser. The tick runnable starts in onCreate but counts
 * only after startBanner sets _bannerInited.
 */
package com.obletec.creradio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.creradio.data.Banner;
import com.obletec.creradio.netclient.RequestBanner;
import com.obletec.utils.Res;
import com.obletec.utils.Str;
import com.obletec.utils.net.ImageViewDownloader;
import com.obletec.utils.netclient.NetClientRequestBase;
import com.obletec.utils.netclient.NetClientRequestException;
import com.obletec.utils.netclient.NetClientRequestListener;

public class SplashScreenActivity extends Activity {
	private Handler _handler = new Handler();
	
	private TextView _labelView;
	private ImageView _logoView;
	private ImageView _closeView;
	private ImageView _adBannerView;
	private String _td;
	private int _tid;
	
	private Banner _banner;
	/**
	 * Stays false until the image has downloaded; tick relies on it to know _banner is set and the
	 * countdown has begun.
	 */
	private boolean _bannerInited;
	/**
	 * Seconds elapsed since startBanner reset it to 0.
	 */
	private int _bannerTick;
	
	protected NetClientRequestListener<Banner> _bannerListener = new NetClientRequestListener<Banner>(){
		@Override
		public void onSuccess(NetClientRequestBase<Banner> request, Banner result){
			refreshBanner(result);
		}		
		
		@Override
		public void onError(NetClientRequestBase<Banner> request){
			closeSplash();
		}		
	};
	
	protected ImageViewDownloader.ImageViewDownloaderListener _downloaderListener = new ImageViewDownloader.ImageViewDownloaderListener(){
		@Override
		public void onImageViewDownloaderSuccess(){
			startBanner();
		}

		@Override
		public void onImageViewDownloaderFail(){
			closeSplash();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent in = getIntent();
        _td = in.getStringExtra("td");
        _tid = Str.parseInt(in.getStringExtra("tid"));
		
		setContentView(Res.getLayoutId(this, "activity_spashscreen"));
		
		_labelView = (TextView)findViewById(Res.getId(this, "label"));
		_logoView = (ImageView)findViewById(Res.getId(this, "logo"));
		_closeView = (ImageView)findViewById(Res.getId(this, "close"));
		
		_closeView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				closeIt(); 
			} 
		});
		
		_adBannerView = (ImageView)findViewById(Res.getId(this, "adbanner"));
		_adBannerView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBannerClick(); 
			} 
		});
		_bannerInited = false;
		
		// Starts the one-second tick loop at once; it does nothing until the banner is shown.
		_handler.post(tickRunnable);
		requestBanner();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Also drops a pending close, so MainActivity is not opened after the splash is gone.
		_handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	private void closeSplash() {
		// Opens MainActivity 2 seconds later instead of at once.
		_handler.postDelayed(new Runnable() {
            public void run() {
            	closeIt();
            }
		}, 2000);
	}
	
	protected void closeIt() {
		closeIt(null);
	}
	
	/**
	 * Finishes the splash and starts MainActivity. tid is forwarded only together with a non-empty
	 * td, as a string that MainActivity parses back to an int.
	 */
	private void closeIt(String url) {
		finish();
		Intent intent = new Intent(this, MainActivity.class);
		if(_td != null && _td.length() > 0){
			intent.putExtra("td", _td);
			intent.putExtra("tid", String.valueOf(_tid));
		}
		if(Str.isNotEmpty(url)){
			intent.putExtra("adurl", url);
		}
		
		startActivity(intent);
	}
	
	protected void startBanner() {
		_logoView.setVisibility(View.INVISIBLE);
		_adBannerView.setVisibility(View.VISIBLE);
		_labelView.setVisibility(View.VISIBLE);
		_closeView.setVisibility(View.VISIBLE);
		_bannerTick = 0;
		_bannerInited = true;
	}
	
	protected void requestBanner(){
		RequestBanner request = new RequestBanner(1);
		request.setListener(_bannerListener);
		// A thrown request exception falls back to the same delayed close as the other failures.
		try {
			App.getNetClient().request(request);
			
		} catch (NetClientRequestException e) {			
			e.printStackTrace();
			closeSplash();
		}
	}
	
	protected void refreshBanner(Banner banner) {
		if(banner == null){
			closeSplash();
		}else{
			_banner = banner;
			String url = _banner.getStartImageUrl();
			if(url == null || url.length() == 0){
				closeSplash();
			}else{
				// The view report and the show tracking go out before the image downloads, so they
				// are sent even if the download later fails.
				App.getInstance().requestBannerViewReport(_banner.getId());
				ImageViewDownloader ivd = new ImageViewDownloader(App.getDownloadManager(), this, _adBannerView);
				ivd.setListener(_downloaderListener);
				ivd.setSize(0, 0);  
				ivd.start(url);
				
				App.gaBannerShow(_banner.getId());
			}
		}
	}
	
	/**
	 * Does nothing when there is no banner or no link; otherwise reports the click and leaves with
	 * the link.
	 */
	protected void onBannerClick(){
		if(_banner != null){
			String url = _banner.getHref();
			if(url != null && url.length() > 0){
				App.getInstance().requestBannerClickReport(_banner.getId());
				App.gaBannerClick(_banner.getId());
				closeIt(url);
			}	
		}
	}
	
	private void showUrl(String url){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}
	
	private final Runnable tickRunnable = new Runnable() {
        public void run() {
            // Reposts itself only after tick returns normally, so an exception from tick stops the
            // loop for good.
            try {
                tick();
                _handler.postDelayed(this, 1000);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * With a timeout of 5, the label shows 5, 4, 3, 2, 1 and 0 over six ticks. On the seventh tick
     * rest is -1, it is clamped to 0, and closeIt runs.
     */
    private void tick(){
    	if(_bannerInited){
    		int rest  = _banner.getTimeout() - _bannerTick;
    		if(rest < 0){
    			rest = 0;
    			closeIt();
    		}
    		
    		_labelView.setText("осталось " + rest + " сек");
    		_bannerTick++;
    	}
    }
}
