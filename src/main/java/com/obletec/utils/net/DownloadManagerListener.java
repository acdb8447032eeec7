/*
 * Callbacks reporting either the local file path a url was saved to, or a failure.
 */
package com.obletec.utils.net;

public interface DownloadManagerListener {

    public void onDownload(String url, String filePath);

    public void onDownloadError(String url);
}
