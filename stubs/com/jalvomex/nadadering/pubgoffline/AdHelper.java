/*
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad, leaves the screens'
 * ad container empty and hidden, and lets the screens run.
 */
package com.jalvomex.nadadering.pubgoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
