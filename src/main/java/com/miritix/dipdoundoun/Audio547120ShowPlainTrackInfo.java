/*
 * Runnable that shows track info for an item without metadata. It closes dialog 3, refreshes the
 * Audio547120 playback UI, takes the title and description from the item, blanks the other fields,
 * sets showingTrackInfo and opens dialog 2. The fields are set before showDialog, so dialog 2
 * reads this track's text.
 */
package com.miritix.dipdoundoun;

final class Audio547120ShowPlainTrackInfo implements Runnable
{
    final Audio547120 audio;
    final AudioItem item;

    Audio547120ShowPlainTrackInfo(final Audio547120 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        this.audio.refreshPlaybackUi();
        this.audio.trackInfoTitle = this.item.title;
        // trackInfoShoutcast is cleared too, so no value from an earlier track remains.
        this.audio.trackInfoArtist = this.audio.trackInfoAlbum = this.audio.trackInfoYear = this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);        
    }
}
