/*
 * Robolectric base that rebuilds the app's surroundings before every test and offers helpers that
 * drive the UI as a user would. start inserts seven tracks through MediaStoreStub and registers
 * playable media for them and for sixteen VkApiStub audio URLs. It then binds the real
 * DownloadService and launches MainActivity, and that order matters, because the activity reads
 * the media and binds at launch. menu, search and logIn act on the visible views, and waitFor
 * pumps the main looper until background tasks have delivered.
 */
package com.syvivex.ringdroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnotra.ringdroid.vk.VkDialog;
import com.pelnotra.ringdroid.vk.VkSession;
import com.syvivex.ringdroid.stubs.MediaStoreStub;
import com.syvivex.ringdroid.stubs.VkApiStub;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as its host would: the media database and the VK API stand-ins running, the API
 * setting pointed at the stand-in, DownloadService bound, then MainActivity launched. The VK
 * stand-in is shared by every test, since the API's address is read once, and starts each test
 * from its data as shipped.
 */
public abstract class AppRun {
	/**
	 * Created by the first test only and kept in a static for the rest of the run.
	 */
	static VkApiStub stub;

	protected Application app;
	protected ActivityController<MainActivity> launch;
	protected MainActivity activity;
	protected DownloadService downloads;

	@Before
	public void start() throws Exception {
		if (stub == null) {
			stub = new VkApiStub(0);
			// Set before any launch, so the first read of vk.api.url already sees the VkApiStub
			// address.
			System.setProperty("vk.api.url", stub.getBaseUrl() + "/method/");
		}
		stub.reset();
		app = RuntimeEnvironment.getApplication();
		// Clearing VkSession's private static INSTANCE makes the next getINSTANCE build a new
		// session, so a login does not carry over between tests.
		Field session = VkSession.class.getDeclaredField("INSTANCE");
		session.setAccessible(true);
		session.set(null, null);
		// Registered before the inserts, so track() writes into MediaStoreStub.
		Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
		Uri ext = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri in = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		// Durations are in milliseconds; 215900 ms is 215 s, which shows as "3:35".
		track(ext, "/sdcard/Music/blue.mp3", "Blue Morning", "Lake Trio", "Waters", 215900, "is_music");
		track(ext, "/sdcard/Music/rain.mp3", "Rain Song", "Lake Trio", "Clouds", 184000, "is_music");
		// skip.ogg is the one music track the lists leave out, so music shows three of four rows.
		track(ext, "/sdcard/Music/skip.ogg", "Skipped Tune", "Lake Trio", "Clouds", 99000, "is_music");
		track(ext, "/sdcard/Music/city.mp3", "City Lights", "Neon Fox", "Nights", 201000, "is_music");
		track(in, "/system/media/bell.mp3", "Bell", "Android", "Tones", 3000, "is_ringtone");
		track(in, "/system/media/wake.mp3", "Wake Up", "Android", "Tones", 4000, "is_alarm");
		track(in, "/system/media/ping.mp3", "Ping", "Android", "Tones", 1000, "is_notification");
		// ShadowMediaPlayer rejects data sources that have no registered info, so audio ids 1 to
		// 16 are each given a 200000 ms media.
		for (int aid = 1; aid <= 16; aid++) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stub.getBaseUrl() + "/audio/" + aid + ".mp3"),
					new ShadowMediaPlayer.MediaInfo(200000, 0));
		}
		downloads = Robolectric.setupService(DownloadService.class);
		// A bind to DownloadService now returns the real service's binder, so the activity talks
		// to downloads directly.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				downloads.onBind(null));
		// setup creates, starts, resumes and shows the activity, and idle then runs the work it
		// posted.
		launch = Robolectric.buildActivity(MainActivity.class).setup();
		activity = launch.get();
		idle();
	}

	@After
	public void stopTimer() {
		// Destroys the DownloadService that start created, so it does not live into the next test.
		downloads.onDestroy();
	}

	private void track(Uri volume, String path, String title, String artist, String album, long ms, String category) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DATA, path);
		// The display name is the part after the last slash, for example "blue.mp3".
		values.put(MediaStore.Audio.Media.DISPLAY_NAME, path.substring(path.lastIndexOf('/') + 1));
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.ALBUM, album);
		values.put(MediaStore.Audio.Media.DURATION, ms);
		// Setting the category column to 1 places the track in that list.
		values.put(category, 1);
		app.getContentResolver().insert(volume, values);
		// Registering the path with its length lets playback of the track complete after ms of
		// looper time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
	}

	protected static void idle() {
		// Runs every task due now on the paused main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as background tasks finish. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 15 s of wall time. Each pass idles, checks the condition and sleeps 10
		// ms, so background threads can progress.
		long end = System.currentTimeMillis() + 15000;
		for (idle(); !condition.call(); idle()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	protected ListView list() {
		return (ListView) activity.findViewById(R.id.list);
	}

	protected int rows() {
		// Footers are counted by the adapter, so they are subtracted; for example, 3 tracks plus a
		// footer give 3.
		return list().getAdapter().getCount() - list().getFooterViewsCount();
	}

	protected Callable<Boolean> rowsAre(final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return rows() == count;
			}
		};
	}

	protected Media row(int position) {
		return (Media) list().getAdapter().getItem(position);
	}

	protected Intent lastStartedService() {
		List<Intent> started = shadowOf(app).getAllStartedServices();
		// Returns the most recent startService intent, and throws when none was started.
		return started.get(started.size() - 1);
	}

	/** Opens the options popup and taps an entry. */
	protected void menu(int entry) {
		activity.findViewById(R.id.options).performClick();
		// The entry is found in Robolectric's latest popup, which the click above has just opened.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
		idle();
	}

	/** Types the request and presses Enter. */
	protected void search(String request) {
		EditText box = (EditText) activity.findViewById(R.id.search_request);
		box.setText(request);
		// Sends the keyboard's search action to the box.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The WebView of the sign-in dialog shown last. */
	protected static WebView webView() throws Exception {
		// mWebView is private in VkDialog, so reflection reads it from the latest dialog.
		Field field = VkDialog.class.getDeclaredField("mWebView");
		field.setAccessible(true);
		return (WebView) field.get(ShadowDialog.getLatestDialog());
	}

	/**
	 * Signs in through the options popup: the stand-in's authorize page answers the dialog's own
	 * request, and its redirect goes to the dialog's WebViewClient as the WebView would hand it on.
	 */
	protected void logIn() throws Exception {
		menu(R.id.menu_vk);
		WebView web = webView();
		String asked = shadowOf(web).getLastLoadedUrl();
		// The dialog's query string is passed unchanged. Redirects are off so that the Location
		// header can be read.
		HttpURLConnection page = (HttpURLConnection) new URL(stub.getBaseUrl() + "/oauth/authorize?"
				+ asked.substring(asked.indexOf('?') + 1)).openConnection();
		page.setInstanceFollowRedirects(false);
		// The dialog's client sees the redirect URL as a starting page, which is where it picks up
		// the sign-in result.
		shadowOf(web).getWebViewClient().onPageStarted(web, page.getHeaderField("Location"), null);
		idle();
	}
}
