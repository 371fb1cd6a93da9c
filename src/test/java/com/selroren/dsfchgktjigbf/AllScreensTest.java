/*
 * Runs every test once for each audio screen named in the manifest, reaching the screen through
 * the home list as a user would. setUp starts local web hosts that serve stubs/web, gives every
 * MediaPlayer source a 60-second length, and maps every asset descriptor to the single data source
 * "asset", so tags set once apply to all bundled tracks. open must come first in each test,
 * because the helpers read the screen through controller. After each user action, services.run()
 * drives the started services so that assertions see the settled state. services.await polls for
 * work that ends later.
 */
package com.selroren.dsfchgktjigbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every audio screen of the manifest, opened from the home screen with its services and the
 * stand-in web hosts: the jobs each screen's own code does (play and the controls, the options
 * menu, the row menu, a rotation) on its first bundled track.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AllScreensTest {
    /**
     * Parameters come from scanning the manifest text for activity names made of ".Audio" and
     * digits; for example android:name=".Audio287608" yields "Audio287608", which also labels the
     * run through {0}.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws IOException {
        // The path is relative, so the tests must run with the module directory as their working
        // directory.
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
        Matcher screen = Pattern.compile("android:name=\"\\.(Audio\\d+)\"").matcher(manifest);
        List<Object[]> screens = new ArrayList<Object[]>();
        // Each match adds one single-element parameter array, skipping the one excluded screen.
        while (screen.find())
            if (!screen.group(1).equals("Audio288585")) // Audio288585 has its own test
                screens.add(new Object[] { screen.group(1) });
        return screens;
    }

    /** The screens whose track-info callbacks are helper classes: they tell of a missing track. */
    private static final List<String> TOAST_WITH_NO_TRACK = Arrays.asList("Audio287608", "Audio287620",
            "Audio287667", "Audio287670", "Audio288452", "Audio288459", "Audio288466", "Audio288469",
            "Audio288473", "Audio288476", "Audio288488", "Audio288524", "Audio288577", "Audio288592",
            "Audio288595", "Audio288608", "Audio288611", "Audio288636", "Audio288666", "Audio288684",
            "Audio288686", "Audio288690");

    /**
     * The screen's class name, which is also the prefix of its resources, as in
     * Audio287608_activity_title.
     */
    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set anew for each run: setUp assigns hosts and services, and open assigns controller.
     */
    private WebHosts hosts;
    private AppServices services;
    private ActivityController<? extends Activity> controller;

    public AllScreensTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws IOException {
        hosts = WebHosts.start(new File("stubs/web"));
        // Every source reports a 60000 ms duration and no preparation delay, so the time display
        // has a length to count against whatever the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every asset descriptor, at any offset, becomes the one data source "asset", which
        // rowMenuShowsTrackInfoAndSetsASound gives its metadata.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        services = new AppServices();
    }

    @After
    public void tearDown() {
        hosts.stop();
    }

    /** Opens the screen from the home screen and lets it load its playlist. */
    private Activity open() throws ClassNotFoundException {
        // The home list is searched for the row whose text equals the screen's title string, and
        // that row is clicked; the next assertion checks that it started this screen.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.home_list);
        String title = app.getString(id("string", name + "_activity_title"));
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(list.getAdapter().getItem(i)))
                shadowOf(list).performItemClick(i);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("com.selroren.dsfchgktjigbf." + name, intent.getComponent().getClassName());
        // The started intent, with its extras, builds the screen, and setup takes it through
        // creation, start and resume.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        // The screen starts its services while being set up; running them here lets the playlist
        // load before any assertion.
        services.run();
        return controller.get();
    }

    private int id(String type, String resource) {
        // getIdentifier gives 0 for an unknown name, so a missing resource surfaces where that id
        // is used.
        return app.getResources().getIdentifier(resource, type, app.getPackageName());
    }

    /** One of the screen's track arrays: files, titles, descriptions, types. */
    private String[] array(String which) {
        // For example array("types") on Audio287608 reads the array Audio287608_track_types.
        return app.getResources().getStringArray(id("array", name + "_track_" + which));
    }

    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // Measuring and laying out at a fixed 720 by 4000 pixels makes the recycler bind its rows,
        // so findViewByPosition can return them; a position it did not bind comes back null and
        // fails row's assertion.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 4000);
        return recycler;
    }

    private View row(int position) {
        View row = recycler().getLayoutManager().findViewByPosition(position);
        assertNotNull(name + " has no row " + position, row);
        return row;
    }

    /** Position of the first bundled track: it plays and has tags on every machine. */
    private int firstAsset() {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler().getAdapter();
        // Scans the adapter in order and fails the run when no item is an asset.
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItem(i).isAsset())
                return i;
        throw new AssertionError(name + " lists no bundled track");
    }

    private String title(int position) {
        return ((PlaylistAdapter) recycler().getAdapter()).getItem(position).title;
    }

    private static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        // A hidden view counts as empty text, which is why a cleared row state is compared with
        // "".
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private String text(int id) {
        return text(controller.get().getWindow().getDecorView(), id);
    }

    private void click(int id) {
        // Each click is followed by services.run(), so the service has reacted before the next
        // assertion.
        controller.get().findViewById(id).performClick();
        services.run();
    }

    private void chooseOption(int id) {
        ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        services.run();
    }

    private void chooseFromRowMenu(int position, int titleRes) {
        // The long click must be handled; idling the main looper then lets the row menu dialog
        // appear before its list is read.
        assertTrue(name, row(position).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int chosen = -1;
        // Entries are matched by their text against the string resource, so the menu's order does
        // not matter; if two entries match, the last one is chosen.
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if (entries.getAdapter().getItem(i).toString().equals(app.getString(titleRes)))
                chosen = i;
        assertTrue(name + " row menu lacks " + app.getString(titleRes), chosen != -1);
        shadowOf(entries).performItemClick(chosen);
        services.run();
    }

    private AudioService player() {
        // The AudioService instance that AppServices started for the screen.
        return services.get(AudioService.class);
    }

    @Test
    public void playsItsTracksWithTheControls() throws Exception {
        open();
        int first = firstAsset();
        // At least two tracks are needed, because next and prev are checked below.
        assertTrue(name + " lists one track", recycler().getAdapter().getItemCount() > 1);

        row(first).performClick();
        services.run();
        assertTrue(name, player().isPlaying());
        assertEquals(name, title(first), text(R.id.track_title));
        assertEquals(name, "Playing", text(row(first), R.id.row_state));

        // While a track plays, the current-time view must be visible at each of four checks half a
        // second apart.
        View time = controller.get().findViewById(R.id.time_current);
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(name + " time blinks while playing", View.VISIBLE, time.getVisibility());
        }

        click(R.id.pause);
        assertTrue(name, player().isPaused());
        boolean blinked = false;
        // Once paused, the view must be hidden at one of four half-second checks at least.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            blinked |= time.getVisibility() != View.VISIBLE;
        }
        assertTrue(name + " time stays while paused", blinked);
        // With the screen paused and stopped, the view must stay visible at every check; after
        // start and resume it must be hidden at least once again.
        controller.pause().stop();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(name + " time blinks after the screen stopped", View.VISIBLE, time.getVisibility());
        }
        controller.start().resume();
        services.run();
        blinked = false;
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            blinked |= time.getVisibility() != View.VISIBLE;
        }
        assertTrue(name + " time stays when the screen is back", blinked);
        click(R.id.play);
        assertTrue(name, player().isPlaying());

        // next moves the playlist index by one, and prev returns to the first asset's title.
        click(R.id.next);
        assertEquals(name, first + 1, player().getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(name, title(first), player().getCurrentItem().title);

        // Stop, chosen from the options menu, must clear the row's state text.
        chooseOption(R.id.stop);
        assertTrue(name, player().isStopped());
        assertEquals(name, "", text(row(first), R.id.row_state));
    }

    @Test
    public void optionsSetShuffleAndRepeatAndShareTheTrack() throws Exception {
        open();
        int first = firstAsset();
        row(first).performClick();
        services.run();

        // Shuffle and repeat are set through their menu items and read back from AudioService.
        chooseOption(R.id.shuffle_mode_on);
        chooseOption(R.id.repeat_mode_single);
        assertEquals(name, Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(name, Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

        chooseOption(R.id.share);
        // Share must start an ACTION_SEND whose text contains the current track's title.
        Intent send = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(name, Intent.ACTION_SEND, send.getAction());
        assertTrue(name, send.getStringExtra(Intent.EXTRA_TEXT).contains(title(first)));
    }

    @Test
    public void rowMenuShowsTrackInfoAndSetsASound() throws Exception {
        // The artist tag is set before open and the title tag after it, because the title is known
        // only once the playlist has loaded.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        // The permission and the mounted external storage are set up for the notification-sound
        // entry used at the end.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        int first = firstAsset();
        // a bundled track's title tag is its title (some screens show the tag)
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, title(first));

        chooseFromRowMenu(first, R.string.audio_context_menu_track_info);
        // The info is read in the background, so await waits until the latest dialog is a support
        // AlertDialog, which the row menu's platform dialog is not.
        services.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertTrue(name, text(info, R.id.title_text).contains(title(first)));
        assertEquals(name, "Tone Maker", text(info, R.id.artist_text));
        // By the time the info shows, the dialog with id 3 must have been removed.
        assertNull(name + " leaves the waiting dialog", shadowOf(controller.get()).getDialogById(3));
        ShadowDialog.getLatestDialog().dismiss();

        chooseFromRowMenu(first, R.string.audio_context_menu_notification_sound);
        // The chosen entry must leave a default notification sound set.
        assertNotNull(name, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void waitingForTrackInfoWithNoTrackEndsTheWait() throws Exception {
        open();

        // the waiting dialog (3) shown with no track to read, as when it is restored after the read ended
        controller.get().showDialog(3);
        services.run();

        assertNull(name, shadowOf(controller.get()).getDialogById(3)); // removed
        // Only the listed screens must show the toast; the others are checked only for the removed
        // dialog.
        if (TOAST_WITH_NO_TRACK.contains(name))
            assertEquals(name, app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuDownloadsAndDeletesARemoteTracksCopy() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        PlaylistAdapter adapter = (PlaylistAdapter) recycler().getAdapter();
        // remote ends at the first downloadable row, or at the item count when there is none.
        int remote = 0;
        while (remote < adapter.getItemCount() && !adapter.getItem(remote).isDownloadable())
            remote++;
        if (remote == adapter.getItemCount()) {
            // no row to download: then the screen's data names no web track but live streams
            String[] files = array("files"), types = array("types");
            // Every file must then be local or a live stream's url, so the screen has nothing to
            // download.
            for (int i = 0; i < files.length; i++)
                assertTrue(name + " lists no " + files[i], !files[i].startsWith("http") || types[i].equals("LIVE_STREAM"));
            return;
        }
        final String uri = adapter.getItem(remote).uri;
        final AudioCacheService cache = services.get(AudioCacheService.class);

        chooseFromRowMenu(remote, R.string.audio_context_menu_cache);
        // The download runs in the cache service; await polls until isCached reports the uri, and
        // the file at its path must then exist.
        services.await(() -> cache.isCached(uri));
        File copy = new File(cache.getFilePath(uri));
        assertTrue(name, copy.isFile());

        chooseFromRowMenu(remote, R.string.audio_context_menu_delete);
        // Delete must remove that file; await polls until it is gone.
        services.await(() -> !copy.exists());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        open();
        PlaylistAdapter adapter = (PlaylistAdapter) recycler().getAdapter();
        int stream = 0;
        // stream ends at the first live-stream row, or at the item count when there is none.
        while (stream < adapter.getItemCount() && !adapter.getItem(stream).type.isLiveStream())
            stream++;
        if (stream == adapter.getItemCount()) {
            // With no live-stream row, the types array must not name LIVE_STREAM, so no stream was
            // left out of the list.
            assertFalse(name + " lists no live stream", Arrays.asList(array("types")).contains("LIVE_STREAM"));
            return;
        }

        chooseFromRowMenu(stream, R.string.audio_context_menu_track_info);
        services.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // the song title of the stand-in's stubs/web/7.html
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // The title text must end with the song the host's status page reports, after any prefix
        // the screen puts in front of it.
        assertTrue(name, text(info, R.id.title_text).endsWith("Harbour Radio - Evening Tide"));
    }

    @Test
    public void refreshExpandsAnExpandableListAgain() throws Exception {
        open();
        Menu options = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
        int count = recycler().getAdapter().getItemCount();
        // A screen without a refresh item must have a list that Playlist.isExpandable rejects for
        // its types and files arrays.
        if (options.findItem(R.id.refresh) == null) {
            // no refresh: then the screen's list is not made by expansion
            assertFalse(name, Playlist.isExpandable(app, id("array", name + "_track_types"),
                    id("array", name + "_track_files")));
            return;
        }

        options.performIdentifierAction(R.id.refresh, 0);
        // While the refresh runs the item shows an action view, which must be cleared once
        // services have run, and the row count must equal the count from before.
        assertNotNull(name, options.findItem(R.id.refresh).getActionView());
        services.run();

        assertNull(name, options.findItem(R.id.refresh).getActionView());
        assertEquals(name, count, recycler().getAdapter().getItemCount());
    }

    @Test
    public void keepsItsStateAcrossARotation() throws Exception {
        open();
        int first = firstAsset();
        int count = recycler().getAdapter().getItemCount();
        row(first).performClick();
        services.run();

        // recreate destroys and rebuilds the activity as a rotation does; afterwards the row
        // count, the shown title and the row state must match those from before.
        controller.recreate();
        services.run();

        assertEquals(name, count, recycler().getAdapter().getItemCount());
        assertEquals(name, title(first), text(R.id.track_title));
        assertEquals(name, "Playing", text(row(first), R.id.row_state));
    }
}
