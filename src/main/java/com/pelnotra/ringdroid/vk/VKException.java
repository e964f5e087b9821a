/*
 * Carries a VK API error whose message joins code and text; for example, code 5 and "denied" give
 * "5: denied".
 */
package com.pelnotra.ringdroid.vk;

/**
 * An error reply of the VK API, with its code and message.
 */
public class VKException extends Exception {
	private static final long serialVersionUID = 1L;

	public VKException(int code, String message) {
		super(code + ": " + message);
	}
}
