package com.renneren.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Loads images from URLs into ImageViews.
 */
public class ImageViews {

    /**
     * onPreLoad gets the task that loads the image: the delegate runs it when ready (e.g. once the
     * view has faded out). onPostLoad follows on the main thread once the image is set (or, when it
     * could not be fetched, with the placeholder left in place).
     */
    public interface LoadingImageDelegate {
        void onPreLoad(ImageView imageView, Interfaces.TaskNoParamNoReturn task);

        void onPostLoad(ImageView imageView);
    }

    /**
     * Shows placeholderRes at once, then the image at url, downloaded off the main thread.
     */
    public static void loadDrawable(final ImageView imageView, final String url, int placeholderRes, final LoadingImageDelegate delegate) {
        imageView.setImageResource(placeholderRes);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        delegate.onPreLoad(imageView, new Interfaces.TaskNoParamNoReturn() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Drawable drawable = url != null ? Images.getDrawable(url) : null;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (drawable != null) {
                                    imageView.setImageDrawable(drawable);
                                }
                                delegate.onPostLoad(imageView);
                            }
                        });
                    }
                }).start();
            }
        });
    }
}
