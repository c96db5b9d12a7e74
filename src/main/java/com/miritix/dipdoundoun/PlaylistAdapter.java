/*
 * Backs the playlist list with a swappable Playlist that row counts, binding and context menus all
 * read directly. Click and menu listeners are attached once per holder and look up the row only
 * when the event fires. A long press lets the caller's listener fill the menu first, then appends
 * download and playback entries in groups 11 to 19. Every entry uses the row position as its item
 * id, so whoever handles the menu selection gets both the action and the row.
 */
package com.miritix.dipdoundoun;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * RecyclerView adapter showing a Playlist's tracks, one row each: title, description and a marker
 * on the current track. A click plays the row; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told which row was clicked. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of a row. */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The views of one row. */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView marker;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            marker = row.findViewById(R.id.row_marker);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; while it is null, getItemCount reports no rows
     * and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in size and in which index is
        // current; without this the list keeps showing the old rows.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null instead of throwing for a position outside the playlist, which
        // addCacheEntries relies on to add nothing.
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed only so the row's layout params are read from it; attachToRoot is
        // false because RecyclerView attaches the view itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not when the holder is built,
                // because the same holder is later rebound to other rows.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                contextMenuListener.onCreateItemContextMenu(menu, position);
                // Runs after the caller's listener, so the cache and playback entries always come
                // after whatever the caller added.
                addCacheEntries(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        if (playlist.isCurrentIndex(position)) {
            holder.marker.setVisibility(View.VISIBLE);
            // Only an exact Paused state shows the pause icon; Playing and every other state on
            // the current row show the play icon.
            holder.marker.setImageResource(playlist.playerState == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so titles line up on every row.
            holder.marker.setVisibility(View.INVISIBLE);
        }
    }

    /** Adds the row's offline cache entries (groups 11 to 19) to its context menu. */
    private void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // The cache file both screens make current (their cache ServiceConnection).
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // With no cache map the state counts as NONE, so only the download pair can appear, and
        // only for a remote non-live item.
        CacheItem.CacheState cacheState = cache != null ? cache.getState(item.uri) : CacheItem.CacheState.NONE;
        // For example, a queued remote track that is not current gets group 13 (stop download) and
        // then group 14 (play).
        if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_stop_download);
        } else if (cache != null && cache.isCached(item.uri)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        } else if (item.isRemote() && !item.type.isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        // Both flags can be true only for the current row, so every other row always gets the
        // plain play entry.
        boolean playing = playlist.isCurrentIndex(position) && playlist.playerState == AudioService.PlaybackState.Playing;
        boolean paused = playlist.isCurrentIndex(position) && playlist.playerState == AudioService.PlaybackState.Paused;
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (playing || paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Restart is offered for a non-live track that is playing, paused, or has saved progress
        // above 0; a non-current downloaded file with progress 30 therefore gets groups 19, 14 and
        // 18.
        if (!item.type.isLiveStream() && (playing || paused || (cache != null && cache.getItem(item.uri).progress > 0))) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }
}
