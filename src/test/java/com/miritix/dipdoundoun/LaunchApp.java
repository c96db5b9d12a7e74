/*
 * Runs every launcher activity that the package manager resolves for the app's own package, one
 * after another, and prints what each one shows once its background work has settled. Each screen
 * is started through Host. The test then waits and pumps until a pump handles nothing more, and
 * only then reads the toolbar title, every adapter row and the now-playing line.
 */
package com.miritix.dipdoundoun;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command, {@code mvn -q test -Dtest=LaunchApp}: opens every launcher screen of the manifest as
 * the launcher does, lets its services do their work, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Host host = Host.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo launcher : app.getPackageManager().queryIntentActivities(main, 0)) {
            Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            // A copy of the query intent, so each launch gets its own instance.
            Activity screen = Host.launch(cls, new Intent(main)).get();
            do {
                // The condition is never true, so each await lasts the full 300 ms; the loop
                // repeats while pump reports a positive count.
                host.await(() -> false, 300); // background work (downloads, AsyncTasks) and its broadcasts
            } while (host.pump() > 0);
            print(screen);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void print(Activity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + toolbar.getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Rows are created and bound straight from the adapter, without layout, so every item
            // prints, not only those that would fit on screen.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            boolean current = row.itemView.findViewById(R.id.row_marker).getVisibility() == View.VISIBLE;
            System.out.println((current ? " > " : "   ") + (i + 1) + ". " + text(row.itemView, R.id.row_title)
                    + " | " + text(row.itemView, R.id.row_description));
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("   now playing: " + text(root, R.id.track_title)
                + " [" + text(root, R.id.time_current) + " / " + text(root, R.id.time_total) + "]");
    }

    private static CharSequence text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // An id that is missing from the tree prints as "(none)" instead of failing.
        return view == null ? "(none)" : view.getText();
    }
}
