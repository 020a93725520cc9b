/*
 * Binds each track of a Playlist to a row inflated from the given layout, with the current track's
 * row marked activated. RowHolder registers itself for taps and context-menu creation and forwards
 * both, with the row's adapter position, to the two listeners given at construction. setPlaylist
 * swaps the list, and a null list shows no rows. addCacheMenuItems is a static helper that fills a
 * row's menu from the cache and player states.
 */
package com.miritix.bobmarley;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description; the current track's
 * row is activated. A tap goes to the click listener, and a long press builds the row's context
 * menu through the context menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    interface Listener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final Listener listener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null; getItemCount then reports 0, so onBindViewHolder is never called without a
     * list.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, Listener listener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutId) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ in length, tracks and current track.
        notifyDataSetChanged();
    }

    /**
     * @return the track at position, or null when there is none
     */
    Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /**
     * Adds to a row's context menu the entries of groups 11 to 19 that the screens'
     * onContextItemSelected acts on: download (and play) for a remote file neither downloaded nor
     * on its way, cancel while it is queued or downloading, delete once downloaded; play, or resume
     * for the player's paused current track; pause (unless paused) and stop for the current track;
     * play from the start for the current track or one with a stored position, unless live.
     *
     * @param cacheService the bound cache service, or null
     * @param audioService the bound player, or null
     * @param current whether the row is the player's current track of this list
     */
    static void addCacheMenuItems(ContextMenu menu, int position, AudioItem item,
            AudioCacheService cacheService, AudioService audioService, boolean current) {
        // cacheItem drives the download, cancel, restart and delete entries; with no cache service
        // it comes from CacheItem.empty().
        CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
        boolean loading = cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        if (item.isDownloadable() && !item.type.isLiveStream() && !cacheItem.downloaded && !loading) {
            // The group id tells the selection handler which action was chosen, and the item id
            // carries the row position.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (cacheService != null && loading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (audioService != null) {
            // Example: the current track while playing gets pause, stop and restart. While paused
            // it gets resume, stop and restart. Any other track gets play, plus restart only when
            // it has a stored position.
            boolean paused = current && audioService.isPaused();
            if (paused) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else if (!current || !audioService.isPlaying()) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            if (current && !paused) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (current) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (!item.type.isLiveStream() && (current || cacheItem.position > 0)) {
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
        }
        if (cacheItem.downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The activated state is how a row shows the current track; it changes on the row's next
        // bind, for example after setPlaylist.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current place in the list, not the place it had
            // when it was bound.
            listener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
