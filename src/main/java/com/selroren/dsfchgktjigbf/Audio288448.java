/*
 * Runs a playlist-based audio player screen: it builds or loads a track list, shows it in a
 * RecyclerView, and drives a bound AudioService through start intents for play, pause, stop,
 * previous and next. onStart binds the audio and cache services and registers three broadcast
 * receivers, and onStop unbinds and unregisters them, so the service links and several cached
 * views are only refreshed between those two calls. Playback state flows back through
 * AudioServiceReceiver into the seek bar, time labels, title and play/pause buttons, while
 * PlaylistManagerReceiver takes in playlists that the playlist manager loads or expands and syncs
 * them into the service. A per-track context menu leads either to a two-stage track info dialog
 * fed by background metadata tasks, or to a write-settings and storage permission chain that ends
 * in SetRingtoneService. Shuffle and repeat modes are kept in shared preferences and mirrored onto
 * both the local and the service playlist.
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
import android.graphics.drawable.Drawable;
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
 * Audio288448 application activity class.
 */
public class Audio288448 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

	// Dialog ids

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed-dialog calls (showDialog, onCreateDialog, onPrepareDialog).
	 * DIALOG_GETTING_TRACK_INFO is the progress dialog whose prepare step starts the metadata
	 * fetch, and DIALOG_TRACK_INFO shows the result. The progress dialog is removed rather than
	 * dismissed, so the next showDialog builds it anew.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Permission and settings request codes

	private static final int REQUEST_RINGTONE = 1;
	/**
	 * Permission request codes; onRequestPermissionsResult and requestStorageAndSet map 1, 2 and 3
	 * to the ringtone, notification and alarm types of RingtoneManager. They reuse the values of
	 * the dialog ids without conflict, since the two sets pass through different callbacks.
	 */
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings;
	 * onActivityResult matches on it and then resumes the pending set-sound request.
	 */
	private static final int REQUEST_SETTINGS = 50;

	// Context menu groups

	private static final int GROUP_SET_RINGTONE = 1;
	/**
	 * Group ids of the per-track context menu. Each added item carries its action in the group id
	 * and the playlist position in the item id, and onContextItemSelected switches on the group
	 * and reads the position back from the item id.
	 */
	private static final int GROUP_SET_NOTIFICATION = 2;
	private static final int GROUP_SET_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_SHOW_TRACK_INFO = 6;
	private static final int GROUP_PLAYLIST_TRACK_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_PLAYLIST_TRACK_CACHE_DOWNLOAD_AND_QUEUE = 12;
	private static final int GROUP_PLAYLIST_TRACK_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAYLIST_TRACK_PLAY = 14;
	private static final int GROUP_PLAYLIST_TRACK_PLAY_FROM_QUEUE = 15;
	private static final int GROUP_PLAYLIST_TRACK_PAUSE = 16;
	private static final int GROUP_PLAYLIST_TRACK_STOP = 17;
	private static final int GROUP_PLAYLIST_TRACK_RESTART = 18;
	private static final int GROUP_PLAYLIST_TRACK_CACHE_REMOVE = 19;

	// Parent activity checker
	
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	// Theme
	
	private static boolean defaultEnabled = true;
	
	/**
	 * Background colour reported by onToolbarSwatchReady and painted onto the music control bar.
	 */
	private int toolbarColor;
	
	/* package */ int appLabel = -1;

	// Progress & status strings
	
	/** The saved status text. */
	private String statusText;

	// Cache loader task
	
	/** The cache loader. */
	private CacheLoader cacheLoader;
	
	/** The cache status task. */
	private CacheStatusTask cacheStatusTask;
	
	// Services and service helpers
	
	/** The audio service. */
	private AudioService audioService;
	
	/** The audio service receiver. */
	private AudioServiceReceiver audioServiceReceiver;
	
	/** The audio cache service. */
	private AudioCacheService cacheService;
	
	/** The cache bound. */
	private boolean cacheBound;
	
	// Track info
	
	/** View with track info as it is displayed by the track info dialog */
	private View trackInfoView;
	
	/** Used to save the state of the track info dialog across rotations, if necessary */ 
	/* package */ String trackInfoTitle;
	/* package */ String trackInfoAlbum;
	/* package */ String trackInfoArtist;
	/* package */ String trackInfoYear;
	/* package */ String trackInfoShoutcast;
	/* package */ String trackInfoDescription;
	
	/** Used to save the state of the track info dialog across rotations, if necessary */
	/* package */ int trackInfoScrollY;

	/** The track item we are currently trying to get track info for. */
	/* package */ AudioItem gettingTrackItem;

	/** The track info async task. */
	/* package */ TrackInfoTask trackInfoTask;

	/** Saved-instance state helper for last bad HTML response from a Shoutcast server */
	volatile String lastBadHtml;

	// Track info dialog
	
	/** We are currently showing the track info dialog. */
	/* package */ boolean showingTrackInfo;
	
	// Set-ringtone receiver
	
	/** The set-ringtone receiver. */
	private SetRingtoneReceiver setRingtoneReceiver;
	
	// Background playlist loading
	
	/** The playlist manager receiver. */
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/** This playlist can be expanded programmatically. */
	private boolean playlistExpandable;
	
	/**
	 * When true, the next service connection or playlist view refresh starts playing track 0 and
	 * clears this flag; onCreate resets it to false on every creation.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	
	// Playlist and playlist manager

	/** The playlist. */
	private Playlist playlist;
	
	// Playlist view and adapter
	
	/** The playlist view. */
	protected RecyclerView playlistView;

	/** The layout manager. */
	protected LinearLayoutManager layoutManager;
	
	// Activity state
	
	/** The refresh menu item. */
	private MenuItem refreshMenuItem;
	
	/** Show the refresh progress once the refresh menu item is ready */
	private boolean startProgressWhenReady;
	
	/** Indicates whether a refresh action is needed */
	private boolean needRefreshAction;
	
	// Code sent with permission requests

	private int pendingRequestCode = -1;
	/**
	 * Request code and playlist position of a set-sound request that is waiting on the
	 * write-settings screen or a permission answer. -1 in either means nothing is pending, and
	 * each completion or cancel path resets both.
	 */
	private int pendingItemIndex = -1;

	// Player type

	private PlayerType playerType = PlayerType.STREAM;

	// Action bar

	private Toast toast = null;

	// Playback colors

	private int activeColor = -536870913;
	/**
	 * Tints for the playback controls. applyTheme replaces both whenever it can resolve a colour,
	 * first from onCreate and again when the toolbar swatch arrives; activeColor marks enabled
	 * controls and on states, inactiveColor the off state of shuffle and repeat.
	 */
	private int inactiveColor = -536870913;

	// Services to include in context menu
	
	/** The include ringtone menu item. */
	private boolean ringtoneMenu = true;
	
	/** The include notification menu item. */
	private boolean notificationMenu = true;
	
	/** The include alarm menu item */
	private boolean alarmMenu = true;
	
	/** The include share menu item */
	private boolean shareMenu = true;

	/** The share menu option enabled by default. */
	private boolean shareMenuEnabled = true;

	// Service binding
	
	/** is the service currently bound to the MainActivity? */   
    private boolean serviceBound = false;

    // Service binding in progress
	
	private boolean serviceBinding = false;
	
	// Visibility state of the current time label on the next blink timer tick
	
	private boolean blinkVisible = false;
	
	/** Handler for posting to the main thread. */
	private final Handler handler = new Handler();

	/** Display rotation. */
	private int displayRotation = -1;

	// Music control buttons
	
	/** The play button. */
	private ImageButton playButton;
	
	/** The pause button. */
	private ImageButton pauseButton;

	// Seek bar control
	
	/** seek bar reference */
	private SeekBar seekBar;
	/**
	 * Labels found lazily: setCurrentTimeText, setTotalTimeText and setTrackTitle look them up on
	 * first use and then reuse them. onStop and playTrack clear trackTitleView so that the next
	 * updateSeekBar re-reads the now playing text.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	// Services

	/** The audio service connection. */
	private ServiceConnection playerConnection = new ServiceConnection() {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
		 */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {

			// Takes the service instance from the binder's serviceRef; the binder is cast to
			// ServiceBinder, so any other binder type would throw ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;

			// Refreshes the seek bar, times and buttons now that audioService is set;
			// updateSeekBar checks audioService first and only disables the bar when it is
			// missing.
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
			
				// A service that is already paused when this screen connects gets the blinking
				// time label at once, matching what a later Paused broadcast does.
				if (blinkTimer != null) {
					
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				
				// Compare our local playlist with the one in the audio service
				
				Playlist currentPlaylist = audioService.getPlaylist();
				// Three cases: an empty or missing service playlist is replaced by ours; a service
				// playlist that matches ours becomes our local reference so the adapter shows the
				// service's live state; any other service playlist is left as it is.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					
					// Replace an empty service playlist with ours
					
					audioService.setPlaylist(playlist);
					// The same startIndex reset and setAutoPlay(false) follow every place where
					// this activity hands a playlist to the service.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(currentPlaylist)) {

					// This is the playlist that the audio service is playing, so update our local reference to
					// it and notify the adapter
					
					playlist = currentPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
					if (playlistAdapter != null)
						playlistAdapter.setPlaylist(currentPlaylist);
				}

				// A refresh that was waiting on the connection starts playback from the first
				// track once the service is known.
				if (pendingRefresh) {
					
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Set shuffle and repeat mode indicators from the saved preference values
			
			setShuffleIndicator(getShuffleMode());
			setRepeatIndicator(getRepeatMode());
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public final void onServiceDisconnected(ComponentName className) {

			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy nulls it, so code guarded by audioService != null can still reach it after
			// a disconnect.
			serviceBound = false;
		}
	};

	/** The audio cache service connection. */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
		 */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {

			/*
			 * We've bound to our service; we cast our binder to our binder subclass and get the service instance that
			 * we can use to make calls.
			 */
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheBound = true;

			// Set cache name
			cacheService.switchCache("Audio288448_cache.dat");
			// switchCache points the cache service at this screen's cache file before
			// updateCacheStates scans it, so the scan runs against that cache.
			updateCacheStates();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public final void onServiceDisconnected(ComponentName className) {

			// cacheService itself is not nulled here, so CacheStatusTask and the context menu
			// actions may still call it after a disconnect.
			cacheBound = false;
			cacheLoader = null;
		}
	};

	// Current time label "blink" timer

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		
		@Override
		public final void run() {
			
			// Each tick applies blinkVisible and then flips it, so with the initial false the
			// first tick hides the label, the second shows it, and so on. onStop and the Playing,
			// Preparing and Stopped broadcasts stop the timer and force the label visible.
			if (currentTimeView != null) {

		    	if (blinkVisible)
		    		currentTimeView.setVisibility(View.VISIBLE);
		    	else
		    		currentTimeView.setVisibility(View.INVISIBLE);

		    	blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Seek bar display update runnable. Reads the current playback position from the service and reschedules
	 * itself while playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public final void run() {
				
			// Runs on the seek bar's message queue and re-posts itself every 1000 ms only while
			// the service reports playing, so a pause or stop ends the chain after the current
			// tick.
			if (audioService != null) {

				if (seekBar != null) {
			
	   				int position = audioService.getPosition();

	   				// A position of -1 means the service has no position; it still goes to
	   				// setProgress, and the label falls back to 0:00.
	   				if (position != -1) {
	   					
	   					seekBar.setProgress(position);
		   				setCurrentTimeText(TimeFormatter.format(position));
	   				}
	   				else {
	   					
	   					seekBar.setProgress(position);
		   				setCurrentTimeText("0:00");
	   				}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Gets the now playing text, to show in the "share" intent.
	 * 
	 * @param currentTrackItem the current track item
	 * 
	 * @return the now playing text
	 */
	private String getNowPlayingText(AudioItem currentTrackItem) {
		
		// Builds 'title (artist, album, year)' from whichever tags are non-empty, adds the URI for
		// remote items and wraps the result in the listening_to string. For example title 'Song',
		// no artist, album 'LP' and year '1999' give 'Song (LP, 1999)'; a track with no title uses
		// its URI, or the empty string if that is empty too.
		String title = "";
		
		if (currentTrackItem != null) {
			
			title = currentTrackItem.title;
			if (title != null && title.length() > 0) {
				
				String artist = currentTrackItem.artist;
				String album = currentTrackItem.album;
				String year = currentTrackItem.year;
				
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
					
				// The parenthesis opens only when at least one tag exists, so an untagged title
				// stays bare; the branches below put commas only between tags that are present,
				// e.g. artist and year alone give 'Song (Artist, 1999)'.
				if (haveArtist || haveAlbum|| haveYear) {

					title = title + " (";

					if (haveArtist) {
						
						title = title + artist;
						if (haveAlbum) {
							
							title = title + ", " + album;
						}
						if (haveYear) {
							
							title = title + ", " + year;
						}
					}
					else if (haveAlbum) {
						
						title = title + album;
						if (haveYear) {
							
							title = title + ", " + year;
						}
					}
					else if (haveYear) {
						
						title = title + year;
					}
					
					title = title + ")";
				}
				
				// Remote tracks get their URI after a space, so the shared text ends with the
				// stream or file address.
				if (currentTrackItem.isRemote()) {
					
					if (title.length() > 0)
						title = title + " ";
					title = title + currentTrackItem.uri;
				}
			}
			else {
				
				String fileName = currentTrackItem.uri;
				if (fileName != null && fileName.length() > 0)
					title = currentTrackItem.uri;
				else
					title = "";
			}
		}

		return getString(R.string.listening_to, title);
	}
	
	/**
	* {@inheritDoc}
	 * 
	 * Create the activity from saved state or, if necessary, create a new one.
	 * 
	 * @param savedInstanceState Saved instance state, or null if no saved instance state exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Wires the control bar and list, restores dialog and refresh state from the bundle, then
		// gets a playlist one of three ways: builds it at once from resource arrays when it is not
		// expandable, asks the playlist manager to load a saved copy when it is, or leaves a
		// running load or expansion to deliver its result through PlaylistManagerReceiver.
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio288448_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			
			// With the inflated id set to -1 (View.NO_ID) on the next line, ViewStub leaves the
			// inflated root with the id from its own layout instead of replacing it.
			stub.setLayoutResource(R.layout.music_controls);
			
			// Inflate the music controls without an inflated id
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				
				stub.setVisibility(View.GONE);
			}
		}
		
		// Music control buttons
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
			
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// Recycler view
		
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip relaying out the list itself when item contents
		// change.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		// App label
		
		if (appLabel == -1)
			appLabel = AppInfo.getLabelId(this);
				
		// Handle config change

		boolean restoringTrackInfo;
		// Restores the track info state written by onSaveInstanceState under the same keys; a
		// missing key yields null, false or 0, which amounts to no dialog pending.
		if (savedInstanceState != null) {

			// Restore track info dialog state, if necessary
			
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			
			// The dialog counts as being restored when a fetch was in flight (a saved
			// gettingTrackItem) or the result dialog was open; onPrepareDialog restarts the fetch
			// in the first case.
			restoringTrackInfo = gettingTrackItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// The scroll offset is only saved while the info dialog is open, so it defaults to 0
			// otherwise.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title line before any service broadcast can change it.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			
			restoringTrackInfo = false;
		}
		
		pendingRefresh = false;
		
		// A load or expansion already running in the playlist manager, for example across a
		// rotation, is not restarted; its broadcast supplies the playlist later.
		if (!Audio288448_PlaylistManager.isLoadingOrExpanding(this)) {
			
			// Determine if the playlist is expandable
			
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio288448_track_types, R.array.Audio288448_track_files);
			// Expandable playlists get a refresh menu action and come from the manager's saved
			// copy: the view is filled on PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED starts an
			// expansion. loadPlaylist gets 86,400,000 ms (24 hours) as maximum age, or 0 while the
			// info dialog is being restored.
			if (playlistExpandable) {
				
				needRefreshAction = true;

				// Accept a saved playlist of any age while restoring the track info dialog
				
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				
				// Fixed playlists are built synchronously from the four parallel resource arrays,
				// using the stored shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Audio288448/playlist_772388_703316_288448";
				Playlist.PlaylistExpander expander = pe.fromResources(this, R.array.Audio288448_track_files, R.array.Audio288448_track_titles,
					R.array.Audio288448_track_descriptions, R.array.Audio288448_track_types);
				
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();

				playlist = expander.build();
				
				refreshPlaylistView();
			}
		}
		else {
			
			// While the manager is busy, a fresh start still decides whether to offer the refresh
			// action; a restored start keeps the flags read from the bundle.
			if (savedInstanceState == null) {
				
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio288448_track_types, R.array.Audio288448_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// An expansion in progress shows the spinning refresh action, or defers it through
			// startProgressWhenReady until the menu exists.
			if (Audio288448_PlaylistManager.isExpanding(this)) {
				
				showRefreshAction();
			}
		}
		
		// Set the volume control stream
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Start ad manager
	
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);					
		AdManager.loadContentAd(this, adLayout);

		// Get display rotation
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			
			displayRotation = display.getRotation();
		}

		// Apply default theme colors
		
		applyTheme(-1);
	}

	/**
	 * Builds the two managed dialogs; their OK and cancel paths clear showingTrackInfo or the
	 * running task, so what onSaveInstanceState writes matches what is on screen.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		AlertDialog.Builder builder;
		
		switch (id) {
		
			// Track info dialog
			
			case DIALOG_TRACK_INFO:
				
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)			
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
						@Override
						final public void onClick(DialogInterface dialog, int whichButton) {
							
							// OK and cancel both clear showingTrackInfo, so a rotation after
							// closing does not bring the dialog back.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {

							showingTrackInfo = false;
						}
					});

				dialog = builder.create();
				break;

			// Getting track info, progress
			
			case DIALOG_GETTING_TRACK_INFO:
				
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						
						// Cancelling the progress dialog cancels the fetch and forgets the item,
						// then removes the dialog so a later request builds a fresh one; the null
						// check makes a second cancel do nothing.
						if (trackInfoTask != null) {
							
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			
			default:
				
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Runs before every show, including re-shows after a configuration change. For the info dialog
	 * it copies the trackInfo fields into the views; for the progress dialog it starts the fetch
	 * that ends in showTrackInfo or in the tag callback filling the fields and showing the info
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			
			// Restore the track info dialog state, if necessary
			
			if (showingTrackInfo && trackInfoView != null) {
				
				TextView infoTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (infoTitleText != null) {
	
					// A null or empty title shows the track_has_no_title text instead of a blank
					// line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						
						infoTitleText.setText(trackInfoTitle);
					}
					else {
						
						infoTitleText.setText(getString(R.string.track_has_no_title));
					}
				}
					
				View infoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View infoArtistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView infoArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream status, description) is a
				// heading, a divider and a text view, all made visible only when the field is
				// non-empty and all set to GONE otherwise, so absent tags leave no empty headings.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					
					if (infoArtistHeading != null)
						infoArtistHeading.setVisibility(View.VISIBLE);
					if (infoArtistLine != null)
						infoArtistLine.setVisibility(View.VISIBLE);
					if (infoArtistText != null) {
						
						infoArtistText.setText(trackInfoArtist);
						infoArtistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					
					if (infoArtistHeading != null)
						infoArtistHeading.setVisibility(View.GONE);
					if (infoArtistLine != null)
						infoArtistLine.setVisibility(View.GONE);
					if (infoArtistText != null)
						infoArtistText.setVisibility(View.GONE);
				}
	
				View infoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View infoAlbumLine = trackInfoView.findViewById(R.id.album_line);
				TextView infoAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					
					if (infoAlbumHeading != null)
						infoAlbumHeading.setVisibility(View.VISIBLE);
					if (infoAlbumLine != null)
						infoAlbumLine.setVisibility(View.VISIBLE);
					if (infoAlbumText != null) {

						infoAlbumText.setText(trackInfoAlbum);
						infoAlbumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					
					if (infoAlbumHeading != null)
						infoAlbumHeading.setVisibility(View.GONE);
					if (infoAlbumLine != null)
						infoAlbumLine.setVisibility(View.GONE);
					if (infoAlbumText != null)
						infoAlbumText.setVisibility(View.GONE);
				}

				View infoYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View infoYearLine = trackInfoView.findViewById(R.id.year_line);
				TextView infoYearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					
					if (infoYearHeading != null)
						infoYearHeading.setVisibility(View.VISIBLE);
					if (infoYearLine != null)
						infoYearLine.setVisibility(View.VISIBLE);
					if (infoYearText != null) {

						infoYearText.setText(trackInfoYear);
						infoYearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					
					if (infoYearHeading != null)
						infoYearHeading.setVisibility(View.GONE);
					if (infoYearLine != null)
						infoYearLine.setVisibility(View.GONE);
					if (infoYearText != null)
						infoYearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {

						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
	
				View infoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View infoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView infoDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

					if (infoDescriptionHeading != null)
						infoDescriptionHeading.setVisibility(View.VISIBLE);
					if (infoDescriptionLine != null)
						infoDescriptionLine.setVisibility(View.VISIBLE);
					if (infoDescriptionText != null) {

						infoDescriptionText.setText(trackInfoDescription);
						infoDescriptionText.setVisibility(View.VISIBLE);

						// Restore scroll view scroll position
							
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							
							// The scroll is posted so it runs after the dialog has laid out its
							// text; ScrollView clamps scrollTo to the current content height, so
							// scrolling before layout could land short.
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
					
					if (infoDescriptionHeading != null)
						infoDescriptionHeading.setVisibility(View.GONE);
					if (infoDescriptionLine != null)
						infoDescriptionLine.setVisibility(View.GONE);
					if (infoDescriptionText != null)
						infoDescriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			
			// Reads the item stored by the context menu or restored from the bundle; a null item
			// means there is nothing to fetch.
			final AudioItem trackItem = gettingTrackItem;

			if (trackItem != null) {

				// Live streams are queried through MetadataFetchTask; other items go through the
				// asset or file tag readers below.
				if (trackItem.type.isLiveStream()) {
					
					// A stream whose URI equals lastBadHtml is not queried again and gets an empty
					// status straight away; a null URI takes that path too.
					if (isNewLastBadHtml(trackItem.uri)) {
						
						this.gettingTrackItem = trackItem;
						MetadataFetchTask.DownloadListener metadataListener = new MetadataFetchTask.DownloadListener() {

							@Override
							public void onTrackInfo(TrackInfo2 info) {

								showTrackInfo(trackItem, info);
							}

							@Override
							public void onError(String html, int errorCode) {

								// Only codes -3 and -1 (no status page) are remembered
								if (errorCode == -3 || errorCode == -1)
									lastBadHtml = html;
							}
						};
						// The task is kept in trackInfoTask so the progress dialog's cancel and
						// onDestroy can cancel it.
						MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { trackItem.uri });
					}
					else {
						
						showTrackInfo(trackItem, TrackInfo2.empty());
					}
				}
				else {
					
					// One callback serves both the asset and the downloaded-file readers; a null
					// result falls back to the empty-status dialog, otherwise the tags fill the
					// fields directly and the info dialog is shown.
					this.gettingTrackItem = trackItem;
					TrackInfoCallback filesListener = new TrackInfoCallback() {

						@Override
						public void onTrackInfo(TrackInfo info) {

							if (info == null) {

								showTrackInfo(trackItem, TrackInfo2.empty());
								return;
							}
							// The track's own tags fill artist, album and year.
							trackInfoTask = null;
							// Clearing the task and item before removeDialog keeps
							// onSaveInstanceState from saving a fetch that has already finished.
							gettingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTitle = trackItem.title;
							trackInfoArtist = info.artist;
							trackInfoAlbum = info.album;
							trackInfoYear = info.year;
							trackInfoShoutcast = "";
							trackInfoDescription = trackItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
		
					// Bundled assets are opened through AssetManager.openFd, which throws
					// IOException for a missing asset or one stored compressed.
					if (trackItem.isAsset()) {

						AssetMetadataTask assetTask = new AssetMetadataTask(filesListener);
						trackInfoTask = assetTask;
						try {
	
							String assetFileName = trackItem.uri;
							String path = (playlist != null ? playlist.folder : null);
							// A non-empty playlist folder is prefixed, so folder 'tracks' and URI
							// 'a.mp3' open 'tracks/a.mp3'; with no folder the URI alone is the
							// asset path.
							if (path != null && !"".equals(path))
								assetFileName = path + "/" + assetFileName;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFileName) });
						}
						catch (IOException e) {

							// On failure the progress dialog is removed on the next main-thread
							// turn, and an empty info dialog appears only if one was already
							// marked as showing.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {

								// Show empty track info in empty track info dialog
								
								handler.post(new Runnable() {
								
									@Override
									public void run() {
								
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										if (showingTrackInfo) {
											
											showTrackInfo(trackItem, TrackInfo2.empty());
										}
									}
								});
							}
						}
					}
					else {

						// Get metadata for downloaded file
						
						FileMetadataTask fileTask = new FileMetadataTask(filesListener);
						// Any item that is not an asset is read as a downloaded file by its URI.
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { trackItem.uri });
					}
				}
			}
			else {
				
				// Remove the get track info dialog if it still exists
				
				if (handler != null) {

					// Removal is posted rather than done inline because this code runs inside the
					// framework's prepare step for that same dialog.
					handler.post(new Runnable() {
					
						@Override
						public void run() {
					
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * True only for a non-null URL that differs from the stored lastBadHtml string; null or an
	 * exact match returns false.
	 */
	private boolean isNewLastBadHtml(String url) {
		
		boolean result = url != null && !url.equals(lastBadHtml);
		
		return result;
	}
	
	/**
	* {@inheritDoc}
	* 
	 * Inflate our menu from the resources.
	 * 
	 * @param menu the menu
	 * @return true, if successful
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflates the options menu, keeps or drops the share and refresh items according to the
		// flags, and captures refreshMenuItem so showRefreshAction can attach its progress view.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		MenuItem shareItem;
		
		if (shareMenuEnabled) {
			
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
					
				}
			}
		} else {
			
	   		menu.removeItem(R.id.share);
		}

		// A refresh that began before the menu existed set startProgressWhenReady; it is shown now
		// that refreshMenuItem is available.
		if (needRefreshAction) {
			
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) {

				showRefreshAction();
			}
		}
		else {
			
			// Without a refresh action the reference is dropped, so showRefreshAction can only
			// record a pending request.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class receives the inflater and the menu, and its answer is returned as this
		// method's result.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Shuffle options

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entry that matches the stored mode each time the menu opens, so the
		// checks follow changes made through the shuffle and repeat buttons.
		if (item != null) {
			
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {

				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		// Repeat options
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				
				int itemId;
				// Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
				switch (getRepeatMode()) {
					
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
				}
				
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles player and playlist actions; callSuper marks items handled here, and every other
	 * item is offered to the base class, whose answer decides the return value.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean callSuper = false;
		
		// Handle item selection
		
		switch (item.getItemId()) {

			// Stop is sent as a start intent with the service's own stop action and needs only a
			// service reference, not a match with this playlist.
			case R.id.stop:
				
				if (audioService != null) {

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				callSuper = true;
				break;

			// Shuffle changes leave callSuper false, so the base class is still asked about the
			// item afterwards.
			case R.id.shuffle_mode_on:
				
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.repeat_mode_single:
				
				// Repeat changes need a loaded playlist; without one the item falls through to the
				// base class.
				if (playlist != null) {
					
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					callSuper = true;
				}
				break;

			case R.id.repeat_mode_all:
				
				if (playlist != null) {
					
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					callSuper = true;
				}
				break;

			case R.id.repeat_mode_off:
				
				if (playlist != null) {

					setRepeatMode(Playlist.RepeatMode.OFF, null);
					callSuper = true;
				}
				break;

			case R.id.goto_current_track:
						
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				callSuper = true;
				break;

			// Saves the scroll and track position first, then asks the manager to rebuild the
			// playlist.
			case R.id.refresh:

				savePreferences();
				
				expandPlaylist();
				
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				
				callSuper = true;
				break;

			case R.id.share:
				
				Intent intent;
				
				String statusText = "";
				
				// The share text prefers what the service is playing, skipping its no_track
				// placeholder, and a remote current item adds its URI after a space. Without a
				// service track, the local playlist's current item is described through
				// getNowPlayingText.
				if (audioService != null && audioService.hasTrack()) {

					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						
						statusText = getString(R.string.listening_to, title);
					}
					
					AudioItem status7Item = audioService.getCurrentItem();
					if (status7Item != null && status7Item.isRemote()) {
						
						if (statusText.length() > 0)
							statusText = statusText + " ";

						statusText = statusText + status7Item.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					
					// Use the playlist to generate the "Now playing" string
					
					statusText = getNowPlayingText(playlist.getCurrentItem());
				}
				
				// With nothing to describe, the text falls back to listening_to formatted with the
				// app label.
				if (statusText.length() == 0) {
					
					String shareAppName = AppInfo.getLabel(this, appLabel);
					statusText = getString(R.string.listening_to, shareAppName);
				}
				
				// Send an implicit intent
				
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, statusText);
				startActivity(intent);
				callSuper = true;
				break;
				
		default:
			break;
		}
		
		// callSuper short-circuits the condition, so items handled here never reach the base
		// class.
		if (callSuper || super.onOptionsItemSelected(item))
			return true;
		else
			return false;
	}

	/**
	 * Returning from the write-settings screen: if the permission is now granted, the stored
	 * request continues with the storage check; if not, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_SETTINGS) {
    		
			// canWriteSettings is asked again because the screen reports no useful result code;
			// only the current grant state counts.
			if (canWriteSettings()) {
				
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {

					requestStorageAndSet(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				
				// Write settings permission denied
				
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

	    super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	* {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {

		// Cancels an unfinished metadata fetch, forgets the item being fetched and drops the
		// service reference; the bindings themselves were already released in onStop.
		super.onDestroy();

    	if (trackInfoTask != null) {
    		
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	gettingTrackItem = null;

		audioService = null;
	}

	/**
	 * Maps each request code back to its RingtoneManager type and sets the pending item once
	 * storage permission is granted; a denial does nothing, and in every case the pending request
	 * is cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
		
			case REQUEST_RINGTONE:

				// An empty grantResults array, which the platform sends when the request is
				// interrupted, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
				
			case REQUEST_NOTIFICATION:
				
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
				
			case REQUEST_ALARM:
				
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
				
			default:
				
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, stops the cache scan, unbinds both services, unregisters the three receivers,
	 * stops the blink and drops cached views that are looked up again later.
	 */
	@Override
	protected void onStop() {
		
		super.onStop();
		
		if (playlistExpandable && !Audio288448_PlaylistManager.isSavingOrExpanding(this)) {
			
			requestSavePlaylist();
		}
		
		// Cancel the cache status task
		
		if (cacheStatusTask != null) {
			
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbind from the audio service
		
		if (serviceBound) {
			
			// serviceBinding is cleared together with serviceBound, so the next onStart binds
			// again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {

			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Release my stream receivers
		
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

		if (blinkTimer != null)
			blinkTimer.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);

		// Clearing these makes progressUpdater and the receivers skip them until updateSeekBar
		// finds the bar again, and makes the next updateSeekBar reset the title.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}

	/**
	 * Persists list scroll and playback position on every pause.
	 */
	@Override
	protected void onPause() {
		
		super.onPause();
		
		savePreferences();
		
		retainingInstance = false;
	}
	
	/**
	 * Coming back from the stopped state, an expandable playlist is rebuilt if the manager reports
	 * EXPANDED, or reloaded with the 24-hour limit if it reports SAVED; any other status leaves
	 * the current playlist.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();
		
		if (playlistExpandable) {
			
			AdManager.refresh();
			
			PlaylistStatus playlistStatus = Audio288448_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {

		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	* {@inheritDoc}
	 * 
	 * Save state of any dialogs if necessary.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {

		// Saves the fetch in flight, the last bad response, the dialog flag and its texts, and the
		// refresh and title state under the keys onCreate reads back.
		super.onSaveInstanceState(bundle);

		// Save track info dialog state, if necessary
		
		if (gettingTrackItem != null) {
			
			bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
		}		
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save track info text, if necessary
		
		if (showingTrackInfo && trackInfoView != null) {

			// Save scroll position
			
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			// The scroll is read from the live view only while the dialog is showing; otherwise no
			// TrackInfoScrollY entry is written and onCreate restores 0.
			if (scrollView != null) {
				
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with the START action, binds the cache service, and registers
	 * receivers for player, ringtone and playlist manager broadcasts; each step is skipped if
	 * already done, so repeated starts do not bind or register twice.
	 */
	@Override
	protected void onStart() {

		super.onStart();
		
		// Get player type from the saved preference

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to audio service now
		
        if (!serviceBound && !serviceBinding) {
        	
        	// Set before bindService so a second onStart that comes before onServiceConnected does
        	// not bind again.
        	serviceBinding = true;
            Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with the binding, as it is with the play button.
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

		// The cache service is bound alongside; its connection switches to this screen's cache
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
		// Filter for all the intent actions to be monitored by the activity
        
        if (audioServiceReceiver == null) {
        	
    		// All five player broadcasts go to one receiver, which ignores them unless the service
    		// is playing this activity's playlist.
    		IntentFilter statusIntentFilter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
    		statusIntentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		statusIntentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
    		statusIntentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
    		statusIntentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
    		statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    	    audioServiceReceiver = new AudioServiceReceiver();
    		
    		// Register the intent-filter
    		
    	    if (audioServiceReceiver != null)
    	    	registerReceiver(audioServiceReceiver, statusIntentFilter);
        }
	    
        if (setRingtoneReceiver == null) {
        	
    		IntentFilter statusIntentFilter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
    		statusIntentFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
    		statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		setRingtoneReceiver = new SetRingtoneReceiver();
    		
    		// Register the intent-filter
    		
    		if (setRingtoneReceiver != null)
    			registerReceiver(setRingtoneReceiver, statusIntentFilter);
        }
        
        if (playlistManagerReceiver == null) {
        	
    		// Load, not-loaded, saved, expanded and error results from this screen's playlist
    		// manager all go to PlaylistManagerReceiver.
    		IntentFilter statusIntentFilter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		statusIntentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		statusIntentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		statusIntentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		statusIntentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.broadcast.ERROR");
    		statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistManagerReceiver = new PlaylistManagerReceiver();

    		// Register the intent-filter
    		
    		if (playlistManagerReceiver != null)
    			registerReceiver(playlistManagerReceiver, statusIntentFilter);
        }
	    
		// Update progress bar.
	    
	    updateSeekBar();
	}

	/**
	 * A background of -1 keeps the current control bar colour; the foreground is always passed to
	 * applyTheme, where -1 again means take it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {

		if (backgroundColor != -1) {

			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Save shared preferences state.
	 */
	private void savePreferences() {
		
		// Stores, in this activity's private preferences, the first fully visible row (0 if none
		// is fully visible) plus the playlist's player state and current index;
		// refreshPlaylistView reads listIndex back to restore the scroll.
		if (layoutManager != null) {
	
			// findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
			// row is fully visible, e.g. for an empty list.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1)
				firstVisibleItem = 0;
	
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				
				SharedPreferences.Editor editor = preferences.edit();
				
				if (editor != null) {
					
					editor.putInt("listIndex", firstVisibleItem);
					
					if (playlist != null) {
						
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
	
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True when the service exists and its playlist matches the local one; most control updates
	 * and the whole player receiver are gated on this.
	 */
	private boolean isPlayingPlaylist() {
		
		// Answer whether the audio service is playing our playlist
		
		boolean isPlaying = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
		
		return isPlaying;
	}

	/**
	 * We need this test when setting ringtones, etc.
	 * 
	 * @return true if the app has permissions to change settings
	 */
	private boolean canWriteSettings() {
		
		boolean canWriteSettings;
		
		// Settings.System.canWrite exists from API 23; earlier versions grant the write-settings
		// permission at install time, so true is returned.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			
			canWriteSettings = Settings.System.canWrite(this);
		}
		else {

			// Just assume we are OK

			canWriteSettings = true;
		}

		return canWriteSettings;
	}
	
	/**
	 * Gets whether the device is a phone with valid phone service or not. This is used to determine whether to allow
	 * users to perform some actions like setting the ring tone.
	 * 
	 * @return true if a phone.
	 */
	private boolean hasPhone() {
		
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		// A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE rules one out.
		boolean isPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		
		return isPhone;
	}
	
	/**
	 * Show the refresh action with the running progress indicator, or remember to do so once the menu item exists.
	 */
	private void showRefreshAction() {
		
		// Until the options menu has created refreshMenuItem, the request is only remembered in
		// startProgressWhenReady, and onCreateOptionsMenu replays it.
		if (refreshMenuItem != null) {
			
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
			
			startProgressWhenReady = false;
		}
		else {
			
			startProgressWhenReady = true;	
		}
	}

	/**
	 * Hide the refresh action. For safety, we always call this from onStop().
	 */
	private void hideRefreshAction() {
		
		// Clears both the spinner and any deferred request, so a later menu creation does not
		// bring it back.
		if (refreshMenuItem != null) {
			
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Setup the seek bar and update progress.
	 */
	private void updateSeekBar() {
		
		// Find our seek bar view
		
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// The bar is found again on each call because onStop clears the reference.
		if (seekBar != null) {
			
			// The bar is enabled only while the service holds this playlist; otherwise it is
			// disabled and the times and buttons are left as they are.
			if (audioService != null && isPlayingPlaylist()) {
				
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					
					seekBar.setMax(audioService.getDuration());
			
					// The title is set only when trackTitleView is null, which is the state after
					// onStop or playTrack.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
		
			   		int position = audioService.getPosition();
		
		   			if (position != -1) {
		   				
		   				seekBar.setProgress(position);
		   				setCurrentTimeText(TimeFormatter.format(position));
		   			}
		   			else {
		   				
		   				seekBar.setProgress(0);
		   				setCurrentTimeText("0:00");
		   			}
		   			
	   				int duration = audioService.getDuration();
	   				if (duration != -1) {
	   					
	   					setTotalTimeText(TimeFormatter.format(duration));
	   				}
	   				else {
	   					
	   					setTotalTimeText("0:00");
	   				}
	    
					// Starts the once-per-second progressUpdater only while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else {

					seekBar.setProgress(0);
				}
		
				// A new listener is set on each call. User drags seek the service only when it
				// holds this playlist, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
		
					@Override
					public void onProgressChanged(SeekBar bar, int paramInt, boolean fromUser) {
		
						if (fromUser && audioService != null) {
							
							if (isPlayingPlaylist()) {
							
								audioService.seekTo(paramInt);
							}
							
	        				setCurrentTimeText(TimeFormatter.format(paramInt));
						}
					}
				});
		
				// Update buttons
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Update play/pause button view visibility depending on whether we are playing the playlist or not.
	 * 
	 * @param playing if true we are playing
	 */
	private void updatePlayPauseButtons(boolean playing) {
		
		// Shows pause and hides play only when playing is true and the service holds this
		// playlist; otherwise play is shown. The buttons are looked up lazily like the labels.
		boolean playlistIsPlaying = playing && isPlayingPlaylist();
		
		// Show/hide play button
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			
			if (playlistIsPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		// Show/hide pause button
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			
			if (playlistIsPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Show a toast.
	 * 
	 * @param message the message
	 */
	private void showToast(String message) {
		
		if (message != null && message.length() > 0) {

			// A single Toast is reused and its text replaced, so quick presses of shuffle or
			// repeat update one toast instead of queueing several.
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
	 * Sets the current shuffle mode and updates the shuffle indicator button.
	 * 
	 * @param mode the shuffle mode
	 * @param message optional toast message, may be null
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		
		// Applies the mode to the local playlist, the service playlist, the indicator and the
		// shared preferences that getShuffleMode reads. Turning shuffle on reshuffles the local
		// list, and the service list too unless hasSameOrder reports it already has the local
		// order.
		if (playlist != null) {
			
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
					servicePlaylist.shuffle();
			}
		}
		
		setShuffleIndicator(mode);
		
		// The mode name goes under PLAYLIST_MODE in the preferences file shared with the repeat
		// mode; commit writes it synchronously.
		SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
					
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Gets the playlist shuffle mode.
	 * 
	 * @return the shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		// Reads PLAYLIST_MODE with SEQUENTIAL as default. valueOf either returns a constant or
		// throws IllegalArgumentException for an unknown stored name, so the playlist and service
		// fallbacks below run only when getSharedPreferences returns null.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
		if (preferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}

	/**
	 * Update the shuffle indicator button when the shuffle mode changes.
	 * 
	 * @param shuffleMode the current shuffle mode
	 */
	private void setShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			
			// SEQUENTIAL resets the shuffle drawable with the inactive tint; SHUFFLE only switches
			// the tint to the active colour and keeps the current drawable.
			switch (shuffleMode) {

				case SEQUENTIAL:
					
					Drawable shuffleOn = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					
					button.setImageDrawable(shuffleOn);
					
					// Off
					
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:

					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					
					Drawable shuffleOff = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					
					button.setImageDrawable(shuffleOff);
					
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode and updates the repeat mode indicator button.
	 * 
	 * @param mode the new repeat mode
	 * @param message optional toast message, may be null
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		
		// Unlike setShuffleMode, the service is told through its own setRepeatMode rather than by
		// editing its playlist directly.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		
		setRepeatIndicator(mode);
		
		SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Gets the playlist repeat mode.
	 * 
	 * @return the repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode() {

		// Same pattern as getShuffleMode with REPEAT_MODE and OFF as default; the fallbacks run
		// only without a preferences object.
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
		if (preferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}

	/**
	 * Update the repeat indicator button when the repeat mode changes.
	 * 
	 * @param repeatMode the current repeat mode
	 */
	private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
		
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			
			// ONE_TRACK gets the repeat-one drawable with the active tint, ALL_TRACKS the plain
			// repeat drawable tinted active, and OFF or any other value the plain drawable tinted
			// inactive.
			switch (repeatMode) {

				case OFF:

					Drawable repeatOff = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					
					button.setImageDrawable(repeatOff);
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:

					Drawable repeatOne = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);

					button.setImageDrawable(repeatOne);
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:

					Drawable repeatAll = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);

					button.setImageDrawable(repeatAll);
					
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					
					Drawable repeatUnknown = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					
					button.setImageDrawable(repeatUnknown);
					
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Apply the playback control colors.
	 * 
	 * @param color the active color, or -1 to take it from the toolbar theme
	 */
	private void applyTheme(int color) {

		// With -1 the active colour is the toolbar theme's text colour, left unchanged if the
		// theme attribute does not resolve (id 0). The inactive colour is the theme's secondary
		// colour derived from the active one, or the active colour itself without a theme.
		if (color == -1) {

			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
		}
		else {

			activeColor = color;
		}

		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), activeColor);

		// Play, pause, skip buttons, title and time labels get the active colour. Shuffle and
		// repeat start inactive; setShuffleIndicator and setRepeatIndicator retint them for the
		// current mode when the service connects or the playlist arrives.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(activeColor);

		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(activeColor);

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(activeColor);
	}

	private static String getAnalyticsEvent() {
		
		// Always yields 'audio_event'.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		
		return getString(R.string.Audio288448_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}
	
	@Override
	protected void setContentView() {
		
		setContentView(R.layout.audio_main);
	}

	/**
	* {@inheritDoc}
	 * 
	 * Clicking on the play, pause, stop, next or prev button buttons.
	 * 
	 * @param v the view that was clicked
	 */
	@Override
	public void onClick(View v) {
		
		// Routes control bar clicks by view id. Transport actions go to the service as start
		// intents; previous and next move the local playlist instead when the service is not
		// holding it; shuffle toggles between its two modes; repeat cycles through three.
		if (v != null) {
        	
			int itemId = v.getId();
			
			if (itemId == R.id.play) {

	        	if (audioService != null) {

	        		// Play always hands the local playlist to the service first, so pressing play
	        		// takes over from whatever the service held.
	        		audioService.setPlaylist(playlist);
	        		audioService.startIndex = 0;

	        		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			        // The track index is the local current index, or 0 without a playlist.
			        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
			        
			        intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", trackIndex);
			        intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
        	}
			else if (itemId == R.id.pause) {

	        	if (audioService != null) {

			        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
        	}
			else if (itemId == R.id.stop) {

	        	if (audioService != null) {

			        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
        	}
			else if (itemId == R.id.prev) {

				if (isPlayingPlaylist()) {
					
			        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					
					// When the service is not playing this list, previous and next only move the
					// local current track and redraw the rows; nothing starts playing.
					playlist.previous();
					
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	        }
			else if (itemId == R.id.next) {
		        
				if (isPlayingPlaylist()) {

			        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	        }
			else if (itemId == R.id.indicator_shuffle) {
				
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					
					String shuffleMessage = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleMessage);
				}
				else {
					
					String shuffleOffMessage = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleOffMessage);
				}
			}
			else if (itemId == R.id.indicator_repeat) {
				
				// Each press advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode; an unexpected mode changes nothing.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				String repeatModeString;
				switch (repeatMode) {
				
					case OFF:
						
						repeatModeString = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatModeString);
						break;
						
					case ONE_TRACK:
						
						repeatModeString = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatModeString);
						break;
						
					case ALL_TRACKS:
						
						repeatModeString = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, repeatModeString);
						break;
						
					default:
						
						break;
				}
			}
		}
	}

	/**
	 * Row taps play the tapped position; negative positions such as RecyclerView's -1
	 * (NO_POSITION) are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		
		int trackIndex = position;
		
		if ((trackIndex >= 0)) {
			
			playTrack(trackIndex);
			
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * The header is the track title when the item exists, and only then is track info offered. The
	 * ringtone, notification, alarm and share entries are added for any valid position, each gated
	 * by its flag, and ringtone also by hasPhone().
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {
			
	   		AudioItem trackItem = playlist.getItem(position);
    		if (trackItem != null) {
	        
		        menu.setHeaderTitle(trackItem.title);

		        menu.add(
		    		GROUP_SHOW_TRACK_INFO,
			    	position,
		    		Menu.NONE,
		    		R.string.audio_context_menu_track_info
		        );
    		}
    		else {
    			
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		
			if (ringtoneMenu && hasPhone()) {
			    
				menu.add(
					GROUP_SET_RINGTONE,
					position,
					Menu.NONE,
					R.string.audio_context_menu_ringtone
				);
			}
			
			if (notificationMenu) {
			    
				menu.add(
					GROUP_SET_NOTIFICATION,
					position,
					Menu.NONE,
					R.string.audio_context_menu_notification_sound
				);
			}
			
			if (alarmMenu) {
			    
	    		menu.add(
	    			GROUP_SET_ALARM,
					position,
					Menu.NONE,
	    			R.string.audio_context_menu_alarm_sound
	    		);
			}

			if (shareMenu) {

	    		menu.add(
	    			GROUP_SHARE,
					position,
					Menu.NONE,
	    			R.string.audio_context_menu_share
				);
			}
		}
	}

	/**
	* {@inheritDoc}
	 * 
	 * Clicking on a context menu item.
	 * 
	 * @param item the menu item selected
	 * 
	 * @return true, if successful
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	
    	// The item id carries the playlist position and the group id the action; -1 goes to the
    	// base class. Each action rechecks its enabling flag before acting, and every known group
    	// reports the item as handled even when nothing could be done.
    	boolean menuHandled = false;
    	
   		int position = item.getItemId();
    	if (position != -1) {
    		
	    	switch (item.getGroupId()) {
			
		        case GROUP_SET_RINGTONE:
		        	
		        	if (ringtoneMenu) {
		        		
		        		// Without write-settings permission the position is parked and the user is
		        		// sent to the system screen first; with it, the storage permission is
		        		// checked next. Notification and alarm follow the same steps.
		        		if (canWriteSettings()) {
		        			
		        			requestStorageAndSet(REQUEST_RINGTONE, position);
		        		}
		        		else {
		        			
		        			requestWriteSettings(REQUEST_RINGTONE, position);
		        		}		        	
		        	}
		            
		            menuHandled = true;
		            break;
		
		        case GROUP_SET_NOTIFICATION:
		        	
		        	if (notificationMenu) {
		        		
		        		if (canWriteSettings()) {
		        			
		        			requestStorageAndSet(REQUEST_NOTIFICATION, position);
		        		}
		        		else {
		        			
		        			requestWriteSettings(REQUEST_NOTIFICATION, position);
		        		}		        	
		        	}
		            
		            menuHandled = true;
		            break;
		            
		        case GROUP_SET_ALARM:
		        	
		        	if (alarmMenu) {

			        	if (canWriteSettings()) {
			        		
			        		requestStorageAndSet(REQUEST_ALARM, position);
			        	}
		        		else {
		        			
		        			requestWriteSettings(REQUEST_ALARM, position);
		        		}
		        	}
		        	
			        menuHandled = true;
			        break;

		        case GROUP_SHARE:
		        	
		        	if (shareMenu) {
		        		
		        		Intent intent = null;
		        		
		        		// Shares the chosen row's description rather than what is currently
		        		// playing, through an ACTION_SEND text intent; a missing playlist or item
		        		// shows an error toast instead.
		        		if (playlist != null) {
		        			
	        		   		AudioItem trackItem = playlist.getItem(position);
		        			if (trackItem != null) {
		        				
		        				// Get "Now playing" text
		        		    	
		        				String title = getNowPlayingText(trackItem);
	        			    	
	        			    	if (title.length() == 0) {
	        			    		
	        			    		// Use app name if we don't have anything else
	        			    		
	        			    		String appName = AppInfo.getLabel(this, appLabel);
	    		    				title = getString(R.string.listening_to, appName);
	        			    	}

	        					// Send the implicit intent
		        				
						        intent = new Intent(Intent.ACTION_SEND);
						        intent.setType("text/plain");
						        intent.putExtra(Intent.EXTRA_TEXT, title);
	        		    	}
	        		    	else {
		        				
		        				// Show error
		        				
		        				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        			}
		        		}
		        		else {
		        			
		        			// Show error
		        			
			    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        		}
		        		
		        		// Launch the share activity
		        		
		        		if (intent != null)
		        			startActivity(intent);
		        	}
		            
		            menuHandled = true;
		            break;
		            
		        case GROUP_SHOW_TRACK_INFO:
		        	
		        	if (playlist != null) {
		        		
		        		// Show track info dialog
		        		
		        		AudioItem trackItem = playlist.getItem(position);       		
			        	if (trackItem != null) {
			        		
			        		trackItem.type.isLiveStream();

		        			// Storing the item before showDialog lets the progress dialog's
		        			// prepare step pick it up and start the fetch.
		        			gettingTrackItem = trackItem;
		                	showDialog(DIALOG_GETTING_TRACK_INFO);
			        	}
		        	}
		            
		            menuHandled = true;
		            break;
					
		        case GROUP_PLAYLIST_TRACK_CACHE_DOWNLOAD_AND_PLAY:
		        	
		        	if (playlist != null) {
		        		
		        		AudioItem trackItem = playlist.getItem(position);
		        		// Only downloadable, non-live items are cached. The bound cache service is
		        		// called directly; without it a DOWNLOAD start intent carries the URI and
		        		// the autoplay flag.
		        		if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

		        			if (cacheService != null) {
		        				
		        				cacheService.download(trackItem.uri, false, true);
		        			}
		        			else {
	                		
		                		// Fallback on startService using an intent with the download started action
		                		
		                		Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                		intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", trackItem.uri);
		                		intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
		                		startService(intent);
		        			}

		        			getAnalyticsEvent();
		        			getActivityTitleForAnalytics();
		        		}
		        	}
		            
		            menuHandled = true;
		            break;
		            
		        case GROUP_PLAYLIST_TRACK_CACHE_DOWNLOAD_AND_QUEUE:
		        	
		        	if (playlist != null) {
		        		
		        		AudioItem trackItem = playlist.getItem(position);
		        		if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

		        			// Start download, but don't auto-play it
		        			
		        			if (cacheService != null) {
		        				
		        				// Same as download-and-play but with autoplay false on both paths.
		        				cacheService.download(trackItem.uri, false, false);
		        			}
		        			else {
	                		
		                		// Fallback on startService using an intent with the download started action
		                		
		                		Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                		intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", trackItem.uri);
		                		intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
		                		startService(intent);
		        			}
		        		}
		        	}
		            
		            menuHandled = true;
		            break;
					
		        case GROUP_PLAYLIST_TRACK_CACHE_CANCEL_DOWNLOAD:
		        	
		        	if (playlist != null && cacheService != null) {
		        		
		        		AudioItem trackItem = playlist.getItem(position);
		        		if (trackItem != null)
			        		cacheService.cancelDownload(trackItem.uri);
		        	}
		            
		            menuHandled = true;
		            break;

		        case GROUP_PLAYLIST_TRACK_PLAY:

					// Play and play-from-queue behave the same here.
					playTrack(position);
					
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
		            
		            menuHandled = true;
		            break;
					
		        case GROUP_PLAYLIST_TRACK_PLAY_FROM_QUEUE:

					playTrack(position);
					
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
		            
		            menuHandled = true;
		            break;
		            
		        case GROUP_PLAYLIST_TRACK_PAUSE:	
		        	
		        	if (audioService != null && playlist != null) {

		        		// Pause and stop act only when the service holds this playlist and the
		        		// position is its current track; for any other row they do nothing.
		        		boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
		        		if (isCurrentTrack) {
		        			
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
				        
		        			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        			
		                	startService(intent);
		        		}
		        	}
		            
		            menuHandled = true;
		            break;
		            
		        case GROUP_PLAYLIST_TRACK_STOP:
		        	
	        		// Stop playing current track

	        		if (audioService != null && playlist != null) {
		        		
		        		boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
		        		if (isCurrentTrack) {
		        			
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
				        	
		        			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        			
		                	startService(intent);
		        		}
	        		}
	            
		            menuHandled = true;
		            break;
		            
		        case GROUP_PLAYLIST_TRACK_RESTART:
		        	
	        		// Replay current track from the beginning

	        		if (audioService != null && playlist != null) {
		        		
	        			// Restart seeks the current track to 0 and resets its cached progress; for
	        			// another row only the cached progress is reset, and only with a bound
	        			// cache service. The rows are redrawn when either happened.
	        			boolean notify = false;

	        			boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
		        		if (isCurrentTrack) {
		        			
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
				        	
				        	audioService.seekTo(0);

				        	if (cacheService != null)
				        		cacheService.setProgress(playlist.getUri(position), 0);
		        			
		        			notify = true;
		        		}
		        		else {
		        			
		        			// Not playing, set progress of non-current track to zero
		        			
		        			if (cacheService != null) {
		        				
		        				cacheService.setProgress(playlist.getUri(position), 0);
		        				notify = true;
		        			}
		        		}

			    		if (notify) {
			    			
		        			RecyclerView.Adapter adapter = playlistView.getAdapter();
		        			if (adapter != null)
		        				adapter.notifyDataSetChanged();			    		
		        		}
	        		}
	            
		            menuHandled = true;
		            break;
					
		        case GROUP_PLAYLIST_TRACK_CACHE_REMOVE:
		        	
		        	if (playlist != null) {
		        		
		        		AudioItem trackItem = playlist.getItem(position);
		        		if (trackItem != null) {
		        			
		        			// Remove the file from the cache
		        			
		        			if (cacheService != null) {
		        				
		    	        		// Deletes the cached file directly when bound, otherwise through a
		    	        		// DELETE start intent.
		    	        		cacheService.deleteCachedFile(trackItem.uri);
		        			}
		        			else {
		        				
			            		// Fallback on intent
		        				
			            		Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			            		intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", trackItem.uri);
			            		startService(intent);
		        			}
		        		}
		        	}
		        	
		        	menuHandled = true;
		            break;
		            
		        default:
		        	
		            menuHandled = super.onContextItemSelected(item);
		            break;
	    	}
    	}
    	else {
    		
            menuHandled = super.onContextItemSelected(item);
	    }
    	
    	return menuHandled;
	}
	
	/**
	 * Show permission dialog and handle the user's response.
	 * 
	 * @param message message to display
	 * @param clickListener listener to handle button clicks
	 * @param cancelListener listener to handle a cancelled dialog
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		
		// Both buttons share clickListener, which tells them apart by its button argument;
		// cancelListener covers back presses and outside taps.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener);
			
		builder.create().show();
	}
	
	/** 
	 * Show permission dialog and request permission to write settings if needed.
	 * 
	 * @param requestCode the request code to send with the request
	 * @param itemIndex the resource item index to set
	 */
	private void requestWriteSettings(int requestCode, int itemIndex) {
		
		// Save data from this request
		
		this.pendingRequestCode = requestCode;
		// The pending pair survives the trip to the settings screen and is read back in
		// onActivityResult.
		this.pendingItemIndex = itemIndex;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int button) {

				switch (button) {
				
					case DialogInterface.BUTTON_POSITIVE:
						
						// Request permission to write settings
						
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				        // ACTION_MANAGE_WRITE_SETTINGS with this package URI opens the
				        // write-settings page for this app; the result returns under
				        // REQUEST_SETTINGS.
				        Uri mUri = Uri.parse("package:com.selroren.dsfchgktjigbf");
				        intent.setData(mUri);
				        startActivityForResult(intent, REQUEST_SETTINGS);					        
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
					default:

						// Cancel the pending request

						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialogInterface) {

				// Cancel the pending request

				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Request WRITE_EXTERNAL_STORAGE if needed, then set the ringtone, notification or alarm sound.
	 * 
	 * @param requestCode the request code to send with the request
	 * @param itemIndex the resource item index to set
	 */
	private void requestStorageAndSet(int requestCode, int itemIndex) {

		// The pair is stored first because the permission answer arrives later in
		// onRequestPermissionsResult.
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;

		// Three outcomes: permission already granted sets the sound now; when the platform wants a
		// rationale, an explanation dialog comes first with its own OK and cancel; otherwise the
		// system permission prompt appears directly.
		if (ContextCompat.checkSelfPermission(this,
	            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int button) {

						switch (button) {
						
							case DialogInterface.BUTTON_POSITIVE:
								
								// Request permission to write to external storage
								
								ActivityCompat.requestPermissions(Audio288448.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:

								// Cancel the pending request

								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialogInterface) {

						// Cancel the pending request

						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
		    
				// No explanation needed, we can request the permission.

		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                requestCode);
			}
		}
		else {
			
			// We already have permission

			switch (requestCode) {

				// Already granted: the request code is mapped to its RingtoneManager type and the
				// pending pair cleared; unknown codes do nothing.
				case REQUEST_RINGTONE:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case REQUEST_NOTIFICATION:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case REQUEST_ALARM:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
					
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Readable name of a RingtoneManager type for error toasts; types other than ringtone,
	 * notification and alarm throw IllegalArgumentException, and the callers here pass only those
	 * three.
	 */
	private String getTypeName(int type) {
		
		String typeName;
		
		switch (type) {
		
			case RingtoneManager.TYPE_RINGTONE:
				
				typeName = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				
				typeName = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				
				typeName = getString(R.string.alarm_sound);
				break;
			
			default:

				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}
	
	/**
	 * Start a service to set ringtone, notification or alarm.
	 * 
	 * @param itemIndex the playlist item index
	 * @param type RingtoneManager.TYPE_. Typically TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM
	 */
	private void setAsRingtone(int itemIndex, int type) {
		
		// Checks in order: external storage mounted, playlist present, valid index, not a live
		// stream, and for ringtones a phone; each failure shows a toast. A passing item is sent
		// with the playlist folder and the type to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			// Get the selected item
			
			AudioItem trackItem = null;
			if (playlist != null) {
				
				if (playlist.isValidIndex(itemIndex))
					trackItem = playlist.getItem(itemIndex);
				if (trackItem != null) {
					
					if (trackItem.type.isLiveStream()) {
						
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {

						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", trackItem);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					
					// Show error
					
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				
				// Show error
				
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {

			// SD card is not available
			
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
	    }
	}

	private void setCurrentTimeText(String string) {
		
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(string);
	}
	
	private void setTotalTimeText(String string) {

		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(string);
	}
	
	/**
	 * Sets the track title.
	 * 
	 * @param statusText the new track title
	 */
	private void setTrackTitle(String statusText) {

		// Also stores the text in statusText, which onSaveInstanceState saves and the Stopped and
		// NOW_PLAYING_TEXT_CHANGED handling compare against no_track.
		this.statusText = statusText;
		
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}
	
	/**
	 * Attach the playlist to the list view and restore the saved scroll position.
	 */
	private void refreshPlaylistView() {
		
		// Creates the adapter on first use and swaps the playlist into it afterwards, then scrolls
		// to the first row saved by savePreferences.
		if (playlistView != null) {
			
			if (playlistView.getAdapter() == null) {
			
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288448));
			}
			else {
				
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
				if (playlistAdapter != null)
					playlistAdapter.setPlaylist(playlist);
			}
			
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {

				int listIndex = preferences.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// A pending refresh autoplays track 0 when the service is stopped, or when it is
			// paused on another playlist; since && binds tighter than ||, a paused service already
			// on this playlist is left alone.
			if (pendingRefresh && playlist != null && audioService != null) {
				
				boolean isPlayingNewPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingNewPlaylist) {

					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}
	
	/**
	 * Expand the playlist.
	 */
	private void expandPlaylist() {
		
		// Builds an expander with the current modes but without calling fromResources, hands it to
		// the manager as its current playlist, then sends the four resource array ids and the file
		// name in an EXPAND intent. The spinner shown here is hidden on PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio288448_PlaylistManager.class);

		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Audio288448/playlist_772388_703316_288448";

		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.className = getClass().getName();
		
		Audio288448_PlaylistManager.setCurrentPlaylist(pe.build());
		
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288448_track_files);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288448_track_titles);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288448_track_descriptions);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288448_track_types);

		// Specify that we want to expand the playlist in the manager service, and then save it
		
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288448_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	
		startService(intent);

		showRefreshAction();
	}

	/** Request save playlist */
	
	private void requestSavePlaylist() {
		
		// The playlist is handed over through the manager's static current playlist before the
		// SAVE intent, since only the file name travels in the intent.
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.action.SAVE", null, this,
			Audio288448_PlaylistManager.class);

		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288448_playlist.json");
		Audio288448_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	/**
	 * Load the playlist from saved file.
	 * 
	 * @param maxAgeMillis maximum age in milliseconds for the saved playlist to be used
	 */
	private void loadPlaylist(long maxAgeMillis) {
		
		// The maximum age travels in the LOAD intent; the callers here pass 86,400,000 ms (24
		// hours) or 0.
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.action.LOAD", null, this,
			Audio288448_PlaylistManager.class);

		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288448_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
	}

	/** Start playing an item from the playlist */
	
	private void playTrack(int index) {
		
	   	// Marks the index current, then looks the item up through the adapter; without an adapter,
	   	// item or service nothing is sent. Otherwise the service gets the local playlist and a
	   	// play intent carrying the index.
	   	if (playlist != null)
	   		playlist.setCurrentIndex(index);

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
	   	AudioItem trackItem = playlistAdapter != null ? playlistAdapter.getItem(index) : null;

		if (trackItem != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
	        startService(intent);
			
	        // Clearing the title view makes the following updateSeekBar fetch the new now playing
	        // text.
	        trackTitleView = null;
	        
			// Not yet bound: the same play intent is reused to bind, and onServiceConnected
			// refreshes the bar. Already bound: the bar is refreshed now.
			if (!serviceBound) {
				
		    	serviceBinding = true;
		        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				
				updateSeekBar();
			}
		}
	}

	/** Show track info for an item, using the appropriate format depending on whether the item is a local media item or a
	 * stream 
	 * 
	 * @param trackItem the current track item
	 * 
	 * @param status7
	 *            the status of the stream, ignored if this is for a local media item
	 */
	private void showTrackInfo(final AudioItem trackItem, final TrackInfo2 status7) {
		
		// Clears the fetch state at once, then on the main thread removes the progress dialog,
		// composes the dialog fields and shows the info dialog. Stream status is used only when
		// status7 is a non-null object other than the shared TrackInfo2.empty() instance.
		trackInfoTask = null;
		gettingTrackItem = null;
		
		// Show track info dialog
		
		if (handler != null) {

			handler.post(new Runnable() {
			
				@Override
				public void run() {
			
					removeDialog(DIALOG_GETTING_TRACK_INFO);
	
		    		// TrackInfo2.empty() is compared by identity; only that exact instance counts
		    		// as having no stream status.
		    		if (status7 != null && status7 != TrackInfo2.empty()) {
			
				    	String crlf = System.getProperty("line.separator");

			    		// With a song title, the dialog title becomes the track title, a blank
			    		// line and the song, using the platform line separator: 'Radio' and 'Tune'
			    		// give 'Radio', an empty line, then 'Tune'.
			    		if (status7.getSongTitle().length() > 0)
							trackInfoTitle = trackItem.title + crlf + crlf + status7.getSongTitle();
			    		else
			    			trackInfoTitle = trackItem.title;

			    		// Builds a five-line status block: online or offline from online != 0,
			    		// then current and unique listeners, peak listeners, maximum listeners and
			    		// bitrate.
			    		trackInfoShoutcast = (status7.online != 0 ? getString(R.string.metadata_status_online) :
			    			getString(R.string.metadata_status_offline)) + crlf +
			    			getString(R.string.metadata_current_listeners, status7.currentListeners, status7.uniqueListeners) + crlf +
			    			getString(R.string.metadata_peak_listeners, status7.peakListeners) + crlf +
			    			getString(R.string.metadata_max_listeners, status7.maxListeners) + crlf +
			    			getString(R.string.metadata_bitrate, status7.bitrate);
		    		}
		    		else {

		    			trackInfoTitle = trackItem.title;
		    			trackInfoShoutcast = "";
					}

		    		// Populate main layout fields
		    		
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// For streams artist, album and year stay empty; the description comes from
					// the playlist item.
					trackInfoDescription = trackItem.description;
					
					// Reset scroll so it doesn't carry from one item to the next
					
					trackInfoScrollY = 0;

					// The flag is set before showDialog so the prepare step fills the views.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewLastBadHtml(trackItem.uri);
				}
			});
		}
	}
	
	/**
	 * Only one scan runs at a time: an earlier scan is cancelled before a new one starts. Called
	 * after the cache service connects and after each player state change.
	 */
	private void updateCacheStates() {

		if (cacheStatusTask != null)
			cacheStatusTask.cancel(true);
		cacheStatusTask = new CacheStatusTask();
		cacheStatusTask.activity = this;
		cacheStatusTask.execute();
	}

	/**
	 * Background scan that reconciles each playlist entry's cache record with the file system and
	 * the service's playback state, returning whether anything changed so the list is redrawn on
	 * the main thread.
	 */
	final class CacheStatusTask extends AsyncTask {
		
		/**
		 * Set by updateCacheStates before execute; the activity's fields are read once at the
		 * start of doInBackground.
		 */
		Audio288448 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean playlistChanged = false;
			
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService cacheService = activity.cacheService;
			if (playlist != null && cacheService != null) {

				// When isCacheEnabled() is false, isFileComplete below is false, so every record
				// flagged complete is set incomplete.
				boolean offlineAutoCache = NetworkUtils.isCacheEnabled();
				boolean queueAutoDownload = NetworkUtils.isDownloadAllowed();
				
				if (audioService != null) {
					
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					// For another playlist the current item is AudioItem.empty(), so isSameAs
					// compares each entry against that placeholder.
					AudioItem currentTrackItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					
					int trackCount = playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
						
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							
							String uri = trackItem.uri;
							boolean isCurrentTrack = trackItem.isSameAs(currentTrackItem);
									
							// Update cache status
							
							if (cacheService.contains(uri)) {
								
								CacheItem cacheItem = cacheService.getItem(uri);
								
								// A complete flag is kept only when the cache file at
								// getFilePath(uri) exists.
								if (cacheItem.complete) {
									
									// Flagged as complete. Verify using the file system.
									
									boolean isFileComplete = offlineAutoCache && cacheService != null && uri != null
										&& uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
									if (!isFileComplete) {
										
										cacheService.setComplete(uri, false);
										playlistChanged = true;
									}
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued records start as non-autoplay downloads when auto
								// download is allowed; playing or streaming records for any track
								// but the service's current one are set to STOPPED.
								if (queueAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									
									// Queue up uncached entries
									
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
	                		
					                	// Start download, but don't auto-play it
			                			
				                		cacheService.download(trackItem.uri, false, false);
			                		}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentTrack)) {
									
									// Force the current playing/streaming status out if this is no longer the current track
									
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}
							
							// Set current status
							
							if (isCurrentPlaylist && isCurrentTrack) {

				        		// The service's current track in this playlist becomes STREAMING
				        		// or PLAYING while playing, PAUSED while paused, and is left alone
				        		// otherwise.
				        		if (audioService.isPlaying()) {
			    					
				        			if (audioService.isStreaming()) {

			        					// Stream
			        					
			        					cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
				        				playlistChanged = true;
				        			}
			    					else {
			    								
		    							// Track
		        						
		        						cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
				        				playlistChanged = true;
			        				}
				        		}
				        		else if (audioService.isPaused()) {

				        			cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
			        				playlistChanged = true;
				        		}
			        		}
						}
					}
				}
				else {

					// Without the player service only the completeness check runs.
					int trackCount = playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
						
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							
							String uri = trackItem.uri;
							
							// Update cache status
							
							if (cacheService.contains(uri) && cacheService.getItem(uri).complete) {
								
								// Flagged as complete. Verify using the file system.
								
								boolean isFileComplete = offlineAutoCache && cacheService != null && uri != null
									&& uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
								if (!isFileComplete) {
									
									cacheService.setComplete(uri, false);
									playlistChanged = true;
								}
							}
						}
					}					
				}
			}
			
			// The Boolean tells onPostExecute whether to redraw.
			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled() {
			
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			
			// Redraws the list only when the scan changed a record and the activity still has its
			// list view.
			Boolean updatePlaylist = (Boolean)result;

			// If this task has been cancelled, we are going to ignore any result it may have
			
			if (!isCancelled() && updatePlaylist && activity.playlistView != null) {

				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
	    }
	}

	/** Receives results from the set-ringtone service */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {

            	"com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	/** Receives playlist loading, expanding and saving results from the playlist manager */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

	        // LOADED and EXPANDED take the manager's current playlist, apply the stored modes,
	        // sync it with the service and show it; NOT_LOADED starts an expansion; ERROR hides
	        // the spinner for failed expansions; SAVED changes nothing.
	        String action = intent.getAction();

            if ("com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	
            	// Computed before playlist is replaced: true when the service exists and either
            	// has no playlist or holds one matching the old local playlist, that is, the
            	// service was following this screen.
            	boolean needSync = !(audioService == null
            		|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
            	
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	
            	Playlist loadedPlaylist = Audio288448_PlaylistManager.getCurrentPlaylist();
            	if (loadedPlaylist != null) {
            		
            		playlist = loadedPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
            		
            		// syncPlaylist moves the new list's current index to the service's current
            		// track and hands it to the service, unless the service is on an unrelated
            		// playlist.
            		syncPlaylist(playlist);

                	refreshPlaylistView();
                	
        	        // Reset the shuffle and repeat indicators from the preference values
        			
        			setShuffleIndicator(getShuffleMode());
        			setRepeatIndicator(getRepeatMode());
	
            		// Save the new playlist
        			
					requestSavePlaylist();
				
					// When the service was following this screen it is given the new playlist;
					// otherwise it keeps what it had.
					if (needSync) {
						
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				
					// Update progress bar.
		    		
					updateSeekBar();
					
					// Blink the time label while paused
					
					if (audioService != null && isPlayingPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

	                	if (blinkTimer != null)
	                		blinkTimer.start();
		        	}
            	}
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

            	// Playlist manager doesn't have a loaded playlist. Start expanding it
    			
            	expandPlaylist();
    		}
            else if ("com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	
            	// Same needSync rule as for a loaded playlist, again taken before the local
            	// playlist is replaced.
            	boolean needSync = !(audioService == null
            		|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
            	
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	
            	Playlist expandedPlaylist = Audio288448_PlaylistManager.getCurrentPlaylist();
            	if (expandedPlaylist != null) {
            		
            		playlist = expandedPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
            		
            		syncPlaylist(playlist);

                	refreshPlaylistView();
                	
        	        // Reset the shuffle and repeat indicators from the preference values
        			
        			setShuffleIndicator(getShuffleMode());
        			setRepeatIndicator(getRepeatMode());
            		
					if (needSync) {
						
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
            	}
	        	
            	// The spinner is hidden even when the manager has no expanded playlist to give.
            	hideRefreshAction();
    		}
            else if ("com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    			
    		}
            else if ("com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.broadcast.ERROR".equals(action)) {

            	// The status name is parsed with valueOf, which throws on an unknown name; only
            	// ERROR_EXPANDING changes the screen.
            	String statusName = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
            	if (statusName != null) {

		    		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
		    		
		    		switch (playlistStatus) {
		    				
		    			case ERROR_EXPANDING:
		    				
		    				hideRefreshAction();
		    				break;
		    				
		    			default:
		    				
		    				break;
		    		}
            	}
        	}
        }

        /* package */ void syncPlaylist(Playlist matchPlaylist) {

			// Hands matchPlaylist to the service after moving its current index to the track the
			// service is playing. When the service list differs from the local one and does not
			// match matchPlaylist, the method returns without touching the service.
			if (audioService != null && matchPlaylist != null) {
				
				// Carry the current track of the service playlist over to the new playlist
				
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					
					// At both call sites playlist already refers to matchPlaylist, so this
					// compares the service's list with the new one.
					if (!servicePlaylist.isEqualTo(playlist)) {

						if (!servicePlaylist.matches(matchPlaylist)) {
							
							return;
						}
							
	            		// Example: the service is at index 3 playing 'b.mp3' and the new list
	            		// holds 'b.mp3' at 5; the item at 3 differs, indexOf finds 5, and 5
	            		// becomes current. If neither item nor URI is found, the index stays as it
	            		// was.
	            		int matchIndex = servicePlaylist.getCurrentIndex();
	            		// The service index is trusted only when it points, in the new list, at the
	            		// item the service is playing; otherwise the item is looked up in the new
	            		// list, first by item and then by URI.
	            		if (matchIndex == -1 || !AudioItem.areSame(matchPlaylist.getItem(matchIndex), audioService.getCurrentItem())) {

			            	// The list may have changed after the track was queued up
			        		
	            			AudioItem trackItem = audioService.getCurrentItem();
			            	if (trackItem != null) {
			            		
			            		matchIndex = matchPlaylist.indexOf(trackItem);
			            		if (matchIndex == -1)
			            			matchIndex = matchPlaylist.indexOfUri(trackItem.uri);
			            	}
			            	else {
			            		
			            		matchIndex = -1;
			            	}
	            		}
	            		
	            		if (matchPlaylist.isValidIndex(matchIndex))
	            			matchPlaylist.setCurrentIndex(matchIndex);
					}
					
					// The service's playback state is copied onto the new list whenever the
					// service has a playlist.
					matchPlaylist.playerState = audioService.getPlaybackState();
				}
				
				audioService.setPlaylist(matchPlaylist);
				audioService.startIndex = 0;
			}
        }
    }

	/**
	 * Receiver for background cache status changes.
	 */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Tracks the player state, the current track position and the now playing text broadcast by the audio service.
	 */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Updates the controls from player broadcasts, but only while the service holds this
            // screen's playlist; broadcasts about other playlists are ignored.
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
            	
	            if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
	            	
	        		String message7 = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
					intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
		    		// The state arrives as an enum name; valueOf throws on a null or unknown
		    		// value.
		    		AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(message7);
		        	
		    		switch (playbackState) {

						// Preparing shows the new title, shows pause, stops blinking and resets
						// the bar to 0:00.
						case Preparing:

			    			if (audioService != null)
			    				setTrackTitle(audioService.getNowPlayingText());
			    			
							updatePlayPauseButtons(true);

							// Stop blinking the time label
							
		    				if (blinkTimer != null && currentTimeView != null) {

			    				blinkTimer.stop();
				    			currentTimeView.setVisibility(View.VISIBLE);
			    			}
		    				
							// Reset the seek bar
							
							if (seekBar != null)
								seekBar.setProgress(0);
							
							setCurrentTimeText("0:00");
			    			break;
							
						// Stopped resets the bar and time, shows play, stops blinking and blanks
						// the title unless it already holds the no_track text.
						case Stopped:
							
							// Reset the seek bar
							
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);

							setCurrentTimeText("0:00");
							
							updatePlayPauseButtons(false);

							// Stop blinking the time label
							
		    				if (blinkTimer != null && currentTimeView != null) {

			    				blinkTimer.stop();
				    			currentTimeView.setVisibility(View.VISIBLE);
			    			}
		    				
		    				// Clear the status text when stopped
		    				
		    				if (statusText != null && !statusText.equals(getString(R.string.no_track)))
		    					setTrackTitle("");
			    			break;

						case Playing:

		    				// Playing re-runs updateSeekBar for the duration, title and progress
		    				// loop.
		    				updateSeekBar();
							updatePlayPauseButtons(true);

							// Stop blinking the time label
							
		    				if (blinkTimer != null && currentTimeView != null) {

			    				blinkTimer.stop();
				    			currentTimeView.setVisibility(View.VISIBLE);
			    			}
							break;
							
						// Paused shows play and starts the blinking time label.
						case Paused:
							
							updatePlayPauseButtons(false);

							// Blink the time label while paused
							
		    				if (blinkTimer != null)
		    					blinkTimer.start();
							break;
							
						default:
							break;
					}
		    		
		    		// Every state change redraws the rows and rescans cache states so the playing,
		    		// paused and stopped marks follow.
		    		RecyclerView.Adapter adapter = playlistView.getAdapter();
		    		if (adapter != null)
		    			adapter.notifyDataSetChanged();		    		
		    		updateCacheStates();
		    	}
	            else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
	            	
	        		if (seekBar != null) {
		    			
	                	// The position extra defaults to 0 when absent.
	                	int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
		    			seekBar.setProgress(position);

	        			setCurrentTimeText(TimeFormatter.format(position));
	        		}
	            }
	            else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            	
	            	String nowPlayingText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
	            	// Empty text becomes the no_track string; non-empty text is blanked while the
	            	// service is stopped, unless the title already shows no_track.
	            	if (nowPlayingText != null && nowPlayingText.length() != 0) {
	       
	            		if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
	            			statusText != null && !statusText.equals(getString(R.string.no_track)))
	            			nowPlayingText = "";
	            	}
	            	else {
	            		
	            		nowPlayingText = getString(R.string.no_track);
	            	}

	            	setTrackTitle(nowPlayingText);
	            }
	            else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
	            	
	            }
	            else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
	            	
	    			String messageText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
	    			if (messageText != null)
	    				setTrackTitle(messageText);
	    		}
            }
        }
    }
}
