package com.jalvomex.nadadering.pubgoffline;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /** The resource id an attribute of the theme points at, or 0 if it is not set. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The primary text colour of a (themed) context. */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /** The active colour with the alpha of the theme's secondary text colour. */
    public static int getSecondaryTextColor(Context themed, int activeColor) {
        int alpha = 0x8A;
        TypedValue value = new TypedValue();
        if (themed.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            alpha = Color.alpha(getColor(themed, android.R.attr.textColorSecondary));
        }
        return (activeColor & 0x00FFFFFF) | (alpha << 24);
    }

    /** The colour of a theme attribute, a literal or a (state list) colour resource. */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }
}
