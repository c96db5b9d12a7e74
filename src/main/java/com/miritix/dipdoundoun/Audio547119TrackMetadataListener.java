/*
 * Callback that turns an item's TrackMetadata into the track info shown by Audio547119. The item
 * captured at construction supplies the title and description, and the metadata supplies artist,
 * album and year. Null metadata leaves those three blank, and trackInfoShoutcast is always
 * emptied.
 */
package com.miritix.dipdoundoun;

final class Audio547119TrackMetadataListener implements TrackMetadataListener
{
    final Audio547119 audio;
    final AudioItem item;

    Audio547119TrackMetadataListener(final Audio547119 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Closes dialog 3, fills the track info fields from the metadata and then shows dialog 2.
     */
    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        this.audio.removeDialog(3);
        // The title always comes from the item, never from the metadata, even when metadata is
        // present.
        this.audio.trackInfoTitle = this.item.title;
        if (metadata != null)
        {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        }
        else
        {
            // With no metadata these fields are blanked, so text from an earlier track is not
            // shown.
            this.audio.trackInfoArtist = this.audio.trackInfoAlbum = this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        // The description is taken from the item on both paths, since TrackMetadata supplies none
        // here.
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.updateControls();
        // The text and showingTrackInfo are set first, so dialog 2 opens with this track's values.
        this.audio.showDialog(2);
    }
}
