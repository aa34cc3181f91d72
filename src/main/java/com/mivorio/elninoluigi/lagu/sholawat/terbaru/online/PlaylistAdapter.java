/*
 * Binds a Playlist's tracks to rows inflated from the layout id the screen passes, and bolds the
 * row at the playlist's current index. Each ViewHolder registers as its row's click and
 * context-menu listener. A tap goes to the ItemClickListener with the row's adapter position. A
 * long press builds the menu from the track's remote flag and the playlist's playback state, then
 * lets the screen add its own entries. The playlist can be null or swapped through setPlaylist,
 * and the null checks make such an adapter report no rows.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a Playlist in rows of the screen's row layout, the current track in bold. A
 * click on a row calls the ItemClickListener, and a long press opens the row's context menu: the
 * download and playback items that fit the track, then the screen's own items.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	/**
	 * Gets the adapter position of the tapped row, the same index that getItem and the menu item
	 * ids use.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * Called last, after the adapter's own items, so the screen adds entries for the same
	 * position.
	 */
	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	/** Context-menu groups that every screen's onContextItemSelected handles. */
	static final int DOWNLOAD_AND_PLAY = 11;
	static final int QUEUE_DOWNLOAD = 12;
	static final int CANCEL_DOWNLOAD = 13;
	static final int PLAY_THIS_TRACK = 14;
	static final int PLAY_FROM_HERE = 15;
	static final int PAUSE_THIS_TRACK = 16;
	static final int STOP_THIS_TRACK = 17;
	static final int RESTART_THIS_TRACK = 18;
	static final int DELETE_FROM_CACHE = 19;

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * Not final because setPlaylist replaces it; null means an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list may differ, so every row is rebound rather than a range.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// playlist is not checked here because the RecyclerView binds only positions below
		// getItemCount, which is 0 while it is null.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// Both styles are set because rows are recycled, and a row that once showed the current
		// track would otherwise stay bold.
		holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View row) {
			super(row);
			title = row.findViewById(R.id.audio_row_title);
			description = row.findViewById(R.id.audio_row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			AudioItem item = getItem(position);
			if (item == null) {
				// Without a playlist there is no item, so no entries are added and the screen's
				// listener is not called.
				return;
			}
			if (item.isRemote()) {
				// Each item's id is the row position, so whoever handles the group reads the track
				// from getItemId.
				menu.add(DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(QUEUE_DOWNLOAD, position, 0, R.string.audio_context_menu_queue_download);
				menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_from_cache);
			}
			AudioService.PlaybackState state = playlist.playbackState;
			// A playable track with a live playback state offers pause (only while Playing), stop
			// and restart. A stopped or unplayable one offers the two play entries instead.
			if (playlist.isPlayable(position) && state != AudioService.PlaybackState.Stopped) {
				if (state == AudioService.PlaybackState.Playing) {
					menu.add(PAUSE_THIS_TRACK, position, 0, R.string.audio_context_menu_pause);
				}
				menu.add(STOP_THIS_TRACK, position, 0, R.string.audio_context_menu_stop);
				menu.add(RESTART_THIS_TRACK, position, 0, R.string.audio_context_menu_restart);
			} else {
				menu.add(PLAY_THIS_TRACK, position, 0, R.string.audio_context_menu_play_this_track);
				menu.add(PLAY_FROM_HERE, position, 0, R.string.audio_context_menu_play_from_here);
			}
			contextMenuListener.onCreateContextMenu(menu, position);
		}
	}
}
