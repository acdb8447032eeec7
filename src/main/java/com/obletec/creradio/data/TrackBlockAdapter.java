/*
 * Binds Track items to list rows for the BlockAdapter base: createBlock supplies a TrackBlockView,
 * whose initViews finds child views by resource name, setupView fills the text and the expert
 * block, and updateView restyles the row from the music manager's state. A null item or one
 * flagged moreButton shows only the more view. convertDate turns the date prefix into day, short
 * month and year, using shared formatters fixed to Moscow time.
 */
package com.obletec.creradio.data;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.creradio.App;
import com.obletec.creradio.musicplayer.MusicDownloadManager;
import com.obletec.utils.Res;
import com.obletec.utils.net.ImageViewDownloader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TrackBlockAdapter extends BlockAdapter<Track> {
	
	@Override
	protected BlockView<Track> createBlock() {
		// Passes the adapter's context, list id and layout ids so every row is built with the same
		// ids.
		return new TrackBlockView(_context, _id, _itemLayoutId, _blockContainerId);
	}
	
	public class TrackBlockView extends BlockView<Track>{
		
		protected View _contentView, _moreView;
		protected TextView _titleView, _titleScrollView, _dateView, _expertView, _durationView;
		protected ImageView _expertIconView;
		protected ImageView _actionIconView;
		protected View _progressView;
		protected View _container;
		protected View _expertContainer;
		private int marqueLimit;
		
		public TrackBlockView(Context context, int listId, int itemLayoutId, int blockContainerId) {
			super(context, listId, itemLayoutId, blockContainerId);
		}

		public TrackBlockView(Context context) {
			super(context);
		}
		
		@Override
		protected void initViews() {
			super.initViews();
			// Ids are resolved by name at run time through Res.getId, so the layout needs views
			// with these names for setupView and updateView to find them.
			_contentView = findViewById(Res.getId(getContext(), "content"));
			_moreView = findViewById(Res.getId(getContext(), "more"));
			_titleView = (TextView) findViewById(Res.getId(getContext(), "title"));
			_titleScrollView = (TextView) findViewById(Res.getId(getContext(), "titlescroll"));
			_dateView = (TextView) findViewById(Res.getId(getContext(), "date"));
			_expertView = (TextView) findViewById(Res.getId(getContext(), "expert"));
			_durationView = (TextView) findViewById(Res.getId(getContext(), "duration"));
			_expertIconView = (ImageView) findViewById(Res.getId(getContext(), "experticon"));
			_actionIconView = (ImageView) findViewById(Res.getId(getContext(), "playicon"));
			_progressView = findViewById(Res.getId(getContext(), "progress"));
			_container = findViewById(Res.getId(getContext(), "container"));
			_expertContainer = findViewById(Res.getId(getContext(), "expertcontainer"));
		}
		
		@Override
		public void setupView() {
			// A row whose layout lacks the content view is left untouched.
			if(_contentView == null)
				return;
			if (item == null || item.moreButton) {
				_contentView.setVisibility(View.GONE);
				_moreView.setVisibility(View.VISIBLE);
				_durationView.setVisibility(View.GONE);
				_actionIconView.setVisibility(View.GONE);
				_progressView.setVisibility(View.GONE);
			}
			else {
				_contentView.setVisibility(View.VISIBLE);
				_moreView.setVisibility(View.GONE);
				_durationView.setVisibility(View.VISIBLE);
				_actionIconView.setVisibility(View.VISIBLE);
				_progressView.setVisibility(View.VISIBLE);
				// A TextView runs its marquee only while selected, so the title is marked selected
				// here and again in updateView.
				_titleView.setSelected(true);
				_titleView.setText(item.getTitle());
				_titleScrollView.setText(item.getTitle());
				if(item.getDate() != null && item.getDate().length() > 0){
					_dateView.setVisibility(View.VISIBLE);
					_dateView.setText(convertDate(item.getDate()));
				}
				else{
					_dateView.setVisibility(View.GONE);
				}
				_durationView.setText(item.getAudioDuration());
				// Called here so play state, background and colors are applied each time the row
				// is bound, not only on later refreshes.
				updateView();
				// Hidden first and shown again only when an expert name exists, so a row bound to
				// a track without an expert does not keep the old block.
				_expertContainer.setVisibility(View.GONE);
				if(item.getExpertName() != null && item.getExpertName().length() > 0){
					// Name, company and position are joined with line breaks, skipping empty
					// company or position; parse defaults both to empty strings.
					StringBuilder sbe = new StringBuilder(item.getExpertName());
					if(item.getExpertCompany().length() > 0){
						sbe.append("\n" + item.getExpertCompany());
					}
					if(item.getExpertPosition().length() > 0){
						sbe.append("\n" + item.getExpertPosition());
					}
					_expertView.setText(sbe);
					float density = App.getInstance().getDensity();
					if(_expertIconView != null){
						// The placeholder is set first so it shows when there is no URL and until
						// the download finishes.
						_expertIconView.setImageResource(Res.getDrawableId(getContext(), "person_default"));
						String url = item.getExpertImageUrl();
						if(url != null && url.length() > 0){
							ImageViewDownloader ivd = new ImageViewDownloader(App.getDownloadManager(), getContext(), _expertIconView);
							// Requests a 30 dp square in pixels; e.g. density 2 gives 60 by 60.
							ivd.setSize((int)(30 * density), (int)(30 * density));
							ivd.start(url);
						}
					}
					_expertContainer.setVisibility(View.VISIBLE);
				}
			}
		}
		
		@Override
		public void updateView() {
			// More rows have no play state to show.
			if(item == null || item.moreButton)
				return;
			boolean isCurrent = App.getMusicDownloadManager().isTrackCurrent(item);
			boolean isPlaying = isCurrent && App.getMusicDownloadManager().isPlaying();
			boolean isDownloading = App.getMusicDownloadManager().isFileDownloading(item.getAudioUrl());
			boolean isPlayed = MusicDownloadManager.isPlayed(item.getAudioUrl());
			_titleView.setSelected(true);
			_titleScrollView.setSelected(true);
			// Only the current track shows the scrolling copy of the title.
			if(isCurrent){
				_titleView.setVisibility(View.GONE);
				_titleScrollView.setVisibility(View.VISIBLE);
			}
			else{
				_titleView.setVisibility(View.VISIBLE);
				_titleScrollView.setVisibility(View.GONE);
			}
			String bg = null;
			// Items with playlistId 0 and type 1 get the gray background and all others white,
			// each with a current_ variant for the loaded track.
			if (item.playlistId == 0 && item.getType() == 1) {
				if (isCurrent)
					bg = "current_top_gray";
				else
					bg = "top_gray";
			}
			else {
				if (isCurrent)
					bg = "current_top_white";
				else
					bg = "top_white";
			}
			_container.setBackgroundResource(Res.getDrawableId(TrackBlockAdapter.this._context, bg));
			// While the audio file downloads, the progress view takes the action icon's place.
			if (isDownloading) {
				_progressView.setVisibility(View.VISIBLE);
				_actionIconView.setVisibility(View.GONE);
			}
			else {
				_progressView.setVisibility(View.GONE);
				_actionIconView.setVisibility(View.VISIBLE);
				String res = null;
				// Pause shows for the playing track; otherwise the icon tells played from
				// unplayed.
				if (isPlaying)
					res = "inrow_btn_pause";
				else
					res = isPlayed ? "inrow_btn_played" : "inrow_btn_play";
				_actionIconView.setImageResource(Res.getDrawableId(TrackBlockAdapter.this._context, res));
			}
			int color;
			// Played tracks use a separate text color for title, date and expert.
			if (isPlayed) {
				color = Res.getColor(TrackBlockAdapter.this._context, "track_played_text");
				_titleView.setTextColor(color);
				_dateView.setTextColor(color);
				_expertView.setTextColor(color);
			}
			else {
				color = Res.getColor(TrackBlockAdapter.this._context, "track_unplayed_text");
				_titleView.setTextColor(color);
				_dateView.setTextColor(color);
				_expertView.setTextColor(color);
			}
		}
	}
	
	private static SimpleDateFormat dateInFormat;
	private static SimpleDateFormat dateOutFormat;
	
	/**
	 * Formatters are created once and shared; both use Moscow time so the parsed day is not
	 * shifted when formatted.
	 */
	protected static synchronized SimpleDateFormat getDateInFormat(){
		if(dateInFormat == null){
			dateInFormat = new SimpleDateFormat("yyyy-MM-dd", App.getLocale());
			dateInFormat.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
		}
		return dateInFormat;
	}
	
	protected static synchronized SimpleDateFormat getDateOutFormat(){
		if(dateOutFormat == null){
			dateOutFormat = new SimpleDateFormat("dd MMM yyyy", App.getLocale());
			dateOutFormat.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
		}
		return dateOutFormat;
	}
	
	/**
	 * Parses only the leading year-month-day, since SimpleDateFormat.parse ignores trailing text
	 * such as the time, and returns the input unchanged if it does not parse; month names follow
	 * App.getLocale().
	 */
	public static String convertDate(String src){
		SimpleDateFormat dateInFormat = getDateInFormat();
		SimpleDateFormat dateOutFormat = getDateOutFormat();
		try {
			Date date = dateInFormat.parse(src);
			src = dateOutFormat.format(date);
		}
		catch (ParseException e) {}
		return src;
	}
}
