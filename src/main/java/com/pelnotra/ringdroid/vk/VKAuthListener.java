/*
 * Callback pair for an authorization flow: onComplete receives the access token, onError a
 * message.
 */
package com.pelnotra.ringdroid.vk;

public interface VKAuthListener {
	public void onComplete(String accessToken);

	public void onError(String message);
}
