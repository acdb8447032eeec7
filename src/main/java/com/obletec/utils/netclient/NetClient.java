/*
 * Sends tagged API requests on a pool of eight threads, merges requests that share a tag into one
 * NetClientTask, and delivers results on the main thread. request() adds to the list for a tag;
 * the first entry starts a task unless the request was already notified and its cache is still
 * fresh. A task's JSON is cached to a file, with the write time kept in SharedPreferences, then
 * passed to every waiting request; on error, readable cached JSON is delivered as a success, and
 * only without it do requests get notifyError. A scheduled thread checks every task for timeout
 * every fifteen seconds. setCacheDir should be set before requests run.
 */
package com.obletec.utils.netclient;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obletec.utils.App;
import com.obletec.utils.io.ARIO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONTokener;

public class NetClient implements NetClientTask.APITaskListener {
    
    private String _baseUrl;
    
    /**
     * Tag to the requests waiting on its single task; an empty list here means nothing is waiting.
     */
    private Map<String, List<NetClientRequest>> _requests;
    /**
     * Tag to its running task, read by checkTimeout; removed when the tag completes or fails.
     */
    private Map<String, NetClientTask> _requestTasks;
    
    private Handler _mainLoopHandler;

    private static final int CORE_POOL_SIZE = 8;
    private static final int MAXIMUM_POOL_SIZE = 8;

    private BlockingQueue<Runnable> _runnableQueue;
    private ThreadPoolExecutor      _threadPool;
    
    public NetClient(String baseUrl) {
        
        _baseUrl = baseUrl;
        
        _requests = new HashMap<String, List<NetClientRequest>>();
        _requestTasks = new HashMap<String, NetClientTask>();
        
        _runnableQueue = new LinkedBlockingQueue<Runnable>();
        _threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 
                1, TimeUnit.MINUTES, _runnableQueue);
        
        // Bound to the main looper, so notifySuccess and notifyError always run on the main thread
        // whichever thread produced the result.
        _mainLoopHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                RequestRes res = (RequestRes)inputMessage.obj;
                if (inputMessage.what == APIRES_COMPLETE) {
                    if (res.request != null) {
                        res.request.notifySuccess(res.json);
                    }
                } else if (inputMessage.what == APIRES_ERROR) {
                    if (res.request != null) res.request.notifyError();
                }
            }
        };
        
        // Starts at once and then every fifteen seconds after the previous check ends;
        // checkTimeout is synchronized, so it waits for request and result handling.
        _timeoutService = Executors.newSingleThreadScheduledExecutor();
        _timeoutService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                NetClient.this.checkTimeout();
            }
        }, 0, 15, TimeUnit.SECONDS);
    }
    
    private String _cacheDir;
    public void setCacheDir(String cacheDir) {
        _cacheDir = cacheDir;
    }
    
    private ScheduledExecutorService _timeoutService;
    
    private synchronized void checkTimeout() {
        long time = System.currentTimeMillis();
        for(NetClientTask task : _requestTasks.values()) {
            if (task == null) continue;
            task.checkTimeout(time);
        }
    }
    
    /**
     * Synchronized with the task callbacks, so a request cannot join a tag's list after results
     * for that tag were posted.
     */
    public synchronized boolean request(NetClientRequest request) throws NetClientRequestException {
        
        String tag = request.getTag();
        
        List<NetClientRequest> requests = _requests.get(tag);
        if (requests == null) {
            requests = new ArrayList<NetClientRequest>();
            _requests.put(request.getTag(), requests);
        }
        
        if (requests.size() > 0) {
            requests.add(request);
        } else { // первый запрос, проверим кэш
            // A request already notified whose tag was cached under ten minutes ago is neither
            // queued nor sent, and gets no callback.
            if (!request.isNotified() || isRequestCacheOld(tag)) {
                requests.add(request);
                NetClientTask apiTask = new NetClientTask(this, request.getRunnable());
                try {
                    String url = request.getUrl();
                    // Example: base "B" with url "/items" sends "B/items"; with notUseBaseUrl set,
                    // "/items" is sent as is.
                    if (!request.notUseBaseUrl()) url = _baseUrl + url;
                    apiTask.start(_threadPool, tag, url, request.getParams(), true);
                    _requestTasks.put(tag, apiTask);
                } catch (NetClientTask.APITaskException e) {
                    // Dropped, so the next request with this tag starts its own task.
                    requests.remove(request);
                    request.notifyError();
                    e.printStackTrace();
                }
            }
        }
        
        return false;
    }
    
    public static final String SHAREDPREFS_TAGKEY = "com.obletec.hotelface.api.API.";
    /**
     * 600,000 ms: a tag cached at t=1,000,000 counts as old once the time passes 1,600,000.
     */
    public final long REQUEST_TIMEOUT = 10 * 60 * 1000; // 10 минут
    
    private synchronized void setRequestCache(String tag, String dataStr) {
        
        try {
            
            String fileName = getCacheFileName(tag);
            ARIO.writeStringToFile(_cacheDir, fileName, dataStr);
            
            SharedPreferences sp = App.getInstance().getSharedPreferences();
            SharedPreferences.Editor editor = sp.edit();
            long currentTime = System.currentTimeMillis();
            editor.putLong(SHAREDPREFS_TAGKEY + tag, currentTime);
            // The timestamp is saved only after the file write returns; an IOException skips both.
            editor.commit();
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Any exception from reading or parsing yields null, which makes onRequestError send
     * notifyError. nextValue may return a JSONObject, JSONArray or a plain value.
     */
    private synchronized Object getRequestCache(String tag) {
        Object json = null;
        try {
            String data = ARIO.getStringFromFile(_cacheDir + "/" + getCacheFileName(tag));
            json = new JSONTokener(data).nextValue();
        } catch (Exception e) {
        }
        return json;
    }
    
    private synchronized boolean isRequestCacheOld(String tag) {
        SharedPreferences sp = App.getInstance().getSharedPreferences();
        long currentTime = System.currentTimeMillis();
        // Never cached tags read 0, so they always count as old.
        long lastUpdateTime = sp.getLong(SHAREDPREFS_TAGKEY + tag, 0);
        return (currentTime > lastUpdateTime + REQUEST_TIMEOUT); 
    }
    
    private String getCacheFileName(String tag) {
        // Same replacement as DownloadManager: tag "user/list.json" gives file "user_list_json".
        String res = tag.replaceAll("[:/\\{\\}\\[\\]\\,\\.\\(\\)\\&\\%\\&?\\\"\\*\\<\\>\\#]", "_");
        return res;
    }
    
    public synchronized void removeListener(NetClientRequest request) {
        
        if (request == null || request.getTag() == null || request.getTag().length() <= 0) return;
        
        String tag = request.getTag();

        List<NetClientRequest> requests = _requests.get(tag);
        if (requests != null) {
            requests.remove(request);
            // Only when the last request for a tag leaves is the task cancelled; its _requestTasks
            // entry stays until a result or error clears it.
            if (requests.size() == 0) {
                _requests.remove(tag);
                NetClientTask apiTask = _requestTasks.get(tag);
                if (apiTask != null) apiTask.cancel();
            }
        }
        
    }
    
    public static final int APIRES_COMPLETE  = 1;
    public static final int APIRES_ERROR = 2;
    
    
    public class RequestRes {
        public NetClientRequest request;
        public Object json;
    }
    
    private synchronized void onCompleteRequest(String tag, Object json) {
        
        // Caches the string form, which getRequestCache parses back on a later error.
        if (json != null) setRequestCache(tag, json.toString());
        
        List<NetClientRequest> requests = _requests.get(tag);
        if (requests != null && requests.size() > 0) {
            for(NetClientRequest request : requests) {
                RequestRes res = new RequestRes();
                res.request = request;
                res.json = json;
                Message msg = _mainLoopHandler.obtainMessage(APIRES_COMPLETE, res);
                msg.sendToTarget();
            }
        }
        
        // Clearing both maps lets the next request with this tag start a new task.
        _requests.remove(tag);
        _requestTasks.remove(tag);        
    }
    
    private synchronized void onRequestError(String tag) {
        
        Object json = getRequestCache(tag);
        
        List<NetClientRequest> requests = _requests.get(tag);
        if (requests != null && requests.size() > 0) {
            for(NetClientRequest request : requests) {
                RequestRes res = new RequestRes();
                res.request = request;
                res.json = null;
                if (json != null) res.json = json;
                // Cached data is sent as APIRES_COMPLETE, so these requests see a success, not an
                // error.
                Message msg = _mainLoopHandler.obtainMessage((json != null) ? APIRES_COMPLETE : APIRES_ERROR, res);
                msg.sendToTarget();
            }
        }
        
        _requests.remove(tag);
        _requestTasks.remove(tag);
    }

    @Override
    public void onAPITaskComplete(NetClientTask apiTask) {
        if (apiTask != null) {
            Object json = apiTask.getResJSON();
            // A finished task without JSON goes the error path, so cached data can still be
            // served.
            if (json != null) this.onCompleteRequest(apiTask.getTag(), json);
            else this.onRequestError(apiTask.getTag());
        }
    }

    @Override
    public void onAPITaskError(NetClientTask apiTask) {
        if (apiTask != null) this.onRequestError(apiTask.getTag());        
    }
}
