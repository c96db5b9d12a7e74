/*
 * Shared base for the app's screens. onCreate lays out the subclass's content through its
 * setContentView hook. It then installs R.id.toolbar as the action bar when isToolbarEnabled says
 * so, and shows the Up arrow only when isParentReachable allows it. onPostCreate, which runs after
 * the subclass's onCreate, passes -1 colours to onToolbarSwatchReady and schedules onDelayedAdLoad
 * on a main-thread handler; onDestroy removes that pending run so it cannot fire on a destroyed
 * screen. Up starts the first class of getParentClassNamesArray and finishes this screen.
 */
package com.miritix.dipdoundoun;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the toolbar, offers Up navigation to a
 * parent screen, and calls the screens' colour and ad hooks once their views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Time from the screen's creation to its ad load. */
    static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Main-looper handler, so the delayed ad load runs on the UI thread; onPostCreate, onDestroy
     * and onDelayedAdLoad all post or remove the same delayedAdLoad instance through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single kept Runnable instance is what lets removeCallbacks find the run that onPostCreate
     * posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen can go Up to its parent: the first name of its parent class list must
     * be an activity of this app.
     */
    public static class ParentChecker {

        /** The variant names the screen's design family ("material"); the app has only that one. */
        public boolean isReachable(AndromoActivity activity, String variant) {
            String[] parents = activity.getParentClassNamesArray();
            // A missing or empty parent list means there is no Up target.
            if (parents == null || parents.length == 0) {
                return false;
            }
            // Resolving the component through PackageManager shows whether the class is declared
            // for this app; NameNotFoundException means it is not, and Up stays hidden.
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // findViewById needs the layout set just above, and getSupportActionBar is non-null on
            // the next line only because setSupportActionBar has just run.
            setSupportActionBar(findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Runs after the screen's own onCreate: its views exist now. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No swatch colours are extracted, so -1 (none) asks the screen for its theme colours.
        onToolbarSwatchReady(-1, -1);
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Up goes to the parent screen when it is reachable. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The parent is started by class name within this package and this screen is finished,
            // instead of returning through the back stack.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends the screens' onCreateOptionsMenu once they have filled the menu. The screens pass false
     * for defaultItems: they add every item themselves, and the base has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean defaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Loads the screen's ad, AD_LOAD_DELAY_MS after creation. Screens load into their own ad
     * container and call super, which drops a timed load still pending, so a direct call loads once.
     */
    public void onDelayedAdLoad() {
        handler.removeCallbacks(delayedAdLoad);
    }

    /** Sets the screen's layout, which holds the toolbar (R.id.toolbar). */
    protected abstract void setContentView();

    /** Colours of the toolbar's image, -1 for none. */
    protected abstract void onToolbarSwatchReady(int mutedColor, int vibrantColor);

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** Class names of the parent screens, the first one being Up's target. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
