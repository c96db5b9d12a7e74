// Stand-in: the screens call this obfuscated Support Library name, which Support Library 28 does not
// have. It hands on to MenuItemCompat, expanding and collapsing the refresh item's action view.
package android.support.v4.view;

import android.view.MenuItem;

/**
 * Shows and hides the refresh item's progress spinner (its action view).
 */
public final class g {

    private g() {
    }

    /** Expands the item's action view, which shows the spinner. */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }

    /** Collapses the item's action view, which hides the spinner. */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }
}
