package com.renneren.util;

import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URL;

/**
 * Image downloads. They block: call them off the main thread.
 */
public class Images {

    /**
     * The image at url, or null when it cannot be fetched or read.
     */
    public static Drawable getDrawable(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return Drawable.createFromStream(in, url);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
