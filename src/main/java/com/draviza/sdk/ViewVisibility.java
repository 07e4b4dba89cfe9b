/*
 * Decides whether a view is on screen; a null view counts as not visible.
 */
package com.draviza.sdk;

import android.view.View;

public class ViewVisibility {
    /** True when the view and all its parents are shown in an attached window. */
    public static boolean isVisible(View view) {
        return view != null && view.isShown();
    }
}
