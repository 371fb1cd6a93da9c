/*
 * Tests the audio player service as a screen drives it, with time controlled by Robolectric's
 * paused main looper. setUp gives every media source the same length and binds the service, with
 * the cache service's binder registered in advance. It records each broadcast the screens listen
 * for in a list. send() delivers an action through the service controller and idles the looper, so
 * the state changes it triggers are recorded before the test checks them. finishTrack() moves the
 * clock past a track's end, which drives the repeat modes. states() drains the recorded broadcasts
 * and returns only the state names.
 */
package com.selroren.dsfchgktjigbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven as a screen drives it: bound with the START intent, handed a playlist of the
 * two bundled Audio288585 tracks, then sent the actions it hands out. The screens' broadcast filter
 * records what it reports. Robolectric's MediaPlayer plays every source for TRACK_MS.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every source reports 3000 ms, so finishTrack and the seek to 1500 (halfway) depend on this
     * value.
     */
    private static final int TRACK_MS = 3000;
    private static final String EXTRA = "com.selroren.dsfchgktjigbf.extra.";

    /**
     * Filled by the receiver on the main looper; states() empties it, and some tests clear it
     * directly.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Duration 3000 ms and preparation delay 0, so a track becomes ready as soon as
                // the looper runs.
                return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
            }
        });
        IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
        filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
        filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
        filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
        // With the default category in the filter, broadcasts that carry it still match; ones with
        // no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                "Audio288585/playlist_772388_703316_288585", "Audio288585");
        expander.items.add(new AudioItem("Morning Tone", null, "morning_tone.ogg", AudioItem.TrackType.ASSET,
                null, null, null, null));
        expander.items.add(new AudioItem("Evening Chime", null, "evening_chime.ogg", AudioItem.TrackType.ASSET,
                null, null, null, null));
        playlist = expander.build();

        Intent start = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, app, AudioService.class);
        start.putExtra(EXTRA + "PLAYER_TYPE", 0);
        // the service binds the cache service, which holds the tracks' offline copies
        Intent cache = new Intent(app, AudioCacheService.class);
        // Robolectric returns a binder for bindService only when one is registered for that
        // intent, so the cache service's binder is supplied here before AudioService binds it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cache));
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder keeps a reference to the service, which gives the test the instance behind
        // the controller.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        // Autoplay is off, so binding with a playlist must not start playback; the first test
        // checks this.
        service.setAutoPlay(false);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index sends the bare action, as pause, stop, next and previous are sent.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
            intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        }
        // Each command gets a new start id, as it would from the framework.
        controller.withIntent(intent).startCommand(0, ++startId);
        // idle() runs the posted work without moving the clock, so the position does not advance
        // between commands.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // Moving the clock 3010 ms, 10 ms past the track's length, lets the player report
        // completion and the service act on its repeat mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 10));
    }

    /** The STATE extras of the STATE_CHANGED broadcasts since the last call. */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("STATE_CHANGED"))
                states.add(intent.getStringExtra(EXTRA + "STATE"));
        // Every recorded broadcast is cleared, not just the state ones, so later index checks on
        // broadcasts start from what came next.
        broadcasts.clear();
        return states;
    }

    private static List<String> list(String... values) {
        List<String> list = new ArrayList<String>();
        for (String value : values)
            list.add(value);
        return list;
    }

    @Test
    public void playsPausesSeeksResumesAndStops() {
        // Flushes anything the bind posted, so the empty check covers work queued during setup
        // too.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("binding alone plays nothing", broadcasts.isEmpty());
        assertTrue(service.isStopped());
        assertSame(playlist, service.getPlaylist());

        send(service.getPlayAction(), 0);
        // One play command gives two states, Preparing and then Playing, since preparation has no
        // delay.
        assertEquals(list("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        assertTrue(service.hasTrack());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals("Morning Tone", service.getNowPlayingText());
        // The duration comes from the media info provider set up in setUp.
        assertEquals(TRACK_MS, service.getDuration());

        // The interstitial helper keeps the item a Paused broadcast carries.
        InterstitialHelperBase.registerReceiver(app);
        // The helper's receiver must be registered before the pause broadcast is sent and removed
        // afterwards, so it keeps only this pause's item.
        InterstitialHelperBase.capturePausedItem = true;
        send(service.getPauseAction(), -1);
        InterstitialHelperBase.unregisterReceiver(app);
        assertEquals(list("Paused"), states());
        assertEquals("morning_tone.ogg", InterstitialHelperBase.pausedItem.uri);
        assertTrue(service.isPaused());

        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // The earlier states() call cleared the list, so the seek's broadcast is the first entry.
        assertEquals("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED", broadcasts.get(0).getAction());
        assertEquals(1500, broadcasts.get(0).getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals(1500, service.getPosition());
        broadcasts.clear();

        // Play on the paused track resumes it where it was.
        send(service.getPlayAction(), 0);
        assertEquals(list("Playing"), states());
        // The clock did not move while paused, so play resumes at the same 1500 ms.
        assertEquals(1500, service.getPosition());

        send(service.getStopAction(), -1);
        assertEquals(list("Stopped"), states());
        assertFalse(service.hasTrack());
        // Once stopped there is no track, and both position and duration report -1.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextAndPreviousMoveBetweenTracks() {
        send(service.getPlayAction(), 0);
        broadcasts.clear();

        send(service.getNextAction(), -1);
        // The track change is announced before the new now-playing text, and both come before the
        // state changes.
        assertEquals("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED", broadcasts.get(0).getAction());
        assertEquals("Evening Chime", broadcasts.get(1).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(list("Preparing", "Playing"), states());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // The playlist's own index follows the service, so the two stay in step.
        assertEquals(1, playlist.getCurrentIndex());

        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatOffPlaysOnThenStopsAfterTheLast() {
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 0);
        // Discards the states of the first play, so the next check sees only what the track's end
        // causes.
        states();

        finishTrack();
        assertEquals(list("Preparing", "Playing"), states());
        assertSame(playlist.getItem(1), service.getCurrentItem());

        finishTrack();
        // After the last track ends with repeat off, playback stops and the index stays at the
        // last track, 1.
        assertEquals(list("Stopped"), states());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysTheTrack() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        states();

        finishTrack();
        assertEquals(list("Preparing", "Playing"), states());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        // The repeat mode set on the service is the playlist's field, so both read the same value.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
    }

    @Test
    public void repeatAllWrapsToTheFirst() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starting on the last track, index 1, means the first track end tests the wrap-around.
        send(service.getPlayAction(), 1);
        states();

        finishTrack();
        assertEquals(list("Preparing", "Playing"), states());
        assertSame(playlist.getItem(0), service.getCurrentItem());
    }

    @Test
    public void missingTrackReportsAnErrorAndStops() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio288585/missing", "Missing");
        // No asset with this name exists in the folder, so preparing the track fails.
        expander.items.add(new AudioItem("Gone", null, "gone.ogg", AudioItem.TrackType.ASSET, null, null, null, null));
        service.setPlaylist(expander.build());

        send(service.getPlayAction(), 0);
        String error = null;
        // Keeps the last ERROR broadcast's message; the assert expects "Unable to play " followed
        // by the track title.
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("ERROR"))
                error = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
        assertEquals("Unable to play Gone", error);
        // The failure goes straight from Preparing to Stopped, with no Playing in between.
        assertEquals(list("Preparing", "Stopped"), states());
        assertTrue(service.isStopped());
    }
}
