/*
 * Checks the track info dialog on all three screens. Asset tracks show metadata that tagAssets
 * puts into Robolectric's metadata retriever. Live streams show figures fetched from a
 * StreamServer's status page, a failed lookup is remembered, and cancelling the progress dialog
 * ends a lookup. A lookup starts from context menu group 6 or by setting a screen's pending item
 * field and showing dialog 3, and host.settle runs before the dialog is read. Every test gets a
 * new host and a server on 8765. parseStatusPage's format rules are tested directly.
 */
package com.PriraRex.MRSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.PriraRex.MRSong.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;

/**
 * Issue 5: the context menu's "Track info" on each screen, for asset tracks and live streams, and
 * the status page rules the stream lookup rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoJobsTest {
    /**
     * Expected dialog texts are joined with the JVM's line separator.
     */
    private static final String NL = System.getProperty("line.separator");
    private static final Class<?>[] SCREENS = {Audio524436.class, Audio524437.class, Audio524438.class};

    private StreamServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // The podcast screen's playlist comes from the feed on the stream server stand-in.
        server = StreamServer.start(8765, new File("stubs/media"));
        host = new AppHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Every asset reads as one tagged file. */
    private static void tagAssets() {
        // Every file descriptor data source maps to the key "asset", so all asset tracks report
        // the same artist, album and year.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    /** Position of the asset "Tone one" in the screen's playlist (the radio screen starts with its stream). */
    private static int firstTone(Class<?> screen) {
        // Radio returns 1 because its stream is at 0; the other screens return 0.
        return screen == Audio524437.class ? 1 : 0;
    }

    @SuppressWarnings("unchecked")
    private ActivityController<Activity> open(Class<?> screen) {
        // Unchecked cast; every entry in SCREENS is an Activity subclass.
        return host.launch((Class<Activity>) screen);
    }

    /** The context menu's "Track info" (group 6) on the track at a position. */
    private void trackInfo(Activity screen, int position) {
        // The item id is the track position, and group 6 selects Track info.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        host.settle();
    }

    /** The same for a stream the screen's playlist does not hold, as its context menu sets it. */
    private void trackInfo(Activity screen, AudioItem item) {
        ask(screen, item);
        host.settle();
    }

    private static void ask(Activity screen, AudioItem item) {
        // Each screen keeps its pending item in a field of its own name, and it is set before
        // showDialog(3) so the dialog is built for it. The final else casts anything that is not
        // 524436 or 524437 to Audio524438.
        if (screen instanceof Audio524436) {
            ((Audio524436) screen).trackInfoItem = item;
        } else if (screen instanceof Audio524437) {
            ((Audio524437) screen).pendingItem = item;
        } else {
            ((Audio524438) screen).pendingTrackItem = item;
        }
        screen.showDialog(3);
    }

    /** The shown info dialog's text in a view, or null when the view is hidden. */
    private static String text(int id) {
        // Asserting isShowing makes a stale dismissed dialog fail instead of being read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        // Hidden sections come back null so tests can assertNull them.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackInfoShowsMetadataAndDescriptionAndComesBackAfterRotation() {
        tagAssets();
        for (Class<?> screen : SCREENS) {
            ActivityController<Activity> controller = open(screen);
            trackInfo(controller.get(), firstTone(screen));
            Dialog before = ShadowDialog.getLatestDialog();
            // Turn 0 reads the first dialog and turn 1 reads the one after recreate. assertNotSame
            // proves a new dialog was shown rather than the old one still being the latest.
            for (int turn = 0; turn < 2; turn++) {
                if (turn == 1) {
                    controller.recreate();
                    host.settle();
                    assertNotSame(screen.getSimpleName(), before, ShadowDialog.getLatestDialog());
                }
                assertEquals(screen.getSimpleName(), "Tone one", text(R.id.title_text));
                assertEquals("Ann Artist", text(R.id.artist_text));
                assertEquals("Tones", text(R.id.album_text));
                assertEquals("1999", text(R.id.year_text));
                // The stream status section stays hidden for asset tracks.
                assertNull(text(R.id.shoutcast_text));
                assertEquals("A short tone", text(R.id.description_text));
            }
        }
    }

    /** Turned before the lookup ends, the Podcast screen looks the track up again before its feed is back. */
    @Test
    public void podcastTurnedDuringLookupShowsInfo() {
        tagAssets();
        ActivityController<Activity> controller = open(Audio524438.class);
        // Position 1 on the podcast screen is Tone two. recreate follows the selection without
        // settling, so the activity turns before the lookup has run.
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
        controller.recreate();
        host.settle();
        assertEquals("Tone two", text(R.id.title_text));
        assertEquals("Ann Artist", text(R.id.artist_text));
    }

    @Test
    public void liveStreamTrackInfoShowsStatusPageFigures() throws Exception {
        // Port 0 binds any free port, apart from the 8765 server; getPort gives the bound one.
        StreamServer server = StreamServer.start(0, new File("stubs/media"));
        try {
            for (Class<?> screen : SCREENS) {
                Activity activity = open(screen).get();
                trackInfo(activity, new AudioItem("http://127.0.0.1:" + server.getPort() + "/stream", "Live radio",
                        "The live stream", AudioItem.Type.LIVE_STREAM));
                // The item's title, a blank line, then the title the server's status page reports.
                assertEquals(screen.getSimpleName(), "Live radio" + NL + NL + "Stand-in Radio - A440 Tone",
                        text(R.id.title_text));
                // These figures are read from the server's status page, in the field order
                // statusPageRules checks.
                assertEquals("Stream is online" + NL + "Listeners: 0 (0 unique)" + NL + "Peak listeners: 0" + NL
                        + "Max listeners: 32" + NL + "Bitrate: 64 kbps", text(R.id.shoutcast_text));
                assertNull(text(R.id.artist_text));
                assertEquals("The live stream", text(R.id.description_text));
            }
        } finally {
            server.stop();
        }
    }

    /** A failed lookup is recorded, so asking again about the same stream starts no lookup. */
    @Test
    public void serverDownShowsTitleAloneAndIsNotAskedAgain() throws Exception {
        int port;
        // Binds a free port and closes it again, so nothing listens there and the connection
        // fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AudioItem stream = new AudioItem("http://127.0.0.1:" + port + "/stream", "Live radio", "The live stream",
                AudioItem.Type.LIVE_STREAM);
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen).get();
            trackInfo(activity, stream);
            assertEquals(screen.getSimpleName(), "Live radio", text(R.id.title_text));
            assertNull(text(R.id.shoutcast_text));
            assertEquals("The live stream", text(R.id.description_text));
            // The first dialog is closed before the same stream is asked about again.
            ShadowDialog.getLatestDialog().cancel();
            ask(activity, stream);
            // runAll returns how many background tasks ran; 0 shows the second ask queued no
            // lookup.
            assertEquals(screen.getSimpleName(), 0, host.background.runAll());
        }
    }

    @Test
    public void cancellingProgressCancelsLookup() {
        tagAssets();
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen).get();
            RoboMenuItem item = new RoboMenuItem(firstTone(screen));
            item.setGroupId(6);
            activity.onContextItemSelected(item);
            // Read before settling, so the progress dialog is still the latest and the lookup has
            // not run.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(screen.getSimpleName(), progress instanceof ProgressDialog && progress.isShowing());
            progress.cancel();
            host.settle();
            // Still the same dialog after settling, so no info dialog followed the cancel.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
        }
    }

    @Test
    public void statusPageRules() {
        // The fields are current listeners, status, peak, max, unique and bitrate. Everything
        // after the sixth comma is the title, commas included, and markup around the body text is
        // ignored.
        TrackInfo info = RemoteTrackInfoTask.parseStatusPage(
                "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,5,32,4,128,Artist - Song, live</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getTitle());
        // Spaces around numbers are trimmed, a trailing newline is dropped, an empty field after
        // the sixth comma gives "", and no body tags are needed.
        assertEquals("", RemoteTrackInfoTask.parseStatusPage(" 0, 0 ,0,10,0,64,\n").getTitle());
        // Fewer than seven fields, a non-numeric count, or text with no commas all give null.
        assertNull(RemoteTrackInfoTask.parseStatusPage("<body>3,1,5,32,4,128</body>"));
        assertNull(RemoteTrackInfoTask.parseStatusPage("<body>3,1,5,32,four,128,Song</body>"));
        assertNull(RemoteTrackInfoTask.parseStatusPage("ICY 200 OK"));
    }
}
