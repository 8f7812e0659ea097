/*
 * Runs the same playback checks once for each screen class, opening a fresh screen before every
 * test through the base class's open and closing it after. Each test acts only through row taps,
 * view clicks, options-menu items and main-looper time. It then reads back both the AudioService
 * state and the screen's views, so a pass shows the two stay in step. Time moves only through
 * elapse, so track positions and blink phases land on exact multiples of the idled milliseconds.
 */
package com.PriraRex.MRSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.PriraRex.MRSong.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Issue 4's jobs through each screen as the app joins screen, AudioService and playlist: tap a
 * track, the player buttons, shuffle and repeat, go to current track and the blinking time while
 * paused.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackJobsTest extends PlaybackScreenTest {

    /**
     * The name pattern "{0}" labels each run with the screen class name, so a failure shows which
     * screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is {simple class name, title shown in row 1}. Audio524437 lists "Tone one" in
        // row 1 while the other two list "Tone two", so the expected title has to travel with the
        // screen.
        return Arrays.asList(new Object[][]{
                {"Audio524436", "Tone two"}, {"Audio524437", "Tone one"}, {"Audio524438", "Tone two"}});
    }

    /**
     * Simple class name only; open prefixes the package and loads the Activity by reflection.
     */
    private final String screen;
    /** Title of the track in row 1. */
    private final String rowOneTitle;

    public PlaybackJobsTest(String screen, String rowOneTitle) {
        this.screen = screen;
        this.rowOneTitle = rowOneTitle;
    }

    @Before
    public void openScreen() throws Exception {
        // A new screen, service and server for every test. The base class's @After tears them
        // down, so no mode or playlist state leaks between tests.
        open(screen);
    }

    @Test
    public void tappingTrackPlaysItAndControlsFollow() {
        // Row 1 rather than row 0, so the title checks tell the screens apart through rowOneTitle.
        tapRow(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(rowOneTitle, service.getCurrentItem().title);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(rowOneTitle, text(R.id.track_title));
        // The seek bar's maximum is the media length in milliseconds, and the total time is
        // formatted as minutes:seconds from that length, here "0:05".
        assertEquals(AppHost.MEDIA_DURATION, ((SeekBar) view(R.id.seekbar)).getMax());
        assertEquals("0:05", text(R.id.time_total));

        // Idling 2000 ms of looper time moves playback two seconds, shown as "0:02". Progress is
        // in milliseconds, so dividing by 1000 still gives 2 if a tick lands a little past 2000.
        elapse(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, ((SeekBar) view(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void playerButtonsDriveTheService() {
        tapRow(0);
        elapse(1000);
        // Pausing after 1000 ms of playback means a correct resume must report a position in the
        // second second; integer division by 1000 allows any value from 1000 to 1999.
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("resumed where paused", 1, service.getCurrentPosition() / 1000);

        // Next from index 0 reaches index 1, which is the row the parameter names. Previous then
        // returns to 0 without leaving the Playing state.
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(rowOneTitle, service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        // Stop is only reachable from the options menu. settle lets the service's stop reach the
        // screen, which then shows the play button and an empty title.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void modeButtonsAndMenuKeepModesInPreferences() {
        // Modes are stored as enum names in the preferences file named after AudioActivity, so a
        // screen reopened later can restore them.
        SharedPreferences prefs = activity.getSharedPreferences("com.PriraRex.MRSong.AudioActivity", Context.MODE_PRIVATE);
        // Each click steps the repeat mode on: from a fresh test's preferences the first click
        // gives ONE_TRACK and the second ALL_TRACKS. Both the stored string and the service's mode
        // are checked.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // Menu items set a mode directly instead of stepping it. The checks follow with no settle,
        // so the menu path writes the preference and the service mode before the click returns.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void goToCurrentTrackScrollsTheListToIt() {
        // Nothing has played yet, so the action can only show the no-current-track toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // The last row becomes the current track, the one farthest from the top.
        int last = list.getAdapter().getItemCount() - 1;
        tapRow(last);
        // one pixel high, the list shows one row
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        // Scrolling back to row 0 puts the current track out of sight; layout applies the
        // one-pixel height so only row 0 is visible.
        list.scrollToPosition(0);
        layout();
        LinearLayoutManager layoutManager = (LinearLayoutManager) list.getLayoutManager();
        assertEquals(0, layoutManager.findFirstVisibleItemPosition());

        // The action must scroll the list until the current row is the first visible one; a second
        // layout is needed before the layout manager reports it.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        layout();
        assertEquals(last, layoutManager.findFirstVisibleItemPosition());
    }

    @Test
    public void pausedPlaybackBlinksTheCurrentTime() {
        // While paused, the current time toggles every 500 ms: hidden at 500, shown at 1000,
        // hidden again at 1500.
        tapRow(0);
        click(R.id.pause);
        View time = view(R.id.time_current);
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        elapse(500);
        // If blinking went on after play, 1000 ms more (1500 to 2500) would end hidden. Seeing it
        // visible shows that resuming stops the blink and restores the time.
        click(R.id.play);
        elapse(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
