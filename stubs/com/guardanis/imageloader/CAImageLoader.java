// Stand-in for the guardanis image loader library, which no registry serves: just what the SDK calls.
package com.guardanis.imageloader;

import android.content.Context;

public class CAImageLoader {
    private static CAImageLoader instance;
    private final FileCache fileCache;

    private CAImageLoader(Context context) {
        fileCache = new FileCache(context);
    }

    public static synchronized CAImageLoader getInstance(Context context) {
        if (instance == null) instance = new CAImageLoader(context.getApplicationContext());
        return instance;
    }

    public FileCache getFileCache() {
        return fileCache;
    }
}
