/*
 * Shows a short toast; DownloadTask uses it for its finished or error message.
 */
package com.syvivex.ringdroid;

import android.content.Context;
import android.widget.Toast;

public class IO {

	/**
	 * Shows the text to the user.
	 */
	public static void showNotify(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
