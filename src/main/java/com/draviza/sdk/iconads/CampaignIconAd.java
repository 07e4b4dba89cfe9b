/*
 * Shows a campaign as an icon ad through the inherited icon-ad base, serving the ad-choices badge
 * and the campaign image as byte arrays and reporting clicks, impressions and closes to the SDK
 * and to the inherited delegate. loadCampaign must run before the image or tracking methods, since
 * they read the campaign, placement and image key it sets. A first impression starts a main-thread
 * refresh chain that polls the repository every refresh interval until a campaign with a cached
 * main image is found or the ad is closed. getImageByteArrayForRefresh swaps in that campaign and
 * returns its image. Delegate callbacks run on new background threads.
 */
package com.draviza.sdk.iconads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draviza.consoliadsplugin.R;
import com.draviza.sdk.SDK;
import com.draviza.sdk.CampaignRepository;
import com.draviza.sdk.SdkConfig;
import com.draviza.sdk.SdkSettings;
import com.draviza.sdk.cache.CampaignCache;
import com.draviza.sdk.logging.Logger;
import com.draviza.sdk.model.AdCampaign;
import com.draviza.sdk.model.BaseCampaign;
import com.draviza.sdk.model.Environment;
import com.draviza.sdk.videoads.RedirectUserListener;
import com.guardanis.imageloader.CAImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CampaignIconAd extends CAUIconAd implements RedirectUserListener {
    /**
     * Delay between refresh attempts, in milliseconds, fixed in the constructor.
     */
    private int refreshIntervalMs;
    private SDK sdk;
    private AdCampaign campaign;
    private String placementId;
    /**
     * Reset to false by each loadCampaign, trackAdClose and openedStore call (redirected and
     * storeOpened respectively), so they describe the current campaign only.
     */
    private boolean storeOpened = false;
    private boolean purchased = false;
    private boolean redirected = false;
    private boolean closed = false;
    private boolean impressionTracked = false;
    private String imageKey = "";

    public CampaignIconAd(SDK sdk) {
        this.sdk = sdk;

        try {
            // The setting is read as whole seconds, so "30" gives 30000 ms; an unparsable or
            // missing value falls back to 5 minutes, 300000 ms.
            this.refreshIntervalMs = Integer.parseInt(SdkSettings.getInstance().getRefreshInterval()) * 1000;
        } catch (Exception e) {
            this.refreshIntervalMs = 1000 * 60 * 5;
        }
    }

    /**
     * Each call posts one delayed check on the main thread; the chain ends once the ad is closed
     * or a refresh succeeds, and otherwise re-posts itself.
     */
    private void scheduleRefresh() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (closed || tryRefreshCampaign()) return;
                else scheduleRefresh();
            }
        }, this.refreshIntervalMs);
    }

    /**
     * Clears the click state so the new campaign's first click is reported and redirected again;
     * impressionTracked is left unchanged.
     */
    public void loadCampaign(String placementId, BaseCampaign campaign) {
        storeOpened = false;
        purchased = false;
        redirected = false;
        this.placementId = placementId;
        this.campaign = (AdCampaign) campaign;

        HashMap<String, Object> imagesMap = this.campaign.getImagePathsMap();
        List<String> keys = new ArrayList<>();
        // Keeps only the first entry whose path is non-null, so keys holds at most one key.
        for (Map.Entry<String, Object> entry : imagesMap.entrySet()) {
            if (entry.getValue() == null) continue;
            keys.add(entry.getKey());
            break;
        }

        // With one key, Math.random() * 1 - 1.0 lies in [-1, 0) and the int cast truncates toward
        // zero, giving index 0.
        int index = (int) (Math.random() * keys.size() - 1.0);
        this.imageKey = keys.get(index);
    }

    @Override
    public byte[] getAdChoicesByteArray() {
        Context context = sdk.context;
        Drawable drawable;

        // The theme-aware getDrawable overload exists from API 21; older releases use the
        // deprecated single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = context.getResources().getDrawable(R.drawable.icon_ad_, context.getTheme());
        } else {
            drawable = context.getResources().getDrawable(R.drawable.icon_ad_);
        }

        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    @Override
    public byte[] getImageByteArray() {
        Context context = sdk.context;
        // The image loader's file cache maps the chosen image key to its downloaded file; the
        // bytes are read straight from disk.
        File file = CAImageLoader.getInstance(context).getFileCache().getFile(imageKey);
        return readFileBytes(file);
    }

    @Override
    public byte[] getImageByteArrayForRefresh() {
        Log.d("CAUIconAdBase", "getImageByteArrayForRefresh");
        byte[] imageBytes = new byte[0];
        BaseCampaign campaign = CampaignRepository.getInstance().getCampaign(placementId);
        if (campaign == null) {
            // On failure the empty array is returned and a new refresh attempt is scheduled below.
            Logger.getInstance().log("refreshIconCampaign", "Refresh  IconAd failed, CNF  " + placementId, Logger.LogLevel.DEBUG, Logger.LogCategory.ALL);
            CampaignRepository.getInstance().markFailed(placementId, -5);
        } else {
            // Evict the previous campaign's cached resources
            BaseCampaign oldCampaign = CampaignRepository.getInstance().getPreviousCampaign(placementId);
            CampaignRepository.getInstance().saveCampaign(campaign, placementId, false);
            if (oldCampaign != null && oldCampaign != campaign) {
                CampaignCache.getInstance().evict(oldCampaign);
            }
            // An uncached campaign is evicted, a retry is scheduled and an empty array is
            // returned, leaving the current campaign in place.
            if (!campaign.isCampaignMainImageCached()) {
                Logger.getInstance().log("refreshIconCampaign", "In Refresh IconAd: campaign is not cached", Logger.LogLevel.DEBUG, Logger.LogCategory.ALL);
                CampaignCache.getInstance().evict(campaign);
                scheduleRefresh();
                return imageBytes;
            }
            // The outgoing campaign is released before loadCampaign overwrites this.campaign; the
            // new one gets its impression recorded here rather than through trackImpression.
            CampaignRepository.getInstance().releaseCampaign(this.campaign, placementId);
            CampaignRepository.getInstance().markImpression(campaign.getCampaignId(), placementId);
            loadCampaign(placementId, campaign);
            return this.getImageByteArray();
        }
        scheduleRefresh();
        return imageBytes;
    }

    /**
     * Returns an empty array rather than null when the file is missing or reading fails.
     */
    private byte[] readFileBytes(File file) {
        FileInputStream fileInputStream;
        byte[] bytesArray = null;

        try {
            fileInputStream = new FileInputStream(file);
            int size = (int) file.length();
            bytesArray = new byte[size];

            fileInputStream.read(bytesArray, 0, size);
            fileInputStream.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bytesArray != null) return bytesArray;
        else return new byte[0];
    }

    @Override
    public void trackClick() {
        handleClick();
    }

    @Override
    public void openedStore(boolean successfulPurchase) {
        // Only a non-consumable campaign bought successfully blocks further clicks; in any case
        // the next click may redirect again.
        if (campaign.isNonConsumable() && successfulPurchase) {
            this.purchased = true;
        }
        this.redirected = false;
        storeOpened = true;
    }

    private void handleClick() {
        // Outside the production environment clicks are ignored completely.
        if (SdkConfig.environment == null || SdkConfig.environment != Environment.Production) {
            return;
        }
        // The SDK click is reported when the campaign is not yet purchased and either the store
        // has not been opened or the campaign is in-app.
        if (!storeOpened || campaign.isInApp())
            if (!this.purchased)
                sdk.onInterstitialAdClick(campaign, placementId);
        if (!this.purchased) {
            // The redirected flag prevents a second browser redirect while one is in progress;
            // openedStore clears it.
            if (!this.redirected) {
                this.redirected = true;
                sdk.reDirectUserToBrowser(campaign, this.placementId, null, false, this);
            }
            if (iconAdDelegate != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Re-checked on the worker thread because trackAdClose may null the
                        // delegate in the meantime.
                        if (iconAdDelegate != null) {
                            iconAdDelegate.iconAdClicked(placementId);
                        }
                    }
                }).start();
            }
        } else {
            Log.w("SDK_TAG", "campaign is of inApp and already purchased/expired unable reDirectUserToBrowser");
        }
    }

    @Override
    public void trackAdClose() {
        // Does nothing when no campaign is loaded or the ad was already closed.
        if (campaign == null) return;
        CampaignRepository.getInstance().releaseCampaign(this.campaign, placementId);
        this.purchased = false;
        this.storeOpened = false;
        this.impressionTracked = false;
        // Setting closed stops any refresh check already posted by scheduleRefresh.
        this.closed = true;
        sdk = null;
        campaign = null;
        if (iconAdDelegate != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (iconAdDelegate != null) {
                        iconAdDelegate.iconAdClosed(placementId);
                        // The delegate is dropped only after it has received the close callback.
                        iconAdDelegate = null;
                    }
                }
            }).start();
        }
    }

    @Override
    public void trackImpression() {
        // Only the first impression after loading or closing is reported and starts the refresh
        // chain.
        if (this.impressionTracked) return;
        this.impressionTracked = true;
        CampaignRepository.getInstance().markImpression(campaign.getCampaignId(), placementId);
        sdk.onIconAdImpression(campaign, placementId);
        scheduleRefresh();
        if (iconAdDelegate != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (iconAdDelegate != null) {
                        iconAdDelegate.iconAdShown(placementId);
                    }
                }
            }).start();
        }
    }

    @Override
    public void trackImpressionForRefresh() {
        // Unlike trackImpression this has no once-only guard and does not call markImpression,
        // which getImageByteArrayForRefresh has already done.
        sdk.onIconAdImpression(campaign, placementId);
        scheduleRefresh();
        if (iconAdDelegate != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (iconAdDelegate != null) {
                        iconAdDelegate.iconAdShown(placementId);
                    }
                }
            }).start();
        }
    }

    /**
     * Returns true only when the repository has a campaign whose main image is cached, which stops
     * the refresh chain and tells the delegate a refresh is ready; false keeps the chain polling.
     */
    private boolean tryRefreshCampaign() {
        Log.d("CAUIconAdBase", "canRefreshIconAd");
        BaseCampaign campaign = CampaignRepository.getInstance().getCampaign(placementId);
        if (campaign == null) {
            Logger.getInstance().log("refreshIconCampaign", "Refresh  IconAd failed, CNF  " + placementId, Logger.LogLevel.DEBUG, Logger.LogCategory.ALL);
            CampaignRepository.getInstance().markFailed(placementId, -5);
            return false;
        }
        if (!campaign.isCampaignMainImageCached()) {
            Logger.getInstance().log("refreshIconCampaign", "In Refresh IconAd: campaign is not cached", Logger.LogLevel.DEBUG, Logger.LogCategory.ALL);
            // Evict the previous campaign's cached resources
            BaseCampaign oldCampaign = CampaignRepository.getInstance().getPreviousCampaign(placementId);
            // The uncached campaign is still saved for the placement, any different previous
            // campaign is evicted, and then the new one is evicted too.
            CampaignRepository.getInstance().saveCampaign(campaign, placementId, false);
            if (oldCampaign != null && oldCampaign != campaign) {
                CampaignCache.getInstance().evict(oldCampaign);
            }
            CampaignCache.getInstance().evict(campaign);
            return false;
        } else {
            if (iconAdDelegate != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (iconAdDelegate != null) {
                            iconAdDelegate.iconAdRefreshEvent(placementId);
                        }
                    }
                }).start();
            }
            return true;
        }
    }
}
