/*
 * Fetches the bitmap at urls[0] on a background thread, ignoring any further URLs, and sets it on
 * the constructor's view on the main thread. An I/O failure is printed and yields a null bitmap.
 */
package com.pelnotra.ringdroid.vk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from a URL and sets it on the view.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView imageView;

	public DownloadImageTask(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			InputStream in = new URL(urls[0]).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A null bitmap clears the image, whether it comes from a failed fetch or from a stream
		// BitmapFactory could not decode.
		imageView.setImageBitmap(bitmap);
	}
}
