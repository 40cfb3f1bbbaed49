/*
 * Unit tests of AudioCacheMap on its own. They cover its bound on the number of items with
 * deletion of evicted files, merging another map into it, and saving and loading its index under a
 * cancel token. The listener given to each map records key, path and success of each file deletion
 * in deleted.
 */
package com.ixlerel.dev2092.app92505;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> deleted = new ArrayList<>();

    private AudioCacheMap map(final int size) {
        return new AudioCacheMap(size, (key, path, success) -> deleted.add(key + " " + path + " " + success));
    }

    /**
     * Creates an empty file at the map's cached path for the key and flags the item as stored, so
     * eviction has a real file to delete.
     */
    private static File stored(final AudioCacheMap map, final String key) throws Exception {
        final File file = new File(map.getCachedPath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setItemFlag(key, true);
        return file;
    }

    @Test
    public void evictsTheOldestItemsAndDeletesTheirFiles() throws Exception {
        final AudioCacheMap map = map(2);
        final File first = stored(map, "http://h/a.mp3");
        map.setItemStatus("http://h/b.mp3", CacheItem.CacheState.QUEUED);
        // The third key over a bound of 2 evicts the oldest, a, deleting its file and calling the
        // listener once with success true.
        map.setItemStatus("http://h/c.mp3", CacheItem.CacheState.QUEUED);

        assertFalse(map.containsItem("http://h/a.mp3"));
        assertFalse(first.exists());
        assertEquals(List.of("http://h/a.mp3 " + first.getPath() + " true"), deleted);
        // d evicts b, but b never had a stored file, and deleted still holds a single entry.
        map.setItemStatus("http://h/d.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(map.containsItem("http://h/b.mp3"));
        assertTrue(map.containsItem("http://h/c.mp3") && map.containsItem("http://h/d.mp3"));
        assertEquals(1, deleted.size());
    }

    @Test
    public void mergeTakesTheOthersStateKeepsStoredCopiesAndStaysBounded() throws Exception {
        final AudioCacheMap mine = map(2);
        final File kept = stored(mine, "http://h/a.mp3");
        mine.setItemPath("http://h/a.mp3", kept.getPath());
        final File old = stored(mine, "http://h/old.mp3");
        final AudioCacheMap other = map(5);
        other.setItemStatus("http://h/old.mp3", CacheItem.CacheState.PAUSED);
        other.setItemStatus("http://h/a.mp3", CacheItem.CacheState.PLAYING);
        other.setItemProgress("http://h/a.mp3", 1200);
        other.setItemStatus("http://h/new.mp3", CacheItem.CacheState.QUEUED);

        // From other, a takes state PLAYING and progress 1200 while keeping its stored flag and
        // path, and new is added. With only two places, old is dropped and its file deleted.
        mine.mergeFrom(other);
        final CacheItem merged = mine.getItem("http://h/a.mp3");
        assertEquals(CacheItem.CacheState.PLAYING, merged.state);
        assertTrue(merged.stored);
        assertEquals(kept.getPath(), merged.path);
        assertEquals(1200, merged.progress);
        assertTrue(mine.containsItem("http://h/new.mp3"));
        assertFalse(mine.containsItem("http://h/old.mp3"));
        assertFalse(old.exists());
    }

    @Test
    public void indexSurvivesASaveAndLoadButNotACancelAndAMissingIndexIsReported() throws Exception {
        final AudioCacheMap map = map(3);
        map.setItem("http://h/a.mp3", 1, CacheItem.CacheState.DOWNLOADED);
        map.setItemPath("http://h/a.mp3", "/cache/a.mp3");
        map.setItemProgress("http://h/a.mp3", 700);
        map.setItemStatus("http://h/b.mp3", CacheItem.CacheState.ERROR);
        map.save(app, "test_cache.dat", new SimpleCancelToken());

        final AudioCacheMap loaded = map(1);
        loaded.setItemStatus("http://h/z.mp3", CacheItem.CacheState.QUEUED);
        // A cancelled token leaves load without effect, keeping z, and leaves save without
        // writing, so the file still holds a and b.
        final SimpleCancelToken cancelled = new SimpleCancelToken();
        cancelled.cancel();
        loaded.load(app, "test_cache.dat", cancelled);
        assertTrue(loaded.containsItem("http://h/z.mp3"));
        map(3).save(app, "test_cache.dat", cancelled);

        // A real load replaces the content, so z goes; with a bound of 1 only b, the later of the
        // two saved items, stays.
        loaded.load(app, "test_cache.dat", new SimpleCancelToken());
        assertFalse(loaded.containsItem("http://h/z.mp3"));
        assertFalse(loaded.containsItem("http://h/a.mp3"));
        assertEquals(CacheItem.CacheState.ERROR, loaded.getItemStatus("http://h/b.mp3"));
        final AudioCacheMap copy = map(3);
        copy.load(app, "test_cache.dat", new SimpleCancelToken());
        final CacheItem item = copy.getItem("http://h/a.mp3");
        assertTrue(item.stored);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals("/cache/a.mp3", item.path);
        assertEquals(700, item.progress);

        // A missing index throws FileNotFoundException and leaves the map's items as they were.
        try {
            copy.load(app, "missing_cache.dat", new SimpleCancelToken());
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(copy.hasCachedFile("http://h/a.mp3"));
        }
    }
}
