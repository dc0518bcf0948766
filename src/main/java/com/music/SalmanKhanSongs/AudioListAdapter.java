/*
 * Binds each playlist entry to a row inflated from the layout the caller provides. The adapter
 * keeps only a reference to the Playlist and reads it on every bind, so setPlaylist must be called
 * to refresh rows for a new list. Taps and context-menu requests are passed to the two listener
 * interfaces with the row's position at the moment of the event. The current track is marked by an
 * indicator the playlist's current index controls.
 */
package com.music.SalmanKhanSongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** Shows a playlist's tracks, one row each; a row tap plays it, a long press opens its context menu. */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Caches the row's three views so binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            indicator = (ImageView) row.findViewById(R.id.row_indicator);
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null; counts and lookups then treat the list as empty.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            ItemContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // Every row is rebound because the whole list may differ.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so no row gets bound.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // An untitled track shows the track_has_no_title string.
        holder.title.setText(TextUtils.isEmpty(item.title) ? context.getString(R.string.track_has_no_title) : item.title);
        holder.description.setText(item.description);
        // The description row collapses when there is no text, instead of leaving a blank line.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // Only the row at the playlist's current index shows the indicator.
        holder.indicator.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not at bind time, so it stays right
                // after rows move without being rebound.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Same live-position rule as the click; the listener fills the menu itself.
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
    }
}
