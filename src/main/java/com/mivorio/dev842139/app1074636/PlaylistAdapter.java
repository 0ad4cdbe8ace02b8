package com.mivorio.dev842139.app1074636;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the given row layout (a title and a description), the current
 * track in bold. A tap on a row reports the row; a long press builds the row's context menu
 * through the listener, adds the cache entries of a downloadable track, and the choice goes to the
 * activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void buildTrackMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        /**
         * Set on every bind; the listeners read it when the event comes, so a recycled row reports
         * the row it now shows.
         */
        int position;

        RowHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            descriptionView = itemView.findViewById(R.id.description);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track of a row, or null when there is none. */
    @Override
    public Object getItem(int position) {
        // Also null when the position is outside the list.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
        // Listeners are made once for each holder and read its position at event time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onTrackSelected(holder.position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The listener's entries come first, the cache entries after them.
                menuListener.buildTrackMenu(menu, holder.position);
                addCacheEntries(menu, holder.position);
            }
        });
        return holder;
    }

    /**
     * Offers a downloadable remote track's cache entries by its state in the cache: download
     * (and play) or cancel, play or resume its downloaded copy, pause or stop it while it is the
     * current track, reset its play position and delete its download. The group id is the entry,
     * the item id the row.
     */
    private void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // Local tracks and SHOUTcast streams get no cache entries.
        if (item == null || !item.isRemote() || item.stream.isShoutcast()) {
            return;
        }
        AudioCacheMap cache = CacheSettings.getCache();
        // Without a cache the empty record applies, so only the download entries are offered.
        CacheItem record = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
        // The player state applies only to the current row; every other row counts as stopped.
        AudioService.State state = playlist.isCurrentTrack(position) ? playlist.playerState : AudioService.State.Stopped;
        if (record.status == CacheItem.Status.QUEUED || record.status == CacheItem.Status.DOWNLOADING) {
            // The group ids 11 to 19 tell onContextItemSelected which action was chosen, and the
            // item id tells it the row.
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (!record.isFile) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        } else if (state == AudioService.State.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (state == AudioService.State.Stopped) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Pause and stop follow the player alone, whatever the cache state.
        if (state == AudioService.State.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.State.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (record.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
        }
        if (record.isFile) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.position = position;
        AudioItem item = (AudioItem) getItem(position);
        holder.titleView.setText(item != null ? item.title : null);
        // NORMAL is set as well because recycled rows may still be bold.
        holder.titleView.setTypeface(null, playlist.isCurrentTrack(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(item != null ? item.description : null);
    }
}
