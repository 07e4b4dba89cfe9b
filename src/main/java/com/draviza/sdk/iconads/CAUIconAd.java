/*
 * Base for icon ads that a host draws itself. The host pulls the image bytes, reports what it
 * shows with the track methods, and hears back through the delegate. For a refresh, the host
 * fetches the refresh bytes first and then calls trackImpressionForRefresh.
 */
package com.draviza.sdk.iconads;

/** An icon ad for a game engine's host, which shows the image bytes itself and reports back. */
public abstract class CAUIconAd {
    /**
     * Null until setIconAdDelegate is called; the example and tests set it before loading a
     * campaign.
     */
    protected CAUIconAdDelegate iconAdDelegate;

    public void setIconAdDelegate(CAUIconAdDelegate iconAdDelegate) {
        this.iconAdDelegate = iconAdDelegate;
    }

    public abstract byte[] getAdChoicesByteArray();

    public abstract byte[] getImageByteArray();

    public abstract byte[] getImageByteArrayForRefresh();

    public abstract void trackClick();

    public abstract void trackAdClose();

    public abstract void trackImpression();

    public abstract void trackImpressionForRefresh();
}
