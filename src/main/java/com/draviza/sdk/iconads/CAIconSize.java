/*
 * Gives each icon size the side of its square in dp; the view scales this by screen density, so
 * MEDIUMICON at density 2 is 150 px.
 */
package com.draviza.sdk.iconads;

/** Icon ad sizes, each a square of so many dp. */
public enum CAIconSize {
    SMALLICON(50),
    MEDIUMICON(75),
    LARGEICON(100);

    private final int dp;

    CAIconSize(int dp) {
        this.dp = dp;
    }

    public static int getIconDimentions(CAIconSize iconSize) {
        return iconSize.dp;
    }
}
