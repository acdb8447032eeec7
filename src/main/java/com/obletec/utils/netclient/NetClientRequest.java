/*
 * Holds what NetClient needs to send one request: tag, url, params, a runnable for the task, and
 * flags for caching, base url and notification. notifySuccess and notifyError do nothing here and
 * are meant to be overridden; NetClient calls them on the main thread. _isNotified lets NetClient
 * skip a resend when the tag's cache is fresh.
 */
package com.obletec.utils.netclient;

import java.util.Map;

public class NetClientRequest {
	
	/**
	 * Requests with equal tags share one task and one cache entry in NetClient.
	 */
	protected String _tag;
	protected String _url;
	protected NetClientRunnable _runnable;
	protected Map<String, String> _params;
	protected Exception _exception;
	protected boolean _cacheDisabled;
	protected boolean _isNotified;
	protected boolean _notUseBaseUrl;
	
	protected boolean _handleInBackground = true;

	public boolean notUseBaseUrl(){
		return _notUseBaseUrl;

	}

	public boolean isNotified() {
		return _isNotified;
	}

	public String getUrl() {
		return _url;
	}

	public void setUrl(String url) {
		this._url = url;
	}

	public Exception getException() {
		return _exception;
	}

	public void setException(Exception _exception) {
		this._exception = _exception;
	}

	public String getTag() {
		return _tag;
	}

	public void setTag(String _tag) {
		this._tag = _tag;
	}

	public Map<String, String> getParams() {
		return _params;
	}

	public void setParams(Map<String, String> params) {
		_params = params;
	}

	public void setCacheDisabled(boolean disabled) {
		_cacheDisabled = disabled;
	}
	public boolean getCacheDisabled() {
		return _cacheDisabled;
	}

	public void setRunnable(NetClientRunnable runnable) {
		_runnable = runnable;
	}

	public NetClientRunnable getRunnable() {
		return _runnable;
	}

	public void notifySuccess(Object json) {
	}

	public void notifyError() {

	}
}
