package com.melvetia.lagu_rohani_terbaru;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Orientation and size of the display.
 */
final class DisplayUtils {
    private DisplayUtils() {}

    static boolean isLandscape(Context context) {
        // Square or undefined orientation counts as not landscape.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The display's width in portrait: the shorter of its two sides, in pixels.
     */
    static int getPortraitWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The min gives the same width in either orientation: 1080×1920 and 1920×1080 both give
        // 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
