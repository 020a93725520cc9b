/*
 * Shows one playlist of audio tracks in a RecyclerView, under a control bar with play, pause,
 * previous, next, shuffle, repeat, a seek bar and elapsed and total times. onStart binds to
 * AudioService for playback and to AudioCacheService for downloads, and onStop unbinds both. Three
 * local broadcast receivers, registered in onStart and removed in onStop, turn player and
 * playlist-manager broadcasts into UI updates. The list is either built straight from resource
 * arrays or, when expandable, loaded, expanded and saved by Audio541602_PlaylistManager, which
 * reports back by broadcast and hands the list over through its static current playlist.
 * Long-pressing a row opens a context menu whose group id picks the action: ringtone, sharing,
 * track info or cache commands. Shuffle and repeat choices are kept in shared preferences, and
 * those saved values take precedence over the playlist's and the service's.
 */
package com.miritix.bobmarley;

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

import com.miritix.bobmarley.Playlist.RepeatMode;
import com.miritix.bobmarley.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio541602 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.Listener, PlaylistAdapter.ContextMenuListener
 {

	/**
	 * Tells the base activity not to apply its own window color to this screen.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Mirrors player broadcasts onto the control bar and the rows. Nothing is done unless the
	 * service's playlist is the same as this screen's, so playback of another list never moves
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        // This also covers the case where the service is not bound yet; refreshPlaybackUi
	        // brings the controls up to date once onServiceConnected runs.
	        if (!isPlayingCurrentPlaylist()) {
	            return;
	        }
	        
	        if ("com.miritix.bobmarley.broadcast.STATE_CHANGED".equals(action)) {
	            String stateName = intent.getStringExtra("com.miritix.bobmarley.extra.STATE");
	            intent.getIntExtra("com.miritix.bobmarley.extra.PLAYER_TYPE", 0);
	            // The STATE extra must hold the exact name of a PlayerState constant; Enum.valueOf
	            // throws on a null or unknown name, and that exception is not caught here.
	            AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
	            
	            switch (state) {
                // A new track is being prepared, so the title switches to it, the pause button
                // shows, any paused blinking ends and progress goes back to zero because the track
                // has no position yet.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    
                    stopBlinking();
                    
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // refreshPlaybackUi rereads the duration and position and, because the service now
                // reports playing, starts the once-a-second progress loop again.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    
                    stopBlinking();
                    break;
                // On pause the elapsed time starts blinking. stopBlinking in the other branches
                // makes the time visible again.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                    break;
                // onStop sets seekBar to null, so it may have to be found again here before it is
                // reset.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is blanked only when it holds real track text; a title already
                    // showing the no-track string is left as it is.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
            }
	            
	            // The rows are redrawn after every state change so that any per-row playback state
	            // they show follows the service.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
	        } else if ("com.miritix.bobmarley.broadcast.POSITION_CHANGED".equals(action)) {
	            // The position goes straight into the seek bar, whose maximum is set from
	            // getDuration in refreshPlaybackUi, so the broadcast position and the duration
	            // must use the same unit.
	            if (seekBar != null) {
	                int position = intent.getIntExtra("com.miritix.bobmarley.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(position);
	                setCurrentTime(TimeFormatter.format(position));
	            }
	        } else if ("com.miritix.bobmarley.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            String text = intent.getStringExtra("com.miritix.bobmarley.extra.NOW_PLAYING_TEXT");
	            // An empty or missing text becomes the no-track string. A real text received while
	            // the service is stopped is turned into "" when the title already shows something
	            // other than no-track, so a stopped player does not bring back a stale track name.
	            if (text == null || text.length() == 0) {
	                text = getString(R.string.no_track);
	            } else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
	                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                    text = "";
	                }
	            }
	            setTrackTitle(text);
	        } else if ("com.miritix.bobmarley.broadcast.TRACK_CHANGED".equals(action)) {
	            // Not used in this activity
	        } else if ("com.miritix.bobmarley.broadcast.ERROR".equals(action)) {
	            // Errors from the player replace the track title; a missing message leaves the
	            // title unchanged.
	            String errorMessage = intent.getStringExtra("com.miritix.bobmarley.extra.ERROR_MESSAGE");
	            if (errorMessage != null) {
	                setTrackTitle(errorMessage);
	            }
	        }
	    }
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.miritix.bobmarley.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
            } else if ("com.miritix.bobmarley.SetRingtoneService.ERROR".equals(action)) {
                
            }
        }
    }
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {

	    }
	}

    /**
     * Handles the results of the LOAD and EXPAND requests sent by loadPlaylist and expandPlaylist.
     * The new list is never read from the broadcast itself but from
     * Audio541602_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.miritix.bobmarley.Audio541602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: the service takes the new list
                // only if it has none or holds an earlier copy of this same list. Moving this
                // below the swap would compare the service against the new list instead.
                boolean updateService = ((audioService != null) && 
                        ((audioService.getPlaylist() == null) || 
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                
                // Read before the swap so the new list gets the user's current modes rather than
                // the values stored with the loaded list.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio541602_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // Gives the service the new list with its current track carried over, then the
                    // adapter, shuffle icon and repeat icon are updated to match.
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    // Passes the list back to the manager through savePlaylist, which stores it as
                    // the manager's current playlist and asks for it to be written to the JSON
                    // file.
                    savePlaylist();
                    
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    
                    refreshPlaybackUi();
                    
                    // Reloading the UI stops nothing that is already running, so a paused track of
                    // this list gets its blinking time back here.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.miritix.bobmarley.Audio541602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that nothing was loaded, the list is built from scratch
                // by expansion, which also shows the refresh progress.
                expandPlaylist();
            } else if ("com.miritix.bobmarley.Audio541602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, but without an explicit save, since
                // expandPlaylist already asks the manager to save after expanding, and without a
                // playback refresh.
                boolean updateService = ((audioService != null) && 
                        ((audioService.getPlaylist() == null) || 
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio541602_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                
                // The refresh progress ends whether or not a new list came back.
                hideRefreshAction();
            } else if ("com.miritix.bobmarley.Audio541602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            } else if ("com.miritix.bobmarley.Audio541602.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the refresh progress; other statuses are ignored. A
                // status name that is not a PlaylistStatus constant makes valueOf throw.
                String statusName = intent.getStringExtra("com.miritix.bobmarley.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

	/**
	 * Runs in the background and brings each cache record of this playlist in line with the files
	 * on disk and with the player. It returns a Boolean that is true when any record changed, and
	 * onPostExecute then redraws the rows. The activity field must be set before execute, as
	 * cacheConnection does, or doInBackground fails on a null reference.
	 */
	final class SyncCacheTask extends AsyncTask<Object, Void, Object> {
	    /**
	     * Set by cacheConnection right after construction; every step of the task reaches the
	     * playlist and both services through it.
	     */
	    Audio541602 activity;
	    
	    @Override
	    protected final Object doInBackground(Object... args) {
	        boolean changes = false;
	        
	        // With no playlist or no bound cache service the task does nothing and reports no
	        // change.
	        if ((activity.playlist != null) && (activity.audioCacheService != null)) {
	            boolean enableOfflinePlayback = CachePrefs.isOfflinePlaybackEnabled();
	            boolean enableNetworkStreaming = CachePrefs.isNetworkStreamingEnabled();
	            
	            // Update the state of files currently in the cache
	            if (activity.audioService != null) {
	                // Only the item of the service's playlist counts as playing
	                AudioItem playingItem = AudioItem.empty();
	                // True when the service holds this same playlist, whether or not it is
	                // actually playing; only then is the service's current item treated as the
	                // playing one.
	                boolean audioServiceIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()); 
	                if (audioServiceIsPlaying) {
	                    playingItem = activity.audioService.getCurrentItem();
	                }
	                
	                int trackCount = activity.playlist.size();
	                // isCancelled is checked for every track, so cancel(true) from onStop ends the
	                // pass early. Tracks already handled keep their updated records.
	                for (int i = 0; i < trackCount; i++) {
	                    if (isCancelled()) {
	                        break;
	                    }
	                    
	                    AudioItem item = activity.playlist.getItem(i);
	                    if (item == null) {
	                        continue;
	                    }
	                    String audioUri = item.uri;
	                    // playingItem stays AudioItem.empty() when the service holds another list,
	                    // so then no track of this list counts as playing.
	                    boolean isPlaying = item.matches(playingItem);
	                    
	                    if (activity.audioCacheService.contains(audioUri)) {
	                    	CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
	                        
	                    	if (cacheItem.downloaded) {
	                        	// Clear the downloaded flag if the cached file is gone
	                        	boolean fileExists = false;
	                            // The file counts as present only with offline playback enabled.
	                            // When that setting is off, every record marked as downloaded has
	                            // its flag cleared, whether or not its file exists.
	                            if (enableOfflinePlayback &&
	                            		activity.audioCacheService != null && 
	                            		cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
	                            	File cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
	                            	if (cacheFile.exists()) {
	                            		fileExists = true;
	                            	}
	                            }
	                            if (!fileExists) {
	                            	activity.audioCacheService.setDownloaded(audioUri, false);
	                                changes = true;
	                            }
	                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                            // A downloaded item is kept only if its file is still there
	                            boolean fileExists = false;
	                            if (enableOfflinePlayback &&
	                            		activity.audioCacheService != null && 
	                            		cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
	                            	File cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
	                            	if (cacheFile.exists()) {
	                            		fileExists = true;
	                            	}
	                            }
	                            if (fileExists) {
	                            	activity.audioCacheService.setDownloaded(audioUri, true);
	                            } else {
	                            	activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
	                            }
	                            changes = true;
	                        }
	                        // The state is read from the record fetched at the top of this
	                        // iteration, even if the steps above have just updated the stored
	                        // record.
	                        CacheItem.CacheState cacheState = cacheItem.state;
	                        // With network streaming enabled, a record left in QUEUED is queued
	                        // for download again, but only for downloadable tracks that are not
	                        // live streams. This does not set changes.
	                        if (enableNetworkStreaming && (cacheState == CacheItem.CacheState.QUEUED)) {
	                        	// With network streaming on, queued cacheable items are downloaded again
	                            if (item.isDownloadable() && !item.type.isLiveStream()) {
	                                activity.audioCacheService.enqueueDownload(item.uri);
	                            }
	                        } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
	                        	// An item shown as playing that is not the service's current item is stopped
	                        	if (!audioServiceIsPlaying || !isPlaying) {
	                                activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
	                                changes = true;
	                            }
	                        }                            
	                    }
	                    
	                    // Runs after the stop step above, so the current track ends up as
	                    // STREAMING, PLAYING or PAUSED even if a stale marker was cleared first. A
	                    // service that is neither playing nor paused leaves the record as it is.
	                    if (audioServiceIsPlaying) {
	                        if (isPlaying) {
        	        	        if (activity.audioService.isPlaying()) {
        	        	            if (activity.audioService.isStreaming()) {
        	        	                activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
        	        	                changes = true;
        	        	            } else {
        	        	                activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
        	        	                changes = true;
        	        	            }
        	        	        } else if (activity.audioService.isPaused()) {
	                                activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
	                                changes = true;
	                            }
	                        }
	                    }
	                }
	            } else {
	                // Without the player only the file checks run, so any playing or streaming
	                // markers are left untouched until a pass runs with the service bound.
	                int trackCount = activity.playlist.size();
	                for (int i = 0; i < trackCount; i++) {
	                    if (isCancelled()) {
	                        break;
	                    }
	                    
	                    AudioItem item = activity.playlist.getItem(i);
	                    if (item == null) {
	                        continue;
	                    }
	                    String audioUri = item.uri;
	                    
	                    if (activity.audioCacheService.contains(audioUri)) {
	                    	CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
	                        if (cacheItem.downloaded) {
	                            // Clear the downloaded flag if the cached file is gone
	                        	boolean fileExists = false;
	                            if (enableOfflinePlayback &&
	                            		activity.audioCacheService != null && 
	                            		cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
	                            	File cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
	                            	if (cacheFile.exists()) {
	                            		fileExists = true;
	                            	}
	                            }
	                            // A downloaded record whose file is still present needs no change,
	                            // so the loop moves on to the next track.
	                            if (fileExists) {
	                            	continue;
	                            }
	                            activity.audioCacheService.setDownloaded(audioUri, false);
	                            changes = true;
	                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                            // A downloaded item is kept only if its file is still there
	                        	boolean fileExists = false;
	                            if (enableOfflinePlayback &&
	                            		activity.audioCacheService != null && 
	                            		cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
	                            	File cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
	                            	if (cacheFile.exists()) {
	                            		fileExists = true;
	                            	}
	                            }
	                            if (fileExists) {
	                                activity.audioCacheService.setDownloaded(audioUri, true);
	                            } else {
	                                activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
	                            }
	                            changes = true;
	                        }
	                    }
	                }
	            }
	        }
	        
	        return changes;
	    }
	    
	    @Override
	    protected final void onPostExecute(Object result) {
	        // doInBackground always returns a boxed boolean, so the cast never gives null.
	        Boolean changes = (Boolean)result;
	        if (isCancelled()) {
	            return;
	        }
	        
	        // Redraws the rows only when a record changed and the list view exists.
	        if (changes.booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
	    }
	    
	    @Override
	    protected final void onCancelled() {
	        
	    }
	}
	
	// Blinks the elapsed time while playback is paused
    
    private Blinker blinkHelper = new Blinker(new Runnable() {
        // Each tick applies blinkVisible and then flips it. Since blinkVisible starts false, the
        // first tick hides the elapsed time, the second shows it, and so on. The Blinker decides
        // when ticks happen.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });
    
    // Refreshes the progress bar
    
    private Runnable progressUpdater = new Runnable() {
    	// Moves the seek bar and elapsed time to the player's position, then posts itself again
    	// after 1000 ms only while the service is playing, so the loop ends by itself on pause or
    	// stop. A position of -1 means there is none, and the time then shows 0:00.
    	@Override
        public void run() {
    		if (audioService == null) {
    			return;
    		}
    		
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                	seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    // Constants
	
    private static boolean showFlag = true;
	
	/**
	 * Static helper shared by every instance of this screen; isParentReachable asks it whether a
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper(); 
	
    // Object variables
    
    private boolean serviceBinding = false;
    /**
     * These five flags gate the ringtone, notification, alarm and share context-menu items and the
     * share toolbar action. They are all true and nothing shown changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Holds the visibility that the next blink tick will give the elapsed-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. Most methods check it for null
     * because the service may not be bound yet.
     */
    private AudioService audioService;
    /**
     * Created with the activity on the main thread. Lookup callbacks post their dialog changes
     * here so they run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * This screen's list. It is replaced by the playlist-manager broadcasts and, in
     * onServiceConnected, by the service's own instance when both are the same list.
     */
    private Playlist playlist;
    /**
     * Ringtone request in progress: 1 for ringtone, 2 for notification, 3 for alarm, matching the
     * context-menu group ids; -1 means none. It is always set and cleared together with
     * pendingItemIndex.
     */
    private int pendingPermissionCode = -1;
    /**
     * The playlist position of the track to use; -1 means none.
     */
    private int pendingItemIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The application name index from AppNames, looked up once in onCreate; -1 until then. Used
     * when sharing text has nothing better to say.
     */
    int appNameResId = -1;
    /**
     * Copy of the text last given to setTrackTitle, even when the title view was not found. It is
     * compared with the no-track string to decide whether a title may be overwritten.
     */
    private String statusText;
    /**
     * Read from the podcast preferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Pending information
    
    AudioItem pendingTrackInfoItem;
    
    // Variables holding state form track info display
    
    boolean showingTrackInfo;
    /**
     * Content of track info dialog 2. It is filled by the lookup callbacks, read by
     * onPrepareDialog, and saved and restored across recreation together with showingTrackInfo and
     * the description's scroll offset.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    int trackInfoScrollY;
    
    // Variables uses for track info display
    
    private View trackInfoView;
    
    /**
     * The lookup that is running while progress dialog 3 is showing. It is cancelled when that
     * dialog is cancelled and in onDestroy. trackInfoView above is the dialog 2 layout, inflated
     * in onCreateDialog.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose status page could not be read. hasNewHtml uses it to skip
     * asking that stream again, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    private boolean cacheBound;
    /**
     * True from onServiceConnected until onStop or a disconnect. serviceBinding covers the gap
     * between bindService and the connection, so onStart never binds twice.
     */
    private boolean serviceBound = false;
    /**
     * True when the resource arrays describe a list that the playlist manager has to expand,
     * rather than one built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the refresh menu item is kept when the menu is built. It is true only for
     * expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * When set, a bound and idle service starts track 0 of this list. onCreate clears it.
     */
    private boolean needsPlaylistRefresh;
    private boolean retainingInstance;
    /**
     * Holds the cache service while it is connected; onServiceDisconnected clears it.
     */
    private CacheLoader cacheHolder;
    private int toolbarColor;
    /**
     * Tint for the active controls and for repeat or shuffle when they are on. applyThemeColors
     * replaces these start values.
     */
    private int activeTintColor = 0xdfffffff;
    private int inactiveTintColor = 0xdfffffff;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It is used once, by
     * whichever of refreshPlaylistView or onServiceConnected gets to it first, and then reset to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int currentRotation = -1;
    /**
     * The refresh menu item whose action view is expanded to show progress. It is null before the
     * menu exists and when the refresh item was removed.
     */
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Remembers a request to show refresh progress that came before the menu existed;
     * onCreateOptionsMenu carries it out, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Broadcasts stay inside this process; the three receivers are registered and removed through
     * this manager.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * The running cache sync; onStop cancels it and sets the field to null.
     */
    private SyncCacheTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;

	// Callbacks for interface implementations

	@Override
	public final void onItemClick(int position) {
	    // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
	    // bound, are ignored. Otherwise the tapped row is played through playTrack.
	    if (position < 0) {
            return;
        }
	    
	    playTrack(position);
	    getEventAction();
	    getActivityTitleForAnalytics();
	}
	
	@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
	    if ((playlist != null) && playlist.isValidIndex(position)) {
	        AudioItem audioItem = playlist.getItem(position);
	        if (audioItem != null) {
	            menu.setHeaderTitle(audioItem.title);
	            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	        } else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        if (ringtoneMenuEnabled) {
	            if (hasTelephony()) {
	                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	            }
	        }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                PlaylistAdapter.addCacheMenuItems(menu, position, audioItem, audioCacheService, audioService,
                        isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position));
            }
	    }
	}

	@Override
	public String[] getParentClassNamesArray() {
	    // Class names of the parent screens, read from a string-array resource.
	    return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
	    return false;
	}

	@Override
	protected boolean isParentReachable() {
	    // Asks the shared helper, with the "material" style name, whether a parent screen can be
	    // reached.
	    return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
	    return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == 50) {
	        if (canWriteSettings()) {
	            if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
	                setRingtoneWithPermission(pendingPermissionCode, pendingItemIndex);
	            }
	        } else {
	            pendingPermissionCode = -1;
	            pendingItemIndex = -1;
	        }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}

	// UI control callbacks
	
	@Override
	public void onClick(View view) {
	    // The play button hands this list to the service and starts it with the current index, or
	    // 0 without a playlist. Using startService rather than calling a method directly keeps the
	    // service running after this screen unbinds.
	    if (view == null) {
	        return;
	    }
	    int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
			    audioService.setPlaylist(playlist);
			    audioService.errorCount = 0;
	            Intent startIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
	            startIntent.putExtra("com.miritix.bobmarley.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
	            startIntent.putExtra("com.miritix.bobmarley.extra.PLAYER_TYPE", 0);
	            startService(startIntent);
			    getEventAction();
			    getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
                Intent startIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                startService(startIntent);
			}
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                startService(startIntent);
            }
		} else if (id == R.id.prev) {
		    // When the service holds this list, previous and next are sent to it. Otherwise only
		    // the list's own current index moves and the rows are redrawn; no playback starts.
		    if (isPlayingCurrentPlaylist()) {
		        Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                startService(intent);
		    } else {
    		    if (playlist != null) {
    		        playlist.previous();
    		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
    		    } else {
    		        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		    }
		    }
		} else if (id == R.id.next) {
		    if (isPlayingCurrentPlaylist()) {
		        Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                startService(intent);
		    } else {
    		    if (playlist != null) {
    		        playlist.next(Playlist.AdvanceReason.MANUAL);
    		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
    		    } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		    }
		    }
		} else if (id == R.id.indicator_shuffle) {
		    // Shuffle switches between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
		    // back to OFF. Each change is saved and confirmed with a toast.
		    ShuffleMode mode = getShuffleMode();
		    if (mode == ShuffleMode.SEQUENTIAL) {
		        mode = ShuffleMode.SHUFFLE;
		        setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
		    } else {
		        mode = ShuffleMode.SEQUENTIAL;
		        setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
		    }
		    
		} else if (id == R.id.indicator_repeat) {
		    RepeatMode mode = getRepeatMode();
		    switch (mode) {
            case OFF:
                mode = RepeatMode.ONE_TRACK;
                setRepeatMode(mode, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                mode = RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                mode = RepeatMode.OFF;
                setRepeatMode(mode, getString(R.string.repeat_is_off));
                break;
            default:
                break;
		    }
		}
	}

	// Context menu operations
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
	    // The item id is the row position put there by onCreateItemContextMenu. For groups 1 to 3
	    // the write-settings permission comes first (needed from API 23), then
	    // setRingtoneWithPermission checks storage permission, so choosing a ringtone may go
	    // through two system prompts.
	    int position = item.getItemId();
	    if (position == RecyclerView.NO_POSITION) {
	        return super.onContextItemSelected(item);
	    }
	    
        switch (item.getGroupId()) {
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            return true;
        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            return true;
        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            return true;
        case 4:
            // Shares a text built by buildTrackDescription for the pressed row; a missing playlist
            // or item only shows a toast.
            if (shareMenuEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String message = buildTrackDescription(audioItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(
                                this, 
                                R.string.error_could_not_get_selected_item, 
                                Toast.LENGTH_LONG).show();                        
                    }
                } else {
                    Toast.makeText(
                            this, 
                            R.string.error_no_playlist, 
                            Toast.LENGTH_LONG).show();                            
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            
            return true;
        // Keeps the item and shows progress dialog 3; onPrepareDialog(3) then starts the metadata
        // lookup for it.
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        // Download and then play: a PendingIntent for AudioService's PLAY action carries the row
        // index, playlist id, manager prefix, title and a nested PendingIntent that reloads the
        // list file, and it is given to the cache service to fire after the download. Each
        // PendingIntent gets its own request code from RequestCodes.next, so they stay distinct.
        // Live streams are skipped.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if ((audioItem != null) && audioItem.isDownloadable()) {
                	if (!audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlistCopy = playlist;
                        String title = audioItem.title;
                        // The action string is written out here instead of using getActionPlay, so
                        // this path also works when audioService is not bound.
                        Intent serviceIntent = new Intent("com.miritix.bobmarley.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.miritix.bobmarley.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.miritix.bobmarley.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            serviceIntent.putExtra("com.miritix.bobmarley.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        serviceIntent.putExtra("com.miritix.bobmarley.extra.PLAYLIST_MANAGER_PREFIX", Audio541602_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            serviceIntent.putExtra("com.miritix.bobmarley.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio541602_PlaylistManager.createLoadIntent(this, "Audio541602_playlist.json");
                        serviceIntent.putExtra("com.miritix.bobmarley.extra.PLAYLIST_LOAD_INTENT", 
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes to the service as a DOWNLOAD intent that starts it.
                            if (audioCacheService != null) {
                            	audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.miritix.bobmarley.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.miritix.bobmarley.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.miritix.bobmarley.extra.AUTOPLAY", true);
                                intent.putExtra("com.miritix.bobmarley.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    Audio541602.this, 
                                    R.string.error_unable_to_start_audio_service, 
                                    Toast.LENGTH_LONG).show();
                        }
                	}
                }
            }
            return true;
        // Download only, with AUTOPLAY false; live streams and tracks that cannot be downloaded
        // are skipped.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if ((audioItem != null) && audioItem.isDownloadable()) {
                	if (!audioItem.type.isLiveStream()) {
                		if (audioCacheService != null) {
                    		audioCacheService.enqueueDownload(audioItem.uri);
                		} else {
                            Intent intent = new Intent("com.miritix.bobmarley.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.miritix.bobmarley.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.miritix.bobmarley.extra.AUTOPLAY", false);
                            startService(intent);
                		}
                	}
                }
            }
            return true;
        case 13:
            // Cancelling needs the bound cache service; there is no intent fallback for it.
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                	audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            return true;
        case 14:
        case 15:
            playTrack(position);
            getEventAction();
            getActivityTitleForAnalytics();
            return true;
        case 16:
            // Pause and stop apply only when the row is the current track of the service's list.
            // setResumePlayback(false) is called before the command is sent.
            if ((audioService != null) && (playlist != null)) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setResumePlayback(false);
                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;
        case 17:
            if ((audioService != null) && (playlist != null)) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setResumePlayback(false);
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;
        case 18:
            // Restart from the beginning: for the current track the player seeks to 0 and the
            // cached position is reset; for any other row only the cached position is reset, so
            // its next play starts at 0. The rows are redrawn only if something changed.
            if ((audioService != null) && (playlist != null)) {
                boolean updateView = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setResumePlayback(false);
                    audioService.seekTo(0);
                    updateView = true;
                
                    // Reset the cached playback position as well
                    if (audioCacheService != null) {
                    	audioCacheService.setPosition(playlist.getUri(position), 0);
                    }
                } else if (audioCacheService != null) {
                    updateView = true;
                	audioCacheService.setPosition(playlist.getUri(position), 0);
                }
                
                // Refresh the list
                if (updateView) {
                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                	if (adapter != null) {
                		adapter.notifyDataSetChanged();
                	}
                }
            }
            return true;
        case 19:
            // Deletes the row's cached file, directly when the cache service is bound and through
            // a DELETE intent otherwise.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {                    
                	if (audioCacheService != null) {
                		audioCacheService.deleteCache(audioItem.uri);
                	} else {
                        Intent intent = new Intent("com.miritix.bobmarley.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.miritix.bobmarley.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                	}                    
                }
            }
            return true;
        default:
            break;
        }
	    
        return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = false;
	    switch (item.getItemId()) {
        case R.id.refresh:
            // Refresh saves the list scroll state first, so restoreListIndex can scroll back once
            // the expanded list arrives.
            saveListState();
            expandPlaylist();
            getEventAction();
            getActivityTitleForAnalytics();
            result = true;
            break;
        case R.id.share:
            String message = "";
            // Example: now-playing text "A" and an item with a shareable uri give
            // getString(listening_to, "A") followed by a space and the uri. Without a service
            // track the current playlist item is described; if the result is still empty, the app
            // name is used.
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null ) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && audioItem.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    message = buildTrackDescription(playlist.getCurrentItem());
                }
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
            }
            
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            result = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        // This menu item only shows a toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                startService(startIntent);
            }
            result = true;
            break;
        default:
            break;
        }
	    
	    if (result) {
	        // Items handled here return true; all others go to the base class.
	        return result;
	    }
	    
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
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
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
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
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // With sharing enabled the share item always sits on the toolbar; otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem showActionMenuItem = menu.findItem(R.id.share);
            if (showActionMenuItem != null) {
                showActionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                showActionMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only when needRefreshAction is set, and any progress requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
	    // Uses the base activity's overload with an extra false argument.
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Sets up the control bar, the list and the saved dialog state, then either asks the
	    // manager for the list or builds it directly, and finally loads the ad and applies the
	    // theme tints.
	    super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio541602_activity_title);
        
        View v = null;
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own root.
            stub.setInflatedId(View.NO_ID);
            v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

	    // onClick decides what each button does; every button id may be missing from the layout,
	    // so each lookup is null-checked.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size is declared fixed with respect to adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolve the application name resource once
        if (appNameResId == -1) {
            appNameResId = AppNames.getIndex(this);
        }

        boolean needLoadDialog = false;
	    // The keys read here must match those written in onSaveInstanceState. A shown track info
	    // dialog or an unfinished lookup sets needLoadDialog.
	    if (savedInstanceState != null) {
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        needLoadDialog = showingTrackInfo;
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        if (pendingTrackInfoItem != null) {
	            needLoadDialog = true;
	        }
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        
	        // Puts back the saved title text, which becomes the new statusText.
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
            // Kept until the list and the service are both ready; see refreshPlaylistView and
            // onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
	    
        needsPlaylistRefresh = false;

        // While the manager is already loading or expanding, nothing is requested again and the
        // result arrives through PlaylistManagerReceiver.
        if (!Audio541602_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio541602_track_types, R.array.Audio541602_track_files);
        
	        if (playlistExpandable) {
    	        needRefreshAction = true;
                // A day; it drops to 0 while a track info dialog is being restored.
                long maxAgeInMilliseconds = DateUtils.DAY_IN_MILLIS;
    	        if (showingTrackInfo || needLoadDialog) {
    	            maxAgeInMilliseconds = 0;
    	        }
    	        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, after
    	        // which the list is expanded.
    	        loadPlaylist(maxAgeInMilliseconds);
	        } else {
	            // A list that needs no expansion is built right here from the resource arrays,
	            // using the same id that expandPlaylist uses and the current shuffle and repeat
	            // modes.
	            Playlist.PlaylistExpander playlistExpander = 
                        new Playlist.PlaylistExpander(this);
	            playlistExpander.id = "Audio541602/playlist_2";
                playlistExpander = playlistExpander.addTracks(
                    this,
                    R.array.Audio541602_track_files,
                    R.array.Audio541602_track_titles,
                    R.array.Audio541602_track_descriptions,
                    R.array.Audio541602_track_types);
                
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
	            playlist = playlistExpander.build(); 
                refreshPlaylistView();
	        }
        } else {
            // The playlist manager is already loading; a broadcast will deliver the result
            
            if (savedInstanceState == null) {
                // Only a fresh start works these flags out again; after recreation the saved
                // values are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio541602_track_types, R.array.Audio541602_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // The manager is expanding, so the refresh progress is shown, or remembered until the
            // menu exists.
            if (Audio541602_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        	    
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdContainer);
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            currentRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme.
        applyThemeColors(-1);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad again when the base activity runs its delayed ad load.
		LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdContainer);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the track info fields. Each of the artist, album, year, stream
		// status and description sections, heading and line included, is hidden with GONE when its
		// value is null or empty, and the title falls back to the no-title string.
		if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv;
                
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the dialog has
                            // laid out its new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
		} else if (id == 3) {
		    final AudioItem item = pendingTrackInfoItem;
		    if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                if (stats == null) {
                                    // Remember the stream whose status could not be read
                                    Audio541602.this.lastBadHtml = item.uri;
                                    stats = ListenerStats.empty();
                                }
                                showTrackInfo(item, stats);
                            }
                        });
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    // A stream whose status page failed before is shown at once with empty stats,
                    // so it is not asked again.
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                TrackInfoTask.MetadataCallback listener = new TrackInfoTask.MetadataCallback() {
                    @Override
                    public void onMetadataReceived(final String title, final String artist, final String album, final String year) {
                        // The callback clears the lookup state at once but posts the dialog swap
                        // to the handler, so the dialog changes run on the handler's thread
                        // whichever thread calls back.
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // An empty or missing metadata title falls back to the
                                    // playlist title. The stream status text is cleared and the
                                    // description comes from the item.
                                    trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try {
                        String filePath = item.uri;
                        String folder = (playlist != null) ? playlist.audioFolder : Playlist.DEFAULT_AUDIO_FOLDER;
                        // Asset items are relative to the playlist folder when it is set. Folder
                        // "a" and file "b.mp3" give "a/b.mp3"; a null or empty folder leaves
                        // "b.mp3". A list not back yet after a rotation has the default folder.
                        String assetPath = ((folder != null) && (!"".equals(folder))) ? folder + "/" + filePath : filePath;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    new AlertDialog.Builder(Audio541602.this)
                                    .setMessage(getString(R.string.track_has_no_metadata, item.title))
                                    .create()
                                    .show();
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                metadataTask = task;
                task.execute(new String[] { item.uri });
                return;
            }

            // Dialog 3 was prepared without a pending item, for example when nothing was saved for
            // it, so an unknown-error message replaces it.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        new AlertDialog.Builder(Audio541602.this)
                        .setMessage(getString(R.string.unknown_error_getting_track_info))
                        .create()
                        .show();
                    }
                });
            }
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem menuItem;
	    SubMenu subMenu;
	    
	    menuItem = menu.findItem(R.id.shuffle_mode);
	    if (menuItem != null) {
	        subMenu = menuItem.getSubMenu();
	        if (subMenu != null) {
	            ShuffleMode mode = getShuffleMode();
	            int id = R.id.shuffle_mode_off;
	            if (mode != ShuffleMode.SEQUENTIAL) {
	                id = R.id.shuffle_mode_on;
	            }
	            menuItem = subMenu.findItem(id);
	            if (menuItem != null) {
	                menuItem.setChecked(true);
	            }
	        }
	    }
	    
	    menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
	     
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // The request codes are the group ids 1 to 3 passed by setRingtoneWithPermission, and
	    // pendingItemIndex holds the track position. The pending pair is cleared whatever the
	    // outcome.
	    switch (requestCode) {
	    case 1:
	        // Only the first result is read, since each request asks for the one storage
	        // permission.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
	        }
	        break;
	    case 2:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
	        }
	        break;
	    case 3:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
	        }
	        break;
	    default:
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        break;
	    }
	    pendingPermissionCode = -1;
	    pendingItemIndex = -1;
	}
	
    @Override
	public void onStart() {
		super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
		if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                // This intent is used only to bind; the PLAYER_TYPE extra is 0 as in the other
                // play intents.
                Intent startIntent = new Intent("com.miritix.bobmarley.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.miritix.bobmarley.extra.PLAYER_TYPE", 0);
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }
        // The cache service: its START action only brings it up. onStop unbinds it.
        bindService(new Intent("com.miritix.bobmarley.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
        
        // Start receiving broadcast messages from the Audio Service
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;
            // The DEFAULT category is added to each filter.
            intentFilter = new IntentFilter("com.miritix.bobmarley.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.miritix.bobmarley.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.miritix.bobmarley.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.miritix.bobmarley.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.miritix.bobmarley.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.miritix.bobmarley.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.miritix.bobmarley.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.miritix.bobmarley.Audio541602.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.miritix.bobmarley.Audio541602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.miritix.bobmarley.Audio541602.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.miritix.bobmarley.Audio541602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.miritix.bobmarley.Audio541602.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        
        refreshPlaybackUi();
	}

	@Override
    public void onDestroy() {
        // Unbinding and receiver removal happen in onStop, so only the lookup and the service
        // reference are dropped here.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        
        // Drop the service reference
        audioService = null;
        
        super.onDestroy();
    }

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position, player state and current track each time the screen loses
		// focus.
		saveListState();

        retainingInstance = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
    protected void onRestart() {
        super.onRestart();
        // After EXPANDED the list is expanded again. After SAVED it is reloaded with the same one
        // day limit as onCreate.
        if (playlistExpandable) {
            AdLoader.showInterstitial();

            PlaylistStatus status = Audio541602_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }   
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup runs, so onCreate can restart it.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    // Marks that the instance is being kept across a configuration change; onPause clears it.
	    retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
    		// An expandable list is saved unless the manager is already saving or expanding, which
    		// would write the file anyway.
    		if (!Audio541602_PlaylistManager.isSavingOrExpanding(this)) {
    		    savePlaylist();
    	    }
		}
		if (cacheSyncTask != null) {
		    cacheSyncTask.cancel(true);
		    cacheSyncTask = null;
		}
		
	    // Unbinding while a bind is still pending cancels it. Both flags are then cleared so the
	    // next onStart binds again.
	    if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Always bound in onStart, so this unbind is always paired with a bind.
        unbindService(cacheConnection);
        cacheBound = false;
        // Removing the receivers stops broadcasts from updating views while the screen is not
        // visible; onStart registers new ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Setting these to null makes setTrackTitle and refreshPlaybackUi look the views up again
        // after a restart.
        titleView = null;
        seekBar = null;

        // Hides the refresh progress and clears startProgressWhenReady.
        hideRefreshAction();
        // Started again by onServiceConnected when the next start finds playback paused.
        stopBlinking();
	}
	
	@Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // A title color of -1 means none was found; then the control bar keeps its background and
        // only the tints are redone.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyColor);
    }
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
	    // The layout must contain the music_controls stub, the recycler and the time, title and
	    // button ids used here.
	    setContentView(R.layout.audio_main);
	}
	
	// Private methods supporting public methods

    private String buildTrackDescription(AudioItem item) {
        // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)", followed by a space
        // and the uri when it is shareable. A track with no title gives just its uri. The result
        // is always wrapped in the listening_to string, even for a null item.
        String message = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String description = item.title;
                
                boolean hasArtist = ((item.artist != null) && (item.artist.length() > 0));
                boolean hasAlbum = ((item.album != null) && (item.album.length() > 0));
                boolean hasYear = ((item.year != null) && (item.year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += item.artist;
                        if (hasAlbum) {
                            description += ", ";
                            description += item.album;
                        }
                        if (hasYear) {
                            description += ", ";
                            description += item.year;
                        }
                    } else {
                        if (hasAlbum) {
                            description += item.album;
                            if (hasYear) {
                                description += ", ";
                                description += item.year;
                            }
                        } else {
                            if (hasYear) {
                                description += item.year;
                            }
                        }
                    }
                    description += ")";
                }
                
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
                message = description;
                
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    message = item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, message);
    }

    private void setRingtoneWithPermission(final int permissionCode, final int position) {
        // The pair is kept so the choice can be carried out once the permission answer arrives.
        // Storage permission is needed before SetRingtoneService is started.
        pendingPermissionCode = permissionCode;
        pendingItemIndex = position;
        // Without storage permission, the rationale dialog or the system prompt asks for it, and
        // the request code is the ringtone type code, so onRequestPermissionsResult can carry on.
        // If permission is already granted, the ringtone is set at once and the pending pair is
        // cleared.
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Audio541602.this, 
                                            new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                default:
                                    pendingPermissionCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this, 
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            switch (permissionCode) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int permissionCode, final int position) {
        // The pending pair stays set while the user is in system settings; onActivityResult with
        // request 50 picks it up again. Cancel, back or any other button clears it.
        pendingPermissionCode = permissionCode;
        pendingItemIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.miritix.bobmarley"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionCode = -1;
                            pendingItemIndex = -1;
                            break;
                        default:
                            pendingPermissionCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the playlist manager service to load the list's JSON file, passing the age limit as
        // the MAX_AGE_MILLISECS extra; the answer comes back as a broadcast to
        // PlaylistManagerReceiver.
        Intent intent = new Intent(
                "com.miritix.bobmarley.Audio541602.PlaylistManager.action.LOAD", 
                null, 
                this, 
                Audio541602_PlaylistManager.class);
        intent.putExtra("com.miritix.bobmarley.PlaylistManager.extra.FILENAME", "Audio541602_playlist.json");
        intent.putExtra("com.miritix.bobmarley.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void showTrackInfo(AudioItem item, ListenerStats stats) {
        // Clears the lookup state right away, then swaps the progress dialog for dialog 2 on the
        // handler's thread. Example: item "R" with song title "S" gives "R", a blank line and "S",
        // using the platform line separator.
        metadataTask = null;
        pendingTrackInfoItem = null;
        
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {                                    
                        removeDialog(3);
                        // Stats that are the same reference as ListenerStats.empty() count as no
                        // data, and then only the item title is shown.
                        if ((stats != null) && 
                                (stats != ListenerStats.empty())) {
                            String newLine = System.getProperty("line.separator");
                            
                            String shoutcast = "";
                            String title = null;
                            if (stats.getSongTitle().length() > 0) {
                                title = item.title + newLine + newLine
                                        + stats.getSongTitle();
                            } else {
                                title = item.title;
                            }
                            trackInfoTitle = title;
                            // Online or offline, current and unique listeners, peak, maximum and
                            // bitrate, one per line, make up the stream status section.
                            shoutcast = getString(stats.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                    getString(R.string.metadata_current_listeners,
                                            stats.currentListeners, stats.uniqueListeners) + 
                                            newLine +
                                            getString(R.string.metadata_peak_listeners,
                                                    stats.peakListeners) + 
                                                    newLine +
                                                    getString(R.string.metadata_max_listeners,
                                                            stats.maxListeners) +  
                                                            newLine +
                                                            getString(R.string.metadata_bitrate,
                                                                    stats.bitrate);
                                        trackInfoShoutcast = shoutcast;
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        // Stream info has no artist, album or year, so those sections are hidden
                        // by onPrepareDialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        
                        hasNewHtml(item.uri);
                                    }
                                 });
                            }
    }
    
    /**
     * Shows the listener statistics of a live stream's status page.
     */
    static void showTrackInfo(Audio541602 owner, AudioItem item, HtmlPage html) {
        // A null parse result falls back to ListenerStats.empty(), which shows the title alone
        // without a status section.
        ListenerStats stats = ListenerStats.parse(html.text);
        owner.showTrackInfo(item, stats != null ? stats : ListenerStats.empty());
    }

    /**
     * Clears the track info of the track shown before.
     */
    static void resetTrackInfoState(Audio541602 owner) {
        // Empty strings rather than nulls, so onPrepareDialog hides every section except the title
        // fallback. showingTrackInfo is left unchanged.
        owner.trackInfoTitle = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = "";
        owner.trackInfoScrollY = 0;
    }

    /**
     * Copies the artist, album and year just read into the track being looked up, so what is
     * shared of it names them too, and ends the lookup.
     */
    static void loadTrackInfoFields(Audio541602 owner) {
        // Clearing pendingTrackInfoItem also stops onSaveInstanceState from saving it, so no
        // lookup is restarted after recreation.
        if (owner.pendingTrackInfoItem != null) {
            owner.pendingTrackInfoItem.mergeTags(owner.trackInfoArtist, owner.trackInfoAlbum, owner.trackInfoYear);
        }
        owner.metadataTask = null;
        owner.pendingTrackInfoItem = null;
    }

    /**
     * Brings a track-info view already made back to its top, for the next track's info.
     */
    static void refreshTrackInfoView(Audio541602 owner) {
        // Scrolls the dialog's root view; trackInfoScrollY is left alone, so the next
        // onPrepareDialog still applies it to the inner ScrollView.
        if (owner.trackInfoView != null) {
            owner.trackInfoView.scrollTo(0, 0);
        }
    }

    private void showConfirmDialog(
            final String message, 
            DialogInterface.OnClickListener listener, 
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which; back or a touch outside
        // goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        
        dialog.show();
    }

    private void setRingtone(int position, int ringtoneType) {
        // The checks run in order: mounted external storage, a valid row, not a live stream, and
        // telephony when the type is ringtone. Only then is SetRingtoneService started with the
        // item, the playlist's audio folder and the type.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, 
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(
                                this,
                                SetRingtoneService.class);
                        intent.putExtra("com.miritix.bobmarley.SetRingtoneService.AUDIO_ITEM", 
                                audioItem);
                        intent.putExtra("com.miritix.bobmarley.SetRingtoneService.AUDIO_FOLDER", 
                                playlist.audioFolder);
                        intent.putExtra("com.miritix.bobmarley.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this, 
                            R.string.error_could_not_get_selected_item, 
                            Toast.LENGTH_LONG).show();                        
                }
            } else {
                Toast.makeText(
                        this, 
                        R.string.error_no_playlist, 
                        Toast.LENGTH_LONG).show();                            
            }
        }
    }

    /**
     * Seeds the manager's current playlist with a list built here with the same id and modes but
     * no tracks added here, then sends EXPAND with the resource array ids and asks for a save
     * afterwards. The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.miritix.bobmarley.Audio541602.PlaylistManager.action.EXPAND", 
                null, 
                this.getApplicationContext(), 
                Audio541602_PlaylistManager.class);
        
        Playlist.PlaylistExpander playlistExpander = 
                new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio541602/playlist_2";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio541602_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.miritix.bobmarley.PlaylistManager.extra.FILES_RES_ID", R.array.Audio541602_track_files);
        intent.putExtra("com.miritix.bobmarley.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio541602_track_titles);
        intent.putExtra("com.miritix.bobmarley.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio541602_track_descriptions);
        intent.putExtra("com.miritix.bobmarley.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio541602_track_types);

        intent.putExtra("com.miritix.bobmarley.PlaylistManager.extra.FILENAME", "Audio541602_playlist.json");
        intent.putExtra("com.miritix.bobmarley.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        showRefreshAction();
    }

    private void savePlaylist() {
        // The manager reads the list from its static current playlist, so that is set before the
        // service is started.
        Intent intent = new Intent(
                "com.miritix.bobmarley.Audio541602.PlaylistManager.action.SAVE", 
                null, 
                this, 
                Audio541602_PlaylistManager.class);
        intent.putExtra("com.miritix.bobmarley.PlaylistManager.extra.FILENAME", "Audio541602_playlist.json");
        Audio541602_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different list that is not this screen's instance, nothing
        // changes. Otherwise its current track carries over: the old index when the old list's
        // item at that index is still the service's item, or else the new index of that item,
        // found by item and then by uri. Example: old index 3 no longer matching, item found at 5
        // in the new list, gives 5.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();
                if (!oldPlaylist.isSameInstance(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = oldPlaylist.getCurrentIndex();
                    if ((currentTrack == -1) || (!AudioItem.isSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentTrack = -1;
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list records the service's state, which saveListState later stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Makes the adapter the first time and afterwards only swaps its playlist, then scrolls back
     * to the saved row.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio541602));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        
        restoreListIndex();

        if ((playlist != null) && (audioService != null)) {
            // The pending auto-play starts only when the service is stopped, or paused on another
            // list, so a track of this list already playing or paused keeps going. autoPlayTrack
            // is reset after any attempt, so it runs once.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean equalPlaylists = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || 
                        (audioService.isPaused() && !equalPlaylists)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!needsPlaylistRefresh) {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean equalPlaylists = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || 
                        (audioService.isPaused() && !equalPlaylists)) {
                    playTrack(0);
                }
            }
            needsPlaylistRefresh = false;
        }
    }

	private void refreshPlaybackUi() {
        // Looked up again each time because onStop sets it to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null) {
    		// Only when the service holds this list do the controls show its track; otherwise
    		// everything is reset to the idle state below.
    		if ((audioService != null) && isPlayingCurrentPlaylist()) {
    	        this.seekBar.setEnabled(true);
    	        if (audioService.hasTrack()) {
	                this.seekBar.setMax(audioService.getDuration());
                    
    	            // The title is replaced only when it has no view yet, no text, or shows
    	            // no-track, so an error text from the ERROR broadcast stays visible.
    	            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
    	                setTrackTitle(audioService.getNowPlayingText());
    	            }
	                
	                int currentPosition = audioService.getCurrentPosition();
	                String positionString = "0:00";
	                if (currentPosition != -1) {
	                    this.seekBar.setProgress(currentPosition);
	                    positionString = TimeFormatter.format(currentPosition);
	                } else {
	                    this.seekBar.setProgress(0);
	                }
                    setCurrentTime(positionString);
                    int totalDuration = audioService.getDuration();
                    String durationString = "0:00";
                    if (totalDuration != -1) {
                        durationString = TimeFormatter.format(totalDuration);
                    }
                    setTotalTime(durationString);
                    
                    // Starts the progress loop only while playing; progressUpdater keeps posting
                    // itself from there.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list; the
                        // elapsed time follows the drag in every case.
                        if (fromUser && (audioService != null)) {
                        	if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                        	}
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            
            // Redraws the rows so none still shows playback of this list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
	}

    private void setCurrentTime(String timeString) {
        // The time views are looked up lazily, so these setters are safe to call before the layout
        // has them.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String titleData) {
        // statusText is updated even when the title view is missing, so later no-track comparisons
        // still see the latest text.
        statusText = titleData;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleData);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        // OFF shows the plain repeat icon with the inactive tint, ALL_TRACKS the same icon with
        // the active tint, and ONE_TRACK the repeat-one icon with the active tint.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(
                        this, R.attr.colorPrimary));
                indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }

        }
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        // SHUFFLE changes only the tint and keeps the current drawable; the other modes set the
        // shuffle icon with the inactive tint.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
            case SHUFFLE:
                indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setShuffleMode(ShuffleMode mode, String message) {
        // Turning shuffle on reshuffles this screen's list. The service's list is shuffled too
        // unless hasSameOrder reports it already matches this list's order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean servicePlaylistMatches = false;
                if (playlist != null) {
                    servicePlaylistMatches = servicePlaylist.hasSameOrder(playlist);
                }
                if (!servicePlaylistMatches) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the mode is saved before the toast shows. The
                // menu path passes a null message, so no toast appears then.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs() {
        // Both saved playback modes live in this private preferences file.
        return getSharedPreferences("com.miritix.bobmarley.AudioActivity", MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        // getSavedRepeatMode falls back to OFF whenever the preferences exist, so the playlist and
        // service fallbacks apply only when getPrefs returns null. getShuffleMode below works the
        // same way with SEQUENTIAL.
        RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws if the stored string is not a constant name.
        return (prefs != null) ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean hasNewHtml(String url) {
        // True for a non-null uri that differs from the last failing stream.
        return ((url != null) && 
                (!url.equals(lastBadHtml)));
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE turns the
        // ringtone item and the ringtone type off.
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        } 
        return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
	    // Exactly one of play or pause is visible, and pause only when the service is playing this
	    // screen's list.
	    isPlaying = isPlaying && isPlayingCurrentPlaylist();
	    
	    if (playButton == null) {
	        playButton = (ImageButton) findViewById(R.id.play);
	    }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showRefreshAction() {
        // Before the menu exists the request is only remembered; with the item present, expanding
        // its action view shows the progress.
        startProgressWhenReady = (refreshItem == null);
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }
	
    private void hideRefreshAction() {
        if (refreshItem != null) { 
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private String getRingtoneTypeLabel(int type) {
        // Only the three RingtoneManager types used here have labels; any other value throws
        // IllegalArgumentException.
        int resId = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }
	
	private void stopBlinking() {
	    if (blinkHelper != null) {
            // The time view is made visible after stopping, so a pause blink never leaves it
            // hidden.
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
	    }
    }
	
	private void showToast(String message) {
	    if ((message == null) || (message.length() == 0)) {
	        return;
	    }
	    
	    // A single Toast is reused, so quick repeated toggles replace its text instead of stacking
	    // messages.
	    if (toast == null) {
	        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    }
	    
	    if (toast != null) {
            toast.setText(message);
            toast.show();
	    }
	}

	private Toast toast = null;
	private void applyThemeColors(int swatchColor) {
        // -1 takes the active tint from the toolbar theme's title color; any other value is used
        // as it is. The inactive tint is the theme's subtitle color, falling back to the active
        // tint. Play, pause, previous, next and the texts get the active tint, while shuffle and
        // repeat start with the inactive one until their indicators are updated.
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getTitleColor(ThemeUtils.obtainStyle(this, themeId));
                activeTintColor = swatchColor;
            }
        } else {
            activeTintColor = swatchColor;
        }
        inactiveTintColor = activeTintColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTintColor = ThemeUtils.getSubtitleColor(ThemeUtils.obtainStyle(this, themeId), activeTintColor);
        }
        
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN); 
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN); 
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeTintColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeTintColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN); 
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN); 
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN); 
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN); 
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeTintColor);
        }
    }

	private boolean canWriteSettings() {
        // From API 23 writing system settings needs the user's grant, checked with
        // Settings.System.canWrite; earlier versions always allow it.
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }
	
	private static boolean isExternalStorageMounted() {
        // True only when the external storage state is MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
    
    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the activity title string.
        return getString(R.string.Audio541602_activity_title);
    }

    private static String getEventAction() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Service connection callbacks
    
    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            
            refreshPlaybackUi();

            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            
            if ((playlist != null) && (audioService != null)) {
                Playlist latestPlaylist = audioService.getPlaylist();
                if ((latestPlaylist == null) || (latestPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(latestPlaylist)) {
                    playlist = latestPlaylist;
                    audioService.errorCount = 0;
                    audioService.setResumePlayback(false);
                    
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(latestPlaylist);
                    }
                }
        
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }
            
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
    		// Selects audio_cache.dat as the cache file, then calls mergeAndDelete with this
    		// screen's file name, and starts a new sync pass on each connection.
    		audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
    		cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio541602_cache.dat");
            cacheHolder = audioCacheService;

            // Bring the cache records of this list in line with their files and the player.
            cacheSyncTask = new SyncCacheTask();
            cacheSyncTask.activity = Audio541602.this;
            cacheSyncTask.execute();
    	}
    	@Override
        public final void onServiceDisconnected(ComponentName name) {
    		cacheBound = false;
    		cacheHolder = null;
    	}
    };

    private void playTrack(int trackIndex) {
        // The track's item is read through the adapter. Playback needs both that item and a bound
        // service. The start intent also serves as the bind intent when the service is not bound,
        // and titleView is cleared so the title is looked up again.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
                
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
            
        if ((audioItem != null) && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePlayback(false);
            Intent startIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            startIntent.putExtra("com.miritix.bobmarley.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            titleView = null;
            
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    
    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds the same list as this screen, whatever the player's state.
        return ((audioService != null) && 
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist())); 
    }
    
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved, with NO_POSITION stored as 0, together with the
        // player state and current track, in this activity's own preferences.
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        
        if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
        }
        SharedPreferences prefs = Audio541602.this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the saved row, or to 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
}
