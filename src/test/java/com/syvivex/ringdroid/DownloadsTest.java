/*
 * Exercises downloading from the main screen and managing the results on DownloadActivity, on top
 * of AppRun's running activity and its downloads manager. The helpers feed the tests: read turns a
 * stream into bytes, saved names the file the app should write, media builds Media records, and
 * finished builds a condition for waitFor that counts finished tasks. One test saves a row and
 * checks that it is saved only once. Another checks that a fourth download is queued. The last
 * fills the download list with failed, hanging and queued tasks, then cancels, removes, retries
 * and deletes them through the list's dialogs.
 */
package com.syvivex.ringdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends AppRun {

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads one byte at a time until read returns -1, then closes the stream, so the caller's
		// stream is used up and closed.
		for (int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		in.close();
		return out.toByteArray();
	}

	private File saved(Media m) {
		// This path must match the name the download is saved under. For media("broken", ...) it
		// is "Test - broken.mp3" in the public Music directory.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				m.getAuthor() + " - " + m.getTitle() + ".mp3");
	}

	private Callable<Boolean> finished(final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				int done = 0;
				// Counts the tasks whose status is FINISHED, whatever their outcome; failed
				// downloads count too.
				for (DownloadTask task : downloads.getTasks()) {
					done += task.getStatus() == AsyncTask.Status.FINISHED ? 1 : 0;
				}
				// The count must be exact. With two tasks, finished(1) holds only while one of
				// them has finished and the other has not.
				return done == count;
			}
		};
	}

	private Media media(String id, String url) {
		Media m = new Media();
		// The title repeats the id and the author is fixed, so saved() for such media gives "Test
		// - <id>.mp3".
		m.setDownloadId(id);
		m.setTitle(id);
		m.setAuthor("Test");
		m.setUrl(url);
		return m;
	}

	/** Searches the remote audio and taps the rows' download button after playing each. */
	private void downloadRows(int... positions) throws Exception {
		menu(R.id.menu_search_new);
		search("night");
		waitFor(rowsAre(10));
		for (int position : positions) {
			// The item click passes a null view and uses the position as the id. Each click
			// selects the row before the download button is pressed.
			list().performItemClick(null, position, position);
			activity.findViewById(R.id.btn_download).performClick();
		}
	}

	@Test
	public void downloadButtonSavesTheServedFileOnce() throws Exception {
		// Row 0 is tapped twice. The second tap comes while the first download runs, so the latest
		// toast is still the downloading message, and finished(1) expects a single task.
		downloadRows(0, 0);
		assertEquals(activity.getString(R.string.media_is_downloading), ShadowToast.getTextOfLatestToast());
		waitFor(finished(1));
		// The bytes served at the row's URL must equal the bytes written to disk.
		assertArrayEquals(read(new URL(row(0).getUrl()).openStream()), read(new FileInputStream(saved(row(0)))));
		// Now that the file exists, another tap is refused with the file_exist toast.
		activity.findViewById(R.id.btn_download).performClick();
		assertEquals(activity.getString(R.string.file_exist), ShadowToast.getTextOfLatestToast());

		downloads.cleanFinished();
		// After cleanFinished, a task for the same row is started again next to one whose URL is a
		// bare path without a scheme.
		downloads.startNewTask(activity, row(0));
		downloads.startNewTask(activity, media("broken", "/sdcard/none.mp3"));
		waitFor(finished(2));
		// Task 0, the repeated row, finishes with file_exist as its error, because the file is
		// already on disk.
		assertEquals(activity.getString(R.string.file_exist), downloads.getTasks()[0].getError());
		downloads.cleanFinished();
		assertEquals(1, downloads.getTasks().length);
		// After the second cleanFinished only one task is left, and its error mentions "no
		// protocol". That is the broken task.
		assertTrue(downloads.getTasks()[0].getError().contains("no protocol"));
	}

	@Test
	public void aFourthDownloadWaitsForTheTimer() throws Exception {
		// Rows 1 to 4 are tapped, four downloads in all. The latest toast reports the
		// added-in-order message.
		downloadRows(1, 2, 3, 4);
		assertEquals(activity.getString(R.string.download_added_in_order), ShadowToast.getTextOfLatestToast());
		// The fourth task has not started yet. It still finishes later, because
		// waitFor(finished(4)) needs all four.
		assertEquals(AsyncTask.Status.PENDING, downloads.getTasks()[3].getStatus());
		waitFor(finished(4));
		assertTrue(saved(row(4)).exists());
	}

	@Test
	public void downloadActivityListsTasksAndActsOnThem() throws Exception {
		// The menu item starts DownloadActivity, which is built from the intent it sent. With no
		// tasks yet, the empty label shows.
		shadowOf(activity).clickMenuItem(R.id.main_menu_downloads);
		DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.downloads_label).getVisibility());

		// A loopback socket on a free port, with a backlog of 10, that never accepts. Connections
		// to it get no reply, so downloads from it stay running until the socket closes.
		ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		try {
			// First a task that fails at once, with no scheme in its URL, so the list starts with
			// a finished failure.
			downloads.startNewTask(activity, media("failed", "/sdcard/none.mp3"));
			waitFor(finished(1));
			// Then four tasks against the silent socket. The first three run, and "queued" stays
			// waiting at index 4.
			for (String id : new String[] { "slow1", "slow2", "slow3", "queued" }) {
				downloads.startNewTask(activity, media(id, "http://127.0.0.1:" + silent.getLocalPort() + "/" + id));
			}
			// A fresh DownloadActivity is built without an intent. Now that tasks exist, the empty
			// label is invisible.
			screen = Robolectric.buildActivity(DownloadActivity.class).setup().get();
			ListView rows = (ListView) screen.findViewById(R.id.downloads_list);
			assertEquals(View.INVISIBLE, screen.findViewById(R.id.downloads_label).getVisibility());
			// The row at position 4 is the "queued" task, and it shows the Waiting state.
			View queued = rows.getAdapter().getView(4, null, rows);
			assertEquals("Waiting", ((TextView) queued.findViewById(R.id.download_state)).getText().toString());

			// Tapping row 1 (slow1) and taking the dialog's first item cancels that running task.
			// The task stays in the list.
			rows.performItemClick(null, 1, 1);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			assertTrue(downloads.getTasks()[1].isCancelled());
			// A slot is free, but the timer leaves starting the queued task to the main thread.
			Thread.sleep(5100);
			// The queued task has still not started after the sleep, so the next tap acts on a
			// task that never ran.
			assertEquals(AsyncTask.Status.PENDING, downloads.getTasks()[4].getStatus());
			// The same first item on the pending row removes it, so five tasks become four.
			rows.performItemClick(null, 4, 4);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			assertEquals(4, downloads.getTasks().length);

			DownloadTask failed = downloads.getTasks()[0];
			// Tapping the failed row 0 and pressing the positive button retries it.
			rows.performItemClick(null, 0, 0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			// The retry drops the old task and appends a new one for the same media. [failed,
			// slow1, slow2, slow3] becomes [slow1, slow2, slow3, retry], so the retry is at index
			// 3.
			assertNotSame(failed, downloads.getTasks()[3]);
			assertEquals(failed.getMedia(), downloads.getTasks()[3].getMedia());
			// The retry uses the same bad URL, so it fails again and becomes the one finished
			// task.
			waitFor(finished(1));
			rows.performItemClick(null, 3, 3);
			AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
			// The negative button on the retried row's dialog removes that task, which leaves
			// three.
			choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
			assertEquals(3, downloads.getTasks().length);

			// deleteAllTasks empties the list even though tasks are still hanging on the socket.
			downloads.deleteAllTasks(DownloadActivity.class);
			assertEquals(0, downloads.getTasks().length);
		} finally {
			// Closed even when an assertion fails, so the port does not outlive the test.
			silent.close();
		}
	}
}
