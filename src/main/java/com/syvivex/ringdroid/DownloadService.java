/*
 * Holds download tasks in insertion order, keyed by media download id, and runs at most three at a
 * time. startNewTask adds or replaces a task and runs it at once if fewer than three are running;
 * otherwise it waits as PENDING. A timer started in onCreate checks every five seconds and starts
 * the oldest pending task when a slot is free. Bound clients read snapshots with getTasks and
 * remove entries with deleteTask, cleanFinished or deleteAllTasks; the service stops itself when
 * cleanFinished empties the map or deleteAllTasks clears it.
 */
package com.syvivex.ringdroid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadService extends Service{
	
	/**
	 * Insertion order is what makes startPendingProcess pick the oldest pending task first.
	 */
	private LinkedHashMap<String, DownloadTask> list = new LinkedHashMap<String, DownloadTask>();
	
	private final IBinder mBinder = new DownloadBinder();
	
	private Timer timer;

	private final Handler handler = new Handler(Looper.getMainLooper());
	
	private void startPendingProcess(){
		for (DownloadTask currentTask : list.values()) {
			if(currentTask.getStatus().equals(AsyncTask.Status.PENDING)){
				executeTask(currentTask);
				// Only one pending task starts per call; the timer starts the rest on later ticks.
				break;
			}
		}
    }

    private void executeTask(DownloadTask currentTask){
    		currentTask.myExecute();
    }
    
    public void cleanFinished(){
        for (Iterator<String> keys = list.keySet().iterator(); keys.hasNext();) {
        	String key = keys.next();
        	DownloadTask value = list.get(key);
       	 	
        	// Tasks that finished cleanly, or failed with the file_exist error, are removed
        	// through the iterator, which avoids ConcurrentModificationException. Tasks with other
        	// errors stay so they can be retried.
        	if(value.getStatus().equals(AsyncTask.Status.FINISHED) && value.getError() == null){
       	 		keys.remove();
        	} else if(value.getError() != null && value.getError().equals(getResources().getString(R.string.file_exist))){
        		keys.remove();
        	}
        }

        if(list.size() == 0){
        	stopSelf();
        }
    }
	
	public void deleteAllTasks(Class<?> downloadsActivity){
       	 	for (DownloadTask currentTask : list.values()) {
            	currentTask.cancel(true);
            }

            list.clear();

            stopSelf();
	}
	
	public void deleteTask(Media media){
		if(list.containsKey(media.getDownloadId())){
			// Only a running task gets deleteNotify; a pending one is just dropped, and an unknown
			// id changes nothing.
			if(AsyncTask.Status.RUNNING == list.get(media.getDownloadId()).getStatus()){
				list.get(media.getDownloadId()).deleteNotify();
			}
			list.remove(media.getDownloadId());
		}
	}
	
	public int getCurrentProcesses(){	
		int j = 0;
		DownloadTask[] downloadTasks = new DownloadTask[list.size()];
		list.values().toArray(downloadTasks);
		for (DownloadTask currentTask : downloadTasks) {
			if(currentTask.getStatus().equals(AsyncTask.Status.RUNNING)){
				// Cancelled tasks still report RUNNING until they finish, so they are skipped to
				// free their slot.
				if(!currentTask.isCancelled())
					j++;
			}
		}
		return j;	
	}
	
	public int getPendingProcesses(){
		int j = 0;
		DownloadTask[] downloadTasks = new DownloadTask[list.size()];
		list.values().toArray(downloadTasks);
		for (DownloadTask currentTask : downloadTasks) {
			if(currentTask.getStatus().equals(AsyncTask.Status.PENDING)){
				j++;
			}
		}
		return j;	
	}

	public DownloadTask[] getTasks() {
		DownloadTask[] tasks = new DownloadTask[list.size()];
		list.values().toArray(tasks);
		return tasks;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	public class DownloadBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}
	
    @Override
    public void onCreate() {
    	timer = new Timer();
    	// Checks every 5000 ms, starting at once, and starts a pending task while fewer than 3 are
    	// running. The check runs on the main thread, where the task map is changed and tasks start.
    	timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						int processingTasks = getCurrentProcesses();
						int pendingTasks = getPendingProcesses();
						if (processingTasks < 3 && pendingTasks > 0){
							startPendingProcess();
						}
					}
				});
			}
		}, 0, 5000);
	}
    
    @Override
    public void onDestroy() {
    	timer.cancel();
    	// Drops checks already posted but not yet run, so none fires after the service is gone.
    	handler.removeCallbacksAndMessages(null);
    	super.onDestroy();
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	public void startNewTask(Context context, Media media){
		boolean isAlreadyExist = list.containsKey(media.getDownloadId());
		// Four cases follow. Finished without error shows file_exist. Existing without error, so
		// still pending or running, shows media_is_downloading and returns. Existing with error is
		// replaced. A new id is added.
		if(isAlreadyExist && AsyncTask.Status.FINISHED == list.get(media.getDownloadId()).getStatus() && list.get(media.getDownloadId()).getError() == null){
			IO.showNotify(this, getResources().getString(R.string.file_exist));
		} else {			
			DownloadTask newTask = new DownloadTask(context, media);
			if(isAlreadyExist){
				if(list.get(media.getDownloadId()).getError() == null){
					IO.showNotify(this, getResources().getString(R.string.media_is_downloading));
					return;
				} else {
					// Removing before putting moves the retried task to the end of the order; put
					// alone would keep its old place.
					list.remove(media.getDownloadId());
 					list.put(media.getDownloadId(), newTask);
				}		
			} else {
				list.put(media.getDownloadId(), newTask);
			}
			
			// The new task is still PENDING and not counted. For example, with three running it
			// waits, and the timer starts it once a slot frees.
			if(getCurrentProcesses() < 3){
				executeTask(newTask);
			} else {
				Toast.makeText(this, getResources().getString(R.string.download_added_in_order), 
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
}
