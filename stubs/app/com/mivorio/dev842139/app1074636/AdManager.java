package com.mivorio.dev842139.app1074636;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this program: it shows no ad. The screens
 * keep their calls, and the ad area stays empty.
 */
final class AdManager {

    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    static void refresh() {
    }
}
