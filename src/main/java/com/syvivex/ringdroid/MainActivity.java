/*
 * Drives the app's main screen. onCreate builds the list, an ad banner, a search bar and a
 * MediaController, then binds DownloadService and shows device music. Local listings go through
 * runInternalSearch, which queries external and internal audio through one MergeCursor and hands
 * the rows to MediaController. currentType is the switch the code shares: while it is SEARCH_NEW,
 * startSearchTask launches a SearchTask; in any other mode it re-runs the local query filtered by
 * the search text. The list footer pages remote results by rebuilding the last SearchTask with a
 * larger offset.
 */
package com.syvivex.ringdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.pelnotra.ringdroid.schemes.Scheme;
import com.pelnotra.ringdroid.vk.AddToPlaylistTask;
import com.pelnotra.ringdroid.vk.MediaVK;
import com.pelnotra.ringdroid.vk.VKAuthListener;
import com.pelnotra.ringdroid.vk.VkSession;
import com.syvivex.ringdroid.SearchTask.RequestType;

import java.io.File;
import java.util.ArrayList;

/**
 * Main screen: lists device audio, searches for new media and controls playback.
 */
public class MainActivity extends Activity implements VKAuthListener {
    /**
     * One handler serves the search button, the clear button, the footer, text changes and the
     * keyboard's editor action; onClick tells the views apart by comparing references.
     */
    private EventHandler eventHandler = new EventHandler();
    private EditText searchRequest;
    private ImageButton options;
    private ImageView searchButton;
    private ImageView clearSearchRequestButton;
    /**
     * Last SearchTask started. startNextSearchTask reads its request, type, offset and genre to
     * build the next page, so it must be non-null before the footer is clicked;
     * setListViewContents reads it to decide footer visibility.
     */
    private SearchTask searchTask;
    private MediaController controller;
    private View footer;
    /**
     * Set as soon as bindService is requested, not when the connection arrives, so doUnbindService
     * unbinds even if onServiceConnected never ran.
     */
    private Boolean mIsBound = false;
    /**
     * Null until onServiceConnected delivers the binder, and null again after a disconnect;
     * startDownloadTask calls it directly.
     */
    private DownloadService mDownloadService;
    private ListView list;
    private static final String ADMOB_ID="ca-app-pub-0000000000000000/0000000000";

    /**
     * The last projection entry is the content URI wrapped in quotes, which the query returns as a
     * literal column, so each row also carries the URI of the store it came from. EXTERNAL_COLUMNS
     * differs only in that literal.
     */
    private static final String[] INTERNAL_COLUMNS = new String[] { MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"" };
    private static final String[] EXTERNAL_COLUMNS = new String[] { MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"" };

    /**
     * The first four values pick the MediaStore flag column that createCursor filters on;
     * SEARCH_NEW is the only mode in which startSearchTask starts a SearchTask.
     */
    public enum Type {
        NOTIFICATION, ALARM, MUSIC, RINGTONE, SEARCH_NEW;
    }

    /**
     * Starts as MUSIC, matching the showMusicView call at the end of onCreate.
     */
    private Type currentType = Type.MUSIC;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            mDownloadService = ((DownloadService.DownloadBinder) binder).getService();
        }

        public void onServiceDisconnected(ComponentName comp) {
            mDownloadService = null;
        }
    };

    private void doBindService() {
        // BIND_AUTO_CREATE creates the service if it is not running; startDownloadTask also starts
        // it, so under Android's rules a started service keeps running after onDestroy unbinds.
        bindService(new Intent(this, DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    private void doUnbindService() {
        if (mIsBound) {

            unbindService(mConnection);
            mIsBound = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_main);

        LinearLayout banner = (LinearLayout) findViewById(R.id.banner);

        // The ad view is built in code and added to the banner container; the own_banner view
        // stays visible as a fallback until onAdLoaded hides it.
        AdView adView = new AdView(this);

        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(ADMOB_ID);
        // The emulator is registered as a test device for this request.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(
                AdRequest.DEVICE_ID_EMULATOR).build();

        banner.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                findViewById(R.id.own_banner).setVisibility(View.GONE);
                super.onAdLoaded();
            }
        });
        adView.loadAd(adRequest);
        // Tapping the fallback banner opens a store page in whichever app handles ACTION_VIEW.
        findViewById(R.id.own_banner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                String url = "https://play.google.com/store/apps/details?id=com.stack.booklib2";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }});


        this.list = (ListView)findViewById(R.id.list);

        LayoutInflater inflater = this.getLayoutInflater();
        // The footer layout is inflated without a parent and only its show_more child is kept, so
        // footer is the exact view that EventHandler compares against. Because a footer is added,
        // the ListView wraps its adapter in a HeaderViewListAdapter, which selectRow unwraps.
        footer = inflater.inflate(R.layout.list_footer, null);
        footer = footer.findViewById(R.id.show_more);
        list.addFooterView(footer);
        list.setFooterDividersEnabled(false);
        footer.setOnClickListener(eventHandler);

        Scheme scheme = Scheme.get_INSTANCE(this);
        // The scheme is applied to the main background view.
        scheme.setSchemeIfNeeded(this.findViewById(R.id.main_bg));

        searchRequest = (EditText) findViewById(R.id.search_request);

        searchButton = (ImageView) findViewById(R.id.search_button);
        options = (ImageButton) findViewById(R.id.options);

        clearSearchRequestButton = (ImageView) findViewById(R.id.clear_search_request_button);
        // Hidden while the box is empty; onTextChanged toggles it afterwards.
        clearSearchRequestButton.setVisibility(View.INVISIBLE);

        searchButton.setOnClickListener(eventHandler);
        clearSearchRequestButton.setOnClickListener(eventHandler);
        searchRequest.addTextChangedListener(eventHandler);
        searchRequest.setOnEditorActionListener(eventHandler);

        // Initialize media controller

        controller = new MediaController(this);
        // Each widget is passed in before setHandlers runs on the next lines.
        controller.setMediaName((TextView) findViewById(R.id.media_name));
        controller.setSeekBar((SeekBar) findViewById(R.id.seekBar));
        controller.setPlayPrevBtn(findViewById(R.id.btn_prev));
        controller.setPlayPauseBtn(findViewById(R.id.btn_play));
        controller.setPlayNextBtn(findViewById(R.id.btn_next));
        controller.setRepeatBtn(findViewById(R.id.btn_repeat));
        controller.setDownloadBtn(findViewById(R.id.btn_download));
        controller.setShuffleBtn(findViewById(R.id.btn_shuffle));
        controller.setCurrentPosition((TextView) findViewById(R.id.current_progress));
        controller.setMaxProgress((TextView) findViewById(R.id.max_progress));
        controller.setControllerCont(findViewById(R.id.media_controller));
        controller.setHandlers();

        list.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View row, int pos, long arg3) {
                // The row position is passed directly as the media index; the list has no header,
                // so positions of media rows line up with the adapter's items.
                controller.setMedia(pos);
            }
        });

        list.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The connected_to_vk flag in this preferences file decides the menu contents here
                // and again in the dialog callback.
                final SharedPreferences settings = getSharedPreferences("com.music_without_conn:Settings", MODE_PRIVATE);
                final Media m = (Media) list.getAdapter().getItem(pos);
                String [] options;

                // A MediaVK item gets two entries while the flag is set: search by artist, then
                // remove when its owner id equals the session user id, otherwise add. Every other
                // item gets only search by artist.
                if( settings.getBoolean("connected_to_vk", false) && m instanceof MediaVK ){
                    options = new String[2];
                    options[0] = getResources().getString(R.string.search_by_artist);

                    if(((MediaVK)m).getOwnerId().equals(VkSession.getINSTANCE(MainActivity.this).getUserId()))
                        options[1]  = getResources().getString(R.string.remove_from_playlist);
                    else
                        options[1]  = getResources().getString(R.string.add_to_playlist);
                }else{
                    options = new String[1];
                    options[0] = getResources().getString(R.string.search_by_artist);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setItems(
                        options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int row) {
                        // Row 0 searches by author, with SEARCH_BY_ARTIST when connected and plain
                        // SEARCH otherwise. Unless currentType is SEARCH_NEW, startSearchTask
                        // ignores the type and filters the local listing instead.
                        if (row == 0) {
                            if (settings.getBoolean("connected_to_vk", false)) {
                                startSearchTask(m.getAuthor(), SearchTask.RequestType.SEARCH_BY_ARTIST);
                                searchRequest.setText(m.getAuthor());
                            } else {
                                startSearchTask(m.getAuthor(), SearchTask.RequestType.SEARCH);
                                searchRequest.setText(m.getAuthor());
                            }
                        }
                        // Row 1 exists only in the two-entry menu, which is built only for a
                        // MediaVK item, so the cast holds. The owner check is repeated to choose
                        // between remove and add.
                        if (row == 1) {
                            if (((MediaVK) m).getOwnerId().equals(VkSession.getINSTANCE(MainActivity.this).getUserId()))
                                removeFromPlaylist(m);
                            else
                                addToPlaylist(m);
                        }
                    }
                });
                AlertDialog dialogDetails = builder.create();
                dialogDetails.show();
                // The long press is consumed, so no item click follows it on release.
                return true;
            }
        });

        options.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                View popupView = getLayoutInflater().inflate(R.layout.options_menu, null);
                OptionsMenu options = new OptionsMenu(popupView, MainActivity.this);
                // The popup is anchored to the options button, shifted 5 pixels to the left.
                options.showAsDropDown(view, -5, 0);
            }
        });

        // The service is bound before the first listing so it can connect while the device music
        // loads.
        doBindService();

        // init view by load device mp3 to list view
        showMusicView();
    }


    /*
     * Text shared by another app is used as a search request.
     */
    @Override protected void onNewIntent( Intent intent ){
        Bundle extras = intent.getExtras();
        final SharedPreferences settings = getSharedPreferences("com.music_without_conn:Settings", MODE_PRIVATE);
        // Only SEND intents that carry extras are handled; any other intent goes to the
        // superclass.
        if( intent.getExtras() != null && "android.intent.action.SEND".equals(intent.getAction())) {
            String subject = extras.getString(Intent.EXTRA_SUBJECT);
            String text = extras.getString(Intent.EXTRA_TEXT);

            // The subject wins over the body. For example, subject "Song" and a text body give the
            // request "Song".
            if (subject != null)
                text = subject;

            searchRequest.setText(text);
            // The same type choice as onEditorAction: SEARCH_VK when connected, else SEARCH.
            startSearchTask(searchRequest.getText().toString(), settings.getBoolean("connected_to_vk",false)? SearchTask.RequestType.SEARCH_VK :SearchTask.RequestType.SEARCH );
        }else
            super.onNewIntent( intent );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        // Back while playing moves the task to the background instead of finishing, so the
        // activity stays alive and controller.onDestroy does not run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && controller.isPlaying()) {
            moveTaskToBack(true);
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    protected void onDestroy(){
        // The controller is torn down first, then the service is unbound, then the superclass
        // finishes.
        controller.onDestroy();
        doUnbindService();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The downloads entry opens DownloadActivity; all other items go to the superclass.
        if (R.id.main_menu_downloads == item.getItemId()) {
            startActivity(new Intent(this, DownloadActivity.class));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void showInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this.searchRequest, 0);
        }
    }

    /**
     * A new adapter replaces the old one on each call and the empty-list message is hidden. The
     * footer follows hideFooter() only when a search task exists; otherwise its visibility is left
     * unchanged.
     */
    public void setListViewContents(ArrayList<Media> list) {
        this.list.setAdapter(new MediaAdapter(this, list));
        this.findViewById(R.id.empty_playlist).setVisibility(View.GONE);

        if (searchTask != null)
            this.footer.setVisibility(searchTask.hideFooter() ? View.GONE : View.VISIBLE);
    }

    /**
     * An empty MediaAdapter is still installed, so the list keeps a MediaAdapter inside its
     * wrapper, which selectRow's cast expects.
     */
    public void setEmptyPlayList(String emptyText) {
        TextView empty = (TextView) this.findViewById(R.id.empty_playlist);
        empty.setText(emptyText);
        empty.setVisibility(View.VISIBLE);
        this.list.setAdapter(new MediaAdapter(this, new ArrayList<Media>()));
        footer.setVisibility(View.GONE);
    }

    public void moveToRow(int row) {
        // Selects the position one before row: row 5 selects position 4.
        list.setSelection(row - 1);
    }

    /**
     * Marks the row in the unwrapped MediaAdapter, selects the position one before it as moveToRow
     * does, then invalidateViews redraws the visible rows so the new mark appears.
     */
    public void selectRow(int row) {
        ((MediaAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).setSelected(row);
        list.setSelection(row - 1);
        list.invalidateViews();
    }

    public void startNextSearchTask() {
        String request = this.searchTask.getRequest();
        RequestType type = this.searchTask.getRequestType();
        // Remote types that report isVk advance by the page size, so offset 0 with count 30
        // becomes 30; other types advance by one page index, so offset 2 becomes 3.
        Integer offset = type.isVk() ? this.searchTask.getOffset() + this.searchTask.getCount() : this.searchTask.getOffset()+1;
        Integer genreId = this.searchTask.getGenreId();
        Log.d("MainActivity", "startNextSearchTask");
        // The new task reuses the request, type and genre but not the recommended media id.
        this.searchTask = new SearchTask(this, this.controller, request, type);
        this.searchTask.setOffset(offset);
        this.searchTask.setGenreId(genreId);
        this.searchTask.myExecute();
    }

    public void startSearchTask(String request, SearchTask.RequestType type, Integer offset, Integer genreId, String recommendedMediaId) {
        // Outside SEARCH_NEW the request filters the current local listing, and type, offset,
        // genre and recommended id are ignored.
        if (currentType != Type.SEARCH_NEW) {
            runInternalSearch(request, currentType);
            return;
        }

        this.searchTask = new SearchTask(this, this.controller, request, type);
        this.searchTask.setOffset(offset);
        this.searchTask.setGenreId(genreId);
        this.searchTask.setRecommendedMediaId(recommendedMediaId);
        this.searchTask.myExecute();
    }

    public void startSearchTask(String request, SearchTask.RequestType type, Integer offset) {
        startSearchTask(request, type, offset, null, null);
    }

    public void startSearchTask(String request, RequestType type) {
        startSearchTask(request, type, 0);
    }

    public void startDownloadTask(Media m) {
        startService(new Intent(this, DownloadService.class));
        // The service is started so it outlives the binding; the call itself goes through the
        // bound instance.
        mDownloadService.startNewTask(this, m);
    }

    public void onComplete(String url) {
        final VkSession vkSession = VkSession.getINSTANCE(this);
        // The redirect URL yields three values, saved in order; the user's playlist then loads
        // from offset 0 through startSearchTask, which fetches it only in SEARCH_NEW mode.
        String[] accessKeys = vkSession.getAccessToken(url);
        vkSession.saveAccessToken(accessKeys[0],accessKeys[1],accessKeys[2]);
        startSearchTask(null, RequestType.MY_PLAYLIST,0);
    }

    public void onError(String url) {
        Toast.makeText(this,"Auth failed",Toast.LENGTH_LONG).show();
    }

    public void runInternalSearch(String request, Type filter) {
        // Asks the media scanner to scan the external storage root. The broadcast is asynchronous,
        // so files it finds may only appear in a later listing.
        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
                + Environment.getExternalStorageDirectory())));

        ArrayList<Media> medias = new ArrayList<Media>();
        Cursor c = createCursor(request, filter);
        if (c != null) {
            if (c.moveToFirst()) {
                String filename, fullpath;

                // In a do-while loop, continue jumps to the condition, so moveToNext still runs
                // for a skipped .ogg row and the loop advances.
                do {
                    // Don't add *.ogg files to the list.
                    filename = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    if (filename.toLowerCase().endsWith(".ogg")) {
                        continue;
                    }

                    fullpath = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));

                    Media song = new Media();
                    // The store's numeric _ID is kept as a string in the download id.
                    song.setDownloadId("" + c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID)));
                    song.setTitle(c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                    song.setAuthor(c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                    song.setUrl(fullpath);
                    // MediaStore durations are in milliseconds and are converted to seconds:
                    // 215000 becomes 215.
                    song.setDuration(c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION)) / 1000);
                    File f = new File(song.getUrl());
                    // Size is read from the file itself; File.length returns 0 for a path that
                    // does not exist.
                    song.setSize(f.length());
                    medias.add(song);

                } while (c.moveToNext());
            }
            c.close();
        }

        // The mode is set after the listing, so any show*View call except showSearchNewView leaves
        // SEARCH_NEW mode.
        this.currentType = filter;
        this.controller.setMediaList(medias,false);
        this.footer.setVisibility(View.GONE);
    }

    private Cursor createCursor(String request, Type filter) {
        String where = "";
        ArrayList<String> whereParams = new ArrayList<String>();
        where += MediaStore.MediaColumns.DATA + " LIKE ?";
        where += " AND (";

        where += Type.RINGTONE == filter ? MediaStore.Audio.Media.IS_RINGTONE + " != ?" :
                Type.ALARM == filter ? MediaStore.Audio.Media.IS_ALARM + " != ?" :
                        Type.NOTIFICATION == filter ? MediaStore.Audio.Media.IS_NOTIFICATION + " != ?" :
                                Type.MUSIC == filter ? MediaStore.Audio.Media.IS_MUSIC + " != ?" :
                                        "";

        where += ")";

        whereParams.add("%");
        whereParams.add("0");

        if (request != null && request.length() > 0) {
            // A request "abc" becomes "%abc%" and is bound three times, so a row matches when its
            // title, artist or album contains it.
            request = "%" + request + "%";
            where = "(" + where + " AND ((" + MediaStore.Audio.Media.TITLE + " LIKE ?) OR ("
                    + MediaStore.Audio.Media.ARTIST + " LIKE ?) OR (" + MediaStore.Audio.Media.ALBUM + " LIKE ?)))";
            whereParams.add(request);
            whereParams.add(request);
            whereParams.add(request);
        }

        String[] selectionArgs = whereParams.toArray(new String[whereParams.size()]);
        // External rows come first in the merged cursor, followed by internal ones.
        return new MergeCursor(new Cursor[] { getExternalAudioCursor(where, selectionArgs), getInternalAudioCursor(where, selectionArgs) });
    }

    private Cursor getInternalAudioCursor(String selection, String[] selectionArgs) {
        return this.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, INTERNAL_COLUMNS,
                selection, selectionArgs, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    private Cursor getExternalAudioCursor(String selection, String[] selectionArgs) {
        return this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, EXTERNAL_COLUMNS,
                selection, selectionArgs, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    public void removeMediaFromController(Media media) {
        controller.removeMedia(media);
    }

    public void addToPlaylist(Media m) {
        // The boolean tells AddToPlaylistTask which operation to run: false here to add, true in
        // removeFromPlaylist to remove.
        new AddToPlaylistTask(this, false).execute((MediaVK) m);
    }

    public void removeFromPlaylist(Media m) {
        new AddToPlaylistTask(this, true).execute((MediaVK) m);
    }

    public void showMusicView() {
        runInternalSearch("", Type.MUSIC);
    }

    public void showNotificationsView() {
        runInternalSearch("", Type.NOTIFICATION);
    }

    public void showAlarmsView() {
        runInternalSearch("", Type.ALARM);
    }

    public void showRingtonesView() {
        runInternalSearch("", Type.RINGTONE);
    }

    public void showSearchNewView() {
        // Switching happens only once; a second call keeps the current remote results instead of
        // clearing them.
        if (currentType != Type.SEARCH_NEW) {
            currentType = Type.SEARCH_NEW;
            setEmptyPlayList(getString(R.string.search_new_message));
            footer.setVisibility(View.GONE);
        }
    }

    public void pausePlayer(){
        if(controller.isPlaying())
            controller.getPlayPauseBtn().performClick();
    }

    private class EventHandler implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear button is shown exactly while the box holds text.
            if (s.length() == 0) {
                clearSearchRequestButton.setVisibility(View.INVISIBLE);
            } else {
                clearSearchRequestButton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Every editor action, whatever its id, starts a search, and returning true consumes the
         * event.
         */
        public boolean onEditorAction(TextView tv, int arg1, KeyEvent arg2) {
            final SharedPreferences settings = getSharedPreferences("com.music_without_conn:Settings", MODE_PRIVATE);
            startSearchTask(searchRequest.getText().toString(), settings.getBoolean("connected_to_vk",false)? SearchTask.RequestType.SEARCH_VK :SearchTask.RequestType.SEARCH );
            return true;
        }

        public void onClick(View view) {
            // Clearing also hides the button at once and returns focus to the box.
            if (view.equals(clearSearchRequestButton)) {
                searchRequest.setText("");
                searchRequest.requestFocus();
                clearSearchRequestButton.setVisibility(View.INVISIBLE);
                return;
            }

            if (view.equals(clearSearchRequestButton)) {
                showInputMethod();
                return;
            }

            if (view.equals(searchButton)) {
                final SharedPreferences settings = getSharedPreferences("com.music_without_conn:Settings", MODE_PRIVATE);
                startSearchTask(searchRequest.getText().toString(), settings.getBoolean("connected_to_vk", false) ? RequestType.SEARCH_VK : RequestType.SEARCH);
            } else if (view.equals(footer)) {
                startNextSearchTask();
            }
        }
    }

}
