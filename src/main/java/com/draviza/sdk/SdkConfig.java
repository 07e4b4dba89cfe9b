/*
 * Holds the run environment for the whole SDK; it is null until a host sets it.
 */
package com.draviza.sdk;

import com.draviza.sdk.model.Environment;

public class SdkConfig {
    public static Environment environment;
}
