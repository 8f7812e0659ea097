/*
 * Checks the playlist layer both through the screens and directly. It covers which tracks a screen
 * shows depending on whether a saved file exists and how old it is, and what each playlist manager
 * broadcasts and stores as status for load, expand, save and cancel. It also covers the Playlist,
 * PlaylistLoader and PlaylistExpander rules those jobs rest on. Manager services run in-process
 * through Robolectric's intent-service controller, and their broadcasts are captured as "ACTION
 * detail" strings, so a whole sequence is compared with one assertEquals. Feeds come from the
 * stream server's directory or from a loopback HttpServer built in the test.
 */
package com.PriraRex.MRSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.PriraRex.MRSong.stubs.StreamServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 3: the playlists of the screens and their playlist managers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * Playlist id that the Audio524438 screen's saved file carries; used to seed a saved playlist
     * of that screen.
     */
    private static final String ID_38 = "Audio524438/playlist_964910_739462_524438";
    /**
     * Prefix of every extra key the managers read and broadcast; the key name is appended to it.
     */
    private static final String EXTRA = "com.PriraRex.MRSong.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used to date a saved file two days back.
     */
    private static final long DAY = 86400000L;

    // --- jobs ---

    @Test
    public void screenWithoutSavedPlaylistShowsItsArrayTracks() {
        // No saved file exists yet, so the screen lists the titles from its array resources and
        // the manager's status reads UNKNOWN.
        AppHost host = new AppHost();
        Audio524436 screen = host.launch(Audio524436.class).get();
        assertEquals(Arrays.asList("Tone one", "Tone two", "Tone three"), titles(screen));
        assertEquals(PlaylistStatus.UNKNOWN, Audio524436_PlaylistManager.readStatus(screen));
    }

    @Test
    public void expandableScreenExpandsSavesThenLoadsFreshButNotStale() throws Exception {
        // The Audio524438 screen expands a podcast feed, which this server serves from
        // stubs/media.
        StreamServer server = StreamServer.start(8765, new File("stubs/media"));
        try {
            AppHost host = new AppHost();
            File saved = new File(host.app.getFilesDir(), "Audio524438_playlist.json");
            ActivityController<Audio524438> first = host.launch(Audio524438.class);
            // Expansion gives four rows: the two tones, then the feed's episodes in the order
            // shown.
            assertEquals(Arrays.asList("Tone one", "Tone two", "Episode two", "Episode one"), titles(first.get()));
            // Row 2 comes from the feed, so it is a downloadable track.
            assertTrue(adapter(first.get()).getItem(2).isDownloadable());
            assertEquals(PlaylistStatus.SAVED, Audio524438_PlaylistManager.getStatus(first.get()));
            // Stopping the screen saves the playlist to the file named above; settle lets the save
            // finish before the file is edited.
            first.pause().stop().destroy();
            host.settle(); // the save on stop

            // A save dated one minute ago counts as fresh and is loaded instead of expanded, which
            // the renamed third title shows.
            markSaved(saved, System.currentTimeMillis() - 60000);
            ActivityController<Audio524438> fresh = host.launch(Audio524438.class);
            assertEquals("Saved episode", titles(fresh.get()).get(2));
            fresh.pause().stop().destroy();
            host.settle(); // the save on stop

            // A save dated two days ago counts as stale, so the screen expands again and the
            // feed's own title "Episode two" returns.
            markSaved(saved, System.currentTimeMillis() - 2 * DAY);
            Audio524438 stale = host.launch(Audio524438.class).get();
            assertEquals("Episode two", titles(stale).get(2));
        } finally {
            server.stop();
        }
    }

    @Test
    public void refreshExpandsAgainAndTheListUpdates() throws Exception {
        StreamServer server = StreamServer.start(8765, new File("stubs/media"));
        try {
            AppHost host = new AppHost();
            // Seeds a saved file holding one REMOTE track. save stamps it with the current time,
            // so the launch below takes it as fresh and shows only that track.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID_38, "Podcast");
            expander.expand(new String[] {"http://127.0.0.1:8765/podcast/episode1.wav"}, new String[] {"Saved episode"},
                    new String[] {""}, new String[] {"REMOTE"});
            new Playlist.PlaylistLoader(expander.build()).save(host.app, "Audio524438_playlist.json");
            Audio524438 screen = host.launch(Audio524438.class).get();
            assertEquals(Arrays.asList("Saved episode"), titles(screen));

            // Refresh expands the feeds again even though the saved file is fresh, and the adapter
            // then shows the full list.
            shadowOf(screen).clickMenuItem(R.id.refresh);
            host.settle();
            assertEquals(Arrays.asList("Tone one", "Tone two", "Episode two", "Episode one"), titles(screen));
        } finally {
            server.stop();
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void eachManagerAnswersLoadExpandSaveAndCancel() throws Exception {
        AppHost host = new AppHost();
        // All four managers answer the same actions and extras, each under its own screen's
        // prefix, so one loop checks them all.
        for (String screen : new String[] {"Audio524434", "Audio524436", "Audio524437", "Audio524438"}) {
            Class<?> cls = Class.forName("com.PriraRex.MRSong." + screen + "_PlaylistManager");
            String prefix = "com.PriraRex.MRSong." + screen + ".PlaylistManager.";
            List<String> heard = listen(host, prefix + "broadcast.");

            // Two failing loads, one with an empty file name and one with text that is not JSON,
            // produce exactly these two broadcasts between them, with no exception, and leave the
            // stored status ERROR_LOADING.
            run(cls, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", ""));
            // a file that is no playlist fails the load without an exception
            Files.write(new File(host.app.getFilesDir(), "bad.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
            run(cls, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
            assertEquals(screen, Arrays.asList("ERROR ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);
            assertEquals(PlaylistStatus.ERROR_LOADING, status(host, screen));

            // The class is loaded by name, so its static setCurrentPlaylist is reached by
            // reflection. The empty playlist's id is the screen name, which is why the expansion's
            // broadcast reports that id.
            cls.getDeclaredMethod("setCurrentPlaylist", Playlist.class)
                    .invoke(null, new Playlist.PlaylistExpander(screen, "Tones").build());
            heard.clear();
            // Every manager expands from Audio524436's arrays and, because SAVE_AFTER_EXPANDING is
            // set, writes screen.json on its own.
            Intent expand = new Intent(prefix + "action.EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio524436_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio524436_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio524436_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio524436_track_types)
                    .putExtra(EXTRA + "FILENAME", screen + ".json")
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            run(cls, expand);
            run(cls, new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", screen + "-copy.json"));
            run(cls, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", screen + "-copy.json"));
            // Expected order: the expansion, its automatic save, the explicit save of the copy,
            // then the load of the copy, which leaves status FRESH.
            assertEquals(screen, Arrays.asList("PLAYLIST_EXPANDED " + screen, "PLAYLIST_SAVED " + screen + ".json",
                    "PLAYLIST_SAVED " + screen + "-copy.json", "PLAYLIST_LOADED " + screen), heard);
            assertEquals(PlaylistStatus.FRESH, status(host, screen));
            Playlist loaded = (Playlist) cls.getDeclaredMethod("getCurrentPlaylist").invoke(null);
            // Index 2 holds the third title of the arrays, showing the load read the copy in full.
            assertEquals("Tone three", loaded.getItem(2).title);

            heard.clear();
            Intent load = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", screen + ".json");
            Intent cancel = new Intent(prefix + "action.CANCEL");
            // Delivering CANCEL through onStartCommand without handling it marks the service as
            // cancelled. The load and expand then passed to the protected onHandleIntent by
            // reflection each report a cancellation, and idle delivers those broadcasts.
            Service service = (Service) Robolectric.buildIntentService((Class) cls, cancel).create().get();
            service.onStartCommand(cancel, 0, 1);
            cls.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, load);
            cls.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, expand);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
            // The stored status holds only the latest outcome, so the expansion's cancellation
            // replaces the load's.
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(host, screen));
        }
    }

    // --- the rules the jobs rest on ---

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        // A fresh playlist's first automatic advance lands on index 0.
        Playlist playlist = playlist("a", "b", "c");
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // With repeat off, an automatic advance from the last track returns false and stays put. A
        // manual advance wraps to 0, and previous from 0 wraps back to 2.
        assertFalse("repeat off stops after the last track", playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK only changes automatic advances, which stay on index 2; a manual one still
        // moves from 2 to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // ALL_TRACKS makes an automatic advance from the last track wrap to 0 instead of stopping.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        Playlist shuffled = playlist("a", "b", "c", "d", "e", "f");
        shuffled.setCurrentIndex(3);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling starts the order at the current track, index 3. The loop walks it until next
        // returns false: six indexes, all different.
        shuffled.shuffle();
        List<Integer> played = new ArrayList<Integer>(Arrays.asList(3));
        while (shuffled.next(Playlist.AdvanceType.AUTOMATIC)) {
            played.add(shuffled.getCurrentIndex());
        }
        assertEquals(6, played.size());
        assertEquals(6, new java.util.HashSet<Integer>(played).size());
        // Previous from the last shuffled track returns to the one played before it,
        // played.get(4), not to a neighbouring index.
        shuffled.previous();
        assertEquals(played.get(4).intValue(), shuffled.getCurrentIndex());
        assertFalse("the shuffled order starts at d", shuffled.hasSameTracks(playlist("a", "b", "c", "d", "e", "f")));
    }

    @Test
    public void loaderRoundTripAndFailures() throws Exception {
        Context app = new AppHost().app;
        Playlist playlist = playlist("a", "b");
        playlist.author = "Someone";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        playlist.getItem(1).artist = "Artist";
        long before = System.currentTimeMillis();
        // Saving stamps the loader's timestamp; the load must read back the same value, and it
        // cannot be older than the time taken before saving.
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(app, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp == saver.timestamp);
        // The copy keeps the author, repeat mode, current index and item fields, and counts as the
        // same playlist with the same tracks.
        Playlist copy = loader.getPlaylist(app);
        assertEquals("Someone", copy.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        assertEquals(1, copy.getCurrentIndex());
        assertTrue(copy.getItem(1).isSameAs(playlist.getItem(1)));
        assertEquals("Artist", copy.getItem(1).artist);
        assertTrue(copy.isSamePlaylist(playlist) && copy.hasSameTracks(playlist));

        // Text that is not JSON marks the loader failed without throwing, while a missing file
        // throws FileNotFoundException.
        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.load(app, "bad.json");
        assertTrue(bad.hasFailed());
        try {
            new Playlist.PlaylistLoader().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // A loader already in CANCELLED reports itself cancelled after load.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(app, "p.json");
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void expanderTurnsEachEnclosureIntoADownloadableTrack() throws Exception {
        // Binds port 0 on loopback to get a free port. The feed has an item with two enclosures,
        // one with none, and one whose enclosure comes before its title.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = ("<rss><channel><title>Channel</title><item><title>Two</title><description>Second</description>"
                    + "<enclosure url=\"http://h/2a.mp3\" type=\"audio/mpeg\"/><enclosure url=\"http://h/2b.mp3\"/></item>"
                    + "<item><title>No audio</title></item>"
                    + "<item><enclosure url=\"http://h/1.mp3\"/><title>One</title></item></channel></rss>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
            Playlist playlist = expander.expand(new String[] {"tone1.wav", base + "/feed.xml"}, new String[] {"Tone", "Feed"},
                    new String[] {"", ""}, new String[] {"ASSET", "PODCAST"}).build();
            // Four tracks: the asset, one per enclosure of "Two" (two tracks), and "One". The item
            // without audio adds nothing.
            assertEquals(4, playlist.size());
            assertTrue(playlist.getItem(0).isAsset());
            assertEquals("Two", playlist.getItem(1).title);
            assertEquals("Second", playlist.getItem(2).description);
            // The two tracks from "Two" share its title and description and differ only in URL;
            // index 2 is the second enclosure.
            assertEquals("http://h/2b.mp3", playlist.getTrackUrl(2));
            assertEquals("One", playlist.getItem(3).title);
            assertTrue(playlist.getItem(3).isDownloadable());

            // A feed path the server does not serve makes build return null.
            Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("id", "title");
            assertNull(missing.expand(new String[] {base + "/none.xml"}, new String[] {""}, new String[] {""},
                    new String[] {"PODCAST"}).build());

            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title");
            // Cancelling before expand leaves the expander cancelled, and build returns null.
            cancelled.cancel();
            cancelled.expand(new String[] {base + "/feed.xml"}, new String[] {""}, new String[] {""}, new String[] {"PODCAST"});
            assertTrue(cancelled.isCancelled());
            assertNull(cancelled.build());
        } finally {
            server.stop(0);
        }
    }

    // --- helpers ---

    private static PlaylistAdapter adapter(android.app.Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * Titles in adapter order, as the screen shows them.
     */
    private static List<String> titles(android.app.Activity screen) {
        PlaylistAdapter adapter = adapter(screen);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** Renames the saved playlist's third track, so a load of it can be told from an expansion. */
    private static void markSaved(File saved, long timestamp) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.getJSONArray("items").getJSONObject(2).put("title", "Saved episode");
        json.put("timestamp", timestamp);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each uri serves as title and description too, and every track is an ASSET, so the list needs
     * no network.
     */
    private static Playlist playlist(String... uris) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
        String[] types = new String[uris.length];
        Arrays.fill(types, "ASSET");
        return expander.expand(uris, uris, uris, types).build();
    }

    /** Records "ACTION EXTRA" for each broadcast of a manager: the status, playlist id or filename. */
    private static List<String> listen(AppHost host, final String broadcastPrefix) {
        final List<String> heard = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(broadcastPrefix + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The prefix is stripped, so entries read as "PLAYLIST_SAVED name" and look the
                // same for every manager.
                String action = intent.getAction().substring(broadcastPrefix.length());
                String detail = intent.getStringExtra(EXTRA + "STATUS");
                if (action.equals("PLAYLIST_EXPANDED") || action.equals("PLAYLIST_LOADED")) {
                    detail = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                } else if (action.equals("PLAYLIST_SAVED")) {
                    detail = intent.getStringExtra(EXTRA + "FILENAME");
                }
                heard.add(action + " " + detail);
            }
        }, filter);
        return heard;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void run(Class<?> manager, Intent intent) {
        Robolectric.buildIntentService((Class) manager, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PlaylistStatus status(AppHost host, String screen) {
        // Reads the manager's own preferences; when no status has been written yet, it counts as
        // UNKNOWN.
        return PlaylistStatus.valueOf(host.app.getSharedPreferences("com.PriraRex.MRSong." + screen + ".PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", "UNKNOWN"));
    }
}
