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
 * Displays a list of audio files and manages their playback and caching.
 */
public class Audio288459 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackContextMenuListener
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			return;
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless this activity's playlist is the one loaded in the
			// audio service, so another list's events never touch this screen.
			if (isCurrentPlaying())
			{
				if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
					intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);

					// valueOf throws IllegalArgumentException if the STATE extra is missing or
					// names no PlaybackState, so the sender must always supply a valid state name.
					switch (AudioService.PlaybackState.valueOf(state))
					{
						case Preparing:
							// Update the seek bar, title, play/pause buttons, and time.
							if (audioService != null)
								setTitleText(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							showTimeAndStopBlink();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						case Playing:
							// Update the seek bar, play/pause buttons, and time.
							setupSeekBar();
							updatePlayPauseButtons(true);
							showTimeAndStopBlink();
							break;
						case Paused:
							// Update the play/pause buttons and blink the time.
							updatePlayPauseButtons(false);
							startBlink();
							break;
						case Stopped:
							// Update the seek bar, play/pause buttons, and time (zero).
							resetProgress();
							updatePlayPauseButtons(false);
							showTimeAndStopBlink();
							// Clear the title unless it already reads "No track".
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
								setTitleText("");
							break;
						default:
							// Ignore the rest.
							break;
					}

					// Ensure that the item is shown as the current item.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					updateCacheStates();
				}
				else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action))
				{
					// Update the display.
					if (seekBar != null)
					{
						// The position defaults to 0 when the extra is missing, which resets the
						// bar to the start instead of leaving a stale value.
						int seekPosition = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");

					// If the service returns no text, reset the current title to "No track."
					if ((text == null) || (text.length() == 0))
					{
						text = getString(R.string.no_track);
					}
					else
					{
						// When stopped, clear the text unless the title already reads "No track".
						if (audioService != null)
							if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
								(statusText != null) &&
								(!statusText.equals(getString(R.string.no_track))))
							{
								text = "";
							}
					}

					setTitleText(text);
				}
				else if ((!"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) &&
					("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)))
				{
					String text = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");

					// A missing error message leaves the current title in place.
					if (text != null)
						setTitleText(text);
				}
			}

			return;
		}

	}

	private void updateCacheStates()
	{
		if (cacheStatusTask != null)
			cacheStatusTask.cancel(true);
		cacheStatusTask = new CacheStatusTask();
		cacheStatusTask.activity = this;
		cacheStatusTask.execute();
	}

	/**
	 * Background pass over the playlist that brings cache entries in line with disk contents and
	 * the service's playback state. The Boolean result is true when any entry changed, which
	 * triggers one list refresh on the UI thread.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		Audio288459 activity;

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected final Object doInBackground(Object[] aobj)
		{
			return updateCacheStatus();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected final void onCancelled()
		{
			return;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected final void onPostExecute(Object obj)
		{
			Boolean bool = (Boolean)obj;

			// The result is discarded once the task is cancelled, and the adapter is only
			// refreshed when at least one entry actually changed.
			if ((!isCancelled()) && (bool.booleanValue()) && (activity.recycler != null))
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			return;
		}

		/**
		 * Runs on the worker thread and reads the playlist and services once at the start, because
		 * the UI thread may null or replace the activity fields. The loops also check
		 * isCancelled() between items so that onStop can end the pass early.
		 */
		protected final Boolean updateCacheStatus()
		{
			boolean updated = false;

			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService cacheService = activity.cacheService;
			if ((playlist != null) && (cacheService != null))
			{
				boolean verifyFiles = NetworkUtils.isCacheEnabled();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();

				if (audioService != null)
				{
					// When another playlist is playing, no item here can be current;
					// AudioItem.empty() serves as a placeholder that matches nothing.
					boolean isPlaylistCurrent = playlist.matches(audioService.getPlaylist());
					AudioItem currentItem = isPlaylistCurrent ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();

					for (int i = 0; (i < count) && (!isCancelled()); ++i)
					{
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null)
						{
							String itemUrl = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (cacheService.contains(itemUrl))
							{
								CacheItem cacheItem = cacheService.getItem(itemUrl);

								// A complete item whose file is not on disk is no longer complete.
								if ((cacheItem.complete) && (!(verifyFiles && activity.isCachedFileOnDisk(itemUrl))))
								{
									cacheService.setComplete(itemUrl, false);
									updated = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// If auto download is enabled and the file is queued,
								// then start download.
								if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
								{
									if ((audioItem.isDownloadable()) && (!(audioItem.type.isLiveStream())))
									{
										cacheService.download(audioItem.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING mark on any item other than the
									// service's current one is stale, so it is reset to STOPPED.
									if (!((isPlaylistCurrent) && (isCurrentItem)))
									{
										cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The real playback state of the current item overrides whatever the
							// cache recorded for it. This must run after the stale-state reset
							// above, or that reset would undo it.
							if (isPlaylistCurrent)
							{
								if (isCurrentItem)
								{
									if (audioService.isPlaying())
									{
										if (audioService.isStreaming())
										{
											cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
											updated = true;
										}
										else
										{
											cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
											updated = true;
										}
									}
									else if (audioService.isPaused())
									{
										cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
										updated = true;
									}
								}
							}
						}
					}
				}
				else // no Audio service
				{
					// With no audio service nothing can be playing, so only the file-on-disk check
					// is applied.
					int count = playlist.size();

					for (int i = 0; (i < count) && (!isCancelled()); ++i)
					{
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null)
						{
							String itemUrl = audioItem.uri;

							if ((cacheService.contains(itemUrl)) &&
								(cacheService.getItem(itemUrl).complete) &&
								(!(verifyFiles && activity.isCachedFileOnDisk(itemUrl))))
							{
								cacheService.setComplete(itemUrl, false);
								updated = true;
							}
						}
					}
				}
			}

			return new Boolean(updated);
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service's playlist is replaced only when it has none or holds this same
				// list; a different list that is still playing is left alone. Despite its name,
				// the flag is true when the lists match.
				boolean playlistHasChanged = ((audioService != null) && ((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().matches(playlist))));
				// The saved modes take precedence over whatever the loaded file contained.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio288459_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					refreshModeIcons();
					// The merged playlist is written back so that the file holds the restored
					// modes and the current index.
					savePlaylist();
					if (playlistHasChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					setupSeekBar();
					// If paused, restart the blinking.
					if ((audioService != null) && (isCurrentPlaying()))
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							startBlink();
					}
				}
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The playlist could not be loaded, so it needs to be expanded from arrays.
				expandPlaylist();
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The playlist was expanded. Display it.
				boolean playlistHasChanged = ((audioService != null) && ((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().matches(playlist))));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio288459_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					refreshModeIcons();
					if (playlistHasChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when no playlist came back, so a failed expand does not
				// leave it spinning.
				stopRefreshSpinner();
			}
			else if ((!"com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) &&
				("com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.broadcast.ERROR".equals(action)))
			{
				String status = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// valueOf throws if the STATUS extra is not a PlaylistStatus name.
					PlaylistStatus statusValue = PlaylistStatus.valueOf(status);

					switch (statusValue)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}

			return;
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Neither result needs any handling here.
			if (!"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action);
			}

			return;
		}

	}

	private static final String EVENT_NAME_SUFFIX = "_event";
	private final static String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private final static String REPEAT_MODE_PREF = "REPEAT_MODE";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";

	/**
	 * When this static is set, it is shared by every instance in the process.
	 */
	private static boolean enabled = true;
	private static AndromoActivity.ParentChecker parentChecker;

	static
	{
		parentChecker = new AndromoActivity.ParentChecker();
	}

	/**
	 * The background of the controls bar is taken from the toolbar swatch when one is supplied.
	 */
	private int toolbarColor;

	/**
	 * Determines whether the playlist is refreshing and a spinner must be shown.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether or not the "Refresh" action is enabled or disabled.
	 */
	private boolean needRefreshAction;

	/**
	 * Whether this activity is being recreated instead of normally relaunched.
	 */
	private boolean retainingInstance;

	/**
	 * A task that updates the cache/playlist status in the background.
	 */
	private CacheStatusTask cacheStatusTask;

	/**
	 * The service that performs caching.
	 */
	private AudioCacheService cacheService;

	/**
	 * Whether the cacheService is currently bound to this activity.
	 */
	private boolean cacheBound;

	/**
	 * The refresh action in the overflow menu.
	 */
	private MenuItem refreshItem;

	/**
	 * The ID of the application's label.
	 */
	int appLabel = -1;

	/**
	 * The current track info shown on the screen when it is shown.
	 */
	private View trackInfoView;

	/**
	 * The current title shown in the track info.
	 */
	String trackInfoTitle;

	/**
	 * The current album shown in the track info.
	 */
	String trackInfoAlbum;

	/**
	 * The current artist shown in the track info.
	 */
	String trackInfoArtist;

	/**
	 * The current year shown in the track info.
	 */
	String trackInfoYear;

	/**
	 * The current shoutcast track info shown.
	 */
	String trackInfoShoutcast;

	/**
	 * The current description shown in the track info.
	 */
	String trackInfoDescription;

	/**
	 * The scrolled position to recreate on restore.
	 */
	int trackInfoScrollY;

	/**
	 * Whether track info is being shown or not.
	 */
	boolean showingTrackInfo;

	/**
	 * Whether the ringtone context menu entry is enabled.
	 */
	private boolean ringtoneEnabled = true;

	/**
	 * Whether the notification sound context menu entry is enabled.
	 */
	private boolean notificationEnabled = true;

	/**
	 * Whether the alarm sound context menu entry is enabled.
	 */
	private boolean alarmEnabled = true;

	/**
	 * Whether the share context menu entry is enabled.
	 */
	private boolean shareEnabled = true;

	/**
	 * Whether or not the "Share" action is enabled or disabled.
	 */
	private boolean showShareAction = true;

	/**
	 * The item on which track info is being shown.
	 */
	AudioItem trackInfoItem;

	/**
	 * The asynchronous task that gets track details.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * The HTML of the "bad" page that was last seen by the app.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the playlist should be loaded (externally) when resuming or not.
	 */
	private boolean playlistExpandable;

	/**
	 * Whether to play the first track when the service is bound.
	 */
	private boolean autoPlayPending;

	/**
	 * The recycler showing the playlist.
	 */
	protected RecyclerView recycler;

	/**
	 * The layout manager used by the recycler.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The current playlist.
	 */
	private Playlist playlist;

	/**
	 * The text currently shown as the track title.
	 */
	private String statusText;

	/**
	 * The cache loader, if any.
	 */
	private CacheLoader cacheLoader;

	/**
	 * The track number (index in the playlist) of the item to be set, or -1. See the related type
	 * variable for more information.
	 */
	private int pendingPosition = -1;

	/**
	 * The current type of sound to apply, or -1. If this is not -1, it will be called after the user
	 * allows changing the system settings.
	 */
	private int pendingType = -1;
	/**
	 * The current type of player being used by the application.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The toast shown, if any.
	 */
	private Toast toast = null;
	/**
	 * The seek bar showing the progress.
	 */
	private SeekBar seekBar;
	/**
	 * The TextView displaying the current elapsed time in the current track.
	 */
	private TextView currentTimeView;
	/**
	 * The TextView displaying the total time of the current track.
	 */
	private TextView totalTimeView;
	/**
	 * The TextView displaying the track title.
	 */
	private TextView titleView;
	/**
	 * The play button, if any.
	 */
	private ImageButton playButton;
	/**
	 * The pause button, if any.
	 */
	private ImageButton pauseButton;
	/**
	 * The color used when the text or button is active.
	 */
	private int activeColor = ~0x20000000;
	/**
	 * The color used when the text or button is inactive.
	 */
	private int inactiveColor = ~0x20000000;
	/**
	 * Whether the playlist service is bound to this activity or not.
	 */
	private boolean serviceBound = false;

	/**
	 * Whether the playlist service is being bound to this activity or not.
	 */
	private boolean serviceBinding = false;

	/**
	 * The connection to the playlist service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
		{
			// The binder holds a reference to the service that is unwrapped with get(), so it may
			// already be cleared; audioService is dereferenced right after without a null check.
			audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
			serviceBound = true;

			// Since this may be called more than once when returning to this activity, reset the
			// seek bar.
			setupSeekBar();
			// If paused, start the blinking.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlink();
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist newPlaylist = audioService.getPlaylist();

					// If the service has no tracks, hand it the current playlist.
					if ((newPlaylist == null) || (newPlaylist.size() == 0))
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else if (playlist.matches(newPlaylist))
					{
						playlist = newPlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(newPlaylist);
					}
					// The pending auto-play waits until the service is bound, because playTrack
					// needs audioService.
					if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			refreshModeIcons();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onServiceDisconnected(ComponentName componentname)
		{
			serviceBound = false;
		}

	};

	/**
	 * The playlist manager receiver.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The ringtone service receiver.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The caching service connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
			cacheBound = true;

			cacheService.switchCache("Audio288459_cache.dat");
			updateCacheStates();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onServiceDisconnected(ComponentName componentname)
		{
			cacheBound = false;
			// The cache loader is dropped together with the binding, so it never outlives the
			// service it depends on.
			cacheLoader = null;
		}

	};

	/**
	 * The audio service receiver.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * The audio service to which this activity is bound.
	 */
	private AudioService audioService;

	/**
	 * The current visibility state of the "blinking" text.
	 */
	private boolean blinkOn = false;

	/**
	 * The blink timer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each tick toggles the visibility of the elapsed time, making it blink while playback is
		// paused.
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}

			return;
		}

	});

	/**
	 * A handler used for messaging.
	 */
	private final Handler handler = new Handler();

	/**
	 * The default display rotation.
	 */
	private int displayRotation = -1;

	/**
	 * The runnable that updates the playlist's seek bar progress periodically.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		// Polls the service once a second and reschedules itself only while it is playing, so the
		// loop ends by itself on pause or stop.
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					// A position of -1 means the service has none; the bar is set to -1, which
					// clamps to the start, and the text shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}

			return;
		}

	};

	/**
	 * Generates a description of a specific item for sharing.
	 */
	private String describeItem(AudioItem audioItem)
	{
		String songTitle = "";

		if (audioItem != null)
		{
			// Get the text and parse it.
			songTitle = audioItem.title;

			if ((songTitle != null) && (songTitle.length() > 0))
			{
				String artistName = audioItem.artist;
				String albumName = audioItem.album;
				String releaseYear = audioItem.year;
				boolean hasArtist = ((artistName != null) && (artistName.length() > 0));
				boolean hasAlbum = ((albumName != null) && (albumName.length() > 0));
				boolean hasYear = ((releaseYear != null) && (releaseYear.length() > 0));

				if ((hasArtist) || (hasAlbum) || (hasYear))
				{
					songTitle += " (";
					if (hasArtist)
					{
						songTitle += artistName;
						if (hasAlbum)
							songTitle += ", " + albumName;
						if (hasYear)
							songTitle += ", " + releaseYear;
					}
					else
					{
						if (hasAlbum)
						{
							songTitle += albumName;
							if (hasYear)
								songTitle += ", " + releaseYear;
						}
						else if (hasYear)
						{
							songTitle += releaseYear;
						}
					}
					songTitle += ")";
				}
				if (audioItem.isRemote())
				{
					if (songTitle.length() > 0)
						songTitle += " ";
					songTitle += audioItem.uri;
				}
			}
			else
			{
				String title = audioItem.uri;

				if ((title != null) && (title.length() > 0))
					songTitle = audioItem.uri;
				else
					songTitle = "";
			}
		}

		return getString(R.string.listening_to, songTitle);
	}

	/**
	 * Requests setting a specific ringtone value, asking for the storage permission if needed.
	 *
	 * @param ringtoneType     The type.
	 * @param currentPosition  The current position.
	 */
	private void requestSetSound(int ringtoneType, int currentPosition)
	{
		// Ensure that the operation can be replayed when the permission is granted.
		pendingType = ringtoneType;
		pendingPosition = currentPosition;
		if (ContextCompat.checkSelfPermission
		(
			this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale
			(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Ask for the permission.
									ActivityCompat.requestPermissions
									(
										Audio288459.this,
										new String[]
										{
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingType
									);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Abort.
									pendingType = -1;
									pendingPosition = -1;
									break;

							}

							return;
						}

				},
				new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						// Abort.
						pendingType = -1;
						pendingPosition = -1;

						return;
					}

				});
			}
			else
			{
				// Ask for the permission.
				ActivityCompat.requestPermissions
				(
					this,
					new String[]
					{
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					},
					ringtoneType // The callback method gets the result of the request.
				);
			}
		}
		else // existing permission
		{
			// Set the sound.
			switch (ringtoneType)
			{
				case 1:
					applySound(currentPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					applySound(currentPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					applySound(currentPosition, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The pending values are cleared once applied, so a later permission callback cannot
			// repeat the request.
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Sends a request to load the playlist data.
	 *
	 * @param maxAgeMillis the maximum age of a saved playlist that may be reused.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		// The manager service may reuse a saved playlist file no older than maxAgeMillis; 0 means
		// it should not reuse a cached copy.
		Intent loadIntent = new Intent(
			"com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.action.LOAD", null,
			this, Audio288459_PlaylistManager.class);

		loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
			"Audio288459_playlist.json");
		loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the track info fields.
	 *
	 * @param item   the item for which info is being shown.
	 * @param trackInfo the track info to be shown.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo)
	{
		// The empty singleton means "no metadata", and is compared by reference.
		if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");

			if (trackInfo.getSongTitle().length() > 0)
				trackInfoTitle = item.title +
					lineSeparator +
					lineSeparator +
					trackInfo.getSongTitle();
			else
				trackInfoTitle = item.title;
			// Builds a multi-line summary of the stream's status, listeners and bitrate; a
			// streamStatus of 0 means offline.
			trackInfoShoutcast = (trackInfo.online != 0 ?
				getString(R.string.metadata_status_online) :
				getString(R.string.metadata_status_offline)) +
				lineSeparator +
				getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
				lineSeparator +
				getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
				lineSeparator +
				getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
				lineSeparator +
				getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else // There is no metadata.
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so the info dialog hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// The track-info callbacks Audio288459TrackDetailsListener and
	// Audio288459TrackAssetErrorRunnable take the steps showTrackInfo does inline through these
	// three.
	void clearTrackDialog()
	{
		trackInfoTask = null;
	}

	void refreshTrackInfoView()
	{
		trackInfoItem = null;
	}

	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * May be called from a background task's listener, so the dialog work is posted to the main
	 * thread. The progress dialog (3) is removed before the info dialog (2) is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				/**
				 * {@inheritDoc}
				 */
				@Override
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}

			});

		return;
	}

	/**
	 * Updates the shuffle icon according to the current shuffle mode.
	 *
	 * @param shuffleMode the current shuffle mode.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE only recolours the button and keeps whatever drawable it already has.
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the shuffle mode.
	 *
	 * @param shuffleMode        the shuffle mode value.
	 * @param toastMessageString a message to display in a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessageString)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			// Only the activity's own playlist is reshuffled here.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if (audioServicePlaylist != null)
			{
				audioServicePlaylist.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				{
					// The service's list is shuffled separately only when its order differs from
					// this one or there is no local list; this avoids shuffling a shared instance
					// twice.
					if (((playlist != null) && (!(audioServicePlaylist.hasSameOrder(playlist)))) || (playlist == null))
						audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// The mode is stored under its enum name, and loadShuffleMode parses it back with
				// valueOf.
				editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastMessageString != null) && (toastMessageString.length() > 0))
			showToast(toastMessageString);
	}

	/**
	 * Updates the repeat icon according to the current repeat mode.
	 *
	 * @param repeatMode the current repeat mode.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// This filter is overwritten by the next line, so ALL_TRACKS ends up in
					// activeColor.
					repeatButton.setColorFilter(ThemeUtils.resolveColor(Audio288459.this,
						R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode.
	 *
	 * @param repeatMode         the repeat mode value.
	 * @param toastMessageString a message to display in a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessageString)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// The mode is stored by enum name, which loadRepeatMode reads back.
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				editor.commit();
			}
		}

		if ((toastMessageString != null) && (toastMessageString.length() > 0))
			showToast(toastMessageString);
	}

	/**
	 * Shows a confirmation dialog.
	 * <p>
	 * The dialog's listener allows requesting the user confirming or cancelling the dialog.
	 *
	 * @param text the text to display.
	 */
	private void showConfirmDialog(String text,
		DialogInterface.OnClickListener dialogClickListener,
		DialogInterface.OnCancelListener dialogCancelListener)
	{
		// The same listener is attached to the positive and the negative button, and it tells them
		// apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, dialogClickListener)
				.setNegativeButton(android.R.string.cancel, dialogClickListener)
				.setOnCancelListener(dialogCancelListener)
				.create()
				.show();

		return;
	}

	/**
	 * Updates the state of the play and pause buttons.
	 *
	 * @param requestedIsPlaying a value indicating whether playback has started.
	 */
	private void updatePlayPauseButtons(boolean requestedIsPlaying)
	{
		// Shows pause only when playing is requested and this playlist is the one in the service.
		boolean actualIsPlaying = requestedIsPlaying && isCurrentPlaying();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (actualIsPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (actualIsPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}

		return;
	}

	/**
	 * Returns whether a cached file is on disk.
	 *
	 * @param filename the name of the file to check.
	 *
	 * @return {@code true} if the file is on disk or {@code false} otherwise.
	 */
	private boolean isCachedFileOnDisk(String filename)
	{
		// Null or empty names count as not on disk, and so does a missing cache service.
		return ((cacheService != null) && (filename != null) && (filename.length() > 0) &&
			(new File(cacheService.getFilePath(filename)).exists()));
	}

	/**
	 * Returns whether the HTML specified is different from the last bad HTML.
	 *
	 * @param html the HTML to check, or {@code null}.
	 *
	 * @return {@code true} if the HTML is non-{@code null} and different from the last bad HTML,
	 *            or {@code false} otherwise.
	 */
	private boolean isDifferentFromLastBad(String html)
	{
		// A null html is never "different", so callers treat it as previously bad.
		return ((html != null) && (!(html.equals(lastBadHtml))));
	}

	/**
	 * Requests write-settings/system modification permission.
	 *
	 * @param what the type of value being requested.
	 * @param itemPosition the position of the playlist item that was selected.
	 */
	private void requestWriteSettings(int what, int itemPosition)
	{
		pendingType = what;
		pendingPosition = itemPosition;

		// Ask for permission.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Request the permission to modify system settings.
							Intent writeSettingsIntent = new Intent
							(
								Settings.ACTION_MANAGE_WRITE_SETTINGS
							);

							// Opens the system write-settings screen for this package;
							// onActivityResult picks up request code 50.
							writeSettingsIntent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
							startActivityForResult(writeSettingsIntent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Reset the pending operation.
							pendingType = -1;
							pendingPosition = -1;
						break;
					}

					return;
				}

		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				// In this case, also reset the pending operation.
				pendingType = -1;
				pendingPosition = -1;

				return;
			}

		});
	}

	/**
	 * Merges the specified playlist with the current audio service's list, if any, and sets it
	 * as the playlist to be used by the current service.
	 * <p>
	 * The current track of the new playlist is adjusted to match the track of the service.
	 *
	 * @param newPlaylist the new playlist to use.
	 */
	private void mergePlaylist(Playlist newPlaylist)
	{
		if (audioService != null)
		{
			if (newPlaylist != null)
			{
				Playlist matchingOldPlaylist = audioService.getPlaylist();

				if (matchingOldPlaylist != null)
				{
					int oldPlaylistCurrentTrack;

					if (!(matchingOldPlaylist.isEqualTo(playlist))) // If the same object, use new as-is.
					{
						// A different playlist is left alone.
						if (!(matchingOldPlaylist.matches(newPlaylist)))
							return;

						// Find the current track of the current (old) playlist; its index is kept
						// only if it points, in the new list, at the track the service is playing.
						oldPlaylistCurrentTrack = matchingOldPlaylist.getCurrentIndex();
						if ((oldPlaylistCurrentTrack == -1) ||
								(!(AudioItem.areSame(newPlaylist.getItem(oldPlaylistCurrentTrack), audioService.getCurrentItem()))))
						{
							// Now try to find the current playing track in the new list.
							AudioItem audioItem = audioService.getCurrentItem();

							if (audioItem != null)
							{
								oldPlaylistCurrentTrack = newPlaylist.indexOf(audioItem);
								if (oldPlaylistCurrentTrack == -1)
								{
									oldPlaylistCurrentTrack = newPlaylist.indexOfUri(audioItem.uri);
								}
							}
							else
							{
								oldPlaylistCurrentTrack = -1;
							}
						}
						// An index of -1 or one out of range leaves the new list's current index
						// as it was.
						if (newPlaylist.isValidIndex(oldPlaylistCurrentTrack))
						{
							// Found the current item in the new list.
							// -> Update current track in the new list accordingly.
							newPlaylist.setCurrentIndex(oldPlaylistCurrentTrack);
						}
					}

					// Set the playlist player state to match the audio service one.
					newPlaylist.playerState = audioService.getPlaybackState();
				}

				// Set the new playlist.
				audioService.setPlaylist(newPlaylist);
				audioService.startIndex = 0;
			}
		}

		return;
	}

	/**
	 * Displays a toast containing a specific message.
	 *
	 * @param messageString the message to show.
	 */
	private void showToast(String messageString)
	{
		if ((messageString != null) && (messageString.length() > 0))
		{
			// Reuse a single toast so that a new message replaces the previous one.
			if (toast == null)
				toast = Toast.makeText(Audio288459.this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(messageString);
				toast.show();
			}
		}
	}

	/**
	 * Passing -1 means "no swatch": the text colour then comes from the toolbar theme. The
	 * inactive colour is derived from the active one whenever a toolbar theme exists, and
	 * otherwise equals it.
	 */
	private void applyTheme(int swatchText)
	{
		if (swatchText == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
		}
		else
			activeColor = swatchText;
		inactiveColor = activeColor;
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
				inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
		}

		// Color the play, pause, and prev/next buttons.
		ImageView playImageButton = (ImageView)this.findViewById(R.id.play);

		if (playImageButton != null)
			playImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImageButton = (ImageView)this.findViewById(R.id.pause);

		if (pauseImageButton != null)
			pauseImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Use the contrasting color on the title and the time text.
		TextView trackTitle = (TextView)this.findViewById(R.id.track_title);

		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);

		TextView currentTime = (TextView)this.findViewById(R.id.time_current);

		if (currentTime != null)
			currentTime.setTextColor(activeColor);

		ImageView prevImageButton = (ImageView)this.findViewById(R.id.prev);

		if (prevImageButton != null)
			prevImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextImageButton = (ImageView)this.findViewById(R.id.next);

		if (nextImageButton != null)
			nextImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Use the inactive color on the mode buttons.
		ImageView shuffleImageButton = (ImageView)this.findViewById(R.id.indicator_shuffle);

		if (shuffleImageButton != null)
			shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatImageButton = (ImageView)this.findViewById(R.id.indicator_repeat);

		if (repeatImageButton != null)
			repeatImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		// Color the total time.
		TextView totalTime = (TextView) findViewById(R.id.time_total);

		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}

	/**
	 * Applies a specific sound, specified by the index of the item, to the specified type.
	 *
	 * @param itemIndex the index of the item in the playlist that should be set.
	 * @param type      the type of sound.
	 */
	private void applySound(int itemIndex, int type)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(itemIndex))
					audioItem = playlist.getItem(itemIndex);

				if (audioItem != null)
				{
					if (!(audioItem.type.isLiveStream()))
					{
						// Only apply ringtones on phones.
						if ((isPhone()) || (type != RingtoneManager.TYPE_RINGTONE))
						{
							// Set the sound using the service.
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);

							serviceIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
						else
						{
							Toast.makeText(Audio288459.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Audio288459.this,
							getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Audio288459.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio288459.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}

			return;
		}
		else
		{
			Toast.makeText(Audio288459.this, getString(R.string.unable_to_set_no_external_storage,
				ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the total time text as specified.
	 *
	 * @param text the time to display.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);

		return;
	}

	/*
	* Plays the specified track.
	*/
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		// The adapter must be attached before this is called; recycler.getAdapter() is used here
		// without a check for a null recycler.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem audioItem = (playlistAdapter != null) ? playlistAdapter.getItem(trackIndex) : null;

		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Send an intent to start the service.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());

			// Set the track index to start at.
			serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX",
				trackIndex);

			startService(serviceIntent);

			// titleView is cleared so that setupSeekBar re-reads the view and sets the now-playing
			// title again.
			titleView = null;
			// The first play binds the service itself; afterwards, only the seek bar is refreshed.
			if (!(serviceBound))
			{
				serviceBinding = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				setupSeekBar();
		}

		return;
	}

	/**
	 * Sets the current time text as specified.
	 *
	 * @param text the time to display.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);

		return;
	}

	private static String eventName()
	{
		// This always returns "audio_event".
		return "Audio".toLowerCase() + EVENT_NAME_SUFFIX;
	}

	/**
	 * Returns the name of the specified ringtone (notification, alarm sound) type.
	 *
	 * @param type the type.
	 *
	 * @return the name.
	 *
	 * @throws IllegalArgumentException if the value is not one of the legal types.
	 */
	private String ringtoneTypeName(int type)
	{
		String name = null;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types are accepted; any other type throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Sets the title text as specified.
	 *
	 * @param text the title to display.
	 */
	private void setTitleText(String text)
	{
		// statusText is kept even if the view is missing, so that it can be saved and restored.
		statusText = text;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);

		return;
	}

	/**
	 * Expands the playlist and saves it.
	 */
	private void expandPlaylist()
	{
		// Expand from arrays.
		Intent loadIntent = new Intent(
			"com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio288459_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio288459/playlist_772388_703316_288459";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();

		// The expander's empty playlist is registered with the manager before the service starts,
		// so the service fills this same instance.
		Audio288459_PlaylistManager.setCurrentPlaylist(expander.build());
		loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio288459_track_files);
		loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio288459_track_titles);
		loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio288459_track_descriptions);
		loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio288459_track_types);
		loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
			"Audio288459_playlist.json");
		loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(loadIntent);

		startRefreshSpinner();
	}

	/**
	 * Refreshes the list to show the current playlist.
	 */
	private void refreshList()
	{
		if (recycler != null)
		{
			if (recycler.getAdapter() == null)
				recycler.setAdapter
				(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288459)
				);
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();

				if (playlistAdapter != null)
					playlistAdapter.setPlaylist(playlist);
			}

			// Scroll to the last-used position.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			// The last scroll position saved by savePreferences is restored here.
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
			if ((autoPlayPending) && (playlist != null) && (audioService != null))
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				// Auto-play starts track 0 only if nothing is playing here: the service is
				// stopped, or it is paused on a different list.
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!(samePlaylist))))
					playTrack(0);
				autoPlayPending = false;
			}
		}

		return;
	}

	/**
	 * valueOf throws when the stored name is not a RepeatMode, and getString never returns null
	 * here because of its default. That makes the null fallback reachable only when prefs is null.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf
			(
				prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name())
			);

		if (repeatMode == null) // No preference exists.
		{
			if (playlist != null) // present playlist
				repeatMode = playlist.repeatMode;
			else if (audioService != null) // Initialize from existing audio service.
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * The same fallback order as loadRepeatMode: preference, then this playlist, then the service,
	 * then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf
			(
				prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name())
			);

		if (shuffleMode == null) // No preference exists.
		{
			if (playlist != null) // present playlist
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null) // Initialize from existing audio service.
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Saves the list preferences.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 from findFirstCompletelyVisibleItemPosition, meaning nothing is fully visible, is
			// stored as 0.
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}

			return;
		}
	}

	private boolean isCurrentPlaying()
	{
		boolean result = false;

		if (audioService != null)
			if (playlist != null)
				if (playlist.matches(audioService.getPlaylist()))
					result = true;

		return result;
	}

	/**
	 * Returns whether the system settings can be written to by this app.
	 *
	 * @return {@code true} if the settings can be written to, or {@code false} otherwise.
	 */
	private boolean canWriteSettings()
	{
		// Before API 23 (M) no WRITE_SETTINGS grant exists, so writing is always allowed.
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
				(Settings.System.canWrite(this)));
	}

	/**
	 * Stops the blink of the time display and shows a solid time.
	 */
	private void showTimeAndStopBlink()
	{
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns whether the device has a phone.
	 *
	 * @return {@code true} if the device has a phone or its type cannot be determined,
	 *           or {@code false} otherwise.
	 */
	private boolean isPhone()
	{
		boolean phone = false;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// An unknown telephony service counts as a phone, so the ringtone option stays available.
		phone = ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

		return phone;
	}

	/**
	 * Starts the refresh spinner.
	 */
	private void startRefreshSpinner()
	{
		if (refreshItem != null)
		{
			// If the refresh menu item does not exist yet, the request is deferred through
			// startProgressWhenReady until onCreateOptionsMenu.
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;

		return;
	}

	/**
	 * Stops the refresh spinner.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);
		startProgressWhenReady = false;
	}

	/**
	 * Resets the progress display.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Sets up the seek bar.
	 */
	private void setupSeekBar()
	{
		// The view is always re-looked-up here because onStop clears seekBar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService != null) &&
				(isCurrentPlaying()))
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) // something loaded
				{
					seekBar.setMax(audioService.getDuration());

					// Set the playing text.
					if (titleView == null)
						setTitleText(audioService.getNowPlayingText());

					int currentPosition = audioService.getPosition();

					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();

					if (totalTime != -1)
					{
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second progress loop; a repeated call may post a second
					// copy of the loop.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								// User seeks are forwarded only when this playlist is the
								// service's, but the time text updates either way.
								if (isCurrentPlaying())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						return;
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}

		return;
	}

	/**
	 * Saves the entire playlist using the playlist manager service.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.action.SAVE", null, this, Audio288459_PlaylistManager.class);

		serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288459_playlist.json");
		Audio288459_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Starts the blink timer.
	 */
	private void startBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Updates the shuffle and repeat icons according to the current modes.
	 */
	private void refreshModeIcons()
	{
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());

		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onItemClick(int itemIndex)
	{
		if (itemIndex >= 0) {
			playTrack(itemIndex);

			Audio288459.eventName();
			getActivityTitleForAnalytics();
		}

		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int itemIndex)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(itemIndex))
			{
				AudioItem audioItem = playlist.getItem(itemIndex);

				if (audioItem != null)
				{
					contextMenu.setHeaderTitle(audioItem.title);
					// Menu group IDs encode the action and the item ID carries the playlist index;
					// onContextItemSelected relies on both.
					contextMenu.add(6 /* track info */,
						itemIndex,
						0 /* order */,
						R.string.audio_context_menu_track_info);
				}
				else
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

				// The ringtone can only be set on a phone.
				if ((ringtoneEnabled) && (isPhone()))
				{
					contextMenu.add(1 /* ringtone */,
						itemIndex,
						0,
						R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled)
					contextMenu.add(2 /* notification sound */,
						itemIndex,
						0,
						R.string.audio_context_menu_notification_sound);
				if (alarmEnabled)
					contextMenu.add(3 /* alarm sound */,
						itemIndex,
						0,
						R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					contextMenu.add(4 /* share */,
						itemIndex,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio288459_activity_title);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				// Returning from the settings activity for WRITE_SETTINGS permission.
				if (canWriteSettings())
				{
					// A sound pending before the settings screen opened is replayed once writing
					// is allowed.
					if ((pendingType != -1) && (pendingPosition != -1))
						requestSetSound(pendingType, pendingPosition);
				}
				else
				{
					// Reset the pending setting.
					pendingType = -1;
					pendingPosition = -1;
				}
				break;
			default:
				break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles presses of the back button.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						// Play the actual current item.
						Intent start = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
						int itemIndex;

						// Play resumes the playlist's current index rather than always starting at
						// 0.
						if (playlist != null)
							itemIndex = playlist.getCurrentIndex();
						else
							itemIndex = 0;
						start.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", itemIndex);
						start.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
						startService(start);

						Audio288459.eventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						Intent pause = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());

						startService(pause);
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						Intent stop = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());

						startService(stop);
					}
					break;
				case R.id.prev:
					// With another list playing, prev/next only move this list's cursor and do not
					// start playback.
					if (isCurrentPlaying())
					{
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
						startService(prevIntent);
					}
					else if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else // no playlist
					{
						Toast.makeText(Audio288459.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isCurrentPlaying())
					{
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
						startService(nextIntent);
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else // no playlist
					{
						Toast.makeText(Audio288459.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffleMode = loadShuffleMode();

					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				case R.id.indicator_repeat:
					// Each click cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF.
					Playlist.RepeatMode repeatMode = loadRepeatMode();

					switch (repeatMode)
					{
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
				default:
					break;

			}
		}

		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean processed;
		Intent intent;
		int menuItemId = item.getItemId();

		// Item IDs are playlist indexes, and -1 marks an item that is not a track and is passed to
		// the superclass.
		if (menuItemId != -1)
		{
			switch (item.getGroupId())
			{
				case 1: // ringtone
					if (ringtoneEnabled)
					{
						// Without a write-settings grant, the user is sent to the system screen
						// first and the request is replayed on return.
						if (canWriteSettings())
							requestSetSound(1, menuItemId);
						else
							requestWriteSettings(1, menuItemId);
					}
					break;
				case 2: // notification sound
					if (notificationEnabled)
					{
						// If system settings can be modified, apply the sound; otherwise ask first.
						if (canWriteSettings())
							requestSetSound(2, menuItemId);
						else
							requestWriteSettings(2, menuItemId);
					}
					break;
				case 3: // alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
							requestSetSound(3, menuItemId);
						else
							requestWriteSettings(3, menuItemId);
					}
					break;
				case 4: // share
					if (shareEnabled)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(menuItemId);

							if (audioItem != null)
							{
								String shareText = describeItem(audioItem);

								// If the description is empty, the text falls back to "listening
								// to <app label>".
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to,
										AppInfo.getLabel(this, appLabel));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT,
									shareText);
							}
							else
							{
								Toast.makeText(Audio288459.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio288459.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				case 6: // track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemId);

						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;

							showDialog(3);
						}
					}
					break;
				// 11 downloads the item and auto-plays it, and 12 only downloads it. Without a
				// bound cache service, both go through a DOWNLOAD intent.
				case 11: // play from cache
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemId);

						if ((audioItem != null) && (audioItem.isDownloadable()) && (!(audioItem.type.isLiveStream())))
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true);
							}
							else // no current cacheService
							{
								Intent serviceIntent = new Intent
									(
										"com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);
								serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}

							Audio288459.eventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: // download
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemId);

						if ((audioItem != null) && (audioItem.isDownloadable()) && (!(audioItem.type.isLiveStream())))
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, false);
							}
							else // no current cacheService
							{
								Intent serviceIntent = new Intent
									(
										"com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);

								serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				case 13: // cancel download
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(menuItemId);

						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					break;
				case 14: // play
				case 15:
					playTrack(menuItemId);

					Audio288459.eventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // pause
					if ((audioService != null) && (playlist != null) &&
						(playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(menuItemId)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
						startService(intent);
					}
					break;
				case 17: // stop
					if ((audioService != null) && (playlist != null) &&
						(playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(menuItemId)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
						startService(intent);
					}
					break;
				case 18: // reset progress
					if ((audioService != null) && (playlist != null))
					{
						boolean reset;

						// The live position is reset only for the current item of the active list;
						// the stored cache progress is reset for any item whenever the cache
						// service is bound.
						if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(menuItemId)))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(menuItemId), 0);
							reset = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(menuItemId), 0);
							reset = true;
						}
						else
							reset = false;
						if (reset)
						{
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19: // delete from cache
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemId);

						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else // no current cacheService
							{
								Intent serviceIntent = new Intent
									(
										"com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);
								serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);

			}
			processed = true;
		}
		else
		{
			processed = super.onContextItemSelected(item);
		}

		return processed;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio288459_activity_title);

		// Inflate the controls.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		// Assign instance variables to buttons for easier access.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Initialize the list control.
		recycler = (RecyclerView)findViewById(R.id.recycler);
		// The recycler view must exist in the layout, because it is dereferenced without a check.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Retrieve the application's label to use.
		if (appLabel == -1)
			appLabel = AppInfo.getLabelId(this);

		boolean restoringTrackInfo;

		if (savedInstanceState != null) {
			// Load the restored state variables.
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// Track info is also pending if it was being retrieved.
			restoringTrackInfo = (trackInfoItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			// Restore the status text if it was set.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		autoPlayPending = false;

		// If the manager is already loading, starting another load is skipped, and its broadcasts
		// will deliver the playlist.
		if (!Audio288459_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio288459_track_types,
				R.array.Audio288459_track_files);

			if (playlistExpandable)
			{
				long maxAge;
				if ((showingTrackInfo) || (restoringTrackInfo))
					maxAge = 0L;
				else
					// Reuse a saved playlist up to one day old.
					maxAge = 86400000L;

				needRefreshAction = true;

				// Load the saved playlist.
				requestPlaylistLoad(maxAge);
			}
			else // not expandable
			{
				// A list that cannot be expanded is built directly from the resource arrays, with
				// no service round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio288459/playlist_772388_703316_288459";
				Playlist.PlaylistExpander arrayExpander = expander.fromResources
				(
					Audio288459.this,
					R.array.Audio288459_track_files,
					R.array.Audio288459_track_titles,
					R.array.Audio288459_track_descriptions,
					R.array.Audio288459_track_types
				);
				arrayExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				arrayExpander.shuffleMode = loadShuffleMode();
				arrayExpander.repeatMode = loadRepeatMode();
				arrayExpander.className = getClass().getName();
				playlist = arrayExpander.build();

				refreshList();
			}
		} // not loading
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio288459_track_types,
					R.array.Audio288459_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio288459_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Configure ads.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		applyTheme(-1);

		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			// Dialog 2 shows the info that was gathered, and dialog 3 is the progress shown while
			// it loads.
			case 2: // track info
				LayoutInflater inflater;
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public final void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}

						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public final void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}

						})
						.create();
				break;
			case 3: // getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				// Initialize the indeterminate progress dialog.
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface arg0)
					{
						if (trackInfoTask != null)
						{
							// Cancelling the progress dialog also cancels the fetch, so that
							// showTrackInfo is never reached for it.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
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
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		MenuItem menuItem = null;

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner request deferred by startRefreshSpinner is run now that the refresh item
			// exists.
			if (startProgressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(Audio288459.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.refresh:
				savePreferences();
				expandPlaylist();

				Audio288459.eventName();
				getActivityTitleForAnalytics();

				processed = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.share:
				String songTitle = "";

				// If something is loaded, get the text describing what is being listened to.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String nowPlaying = audioService.getNowPlayingText();

					if ((nowPlaying != null) &&
						(nowPlaying.length() > 0) &&
						(!(nowPlaying.equals(getString(R.string.no_track)))))
					{
						songTitle = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if ((audioItem != null) && (audioItem.isRemote()))
					{
						if (songTitle.length() > 0)
							songTitle += " ";
						songTitle += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					songTitle = describeItem(playlist.getCurrentItem());
				}
				if (songTitle.length() == 0)
				{
					songTitle = getString(R.string.listening_to, AppInfo.getLabel(this, appLabel));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, songTitle);
				startActivity(shareIntent);
				processed = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stop = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());

					startService(stop);
				}
				processed = true;
				break;
			default:
				break;

		}

		if ((processed == false) && (super.onOptionsItemSelected(item) != false))
		{
			processed = true;
		}

		return processed;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePreferences();

		retainingInstance = false;

		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		View layout;
		String text;
		View view;
		TextView textView;

		if (id == 2) // track info
		{
			// The visibility of each row follows whether its field is non-empty, and the heading,
			// line and text are hidden together.
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				// Get the current track info to display.
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					text = trackInfoTitle;
					if ((text != null) && (text.length() > 0)) {
						textView.setText(text);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				// Artist
				view = trackInfoView.findViewById(R.id.artist_heading);
				layout = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Album
				view = trackInfoView.findViewById(R.id.album_heading);
				layout = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Year
				view = trackInfoView.findViewById(R.id.year_heading);
				layout = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Shoutcast
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				layout = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Description
				view = trackInfoView.findViewById(R.id.description_heading);
				layout = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so that it runs after layout; otherwise the
							// content height would still be 0.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) // getting track info
		{
			AudioItem audioItem = trackInfoItem;

			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					// A URL that matches the last bad value skips the network fetch and shows
					// empty metadata.
					if (isDifferentFromLastBad(audioItem.uri))
					{
						trackInfoItem = audioItem;

						Audio288459TrackLoadListener loadListener = new Audio288459TrackLoadListener(this, audioItem);
						MetadataFetchTask loader = new MetadataFetchTask(loadListener);

						trackInfoTask = loader;
						loader.execute(new String[] { audioItem.uri });
					}
					else
					{
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				}
				else // not a live stream
				{
					trackInfoItem = audioItem;

					Audio288459TrackDetailsListener listener = new Audio288459TrackDetailsListener(this, audioItem);

					if (audioItem.isAsset()) // from a local file?
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);

						trackInfoTask = assetTask;
						try
						{
							String filename = audioItem.uri;
							String folder = (playlist != null ? playlist.folder : null);

							// Asset items are opened relative to the playlist folder when one is
							// set.
							if ((folder != null) && (!("".equals(folder))))
							{
								filename = folder + "/" + filename;
							}
							assetTask.execute
								(
									new AssetFileDescriptor[]
									{ getAssets().openFd(filename) }
								);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Audio288459TrackAssetErrorRunnable(this, audioItem));
						}
					}
					else // remote
					{
						FileMetadataTask urlTask = new FileMetadataTask(listener);

						trackInfoTask = urlTask;
						urlTask.execute(new String[] { audioItem.uri });
					}
				}
			}
			else
			{
				if (handler != null)
					handler.post(new Audio288459TrackNoItemRunnable(this));
			}
		}

		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu;
		MenuItem item;

		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();

				item = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();

				int itemId;
				switch (mode)
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;

				}
				item = subMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		switch (requestCode)
		{
			// The request codes are the pending types 1, 2, 3; an empty grant array means the
			// request was cancelled.
			case 1:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					applySound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					applySound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					applySound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}
		// Whatever the outcome, the pending request is cleared.
		pendingType = -1;
		pendingPosition = -1;

		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Re-expand or reload the playlist if it can be expanded.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio288459_PlaylistManager.readStatus(this);

			// After a restart, an expanded list is rebuilt and a saved list is reloaded if it is
			// under 24 hours old.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(24 * 60 * 60 * 1000); // 24 hrs
			}
		}

		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Mark this instance as being retained.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the item if getting track info.
		if (trackInfoItem != null)
			outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		// Save the last bad HTML received.
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		// Save whether the track info was being shown or not.
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// If the track info is being shown, also save its vertical position.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null)
				{
					// The scroll position is read from the live view, so that rotation restores
					// it.
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		// Save the track info.
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		// Other variables.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the player service if it is not already bound or being bound.
		if ((!(serviceBound)) && (!(serviceBinding)))
		{
			serviceBinding = true;

			Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound alongside; its connection switches to this screen's cache
		if (!(cacheBound))
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");

			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		setupSeekBar();

		return;
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist unless it is already being saved.
		if (playlistExpandable)
			if (!(Audio288459_PlaylistManager.isSavingOrExpanding(this)))
				savePlaylist();

		// If the cacheStatusTask is still running, stop it.
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbind from the audio service.
		if (serviceBound)
		{
			// Every receiver registered in onStart is unregistered here, and the fields are set to
			// null so that the next onStart registers them again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unbind from the cache service.
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Unregister the audio receiver.
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		// Unregister the ringtone service receiver.
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (blinkTimer != null)
			blinkTimer.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
		// The view references are dropped so that the next start looks them up again.
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();

		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int rgbText)
	{
		// -1 means that no background swatch was supplied.
		if (rgb != -1)
		{
			// Toolbar color assignment.
			toolbarColor = rgb;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyTheme(rgbText);

		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onUserLeaveHint()
	{
		return;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);

		return;
	}

}
