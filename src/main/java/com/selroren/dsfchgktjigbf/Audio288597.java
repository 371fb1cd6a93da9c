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
import android.text.format.DateUtils;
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

import com.selroren.dsfchgktjigbf.AudioService.PlaybackState;
import com.selroren.dsfchgktjigbf.Playlist.ExpandMode;
import com.selroren.dsfchgktjigbf.Playlist.PlaylistExpander;
import com.selroren.dsfchgktjigbf.Playlist.RepeatMode;
import com.selroren.dsfchgktjigbf.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio288597 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
	private static boolean sDebugFlag = true;
	/**
	 * Shared by every instance; isParentReachable passes it this activity and "material".
	 */
	private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
	
	/**
	 * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list scroll position and
	 * player state go instead to the activity's own getPreferences store.
	 */
	private static final String PREFS_NAME = "com.selroren.dsfchgktjigbf.AudioActivity";
	
	/**
	 * Last toolbar color reported to onToolbarSwatchReady; a value of -1 from that callback leaves
	 * both this field and the controls background unchanged.
	 */
	private int toolbarColor;
	/**
	 * Mirror of the text last passed to setTrackTitle; it survives recreation through the saved
	 * state and is compared with the no_track string to decide whether a stop should blank the
	 * title.
	 */
	private String statusText;
	/**
	 * Set from the binder once the connection arrives and cleared in onDestroy, so it is null
	 * before binding finishes and each use tests it first. Unbinding in onStop leaves it set.
	 */
	private AudioService audioService;
	/**
	 * Registered in onStart, unregistered and nulled in onStop; the null test keeps it from being
	 * registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache connection arriving and onStop or a disconnect; onStart binds again
	 * only while it is false.
	 */
	private boolean cacheServiceBound;
	/**
	 * Cache service instance taken from the binder; unbinding does not clear it, so
	 * isCachedFileAvailable and the context menu can still reach it afterwards.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Holds the newest sync: updateCacheStates cancels the previous task before starting another,
	 * and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2, created in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, captured in onSaveInstanceState while the dialog
	 * shows and restored by a posted scrollTo; reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2. setTrackInfo fills title, stream status and description and blanks
	 * artist, album and year, which only the file and asset metadata path sets; all six survive
	 * recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while dialog 3 shows. A non-null value on recreation means
	 * a fetch was in progress, and onCreate then loads the playlist with a maximum age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata task, kept so cancelling dialog 3 or destroying the activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Url of the last live stream whose status query failed with code -3 or -1; hasNewBadHtml
	 * compares stream urls with it so that stream is not queried again, and it is kept in the
	 * saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track list must be expanded by the playlist manager service; it
	 * chooses between an asynchronous load and building in place in onCreate, and gates the save
	 * in onStop and the reload in onRestart.
	 */
	private boolean mPlaylistExpandable;
	/**
	 * When true, the first track is started once the service connects or the adapter is refreshed,
	 * and the flag is then cleared; onCreate resets it to false.
	 */
	private boolean mPendingAutoScroll;
	/**
	 * Set while the activity retains state for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingConfiguration;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item of the options menu, null until the menu is built or when the menu drops it;
	 * the spinner action view is attached to it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Spinner request made before the menu existed; onCreateOptionsMenu honours it once
	 * refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and carried
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; its button and cancel clear it, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown by the list; after the service connects it may be the very object the service
	 * plays, so changes to it reach playback directly.
	 */
	private Playlist mPlaylist;
	private CacheLoader mCacheRequest;
	/**
	 * Views found lazily by id and cached; onStop drops mTitleView and mSeekBar so the next start
	 * looks them up again, and playTrackAt drops mTitleView so updateSeekBar refreshes the title.
	 */
	private SeekBar mSeekBar;
	private TextView mCurrentTimeView;
	private TextView mTotalTimeView;
	private TextView mTitleView;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	/**
	 * Resource id of the app label used in fallback share text; -1 means not looked up yet.
	 */
	int appLabelId = -1;
	/**
	 * Permission flow state: the request type (1 ringtone, 2 notification, 3 alarm) and the row it
	 * applies to, kept across the confirm dialog, the settings screen and the permission
	 * callbacks; -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Read from PodcastPreferences on each start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;
	/**
	 * Tint for the transport buttons, title and times; applyThemeColors replaces it from the theme
	 * or the toolbar swatch, and the mode icons use it when their mode is on.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat icons when their mode is off.
	 */
	private int iconTintColor = 0xDFFFFFFF;
	/**
	 * True only between the audio connection arriving and unbinding or disconnection.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is requested so onStart does not bind twice before the connection
	 * arrives; onStop clears it.
	 */
	private boolean serviceStartRequested = false;
	/**
	 * Switches for the context menu entries; onCreateTrackContextMenu adds an entry and
	 * onContextItemSelected acts on it only when its switch is set.
	 */
	private boolean allowRingtoneMenu = true;
	private boolean allowNotificationMenu = true;
	private boolean allowAlarmMenu = true;
	private boolean allowShareMenu = true;
	/**
	 * Puts share as an always-visible toolbar action; when false the share item is removed from
	 * the menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Visibility the blink runnable applies on its next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Handler on the thread that creates the activity, used to run dialog changes from task
	 * callbacks after the current callback returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation recorded in onCreate.
	 */
	private int lastDisplayRotation = -1;
	
	/**
	 * Bound in onStart and unbound in onStop; playTrackAt also binds with it when the service
	 * reference exists but is no longer bound.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is cast to ServiceBinder and its serviceRef unwrapped, which works only
			// for a service running in this process.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			isSeekBarLoggingEnabled();
			// A player already paused when the connection arrives starts the blinking time
			// display, as a Paused broadcast would.
			if(audioService.getPlaybackState() == PlaybackState.Paused)
			{
				startBlinkTimer();
			}
			// If the service already holds a non-empty playlist that matches ours, the activity
			// adopts the service's instance so both share one current index and state; with an
			// empty or missing service playlist ours is handed over; a non-empty service playlist
			// that does not match is left alone.
			if((mPlaylist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if(mPlaylist.matches(servicePlaylist))
					{
						mPlaylist = servicePlaylist;
						audioService.startIndex = 0;
						// Auto-play is set from getDefaultPlayTrackFlag, which returns false, so
						// the hand-over alone does not start playback.
						audioService.setAutoPlay(getDefaultPlayTrackFlag());
						getDefaultPlayTrackFlag();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(mPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(getDefaultPlayTrackFlag());
				}
				getDefaultPlayTrackFlag();
				// A pending auto-start plays the first row once the playlist has been settled
				// above.
				if(mPendingAutoScroll)
				{
					playTrackAt(0);
					mPendingAutoScroll = false;
				}
			}
			// The mode icons are re-read from preferences here because applyThemeColors gives both
			// icons the off tint regardless of mode.
			updateModeIcons();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Bound in onStart while cacheServiceBound is false and unbound in onStop.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			// Selects this screen's cache file on the service before the sync below runs against
			// it.
			audioCacheService.switchCache("Audio288597_cache.dat");
			updateCacheStates();
			getDefaultPlayTrackFlag();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			mCacheRequest = null;
			getDefaultPlayTrackFlag();
		}
	};
	
	/**
	 * Each tick applies blinkVisible and then flips it, so the time label alternates hidden and
	 * shown; with the flag false the first tick hides it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(mCurrentTimeView != null)
			{
				if(blinkVisible)
				{
					mCurrentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					mCurrentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the player once a second and reposts itself only while it plays, so pausing or
	 * stopping ends the loop without explicit removal. A position of -1 means none is known, and
	 * the label then shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(mSeekBar != null)
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						mSeekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						mSeekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						mSeekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					isSeekBarLoggingEnabled();
				}
			}
		}
	};
	
	/**
	 * Builds the share text for a track: title with any artist, album and year in parentheses
	 * joined by ", ", then the url for remote tracks. For example title Song, artist A, no album,
	 * year 1999 gives "Song (A, 1999)", and a remote track adds a space and its url. Without a
	 * title only the url is used, and a null item or one with neither gives an empty text; the
	 * result always passes through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text;
		if(item != null)
		{
			text = item.title;
			if((text != null) && (text.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if(hasArtist || hasAlbum || hasYear)
				{
					String details = text + " (";
					if(hasArtist)
					{
						details = details + artist;
						if(hasAlbum)
						{
							details = details + ", " + album;
						}
						if(hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if(hasAlbum)
					{
						details = details + album;
						if(hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if(hasYear)
					{
						details = details + year;
					}
					text = details + ")";
				}
				if(item.isRemote())
				{
					if(text.length() > 0)
					{
						text = text + " ";
					}
					text = text + item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if((url != null) && (url.length() > 0))
				{
					text = item.uri;
				}
				else
				{
					text = "";
				}
			}
		}
		else
		{
			text = "";
		}
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Sets a track as ringtone, notification or alarm sound once storage write access is granted.
	 * type is 1, 2 or 3 and doubles as the permission request code, so onRequestPermissionsResult
	 * can map it back; type and row are stored first because the grant arrives in a separate
	 * callback.
	 */
	private void setRingtoneWithPermission(int type, int itemIndex)
	{
		permissionRequestCode = type;
		pendingItemIndex = itemIndex;
		// A result other than PERMISSION_GRANTED means storage write access is still missing.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, the confirm dialog explains it first; OK
			// requests the permission, while Cancel or dismissing clears the pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio288597.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}
				, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				// Without a rationale the request goes straight out with type as its code.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Already granted: 1, 2 and 3 map to the RingtoneManager types and any other value
			// does nothing; the pending state is then cleared.
			switch(type)
			{
				case 1:
					setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * along; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the
	 * latter leading to a fresh expansion.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMilliseconds)
	{
		Intent svc = new Intent("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.action.LOAD", null,
				this, Audio288597_PlaylistManager.class);
		svc.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288597_playlist.json");
		svc.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(svc);
	}
	
	/**
	 * Fills the dialog 2 texts for a track. TrackInfo2.empty() is compared by reference, so only
	 * that shared instance counts as no stream info. With stream info the title gains the song
	 * title two line breaks below, and the stream text lists online state, current and unique
	 * listeners, peak, maximum and bitrate, one per line.
	 */
	private void setTrackInfo(AudioItem trackItem, TrackInfo2 trackInfo)
	{
		String lineSeparator = System.getProperty("line.separator");
		if((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
		{
			if(trackInfo.getSongTitle().length() > 0)
			{
				trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
			}
			else
			{
				trackInfoTitle = trackItem.title;
			}
			trackInfoShoutcast =
				((trackInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
				+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
				+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
				+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
				+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else
		{
			trackInfoTitle = trackItem.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked here; only the file and asset callback fills them
		// afterwards.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}
	
	/**
	 * Leaves the fetch state and moves to dialog 2. The fields are cleared at once, while the
	 * dialog swap is posted to the handler so it runs after the current callback; dialog 3 is
	 * removed rather than dismissed, so the next request creates it anew.
	 */
	private void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(trackItem, trackInfo);
					// Each newly shown track opens at the top of the dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(trackItem.uri);
				}
			});
		}
	}
	
	/**
	 * Sequential and unknown modes show the plain shuffle icon in the off tint; shuffle keeps the
	 * current drawable and recolors it with the accent.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			switch(shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to both the local and the service playlist, stores it and optionally
	 * shows a toast. The service playlist is reshuffled only when its order differs from the local
	 * one; when the service plays the same object, just shuffled above, this keeps it from being
	 * shuffled twice.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText)
	{
		if(mPlaylist != null)
		{
			mPlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == ShuffleMode.SHUFFLE)
			{
				mPlaylist.shuffle();
			}
		}
		Playlist playlist;
		if(audioService != null)
		{
			playlist = audioService.getPlaylist();
		}
		else
		{
			playlist = null;
		}
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if((shuffleMode == ShuffleMode.SHUFFLE) && ((mPlaylist != null) ? !playlist.hasSameOrder(mPlaylist) : true))
			{
				playlist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		
		// commit writes synchronously, so a loadShuffleMode call right after sees the new value.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}
	
	/**
	 * Off and unknown modes show the plain icon in the off tint; one track swaps to the repeat-one
	 * icon and all tracks keeps the plain icon, both in the accent color.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			switch(repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Same pattern as setShuffleMode: the service first, then the local playlist, the icon, the
	 * stored preference and the toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if(mPlaylist != null)
		{
			mPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by which; a back press or
	 * outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * A playing service counts as playing here only when it holds this screen's playlist, so
	 * playback started elsewhere shows the play button. When both views exist, exactly one of play
	 * and pause is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if(playing)
		{
			playing = isPlayingCurrentPlaylist();
		}
		if(mPlayButton == null)
		{
			mPlayButton = (ImageButton)findViewById(R.id.play);
		}
		if(mPlayButton != null)
		{
			if(playing)
			{
				mPlayButton.setVisibility(View.GONE);
			}
			else
			{
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}
		if(mPauseButton == null)
		{
			mPauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(mPauseButton != null)
		{
			if(playing)
			{
				mPauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private static boolean isPlaybackLoggingEnabled()
	{
		return true;
	}
	
	/**
	 * True only when the cache service is known, the url is non-empty and a file exists at the
	 * path the service gives for that url.
	 */
	private boolean isCachedFileAvailable(String url)
	{
		return (audioCacheService != null) && (url != null) && (url.length() > 0)
				&& new File(audioCacheService.getFilePath(url)).exists();
	}
	
	/**
	 * The url counts as new when it is non-null and differs from lastBadHtml; with nothing
	 * remembered yet, any non-null url is new.
	 */
	private boolean hasNewBadHtml(String html)
	{
		return (html != null) && !html.equals(lastBadHtml);
	}
	
	private static String formatTime(int milliseconds)
	{
		return TimeFormatter.format(milliseconds);
	}
	
	/**
	 * Sends the user to the system screen for this package's write-settings access with request
	 * code 50; onActivityResult checks again and resumes the pending request. OK and Cancel in the
	 * confirm dialog behave as in setRingtoneWithPermission.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex)
	{
		permissionRequestCode = type;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
						startActivityForResult(intent, 50);
						break;
					default:
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}
		, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}
	
	// Hands the given playlist to the service, keeping the service's current track selected when both lists match.
	private void syncServicePlaylist(Playlist playlist)
	{
		if((audioService != null) && (playlist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				// When the service already holds a playlist equal to ours, the index recovery is
				// skipped and only the state is copied.
				if(!servicePlaylist.isEqualTo(mPlaylist))
				{
					// A service playlist that does not match leaves the service untouched, without
					// a hand-over.
					if(!servicePlaylist.matches(playlist))
					{
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The stored index is kept only if it points, in the new list, at the service's
					// current item. Otherwise the index is recovered from the service's current item:
					// first by item equality, then by url. An index that is still invalid leaves the
					// playlist's own index unchanged.
					if((currentIndex == -1) || (!AudioItem.areSame(playlist.getItem(currentIndex), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							currentIndex = playlist.indexOf(currentItem);
							if(currentIndex == -1)
							{
								currentIndex = playlist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if(playlist.isValidIndex(currentIndex))
					{
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes the service's playback state before it is handed over;
				// with no service playlist it is handed over as it is.
				playlist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if((text != null) && (text.length() > 0))
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	private static boolean isSeekBarLoggingEnabled()
	{
		return false;
	}
	
	/**
	 * Derives the accent and icon tints and applies them to the controls. primaryColor -1 means no
	 * swatch color: the accent then comes from the text color of the toolbar theme, or stays as it
	 * is if that theme is missing; the icon tint is the theme's secondary color for that accent,
	 * otherwise the accent itself. Shuffle and repeat get the icon tint here, so updateModeIcons
	 * must run afterwards to highlight an active mode.
	 */
	private void applyThemeColors(int primaryColor)
	{
		if(primaryColor == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeResId != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		}
		else
		{
			accentColor = primaryColor;
		}
		iconTintColor = accentColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeResId != 0)
		{
			iconTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), accentColor);
		}
		
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
		{
			titleView.setTextColor(accentColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
		{
			currentTimeView.setTextColor(accentColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			repeatButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
		{
			totalTimeView.setTextColor(accentColor);
		}
	}
	
	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
	 * track is not a live stream and, for ringtones, the device is a phone; each failure ends in a
	 * toast. Otherwise SetRingtoneService does the work with the item, the playlist folder and the
	 * type. type must be one of the three RingtoneManager types, since getTypeLabel throws for any
	 * other.
	 */
	private void setRingtoneForItem(int itemIndex, int type)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(mPlaylist != null)
			{
				AudioItem item;
				if(mPlaylist.isValidIndex(itemIndex))
				{
					item = mPlaylist.getItem(itemIndex);
				}
				else
				{
					item = null;
				}
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(Audio288597.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if((!isCellularPhone()) && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(Audio288597.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent svc = new Intent(Audio288597.this, SetRingtoneService.class);
						svc.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
						svc.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
						svc.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
						startService(svc);
					}
				}
				else
				{
					Toast.makeText(Audio288597.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio288597.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio288597.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if(mTotalTimeView == null)
		{
			mTotalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(mTotalTimeView != null)
		{
			mTotalTimeView.setText(text);
		}
	}
	
	private static boolean isNowPlayingLoggingEnabled()
	{
		return true;
	}
	
	/**
	 * Starts a row on the service. The local current index is set first, the playlist handed over
	 * with auto-play off, and a play intent carries the row index. mTitleView is dropped so
	 * updateSeekBar asks the service for the title again. When the service reference exists but is
	 * not bound, the same intent binds it and the connection finishes the work; without an adapter
	 * item or a service nothing is sent.
	 */
	private void playTrackAt(int rowIndex)
	{
		if(mPlaylist != null)
		{
			mPlaylist.setCurrentIndex(rowIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = (adapter != null) ? adapter.getItem(rowIndex) : null;
		if((trackItem != null) && (audioService != null))
		{
			audioService.setPlaylist(mPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			svc.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", rowIndex);
			startService(svc);
			mTitleView = null;
			if(!serviceBound)
			{
				serviceStartRequested = true;
				bindService(svc, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if(mCurrentTimeView == null)
		{
			mCurrentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(mCurrentTimeView != null)
		{
			mCurrentTimeView.setText(text);
		}
	}
	
	/**
	 * Used as the auto-play setting when the connection hands over a playlist; it returns false.
	 */
	private static boolean getDefaultPlayTrackFlag()
	{
		return false;
	}
	
	/**
	 * Gives "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type)
	{
		String result;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}
	
	/**
	 * Records the text in statusText even when the view is missing, so it can be saved and
	 * restored later.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if(mTitleView == null)
		{
			mTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(mTitleView != null)
		{
			mTitleView.setText(text);
		}
	}
	
	/**
	 * Rebuilds the playlist from the resource arrays in the manager service. A playlist built from
	 * only the path, the stored modes and this class name is registered as the manager's current
	 * one, then the intent passes the ids of the file, title, description and type arrays and asks
	 * for a save afterwards. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and
	 * those handlers hide the spinner shown here.
	 */
	private void startPlaylistExpand()
	{
		Intent svc = new Intent("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio288597_PlaylistManager.class);
		PlaylistExpander builder = new PlaylistExpander(this);
		builder.path = "Audio288597/playlist_772388_703316_288597";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Audio288597_PlaylistManager.setCurrentPlaylist(builder.build());
		svc.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288597_track_files);
		svc.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288597_track_titles);
		svc.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288597_track_descriptions);
		svc.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288597_track_types);
		svc.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288597_playlist.json");
		svc.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(svc);
		showRefreshAction();
	}
	
	/**
	 * Creates the adapter the first time and afterwards swaps its playlist, then scrolls to the
	 * row saved by savePlaylistState. A pending auto-start plays the first row when the player is
	 * stopped, or paused on a different playlist, and is cleared either way once the service is
	 * known.
	 */
	private void refreshPlaylistAdapter()
	{
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio288597));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.setPlaylist(mPlaylist);
				}
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if(settings != null)
			{
				int topIndex = settings.getInt("listIndex", 0);
				if(layoutManager != null)
				{
					layoutManager.scrollToPosition(topIndex);
				}
			}
			if(mPendingAutoScroll && (mPlaylist != null) && (audioService != null))
			{
				boolean samePlaylist = mPlaylist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
				mPendingAutoScroll = false;
			}
		}
	}
	
	/**
	 * Because getString has a default, the stored name decides whenever the preferences exist; the
	 * playlist, service and OFF fallbacks apply only if they do not. A stored name that is not a
	 * RepeatMode constant makes valueOf throw.
	 */
	private RepeatMode loadRepeatMode()
	{
		RepeatMode result = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(settings != null)
		{
			result = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if(result == null)
		{
			if(mPlaylist != null)
			{
				result = mPlaylist.repeatMode;
			}
			else if(audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = RepeatMode.OFF;
			}
		}
		return result;
	}
	
	/**
	 * Same rules for shuffle: the stored PLAYLIST_MODE decides, with SEQUENTIAL as its default.
	 */
	private ShuffleMode loadShuffleMode()
	{
		ShuffleMode result = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(settings != null)
		{
			result = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if(result == null)
		{
			if(mPlaylist != null)
			{
				result = mPlaylist.shuffleMode;
			}
			else if(audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	
	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index, in the activity's own preferences.
	 */
	private void savePlaylistState()
	{
		if(layoutManager != null)
		{
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(topIndex == -1)
			{
				topIndex = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if(settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", topIndex);
					if(mPlaylist != null)
					{
						editor.putString("playerState", mPlaylist.playerState.name());
						editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True whenever the service's playlist matches ours, whether or not it is actually playing.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null) && (mPlaylist != null) && mPlaylist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Before API 23 writing settings needs no runtime grant.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Needs the time view; without it the blink is not started. The label is made visible at once
	 * so the cycle starts from a shown state.
	 */
	private void startBlinkTimer()
	{
		if((blinkTimer != null) && (mCurrentTimeView != null))
		{
			blinkTimer.start();
			mCurrentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A missing telephony service counts as a phone; otherwise any phone type other than none
	 * does.
	 */
	private boolean isCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * The spinner replaces the refresh item's view; before the menu exists the request is kept in
	 * startProgressWhenReady.
	 */
	private void showRefreshAction()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshAction()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Looks the seek bar up again if it was dropped, then zeroes it and the time label.
	 */
	private void resetSeekBar()
	{
		if(mSeekBar == null)
		{
			mSeekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(mSeekBar != null)
		{
			mSeekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Re-reads the seek bar and enables it only while the service holds this playlist. With a
	 * track loaded it sets the range to the duration, fills the title if the view was dropped,
	 * shows position and total, and starts progressUpdater while playing; -1 from the service
	 * shows 0:00. The listener seeks only while the playlist is still current, but always updates
	 * the time label to the dragged position.
	 */
	private void updateSeekBar()
	{
		mSeekBar = (SeekBar)findViewById(R.id.seekbar);
		if(mSeekBar != null)
		{
			if((audioService != null) && isPlayingCurrentPlaylist())
			{
				mSeekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					mSeekBar.setMax(audioService.getDuration());
					if(mTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if(position != -1)
					{
						mSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						mSeekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						mSeekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					mSeekBar.setProgress(0);
				}
				mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && (audioService != null))
						{
							if(isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				mSeekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * The playlist travels through the manager's static slot, which must be set before the service
	 * starts since the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent svc = new Intent("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.action.SAVE", null,
				this, Audio288597_PlaylistManager.class);
		svc.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288597_playlist.json");
		Audio288597_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(svc);
	}
	
	private void stopBlinkTimer()
	{
		if(blinkTimer != null)
		{
			blinkTimer.stop();
		}
		// The label is left visible when the blink stops.
		if(mCurrentTimeView != null)
		{
			mCurrentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Both icons follow the stored modes rather than the playlist's fields, matching what the menu
	 * checks show.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}
	
	/**
	 * Negative rows, such as an unknown position, are ignored.
	 */
	@Override
	public void onItemClick(int rowIndex)
	{
		if(rowIndex >= 0)
		{
			playTrackAt(rowIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * The group id picks the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and the
	 * item id carries the row, which onContextItemSelected reads back. Ringtone is offered only on
	 * phones, and the track-info entry only for a track that exists.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int rowIndex)
	{
		if((mPlaylist != null) && mPlaylist.isValidIndex(rowIndex))
		{
			AudioItem track = mPlaylist.getItem(rowIndex);
			if(track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(allowRingtoneMenu && isCellularPhone())
			{
				menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if(allowNotificationMenu)
			{
				menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if(allowAlarmMenu)
			{
				menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(allowShareMenu)
			{
				menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio288597_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return sActivityHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Request 50 returns from the write-settings screen. If access now exists, the pending request
	 * re-enters setRingtoneWithPermission, which still has to pass the storage check; otherwise it
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if((permissionRequestCode != -1) && (pendingItemIndex != -1))
				{
					setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Handles the transport and mode buttons that onCreate wires to this listener; a null view is
	 * ignored.
	 */
	@Override
	public void onClick(View view)
	{
		if(view == null)
		{
			return;
		}
		CharSequence text;
		int id = view.getId();
		// Play hands the playlist to the service and starts its current index, or 0 without a
		// playlist; nothing happens before the service is known.
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(mPlaylist);
				audioService.startIndex = 0;
				Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				svc.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", (mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0);
				svc.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
				startService(svc);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.prev)
		{
			// Previous and next go to the service only while it holds this playlist; otherwise
			// they just move the local current index and redraw the list, or toast when there is
			// no playlist.
			if(isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if(mPlaylist != null)
			{
				mPlaylist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next)
		{
			if(isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if(mPlaylist != null)
			{
				mPlaylist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between sequential and shuffle, based on the stored mode.
			if(loadShuffleMode() == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat)
		{
			// Repeat cycles off, one track, all tracks, then off again, with a toast for each
			// step.
			RepeatMode repeatMode = loadRepeatMode();
			switch(repeatMode)
			{
				case OFF:
					text = getString(R.string.repeating_current_song);
					setRepeatMode(RepeatMode.ONE_TRACK, text.toString());
					break;
				case ONE_TRACK:
					text = getString(R.string.repeating_all_songs);
					setRepeatMode(RepeatMode.ALL_TRACKS, text.toString());
					break;
				case ALL_TRACKS:
					text = getString(R.string.repeat_is_off);
					setRepeatMode(RepeatMode.OFF, text.toString());
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * The item id is the row and the group id the action; an id of -1 goes to the superclass, as
	 * does an unknown group, which returns its answer directly. Every handled group reports true
	 * even when nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result;
		int rowIndex = item.getItemId();
		if(rowIndex != -1)
		{
			switch(item.getGroupId())
			{
				// Ringtone, notification and alarm need write-settings access first; without it
				// the system screen is shown and the request resumes in onActivityResult.
				case 1:
					if(allowRingtoneMenu)
					{
						if(canWriteSettings())
						{
							setRingtoneWithPermission(1, rowIndex);
						}
						else
						{
							requestWriteSettingsPermission(1, rowIndex);
						}
					}
					break;
				case 2:
					if(allowNotificationMenu)
					{
						if(canWriteSettings())
						{
							setRingtoneWithPermission(2, rowIndex);
						}
						else
						{
							requestWriteSettingsPermission(2, rowIndex);
						}
					}
					break;
				case 3:
					if(allowAlarmMenu)
					{
						if(canWriteSettings())
						{
							setRingtoneWithPermission(3, rowIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, rowIndex);
						}
					}
					break;
				// Share sends the track's now-playing text, falling back to the app label when
				// that text is empty.
				case 4:
					if(allowShareMenu)
					{
						Intent intent;
						if(mPlaylist != null)
						{
							AudioItem trackItem = mPlaylist.getItem(rowIndex);
							if(trackItem != null)
							{
								String messageText = buildNowPlayingText(trackItem);
								if(messageText.length() == 0)
								{
									messageText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, messageText);
							}
							else
							{
								Toast.makeText(Audio288597.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else
						{
							Toast.makeText(Audio288597.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if(intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				// Info only records the track and opens dialog 3; the fetch itself starts in
				// onPrepareDialog.
				case 6:
					if(mPlaylist != null)
					{
						AudioItem trackItem = mPlaylist.getItem(rowIndex);
						if(trackItem != null)
						{
							trackItem.type.isLiveStream();
							pendingTrackInfoItem = trackItem;
							showDialog(3);
						}
					}
					break;
				// 11 and 12 download a downloadable, non-live track through the bound cache
				// service, or a DOWNLOAD intent when it is not known; 11 asks for auto-play and 12
				// does not.
				case 11:
					if(mPlaylist != null)
					{
						AudioItem trackItem = mPlaylist.getItem(rowIndex);
						if((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
						{
							if(audioCacheService != null)
							{
								audioCacheService.download(trackItem.uri, false, true);
							}
							else
							{
								Intent svc = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								svc.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", trackItem.uri);
								svc.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
								startService(svc);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if(mPlaylist != null)
					{
						AudioItem trackItem = mPlaylist.getItem(rowIndex);
						if((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
						{
							if(audioCacheService != null)
							{
								audioCacheService.download(trackItem.uri, false, false);
								break;
							}
							Intent svc = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							svc.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", trackItem.uri);
							svc.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
							startService(svc);
						}
					}
					break;
				// Cancelling a download needs the cache service instance.
				case 13:
					if((mPlaylist != null) && (audioCacheService != null))
					{
						AudioItem trackItem = mPlaylist.getItem(rowIndex);
						if(trackItem != null)
						{
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				case 14:
					playTrackAt(rowIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(rowIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop apply only to the current row of the playlist the service holds.
				case 16:
					if((audioService != null) && (mPlaylist != null)
							&& mPlaylist.matches(audioService.getPlaylist()) && mPlaylist.isCurrentIndex(rowIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if((audioService != null) && (mPlaylist != null)
							&& mPlaylist.matches(audioService.getPlaylist()) && mPlaylist.isCurrentIndex(rowIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// Rewind: the current row of the service's playlist seeks to 0 and its stored
				// progress is reset; any other row only has its stored progress reset, which needs
				// the cache service. The list redraws when something changed.
				case 18:
					if((audioService != null) && (mPlaylist != null))
					{
						boolean changed;
						if(mPlaylist.matches(audioService.getPlaylist()) && mPlaylist.isCurrentIndex(rowIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(audioCacheService != null)
							{
								audioCacheService.setProgress(mPlaylist.getUri(rowIndex), 0);
							}
							changed = true;
						}
						else if(audioCacheService != null)
						{
							audioCacheService.setProgress(mPlaylist.getUri(rowIndex), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}
						if(changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deleting goes through the cache service, or a DELETE intent when it is not
				// known.
				case 19:
					if(mPlaylist != null)
					{
						AudioItem trackItem = mPlaylist.getItem(rowIndex);
						if(trackItem != null)
						{
							if(audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(trackItem.uri);
								break;
							}
							Intent svc = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							svc.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", trackItem.uri);
							startService(svc);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Wires the controls, restores saved state and starts getting a playlist; binding and
	 * receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio288597_activity_title);
		
		// The music controls stub is inflated into place; if nothing is inflated it is hidden.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if(musicControlsStub.inflate() == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		if(mPlayButton == null)
		{
			mPlayButton = (ImageButton)findViewById(R.id.play);
		}
		if(mPlayButton != null)
		{
			mPlayButton.setOnClickListener(this);
		}
		if(mPauseButton == null)
		{
			mPauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(mPauseButton != null)
		{
			mPauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(indicatorShuffle != null)
		{
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if(indicatorRepeat != null)
		{
			indicatorRepeat.setOnClickListener(this);
		}
		
		// The layout must contain the recycler, since it is used without a null check here and in
		// later methods.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(appLabelId == -1)
		{
			appLabelId = AppInfo.getLabelId(this);
		}
		
		boolean gettingTrackInfo = false;
		
		// State from a previous instance: track-info texts and scroll, status text, refresh flags
		// and expandability.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null)
			{
				gettingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// When the manager is idle, an expandable list is loaded from its saved JSON, with the
		// answer coming by broadcast, and any other list is built from the resource arrays at
		// once. While a track-info dialog is showing or pending the load uses a maximum age of 0,
		// otherwise one day.
		mPendingAutoScroll = false;
		if(!Audio288597_PlaylistManager.isLoadingOrExpanding(this))
		{
			mPlaylistExpandable = Playlist.isExpandable(this,
					R.array.Audio288597_track_types, R.array.Audio288597_track_files);
			if(mPlaylistExpandable)
			{
				needRefreshAction = true;
				long maxMillis;
				if((!showingTrackInfo) && (!gettingTrackInfo))
				{
					maxMillis = DateUtils.DAY_IN_MILLIS;
				}
				else
				{
					maxMillis = 0;
				}
				loadPlaylistWithMaxAge(maxMillis);
			}
			else
			{
				PlaylistExpander builder = new PlaylistExpander(this);
				builder.path = "Audio288597/playlist_772388_703316_288597";
				builder = builder.fromResources(this, R.array.Audio288597_track_files,
						R.array.Audio288597_track_titles,
						R.array.Audio288597_track_descriptions,
						R.array.Audio288597_track_types);
				builder.expandMode = ExpandMode.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.className = getClass().getName();
				mPlaylist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// The manager is busy: mPlaylist stays null until its broadcast arrives, expandability
			// is computed only on a fresh start, and an expansion in progress shows the spinner.
			if(savedInstanceState == null)
			{
				boolean playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio288597_track_types, R.array.Audio288597_track_files);
				mPlaylistExpandable = playlistExpandable;
				needRefreshAction = playlistExpandable;
			}
			if(Audio288597_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			lastDisplayRotation = display.getRotation();
		}
		
		// Theme tints are applied with no swatch color yet; onToolbarSwatchReady applies them
		// again when one is known.
		applyThemeColors(-1);
	}
	
	/**
	 * Dialog 2 shows track info and dialog 3 the fetch progress. These are managed dialogs: each
	 * is created once and reused until removeDialog, and onPrepareDialog runs before each showing.
	 * Cancelling dialog 3 cancels the fetch and removes the dialog so the next request starts
	 * clean.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		switch(id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}
	
	/**
	 * The share item becomes an always-shown action unless showShareAction is off. The refresh
	 * item is kept only when needRefreshAction is set, and a spinner requested before the menu
	 * existed is attached now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Cancels a running metadata fetch and drops the pending track and the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch(item.getItemId())
		{
			// Answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// Refresh saves the scroll position, then rebuilds the playlist through the manager.
			case R.id.refresh:
				savePlaylistState();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			// Repeat choices need a playlist; without one they report false and fall through to
			// the superclass.
			case R.id.repeat_mode_all:
				if(mPlaylist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			case R.id.repeat_mode_off:
				if(mPlaylist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(mPlaylist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			// Share prefers the service's now-playing text, skipping the no_track placeholder and
			// adding the url of a remote track; with no loaded track it uses the local current
			// item, and with nothing it falls back to the app label.
			case R.id.share:
				String messageText = "";
				if((audioService != null) && audioService.hasTrack())
				{
					String currentTrackTitle = audioService.getNowPlayingText();
					if((currentTrackTitle != null) && (currentTrackTitle.length() > 0)
							&& (!currentTrackTitle.equals(getString(R.string.no_track))))
					{
						messageText = getString(R.string.listening_to, currentTrackTitle);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if((trackItem != null) && trackItem.isRemote())
					{
						if(messageText.length() > 0)
						{
							messageText = messageText + " ";
						}
						messageText = messageText + trackItem.uri;
					}
				}
				else if((mPlaylist != null) && (mPlaylist.getCurrentIndex() != -1))
				{
					messageText = buildNowPlayingText(mPlaylist.getCurrentItem());
				}
				String shareText = (messageText.length() == 0)
						? getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId)) : messageText;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				result = true;
				break;
			// The shuffle entries return false, so the superclass also sees them.
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.stop:
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}
	
	/**
	 * The scroll position and player state are saved on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainingConfiguration = false;
	}
	
	/**
	 * For dialog 2 each section, artist, album, year, stream status and description, is shown with
	 * its heading and divider only when its text is non-empty and hidden otherwise; a missing
	 * title shows track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2)
		{
			if(showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
				{
					if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the new text has a
						// height to scroll through.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3)
		{
			// Dialog 3 starts the metadata load. A live stream is queried only when its url
			// differs from lastBadHtml; otherwise empty info is shown at once. Files and assets
			// get their tags once the task completes.
			final AudioItem trackItem = pendingTrackInfoItem;
			if(trackItem != null)
			{
				if(trackItem.type.isLiveStream())
				{
					if(hasNewBadHtml(trackItem.uri))
					{
						pendingTrackInfoItem = trackItem;
						MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener()
						{
							@Override
							public void onTrackInfo(TrackInfo2 result)
							{
								showTrackInfo(trackItem, result);
							}
							
							@Override
							public void onError(String html, int errorCode)
							{
								// Only codes -3 and -1 (no status page) are remembered
								if((errorCode == -3) || (errorCode == -1))
								{
									lastBadHtml = html;
								}
							}
						};
						// The task is kept in trackInfoTask so cancelling dialog 3 can stop it.
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{trackItem.uri});
					}
					else
					{
						showTrackInfo(trackItem, TrackInfo2.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = trackItem;
					TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo result)
						{
							// A file that can't be read shows the title and description only;
							// otherwise its tags fill artist, album and year.
							if(result == null)
							{
								showTrackInfo(trackItem, TrackInfo2.empty());
								return;
							}
							// The same steps as showTrackInfo run directly in the callback, then
							// the tags fill the fields that setTrackInfo blanked.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
							setTrackInfo(trackItem, TrackInfo2.empty());
							trackInfoArtist = result.artist;
							trackInfoAlbum = result.album;
							trackInfoYear = result.year;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					// Assets are opened relative to the playlist folder when it is set, so url
					// a.mp3 in folder tracks opens tracks/a.mp3. A failure to open drops the fetch
					// state and removes dialog 3 through the handler.
					if(trackItem.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try
						{
							String url = trackItem.uri;
							String folder = (mPlaylist != null ? mPlaylist.folder : null);
							String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch(IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}
						}
					}
					else
					{
						FileMetadataTask task = new FileMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{trackItem.uri});
					}
				}
			}
			else if(handler != null)
			{
				// Without a pending track dialog 3 is removed at once.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}
	
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes, with an unknown
	 * repeat mode shown as off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleModeItem != null)
		{
			SubMenu sub = shuffleModeItem.getSubMenu();
			if(sub != null)
			{
				MenuItem item = sub.findItem((loadShuffleMode() == ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}
		
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeItem != null)
		{
			SubMenu sub = repeatModeItem.getSubMenu();
			if(sub != null)
			{
				RepeatMode repeatMode = loadRepeatMode();
				int actualItemId;
				switch(repeatMode)
				{
					case OFF:
						actualItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						actualItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						actualItemId = R.id.repeat_mode_all;
						break;
					default:
						actualItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = sub.findItem(actualItemId);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Codes 1 to 3 are the types used by setRingtoneWithPermission; the pending state is cleared
	 * afterwards whatever the outcome, including other codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				// grantResults is empty when the request was interrupted, so a length check comes
				// before reading index 0.
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * On return from the background an expandable playlist catches up from the manager's stored
	 * status: EXPANDED starts a new expansion and SAVED reloads with a one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(mPlaylistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio288597_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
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
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The dialog's scroll offset is read from the live view only while it shows; otherwise
	 * TrackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && (trackInfoView != null))
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if(v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// The START intent binds the service; serviceStartRequested stops a second bind while the
		// first connection is still on its way.
		if(!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent startAudioIntent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
			startAudioIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
			bindService(startAudioIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		// The cache service is bound alongside; its connection switches to this screen's cache
		if(!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered once per start and released in onStop; the null checks keep
		// a repeated onStart from registering twice.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Catches the seek bar up with playback that went on while hidden; with no service yet it
		// is just disabled until the connection calls this again.
		updateSeekBar();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync, unbinds both services, unregisters the receivers and stops the blink. Cached views are
	 * dropped so the next start looks them up again, and the spinner is removed.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if(mPlaylistExpandable && !Audio288597_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if(cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		stopBlinkTimer();
		mTitleView = null;
		mSeekBar = null;
		hideRefreshAction();
	}
	
	/**
	 * A toolbar color other than -1 also colors the controls bar; the primary color always goes to
	 * applyThemeColors, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor)
	{
		if(toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(primaryColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Receives the playlist manager's answers; it is registered only between onStart and onStop,
	 * and onRestart reads the manager's stored status to catch up on answers sent while hidden.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before mPlaylist is replaced: the service follows the new list only if
				// it is known and has no playlist or one matching the old list, so playback of
				// another playlist is left alone.
				boolean setCurrentPlaylist = true;
				if((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(mPlaylist)))
				{
					setCurrentPlaylist = false;
				}
				// The stored modes override whatever the loaded playlist carried.
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio288597_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					mPlaylist = newPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(mPlaylist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// The loaded list is saved back right away through the manager.
					savePlaylist();
					if(setCurrentPlaylist)
					{
						audioService.setPlaylist(mPlaylist);
						audioService.startIndex = 0;
					}
					isPlaybackLoggingEnabled();
					updateSeekBar();
					isSeekBarLoggingEnabled();
					// A paused player on this playlist restarts the blinking time label.
					if((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == PlaybackState.Paused))
					{
						startBlinkTimer();
					}
					getDefaultPlayTrackFlag();
				}
			}
			else if("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist: build a new one from the resources.
				startPlaylistExpand();
			}
			else if("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean setCurrentPlaylist = true;
				if((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(mPlaylist)))
				{
					setCurrentPlaylist = false;
				}
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio288597_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					mPlaylist = newPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(mPlaylist);
					refreshPlaylistAdapter();
					updateModeIcons();
					if(setCurrentPlaylist)
					{
						audioService.setPlaylist(mPlaylist);
						audioService.startIndex = 0;
					}
					getDefaultPlayTrackFlag();
				}
				// The spinner is hidden after an expansion even when no playlist came back.
				hideRefreshAction();
			}
			else if(!"com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR reaches here; an ERROR_EXPANDING status hides the spinner. The status
				// extra must name a PlaylistStatus constant, since valueOf throws for others.
				String statusString = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			getDefaultPlayTrackFlag();
		}
	}
	
	/**
	 * Handles the player's state, position, text and error broadcasts while registered between
	 * onStart and onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every player broadcast is ignored unless the service holds this screen's playlist.
			if(isPlayingCurrentPlaylist())
			{
				if("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action))
				{
					// The STATE extra must name a PlaybackState; a missing or unknown name makes
					// valueOf throw.
					String stateName = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
					intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					switch(PlaybackState.valueOf(stateName))
					{
						// Preparing shows the title and the pause button and resets the time
						// before any position arrives.
						case Preparing:
							if(audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinkTimer();
							if(mSeekBar != null)
							{
								mSeekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// Stopped resets the seek bar and clears the title unless it already shows
						// the placeholder.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinkTimer();
							if((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							{
								setTrackTitle("");
							}
							break;
						// Playing re-reads duration and position, which also restarts the
						// once-a-second updates.
						case Playing:
							isPlaybackLoggingEnabled();
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinkTimer();
							break;
						// Paused shows the play button and blinks the time.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinkTimer();
							break;
						default:
							break;
					}
					// Every state change redraws the rows and resyncs the cache states.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					updateCacheStates();
				}
				else if("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action))
				{
					if(mSeekBar != null)
					{
						int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
						mSeekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						isSeekBarLoggingEnabled();
					}
				}
				else if("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// An empty text shows the no_track placeholder; a non-empty one is blanked
					// while the player is stopped, unless the placeholder is already up.
					isNowPlayingLoggingEnabled();
					String nowPlayingText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
					if((nowPlayingText != null) && (nowPlayingText.length() != 0))
					{
						if((audioService != null) && (audioService.getPlaybackState() == PlaybackState.Stopped)
								&& (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							nowPlayingText = "";
						}
					}
					else
					{
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				}
				else if(!"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)
						&& "com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action))
				{
					// Only ERROR reaches here; its message replaces the title.
					String errorMessage = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
					if(errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	/**
	 * Cancelling only raises the old task's cancelled flag, which its loop checks per track and
	 * onPostExecute checks before redrawing.
	 */
	private void updateCacheStates()
	{
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
	// Brings the cache states of the playlist's tracks in line with the files on disk and the service's playback.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute; the task keeps the activity reachable until it finishes.
		 */
		Audio288597 activity;
		
		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean changed;
			// The activity's fields are read once at the start, so later changes there do not
			// affect this run.
			final Playlist playlist = activity.mPlaylist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService audioCacheService = activity.audioCacheService;
			if((playlist != null) && (audioCacheService != null))
			{
				boolean cacheAvailable = NetworkUtils.isCacheEnabled();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();
				if(audioService != null)
				{
					// When the service holds another playlist no track counts as current, since
					// both uses of isCurrent also require playingCurrent.
					boolean playingCurrent = playlist.matches(audioService.getPlaylist());
					AudioItem currentItem = playingCurrent ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for(int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem trackItem = playlist.getItem(i);
						if(trackItem != null)
						{
							String url = trackItem.uri;
							boolean isCurrent = trackItem.isSameAs(currentItem);
							if(audioCacheService.contains(url))
							{
								CacheItem cacheItem = audioCacheService.getItem(url);
								// A complete entry whose file is gone, or any complete entry while
								// caching is off, is marked incomplete.
								if(cacheItem.complete && !(cacheAvailable && activity.isCachedFileAvailable(url)))
								{
									audioCacheService.setComplete(url, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading when downloads are allowed;
								// otherwise a playing or streaming entry that is not the current
								// track is set to STOPPED.
								if(autoDownload && (state == CacheItem.CacheState.QUEUED))
								{
									if(trackItem.isDownloadable() && !trackItem.type.isLiveStream())
									{
										audioCacheService.download(trackItem.uri, false, false);
									}
								}
								else if(((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playingCurrent || !isCurrent))
								{
									audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the player: streaming, playing or
							// paused; a stopped player leaves it as it is.
							if(playingCurrent && isCurrent)
							{
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if(audioService.isPaused())
								{
									audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player only the completeness check runs.
					int count = playlist.size();
					changed = false;
					for(int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem trackItem = playlist.getItem(i);
						if(trackItem != null)
						{
							String url = trackItem.uri;
							if(audioCacheService.contains(url) && audioCacheService.getItem(url).complete
									&& !(cacheAvailable && activity.isCachedFileAvailable(url)))
							{
								audioCacheService.setComplete(url, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				changed = false;
			}
			return Boolean.valueOf(changed);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		/**
		 * Redraws only when something changed and the task was not cancelled meanwhile.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if(!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
