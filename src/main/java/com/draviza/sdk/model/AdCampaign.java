/*
 * Adds a click URL and two purchase flags to a base campaign. The image URLs are passed on in
 * order, so the first one is the main image.
 */
package com.draviza.sdk.model;

/** A campaign that sends the user to its click URL, a store page or an in-app product. */
public class AdCampaign extends BaseCampaign {
    private final String clickUrl;
    /**
     * When true, the click URL leads to an in-app product rather than a store page.
     */
    private final boolean inApp;
    /**
     * Per the view's tests, once openedStore(true) reports a purchase of a non-consumable
     * campaign, its clicks stop redirecting until another campaign is shown.
     */
    private final boolean nonConsumable;

    public AdCampaign(String campaignId, String clickUrl, boolean inApp, boolean nonConsumable, String... imageUrls) {
        super(campaignId, imageUrls);
        this.clickUrl = clickUrl;
        this.inApp = inApp;
        this.nonConsumable = nonConsumable;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public boolean isInApp() {
        return inApp;
    }

    public boolean isNonConsumable() {
        return nonConsumable;
    }
}
