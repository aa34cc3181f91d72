/*
 * Resolves a theme attribute to a style and reads that style's text colour. The translucent
 * control and indicator colours are derived from it by replacing the alpha byte.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours for the music controls, taken from the toolbar's theme so that they match it.
 */
public class ThemeUtils {

    /**
     * The style resource that the theme attribute points at, or 0 when the theme does not set it.
     */
    public static int getThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are resolved, so an attribute that points at another attribute still yields
        // the final style id.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /**
     * The text colour of the style (its textColorPrimary), white when the style sets none.
     */
    public static int getStyleTextColor(Context context, int styleRes) {
        TypedArray a = context.obtainStyledAttributes(styleRes, new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        // TypedArrays are pooled and must be recycled once they are read.
        a.recycle();
        return color;
    }

    /**
     * The colour of the active controls: the style's text colour, slightly translucent.
     */
    public static int getPrimaryColor(int styleColor) {
        // Keeps the RGB bits and sets alpha to 0xdf, so 0xff336699 becomes 0xdf336699.
        return (styleColor & 0x00ffffff) | 0xdf000000;
    }

    /**
     * The colour of the shuffle and repeat indicators while off: the style's text colour at half
     * strength, or the main colour when the style gives none.
     */
    public static int getIconColor(int styleColor, int mainColor) {
        // A style colour of 0 counts as none, so a fully transparent black input also falls back
        // to mainColor.
        if (styleColor == 0)
            return mainColor;
        // Keeps the same RGB with alpha 0x80, so 0xff336699 becomes 0x80336699.
        return (styleColor & 0x00ffffff) | 0x80000000;
    }

    /**
     * The colour that a colour attribute of the context's theme holds, 0 when it holds none.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
