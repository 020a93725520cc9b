package com.miritix.bobmarley;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists in the background and
 * reports the outcome through local broadcasts. The current status is also
 * kept in shared preferences.
 */
public class Audio540958_PlaylistManager extends IntentService
{
    /**
     * The prefix used for actions.
     *
     * @return the prefix used for actions.
     */
    public static String getActionPrefix()
    {
        // EXTRA_PREFIX is different, so action strings and extra keys never share a prefix.
        return ACTION_PREFIX;
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by ACTION_CANCEL and never cleared, so every later intent handled by this instance
     * also sees it.
     */
    private volatile boolean cancelled;

    static final String ACTION_PREFIX = "com.miritix.bobmarley.Audio540958.PlaylistManager.";
    static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String EXTRA_PREFIX = "com.miritix.bobmarley.PlaylistManager.";

    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Static, so it outlives each service instance; EXPAND and SAVE read the playlist from here,
     * not from the intent.
     */
    private static Playlist currentPlaylist;

  /** Default constructor */
    public Audio540958_PlaylistManager()
    {
        super("Audio540958_PlaylistManager");
    }

    /**
     * Builds an intent that loads the given playlist file; a max age of 0
     * accepts a saved playlist of any age.
     *
     * @param context the context
     * @param filename the playlist file name
     * @return the load intent
     */
    static Intent newLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio540958_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passed explicitly because the LOAD handler defaults to DAY_IN_MILLIS when the extra
        // is absent; 0 accepts any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * <code>onCreate</code>
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * <code>onHandleIntent</code>
     * @param intent the intent
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Written before the filename check, so even an empty filename leaves
                // ERROR_LOADING in preferences.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename may be null; broadcastError then omits the filename extra.
                    broadcastError(filename, null);    // no playlist yet
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after load returns, so a cancel during loading reports CANCELLED_LOADING
                // even if a playlist came back; a cancelled expander from an earlier EXPAND also
                // counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result covers stale, missing and unreadable files; broadcastNotLoaded
                // sends the status loadPlaylist set so receivers can tell them apart.
                if (playlist != null)
                {
                    broadcastLoaded(playlist, filename);
                }
                else
                {
                    broadcastNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                String playlistId;

                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist to be expanded
                final Playlist playlistParameter = currentPlaylist;
                // Requires a playlist from an earlier LOAD or from setCurrentPlaylist; without
                // one, expanding fails at once.
                if (playlistParameter != null)
                    playlistId = playlistParameter.id;
                else
                {
                    playlistId = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // All four array ids must be supplied: 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty name; a null filename passes this
                // check, but savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                // Expand the playlist
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistParameter.id);
                    return;
                }
                else if (playlistParameter != null)
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(playlistParameter.id, playlistParameter.name);
                        if (expander != null)
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copied so the expanded playlist keeps the source's history limit,
                            // shuffle, position and repeat settings.
                            expander.maxHistory=playlistParameter.maxHistory;
                            expander.shuffleMode=playlistParameter.shuffleMode;
                            expander.position=playlistParameter.position;
                            expander.repeatMode=playlistParameter.repeatMode;
                            expander.className=playlistParameter.className;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
                // even if expand returned a playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastCancelledExpanding(playlistId);
                    return;
                }

                if (playlist != null)
                {
                    // AudioService is told about the source playlist. broadcastExpanded then
                    // replaces currentPlaylist with the expanded one, and the save that follows
                    // writes the expanded one.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlistParameter);
                    broadcastExpanded(playlist);
                    if(saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds when this intent reaches the worker thread.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * <code>onDestroy</code>.
     *
     * Cancels any loading or expanding still in progress; a save is never interrupted.
     */
    @Override
    public void onDestroy()
    {
        // A running or pending load is cancelled only when not saving; an expander is cancelled in
        // every case.
        if (status != PlaylistStatus.SAVING)         // cannot ever stop saving
        {
            if (loader != null
                && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     *
     * <code>onStartCommand</code>
     * @param intent
     * @param flags
     * @param startId
     * @return the return value from <code>super.onStartCommand</code>
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so the cancel flags take effect
        // while the worker is busy. The CANCEL intent is still queued, and onHandleIntent ignores
        // it.
        if (intent != null)
            {
                if (ACTION_CANCEL.equals(intent.getAction()))
                {
                    cancelled = true;
                    if (loader != null)
                    {
                        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;      // cancel load
                    }
                    if (expander != null)
                    { 
                        expander.cancel();
                    }

                    // stopSelf() without a start id stops the service regardless of intents still
                    // queued.
                    stopSelf();
                }
            }
	        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Load a <code>Playlist</code>.
     * 
     * @param  filename         the filename
     * @param  maxAgeMillis     the maximum age in milliseconds; 0 or less accepts any age
     * @return                  the newly-deserialized <code>Playlist</code>, or <code>null</code> if it
     *                          could not be loaded or is too old
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis){
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before loading, so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();    // milliseconds since January 1, 1970

                loader.load(this, filename);
                // A cancelled load returns null and leaves the status as it was; a failed one
                // sets ERROR_LOADING.
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age (timestamp in the future) counts as stale. Example: max age
                    // 86400000 and a file saved 90000000 ms ago gives STALE and null.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // void playlist if it is too old
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // Must stay ahead of the IOException catch, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Write a <code>Playlist</code>.
     *
     * @param  playlist         the <code>Playlist</code> to write
     * @param  filename     the file name under which to write the playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any load loader; a later cancel or onDestroy acts on this save loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * @return {@link com.miritix.bobmarley.Playlist Playlist}
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * Set the {@link com.miritix.bobmarley.Playlist Playlist}.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * Get the status of Playlist processing.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences("com.miritix.bobmarley.Audio540958.PlaylistManager",
                                                           Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Save the status.
     *
     * @param newStatus the new status
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        // Kept in memory for the broadcast extras and in preferences for readStatus from other
        // components.
        saveStatus("STATUS", newStatus);
    }


    /**
     * Write the status.
     *
     * @param key the name/key
     * @param status the status code
     */
    private void saveStatus(final String key, final PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.miritix.bobmarley.Audio540958.PlaylistManager",
                                                           Context.MODE_PRIVATE);

        if (prefs == null)
            return;

        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (prefsEditor == null)
            return;

        prefsEditor.putString(key, status.name());
        // commit() writes synchronously, so a readStatus that follows sees the new value; it
        // blocks this worker thread.
        prefsEditor.commit();
    }


    /**
     * Send a broadcast when expanding an asset {@link com.miritix.bobmarley.Playlist Playlist}.
     */
    private void broadcastExpanded(final Playlist playlist)
    {
        if (playlist != null)
        {
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // update the global current playlist
            setCurrentPlaylist(playlist);

            // currentPlaylist has already been replaced, so receivers calling getCurrentPlaylist
            // get this playlist.
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(statusIntent);
        }
    }

    /**
     *
     * @param playlist {@link com.miritix.bobmarley.Playlist playlist}
     * @param filename the playlist file name
     */
    private void broadcastLoaded(final Playlist playlist, final String filename)
    {
        if (playlist != null)
        {
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // update the global current playlist
            setCurrentPlaylist(playlist);

            statusIntent.putExtra(EXTRA_FILENAME, filename);
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(statusIntent);
        }
    }

    /**
     * @param filename the playlist file name
     */
    private void broadcastNotLoaded(final String filename)
    {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        statusIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(statusIntent);
    }

  /**
   * @param playlistId the playlist id
   */
  private void broadcastCancelledExpanding(final String playlistId)
    {
        // Cancellation reuses BROADCAST_ERROR; receivers tell it apart by EXTRA_STATUS being
        // CANCELLED_EXPANDING.
        broadcastError(null, playlistId);
    }

  /**
   * @param filename the playlist file name
   */
  private void broadcastSaved(final String filename)
    {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

        statusIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * @param filename the playlist file name
     * @param playlistId the playlist id
     */
    private void broadcastError(final String filename,
                                final String playlistId)
    {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // EXTRA_STATUS is always present; the filename and playlist id are added only when
        // non-null.
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(statusIntent);
      }

    /**
     * Whether the stored status is {@link PlaylistStatus#EXPANDING}.
     *
     * @param wrapper the context wrapper
     *
     * @return true if expanding
     */
    static boolean isExpanding(final ContextWrapper wrapper)
    {
      // Reads the persisted status, so a state written by a service that is no longer running is
      // still reported.
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the stored status is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
     *
     * @param wrapper the context wrapper
     *
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper)
    {
      PlaylistStatus status = readStatus(wrapper);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the stored status is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
     *
     * @param wrapper the context wrapper
     *
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}
