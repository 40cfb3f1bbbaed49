/*
 * Binds playlist items into rows inflated from a layout chosen by the caller, in which either text
 * view may be missing. A click reports the row's adapter position to the click listener. For a
 * long press, the long-click listener adds its own entries first, and then the track actions are
 * appended. setPlaylist swaps the list and rebinds every row.
 */
package com.ixlerel.dev2092.app92505;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The track list of an audio screen: one row per playlist item, the current track in bold.
// A long press opens the row's context menu; its items reach the activity's onContextItemSelected
// with the track index as item id and the action as group id.
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface TrackLongClickListener {
        void onTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackLongClickListener longClickListener;
    /**
     * The layout used for every row; it may lack row_title or row_description, and binding then
     * skips the missing view.
     */
    private final int rowLayoutRes;
    /**
     * May be null; getItem then returns null and getItemCount returns 0, so no rows are bound.
     */
    private Playlist playlist;

    public TrackAdapter(final Context context, final TrackClickListener clickListener,
                        final TrackLongClickListener longClickListener, final Playlist playlist,
                        final int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound because the adapter does not compare the old and new
        // playlists.
        notifyDataSetChanged();
    }

    public AudioItem getItem(final int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        final AudioItem item = getItem(position);
        final boolean current = playlist.isAtPosition(position);
        holder.itemView.setActivated(current);
        if (holder.title != null) {
            holder.title.setText(item.title);
            // NORMAL is set explicitly because a recycled holder would otherwise keep the bold
            // typeface from an earlier current track.
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            // A null or empty description hides the view with GONE so the row shrinks to its
            // title; the text is cleared as well.
            final boolean hasDescription = item.description != null && item.description.length() > 0;
            holder.description.setText(hasDescription ? item.description : "");
            holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        }
    }

    // Adds the actions the screens handle in groups 11 to 19 that apply to the track.
    private void addTrackActions(final ContextMenu menu, final int index) {
        final AudioItem item = getItem(index);
        // getItem returns null when there is no playlist, so this return also keeps the
        // isAtPosition call below from running.
        if (item == null) return;

        // Example: the current item of a non-live stream gets play, pause, stop and restart, then
        // the four download actions, eight entries in all.
        menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
        if (playlist.isAtPosition(index)) {
            menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_restart);
        }
        if (item.isStream() && !item.streamInfo.isLive()) {
            menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Non-static so its handlers can reach the adapter's listeners and addTrackActions.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(final View itemView) {
            super(itemView);
            // findViewById gives null when the row layout has no such id, and the field then keeps
            // that null.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            if (clickListener != null) {
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
            final int index = getAdapterPosition();
            // NO_POSITION means the holder is no longer bound to an item, so no menu entries are
            // added.
            if (index == RecyclerView.NO_POSITION) return;
            if (longClickListener != null) {
                // The listener's entries are added before the track actions, so they appear first
                // in the menu.
                longClickListener.onTrackContextMenu(menu, index);
            }
            addTrackActions(menu, index);
        }
    }
}
