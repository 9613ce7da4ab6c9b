package com.renneren.util;

import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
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
            // Decoded from the whole body read first: decoding straight from the connection's
            // stream gave a blank image (the right size, every pixel transparent)
            return Drawable.createFromStream(new ByteArrayInputStream(in.readAllBytes()), url);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
