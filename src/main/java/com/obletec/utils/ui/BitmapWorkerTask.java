/*
 * Decodes a bitmap off the UI thread, from a drawable resource or a file path, and sets it on an
 * ImageView if that view still exists. When a size is set, ARIO decodes it scaled to that size.
 * The single Integer argument picks the source: non-zero is a resource id, and zero means the path
 * stored by start(String). setSize must be called before start to take effect.
 */
package com.obletec.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.obletec.utils.io.ARIO;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
	
    private final WeakReference<ImageView> imageViewReference;
    private Context _context;
    private int _bitmapWidth;
    private int _bitmapHeight;
    private String _filePath;
    
    public void setSize(int width, int height) { _bitmapWidth = width; _bitmapHeight = height; }
    
    public BitmapWorkerTask(ImageView imageView, Context context) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
        imageViewReference = new WeakReference<ImageView>(imageView);
        // The context is held strongly for the task's life; it is used for getResources.
        _context = context;
    }

    // Decode image in background.
    
    public void start(String filePath) {
    	_filePath = filePath;
    	// Passing 0 selects the file branch; the thread-pool executor lets file decodes run in
    	// parallel, unlike execute in start(int).
    	executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }
    
    public void start(int imageRes) {
    	// imageRes must be non-zero, since 0 selects the file branch.
    	execute(imageRes);
    }

	@Override
	protected Bitmap doInBackground(Integer... params) {
		Bitmap bitmap;
		// Both dimensions must be positive to decode scaled; otherwise the image is decoded at
		// full size.
		boolean sized = _bitmapWidth > 0 && _bitmapHeight > 0;
        int resId = params[0];

        if (resId != 0) {
	        if (sized) { 
	        	bitmap = ARIO.decodeResourceBitmap(_context.getResources(), resId, _bitmapWidth, _bitmapHeight);
	        } else {
	        	bitmap = BitmapFactory.decodeResource(_context.getResources(), resId);
	        }
        } else {
	        if (sized) { 
	        	bitmap = ARIO.decodeFileBitmap(_filePath, _bitmapWidth, _bitmapHeight);
	        } else { 
	        	bitmap = BitmapFactory.decodeFile(_filePath); 
	        }
        }
        return bitmap;
	}
    
    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
    	// A failed decode leaves the view's image unchanged; a view already collected is skipped.
    	if (imageViewReference != null && bitmap != null) {
    		final ImageView imageView = imageViewReference.get();
    		if (imageView != null) {
    			imageView.setImageBitmap(bitmap);
    		}
    	}
	}
}
