/*
 * Static helpers that read colours and resource ids from the theme or a style, then derive
 * contrasting and dimmed colours from plain ARGB values.
 */
package com.miritix.dipdoundoun;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme, and derives the control colours from them.
 */
public final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /** The colour a theme attribute gives (directly or through a colour resource); 0 if unset. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource a theme attribute names, or 0 if it names none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so an attribute pointing to a resource stays a reference and
        // value.data is that resource's id.
        if (!context.getTheme().resolveAttribute(attr, value, false) || value.type != TypedValue.TYPE_REFERENCE) {
            return 0;
        }
        return value.data;
    }

    /** The background colour a style sets; 0 (transparent) if it sets none. */
    public static int getStyleColor(Context context, int style) {
        // Reads the attribute from the given style itself, not from the current theme.
        TypedArray a = context.obtainStyledAttributes(style, new int[] {android.R.attr.background});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** Black on a light colour, white on a dark one. */
    public static int getContrastColor(int color) {
        // Weighted sum of the channels, divided by 1000; pure red gives 299 * 255 / 1000 = 76, so
        // white, while grey 128 gives 128, so black.
        int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return brightness > 127 ? Color.BLACK : Color.WHITE;
    }

    /** A dimmer foreground: halfway between the foreground and the background colour. */
    public static int getSecondaryColor(int background, int foreground) {
        // Alpha is dropped and the result is opaque; white with black gives (127, 127, 127)
        // because the integer division rounds down.
        return Color.rgb((Color.red(background) + Color.red(foreground)) / 2,
                (Color.green(background) + Color.green(foreground)) / 2,
                (Color.blue(background) + Color.blue(foreground)) / 2);
    }
}
