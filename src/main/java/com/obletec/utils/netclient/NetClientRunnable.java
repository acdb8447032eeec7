/*
 * Runs one HTTP GET on the thread that calls run: the parameter map becomes a UTF-8 query string,
 * the body is read line by line into a string, and it is parsed into a JSON value when asked.
 * Start, completion and failure go to a listener, from the worker thread for run and from the
 * caller's thread for checkTimeout. The running thread is stored under the object's lock so cancel
 * and checkTimeout can interrupt it, and run checks the interrupt flag before the request and
 * between lines. Set url, params and needJson before the runnable is handed to an executor.
 */
package com.obletec.utils.netclient;

import com.obletec.utils.net.HttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONTokener;

public class NetClientRunnable implements Runnable
{
    /**
     * 1000 * 60 * 2 = 120000 ms, compared against millisecond differences in checkTimeout.
     */
    static final int TIMEOUT = 1000 * 60 * 2; // 2 minutes

    protected String _url = null;
    protected Map<String, String> _params = null;
    /**
     * Holds whatever JSONTokener.nextValue returned, such as a JSONObject or a JSONArray; stays
     * null when JSON was not requested or the body was empty.
     */
    protected Object _resJson = null;
    /**
     * Set by notifyStart; 0 means the request has not started, and checkTimeout skips it then.
     */
    protected long _startTime = 0;
    protected String _resString = null;
    protected boolean _needJson = false;
    protected APIRunnableListener _listener = null;
    /**
     * The worker thread while run is active and null otherwise; read and written only under the
     * lock on this object.
     */
    protected Thread _thread = null;


    public NetClientRunnable(APIRunnableListener listener)
    {
        _listener = listener;
    }


    public void cancel()
    {
        synchronized (this)
        {
            // Only the interrupt flag is set; run notices it at its next check, before the request
            // or between lines read.
            if (_thread != null && !_thread.isInterrupted())
            {
                _thread.interrupt();
            }
        }
    }


    protected void setThread(Thread thread)
    {
        synchronized (this)
        {
            _thread = thread;
        }
    }


    public void setListener(APIRunnableListener listener)
    {
        _listener = listener;
    }


    /**
     * sysTime must be on the System.currentTimeMillis scale. Example: start 1000, sysTime 121001
     * gives 120001 > 120000, so the worker is interrupted and the failure callback runs here, on
     * the caller's thread, while the lock is held.
     */
    public void checkTimeout(long sysTime)
    {
        synchronized (this)
        {
            if (_thread != null && !_thread.isInterrupted() && _startTime > 0
                    && sysTime - _startTime > TIMEOUT)
            {
                _thread.interrupt();

                notifyError();
            }
        }
    }


    public String getURL()
    {
        return _url;
    }


    public boolean getNeedJson()
    {
        return _needJson;
    }


    public String getResString()
    {
        return _resString;
    }


    public Object getResJSON()
    {
        return _resJson;
    }


    public void setUrl(String url)
    {
        _url = url;
    }


    public long getStartTime()
    {
        return _startTime;
    }


    /**
     * The entries are copied into this object's own map, so later changes to the caller's map are
     * not seen; null or empty input leaves an empty map.
     */
    public void setParams(Map<String, String> params)
    {
        if (_params != null)
        {
            _params.clear();
        }
        else
        {
            _params = new HashMap<String, String>();
        }

        if (params != null && params.size() > 0)
        {
            _params.putAll(params);
        }
    }


    public void setNeedJson(boolean needJson)
    {
        _needJson = needJson;
    }


    protected void notifyStart()
    {
        // The start time is recorded before the listener runs, so checkTimeout can measure from
        // this point.
        _startTime = System.currentTimeMillis();

        if (_listener != null)
        {
            _listener.onAPIRunnableStart();
        }
    }


    protected void notifyComplete()
    {
        if (_listener != null)
        {
            _listener.onAPIRunnableComplete();
        }
    }


    protected void notifyError()
    {
        if (_listener != null)
        {
            _listener.onAPIRunnableFail();
        }
    }


    /**
     * Pairs with a null or empty name or value are dropped, and the rest are form-encoded.
     * Example: {"q":"a b","x":""} gives "q=a+b". The order of pairs follows HashMap iteration.
     */
    protected String getParamsStr()
    {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        if (_params != null)
        {
            Map.Entry<String, String> pairs = null;
            Iterator<Map.Entry<String, String>> i = null;
            String paramName = null;
            String value = null;

            i = _params.entrySet().iterator();

            while (i.hasNext())
            {
                pairs = i.next();

                paramName = pairs.getKey();
                value = pairs.getValue();
                if (paramName != null && paramName.length() > 0 && value != null
                        && value.length() > 0)
                {
                    nameValuePairs.add(new BasicNameValuePair(paramName, value));
                }
            }
        }

        return URLEncodedUtils.format(nameValuePairs, "UTF-8");
    }


    protected String getParam(String name, String defaultValue)
    {
        String value = defaultValue;

        // A key that is present with a null value returns null, not the default.
        if (_params != null && _params.containsKey(name))
        {
            value = _params.get(name);
        }

        return value;
    }


    public void run()
    {
        // Stored first so that a cancel arriving during the request can reach this thread.
        setThread(Thread.currentThread());

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

        boolean success = false;
        InputStream inputStream = null;
        BufferedReader bufferReader = null;
        URI uri = null;
        HttpGet httpRequest = null;
        DefaultHttpClient httpClient = null;

        // Cleared so that a failed run never leaves the previous response visible.
        _resString = null;
        _resJson = null;

        try
        {
            // Thread.interrupted also clears the flag; a cancel that came before the request skips
            // notifyStart and ends in the failure path.
            if (Thread.interrupted())
            {
                throw new InterruptedException();
            }

            notifyStart();

            String params = getParamsStr();

            uri = new URI(_url + ((params != null && params.length() > 0) ? "?" + params : ""));
            httpRequest = new HttpGet(uri);
            httpClient = HttpClient.createHttpClient();

            HttpResponse response = httpClient.execute(httpRequest);
            HttpEntity httpEntity = response.getEntity();
            inputStream = httpEntity.getContent();
            bufferReader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuffer sb = new StringBuffer();
            String line = null;

            // readLine drops line terminators, so the lines are joined without newlines.
            while ((line = bufferReader.readLine()) != null)
            {
                if (Thread.interrupted())
                {
                    throw new InterruptedException();
                }

                sb.append(line);
            }

            _resString = sb.toString();

            // An empty body still counts as success, with _resJson left null.
            if (_needJson && _resString != null && _resString.length() > 0)
            {
                // Invalid JSON throws, so the run fails even though _resString already holds the
                // body.
                _resJson = new JSONTokener(_resString).nextValue();
            }

            // Set before notifyComplete, so an exception thrown by the listener there does not
            // also trigger a failure callback.
            success = true;

            notifyComplete();
        }
        catch (Exception e)
        {
            // failure is reported through notifyError() below
        }
        finally
        {
            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (IOException e)
            {
            }

            try
            {
                if (bufferReader != null)
                {
                    bufferReader.close();
                }
            }
            catch (IOException e)
            {
            }

            // Every path that did not reach success, including interruption and parse errors,
            // reports failure here.
            if (!success)
            {
                notifyError();
            }

            // Cleared so that a later cancel cannot interrupt a pool thread that is running
            // another job.
            setThread(null);
            // Clears any leftover interrupt flag so it is not carried into the next task run on
            // this pooled thread.
            Thread.interrupted();
        }
    }


    /**
     * Callbacks are made on the worker thread, except the failure raised from checkTimeout.
     */
    public interface APIRunnableListener
    {
        public void onAPIRunnableStart();


        public void onAPIRunnableComplete();


        public void onAPIRunnableFail();
    }
}
