package com.velmelor.eggyok;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Display settings shared by the screens.
 */
final class DisplayUtils {
    /** The boolean preference that turns adaptive columns on or off; on by default. */
    static final String PREF_ADAPTIVE_COLUMNS = "adaptive_columns";

    private DisplayUtils() {
    }

    static boolean useAdaptiveColumns(Context context) {
        // True also when the preference has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ADAPTIVE_COLUMNS, true);
    }

    /** The width, in pixels, that the requested columns share. */
    static int getReferenceWidth(Context context) {
        // Rounded to whole pixels, so it varies with screen density.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
