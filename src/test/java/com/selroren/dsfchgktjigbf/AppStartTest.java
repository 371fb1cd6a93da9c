/*
 * Checks how the app starts and how its home screen leads on, under Robolectric. One test checks
 * the application class and that the launcher intent opens the home screen, then counts the home
 * list, checks the titles at two positions and checks that clicking a row starts that row's
 * screen. The other test opens the preferences from the home options menu, changes the play mode
 * through the list preference's dialog, and rebuilds the preferences activity to check that the
 * change was stored. Two helpers find the preference fragment by its container id and the
 * play-mode preference by its key.
 */
package com.selroren.dsfchgktjigbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appStartsToHomeScreenWhoseRowOpensItsScreen() {
        // Robolectric creates the application class named in the manifest, so this checks that
        // manifest entry.
        assertTrue(app instanceof AndromoApplication);
        // Robolectric answers this from the parsed manifest, returning the activity that carries
        // the launcher category.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        // Up from every audio screen leads here.
        assertEquals(HomeActivity.class.getName(),
                app.getResources().getStringArray(R.array.activity_000_classes)[0]);

        // setup() runs the whole start of the activity, through resume and becoming visible, so
        // the list adapter is filled before it is counted.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        // The count is fixed in the test: adding or removing a screen changes it, and can also
        // move the row checked below.
        assertEquals(68, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.Audio287601_activity_title), list.getAdapter().getItem(0));
        int row = 41; // the screens are listed in the manifest's order
        assertEquals(app.getString(R.string.Audio288585_activity_title), list.getAdapter().getItem(row));

        // Robolectric only records the startActivity that the click handler makes, so the started
        // intent is read back from the activity's shadow.
        shadowOf(list).performItemClick(row);
        Intent started = shadowOf(home).getNextStartedActivity();
        // The expected name is built from the package name, so this also checks that the screen is
        // in the app's own package.
        assertEquals(app.getPackageName() + ".Audio288585", started.getComponent().getClassName());
    }

    @Test
    public void settingsOpenFromOptionsMenuAndKeepChangedPlayMode() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // clickMenuItem returns whether the activity handled the item, so a missing or ignored
        // menu entry fails here.
        assertTrue(shadowOf(home).clickMenuItem(R.id.options_menu_preferences));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());

        // The controller is kept so the activity can be paused, stopped and destroyed before it is
        // rebuilt below.
        ActivityController<PodcastPreferences> controller =
                Robolectric.buildActivity(PodcastPreferences.class, intent).setup();
        ListPreference playMode = playModePreference(controller.get());
        // This is the starting state: the summary shows Stream, and the static reader maps it to
        // PlayerType.STREAM.
        assertEquals("Stream", playMode.getSummary());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(app));

        // Choose "Download first" in the preference's list dialog.
        preferencesFragment(controller.get()).getListView()
                .findViewHolderForAdapterPosition(0).itemView.performClick();
        // Idling the main looper lets the pending work of the preference click finish, so the list
        // dialog exists before getLatestDialog is asked for it.
        shadowMainLooper().idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 in the dialog's entries; the summary checked below ties that position to
        // "Download first".
        shadowOf(dialog.getListView()).performItemClick(1);
        // Idle again so the click and the preference change it posts are done before the summary
        // is read.
        shadowMainLooper().idle();

        assertEquals("Download first", playMode.getSummary());
        // The static reader gets only the application context, so passing here shows the choice
        // was stored and not only shown.
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));

        // The first instance is torn down completely, and the new one is built with no saved
        // instance state, so its summary can only come from what was stored.
        controller.pause().stop().destroy();
        PodcastPreferences again = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        assertEquals("Download first", playModePreference(again).getSummary());
    }

    private static PreferenceFragmentCompat preferencesFragment(PodcastPreferences activity) {
        // The cast fails unless the fragment in podcast_pref_content is a
        // PreferenceFragmentCompat.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
    }

    private static ListPreference playModePreference(PodcastPreferences activity) {
        // findPreference returns null for an unknown key, so a renamed key would make the next
        // call in the test throw a NullPointerException.
        return (ListPreference) preferencesFragment(activity).findPreference("DEFAULT_PLAY_MODE");
    }
}
