/*
 * Builds a Video from a VK object, reading only the shared fields and taking its id from "vid".
 */
package com.pelnotra.ringdroid.vk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video of the VK service.
 */
public class Video extends MediaVK {

	public static Video parse(JSONObject o) throws JSONException {
		Video video = new Video();
		video.parse(o, "vid");
		return video;
	}
}
