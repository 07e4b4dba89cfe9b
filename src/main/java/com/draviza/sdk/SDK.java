/*
 * Holds the host's context. It moves received campaigns into the cache and the repository, turns
 * ad events into report lines, and sends users to click URLs. The redirect tells its listener only
 * after the main looper has run, so callers see openedStore after they return.
 */
package com.draviza.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.draviza.sdk.cache.CampaignCache;
import com.draviza.sdk.iconads.CAIconAdListener;
import com.draviza.sdk.model.AdCampaign;
import com.draviza.sdk.model.BaseCampaign;
import com.draviza.sdk.videoads.RedirectUserListener;

/**
 * The SDK's entry point for the ads. The ad network's stats server is not rebuilt: each event is
 * reported as a Logger line naming it, the campaign and the placement.
 */
public class SDK {
    /**
     * Used to fetch campaign images and to start the redirect when no activity is given.
     */
    public Context context;

    public SDK(Context context) {
        this.context = context;
    }

    /** Where the ad service's campaigns land: their images are cached and the placement gets them. */
    public void onCampaignsReceived(String placementId, BaseCampaign... campaigns) {
        // Each campaign is cached before it is added, so whatever hands it out later sees its
        // image path already set. A campaign whose image fails to cache is still added, with a
        // null path.
        for (BaseCampaign campaign : campaigns) {
            CampaignCache.getInstance().cache(campaign, context);
            CampaignRepository.getInstance().addCampaign(placementId, campaign);
        }
    }

    /**
     * Only reports; the repository's showing state is changed by markImpression, not here.
     */
    public void onIconAdImpression(BaseCampaign campaign, String placementId) {
        CampaignRepository.report("iconAdShown campaign=" + campaign.getCampaignId() + " placement=" + placementId);
    }

    public void onInterstitialAdClick(BaseCampaign campaign, String placementId) {
        CampaignRepository.report("adClick campaign=" + campaign.getCampaignId() + " placement=" + placementId);
    }

    /**
     * Opens the campaign's click URL from the activity, or from the SDK's context when there is none,
     * then tells the listener once the main looper has run. A redirect is no purchase: the host
     * reports one by calling openedStore(true) itself. There is no in-app browser here.
     */
    public void reDirectUserToBrowser(AdCampaign campaign, String placementId, Activity activity, boolean inAppBrowser, final RedirectUserListener listener) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(campaign.getClickUrl()));
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
        // activity.
        if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        (activity != null ? activity : context).startActivity(intent);
        // Posting rather than calling directly means the listener runs only when the main looper
        // is idled; the tests rely on this to see the progress bar still visible right after a
        // click.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.openedStore(false);
            }
        });
    }

    public void onIconAdClosed(String placementId, CAIconAdListener listener) {
        CampaignRepository.report("iconAdClosed placement=" + placementId);
        // A null listener is allowed; the report is written either way.
        if (listener != null) listener.didCloseIconAd(placementId);
    }
}
