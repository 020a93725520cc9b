/*
 * Checks the download entries of the row context menus and the cache rules beneath them. A server
 * is started before each test and closed after it. launch() and cacheService() each replace the
 * services field with a new Services, which the tests treat as a fresh process, so they must be
 * called before services is used. menu(), choose() and longPress() work the RecyclerView rows as a
 * user would. cache() reads the registry's map for audio_cache.dat, read() parses the saved JSON
 * from disk, and errors() collects ERROR broadcasts; the tests poll these with services.runUntil.
 */
package com.miritix.bobmarley;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.RadioServer;

/**
 * The download entries of a row's context menu (groups 11 to 19), run as a user runs them against
 * the stand-in server, and the rules of the cache beneath them.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Row 2 of Audio540958 is used with ISLAND, and row 1 of Audio541602 with NIGHT.
     */
    private static final String ISLAND = "http://radio.localhost/files/island_breeze.wav";
    private static final String NIGHT = "http://radio.localhost/files/night_market.wav";
    /**
     * This is the cache file both screens use; cacheService() selects the same one so its results
     * can be read through cache().
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private RadioServer server;
    /**
     * This field is replaced by launch() and cacheService() and is null until one of them runs.
     */
    private Services services;

    @Before
    public void startServer() throws Exception {
        server = Services.startServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void downloadFetchesTheTrackAndIsKeptAcrossRestarts() throws Exception {
        Activity screen = launch(Audio540958.class).get();
        choose(screen, 2, R.string.audio_context_menu_download);
        // The download runs asynchronously, so the test polls the map until the item is ready.
        services.runUntil(() -> cache().isReady(ISLAND));

        File file = new File(cache().getFilePath(ISLAND));
        assertEquals(new File(screen.getFilesDir(), "audio_cache"), file.getParentFile());
        // The cached bytes must equal the file the server serves, which shows the whole body was
        // written.
        assertArrayEquals(Files.readAllBytes(new File("stubs/radio/files/island_breeze.wav").toPath()),
                Files.readAllBytes(file.toPath()));
        File saved = screen.getFileStreamPath(CACHE_FILE);
        // The saved JSON can be written after the in-memory map is updated, so the test waits for
        // the file itself to record the item as ready.
        services.runUntil(() -> saved.exists() && read(saved).isReady(ISLAND));

        // A new process: new services, an empty registry, the screen started from the launcher.
        screen = launch(Audio540958.class).get();
        services.runUntil(() -> cache().isReady(ISLAND));
        List<String> entries = menu(screen, 2);
        // A cached row offers deletion in place of a second download.
        assertTrue(entries.contains("Delete download"));
        assertFalse(entries.contains("Download"));
    }

    /** Needs the playback issue's AudioService: with its skeleton nothing plays, and it times out. */
    @Test
    public void downloadAndPlayPlaysTheFile() {
        Activity screen = launch(Audio541602.class).get();
        choose(screen, 1, R.string.audio_context_menu_download_and_play);
        AudioService audio = services.get(AudioService.class);
        // Both conditions are needed, because the play can start only after the download
        // completes.
        services.runUntil(() -> cache().isReady(NIGHT) && audio.isPlaying());

        // isStreaming false and the original URI show that the cached file is played under the
        // item's web address.
        assertFalse(audio.isStreaming());
        assertEquals(NIGHT, audio.getCurrentItem().uri);
        choose(screen, 1, R.string.audio_context_menu_pause);
        services.runUntil(audio::isPaused);
        choose(screen, 1, R.string.audio_context_menu_resume);
        services.runUntil(audio::isPlaying);
    }

    @Test
    public void cancelStopsADownloadUnderWay() {
        Activity screen = launch(Audio540958.class).get();
        // A 4000 ms response delay keeps the download under way long enough to be cancelled.
        server.setResponseDelay(4000);
        choose(screen, 2, R.string.audio_context_menu_download);
        services.runUntil(() -> cache().getState(ISLAND) == CacheItem.CacheState.DOWNLOADING);
        // While a download runs, its row does not offer another download.
        assertFalse(menu(screen, 2).contains("Download"));

        long start = System.currentTimeMillis();
        choose(screen, 2, R.string.audio_context_menu_cancel_download);
        services.runUntil(() -> cache().getState(ISLAND) == CacheItem.CacheState.CANCELLED);
        // The wall-clock check shows that cancelling did not wait for the delayed response to
        // arrive.
        assertTrue(System.currentTimeMillis() - start < 4000);
        assertFalse(new File(cache().getFilePath(ISLAND)).exists());
        // Neither the finished file nor its ".part" partial file may remain.
        assertFalse(new File(cache().getFilePath(ISLAND) + ".part").exists());
        assertTrue(menu(screen, 2).contains("Download"));
    }

    @Test
    public void deleteRemovesTheFile() {
        Activity screen = launch(Audio541602.class).get();
        choose(screen, 1, R.string.audio_context_menu_download);
        services.runUntil(() -> cache().isReady(NIGHT));
        File file = new File(cache().getFilePath(NIGHT));
        assertTrue(file.exists());

        choose(screen, 1, R.string.audio_context_menu_delete_download);
        services.runUntil(() -> !cache().isReady(NIGHT));
        assertFalse(file.exists());
        assertTrue(menu(screen, 1).contains("Download"));
    }

    @Test
    public void pauseStopAndPlayReachTheServiceForTheirRow() {
        Activity screen = launch(Audio540958.class).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Tapping row 0 plays it, so row 0 gets the playing entries and row 1 does not.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        services.run();

        assertFalse(menu(screen, 1).contains("Pause"));
        assertFalse(menu(screen, 1).contains("Stop"));
        choose(screen, 0, R.string.audio_context_menu_pause);
        // nextStarted() takes the next intent from the application's queue of started services, so
        // each menu choice is checked in the order it was made.
        assertEquals("com.miritix.bobmarley.audio.action.PAUSE", nextStarted().getAction());
        services.run();
        choose(screen, 0, R.string.audio_context_menu_stop);
        assertEquals("com.miritix.bobmarley.audio.action.STOP", nextStarted().getAction());
        services.run();
        choose(screen, 1, R.string.audio_context_menu_play);
        Intent play = nextStarted();
        assertEquals("com.miritix.bobmarley.audio.action.PLAY", play.getAction());
        // The default of -1 makes a missing extra fail the check.
        assertEquals(1, play.getIntExtra("com.miritix.bobmarley.extra.TRACK_INDEX", -1));
    }

    @Test
    public void restartResetsTheStoredPosition() {
        Activity screen = launch(Audio541602.class).get();
        String uri = "http://radio.localhost/files/market_song.wav";
        // Before any position is stored, row 3 offers no "Play from the start".
        assertFalse(menu(screen, 3).contains("Play from the start"));
        // A position of 1500 ms is stored so the restart has something to reset to 0.
        cache().setPosition(uri, 1500);

        choose(screen, 3, R.string.audio_context_menu_restart);
        assertEquals(0, cache().getCacheItem(uri).position);
    }

    @Test
    public void theSyncKeepsAPresentFileAndNoticesARemovedOne() {
        ActivityController<Audio540958> controller = launch(Audio540958.class);
        choose(controller.get(), 2, R.string.audio_context_menu_download);
        services.runUntil(() -> cache().isReady(ISLAND));

        // One pause, stop, restart and resume cycle runs the screen's sync; awaitTasks() waits for
        // it because it runs as an AsyncTask.
        controller.pause().stop().restart().resume();
        awaitTasks();
        assertTrue(cache().isReady(ISLAND));
        // The file is removed behind the cache's back, so only the next sync can notice it.
        assertTrue(new File(cache().getFilePath(ISLAND)).delete());
        controller.pause().stop().restart().resume();
        services.runUntil(() -> !cache().isReady(ISLAND));
        assertTrue(menu(controller.get(), 2).contains("Download"));
    }

    @Test
    public void refusedDownloadsEndInError() {
        AudioCacheService cacheService = cacheService();
        List<String> errors = errors();
        // An HTML page served with 200, and a missing file (404).
        cacheService.enqueueDownload("http://radio.localhost/7.html");
        cacheService.enqueueDownload("http://radio.localhost/files/missing.wav");
        services.runUntil(() -> errors.size() == 2);

        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
        assertTrue(errors.get(1), errors.get(1).contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache().getState("http://radio.localhost/7.html"));
        // A refused download leaves no file behind.
        assertFalse(new File(cache().getFilePath("http://radio.localhost/7.html")).exists());
    }

    @Test
    public void aDownloadThatDoesNotStartLeavesNoNotification() {
        AudioCacheService cacheService = cacheService();
        cacheService.enqueueDownload(ISLAND);
        services.runUntil(() -> cache().isReady(ISLAND));
        // The extra run lets the first download finish all of its work before the next two
        // requests.
        services.run();

        // Already in the cache, and no address: nothing is fetched, so nothing stays ongoing.
        cacheService.enqueueDownload(ISLAND);
        cacheService.enqueueDownload("");
        services.run();
        // Neither request fetches anything, so no foreground notification may be left.
        assertNull(shadowOf(cacheService).getLastForegroundNotification());
    }

    @Test
    public void cancelTakesAQueuedDownloadOffTheQueue() {
        AudioCacheService cacheService = cacheService();
        // A 1500 ms delay keeps ISLAND downloading while NIGHT waits behind it in the queue.
        server.setResponseDelay(1500);
        cacheService.enqueueDownload(ISLAND);
        cacheService.enqueueDownload(NIGHT);
        services.runUntil(() -> cache().getState(ISLAND) == CacheItem.CacheState.DOWNLOADING);

        cacheService.cancelDownload(NIGHT);
        services.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getState(NIGHT));
        // Cancelling the queued item must not touch the one that is running.
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache().getState(ISLAND));
        services.runUntil(() -> cache().isReady(ISLAND));
        assertFalse(new File(cache().getFilePath(NIGHT)).exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() {
        AudioCacheService cacheService = cacheService();
        cacheService.enqueueDownload(ISLAND);
        // The current file is switched after the download is queued but before it completes.
        cacheService.setCurrentFile("other_cache.dat");
        File saved = RuntimeEnvironment.getApplication().getFileStreamPath(CACHE_FILE);
        // The download is expected in the file that was current when it was queued, so the test
        // reads audio_cache.dat from disk.
        services.runUntil(() -> read(saved).isReady(ISLAND));

        assertTrue(new File(cacheService.getFilePath(ISLAND)).exists());
        // The file exists on disk, but the service now answers for other_cache.dat, which does not
        // record it.
        assertFalse(cacheService.isReady(ISLAND));
    }

    @Test
    public void aFailedDeleteKeepsTheDownload() {
        AudioCacheService cacheService = cacheService();
        List<String> errors = errors();
        // A directory that is not empty can't be deleted as a file.
        assertTrue(new File(cacheService.getFilePath(ISLAND), "inside").mkdirs());
        // Marks the item as downloaded without any network fetch.
        cacheService.setDownloaded(ISLAND, true);

        // deleteCache returns true here, yet the failure is reported later by broadcast and the
        // item stays ready.
        assertTrue(cacheService.deleteCache(ISLAND));
        services.runUntil(() -> errors.size() == 1);
        assertTrue(errors.get(0), errors.get(0).endsWith("could not be deleted."));
        assertTrue(cache().isReady(ISLAND));
    }

    /** Starts the screen from its launcher entry in a new process and waits for its list. */
    private <T extends Activity> ActivityController<T> launch(Class<T> type) {
        services = new Services();
        ActivityController<T> controller = services.launch(type);
        // The screen's cache map is registered asynchronously; until then cache() returns null.
        services.runUntil(() -> cache() != null);
        return controller;
    }

    /** The cache service with no screen, on the screens' cache file. */
    private AudioCacheService cacheService() {
        services = new Services();
        AudioCacheService cacheService = services.get(AudioCacheService.class);
        // This matches the screens' cache file so that cache() sees the service's results.
        cacheService.setCurrentFile(CACHE_FILE);
        // Lets the new service finish starting before the test queues work.
        services.run();
        return cacheService;
    }

    /** Waits for the AsyncTasks started so far: they run one at a time, in order. */
    private void awaitTasks() {
        // A task with no work is queued last, so its FINISHED status means the tasks started
        // before it have finished.
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        services.runUntil(() -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static AudioCacheMap cache() {
        return AudioCacheService.getCache(CACHE_FILE);
    }

    private static AudioCacheMap read(File file) {
        try {
            // The map is parsed from the file's bytes as UTF-8 JSON.
            return AudioCacheMap.fromJson(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        } catch (Exception e) {
            // A missing or half-written file yields the empty map, so a runUntil poll keeps
            // waiting and does not throw.
            return AudioCacheMap.EMPTY_MAP;
        }
    }

    /** Collects the message of every AudioCache ERROR broadcast from now on. */
    private static List<String> errors() {
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.miritix.bobmarley.AudioCache.broadcast.ERROR");
        // The DEFAULT category lets broadcasts that carry it match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A download's error has its message in FILE; a delete's in ERROR_MESSAGE.
                        String message = intent.getStringExtra("com.miritix.bobmarley.extra.ERROR_MESSAGE");
                        // Whichever extra is present is kept, so both error kinds land in the same
                        // list in arrival order.
                        errors.add(message != null ? message : intent.getStringExtra("com.miritix.bobmarley.extra.FILE"));
                    }
                }, filter);
        return errors;
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Long-presses the row and returns the titles of the context menu it shows. */
    private List<String> menu(Activity screen, int row) {
        AlertDialog dialog = longPress(screen, row);
        List<String> titles = new ArrayList<>();
        ListAdapter entries = dialog.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Each adapter item is turned into its title with toString().
            titles.add(entries.getItem(i).toString());
        }
        // The dialog is dismissed so the next long press opens a new menu and getLatestDialog()
        // returns that one.
        dialog.dismiss();
        return titles;
    }

    /** Long-presses the row and taps the entry with that title in its context menu. */
    private void choose(Activity screen, int row, int titleId) {
        String title = screen.getString(titleId);
        // The titles are read first to find the entry's index; that menu is dismissed, so choose()
        // long-presses the row again before tapping.
        List<String> titles = menu(screen, row);
        // On failure the message shows the titles that were offered.
        assertTrue(titles + " lacks " + title, titles.contains(title));
        shadowOf(longPress(screen, row)).clickOnItem(titles.indexOf(title));
    }

    private AlertDialog longPress(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolled to as a user would, and laid out at once rather than on the next frame.
        list.scrollToPosition(row);
        // The list is measured at its own current size with EXACTLY specs, so the layout call
        // places the scrolled-to row without a frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which is
        // why the scroll and layout come first.
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
