/*
 * Drives a music player screen: it shows a playlist in a RecyclerView, mirrors a bound
 * AudioService in a control bar (title, seek bar, times, play/pause, shuffle, repeat), and lets
 * the user play, cache, share or set tracks as ringtone, notification or alarm sounds. The
 * playlist is either built at once from string-array resources or, when Playlist.isExpandable says
 * so, loaded from a saved JSON file or expanded by Audio288456_PlaylistManager, whose results come
 * back as broadcasts. onStart binds AudioService and AudioCacheService and registers the
 * receivers; onStop saves, unbinds and unregisters, so service fields are usable only after the
 * connection callbacks run. This screen's playlist and the service's playlist are kept in step
 * through matches(), and broadcast-driven updates and prev/next routing depend on
 * isPlayingPlaylist(). Repeat and shuffle modes persist in shared preferences, and track-info
 * dialogs survive recreation through saved instance state.
 */
package com.selroren.dsfchgktjigbf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener for the control-bar buttons and the adapter's ItemClickListener
 * and TrackContextMenuListener; refreshList builds the PlaylistAdapter with this activity passed
 * as each listener, so row taps reach onItemClick and long presses reach onCreateTrackContextMenu.
 */
public class Audio288456 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
	// Context menu groups
	private static final int MENU_ID_RINGTONE = 1;
	/**
	 * Each constant is a menu group id. onCreateTrackContextMenu adds entries with the group set
	 * to one of these and the item id set to the track index, and onContextItemSelected switches
	 * on getGroupId() while reading the index back from getItemId(). Group ids must stay distinct,
	 * or two actions would run the same case.
	 */
	private static final int MENU_ID_NOTIFICATION_SOUND = 2;
	private static final int MENU_ID_ALARM_SOUND = 3;
	private static final int MENU_ID_SHARE = 4;
	private static final int MENU_ID_TRACK_INFO = 6;
	/**
	 * CACHE, DOWNLOAD, CANCEL_CACHE, PLAY, PLAY_TRACK, PAUSE, STOP, CLEAR_TRACK_PROGRESS and
	 * DELETE_CACHE are handled in onContextItemSelected but are not added by
	 * onCreateTrackContextMenu in this class.
	 */
	private static final int MENU_ID_CACHE = 11;
	private static final int MENU_ID_DOWNLOAD = 12;
	private static final int MENU_ID_CANCEL_CACHE = 13;
	private static final int MENU_ID_PLAY = 14;
	private static final int MENU_ID_PLAY_TRACK = 15;
	private static final int MENU_ID_PAUSE = 16;
	private static final int MENU_ID_STOP = 17;
	private static final int MENU_ID_CLEAR_TRACK_PROGRESS = 18;
	private static final int MENU_ID_DELETE_CACHE = 19;
	
	/**
	 * True when Playlist.isExpandable reports it for the track type and file arrays; then the list
	 * is loaded or expanded through Audio288456_PlaylistManager, the refresh action is shown, and
	 * onStop and onRestart save and reload it. False means the list is built directly from
	 * resources in onCreate. Kept across recreation under "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	
	/**
	 * When true, the next refreshList or the player connection's onServiceConnected starts track 0
	 * and clears the flag; onCreate resets it to false on each creation.
	 */
	private boolean pendingRefresh;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Remembers that the refresh spinner was requested before refreshMenuItem existed;
	 * onCreateOptionsMenu calls showRefreshButton when it is set, and hideRefreshButton clears it.
	 * Saved as "StartProgressWhenActionReady" so a spinner requested during an expansion comes
	 * back after recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it; set from
	 * playlistExpandable in onCreate and saved as "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
	
	private static boolean firstLaunch 	= true;
	/**
	 * Static, so one ParentChecker is shared by every instance of this screen; isParentReachable
	 * queries it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private CacheLoader pendingCacheJob;
	/**
	 * Usable only while cacheBound is true; set from the binder's serviceRef in cacheConnection
	 * and read, through the activity reference, by CacheRefreshTask on its worker thread.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Refreshed from PodcastPreferences.getDefaultPlayMode in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * The list the adapter shows. When it matches the service's list, onServiceConnected replaces
	 * it with the service's own instance, so the activity and the service then share one object
	 * and its current index, shuffle order and player state.
	 */
	private Playlist playlist;
	/**
	 * Set by playerConnection and cleared only in onDestroy. Each use in this class is preceded by
	 * a null check or by isPlayingPlaylist(), which includes one.
	 */
	private AudioService audioService;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Tints for the control bar; applyToolbarColor recomputes both, with inactiveColor used for
	 * the shuffle and repeat indicators in their off state and activeColor for the other controls.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; saved as
	 * "StatusText" and compared with R.string.no_track to decide whether a stopped player should
	 * blank the title.
	 */
	private String statusText;
	
	/**
	 * serviceBinding is set before bindService so that another onStart while the connection is
	 * still pending does not bind again; when onStop unbinds it clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	
	/**
	 * All five switches start true and nothing in this class changes them; they gate which
	 * context-menu entries are added and whether their selections act, and shareActionEnabled
	 * decides whether the toolbar share item is kept.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	
	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads the scroll position of its R.id.scrollview child.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Text for the track-info dialog, filled by fillTrackInfo or by the tag callback and written
	 * to the saved state so onPrepareDialog can rebuild the same dialog after recreation; sections
	 * whose text is empty or null are hidden.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, captured only while the dialog is showing and reset to 0
	 * whenever fresh info is displayed.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. Set before showDialog(3), saved as the "GettingTrackInfo"
	 * parcelable, and read by onPrepareDialog for dialog 3 to start the fetch; cleared when the
	 * fetch ends or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Response text from the last metadata fetch that failed with code -3 or -1;
	 * shouldFetchMetadata skips a fetch whose url equals it. Declared volatile because it is
	 * written from the fetch task's listener and read elsewhere.
	 */
	volatile String lastBadHtml;
	/**
	 * The running metadata task, if any; cancelled by onDestroy and by cancelling the progress
	 * dialog.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * Null until onCreateOptionsMenu runs and null again when the refresh action is removed;
	 * showRefreshButton and hideRefreshButton swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * At most one refresh runs: updateCacheStates cancels the previous task before starting a new
	 * one, and onStop cancels and drops it.
	 */
	private CacheRefreshTask cacheRefreshTask;
	
	private boolean blinkVisible = false;
	/**
	 * Drives the paused-time blink; started on Paused, and stopped with the time view forced
	 * visible on Preparing, Playing, Stopped and in onStop.
	 */
	private BlinkTimer blinkHandler;
	
	/**
	 * Created when the activity object is constructed, which for an Activity is on the main
	 * thread, so runnables posted to it run there; track-info results are posted through it so
	 * dialog changes happen on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 means not yet looked up; onCreate resolves it once through AppInfo.getLabelId, and share
	 * text uses the label as a fallback.
	 */
	int appLabelId = -1;
	private int displayRotation = -1;
	
	
	// Permission request codes
    private int pendingPermissionCode = -1;
    /**
     * Together with pendingPermissionCode, -1 means no sound-setting request is in progress.
     */
    private int pendingTrackIndex = -1;
	
	
	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it when
	 * null, and onStop unregisters it and sets it back to null, so repeated start/stop pairs never
	 * register one twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	
	/**
	 * Builds the blink runnable and both service connections up front; they are inner objects
	 * holding this activity, so their callbacks work directly on its fields.
	 */
	public Audio288456()
	{
		super();
		
		// Each tick flips the current-time view: with blinkVisible false the view is hidden and
		// the flag becomes true, on the next tick it is shown and the flag becomes false again.
		this.blinkHandler = new BlinkTimer(new Runnable() {
			
			@Override
			public void run() {
				boolean newVisible = false;
				
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					
					blinkVisible = !blinkVisible ? true : newVisible;
				}
			}
		});
		
		// Connection to AudioService. On connect it refreshes the seek bar, resumes blinking if
		// paused, reconciles the service's playlist with this screen's and redraws the shuffle and
		// repeat indicators.
		this.playerConnection = new ServiceConnection() 
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder svc) 
			{
				// The binder is cast to ServiceBinder and its serviceRef dereferenced, so
				// AudioService must return that binder type.
				audioService = (AudioService) ((ServiceBinder) svc).serviceRef.get();
				serviceBound = true;
				
				updateSeekBar();
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkHandler != null) {
						blinkHandler.start();
					}
				}
				
				// Three cases: an empty or missing service list gets this screen's list; a
				// matching one is adopted so both share the same instance and the adapter shows
				// it; any other list is left alone. In the first two, startIndex is set to 0 and
				// autoplay is turned off.
				Playlist serviceList = null;
				if (playlist != null && audioService != null)
				{
					serviceList = audioService.getPlaylist();
					
					if (serviceList == null || serviceList.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else if (playlist.matches(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}

					// A refresh queued before the service connected starts track 0 now that
					// audioService exists.
					if (pendingRefresh) {
						playTrack(0);
						
						pendingRefresh = false;
					}
				}
				
				updateShuffleIndicator(getPlaylistMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) 
			{
				serviceBound = false;
			}
		};
		
		// Connection to AudioCacheService. switchCache is called with this screen's cache file
		// name before updateCacheStates, so the refresh queries the cache selected for this
		// screen.
		this.cacheConnection = new ServiceConnection() 
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder svc) 
			{
				cacheService = (AudioCacheService) ((ServiceBinder) svc).serviceRef.get();
				cacheBound = true;
				
				cacheService.switchCache("Audio288456_cache.dat");
				updateCacheStates();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) 
			{
				cacheBound = false;
				pendingCacheJob = null;
			}
		};
	}
	
	
	/**
	 * Mirrors AudioService broadcasts into the control bar. Everything is ignored unless
	 * isPlayingPlaylist() is true, so broadcasts about a list that does not match this screen's
	 * leave these controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context arg0, Intent arg1) 
		{
			String action = arg1.getAction();
			
			RecyclerView.Adapter adapter;
			String nowPlayingText;
			
			if (isPlayingPlaylist())
			{
				if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action))
				{
					String state = arg1.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
					arg1.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					
					// valueOf throws if the extra is missing or names no PlaybackState constant,
					// so the service must send a constant's exact name.
					AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
					switch (ps) {
					// Preparing resets the bar for a fresh track: new title, pause button, steady
					// time text and position 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;
					// seekBar may have been dropped by onStop, so it is looked up again before
					// being reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						
						updatePlayPauseButtons(false);
						
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						// A stopped player blanks the title unless it already reads
						// R.string.no_track, so that placeholder stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						
						break;
					default:
						break;
					}
					
					// Row states and cache states depend on playback state, so the list is redrawn
					// and the cache states refreshed after every state change.
					adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					updateCacheStates();
				}
				else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action))
				{
					// The position extra uses the same unit as the seek bar's max, which
					// updateSeekBar sets from getDuration; a missing extra reads as 0.
					if (seekBar != null) {
						int pos = arg1.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
				}
				else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					nowPlayingText = arg1.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track placeholder; text arriving while the service
					// is stopped and the title already shows something other than the placeholder
					// is blanked, matching the Stopped handling above.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						  && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					
					setTrackTitle(nowPlayingText);
				}
				else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action))
				{
					
				}
				else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action))
				{
					String errorMessage = arg1.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context arg0, Intent arg1) 
		{
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context arg0, Intent arg1) 
		{
			String action = arg1.getAction();
			
			if ("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}
	
	/**
	 * Handles Audio288456_PlaylistManager results. LOADED and EXPANDED both adopt the manager's
	 * current playlist; LOADED also saves it, while EXPANDED and an ERROR_EXPANDING status stop
	 * the refresh spinner. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service has no list or holds
				// one matching the old list, and only then is the new list pushed to the service
				// below. It can become true only when audioService is non-null, so the later calls
				// on audioService are covered by it.
				boolean wasPlayingPlaylist = false;
				if (audioService != null) {
					Playlist existingList = audioService.getPlaylist();
					if (existingList == null || existingList.matches(playlist)) {
						wasPlayingPlaylist = true;
					}
				}
				
				// Repeat and shuffle come from preferences and overwrite the loaded list's own
				// modes, so the user's last choice wins.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist existingPlaylist = Audio288456_PlaylistManager.getCurrentPlaylist();
				if (existingPlaylist != null) {
					playlist = existingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithServicePlaylist(playlist);
					
					refreshList();
					
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					
					savePlaylist();
					
					if (wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();
					
					// Resumes the blink when the reloaded list is the one the service holds and
					// the service is paused.
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption steps as PLAYLIST_LOADED without saving here, because
				// expandPlaylist already asked the manager to save after expanding.
				boolean wasPlayingPlaylist = false;
				if (audioService != null) {
					Playlist existingList = audioService.getPlaylist();
					if (existingList == null || existingList.matches(playlist)) {
						wasPlayingPlaylist = true;
					}
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist existingPlaylist = Audio288456_PlaylistManager.getCurrentPlaylist();
				if (existingPlaylist != null) {
					playlist = existingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithServicePlaylist(playlist);
					
					refreshList();
					
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				hideRefreshButton();
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshButton();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Restarts the background cache-state check. cancel(true) on the old task makes its loop stop
	 * at the next isCancelled check, and AsyncTask then skips its onPostExecute, so a stale run
	 * does not redraw.
	 */
	private void updateCacheStates()
	{
		if (cacheRefreshTask != null)
			cacheRefreshTask.cancel(true);
		cacheRefreshTask = new CacheRefreshTask();
		cacheRefreshTask.activity = this;
		cacheRefreshTask.execute();
	}
	
	
	/**
	 * Raw AsyncTask that reconciles each playlist item's cache entry with the file on disk and the
	 * service's playback state on a worker thread, then redraws the list on the main thread if any
	 * entry changed. activity must be set before execute().
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		Audio288456 activity;
		
		@Override
		protected final void onCancelled() 
		{
			
		}

		@Override
		protected final Object doInBackground(Object[] arg0) 
		{
			boolean changed = false;
			
			// The activity fields are copied once, so a service disconnect or playlist swap during
			// the loop does not change the objects this run uses.
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService cacheService = activity.cacheService;
			if (playlist != null && cacheService != null)
			{
				boolean deleteIfUnavailable = NetworkUtils.isCacheEnabled();
				boolean queueEnabled = NetworkUtils.isDownloadAllowed();
				String uri;
				AudioItem item;
				CacheItem cacheItem;
				CacheItem.CacheState status;
				
				int itemCount;
				
				if (audioService != null)
				{
					// includeCurrent is true only when the service holds a list matching this one;
					// otherwise the current item is AudioItem.empty() and the branches below that
					// test includeCurrent treat no row as the one playing.
					boolean includeCurrent = playlist.matches(audioService.getPlaylist());
					
					AudioItem currentItem = includeCurrent ? audioService.getCurrentItem() : AudioItem.empty();
					boolean isCurrentItem;
					
					itemCount = playlist.size();
					
					for (int i = 0; i < itemCount; i++)
					{
						if (isCancelled()) {
							break;
						}
						
						item = playlist.getItem(i);
						if (item != null)
						{
							uri = item.uri;
							
							isCurrentItem = item.isSameAs(currentItem);
							
							if (cacheService.contains(uri))
							{
								cacheItem = cacheService.getItem(uri);
								// A complete entry is marked incomplete when isCacheEnabled()
								// returned false or hasCachedFile finds no file for it; either
								// case sets changed.
								if (cacheItem.complete)
								{
									if (!deleteIfUnavailable || !activity.hasCachedFile(uri)) {
										cacheService.setComplete(uri, false);
										changed = true;
									}
								}
								
								status = cacheItem.state;
								// QUEUED entries start downloading only when downloads are
								// allowed, the item is downloadable and it is not a live stream;
								// the two false arguments match the plain DOWNLOAD menu action.
								if (queueEnabled && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false, false);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									if (!includeCurrent || !isCurrentItem) {
										cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// The current item's state is then written from the service, so it
							// ends as STREAMING, PLAYING or PAUSED; a stopped service leaves the
							// entry's state as it was.
							if (includeCurrent && isCurrentItem) {
				                if (audioService.isPlaying()) {
				                	if (audioService.isStreaming()) {
				                		cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
				                		changed = true;
				                	}
				                	else {
					                	cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
					                	changed = true;
				                	}
				                }
				                else if (audioService.isPaused()) {
				                	cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
				                	changed = true;
				                }
							}
						}
					}
				}
				else
				{
					itemCount = playlist.size();
					for (int i = 0; i < itemCount; i++)
					{
						if (isCancelled()) {
							break;
						}
						
						item = playlist.getItem(i);
						if (item != null)
						{
							uri = item.uri;
							if (cacheService.contains(uri))
							{
								cacheItem = cacheService.getItem(uri);
								if (cacheItem.complete)
								{
									if (!deleteIfUnavailable || !activity.hasCachedFile(uri)) {
										cacheService.setComplete(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			// Returns a Boolean object because the raw AsyncTask passes results as Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) 
		{
			// Runs on the main thread; a cancelled run or one that changed nothing leaves the list
			// as drawn.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	

	/**
	 * Inflates the list menu, then keeps or removes the share and refresh items according to
	 * shareActionEnabled and needRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    
	    if (this.shareActionEnabled) {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
	    		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		
	    		if (shareItem != null) {
	    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			
	    			shareItem.setIcon(R.drawable.ic_share_black_24dp);
	    		}
	    	}
	    }
	    else {
	    	menu.removeItem(R.id.share);
	    }
	    
	    // refreshMenuItem is captured here because showRefreshButton needs the live item; a
	    // spinner requested earlier, while the item did not exist, is applied now.
	    if (this.needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if (startProgressWhenReady) {
		    	showRefreshButton();
		    }
	    }
	    else {
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	
	@Override
	protected void setContentView() 
	{
		setContentView(R.layout.audio_main);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio288456_activity_title);
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * Asks the shared parentLookup whether a parent screen can be reached, passing "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	
	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Sets up the control bar and list, restores dialog and refresh state from savedInstanceState,
	 * then chooses how to get the playlist: a static list is built immediately, an expandable list
	 * is requested from the manager, and if the manager is already loading or expanding the result
	 * is left to its broadcasts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		
		// Set title
		setToolbarTitle(R.string.Audio288456_activity_title);
		
		// setInflatedId(-1), which is View.NO_ID, leaves the inflated root with its own id; if
		// inflation returns null the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Buttons are looked up once and cached; updatePlayPauseButtons repeats the same lazy
		// lookup in case nothing was found here.
		if (this.playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (this.pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// The recycler is used without a null check, so audio_main must contain R.id.recycler.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (this.appLabelId == -1) {
			this.appLabelId = AppInfo.getLabelId(this);
		}
		
		// gettingTrackInfo records whether a track-info fetch was pending when the state was
		// saved; together with showingTrackInfo it picks the maximum age passed to
		// loadPlaylistCached below.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			
			this.trackInfoTitle 		 = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum 		 = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist 		 = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear 			 = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast 	 = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription 	 = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady 	= savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction 		= savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable 		= savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingRefresh = false;
		// While the manager is loading or expanding, no new request is sent; the receiver
		// registered in onStart picks up its result.
		if (!Audio288456_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(
					this, 
					R.array.Audio288456_track_types, 
					R.array.Audio288456_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// Normally a saved list up to 86400000 ms (24 hours) old is requested; when a
				// track-info dialog is showing or being fetched, 0 is passed as the maximum age
				// instead.
				this.loadPlaylistCached(((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L));
			}
			else {
				// Static list: the expander reads the file, title, description and type arrays,
				// takes the stored shuffle and repeat modes, and builds the playlist synchronously
				// before refreshList shows it.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio288456/playlist_772388_703316_288456";
				
				Playlist.PlaylistExpander expander = builder.fromResources(this, 
							R.array.Audio288456_track_files, 
							R.array.Audio288456_track_titles,
							R.array.Audio288456_track_descriptions,
							R.array.Audio288456_track_types);
				
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.className = this.getClass().getName();

				playlist = expander.build();
				
				refreshList();
			}
		}
		else
		{
			// After recreation the saved values are kept; only a fresh start recomputes
			// expandability here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this, 
					R.array.Audio288456_track_types, 
					R.array.Audio288456_track_files);

				needRefreshAction = playlistExpandable;
			}
			
			if (Audio288456_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}
		
		// Set up controls for changing music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		
		// Defaults
		this.applyToolbarColor(-1);
	}
	
	
	/**
	 * Asks the manager service to load the saved JSON list no older than maxAgeMs; the answer
	 * arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
	 */
	private void loadPlaylistCached(long maxAgeMs)
	{
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.action.LOAD", null, this, Audio288456_PlaylistManager.class);
		
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288456_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		
		this.startService(intent);
	}
	
	
	/**
	 * Publishes a playlist built from an expander with only the path and modes set as the
	 * manager's current one, then sends the resource ids so the manager can expand it and save the
	 * result. The spinner shown here is cleared by PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio288456_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio288456/playlist_772388_703316_288456";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		
		Audio288456_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288456_track_files);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288456_track_titles);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288456_track_descriptions);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288456_track_types);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288456_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		this.startService(intent);
		
		showRefreshButton();
	}
	
	
	// Hands the given playlist to the audio service, keeping the service's current track where possible
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// When the service already holds a list equal to this screen's, its current index
				// is kept as it is and only the player state is copied below.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service list for different content is left untouched; returning here also
					// skips setPlaylist.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					
					// Example: the service is at index 4, but in the reloaded list index 4 holds
					// another track; the service's current item is then looked up by equality and
					// then by uri, and if it is found at index 6 the new list's current index
					// becomes 6.
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points, in the new list, at the
					// item the service is playing. Otherwise the item is looked up in the new list,
					// first by equality and then by URI, because a reloaded list may hold new
					// objects for the same tracks.
					if (servicePlaylistIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
						AudioItem currentServiceItem = audioService.getCurrentItem();
						if (currentServiceItem != null) {
							servicePlaylistIndex = newPlaylist.indexOf(currentServiceItem);
							if (servicePlaylistIndex == -1) {
								servicePlaylistIndex = newPlaylist.indexOfUri(currentServiceItem.uri);
							}
						}
						else {
							servicePlaylistIndex = -1;
						}
					}
					
					// An index of -1 or one outside the list leaves the new list's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
						newPlaylist.setCurrentIndex(servicePlaylistIndex);
					}
				}
				
				// The new list takes the service's playback state as its playerState, which
				// savePosition later stores.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Cancels any metadata fetch and clears the pending item and the service reference.
	 */
	@Override
	protected void onDestroy() {
        super.onDestroy();
        
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        
        pendingTrackInfoItem = null;
        audioService = null;
    }
	
	/**
	 * Saves the scroll position and current track whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		this.savePosition();
		
		this.retainingInstance = false;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    this.retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Key names here must match the reads in onCreate, including "LastBad7Html"; a mismatch would
	 * silently lose the value on recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		
		outState.putString("LastBad7Html", this.lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while the info dialog is showing;
		// otherwise no scroll key is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				this.trackInfoScrollY = sv.getScrollY();
				
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		
		outState.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Counterpart of onStop: binds the player and cache services if not bound and registers the
	 * three receivers if absent. The seek bar stays disabled until playerConnection reports the
	 * service.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		if (! serviceBound && ! serviceBinding)
		{
			serviceBinding = true;
			Intent playIntent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is bound alongside; its connection switches to this screen's cache
		if (! cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
			iFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, iFilter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, iFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, iFilter);
			}
		}
		
        // On a fresh start neither service is connected yet, so this only disables the seek bar;
        // onServiceConnected calls it again.
        updateSeekBar();
	}
	
	/**
	 * Only expandable lists are refetched: an EXPANDED status triggers a new expansion and SAVED
	 * reloads the saved file with the 24-hour limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable) {	// Don't do this in the case of a static playlist
			AdManager.refresh();
			
			PlaylistStatus pStatus = Audio288456_PlaylistManager.readStatus(this);
			if (pStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (pStatus == PlaylistStatus.SAVED) {
				this.loadPlaylistCached(86400000L);
			}
		}
	}
	
	

	/**
	 * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
	 * cancels the cache refresh, unbinds both services, unregisters the receivers, stops the blink
	 * and clears the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio288456_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		
		if (serviceBound)
		{
			unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		
		// The cached title and seek bar references are dropped so the next use looks them up
		// again.
		this.titleView = null;
		this.seekBar = null;
		
		hideRefreshButton();
	}
	
	
	/**
	 * Stores the first fully visible row (0 when there is none), plus the list's player state and
	 * current track, in this activity's private preferences; refreshList reads "listIndex" back to
	 * restore the scroll.
	 */
	private void savePosition()
	{
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putInt("listIndex", index);
					
					if (playlist != null) {
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					e.commit();
				}
			}
		}
	}
	

	/**
	 * The playlist is handed over through the manager's static current-playlist slot, not the
	 * intent, so it is set before the SAVE request is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.action.SAVE", null, this, Audio288456_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288456_playlist.json");
		Audio288456_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}
	
	
	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
	 * saved row and runs any pending refresh.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio288456));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index =  prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			
			if (this.pendingRefresh && playlist != null && audioService != null)
			{
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				
				// Track 0 is started only if the service is stopped, or paused on some other list;
				// a paused list matching this one is left to resume.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
				{
					this.playTrack(0);
				}
				
				this.pendingRefresh = false;
			}
		}
	}


	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				int itemId;
				Playlist.ShuffleMode mode = getPlaylistMode();
				switch (mode) {
				case SEQUENTIAL:
					itemId = R.id.shuffle_mode_off;
					break;
				case SHUFFLE:
					itemId = R.id.shuffle_mode_on;
					break;
				default:
					itemId = R.id.shuffle_mode_off;
					break;
				}
				
				item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatId;
				
				switch (mode) 
				{
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				case OFF:
					repeatId = R.id.repeat_mode_off;
					break;
				default:
					repeatId = R.id.repeat_mode_off;
					break;
				}
				
				item = submenu.findItem(repeatId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	

	
	/**
	 * Items not marked handled fall through to the base class.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {		
		boolean ret = false;
		
		switch(item.getItemId()) 
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			ret = true;
			break;
			
		case R.id.refresh:
			// Force playlist to be re-downloaded
			this.savePosition();
			
			this.expandPlaylist();
			
			getEventName();
			this.getActivityTitleForAnalytics();
			
			ret = true;
			break;
			
		case R.id.stop:
			if (this.audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			ret = true;
			break;
			
		// Share text: with a track loaded in the service it is the listening-to string with the
		// now-playing text, plus the uri for remote items; otherwise it describes this list's
		// current item; if still empty it names the app.
		case R.id.share:
		{
			String shareText = "";
			
			if (this.audioService != null && audioService.hasTrack())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlaying);
				}
				
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += item2.uri;
				}
			}
			else if (playlist != null)
			{
				int idx = playlist.getCurrentIndex();
				if (idx != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
			}
			
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			
			startActivity(intent);
			
			ret = true;
			break;
		}
			
        case R.id.repeat_mode_off:
        	if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    			ret = true;
        	}
            break;
            
        case R.id.repeat_mode_all:
        	if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    			ret = true;
        	}
            break;
            
        case R.id.repeat_mode_single:
        	if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    			ret = true;
        	}
            break;
            
        case R.id.shuffle_mode_on:
        	setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        	
        	break;
        	
        case R.id.shuffle_mode_off:
        	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	ret = false;
        	break;
		}
		
		return ret ? true : super.onOptionsItemSelected(item);
	}	
	
	
	/**
	 * Example: title "Song", album "Live", no artist and year "1999" give "Song (Live, 1999)",
	 * followed by a space and the uri when the item is remote, all wrapped in the listening-to
	 * string. An item without a title falls back to its uri alone, without album, artist or year.
	 */
	private String describeTrack(AudioItem item)
	{
		String strMessage = "";
		String strAlbum;
		String strContributor;
		String strYear;
		boolean hasAlbum;
		boolean hasContributor;
		boolean hasYear;
		if (item != null)
		{
			strMessage = item.title;
			
			// With no title the uri is used, or the empty string if there is no uri either.
			if (strMessage == null || strMessage.length() <= 0) {
				strMessage = item.uri;
				if (strMessage == null || strMessage.length() <= 0) {
					strMessage = "";
				}
				else {
					strMessage = item.uri;
				}
			}
			else {
				strAlbum = item.album;
				strContributor = item.artist;
				strYear = item.year;
				
				hasAlbum = (strAlbum != null) && (strAlbum.length() > 0);
				hasContributor = (strContributor != null) && (strContributor.length() > 0);
				hasYear = (strYear != null) && (strYear.length() > 0);
				
				if (hasAlbum || hasContributor || hasYear)
				{
					strMessage += " (";
				
					if (hasAlbum) {
						strMessage += strAlbum;
						
						if (hasContributor) {
							strMessage += ", " + strContributor;
						}
						
						if (hasYear) {
							strMessage += ", " + strYear;
						}
					}
					else if (hasContributor) {
						strMessage += strContributor;

						if (hasYear) {
							strMessage += ", " + strYear;
						}
					}
					else if (hasYear) {
						strMessage += strYear;
					}
					
					strMessage += ")";
				}
			
				if (item.isRemote()) {
					if (strMessage.length() > 0) {
						strMessage += " ";
					}
					strMessage += item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, strMessage);
	}
	
	
	/**
	 * Sets the list's current index, then, only if the adapter has an item at that index and the
	 * service exists, hands the whole list to the service and sends the play action with
	 * TRACK_INDEX. titleView is dropped so the next setTrackTitle looks it up again.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
			startService(intent);
			
			this.titleView = null;			
			
			// If the service is not bound yet, the same intent is used to bind; otherwise the seek
			// bar is refreshed at once.
			if (! serviceBound)
			{
				this.serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}
	
	
	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes from the adapter are ignored.
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play hands this screen's list to the service first, then resumes from its current
			// index, or 0 when there is no list.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// With this list playing, prev and next go to the service; otherwise they only
				// move the list's own current index and redraw the rows, without starting
				// playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	



	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int statusBarColor) 
	{
		// -1 means no vibrant colour; the control bar background is then left as is while the
		// tints still update.
		if (vibrantColor != -1)
		{
			this.toolbarColor = vibrantColor;
			
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColor(statusBarColor);
	}
	
	
	/**
	 * The pause button shows only when playback is running and the service's list is this
	 * screen's; in every other case play is shown instead.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isPlayingPlaylist();
			
		if (this.playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (showPause)
			{
				playButton.setVisibility(View.GONE);				
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (this.pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);				
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}


	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	
	/**
	 * color -1 means take the toolbar theme's text colour; any other value is used directly.
	 * inactiveColor is derived from activeColor through the theme's secondary colour, and both are
	 * applied to the control-bar views.
	 */
	private void applyToolbarColor(int color) 
	{
		if (color == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarThemeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		}
		else {
			activeColor = color;
		}
		
		this.inactiveColor = this.activeColor;
		
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), this.activeColor);
		}	
		
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(activeColor);
		
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(activeColor);
		
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) tv.setTextColor(activeColor);
	}
	
	
	/**
	 * statusText is updated even when no title view exists yet, so the text still reaches the
	 * saved state.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;
		
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	
	
	/**
	 * Reads the mode stored under "REPEAT_MODE", defaulting to OFF; valueOf throws on a stored
	 * name that is not a constant. The fallbacks to the playlist, the service and OFF are reached
	 * only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", 
					Playlist.RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	
	/**
	 * Applies the mode to the service and the list, redraws the indicator, stores it with
	 * commit(), which writes synchronously, and shows the message when there is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		this.updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	
	/**
	 * OFF and any other unmatched mode use the plain repeat icon with the inactive tint; ONE_TRACK
	 * switches to the repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			switch (mode) 
			{
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", 
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	
	/**
	 * Shuffling reorders this list. The service's list is reshuffled only when its order differs
	 * from this one, so when both share one instance the list is shuffled once, not twice.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		this.updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	
	/**
	 * True only when both references exist and the service's list matches this one.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	
	/**
	 * True when the cache service is bound, the uri is non-empty and a file exists at the path the
	 * service gives for it.
	 */
	private boolean hasCachedFile(String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}
	
	
	/**
	 * False for null or for the url last recorded as a bad response.
	 */
	private boolean shouldFetchMetadata(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}
	
	
	/**
	 * SHUFFLE only changes the tint and keeps whatever icon is already set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			switch (mode) {
			case SEQUENTIAL:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	
	
	/**
	 * One Toast is reused, so a new message replaces the text of one still on screen.
	 */
	private void showToast(String message) 
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	
	/**
	 * Re-finds the seek bar on every call and enables it only while the service plays this list.
	 * With a track loaded it sets the max, position and both time texts from the service, where -1
	 * shows 0:00, and schedules progressUpdater one second later if playing. The change listener
	 * is reinstalled on each call.
	 */
	private void updateSeekBar()
	{
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				this.seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					int maxTime = audioService.getDuration();
					this.seekBar.setMax(maxTime);
					
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int pos = audioService.getPosition();
					if (pos != -1) {
						this.seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					
	                if (audioService.isPlaying()) {
	                	this.seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress,
							boolean fromUser) {
						
						// Only user drags seek, and only within the list the service plays; the
						// time text follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override public void onStartTrackingTouch(SeekBar arg0) {}
					
					@Override public void onStopTrackingTouch(SeekBar arg0) {}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				this.seekBar.setEnabled(false);			
			}
		}
	}
	
	
	/**
	 * Reschedules itself every 1000 ms while the service is playing and stops once playback stops;
	 * it does nothing when seekBar or audioService is null.
	 */
	private Runnable progressUpdater = new Runnable() 
	{
		public void run() 
		{
			if (audioService != null && seekBar != null)
			{
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
	            
	            if (audioService.isPlaying()) {
	            	// Update again in 1 sec
	            	seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
	
	
	/**
	 * With the menu item present the spinner replaces its view at once; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showRefreshButton()
	{	
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}


	private void hideRefreshButton()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		
		startProgressWhenReady = false;
	}
	
	
	/**
	 * The type flag 1, 2 or 3 doubles as the permission request code, so
	 * onRequestPermissionsResult can tell which sound type to set; with the permission already
	 * granted the sound is set at once.
	 */
	private void ensureStoragePermission(int ringtoneTypeFlag, int itemIndex) {
		
		// pendingPermissionCode holds the sound-type flag and pendingTrackIndex holds the track
		// index. Both must survive the asynchronous permission round trip and are reset to -1 once
		// it ends.
		pendingPermissionCode = ringtoneTypeFlag;
		pendingTrackIndex = itemIndex;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			
			// When a rationale is due, the request waits for the user's OK in a dialog; any other
			// button or cancelling clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				showConfirmDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {				            
						            case Dialog.BUTTON_POSITIVE:
						    			
						    			ActivityCompat.requestPermissions(Audio288456.this,
						    					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						    					pendingPermissionCode);
						    			break;
						            default:
						            	pendingPermissionCode = -1;
						            	pendingTrackIndex = -1;
						            	break;
								}
							}
						}, 
						new Dialog.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
				            	pendingTrackIndex = -1;
							}
						});
				
			} else {
						
				// No explanation needed, we can request the permission.
				
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneTypeFlag);
			}
		}
		else
		{
			// Permission granted, proceed
			switch (ringtoneTypeFlag) {
			// 1, 2 and 3 map to the ringtone, notification and alarm types, matching the flags
			// passed from onContextItemSelected.
			case 1:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	
	/**
	 * Codes 1 to 3 come from ensureStoragePermission, and the pending index saved there picks the
	 * track. Pending state is cleared afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}
	
	
	/**
	 * The same listener serves OK and Cancel; it tells them apart by its which argument.
	 */
	private void showConfirmDialog(	String message,
			DialogInterface.OnClickListener listener,
			Dialog.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
        .setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
	}

	
	/**
	 * Stores the pending request and asks the user to open the system write-settings page for this
	 * package; onActivityResult then resumes with ensureStoragePermission if access was granted.
	 */
	private void requestWriteSettingsPermission(int ringtoneTypeFlag, int itemIndex)
	{
		pendingPermissionCode = ringtoneTypeFlag;
		pendingTrackIndex = itemIndex;
		
		String message = getString(R.string.write_settings_permission_request);
		
		showConfirmDialog(
				message,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						switch (which) {				            
			            case Dialog.BUTTON_POSITIVE:
			            	
			            	Intent intent = new Intent();  
							intent.setAction(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
							// Request code 50 is matched in onActivityResult.
							startActivityForResult(intent, 50);
							
			            	break;
			            default:
			            	pendingPermissionCode = -1;
			            	pendingTrackIndex = -1;
			            	break;
						}
					}
				},
				new Dialog.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
		
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data)
	{
		// The result code is not used: whether access was granted is read from canWriteSettings().
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1)
				{
					ensureStoragePermission(pendingPermissionCode, pendingTrackIndex);
				}
		    }
			else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Settings.System.canWrite exists from API 23; below that true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean ret = true;
		
		if (Build.VERSION.SDK_INT >= 23)
		{
			ret = Settings.System.canWrite(this);
		}

		return ret;
	}
	
	
	/**
	 * Context items carry the track index as their item id and the action as their group id; an
	 * item id of -1 and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean ret = true;
		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
			case MENU_ID_PLAY:
				playTrack(index);
				
				getEventName();
				this.getActivityTitleForAnalytics();
				
				break;
				
			case MENU_ID_PLAY_TRACK:
				playTrack(index);
				
				getEventName();
				this.getActivityTitleForAnalytics();
				
				break;
				
			// Setting a sound is a chain: write-settings access if missing, then storage
			// permission, then setRingtoneFromItem; each step may wait for the user and resume
			// through a callback.
			case MENU_ID_RINGTONE:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings()) {
						ensureStoragePermission(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
				
			case MENU_ID_NOTIFICATION_SOUND:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings()) {
						ensureStoragePermission(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
				
			case MENU_ID_ALARM_SOUND:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings()) {
						ensureStoragePermission(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
				}
				
				break;
				
			// Shares a description of the chosen row's track, not of the one playing.
			case MENU_ID_SHARE:
				if (shareMenuEnabled)
				{
					Intent sharingIntent = null;
					AudioItem item2;
					
					if (playlist != null)
					{
						item2 = playlist.getItem(index);
						if (item2 != null)
						{
							String shareText = describeTrack(item2);					
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
							}
							
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (sharingIntent != null) {
						startActivity(sharingIntent);
					}
				}
				break;
				
			case MENU_ID_PAUSE:
				// Pause and stop act only on the row the service is currently playing from this
				// list.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					Intent pauseIntent =  new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				
				break;
					
			case MENU_ID_STOP:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) 
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					Intent stopIntent =  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				
				break;
				
			// Rewinding the playing row seeks the service to 0 and clears its saved progress; any
			// other row only has its saved progress set to 0, which needs the cache service. The
			// rows are redrawn when either happened.
			case MENU_ID_CLEAR_TRACK_PROGRESS:
				if (audioService != null && playlist != null)
				{
					boolean changed;
					
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						audioService.seekTo(0);
						
						if (cacheService != null) 
						{
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						
						changed = true;
					}
					else if (cacheService != null) 
					{
						cacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					}
					else {
						changed = false;
					}
					
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				break;
				
			// Shows the progress dialog; onPrepareDialog for id 3 then starts the fetch for
			// pendingTrackInfoItem.
			case MENU_ID_TRACK_INFO:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null)
					{
						item2.type.isLiveStream();
						this.pendingTrackInfoItem = item2;
						showDialog(3);
					}
				}
				
				break;
				
			// Cache and download differ only in the third argument, which the fallback intent
			// sends as AUTOPLAY: cache passes true, download false. Live streams and items that
			// are not downloadable are ignored.
			case MENU_ID_CACHE:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						if (cacheService != null) {
							cacheService.download(item2.uri, false, true);
						}
						else {
							Intent cacheIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item2.uri);
							cacheIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
							this.startService(cacheIntent);
						}
						
						getEventName();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
				
			case MENU_ID_DOWNLOAD:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						if (cacheService != null) {
							cacheService.download(item2.uri, false, false);
						}
						else {
							Intent cacheIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item2.uri);
							cacheIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
							this.startService(cacheIntent);
						}
					}
				}
				break;
				
			// Cancelling needs a bound cache service; there is no intent fallback.
			case MENU_ID_CANCEL_CACHE:
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						cacheService.cancelDownload(item2.uri);
					}
				}
				break;
				
			case MENU_ID_DELETE_CACHE:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null)
					{
						if (cacheService != null) {
							cacheService.deleteCachedFile(item2.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item2.uri);
							this.startService(cacheIntent);
						}
					}
				}
				break;

			default:
				ret = super.onContextItemSelected(item);
				break;
			}
		}
		else {
			ret = super.onContextItemSelected(item);
		}
		
		return ret;
	}
	
	
	/**
	 * Sets the item at index as the given sound type through SetRingtoneService, after checking
	 * that external storage is mounted, the index is valid and the item is not a live stream; each
	 * failed check shows a toast instead.
	 */
	@SuppressWarnings("deprecation")
	private void setRingtoneFromItem(int index, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}					
				if (item != null)
				{
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						// Notification and alarm sounds are always handed to the service. A
						// ringtone is handed over only when hasTelephony() is true; otherwise
						// the user just sees a toast.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							this.startService(setRingtoneIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; otherwise any phone type other
		// than PHONE_TYPE_NONE does.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	
	/**
	 * Maps the three RingtoneManager types to labels for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ret = null;
		
		switch (ringtoneType) 
		{
		case RingtoneManager.TYPE_ALARM:
			ret = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ret = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			ret = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return ret;
	}
	
	
	/**
	 * With stream metadata, the title gains the song title after two line separators (title
	 * "Radio" and song "Tune" give "Radio", a blank line, then "Tune") and the Shoutcast section
	 * lists status, listeners, peak, max and bitrate. With null or the object returned by
	 * TrackInfo2.empty(), compared by reference, only the title is kept. Artist, album and year
	 * are always cleared.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 metadata)
	{
		if (metadata != null && metadata != TrackInfo2.empty())
		{
			String separator = System.getProperty("line.separator");
			
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
				.append(separator)
				.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
				.append(separator)
				.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
				.append(separator)
				.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
				.append(separator)
				.append(getString(R.string.metadata_bitrate, metadata.bitrate))
				.toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	
	/**
	 * Clears the task fields at once, then posts to handler so the progress dialog is removed and
	 * the info dialog shown on the handler's thread, whatever thread the result came from.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					shouldFetchMetadata(item.uri);
				}
			});
		}
	}
	
	
	/**
	 * Dialog 2 is the track-info view; dialog 3 is an indeterminate progress dialog whose cancel
	 * aborts the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
			
		case 3:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					// The task and the cached dialog are discarded only when a fetch is running.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// Each section's heading, rule line and text are shown together when its text is non-empty
		// and hidden together otherwise; the title falls back to R.string.track_has_no_title.
		if (id == 2)
		{
			if (this.showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// The saved scroll is applied in a posted runnable so it runs after the
						// new text has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Preparing dialog 3 is what starts the fetch, so a recreated activity with a saved
			// pending item starts it again.
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null)
			{
				// Live streams get a metadata fetch unless their url is the one last recorded as
				// bad, in which case the dialog shows with empty metadata at once.
				if (item.type.isLiveStream())
				{
					if (shouldFetchMetadata(item.uri)) {
						this.pendingTrackInfoItem = item;
						
						MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
							@Override
							public void onTrackInfo(TrackInfo2 metadata) {
								showTrackInfo(item, metadata);
							}
							
							@Override
							public void onError(String html, int errorCode) {
								// Only codes -3 and -1 (no status page) are remembered
								if (errorCode == -3 || errorCode == -1)
									lastBadHtml = html;
							}
						};
						
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					// Other items have their tags read, from the asset file for asset items and
					// from the uri otherwise.
					this.pendingTrackInfoItem = item;
					
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									
									// Without tags the item's own album, artist and year are shown.
									trackInfoTitle = item.title;
									trackInfoAlbum = (info != null) ? info.album : item.album;
									trackInfoArtist = (info != null) ? info.artist : item.artist;
									trackInfoYear = (info != null) ? info.year : item.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					};
					
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						
						try {
							String uri = item.uri;
							String folder = (playlist != null ? playlist.folder : null);
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
							// or empty folder uses the uri alone.
							String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException ex) {
							ex.printStackTrace();
							
							trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else {
						FileMetadataTask task = new FileMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}
	
	
	/**
	 * Fills the long-press menu for the track at index; every entry uses index as its item id so
	 * onContextItemSelected knows the track. An invalid index leaves the menu empty.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry is only added when hasTelephony() returns true.
			// setRingtoneFromItem applies the same test before starting SetRingtoneService for
			// TYPE_RINGTONE.
			if (ringtoneMenuEnabled) {
				if (hasTelephony()) {
					menu.add(MENU_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			
			if (notificationMenuEnabled) {
				menu.add(MENU_ID_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
				menu.add(MENU_ID_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(MENU_ID_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}




}
