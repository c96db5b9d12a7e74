/*
 * Runnable for a failed track info lookup: it closes dialog 3 on Audio547119 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.miritix.dipdoundoun;

import android.widget.Toast;

final class Audio547119ShowTrackInfoError implements Runnable
{
    final Audio547119 audio;

    Audio547119ShowTrackInfoError(final Audio547119 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
