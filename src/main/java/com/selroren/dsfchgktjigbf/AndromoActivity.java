package com.selroren.dsfchgktjigbf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, makes its toolbar the action bar (with Up
 * when the parent screen can be reached), and adds the app's own options menu items.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Tells whether a screen may offer Up to its parent, the first class named by its
     * getParentClassNamesArray(). A screen keeps one checker in a static field, so the answer is
     * worked out once and shared by every instance of that screen.
     */
    public static class ParentChecker {
        /**
         * Null until the first isReachable call. The answer is then cached for the life of the
         * process, whichever instance asks.
         */
        private Boolean reachable;

        /**
         * @param themeName the app's theme ("material"); Up is shown in the toolbar either way.
         */
        public boolean isReachable(AndromoActivity activity, String themeName) {
            if (reachable == null) {
                // The array must be non-null. An empty array means there is no parent, so Up is
                // off.
                String[] parents = activity.getParentClassNamesArray();
                // The parent must be another screen that this app declares.
                reachable = parents.length > 0
                        && !parents[0].equals(activity.getClass().getName())
                        && new Intent().setClassName(activity, parents[0])
                                .resolveActivityInfo(activity.getPackageManager(), 0) != null;
            }
            return reachable;
        }
    }

    /** Sets this screen's layout; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    /** Whether the screen sets its own window color; none does by default. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The class names of this screen's parent screens; Up opens the first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the colors found in the toolbar's image; -1 means no color was found. The base
     * has no toolbar image, so it never calls this.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup below, or findViewById returns null.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps the window's own action bar, which may be null
            // below.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Sets the title on the action bar when one exists and on the window otherwise, so it shows
     * either way.
     */
    void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Adds the app's own items (Preferences) to a screen's options menu; screens call it last from
     * onCreateOptionsMenu(Menu).
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidePreferences) {
        inflater.inflate(R.menu.options_menu, menu);
        // options_menu must contain the Preferences item, or findItem returns null and this
        // throws.
        menu.findItem(R.id.options_menu_preferences).setVisible(!hidePreferences);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home is handled only when the parent resolves. Otherwise it falls through to super.
        if (id == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // These flags reuse the parent already on the back stack instead of stacking a new
            // copy, and this screen then finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        if (id == R.id.options_menu_preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
