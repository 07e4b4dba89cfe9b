/*
 * Holds the single settings instance the ad service fills in. The refresh interval stays null
 * until set, and every test sets it to "1".
 */
package com.draviza.sdk;

/** Settings that the ad service hands the SDK. */
public class SdkSettings {
    private static final SdkSettings instance = new SdkSettings();
    private String refreshInterval;

    public static SdkSettings getInstance() {
        return instance;
    }

    /** In seconds, as text. */
    public String getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(String refreshInterval) {
        this.refreshInterval = refreshInterval;
    }
}
