/*
 * Loads an image from a url into an ImageView through a shared DownloadManager. start() detaches
 * any earlier request, then asks the manager for the file with one listener object kept for the
 * life of this instance. On success the local file is handed to a BitmapWorkerTask with the set
 * size; on failure, or when download() throws, the view may be cleared and hidden. An optional
 * ImageViewDownloaderListener hears about success or failure. The view is held weakly and every
 * step returns early once it is gone.
 */
package com.obletec.utils.net;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.obletec.utils.ui.BitmapWorkerTask;

import java.lang.ref.WeakReference;

public class ImageViewDownloader {
    
    private ImageViewDownloaderListener _listener;
    public void setListener(ImageViewDownloaderListener listener) {
        _listener = listener;
    }
    
    /**
     * Weak so a pending download does not keep the view alive; getImageView may return null.
     */
    private WeakReference<ImageView> _imageViewReference;
    private Context _context;
    /**
     * Passed to BitmapWorkerTask as is; setSize must come before the download ends to take effect.
     */
    private int _bitmapWidth;
    private int _bitmapHeight;
    private String _url;
    private boolean _hideIfEmpty;
    
    public void setSize(int w, int h) {
        _bitmapWidth = w;
        _bitmapHeight = h;
    }
    
    public void setHideIfEmpty(boolean hideIfEmpty) {
        _hideIfEmpty = hideIfEmpty;
    }
    public boolean getHideIfEmpty() {
        return _hideIfEmpty;
    }
    
    private DownloadManager _downloadManager;
    
    public ImageViewDownloader(DownloadManager downloadManager, Context context, ImageView imgv) {
        _imageViewReference = new WeakReference<ImageView>(imgv);
        _context = context;
        _downloadManager = downloadManager;
    }
    
    /**
     * Calling cancel first keeps a result for an earlier url from landing in the view after the
     * new one. When the file is already on disk, onDownload runs before download returns.
     */
    public void start(String url) {
        cancel();
        
        _url = url;
        try {
            _downloadManager.download(_url, _downloadListener);
        } catch (DownloadManagerException e) {
            // Thrown for an empty url, when the manager has no download dir, or when the download
            // cannot start.
            if (_hideIfEmpty) setEmpty();
            if (_listener != null) _listener.onImageViewDownloaderFail();
        }
    }
    
    public ImageView getImageView() {
        ImageView res = null;
        if (_imageViewReference != null) {
            res = _imageViewReference.get();
        }
        return res;
    }
    
    /**
     * The manager's download goes on; only this instance stops hearing about it.
     */
    public void cancel() {
        _downloadManager.removeListener(_downloadListener);
    }
    
    /**
     * One fixed instance, so cancel can find and remove exactly what start registered.
     */
    protected DownloadManagerListener _downloadListener = new DownloadManagerListener() {
        
        @Override
        public void onDownload(String url, String localPath) {
            setFile(localPath);
            if (_listener != null) _listener.onImageViewDownloaderSuccess();
        }

        @Override
        public void onDownloadError(String url) {
            if (_hideIfEmpty) setEmpty();
            if (_listener != null) _listener.onImageViewDownloaderFail();
        }
    };
    
    /**
     * Clears the image even when the view stays visible; it is hidden only with hideIfEmpty set.
     */
    private void setEmpty() {
        ImageView imgv = getImageView();
        if (imgv == null) return;
        imgv.setImageDrawable(null);
        if (_hideIfEmpty) imgv.setVisibility(View.GONE);
    }
    
    private void setFile(String localPath) {
        ImageView imgv = getImageView();
        if (imgv == null) return;
        BitmapWorkerTask task = new BitmapWorkerTask(imgv, _context);
        task.setSize(_bitmapWidth, _bitmapHeight);
        task.start(localPath);
    }
    
    public interface ImageViewDownloaderListener {
        
        public void onImageViewDownloaderSuccess();
        public void onImageViewDownloaderFail();
        
    }
    
}
