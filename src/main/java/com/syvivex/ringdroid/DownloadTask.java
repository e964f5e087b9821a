/*
 * Streams media.getUrl() in 8 KB blocks on a pool thread into the public music folder, saved as
 * "author - title.mp3". Each block publishes a percentage, and the main thread shows it in an
 * ongoing notification keyed by the hash of the download id. error is the only state the two
 * threads share: doInBackground writes it, and onPostExecute and getError read it afterwards. The
 * end of the task removes the notification; only onPostExecute then toasts the error or a finished
 * message.
 */
package com.syvivex.ringdroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one media file into the device's music folder, with its progress in a notification.
 * A cancelled or failed download leaves no file behind.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Void> {
	private Context context;
	private Media media;
	private String error;
	private int progress;

	public DownloadTask(Context context, Media media) {
		this.context = context;
		this.media = media;
	}

	@Override
	protected void onPreExecute() {
		notifyProgress();
	}

	@Override
	protected Void doInBackground(Void... params) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		File file = new File(dir, media.getAuthor() + " - " + media.getTitle() + ".mp3");
		// An existing file is reported rather than overwritten, and this early return skips the
		// delete below, so that file stays in place.
		if (file.exists()) {
			error = context.getString(R.string.file_exist);
			return null;
		}
		try {
			dir.mkdirs();
			URLConnection connection = new URL(media.getUrl()).openConnection();
			int length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int total = 0;
				int read;
				// Cancellation is checked before every read, so a cancelled task stops after the
				// block it is writing.
				while (!isCancelled() && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					total += read;
					// The product is taken as a long so large files cannot overflow int; for
					// example, 3,000,000 of 6,000,000 bytes gives 50. An unknown length (-1)
					// publishes 0 throughout.
					publishProgress(length > 0 ? (int) (total * 100L / length) : 0);
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			// Cancelling interrupts the read; that is no failure.
			error = isCancelled() ? null : e.toString();
		}
		// Whether cancelled or failed, the partial file is removed.
		if (isCancelled() || error != null) {
			file.delete();
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Many blocks fall within one percent, so only a change rebuilds the notification; 100
		// updates at most reach NotificationManager.
		if (values[0] != progress) {
			progress = values[0];
			notifyProgress();
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		// After cancel, AsyncTask calls onCancelled instead, which removes the notification
		// without a toast.
		deleteNotify();
		IO.showNotify(context, error != null ? error : context.getString(R.string.download_finished));
	}

	@Override
	protected void onCancelled() {
		deleteNotify();
	}

	private NotificationManager getManager() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@SuppressWarnings("deprecation")
	private void notifyProgress() {
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(media.getTitle())
				.setProgress(100, progress, false).setOngoing(true).build();
		// The same hash is used in deleteNotify, so both address this download's notification.
		getManager().notify(media.getDownloadId().hashCode(), notification);
	}

	/**
	 * Removes this download's notification.
	 */
	public void deleteNotify() {
		getManager().cancel(media.getDownloadId().hashCode());
	}

	public void myExecute() {
		// On the thread pool several downloads run at once instead of queuing one after another.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public Media getMedia() {
		return media;
	}

	/**
	 * Null unless the download failed; file_exist's text when the file was already there.
	 */
	public String getError() {
		return error;
	}

	public int getProgress() {
		return progress;
	}
}
