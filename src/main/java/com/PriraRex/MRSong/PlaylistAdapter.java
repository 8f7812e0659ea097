/*
 * Maps each playlist index to a recycled row: getItemCount follows the playlist size,
 * onBindViewHolder fills title, description and selection from the item at that position, and the
 * view holder forwards taps and context-menu creation to the two listeners. setPlaylist and
 * setCache swap the data and redraw every row, because the adapter keeps no per-row state.
 */
package com.PriraRex.MRSong;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row per track in the screen's row layout (views row_title
 * and row_description). The current track's row is selected and its title bold. A tap and a
 * long press go to the screen with the row's position, which is also the track's playlist index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;

    private final OnTrackClickListener clickListener;

    private final OnTrackContextMenuListener contextMenuListener;

    private final int rowLayoutId;

    /**
     * May be null, and the adapter then shows no rows.
     */
    private Playlist playlist;

    /**
     * The download cache whose state the rows show, null while the screen has none.
     */
    private AudioCacheApi cache;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Shows another playlist, or the same one after a change, and redraws all rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Shows the rows' cache state from this cache, or none for null, and redraws all rows.
     */
    public void setCache(AudioCacheApi cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /**
     * The track at a position, or null when there is no playlist or no track there.
     */
    public AudioItem getItem(int position) {
        // The null check on playlist lets a screen without a playlist ask for any position;
        // playlist.getItem already gives null for positions out of range.
        if (playlist != null && playlist.isValidIndex(position)) {
            return playlist.getItem(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = "";
        String description = "";
        if (item != null) {
            // A track with no title shows its uri instead, so no row has an empty title.
            title = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
            description = item.description;
            // A downloaded track says so before its description.
            if (cache != null && cache.isCached(item.uri)) {
                String downloaded = inflater.getContext().getString(R.string.status_downloaded);
                // Example: a cached track with a description shows the downloaded string, then a
                // dash, then the description; with no description only the downloaded string
                // shows.
                description = (description != null && description.length() > 0) ? downloaded + " - " + description : downloaded;
            }
        }
        // Each row is set both ways, because a recycled row may still carry the bold and selected
        // state of the previous current track.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.itemView.setSelected(current);
        // The null checks let a row layout leave out either view.
        if (holder.titleView != null) {
            holder.titleView.setText(title);
            holder.titleView.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        if (holder.descriptionView != null) {
            holder.descriptionView.setText(description);
            // An empty description is GONE, so the row collapses to its title.
            holder.descriptionView.setVisibility((description != null && description.length() > 0) ? View.VISIBLE : View.GONE);
        }
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;

        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the rows are being
                // redrawn, and the listener receives it as is, just as the context-menu listener
                // does below.
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
