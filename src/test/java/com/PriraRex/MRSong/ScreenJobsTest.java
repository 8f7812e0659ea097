/*
 * Drives the three Audio5244NN screens under Robolectric and checks their results. Each test
 * launches a screen through AppHost and works it through menu items, dialog buttons, activity
 * results and permission callbacks. It then reads the action bar, the started intents, the latest
 * toast, files under external storage and Settings.System. setUp builds a new StreamServer on 8765
 * over stubs/media and a new host before every test, and tearDown stops the server. setUp also
 * marks storage mounted and registers MediaProvider for the "media" authority. MediaProvider's
 * static values field carries what a screen inserted over to the assertions.
 */
package com.PriraRex.MRSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.PriraRex.MRSong.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The screens' own jobs: opening under the launcher, setting a track as a system sound, sharing,
 * and the aspect ratio view.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * Reassigned in setUp, so every test launches screens into a fresh host; launch returns a
     * controller whose get() is the activity.
     */
    private AppHost host;

    /**
     * Stopped in tearDown so port 8765 can be bound again by the next test's setUp.
     */
    private StreamServer server;

    @Before
    public void setUp() throws Exception {
        // The podcast screen's playlist comes from the feed on the stream server stand-in.
        server = StreamServer.start(8765, new File("stubs/media"));
        host = new AppHost();
        // Reports external storage as mounted, so a screen copying a tone into a public directory
        // finds storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaStore's part: it takes the new sound and tells its type, as on a device.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void screensOpenWithTitleAndThemeColours() {
        // Each row pairs a screen class with the action bar title it must show.
        Object[][] screens = {{Audio524436.class, "Songs"}, {Audio524437.class, "Radio"}, {Audio524438.class, "Podcast"}};
        for (Object[] screen : screens) {
            // The cast from Object is unchecked; every row's first entry is an Activity subclass.
            AppCompatActivity activity = (AppCompatActivity) host.launch((Class<? extends Activity>) screen[0]).get();
            assertEquals(screen[1], activity.getSupportActionBar().getTitle().toString());
            // The toolbar theme (dark action bar) gives white player icons.
            assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN),
                    ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        }
    }

    @Test
    public void setsSoundsThroughWriteSettingsAndStoragePermission() {
        // Each call tries a different screen, menu group and setting. On the radio screen its
        // stream sits at position 0, so position 1 there is still tone1.wav, while position 1 on
        // the podcast screen is tone2.wav.
        setSound(Audio524436.class, 3, 0, Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, "tone1.wav");
        setSound(Audio524437.class, 2, 1, Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, "tone1.wav");
        setSound(Audio524438.class, 1, 1, Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, "tone2.wav");
    }

    /**
     * Picks the context menu entry (group 1 ringtone, 2 notification, 3 alarm) for the track at
     * position, goes through the write-settings screen and the storage permission request, and
     * checks the copied file and the system setting.
     */
    private void setSound(Class<? extends Activity> screen, int group, int position, String setting, String dir, String file) {
        // Both write-settings and storage start refused, so the flow must pass through the
        // settings screen first and the permission request second.
        canWriteSettings(false);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = host.launch(screen).get();
        // The item id carries the track position and the group picks which system sound is set.
        activity.onContextItemSelected(new RoboMenu().add(group, position, 0, "sound"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work started by the confirm click finish before the started activity is read.
        host.settle();
        // This pops the launch made for a result, so it is the write-settings request caused by
        // the click.
        Intent settingsScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsScreen.getAction());
        // The op is allowed before the result arrives, so a write-settings check made on return
        // passes.
        canWriteSettings(true);
        // receiveResult matches the intent back to the request code the screen used when it
        // started the settings screen.
        shadowOf(activity).receiveResult(settingsScreen, Activity.RESULT_OK, null);

        // The storage request code equals the menu group (3 for alarm), and the same code is
        // passed back to onRequestPermissionsResult.
        assertEquals(group, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The shadow is granted too, so a later permission check agrees with the granted result
        // handed to the callback.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(group, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();

        // Expected copy: the sound type's public directory joined with the track's file, for
        // example the alarms directory and tone1.wav for group 3.
        String path = new File(Environment.getExternalStoragePublicDirectory(dir), file).getAbsolutePath();
        assertTrue(new File(path).length() > 0);
        // The setting stores a URI string; it must equal the one MediaProvider.insert returned.
        Uri sound = Uri.parse(Settings.System.getString(activity.getContentResolver(), setting));
        // values holds only the last insert, so this checks the row inserted by this call; "_data"
        // is the copied file's path.
        assertEquals(path, MediaProvider.values.getAsString("_data"));
        assertEquals(MediaProvider.CONTENT, sound.toString());
    }

    /**
     * The user's answer on the system's write-settings screen.
     */
    private void canWriteSettings(boolean allowed) {
        // Keyed by this process's uid and the app's package, so the mode applies to every screen
        // the host launches.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void liveStreamIsNotSetAsSound() {
        // Both permissions are granted up front, so only the track type can stop the request.
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = host.launch(Audio524437.class).get();
        // Group 2 asks for the notification sound, and position 0 on the radio screen is its live
        // stream, so a toast refuses it.
        activity.onContextItemSelected(new RoboMenu().add(2, 0, 0, "notification"));
        host.settle();
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromMenuAndContextMenu() {
        // The second column names the track at position 1 on each screen; on radio that is Tone
        // one because its stream sits at 0.
        Object[][] screens = {{Audio524436.class, "Tone two"}, {Audio524437.class, "Tone one"}, {Audio524438.class, "Tone two"}};
        for (Object[] screen : screens) {
            Activity activity = host.launch((Class<? extends Activity>) screen[0]).get();
            // The options menu share names whichever track is current, so only the prefix is
            // checked.
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
            assertTrue(sharedText(activity).startsWith("Listening to "));
            activity.onContextItemSelected(new RoboMenu().add(4, 1, 0, "share"));
            assertEquals("Listening to " + screen[1], sharedText(activity));
        }
    }

    /**
     * Pops the next started activity, so each share must be read before the next share is
     * triggered.
     */
    private static String sharedText(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aspectRatioViewSizesOneSideFromTheOther() {
        // The drawable is 200x100. A driving width of 300 gives a height of 300 * 100 / 200 = 150,
        // and a driving height of 100 gives a width of 200. With both drivers and an exact
        // 300x300, the result is still 300x150.
        assertEquals("300x150", measure("width", 300, 0));
        assertEquals("200x100", measure("height", 0, 100));
        assertEquals("300x150", measure("width|height", 300, 300));
        // a ratio view that is no ancestor: the walk ends at the window's root and caps nothing
        assertEquals("300x150", measure(Robolectric.buildAttributeSet().addAttribute(R.attr.drivers, "width")
                .addAttribute(R.attr.ratioViewId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5"), 300, 0, true));
    }

    /**
     * A view outside any window whose only attribute is drivers.
     */
    private String measure(String drivers, int width, int height) {
        return measure(Robolectric.buildAttributeSet().addAttribute(R.attr.drivers, drivers), width, height, false);
    }

    /**
     * Measures the view holding a 200x100 drawable, in a screen's window or alone; a size of 0 is
     * left unspecified.
     */
    private String measure(AttributeSetBuilder attributes, int width, int height, boolean inWindow) {
        AspectRatioImageView view = new AspectRatioImageView(host.app, attributes.build());
        // Sets the view as the content of a freshly set up activity, so it has a window root for a
        // ratioViewId lookup to walk up to.
        if (inWindow) {
            Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        }
        ShapeDrawable drawable = new ShapeDrawable();
        // The intrinsic size fixes the 2:1 ratio used in the expected sizes.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Measured directly with no parent layout, so the specs from spec() are all the view gets.
        view.measure(spec(width), spec(height));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    /**
     * A size of 0 or less becomes UNSPECIFIED with size 0, and anything else is EXACTLY that size;
     * spec(300) is exactly 300.
     */
    private static int spec(int size) {
        return size > 0 ? View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    /**
     * MediaStore as far as the app uses it: it keeps the inserted sound and reports audio for it.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * insert always returns this one URI whatever is inserted, so a single row stands for
         * every sound.
         */
        static final String CONTENT = "content://media/external/audio/media/1";
        /**
         * Static so the test can read it after the insert on the instance setupContentProvider
         * made; it is never reset, so it keeps the last insert of any test.
         */
        static ContentValues values;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            values = v;
            return Uri.parse(CONTENT);
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the mime_type of the last insert; before any insert values is null and
            // this throws NullPointerException.
            return values.getAsString("mime_type");
        }

        /**
         * delete, query and update change nothing; only insert keeps state.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
