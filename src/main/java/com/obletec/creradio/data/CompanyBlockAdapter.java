/*
 * Supplies company rows for a BlockAdapter list and draws each row as either a section header or a
 * title with a logo. Child views are looked up by resource name once per inflated view, and
 * setupView switches which of them are visible for each item.
 */
package com.obletec.creradio.data;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.creradio.App;
import com.obletec.utils.Res;
import com.obletec.utils.net.ImageViewDownloader;

public class CompanyBlockAdapter extends BlockAdapter<Company> {
	@Override
	protected BlockView<Company> createBlock(){
		return new CompanyBlockView(_context, _id, _itemLayoutId, _blockContainerId);
	}
	
	public class CompanyBlockView extends BlockView<Company> {
		protected TextView  _textView;
		protected ImageView  _iconView;
		protected TextView  _sectionView;
		
		public CompanyBlockView(Context context) {
			super(context);
		}

		public CompanyBlockView(Context context, int listId, int itemId, int containerId) {
			super(context, listId, itemId, containerId);
		}

		@Override
		protected void initViews() {
			super.initViews();
			// Ids are resolved by name, so the item layout must contain views named title, icon
			// and section.
			_textView = (TextView) findViewById(Res.getId(getContext(), "title"));
			_iconView = (ImageView) findViewById(Res.getId(getContext(), "icon"));
			_sectionView = (TextView) findViewById(Res.getId(getContext(), "section"));
		}

		@Override
		public void setupView() {
			if (item != null) {
				if(item.isIndex()) {
					_textView.setVisibility(View.GONE);
					_iconView.setVisibility(View.GONE);
					_sectionView.setVisibility(View.VISIBLE);
					_sectionView.setText(item.getIndex());
				} else {
					
					_textView.setVisibility(View.VISIBLE);
					_iconView.setVisibility(View.VISIBLE);
					_sectionView.setVisibility(View.GONE);
					_textView.setText(item.getTitle());
					float density = App.getInstance().getDensity();
					// The default logo is set before any download, so a reused row does not show
					// the previous company's image.
					_iconView.setImageResource(Res.getDrawableId(getContext(), "company_default"));
					
					String imageURL = item.getImageUrl();
					if (imageURL != null && imageURL.length() > 0) {
						ImageViewDownloader downloader =  new ImageViewDownloader(App.getDownloadManager(), getContext(), _iconView);
						// The target size is 30 density units, e.g. 60 by 60 pixels at density 2.
						downloader.setSize((int)(30 * density), (int)(30 * density));
						downloader.start(imageURL);
					}				
				}
			}
		}
	
	}
	
}
