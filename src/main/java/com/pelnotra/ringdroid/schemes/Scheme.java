/*
 * Keeps one shared instance that paints a stored background view with the drawable of the scheme
 * saved under "scheme_id". get_INSTANCE refreshes the preferences from the given context and must
 * run before the other calls. setSchemeIfNeeded stores the view and applies the scheme at once.
 * updateScheme reapplies it only once a view has been stored.
 */
package com.pelnotra.ringdroid.schemes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.syvivex.ringdroid.R;

public class Scheme {

	public static SchemeType DEFAULT_SCHEME = SchemeType.TYPE_1;

	private SharedPreferences prefs;
	private SchemeType currentScheme;
	private static Scheme INSTANCE = new Scheme();
	private View mainBgCont;

	private Scheme() {
	}

	/**
	 * Every call replaces prefs with the given context's default preferences and returns the same
	 * instance.
	 */
	public static Scheme get_INSTANCE(Context context) {
		INSTANCE.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return INSTANCE;
	}

	public void setSchemeIfNeeded(View view) {
		this.mainBgCont = view;
		setScheme();
	}

	private void setScheme() {
		// The value is used as an index into the constant order, not the id field, which several
		// constants share (2). CustomBgPreference stores it as a string. Values past the end fall
		// back to 0.
		int scheme_id = Integer.parseInt(prefs.getString("scheme_id", "0"));
		if (scheme_id >= SchemeType.values().length)
			scheme_id = 0;
		currentScheme = SchemeType.values()[scheme_id];
		try {
			mainBgCont.setBackgroundResource(currentScheme.getBgRes());
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	public void updateScheme() {
		if (mainBgCont != null) {
			setScheme();
		}
	}

	/**
	 * Constant order is both the stored value and the dialog row position, so reordering changes
	 * what saved values select.
	 */
	public enum SchemeType {

		TYPE_1(0, R.drawable.bg_2, R.drawable.bg_2_preview), 
		TYPE_2(1, R.drawable.bg_1, R.drawable.bg_1_preview), 
		TYPE_3(2, R.drawable.bg_3, R.drawable.bg_3_preview),
		TYPE_4(2, R.drawable.bg_4, R.drawable.bg_4_preview),
		TYPE_5(2, R.drawable.bg_5, R.drawable.bg_5_preview),
		TYPE_6(2, R.drawable.bg_6, R.drawable.bg_6_preview),
		TYPE_7(2, R.drawable.bg_7, R.drawable.bg_7_preview),
		TYPE_8(2, R.drawable.bg_8, R.drawable.bg_8_preview),
		TYPE_9(2, R.drawable.bg_9, R.drawable.bg_9_preview);

		int bgRes;
		int id;
		int bgPreviewRes;

		SchemeType(int id, int bgRes, int bgPreviewRes) {
			this.bgRes = bgRes;
			this.id = id;
			this.bgPreviewRes = bgPreviewRes;
		}

		public int getBgRes() {
			return bgRes;
		}

		public int getBgPreviewRes() {
			return bgPreviewRes;
		}

	}

}
