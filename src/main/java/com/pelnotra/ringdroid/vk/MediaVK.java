/*
 * Fills the Media fields that every VK item shares from its JSON object. Each subclass passes the
 * key its own id sits under, and the download id joins the owner id and the item id.
 */
package com.pelnotra.ringdroid.vk;

import com.syvivex.ringdroid.Media;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A media item of the VK service, known by its owner and its id there.
 */
public class MediaVK extends Media {
	private String id;
	private String ownerId;

	/**
	 * Reads the fields that songs and videos share; idKey names the object's id field.
	 */
	protected void parse(JSONObject o, String idKey) throws JSONException {
		// getString throws JSONException when the id or owner_id key is missing, while title and
		// duration fall back to "" and 0 through opt.
		id = o.getString(idKey);
		ownerId = o.getString("owner_id");
		// For example, owner_id "5" and id "12" give download id "5_12"; DownloadTask hashes that
		// id to key its notification.
		setDownloadId(ownerId + "_" + id);
		setTitle(o.optString("title"));
		setDuration(o.optLong("duration"));
	}

	public String getId() {
		return id;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
}
