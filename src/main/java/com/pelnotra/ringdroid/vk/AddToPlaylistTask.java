/*
 * Adds a song to, or removes it from, the user's audio list off the main thread, and repeats the
 * request with the user's answer when the server asks for a captcha. doInBackground calls Api with
 * the current captcha, and a CaptchaException keeps the new one. onPostExecute then shows a
 * CaptchaDialog with this task as listener instead of updating the song. onReceived sets the typed
 * answer and runs a copy of the task, since an AsyncTask can execute only once.
 */
package com.pelnotra.ringdroid.vk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;

import org.json.JSONException;

public class AddToPlaylistTask extends AsyncTask<MediaVK, Void, Boolean>
		implements CaptchaDialog.CapthaReceivedListener {

	private Context context;
	private Boolean remove;
	private Captcha captcha;
	private MediaVK media;
	private Boolean isNew;

	public AddToPlaylistTask(Context context, Boolean remove) {
		this.context = context;
		this.remove = remove;
	}

	private AddToPlaylistTask(AddToPlaylistTask task) {
		this.isNew = task.isNew();
		this.context = task.getContext();
		this.remove = task.isRemoveTask();
		this.media = task.getMedia();
		this.captcha = task.getCaptcha();
	}

	private Captcha getCaptcha() {
		return captcha;
	}

	private MediaVK getMedia() {
		return media;
	}

	private Boolean isRemoveTask() {
		return remove;
	}

	private Context getContext() {
		return context;
	}

	private Boolean isNew() {
		return isNew;
	}

	@Override
	protected Boolean doInBackground(MediaVK... params) {
		this.media = params[0];
		Api vkApi = new Api(VkSession.getINSTANCE(context).getAccessToken());
		try {
			isNew = remove ? vkApi.removeSongFromPlayList((Song) params[0],
					captcha) : vkApi.addSongToPlayList((Song) params[0],
					VkSession.getINSTANCE(context).getUserId(), captcha);
			// Cleared after success so onPostExecute does not ask for a captcha again.
			captcha = null;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (VKException e) {
			e.printStackTrace();
			return false;
		} catch (CaptchaException e) {
			// The result stays true here; the non-null captcha is what sends onPostExecute to the
			// dialog.
			captcha = e.getCaptcha();
			e.printStackTrace();
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (captcha != null) {
			new CaptchaDialog(context, captcha, this).show();
		} else if (result) {
			// Owner "0" after a removal makes a later add in Api.addSongToPlayList use
			// audio.restore with the user's id.
			media.setOwnerId(remove ? "0" : VkSession.getINSTANCE(context)
					.getUserId());
		}
	}

	@SuppressLint("NewApi")
	public void myExecute(Song... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// if we are on a Honeycomb+ device, allow execution of multiple
			// AsyncTasks at the same time.
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			super.execute(params);
		}
	}

	@Override
	public void onReceived(String text) {
		captcha.setCaptchaText(text);
		// The retry uses plain execute, not myExecute.
		new AddToPlaylistTask(this).execute(media);

	}
}
