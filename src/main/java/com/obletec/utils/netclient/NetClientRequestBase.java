/*
 * Typed request whose JSON result is turned into a T by handleRequest and handed to a
 * NetClientRequestListener. notifySuccess runs handleRequest once per request, on an AsyncTask
 * thread by default or directly when _handleInBackground is false; either way the listener is
 * called on the main thread. checkError reads an "error" object into a code and a message for
 * subclasses to test with hasError and hasAuthError.
 */
package com.obletec.utils.netclient;

import android.os.AsyncTask;

import com.obletec.utils.JSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetClientRequestBase<T> extends NetClientRequest {

    public static final String TAG = "com.obletec.utils.netclient";

    protected boolean success;
    protected int _errCode;
    protected String _errMessage;

    public int getErrCode() {
        return _errCode;
    }

   public String getErrMessage() {
        return _errMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    NetClientRequestListener<T> _listener;
	public void setListener(NetClientRequestListener<T> listener) {
		_listener = listener;
	}
	public NetClientRequestListener<T> getListener() {
		return _listener;
	}

	public NetClientRequestBase() {
		_handleInBackground = true;
		_isNotified = false;
	}

	/**
	 * Subclasses override this; returning null gives the listener a null result.
	 */
	public T handleRequest(Object json) {
		return null;
	}

	protected JSONObject getJSONObjectResponse(Object json){
		return(json != null && json instanceof JSONObject) ? (JSONObject) json : null;
	}

    protected JSONArray getJSONArrayResponse(Object json){
        return(json != null && json instanceof JSONArray) ? (JSONArray) json : null;
    }

    /**
     * Example: {"error":{"id":3,"desc":["Bad","token"]}} sets code 3 and message "Bad token " with
     * its trailing space. An empty desc array gives the fixed no-error text for code 0 or a text
     * with the code otherwise; a desc that is not an array is read as a string with the same
     * defaults.
     */
    protected void checkError(Object json) {
        if (json != null && json instanceof JSONObject) {
            JSONObject error = JSON.parseJSONObject((JSONObject) json, "error", null);
            if (error != null) {
                _errCode = JSON.parseInt(error, "id", 0);
                JSONArray descs = JSON.parseJSONArray(error, "desc");
                if (descs != null) {
                    String desc = "";
                    for(int i=0; i<descs.length(); i++) {
                        String descStr = JSON.parseString(descs, i, null);
                        if (descStr != null && descStr.length() > 0) {
                            desc += descStr + " ";
                        }
                    }
                    if (desc.length() <= 0) {
                        if (_errCode == 0) desc = "Ошибок нет";
                        else desc = "Произошла ошибка, код: " + _errCode;
                    }
                    _errMessage = desc;
                } else {
                    _errMessage = JSON.parseString(error, "desc", (_errCode == 0) ? "Ошибок нет" : "Произошла ошибка, код: " + _errCode);
                }
            }
        }
    }

    protected boolean hasError() {
        return _errCode != 0;
    }

    protected boolean hasAuthError() {
        return _errCode == 1;
    }

    @Override
    public void notifySuccess(Object json) {
		// Later successes are ignored, so a request is delivered once even when both a result and
		// cached data arrive.
		if (_isNotified) return;
		_isNotified = true;
		if (_handleInBackground) {
			handleRequestInBackground(json);
		} else {
			NetClientRequestListener<T> listener = getListener();
			if (listener != null) listener.onSuccess(this, handleRequest(json));
		}
	}

	@Override
	public void notifyError() {
		NetClientRequestListener<T> listener = getListener();
		if (listener != null) listener.onError(this);
	}

    public void handleRequestInBackground(Object json) {
        NotifySuccessTask task = new NotifySuccessTask();
        task.execute(json);
    }

    public class NotifySuccessTask extends AsyncTask<Object, Integer, T> {

        @Override
        protected T doInBackground(Object... data) {
            T res = null;
            try {
                // Any exception from handleRequest is dropped and the listener gets null.
                res = handleRequest(data[0]);
            } catch (Exception e) {
            }
            return res;
        }

        @Override
        protected void onPostExecute(T res) {
            super.onPostExecute(res);
            NetClientRequestListener<T> listener = getListener();
            if (listener != null) listener.onSuccess(NetClientRequestBase.this, res);
        }

    }
}
