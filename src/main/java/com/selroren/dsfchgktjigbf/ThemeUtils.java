package com.selroren.dsfchgktjigbf;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colors of the app's themes: the screens tint their player controls with the colors of
 * the toolbar theme (R.attr.toolbar_theme).
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource (a style, a color...) the theme attribute names, or 0 when the theme has none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final resource. 0 is never a valid
        // resource id, so it marks "none".
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The color of the theme attribute, or 0 when the theme has none. */
    public static int resolveColor(Context context, int attr) {
        // 0 is fully transparent black, so a missing color draws nothing.
        return color(context, attr, 0);
    }

    /** The context with the theme (a style resource) laid over the context's own. */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text color: the color of active controls. */
    public static int getTextColor(Context themedContext) {
        return color(themedContext, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The theme's secondary text color: the color of inactive controls. Without one, the active
     * color at half its opacity.
     */
    public static int getSecondaryColor(Context themedContext, int activeColor) {
        // Example: 0xFFFFFFFF has alpha 255, halved to 127, giving 0x7FFFFFFF. The halved alpha is
        // at most 127, so the shift never reaches the sign bit.
        int halfAlpha = (Color.alpha(activeColor) / 2) << 24;
        return color(themedContext, android.R.attr.textColorSecondary, (activeColor & 0x00FFFFFF) | halfAlpha);
    }

    private static int color(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, defaultColor);
        } finally {
            // Recycled in finally, so the array is returned even if getColor throws.
            values.recycle();
        }
    }
}
