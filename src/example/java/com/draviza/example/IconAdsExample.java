/*
 * Runs the icon ad flow end to end under Robolectric. Campaigns come in through
 * SDK.onCampaignsReceived. An IconAdView then shows, clicks and refreshes them in a real activity
 * layout, and a CampaignIconAd hands the same placement's campaigns to a host as bytes. The class
 * itself is the view's listener and the ad's delegate, and each callback prints a line. Both
 * halves share the CampaignRepository, SdkSettings and SdkConfig singletons, so the view is
 * destroyed before the ad loads; that hands the campaign it showed back to the repository.
 */
package com.draviza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.draviza.sdk.CampaignRepository;
import com.draviza.sdk.SDK;
import com.draviza.sdk.SdkConfig;
import com.draviza.sdk.SdkSettings;
import com.draviza.sdk.iconads.CAIconAdListener;
import com.draviza.sdk.iconads.CAIconSize;
import com.draviza.sdk.iconads.CAUIconAdDelegate;
import com.draviza.sdk.iconads.CampaignIconAd;
import com.draviza.sdk.iconads.IconAdView;
import com.draviza.sdk.model.AdCampaign;
import com.draviza.sdk.model.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The hosts' part, run under Robolectric (the Android host here): the ad service hands in campaigns,
 * an app shows an IconAdView, and a game engine's host drives a CampaignIconAd. Prints what the library does.
 */
@RunWith(RobolectricTestRunner.class)
public class IconAdsExample implements CAIconAdListener, CAUIconAdDelegate {
    /**
     * The one key under which campaigns are stored and both ads look them up; the repository keeps
     * its rotation and its last-shown id per key.
     */
    private static final String PLACEMENT = "home_icon";
    /**
     * Counted down by iconAdRefreshEvent, which runs on a background thread, so run can wait for
     * the refresh before asking for the refresh image.
     */
    private final CountDownLatch refreshEvent = new CountDownLatch(1);

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, and so every report line the Logger writes, to standard
        // output next to the printed lines.
        ShadowLog.stream = System.out;
        // Robolectric creates the activity and moves it through its lifecycle to resumed, so views
        // set as its content are attached and counted as shown.
        Activity activity = Robolectric.setupActivity(Activity.class);
        SDK sdk = new SDK(activity);

        System.out.println("== the ad service (not rebuilt): settings and two campaigns with PNG images on this machine");
        // One second, as text; with this interval the 1.5 s sleep below spans a refresh tick, and
        // one second of main looper time is enough for the ad's polling.
        SdkSettings.getInstance().setRefreshInterval("1");
        // Clicks act only in Production; otherwise no activity is started and printStartedIntent
        // fails on the null intent it gets back.
        SdkConfig.environment = Environment.Production;
        // Two campaigns, so a refresh has a second one to swap in while the first is showing; each
        // PNG is copied into the image cache from its file: URI.
        sdk.onCampaignsReceived(PLACEMENT, campaign(activity, "red", 0xffd03030), campaign(activity, "green", 0xff30a040));

        System.out.println("== an app: an Activity with an ImageView and a ProgressBar");
        LinearLayout layout = new LinearLayout(activity);
        ImageView imageView = new ImageView(activity);
        ProgressBar progressBar = new ProgressBar(activity);
        // The 1 by 1 size is only a start: show resizes the view to the icon size, which is
        // printed below as the density-scaled MEDIUMICON side.
        layout.addView(imageView, new LinearLayout.LayoutParams(1, 1));
        layout.addView(progressBar);
        activity.setContentView(layout);
        // With nothing shown yet the repository starts at index 0 and hands out "red"; false marks
        // a first show, so the listener hears didDisplayIconAd rather than didRefreshIconAd.
        IconAdView view = new IconAdView(CampaignRepository.getInstance().getCampaign(PLACEMENT), sdk, PLACEMENT,
                activity, CAIconSize.MEDIUMICON, this, false);
        // Set before show: a click makes this bar visible, and it is hidden again when the
        // redirect's callback runs on the main looper.
        view.setProgressBar(progressBar);
        // Showing marks the impression, so "red" is withheld from getCampaign until it is
        // released.
        view.show(imageView);
        System.out.println("image view: " + imageView.getDrawable().getIntrinsicWidth() + " px image, "
                + imageView.getLayoutParams().width + " px wide");
        // In Production the click reports, tells the listener and starts an ACTION_VIEW intent for
        // the campaign's click URL.
        imageView.performClick();
        printStartedIntent(activity);
        // Runs the openedStore(false) callback that the redirect posted, which hides the progress
        // bar again.
        shadowOf(Looper.getMainLooper()).idle();
        // The timer runs on real time: 1.5 s covers its skipped first tick and the one at 1 s, and
        // the idle after it runs what they posted, swapping "green" in.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // Stops the timer, releases the shown campaign and reports the close, so the listener
        // hears didCloseIconAd.
        view.destroy();

        System.out.println("== a game engine's host");
        CampaignIconAd ad = new CampaignIconAd(sdk);
        ad.setIconAdDelegate(this);
        // The repository hands out the next campaign that no ad is showing, starting after the
        // last one shown.
        ad.loadCampaign(PLACEMENT, CampaignRepository.getInstance().getCampaign(PLACEMENT));
        // The image bytes are the cached file's bytes as they stand; AdChoices is a separate PNG
        // that the ad supplies itself.
        System.out.println("image: " + ad.getImageByteArray().length + " bytes, AdChoices: " + ad.getAdChoicesByteArray().length + " bytes");
        // Reports iconAdShown, marks the campaign as showing and starts polling for a campaign to
        // refresh to; a second call before the close is ignored.
        ad.trackImpression();
        // Redirects at most once until the posted store callback runs; the intent is read right
        // away.
        ad.trackClick();
        printStartedIntent(activity);
        // Advances the main looper by one interval so the poll runs, finds a free campaign and
        // sends iconAdRefreshEvent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits at most 5 s; if the event never comes, the refresh call below still runs and may
        // give an empty array.
        refreshEvent.await(5, TimeUnit.SECONDS);
        // Takes the next free campaign and marks its impression; the result has length 0 when
        // there is none.
        System.out.println("refreshed image: " + ad.getImageByteArrayForRefresh().length + " bytes");
        // Reports iconAdShown again for the swapped-in image; unlike trackImpression, it is not
        // limited to once.
        ad.trackImpressionForRefresh();
        Thread.sleep(300); // the delegate hears on its own threads; a close drops calls still to come
        ad.trackAdClose();
        // Gives the delegate's close callback time to print before the test returns.
        Thread.sleep(300);
    }

    /**
     * Writes a 32 by 32 PNG filled with one colour into the app's files directory, and builds a
     * campaign that is neither in-app nor non-consumable. The campaign's only image URL is the
     * file: URI, which URL.openStream can read when the campaign is cached.
     */
    private static AdCampaign campaign(Activity activity, String name, int color) throws Exception {
        File file = new File(activity.getFilesDir(), name + ".png");
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new AdCampaign(name, "https://store.example/" + name, false, false, file.toURI().toString());
    }

    private static void printStartedIntent(Activity activity) {
        // Both activity and application starts are recorded on the application's shadow; the
        // result is null when nothing was started, which would throw on getAction.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        System.out.println("started: " + intent.getAction() + " " + intent.getDataString());
    }

    public void didDisplayIconAd(String placementId) { System.out.println("listener: didDisplayIconAd " + placementId); }
    public void didRefreshIconAd(String placementId) { System.out.println("listener: didRefreshIconAd " + placementId); }
    public void didClickIconAd(String placementId) { System.out.println("listener: didClickIconAd " + placementId); }
    public void didCloseIconAd(String placementId) { System.out.println("listener: didCloseIconAd " + placementId); }
    public void iconAdShown(String placementId) { System.out.println("delegate: iconAdShown " + placementId); }
    public void iconAdClicked(String placementId) { System.out.println("delegate: iconAdClicked " + placementId); }
    public void iconAdClosed(String placementId) { System.out.println("delegate: iconAdClosed " + placementId); }
    /**
     * Unlike the others, this callback also releases run from its wait on the latch.
     */
    public void iconAdRefreshEvent(String placementId) {
        System.out.println("delegate: iconAdRefreshEvent " + placementId);
        refreshEvent.countDown();
    }
}
