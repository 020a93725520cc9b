package com.miritix.bobmarley;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the bottom control bar itself, and receives row clicks and row context-menu
 * creation from PlaylistAdapter, which is built with this activity as both listeners.
 */
public class Audio540958 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.Listener,
    PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; only used to decide whether the parent screen can
     * be reached, passing "material" as the second argument.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
        new AndromoActivity.ActivityHelper();

    /**
     * Request codes for the storage permission request; they are also kept in pendingRequestCode
     * across the write-settings screen. Each matches the context-menu group of the same value:
     * group 1 is ringtone, 2 notification, 3 alarm.
     */
    private static final int REQUEST_SET_RINGTONE_AFTER_PERMISSION = 1;
    private static final int REQUEST_SET_NOTIFICATION_AFTER_PERMISSION = 2;
    private static final int REQUEST_SET_ALARM_AFTER_PERMISSION = 3;

    /**
     * Managed dialog ids for showDialog: the track-info dialog and the indeterminate progress
     * dialog shown while track info is being fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult acts only on this code.
     */
    static final int REQUEST_APP_PERMISSIONS = 50;

    /**
     * The key in getPreferences(MODE_PRIVATE) for the first fully visible row.
     */
    private static final String SCROLL_POSITION_KEY = "listIndex";

    /**
     * Name of the preferences file holding PLAYLIST_MODE and REPEAT_MODE, read back by
     * loadShuffleMode and loadRepeatMode.
     */
    private static final String AUDIO_PREFS_NAME =
        "com.miritix.bobmarley.AudioActivity";

    private int toolbarColor;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing; saved in
     * onSaveInstanceState and compared with the no_track string before the title is overwritten.
     */
    private String statusText;
    /**
     * Set when the playback service connects and cleared in onDestroy; nearly every method checks
     * it for null because it stays null until the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Backing values of the track-info dialog: filled before showDialog(DIALOG_TRACK_INFO), read
     * by onPrepareDialog and saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched. When it is non-null the progress dialog's
     * prepare step starts a lookup for it, and it is saved in onSaveInstanceState so a recreated
     * activity fetches again.
     */
    AudioItem pendingItem;
    /**
     * Holds whichever lookup task is running (stream, asset or remote); the progress dialog's
     * cancel listener and onDestroy cancel it through this field.
     */
    TrackInfoTask metadataTask;
    /**
     * Written by the stream task's onHtmlCaptured callback and read by hasNewHtml; volatile so a
     * write is seen by the thread that reads it next.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, playback starts at track 0 once both the service and the list are ready; every
     * path that acts on it clears it again.
     */
    private boolean pendingAutoPlay;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view shows expansion progress; null until
     * onCreateOptionsMenu runs, and again when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that progress should show although the menu did not exist yet; onCreateOptionsMenu
     * calls showRefreshOption once it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true only for an expandable list.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app-name index has not been looked up; onCreate fills it once and the share
     * paths use it for the fallback text.
     */
    int appNameIndex = -1;

    // The request code and item index of a pending ringtone request.
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, carries a sound request across the permission dialogs, the
     * settings screen and the permission result; -1 in either means nothing is pending.
     */
    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Both start as a mostly opaque white and are replaced by applyThemeColors, first from
     * onCreate and later when the toolbar swatch is ready.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds when either is set, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the main thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none; consumed by
     * onServiceConnected or refreshPlaylistView, whichever finds both list and service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service once bound: refreshes the controls, starts blinking when
     * paused on this list, reconciles the two playlists and carries out any requested auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder binder) {
            // The binder carries a reference to the service; get() can yield null, which is why
            // the steps below test audioService again.
            audioService =
                (AudioService)((ServiceBinder)binder).reference.get();
            serviceBound = true;
            refreshPlayerUi();

            // Start blinking if paused and the player is playing the list.
            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState()
                    == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Share the playlist with the service, or take over the one the
            // service is already using.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is null or empty is replaced by this one. A non-empty
                // one that isSamePlaylist matches is adopted, so both sides share one instance
                // with its current index and player state; a non-empty different one is left alone
                // and this list is not handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setResumePlayback(false);

                        // The adapter is pointed at the adopted instance so row highlighting
                        // follows the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // errorCount is reset and resume is turned off each time a list is handed to
                    // the service, here and in playTrack, onClick and the pause, stop and restart
                    // menu actions.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePlayback(false);
                }

                // If autoPlayTrack >= 0, the caller requested this
                // activity to begin playing the playlist at the
                // specified track.
                if (autoPlayTrack >= 0) {
                    // An explicit track wins over pendingAutoPlay; both are cleared so a later
                    // reconnect does not start playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // Begin playing at track 0.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Update the shuffle / repeat indicators.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service: points it at the shared cache file, merges this list's own cache
     * file into it, then starts a CacheSyncTask. This runs on each bind, that is on every onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
            ComponentName className, IBinder binder) {

            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService)serviceBinder.reference.get();
            cacheBound = true;

            // Order matters: the current file is set before mergeAndDelete so entries from the
            // list-specific file land in the shared one.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio540958_cache.dat");
            cacheLoader = cacheService;

            // Bring the cache entries of this list in line with their files and the player.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio540958.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Blinks the current time while the player is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time text between visible and invisible; blinkVisible
            // starts false, so the first tick after starting hides the text and the next shows it
            // again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second: shows the position on the seek bar and as text, and reposts
     * itself only while the service reports playing. It also stops once onStop clears seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();
                    // -1 means the service has no position, so the text falls back to 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", followed by a space and the uri when the item has a shareable uri.
     * With no title only the uri is used. The result is passed through the listening_to format
     * string.
     */
    private String describeNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String name = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            if (name != null && name.length() > 0) {
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is added only when at least one of artist, album and year is
                // non-empty, and the parts are joined by ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else {
                        name += year;
                    }
                    name += ")";
                }

                if (item.hasShareableUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }

                nowPlaying = name;
            } else {
                // Without a title the uri stands alone and is not checked for shareability; with
                // neither title nor uri the formatted string gets an empty argument.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Inflates the control bar, wires the buttons, restores dialog and refresh state, then either
     * builds the list at once or asks the playlist manager for it; the playback service is bound
     * later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title text.
        setToolbarTitle(R.string.Audio540958_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub!= null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout declares for itself, so onToolbarSwatchReady
            // can still find the bar by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because updatePlayPauseButtons toggles their
        // visibility often; the other buttons are only wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button =(ImageButton) findViewById(R.id.indicator_shuffle);
        if (button!= null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button!= null) {
            button.setOnClickListener(this);
        }

        // Get a handle to the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Because changes in content do not change the layout size of the
        // RecyclerView, performance is improved by setting this to true.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appNameIndex == -1) {
            appNameIndex = AppNames.getIndex(this);
        }

        // True when the restored state shows the track-info dialog was open or a lookup was
        // pending; it changes the max age passed to loadPlaylist below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Restoring pendingItem makes the recreated progress dialog run its lookup again in
            // onPrepareDialog.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is put back on the title at once, before the service
            // reconnects and refreshPlayerUi may replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which disables auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // While the manager is already loading or expanding, no second request is sent; the result
        // arrives through PlaylistManagerReceiver once onStart has registered it.
        if (!Audio540958_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio540958_track_types,
                    R.array.Audio540958_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Cache max age for the load request: one day normally, 0 when track-info state
                // was restored.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }

                // Load the expanded playlist from the cache.
                loadPlaylist(maxAge);
            } else {
                // The playlist cannot be expanded, so build it here with the
                // current shuffle and repeat modes.
                Playlist.PlaylistExpander ex =
                    new Playlist.PlaylistExpander(this);
                // The same id string is used by expandPlaylist, so both ways of building this list
                // give it the same id.
                ex.id = "Audio540958/playlist_0";
                ex = ex.addTracks(this, R.array.Audio540958_track_files,
                    R.array.Audio540958_track_titles,
                    R.array.Audio540958_track_descriptions,
                    R.array.Audio540958_track_types);
                ex.loadMode = Playlist.LoadMode.AUTOMATIC;
                ex.shuffleMode = getShuffleMode();
                ex.repeatMode = getRepeatMode();
                ex.className = getClass().getName();
                // The non-expandable list is final here and is never saved by onStop, which saves
                // only expandable lists.
                playlist = ex.build();

                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the flags are worked out here; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio540958_track_types,
                    R.array.Audio540958_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio540958_PlaylistManager.isExpanding(this)) {
                showRefreshOption();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, layout);

        // Keep track of the display rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation is read once at creation; the field keeps -1 when the default display is
            // missing.
            displayRotation = display.getRotation();
        }

        // Apply the theme colors to the controls.
        applyThemeColors(-1);
    }

    // Set the sound once write permission for external storage is available.
    private void setSoundWithPermission(int requestCode, int index) {
        // Save the request code and index.
        pendingRequestCode = requestCode;
        // Stored first because both the permission dialog and onRequestPermissionsResult read the
        // pending values rather than the arguments.
        pendingItemIndex = index;

        // If we have write permission, set the sound directly. Otherwise try
        // to obtain permission.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Check if we should show an explanation of why we need permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // One listener serves both buttons: BUTTON_POSITIVE asks again with the stored
                // request code, anything else clears the pending request.
                DialogInterface.OnClickListener dialogClick =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Try again.
                                    ActivityCompat.requestPermissions(
                                        Audio540958.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                default:
                                    // Cancel.
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancel.
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    };
                // Shown only when the system reports a rationale should be given, which generally
                // means the user denied the permission once already.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    dialogClick, cancelListener);
            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // Permission has already been granted. Set the sound now.
            switch (requestCode) {
                // With permission already held, the request code is mapped straight to a
                // RingtoneManager type and the pending values are cleared, since no result
                // callback will follow.
                case REQUEST_SET_RINGTONE_AFTER_PERMISSION:
                    setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_AFTER_PERMISSION:
                    setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_AFTER_PERMISSION:
                    setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Finished.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list no older than maxAgeMillis;
     * the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.miritix.bobmarley.Audio540958.PlaylistManager.action.LOAD",
            null, this, Audio540958_PlaylistManager.class);
        intent.putExtra("com.miritix.bobmarley.PlaylistManager.extra.FILENAME", "Audio540958_playlist.json");
        intent.putExtra(
            "com.miritix.bobmarley.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(AudioItem item,
        final ListenerStats stats) {
        // Cleared before the post so the progress dialog's cancel listener no longer cancels a
        // finished task and a save in between does not store the item again.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            // Lookup callbacks may run off the main thread, so all dialog and field work is posted
            // to handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    trackInfoTitle = "";
                    String shoutcast = "";
                    // Null, or the object returned by ListenerStats.empty(), leaves only the item
                    // title and no stream section.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");

                        // Example: item "Radio" with song title "Tune" gives "Radio", two line
                        // breaks, then "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = item.title;
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline
                                + stats.getSongTitle();
                        }

                        // A nonzero status selects the online text; the lines that follow give
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString(stats.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                            + newline +
                            getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners)
                            + newline +
                            getString(R.string.metadata_peak_listeners,
                                stats.peakListeners)
                            + newline +
                            getString(R.string.metadata_max_listeners,
                                stats.maxListeners)
                            + newline +
                            getString(R.string.metadata_bitrate,
                                stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Tags are cleared so a stream never shows artist, album or year left over
                    // from an earlier file lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows a live stream's listener statistics in the track-info dialog.
     */
    void showStreamStats(AudioItem item, ListenerStats stats) {
        showTrackInfo(item, stats);
    }

    /**
     * Clears the track info of the track shown before.
     */
    void resetCurrentTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Copies the artist, album and year just read into the track being looked up, so what is
     * shared of it names them too.
     */
    void mergeInAVinfo() {
        // Does nothing once pendingItem has been cleared, which showTrackInfo and the metadata
        // callback do as soon as a result arrives.
        if (pendingItem != null) {
            pendingItem.mergeTags(trackInfoArtist, trackInfoAlbum, trackInfoYear);
        }
    }

    /**
     * Ends the lookup: the progress dialog's cancel no longer reaches its task, and a recreation
     * does not fetch again.
     */
    void unregisterTrackInfoListener() {
        // The task itself keeps running; only the progress dialog's cancel listener and onDestroy
        // call cancel on it.
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Only SHUFFLE gets the active tint and keeps whatever drawable the button already shows;
     * SEQUENTIAL and any other value reset the shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint = inactiveTint;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this list and to the service's list, saves it under PLAYLIST_MODE and
     * optionally shows a toast; getShuffleMode reads the saved value afterwards.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }

        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds this same instance it was just shuffled above, and
                // hasSameOrder stops a second shuffle; a different list, or no local list, is
                // shuffled separately.
                if ((playlist == null) ? true : !pl.hasSameOrder(playlist)) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes at once, so a getShuffleMode call right after already sees the new
                // mode.
                editor.commit();
            }
        }

        // Menu paths pass null so the change shows no toast; the indicator button passes a
        // message.
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * OFF and unknown values use the plain icon and inactive tint; ONE_TRACK uses the repeat-one
     * icon; both ONE_TRACK and ALL_TRACKS end with the active tint, because the last
     * setColorFilter replaces the earlier one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int iconId = 0;
            int tint = inactiveTint;

            switch (repeatMode) {
                case OFF:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    iconId = R.drawable.ic_repeat_one_black_24dp;
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    tint = ThemeUtils.getAttrColor(this,
                        R.attr.colorPrimary);
                    imageView.setColorFilter(tint);
                    tint = activeTint;
                    break;
                default:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    tint = inactiveTint;
                    break;
            }
            imageView.setImageDrawable(getResources().getDrawable(iconId));
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            // The service gets the mode through its own setter while the local list's field is set
            // directly; both are updated so either list keeps the mode.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * The same click listener gets both OK and Cancel and tells them apart by the which argument;
     * back or touching outside reaches the cancel listener.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener dialogClick,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, dialogClick)
            .setNegativeButton(android.R.string.cancel, dialogClick)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * showPause is true when the pause button should show, that is, when playing and this list is
     * the service's. Exactly one of play or pause stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the caller reports playing and the service holds this list;
        // playing another list leaves the play button here.
        boolean showPause = false;
        if (playing) {
            if (isPlayingThisPlaylist()) {
                showPause = true;
            }
        }

        // Update the play and pause buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Return true if the HTML differs from the last bad HTML.
    private boolean hasNewHtml(String html) {
        // Null gives false; otherwise true unless the string equals lastBadHtml.
        boolean newHtml = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                newHtml = true;
            }
        }
        return newHtml;
    }

    /**
     * Stores the pending request and offers the system write-settings screen; the answer comes to
     * onActivityResult under REQUEST_APP_PERMISSIONS, which checks canWriteSettings again rather
     * than the result code.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        DialogInterface.OnClickListener dialogClick =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri opens the settings entry of this app itself.
                            intent.setData(Uri.parse("package:com.miritix.bobmarley"));
                            startActivityForResult(intent,
                                REQUEST_APP_PERMISSIONS);
                            break;
                        default:
                            // Cancel.
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel.
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            };
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            dialogClick, cancelListener);
    }

    /**
     * Null or empty messages show nothing; otherwise the single Toast is created on first use and
     * retexted each time.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * -1 for the window color means none is available, and the bar keeps its current background.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int swatchColor) {

        // Use the window color for the bottom toolbar.
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply text colors and drawable tints, based on the toolbar theme.
        applyThemeColors(swatchColor);
    }

    /**
     * Example: with swatch 0xff336699 the active tint is that color; with -1 it is the toolbar
     * theme's title color, or stays unchanged when there is no toolbar theme. The inactive tint
     * starts equal to the active one and becomes the theme's subtitle color when a theme exists.
     */
    private void applyThemeColors(int swatchColor) {

        // Without a swatch color, take the active tint from the toolbar theme.
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
            if (themeId != 0) {
                activeTint = ThemeUtils.getTitleColor(
                    ThemeUtils.obtainStyle(this, themeId));
            }
        } else {
            activeTint = swatchColor;
        }
        inactiveTint = activeTint;

        // Change the inactive tint too.
        int themeId = ThemeUtils.getAttrResourceId(this,
            R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getSubtitleColor(
                ThemeUtils.obtainStyle(this, themeId), activeTint);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // recolor them to match their modes.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Saving on every pause keeps the scroll row, player state and current index current even if
     * the process is killed later.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the scroll position.
        saveScrollPosition();
        retaining = false;
    }

    /**
     * Checks storage, the list, the index and the item type in that order, each failure giving its
     * own long toast, then asks SetRingtoneService to do the work; its outcome comes back as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setSoundFromItem(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams cannot become a sound; ringtones are also refused when
                    // hasTelephony reports no phone radio.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                    } else if (!hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        // The ringtone can't be set for Wi-Fi-only devices.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the list's audio folder, so it can find asset
                        // files, and the RingtoneManager type.
                        Intent setIntent = new Intent(this,
                            SetRingtoneService.class);
                        setIntent.putExtra(
                            "com.miritix.bobmarley.SetRingtoneService.AUDIO_ITEM",
                            item);
                        setIntent.putExtra(
                            "com.miritix.bobmarley.SetRingtoneService.AUDIO_FOLDER",
                            playlist.audioFolder);
                        setIntent.putExtra(
                            "com.miritix.bobmarley.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not mounted. The file can't be set.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG)
                .show();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540958_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, layout);
    }

    /**
     * Parent screens are taken from a resource array of class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * no_track comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Both time views are looked up on first use and cached; a missing view makes the call a
     * no-op.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Produces "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog fills
     * them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill its fields and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info,
                    null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a later recreation
                            // neither reopens nor refills the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate because no lookup task reports progress; the dialog stays until a
                // result arrives or the user cancels.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task, forgets the item and removes the dialog so
                        // the next request builds a fresh one; when no task is running the dialog
                        // just closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                // The fields are filled only while showingTrackInfo is set, which also holds after
                // a restore because the flag and the texts are saved.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View view;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // A null or empty title falls back to the track_has_no_title string.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    // Artist, album, year, stream and description each follow one pattern:
                    // heading, divider line and text are shown together when the value is
                    // non-empty, and all three are hidden otherwise.
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(
                        R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(
                        R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(
                        R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(
                        R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(
                        R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(
                        R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text has been laid out;
                            // trackInfoScrollY is 0 for a fresh result and the saved offset after
                            // recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Runs each time the progress dialog is prepared, so a restored pendingItem starts
                // a new lookup and a null one closes the dialog.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    if (item.type.isLiveStream()) {
                        // The item's uri is compared with the last captured HTML; when they are
                        // equal no network request is made and the dialog opens with empty stats.
                        if (hasNewHtml(item.uri)) {
                            StreamInfoTask task = new StreamInfoTask(
                                new StreamInfoTask.Callback() {
                                    @Override
                                    public void onHtmlCaptured(String html) {
                                        // The captured HTML is stored so a later hasNewHtml call
                                        // can compare against it.
                                        lastBadHtml = html;
                                    }

                                    @Override
                                    public void onStatsReceived(ListenerStats stats) {
                                        showTrackInfo(item, stats);
                                    }
                                });
                            // Stored before execute so a cancel arriving during the request can
                            // reach it.
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        // Shared by the asset and remote tasks: ends the lookup, then fills the
                        // dialog with the read tags, using the item title when the read title is
                        // null or empty.
                        TrackInfoTask.MetadataCallback callback =
                            new TrackInfoTask.MetadataCallback() {
                                @Override
                                public void onMetadataReceived(String title,
                                    String artist, String album, String year) {
                                    metadataTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    trackInfoTitle = (title != null && title.length() > 0)
                                        ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            };

                        // Asset items are read from the app's bundled files through a file
                        // descriptor; all others are fetched by uri.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;

                            try {
                                // Look in the folder the audio files are
                                // stored in.
                                String fileName = item.uri;
                                // Assets are read from the playlist's audio folder when one is
                                // set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3";
                                // a null or empty folder opens "a.mp3". After a rotation the list
                                // may not be back yet; its folder is then the default one.
                                String folder = playlist != null ? playlist.audioFolder : Playlist.DEFAULT_AUDIO_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                // openFd throws IOException when the asset is missing or cannot be
                                // opened by descriptor, which leads into the catch below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                // The asset could not be opened.
                                e.printStackTrace();
                                // The removal is posted so it runs after the current showDialog
                                // call has finished preparing and showing the dialog.
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(
                                                DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote files are read from their uri; the task's result reaches the
                            // same callback.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Blinking is stopped only when the time view is known, and the view is left visible so a
     * stopped blink never hides the time.
     */
    private void stopTrackBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads the player type preference, binds the playback service once, binds the cache service,
     * registers the three local receivers and refreshes the controls; onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a start arriving while a bind is still pending does not bind a
        // second time.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent(
                    "com.miritix.bobmarley.audio.action.START",
                    null, this, AudioService.class);
                intent.putExtra(
                    "com.miritix.bobmarley.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service: its START action only brings it up. onStop unbinds it.
        bindService(new Intent("com.miritix.bobmarley.AudioCache.action.START", null, this,
            AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // If the broadcast receiver is null, create a new one and register it.
        if (audioServiceReceiver == null) {
            // Receivers are created only when null; onStop unregisters them and sets them to null,
            // so each start and stop pair registers each one exactly once.
            IntentFilter filter = new IntentFilter(
                "com.miritix.bobmarley.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.bobmarley.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.bobmarley.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.bobmarley.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.bobmarley.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // If the SetRingtoneReceiver is null, create a new one and register it.
        if (ringtoneReceiver == null) {
            // SetRingtoneService reports success or an error with these actions.
            IntentFilter filter = new IntentFilter("com.miritix.bobmarley.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.bobmarley.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Covers every playlist manager outcome: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.bobmarley.Audio540958.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.bobmarley.Audio540958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.bobmarley.Audio540958.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.bobmarley.Audio540958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.bobmarley.Audio540958.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                    filter);
            }
        }

        // Update the play / pause button.
        refreshPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable list, cancels the cache task, unbinds both services, unregisters the
     * receivers, drops the cached views and hides the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if it is expandable and not being saved or
        // expanded already.
        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding, so a save does not start over one
            // already in progress.
            if (!Audio540958_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop the cache AsyncTask.
        if (cacheTask != null) {
            // Cancelling only sets a flag for the background loop and for onPostExecute; the loop
            // checks isCancelled at each row.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service, also while its connection is still pending.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound without a flag check because onStart binds the cache service on every start.
        unbindService(cacheConnection);
        cacheBound = false;

        // Unregister the broadcast receiver.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the SetRingtone receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the PlaylistManager receiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing seekBar also ends the progressRunnable loop, which stops once seekBar is null;
        // refreshPlayerUi looks the views up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshOption();
        // Started again by onServiceConnected when the next start finds playback paused.
        stopTrackBlink();
    }

    @Override
    public void onDestroy() {
        // The task is cancelled so its callback cannot open a dialog on a destroyed activity;
        // pendingItem is cleared for the same reason.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, for example RecyclerView.NO_POSITION, which is -1.
        if (position < 0) {
            return;
        }
        // Play this track in the playlist.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index, takes the item from the adapter and, when both item and
     * service exist, hands the list to the service and sends a play intent carrying the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so nothing plays until refreshPlaylistView has
        // installed one.
        AudioItem item = (adapter != null ?
            (AudioItem)adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getActionPlay(),
                null, this, audioService.getClass());
            intent.putExtra(
                "com.miritix.bobmarley.extra.TRACK_INDEX",
                trackIndex);
            startService(intent);

            // Forgetting the title view lets refreshPlayerUi replace the title with the new
            // track's text.
            trackTitleView = null;

            // When not bound yet the same play intent is used to bind; refreshPlayerUi then runs
            // from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
            "com.miritix.bobmarley.Audio540958.PlaylistManager.action.SAVE",
            null, this, Audio540958_PlaylistManager.class);
        intent.putExtra("com.miritix.bobmarley.PlaylistManager.extra.FILENAME", "Audio540958_playlist.json");

        // The manager service reads the list from this static slot rather than from the intent, so
        // it is set before the service starts.
        Audio540958_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Each menu item's id is the row position and its group the action; onContextItemSelected
     * decodes them. Group 6 is track info, 1 to 4 are ringtone, notification, alarm and share, and
     * the adapter adds the cache actions.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            boolean trackIsSelectable = playlist.isValidIndex(position);

            if (trackIsSelectable) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    final int MENU_GROUP_ID_TRACK_INFO = 6;
                    // Track info is offered only when the row has an item; the sound and share
                    // entries are added for any valid index.
                    menu.add(MENU_GROUP_ID_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                final int MENU_GROUP_ID_RINGTONE = 1;
                // The ringtone entry is left out on devices without a phone radio.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(MENU_GROUP_ID_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
                }

                final int MENU_GROUP_ID_NOTIFICATION = 2;
                if (notificationMenuEnabled) {
                    menu.add(MENU_GROUP_ID_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
                }

                final int MENU_GROUP_ID_ALARM = 3;
                if (alarmMenuEnabled) {
                    menu.add(MENU_GROUP_ID_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
                }

                final int MENU_GROUP_ID_SHARE = 4;
                if (shareMenuEnabled) {
                    menu.add(MENU_GROUP_ID_SHARE, position, 0,
                        R.string.audio_context_menu_share);
                }

                // The last argument tells the adapter whether this row is the service's current
                // track on this list, which changes the cache entries it adds.
                if (item != null) {
                    PlaylistAdapter.addCacheMenuItems(menu, position, item, cacheService, audioService,
                        isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
                }
            }
        }
    }

    /**
     * Play and pause, stop, previous and next, and the shuffle and repeat indicators all land here
     * and are told apart by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this list to the service first, so it may take over playback
                // from another list, and restarts at the current index, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getActionPlay(),
                    null, this, audioService.getClass());
                intent.putExtra(
                    "com.miritix.bobmarley.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                    "com.miritix.bobmarley.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionPause(),
                    null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionStop(),
                    null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this list the service moves the track; otherwise only the
            // highlighted row moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getActionPrevious(),
                    null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Only move the selection in the list.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getActionNext(),
                    null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Only move the selection in the list.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes, each with its own confirmation toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An id of -1 cannot be a row position, so the item belongs to the parent class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only sets pendingItem and shows the progress dialog; onPrepareDialog then
        // starts the lookup.
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Groups 1 to 3 first need write-settings access; without it the settings
                    // screen is offered and the request resumes from onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_RINGTONE_AFTER_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE_AFTER_PERMISSION, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION_AFTER_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_AFTER_PERMISSION, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_ALARM_AFTER_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_AFTER_PERMISSION, itemId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = describeNowPlaying(audioItem);
                            // Only an empty formatted string falls back to the app name.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                    AppNames.getName(this, appNameIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11: {
                // Download the track and play it when it is ready.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code because PendingIntents that
                        // differ only in extras are otherwise treated as the same one.
                        int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.miritix.bobmarley.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.miritix.bobmarley.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.miritix.bobmarley.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.miritix.bobmarley.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.miritix.bobmarley.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio540958_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.miritix.bobmarley.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio540958_PlaylistManager.newLoadIntent(this,
                            "Audio540958_playlist.json");
                        // The play intent carries a load request for the playlist file alongside
                        // the track index, list id and title.
                        playIntent.putExtra("com.miritix.bobmarley.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service downloads directly with the play intent to
                            // fire afterwards; otherwise a DOWNLOAD intent with AUTOPLAY set
                            // starts the service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.miritix.bobmarley.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.miritix.bobmarley.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.miritix.bobmarley.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.miritix.bobmarley.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Download only: the bound service queues it, or a DOWNLOAD intent with
                        // AUTOPLAY false starts the service.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.miritix.bobmarley.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.miritix.bobmarley.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.miritix.bobmarley.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel the download.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both start the row's track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current track on this list;
            // otherwise nothing happens and the item still counts as handled.
            case 16:
                // Pause the current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getActionPause(),
                        null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getActionStop(),
                        null, this, audioService.getClass()));
                }
                break;
            case 18: {
                // Restart the track from the beginning.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the player seeks to 0 and the cached position is reset
                    // too; for any other row only the cached position is reset, which needs a
                    // bound cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletion goes to the bound cache service, or to a DELETE intent that starts it.
            case 19: {
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.miritix.bobmarley.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.miritix.bobmarley.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M the write-settings permission is granted at install, so only newer
        // versions ask the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Only PHONE_TYPE_NONE means no telephony; a missing TelephonyManager is taken as
            // having it.
            if (telephonyManager.getPhoneType() ==
                TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
        Intent data) {

        if (requestCode == REQUEST_APP_PERMISSIONS) {
            if (canWriteSettings()) {
                // The request resumes only if both pending values survived; setSoundWithPermission
                // then handles the storage permission step.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode,
                        pendingItemIndex);
                }
            } else {
                // Permission could not be obtained.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_AFTER_PERMISSION:
                // If the request was cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The index comes from the pending field, since the permission callback
                    // carries only the request code.
                    setSoundFromItem(pendingItemIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_AFTER_PERMISSION:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_AFTER_PERMISSION:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Pass on to the parent.
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }

        // Cleared whatever the outcome, including for codes passed to the parent.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_single:
                // Repeat items count as handled only when a list exists; otherwise the parent also
                // gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The shuffle items leave handled false, so the parent class also receives them after
            // the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                handled = true;
                break;
            // The scroll position is saved before expanding so the rebuilt list can return to the
            // same row.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String nowPlaying = "";
                // The service's now-playing text is used whenever it has a track, even one from
                // another list; the local current item is used only when the service has none.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                        !text.equals(
                            getString(R.string.no_track))) {

                        nowPlaying = getString(R.string.listening_to, text);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }

                // Example: with no service track and no current item the text becomes listening_to
                // with the app name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                        AppNames.getName(this, appNameIndex));
                }

                Intent shareIntent =
                    new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        // If not handled here, let the parent handle the item.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing as an action is enabled the share item is always shown in the bar with the
        // share icon; otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh progress requested before the menu existed is shown now that the item can be
        // found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshOption();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Let the parent class create the remaining items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The radio item matching the current shuffle mode is checked; repeat uses the
                // same approach below with OFF as the default.
                int checkedId =
                    (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // If the service uses the same playlist, carry its current track and
    // state over to the given playlist, then hand the playlist to the service.
    private void transferServiceState(Playlist playlist) {
        // Copies the service's position into the given list and hands it to the service; returns
        // early, touching nothing, when the service plays a different list.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // If the service already holds this activity's own instance, no index needs
                // copying; only the state and the hand-over below apply.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at it is the service's
                    // current item; otherwise the current item is searched for in the new list,
                    // first as an item, then by its uri, and -1 if there is none.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new list leaves its current index as it
                    // was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list also takes the service's player state, which saveScrollPosition
                // later stores.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist playlist;
            if (("com.miritix.bobmarley.Audio540958.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
                // Measured before the list is replaced: true when the service has no list or holds
                // one matching the old list, false when there is no service.
                boolean playing = (audioService == null ? false :
                    (audioService.getPlaylist() == null ? true :
                        audioService.getPlaylist().isSamePlaylist(Audio540958.this.playlist)));

                // NB: The repeat mode from the new playlist is ignored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager puts its result in a static slot, which is read here.
                playlist = Audio540958_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    // The mode preferences win over whatever the loaded or expanded file stored.
                    Audio540958.this.playlist = playlist;
                    Audio540958.this.playlist.repeatMode = repeatMode;
                    Audio540958.this.playlist.shuffleMode = shuffleMode;

                    transferServiceState(Audio540958.this.playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved again at once, now carrying the current modes.
                    savePlaylist();

                    // A second hand-over, covering the case where transferServiceState returned
                    // early.
                    if (playing) {
                        audioService.setPlaylist(Audio540958.this.playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState()
                            == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if (("com.miritix.bobmarley.Audio540958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // The cached file could not be loaded. Expand the playlist
                // instead.
                expandPlaylist();
            } else if (("com.miritix.bobmarley.Audio540958.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Same steps as the loaded case, except that nothing is saved here; the expand
                // request asked the manager to save after expanding.
                boolean playing = (audioService == null ? false :
                    (audioService.getPlaylist() == null ? true :
                        audioService.getPlaylist().isSamePlaylist(Audio540958.this.playlist)));

                // NB: The repeat mode from the new playlist is ignored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                    getShuffleMode();
                playlist = Audio540958_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio540958.this.playlist = playlist;
                    Audio540958.this.playlist.repeatMode = repeatMode;
                    Audio540958.this.playlist.shuffleMode = shuffleMode;

                    transferServiceState(Audio540958.this.playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(Audio540958.this.playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The playlist is no longer expanding.
                hideRefreshOption();
            } else if (("com.miritix.bobmarley.Audio540958.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
                // Nothing to do when the playlist is saved.
            } else if (("com.miritix.bobmarley.Audio540958.PlaylistManager.broadcast.ERROR").equals(action)) {
                // Get the playlist status.
                String statusName =
                    intent.getStringExtra(
                        "com.miritix.bobmarley.PlaylistManager.extra.STATUS");
                // No status extra means no action; the only status acted on is ERROR_EXPANDING,
                // which hides the refresh progress.
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    // Take action based on the specific status.
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Remove the refresh progress.
                            hideRefreshOption();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows progress as the refresh item's expanded action view, or remembers the request until
     * onCreateOptionsMenu can show it.
     */
    private void showRefreshOption() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the remembered request, even when there is no menu item to collapse.
     */
    private void hideRefreshOption() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Coming back to a stopped screen, an expandable list is expanded again after an EXPANDED
     * status or reloaded after SAVED; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Expand or reload the playlist, based on its status.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio540958_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Refresh the RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call builds the adapter with this activity as context and both listeners;
        // later calls only swap its list.
        if (recyclerView.getAdapter() == null) {

            // Specify an adapter.
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio540958));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position.
        restoreScrollPosition();

        // Auto-play starts only when the service is stopped or paused on another list, so it never
        // interrupts playback in progress.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Start playing if the service is stopped, or paused on
                // another playlist.
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                // Play track 0.
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            } else {
                // Nothing requested: return before pendingAutoPlay is touched.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Puts a new list carrying id, load mode, shuffle and repeat modes and class name into the
     * manager's slot, sends the resource array ids and the file name, and shows progress; the
     * outcome is a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.miritix.bobmarley.Audio540958.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio540958_PlaylistManager.class);

        // Initialize the shuffle and repeat modes.
        Playlist.PlaylistExpander ex =
            new Playlist.PlaylistExpander(this);
        // The same id as the list built in onCreate.
        ex.id = "Audio540958/playlist_0";
        ex.loadMode = Playlist.LoadMode.AUTOMATIC;
        ex.shuffleMode = getShuffleMode();
        ex.repeatMode = getRepeatMode();
        ex.className = getClass().getName();
        Audio540958_PlaylistManager.setCurrentPlaylist(ex.build());

        intent.putExtra(
            "com.miritix.bobmarley.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio540958_track_files);
        intent.putExtra(
            "com.miritix.bobmarley.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio540958_track_titles);
        intent.putExtra(
            "com.miritix.bobmarley.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio540958_track_descriptions);
        intent.putExtra(
            "com.miritix.bobmarley.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio540958_track_types);

        intent.putExtra("com.miritix.bobmarley.PlaylistManager.extra.FILENAME", "Audio540958_playlist.json");
        // Asks the manager to save the expanded list, which is why the expanded handler does not
        // call savePlaylist.
        intent.putExtra(
            "com.miritix.bobmarley.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        // Show the refresh progress to indicate the playlist is expanding.
        showRefreshOption();
    }

    /**
     * Mirrors the playback service's broadcasts onto the controls, but only while the service
     * holds this list; broadcasts about another list are dropped here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if (("com.miritix.bobmarley.broadcast.STATE_CHANGED").equals(action)) {
                String stateValue =
                    intent.getStringExtra("com.miritix.bobmarley.extra.STATE");
                intent.getIntExtra(
                    "com.miritix.bobmarley.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlayerState constant; valueOf throws on
                // any other value, including null.
                AudioService.PlayerState state =
                    AudioService.PlayerState.valueOf(stateValue);
                switch(state) {
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the new title and the pause button and resets the
                            // position to 0:00 before playback begins.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTrackBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop cleared it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTrackBlink();
                        // Clear the status text unless it shows the no-track text.
                        if (statusText != null) {
                            // The no_track text stays; any other text, such as a finished track's
                            // title, is cleared.
                            if (!statusText.equals(getString(
                                    R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // Update the seek bar and button bar.
                        refreshPlayerUi();
                        // refreshPlayerUi has already restarted the progress loop and set the
                        // buttons; blinking stops because the time should stay visible.
                        updatePlayPauseButtons(true);
                        stopTrackBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and blinks the time until playback resumes
                        // or stops.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update the list items.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so the row matching the current track
                // shows the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (("com.miritix.bobmarley.broadcast.POSITION_CHANGED").equals(action)) {
                // Ignored while the seek bar is not known, for example between onStop and the next
                // refresh.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                        "com.miritix.bobmarley.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if (("com.miritix.bobmarley.broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                // Display the 'playing' status.
                String status = intent.getStringExtra(
                    "com.miritix.bobmarley.extra.NOW_PLAYING_TEXT");

                // Example: an empty text becomes no_track. A non-empty text while the service is
                // stopped becomes "" unless the title already shows no_track, in which case the
                // text is shown.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                        AudioService.PlayerState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(
                                R.string.no_track))) {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            } else if (("com.miritix.bobmarley.broadcast.TRACK_CHANGED").equals(action)) {
            } else if (("com.miritix.bobmarley.broadcast.ERROR").equals(action)) {
                // Errors replace the title; refreshPlayerUi keeps them because it overwrites the
                // title only when it is null or shows no_track.
                String message =
                    intent.getStringExtra(
                        "com.miritix.bobmarley.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the
     * cache path built from that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * AsyncTask for syncing the playlist and cache.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background work reads the activity's list and services through
         * it.
         */
        Audio540958 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            // Get the playlist and service.
            Playlist playlist = owner.playlist;
            boolean changed = false;
            // Without a list or a bound cache service nothing is checked and the result is false.
            if (playlist != null && owner.cacheService != null) {

                // Get the cache preferences.
                boolean enableOfflinePlayback = CachePrefs.isOfflinePlaybackEnabled();
                // Downloaded files count only when offline playback is enabled; queued downloads
                // restart only when network streaming is enabled.
                boolean enableNetworkStreaming = CachePrefs.isNetworkStreamingEnabled();

                if (owner.audioService != null) {
                    // Determine whether the service is playing the current
                    // playlist.
                    boolean playing = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list the empty item stands in as the current
                    // item when each row is matched against it.
                    AudioItem currentItem = playing ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();
                    changed = false;
                    // isCancelled is checked on each row so onStop can end a long pass early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean currentAudioItem = item.matches(currentItem);

                        // If the item is in the cache, ensure the state is
                        // correct.
                        if (owner.cacheService.contains(uri)) {
                            CacheItem cacheItem =
                                owner.cacheService.getCacheItem(uri);
                            // A row marked downloaded loses the mark when offline playback is off
                            // or its file is gone; a DOWNLOADED state without the mark gains it
                            // when the file exists, or drops to NONE otherwise.
                            if (cacheItem.downloaded) {
                                // Clear the downloaded flag if the file is gone.
                                if (!(enableOfflinePlayback && owner.isCachedFilePresent(cacheItem.fileName))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state ==
                                CacheItem.CacheState.DOWNLOADED) {
                                if (enableOfflinePlayback && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    owner.cacheService.setDownloaded(uri, true);
                                } else {
                                    // If the file is missing, clear its state.
                                    owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state was read before the writes above, so a row just set to
                            // NONE is still judged by its old state here. Rows still marked
                            // playing or streaming that are not the service's current item become
                            // STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (enableNetworkStreaming &&
                                state == CacheItem.CacheState.QUEUED) {
                                // Start queued downloads of items that are
                                // downloadable and not live.
                                if (item.isDownloadable() &&
                                    !item.type.isLiveStream()) {
                                    owner.cacheService.enqueueDownload(
                                        item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING)
                                && (!playing || !currentAudioItem)) {
                                // The item is no longer playing.
                                owner.cacheService.setState(uri,
                                    CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Adjust the state if the item is playing.
                        if (playing && currentAudioItem) {
                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state the row is left as it
                            // is.
                            CacheItem.CacheState state;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    state =
                                        CacheItem.CacheState.STREAMING;
                                } else {
                                    state =
                                        CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }

                            owner.cacheService.setState(uri, state);
                            changed = true;
                        }
                    }
                } else {
                    // Iterate through the playlist.
                    int size = owner.playlist.size();
                    changed = false;
                    // Without the playback service only the download marks are reconciled, using
                    // the same rules as above.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (owner.cacheService.contains(uri)) {
                            CacheItem cacheItem =
                                owner.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (enableOfflinePlayback && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.cacheService.setDownloaded(uri, false);
                            } else {
                                // Rows that need no write skip to the next one, so changed
                                // reflects actual writes.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (enableOfflinePlayback && owner.isCachedFilePresent(cacheItem.fileName)) {
                                    owner.cacheService.setDownloaded(uri, true);
                                } else {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // If the task was not cancelled and the state changed, update the
            // list items.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                // Rows are redrawn only when the pass finished uncancelled and at least one entry
                // was written.
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void refreshPlayerUi() {
        // Looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // The maximum follows the track's duration; with no track the bar only goes back
                // to 0.
                if (audioService.hasTrack()) {
                    // Update the max value in case the track changed.
                    seekBar.setMax(audioService.getDuration());

                    // Update the title if the status text is empty or showing
                    // the default value.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(
                            getString(R.string.no_track))) {

                        // The title is replaced only when the view was not cached yet, no status
                        // is set or the status shows no_track, so a service error text stays
                        // visible.
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    // Set the progress and update the current time.
                    int time = audioService.getCurrentPosition();
                    // -1 from the service means unknown, shown as 0:00 for both position and
                    // duration.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Update the total time text.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second loop only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on every refresh. Only touches by the user seek, and
                // only while the service plays this list; the time text follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    });

                // Set the button bar.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // This playlist is not playing. Update UI elements.
                seekBar.setEnabled(false);
                // Another list or no service: the bar is disabled and reset, the title shows
                // no_track and the rows are redrawn to drop any playing highlight.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTrackBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's success and error broadcasts; neither one changes anything on
     * this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.bobmarley.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.miritix.bobmarley.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private String getSoundTypeName(int type) {
        int id = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Any type other than ringtone, notification or alarm throws; every caller passes
                // one of those three.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Means the service holds this list, whatever its state, so it is also true while paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState()));
    }

    /**
     * A missing key gives row 0.
     */
    private void restoreScrollPosition() {
        // getPreferences(MODE_PRIVATE) is this activity's own preferences file, separate from
        // AUDIO_PREFS_NAME, which holds the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listScrollIndex = prefs.getInt(
                SCROLL_POSITION_KEY, 0);

            if (layoutManager !=  null) {
                layoutManager.scrollToPosition(listScrollIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listScrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is stored as row 0.
            if (listScrollIndex == RecyclerView.NO_POSITION) {
                listScrollIndex = 0;
            }

            // Save the scroll position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SCROLL_POSITION_KEY, listScrollIndex);

                    // Also save the player state and the current index.
                    if (playlist != null) {
                        // The player state and current index, which may be -1, are saved with the
                        // scroll row.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt(
                            "currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Use the preference, if available.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        // loadShuffleMode defaults a missing key to SEQUENTIAL, so the list and service fallbacks
        // apply only when no preferences object is returned.
        if (shuffleMode == null) {
            // Use the current playlist shuffle mode, if any.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            // If there is no playlist, use the service shuffle mode, if any.
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            // Default to SEQUENTIAL
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Use the preference, if available.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            // Use the current playlist repeat mode, if any.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            // If there is no playlist, use the service repeat mode, if any.
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            // Default to OFF
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(
            AUDIO_PREFS_NAME, MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException; the shuffle loader below has the same rule.
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * Marks that a configuration change is in progress; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the same keys onCreate reads back, so a rotation restores dialogs, refresh flags and
     * the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a lookup is pending, so only then is a restored progress dialog given
        // an item to fetch.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is shown; otherwise the
        // field keeps its last value.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
            trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
            startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
            needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
            playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
