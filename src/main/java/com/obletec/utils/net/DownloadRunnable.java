/*
 * Each run performs one GET through the HttpClient factory, so the request uses its timeouts and
 * stored cookies. The url, local path and temp path must be set before the runnable is executed.
 * The thread running it is recorded, so cancel from another thread can interrupt it. Interruption
 * is polled before the request and between buffer writes, and any exception, interruption
 * included, ends in the same failure path.
 */
package com.obletec.utils.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads one url with an HTTP GET into the temp path, then renames it to the local path, so a
 * partial file never stands at the local path. Reports start, completion or failure to the
 * listener on the worker thread.
 */
public class DownloadRunnable implements Runnable {

    private String _url;
    private String _localPath;
    private String _tempPath;
    private DownloadRunnableListener _listener;
    /**
     * Guarded by this and set only while run executes, so a cancel before or after a run does
     * nothing.
     */
    private Thread _thread;

    public DownloadRunnable(DownloadRunnableListener listener) {
        _listener = listener;
    }

    public void setUrl(String url) {
        _url = url;
    }

    public void setLocalPath(String localPath) {
        _localPath = localPath;
    }

    public void setTempPath(String tempPath) {
        _tempPath = tempPath;
    }

    /**
     * Interrupts the download while it runs; the temp file is then deleted and failure reported.
     */
    public void cancel() {
        synchronized (this) {
            if (_thread != null) _thread.interrupt();
        }
    }

    private void setThread(Thread thread) {
        synchronized (this) {
            _thread = thread;
        }
    }

    public void run() {
        // Recorded first so that a cancel arriving during the request can find the thread.
        setThread(Thread.currentThread());
        boolean success = false;
        InputStream in = null;
        OutputStream out = null;
        File temp = new File(_tempPath);
        try {
            // Catches an interrupt already pending on the thread before any network work starts.
            if (Thread.interrupted()) throw new InterruptedException();
            if (_listener != null) _listener.onDownloadStart();

            DefaultHttpClient client = HttpClient.createHttpClient();
            HttpResponse response = client.execute(new HttpGet(_url));
            int status = response.getStatusLine().getStatusCode();
            // Any status outside 2xx, such as 404, fails the download rather than saving the error
            // response.
            if (status < 200 || status >= 300) throw new IOException("HTTP " + status + " for " + _url);

            // The result is not checked; if the directory is unusable, the error shows up when the
            // output stream opens.
            temp.getParentFile().mkdirs();
            in = response.getEntity().getContent();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked once per buffer, so a cancel stops the copy after at most one more 8 KB
                // read; a read that is blocked waits for data or for the socket timeout.
                if (Thread.interrupted()) throw new InterruptedException();
                out.write(buffer, 0, count);
            }
            // Closed before the rename so the file is complete when it moves, and nulled so the
            // finally does not close it again.
            out.close();
            out = null;

            File local = new File(_localPath);
            // Removes an older copy first, so the rename does not depend on whether the platform
            // overwrites an existing target.
            local.delete();
            if (!temp.renameTo(local)) throw new IOException("Cannot move " + _tempPath);
            success = true;
        } catch (Exception e) {
            // failure is reported below
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
            try {
                if (out != null) out.close();
            } catch (IOException e) {
            }
            // Cleared before the flag is reset, so a cancel arriving later finds no thread and
            // cannot interrupt work that comes after this download.
            setThread(null);
            // Drops any interrupt that arrived after the last check, so it does not carry over
            // into the next task run on this thread.
            Thread.interrupted();
        }

        // Listener calls happen after the finally, outside any lock, on the worker thread.
        if (success) {
            if (_listener != null) _listener.onDownloadComplete();
        } else {
            // On failure the partial temp file is removed, so a later attempt starts from nothing.
            temp.delete();
            if (_listener != null) _listener.onDownloadFail();
        }
    }

    /**
     * Per run, start is reported before the request unless an interrupt is already pending, and
     * then exactly one of complete or fail follows.
     */
    public interface DownloadRunnableListener {

        public void onDownloadStart();

        public void onDownloadComplete();

        public void onDownloadFail();
    }
}
