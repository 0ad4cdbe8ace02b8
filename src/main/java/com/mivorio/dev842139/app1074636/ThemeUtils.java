package com.mivorio.dev842139.app1074636;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, or 0 when it is not set. */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // True follows references to the final value. The result is 0 when the attribute is not
        // found, and also when it resolves to a literal value rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context's theme with the given theme laid over it. */
    static Resources.Theme resolveTheme(Context context, int themeResId) {
        // A new theme is built, so the context's own theme is left as it was.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // With force set to true, the given theme's values win over ones the copied theme already
        // has.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour, which controls drawn on it use. */
    static int getControlColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or the primary colour when it has none. */
    static int getSecondaryControlColor(Resources.Theme theme, int primaryColor) {
        return getColor(theme, android.R.attr.textColorSecondary, primaryColor);
    }

    /**
     * The result is 0 when the theme does not set the attribute.
     */
    static int getAttributeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            // A colour state list gives its default colour; a missing attribute gives
            // defaultColor.
            return values.getColor(0, defaultColor);
        } finally {
            // The array is recycled on every path and must not be read afterwards.
            values.recycle();
        }
    }
}
