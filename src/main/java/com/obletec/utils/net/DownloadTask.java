/*
 * Runs one download on a given executor and reports its end to a DownloadTaskListener. start()
 * checks its arguments, keeps the url and both paths, copies them into the DownloadRunnable made
 * in the constructor and submits it. Completion and failure from the runnable are passed on with
 * this task, so the listener can read getUrl(); the start event is ignored. start must run before
 * the getters return anything but null.
 */
package com.obletec.utils.net;

import java.util.concurrent.ThreadPoolExecutor;

public class DownloadTask implements DownloadRunnable.DownloadRunnableListener {
    
    private DownloadTaskListener _listener;
    private DownloadRunnable _runnable;
    private String _url;
    private String _localPath;
    private String _tempPath;
    private String tag;

    public void setTag(String tag){
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public DownloadTask(DownloadTaskListener listener) {
        _listener = listener;
        _runnable = new DownloadRunnable(this);
    }
    
    /**
     * Every argument must be non-null and non-empty or nothing is submitted; DownloadManager turns
     * this exception into its own.
     */
    public void start(ThreadPoolExecutor threadPoolExecutor, String url, String localPath, String tempPath) throws DownloadTaskException {
        if (threadPoolExecutor == null
                || url == null || url.length() == 0
                || localPath == null || localPath.length() == 0
                || tempPath == null || tempPath.length() == 0) {
            throw new DownloadTaskException("Wrong parameters");
        }
        
        _url = url;
        _localPath = localPath;
        _tempPath = tempPath;
        
        _runnable.setUrl(_url);
        _runnable.setLocalPath(_localPath);
        _runnable.setTempPath(_tempPath);

        threadPoolExecutor.execute(_runnable);
    }
    
    public String getUrl() {
        return _url;
    }
    
    public String getLocalPath() {
        return _localPath;
    }
    
    public String getTempPath() {
        return _tempPath;
    }
    
    /**
     * Passes the cancel to the runnable; the listener is not called from here.
     */
    public void cancel() {
        _runnable.cancel();
    }

    public class DownloadTaskException extends Exception{

        public DownloadTaskException(String e){
            super(e);
        }
    }

    @Override
    public void onDownloadStart() {
    }

    @Override
    public void onDownloadComplete() {
        if (_listener != null) _listener.onDownloadComplete(this);
    }

    @Override
    public void onDownloadFail() {
        if (_listener != null) _listener.onDownloadError(this);

    }


    public interface DownloadTaskListener {
        
        public void onDownloadComplete(DownloadTask task);
        public void onDownloadError(DownloadTask task);
        
    }

}
