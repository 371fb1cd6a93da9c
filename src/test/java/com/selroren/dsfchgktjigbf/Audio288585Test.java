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

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The Audio288585 screen, opened from the home screen, with its services run by AppServices. Its
 * podcast feed (example.com) is served from 127.0.0.1 through a proxy; the feed's one episode is a
 * remote track on the same server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio288585Test {
    private static final byte[] EPISODE = "OggS episode".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ProxySelector oldProxy;
    private volatile int feedStatus = 200;
    private AppServices services;
    private ActivityController<Audio288585> controller;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        oldProxy = ProxySelector.getDefault();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("example.com".equals(uri.getHost()) ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        Audio288585_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // the data source of every descriptor (the assets) is "asset", to give the assets tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        services = new AppServices();
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(oldProxy);
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/podcast/audio288585.xml") && feedStatus == 200) {
            body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Tones</title>"
                    + "<item><title>Episode One</title><description>The first episode</description>"
                    + "<enclosure url=\"" + episodeUri() + "\" type=\"audio/ogg\" length=\"12\"/></item>"
                    + "</channel></rss>").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
        } else if (path.equals("/episode.ogg")) {
            body = EPISODE;
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        }
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private String episodeUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/episode.ogg";
    }

    /** Opens the screen from the home screen, as a user does, and lets it load its playlist. */
    private Audio288585 open() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.home_list);
        String title = app.getString(R.string.Audio288585_activity_title);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(list.getAdapter().getItem(i)))
                shadowOf(list).performItemClick(i);
        controller = Robolectric.buildActivity(Audio288585.class, shadowOf(home).getNextStartedActivity()).setup();
        services.run();
        return controller.get();
    }

    private List<View> rows() {
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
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
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private String text(int id) {
        return text(controller.get().getWindow().getDecorView(), id);
    }

    private boolean visible(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        services.run();
    }

    /** Taps the row and lets the service prepare and start its track. */
    private void play(int row) {
        rows().get(row).performClick();
        services.run();
    }

    private void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        services.run();
    }

    private Menu optionsMenu() {
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
    }

    private void chooseOption(int id) {
        optionsMenu().performIdentifierAction(id, 0);
        services.run();
    }

    /** Long-presses the row and chooses the entry with the title from the menu the window shows. */
    private void chooseFromRowMenu(int row, int titleRes) {
        assertTrue(rows().get(row).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int chosen = -1;
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if (entries.getAdapter().getItem(i).toString().equals(app.getString(titleRes)))
                chosen = i;
        shadowOf(entries).performItemClick(chosen);
        services.run();
    }

    @Test
    public void listsItsTracks() {
        open();

        List<String> titles = new ArrayList<String>();
        for (View row : rows())
            titles.add(text(row, R.id.row_title) + " / " + text(row, R.id.row_description));
        assertEquals(Arrays.asList("Morning Tone / A soft 440 Hz tone", "Evening Chime / A plucked C chime",
                "Episode One / The first episode"), titles);
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysIt() {
        open();
        play(1);

        assertEquals("Evening Chime", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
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
        assertEquals(AudioService.PlaybackState.Paused, services.get(AudioService.class).getPlaybackState());
        assertEquals("Paused", text(rows().get(0), R.id.row_state));

        click(R.id.play);
        assertTrue(visible(R.id.pause));
        assertEquals("Morning Tone", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        open();
        play(0);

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

        chooseOption(R.id.stop);
        assertTrue(visible(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(services.get(AudioService.class).isStopped());
    }

    @Test
    public void seekingMovesThePlayer() {
        open();
        play(0);

        SeekBar seekBar = (SeekBar) controller.get().findViewById(R.id.seekbar);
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
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        chooseOption(R.id.shuffle_mode_on);
        chooseOption(R.id.repeat_mode_single);
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertRepeatOne();

        controller.recreate();
        services.run();
        play = (ImageView) controller.get().findViewById(R.id.play);
        shuffle = (ImageView) controller.get().findViewById(R.id.indicator_shuffle);
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertRepeatOne();
        controller.get().onPrepareOptionsMenu(optionsMenu());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    private void assertRepeatOne() {
        ImageView repeat = (ImageView) controller.get().findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(((ImageView) controller.get().findViewById(R.id.play)).getColorFilter(), repeat.getColorFilter());
    }

    @Test
    public void refreshSendsTheArraysToExpandAndShowsTheError() {
        open();
        feedStatus = 404;

        assertTrue(optionsMenu().performIdentifierAction(R.id.refresh, 0));
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals("com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.action.EXPAND", expand.getAction());
        String extra = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.";
        assertEquals(R.array.Audio288585_track_files, expand.getIntExtra(extra + "FILES_RES_ID", 0));
        assertEquals(R.array.Audio288585_track_titles, expand.getIntExtra(extra + "TITLES_RES_ID", 0));
        assertEquals(R.array.Audio288585_track_descriptions, expand.getIntExtra(extra + "DESCRIPTIONS_RES_ID", 0));
        assertEquals(R.array.Audio288585_track_types, expand.getIntExtra(extra + "TRACK_TYPES_RES_ID", 0));
        assertNotNull(optionsMenu().findItem(R.id.refresh).getActionView());

        services.run();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio288585_PlaylistManager.readStatus(app));
        assertNull(optionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(3, rows().size());
    }

    @Test
    public void refreshWhilePlayingKeepsTheCurrentTrack() {
        open();
        play(1);
        Playlist before = services.get(AudioService.class).getPlaylist();

        assertTrue(optionsMenu().performIdentifierAction(R.id.refresh, 0));
        services.run();

        Playlist playing = services.get(AudioService.class).getPlaylist();
        assertNotSame(before, playing);
        assertEquals(1, playing.getCurrentIndex());
        assertEquals("Playing", text(rows().get(1), R.id.row_state));
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();

        chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
        services.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Morning Tone", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A soft 440 Hz tone", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnUnreadableTrackIsAToast() throws Exception {
        open();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(episodeUri(), new HashMap<String, String>()),
                new IllegalArgumentException());

        chooseFromRowMenu(2, R.string.audio_context_menu_track_info);
        services.await(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsATrackAsNotificationSound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();

        chooseFromRowMenu(1, R.string.audio_context_menu_notification_sound);

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusesToSetALiveStreamAsASound() throws IOException {
        // the playlist saved on an earlier visit holds a live stream
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander("Audio288585/playlist_772388_703316_288585",
                "Tones");
        saved.items.add(new AudioItem("Radio", "Live", "http://127.0.0.1:" + server.getAddress().getPort() + "/live",
                AudioItem.TrackType.LIVE_STREAM, null, null, null, null));
        new Playlist.PlaylistLoader(saved.build()).save(app, "Audio288585_playlist.json");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        assertEquals("Radio", text(rows().get(0), R.id.row_title));

        chooseFromRowMenu(0, R.string.audio_context_menu_notification_sound);

        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsListeningTo() {
        open();
        play(0);

        chooseOption(R.id.share);

        Intent send = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Morning Tone", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndDeleteARemoteTracksCopy() throws Exception {
        open();
        final AudioCacheService cache = services.get(AudioCacheService.class);
        final String uri = episodeUri();

        chooseFromRowMenu(2, R.string.audio_context_menu_download);
        services.await(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADED);
        File copy = new File(cache.getFilePath(uri));
        assertTrue(copy.isFile());
        assertEquals("Downloaded", text(rows().get(2), R.id.row_state));

        chooseFromRowMenu(2, R.string.audio_context_menu_delete);
        services.await(() -> cache.getStatus(uri) == CacheItem.CacheState.READY);
        assertFalse(copy.exists());
    }

    @Test
    public void keepsItsStateAcrossARotation() {
        open();
        play(0);

        controller.recreate();
        services.run();

        assertEquals(3, rows().size());
        assertEquals("Morning Tone", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertEquals("Playing", text(rows().get(0), R.id.row_state));
        assertEquals("1:00", text(R.id.time_total));
    }
}
