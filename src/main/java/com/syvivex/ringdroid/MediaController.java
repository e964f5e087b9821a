/*
 * Owns the playing MediaPlayer and the main screen's controls; the setters must hand every view in
 * before setHandlers is called. setMediaList builds the queue from search pages, and setMedia or
 * the buttons pick an index into it. play creates a fresh player that prepares asynchronously;
 * onPrepared starts it, passes title and author to BackgroundPlayingService, and begins the
 * once-a-second position loop in run. When a track completes, repeat replays the same media, and
 * otherwise playNext moves on. releasePlayer runs before every new player, so the old one and its
 * pending position update are gone first.
 */
package com.syvivex.ringdroid;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Plays the listed media through MediaPlayer and drives the controls of the main screen.
 */
public class MediaController implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		Runnable {

	private MainActivity activity;
	private TextView mediaName;
	private SeekBar seekBar;
	private View playPrevBtn;
	private View playPauseBtn;
	private View playNextBtn;
	private View repeatBtn;
	private View downloadBtn;
	private View shuffleBtn;
	private TextView currentPosition;
	private TextView maxProgress;
	private View controllerCont;
	private ArrayList<Media> mediaList = new ArrayList<Media>();
	/**
	 * current indexes mediaList, with -1 when nothing from the present list was chosen. media
	 * stays the last played item even after the list is replaced.
	 */
	private int current = -1;
	private Media media;
	private MediaPlayer player;
	/**
	 * Handler() binds to the constructing thread's looper, so run and its repeats execute on that
	 * thread.
	 */
	private Handler handler = new Handler();
	private Random random = new Random();

	public MediaController(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * A control left unset makes this throw NullPointerException, so every setter below must run
	 * first.
	 */
	public void setHandlers() {
		for (View button : new View[] { playPrevBtn, playPauseBtn, playNextBtn, repeatBtn,
				downloadBtn, shuffleBtn }) {
			button.setOnClickListener(this);
		}
		seekBar.setOnSeekBarChangeListener(this);
	}

	/**
	 * false replaces the list, true appends a further page. The controls show while there is
	 * something to play.
	 */
	public void setMediaList(ArrayList<Media> list, boolean append) {
		if (!append) {
			mediaList = new ArrayList<Media>();
			// With current at -1, pressing play with no player starts at (-1+1) % size = 0, the
			// first row.
			current = -1;
		}
		mediaList.addAll(list);
		// Appending an empty page, as removeMedia does, only refreshes the views with the current
		// list.
		controllerCont.setVisibility(mediaList.isEmpty() ? View.GONE : View.VISIBLE);
		if (mediaList.isEmpty()) {
			activity.setEmptyPlayList(activity.getString(R.string.nothing_found));
		} else {
			activity.setListViewContents(mediaList);
		}
	}

	public void removeMedia(Media removed) {
		// The index is taken before removal so that a row above the playing one shifts current;
		// for example, removing row 0 while row 2 plays makes current 1.
		int index = mediaList.indexOf(removed);
		mediaList.remove(removed);
		if (index < current) {
			current--;
		}
		// An empty append reuses setMediaList's refresh without resetting current.
		setMediaList(new ArrayList<Media>(), true);
	}

	public void setMedia(int position) {
		current = position;
		// position must lie within mediaList, or get throws IndexOutOfBoundsException.
		play(mediaList.get(position));
		activity.selectRow(position);
	}

	/**
	 * Plays the media whether or not it is still listed, so that repeat outlives a new list.
	 */
	private void play(Media media) {
		releasePlayer();
		this.media = media;
		mediaName.setText(media.getAuthor() + " - " + media.getTitle());
		// The bar counts whole seconds, like Media durations; run and onProgressChanged convert to
		// and from milliseconds.
		seekBar.setMax((int) media.getDuration());
		seekBar.setProgress(0);
		currentPosition.setText(MediaAdapter.formatTime(0));
		maxProgress.setText(MediaAdapter.formatTime(media.getDuration()));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(media.getUrl());
			// prepareAsync returns at once, so isPlaying stays false until onPrepared starts the
			// player.
			player.prepareAsync();
		} catch (IOException e) {
			Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public View getPlayPauseBtn() {
		return playPauseBtn;
	}

	/**
	 * Releases the player and sends BackgroundPlayingService the stop action.
	 */
	public void onDestroy() {
		releasePlayer();
		activity.startService(new Intent(activity, BackgroundPlayingService.class)
				.setAction(BackgroundPlayingService.ACTION_STOP));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		playPauseBtn.setSelected(true);
		activity.startService(new Intent(activity, BackgroundPlayingService.class)
				.setAction(BackgroundPlayingService.ACTION_START)
				.putExtra("title", media.getTitle()).putExtra("author", media.getAuthor()));
		// Starts the position loop, which run keeps re-posting while the player plays.
		handler.post(this);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Repeat is read from the button's selected state when the track ends, so toggling it
		// mid-track takes effect here.
		if (repeatBtn.isSelected()) {
			play(media);
		} else {
			playNext(1);
		}
	}

	/**
	 * Moves by step through the list, wrapping at its ends, or to a random row under shuffle.
	 */
	private void playNext(int step) {
		int size = mediaList.size();
		if (size > 0) {
			// For example, with size 3, current 0 and step -1, (0-1+3) % 3 = 2, the last row.
			// Shuffle may pick the current row again.
			setMedia(shuffleBtn.isSelected() ? random.nextInt(size) : (current + step + size) % size);
		}
	}

	private void releasePlayer() {
		// Dropping the pending run first keeps it from reading a released or null player.
		handler.removeCallbacks(this);
		if (player != null) {
			player.release();
			player = null;
		}
		playPauseBtn.setSelected(false);
	}

	/**
	 * Shows the position every second while playing.
	 */
	@Override
	public void run() {
		// Milliseconds become whole seconds; for example, 61500 ms shows "1:01". Once the player
		// pauses or completes, the loop stops re-posting, and resume posts it again.
		int seconds = player.getCurrentPosition() / 1000;
		seekBar.setProgress(seconds);
		currentPosition.setText(MediaAdapter.formatTime(seconds));
		if (player.isPlaying()) {
			handler.postDelayed(this, 1000);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == playPauseBtn) {
			// With no player yet, play acts as next and starts the row after current.
			if (player == null) {
				playNext(1);
			} else if (player.isPlaying()) {
				player.pause();
				playPauseBtn.setSelected(false);
			} else {
				player.start();
				playPauseBtn.setSelected(true);
				handler.post(this);
			}
		} else if (v == playPrevBtn) {
			playNext(-1);
		} else if (v == playNextBtn) {
			playNext(1);
		} else if (v == repeatBtn || v == shuffleBtn) {
			// Repeat and shuffle are toggles kept in the views' selected state and read by
			// onCompletion and playNext.
			v.setSelected(!v.isSelected());
		} else if (v == downloadBtn && media != null) {
			activity.startDownloadTask(media);
		}
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		// fromUser filters out the updates run makes to the bar itself. The progress is in
		// seconds, so 60 seeks to 60000 ms.
		if (fromUser && player != null) {
			player.seekTo(progress * 1000);
			currentPosition.setText(MediaAdapter.formatTime(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}

	public void setMediaName(TextView mediaName) {
		this.mediaName = mediaName;
	}

	public void setSeekBar(SeekBar seekBar) {
		this.seekBar = seekBar;
	}

	public void setPlayPrevBtn(View playPrevBtn) {
		this.playPrevBtn = playPrevBtn;
	}

	public void setPlayPauseBtn(View playPauseBtn) {
		this.playPauseBtn = playPauseBtn;
	}

	public void setPlayNextBtn(View playNextBtn) {
		this.playNextBtn = playNextBtn;
	}

	public void setRepeatBtn(View repeatBtn) {
		this.repeatBtn = repeatBtn;
	}

	public void setDownloadBtn(View downloadBtn) {
		this.downloadBtn = downloadBtn;
	}

	public void setShuffleBtn(View shuffleBtn) {
		this.shuffleBtn = shuffleBtn;
	}

	public void setCurrentPosition(TextView currentPosition) {
		this.currentPosition = currentPosition;
	}

	public void setMaxProgress(TextView maxProgress) {
		this.maxProgress = maxProgress;
	}

	public void setControllerCont(View controllerCont) {
		this.controllerCont = controllerCont;
	}
}
