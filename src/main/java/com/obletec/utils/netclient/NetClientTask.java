/*
 * Wraps a NetClientRunnable as a task that reports to its own listener, passing itself so that one
 * listener can tell tasks apart by tag or URL. The constructor makes the task the runnable's
 * listener, start fills in the request settings and queues the runnable on the given executor, and
 * the result getters, cancel and checkTimeout pass through to the runnable.
 */
package com.obletec.utils.netclient;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class NetClientTask implements NetClientRunnable.APIRunnableListener
{
    private String _tag = null;
    private NetClientRunnable _runnable = null;
    private APITaskListener _listener = null;


    public NetClientTask(APITaskListener listener, NetClientRunnable runnable)
    {
        _listener = listener;

        // With no runnable given, a plain one is made; a given runnable, such as a subclass, has
        // its listener replaced by this task.
        if (runnable == null)
        {
            _runnable = new NetClientRunnable(this);
        }
        else
        {
            _runnable = runnable;
            _runnable.setListener(this);
        }
    }


    public void start(ThreadPoolExecutor threadPoolExecutor, String tag, String url,
            Map<String, String> params, boolean needJson) throws APITaskException
    {
        // Tag and params may be null; setParams treats null params as an empty map.
        if (threadPoolExecutor == null || url == null || url.length() == 0)
        {
            throw new APITaskException("Wrong parameters");
        }

        _tag = tag;
        _runnable.setUrl(url);
        _runnable.setNeedJson(needJson);
        _runnable.setParams(params);

        // The request runs later on a pool thread, so results can be read only after a complete or
        // error callback.
        threadPoolExecutor.execute(_runnable);
    }


    public String getTag()
    {
        return _tag;
    }


    public void checkTimeout(long sysTime)
    {
        _runnable.checkTimeout(sysTime);
    }


    public String getUrl()
    {
        return _runnable.getURL();
    }


    public boolean getNeedJson()
    {
        return _runnable.getNeedJson();
    }


    public String getResString()
    {
        return _runnable.getResString();
    }


    public Object getResJSON()
    {
        return _runnable.getResJSON();
    }


    public void cancel()
    {
        _runnable.cancel();
    }


    /**
     * The start event is not forwarded to the task listener.
     */
    public void onAPIRunnableStart()
    {
    }


    public void onAPIRunnableComplete()
    {
        if (_listener != null)
        {
            _listener.onAPITaskComplete(this);
        }
    }


    public void onAPIRunnableFail()
    {
        if (_listener != null)
        {
            _listener.onAPITaskError(this);
        }
    }


    public interface APITaskListener
    {
        void onAPITaskComplete(NetClientTask task);


        void onAPITaskError(NetClientTask task);
    }


    public class APITaskException extends Exception
    {
        public APITaskException(String msg)
        {
            super(msg);
        }
    }
}
