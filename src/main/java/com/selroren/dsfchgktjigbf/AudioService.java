package com.selroren.dsfchgktjigbf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands over with setPlaylist. Screens bind to it and
 * send the play, pause, stop, next and previous actions it hands out; it reports back through the
 * STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR broadcasts.
 * A remote track whose complete copy is in AudioCacheService's cache plays from that file; a track of
 * the playlist that the cache reports downloaded (or already cached) with AUTOPLAY starts playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_START = "com.selroren.dsfchgktjigbf.audio.action.START";
    private static final String ACTION_PLAY = "com.selroren.dsfchgktjigbf.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.selroren.dsfchgktjigbf.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.selroren.dsfchgktjigbf.audio.action.STOP";
    private static final String ACTION_NEXT = "com.selroren.dsfchgktjigbf.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.selroren.dsfchgktjigbf.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.selroren.dsfchgktjigbf.extra.TRACK_INDEX";

    /** Track index a START command plays when auto-play is on. */
    public int startIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean prepared;
    private boolean streaming;
    private boolean autoPlay;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Until this runs, cacheService is null and cachedCopy returns null, so remote tracks
            // stream instead of using the cache.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a cache report with AUTOPLAY, for a URI in the current list, starts playback,
            // and it replaces whatever is playing.
            if (playlist != null && intent.getBooleanExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false)) {
                int index = playlist.indexOfUri(intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI"));
                if (index != -1)
                    playTrack(index);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The cache binding is made here so cached copies can be found. Tracks started before it
        // connects play from the network.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.selroren.dsfchgktjigbf.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(cacheReceiver, filter);
    }

    /**
     * Binding never starts playback by itself; only with auto-play on does a START intent play
     * the track at startIndex.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && ACTION_START.equals(intent.getAction()) && autoPlay)
            playTrack(startIndex);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // With no index extra, the playlist's current index plays, or 0 without a list. play
            // turns an invalid index into 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : 0);
            play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // A track is loaded only when next actually moved the index, so at the end of the
                // list nothing restarts.
                int index = playlist.getCurrentIndex();
                playlist.next(Playlist.AdvanceReason.MANUAL);
                if (playlist.getCurrentIndex() != index)
                    playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                int index = playlist.getCurrentIndex();
                playlist.previous();
                if (playlist.getCurrentIndex() != index)
                    playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_START.equals(action) && autoPlay) {
            playTrack(startIndex);
        }
        // A killed service is not restarted. The playlist lives only in memory and would be gone
        // anyway.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Null until a screen hands one over. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the very object handed over, without starting playback. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The item loaded in the player, or null before the first play. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track plays from the network. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    /** True once a track is prepared in the player, until it is stopped. */
    public boolean hasTrack() {
        return prepared;
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getPosition() {
        // prepared is set only in onPrepared, so when it is true the player exists.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when no track is prepared or the track has none (a live stream). */
    public int getDuration() {
        if (!prepared)
            return -1;
        int duration = player.getDuration();
        // A value of zero or below, as for a stream with no length, becomes -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int ms) {
        if (prepared)
            player.seekTo(ms);
    }

    /** The mode is the playlist's, as next and previous follow it there. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        // Without a playlist the mode is kept only here, and getRepeatMode returns it.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Title of the current track (its URI when it has none); empty with no track. */
    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        if (currentItem.title != null && currentItem.title.length() > 0)
            return currentItem.title;
        return currentItem.uri != null ? currentItem.uri : "";
    }

    /**
     * A paused track at the requested index resumes, one already playing or preparing there goes
     * on (also when the list was handed over again as a reloaded copy); any other index starts that
     * track. An invalid index plays the first track.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0)
            return;
        if (!playlist.isValidIndex(index))
            index = 0;
        // Because areSame compares kind, URI and title, a reloaded list's copy of the playing
        // track counts as current. The reference then moves to the new list's object.
        if (AudioItem.areSame(playlist.getItem(index), currentItem) && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            currentItem = playlist.getItem(index);
            // A Preparing track is left alone; onPrepared starts it.
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playTrack(index);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // reset keeps the player object for playTrack to reuse; only onDestroy releases it.
        if (player != null)
            player.reset();
        prepared = false;
        if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
        // This ends only the started state. While screens stay bound, the service keeps running.
        stopSelf();
    }

    /** Loads the track at index and plays it once prepared. */
    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // prepared is cleared before reset, so getPosition, getDuration and seekTo leave the
        // player alone while it loads.
        prepared = false;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        } else {
            player.reset();
        }
        String copy = cachedCopy(currentItem);
        // This is set before the broadcasts, so a receiver that asks isStreaming on TRACK_CHANGED
        // sees the new track's value.
        streaming = currentItem.isRemote() && copy == null;
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        // The state is Preparing before the data source is set, so a failure below moves it on to
        // Stopped through fail.
        setState(PlaybackState.Preparing);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                fd.close();
            } else if (copy != null) {
                player.setDataSource(copy);
            } else {
                player.setDataSource(this, Uri.parse(currentItem.uri));
            }
            // prepareAsync returns at once. Playback starts in onPrepared, and preparation errors
            // arrive through onError.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    /** Path of the item's complete cached copy, or null when there is none. */
    private String cachedCopy(AudioItem item) {
        if (cacheService == null || !item.isRemote() || !cacheService.isCached(item.uri))
            return null;
        String path = cacheService.getFilePath(item.uri);
        // The cache may list a path whose file is gone. Such a track then streams.
        return new File(path).isFile() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on as the repeat mode says: the same track, the next one, or a stop after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
            return;
        }
        int index = playlist.getCurrentIndex();
        // ONE_TRACK replays the same index. Any other mode advances, and with OFF a list that does
        // not move on stops after the last track.
        if (getRepeatMode() != Playlist.RepeatMode.ONE_TRACK) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            if (playlist.getCurrentIndex() == index && getRepeatMode() == Playlist.RepeatMode.OFF) {
                stop();
                return;
            }
            index = playlist.getCurrentIndex();
        }
        playTrack(index);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        sendBroadcast(newBroadcast("POSITION_CHANGED")
                .putExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", mp.getCurrentPosition()));
    }

    private void fail() {
        sendBroadcast(newBroadcast("ERROR").putExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, getNowPlayingText())));
        stop();
    }

    /** A paused state carries the paused item. The playlist keeps the state for its rows. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = state;
        Intent intent = newBroadcast("STATE_CHANGED").putExtra("com.selroren.dsfchgktjigbf.extra.STATE", state.name());
        // Only a Paused broadcast carries the item.
        if (state == PlaybackState.Paused)
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        // The action is the prefix plus the name; for example, "ERROR" gives
        // "com.selroren.dsfchgktjigbf.broadcast.ERROR".
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
