/*
 * Writes square PNGs into the app's files directory, wraps their file URIs in AdCampaign objects,
 * hands out distinct placement names and counts AdStats log reports captured by Robolectric's
 * ShadowLog.
 */
package com.draviza.sdk.iconads;

import android.content.Context;
import android.graphics.Bitmap;

import com.draviza.sdk.model.AdCampaign;

import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Campaigns whose images are PNG files on this machine, each test with its own placement. */
class TestAds {
    /**
     * It is never reset, so names stay distinct across the whole run: placement1, placement2, and
     * so on.
     */
    private static int placements = 0;

    static String newPlacement() {
        return "placement" + (++placements);
    }

    /** A campaign whose main image is a square PNG of the given size; size 0 gives a missing file. */
    static AdCampaign campaign(Context context, String id, int size, boolean nonConsumable) throws IOException {
        File file = new File(context.getFilesDir(), id + ".png");
        if (size > 0) {
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // The colour depends on the size, e.g. size 4 gives 0xff000004, so images of different
            // sizes also differ in their pixels.
            bitmap.eraseColor(0xff000000 + size);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // With size 0 no file is written, yet the campaign still points at its URI.
        return new AdCampaign(id, "https://ads.example/" + id, false, nonConsumable, file.toURI().toString());
    }

    /** How many reports to the stats server (Logger lines) contain the text. */
    static long reports(String text) {
        return ShadowLog.getLogsForTag("AdStats").stream().filter(l -> l.msg.contains(text)).count();
    }
}
