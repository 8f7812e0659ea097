/*
 * Runs each test on a single screen with the plain Robolectric runner, reusing the base class's
 * open, helpers and teardown. Playback is driven from outside the screen's own buttons:
 * notification action intents, track ends reached by idling AppHost.MEDIA_DURATION, a MediaPlayer
 * error scheduled on the shadow, and a playlist load started through the playlist manager service.
 * host.settle follows each step, so the service's reaction is visible before the next assertion.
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
import org.robolectric.RobolectricTestRunner;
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
 * Issue 4's jobs whose code lives in AudioService alone, each on one screen: the notification's
 * actions, the end of a track in each mode, a failing stream and a reloaded playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceJobsTest extends PlaybackScreenTest {

    @Test
    public void notificationActionsControlPlayback() throws Exception {
        open("Audio524436");
        // Starting playback posts the notification read below; its title is the tapped track, row
        // 0.
        tapRow(0);
        Notification notification = notification();
        assertEquals("Tone one", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Arrays.asList("Previous", "Pause", "Next", "Stop"), actionTitles(notification));

        // Action 1 toggles play and pause. The notification is rebuilt on pause, so it is read
        // again to see its label change to "Play".
        notification.actions[1].actionIntent.send();
        host.settle();
        assertEquals(AudioService.State.Paused, service.getState());
        notification = notification();
        assertEquals("Play", notification.actions[1].title.toString());
        notification.actions[1].actionIntent.send();
        host.settle();
        assertEquals(AudioService.State.Playing, service.getState());

        // Next goes from "Tone one" to "Tone two". notification() is read again before Previous,
        // so the intents come from the current notification.
        notification.actions[2].actionIntent.send();
        host.settle();
        assertEquals("Tone two", service.getCurrentItem().title);
        notification().actions[0].actionIntent.send();
        host.settle();
        assertEquals("Tone one", service.getCurrentItem().title);

        // Stop ends playback and removes the notification entirely.
        notification().actions[3].actionIntent.send();
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void endOfTrackMovesAsTheModesSay() throws Exception {
        open("Audio524436");
        tapRow(0);
        // Idling one full media length runs track 0 to its end; sequential order with repeat off
        // then moves on to index 1.
        elapse(AppHost.MEDIA_DURATION);
        assertEquals("sequential, repeat off: the next track", 1, service.getPlaylist().getCurrentIndex());

        // One click sets ONE_TRACK, so the end of track 1 replays the same index and playback
        // continues.
        click(R.id.indicator_repeat);
        elapse(AppHost.MEDIA_DURATION);
        assertEquals("repeat one replays", 1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        // A second click sets ALL_TRACKS. Starting from the last row (2), the track's end wraps
        // round to index 0.
        click(R.id.indicator_repeat);
        tapRow(2);
        elapse(AppHost.MEDIA_DURATION);
        assertEquals("repeat all wraps", 0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        // A third click brings repeat back to off, so ending the last row leaves playback Stopped
        // rather than wrapping.
        click(R.id.indicator_repeat);
        tapRow(2);
        elapse(AppHost.MEDIA_DURATION);
        assertEquals("repeat off stops after the last", AudioService.State.Stopped, service.getState());

        // shuffled from the current track, every track plays once, then playback stops
        tapRow(1);
        // Shuffle is turned on while row 1 plays, so the shuffled order begins with the playing
        // track.
        click(R.id.indicator_shuffle);
        Set<String> played = new HashSet<>();
        // Three tracks: each pass checks that playback is running, records the title and runs the
        // track to its end. Three distinct titles and a final Stopped show that no track repeats
        // and that playback stops after the order is used up.
        for (int track = 0; track < 3; track++) {
            assertEquals(AudioService.State.Playing, service.getState());
            played.add(service.getCurrentItem().title);
            elapse(AppHost.MEDIA_DURATION);
        }
        assertEquals(3, played.size());
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void streamErrorsAreRetriedThenShown() throws Exception {
        open("Audio524437");
        // Length AppHost.MEDIA_DURATION with no preparation delay; an error (what 1, extra 0) is
        // scheduled 1000 ms into playback.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(AppHost.MEDIA_DURATION, 0);
        failing.scheduleErrorAtOffset(1000, 1, 0);
        // Registered for the stream URL before the row is tapped, so the player that loads that
        // source picks up the failing media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/stream"), failing);
        tapRow(0);
        // At 1500 ms the error at 1000 has already fired, yet the state is Playing again, because
        // the failed stream was prepared anew.
        elapse(1500);
        assertEquals("a failed stream is prepared again", AudioService.State.Playing, service.getState());
        // By 5500 ms the repeated failures have ended in Stopped; the screen shows the failure
        // text in the title and brings back the play button.
        elapse(4000);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Live radio", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void reloadedPlaylistKeepsTheServiceInStep() throws Exception {
        open("Audio524438");
        tapRow(1);
        Playlist playing = service.getPlaylist();
        // Stopping the screen saves the playlist and leaves no activity listening; screenStopped
        // tells teardown the controller is already stopped.
        controller.pause().stop();
        screenStopped = true;
        host.settle();
        // the manager reloads the saved playlist while no screen listens
        activity.startService(Audio524438_PlaylistManager.createLoadIntent(activity, "Audio524438_playlist.json"));
        host.settle();
        // The service holds a new playlist object loaded from the file. That playlist's stored
        // index 1 and playerState Playing match the track that was playing, and the service keeps
        // playing.
        assertNotSame(playing, service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getPlaylist().playerState);
        assertEquals(AudioService.State.Playing, service.getState());
    }
}
