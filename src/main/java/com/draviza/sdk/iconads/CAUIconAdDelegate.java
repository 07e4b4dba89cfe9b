/*
 * Every callback carries the placement id, and hosts that need a particular thread must hand the
 * work on; the example waits on a latch for iconAdRefreshEvent.
 */
package com.draviza.sdk.iconads;

/** What a game engine's host hears of its CAUIconAd; called on a background thread. */
public interface CAUIconAdDelegate {
    void iconAdShown(String placementId);

    void iconAdClicked(String placementId);

    void iconAdClosed(String placementId);

    void iconAdRefreshEvent(String placementId);
}
