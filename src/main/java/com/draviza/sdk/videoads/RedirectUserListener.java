/*
 * The SDK's own redirect always passes false, and hosts report a purchase by calling
 * openedStore(true).
 */
package com.draviza.sdk.videoads;

/** Told when the user, sent to a campaign's click URL, has reached the store. */
public interface RedirectUserListener {
    void openedStore(boolean successfulPurchase);
}
