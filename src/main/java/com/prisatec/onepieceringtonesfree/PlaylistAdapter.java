/*
 * Binds each playlist track to a row and forwards taps and long presses, by adapter position, to
 * the two listeners given at construction. The adapter holds the playlist by reference, so changes
 * to its tracks or cursor show only after a notify call, such as the one setPlaylist makes.
 */
package com.prisatec.onepieceringtonesfree;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, with its title and description; the current track's row is
 * shown selected. A tap goes to the ItemClickListener, a long press builds the row's context menu
 * through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, so the selected highlight moves to the new list's current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // A null playlist shows no rows, which also keeps onBindViewHolder from being called
        // without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Selection follows the playlist's position; rows keep the old highlight until they are
        // rebound.
        holder.itemView.setSelected(playlist.isCurrent(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        ViewHolder(View view)
        {
            super(view);
            title = (TextView)view.findViewById(R.id.row_title);
            description = (TextView)view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed,
            // and that value reaches the listener unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // Same position rule as a tap; the listener fills the menu the system is about to
            // show.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
