/*
 * Feeds a list view from a Playlist, one two-line row per track, and marks the current track's
 * title in bold and a fixed colour. Rows are reused, so every style is set again on each call.
 * setPlaylist swaps the data and tells the list to redraw.
 */
package lex.tamilmusic.biz;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per track: title over description. The current track's row shows bold and coloured.
 */
public class PlaylistAdapter extends BaseAdapter {

	private static final int CURRENT_TRACK_COLOR = Color.rgb(0x33, 0xB5, 0xE5);

	private final Audio51906 activity;
	/**
	 * May be null; the list then shows no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(final Audio51906 activity, final Playlist playlist) {
		this.activity = activity;
		this.playlist = playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public AudioItem getItem(final int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(final int position) {
		// The row's position doubles as its id, so ids follow places rather than tracks.
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
			// The theme's colours, to give back to a row that is no longer current.
			row.setTag(((TextView) row.findViewById(android.R.id.text1)).getTextColors());
		}
		final TextView title = (TextView) row.findViewById(android.R.id.text1);
		final TextView description = (TextView) row.findViewById(android.R.id.text2);
		final AudioItem item = getItem(position);
		title.setText(item.getTitle());
		description.setText(item.getDescription());
		final boolean current = playlist.isCurrentIndex(position);
		// Set on every call, because a recycled row keeps the style of the row it last showed.
		title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		if (current) {
			title.setTextColor(CURRENT_TRACK_COLOR);
		} else {
			// The tag holds the theme's colours saved at inflation, so a row that was current gets
			// its normal colour back.
			title.setTextColor((ColorStateList) row.getTag());
		}
		return row;
	}
}
