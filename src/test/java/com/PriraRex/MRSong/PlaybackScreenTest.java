/*
 * Shared base for the playback tests. open starts the stream server, builds an AppHost, launches
 * the named screen by reflection and takes the AudioService from the host; closeScreen undoes all
 * of this after every test. The helpers act on the open activity and end with host.settle, so work
 * the app posts has run before a test asserts. The fields are per-test state that only open sets,
 * so every other helper needs open to have run first.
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
 * Opens a screen as the launcher does, with the stream server stand-in for the podcast screen's
 * feed, and the player actions the playback tests take on it.
 */
abstract class PlaybackScreenTest {
    StreamServer server;
    AppHost host;
    ActivityController<? extends Activity> controller;
    Activity activity;
    AudioService service;
    /**
     * Set by a test that has already paused and stopped the controller itself, so teardown does
     * not drive it through pause and stop a second time.
     */
    boolean screenStopped;

    void open(String screen) throws Exception {
        // Started before launch, so a screen that expands a feed while it is being created finds
        // the server already answering; it serves files from stubs/media.
        server = StreamServer.start(StreamServer.DEFAULT_PORT, new File("stubs/media"));
        host = new AppHost();
        controller = host.launch(Class.forName("com.PriraRex.MRSong." + screen).asSubclass(Activity.class));
        activity = controller.get();
        // Read after launch, so it refers to the AudioService instance that the launch left in the
        // host.
        service = host.service(AudioService.class);
    }

    /**
     * Receivers and services would outlive the test (LocalBroadcastManager is one per process).
     */
    @After
    public void closeScreen() {
        if (!screenStopped) {
            controller.pause().stop();
        }
        // The activity is destroyed first and the service after it, and settle runs what both
        // post. The server stops last, so nothing is still reading from it when it closes.
        controller.destroy();
        host.services.get(AudioService.class).destroy();
        host.settle();
        server.stop();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        host.settle();
    }

    /**
     * A row only has a view holder once it has been laid out. The list is laid out, scrolled and
     * laid out again; without the second layout, findViewHolderForAdapterPosition returns null for
     * an off-screen row and the click throws.
     */
    void tapRow(int position) {
        layout();
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        list.scrollToPosition(position);
        layout();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
    }

    void layout() {
        // Measures the decor view at exactly 480 by 800 px and lays it out there, because nothing
        // in the test lays out the window on its own.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    void elapse(int millis) {
        // Moves the main looper's clock forward by millis and runs every task that falls due,
        // including the player's progress and blink ticks. settle then runs what those tasks
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    NotificationManager notificationManager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    Notification notification() {
        // Always the first posted notification; get(0) throws when nothing has been posted, which
        // fails the calling test.
        return shadowOf(notificationManager()).getAllNotifications().get(0);
    }

    /**
     * Titles in the order of notification.actions, so a test can compare the button order with one
     * list.
     */
    static java.util.List<String> actionTitles(Notification notification) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }
}
