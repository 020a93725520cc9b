/*
 * Runs playlist loading, expansion and saving as a background IntentService, where LOAD, EXPAND
 * and SAVE intents run one at a time on the worker thread and CANCEL is acted on at once in
 * onStartCommand. Every state change goes through setStatus, which keeps it in a volatile field
 * and also writes it to private shared preferences, so readStatus and the is... helpers can query
 * progress from other components. Results go out as local broadcasts, and AudioService is notified
 * directly on a successful load or expansion. The last loaded or expanded playlist sits in a
 * static field that EXPAND and SAVE work on. The loader and expander fields are shared with the
 * main thread so cancellation can reach the running work.
 */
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

public class Audio541602_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance, which IntentService stops once its queue is
	 * empty; EXPAND and SAVE use whatever a LOAD, an EXPAND or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written by CANCEL on the main thread and read on the worker thread. It is never reset, so
	 * every later LOAD or EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save, and by each expansion for the expander below, so cancellation
	 * in onStartCommand and onDestroy reaches only the most recent one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the persisted value; broadcastError and the NOT_LOADED broadcast read it to report
	 * the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio541602_PlaylistManager() {
		super("Audio541602_PlaylistManager");
	}
	
	/**
	 * Přednačtení playlistu.
	 * @param context Kontext.
	 * @param fileName Název souboru s playlistem.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio541602_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		// Zero turns the age check off, so any saved copy is accepted; without this extra
		// onHandleIntent falls back to one day (DAY_IN_MILLIS).
		result.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L); // nikdy zastaralá verze
		
		return result;
	}

	/**
	 * Načtení playlistu.
	 * @param fileName Název souboru s playlistem.
	 * @param maxAgeMillis Nejvyšší stáří playlistu.
	 * @return Playlist nebo null při neúspěchu.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		
		// Stored in the shared field before loading starts, so a CANCEL arriving mid-load can mark
		// this loader cancelled.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before loading so the time spent reading the file does not count toward
				// the file's age.
				long startTimestamp = System.currentTimeMillis();
				
				loader.load(this, fileName);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: maxAgeMillis is one day (86400000) and the file was saved two days
					// earlier, so fileAge is 172800000, which exceeds the limit, giving STALE and
					// a null result. A saved timestamp in the future gives a negative age, which
					// is also STALE. A limit of zero skips the check.
					long fileAge = startTimestamp - loader.timestamp;
					
					if (maxAgeMillis > 0L && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	} // loadPlaylist()
	
	/**
	 * CANCEL is handled in onStartCommand; the other three actions are handled in onHandleIntent.
	 */
	private static final String ACTION_CANCEL = "com.miritix.bobmarley.Audio541602.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.miritix.bobmarley.Audio541602.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.miritix.bobmarley.Audio541602.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.miritix.bobmarley.Audio541602.PlaylistManager.action.SAVE";

	public static final String BROADCAST_ERROR = "com.miritix.bobmarley.Audio541602.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.miritix.bobmarley.Audio541602.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.miritix.bobmarley.Audio541602.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.miritix.bobmarley.Audio541602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.miritix.bobmarley.Audio541602.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.bobmarley.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.miritix.bobmarley.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.miritix.bobmarley.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.miritix.bobmarley.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.miritix.bobmarley.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.bobmarley.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.miritix.bobmarley.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.miritix.bobmarley.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.bobmarley.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String KEY_STATUS = "STATUS";
	private static final String SHARED_PREFERENCES_NAME = "com.miritix.bobmarley.Audio541602.PlaylistManager";

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant, so a receiver can test actions
	 * against this prefix.
	 */
	public static String getActionPrefix() {
		return "com.miritix.bobmarley.Audio541602.PlaylistManager.";
	}
	
	/**
	 * Lets a caller supply the playlist that EXPAND and SAVE will use without a LOAD first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
	 * error broadcast that carries the file name when it is not null.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared loader field; onDestroy leaves it alone while the status is
			// SAVING, so a save in progress is not cut off.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		if (!saved) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(fileName, null);
		}
	} // savePlaylist()
	
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preference write, so a broadcast sent right after reports
		// the new value.
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the following broadcast is sent.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra carries the reason; file name and playlist id extras are added only when
	 * not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		
    	intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name()); 
        
        if (fileName != null) {
        	intent.putExtra(EXTRA_FILENAME, fileName);
        }
        
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(intent);        
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. The stored value survives the service
	 * stopping, so it reports the last step reached. valueOf throws if the stored string does not
	 * name a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName); 
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so broadcaster is set before any broadcast
        // is sent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Loading is cancelled by setting the loader's state directly. This is skipped while
    	// saving, so a save can run to completion.
    	if (status != PlaylistStatus.SAVING && loader != null) {
    		if (loader.isPending() || loader.isRunning()) {
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    	}
    	
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	
		super.onDestroy();
	}
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		    		
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			String fileName = intent.getStringExtra(EXTRA_FILENAME);
    			// Without the extra, the limit defaults to one day; createLoadIntent passes zero
    			// to turn the age check off.
    			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);

    			// A null name adds no file-name extra to the error broadcast, while an empty name
    			// is still sent.
    			if (fileName != null && !"".equals(fileName)) {
    				Playlist result = loadPlaylist(fileName, maxAge);

    	            // Three cancellation checks apply in turn: the CANCEL flag, the loader's own
    	            // state, and any expander left from an earlier EXPAND in this instance. Each
    	            // ends in CANCELLED_LOADING and an error broadcast.
    	            if (!cancelled) {
    	            	if (loader == null || !loader.isCancelled()) {
    	            		if (expander == null || !expander.isCancelled()) {
    	            			if (result != null) {
    	            				Intent broadcastIntent = new Intent();
    	        					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        					// The shared playlist is replaced only when nothing was
    	        					// cancelled and loading succeeded.
    	        					currentPlaylist = result;
    	        					broadcastIntent.putExtra(EXTRA_FILENAME, fileName); 
    	                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
    	    						broadcaster.sendBroadcast(broadcastIntent);
    	            			} else {
    	            				Intent broadcastIntent = new Intent();
    	        				
    	    		                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	    		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    		                // Carries the reason set in loadPlaylist, such as STALE,
    	    		                // NOT_FOUND or ERROR_LOADING.
    	    		                broadcastIntent.putExtra(EXTRA_STATUS, status.name()); 
    	    		                broadcastIntent.putExtra(EXTRA_FILENAME, fileName); 
    	    		                broadcaster.sendBroadcast(broadcastIntent);
    	            			}
    	            		} else {
    	            			setStatus(PlaylistStatus.CANCELLED_LOADING);
	            				broadcastError(fileName, null);
    	            		}
    	            	} else {
    	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
        	            	broadcastError(fileName, null);
    	            	}
    	            } else {
    	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
    	            	broadcastError(fileName, null);
    	            }
    			} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
            	// Read once into a local so the whole expansion works on one playlist even if the
            	// static field changes.
            	Playlist playlist = currentPlaylist;
            	
            	if (playlist != null) {
            		String playlistId = playlist.id;
            		// All four resource ids must be supplied; a missing extra gives 0, and
            		// getStringArray(0) throws Resources.NotFoundException.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String fileName = intent.getStringExtra(EXTRA_FILENAME);
                	// Saving is requested only for a non-empty name. A null name still reads the
                	// flag, and savePlaylist then reports ERROR_SAVING.
                	boolean saveAfterExpanding = !"".equals(fileName) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                	Playlist result = null;
                	
                	if (cancelled) {
                	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	            	broadcastError(null, playlist.id);
    	            	return;
                	} else if (playlist != null) {
                		Resources res = getResources();
                    	
                    	if (res != null) {        		
                    		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    		
                    		if (expander != null) {
                    			String[] files = res.getStringArray(filesResId);
                        		String[] titles = res.getStringArray(titlesResId);
                        		String[] descriptions = res.getStringArray(descriptionsResId);
                        		String[] trackTypes = res.getStringArray(trackTypesResId);
                        		
                        		// Playback state is copied across, so the expanded playlist keeps
                        		// the current track, position, repeat and shuffle modes.
                        		expander.currentIndex = playlist.currentIndex;
                        		expander.repeatMode = playlist.repeatMode;
                        		expander.position = playlist.position;
                        		expander.shuffleMode = playlist.shuffleMode;
                        		expander.className = playlist.className;
                        		
                        		result = expander.expand(files, titles, descriptions, trackTypes).build();
                    		}
    	            	}
                	}
                	
                	// Checked after expand returns, so a cancellation during expansion discards
                	// the result and sends an error instead.
                	if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	            broadcastError(null, playlistId);
                	} else {                		
	                	if (result != null) {
	                		setStatus(PlaylistStatus.EXPANDED);
	                		// AudioService receives the playlist as it was before expansion;
	                		// currentPlaylist is replaced by the expanded result just below.
	                		AudioService.onPlaylistExpanded(playlist); 
	            			
	                		if (result != null) {
	                			Intent broadcastIntent = new Intent();
	        					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        					currentPlaylist = result;
	        					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
	        					broadcaster.sendBroadcast(broadcastIntent);        				
	                		}
	                		
	                		// The status moves from EXPANDED on to SAVING and then to SAVED or
	                		// ERROR_SAVING, followed by its own broadcast.
	                		if (saveAfterExpanding) {
	                			savePlaylist(result, fileName);
	                		}
	            		} else {
	            			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    	            	broadcastError(null, playlistId);
	            		}                	
                	}
            	} else {
            		// No playlist was loaded or set, so there is nothing to expand.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
    	            broadcastError(null, null);
            	}
    		} else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			String fileName = intent.getStringExtra(EXTRA_FILENAME);
    			// With no current playlist, savePlaylist reports ERROR_SAVING.
    			savePlaylist(currentPlaylist, fileName);
    		} else if (ACTION_CANCEL.equals(action)) {
    			// zrušení se obsluhuje v onStartCommand()
    		}
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
        	final String action = intent.getAction();
        		        	
        	// Handled here on the main thread because onHandleIntent would queue CANCEL behind the
        	// work it is meant to stop. super.onStartCommand still queues the intent, and
        	// onHandleIntent then ignores it.
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		}
        		
        		if (expander != null) {        			
        			expander.cancel();
        		}
        		
            	stopSelf();
        	}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
    
}
