/*
 * Puts campaign images into the image loader's file cache. cache copies each URL's content to the
 * file for that URL and writes the absolute path back as the map value. evict deletes those files
 * and sets the values back to null, so the campaign reads as uncached again.
 */
package com.draviza.sdk.cache;

import android.content.Context;
import android.util.Log;

import com.draviza.sdk.model.BaseCampaign;
import com.guardanis.imageloader.CAImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/** Campaign images in the image loader's file cache, their paths kept in each campaign's image map. */
public class CampaignCache {
    private static final CampaignCache instance = new CampaignCache();

    public static CampaignCache getInstance() {
        return instance;
    }

    /** Fetches each image URL into the file cache; an image that cannot be fetched stays uncached. */
    public void cache(BaseCampaign campaign, Context context) {
        for (Map.Entry<String, Object> entry : campaign.getImagePathsMap().entrySet()) {
            // The file is chosen by URL, so campaigns that share an image URL share one cached
            // file.
            File file = CAImageLoader.getInstance(context).getFileCache().getFile(entry.getKey());
            try (InputStream in = new URL(entry.getKey()).openStream()) {
                // REPLACE_EXISTING lets a second cache call overwrite the file instead of failing.
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // The path is stored only after the copy succeeds, so a failed image keeps its
                // earlier value, null for a new campaign.
                entry.setValue(file.getAbsolutePath());
            } catch (IOException e) {
                Log.w("CampaignCache", "cannot cache " + entry.getKey(), e);
            }
        }
    }

    public void evict(BaseCampaign campaign) {
        for (Map.Entry<String, Object> entry : campaign.getImagePathsMap().entrySet()) {
            // Uncached entries are skipped, so a second evict finds nothing to delete.
            if (entry.getValue() == null) continue;
            new File((String) entry.getValue()).delete();
            entry.setValue(null);
        }
    }
}
