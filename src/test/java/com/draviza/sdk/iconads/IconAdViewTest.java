/*
 * Tests IconAdView inside a real activity layout made of an ImageView and a ProgressBar. Listener
 * events are recorded in order in a list, and report lines are counted per campaign. Each test
 * uses a fresh placement, because the repository is a process-wide singleton. tearDown destroys
 * the view so its real-time timer cannot tick into later tests.
 */
package com.draviza.sdk.iconads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.draviza.sdk.CampaignRepository;
import com.draviza.sdk.SDK;
import com.draviza.sdk.SdkConfig;
import com.draviza.sdk.SdkSettings;
import com.draviza.sdk.model.AdCampaign;
import com.draviza.sdk.model.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IconAdViewTest {
    /**
     * The listener's events in arrival order; the tests compare it right after idling the main
     * looper.
     */
    private final List<String> heard = new ArrayList<>();
    private final CAIconAdListener listener = new CAIconAdListener() {
        public void didDisplayIconAd(String placementId) { heard.add("display"); }
        public void didRefreshIconAd(String placementId) { heard.add("refresh"); }
        public void didClickIconAd(String placementId) { heard.add("click"); }
        public void didCloseIconAd(String placementId) { heard.add("close"); }
    };
    private Activity activity;
    private ImageView imageView;
    private ProgressBar progressBar;
    private SDK sdk;
    private String placement;
    private IconAdView view;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        LinearLayout layout = new LinearLayout(activity);
        imageView = new ImageView(activity);
        progressBar = new ProgressBar(activity);
        // Starts hidden, so the click test can see the bar shown by a click and hidden again by
        // the store callback.
        progressBar.setVisibility(View.GONE);
        // The 10 px size is only a start; show replaces it with the icon size scaled by density.
        layout.addView(imageView, new LinearLayout.LayoutParams(10, 10));
        layout.addView(progressBar);
        activity.setContentView(layout);
        sdk = new SDK(activity);
        placement = TestAds.newPlacement();
        SdkSettings.getInstance().setRefreshInterval("1");
        SdkConfig.environment = Environment.Production;
    }

    @After
    public void tearDown() {
        // The view is null when a test fails before show, and destroy after an earlier destroy in
        // the test reports nothing more.
        if (view != null) view.destroy();
    }

    private AdCampaign add(String name, int size, boolean nonConsumable) throws Exception {
        // The size sets the image's pixel width, and 0 gives a campaign whose main image is never
        // cached.
        AdCampaign campaign = TestAds.campaign(activity, placement + name, size, nonConsumable);
        sdk.onCampaignsReceived(placement, campaign);
        return campaign;
    }

    private void show(boolean isRefresh, CAIconSize size) {
        // Takes the repository's next free campaign; a null size is allowed and gives the 50 dp
        // icon.
        view = new IconAdView(CampaignRepository.getInstance().getCampaign(placement), sdk, placement, activity, size, listener, isRefresh);
        view.setProgressBar(progressBar);
        view.show(imageView);
    }

    /**
     * The shown bitmap's width equals the size given to add, so 8 or 9 tells which campaign is on
     * screen.
     */
    private int shownWidth() {
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth();
    }

    /** Lets the timer's first (skipped) tick and the next one reach the main looper. */
    private void tick() throws InterruptedException {
        // With the interval at one second, 1.5 s covers the ticks at 0 s and 1 s; the idle then
        // runs what they posted.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showPutsTheCampaignImageInTheViewAndReportsIt() throws Exception {
        add("a", 8, false);
        show(false, null);
        assertEquals(8, shownWidth());
        float density = activity.getResources().getDisplayMetrics().density;
        // A null size gives 50 dp, so at density 1.5 the view is 75 px wide.
        assertEquals((int) (50 * density), imageView.getLayoutParams().width);
        assertEquals(1, TestAds.reports("impression campaign=" + placement + "a"));
        assertEquals(1, TestAds.reports("iconAdShown campaign=" + placement + "a"));
        assertEquals(List.of("display"), heard);

        // Destroying first releases "a"; otherwise it would still be showing and the next show
        // would get null from the repository.
        view.destroy();
        heard.clear();
        // The refresh flag makes the listener hear refresh instead of display, and LARGEICON makes
        // the view 100 dp tall.
        show(true, CAIconSize.LARGEICON);
        assertEquals((int) (100 * density), imageView.getLayoutParams().height);
        assertEquals(List.of("refresh"), heard);
    }

    @Test
    public void clickInProductionReportsAndRedirectsUntilANonConsumableIsPurchasedThenAgainForTheNextCampaign() throws Exception {
        AdCampaign campaign = add("a", 8, true);
        show(false, null);
        imageView.performClick();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(campaign.getClickUrl(), intent.getDataString());
        // The progress bar is visible until the posted store callback runs; after the idle it is
        // GONE again.
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(1, TestAds.reports("adClick campaign=" + campaign.getCampaignId()));
        assertEquals(List.of("display", "click"), heard);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progressBar.getVisibility());

        // Reports a purchase of the non-consumable "a", after which clicks on it neither redirect
        // nor report.
        view.openedStore(true);
        imageView.performClick();
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        assertEquals(1, TestAds.reports("adClick"));

        AdCampaign next = add("b", 9, false);
        // The tick swaps in "b", and clicks redirect again, now to "b"'s URL.
        tick();
        imageView.performClick();
        assertEquals(next.getClickUrl(), shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        assertEquals(1, TestAds.reports("adClick campaign=" + next.getCampaignId()));
    }

    @Test
    public void clickOutsideProductionDoesNothing() throws Exception {
        add("a", 8, false);
        show(false, null);
        // Both a null environment and Development must ignore the click: no intent, no report and
        // no click callback.
        for (Environment environment : new Environment[]{null, Environment.Development}) {
            SdkConfig.environment = environment;
            imageView.performClick();
        }
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        assertEquals(0, TestAds.reports("adClick"));
        assertEquals(List.of("display"), heard);
    }

    @Test
    public void refreshTickShowsTheNextCampaign() throws Exception {
        add("a", 8, false);
        add("b", 9, false);
        show(false, null);
        tick();
        // The tick moved to "b", so the view holds the 9 px image, "b"'s impression is marked and
        // the listener hears refresh.
        assertEquals(9, shownWidth());
        assertEquals(1, TestAds.reports("impression campaign=" + placement + "b"));
        assertEquals(List.of("display", "refresh"), heard);
    }

    @Test
    public void refreshKeepsTheShownAdWhenNoCachedCampaignIsLeft() throws Exception {
        add("a", 8, false);
        show(false, null);
        tick();
        // "a" is the only campaign and is still showing, so the tick finds nothing and reports one
        // failure.
        assertEquals(1, TestAds.reports("failed placement=" + placement + " code=-5"));

        // Size 0 leaves "b"'s main image uncached: the tick skips it, keeps the 8 px image, and
        // writes no report naming "b".
        AdCampaign uncached = add("b", 0, false);
        tick();
        assertNull(uncached.getImagePathsMap().values().iterator().next());
        assertEquals(8, shownWidth());
        assertEquals(0, TestAds.reports("campaign=" + placement + "b"));
        assertEquals(List.of("display"), heard);
    }

    @Test
    public void refreshSkipsAnInvisibleView() throws Exception {
        add("a", 8, false);
        add("b", 9, false);
        show(false, null);
        // An invisible view is not shown, so the tick changes nothing even though "b" is free.
        imageView.setVisibility(View.INVISIBLE);
        tick();
        assertEquals(8, shownWidth());
        assertEquals(List.of("display"), heard);
    }

    @Test
    public void destroyStopsTheTimerReleasesTheCampaignAndReportsTheCloseOnce() throws Exception {
        AdCampaign campaign = add("a", 8, false);
        show(false, null);
        // While "a" is showing, the repository has nothing to hand out.
        assertNull(CampaignRepository.getInstance().getCampaign(placement));
        view.destroy();
        // A second destroy releases nothing more and reports no second close.
        view.destroy();
        assertSame(campaign, CampaignRepository.getInstance().getCampaign(placement));
        assertEquals(1, TestAds.reports("iconAdClosed placement=" + placement));
        add("b", 9, false);
        // The timer is stopped, so adding "b" and ticking brings no refresh event.
        tick();
        assertEquals(List.of("display", "close"), heard);
    }
}
