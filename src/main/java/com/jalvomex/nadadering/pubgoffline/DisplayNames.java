package com.jalvomex.nadadering.pubgoffline;

import android.content.Context;

/**
 * The app's display name, the fallback of the share text.
 */
public final class DisplayNames {

    private DisplayNames() {
    }

    /** The string id of the app's label, or 0 when the label is not a resource. */
    public static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getDisplayName(Context context, int appId) {
        if (appId != 0) {
            return context.getString(appId);
        }
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
