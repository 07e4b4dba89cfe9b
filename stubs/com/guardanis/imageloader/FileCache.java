// Stand-in for the guardanis image loader library, which no registry serves: its file cache.
package com.guardanis.imageloader;

import android.content.Context;

import java.io.File;

public class FileCache {
    private final File dir;

    FileCache(Context context) {
        dir = new File(context.getCacheDir(), "images");
    }

    /** The file that holds the URL's content; it may not exist yet. */
    public File getFile(String url) {
        dir.mkdirs();
        return new File(dir, Integer.toHexString(url.hashCode()));
    }
}
