/*
 * Binds a Playlist to a RecyclerView: the row count and each row's content come from the playlist
 * field, and setPlaylist swaps it and redraws every row. Each RowHolder inflates the given row
 * layout and finds its two text views once. It registers itself as the row's click and
 * context-menu listener and reports the row's adapter position to whichever listener was supplied.
 * A null playlist shows no rows.
 */
package com.sellerex.hakiba;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a Playlist's tracks in the row layout it is given (TextViews row_title and
 * row_description), the current track in bold. A tap goes to the screen's ItemClickListener and
 * a long press builds the row's context menu through its ItemContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * Not final: setPlaylist replaces it, and it may be null, which getItemCount treats as empty.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		// Null when there is no playlist; otherwise whatever the playlist returns for that
		// position.
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself; parent still
		// supplies the layout params.
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// The current track is both bolded and marked activated, so a row background with an
		// activated state highlights it too. Both are reset on other rows because holders are
		// recycled.
		boolean current = playlist.getCurrentIndex() == position;
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		holder.itemView.setActivated(current);
	}

	/**
	 * An inner, non-static class, so its handlers reach the adapter's clickListener and
	 * menuListener.
	 */
	final class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			if (clickListener != null) {
				// getAdapterPosition is read at tap time rather than bind time, so it reflects
				// moves since binding. It can be RecyclerView.NO_POSITION while an update is
				// pending.
				clickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if (menuListener != null) {
				menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
