/*
 * Static lookups of styles and colors on a context's theme. getPrimaryColor falls back on
 * getAttrColor, so a style without colorPrimary takes the context theme's color. getTextColorFor
 * picks a readable text color for a background, and getSecondaryTextColor blends that text color
 * halfway into the background.
 */
package com.elroto.love.blackpink;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeHelper {
    private ThemeHelper() {
    }

    /**
     * The style resource that the theme attribute points at, or 0 when the theme has none.
     */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed and resourceId holds the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colorPrimary of the given theme style, or the context theme's own when the style has
     * none.
     */
    static int getPrimaryColor(Context context, int themeId) {
        TypedArray a = context.obtainStyledAttributes(themeId, new int[]{R.attr.colorPrimary});
        try {
            return a.getColor(0, getAttrColor(context, R.attr.colorPrimary));
        } finally {
            // TypedArrays are pooled and must be recycled once read; the finally block does this
            // after the return value has been computed.
            a.recycle();
        }
    }

    /**
     * Opaque white on a dark color, near-black on a light one.
     */
    static int getTextColorFor(int color) {
        // Brightness runs from 0 to 1. For example, pure red (255, 0, 0) gives 0.299, which is
        // below 0.5, so it gets white text.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? 0xFFFFFFFF : 0xDE000000;
    }

    /**
     * The text color dimmed towards the background color, for indicators that are off.
     */
    static int getSecondaryTextColor(int color, int textColor) {
        // Each channel is the integer mean of text and background; for example, white text (255)
        // over black (0) gives 127. The text's alpha is kept.
        return Color.argb(Color.alpha(textColor),
                (Color.red(textColor) + Color.red(color)) / 2,
                (Color.green(textColor) + Color.green(color)) / 2,
                (Color.blue(textColor) + Color.blue(color)) / 2);
    }

    /**
     * The color the context's theme gives the attribute, or 0 when it gives none.
     */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
