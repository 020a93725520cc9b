/*
 * The Collection screen activity. onCreate inflates the player bar, attaches a PlaylistAdapter,
 * registers a local Receiver and asks Audio540981_PlaylistManager to load the saved list. If that
 * load fails, the list is expanded from resource arrays, and the Receiver installs each loaded or
 * expanded list. Between onStart and onStop the screen is bound to AudioService: a tap hands it
 * the list and starts play at that row, and onStop saves the list. The track-info menu picks a
 * lookup by item type, and its nested callbacks fill the shared trackInfo fields that
 * onPrepareDialog shows.
 */
package com.miritix.bobmarley;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The Collection screen: its list comes through Audio540981_PlaylistManager, a tapped track
 * plays through AudioService, whose now-playing text the player bar shows, and a row's context
 * menu shows the track's info through its nested listeners and runnables.
 */
public class Audio540981 extends AndromoActivity
    implements PlaylistAdapter.Listener, PlaylistAdapter.ContextMenuListener {
    /**
     * The file name under which the manager saves and loads this screen's list. The load, expand
     * and save intents all pass it, so they address the same file.
     */
    private static final String PLAYLIST_FILE = "Audio540981_playlist.json";
    /**
     * Each extra key is this prefix plus a name, for example EXTRA_PREFIX + "FILENAME".
     */
    private static final String EXTRA_PREFIX = "com.miritix.bobmarley.PlaylistManager.extra.";
    /**
     * Marks this screen's context menu items, so onContextItemSelected can pass other groups to
     * the superclass. The item id carries the row position.
     */
    private static final int MENU_GROUP_ID_TRACK_INFO = 6;
    /**
     * Ids for the managed dialogs: 2 is the info dialog, and 3 is the progress dialog shown while
     * a lookup runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Written by the nested callbacks and showStreamStats, and read by onPrepareDialog. An empty
     * value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment the info dialog is requested until OK or cancel closes it.
     */
    boolean showingTrackInfo;
    /**
     * The last page a stream's server sent in place of its statistics (kept by
     * StreamStatsListener).
     */
    volatile String lastBadHtml;

    /**
     * Main-thread handler used to post the fallback and error runnables.
     */
    private final Handler handler = new Handler();
    /**
     * Null until the Receiver gets the first loaded or expanded list; the row handlers check for
     * null before using it.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Non-null only while bound, from onServiceConnected until onServiceDisconnected or onStop.
     */
    private AudioService audioService;
    private BroadcastReceiver receiver;
    /** The running lookup and its track, until its result is shown or it is cancelled. */
    private TrackInfoTask<?> trackInfoTask;
    /**
     * The item whose tags mergeInAVinfo writes back. It is cleared together with trackInfoTask.
     */
    private AudioItem pendingItem;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            // Refreshes right away, so a track the service is already playing shows as soon as the
            // screen binds.
            refreshTrackTitle();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioService = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio540981_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // inflate replaces the stub with the music_controls layout, and its track_title view shows
        // the now-playing text.
        trackTitleView = (TextView) stub.inflate().findViewById(R.id.track_title);
        trackTitleView.setText(R.string.no_track);
        // This screen plays a tapped track and shows its title; the bar's other controls are not
        // its, so their rows are hidden.
        ((View) findViewById(R.id.seekbar).getParent()).setVisibility(View.GONE);
        ((View) findViewById(R.id.play).getParent()).setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null,
            R.layout.audio_list_row_audio540981));

        // The manager's and the service's broadcasts; the list may arrive while the screen is
        // stopped, so the receiver lives as long as the screen.
        String prefix = Audio540981_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        // These two actions carry no manager prefix, so for them the Receiver only refreshes the
        // bar.
        filter.addAction("com.miritix.bobmarley.broadcast.STATE_CHANGED");
        filter.addAction("com.miritix.bobmarley.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new Receiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The saved list, if it is less than a day old; else PLAYLIST_NOT_LOADED expands it.
        Intent load = Audio540981_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        // DAY_IN_MILLIS is 86,400,000 ms, so a list saved 25 hours ago is too old and is expanded
        // again.
        load.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        startService(load);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding in onStart and unbinding in onStop keeps audioService set only while the screen
        // is started. BIND_AUTO_CREATE creates the service if it is not running.
        bindService(new Intent("com.miritix.bobmarley.audio.action.START", null, this,
            AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The manager saves the list it holds, so it is handed over first.
        if (playlist != null) {
            Audio540981_PlaylistManager.setCurrentPlaylist(playlist);
            Intent save = new Intent(Audio540981_PlaylistManager.getActionPrefix() + "action.SAVE",
                null, this, Audio540981_PlaylistManager.class);
            save.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
            startService(save);
        }
        unbindService(audioConnection);
        // Cleared by hand, because onServiceDisconnected is not called on a normal unbind.
        audioService = null;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, which keeps the receiver for the screen's whole
        // life.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // A lookup still running would report into a screen that is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        unregisterTrackInfoListener();
        super.onDestroy();
    }

    /**
     * The player bar takes the toolbar's colour (a windowColor of -1 keeps the layout's), and its
     * title the toolbar's title colour. A swatchColor of -1, none, is white as an int, which suits
     * the bar's dark background too.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int swatchColor) {
        if (windowColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(windowColor);
        }
        trackTitleView.setTextColor(swatchColor);
    }

    /**
     * Hands the manager a playlist to expand from the four arrays; PLAYLIST_EXPANDED brings the
     * result.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(this);
        // The seed carries only the id; the tracks come from the arrays passed below.
        seed.id = "Audio540981/playlist_1";
        // The manager takes its id, class and modes (sequential, no repeat) from this hand-off.
        Audio540981_PlaylistManager.setCurrentPlaylist(seed.build());

        Intent intent = new Intent(Audio540981_PlaylistManager.getActionPrefix() + "action.EXPAND",
            null, this, Audio540981_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio540981_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio540981_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio540981_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio540981_track_types);
        // Uses the same file name as the load and save intents.
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        startService(intent);
    }

    /**
     * Shows the service's now-playing text while it plays this list, else the no-track text.
     */
    private void refreshTrackTitle() {
        // isSamePlaylist shows the no-track text when the service is playing a different list.
        if (audioService != null && !audioService.isStopped() && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())) {
            trackTitleView.setText(audioService.getNowPlayingText());
        } else {
            trackTitleView.setText(R.string.no_track);
        }
        // The playing row is shown activated.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int position) {
        // Taps that come before the list arrives, fall outside its range, or happen while unbound
        // are ignored.
        if (playlist == null || !playlist.isValidIndex(position) || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        // The error count restarts at 0 for every play started by a tap.
        audioService.errorCount = 0;
        Intent intent = new Intent(audioService.getActionPlay(), null, this, AudioService.class);
        // The service takes the starting track from this extra.
        intent.putExtra("com.miritix.bobmarley.extra.TRACK_INDEX", position);
        startService(intent);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows without an item, or taps before the list arrives, get no menu.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The position is stored as the item id, so onContextItemSelected can find the row
            // with no other state.
            menu.add(MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() != MENU_GROUP_ID_TRACK_INFO) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (item != null) {
            getTrackInfo(item);
        }
        // Returns true, consuming the selection, even when the row no longer has an item.
        return true;
    }

    /**
     * Shows the progress dialog and starts the lookup of the item's details: a live stream's
     * statistics (StreamStatsListener; a failure ends in ShowTrackInfoError's toast), or the tags
     * of an asset or a remote file (TrackTagsCallback). An asset that can't be opened has no tags
     * to read (ShowInfoWithoutTags).
     */
    private void getTrackInfo(final AudioItem item) {
        // Set before any lookup starts, so mergeInAVinfo and the cancel path know which item is in
        // flight.
        pendingItem = item;
        showDialog(DIALOG_GETTING_TRACK_INFO);
        // Live streams are checked first, so a stream is never handled as an asset or a remote
        // file.
        if (item.type.isLiveStream()) {
            StreamInfoTask task = new StreamInfoTask(new StreamStatsListener(this, item)) {
                @Override
                protected void onPostExecute(Object stats) {
                    super.onPostExecute(stats);
                    // StreamStatsListener shows the statistics; without them it only keeps the
                    // server's page.
                    if (stats == null) {
                        unregisterTrackInfoListener();
                        // Posted, so the error toast runs after onPostExecute returns.
                        handler.post(new ShowTrackInfoError(Audio540981.this));
                    }
                }
            };
            // Kept so that cancelling the progress dialog or destroying the screen can cancel this
            // task.
            trackInfoTask = task;
            task.execute(item.uri);
        } else if (item.isAsset()) {
            String fileName = item.uri;
            // For example, an audioFolder of "music" and a uri of "a.mp3" open "music/a.mp3". A
            // null or empty folder leaves the uri as it is.
            if (playlist.audioFolder != null && playlist.audioFolder.length() > 0) {
                fileName = playlist.audioFolder + "/" + fileName;
            }
            try {
                // openFd throws IOException when the asset cannot be opened this way, which leads
                // to the catch below.
                AssetFileDescriptor file = getAssets().openFd(fileName);
                AssetInfoTask task = new AssetInfoTask(new TrackTagsCallback(this, item));
                trackInfoTask = task;
                task.execute(file);
            } catch (IOException e) {
                // Posted, so it runs once the progress dialog is up.
                handler.post(new ShowInfoWithoutTags(this, item));
            }
        } else {
            // Anything that is neither a live stream nor an asset is read as a remote file by its
            // uri.
            RemoteInfoTask task = new RemoteInfoTask(new TrackTagsCallback(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * Shows a live stream's title with the song on air, and its listener statistics.
     */
    void showStreamStats(AudioItem item, ListenerStats stats) {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        resetCurrentTrackInfo();
        // The platform line separator is used twice to leave a blank line between the station and
        // the song.
        String newline = System.getProperty("line.separator");
        trackInfoTitle = item.title;
        // For example, title "Radio" and song "X" give "Radio", a blank line, then "X". An empty
        // song title leaves just "Radio".
        if (stats.getSongTitle().length() > 0) {
            trackInfoTitle += newline + newline + stats.getSongTitle();
        }
        // One line per statistic: online for any nonzero status, then current and unique
        // listeners, peak, maximum and bitrate.
        trackInfoShoutcast = TextUtils.join(newline, new String[] {
            getString(stats.status != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline),
            getString(R.string.metadata_current_listeners, stats.currentListeners,
                stats.uniqueListeners),
            getString(R.string.metadata_peak_listeners, stats.peakListeners),
            getString(R.string.metadata_max_listeners, stats.maxListeners),
            getString(R.string.metadata_bitrate, stats.bitrate)});
        trackInfoDescription = item.description;
        // Artist, album and year stay empty from the reset, so those sections are hidden.
        showingTrackInfo = true;
        unregisterTrackInfoListener();
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Empties every field of the track-info dialog.
     */
    void resetCurrentTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Gives the looked-up track the artist, album and year read from its tags, so its list (and
     * the saved file) names them.
     */
    void mergeInAVinfo() {
        // Does nothing when no lookup is pending.
        if (pendingItem != null) {
            pendingItem.mergeTags(trackInfoArtist, trackInfoAlbum, trackInfoYear);
        }
    }

    /**
     * Forgets the lookup once it has reported or been cancelled.
     */
    void unregisterTrackInfoListener() {
        // Does not cancel the task. Callers that need it stopped call cancel first, as onDestroy
        // and the progress dialog's cancel listener do.
        trackInfoTask = null;
        pendingItem = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // Kept in a field so onPrepareDialog can refill the same view each time the dialog is
            // shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, because either one closes the dialog.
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        // Stops the lookup before it is forgotten, so its result is not shown
                        // after the user gave up.
                        trackInfoTask.cancel(true);
                    }
                    unregisterTrackInfoListener();
                    // Removed rather than dismissed, so the next lookup builds a fresh progress
                    // dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                TextUtils.isEmpty(trackInfoTitle) ? getString(R.string.track_has_no_title)
                    : trackInfoTitle);
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                trackInfoDescription);
        }
    }

    /**
     * Shows a section of the track-info dialog with its heading and divider, or hides them all
     * when it has no text.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null and empty text both count as no text.
        int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Takes the list the manager loaded or expanded, expands it when it could not be loaded, and
     * follows the service's playback in the player bar.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = Audio540981_PlaylistManager.getActionPrefix() + "broadcast.";
            if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                // The expanded list arrives later as PLAYLIST_EXPANDED and is installed by the
                // branch below.
                expandPlaylist();
            } else if (action.startsWith(prefix)) {
                Playlist.sync();
                // Both PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's current list in
                // the field and the adapter.
                playlist = Audio540981_PlaylistManager.getCurrentPlaylist();
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
            // Runs for every action, so changes in the service's state and text update the bar
            // too.
            refreshTrackTitle();
        }
    }

    /**
     * Listener for one item. Stats are shown for it; the error HTML is kept only for
     * ERROR_HTTP_STATUS and ERROR_NOT_STATUS_PAGE, and other codes leave lastBadHtml as it was.
     */
    static final class StreamStatsListener implements StreamInfoTask.LoadListener
    {
        final Audio540981 activity;
        final AudioItem item;

        StreamStatsListener(Audio540981 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * @param listenerStats the stream listener stats
         */
        @Override
        public final void onStats(final ListenerStats listenerStats)
        {
            // The title comes from the item given at construction, not from the stats.
            activity.showStreamStats(item, listenerStats);
        }

        /**
         * @param html the HTML returned by the server
         * @param errorCode the error code
         */
        @Override
        public final void onError(final String html, final int errorCode)
        {
            // Keep the HTML when the server sent a page
            if(errorCode == StreamInfoTask.ERROR_HTTP_STATUS
                || errorCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE)
                activity.lastBadHtml = html;
        }
    }

    /**
     * Fills the activity's track info fields from the result, or with empty strings when data is
     * null, then shows dialog 2.
     */
    static final class TrackTagsCallback implements TrackInfoCallback
    {
        final Audio540981 activity;
        final AudioItem item;

        TrackTagsCallback(Audio540981 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * @param data the track info returned to the callback, or null
         */
        @Override
        public final void onTrackInfo(final TrackInfo data)
        {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Reset first, so no field from the previous track remains.
            activity.resetCurrentTrackInfo();

            // The title and description always come from the item; only artist, album and year
            // depend on data.
            activity.trackInfoTitle = item.title;

            if(data != null) {
                activity.trackInfoArtist = data.artist;
                activity.trackInfoAlbum = data.album;
                activity.trackInfoYear = data.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }

            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;

            // Runs after all fields are set, so the merge sees this item's values.
            activity.mergeInAVinfo();

            // Set before showDialog, so the flag is true while the dialog is up.
            activity.showingTrackInfo = true;

            // Unregistered after the merge, so mergeInAVinfo still sees pendingItem.
            activity.unregisterTrackInfoListener();

            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the item's title and description with artist, album and year left empty.
     */
    static final class ShowInfoWithoutTags implements Runnable
    {
        final Audio540981 activity;
        final AudioItem item;

        ShowInfoWithoutTags(Audio540981 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.resetCurrentTrackInfo();
            // Unregistered before the fields are filled.
            activity.unregisterTrackInfoListener();

            // Only the item's own title and description are shown; the tag fields stay empty.
            activity.trackInfoTitle = item.title;

            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;

            activity.mergeInAVinfo();

            activity.showingTrackInfo = true;

            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast that track info is unavailable.
     */
    static final class ShowTrackInfoError implements Runnable
    {
        final Audio540981 activity;

        ShowTrackInfoError(Audio540981 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Only the progress dialog is closed here; no info dialog follows.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
