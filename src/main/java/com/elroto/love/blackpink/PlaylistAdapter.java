/*
 * Binds a Playlist's items to the rows of a RecyclerView and passes taps and long-press menus to
 * the two listeners, along with the row's adapter position. The playlist is the only shared state:
 * getItemCount, onBindViewHolder and the holders all read it. setPlaylist swaps the playlist and
 * asks for a full rebind. The row at the playlist's current index is drawn bold, tinted and
 * activated, and every other row is reset to plain.
 */
package com.elroto.love.blackpink;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, a row each with the title and the description; the current track's row
 * is highlighted. A tap selects a track, a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * Package-visible, so code in the same package can reach the items directly. A null playlist
     * shows an empty list.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind is needed because the new playlist may differ in length and in which index
        // is current.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives no rows, so onBindViewHolder is never called while the playlist is
        // null.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself, while the parent
        // still supplies its layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // The typeface, background and activation are set both ways on every bind, because a
        // recycled holder may still carry the look of the current row.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description is taken out of the layout rather than left as a blank line.
        holder.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
        // Color 0 is fully transparent, which clears any tint a recycled row still had.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
        holder.itemView.setActivated(current);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time rather than stored at bind time, so it stays right
            // after rows above it are inserted or removed.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
