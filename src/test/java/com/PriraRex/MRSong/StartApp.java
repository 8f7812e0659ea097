/*
 * Launches one screen chosen by the screen system property through AppHost, lays its decor view
 * out at 480x800, and prints the action bar title and every visible non-empty text. It then draws
 * the view into a bitmap and writes it as target/screen-<screen>.png. NATIVE graphics mode makes
 * Robolectric draw real pixels into that bitmap. A StreamServer over stubs/media is started on
 * 8765 only when that port is unbound, and it is stopped in finally even when a step fails.
 */
package com.PriraRex.MRSong;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.PriraRex.MRSong.stubs.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;

/**
 * The app's start under Robolectric (the host here), run by the README's start command:
 * {@code mvn -B -q test -Dtest=StartApp -Dscreen=524436|524437|524438}. It opens the screen as the
 * launcher does, lets it load its playlist, prints the screen's visible texts and saves a PNG of it
 * as target/screen-5244NN.png. When nothing listens on the stream server's port it starts the
 * stream server stand-in from stubs/ for the screens' radio and podcast entries.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The class loaded is "Audio" plus this value, so an unknown value fails in Class.forName
        // with ClassNotFoundException.
        String screen = System.getProperty("screen", "524436");
        // server is null when the port is already taken; that server is used as it is and is not
        // stopped here.
        StreamServer server = portFree(8765) ? StreamServer.start(8765, new File("stubs/media")) : null;
        try {
            AppHost host = new AppHost();
            // asSubclass throws ClassCastException when the named class is not an Activity.
            Class<? extends Activity> cls = Class.forName("com.PriraRex.MRSong.Audio" + screen).asSubclass(Activity.class);
            Activity activity = host.launch(cls).get();
            View root = activity.getWindow().getDecorView();
            // An explicit measure and layout gives every view a size at the same 480x800 as the
            // bitmap, so the texts and the drawing match.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            System.out.println("== " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            printTexts(root, "");
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            // The path is relative to the working directory; FileOutputStream throws if target
            // does not exist.
            File png = new File("target/screen-" + screen + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + png.getAbsolutePath());
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    /**
     * Walks the tree depth first. A hidden view skips its whole subtree, and each RecyclerView
     * prints a heading and indents its children two more spaces, so nested lists indent further.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof RecyclerView) {
            System.out.println("-- tracks:");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), view instanceof RecyclerView ? indent + "  " : indent);
            }
        }
    }

    /**
     * Binds the loopback address only; success means nothing is bound there, and
     * try-with-resources closes the socket at once.
     */
    private static boolean portFree(int port) {
        try (ServerSocket socket = new ServerSocket(port, 1, java.net.InetAddress.getLoopbackAddress())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
