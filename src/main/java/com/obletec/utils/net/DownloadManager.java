/*
 * Downloads files by url into a set download directory and hands each result to listeners on the
 * main thread. download() first checks whether the file is already on disk; if not, it joins a
 * running download of the same url or starts a DownloadTask on a fixed pool of eight threads.
 * _downloads maps each url in progress to its waiting listeners. When a task finishes or fails,
 * the synchronized callbacks post one message per listener to the main-looper handler and then
 * drop the url. setDownloadDir must be called before download(); without it every download call
 * throws.
 */
package com.obletec.utils.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obletec.utils.io.ARIO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager implements DownloadTask.DownloadTaskListener {
    
    /**
     * Values for Message.what, telling the handler whether to call onDownload or onDownloadError.
     */
    public static final int DOWNLOADRES_COMPLETE  = 1;
    public static final int DOWNLOADRES_ERROR = 2;
    
    /**
     * Carries one listener's result from the synchronized callbacks to the handler; filePath stays
     * null for errors.
     */
    public class DownloadRes {
        public DownloadManagerListener listener;
        public String url;
        public String filePath;
    }
    
    private String _downloadDir;
    
    public String getDownloadDir() {
        return _downloadDir;
    }
    
    public void setDownloadDir(String dir) {
        _downloadDir = dir;
    }

    
    /**
     * A key here means that url is downloading; it is removed on completion, on error or when the
     * task fails to start. Lists may hold null, because download adds the listener as given.
     */
    private Map<String, List<DownloadManagerListener>> _downloads = new HashMap<String, List<DownloadManagerListener>>();
    
    /**
     * Runs on the main looper, so these callbacks reach listeners on the main thread; the null
     * checks skip the null entries kept in _downloads.
     */
    private Handler _mainLoopHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            DownloadRes res = (DownloadRes)inputMessage.obj;
            if (inputMessage.what == DownloadManager.DOWNLOADRES_COMPLETE) {
                if (res.listener != null) res.listener.onDownload(res.url, res.filePath);
            } else if (inputMessage.what == DownloadManager.DOWNLOADRES_ERROR) {
                if (res.listener != null) res.listener.onDownloadError(res.url);
            }
        }
    };

    /**
     * Core and maximum are both eight over an unbounded queue, so at most eight downloads run at
     * once and the rest wait in the queue.
     */
    private static final int CORE_POOL_SIZE = 8;
    private static final int MAXIMUM_POOL_SIZE = 8;
    
    private BlockingQueue<Runnable> _downloadQueue;
    private ThreadPoolExecutor      _downloadThreadPool;
    
    public DownloadManager() {
        _downloadQueue = new LinkedBlockingQueue<Runnable>();
        _downloadThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, 
                MAXIMUM_POOL_SIZE, 1, TimeUnit.MINUTES, _downloadQueue);
    }
    
    
    /**
     * Synchronized with the task callbacks so a url cannot finish between the lookup and the
     * listener being added. A file already on disk is reported at once, on the caller's thread and
     * not through the handler.
     */
    public synchronized void download(String url, DownloadManagerListener listener) throws DownloadManagerException {
        
        if (url == null || url.length() == 0) throw new DownloadManagerException("Empty url.");
        if (_downloadDir == null || _downloadDir.length() == 0) throw new DownloadManagerException("Download dir not found.");
        
        if (isFileDownloaded(url)) {
            if (listener != null) listener.onDownload(url, getLocalFilePath(url));
            return;
        }
        
        List<DownloadManagerListener> listeners = _downloads.get(url);
        // This url is already downloading, even when its listeners were all removed: wait for
        // that task instead of starting a second one.
        if (listeners != null) {
            listeners.add(listener);
            return;
        }
        listeners = new ArrayList<DownloadManagerListener>();
        _downloads.put(url, listeners);
        
        listeners.add(listener);
        DownloadTask downloadTask = new DownloadTask(this);
        String localFilePath = getLocalFilePath(url);
        String localTempFilePath = localFilePath + "_temp";
        try {
            downloadTask.start(_downloadThreadPool, url, localFilePath, localTempFilePath);
        } catch (DownloadTask.DownloadTaskException e) {
            e.printStackTrace();
            // Removing the entry lets a later call for the same url start a new task instead of
            // waiting on one that never ran.
            _downloads.remove(url);
            throw new DownloadManagerException(e.getMessage());
        }
    }
    
    /**
     * Removes only the first match, from the first list that holds it; the url entry stays, so the
     * download goes on and the others still get the result.
     */
    public synchronized void removeListener(DownloadManagerListener listener) {
        for(List<DownloadManagerListener> listeners : _downloads.values()) {
            if (listeners.remove(listener)) break;
        }
    }

    /**
     * Returns false when no download dir is set, since no local path can be built.
     */
    public boolean isFileDownloaded(String url) {
        String localPath = getLocalFilePath(url);
        if (localPath == null) return false;       
        return ARIO.fileExists(localPath);
    }
    
    public String getLocalFileName(String url) {
        if (url == null) return null;
        String res = url.replaceAll("[:/\\{\\}\\[\\]\\,\\.\\(\\)\\&\\%\\&?\\\"\\*\\<\\>\\#]", "_");
        return res;
    }
    
    public String getLocalFilePath(String url) {
        String res = null;
        if (_downloadDir != null) {
            String fileName = getLocalFileName(url);
            if (fileName != null) {
                res = _downloadDir + "/" + fileName;
            }
        }
        return res;
    }
    
    /**
     * Gets the url back from the task and rebuilds the local path the same way download() built
     * it.
     */
    @Override
    public synchronized void onDownloadComplete(DownloadTask downloadTask) {
        
        String url = downloadTask.getUrl();
        String localPath = getLocalFilePath(url);
        
        List<DownloadManagerListener> listeners = _downloads.get(url);
        if (listeners != null && listeners.size() > 0) {
            for(DownloadManagerListener listener : listeners) {
                DownloadRes res = new DownloadRes();
                res.listener = listener;
                res.url = url;
                res.filePath = localPath;
                Message msg = _mainLoopHandler.obtainMessage(DOWNLOADRES_COMPLETE, res);
                msg.sendToTarget();
            }
        }
        
        // Dropping the url means a later download() of it finds the file through isFileDownloaded
        // instead of joining this list.
        _downloads.remove(url);
    }

    @Override
    public synchronized void onDownloadError(DownloadTask downloadTask) {
        
        String url = downloadTask.getUrl();
        
        List<DownloadManagerListener> listeners = _downloads.get(url);
        if (listeners != null && listeners.size() > 0) {
            for(DownloadManagerListener listener : listeners) {
                DownloadRes res = new DownloadRes();
                res.listener = listener;
                res.url = url;
                Message msg = _mainLoopHandler.obtainMessage(DOWNLOADRES_ERROR, res);
                msg.sendToTarget();
            }
        }
        
        // Dropping the url lets the next download() of it start a fresh attempt.
        _downloads.remove(url);
    }
}
