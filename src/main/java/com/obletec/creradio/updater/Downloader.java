/*
 * Fetches remote files into a per-tag subfolder of one download directory on a pool of eight
 * threads, and reports each result to a single listener. download() derives the local path from
 * the url, records the job in an in-progress map keyed by tag plus url, hands it to a DownloadTask
 * and takes the Wi-Fi lock. The task then calls back onDownloadComplete or onDownloadError; both
 * drop the entry, release the lock once the map is empty and forward to the listener. All map
 * changes happen inside methods synchronized on this object.
 */
package com.obletec.creradio.updater;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.obletec.utils.file.FileUtils;
import com.obletec.utils.io.ARIO;
import com.obletec.utils.net.DownloadTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Downloader implements  DownloadTask.DownloadTaskListener {
    /**
     * Core and maximum size are equal and the queue is unbounded, so at most eight downloads run
     * at once and any further ones wait in the queue.
     */
    private static final int CORE_POOL_SIZE = 8;
    private static final int MAXIMUM_POOL_SIZE = 8;

    public interface DownloaderListener {
        void onDownload(String tag, String url, String path);
        void onDownloadError(String tag, String url);
    }

    /**
     * Maps tag + url, joined with no separator, to the temp path of each download in progress; an
     * entry exists from download() until its task reports back.
     */
    private Map<String, String> _downloads;
    private BlockingQueue<Runnable> _downloadQueue;
    private ThreadPoolExecutor _downloadThreadPool;
    private Context _context;
    private String _downloadDir;
    private DownloaderListener _listener;

    public void setListener(DownloaderListener listener) {
        _listener = listener;
    }

    public Downloader(Context context, String downloadDir) {
        _context = context;
        _downloadDir = downloadDir;
        FileUtils.makeDir(_downloadDir);

        WifiManager wm = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
        _wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        // Acquired for each download and released once when none remains.
        _wifiLock.setReferenceCounted(false);

        _downloads = new HashMap<String, String>();
        _downloadQueue = new LinkedBlockingQueue<>();
        // With core size equal to maximum size, the one-minute keep-alive does not apply to these
        // threads by default.
        _downloadThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.MINUTES, _downloadQueue);
    }

    public boolean isFileDownloading(String tag, String url) {
        return tag != null && url != null && _downloads != null && _downloads.containsKey(tag + url);
    }

    public boolean isFileDownloaded(String tag, String url) {
        boolean result = false;
        if(tag != null && url != null) {
            String localPath = getLocalFilePath(tag, url);
            if (localPath != null)
                result = ARIO.fileExists(localPath);
        }
        return result;
    }

    public String getLocalFileName(String url) {
        if(url == null)
            return null;
        return url.replaceAll("[:/\\{\\}\\[\\]\\,\\.\\(\\)\\&\\%\\&?\\\"\\*\\<\\>\\#]", "_");
    }

    public String getLocalFilePath(String tag, String url) {
        String path = null;
        if(tag != null && url != null && _downloadDir != null) {
            String  filename = getLocalFileName(url);
            if(filename != null)
                path = _downloadDir + "/" + tag + "/" + filename;
        }
        return path;
    }

    public String getDownloadDir(String tag) {
        return _downloadDir + "/" + tag;
    }

    synchronized public boolean download(String tag, String url) {
        boolean result = false;
        // Empty arguments and jobs whose file already exists or is already in flight are rejected,
        // and false is returned.
        if (url != null && url.length() != 0 && tag != null && tag.length() != 0 &&
                _downloadDir != null && _downloadDir.length() != 0 &&
                !isFileDownloaded(tag, url) && !isFileDownloading(tag, url)) {
            String path = _downloadDir + "/" + tag;
            FileUtils.makeDir(path);

            DownloadTask downloadTask = new DownloadTask(this);
            downloadTask.setTag(tag);

            String localPath = getLocalFilePath(tag, url);
            String tempPath = localPath + "_temp";

            // Recorded before start so the job already counts as downloading, and removed again if
            // start throws.
            _downloads.put(tag+url, tempPath);
            try {
                downloadTask.start(_downloadThreadPool, url, localPath, tempPath);
                // Taken only after start succeeded, so a failed start leaves the lock untouched.
                _wifiLock.acquire();
                result = true;
            } catch (DownloadTask.DownloadTaskException e) {
                e.printStackTrace();
                _downloads.remove(tag + url);
            }
        }
        return result;
    }

    @Override
    synchronized public void onDownloadComplete(DownloadTask downloadTask) {
        String tag = downloadTask.getTag();
        String url = downloadTask.getUrl();
        // Rebuilt from the task's tag and url, giving the same localPath that download() passed to
        // the task.
        String localPath = getLocalFilePath(tag, url);
        _downloads.remove(tag+url);
        // With three downloads in flight, the lock stays held through the first two completions
        // and is released on the third.
        if(_downloads.size() == 0 && _wifiLock.isHeld())
            _wifiLock.release();
        // The listener runs while this object's monitor is held, so other download() calls and
        // callbacks wait until it returns.
        if (_listener != null)
            _listener.onDownload(tag, url, localPath);
    }

    @Override
    synchronized public void onDownloadError(DownloadTask downloadTask) {
        String url = downloadTask.getUrl();
        String tag = downloadTask.getTag();
        _downloads.remove(tag+url);
        if(_downloads.size() == 0 && _wifiLock.isHeld())
            _wifiLock.release();
        if (_listener != null)
            _listener.onDownloadError(tag, url);
    }

    protected WifiManager.WifiLock _wifiLock;
}
