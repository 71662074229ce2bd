/*
 * Reads colours and style resources from a context's theme and builds themed contexts.
 * getSecondaryColor takes a colour from the caller, often getPrimaryColor's result, and lowers its
 * alpha.
 */
package com.briritra.hazemsadeer;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
    /** The colour that the context's theme gives the attribute. */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Following references gives the final value; if the attribute is absent, value.data keeps
        // its initial 0, which is a transparent colour.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The theme (style) resource that the context's theme gives the attribute, or 0 if none. */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Not following references keeps the reference itself, so data is the resource id, not the
        // style's content.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
                ? value.data : 0;
    }

    /** The context with the theme resource laid over its own theme. */
    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of the context's theme. */
    public static int getPrimaryColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // Opaque white is used when the theme has no primary text colour.
        int color = a.getColor(0, 0xFFFFFFFF);
        a.recycle();
        return color;
    }

    /** The colour dimmed by the context's theme's disabled alpha, for controls that are off. */
    public static int getSecondaryColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // For 0xFF336699 and alpha 0.5: the top byte is 255, and 255 times 0.5 rounds to 128
        // (0x80), giving 0x80336699. The unsigned shift keeps the alpha byte from 0 to 255.
        return (Math.round((color >>> 24) * alpha) << 24) | (color & 0xFFFFFF);
    }
}
