/*
 * Base fragment that shows a list of items through a BlockAdapter and lets subclasses supply the
 * layout and the ListView. onCreateView runs getRootView, then setupViews, then onListCreate, so a
 * subclass must return a real view from getRootView and may extend setupViews after calling super.
 * setupViews creates the adapter and routes its row-created, row-selected and refresh-request
 * callbacks to the overridable hooks. refresh swaps the adapter's items and shows the not-found
 * label when the list is empty. Completed downloads trigger a delayed repaint of only the visible
 * rows, and onDestroy removes that download listener from the download manager.
 */
package com.obletec.creradio.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.creradio.App;
import com.obletec.creradio.data.BlockAdapter;
import com.obletec.creradio.data.BlockAdapterListener;
import com.obletec.creradio.data.BlockView;
import com.obletec.utils.Res;
import com.obletec.utils.net.DownloadManagerListener;

import java.util.List;

public class ListFragment<T> extends Fragment {
	/**
	 * Given to every adapter created in setupViews as its id.
	 */
	protected static final int BLOCKADAPTERID = 1;
	protected TextView _notfoundLabel;
	/**
	 * Holds a string resource name, resolved through Res.getStrId only when applied, so it can be
	 * set before or after the label exists.
	 */
	protected String _notfoundLabelTextResId;

	protected BlockAdapter<T> _adapter;
	protected BlockAdapterListener<T> _adapterListener;

	protected final Handler _handler = new Handler();
	/**
	 * Skips the repaint when setupViews has not yet created an adapter.
	 */
	protected Runnable _invalidationRunnable = new Runnable() {
		public void run() {
			if (_adapter != null) {
				refreshVisible();
			}
		}
	};

	/**
	 * Becomes true in onListCreate and is never reset in this class.
	 */
	private boolean _isRendered;

	public static interface ListFragmentListener {
		void onLoad();
	}

	private ListFragmentListener _listener;

	public void setListener(ListFragmentListener listener) {
		_listener = listener;
	}

	protected View _pwl;

	protected BlockAdapter<T> createAdapter() {
		return new BlockAdapter<T>();
	}

	/**
	 * A ListView only has children for visible rows, so a position maps to child index position
	 * minus the first visible position: with rows 10 to 14 visible, children 0 to 4 are visited.
	 * Children that are not BlockViews are skipped.
	 */
	public void refreshVisible() {
		ListView listView = getList();
		if (listView != null) {
			int start = listView.getFirstVisiblePosition();
			int end = listView.getLastVisiblePosition();
			for (int i = start; i <= end; i++) {
				View view = listView.getChildAt(i - start);
				if (view != null && view instanceof BlockView) {
					((BlockView) view).updateView();
				}
			}
		}
	}

	/**
	 * Returns null here, so refreshVisible and scrollListViewToBottom do nothing unless a subclass
	 * overrides this.
	 */
	public ListView getList() {
		return null;
	}

	/**
	 * When the label does not exist yet, the name is only stored and setupViews applies it later.
	 */
	public void setNotfoundLabelText(String textResId) {
		_notfoundLabelTextResId = textResId;
		if (_notfoundLabel != null && _notfoundLabelTextResId != null)
			_notfoundLabel.setText(Res.getStrId(getActivity(),
					_notfoundLabelTextResId));
	}

	protected void showNotFoundLabel(boolean show) {
		if (_notfoundLabel != null)
			_notfoundLabel.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	protected void setupViews(View rootView, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		_notfoundLabel = (TextView) rootView.findViewById(Res.getId(
				getActivity(), "notfoundlabel"));

		showNotFoundLabel(false);

		_adapter = createAdapter();
		_adapter.setContext(getActivity());
		_adapter.setId(BLOCKADAPTERID);
		// Row-created events with a null item are dropped; select and refresh events are passed
		// through unchanged.
		_adapterListener = new BlockAdapterListener<T>() {

			@Override
			public void onViewDidCreate(View view, T item) {
				if (item != null)
					onBlockDidCreate(view, item);
			}

			@Override
			public void blockDidSelect(int blockAdapterId, int pos,
					T item) {
				onBlockDidSelect(blockAdapterId, pos, item);
			}

			@Override
			public void onRefreshRequest() {
				ListFragment.this.onRefresh();
			}

		};
		_adapter.setListener(_adapterListener);

		if (_notfoundLabel != null && _notfoundLabelTextResId != null)
			_notfoundLabel.setText(Res.getStrId(getActivity(),
					_notfoundLabelTextResId));
	}

	protected void onRefresh() {

	}

	/**
	 * Removing the pending runnable before reposting coalesces bursts: calls at 0, 50 and 150 ms
	 * give a single repaint at 350 ms.
	 */
	protected void postInvalidation() {
		_handler.removeCallbacks(_invalidationRunnable);
		_handler.postDelayed(_invalidationRunnable, 200);
	}

	public void refresh(List<T> items) {
		refresh(items, true);
	}

	/**
	 * A null or empty list shows the not-found label. Before setupViews has run there is no
	 * adapter, so the items are not kept. invalidate picks notifyDataSetInvalidated over
	 * notifyDataSetChanged.
	 */
	public void refresh(List<T> items, boolean invalidate) {
		showNotFoundLabel(items == null || items.size() == 0);

		if (_adapter != null) {
			_adapter.setItems(items);
			if (invalidate)
				_adapter.notifyDataSetInvalidated();
			else
				_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		App.getDownloadManager().removeListener(_downloadListener);
	}

	/**
	 * Only successful downloads schedule a repaint; errors are ignored.
	 */
	protected DownloadManagerListener _downloadListener = new DownloadManagerListener() {
		@Override
		public void onDownload(String url, String localPath) {
			postInvalidation();
		}

		@Override
		public void onDownloadError(String url) {

		}
	};

	protected void onBlockDidCreate(View view, T item) {
		// override
	}

	protected void onBlockDidSelect(int listId, int position, T item) {
		// override
	}

	protected View getRootView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = getRootView(inflater, container, savedInstanceState);
		setupViews(rootView, inflater, container, savedInstanceState);
		onListCreate();
		return rootView;
	}

	public void onListCreate() {
		_isRendered = true;
		if (_listener != null)
			_listener.onLoad();
	}

	public void showPWL(boolean show) {
		if (_pwl != null)
			_pwl.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Posting runs the selection after the list handles pending layout, and the item count is read
	 * when the runnable runs.
	 */
	public void scrollListViewToBottom() {
		final ListView listView = getList();
		if (listView != null && _adapter != null)
			listView.post(new Runnable() {
				@Override
				public void run() {
					// Select the last row so it will scroll into view...
					listView.setSelection(_adapter.getCount() - 1);
				}
			});
	}

	/**
	 * An alpha change from 1 to 1 leaves the view unchanged for 500 ms. One instance is shared by
	 * all fragments of this class.
	 */
	private static final Animation dummyAnimation = new AlphaAnimation(1f, 1f);
	static {
		dummyAnimation.setDuration(500);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Only an exiting fragment nested in a parent fragment gets this animation, so it stays
		// drawn for 500 ms; every other transition uses the default.
		return !enter && getParentFragment() != null ? dummyAnimation : super
				.onCreateAnimation(transit, enter, nextAnim);
	}

	public int size() {
		return _adapter == null ? 0 : _adapter.getCount();
	}

	public boolean isRendered() {
		return _isRendered;
	}
}
