package com.mivorio.dev245803.app309264;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows the track's title and description, and the current track
 * also shows its playback state. The row layout (one per screen) holds row_title,
 * row_description and row_state.
 */
public class PlaylistAdapter extends BaseAdapter {
	private final Context context;
	private final int rowLayout;
	private Playlist playlist;

	/** The playlist may be null (no tracks yet). */
	public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.context = context;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public AudioItem getItem(int position) {
		// Playlist.getItem returns null for a position out of range.
		return playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not follow a track across setPlaylist.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; every field below is set each time so nothing of its old
		// track shows.
		final View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(rowLayout, parent, false);
		final AudioItem item = playlist.getItem(position);
		((TextView) row.findViewById(R.id.row_title)).setText(item.getTitle());
		((TextView) row.findViewById(R.id.row_description)).setText(item.getDescription());
		final TextView stateView = (TextView) row.findViewById(R.id.row_state);
		if (playlist.isCurrentIndex(position)) {
			stateView.setText(stateText(playlist.getPlaybackState()));
			stateView.setVisibility(View.VISIBLE);
		} else {
			// Needed because a recycled row may have been the current one.
			stateView.setVisibility(View.GONE);
		}
		return row;
	}

	private int stateText(AudioService.PlaybackState state) {
		switch (state) {
		case Preparing:
			return R.string.row_state_preparing;
		case Playing:
			return R.string.row_state_playing;
		case Paused:
			return R.string.row_state_paused;
		// Stopped, and any state not listed, shows the stopped label.
		default:
			return R.string.row_state_stopped;
		}
	}
}
