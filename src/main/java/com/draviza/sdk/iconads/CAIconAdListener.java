/*
 * Callbacks an IconAdView sends its app, each with the placement id: display on a first show,
 * refresh on a swap, click, and close once on destroy.
 */
package com.draviza.sdk.iconads;

/** What an app hears of its IconAdView. */
public interface CAIconAdListener {
    void didDisplayIconAd(String placementId);

    void didRefreshIconAd(String placementId);

    void didClickIconAd(String placementId);

    void didCloseIconAd(String placementId);
}
