/*
 * Renders a Media list as media_row views with title, artist and m:ss duration, and tints the row
 * at selected. The list is held by reference, so rows reflect its contents whenever the ListView
 * asks for them again.
 */
package com.syvivex.ringdroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of title, artist and duration; the selected row is the one playing.
 */
public class MediaAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Media> list;
	/**
	 * -1 matches no position, so no row is tinted until setSelected is called.
	 */
	private int selected = -1;

	public MediaAdapter(Context context, ArrayList<Media> list) {
		this.context = context;
		this.list = list;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.media_row, parent, false);
		Media media = list.get(position);
		((TextView) row.findViewById(R.id.media_title)).setText(media.getTitle());
		((TextView) row.findViewById(R.id.media_artist)).setText(media.getAuthor());
		((TextView) row.findViewById(R.id.media_duration)).setText(formatTime(media.getDuration()));
		// Resource 0 clears the background, which a recycled row from the selected position would
		// otherwise keep.
		row.setBackgroundResource(position == selected ? R.color.selected_row : 0);
		return row;
	}

	/**
	 * Seconds as m:ss, e.g. 215 gives "3:35".
	 */
	public static String formatTime(long seconds) {
		// Minutes are not capped at 59, so 3725 seconds shows as "62:05".
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
