/*
 * Calls the VK method API over HTTP and turns replies into app objects. Each public method fills a
 * Params named after a method and passes it to getJson. getJson adds the access token, reads the
 * reply and throws VKException when the reply holds an error object. List methods then parse the
 * "response" array into Song or Video objects. The two playlist methods use the overload that also
 * sends a captcha answer when one is given, and it turns error 14 into a CaptchaException.
 * AddToPlaylistTask answers that through CaptchaDialog before repeating.
 */
package com.pelnotra.ringdroid.vk;

import android.util.Log;

import com.syvivex.ringdroid.Media;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {

	/** Read once from the system property vk.api.url, so that a run can point it elsewhere. */
	public static final String BASE_URL = System.getProperty("vk.api.url", "https://api.vk.com/method/");

	private String accessToken;

	public Api(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Any non-null "error" member is fatal: its error_code and error_msg become a VKException, and
	 * if either is missing a JSONException is raised instead.
	 */
	private void checkError(JSONObject jObject) throws JSONException,
			VKException {
		if (!jObject.isNull("error")) {
			JSONObject error = jObject.getJSONObject("error");
			int errorCode = error.getInt("error_code");
			String errorMsg = error.getString("error_msg");
			throw new VKException(errorCode, errorMsg);
		}
	}

	public ArrayList<Media> searchAudio(String query, int autoComp, int sort,
			int lyrics, int count, int offset, Boolean onlyPerfomre)
			throws IOException, VKException, JSONException {
		Params params = new Params("audio.search");
		params.put("q", query);
		params.put("auto_complete", autoComp);
		params.put("sort", sort);
		params.put("lyrics", lyrics);
		params.put("count", count);
		params.put("offset", offset);
		params.put("performer_only", onlyPerfomre ? 1 : 0);
		JSONObject jObject = getJson(params);
		JSONArray jArray = jObject.getJSONArray("response");
		ArrayList<Media> audioList = new ArrayList<Media>();
		// Index 0 is the count and is not parsed. For a 5-element response, elements 1 to 4
		// become songs.
		for (int i = 1; i < jArray.length(); i++) {
			JSONObject subObject = (JSONObject) jArray.get(i);
			Song song = Song.parse(subObject);
			audioList.add(song);
		}
		return audioList;
	}

	public ArrayList<Media> getUserAudio(int count, int offset)
			throws JSONException, IOException, VKException {
		Params params = new Params("audio.get");
		params.put("need_user", 0);
		params.put("count", count);
		params.put("offset", offset);
		JSONObject jObject = getJson(params);
		JSONArray jArray = jObject.getJSONArray("response");
		ArrayList<Media> audio = new ArrayList<Media>();
		// Unlike searchAudio, parsing starts at index 0, so every element must be a song object.
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject subObject = (JSONObject) jArray.get(i);
			Song s = Song.parse(subObject);
			audio.add(s);
		}
		return audio;
	}

	/**
	 * Joins the ids with commas, so ("1_2", "3_4") sends audios=1_2,3_4, but only the first
	 * element of the reply is parsed and returned.
	 */
	public Song getMediaById(String... params) throws JSONException,
			IOException, VKException {
		Params param = new Params("audio.getById");
		String val = "";
		for (int i = 0; i < params.length; i++) {
			val += params[i] + (i == params.length - 1 ? "" : ",");
		}
		param.put("audios", val);
		JSONObject jObject = getJson(param);
		JSONArray jArray = jObject.getJSONArray("response");
		return Song.parse((JSONObject) jArray.get(0));
	}

	public ArrayList<Media> searchVideo(String query, Integer sort,
			Integer hd, int offset, int count, Integer adult, String filters)
			throws JSONException, IOException, VKException {
		Params params = new Params("video.search");
		params.put("q", query);
		params.put("sort", sort);
		params.put("hd", hd);
		params.put("offset", offset);
		params.put("count", count);
		params.put("adult", 0);
		params.put("filters", "mp4");
		JSONObject jObject = getJson(params);
		JSONArray jArray = jObject.getJSONArray("response");

		ArrayList<Media> videos = new ArrayList<Media>();

		for (int i = 0; i < jArray.length(); i++) {
			JSONObject object = (JSONObject) jArray.get(i);
			Video video = Video.parse(object);
			videos.add(video);
		}

		return videos;
	}

	/**
	 * Adds access_token to the caller's Params, so the map is changed by the call. The URL comes
	 * from Params.getRequestUrl, with 30-second connect and read timeouts. An empty reply gives a
	 * JSONException, and a reply with an error object gives a VKException from checkError.
	 */
	public JSONObject getJson(Params params) throws IOException, JSONException,
			VKException {
		params.put("access_token", accessToken);
		URL url = new URL(params.getRequestUrl());
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		BufferedReader in = new BufferedReader(new InputStreamReader(
				connection.getInputStream(), "UTF8"));
		String jsonCode;
		try {
			// Only the first line is read, so the whole JSON reply must arrive on one line to
			// parse.
			jsonCode = in.readLine();
		} finally {
			in.close();
		}
		if (jsonCode == null) {
			throw new JSONException("JSON string is null");
		}
		JSONObject jObject = new JSONObject(jsonCode);
		checkError(jObject);
		return jObject;
	}

	public JSONObject getJson(Params params, Captcha captcha)
			throws IOException, JSONException, VKException, CaptchaException {
		params.put("access_token", accessToken);
		if (captcha != null) {
			params.put("captcha_sid", captcha.getCaptchaSid());
			params.put("captcha_key", captcha.getCaptchaText());
			System.out.println(captcha.getCaptchaText());
		}
		URL url = new URL(params.getRequestUrl());
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		BufferedReader in = new BufferedReader(new InputStreamReader(
				connection.getInputStream(), "UTF8"));
		String jsonCode;
		try {
			jsonCode = in.readLine();
		} finally {
			in.close();
		}
		if (jsonCode == null) {
			throw new JSONException("JSON string is null");
		}
		JSONObject jObject = new JSONObject(jsonCode);
		// Error 14, "captcha needed", asks for the captcha's answer with the same request.
		JSONObject error = jObject.optJSONObject("error");
		if (error != null && error.optInt("error_code") == 14) {
			throw new CaptchaException(new Captcha(error.getString("captcha_sid"),
					error.getString("captcha_img")));
		}
		// Runs after the captcha check, so error 14 leaves as CaptchaException and every other
		// error code as VKException.
		checkError(jObject);
		return jObject;
	}

	public ArrayList<Media> getUserVideo(int count, Integer offset)
			throws JSONException, IOException, VKException {
		// Without a video id, no videos filter is sent.
		return getUserVideo(count, offset, null);
	}

	public ArrayList<Media> getUserVideo(int count, Integer offset,
			String videoId) throws JSONException, IOException, VKException {
		Params params = new Params("video.get");
		params.put("count", count);
		params.put("offset", offset);
		if (videoId != null)
			params.put("videos", videoId);
		JSONObject jObject = getJson(params);
		JSONArray jArray = jObject.getJSONArray("response");
		ArrayList<Media> videos = new ArrayList<Media>();
		// Starts at 1, like searchAudio, so the reply's first element is never parsed as a video.
		for (int i = 1; i < jArray.length(); i++) {
			JSONObject object = (JSONObject) jArray.get(i);
			Video video = Video.parse(object);
			videos.add(video);
		}
		return videos;
	}

	/**
	 * A song without a lyrics id gets empty lyrics, and no request is made. Otherwise the reply's
	 * response.text is stored on the song and returned through its getter.
	 */
	public String getLyrics(Song s) throws JSONException, IOException,
			VKException {
		if (s.getLyricsId() == null) {
			s.setLyricsText("");
			return "";
		}
		Params params = new Params("audio.getLyrics");
		params.put("lyrics_id", s.getLyricsId());
		JSONObject jObject = getJson(params);
		JSONObject response = (JSONObject) jObject.get("response");
		String text = response.getString("text");
		s.setLyricsText(text);
		return s.getLyricsText();
	}

	/**
	 * target_audio and user_id are sent only when non-null; offset, count and shuffle are always
	 * sent.
	 */
	public ArrayList<Media> getRecomendations(String targetAudio, String userId,
			Integer offset, Integer count, Integer shuffle)
			throws JSONException, IOException, VKException {
		Params params = new Params("audio.getRecommendations");
		if (targetAudio != null) {
			params.put("target_audio", targetAudio);
		}
		if (userId != null) {
			params.put("user_id", userId);
		}
		params.put("offset", offset);
		params.put("count", count);
		params.put("shuffle", shuffle);
		JSONObject jObject = getJson(params);
		JSONArray jArray = jObject.getJSONArray("response");
		ArrayList<Media> songs = new ArrayList<Media>();
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject object = (JSONObject) jArray.get(i);
			Song song = Song.parse(object);
			songs.add(song);
		}
		return songs;
	}

	/**
	 * genre_id is optional in the same way; only_eng, offset and count are always sent.
	 */
	public ArrayList<Media> getPopular(Integer onlyEng, Integer genreId,
			Integer offset, Integer count) throws JSONException, IOException,
			VKException {
		Params params = new Params("audio.getPopular");
		params.put("only_eng", onlyEng);
		if (genreId != null) {
			params.put("genre_id", genreId);
		}
		params.put("offset", offset);
		params.put("count", count);
		JSONObject jObject = getJson(params);
		JSONArray jArray = jObject.getJSONArray("response");
		ArrayList<Media> songs = new ArrayList<Media>();
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject object = (JSONObject) jArray.get(i);
			Song song = Song.parse(object);
			songs.add(song);
		}
		return songs;
	}

	/**
	 * Owner "0", which AddToPlaylistTask sets after a removal, selects audio.restore with the
	 * user's id as owner. Any other owner selects audio.add with the song's own owner id. For
	 * owner "0" and user "123", the call is audio.restore with owner_id=123 and the song's
	 * audio_id.
	 */
	public Boolean addSongToPlayList(MediaVK song, String userId,
			Captcha captcha) throws JSONException, IOException, VKException,
			CaptchaException {
		Params params = new Params(song.getOwnerId().equals("0") ? "audio.restore"
				: "audio.add");
		params.put("audio_id", song.getId());
		params.put("owner_id",
				song.getOwnerId().equals("0") ? userId : song.getOwnerId());
		params.put("v", "5.0");
		String response = null;
		try {
			response = getJson(params, captcha).toString();
			Log.d("Api", "audio.add response: " + response);
		} catch (JSONException e) {
			Log.d("Api", "" + e.getMessage());
			throw e;
		}

		// A parsed JSONObject prints at least "{}", so any reply that got past getJson gives true;
		// failures arrive only as exceptions.
		return response.length() > 0;
	}

	public Boolean removeSongFromPlayList(Song song, Captcha captcha)
			throws IOException, JSONException, VKException, CaptchaException {
		// Deletes with the song's own owner id; the result follows the same rule as
		// addSongToPlayList.
		Params params = new Params("audio.delete");
		params.put("audio_id", song.getId());
		params.put("owner_id", song.getOwnerId());
		params.put("v", "5.0");
		String call = getJson(params, captcha).toString();
		Log.d("Api", "audio.delete response: " + call);
		return call.length() > 0;

	}

}
