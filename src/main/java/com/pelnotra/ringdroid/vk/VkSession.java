/*
 * Keeps the OAuth session in a private SharedPreferences file through a lazily created singleton.
 * saveAccessToken stores the token, its lifetime and the user id, together with the save time in
 * seconds. getFullAccessToken reads these back and returns null once the lifetime has run out, and
 * resetAccessToken blanks them. getAccessToken(String) parses the three values out of a redirect
 * URL fragment so they can be handed to saveAccessToken.
 */
package com.pelnotra.ringdroid.vk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VkSession {

	private static VkSession INSTANCE = null;
	private SharedPreferences _prefs;
	private SharedPreferences.Editor editor;
	public static final String PREFS_NAME = "com.music_without_conn:Settings";

	private VkSession() {
	}

	/**
	 * Only the context passed on the first call opens the preferences; later contexts are ignored.
	 */
	public static VkSession getINSTANCE(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new VkSession();
			INSTANCE._prefs = context.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			INSTANCE.editor = INSTANCE._prefs.edit();
		}
		return INSTANCE;
	}

	/**
	 * @return {@code accessToken, epiresIn, userId, loginTime}
	 */
	public String[] getFullAccessToken() {
		// A loginTime of 0 (never saved, or reset) skips the expiry check. In that case the stored
		// strings are returned as they are, and after a reset they are empty. Long.valueOf throws
		// NumberFormatException if the stored lifetime is not a number.
		Long loginTime = _prefs.getLong("VkAccessTime", 0);
		if (!loginTime.equals(0L)) {
			long expiresIn = Long.valueOf(_prefs.getString("VkExpiresIn", "0"));
			// For example, loginTime 1000 with expiresIn "86400" expires at 87400 seconds; from
			// that second on, null is returned.
			if ((loginTime + expiresIn) <= (System.currentTimeMillis() / 1000)) {
				return null; // user is unauthorized
			}
		}
		return new String[] { _prefs.getString("VkAccessToken", ""),
				_prefs.getString("VkExpiresIn", ""),
				_prefs.getString("VkUserId", ""), String.valueOf(loginTime) };
	}

	public String getAccessToken() {
		return _prefs.getString("VkAccessToken", "");
	}

	public void resetAccessToken() {
		editor.putString("VkAccessToken", "");
		editor.putString("VkExpiresIn", "");
		editor.putString("VkUserId", "");
		editor.putLong("VkAccessTime", 0);
		editor.putBoolean("connected_to_vk", false);
		editor.commit();
	}

	public void saveAccessToken(String accessToken, String expiresIn,
			String userId) {
		editor.putString("VkAccessToken", accessToken);
		editor.putString("VkExpiresIn", expiresIn);
		editor.putString("VkUserId", userId);
		// Stored in seconds so it adds directly to expiresIn in getFullAccessToken.
		editor.putLong("VkAccessTime", (System.currentTimeMillis() / 1000)); // save
																				// in
																				// seconds
		editor.putBoolean("connected_to_vk", true);
		editor.commit();
	}

	public String[] getAccessToken(String url) {
		// A URL without '#' throws ArrayIndexOutOfBoundsException here.
		String urlParams = url.split("#")[1];
		String[] result = new String[3];
		// The token and expiry patterns need a trailing '&', but the user id pattern does not. Any
		// value not found stays null. For example, "access_token=abc1&expires_in=0&user_id=42"
		// yields {"abc1", "0", "42"}.
		Pattern access_token_pattern = Pattern
				.compile("access_token=([0-9A-z]*)&");
		Pattern expires_in_pattern = Pattern.compile("expires_in=([0-9]*)&");
		Pattern user_id_pattern = Pattern.compile("user_id=([0-9A-z]*)");
		Matcher access_token_matcher = access_token_pattern
				.matcher(urlParams);
		Matcher expires_in_matcher = expires_in_pattern.matcher(urlParams);
		Matcher user_id_matcher = user_id_pattern.matcher(urlParams);
		if (access_token_matcher.find()) {
			result[0] = access_token_matcher.group(1);
		}
		if (expires_in_matcher.find()) {
			result[1] = expires_in_matcher.group(1);
		}
		if (user_id_matcher.find()) {
			result[2] = user_id_matcher.group(1);
		}
		return result;
	}

	public String getUserId() {
		return _prefs.getString("VkUserId", "");
	}
}
