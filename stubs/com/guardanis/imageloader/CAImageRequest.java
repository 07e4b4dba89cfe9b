// Stand-in for the guardanis image loader library, which no registry serves: an image request that
// loads the URL from the file cache, fetching it there when missing, and sets the bitmap.
package com.guardanis.imageloader;

import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

public class CAImageRequest {
    private final ImageView imageView;
    private String targetUrl;

    private CAImageRequest(ImageView imageView) {
        this.imageView = imageView;
    }

    public static CAImageRequest create(ImageView imageView) {
        return new CAImageRequest(imageView);
    }

    public CAImageRequest setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public void execute() {
        File file = CAImageLoader.getInstance(imageView.getContext()).getFileCache().getFile(targetUrl);
        if (!file.exists()) {
            try (InputStream in = new URL(targetUrl).openStream()) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                Log.w("CAImageRequest", "cannot load " + targetUrl, e);
                return;
            }
        }
        imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
    }
}
