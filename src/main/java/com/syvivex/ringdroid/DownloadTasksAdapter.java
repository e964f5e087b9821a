/*
 * Shows a fixed array of download tasks as download_row views, each with "author - title", a state
 * label and the task's last published percentage. The array is held, not copied, so the rows read
 * each task's current fields whenever they are rebuilt.
 */
package com.syvivex.ringdroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Rows of the downloads, each with its state and progress.
 */
public class DownloadTasksAdapter extends BaseAdapter {
	private Context context;
	private DownloadTask[] tasks;

	public DownloadTasksAdapter(Context context, DownloadTask[] tasks) {
		this.context = context;
		this.tasks = tasks;
	}

	@Override
	public int getCount() {
		return tasks.length;
	}

	@Override
	public Object getItem(int position) {
		return tasks[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position within the array.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its old views; every field is set below, so nothing from its
		// earlier task remains.
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.download_row, parent, false);
		// When the task has an error, including the already-exists text, that error replaces the
		// state label.
		DownloadTask task = tasks[position];
		((TextView) row.findViewById(R.id.download_name)).setText(task.getMedia().getAuthor()
				+ " - " + task.getMedia().getTitle());
		// The states follow AsyncTask.Status: pending, running, finished.
		((TextView) row.findViewById(R.id.download_state)).setText(task.getError() != null ? task
				.getError() : context.getResources().getStringArray(R.array.download_states)[task
				.getStatus().ordinal()]);
		((ProgressBar) row.findViewById(R.id.download_progress)).setProgress(task.getProgress());
		return row;
	}
}
