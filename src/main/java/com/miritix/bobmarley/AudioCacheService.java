/*
 * Keeps a cache of downloaded audio files keyed by source URL, held in a current AudioCacheMap
 * that can be saved to and loaded from named cache files. Clients reach it through bound calls or
 * start intents: download starts the FileDownloader service under a foreground notification, and
 * the FileDownloaderReceiver then updates item states, the pending set and foregroundCount. Saving
 * and loading run in the AudioCacheSaver and AudioCacheLoader services, whose results come back as
 * local broadcasts; savingFilename and loadingFilename block a second request for the same name
 * while one is running. The static caches registry shares maps by file name with those services
 * and outlives each service instance. onCreate must run before anything else, since it sets
 * broadcastManager, registers every receiver and attaches the status listener to the current map.
 */
package com.miritix.bobmarley;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLoader {
    /**
     * URLs of downloads this service counts as in flight. The set is created lazily, and every
     * handler sets it back to null once it is empty, so null means no download is pending.
     */
    private Set<String> pendingUrls;

    /**
     * Result receivers for the saver, downloader, loader and updater. Each is registered in
     * onCreate and unregistered and set to null in onDestroy, so null means not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. showForeground raises it, and each
     * pending download that finishes, is cancelled or fails lowers it. It is clamped at 0, and
     * reaching 0 is the moment the cache is saved if changed and the notification is removed.
     */
    private int foregroundCount;
    /**
     * Wall-clock milliseconds of the latest status change, stamped by statusBroadcaster and by
     * completed loads or merges.
     */
    private long lastStatusTime;
    /**
     * Start time of the last save that was confirmed by a SAVED broadcast. isChanged compares it
     * with lastStatusTime.
     */
    private long lastSavedTime;
    /**
     * Start time of the save in flight. It is copied into lastSavedTime only when that save's
     * SAVED broadcast arrives.
     */
    private long savingTime;

    /**
     * Name of the cache file currentMap belongs to. While it is empty, startSaving and
     * registerCache ignore it, so the map lives only in memory.
     */
    private String cacheFilename = "";
    /**
     * Name of the save in flight, or empty when none is running. It stays null until onCreate sets
     * it, and String.equals(null) is false, so a null value blocks nothing.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty when none is running. loadFile skips a request for this
     * same name.
     */
    private String loadingFilename;
    /**
     * A file name to load once the current save ends. The saver receiver loads it and then clears
     * it.
     */
    private String pendingFilename = "";

    private static final String ALREADY_IN_CACHE_BROADCAST_INTENT =
            "com.miritix.bobmarley.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Capacity handed to every new AudioCacheMap through defaultCapacity.
     */
    public static final int CACHE_CAPACITY = 1024;

    /**
     * Adding a URL that is already present leaves the set unchanged, so a repeated DOWNLOADING
     * broadcast does not count the URL twice.
     */
    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * Returns false for a null URL and whenever nothing is pending.
     */
    boolean isPending(String url) {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    /**
     * Dirty check built from two timestamps. statusBroadcaster stamps lastStatusTime on every
     * status change, and a matching SAVED broadcast sets lastSavedTime to the time that save
     * started, so a change made while it ran still counts. Example: status at 1000 ms and a save
     * started at 900 ms is changed; a save started at 1200 ms clears it. Equal times count as
     * unchanged.
     */
    private boolean isChanged() {
        return (lastStatusTime > lastSavedTime);
    }


    // Saves the current cache only when a status change happened after the last save.
    private void saveIfChanged() {
        if (isChanged()) {
            startSaving(cacheFilename, currentMap);
        }
    }

    /**
     * Registers currentMap under cacheFilename before saving it, so getCache finds the map by that
     * name.
     */
    private void saveCurrent() {
        registerCache(cacheFilename, currentMap);
        saveFile(cacheFilename);
    }

    /**
     * The parameter hides the field, so the current map is saved under whatever name is passed.
     * For example, SAVE_CACHE with "b" writes the current entries to "b" even while cacheFilename
     * is "a".
     */
    private void saveFile(String cacheFilename) {
        startSaving(cacheFilename, currentMap);
    }

    /**
     * Does nothing for an empty name or a null map, or while a save of the same name is still
     * running. The intent carries only the name, so the map is registered under that name first. A
     * change made during a skipped request stays dirty, because lastSavedTime only moves when a
     * SAVED broadcast arrives.
     */
    private void startSaving(String cacheFilename, AudioCacheMap cache) {
        if (cacheFilename != null && cacheFilename.length() > 0 && cache != null) {
            if (!cacheFilename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCache(cacheFilename, cache);
                intent.putExtra("com.miritix.bobmarley.extra.FILENAME", cacheFilename);
                savingFilename = cacheFilename;
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Does nothing for an empty name or one that is already loading. The result arrives through
     * AudioCacheLoaderReceiver, which clears loadingFilename again.
     */
    void loadFile(String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (!cacheFilename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.miritix.bobmarley.extra.FILENAME", cacheFilename);
                loadingFilename = cacheFilename;
                startService(intent);
                // A direct load of the waiting file satisfies it, so it is not loaded a second
                // time after the next save.
                if (cacheFilename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Hands clients a ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Set in onCreate. Every receiver registration and every broadcast of this class goes through
     * it, so those intents stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The builder is created once and reused. Text and progress set by a PROGRESS broadcast stay
     * on it until the next call changes them, which is why download resets the text to "". The
     * channel id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final String ChannelID = "audio_cache";

            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), ChannelID)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @SuppressWarnings("SameParameterValue")
    private void showForeground(Notification notification) {
        // Called once per download started. Repeated startForeground calls with the same id update
        // the existing foreground notification.
        foregroundCount++;
        // Uses the same id as the PROGRESS handler's notify call, so progress updates replace this
        // notification rather than adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered, because registration goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Every map keeps its downloads in the app's private files directory.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen and has no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String ChannelID = "audio_cache";
            NotificationChannel channel =
                    new NotificationChannel(ChannelID, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }


        // The field initializer has already built a map. It is replaced here only when it is
        // missing or is the shared EMPTY_MAP.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
        }
        // From here on, every status change of the current map stamps lastStatusTime and is
        // rebroadcast.
        currentMap.statusListener = statusBroadcaster;

        IntentFilter intentFilter;

        // setup FileDownloader receiver
        if (downloaderReceiver == null) {
            // Listens for each outcome of the FileDownloader service: started, finished, progress,
            // cancelled and failed.
            intentFilter = new IntentFilter("com.miritix.bobmarley.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.miritix.bobmarley.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.miritix.bobmarley.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.miritix.bobmarley.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.miritix.bobmarley.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // Registering the saver receiver also resets savingFilename to "", so no save counts as in
        // flight when the service starts.
        if (saverReceiver == null) {
            intentFilter = new IntentFilter("com.miritix.bobmarley.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.miritix.bobmarley.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.miritix.bobmarley.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }
        // Registering the loader receiver also resets loadingFilename to "", so the first loadFile
        // of any name is accepted.
        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("com.miritix.bobmarley.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.miritix.bobmarley.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.miritix.bobmarley.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.miritix.bobmarley.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        // Listens for AudioCacheUpdater results, which report downloads recorded into a cache file
        // other than the current one.
        if (updaterReceiver == null) {
            intentFilter = new IntentFilter("com.miritix.bobmarley.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.miritix.bobmarley.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.miritix.bobmarley.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM only make sure the service is running.
     * An action not listed here does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.miritix.bobmarley.AudioCache.action.START")) {
        } else if (action.equals("com.miritix.bobmarley.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing name falls back to the current file name. If both are empty,
            // startSaving then does nothing.
            String cacheFilename = intent.getStringExtra("com.miritix.bobmarley.extra.FILENAME");
            if ((cacheFilename == null || cacheFilename.length() == 0) &&
                    (this.cacheFilename != null && this.cacheFilename.length() > 0)) {
                cacheFilename = this.cacheFilename;
            }
            // Without ONLY_IF_CHANGED the save is always requested. With it, the save is requested
            // only when a status change came after the last confirmed save start; for example, a
            // change at 5000 ms against a save at 4000 ms saves.
            if (!intent.getBooleanExtra("com.miritix.bobmarley.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                saveFile(cacheFilename);
            }
        } else if (action.equals("com.miritix.bobmarley.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to the current file name as SAVE_CACHE.
            String cacheFilename = intent.getStringExtra("com.miritix.bobmarley.extra.FILENAME");
            if ((cacheFilename == null || cacheFilename.length() == 0) &&
                    (this.cacheFilename != null && this.cacheFilename.length() > 0)) {
                cacheFilename = this.cacheFilename;
            }
            loadFile(cacheFilename);
        } else if (action.equals("com.miritix.bobmarley.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.miritix.bobmarley.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, and a missing autoplay PendingIntent
            // arrives as null.
            download(intent.getStringExtra("com.miritix.bobmarley.extra.FROM_URI"),
                    intent.getBooleanExtra("com.miritix.bobmarley.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.miritix.bobmarley.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.miritix.bobmarley.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.miritix.bobmarley.AudioCache.action.DELETE")) {
            // Removes the downloaded file of the given URL but keeps its entry; see deleteCache.
            deleteCache(intent.getStringExtra("com.miritix.bobmarley.extra.FROM_URI"));
        }
        // The system will not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    public void onTaskRemoved(Intent rootIntent) {
        // Nothing beyond the default behaviour is done when the task is removed.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again later.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results that arrive after this point are dropped.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename lets the final saveIfChanged below start even if an earlier
            // save never reported back. Its own SAVED broadcast will not be received, because the
            // saver receiver is already gone.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The map is saved only if a status change came after the last confirmed save.
        saveIfChanged();

        // The map may stay reachable through the static caches registry. Detaching the listener
        // and callback stops it from calling back into this destroyed instance.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Nothing beyond the default behaviour is done on low memory.
        super.onLowMemory();
    }


    /**
     * Given to every map this service creates or adopts. A successful delete is announced with
     * DELETED, and a failed one with ERROR and a message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String uri, String filepath, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(uri, filepath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };

    /**
     * The map every CacheLoader method delegates to. switchCache and a merge-and-delete load
     * replace it, so code must not keep a reference to it across those calls.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCapacity(), deleteCallback);

    /**
     * An optional extra listener. When it is non-null, each change is passed to it after the
     * broadcast.
     */
    private CacheLoader.StatusListener statusListener;
    /**
     * Stamps lastStatusTime before broadcasting, so isChanged sees every change, and announces
     * STATUS_CHANGE with the state name and the item key.
     */
    private CacheLoader.StatusListener statusBroadcaster = new CacheLoader.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastStatusTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.miritix.bobmarley.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.miritix.bobmarley.extra.STATUS", status.name());
            intent.putExtra("com.miritix.bobmarley.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Capacity for every new map created by this class.
     */
    static int defaultCapacity() {
        return CACHE_CAPACITY;
    }

    /**
     * Registry of maps by cache file name, shared by every instance and by the saver and loader
     * services that look maps up by name. It is created on first registration.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * An empty name is ignored, and a null map removes the entry. ConcurrentHashMap rejects null
     * values, so the remove branch is required.
     */
    public static void registerCache(String cacheFilename, AudioCacheMap cache) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(cacheFilename, cache);
                } else {
                    caches.remove(cacheFilename);
                }
            }
        }
    }
    public static AudioCacheMap getCache(String cacheFilename) {
        // Returns null for an empty name, before any registration, or when no map is registered
        // under that name.
        return (cacheFilename != null && cacheFilename.length() > 0 && caches != null) ? caches.get(cacheFilename) : null;
    }

    /**
     * Persists a per-name flag in the private preferences file. apply writes in the background.
     * Nothing in this class clears the flag, so mergeAndDelete skips that name from then on.
     */
    private static void setNotFound(Context context, String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + cacheFilename, true);
                    prefsEditor.apply();
                }
            }
        }
    }
    private static boolean isNotFound(Context context, String cacheFilename) {
        // Returns false for an empty name and for any name that was never flagged.
        boolean notFound = false;
        if (cacheFilename != null && cacheFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + cacheFilename, false);
            }
        }
        return notFound;
    }
    /**
     * Handles AudioCacheSaver results. Each outcome is acted on only when its name matches the
     * save in flight, so a late result for an earlier save is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.miritix.bobmarley.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String cacheFilename = intent.getStringExtra("com.miritix.bobmarley.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(savingFilename)) {
                    lastSavedTime = savingTime;

                    broadcastSaved(cacheFilename);
                    savingFilename = "";
                    // The save has ended, so the waiting file can now be loaded without racing the
                    // save.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.miritix.bobmarley.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String cacheFilename = intent.getStringExtra("com.miritix.bobmarley.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(savingFilename)) {
                    broadcastCancelled(cacheFilename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.miritix.bobmarley.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String cacheFilename = intent.getStringExtra("com.miritix.bobmarley.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader results, both for plain loads and for loads started by
     * mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.miritix.bobmarley.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String cacheFilename = intent.getStringExtra("com.miritix.bobmarley.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.length() > 0) {
                    boolean succeeded = false;
                    // A load started by mergeAndDelete is never the current file. Its map, looked
                    // up by name, takes over as currentMap after the current entries are merged
                    // into it, and is then registered under the current file name.
                    if (intent.getBooleanExtra("com.miritix.bobmarley.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache with the current one, then delete its file.
                        if (cacheFilename.length() > 0 && !cacheFilename.equals(AudioCacheService.this.cacheFilename)) {
                            AudioCacheMap mergedCache = AudioCacheService.getCache(cacheFilename);
                            if (mergedCache != null) {
                                if (mergedCache != null) {
                                    mergedCache.deleteCallback = deleteCallback;
                                    mergedCache.statusListener = statusBroadcaster;
                                    // The direction matters: the loaded map receives currentMap's
                                    // entries, not the other way round.
                                    if (mergedCache != currentMap && currentMap != null) {
                                        mergedCache.mergeFrom(currentMap);
                                    }
                                    currentMap = mergedCache;
                                    // When cacheFilename is empty, registerCache ignores this call
                                    // and the merged map is not registered.
                                    AudioCacheService.registerCache(AudioCacheService.this.cacheFilename, currentMap);
                                }
                                // getFileStreamPath resolves the name inside the app's files
                                // directory. The delete runs in a FileDeleteTask, and its result
                                // is not used.
                                File cacheFile = getFileStreamPath(cacheFilename);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.CompletionListener() {
                                        @Override
                                        public void onComplete(boolean succeeded) {
                                        }
                                    }).execute(cacheFilePath);
                                }
                                // Flags the name so later mergeAndDelete calls for it do not start
                                // another load.
                                setNotFound(AudioCacheService.this, cacheFilename);
                                if (cacheFilename.length() > 0) {
                                    if (caches != null) {
                                        caches.remove(cacheFilename);
                                    }
                                }
                                succeeded = true;
                            }
                        }
                        if (succeeded) {
                            // Bumping lastStatusTime makes the merged map count as changed, so the
                            // next saveIfChanged writes it under the current name.
                            lastStatusTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFilename);
                        }
                    } else {
                        // A plain load is applied only while its name is still the current file,
                        // and currentMap's entries are merged into the loaded map.
                        if (cacheFilename.equals(AudioCacheService.this.cacheFilename)) {
                            // loadingFilename still holds this name during the call. If no map is
                            // registered under the name, the loadFile inside switchCache therefore
                            // sees the name as loading and does not start a second load.
                            switchCache(cacheFilename, true);
                            if (cacheFilename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastStatusTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFilename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.miritix.bobmarley.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String cacheFilename = intent.getStringExtra("com.miritix.bobmarley.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(loadingFilename)) {
                    broadcastCancelled(cacheFilename);
                    loadingFilename = "";
                }
            } else if ("com.miritix.bobmarley.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String cacheFilename = intent.getStringExtra("com.miritix.bobmarley.extra.FILENAME");
                // A missing file during merge-and-delete is only flagged, so no load of it is
                // tried again. A missing file during a plain load is reported as an error.
                if (intent.getBooleanExtra("com.miritix.bobmarley.extra.MERGE_AND_DELETE", false)) {
                    setNotFound(AudioCacheService.this, cacheFilename);
                } else {
                    if (cacheFilename != null && cacheFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.miritix.bobmarley.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String cacheFilename = intent.getStringExtra("com.miritix.bobmarley.extra.FILENAME");
                // Errors during merge-and-delete are not reported. A plain load's error is
                // reported only when it matches the load in flight.
                if (!intent.getBooleanExtra("com.miritix.bobmarley.extra.MERGE_AND_DELETE", false)) {
                    if (cacheFilename != null && cacheFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * When no map is registered under the name, a fresh empty map is registered and a load of the
     * file is started, and mergeCurrent is ignored. Otherwise the registered map is adopted, given
     * this service's callbacks, and optionally receives the current entries. cacheFilename changes
     * last.
     */
    private void switchCache(String cacheFilename, boolean mergeCurrent) {
        AudioCacheMap cache = AudioCacheService.getCache(cacheFilename);
        if (cache == null) {
            currentMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
            currentMap.statusListener = statusBroadcaster;
            AudioCacheService.registerCache(cacheFilename, currentMap);
            loadFile(cacheFilename);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusBroadcaster;
            if (mergeCurrent && cache != null) {
                if (currentMap != null && cache != currentMap) {
                    cache.mergeFrom(currentMap);
                }
            }
            currentMap = cache;
        }
        this.cacheFilename = cacheFilename;
    }

    @Override
    public void setCurrentFile(String cacheFilename) {
        // Also skips an empty name.
        if (cacheFilename.length() > 0) {
            boolean merge = false;
            if (currentMap != null) {
                if (cacheFilename.equals(this.cacheFilename)) {
                    return;
                } else {
                    if (this.cacheFilename != null && this.cacheFilename.length() > 0) {
                        saveCurrent();
                        merge = false;
                    } else if (this.cacheFilename == null) {
                        merge = true;
                    } else {
                        merge = true;
                    }
                }
            }

            switchCache(cacheFilename, merge);
        }
    }
    @Override
    public String getCacheDirectory() {
        // The CacheLoader getters below answer from currentMap, and fall back to "", false or an
        // empty item once onDestroy has cleared the map.
        return (currentMap != null) ? currentMap.getDirectory() : "";
    }
    @Override
    public CacheItem getCacheItem(String key) {
        return (currentMap != null) ? currentMap.getCacheItem(key) : CacheItem.empty();
    }

    @Override
    public boolean contains(String key) {
        return (currentMap != null) ? currentMap.contains(key) : false;
    }
    @Override
    public boolean isReady(String key) {
        return (currentMap != null) ? currentMap.isReady(key) : false;
    }
    @Override
    public String getFilePath(String key) {
        return (currentMap != null) ? currentMap.getFilePath(key) : "";
    }
    @Override
    public String getTempPath(String key) {
        return (currentMap != null) ? currentMap.getTempPath(key) : "";
    }
    @Override
    public void setProgress(String key, int progress) {
        // This setter and the three below it are dropped while currentMap is null.
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }
    @Override
    public void setProgressState(String key, int progress, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setProgressState(key, progress, state);
        }
    }
    @Override
    public void setState(String key, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setState(key, state);
        }
    }
    @Override
    public void setDownloaded(String key, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(key, downloaded);
        }
    }
    /**
     * Handles AudioCacheUpdater results. A URL counted as pending releases its share of the
     * foreground notification here; other URLs only get the DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.miritix.bobmarley.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String key = intent.getStringExtra("com.miritix.bobmarley.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.miritix.bobmarley.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.miritix.bobmarley.extra.AUTOPLAY", false);
                    // Autoplay fires only when the flag is set and an intent is present. A
                    // PendingIntent that has been cancelled is ignored.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.miritix.bobmarley.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                            }
                        }
                    }
                    // A key that is still pending holds a foreground count, so it is released
                    // here. Once the count reaches 0, the cache is saved if changed and the
                    // notification is removed.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.miritix.bobmarley.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra("com.miritix.bobmarley.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.miritix.bobmarley.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("com.miritix.bobmarley.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles FileDownloader broadcasts. The download carries the cache file name that was current
     * when it started, and isCurrent tells whether that file is still current. Events are applied
     * to currentMap when the file is current or when the map already holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.miritix.bobmarley.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.cacheFilename);
            if ("com.miritix.bobmarley.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String from = intent.getStringExtra("com.miritix.bobmarley.extra.FROM_URI");
                // Marks the item DOWNLOADING and counts it as pending even if download() did not,
                // for example after a restart.
                if (from != null && from.length() > 0 && (isCurrent || currentMap.contains(from))) {
                    String to = intent.getStringExtra("com.miritix.bobmarley.extra.TO_PATH");
                    currentMap.setState(from, CacheItem.CacheState.DOWNLOADING);
                    addPending(from);
                    broadcastDownloading(from, to);
                }
            }
            if ("com.miritix.bobmarley.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String from = intent.getStringExtra("com.miritix.bobmarley.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrent || currentMap.contains(from))) {
                    String to = intent.getStringExtra("com.miritix.bobmarley.extra.TO_PATH");
                    // The item is marked downloaded before its state changes, so a listener woken
                    // by the state change sees the final flag.
                    currentMap.setDownloaded(from, true);
                    currentMap.setState(from, CacheItem.CacheState.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.miritix.bobmarley.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.miritix.bobmarley.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                            }
                        }
                    }
                    // Computed before the URL leaves pendingUrls, because that removal changes
                    // isPending.
                    boolean foreground = isCurrent || isPending(from);

                    if (pendingUrls != null) {
                        pendingUrls.remove(from);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(from, to);
                    // Only a foreground download lowers the count. A count already at 0 stays at
                    // 0, and the cache is saved if changed.
                    if (foreground) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // The download belongs to another cache file: let the updater record it there.
                if (!isCurrent) {
                    String to = intent.getStringExtra("com.miritix.bobmarley.extra.TO_PATH");
                    if (cacheFilename != null && cacheFilename.length() > 0 &&
                            from != null && from.length() > 0 &&
                            to != null && to.length() > 0) {
                        // All extras of the downloader broadcast are copied, including any
                        // autoplay data. Then the target file name, KEY and PATH are set for the
                        // updater, which is started as a foreground service.
                        Intent updateIntent = new Intent("com.miritix.bobmarley.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.miritix.bobmarley.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        updateIntent.putExtra("com.miritix.bobmarley.extra.KEY", from);
                        updateIntent.putExtra("com.miritix.bobmarley.extra.PATH", to);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            } else if ("com.miritix.bobmarley.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                // Progress only updates the notification; the map state is not touched.
                String from = intent.getStringExtra("com.miritix.bobmarley.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || currentMap.contains(from)) {
                        long progress = intent.getLongExtra("com.miritix.bobmarley.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.miritix.bobmarley.extra.TOTAL_BYTES", 0L);
                        String to = intent.getStringExtra("com.miritix.bobmarley.extra.TO_PATH");
                        // The notification shows only the last path segment, split on '/' or,
                        // failing that, '\'. For example, ".../audio_cache/song.mp3" shows
                        // "song.mp3", and a path without separators is shown whole.
                        String fileName = "";
                        if (to != null) {
                            fileName = to;
                            int pos = fileName.lastIndexOf('/');
                            if (pos < 0) {
                                pos = fileName.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileName = fileName.substring(pos + 1);
                            }
                        }
                        // The byte counts are narrowed to int for setProgress. The progress bar is
                        // determinate.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the foreground notification's id, so the ongoing notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.miritix.bobmarley.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String from = intent.getStringExtra("com.miritix.bobmarley.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || currentMap.contains(from)) {
                        currentMap.setState(from, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPending(from)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.miritix.bobmarley.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String from = intent.getStringExtra("com.miritix.bobmarley.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || currentMap.contains(from)) {
                        currentMap.setState(from, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.miritix.bobmarley.extra.ERROR_MESSAGE");
                        if (errorMessage == null || errorMessage.length() <= 0) {
                            broadcastError();
                        } else {
                            Intent brIntent = new Intent();
                            brIntent.setAction(ERROR_BROADCAST_INTENT);
                            brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            brIntent.putExtra("com.miritix.bobmarley.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(brIntent);
                        }
                        // As with a cancelled download, a pending or current download releases its
                        // foreground count.
                        if (isCurrent || isPending(from)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Queues the URL without forcing a new download and without autoplay.
     */
    public boolean enqueueDownload(String from) {
        return download(from, false, false, null);
    }
    /**
     * Returns true immediately for a URL already pending, without touching the notification. A
     * download starts when overwrite is set, the item is not ready or its file is missing, and
     * only if CachePrefs.canDownload() allows it; only then is the foreground notification shown
     * and foregroundCount raised.
     */
    public boolean download(String from, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean succeeded = false;

        if (isPending(from)) {
            return true;
        }

        if (currentMap != null) {
            if (from != null && from.length() > 0) {
                // Downloads when forced, when the item is not ready, or when its file has gone
                // missing. For example, a READY item whose file was removed from disk is fetched
                // again.
                if (overwrite || !currentMap.isReady(from) || !new File(currentMap.getFilePath(from)).exists()) {
                    // When downloading is not allowed, nothing changes and false is returned.
                    if (CachePrefs.canDownload()) {
                        // The foreground notification goes up before the downloader service
                        // starts, and each call here raises foregroundCount by one.
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        showForeground(notification);
                        currentMap.setState(from, CacheItem.CacheState.QUEUED);
                        File cacheDirectory = new File(currentMap.getDirectory());
                        // Creates the cache directory if it does not exist yet.
                        cacheDirectory.mkdirs();
                        // A fresh temp path is recorded on the item. The downloader itself is
                        // given the final file path in TO_PATH.
                        String tempPath = currentMap.newTempPath(from);
                        currentMap.setTempPath(from, tempPath);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.miritix.bobmarley.extra.FROM_URI", from);
                        intent.putExtra("com.miritix.bobmarley.extra.TO_PATH", currentMap.getFilePath(from));
                        intent.putExtra("com.miritix.bobmarley.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.miritix.bobmarley.extra.AUTOPLAY", autoPlay);
                        // Tags the download with the current file name, so the receivers can later
                        // tell whether the result still belongs to the current map.
                        intent.putExtra("com.miritix.bobmarley.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        intent.putExtra("com.miritix.bobmarley.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoPlayIntent != null) {
                            intent.putExtra("com.miritix.bobmarley.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        }
                        // The overwrite decision has already been made above, so the downloader is
                        // always told false.
                        intent.putExtra("com.miritix.bobmarley.extra.OVERWRITE", false);
                        // A response typed text/html is listed as unacceptable to the downloader.
                        ArrayList<String> unacceptableMimes = new ArrayList<String>();
                        unacceptableMimes.add("text/html");
                        intent.putStringArrayListExtra("com.miritix.bobmarley.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
                        startService(intent);
                        // The URL becomes pending only after the downloader service has been asked
                        // to start.
                        addPending(from);
                        succeeded = true;
                    }
                } else {
                    // Already cached: the item is marked READY and ALREADY_IN_CACHE is broadcast.
                    // The notification and foregroundCount are not touched.
                    currentMap.setState(from, CacheItem.CacheState.READY);
                    String to = currentMap.getFilePath(from);
                    broadcastAlreadyInCache(from, to);
                    succeeded = true;
                }
            }
        }
        return succeeded;
    }
    /**
     * Only a QUEUED or DOWNLOADING item gets a CANCEL request. The state changes later, when the
     * downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public void cancelDownload(String from) {
        if (currentMap != null) {
            if (from != null && from.length() > 0) {
                CacheItem.CacheState status = currentMap.getState(from);
                if (status == CacheItem.CacheState.QUEUED ||
                        status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.miritix.bobmarley.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.miritix.bobmarley.extra.FROM_URI", from);
                    intent.putExtra("com.miritix.bobmarley.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.miritix.bobmarley.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    startService(intent);
                }
            }
        }
    }


    /**
     * Sets the stored playback position of an item, in milliseconds.
     */
    public void setPosition(String key, int position) {
        if (currentMap != null) {
            currentMap.setPosition(key, position);
        }
    }

    /**
     * @return the path of a file of the cache directory
     */
    public String getCachePath(String fileName) {
        // Resolves fileName against the current map's directory, or against "" once the map is
        // cleared.
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Works only while downloading is allowed and the item is ready. It returns true once deletion
     * has started, before the file is gone, and also when the path is empty.
     */
    public boolean deleteCache(String from) {
        boolean succeeded = false;

        if (currentMap != null) {
            if (from != null && from.length() > 0) {
                if (CachePrefs.canDownload() && currentMap.isReady(from)) {
                    String path = currentMap.getFilePath(from);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // After an asynchronous delete succeeds, the entry is kept as READY
                            // but no longer downloaded, and DELETED is broadcast. A failure sends
                            // ERROR with the path.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.CompletionListener() {
                                @Override
                                public void onComplete(boolean succeeded) {
                                    if (succeeded) {
                                        currentMap.setDownloaded(from, false);
                                        currentMap.setState(from, CacheItem.CacheState.READY);
                                        broadcastDeleted(from, path);
                                    } else {
                                        broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            // A file that is already missing only updates the entry, with no
                            // broadcast.
                            currentMap.setDownloaded(from, false);
                            currentMap.setState(from, CacheItem.CacheState.READY);
                        }
                    }
                    succeeded = true;
                }
            }
        }
        return succeeded;
    }

    /**
     * Asks the loader for another cache file so that AudioCacheLoaderReceiver can merge it into
     * the current one and delete it. Names flagged as not found and the current name are skipped.
     * loadingFilename is left untouched, so this does not block or get blocked by a plain load.
     */
    public void mergeAndDelete(String from) {
        if (from.length() > 0) {
            if (!isNotFound(this, from)) {
                if (!from.equals(cacheFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.miritix.bobmarley.extra.FILENAME", from);
                    intent.putExtra("com.miritix.bobmarley.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Actions of the local broadcasts this service sends to its clients.
     */
    private static final String DOWNLOADING_BROADCAST_INTENT =
            "com.miritix.bobmarley.AudioCache.broadcast.DOWNLOADING";
    private static final String DOWNLOADED_BROADCAST_INTENT =
            "com.miritix.bobmarley.AudioCache.broadcast.DOWNLOADED";
    private static final String DELETED_BROADCAST_INTENT =
            "com.miritix.bobmarley.AudioCache.broadcast.DELETED";
    private static final String SAVED_BROADCAST_INTENT =
            "com.miritix.bobmarley.AudioCache.broadcast.SAVED";
    private static final String LOADED_BROADCAST_INTENT =
            "com.miritix.bobmarley.AudioCache.broadcast.LOADED";
    private static final String ERROR_BROADCAST_INTENT =
            "com.miritix.bobmarley.AudioCache.broadcast.ERROR";
    private static final String CANCELLED_BROADCAST_INTENT =
            "com.miritix.bobmarley.AudioCache.broadcast.CANCELLED";

    /**
     * Sent when download finds the file already present. It carries the source URL and the local
     * path.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE_BROADCAST_INTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.bobmarley.extra.FROM_URI", from);
        intent.putExtra("com.miritix.bobmarley.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every helper below adds CATEGORY_DEFAULT, matching the filters registered in onCreate.
     */
    void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADING_BROADCAST_INTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.bobmarley.extra.FROM_URI", from);
        intent.putExtra("com.miritix.bobmarley.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for current-file downloads and for updater results, with the source URL and the
     * local path.
     */
    void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED_BROADCAST_INTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.bobmarley.extra.FROM_URI", from);
        intent.putExtra("com.miritix.bobmarley.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both the asynchronous delete and the map's delete callback.
     */
    void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(DELETED_BROADCAST_INTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.bobmarley.extra.FROM_URI", from);
        intent.putExtra("com.miritix.bobmarley.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after a SAVED result matches the save in flight.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(SAVED_BROADCAST_INTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.bobmarley.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for plain loads and for successful merge-and-delete loads.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(LOADED_BROADCAST_INTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.bobmarley.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error carries an empty FILE extra and no message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_INTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.bobmarley.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the downloader error path, this puts the message in ERROR_MESSAGE and the file in
     * FILE.
     */
    void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_INTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.bobmarley.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.miritix.bobmarley.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads, which are told apart only by file name.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED_BROADCAST_INTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.bobmarley.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
}
