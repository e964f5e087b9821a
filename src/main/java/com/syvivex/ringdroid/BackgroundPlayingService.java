/*
 * Runs as a foreground service driven by action intents. START posts an ongoing notification built
 * from the title and author extras, PLAY_PAUSE toggles the MediaPlayer, and STOP releases the
 * player and stops the service. Bound clients reach the instance through PlayerBinder.
 */
package com.syvivex.ringdroid;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

public class BackgroundPlayingService extends Service {
	
	public static final String ACTION_PLAY_PAUSE = "com.lastik.vkmusicplayer.PLAY_PAUSE";
	public static final String ACTION_STOP = "com.lastik.vkmusicplayer.STOP";
	public static final String ACTION_START = "com.lastik.vkmusicplayer.START";
	
	private static final int NOTIFICATION_ID = 123123;
	
	private MediaPlayer mediaPlayer = null;
	
	private final IBinder mBinder = new PlayerBinder();
	
	public class PlayerBinder extends Binder {
		public BackgroundPlayingService getService() {
			return BackgroundPlayingService.this;
		}
	}
	
	@Override
	public boolean stopService(Intent intent) {
		stopForeground(true);
		return super.stopService(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null && intent.getAction()!=null){
			if(intent.getAction().equals(ACTION_START)){
				// START requires the intent to carry extras, or getExtras() returns null and this
				// throws.
				String title = intent.getExtras().getString("title");
				String author = intent.getExtras().getString("author");
				createPlayingNotification(title,author);
			}
			if(intent.getAction().equals(ACTION_PLAY_PAUSE)){
				// With no player, PLAY_PAUSE does nothing.
				if(mediaPlayer==null){
					return START_STICKY_COMPATIBILITY;
				}
				if(mediaPlayer.isPlaying()){
					mediaPlayer.pause();
				}else{
					mediaPlayer.start();
				}
			}
			if(intent.getAction().equals(ACTION_STOP)){
				if(mediaPlayer!=null){
					mediaPlayer.stop();
					mediaPlayer.release();
					// Clearing the field after release makes a later PLAY_PAUSE take the null
					// branch instead of touching a released player.
					mediaPlayer = null;
				}
				stopSelf();
			}
		}
		// After a restart the intent may be null, and the first check then skips every action.
		return START_STICKY_COMPATIBILITY;
	}
	 
	 @Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void createPlayingNotification(String title,String author) {
    	// NEW_TASK is required to start an activity from a service context, and SINGLE_TOP reuses
    	// MainActivity if it is already on top.
    	Intent intent = new Intent(getApplicationContext(), MainActivity.class); 
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_UPDATE_CURRENT makes repeated START commands reuse the same PendingIntent with
        // fresh extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification notification = new Notification();
        notification.tickerText = "";
        notification.icon = R.drawable.ic_launcher;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.setLatestEventInfo(getApplicationContext(), title, author, pendingIntent);
        // The fixed id means each START replaces the same notification instead of adding another.
        startForeground(NOTIFICATION_ID, notification);
   
   }
}
