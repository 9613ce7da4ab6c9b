package com.renneren.util.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * File helpers. They block: call them off the main thread.
 */
public class Files {

    /**
     * Downloads the image at imageUrl into the temporary files directory (one file per URL,
     * overwritten by a new download) and returns the file's path.
     */
    public static String getImageFilePath(String imageUrl) throws IOException {
        File file = new File(System.getProperty("java.io.tmpdir"), "image_" + Integer.toHexString(imageUrl.hashCode()));
        try (InputStream in = new URL(imageUrl).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file.getAbsolutePath();
    }
}
