/*
 * Two run modes read from SdkConfig; the tests expect clicks to redirect only in Production.
 */
package com.draviza.sdk.model;

/** Where the SDK runs; clicks act only in Production. */
public enum Environment {
    Development,
    Production
}
