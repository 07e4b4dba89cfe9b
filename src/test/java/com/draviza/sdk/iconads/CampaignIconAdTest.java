/*
 * Tests CampaignIconAd through its delegate calls and the report lines it writes. The repository
 * and settings are process-wide singletons, so each test works under a fresh placement name.
 * Delegate calls arrive on background threads, so they go into a blocking queue, and expectHeard
 * waits on it. Polling only advances when a test moves the main looper's clock.
 */
package com.draviza.sdk.iconads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.draviza.sdk.CampaignRepository;
import com.draviza.sdk.SDK;
import com.draviza.sdk.SdkConfig;
import com.draviza.sdk.SdkSettings;
import com.draviza.sdk.model.AdCampaign;
import com.draviza.sdk.model.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CampaignIconAdTest {
    /**
     * A blocking queue, because delegate calls come from background threads; expectHeard polls it
     * with a timeout.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private Application application;
    private SDK sdk;
    private String placement;
    private CampaignIconAd ad;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        sdk = new SDK(application);
        // A new name per test keeps campaigns, rotation and last-shown ids from earlier tests out
        // of this one.
        placement = TestAds.newPlacement();
        SdkSettings.getInstance().setRefreshInterval("1");
        SdkConfig.environment = Environment.Production;
        ad = new CampaignIconAd(sdk);
        ad.setIconAdDelegate(new CAUIconAdDelegate() {
            public void iconAdShown(String placementId) { heard.add("shown"); }
            public void iconAdClicked(String placementId) { heard.add("clicked"); }
            public void iconAdClosed(String placementId) { heard.add("closed"); }
            public void iconAdRefreshEvent(String placementId) { heard.add("refreshEvent"); }
        });
    }

    /**
     * The campaign id is the placement plus the name, so report counts match only this test's
     * campaigns. The size sets the image's pixel width, and true marks the campaign
     * non-consumable.
     */
    private AdCampaign add(String name, int size) throws Exception {
        AdCampaign campaign = TestAds.campaign(application, placement + name, size, true);
        sdk.onCampaignsReceived(placement, campaign);
        return campaign;
    }

    /**
     * Takes the repository's next free campaign and loads it into the ad; the cast assumes one was
     * available.
     */
    private AdCampaign load() {
        AdCampaign campaign = (AdCampaign) CampaignRepository.getInstance().getCampaign(placement);
        ad.loadCampaign(placement, campaign);
        return campaign;
    }

    /**
     * Reads the file whose path caching stored as the main image, for an exact byte comparison.
     */
    private static byte[] cachedBytes(AdCampaign campaign) throws Exception {
        return Files.readAllBytes(new File((String) campaign.getImagePathsMap().values().iterator().next()).toPath());
    }

    private void expectHeard(String... events) throws InterruptedException {
        // Waits up to 5 s for each expected event in order; any mismatch in order or name fails
        // the test.
        for (String event : events) assertEquals(event, heard.poll(5, TimeUnit.SECONDS));
        // A further 200 ms with nothing queued proves that no extra delegate call arrived.
        assertNull(heard.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void givesTheCachedImageAndTheAdChoicesPng() throws Exception {
        AdCampaign campaign = add("a", 8);
        load();
        // The ad hands over the cached file's bytes unchanged, not a re-encoded image.
        assertArrayEquals(cachedBytes(campaign), ad.getImageByteArray());

        byte[] png = ad.getAdChoicesByteArray();
        Bitmap adChoices = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(24, adChoices.getWidth());
        assertEquals(0xff1e6edc, adChoices.getPixel(12, 12));
    }

    @Test
    public void impressionIsReportedOnceUntilCloseAndEveryRefresh() throws Exception {
        add("a", 8);
        load();
        ad.trackImpression();
        ad.trackImpression();
        ad.trackImpressionForRefresh();
        // The first trackImpression reports once and the second is ignored, while
        // trackImpressionForRefresh reports again: 1 + 1 = 2 iconAdShown lines.
        assertEquals(2, TestAds.reports("iconAdShown campaign=" + placement + "a"));
        // Only the first trackImpression marks the campaign in the repository.
        assertEquals(1, TestAds.reports("impression campaign=" + placement + "a"));
        expectHeard("shown", "shown");
    }

    @Test
    public void pollingAnnouncesAReadyCampaignThatTheRefreshSwapsIn() throws Exception {
        add("a", 8);
        AdCampaign next = add("b", 9);
        load();
        ad.trackImpression();
        expectHeard("shown");
        // With "a" showing, the poll after one second finds "b" free and announces it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        expectHeard("refreshEvent");

        // The refresh hands over "b"'s cached bytes and marks "b"'s impression in the repository.
        assertArrayEquals(cachedBytes(next), ad.getImageByteArrayForRefresh());
        assertEquals(1, TestAds.reports("impression campaign=" + placement + "b"));
    }

    @Test
    public void refreshWithoutACampaignGivesNothingAndPollsOn() throws Exception {
        add("a", 8);
        load();
        ad.trackImpression();
        // "a" is the placement's only campaign and is showing, so the repository gives null and
        // the refresh gives an empty array.
        assertEquals(0, ad.getImageByteArrayForRefresh().length);
        assertEquals(1, TestAds.reports("failed placement=" + placement + " code=-5"));
        // the impression's chain and the one that the failed refresh starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One failure from the refresh, plus one poll from each of the two chains, gives three.
        assertEquals(3, TestAds.reports("failed placement=" + placement + " code=-5"));
    }

    @Test
    public void clickRedirectsOnceUntilTheStoreOpensAndNotAfterAPurchase() throws Exception {
        AdCampaign campaign = add("a", 8);
        load();
        // The second click arrives before the posted store callback has run, so only one intent is
        // started.
        ad.trackClick();
        ad.trackClick();
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(campaign.getClickUrl(), intent.getDataString());
        assertNull(shadowOf(application).getNextStartedActivity());
        // Both clicks are reported and both reach the delegate, even though only the first
        // redirects.
        assertEquals(2, TestAds.reports("adClick campaign=" + campaign.getCampaignId()));
        expectHeard("clicked", "clicked");

        // Running the posted openedStore(false) lets the next click redirect again.
        shadowOf(Looper.getMainLooper()).idle();
        ad.trackClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(application).getNextStartedActivity().getAction());

        // Reports a purchase of this non-consumable campaign; after that, neither a click with no
        // environment nor one in Production starts an activity.
        ad.openedStore(true);
        SdkConfig.environment = null;
        ad.trackClick();
        SdkConfig.environment = Environment.Production;
        ad.trackClick();
        assertNull(shadowOf(application).getNextStartedActivity());
        assertEquals(2, TestAds.reports("adClick"));
    }

    @Test
    public void closeReleasesTheCampaignAndStopsPollingOnce() throws Exception {
        AdCampaign campaign = add("a", 8);
        load();
        ad.trackImpression();
        expectHeard("shown");
        ad.trackAdClose();
        ad.trackAdClose();
        // The close releases the campaign, so the repository hands it out again.
        assertSame(campaign, CampaignRepository.getInstance().getCampaign(placement));
        // Three intervals of main looper time pass; only one closed event arrives and nothing
        // follows it, so polling has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        expectHeard("closed");
    }
}
