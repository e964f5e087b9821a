/*
 * Picks background schemes from the settings dialog and checks that the main screen follows each
 * choice. A newly built MainActivity must keep the last choice. background reads which drawable
 * resource the main background was created from.
 */
package com.syvivex.ringdroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import com.pelnotra.ringdroid.schemes.Scheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SchemeTest extends AppRun {

	private int background(MainActivity main) {
		return shadowOf(main.findViewById(R.id.main_bg).getBackground()).getCreatedFromResId();
	}

	@Test
	public void chosenSchemesShowOnTheMainScreenAndAtTheNextStart() {
		// Before any choice, the main screen shows bg_2.
		assertEquals(R.drawable.bg_2, background(activity));
		menu(R.id.menu_background);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		int checked = 0;
		for (int position : new int[] { 4, 1 }) {
			// A new SettingsActivity is built from the same intent on each pass, so its dialog
			// shows the saved choice.
			SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
			screen.getListView().performItemClick(null, 0, 0);
			ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
			assertEquals(9, rows.getAdapter().getCount());
			for (int i = 0; i < 9; i++) {
				// Each row's first child is its RadioButton. Only the saved position is checked: 0
				// on the first pass and 4 after it.
				RadioButton name = (RadioButton) ((ViewGroup) rows.getAdapter().getView(i, null, rows)).getChildAt(0);
				assertEquals(i == checked, name.isChecked());
			}
			rows.getAdapter().getView(position, null, rows).performClick();
			idle();
			// Choosing a row applies at once. After idle, the background is that position's
			// SchemeType resource.
			assertEquals(Scheme.SchemeType.values()[position].getBgRes(), background(activity));
			checked = position;
		}
		// The last choice was position 1, whose background the loop showed to be bg_1. A fresh
		// MainActivity shows it again, so the choice was stored.
		assertEquals(R.drawable.bg_1, background(Robolectric.buildActivity(MainActivity.class).setup().get()));
	}
}
