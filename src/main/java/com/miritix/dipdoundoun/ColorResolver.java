/*
 * Finds the app's display name, either from the label's string resource or from the package
 * manager.
 */
package com.miritix.dipdoundoun;

import android.content.Context;

/**
 * Resolves the app's name, which the screens share when nothing is playing.
 */
public final class ColorResolver {

    private ColorResolver() {
    }

    /** The string resource of the app's label, or -1 when the label is not a resource. */
    public static int getDefaultNameIndex(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the manifest label is not a resource, so 0 becomes -1 and getAppName
        // then asks the package manager.
        return labelRes != 0 ? labelRes : -1;
    }

    /** The app's name: the string nameIndex, or for -1 the label the package manager gives. */
    public static String getAppName(Context context, int nameIndex) {
        if (nameIndex != -1) {
            return context.getString(nameIndex);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
