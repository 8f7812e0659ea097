/*
 * Gives every screen one setup path: onCreate runs the subclass's setContentView() hook, then
 * configures the action bar from isToolbarEnabled() and isParentReachable(), and the Up arrow
 * later finishes the screen in onOptionsItemSelected. The other abstract methods only supply
 * values for their callers: parent class names, analytics strings, and window and toolbar colour
 * choices. ParentChecker is a helper a subclass can hold to answer isParentReachable(). It looks
 * up the parent list once and checks the task stack live.
 */
package com.PriraRex.MRSong;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook,
 * then shows or hides the action bar as isToolbarEnabled() says, with the Up arrow when
 * isParentReachable() says the parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the no-argument hook, not the framework method. It runs before
        // getSupportActionBar(), so an action bar the hook installs with its layout is found.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null, and then both flags are ignored.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Sets the screen's layout. Called from onCreate before anything else is looked up.
     */
    protected abstract void setContentView();

    /**
     * True to show the action bar, false to hide it.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * True when the parent screen can be reached, so the action bar shows the Up arrow.
     */
    protected abstract boolean isParentReachable();

    /**
     * Class names of the screens the parent screen opens.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True when the screen colours the window itself; false leaves the window colours to the
     * theme.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * True for a screen that shows one item in detail, false for a list screen.
     */
    protected abstract boolean isDetailActivity();

    /**
     * The kind of screen, as reported to analytics (for example "Audio").
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * The screen's title, as reported to analytics.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called with a colour swatch for the toolbar: its background colour and the title text colour
     * to go with it, -1 where there is none. This base has no header image to take a swatch from,
     * so it never calls it; the screens apply the theme colours themselves.
     */
    protected abstract void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor);

    /**
     * Called when ads that were held back may be loaded. The screens load their content ad here;
     * the base has nothing to load.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the action bar title; without an action bar, the window title.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it inflated its items with inflater. Returns
     * whether the menu is shown: hideMenu true keeps it hidden.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // The inflater is not used here. The menu is shown only when the framework's default
        // allows it and hideMenu is false. The framework never calls this overload, so a screen
        // must call it from its own onCreateOptionsMenu.
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    /**
     * The Up arrow goes back to the parent screen, which is the screen below this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives the Up arrow; every other item goes to
        // the framework.
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to whichever screen is below in the back stack, without building
            // an intent for the parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent can be reached. The parent is the screen that opens the
     * classes named by getParentClassNamesArray(): it is reachable when that list names the screen
     * and the screen was opened from another screen of the app, that is, it is not the root of its
     * task.
     */
    public static class ParentChecker {

        /**
         * Whether the screen's class is in its parent list; null until first looked up.
         */
        private Boolean listed;

        /**
         * navigationStyle is the app's navigation style; "material" is the Up arrow in the action
         * bar, the only style the app uses.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            // Computed once per checker and then kept, so a later change to the parent list is not
            // seen.
            if (listed == null) {
                boolean found = false;
                String[] names = activity.getParentClassNamesArray();
                // A null list counts as not listed.
                if (names != null) {
                    for (String name : names) {
                        // getName() gives the fully qualified name, so entries must be written the
                        // same way, for example com.PriraRex.MRSong.Audio524438.
                        if (activity.getClass().getName().equals(name)) {
                            found = true;
                            break;
                        }
                    }
                }
                listed = found;
            }
            // isTaskRoot() is asked on every call, since it depends on how this instance was
            // started: a listed screen that begins its own task gets false.
            return listed && !activity.isTaskRoot();
        }
    }
}
