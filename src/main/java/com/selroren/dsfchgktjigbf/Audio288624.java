/*
 * Shows a list of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback by sending intents to a bound AudioService that holds the playlist
 * being played. onStart binds the player and cache services and registers receivers for player
 * state, ringtone results and playlist-manager broadcasts, and onStop undoes all of it. The track
 * list is built straight from resource arrays, or, when it is expandable, a playlist manager
 * service loads, expands or saves it as JSON and broadcasts the result, which replaces the local
 * playlist and is synced into the service. Shuffle and repeat modes persist in shared preferences
 * and are mirrored onto both the local and the service playlist. A per-track context menu covers
 * ringtone setting through a chain of permission prompts, cache downloads, sharing, and a track
 * info dialog filled by background metadata tasks.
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
 * The adapter built in setupList receives this activity as its click and context-menu listener, so
 * row taps reach onItemClick and long presses reach onCreateTrackContextMenu.
 */
public class Audio288624 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Each receiver is non-null only between its registration in onStart and its unregistration in
	 * onStop, and the null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private static boolean autoResume = true;
	/**
	 * Resolved once per instance in onCreate and used only to name the app in share text when
	 * nothing better is known. -1 means not yet resolved.
	 */
	int appLabelId = -1;

	/**
	 * Inflated in onCreateDialog and reused by onPrepareDialog to fill the sections and by
	 * onSaveInstanceState to read the description's scroll offset.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose metadata is being fetched. It is non-null while the progress dialog is up and is
	 * cleared on success, error or cancel, and it is saved as "GettingTrackInfo" so a recreated
	 * activity can restart the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask currentMetadataTask;
	/**
	 * Written by the live-stream metadata error callback, which posts its UI work to the handler,
	 * and read on the UI thread by isNewBadHtml. It holds the last stream uri that answered with
	 * error code -3 or -1.
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * needRefreshAction decides whether the refresh menu item is kept. refreshAnimating records a
	 * spinner request made before that menu item existed, so onCreateOptionsMenu can start it
	 * later.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean playlistExpandable;

	/**
	 * Carry a ringtone request across the permission dialogs. The code is one of the REQUEST_
	 * constants and the type is the track index passed by the context menu. -1 in either means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	/**
	 * Local playlist shown in the list. onServiceConnected may replace it with the service's own
	 * instance when the two match, after which both sides share one object and one current index.
	 */
	private Playlist playlist;
	private boolean pendingRefresh;

	private int seekBarColor;
	private boolean retainingConfig;
	private String statusText;
	/**
	 * Read from the podcast preferences in onStart each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Colours used until applyThemeColor resolves the toolbar theme in onCreate. After that,
	 * active colours the main controls and inactive the shuffle and repeat indicators when they
	 * are off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	private CacheLoader cacheBinding;
	private CacheCheckTask cacheCheckTask;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Set only from the binder in onServiceConnected. serviceStarted marks a bind request still in
	 * flight so onStart does not bind twice before the callback arrives.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Adopts the player service and reconciles playlists. A service with no tracks receives the
	 * local playlist, while a service already playing a matching playlist hands its instance to
	 * the activity and the adapter. A service playing some other playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Needs audioService already set, because updateSeekBar reads duration, position and
			// playing state from it.
			updateSeekBar();
			// A paused service has no running clock, so the time display blinks to
			// show the paused time.
			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if(blinkingTimer != null) {
					blinkingTimer.start();
				}
			}

			// Runs only once a local playlist exists. When the service binds before the playlist
			// manager has answered, the PLAYLIST_LOADED handler does this reconciliation instead.
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// Taking the service's instance keeps the list highlighting the track the
					// service is actually on, instead of a parallel copy with its own index.
					if(playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				if(pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// Refreshed after binding because the mode getters may fall back to the service's
			// playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binding to the cache service is independent of the player binding, and onStop releases both.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// The cache is switched to this screen's own data file before updateCacheStates, so
			// the background check reads this list's download records.
			audioCacheService.switchCache("Audio288624_cache.dat");
			updateCacheStates();
		}

		@Override public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Builds the share line for one item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)". A remote item then gets " " and its uri appended. With no title the
	 * uri alone is used and nothing is appended, and a null item formats an empty title.
	 */
	private String getListeningText (AudioItem item)
	{
		String title = "";
		if(item != null) {
			title = item.title;
			if(title == null || title.length() == 0) {
				if(item.uri != null && item.uri.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of artist, album or year is
				// non-empty, so a bare title stays unbracketed.
				if(hasArtist || hasAlbum || hasYear) {
					String prefix = title + " (";
					String suffix = ")";
					title = prefix;
					if(hasArtist) {
						title = prefix + artist;
						if(hasAlbum) {
							title += ", " + album;
						}
						if(hasYear) {
							title += ", " + year;
						}
					} else if(hasAlbum) {
						title = prefix + album;
						if(hasYear) {
							title += ", " + year;
						}
					} else if(hasYear) {
						title = prefix + year;
					}

					title += suffix;
				}

				if(item.isRemote()) {
					if(title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Play always hands the local playlist to the service before the play intent. Prev and next
	 * move the service when it is playing this playlist, otherwise they only move the local cursor
	 * and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
	 * back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if(view == null) {
			return;
		}

		switch(view.getId()) {
			case R.id.play:
				if(audioService != null)  {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// The intent targets the running service's own class and action, and carries
					// the local current index, or 0 when there is no playlist.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if(audioService != null)  {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if(audioService != null)  {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Without a matching service playlist, previous only moves the local selection, and
			// notifyDataSetChanged redraws rows so the highlight follows it.
			case R.id.prev:
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode) {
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
				break;
		}
	}

	/**
	 * Called by the base activity to install this screen's layout, which contains the recycler,
	 * the music_controls stub and the track views looked up later.
	 */
	@Override protected void setContentView ()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Uses the static ParentChecker shared by every instance of this activity.
	 */
	@Override protected boolean isParentReachable ()
	{
		return sharedHelper.isReachable(this, "material");
	}

	@Override public String[] getParentClassNamesArray ()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity ()
	{
		return false;
	}

	@Override protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}

	@Override protected String getActivityTypeForAnalytics ()
	{
		return "Audio";
	}

	@Override protected String getActivityTitleForAnalytics ()
	{
		return getString(R.string.Audio288624_activity_title);
	}

	/**
	 * Lower-cases the type and appends a suffix, so it returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * statusText is kept even when the view is missing so it can be saved in the instance state.
	 * The view is looked up again whenever the cached reference is null, because onStop and
	 * playTrack clear it.
	 */
	private void setTrackTitle (String value)
	{
		statusText = value;
		if(titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(value);
		}
	}

	private void setCurrentTimeText(String value)
	{
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * Each tick shows or hides the current time, then flips blinkVisible, so the time alternates
	 * on and off. It starts when playback is paused and is stopped in the other states and in
	 * onStop, and each of those stop paths also makes the time visible again.
	 */
	private BlinkTimer blinkingTimer = new BlinkTimer(new Runnable() {
		@Override public final void run()
		{
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = blinkVisible ? false : true;
			}
		}
	});

	/**
	 * Only the ringtone, notification and alarm types are mapped, and any other value throws
	 * IllegalArgumentException. Every caller in this class passes one of these three constants.
	 */
	private String getRingtoneTypeName(int value)
	{
		switch(value) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + value);
		}
	}

	/**
	 * The adapter is created once and later only has its playlist swapped, so row views and
	 * listeners survive a playlist reload.
	 */
	private void setupList()
	{
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288624));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the scroll position that saveListPosition wrote under "listIndex", or the
			// top when none was saved.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// A pending refresh starts track 0 only when the service is stopped, or paused on a
			// different playlist, so a matching paused session is not restarted. The flag is
			// cleared either way.
			if(pendingRefresh && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isPlaylistSame = playlist.matches(servicePlaylist);
				if(audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it. The
	 * expander, with the current modes, becomes the manager's current playlist before the intent
	 * goes out, and the result comes back as PLAYLIST_EXPANDED, which also stops the spinner
	 * started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288624_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio288624/playlist_772388_703316_288624";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio288624_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288624_track_files);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288624_track_titles);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288624_track_descriptions);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288624_track_types);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288624_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// If the menu is not built yet, this only records the request and onCreateOptionsMenu
		// starts the spinner.
		startRefreshAnimation();
	}

	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so pausing or
	 * stopping ends the loop without an explicit cancel. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()  {
		@Override public final void run()
		{
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setTotalTimeText(String value)
	{
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

	/**
	 * Order matters here. The control stub is inflated before the buttons are looked up, the
	 * recycler and layout manager exist before setupList can run, and saved state is read before
	 * the playlist branch, which depends on showingTrackInfo.
	 */
	@Override public void onCreate(Bundle sis)
	{
		super.onCreate(sis);

		setToolbarTitle(R.string.Audio288624_activity_title);

		// With NO_ID as the inflated id, the inflated root keeps the id from its own layout
		// instead of taking one from the stub. The swatch callback relies on this when it looks up
		// music_controls as a LinearLayout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubbedView = stub.inflate();
			if(stubbedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The lookups happen only when the fields are still null, so repeated calls reuse views
		// already found.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app label id is resolved once per instance. -1 means not yet set.
		if(appLabelId == -1) {
			appLabelId = AppInfo.getLabelId(this);
		}

		// true when a track info dialog was showing or being prepared before the restart
		boolean trackInfoPending;
		// The keys read here must match those written in onSaveInstanceState, including
		// "LastBad7Html" and "StartProgressWhenActionReady".
		if(sis != null) {
			showingTrackInfo = sis.getBoolean("ShowingTrackInfo");
			lastBadHtml = sis.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) sis.getParcelable("GettingTrackInfo");
			trackInfoPending = pendingTrackInfoItem != null ? true : showingTrackInfo;

			trackInfoTitle = sis.getString("TrackInfoTitle");
			trackInfoAlbum = sis.getString("TrackInfoAlbum");
			trackInfoArtist = sis.getString("TrackInfoArtist");
			trackInfoYear = sis.getString("TrackInfoYear");
			trackInfoShoutcast = sis.getString("TrackInfoShoutcast");
			trackInfoDescription = sis.getString("TrackInfoDescription");
			trackInfoScrollY = sis.getInt("TrackInfoScrollY", 0);

			statusText = sis.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = sis.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = sis.getBoolean("NeedRefreshAction");
			playlistExpandable = sis.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// A pending refresh never carries over from a previous instance.
		pendingRefresh = false;

		// When the manager is idle, the playlist is either loaded from its saved JSON (expandable)
		// or built directly from resources (not expandable). When the manager is already busy, for
		// example after a rotation, its broadcast will deliver the playlist and only the spinner
		// is restored here.
		if(!Audio288624_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio288624_track_types, R.array.Audio288624_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// Loads the saved JSON with a maximum age of 86,400,000 ms, which is one day, or 0
				// while a track info dialog is showing or being prepared. The answer arrives as
				// PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// The track list is fully described by the resources, so it is built directly
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio288624/playlist_772388_703316_288624";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio288624_track_files, R.array.Audio288624_track_titles, R.array.Audio288624_track_descriptions, R.array.Audio288624_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				setupList();
			}
		} else {
			// On a fresh start the expandable flag is computed again. After a recreation, the
			// saved values for it and for needRefreshAction are kept.
			if(sis == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio288624_track_types, R.array.Audio288624_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio288624_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The window manager's default display gives the rotation. A null display leaves the -1
		// default.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColor to resolve the colours from the toolbar theme instead of using
		// a given colour.
		applyThemeColor(-1);
	}

	/**
	 * Second step of setting a sound: it stores the request, then either acts at once when storage
	 * permission is already granted, asks through a rationale dialog, or asks the system directly.
	 * A system prompt's answer comes back in onRequestPermissionsResult, which reads the stored
	 * track index.
	 */
	private void requestStoragePermission(int requestCode, int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = ringtoneType;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// If permission not granted show explanation if needed
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog's positive button requests the permission using
				// pendingRequestCode, so onRequestPermissionsResult receives the same REQUEST_
				// code. Negative or cancel clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override public final void onClick(DialogInterface dialog, int action) {
								switch(action) {
									case DialogInterface.BUTTON_POSITIVE:
										// Show the Android permission approval dialog
										ActivityCompat.requestPermissions(Audio288624.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override public final void onCancel(DialogInterface dialogInterface) {
								// cancel
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// permission has been granted, continue on with what the user wanted by executing
			// the rest of our function
			switch(requestCode) {
				// Maps each request code to its RingtoneManager type. ringtoneType here is the
				// track index supplied by the context menu.
				case REQUEST_RINGTONE_PERMISSION:
					setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_PERMISSION:
					setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_PERMISSION:
					setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// reset the pending states
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Only the first result is checked because a single permission is requested. The pending
	 * request is cleared afterwards for every code, including codes passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * First step when the system settings cannot be written: a confirm dialog leads to the
	 * platform's manage-write-settings screen for this package. The result returns to
	 * onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = ringtoneType;

		// notify the user that the write settings permission is going to be requested
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override public final void onClick(DialogInterface dialog, int action) {
					switch(action) {
						case DialogInterface.BUTTON_POSITIVE:
							// Show the write settings permission.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The settings screen needs a package: uri naming this application so
							// it opens on its own entry.
							intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override public final void onCancel(DialogInterface dialogInterface) {
					// cancel
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
			});
	}

	/**
	 * After the settings screen closes, canWriteSettings is checked again rather than trusting
	 * resultCode. If the permission is granted and a request is still pending, it continues to the
	 * storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if(canWriteSettings()) {
					// Permission granted for WRITE_SETTINGS. Continue
					if(pendingRequestCode != -1 && pendingRequestType != -1) {
						requestStoragePermission(pendingRequestCode, pendingRequestType);
					}
				} else {
					// permission was not granted
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 (M) there is no runtime check and writing settings is treated as allowed. From
	 * M onward Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * 1 to 3 are the storage permission request codes, one per sound type. 50 identifies the
	 * settings-screen result and is kept apart from them so onActivityResult can tell the two
	 * flows apart.
	 */
	private final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	private final static int REQUEST_RINGTONE_PERMISSION = 1;
	private final static int REQUEST_NOTIFICATION_PERMISSION = 2;
	private final static int REQUEST_ALARM_PERMISSION = 3;

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and phone hardware for the ringtone type only. The actual work is done by
	 * SetRingtoneService, which receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int index, int type)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The share item is pinned as an action or removed. refreshMenuItem is captured only when
	 * refresh is wanted, so the refresh animation methods can attach their spinner to it.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		boolean handled = false;

		if(shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// A spinner requested before the menu existed (refreshAnimating) starts here, now that the
		// item can hold the action view.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// handled stays false, so the base class overload decides the return value.
		return super.onCreateOptionsMenu(inflater, menu, handled);
	}

	/**
	 * Binds the player with a START action, binds the cache service, and registers the three
	 * receivers. updateSeekBar runs at the end, but the service is usually not bound yet, so
	 * onServiceConnected calls it again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Both flags are checked because binding is asynchronous. serviceStarted blocks a second
		// bind while the first callback is still outstanding.
		if(!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound alongside; its connection switches to this screen's cache
		if(!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Broadcasts for state, now-playing text, position, track change and error are all handled
		// by one receiver, which acts only while the service plays this playlist.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Fetches the seek bar again on each call, since onStop drops it. The bar is enabled only when
	 * the service's playlist matches the local one. The title is set only when titleView was
	 * cleared, which playTrack does deliberately.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			// isPlayingPlaylist compares playlists only, so a paused or stopped service on this
			// playlist still enables the bar.
			if(audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if(titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-per-second progress loop. progressUpdater keeps it going
					// while playing.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the service, and only on this playlist.
						// Programmatic setProgress calls arrive with fromUser false and are
						// ignored.
						if(fromUser && audioService != null) {
							if(isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override public final void onStartTrackingTouch(SeekBar seekBar) {
						// do nothing
					}

					@Override public final void onStopTrackingTouch(SeekBar seekBar) {
						// do nothing
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It also
	 * cancels the cache check, unbinds both services, unregisters receivers, stops the blink with
	 * the time left visible, and drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(playlistExpandable) {
			if(!Audio288624_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if(cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// Resetting serviceStarted lets the next onStart bind again.
		if(serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if(cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if(blinkingTimer != null) {
			blinkingTimer.stop();
		}
		if(currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Cleared so the next updateSeekBar and setTrackTitle look the views up again in the
		// current view tree.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Replaces the refresh icon with a progress layout. Without a menu item yet, it records the
	 * request in refreshAnimating for onCreateOptionsMenu to replay.
	 */
	private void startRefreshAnimation() {
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Removes the progress view and forgets any deferred request, so a later menu rebuild does not
	 * restart the spinner.
	 */
	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshAnimating = false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		saveListPosition();

		retainingConfig = false;
	}

	/**
	 * Stores the first fully visible row (NO_POSITION becomes 0), plus the playlist's player state
	 * name and current index. commit writes synchronously, so the values are on disk before the
	 * activity can be stopped.
	 */
	private void saveListPosition()
	{
		if(layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Scroll Y is captured only while the track info dialog is showing, since the view may be
	 * stale otherwise. The remaining fields are written every time, even when null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Returning to an expandable playlist checks what the manager last did. EXPANDED leads to
	 * another expand, and SAVED leads to a reload with the one-day maximum age. Any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio288624_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * The shuffle items change the mode but leave handled false, so the base class also sees them.
	 * The repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// The scroll position is saved first so setupList can restore it once the expanded
			// playlist arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the uri of a remote current item. Otherwise it uses the local current item.
			// Example: text "X" with a remote item at uri "u" gives the listening_to string for
			// "X" followed by " u".
			case R.id.share:
				String m = "";
				if(audioService != null && audioService.hasTrack()) {
					String temp = audioService.getNowPlayingText();
					if(temp != null && temp.length() > 0 && !temp.equals(getString(R.string.no_track))) {
						m = getString(R.string.listening_to, temp);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if(item2 != null && item2.isRemote()) {
						if(m.length() > 0) {
							m += " ";
						}
						m += item2.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					m = getListeningText(playlist.getCurrentItem());
				}
				// With nothing known, the share text names the app using the label id resolved in
				// onCreate.
				if(m.length() == 0) {
					m = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, m);
				startActivity(intent);
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entry matching the stored modes each time the menu opens. An unknown
	 * repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if(shuffleMenu != null) {
				shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null) {
				int repeatItemId;
				switch(getRepeatMode()) {
					case OFF:
						repeatItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						repeatItemId = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(repeatItemId);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Assumes telephony when no TelephonyManager is returned. Only PHONE_TYPE_NONE counts as no
	 * phone, and setAsRingtone and the context menu use the result to refuse ringtones.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null) {
			int type = telephonyManager.getPhoneType();
			hasTelephony = type!= TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasTelephony;
	}

	/**
	 * The menu item id carries the track index (see onCreateTrackContextMenu) and the group id
	 * selects the action. An id of -1, or an unknown group, goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		boolean handled;
		int index = item.getItemId();
		if(index != -1) {
			switch(item.getGroupId()) {
				case 14: // play
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // pause
					// Pause and stop act only when the service is on this playlist and this index
					// is its current track. A long-press on another row does nothing.
					if(audioService != null && playlist != null) {
						boolean playingThis = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if(playingThis) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17: // stop
					if(audioService != null && playlist != null) {
						boolean playingThis = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if(playingThis) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				// For the current track, the service seeks to 0 and the cache record's progress is
				// reset. For other tracks only the cache record is reset, which needs the cache
				// service. The list redraws only when something changed.
				case 18: // reset progress
					boolean changedProgress = false;
					if(audioService != null && playlist != null) {
						boolean playingThis = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if(playingThis) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							changedProgress = true;
							if(audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
						} else if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							changedProgress = true;
						}
					}
					if(changedProgress) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				// Sets the pending item and shows the progress dialog. onPrepareDialog then starts
				// the matching metadata task.
				case 6: // track info
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				// Writing system settings comes first. If it is not allowed, the settings flow
				// runs and continues to storage permission from onActivityResult.
				case 1: // ringtone
					if(ringtoneEnabled) {
						boolean canWriteSettings = canWriteSettings();
						if(canWriteSettings) {
							requestStoragePermission(REQUEST_RINGTONE_PERMISSION, index);
						} else {
							requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
						}
					}
					break;
				case 2: // notification sound
					if(notificationEnabled) {
						boolean canWriteSettings = canWriteSettings();
						if(canWriteSettings) {
							requestStoragePermission(REQUEST_NOTIFICATION_PERMISSION, index);
						} else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
						}
					}
					break;
				case 3: // alarm sound
					if(alarmEnabled) {
						boolean canWriteSettings = canWriteSettings();
						if(canWriteSettings) {
							requestStoragePermission(REQUEST_ALARM_PERMISSION, index);
						} else {
							requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
						}
					}
					break;
				// Builds a plain-text send intent from getListeningText for the long-pressed item,
				// falling back to the app label.
				case 4: // share
					if(shareEnabled) {
						Intent intent = null;
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null) {
								String m = getListeningText(audioItem);
								if(m.length() == 0) {
									m = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, m);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(intent != null) {
							startActivity(intent);
						}
					}
					break;
				// A bound cache service downloads directly. Otherwise an intent starts
				// AudioCacheService with AUTOPLAY true, the only difference from the queue case
				// below, where AUTOPLAY is false.
				case 11: // download now
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if(audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true);
								} else {
									Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12: // queue download
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if(audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, false);
								} else {
									Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				// Deletes through the bound cache service, or through a DELETE intent when it is
				// not bound.
				case 19: // delete cached file
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							if(audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service. Without it nothing happens.
				case 13: // cancel download
					if(playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * True when the service's playlist matches the local one, whatever the playback state, so
	 * paused and stopped states count.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean playingThis = false;
		if(audioService != null && playlist != null) {
			playingThis = playlist.matches(audioService.getPlaylist());
		}
		return playingThis;
	}

	/**
	 * The local index moves even when nothing can be played. The item comes from the adapter, and
	 * the play intent goes out only when both item and service exist. The same intent is used to
	 * bind when the service is not bound yet.
	 */
	private void playTrack(int index)
	{
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if(audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
			startService(intent);

			// cleared so that updateSeekBar() sets the title again
			titleView = null;

			if(!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	/**
	 * Negative indexes, such as a row that no longer has a position, are ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if(index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Group ids here must match the cases in onContextItemSelected: 6 is info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share. The ringtone entry appears only on devices with phone
	 * hardware.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * themeColor -1 resolves the active colour from the toolbar theme's text colour. The inactive
	 * colour is derived from it, again only if the theme resolves. Shuffle and repeat start
	 * inactive until their indicators are updated.
	 */
	private void applyThemeColor(int themeColor)
	{
		if(themeColor == -1) {
			int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(styleId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleId));
			}
		} else {
			activeColor = themeColor;
		}

		inactiveColor = activeColor;

		int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(styleId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, styleId), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if(imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if(imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * A background of -1 leaves the controls' background as it is. The text colour always goes
	 * through applyThemeColor, so a -1 there also means resolve it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if(backgroundColor != -1) {
			seekBarColor = backgroundColor;
			LinearLayout seekbarParent = (LinearLayout) findViewById(R.id.music_controls);
			if(seekbarParent != null) {
				seekbarParent.setBackgroundColor(seekBarColor);
			}
		}

		applyThemeColor(textColor);
	}

	/**
	 * True when the uri differs from the last stream that failed with -3 or -1. Example:
	 * lastBadHtml "a" and uri "b" give true, uri "a" gives false, and a null uri always gives
	 * false.
	 */
	private boolean isNewBadHtml(String badUrl)
	{
		return badUrl != null && !badUrl.equals(lastBadHtml);
	}

	/**
	 * Called from the live-stream task's callback. The dialog work is posted to the handler so it
	 * runs on the main thread. Example: item "Radio" with song "Tune" gives "Radio", two line
	 * separators, then "Tune".
	 */
	private void showTrackInfo (final AudioItem metadataItem, final TrackInfo2 trackInfo)
	{
		currentMetadataTask = null;
		pendingTrackInfoItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override public final void run()
				{
					removeDialog(DIALOG_PROGRESS);

					String ls = System.getProperty("line.separator");

					if(trackInfo != null && trackInfo != TrackInfo2.empty()) {
						if(trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = metadataItem.title + ls + ls + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = metadataItem.title;
						}
						// The stream status block reads online or offline, then current and unique
						// listeners, peak, maximum and bitrate, each on its own line.
						trackInfoShoutcast  = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						trackInfoShoutcast += ls;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						trackInfoShoutcast += ls;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						trackInfoShoutcast += ls;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						trackInfoShoutcast += ls;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);

					} else {
						trackInfoTitle = metadataItem.title;
						trackInfoShoutcast = "";
					}

					// Live streams have no artist, album or year, so those sections are emptied
					// and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = metadataItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(metadataItem.uri);
				}
			});
		}
	}

	/**
	 * Ids for the legacy managed dialogs. onCreateDialog builds each once, and onPrepareDialog
	 * refreshes it on every showDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * The progress dialog's cancel listener stops the running metadata task. The track info view
	 * inflated here is kept in trackInfoView for onPrepareDialog, and both OK and cancel clear
	 * showingTrackInfo so a recreation does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id) {
			case DIALOG_PROGRESS: {
				ProgressDialog p = new ProgressDialog(this);
				dialog = p;
				p.setMessage(getString(R.string.getting_track_info));
				p.setIndeterminate(true);
				p.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog)
					{
						if(currentMetadataTask != null) {
							currentMetadataTask.cancel(true);
							currentMetadataTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Showing the progress dialog is what starts a metadata fetch, so calling
	 * showDialog(DIALOG_PROGRESS) with a pending item launches the task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case DIALOG_TRACK_INFO: {
				// Each section (artist, album, year, stream status, description) shows its
				// heading, divider and text only when its string is non-empty, and all three are
				// hidden otherwise.
				if(showingTrackInfo && trackInfoView != null)  {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(tv != null) {
						if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scroll != null) {
								// Posted so the scroll is applied after the dialog is laid out.
								// Scrolling before layout would be clamped to zero.
								scroll.post(new Runnable() {
									@Override public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Live streams use MetadataFetchTask unless their uri is the remembered failing one,
			// in which case empty info is shown at once. Other items use the asset or file
			// metadata task. With no pending item, the dialog closes with an error toast.
			case DIALOG_PROGRESS: {
				if(pendingTrackInfoItem != null) {
					final AudioItem audioItem = pendingTrackInfoItem;

					if(audioItem.type.isLiveStream()) {
						if(isNewBadHtml(audioItem.uri)) {
							// Make sure we set it again after it gets set to null
							pendingTrackInfoItem = audioItem;

							MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
								@Override public final void onTrackInfo (TrackInfo2 trackInfo) {
									showTrackInfo(audioItem, trackInfo);
								}

								@Override public final void onError(String html, int errorCode) {
									// Only codes -3 and -1 (no status page) are remembered
									if(errorCode == -3 || errorCode == -1) {
										lastBadHtml = html;
									}
									if(handler != null) {
										handler.post(new Runnable() {
											@Override public final void run() {
												removeDialog(DIALOG_PROGRESS);
												currentMetadataTask = null;
												pendingTrackInfoItem = null;
											}
										});
									}
								}
							});
							currentMetadataTask = task;
							task.execute(audioItem.uri);
						} else {
							// Skips the network request for a stream already known to fail, and
							// shows just the title and description.
							showTrackInfo(audioItem, TrackInfo2.empty());
						}
					} else {
						// Make sure we set it again after it gets set to null
						pendingTrackInfoItem = audioItem;

						TrackInfoCallback taskListener = new TrackInfoCallback() {
							@Override public final void onTrackInfo (TrackInfo trackInfo) {
								// A track that can't be read gives no info: the dialog closes as
								// when the read is cancelled.
								if(trackInfo == null) {
									onAudioMetadataCancelled();
									return;
								}
								removeDialog(DIALOG_PROGRESS);
								trackInfoTitle = audioItem.title;
								trackInfoAlbum = trackInfo.album;
								trackInfoArtist = trackInfo.artist;
								trackInfoYear = trackInfo.year;
								trackInfoShoutcast = "";

								trackInfoDescription = audioItem.description;
								trackInfoScrollY = 0;

								currentMetadataTask = null;
								pendingTrackInfoItem = null;

								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}

							public final void onAudioMetadataCancelled() {
								if(handler != null) {
									handler.post(new Runnable() {
										@Override public final void run() {
											removeDialog(DIALOG_PROGRESS);
											currentMetadataTask = null;
											pendingTrackInfoItem = null;
										}
									});
								}
							}
						};

						// Asset paths are relative to the playlist folder. Example: folder "a" and
						// uri "b.mp3" open "a/b.mp3", while an empty or null folder opens the uri
						// as is.
						if(audioItem.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(taskListener);
							currentMetadataTask = task;
							try {
								String url = audioItem.uri;
								String folder = (playlist != null ? playlist.folder : null);
								if(folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}
								task.execute(getAssets().openFd(url));
							} catch(IOException e) {
								// A missing asset clears the pending state at once. The dialog
								// removal and toast are posted like the other paths.
								e.printStackTrace();
								currentMetadataTask = null;
								pendingTrackInfoItem = null;
								if(handler != null) {
									handler.post(new Runnable() {
										@Override public final void run() {
											removeDialog(DIALOG_PROGRESS);
											Toast.makeText(Audio288624.this, R.string.error_failed_to_get_metadata, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							FileMetadataTask task = new FileMetadataTask(taskListener);
							currentMetadataTask = task;
							task.execute(audioItem.uri);
						}
					}
				} else {
					if(handler != null) {
						handler.post(new Runnable() {
							@Override public final void run() {
								removeDialog(DIALOG_PROGRESS);
								Toast.makeText(Audio288624.this, R.string.error_failed_to_get_metadata, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Shuffle takes the active colour. Sequential, and any other value, restore the default
	 * drawable with the inactive colour.
	 */
	private void updateShuffleIndicator (Playlist.ShuffleMode value)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(imageButton != null) {
			switch(value) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The local playlist is reshuffled when SHUFFLE is chosen. The service's playlist is shuffled
	 * only if its order now differs from the local one, so a shared instance is not shuffled
	 * twice. The mode is persisted under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode value, String toast)
	{
		if(playlist != null) {
			playlist.shuffleMode = value;
			if(value == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist list;
		if(audioService != null) {
			list = audioService.getPlaylist();
		} else {
			list = null;
		}

		if(list != null) {
			list.shuffleMode = value;
			if(value == Playlist.ShuffleMode.SHUFFLE) {
				boolean needShuffle;
				if(playlist != null) {
					// When both refer to one object after onServiceConnected, the order is the
					// same and the service list is left alone.
					needShuffle = !list.hasSameOrder(playlist);
				} else {
					// default to true, in the case where nothing has been set in the UI yet
					needShuffle = true;
				}
				if(needShuffle) {
					list.shuffle();
				}
			}
		}

		updateShuffleIndicator(value);

		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", value.name());
				editor.commit();
			}
		}

		if(toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable in the active colour. ALL_TRACKS uses the plain
	 * repeat drawable in the active colour, and OFF uses it in the inactive colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode value)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			switch(value) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					imageView.setColorFilter(color);
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service, the local playlist, the indicator and the "REPEAT_MODE" preference are all
	 * updated, so the next getRepeatMode call returns this value.
	 */
	private void setRepeatMode(Playlist.RepeatMode value, String toast)
	{
		if(audioService != null) {
			audioService.setRepeatMode(value);
		}

		if(playlist != null) {
			playlist.repeatMode = value;
		}

		updateRepeatIndicator(value);

		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}

		if(toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * The stored name wins. A missing key yields OFF, so the playlist and service fallbacks apply
	 * only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			} else if(audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, under "PLAYLIST_MODE", with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * One Toast is reused, so rapid mode toggles replace the text on screen instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	private void showToast(String message)
	{
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument (BUTTON_POSITIVE
	 * or BUTTON_NEGATIVE). Back or outside-touch dismissal goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override protected void onUserLeaveHint()
	{
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the service reports playing
	 * and is on this playlist.
	 */
	private void updatePlayPauseButtons (boolean playing)
	{
		playing = playing && isPlayingPlaylist();

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved file is
	 * usable within the given maximum age.
	 */
	private void loadPlaylist(long milliseconds)
	{
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.action.LOAD", null, this, Audio288624_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288624_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
		startService(intent);
	}

	/**
	 * The playlist is handed over through the manager's static current-playlist slot before the
	 * SAVE intent, since the intent itself carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.action.SAVE", null, this, Audio288624_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288624_playlist.json");
		Audio288624_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Replaces the service's playlist with a freshly loaded local one without losing the current
	 * track. It runs only when the two match, or when the service has none, and the local playlist
	 * inherits the service's track position and playback state before being handed to the service.
	 */
	private void syncServicePlaylist(Playlist localPlaylist)
	{
		if(audioService != null && localPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				if(!servicePlaylist.isEqualTo(playlist)) {
					if(!servicePlaylist.matches(localPlaylist)) {
						// Not ready to swap yet
						return;
					}

					// Example: the service is on index 3. If local item 3 is the same as the
					// service's current item, 3 is kept. Otherwise the item is searched for, and
					// an index still -1 leaves the local current index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					// The service's saved index is trusted only when its item in the local playlist
					// equals what the service is playing. Otherwise the playing item is looked up in
					// the local playlist, first by item and then by url, and -1 means it was not found.
					if(index == -1 || !AudioItem.areSame(localPlaylist.getItem(index), audioService.getCurrentItem())) {
						// find the service's current item in the local playlist, first as an item, then by url
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = localPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = localPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if(localPlaylist.isValidIndex(index)) {
						localPlaylist.setCurrentIndex(index);
					}
				}

				// The playback state is copied even when the playlists are already equal, so the
				// list shows the right playing or paused marker.
				localPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(localPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Every broadcast is ignored unless the service's playlist matches the local one, so a service
	 * playing another screen's list does not change this screen. Each state change also redraws
	 * the list and refreshes cache states.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(isPlayingPlaylist()) {
				if("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
					String playerState = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
					intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					switch(AudioService.PlaybackState.valueOf(playerState)) {
						// Stopped resets the seek bar and time, shows play, stops the blink, and
						// blanks the title unless it already shows the no_track text.
						case Stopped:
							if(seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if(blinkingTimer != null && currentTimeView != null) {
								blinkingTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Playing rereads duration and position through updateSeekBar, which also
						// restarts the progress loop.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if(blinkingTimer != null && currentTimeView != null) {
								blinkingTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Preparing shows the new track's title and the pause button while the
						// position is reset to zero.
						case Preparing:
							if(audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if(blinkingTimer != null && currentTimeView != null) {
								blinkingTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// Paused starts the blink. The other states stop it.
						case Paused:
							updatePlayPauseButtons(false);
							if(blinkingTimer != null) {
								blinkingTimer.start();
							}
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
					updateCacheStates();
				} else if("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar != null) {
						int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes no_track. While the service is stopped and a real title
					// is shown, any new text clears the title instead.
					String s = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
					if(s == null || s.length() == 0) {
						s = getString(R.string.no_track);
					} else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						s = "";
					}
					setTrackTitle(s);
				} else if(!"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)
						&& "com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
					// An error message from the service replaces the track title. A missing
					// message leaves it unchanged.
					String m = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
					if(m != null) {
						setTrackTitle(m);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED install the manager's current playlist with the stored modes, sync it
	 * with the service and rebuild the list. NOT_LOADED starts an expand, and an ERROR with status
	 * ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old local playlist before it is replaced, so a service that
				// was playing this screen's list, or had none, is given the new one.
				boolean matchesService = false;
				if(audioService != null) {
					if(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
						matchesService = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio288624_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A freshly loaded playlist is written back at once, while an expanded one is
					// saved by the manager itself (SAVE_AFTER_EXPANDING).
					savePlaylist();

					if(matchesService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if(audioService != null) {
						if(isPlayingPlaylist()) {
							if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if(blinkingTimer != null) {
									blinkingTimer.start();
								}
							}
						}
					}
				}
			} else if("com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if("com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matchesService = false;
				if(audioService != null) {
					if(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
						matchesService = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio288624_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if(matchesService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if(!"com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
				if(message != null) {
					// The status extra holds an enum name, and only ERROR_EXPANDING has a handler.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch(status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The previous check is cancelled and a new task made on every call, so only the latest one
	 * redraws the list.
	 */
	private void updateCacheStates()
	{
		if(cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
		}
		cacheCheckTask = new CacheCheckTask();
		cacheCheckTask.activity = this;
		cacheCheckTask.execute();
	}

	/**
	 * Runs over the playlist on a worker thread, reading the activity's fields directly. It fixes
	 * completion flags and playback states in the cache records, then returns whether anything
	 * changed so onPostExecute can redraw.
	 */
	final class CacheCheckTask extends AsyncTask
	{
		Audio288624 activity;

		@Override protected final Object doInBackground(Object[] parameters)
		{
			boolean changed = false;

			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService audioCacheService = activity.audioCacheService;
			if(playlist != null && audioCacheService != null) {
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				boolean startDownloadsAutomatically = NetworkUtils.isDownloadAllowed();

				if(audioService != null) {
					boolean matchesService = playlist.matches(audioService.getPlaylist());
					// When the service plays another playlist, the empty item is used as the
					// service item, so the per-item comparison below does not mark any row as
					// current.
					AudioItem serviceItem = matchesService ? audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = playlist.size();
					for(int i = 0 ; i < trackCount ; i++) {
						if(isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String url = item.uri;
							boolean matchesItem = item.isSameAs(serviceItem);
							if(audioCacheService.contains(url)) {
								// The completion check runs only for items the cache already
								// knows.
								CacheItem cacheItem = audioCacheService.getItem(url);
								// mark the record incomplete when caching is off or its file is missing
								if(cacheItem.complete && (!cacheEnabled || audioCacheService == null || url == null || url.length() == 0 || !(new File(audioCacheService.getFilePath(url)).exists()))) {
									audioCacheService.setComplete(url, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading when downloads are allowed, as
								// long as they are downloadable and not live streams.
								if(startDownloadsAutomatically && cacheState == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false, false);
									}
								} else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// Stale PLAYING or STREAMING records for items that are no
									// longer current are reset to STOPPED.
									if(!matchesService || !matchesItem) {
										audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item's record follows the service state: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if(matchesService && matchesItem) {
								if(audioService.isPlaying()) {
									if(audioService.isStreaming()) {
										audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if(audioService.isPaused()) {
									audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the completion flags are checked, because no item can
					// be current.
					int trackCount = playlist.size();
					for(int i = 0 ; i < trackCount ; i++) {
						if(isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String url = item.uri;
							if(audioCacheService.contains(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								// mark the record incomplete when caching is off or its file is missing
								if(cacheItem.complete) {
									if(!cacheEnabled || audioCacheService == null || url == null || url.length() == 0 || !(new File(audioCacheService.getFilePath(url)).exists())) {
										audioCacheService.setComplete(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override protected final void onCancelled()
		{
		}

		@Override protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A cancelled check never redraws, so an outdated result cannot overwrite a newer
			// task's view.
			if(!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
