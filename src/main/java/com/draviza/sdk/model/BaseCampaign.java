/*
 * Holds a campaign id and an insertion-ordered map from image URL to cached path. CampaignCache
 * fills the map's values in, and isCampaignMainImageCached reads the first value.
 */
package com.draviza.sdk.model;

import java.util.LinkedHashMap;

/**
 * A campaign as the repository hands it out. Its image map goes from each image URL to the cached
 * file's path, null until cached; the first URL is the main image.
 */
public class BaseCampaign {
    private final String campaignId;
    /**
     * Insertion order keeps the main image first; a URL given twice collapses into one entry.
     */
    private final LinkedHashMap<String, Object> imagePathsMap = new LinkedHashMap<>();

    public BaseCampaign(String campaignId, String... imageUrls) {
        this.campaignId = campaignId;
        for (String url : imageUrls) {
            // Null marks the image as not cached yet.
            imagePathsMap.put(url, null);
        }
    }

    public String getCampaignId() {
        return campaignId;
    }

    public LinkedHashMap<String, Object> getImagePathsMap() {
        return imagePathsMap;
    }

    public boolean isCampaignMainImageCached() {
        // With no URLs the result is false; with a null first value it is false even when later
        // images are cached.
        return !imagePathsMap.isEmpty() && imagePathsMap.values().iterator().next() != null;
    }
}
