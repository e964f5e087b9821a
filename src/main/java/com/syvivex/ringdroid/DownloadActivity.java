/*
 * Lists the download tasks held by DownloadService and lets the user act on each one. onCreate
 * sets up the list and binds to the service; when the connection arrives, init copies the
 * service's task array and shows it through DownloadTasksAdapter, or shows the empty label. A tap
 * picks a dialog from the task's state: a retry-or-delete choice for an error, removal for a
 * pending task and cancellation for a running one. Each dialog action calls init to refresh the
 * copy, and onDestroy unbinds.
 */
package com.syvivex.ringdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class DownloadActivity extends Activity {

	private boolean mIsBound = false;

	private DownloadService mDownloadService;
	
	private ServiceConnection mConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	// init needs mDownloadService, so it runs only once the binder arrives.
	    	mDownloadService = ((DownloadService.DownloadBinder) service).getService();
	    	init();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	    	mDownloadService = null;
	        // With the service gone the list is hidden and the empty label shown, but
	        // downloadTasks keeps its last copy.
	        listView.setVisibility(View.INVISIBLE);
	        getNoDownloadsLabel().setVisibility(View.VISIBLE);        
	    }
	};

	/**
	 * A snapshot taken by init; list positions index into it, so it must be refreshed after any
	 * change to the service's tasks.
	 */
	protected DownloadTask[] downloadTasks;

	private ListView listView;
	
	
	private void doBindService() {
	    // BIND_NOT_FOREGROUND keeps this binding from raising the service to foreground scheduling
	    // priority. mIsBound is set without checking bindService's result.
	    bindService(new Intent(this, DownloadService.class), mConnection, Context.BIND_NOT_FOREGROUND);
	    mIsBound = true;
	}
	
	private void doUndindService() {
		// The flag keeps unbindService from being called twice, which would throw
		// IllegalArgumentException.
		if(mIsBound){
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	private void init() {
		downloadTasks = mDownloadService.getTasks();
		// An empty array shows the label and clears the adapter, so stale rows cannot stay
		// visible.
		if(downloadTasks.length != 0){
			getNoDownloadsLabel().setVisibility(View.INVISIBLE);
			listView.setAdapter(getAdapter());
		}else{
			getNoDownloadsLabel().setVisibility(View.VISIBLE);
			listView.setAdapter(null);
		}
	}

	private void showRunningMenu(final DownloadTask downloadTask) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setItems(R.array.downloads_running_menu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadTask.cancel(true);
				init();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();	
	}
	
	private void showPendingMenu(final DownloadTask downloadTask) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setItems(R.array.downloads_pending_menu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Removes the task from the service map by its media download id.
				mDownloadService.deleteTask(downloadTask.getMedia());
				init();
			}
		});
		builder.create().show();	
	}
	
	private void showChoiseDialog(final DownloadTask downloadTask,String title,String message,String buttonText){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		builder.setMessage(message).setTitle(title)
			.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// startNewTask swaps an errored task for a fresh one, so the retried download
					// joins the end of the service's order.
					mDownloadService.startNewTask(DownloadActivity.this, downloadTask.getMedia());
					init();
				}
			})
			.setNegativeButton(getResources().getString(R.string.delete), 
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mDownloadService.deleteTask(downloadTask.getMedia());
					init();
				}
			})
			.create()
			.show();
	}
	
	private void showContinueMenu(final DownloadTask downloadTask) {
		showChoiseDialog(downloadTask, getResources().getString(R.string.download_stopped_with),
				getResources().getString(R.string.download_paused), 
				getResources().getString(R.string.continue_str));
	}
	
	private void showRepeat(final DownloadTask downloadTask) {
		showChoiseDialog(downloadTask,getResources().getString(R.string.download_stopped_with), 
				downloadTask.getError(),getResources().getString(R.string.repeat));		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView();
		
		listView = getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final DownloadTask downloadTask = downloadTasks[position];

				// A task whose error is the file_exist string, or one that finished without error,
				// does nothing on tap.
				if (downloadTask.getError() != null) {
					if(!downloadTask.getError().equals(getResources().getString(R.string.file_exist))){
						showRepeat(downloadTask);
					}
				} else {
					if (!downloadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {

						if (downloadTask.getStatus().equals(AsyncTask.Status.PENDING)) {
							showPendingMenu(downloadTask);
						} else {
							showRunningMenu(downloadTask);
						}
					}
				}
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// redraw the rows once scrolling has stopped
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					listView.invalidateViews();	
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});

		doBindService();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added shows an empty options menu.
        return true;
   }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}


	
	@Override
	protected void onDestroy() {
		doUndindService();
		super.onDestroy();
	}

	/**
	 * onCreate and init reach the adapter, layout, list and label only through these protected
	 * methods, so overriding them changes which views are used.
	 */
	protected BaseAdapter getAdapter() {
		return new DownloadTasksAdapter(this, downloadTasks);
	}

	protected void showHelp() {
	}


	protected View getNoDownloadsLabel() {
		return findViewById(R.id.downloads_label);
	}

	protected void setContentView() {
		setContentView(R.layout.activity_downloads);
	}
	
	protected ListView getListView(){
		return (ListView) findViewById(R.id.downloads_list);
	}

}
