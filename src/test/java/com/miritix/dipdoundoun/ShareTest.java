/*
 * Checks the text of the plain-text share intents a screen starts, from a row's context menu and
 * from the options menu. shared() reads the next started activity, so each share must be read
 * right after the click that started it.
 */
package com.miritix.dipdoundoun;

import static com.miritix.dipdoundoun.TrackInfoTest.pick;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /** The text of the ACTION_SEND text/plain intent the screen started last. */
    private static String shared(Activity a) {
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void rowShareSendsTheTitleAndOnlyAWebLink() throws Exception {
        Host host = Host.start();
        Activity a = Host.launch(Audio547119.class, null).get();
        host.pump();
        pick(a, 2, "Share");
        // The remote file's http address is appended. Row 0 of Audio547120 is not a web link, so
        // it gets the title alone.
        assertEquals("Listening to Sunrise http://127.0.0.1:8547/files/sunrise.wav", shared(a));

        Activity b = Host.launch(Audio547120.class, null).get();
        host.pump();
        pick(b, 0, "Share");
        assertEquals("Listening to Evening Tone", shared(b));
    }

    @Test
    public void menuShareNamesThePlayingTrackElseTheCurrentOne() throws Exception {
        Host host = Host.start();
        Activity a = Host.launch(Audio547120.class, null).get();
        host.pump();
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Evening Tone", shared(a));

        // Clicking row 3 starts the live stream, so the menu share now names it, with its stream
        // address, instead of the current track.
        TrackInfoTest.row(a, 3).performClick();
        host.pump();
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Loopback Radio http://127.0.0.1:8547/stream", shared(a));
    }
}
