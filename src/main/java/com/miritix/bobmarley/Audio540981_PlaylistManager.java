/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each step as a status kept in private SharedPreferences and as local broadcasts. LOAD reads a
 * file through a PlaylistLoader and checks its age. On success it stores the result in the static
 * current playlist, which EXPAND and SAVE later work from. EXPAND builds a larger playlist from
 * four string-array resources with a PlaylistExpander, replaces the current playlist and may then
 * save it. CANCEL is caught in onStartCommand, outside the worker queue, and marks the loader and
 * expander cancelled through volatile fields that the worker checks.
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

public class Audio540981_PlaylistManager extends IntentService {
	/**
	 * Static so that it outlives each service instance; the next EXPAND or SAVE reads the playlist
	 * that an earlier LOAD or EXPAND stored.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * changes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy can reach the running
	 * loader or expander to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled = false;

	public Audio540981_PlaylistManager() {
		super("Audio540981_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Audio540981_PlaylistManager.class);
		intent.putExtra("com.miritix.bobmarley.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns the staleness check off, so this intent accepts data of any
		// age.
		intent.putExtra("com.miritix.bobmarley.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Returns a playlist only when the status ends as FRESH. STALE, NOT_FOUND, ERROR_LOADING and a
	 * cancelled load all give null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so a slow load does not add its own duration
				// to the data's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing the status here; a failed one
				// sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the one-day limit of 86,400,000 ms, a file stamped two days
					// before now has an age of 172,800,000 ms. It is marked STALE, and no playlist
					// is built.
					long ageMillis = now - loader.timestamp;
					// A positive maximum age rejects data that is too old or dated in the future
					if (maxAgeMillisecs > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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
		return playlist;
	}

	/**
	 * Reads the status from preferences rather than from a field, so any component can ask even
	 * when no service instance exists. With nothing stored, the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.miritix.bobmarley.Audio540981.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			String stringValue;
			if (prefs.contains("STATUS")) {
				stringValue = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				// The string is an enum name written by saveStatus; valueOf throws
				// IllegalArgumentException for a string that names no constant.
				status = PlaylistStatus.valueOf(stringValue);
			}
		}
		return status;
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR.
	 */
	public static String getActionPrefix() {
		return "com.miritix.bobmarley" + ".Audio540981" + ".PlaylistManager"
				+ ".";
	}

	/**
	 * @param currentPlaylist
	 *            the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio540981_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Needs a playlist and a non-empty filename. Without them, or when writing throws IOException,
	 * the status ends as ERROR_SAVING and an error broadcast carries the filename, which may be
	 * null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces any load loader in the field; onDestroy leaves it running
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Each change goes to the field, which broadcastError reads, and to preferences, which
	 * readStatus reads. commit writes synchronously, so a read straight after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.bobmarley.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.miritix.bobmarley.Audio540981.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers set the status first; receivers use it to tell
	 * the cause of the error. Filename and playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.bobmarley.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.miritix.bobmarley.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.miritix.bobmarley.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers test the persisted status, so any component holding a ContextWrapper can call
	 * them.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every broadcast goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the field holds the save loader, which is left to finish. Any other
		// running or pending loader, and any running or pending expander, is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order, so a LOAD
	 * queued before an EXPAND finishes first and EXPAND sees its playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.miritix.bobmarley.PlaylistManager.extra.FILENAME");
				// An intent without this extra gets a one-day limit.
				long maxAgeMillisecs = intent.getLongExtra(
						"com.miritix.bobmarley.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);
					// Cancellation wins over the result: even a loaded playlist is dropped, and
					// the status becomes CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_LOADED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast goes out, so a
								// receiver that calls getCurrentPlaylist sees it.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(
										"com.miritix.bobmarley.PlaylistManager.extra.FILENAME",
										filename);
								broadcastIntent.putExtra(
										"com.miritix.bobmarley.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra
							// tells receivers which one.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									"com.miritix.bobmarley.PlaylistManager.extra.STATUS",
									status.name());
							broadcastIntent.putExtra(
									"com.miritix.bobmarley.PlaylistManager.extra.FILENAME",
									filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// Starts from the current playlist; without one, the request ends with
				// ERROR_EXPANDING and an error broadcast carrying no IDs.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				if (playlist != null) {
					String currentPlaylistID = playlist.id;
					int filesResID = intent.getIntExtra(
							"com.miritix.bobmarley.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra(
							"com.miritix.bobmarley.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra(
							"com.miritix.bobmarley.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra(
							"com.miritix.bobmarley.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.miritix.bobmarley.PlaylistManager.extra.FILENAME");
					Resources resources = getResources();
					boolean save = false;
					// A null filename still reads the flag, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(
								"com.miritix.bobmarley.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}
					// A CANCEL seen before expansion ends the request at once with
					// CANCELLED_EXPANDING, and nothing is saved.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								Playlist.PlaylistExpander expanderTemp = expander;
								String[] files = resources
										.getStringArray(filesResID);
								String[] titles = resources
										.getStringArray(titlesResID);
								String[] descriptions = resources
										.getStringArray(descriptionsResID);
								String[] trackTypes = resources
										.getStringArray(trackTypesResID);
								// The current playlist's playback state is handed to the expander
								// before expanding.
								expanderTemp.currentIndex = playlist.currentIndex;
								expanderTemp.position = playlist.position;
								expanderTemp.shuffleMode = playlist.shuffleMode;
								expanderTemp.repeatMode = playlist.repeatMode;
								expanderTemp.className = playlist.className;
								newPlaylist = expanderTemp.expand(
										files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a built playlist is discarded
					// and nothing is saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the playlist as it was before expansion;
							// currentPlaylist switches to newPlaylist only below.
							AudioService.onPlaylistExpanded(playlist);
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(
										"com.miritix.bobmarley.PlaylistManager.extra.PLAYLIST_ID",
										newPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// Runs after the expanded broadcast on the same thread, so the status
							// moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever the static current playlist holds; with none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
						"com.miritix.bobmarley.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a
	 * running load or expansion instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any expander still
				// running or pending.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued for the worker, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
