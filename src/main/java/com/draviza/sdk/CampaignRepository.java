/*
 * Keeps each placement's campaigns in arrival order and hands them out in rotation. getCampaign
 * starts just after the placement's last impression and skips every campaign id in the showing
 * set. markImpression adds an id to that set and records it as last shown; releaseCampaign takes
 * it out again. All of this runs on one synchronized singleton. Every event becomes an "AdStats"
 * debug log line, which the tests count.
 */
package com.draviza.sdk;

import com.draviza.sdk.logging.Logger;
import com.draviza.sdk.model.BaseCampaign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The campaigns of each placement. A campaign is showing from its impression until it is released,
 * and is not handed out meanwhile; the placement's campaigns are handed out in turn after the
 * last one shown.
 */
public class CampaignRepository {
    private static final CampaignRepository instance = new CampaignRepository();
    /**
     * Lists only ever grow, and a campaign added twice appears twice in its placement's rotation.
     */
    private final Map<String, List<BaseCampaign>> campaigns = new HashMap<>();
    /**
     * Only ever overwritten, never cleared, so a release does not reset where the rotation
     * resumes.
     */
    private final Map<String, String> lastShownIds = new HashMap<>();
    private final Map<String, BaseCampaign> savedCampaigns = new HashMap<>();
    /**
     * Campaign ids from all placements share this one set, so an id marked in one placement is
     * withheld from every placement until it is released.
     */
    private final Set<String> showingIds = new HashSet<>();

    public static CampaignRepository getInstance() {
        return instance;
    }

    public synchronized void addCampaign(String placementId, BaseCampaign campaign) {
        campaigns.computeIfAbsent(placementId, k -> new ArrayList<>()).add(campaign);
    }

    /** The placement's next campaign that no ad is showing, or null. */
    public synchronized BaseCampaign getCampaign(String placementId) {
        // An unknown placement gives an empty list, the loop never runs and the result is null.
        List<BaseCampaign> list = campaigns.getOrDefault(placementId, new ArrayList<>());
        // For [a, b, c] with b last shown, start is 2 and the order tried is c, a, b; with no last
        // shown id, indexOf gives -1 and start is 0.
        int start = indexOf(list, lastShownIds.get(placementId)) + 1;
        for (int i = 0; i < list.size(); i++) {
            // The modulo wraps the scan, so each campaign is tried exactly once; if all are
            // showing the result is null.
            BaseCampaign campaign = list.get((start + i) % list.size());
            if (!showingIds.contains(campaign.getCampaignId())) return campaign;
        }
        return null;
    }

    private int indexOf(List<BaseCampaign> list, String campaignId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCampaignId().equals(campaignId)) return i;
        }
        return -1;
    }

    public synchronized void releaseCampaign(BaseCampaign campaign, String placementId) {
        // Removing an id that was never marked does nothing; the last-shown id stays, so the
        // rotation still resumes after it.
        showingIds.remove(campaign.getCampaignId());
    }

    /** Keeps the placement's last saved campaign; the flag is the ad service's and unused here. */
    public synchronized void saveCampaign(BaseCampaign campaign, String placementId, boolean flag) {
        savedCampaigns.put(placementId, campaign);
    }

    public synchronized BaseCampaign getPreviousCampaign(String placementId) {
        return savedCampaigns.get(placementId);
    }

    public synchronized void markImpression(String campaignId, String placementId) {
        // The id is added even if the placement never received the campaign, and marking it again
        // leaves the set unchanged.
        showingIds.add(campaignId);
        lastShownIds.put(placementId, campaignId);
        report("impression campaign=" + campaignId + " placement=" + placementId);
    }

    public void markFailed(String placementId, int code) {
        report("failed placement=" + placementId + " code=" + code);
    }

    /**
     * Package-visible so SDK can report through it as well; each message starts with the event
     * name, followed by campaign= and placement= fields.
     */
    static void report(String event) {
        Logger.getInstance().log("AdStats", event, Logger.LogLevel.DEBUG, Logger.LogCategory.ALL);
    }
}
