/*
 * Holds the arguments of one VK method call, sorted by key because it is a TreeMap. getRequestUrl
 * writes BASE_URL, the method name, then key=value pairs with each value URI-encoded. For
 * audio.get with count 5 and offset 0, the query reads count=5&offset=0. put stores any object's
 * toString.
 */
package com.pelnotra.ringdroid.vk;

import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

public class Params extends TreeMap<String, String> {

	private static final long serialVersionUID = 3121679067245034776L;

	private String methodName;

	public Params(String methodName) {
		super();
		this.methodName = methodName;
	}

	public String getRequestUrl() {
		String url = Api.BASE_URL + methodName + "?";
		String query = "";
		for (Map.Entry<String, String> e : entrySet()) {
			if (query.length() != 0)
				query += "&";
			query += e.getKey() + "=" + Uri.encode(e.getValue());
		}
		url += query;
		return url;
	}

	public String put(String key, Object obj) {
		return super.put(key, obj.toString());
	}
}
