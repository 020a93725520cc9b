/*
 * Exercises AudioCacheMap directly: a status listener installed by listened records each notice as
 * key and state, and a deletion listener records evictions. Cache files live under a directory set
 * before each test, since setDirectory is static. The tests cover which calls notify, mergeFrom,
 * eviction by least recent use with file deletion, and a write and read round trip through
 * AudioCacheSaver and AudioCacheLoader with its two failure cases.
 */
package com.miritix.bobmarley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of the cache map: its states and who hears of them, merging, the bound on its size,
 * and its cache file read back as written.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String A = "http://radio.localhost/files/a.wav";
    private static final String B = "http://radio.localhost/files/b.wav";
    private static final String C = "http://radio.localhost/files/c.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> told = new ArrayList<>();

    @Before
    public void setDirectory() {
        AudioCacheMap.setDirectory(new File(context.getFilesDir(), "audio_cache").getPath());
    }

    @Test
    public void everyChangeIsToldOnce() {
        // The first argument is the capacity, the second the deletion listener, here none.
        AudioCacheMap map = listened(new AudioCacheMap(8, null));
        assertFalse(map.contains(A));
        assertFalse(map.isReady(A));

        map.setState(A, CacheItem.CacheState.QUEUED);
        map.setState(A, CacheItem.CacheState.QUEUED);
        map.setDownloaded(A, true);
        map.setPosition(A, 1200);
        map.setProgress(A, 4096);

        // Three notices: one for each setState, even the repeated one, and one for setDownloaded
        // with the state unchanged; setPosition and setProgress notify nobody.
        assertEquals(List.of(A + " QUEUED", A + " QUEUED", A + " QUEUED"), told);
        assertTrue(map.isReady(A));
        CacheItem item = map.getCacheItem(A);
        assertEquals(1200, item.position);
        assertEquals(new File(map.getDirectory(), item.fileName).getPath(), map.getFilePath(A));
        assertTrue(item.fileName.endsWith(".wav"));
        assertNotEquals(item.fileName, AudioCacheMap.fileNameOf(B));
        assertEquals(map.getFilePath(A) + ".part", map.newTempPath(A));
    }

    @Test
    public void mergeKeepsBothAndTheSourceWins() {
        AudioCacheMap loaded = new AudioCacheMap(8, null);
        loaded.setDownloaded(A, true);
        loaded.setState(B, CacheItem.CacheState.DOWNLOADED);
        AudioCacheMap inUse = new AudioCacheMap(8, null);
        inUse.setState(B, CacheItem.CacheState.QUEUED);
        inUse.setPosition(C, 500);

        // The entries of inUse are copied over loaded: A is kept, B takes QUEUED in place of
        // DOWNLOADED, and C arrives with its position.
        listened(loaded).mergeFrom(inUse);

        assertTrue(loaded.isReady(A));
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getState(B));
        assertEquals(500, loaded.getCacheItem(C).position);
        assertTrue(told.contains(B + " QUEUED"));
    }

    @Test
    public void pastItsCapacityTheOldestGoesWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, succeeded) -> deleted.add(uri + " " + succeeded));
        map.setDownloaded(A, true);
        File file = new File(map.getFilePath(A));
        // A real file is created so that evicting A has something to delete.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setState(B, CacheItem.CacheState.NONE);
        // Reading A counts as a use, so B is now the least recently used of the two.
        map.getCacheItem(A);
        map.setState(C, CacheItem.CacheState.NONE);

        // A was used after B, so B goes first; it has no file to delete.
        assertFalse(map.contains(B));
        assertTrue(deleted.isEmpty());
        // Adding B back makes three again; A is now the oldest, so it goes and its file is
        // deleted, reported as succeeded.
        map.setState(B, CacheItem.CacheState.NONE);
        assertFalse(map.contains(A));
        assertFalse(file.exists());
        assertEquals(List.of(A + " true"), deleted);
    }

    @Test
    public void theCacheFileIsReadBackAsWritten() throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setState(A, CacheItem.CacheState.DOWNLOADED);
        map.setDownloaded(A, true);
        map.setPosition(B, 2500);
        AudioCacheSaver.write(context, "test_cache.dat", map);

        AudioCacheMap read = AudioCacheLoader.read(context, "test_cache.dat");
        // Comparing toJson checks every entry at once; the two checks after it confirm the state
        // and position came back.
        assertEquals(map.toJson(), read.toJson());
        assertTrue(read.isReady(A));
        assertEquals(2500, read.getCacheItem(B).position);

        try {
            AudioCacheLoader.read(context, "missing_cache.dat");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("test_cache.dat", Context.MODE_PRIVATE)) {
            // An array whose closing bracket is missing, written over the saved file so read has
            // to fail on parsing.
            out.write("[{\"key\":\"x\"}".getBytes("UTF-8"));
        }
        try {
            AudioCacheLoader.read(context, "test_cache.dat");
            fail();
        } catch (JSONException expected) {
        }
    }

    private AudioCacheMap listened(AudioCacheMap map) {
        // Assigned directly to the field; each notice is recorded as the key and status joined by
        // a space.
        map.statusListener = (key, status) -> told.add(key + " " + status);
        return map;
    }
}
