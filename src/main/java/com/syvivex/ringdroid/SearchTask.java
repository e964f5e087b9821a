/*
 * One-shot task that fetches a page of COUNT (10) audio items through Api, using the session's
 * access token, and hands it to MediaController.setMediaList. Offset 0 replaces the list, and any
 * other offset appends to it. Network, API or JSON failures become a long toast and leave the list
 * untouched. After the task completes, hideFooter tells whether a further page can exist.
 */
package com.syvivex.ringdroid;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelnotra.ringdroid.vk.Api;
import com.pelnotra.ringdroid.vk.VKException;
import com.pelnotra.ringdroid.vk.VkSession;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Fetches one page of remote audio and hands it to the controller: a new list at the first page,
 * appended after it.
 */
public class SearchTask extends AsyncTask<Void, Void, ArrayList<Media>> {

	public enum RequestType {
		SEARCH, SEARCH_VK, SEARCH_BY_ARTIST, MY_PLAYLIST;

		/**
		 * VK requests page by item offset, the plain search by page number.
		 */
		public boolean isVk() {
			// Every type except SEARCH takes an item offset.
			return this != SEARCH;
		}
	}

	private static final int COUNT = 10;

	private MainActivity activity;
	private MediaController controller;
	private String request;
	private RequestType requestType;
	/**
	 * A task whose offset was never set asks for the first page; the unit of offset depends on
	 * isVk.
	 */
	private Integer offset = 0;
	private Integer genreId;
	private String recommendedMediaId;
	private String error;
	private int found;

	public SearchTask(MainActivity activity, MediaController controller, String request,
			RequestType requestType) {
		this.activity = activity;
		this.controller = controller;
		this.request = request;
		this.requestType = requestType;
	}

	@Override
	protected ArrayList<Media> doInBackground(Void... params) {
		Api api = new Api(VkSession.getINSTANCE(activity).getAccessToken());
		try {
			switch (requestType) {
			case MY_PLAYLIST:
				return api.getUserAudio(COUNT, offset);
			case SEARCH:
				// The page number becomes an item offset; for example, page 2 asks from item 20.
				return api.searchAudio(request, 1, 2, 0, COUNT, offset * COUNT, false);
			default:
				// SEARCH_VK and SEARCH_BY_ARTIST differ only in the final flag.
				return api.searchAudio(request, 1, 2, 0, COUNT, offset,
						requestType == RequestType.SEARCH_BY_ARTIST);
			}
		} catch (IOException e) {
			error = e.toString();
		} catch (VKException e) {
			error = e.getMessage();
		} catch (JSONException e) {
			error = e.toString();
		}
		// This is reached only after a caught exception, so error is set whenever the result is
		// null here.
		return null;
	}

	@Override
	protected void onPostExecute(ArrayList<Media> result) {
		// Returning before result is read keeps a failed task from touching the list.
		if (error != null) {
			Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
			return;
		}
		found = result.size();
		// A nonzero offset appends the page to the list already shown.
		controller.setMediaList(result, offset != 0);
	}

	/**
	 * A page shorter than the count is the last one.
	 */
	public boolean hideFooter() {
		// found is 0 until onPostExecute sets it, so this is true before completion and after an
		// error. A full page of 10 keeps the footer, while 7 hides it.
		return found < COUNT;
	}

	@SuppressLint("NewApi")
	public void myExecute() {
		// A pool thread keeps a search from waiting behind other AsyncTasks, such as running
		// downloads.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public String getRequest() {
		return request;
	}

	public RequestType getRequestType() {
		return requestType;
	}

	public Integer getOffset() {
		return offset;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	public Integer getCount() {
		return COUNT;
	}

	public Integer getGenreId() {
		return genreId;
	}

	public void setGenreId(Integer genreId) {
		this.genreId = genreId;
	}

	public void setRecommendedMediaId(String recommendedMediaId) {
		this.recommendedMediaId = recommendedMediaId;
	}
}
