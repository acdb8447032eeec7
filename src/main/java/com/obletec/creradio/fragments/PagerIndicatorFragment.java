/*
 * Draws a row of page indicator images and highlights the current page. A LinearLayout holds one
 * ImageView per page. The selected page uses a second drawable, looked up by resource name. The
 * image names and dp sizes are read when indicators are built or selected, so they should be set
 * before setPageCount or view creation. setPageCount rebuilds the row, and setPage moves the
 * highlight only within the page range.
 */
package com.obletec.creradio.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obletec.utils.Res;

public class PagerIndicatorFragment extends Fragment {

	private int _page;

	private int _pageCount;

	private String _imageResIdName;
	private String _selectedImageResIdName;
	private int _indicatorWidthDP;
	private int _indicatorHeightDP;

	private LinearLayout _container;

	protected void setupViews(View rootView, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		int id = Res.getId(getActivity(), "pageindicator_container");
		_container = (LinearLayout) rootView.findViewById(id);

		// Builds the indicators for whatever count and page were set before the view existed.
		initIndicators(_pageCount);

		selectIndicator(_page);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = getRootView(inflater, container, savedInstanceState);
		setupViews(rootView, inflater, container, savedInstanceState);
		return rootView;
	}

	public void setPageCount(int pageCount) {
		_pageCount = pageCount;
		// While the fragment has no view, only the count is stored. onCreateView builds the
		// indicators later.
		initIndicators(_pageCount);
		selectIndicator(_page);
	}

	public int getPageCount() {
		return _pageCount;
	}

	public void setPage(int page) {
		// Out-of-range pages are ignored. Before any page count is set, the count is 0, so every
		// call is ignored; with 3 pages, setPage(3) changes nothing.
		if (page >= 0 && page < _pageCount) {
			_page = page;
			selectIndicator(_page);
		}
	}

	public int getPage() {
		return _page;
	}

	private void initIndicators(int count) {
		Context context = getActivity();
		if (context != null && _container != null) {
			// Clearing first keeps repeated calls from piling up indicators.
			_container.removeAllViews();
			for (int i = 0; i < count; i++) {
				addIndicator(context);
			}

			// A row with 0 or 1 pages is hidden.
			_container.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
		}
	}

	private void addIndicator(Context context) {
		if (context != null) {
			ImageView iv = new ImageView(context);

			float dpr = getResources().getDisplayMetrics().density;
			// The dp size is converted to pixels and truncated: 8 dp at density 2.0 gives 16 px,
			// and 7 dp at 1.5 gives 10 px. Sizes left at 0 give 0 px views.
			int indicatorWidth = (int)(_indicatorWidthDP * dpr);
			int indicatorHeight = (int)(_indicatorHeightDP * dpr);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					indicatorWidth, indicatorHeight);
			// getIdentifier returns 0 when no drawable has that name; with no name set, no image
			// is assigned.
			int idResource = _imageResIdName == null ? 0 : context.getResources().getIdentifier(
					_imageResIdName, "drawable", context.getPackageName());

			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

			if (_imageResIdName != null)
				iv.setImageResource(idResource);

			// Each view is inserted at index 0. Since all indicators are alike, only the count
			// matters, and selectIndicator maps page i to child i.
			_container.addView(iv, 0, params);
		}
	}

	private void selectIndicator(int item) {
		Context context = getActivity();
		// Selection needs both drawable names; otherwise the images are left as built.
		if (context != null && _container != null && _imageResIdName != null
				&& _selectedImageResIdName != null) {
			int idResource = context.getResources().getIdentifier(
					_imageResIdName, "drawable", context.getPackageName());
			int selIdResource = context.getResources().getIdentifier(
					_selectedImageResIdName, "drawable", context.getPackageName());

			int count = _container.getChildCount();
			for (int i = 0; i < count; i++) {
				View o = _container.getChildAt(i);
				if (o instanceof ImageView) {
					ImageView iv = (ImageView) o;
					// With page 2 selected among 4 indicators, child 2 gets the selected drawable
					// and children 0, 1 and 3 get the normal one.
					iv.setImageResource(item == i ? selIdResource : idResource);
				}
			}
		}
	}

	public void setIndicatorWidthDP(int indicatorWidthDP) {
		_indicatorWidthDP = indicatorWidthDP;
	}

	public int getIndicatorWidthDP() {
		return _indicatorWidthDP;
	}

	public void setIndicatorHeightDP(int indicatorHeightDP) {
		_indicatorHeightDP = indicatorHeightDP;
	}

	public int getIndicatorHeightDP() {
		return _indicatorHeightDP;
	}

	protected View getRootView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int id = Res.getLayoutId(getActivity(), "fragment_pagerindicator");
		return inflater.inflate(id, container, false);
	}

	public void setImageResId(String imgResId) {
		_imageResIdName = imgResId;
	}

	public void setSelectedImageResId(String selectedImgResId) {
		_selectedImageResIdName = selectedImgResId;
	}
}
