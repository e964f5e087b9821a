/*
 * Checks device audio against the seven tracks AppRun inserts: the category lists, search
 * filtering in the current category, artist search by long press, playback and navigation through
 * MediaController, and the activity's pause and remove entry points. advance moves the main
 * looper's clock, so the position loop and track completion run as they would in real time.
 */
package com.syvivex.ringdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceAudioTest extends AppRun {

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void advance(long ms) {
		// Runs everything due within ms, such as the once-a-second position updates and the
		// completion at a track's end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void listsEachCategoryChosenInTheOptionsPopupWithoutOgg() {
		// Four music tracks are inserted, and the ogg one is left out.
		assertEquals(3, rows());
		View first = list().getAdapter().getView(0, null, list());
		assertEquals("Lake Trio", ((TextView) first.findViewById(R.id.media_artist)).getText().toString());
		// 215900 ms is 215 s, which formatTime shows as "3:35".
		assertEquals("3:35", ((TextView) first.findViewById(R.id.media_duration)).getText().toString());
		int[] entries = { R.id.menu_ringtones, R.id.menu_alarms, R.id.menu_notifications };
		String[] titles = { "Bell", "Wake Up", "Ping" };
		for (int i = 0; i < entries.length; i++) {
			menu(entries[i]);
			assertEquals(1, rows());
			assertEquals(titles[i], row(0).getTitle());
		}
		menu(R.id.menu_music);
		assertEquals(3, rows());
	}

	@Test
	public void searchFiltersTheCurrentCategoryByTitleArtistOrAlbum() {
		search("rain");
		assertEquals("Rain Song", row(0).getTitle());
		search("waters");
		assertEquals("Blue Morning", row(0).getTitle());
		((TextView) activity.findViewById(R.id.search_request)).setText("neon");
		activity.findViewById(R.id.search_button).performClick();
		assertEquals(1, rows());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.clear_search_request_button).getVisibility());
		activity.findViewById(R.id.clear_search_request_button).performClick();
		assertEquals("", text(R.id.search_request));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.clear_search_request_button).getVisibility());
		// An empty request brings back all three music rows.
		search("");
		assertEquals(3, rows());
		// Shared text arrives as a search, and "lake" matches the two tracks by Lake Trio.
		activity.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "lake"));
		assertEquals("lake", text(R.id.search_request));
		assertEquals(2, rows());
		menu(R.id.menu_ringtones);
		search("ping");
		// The search stays within ringtones, where only Bell is listed, so the notification "Ping"
		// is not found.
		assertEquals(0, rows());
		assertTrue(activity.findViewById(R.id.empty_playlist).isShown());
	}

	@Test
	public void longPressSearchesByArtist() {
		// Row 1 is City Lights, the track by Neon Fox; the dialog's single item searches by that
		// artist.
		assertTrue(list().getOnItemLongClickListener().onItemLongClick(list(), null, 1, 1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, shadowOf(dialog).getItems().length);
		shadowOf(dialog).clickOnItem(0);
		assertEquals("Neon Fox", text(R.id.search_request));
		assertEquals(1, rows());
		assertEquals("City Lights", row(0).getTitle());
	}

	@Test
	public void playsTheTappedRowAndMovesThroughTheList() {
		list().performItemClick(null, 0, 0);
		idle();
		View play = activity.findViewById(R.id.btn_play);
		assertTrue(play.isSelected());
		assertEquals("Lake Trio - Blue Morning", text(R.id.media_name));
		assertEquals("3:35", text(R.id.max_progress));
		// Only the playing row has the selected background.
		assertTrue(list().getAdapter().getView(0, null, list()).getBackground() != null);
		assertTrue(list().getAdapter().getView(1, null, list()).getBackground() == null);
		Intent start = lastStartedService();
		assertEquals(BackgroundPlayingService.ACTION_START, start.getAction());
		BackgroundPlayingService service = Robolectric.buildService(BackgroundPlayingService.class, start)
				.create().startCommand(0, 1).get();
		assertEquals("Blue Morning", shadowOf(service).getLastForegroundNotification().extras
				.getCharSequence(Notification.EXTRA_TITLE).toString());

		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBar);
		// A user drag to 60 s seeks to 60000 ms, and after 3 s the position loop has moved the bar
		// from there.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60, true);
		advance(3000);
		assertTrue(bar.getProgress() >= 60);
		play.performClick();
		assertFalse(play.isSelected());
		play.performClick();
		assertTrue(play.isSelected());

		// The rest of the track plays out, and completion moves to row 1, City Lights.
		advance(215900);
		assertEquals("Neon Fox - City Lights", text(R.id.media_name));
		// Repeat is turned on before the search, so City Lights replays even though the new list
		// holds only Lake Trio.
		activity.findViewById(R.id.btn_repeat).performClick();
		search("lake");
		// 202000 ms is longer than City Lights' 201000 ms, so it completes once and starts again.
		advance(202000);
		assertEquals("Neon Fox - City Lights", text(R.id.media_name));
		assertTrue(play.isSelected());
		// The new list reset current to -1, so next gives (-1+1) % 2 = 0, Blue Morning. prev then
		// wraps with (0-1+2) % 2 = 1, Rain Song.
		activity.findViewById(R.id.btn_next).performClick();
		assertEquals("Lake Trio - Blue Morning", text(R.id.media_name));
		activity.findViewById(R.id.btn_prev).performClick();
		assertEquals("Lake Trio - Rain Song", text(R.id.media_name));

		idle();
		// Back moves the task behind others instead of finishing the activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		launch.pause().stop().destroy();
		// Within MediaController, only onDestroy sends ACTION_STOP, so this is the last intent
		// after destroy.
		assertEquals(BackgroundPlayingService.ACTION_STOP, lastStartedService().getAction());
	}

	@Test
	public void pausePlayerAndRemoveMediaWorkThroughTheController() {
		list().performItemClick(null, 0, 0);
		idle();
		View play = activity.findViewById(R.id.btn_play);
		activity.pausePlayer();
		assertFalse(play.isSelected());
		// A second pause keeps the button unselected.
		activity.pausePlayer();
		assertFalse(play.isSelected());
		// Removing City Lights leaves Rain Song at row 1.
		activity.removeMediaFromController(row(1));
		assertEquals(2, rows());
		assertEquals("Rain Song", row(1).getTitle());
	}
}
