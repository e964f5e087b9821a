/*
 * Lets the user pick a background scheme from a dialog list with one row per entry value. Each row
 * shows a radio button named after the matching SchemeType constant and that scheme's preview
 * image. onPrepareDialogBuilder finds the stored position and gives the builder an adapter. A tap
 * on a row or its radio button sends the row position to SetResult, which writes it as a string
 * that Scheme reads back as an index into SchemeType.
 */
package com.pelnotra.ringdroid.schemes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import com.syvivex.ringdroid.R;

public class CustomBgPreference extends ListPreference {

	public CustomBgPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		SharedPreferences preferences = getSharedPreferences();
		// Falls back to the default scheme's position when nothing is stored. findIndexOfValue
		// returns -1 for a value not among the entry values, and then no row starts checked.
		int index = findIndexOfValue(preferences.getString(
				getKey(), String.valueOf(Scheme.DEFAULT_SCHEME.ordinal())));
		ListAdapter listAdapter = new ThemeArrayAdapter(getContext(),
				R.layout.color_scheme_row, getEntryValues(), index, this);
		builder.setAdapter(listAdapter, this);
		super.onPrepareDialogBuilder(builder);
	}

	/**
	 * The id is a row position, so tapping the third row stores "2". If the change listener
	 * rejects the value nothing is written, but the dialog still closes. commit writes
	 * synchronously.
	 */
	public void SetResult(int id) {
		if (callChangeListener(id + "")) {
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(getContext()).edit();
			editor.putString(getKey(), id + "");
			editor.commit();
		}
		getDialog().dismiss();
	}

	private class ThemeArrayAdapter extends ArrayAdapter<CharSequence>
			implements View.OnClickListener {

		int index;
		CustomBgPreference preference;

		public ThemeArrayAdapter(Context context, int resource,
				CharSequence[] strings, int index, CustomBgPreference preference) {
			super(context, resource, strings);
			this.index = index;
			this.preference = preference;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The adapter's context must be an Activity, or this cast fails.
			LayoutInflater inflater = ((Activity) this.getContext())
					.getLayoutInflater();
			View row = inflater.inflate(R.layout.color_scheme_row, parent,
					false);
			// The row and its radio button both carry the position as their view id, which onClick
			// reads back.
			row.setId(position);

			row.setOnClickListener(this);

			RadioButton textView = (RadioButton) row
					.findViewById(R.id.theme_name);

			// The label is the constant's name, so position 0 reads TYPE_1.
			textView.setText(Scheme.SchemeType.values()[position].name());
			if (position == index) {
				textView.setChecked(true);
			}
			textView.setClickable(true);
			textView.setOnClickListener(this);
			textView.setId(position);

			ImageView preview = (ImageView) row.findViewById(R.id.theme_preview);
			preview.setImageResource(Scheme.SchemeType.values()[position].getBgPreviewRes());

			return row;
		}

		@Override
		public void onClick(View v) {
			preference.SetResult(v.getId());
		}

	}
}
