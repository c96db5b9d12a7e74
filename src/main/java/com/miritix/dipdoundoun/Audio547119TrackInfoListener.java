/*
 * One listener is built per item, so each callback knows which AudioItem it was asked about.
 * onTrackInfo hands that item and the result to Audio547119.showTrackInfo. onError writes only
 * lastFailedUrl and leaves the screen's dialogs untouched.
 */
package com.miritix.dipdoundoun;

/**
 * Passes fetched track info on to the activity and records the address of certain failed fetches.
 */
final class Audio547119TrackInfoListener implements TrackInfoFetcher.Listener
{
    final Audio547119 audio;
    final AudioItem item;

    Audio547119TrackInfoListener(final Audio547119 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(final String url, final int responseCode)
    {
        // Only response codes -1 and -3 store the address; all other codes are ignored here.
        switch (responseCode)
        {
        case -3:
        case -1:
            // Remember the address that failed
            this.audio.lastFailedUrl = url;
            break;
        }
    }
}
