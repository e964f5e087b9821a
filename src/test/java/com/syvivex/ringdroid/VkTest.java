/*
 * Drives the VK features through the main screen and through Api directly. It covers searching and
 * paging, shared-text searches, empty and unauthorized results, logging in and out, an expired
 * session and a failed sign-in page. settings reads the preferences file VkSession keeps its state
 * in.
 */
package com.syvivex.ringdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelnotra.ringdroid.vk.Api;
import com.pelnotra.ringdroid.vk.Song;
import com.pelnotra.ringdroid.vk.VkDialog;
import com.pelnotra.ringdroid.vk.VkSession;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VkTest extends AppRun {

	private SharedPreferences settings() {
		return activity.getSharedPreferences(VkSession.PREFS_NAME, 0);
	}

	@Test
	public void searchNewListsPagesAndTellsWhatItFinds() throws Exception {
		menu(R.id.menu_search_new);
		// Before any search, the empty-list text invites a new search.
		assertEquals(activity.getString(R.string.search_new_message),
				((TextView) activity.findViewById(R.id.empty_playlist)).getText().toString());
		search("night");
		// The first page holds 10 rows and offers show_more. One more row loads on the click,
		// after which show_more is gone because all 11 results are shown.
		waitFor(rowsAre(10));
		View more = activity.findViewById(R.id.show_more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		waitFor(rowsAre(11));
		assertEquals(View.GONE, more.getVisibility());
		// A shared ACTION_SEND text starts a new search for it, which finds the single row "Night
		// Radio".
		activity.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "radio"));
		waitFor(rowsAre(1));
		assertEquals("Night Radio", row(0).getTitle());
		search("nothing like it");
		// A query that matches nothing leaves no rows and the nothing_found text.
		waitFor(rowsAre(0));
		assertEquals(activity.getString(R.string.nothing_found),
				((TextView) activity.findViewById(R.id.empty_playlist)).getText().toString());
		// Asking for the own playlist without signing in makes the server fail with error 5. The
		// app shows the code and message joined by ": ".
		activity.startSearchTask(null, SearchTask.RequestType.MY_PLAYLIST);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "5: User authorization failed".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void logInListsOwnAudioSearchesByArtistAndLogsOut() throws Exception {
		menu(R.id.menu_search_new);
		logIn();
		// Signing in stores connected_to_vk, and the own list of 2 songs loads, starting with
		// "Morning Light".
		assertTrue(settings().getBoolean("connected_to_vk", false));
		waitFor(rowsAre(2));
		assertEquals("Morning Light", row(0).getTitle());
		search("amber coast");
		// The artist search for "amber coast" gives 5 rows.
		waitFor(rowsAre(5));
		list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
		// Long-pressing a found row offers two entries. The first one drops the row, which leaves
		// 4.
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(rowsAre(4));

		// With a session, the same menu item logs out. That clears the flag and leaves an empty
		// access token.
		menu(R.id.menu_vk);
		assertFalse(settings().getBoolean("connected_to_vk", true));
		assertEquals("", VkSession.getINSTANCE(activity).getAccessToken());
	}

	@Test
	public void expiredSessionLogsInAgainAndFailedLoginSaysSo() throws Exception {
		logIn();
		// Setting VkAccessTime to 1000 makes the stored session count as expired. The VK menu item
		// then opens the sign-in dialog instead of logging out.
		settings().edit().putLong("VkAccessTime", 1000).commit();
		menu(R.id.menu_vk);
		assertTrue(ShadowDialog.getLatestDialog() instanceof VkDialog && ShadowDialog.getLatestDialog().isShowing());
		WebView web = webView();
		// A load error reported to the dialog's WebViewClient ends the sign-in with the "Auth
		// failed" toast.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "Host unreachable", "about:blank");
		assertEquals("Auth failed", ShadowToast.getTextOfLatestToast());
		new VkDialog(activity, activity, "4711").show();
		// The dialog's third argument ends up as the client_id in the sign-in URL it loads.
		assertTrue(shadowOf(webView()).getLastLoadedUrl().contains("?client_id=4711&"));
	}

	@Test
	public void apiCallsReturnWhatTheServiceHolds() throws Exception {
		logIn();
		Api api = new Api(VkSession.getINSTANCE(activity).getAccessToken());
		// Direct Api calls against the data file. The song is addressed as owner_id and song id,
		// and the counts are those of the songs and videos held there.
		Song song = api.getMediaById("1001_3");
		assertEquals("Morning Light", song.getTitle());
		assertEquals("Morning light on the water", api.getLyrics(song));
		assertEquals(5, api.getPopular(0, 2, 0, 10).size());
		assertEquals(4, api.getRecomendations("1003_7", null, 0, 10, 0).size());
		assertEquals(2, api.searchVideo("night", 0, 0, 0, 10, 0, "").size());
		assertEquals("Paper Boats clip", api.getUserVideo(10, 0).get(0).getTitle());
	}
}
