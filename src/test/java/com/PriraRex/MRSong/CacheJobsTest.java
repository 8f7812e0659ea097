/*
 * Tests the download cache end to end. Menu actions on Audio524438 start, cancel and delete
 * downloads in AudioCacheService, and AudioCacheMap's rules for merging maps and naming files are
 * tested directly. Each test gets a fresh AppHost and a local StreamServer on port 8765 serving
 * stubs/media, and the playlist's URIs point at that server. Menu actions go through the same
 * context menu the screen builds, and settle runs the queued services and tasks before the
 * asserts.
 */
package com.PriraRex.MRSong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.PriraRex.MRSong.stubs.StreamServer;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Issue 6: the download cache, through Audio524438 (its podcast feed gives downloadable episodes at
 * positions 2 and 3) and AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * Relative to the test's working directory; the files under podcast/ are what the server
     * sends.
     */
    private static final File MEDIA = new File("stubs/media");
    /**
     * The same name as the shared cache that SetRingtoneService reads.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * The screen's own cache file. The restart test expects it to be merged into the shared one
     * and then removed.
     */
    private static final String OWN = "Audio524438_cache.dat";

    /**
     * Every data source the fake decoder was given, in order, so the last entry is the one played
     * most recently.
     */
    private final List<DataSource> played = new ArrayList<DataSource>();
    private StreamServer server;
    private HttpServer slowServer;
    private AppHost host;

    @Before
    public void setUp() throws IOException {
        // The registry is static: a new process starts without it.
        AudioCacheService.registerCacheMap(SHARED, null);
        AudioCacheService.registerCacheMap(OWN, null);
        server = StreamServer.start(8765, MEDIA);
        host = new AppHost();
        // Replaces the provider AppHost set, so it must come after the host is built. It keeps the
        // same duration and also records the source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(AppHost.MEDIA_DURATION, 0);
        });
    }

    @After
    public void tearDown() {
        server.stop();
        if (slowServer != null) {
            slowServer.stop(0);
        }
    }

    // --- jobs ---

    @Test
    public void downloadFromMenuCachesTheFileTheRowShowsItAndPlayingUsesIt() throws Exception {
        Audio524438 screen = host.launch(Audio524438.class).get();
        String uri = adapter(screen).getItem(2).uri;
        // Group 12 is the download entry, 13 is cancel and 19 is delete, as the tests below use
        // them.
        choose(screen, 2, 12);
        host.settle();

        File file = new File(cache().getFilePath(uri));
        // The cached file keeps the name of the served file, which is how the test finds the bytes
        // to compare.
        byte[] served = Files.readAllBytes(new File(MEDIA, "podcast/" + file.getName()).toPath());
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        assertTrue(row(screen, 2).startsWith("Downloaded"));
        assertNotNull(menuItem(screen, 2, 19));
        // asking again for the cached file starts no download, so the service stays out of the foreground
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertTrue(cache().enqueueDownload(uri, false, false, null));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        screen.onTrackClick(2);
        host.settle();
        // The last data source is the cached file's path, not the remote uri, so playback used the
        // local copy.
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));
    }

    @Test
    public void cancelFromMenuStopsTheRunningDownload() throws Exception {
        Audio524438 screen = host.launch(Audio524438.class).get();
        final String uri = adapter(screen).getItem(2).uri;
        final CountDownLatch cancelSent = new CountDownLatch(1);
        // The slow server takes over the same port, so the playlist's URIs now reach it.
        server.stop();
        slowServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        slowServer.createContext("/podcast/", exchange -> {
            // Announces 100,000 bytes but sends only 1,000 until the cancel is sent or 10 s pass,
            // so the download stays in progress.
            exchange.sendResponseHeaders(200, 100000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1000]);
            out.flush();
            try {
                cancelSent.await(10, TimeUnit.SECONDS);
                out.write(new byte[99000]);
                out.close();
            } catch (InterruptedException | IOException ignored) {
            }
        });
        slowServer.start();

        choose(screen, 2, 12);
        // The download intent is run by hand rather than by settle. settle would run the service
        // to the end before the cancel could be chosen.
        Intent download = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // onStartCommand hands the intent to the service's own worker thread, so the download runs
        // while the test carries on.
        downloader.onStartCommand(download, 0, 1);
        waitFor(() -> cache().getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);

        choose(screen, 2, 13);
        // The cancel intent reaches the same downloader instance as a second start, with startId
        // 2.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Releasing the latch lets the blocked handler finish, so the server thread does not wait
        // the full 10 s.
        cancelSent.countDown();
        waitFor(() -> cache().getCacheItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache().getFilePath(uri)).exists());
        // Neither the finished file name nor the partial ".part" file may be left behind.
        assertFalse(new File(cache().getFilePath(uri) + ".part").exists());
        // The download entry is offered again once the cancel is done.
        assertNotNull(menuItem(screen, 2, 12));
    }

    @Test
    public void deleteFromMenuRemovesTheFileAndTheRowMark() throws Exception {
        Audio524438 screen = host.launch(Audio524438.class).get();
        String uri = adapter(screen).getItem(2).uri;
        choose(screen, 2, 12);
        host.settle();
        // The file must exist first, so that the later asserts show the delete removed it.
        File file = new File(cache().getFilePath(uri));
        assertTrue(file.exists());

        choose(screen, 2, 19);
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache().isCached(uri));
        assertFalse(row(screen, 2).startsWith("Downloaded"));
    }

    @Test
    public void cacheSurvivesRestartMergedWithTheScreensOwnCache() throws Exception {
        // The screen's own cache file of an earlier run: episode at 3 downloaded, not yet marked.
        AudioCacheMap own = new AudioCacheMap(null);
        String episode3 = "http://127.0.0.1:8765/podcast/episode1.wav";
        own.setFilename(episode3, "episode1-old.wav");
        own.setStatus(episode3, CacheItem.Status.DOWNLOADED);
        // Written where the screen reads its own cache file, under the app's files directory.
        own.write(host.app.getFileStreamPath(OWN));
        new File(own.getDirectory()).mkdirs();
        // A real file under the recorded name, so the entry is backed by a file on disk.
        Files.write(new File(own.getDirectory(), "episode1-old.wav").toPath(), new byte[] {1, 2, 3});

        ActivityController<Audio524438> first = host.launch(Audio524438.class);
        // Confirms that position 3 holds the episode the saved map names.
        assertEquals(episode3, adapter(first.get()).getItem(3).uri);
        choose(first.get(), 2, 12);
        host.settle();
        // After the first download the screen's own file is gone and the shared one has been
        // written, so the two maps were merged.
        assertFalse(host.app.getFileStreamPath(OWN).exists());
        assertTrue(host.app.getFileStreamPath(SHARED).exists());
        first.pause().stop().destroy();
        // Stops every service of the first host before the second host creates new ones.
        for (ServiceController<?> service : host.services.values()) {
            service.destroy();
        }
        host.settle();

        // A new process: no registry, a new cache service that loads the saved map.
        AudioCacheService.registerCacheMap(SHARED, null);
        host = new AppHost();
        Audio524438 second = host.launch(Audio524438.class).get();
        assertTrue(row(second, 2).startsWith("Downloaded"));
        assertTrue(row(second, 3).startsWith("Downloaded"));
        // The merged entry keeps the file name from the earlier run rather than a name made from
        // the uri.
        assertEquals("episode1-old.wav", new File(cache().getFilePath(episode3)).getName());
    }

    @Test
    public void aFailedDownloadLeavesNoFileAndReportsError() {
        AudioCacheService service = cache();
        // A uri with no matching file under stubs/media.
        String missing = "http://127.0.0.1:8765/podcast/missing.wav";
        service.selectCache(SHARED);
        // true means the download was accepted, not that it succeeded.
        assertTrue(service.downloadFile(missing));
        host.settle();
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(missing).status);
        // Nothing is left at the path the failed entry would have used.
        assertFalse(new File(service.getFilePath(missing)).exists());
    }

    @Test
    public void theFirstCacheSelectedKeepsTheEntriesSetBefore() {
        AudioCacheService service = cache();
        // Set while no cache is selected; the selection must carry it over, not reset it.
        service.setStatus("http://h/a.wav", CacheItem.Status.PLAYING);
        service.selectCache(SHARED);
        host.settle();
        assertEquals(CacheItem.Status.PLAYING, service.getCacheItem("http://h/a.wav").status);
    }

    // --- the map's rules ---

    @Test
    public void mergeLetsTheOtherMapWinButKeepsDownloadedFiles() throws Exception {
        final List<String> deleted = new ArrayList<String>();
        // The listener records each file the map deletes as "uri success"; only b's old file
        // should appear.
        AudioCacheMap saved = new AudioCacheMap((uri, path, success) -> deleted.add(uri + " " + success));
        AudioCacheMap current = new AudioCacheMap(null);
        File dir = new File(saved.getDirectory());
        dir.mkdirs();
        Files.write(new File(dir, "b-old.wav").toPath(), new byte[1]);
        // a: downloaded only in saved; b: downloaded in both to other files; c: only in current
        saved.setFilename("a", "a.wav");
        saved.setDownloaded("a", true);
        saved.setFilename("b", "b-old.wav");
        saved.setDownloaded("b", true);
        current.setStatus("a", CacheItem.Status.PLAYING);
        current.setFilename("b", "b.wav");
        current.setDownloaded("b", true);
        current.setProgress("c", 42);

        // current wins for a and b, and c, which only current has, is added.
        saved.mergeFrom(current);
        host.settle();
        assertTrue(saved.isCached("a"));
        assertEquals(CacheItem.Status.PLAYING, saved.getStatus("a"));
        assertEquals(new File(dir, "a.wav").getPath(), saved.getFilePath("a"));
        assertEquals(new File(dir, "b.wav").getPath(), saved.getFilePath("b"));
        // b's old file is deleted because current names a different file for b.
        assertFalse(new File(dir, "b-old.wav").exists());
        // a's file stays: saved alone knew it as downloaded, and the merge keeps it cached.
        assertEquals(Arrays.asList("b true"), deleted);
        assertEquals(42, saved.getItem("c").progress);
    }

    @Test
    public void fileNamesComeFromTheUriAndNeverClash() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        // With no entry or file already using it, the name is the uri's last segment.
        assertEquals("ep.mp3", map.createFilename("http://h/a/ep.mp3"));
        map.setFilename("http://h/a/ep.mp3", "ep.mp3");
        // The same uri gets its own name back, not a new one.
        assertEquals("ep.mp3", map.createFilename("http://h/a/ep.mp3"));
        // A different uri with the same last segment gets "-1" before the extension.
        assertEquals("ep-1.mp3", map.createFilename("http://h/b/ep.mp3"));
        Files.write(new File(dir, "x_y.wav").toPath(), new byte[1]);
        // "%20" becomes "_", and the x_y.wav already on disk forces the "-1".
        assertEquals("x_y-1.wav", map.createFilename("http://h/x%20y.wav"));
        // a file name the map does not track is a name in the cache directory
        assertEquals(new File(dir, "ep.mp3").getPath(), map.getFilePath("ep.mp3"));
        map.setStatus("http://h/c", CacheItem.Status.QUEUED);
        // A tracked uri that has no file name gives an empty path.
        assertEquals("", map.getFilePath("http://h/c"));
    }

    // --- helpers ---

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private static PlaylistAdapter adapter(Audio524438 screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** The context menu item of a group for the track at position, or null when not offered. */
    private static MenuItem menuItem(Audio524438 screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void choose(Audio524438 screen, int position, int group) {
        MenuItem item = menuItem(screen, position, group);
        // Fails with the group number when the screen does not offer the entry.
        assertNotNull("menu group " + group, item);
        screen.onContextItemSelected(item);
        // Runs what the selection posted to the main looper, but not background tasks or started
        // services.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The description line of the row at position, as the adapter binds it now. */
    private static String row(Audio524438 screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Binds a new holder instead of reading the on-screen view, so no layout pass is needed.
        PlaylistAdapter.TrackViewHolder holder = adapter(screen).createViewHolder(list, 0);
        adapter(screen).bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.row_description)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1,000 times at 10 ms, about 10 s in all, idling the main looper each time so
        // that posted work runs.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop, so a timeout fails the test.
        assertTrue(condition.getAsBoolean());
    }
}
