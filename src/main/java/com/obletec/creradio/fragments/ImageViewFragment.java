/*
 * Shows one image fetched from _url through the shared download manager, with _pwl visible while
 * the download runs and a default drawable when it fails. setUrl starts loading at once, and
 * onCreateView calls loadUrl again once the views exist, so a URL set before the view is still
 * displayed. _downloadListener writes the result only into views that exist and is unregistered in
 * onDestroy. The image is decoded to fit _maxWidth by _maxHeight when both are positive, otherwise
 * at full size.
 */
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
     * Shared by every instance: an alpha animation from 1 to 1, which changes nothing on screen
     * but lasts 500 ms once the static block has run.
     */
    private static final Animation dummyAnimation = new AlphaAnimation(1.0F, 1.0F);

    public int getMaxWidth() {
        return _maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        _maxWidth = maxWidth;
    }

    public int getMaxHeight() {
        return _maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        _maxHeight = maxHeight;
    }

    public void setDefaultImageResId(int resId) {
        _defaultImageResId = resId;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        _scaleType = scaleType;

        if (_imageView != null && _scaleType != null) {
            _imageView.setScaleType(_scaleType);
        }

    }

    public void setUrl(String url) {
        _url = url;
        loadUrl();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int resId = Res.getLayoutId(getActivity(), "fragment_imageview");
        final View rootView = inflater.inflate(resId, container, false);

        if (rootView != null) {
            _pwl = rootView.findViewById(getResources().getIdentifier("imageview_pwl", "id", getActivity().getPackageName()));
            // The progress view stays visible only if a download started by setUrl is still
            // running.
            if (!_isDownloading) {
                _pwl.setVisibility(View.GONE);
            }

            _imageView = (ImageView) rootView.findViewById(getResources().getIdentifier("imageview", "id", getActivity().getPackageName()));
            // Applies a scale type set before the view existed; setScaleType skips null.
            setScaleType(_scaleType);
            loadUrl();
        }

        return rootView;
    }

    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener so that a download finishing later does not reach this
        // fragment.
        App.getDownloadManager().removeListener(_downloadListener);
    }

    public void setDefaultImage() {
        if (_pwl != null) {
            _pwl.setVisibility(View.GONE);
        }

        if (_imageView != null) {
            int resId;

            // A resource id of 0 means none was set, so the fallback drawable from resources is
            // used.
            if (_defaultImageResId != 0) {
                resId = _defaultImageResId;
            } else {
                resId = Res.getDrawableId(getActivity(), "imageview_default");
            }

            _imageView.setImageResource(resId);
        }

    }

    public void loadUrl() {
        // A null or empty URL starts nothing and leaves the current image.
        if (_url != null && _url.length() != 0) {
            try {
                if (_pwl != null) {
                    _pwl.setVisibility(View.VISIBLE);
                }

                _isDownloading = true;
                App.getDownloadManager().download(_url, _downloadListener);
            } catch (DownloadManagerException e) {
                // If the download cannot be started, the default image is shown at once.
                if (_pwl != null) {
                    _pwl.setVisibility(View.GONE);
                }

                _isDownloading = false;
                setDefaultImage();
            }

        }
    }

    private DownloadManagerListener _downloadListener = new DownloadManagerListener() {
        public void onDownload(String url, String filePath) {
            if (_pwl != null) {
                _pwl.setVisibility(View.GONE);
            }

            if (_imageView != null) {
                try {
                    // Scaled decoding is used only when both limits are set; a 0 in either one
                    // decodes at full size.
                    if (_maxWidth > 0 && _maxHeight > 0) {
                        Bitmap bitmap = ARIO.decodeFileBitmap(filePath, _maxWidth, _maxHeight);
                        _imageView.setImageBitmap(bitmap);
                    } else {
                        _imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
                    }
                } catch (Exception ignored) {
                    // Any decoding failure shows the default image instead.
                    setDefaultImage();
                }
            }

            _isDownloading = false;
        }

        public void onDownloadError(String url) {
            setDefaultImage();
            _isDownloading = false;
        }
    };

    static {
        dummyAnimation.setDuration(500);
    }

    public ImageViewFragment() {
    }

    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // When leaving inside a parent fragment, this fragment gets the do-nothing animation, so
        // it stays on screen unchanged for 500 ms instead of using the normal exit animation.
        return !enter && getParentFragment() != null ? dummyAnimation : super.onCreateAnimation(transit, enter, nextAnim);
    }
}
