package com.mivorio.dev842139.app1074636;

import android.content.Context;

/**
 * The app's name for share texts. The seed is the resource id of the name.
 */
final class AppNameHelper {

    private AppNameHelper() {
    }

    /**
     * The label's resource id, which is 0 when the label has no string resource.
     */
    static int generateSeed(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int seed) {
        // A seed of 0 or less names no resource, so the label is loaded through the package
        // manager.
        if (seed > 0) {
            return context.getString(seed);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
