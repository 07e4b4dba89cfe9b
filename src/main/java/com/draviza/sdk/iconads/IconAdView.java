/*
 * Binds one ad campaign to an Android ImageView: show records the impression, wires clicks, sizes
 * the view, loads the image and starts a refresh timer. Timer ticks hop to the main thread, the
 * first immediate tick is skipped, and later ticks refresh only while the view is visible. A
 * refresh replaces the campaign with the repository's current one for the placement, reloads the
 * image and reports it as a refresh to the listener. destroy stops the timer, releases the
 * campaign and notifies the SDK once per attached view.
 */
package com.draviza.sdk.iconads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.draviza.sdk.SDK;
import com.draviza.sdk.CampaignRepository;
import com.draviza.sdk.SdkConfig;
import com.draviza.sdk.SdkSettings;
import com.draviza.sdk.ViewVisibility;
import com.draviza.sdk.cache.CampaignCache;
import com.draviza.sdk.logging.Logger;
import com.draviza.sdk.model.AdCampaign;
import com.draviza.sdk.model.BaseCampaign;
import com.draviza.sdk.model.Environment;
import com.draviza.sdk.videoads.RedirectUserListener;
import com.guardanis.imageloader.CAImageRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class IconAdView implements RedirectUserListener {
    private SDK sdk;
    private AdCampaign campaign;
    private String placementId;
    private CAIconSize iconSize;
    private CAIconAdListener listener;
    private Context context;
    private String imageKey;
    private ProgressBar progressBar;
    private boolean attached = false;
    /**
     * When true, even the first display is reported to the listener as a refresh.
     */
    private boolean isRefresh = false;
    private boolean redirected = false;
    private ImageView imageView;
    private Timer refreshTimer = null;
    private int refreshIntervalMs;
    /**
     * Set before each timer start to swallow the tick that fires with zero delay.
     */
    private boolean skipNextRefresh = true;
    private boolean impressionTracked = false;
    private boolean storeOpened = false;
    private boolean purchased = false;

    /**
     * Private, so outside code must supply a campaign, which pickImageKey needs.
     */
    private IconAdView() {
    }

    public IconAdView(BaseCampaign campaign, SDK sdk, String placementId, Context context, CAIconSize iconSize, CAIconAdListener listener, boolean isRefresh) {
        this.campaign = (AdCampaign) campaign;
        this.sdk = sdk;
        this.placementId = placementId;
        // Runs before the other fields are set; it needs only the campaign.
        pickImageKey();
        this.context = context;
        this.iconSize = iconSize;
        this.listener = listener;
        this.isRefresh = isRefresh;
    }


    private int dpToPx(Context c, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }

    /**
     * The first display is reported once; refresh calls are reported every time. The SDK hears of
     * the impression even when there is no listener.
     */
    private void notifyImpression(boolean isRefresh) {
        if (impressionTracked && !isRefresh) return;
        impressionTracked = true;
        sdk.onIconAdImpression(campaign, placementId);

        if (!isRefresh && !this.isRefresh) {
            if (listener == null) return;
            listener.didDisplayIconAd(placementId);
        } else {
            if (listener == null) return;
            listener.didRefreshIconAd(placementId);
        }

    }

    private void applyIconSize(ImageView imageView) {
        // A missing size is replaced, not rejected, so callers may skip it.
        if (this.iconSize == null) {
            Log.e("IconAdView", "IconSize not set forcefully setting default size : SMALLICON");
            this.iconSize = CAIconSize.SMALLICON;
        }
        int sizeDP = CAIconSize.getIconDimentions(this.iconSize);
        imageView.requestLayout();
        // Needs the view to already have layout params; a size of 50 dp on a 2.0-density screen
        // becomes 100 px here.
        imageView.getLayoutParams().height = dpToPx(imageView.getContext(), sizeDP);
        imageView.getLayoutParams().width = dpToPx(imageView.getContext(), sizeDP);
        imageView.invalidate();
    }

    private void pickImageKey() {
        HashMap<String, Object> imagesMap = campaign.getImagePathsMap();
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Object> entry : imagesMap.entrySet()) {
            // Keeps only the first non-null path, so keys holds at most one key and the index
            // below works out to 0.
            if (entry.getValue() == null) continue;
            keys.add(entry.getKey());
            break;
        }

        int index = (int) (Math.random() * keys.size() - 1.0);
        imageKey = keys.get(index);
    }

    @Override
    public void openedStore(boolean successfulPurchase) {
        if (campaign.isNonConsumable() && successfulPurchase) {
            this.purchased = true;
        }
        this.redirected = false;
        // Hides the spinner that handleClick shows while the redirect runs.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        storeOpened = true;
    }

    private void handleClick() {

        if (SdkConfig.environment == null || SdkConfig.environment != Environment.Production) {
            return;
        }
        // The SDK click is reported when not purchased and either the store was not opened yet or
        // the campaign is in-app.
        if (!storeOpened || campaign.isInApp())
            if (!this.purchased)
                sdk.onInterstitialAdClick(campaign, placementId);
        if (!this.purchased) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (!this.redirected) {
                this.redirected = true;
                sdk.reDirectUserToBrowser(campaign, this.placementId, null, false, this);
            }
            if (listener != null) listener.didClickIconAd(placementId);
        } else {
            Log.w("SDK_TAG", "campaign is of inApp and already purchased/expired unable reDirectUserToBrowser");
        }
    }

    /**
     * Any earlier timer is cancelled first so repeated show calls never leave two timers running.
     */
    private void startRefreshTimer() {
        cancelRefreshTimer();
        skipNextRefresh = true;
        try {
            // Interval comes from settings in seconds, so "60" gives 60000 ms; parse failures fall
            // back to 300000 ms (5 minutes).
            this.refreshIntervalMs = Integer.parseInt(SdkSettings.getInstance().getRefreshInterval()) * 1000;
        } catch (Exception e) {
            this.refreshIntervalMs = 1000 * 60 * 5;
        }


        this.refreshTimer = new Timer();
        this.refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                // The timer runs on its own thread, so the work is posted to the main looper
                // before touching the ImageView.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The first tick fires immediately and is skipped
                        if (skipNextRefresh) {
                            skipNextRefresh = false;
                        } else {
                            Log.d("IconAd", "Icon refresh timer reached");
                            if (ViewVisibility.isVisible(imageView)) {
                                refreshCampaign();
                            } else {
                                Log.e("IconAd", "Failed to refresh draviza icon ad because view is not visible");
                            }
                        }
                    }
                });
            }
        }, 0L, this.refreshIntervalMs);
    }


    /**
     * Returns false, keeping the current campaign and image, when no campaign exists for the
     * placement or its main image is not cached.
     */
    private boolean refreshCampaign() {
        Log.d("IconAd", "refreshIconCampaign");
        BaseCampaign campaign = CampaignRepository.getInstance().getCampaign(this.placementId);
        if (campaign == null) {
            Logger.getInstance().log("refreshIconCampaign", "Refresh  IconAd failed, CNF  " + placementId, Logger.LogLevel.DEBUG, Logger.LogCategory.ALL);
            CampaignRepository.getInstance().markFailed(this.placementId, -5);
            return false;
        } else {
            // Evict the previous campaign's cached resources
            BaseCampaign oldCampaign = CampaignRepository.getInstance().getPreviousCampaign(placementId);
            CampaignRepository.getInstance().saveCampaign(campaign, this.placementId, false);
            if (oldCampaign != null && oldCampaign != campaign) {
                CampaignCache.getInstance().evict(oldCampaign);
            }
            if (!campaign.isCampaignMainImageCached()) {
                Logger.getInstance().log("refreshIconCampaign", "In Refresh IconAd: campaign is not cached", Logger.LogLevel.DEBUG, Logger.LogCategory.ALL);
                CampaignCache.getInstance().evict(campaign);
                return false;
            }
            // The outgoing campaign is released before this.campaign is replaced.
            CampaignRepository.getInstance().releaseCampaign(this.campaign, placementId);
            CampaignRepository.getInstance().markImpression(campaign.getCampaignId(), this.placementId);

            this.campaign = (AdCampaign) campaign;
            this.pickImageKey();
            this.loadImage();
        }
        return true;
    }

    private void loadImage() {
        // Resetting storeOpened and purchased lets the new campaign's first click be reported and
        // redirected. redirected carries over.
        storeOpened = false;
        purchased = false;
        CAImageRequest.create(imageView)
                .setTargetUrl(imageKey)
                .execute();
        // Passing true reports didRefreshIconAd every time, bypassing the once-only display guard.
        notifyImpression(true);
    }

    /**
     * The campaign is released even if show never ran; the SDK close notice is sent only for an
     * attached view and only once.
     */
    public void destroy() {
        Log.d("IconAd", "destroy");
        cancelRefreshTimer();
        CampaignRepository.getInstance().releaseCampaign(this.campaign, placementId);
        if (!attached || sdk == null) return;
        sdk.onIconAdClosed(this.placementId, listener);
        attached = false;
    }

    public void show(ImageView imageView) {
        CampaignRepository.getInstance().markImpression(campaign.getCampaignId(), this.placementId);
        this.imageView = imageView;
        attached = true;
        notifyImpression(false);
        // Clears any previous handler so clicks go to this view's campaign only.
        imageView.setOnClickListener(null);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick();
            }
        });

        applyIconSize(imageView);
        CAImageRequest.create(imageView)
                .setTargetUrl(imageKey)
                .execute();

        // Started last, after the impression and image load for the current campaign.
        startRefreshTimer();
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    void cancelRefreshTimer() {
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
    }

    public SDK getSdk() {
        return sdk;
    }

    public Context getContext() {
        return context;
    }

    public CAIconSize getIconSize() {
        return iconSize;
    }

    public String getPlacementId() {
        return placementId;
    }

    public CAIconAdListener getListener() {
        return listener;
    }

}
