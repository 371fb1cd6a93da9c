/*
 * Drives the Audio288585 screen the way a user would. Each test copies the web stubs into a fresh
 * folder and serves them with WebHosts, then opens the screen from the home list. After each tap,
 * menu choice or time step, AppServices delivers the service starts and the main-looper work that
 * follow. The assertions read the screen's views, the state of the audio and cache services, and
 * the latest dialog, toast or started intent. Every media file reports a length of 60000 ms, so
 * the total time shows as 1:00.
 */
package com.selroren.dsfchgktjigbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

/**
 * The Audio288585 screen, opened from the home screen, with its services run by AppServices. Its
 * web hosts (example.com: the podcast feed with two episodes, the live stream and its 7.html) are
 * the start command's stand-in, serving a copy of stubs/web that a test may change.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio288585Test {
    /**
     * URL of the feed episode in row 2; tests use it as the cache key and as the data source whose
     * metadata read fails.
     */
    private static final String EPISODE = "http://example.com/podcast/harbour_bells.ogg";

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so one test's feed edits
     * or deletions never reach the next.
     */
    @Rule
    public TemporaryFolder web = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private WebHosts hosts;
    private AppServices services;
    private ActivityController<Audio288585> controller;

    @Before
    public void setUp() throws IOException {
        // The relative path is resolved against the working directory, so tests must run from the
        // module directory.
        Path from = new File("stubs/web").toPath();
        // Files.walk lists each directory before its contents, and Files.copy of a directory
        // creates it empty, so each subfolder exists before its files are copied in; the try block
        // closes the stream.
        try (Stream<Path> files = Files.walk(from)) {
            // The method reference is cast to Iterable only so that for-each can walk the stream.
            for (Path file : (Iterable<Path>) files::iterator)
                if (!file.equals(from))
                    Files.copy(file, web.getRoot().toPath().resolve(from.relativize(file).toString()),
                            StandardCopyOption.REPLACE_EXISTING);
        }
        // The hosts start only after the copy, so they serve the copied files.
        hosts = WebHosts.start(web.getRoot());
        // The current playlist is kept in a static field, and static fields outlive a test, so it
        // is cleared to keep one test's playlist out of the next.
        Audio288585_PlaylistManager.setCurrentPlaylist(null);
        // Every player data source reports a duration of 60000 ms and no preparation delay, which
        // gives the "1:00" total and lets elapse() count time from zero.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // the data source of every descriptor (the assets) is "asset", to give the assets tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Built last in setUp, after the resets and before any activity, so the bindings are ready
        // before a screen binds.
        services = new AppServices();
    }

    @After
    public void tearDown() {
        // Stops serving at the end of each test, since setUp starts new hosts every time.
        hosts.stop();
    }

    /** The feed from now on: its episodes as title and file name under podcast/. */
    private void feedHas(String... episodes) throws IOException {
        // The feed is rebuilt and the file overwritten on each call. For example, ("A", "a.ogg")
        // gives one item whose enclosure is podcast/a.ogg.
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Tones</title>");
        // Arguments are read in title and file-name pairs, so an odd count makes episodes[i + 1]
        // go past the end of the array.
        for (int i = 0; i < episodes.length; i += 2)
            feed.append("<item><title>").append(episodes[i]).append("</title><enclosure url=\"http://example.com/podcast/")
                    .append(episodes[i + 1]).append("\" type=\"audio/ogg\" length=\"12\"/></item>");
        // The screen fetches this file on its next refresh.
        Files.write(new File(web.getRoot(), "podcast/audio288585.xml").toPath(),
                feed.append("</channel></rss>").toString().getBytes("UTF-8"));
    }

    /** Opens the screen from the home screen, as a user does, and lets it load its playlist. */
    private Audio288585 open() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.home_list);
        String title = app.getString(R.string.Audio288585_activity_title);
        // The row is found by its title rather than a fixed position, so these tests keep working
        // if the home list's order changes.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(list.getAdapter().getItem(i)))
                shadowOf(list).performItemClick(i);
        // The screen is built from the intent the home screen actually started, with the same
        // component and extras a real tap would give.
        controller = Robolectric.buildActivity(Audio288585.class, shadowOf(home).getNextStartedActivity()).setup();
        // Delivers the service starts that the screen made while starting, so its playlist is
        // loaded before the test looks at it.
        services.run();
        return controller.get();
    }

    private List<View> rows() {
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // Robolectric gives the RecyclerView no size of its own; measuring and laying it out at
        // 720 × 1000 makes it bind its rows. Only rows that fit in that height are returned, so
        // all five must fit.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 1000);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < recycler.getChildCount(); i++)
            rows.add(recycler.getChildAt(i));
        return rows;
    }

    private static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        // A hidden label reads as "", so a check for "" passes whether the text is empty or the
        // view is not visible.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private String text(int id) {
        // Searches the whole window, toolbar included, rather than only the content view.
        return text(controller.get().getWindow().getDecorView(), id);
    }

    private boolean visible(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        // After each click the services are run, so any start the click makes has been handled
        // before the next assertion.
        controller.get().findViewById(id).performClick();
        services.run();
    }

    /** Taps the row and lets the service prepare and start its track. */
    private void play(int row) {
        rows().get(row).performClick();
        services.run();
    }

    private void elapse(int millis) {
        // idleFor moves the main looper's clock ahead and runs the delayed posts that fall due,
        // such as progress updates; elapse(2000) takes the current time from 0:00 to 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        services.run();
    }

    private Menu optionsMenu() {
        // The options menu belongs to the screen's toolbar, so it is read from the toolbar rather
        // than from the activity.
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
    }

    private void chooseOption(int id) {
        // performIdentifierAction runs the item's action just as a tap on it would.
        optionsMenu().performIdentifierAction(id, 0);
        services.run();
    }

    /** Long-presses the row and chooses the entry with the title from the menu the window shows. */
    private void chooseFromRowMenu(int row, int titleRes) {
        pickFromRowMenu(row, titleRes);
        services.run();
    }

    /** As chooseFromRowMenu, but the services and tasks that the choice starts are not run yet. */
    private void pickFromRowMenu(int row, int titleRes) {
        // The assertion fails if no long-press handler takes the press.
        assertTrue(rows().get(row).performLongClick());
        // Idling lets the row menu, which the long press shows through the main looper, appear.
        shadowOf(Looper.getMainLooper()).idle();
        // The row menu is a framework AlertDialog, while the track-info dialog checked later is
        // the support version.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int chosen = -1;
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if (entries.getAdapter().getItem(i).toString().equals(app.getString(titleRes)))
                chosen = i;
        shadowOf(entries).performItemClick(chosen);
    }

    @Test
    public void listsItsTracks() {
        open();

        List<String> titles = new ArrayList<String>();
        for (View row : rows())
            titles.add(text(row, R.id.row_title) + " / " + text(row, R.id.row_description));
        // The five rows in order, each read as title and description.
        assertEquals(Arrays.asList("Morning Tone / A soft 440 Hz tone", "Evening Chime / A plucked C chime",
                "Harbour Bells / Bells over the harbour at dusk", "Night Ferry / The low hum of the night ferry",
                "Harbour Radio / Live from the harbour"), titles);
        // Before any track is chosen, the title label shows "No track".
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysIt() {
        open();
        play(1);

        assertEquals("Evening Chime", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        // The 60000 ms length set in setUp shows as 1:00.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals("Playing", text(rows().get(1), R.id.row_state));
        elapse(2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseShowsPlayAndPlayResumes() {
        open();
        play(0);

        click(R.id.pause);
        assertTrue(visible(R.id.play));
        // The service instance is the one AppServices bound to the screen, so its state is the
        // state the screen shows.
        assertEquals(AudioService.PlaybackState.Paused, services.get(AudioService.class).getPlaybackState());
        assertEquals("Paused", text(rows().get(0), R.id.row_state));

        click(R.id.play);
        assertTrue(visible(R.id.pause));
        assertEquals("Morning Tone", text(R.id.track_title));
    }

    @Test
    public void theTimeStopsBlinkingWhenTheScreenStops() {
        open();
        play(0);
        click(R.id.pause);
        // The time view is held across the steps below because, after stop, the activity's lookups
        // are no longer used.
        View time = controller.get().findViewById(R.id.time_current);

        // Once the screen is paused and stopped, the time label must stay visible over four 500 ms
        // steps. Checking after each step catches any blink that is still posted.
        controller.pause().stop();

        for (int i = 0; i < 4; i++) {
            elapse(500);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        open();
        play(0);

        // Next goes from row 0 to row 1 and previous goes back again; playing must go on through
        // both.
        click(R.id.next);
        assertEquals("Evening Chime", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Tone", text(R.id.track_title));
        assertTrue(services.get(AudioService.class).isPlaying());
    }

    @Test
    public void stopEndsPlayback() {
        open();
        play(0);

        // Stop is chosen from the toolbar menu; afterwards the time, title and row state are all
        // reset.
        chooseOption(R.id.stop);
        assertTrue(visible(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(services.get(AudioService.class).isStopped());
        assertEquals("", text(rows().get(0), R.id.row_state));
    }

    @Test
    public void seekingMovesThePlayer() {
        open();
        play(0);

        SeekBar seekBar = (SeekBar) controller.get().findViewById(R.id.seekbar);
        // The change listener is called directly with fromUser set to true, as a drag would call
        // it. 30000 ms gives a position of 30000 / 1000 = 30 and a label of "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        services.run();

        assertEquals(30, services.get(AudioService.class).getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuChangeTheIndicatorsAndAreKept() {
        open();
        ImageView play = (ImageView) controller.get().findViewById(R.id.play);
        ImageView shuffle = (ImageView) controller.get().findViewById(R.id.indicator_shuffle);
        // An indicator reads as on when its colour filter is the same as the play button's, so at
        // first the shuffle indicator must differ.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        chooseOption(R.id.shuffle_mode_on);
        chooseOption(R.id.repeat_mode_single);
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertRepeatOne();

        // recreate() goes through saving and restoring instance state, and run() lets the new
        // activity bind again. The views are looked up again because the old ones belong to the
        // destroyed activity.
        controller.recreate();
        services.run();
        play = (ImageView) controller.get().findViewById(R.id.play);
        shuffle = (ImageView) controller.get().findViewById(R.id.indicator_shuffle);
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertRepeatOne();
        // onPrepareOptionsMenu is called by hand so that the checked states are put on the toolbar
        // menu before they are read.
        controller.get().onPrepareOptionsMenu(optionsMenu());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    private void assertRepeatOne() {
        ImageView repeat = (ImageView) controller.get().findViewById(R.id.indicator_repeat);
        // getCreatedFromResId gives the drawable resource that the indicator was loaded from, here
        // the repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(((ImageView) controller.get().findViewById(R.id.play)).getColorFilter(), repeat.getColorFilter());
    }

    @Test
    public void refreshSendsTheArraysToExpandAndShowsTheError() {
        open();
        // With the feed file deleted, the refresh cannot expand the playlist.
        assertTrue(new File(web.getRoot(), "podcast/audio288585.xml").delete());

        // The services are not run yet, so the EXPAND start is still queued; peek reads it without
        // taking it off the queue.
        assertTrue(optionsMenu().performIdentifierAction(R.id.refresh, 0));
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals("com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.action.EXPAND", expand.getAction());
        // The extras use a shared PlaylistManager prefix, while the action name includes the
        // screen.
        String extra = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.";
        assertEquals(R.array.Audio288585_track_files, expand.getIntExtra(extra + "FILES_RES_ID", 0));
        assertEquals(R.array.Audio288585_track_titles, expand.getIntExtra(extra + "TITLES_RES_ID", 0));
        assertEquals(R.array.Audio288585_track_descriptions, expand.getIntExtra(extra + "DESCRIPTIONS_RES_ID", 0));
        assertEquals(R.array.Audio288585_track_types, expand.getIntExtra(extra + "TRACK_TYPES_RES_ID", 0));
        // The refresh item has an action view set while the refresh is running.
        assertNotNull(optionsMenu().findItem(R.id.refresh).getActionView());

        services.run();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio288585_PlaylistManager.readStatus(app));
        // Once the failed expansion has been delivered, the status is ERROR_EXPANDING, the action
        // view is removed and the five rows stay.
        assertNull(optionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(5, rows().size());
    }

    @Test
    public void refreshWhilePlayingKeepsTheCurrentTrackWhereTheFeedMovedIt() throws IOException {
        open();
        play(2);
        Playlist before = services.get(AudioService.class).getPlaylist();
        // In the new feed, Dawn Chorus comes before Harbour Bells, so the track that was playing
        // at index 2 is expected at index 3, with Night Ferry after it.
        feedHas("Dawn Chorus", "night_ferry.ogg", "Harbour Bells", "harbour_bells.ogg", "Night Ferry", "night_ferry.ogg");

        assertTrue(optionsMenu().performIdentifierAction(R.id.refresh, 0));
        services.run();

        Playlist playing = services.get(AudioService.class).getPlaylist();
        // The service gets a new Playlist object rather than a changed copy of the old one, and
        // its current index follows the playing track.
        assertNotSame(before, playing);
        assertEquals(3, playing.getCurrentIndex());
        assertEquals("", text(rows().get(2), R.id.row_state));
        assertEquals("Playing · Streaming", text(rows().get(3), R.id.row_state));
        click(R.id.next);
        assertEquals("Night Ferry", text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        // setUp makes every file descriptor's data source "asset", so these tags apply to any
        // track read from the assets, such as row 0.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();

        chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
        // The tags are read while the test keeps waiting, so await repeats run() until the support
        // AlertDialog showing the info is the latest dialog.
        services.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Morning Tone", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A soft 440 Hz tone", text(info, R.id.description_text));
    }

    @Test
    public void theWaitingDialogRestoredBeforeThePlaylistLoadsEndsTheWait() {
        open();
        // Only picked, not run, so the waiting dialog is still open when the activity is
        // recreated.
        pickFromRowMenu(0, R.string.audio_context_menu_track_info);

        controller.recreate();
        // Android brings the open waiting dialog back by preparing it again; Robolectric's dialogs
        // are not kept across a recreation, so the test shows it as the restore would.
        controller.get().showDialog(3);
        services.run();

        Dialog waiting = shadowOf(controller.get()).getDialogById(3);
        // Passes if the dialog with id 3 is gone or no longer showing once the playlist has
        // loaded.
        assertTrue(waiting == null || !waiting.isShowing());
    }

    @Test
    public void trackInfoOfAnUnreadableTrackIsAToast() throws Exception {
        open();
        // Robolectric matches the exception by data source, so the URL and the empty header map
        // must equal what the app passes when it reads row 2.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(EPISODE, new HashMap<String, String>()),
                new IllegalArgumentException());

        chooseFromRowMenu(2, R.string.audio_context_menu_track_info);
        services.await(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsATrackAsNotificationSound() {
        // Write permission and mounted storage are set up before opening. The live-stream test
        // below sets them up the same way, so its toast there cannot come from these checks
        // failing.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();

        chooseFromRowMenu(1, R.string.audio_context_menu_notification_sound);

        // A default notification URI appears only once the chosen track has been set as the sound.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus() throws Exception {
        open();

        chooseFromRowMenu(4, R.string.audio_context_menu_track_info);
        services.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        String newLine = System.getProperty("line.separator");
        // The title joins the stream's name and a second line from the live stream's host,
        // separated by a blank line made with the platform line separator.
        assertEquals("Harbour Radio" + newLine + newLine + "Harbour Radio - Evening Tide", text(info, R.id.title_text));
        // Only the start is checked, because the rest of the status text is not fixed by the test.
        assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void refusesToSetALiveStreamAsASound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();

        chooseFromRowMenu(4, R.string.audio_context_menu_notification_sound);

        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // A refusal must leave no default notification sound behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsListeningTo() {
        open();
        play(0);

        chooseOption(R.id.share);

        // The share choice's ACTION_SEND is only recorded, so it is read back from the activity's
        // shadow.
        Intent send = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Morning Tone", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayPlaysTheCopyAndDeleteRemovesIt() throws Exception {
        // Mounted external storage is needed for the cache to write its copy of the episode.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // Declared final so the await lambdas below can use them.
        final AudioCacheService cache = services.get(AudioCacheService.class);
        final AudioService player = services.get(AudioService.class);

        chooseFromRowMenu(2, R.string.audio_context_menu_download);
        // The download runs while the test waits, so await repeats run() until the player is
        // playing the finished copy.
        services.await(() -> player.isPlaying());
        File copy = new File(cache.getFilePath(EPISODE));
        assertTrue(copy.isFile());
        assertTrue(cache.isCached(EPISODE));
        assertEquals("Harbour Bells", text(R.id.track_title));
        // Not streaming, because the player is playing the local copy.
        assertFalse(player.isStreaming());
        assertEquals("Playing", text(rows().get(2), R.id.row_state));

        chooseFromRowMenu(2, R.string.audio_context_menu_delete);
        // Once the copy is deleted, the cache reports the episode as READY again.
        services.await(() -> cache.getStatus(EPISODE) == CacheItem.CacheState.READY);
        assertFalse(copy.exists());
    }

    @Test
    public void keepsItsStateAcrossARotation() {
        open();
        play(0);

        // After a rotation and rebinding, the rows, the title, the pause button, the row state and
        // the total time must all show the running track again.
        controller.recreate();
        services.run();

        assertEquals(5, rows().size());
        assertEquals("Morning Tone", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertEquals("Playing", text(rows().get(0), R.id.row_state));
        assertEquals("1:00", text(R.id.time_total));
    }
}
