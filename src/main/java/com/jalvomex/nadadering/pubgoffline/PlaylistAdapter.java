/*
 * Binds the tracks of a Playlist to RecyclerView rows inflated from the layout passed in. An empty
 * description is hidden, and a playback-state label appears only on the row the playlist reports
 * as current, which is also marked activated. Each RowHolder listens for taps and context-menu
 * requests on its row and forwards the row's adapter position to the optional listener or menu
 * creator. setPlaylist swaps the data and rebinds every row; with no playlist the list is empty.
 */
package com.jalvomex.nadadering.pubgoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: title and description of each track, and the playback
 * state on the current track's row. A row's layout holds the TextViews row_title, row_description
 * and row_state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** A tap on a row. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** A long press on a row: the screen fills the row's context menu. */
    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator contextMenuCreator;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports zero rows, so onBindViewHolder is never asked for a
     * position.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuCreator contextMenuCreator, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuCreator = contextMenuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because nothing says which items of the new playlist differ
        // from the old.
        notifyDataSetChanged();
    }

    /** The track at a position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a track without a description leaves no blank line; both
        // null and "" collapse the view.
        holder.description.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
        boolean current = playlist.isCurrentIndex(position);
        if (current) {
            // Only the current row gets a label; the view is hidden on every other row, so a
            // recycled holder's old label never shows.
            holder.state.setText(stateLabel(playlist.playerState));
        }
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
        // The activated state lets state-list drawables in the row mark the current track.
        holder.itemView.setActivated(current);
    }

    /**
     * A null state and any value not listed below fall back to the stopped label.
     */
    private static int stateLabel(AudioService.PlaybackState state) {
        if (state == null) {
            return R.string.row_state_stopped;
        }
        switch (state) {
            case Preparing: return R.string.row_state_preparing;
            case Playing: return R.string.row_state_playing;
            case Paused: return R.string.row_state_paused;
            default: return R.string.row_state_stopped;
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition gives the row's position at the time of the tap rather than
                // when it was bound, so it stays right after items move.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (contextMenuCreator != null) {
                contextMenuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
