package com.obletec.creradio.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.obletec.utils.App;
import com.obletec.utils.Res;
import com.obletec.utils.io.ARIO;
import com.obletec.utils.net.DownloadManagerException;
import com.obletec.utils.net.DownloadManagerListener;

/**
 * Shows an image downloaded from a URL, with a progress view while loading and a default drawable
 * if the download fails.
 */
public class ImageViewFragment extends Fragment {
    private int _maxWidth;
    private int _maxHeight;
    private int _defaultImageResId;
    private ImageView.ScaleType _scaleType;

    private String _url;
    private boolean _isDownloading;
    private View _pwl;
    private ImageView _imageView;
    /**
     * Keeps the view fully opaque for 500 ms. It is returned for exit transitions when this
     * fragment is nested in a parent fragment.
     */
    private static final Animation dummyAnimation = new AlphaAnimation(1.0F, 1.0F);

    public int getMaxWidth() {
        return this._maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this._maxWidth = maxWidth;
    }

    public int getMaxHeight() {
        return this._maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this._maxHeight = maxHeight;
    }

    public void setDefaultImageResId(int resId) {
        this._defaultImageResId = resId;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this._scaleType = scaleType;

        if (this._imageView != null && this._scaleType != null) {
            this._imageView.setScaleType(this._scaleType);
        }

    }

    /**
     * Starts the download at once. If the view does not exist yet, onCreateView calls loadUrl
     * again.
     */
    public void setUrl(String url) {
        this._url = url;
        this.loadUrl();
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        int resId = Res.getLayoutId(getActivity(), "fragment_imageview");
        final View rootView = inflater.inflate(resId, container, false);

        if (rootView != null) {
            this._pwl = rootView.findViewById(this.getResources().getIdentifier("imageview_pwl", "id", this.getActivity().getPackageName()));
            // If a download was started before the view existed, the progress view stays visible.
            if (!this._isDownloading) {
                this._pwl.setVisibility(View.GONE);
            }

            this._imageView = (ImageView) rootView.findViewById(this.getResources().getIdentifier("imageview", "id", this.getActivity().getPackageName()));
            // Applies a scale type that was set before the view existed.
            this.setScaleType(this._scaleType);
            this.loadUrl();
        }

        return rootView;
    }

    public void onDestroy() {
        super.onDestroy();
        // Unregisters the same listener instance that loadUrl passed to the download manager.
        App.getDownloadManager().removeListener(this._downloadListener);
    }

    public void setDefaultImage() {
        if (this._pwl != null) {
            this._pwl.setVisibility(View.GONE);
        }

        if (this._imageView != null) {
            int resId;

            // 0 means no default was set, so the drawable named "imageview_default" is used
            // instead.
            if (this._defaultImageResId != 0) {
                resId = this._defaultImageResId;
            } else {
                resId = Res.getDrawableId(this.getActivity(), "imageview_default");
            }

            this._imageView.setImageResource(resId);
        }

    }

    public void loadUrl() {
        // A null or empty URL does nothing; the progress view and image stay as they are.
        if (this._url != null && this._url.length() != 0) {
            try {
                if (this._pwl != null) {
                    this._pwl.setVisibility(View.VISIBLE);
                }

                this._isDownloading = true;
                App.getDownloadManager().download(this._url, this._downloadListener);
            } catch (DownloadManagerException e) {
                if (this._pwl != null) {
                    this._pwl.setVisibility(View.GONE);
                }

                this._isDownloading = false;
                setDefaultImage();
            }

        }
    }

    private DownloadManagerListener _downloadListener = new DownloadManagerListener() {
        public void onDownload(String url, String filePath) {
            if (ImageViewFragment.this._pwl != null) {
                ImageViewFragment.this._pwl.setVisibility(View.GONE);
            }

            if (ImageViewFragment.this._imageView != null) {
                try {
                    // Both bounds must be positive for a bounded decode. Otherwise the file is
                    // decoded at full size.
                    if (ImageViewFragment.this._maxWidth > 0 && ImageViewFragment.this._maxHeight > 0) {
                        Bitmap bitmap = ARIO.decodeFileBitmap(filePath, ImageViewFragment.this._maxWidth, ImageViewFragment.this._maxHeight);
                        ImageViewFragment.this._imageView.setImageBitmap(bitmap);
                    } else {
                        ImageViewFragment.this._imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
                    }
                } catch (Exception ignored) {
                    ImageViewFragment.this.setDefaultImage();
                }
            }

            ImageViewFragment.this._isDownloading = false;
        }

        public void onDownloadError(String url) {
            ImageViewFragment.this.setDefaultImage();
            ImageViewFragment.this._isDownloading = false;
        }
    };

    static {
        dummyAnimation.setDuration(500);
    }

    public ImageViewFragment() {
    }

    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only exits of a nested fragment get the hold animation. All other transitions use the
        // default.
        return !enter && this.getParentFragment() != null ? dummyAnimation : super.onCreateAnimation(transit, enter, nextAnim);
    }
}
