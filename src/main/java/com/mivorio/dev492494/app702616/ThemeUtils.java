package com.mivorio.dev492494.app702616;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app theme and from styles that a theme attribute points at.
 */
public class ThemeUtils {
    /** The style resource that a theme attribute refers to, or 0. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final resource. A return of 0
        // means the theme lacks the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A context themed with the given style. */
    public static Context getThemeStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The style's primary text colour. */
    public static int getStyleColor(Context styled) {
        // An unset primary colour reads as 0, which is fully transparent.
        return getStyleColorOrDefault(styled, android.R.attr.textColorPrimary, 0);
    }

    /** The style's secondary text colour, or the default when it sets none. */
    public static int getStyleColorOrDefault(Context styled, int defaultColor) {
        return getStyleColorOrDefault(styled, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getStyleColorOrDefault(Context styled, int attr, int defaultColor) {
        // The attribute is read from the context's theme, so a context from getThemeStyle yields
        // that style's value.
        TypedArray array = styled.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, defaultColor);
        } finally {
            // recycle() runs in finally, so the array is returned even if getColor throws.
            array.recycle();
        }
    }

    /** A colour attribute of the context's theme. */
    public static int getThemeColor(Context context, int attr) {
        return getStyleColorOrDefault(context, attr, 0);
    }
}
