/*
 * Holds a track's fields as plain getters and setters, which parsers such as MediaVK.parse fill.
 * url is both what MediaController plays and what DownloadTask fetches. downloadId keys the
 * download notification, and duration feeds the seek bar and the m:ss labels.
 */
package com.syvivex.ringdroid;

/**
 * One track: a device file or a remote one. Duration is in seconds, size in bytes.
 */
public class Media {
	private String downloadId;
	private String title;
	private String author;
	private String url;
	private long duration;
	private long size;

	public String getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(String downloadId) {
		this.downloadId = downloadId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
