/*
 * Lists companies in a child CompanyListFragment and filters them by a search field. Companies are
 * fetched when the list fragment is created and when the page appears, at most once per five
 * minutes. Each success replaces the cached companies list, which every search uses as its source.
 * Typing in the field, clicking it or changing its focus restarts a 500 ms delay, after which the
 * current text is filtered on a background task and the result is pushed into the list. Selecting
 * a company pushes a CompanyPageFragment for it onto this page's stack.
 */
package com.obletec.creradio.pages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obletec.creradio.App;
import com.obletec.creradio.data.Company;
import com.obletec.creradio.fragments.CompanyListFragment;
import com.obletec.creradio.netclient.RequestCompanies;
import com.obletec.utils.Res;
import com.obletec.utils.netclient.NetClientRequestBase;
import com.obletec.utils.netclient.NetClientRequestException;
import com.obletec.utils.netclient.NetClientRequestListener;

import java.util.ArrayList;
import java.util.List;

public class CompaniesPageFragment extends PageFragment {

	private CompanyListFragment _companyListFragment;
	private long _lastTime;
	
	@Override
	protected View getRootView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(Res.getLayoutId(this.getActivity(), "fragment_pagecompanies"), container, false);
	}
	
	@Override
	protected void setupViews(View rootView, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.setupViews(rootView, inflater, container, savedInstanceState);

		_companyListFragment = new CompanyListFragment();
		_companyListFragment.setCompanyListFragmentListener(new CompanyListFragment.CompanyListFragmentListener() {
			
			@Override
			public void onFragmentCreate() {
				load();
			}
			
			@Override
			public void onCompanyDidSelect(Company item) {

				CompanyPageFragment page = new CompanyPageFragment();
				page.setCompany(item);
				getPageStack().pushPage(page, getStackId());
			}
		});

		FragmentManager fm = this.getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(Res.getId(this.getActivity(), "list"), _companyListFragment);
        ft.commit();
        
        _clearSearchBtn = rootView.findViewById(Res.getId(this.getActivity(), "clearsearch"));
        _clearSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelSearch();
			}
		});
        
        _searchEditText = (EditText)rootView.findViewById(Res.getId(this.getActivity(), "search"));
        _searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE && getSearchText().length() == 0) {
				}
				
				return handled;
			}
		});
        // Fires both when the field gains focus and when it loses it, each time restarting the
        // search delay.
        _searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				onSearch();
			}
		});
        _searchEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearch();
			}
		});
        _searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				onSearch();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
	}

	private View _clearSearchBtn;
	private EditText _searchEditText;
	/**
	 * Cache of the last successful fetch; while it is null, searches yield an empty list and a
	 * cancelled search passes null to refresh.
	 */
	private List<Company> companies;
	
	protected final Handler _handler = new Handler();
	
	/**
	 * Reads the text when it runs rather than when it is scheduled, so after a burst of keystrokes
	 * only the latest text is searched.
	 */
	protected Runnable _searchRunnable = new Runnable() {
        public void run() {
        	search(getSearchText());
        }
	};
	
	private void onCancelSearch() {
		// setText fires onTextChanged and schedules a search. With empty text search() shows the
		// full list, as the refresh below does.
		_searchEditText.setText("");
		hideSoftKeyboard();
		refresh(companies);
	}
	
	private void onSearch() {
		// Each call cancels the pending search and schedules a new one, so a search runs only 500
		// ms after the last event.
		_handler.removeCallbacks(_searchRunnable);
		_handler.postDelayed(_searchRunnable, 500);
	}
	
	private String getSearchText() {
		String text = "";
		Editable e = _searchEditText.getEditableText();
		if (e != null && e.toString() != null) {
			text = e.toString();
		}
		
		return text;
	}
	
	class SearchTask extends AsyncTask<String, Void, List<Company>>{

		private List<Company> sourceCompanies;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The copy is taken in onPreExecute before doInBackground runs, so the background
			// filter works on a snapshot rather than on the shared companies field.
			sourceCompanies = new ArrayList<Company>();
			if (companies != null) {
				sourceCompanies.addAll(companies);
			}
		}
		
		@Override
		protected List<Company> doInBackground(String... params) {

			List<Company> result = new ArrayList<Company>();
			if (params != null && params.length != 0) {
				String searchText = params[0];
				if (searchText != null && searchText.length() != 0) {
					// Matching is a case-insensitive substring test on the title using
					// App.getLocale(); e.g. "rad" matches a company titled "Radio Plus", and a
					// company with a null title never matches.
					searchText = searchText.toLowerCase(App.getLocale());

					if (sourceCompanies != null && sourceCompanies.size() > 0) {

						for (Company company : sourceCompanies) {
							if (company.getTitle() != null && company.getTitle().toLowerCase(App.getLocale()).contains(searchText)) {
								result.add(company);
							}
						}
					}
				} else {
					result.addAll(sourceCompanies);
				}
				
			} else {
				result.addAll(sourceCompanies);
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(List<Company> result) {
			super.onPostExecute(result);
			refresh(result);
		}
		
	}
	
	public void search(String text) {
		
		// Empty text starts no task and shows the full list.
		if (text != null && text.length() != 0) {
			SearchTask task = new SearchTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , text);
		} else {
			refresh(companies);
		}
	}
	
	public void refresh(List<Company> items) {
			// Depends on setupViews having created _companyListFragment; called before that, it
			// throws NullPointerException.
			_companyListFragment.refresh(items);
	}
	
	public void request() {
		RequestCompanies request = new RequestCompanies();
		request.setListener(_netClientListener);
		
		try {
			// A false return leads to the list fragment's progress indicator being shown, and the
			// listener hides it on success or error.
			boolean failed = App.getNetClient().request(request);
			if (!failed) {
				_companyListFragment.showPWL(true);
			}
		} catch (NetClientRequestException e) {
			// Handle request exception
			e.printStackTrace();
		}
	}
	
	protected NetClientRequestListener<List<Company>> _netClientListener = new NetClientRequestListener<List<Company>>() {

		@Override
		public void onSuccess(NetClientRequestBase<List<Company>> request, List<Company> items) {
			// The cache is built as a new list from items; null items leave an empty cache, while
			// refresh still receives null.
			companies = new ArrayList<Company>();
			
			if (items != null) {
				companies.addAll(items);
			}

			refresh(items);
			_companyListFragment.showPWL(false);
		}

		@Override
		public void onError(NetClientRequestBase<List<Company>> request) {
			_companyListFragment.showPWL(false);
		}
	};

	@Override
	public void pageDidAppear() {
		super.pageDidAppear();
		load();
		
		gaReport("Companies");
	}
	
	protected void load() {
		
		// Skips fetching until the list fragment exists and reports itself rendered.
		if (_companyListFragment != null && _companyListFragment.isRendered()) {
			long time = System.currentTimeMillis()/1000;
			// Time is in seconds, so 5*60 is 300 s. Because _lastTime starts at 0, the first call
			// fetches. It is set before the request, so a failed fetch is not retried for five
			// minutes.
			if (time - _lastTime > 5*60) {
				_lastTime = time;

				request();
			}
		}
	}
	
}
