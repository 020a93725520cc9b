package com.miritix.bobmarley;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's loader (content ads, refresh, interstitials). There is no ad
 * network here, so it loads and shows nothing.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }

    static void showInterstitial() {
    }
}
