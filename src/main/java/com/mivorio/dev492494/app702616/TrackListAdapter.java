/*
 * Binds one row per track of a playlist that may be swapped or null, and marks the playlist's
 * current track as activated. Each row's click and context-menu hooks pass the row's adapter
 * position to listeners supplied at construction.
 */
package com.mivorio.dev492494.app702616;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row for each track of a playlist: its title and description, the current track marked.
 * A tap selects the track; a long press asks for the track's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {
    public interface TrackSelectListener {
        void onTrackSelected(int index);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            // The row layout given to the constructor must contain both ids, or these fields are
            // null and setText fails when binding.
            title = row.findViewById(R.id.track_row_title);
            description = row.findViewById(R.id.track_row_description);
        }
    }

    private final Context context;
    private final TrackSelectListener selectListener;
    private final TrackContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null means an empty list: the count is 0 and getItem returns null.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackSelectListener selectListener, TrackContextMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this.context = context;
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since any track and the current index may differ in the new playlist.
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackHolder holder, int position) {
        // Needs no null check, because RecyclerView binds only positions below getItemCount, which
        // is 0 for a null playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // This is re-evaluated on every bind, so a recycled row drops a stale highlight. When the
        // current index changes, a row shows it only once rebound.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind, so a row moved
                // since binding reports its present index. It is -1 (NO_POSITION) while the
                // adapter has no position for the row.
                selectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
    }
}
