/*
 * Builds a Song from a VK audio object: the shared fields under "aid", then artist, URL and lyrics
 * id. lyricsText is never parsed and is set only through its setter.
 */
package com.pelnotra.ringdroid.vk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An audio track of the VK service, with the id of its lyrics if it has any.
 */
public class Song extends MediaVK {
	private String lyricsId;
	private String lyricsText;

	public static Song parse(JSONObject o) throws JSONException {
		Song song = new Song();
		song.parse(o, "aid");
		song.setAuthor(o.optString("artist"));
		song.setUrl(o.optString("url"));
		// When the key is absent lyricsId stays null, so null marks a track with no lyrics id.
		song.lyricsId = o.has("lyrics_id") ? o.getString("lyrics_id") : null;
		return song;
	}

	public String getLyricsId() {
		return lyricsId;
	}

	public String getLyricsText() {
		return lyricsText;
	}

	public void setLyricsText(String lyricsText) {
		this.lyricsText = lyricsText;
	}
}
