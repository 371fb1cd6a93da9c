/*
 * Shows a shared playlist as RecyclerView rows and labels each row with a state built from the
 * playlist's current index and playerState plus a per-URI cache state. Cache states come by
 * broadcast into a map keyed by track URI. The receiver is registered only while the RecyclerView
 * is attached to a window, and each row with the reported URI is redrawn. The playlist object is
 * read directly on every bind, so a change to its playerState or current index shows only when
 * rows are rebound, for example after setPlaylist. A long press first lets the activity add its
 * items and then appends the row actions, whose group id names the action and whose item id is the
 * row position.
 */
package com.selroren.dsfchgktjigbf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The rows of an audio screen's playlist: each shows its track's title and description, and the
 * play state (the current track) and cache state of the track. A tap is passed on as
 * onItemClick(position); a long press builds the row's context menu through
 * onCreateTrackContextMenu(menu, position), so the chosen item reaches the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    // Row actions the audio screens handle in onContextItemSelected, by group id; the item id is
    // the row position.
    private static final int DOWNLOAD_ID = 11;
    private static final int CACHE_ID = 12;
    private static final int CANCEL_ID = 13;
    private static final int PLAY_ID = 14;
    private static final int RESUME_ID = 15;
    private static final int PAUSE_ID = 16;
    private static final int STOP_ID = 17;
    private static final int REVERT_TO_START_ID = 18;
    private static final int DELETE_ID = 19;

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    /** Cache state of each track URI, as AudioCacheService reports its changes. */
    private final Map<String, CacheItem.CacheState> cacheStates = new HashMap<String, CacheItem.CacheState>();
    /**
     * Guards against registering the receiver twice and against unregistering it when it is not
     * registered, which Context.unregisterReceiver rejects with an IllegalArgumentException; both
     * the window listener and the adapter attach and detach calls reach the same pair of methods.
     */
    private boolean receiving;

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FILE");
            String state = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATUS");
            // A broadcast without both extras is ignored.
            if (uri == null || state == null)
                return;
            // States stay in the map for URIs not in the current playlist, so they still apply
            // after setPlaylist; an unknown state name makes valueOf throw.
            cacheStates.put(uri, CacheItem.CacheState.valueOf(state));
            // Every row with that URI is redrawn, since the same URI may appear more than once.
            for (int i = 0; i < getItemCount(); i++)
                if (uri.equals(playlist.getUri(i)))
                    notifyItemChanged(i);
        }
    };

    /** Cache states are followed while the list is on screen. */
    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            startReceiving();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            stopReceiving();
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener, TrackContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist (or the same one changed) in the same rows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track of the row, or null when there is no such row. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed; the listener gets it as it is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
                // Runs after the activity's items, so the row actions come last; for a position
                // with no item, such as -1, nothing is added.
                addRowActions(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Assumes the position is a valid row, so the item is never null here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);

        String state = "";
        // A Stopped current track counts as having no play state, so it shows only its cache
        // state.
        if (playlist.isCurrentIndex(position) && playlist.playerState != null
                && playlist.playerState != AudioService.PlaybackState.Stopped)
            state = label(playlist.playerState);
        CacheItem.CacheState cacheState = cacheStates.get(item.uri);
        // the cache's play records (Playing, Streaming, Paused, Stopped) show only beside a play state
        boolean playRecord = cacheState != null && cacheState.compareTo(CacheItem.CacheState.PLAYING) >= 0;
        // Examples: a current Playing track that is DOWNLOADED shows "Playing · Downloaded"; a
        // current Playing track whose cache record is PLAYING shows just "Playing", because the
        // labels match; a row that is not current with a PAUSED record shows nothing. A NONE state
        // never shows.
        if (cacheState != null && cacheState != CacheItem.CacheState.NONE && !(playRecord && state.length() == 0)
                && !label(cacheState).equals(state))
            state = state.length() > 0 ? state + " · " + label(cacheState) : label(cacheState);
        holder.state.setText(state);
        // An empty label hides the state view entirely, so the row takes no space for it.
        holder.state.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds the play actions that suit the row's play state and, for a track that can be
     * downloaded, the actions on its cached copy.
     */
    private void addRowActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null)
            return;
        // Rows other than the current one get a null play state, so they offer only Play, with no
        // Stop or Revert.
        AudioService.PlaybackState playState = playlist.isCurrentIndex(position) ? playlist.playerState : null;
        if (playState == AudioService.PlaybackState.Playing || playState == AudioService.PlaybackState.Preparing) {
            menu.add(PAUSE_ID, position, 0, R.string.audio_context_menu_pause);
        } else if (playState == AudioService.PlaybackState.Paused) {
            menu.add(RESUME_ID, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(PLAY_ID, position, 0, R.string.audio_context_menu_play);
        }
        if (playState != null && playState != AudioService.PlaybackState.Stopped) {
            menu.add(STOP_ID, position, 0, R.string.audio_context_menu_stop);
            menu.add(REVERT_TO_START_ID, position, 0, R.string.audio_context_menu_revert_to_start);
        }
        if (item.isDownloadable()) {
            CacheItem.CacheState cacheState = cacheStates.get(item.uri);
            // While a download is queued or running, only Cancel is offered; otherwise Download
            // and Cache are. Delete is offered in both cases.
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(CANCEL_ID, position, 0, R.string.audio_context_menu_cancel);
            } else {
                menu.add(DOWNLOAD_ID, position, 0, R.string.audio_context_menu_download);
                menu.add(CACHE_ID, position, 0, R.string.audio_context_menu_cache);
            }
            menu.add(DELETE_ID, position, 0, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnAttachStateChangeListener(windowListener);
        // The RecyclerView may already be on screen when the adapter is set, and then no attach
        // event follows, so receiving starts at once.
        if (recyclerView.isAttachedToWindow())
            startReceiving();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        // Stops receiving when the adapter is removed, even if the list is still on screen.
        stopReceiving();
    }

    private void startReceiving() {
        if (!receiving) {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            context.registerReceiver(cacheReceiver, filter);
            receiving = true;
        }
    }

    private void stopReceiving() {
        if (receiving) {
            context.unregisterReceiver(cacheReceiver);
            receiving = false;
        }
    }

    /** "Playing", "Downloaded"... */
    private static String label(Enum<?> state) {
        String name = state.name();
        // Capitalises only the first letter of the constant name: DOWNLOADED gives "Downloaded",
        // PLAYING gives "Playing".
        return name.charAt(0) + name.substring(1).toLowerCase(Locale.US);
    }
}
