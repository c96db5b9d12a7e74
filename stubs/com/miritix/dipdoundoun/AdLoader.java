// Stand-in for the ad service: it shows no ad.
package com.miritix.dipdoundoun;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Plain stand-in for the ad service. There are no ads, so the ad container is emptied and hidden.
 */
public final class AdLoader {

    private static WeakReference<LinearLayout> container = new WeakReference<>(null);

    private AdLoader() {
    }

    /** Loads an ad into the screen's ad container; with no ad to show, the container is hidden. */
    public static void loadAd(Activity activity, LinearLayout layout) {
        container = new WeakReference<>(layout);
        reset();
    }

    /** Drops the ad of the last container loaded (empties and hides it). */
    public static void reset() {
        LinearLayout layout = container.get();
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }
}
