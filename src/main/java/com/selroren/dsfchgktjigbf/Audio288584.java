/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks each track's download and cache state. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio288584_PlaylistManager, which replies
 * with broadcasts that PlaylistManagerReceiver uses to swap in the new list and sync it to the
 * service. onStart binds both services and registers three receivers, and onStop unbinds,
 * unregisters and saves. Service broadcasts keep the seek bar, play and pause buttons, title and
 * cache states current. Shuffle and repeat modes are kept in a shared preferences file and copied
 * into both the activity's playlist and the service's playlist.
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

public class Audio288584 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
	private static boolean firstRun = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable is its only caller here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set by onToolbarSwatchReady and used as the background of the music controls bar.
	 */
	private int toolbarSwatchColor;
	private String statusText;
	/**
	 * Filled in asynchronously by audioServiceConnection and cleared in onDestroy, so most methods
	 * must tolerate null until the bind completes.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one cache task is kept; updateCacheStates cancels the previous one before starting
	 * another, and onStop cancels it.
	 */
	private PlaylistCacheTask cacheTask;
	private boolean cacheServiceBound;
	private CacheLoader cacheLoader;
	private View trackInfoView;
	/**
	 * Backing values for the track info dialog (id 2). onPrepareDialog copies them into the view,
	 * and onSaveInstanceState stores them so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Track whose details the progress dialog (id 3) is fetching; non-null means a fetch is
	 * pending, and it is saved in the bundle so onCreate knows a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the value a metadata fetch reported with error code -3 or -1; a live stream whose uri
	 * equals it is shown without fetching again.
	 */
	volatile String lastBadHtml;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * needRefreshAction keeps the refresh menu item, and progressWhenReady remembers to show its
	 * spinner once the menu exists; pendingRefresh starts track 0 once both the service and the
	 * playlist are ready.
	 */
	private boolean pendingRefresh, retainingInstance, playlistExpandable, needRefreshAction, progressWhenReady;
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * -1 means the app label id has not been resolved yet; onCreate resolves it once.
	 */
	int appLabelId = -1;
	/**
	 * These two record which ringtone type (codes 1 to 3) and which track a permission flow is
	 * for, across dialogs, the settings screen and permission callbacks; -1 means nothing is
	 * pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyColorTheme in onCreate and again when the toolbar swatch is ready.
	 */
	private int activeColor = -536870913, inactiveColor = -536870913;
	private boolean audioServiceBound = false, serviceStartRequested = false, ringtoneEnabled = true, notificationSoundEnabled = true, alarmSoundEnabled = true, shareEnabled = true, showShareAction = true, blinkVisible = false;
	/**
	 * Created while the activity is constructed, so posted runnables run on that thread's looper,
	 * which is the UI thread for an activity.
	 */
	private final Handler handler = new Handler();
	private ImageButton playButton, pauseButton;
	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int rotation = -1;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// On connect, takes the service out of the binder, refreshes the seek bar, resumes
		// blinking if playback is paused, and then reconciles the two playlists before updating
		// the indicators.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			audioServiceBound = true;
			updateSeekBar();

			// If the service is paused, start blinking the current time.
			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				if(blinkTimer != null)
					blinkTimer.start();

			if(playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// A service with no tracks receives this screen's playlist, rewound to index 0
				// with autoplay off, so binding alone never starts sound.
				if(audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// When the lists match, the activity adopts the service's own instance, so the
					// list view shows the service's current track and state; a non-matching
					// service list is left as it is.
					if(playlist.matches(audioServicePlaylist))
					{
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// Playback deferred by refreshList, which needs a bound service, starts here at
				// the first track.
				if(pendingRefresh)
				{
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService still points at the old service until
			// onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			// Points the cache service at this screen's own cache file before the per-track states
			// are recomputed.
			audioCacheService.switchCache("Audio288584_cache.dat");
			updateCacheStates();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	// Blink the current time.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick applies the current blinkVisible value and then flips it, so the first tick
		// after a start hides the time and the next shows it. The timer is started on pause and
		// stopped by stopBlinking or onStop.
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				if(blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seekbar once a second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		// Reads the service position into the seek bar and time label, and reposts itself one
		// second later only while the service is still playing; a stopped or paused service ends
		// the chain.
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 is the service's sign that no position is known, so the label shows 0:00
					// instead of a formatted time.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L); // Schedule the next update.
				}
			}
		}
	};

	/**
	 * Builds the share line "title (artist, album, year)", leaving out empty parts, and appends
	 * the uri for remote tracks. For example, title "Song", empty artist, album "A" and year
	 * "1999" give "Song (A, 1999)". With no title the uri alone is used, and the text is always
	 * passed through the listening_to format string.
	 */
	private String describeItem(final AudioItem item)
	{
		String sText = "";

		if(item != null)
		{
			String title = item.title;

			if(title != null && title.length() > 0)
			{
				String artist = item.artist, album = item.album, year = item.year;
				boolean showingArtist, showingAlbum, showingYear;

				sText = title;

				showingArtist = (artist != null && artist.length() > 0);
				showingAlbum = (album != null && album.length() > 0);
				showingYear = (year != null && year.length() > 0);

				if(showingArtist || showingAlbum || showingYear)
				{
					sText += " (";

					if(showingArtist)
					{
						sText += artist;
						if(showingAlbum) sText += ", " + album;
						if(showingYear) sText += ", " + year;
					}
					else
						if(showingAlbum)
						{
							sText += album;
							if(showingYear) sText += ", " + year;
						}
						else
							if(showingYear) sText += year;

					sText += ")";
				}

				// The uri follows the title after a single space, so a shared remote track carries
				// its address.
				if(item.isRemote())
				{
					if(sText.length() > 0) sText += " ";
					sText += item.uri;
				}
			}
			else
			{
				String url = item.uri;

				if(url != null && url.length() > 0) sText = item.uri;
			}
		}

		return getString(R.string.listening_to, sText);
	}

	// Set the ringtone. This first requests runtime permissions, and if
	// they are granted, calls setRingtoneForItem().
	private void setRingtoneWithPermission(final int requestCode, final int position)
	{
		// The fields are set before any dialog is shown because the dialog callbacks and
		// onRequestPermissionsResult read them later, not the parameters.
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		permissionRequestCode = requestCode;
		pendingPosition = position;

		// Is permission granted?
		if(ContextCompat.checkSelfPermission(Audio288584.this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted. Should we show an explanation to the user?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialog, final int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio288584.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingPosition = -1;
					}
				});
			else
				// Triggers callback in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			// We already have permission.
			switch(requestCode)
			{
				// Codes 1, 2 and 3 mean ringtone, notification sound and alarm sound; they are the
				// same numbers used as context menu group ids.
				case 1:
					setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			pendingPosition = -1;
		}
	}

	// Load an existing playlist, which will then be synced to the instantiated/new playlist objects.
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver, which expands the playlist in the second case. onCreate passes
		// one day, or 0 when the track info dialog is being restored, and onRestart passes one
		// day.
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288584.PlaylistManager.action.LOAD", null, this, Audio288584_PlaylistManager.class);

		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288584_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	// Show information about a track.
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		// The task and pending item are cleared first, so a cancel on the progress dialog has
		// nothing left to stop; the dialog changes are posted to the handler.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if(handler != null)
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					// The empty marker is compared by reference, so only the shared
					// TrackInfo2.empty() instance or null counts as "no metadata".
					if(trackInfo == null || trackInfo == TrackInfo2.empty())
					{
						// No track info from shoutcast/icecast metadata.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");

						trackInfoTitle = item.title;
						// A known song title goes under the track title with a blank line between,
						// for example "Station" then "Artist - Song".
						if(trackInfo.getSongTitle().length() > 0) trackInfoTitle += lineSeparator + lineSeparator + trackInfo.getSongTitle();

						trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
								+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}

					// Streams carry no tag fields, so artist, album and year are blanked and
					// onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					hasChangedHtml(item.uri);
				}
			});
	}

	/**
	 * True when html is non-null and differs from the value last reported as bad; a null argument
	 * gives false.
	 */
	private boolean hasChangedHtml(String html)
	{
		return(html != null && !html.equals(lastBadHtml));
	}

	// Is the file for this url in the cache?
	private boolean isCached(String url)
	{
		// A url counts as cached only when the cache service is bound, the url is non-empty, and
		// the file at the path the service maps it to exists on disk.
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
	}

	private static String formatTime(int milliseconds)
	{
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other value throws, so
	 * callers must pass one of the three types.
	 */
	private String getTypeName(int ringtoneType)
	{
		String s = null;

		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				s = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				s = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				s = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return s;
	}

	// Called when returning from the write settings screen,
	// which we open via requestWriteSettingsPermission().
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// 50 is the request code used by requestWriteSettingsPermission. If the user granted write
		// settings and a request is still pending, setRingtoneWithPermission runs again and moves
		// on to the storage check; otherwise the pending request is dropped.
		if(requestCode == 50)
			if(canWriteSettings())
			{
				if(permissionRequestCode != -1 && pendingPosition != -1) setRingtoneWithPermission(permissionRequestCode, pendingPosition);
			}
			else
			{
				permissionRequestCode = -1;
				pendingPosition = -1;
			}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Stores the pending request, then after confirmation opens the system screen where the user
	 * allows this package to modify system settings; the answer comes back through
	 * onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position)
	{
		permissionRequestCode = requestCode;
		pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),  new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(final DialogInterface dialog, final int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						// Note that this uses the package scheme or URI instead of the String
						// extra.
						intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
						Audio288584.this.startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	// Reuse one toast so the messages don't pile up.
	private void showToast(String s)
	{
		// Empty or null messages are ignored, and later messages replace the text of the one
		// toast.
		if(s != null && s.length() > 0)
		{
			if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if(toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}

	// Update the association between the indicators and what they mean.
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// SHUFFLE changes only the tint and keeps the current drawable; every other mode resets
		// the shuffle icon and uses the inactive tint.
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(imageButton != null)
			switch(shuffleMode)
			{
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

	// Update the shuffle mode of the list of tracks. We update the
	// mode for both playlists, and make sure the order of their
	// tracks is consistent.
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message)
	{
		// The activity's list is shuffled first. The service's list is shuffled only when its
		// order differs, so when both fields hold the same object it is not shuffled twice.
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			// Shuffle the list of tracks.
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if(audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;

			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				if(playlist != null)
				{
					if(!audioServicePlaylist.hasSameOrder(playlist)) audioServicePlaylist.shuffle();
				}
				else audioServicePlaylist.shuffle();
		}

		updateShuffleIndicator(shuffleMode);
		// Saved under PLAYLIST_MODE in the shared file that getShuffleMode reads; commit writes it
		// before returning.
		SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) showToast(message);
	}

	/**
	 * OFF shows the plain icon with the inactive tint, ONE_TRACK shows the repeat-one icon, and
	 * ALL_TRACKS shows the plain icon with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if(imageView != null)
			switch(repeatMode)
			{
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
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	// Set the repeat mode for the AudioService & Playlist
	// objects, music indicators, and save it to preferences.
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
	{
		// The mode goes to the service, the local playlist and the indicator, and is saved under
		// REPEAT_MODE in the same shared file as the shuffle mode.
		if(audioService != null) audioService.setRepeatMode(repeatMode);
		if(playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) showToast(message);
	}

	// Show a confirmation dialog.
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	// Show only the play or pause button, not both.
	private void updatePlayPauseButtons(boolean isPlayable)
	{
		// The pause button is shown only if the caller says playback is live and the service holds
		// this screen's playlist; otherwise the play button is shown, so exactly one of the two is
		// visible.
		boolean showPauseButton = isPlayable && isServicePlayingPlaylist();

		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			if(showPauseButton) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);

		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			if(showPauseButton) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
	}

	private void setTotalTimeText(String s)
	{
		if(totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null) totalTimeView.setText(s);
	}

	/**
	 * Sets the playlist's current index, looks the item up through the adapter, and asks the
	 * service to play that index. Nothing happens when the adapter has no item there or the
	 * service is not bound yet.
	 */
	private void playTrackAt(int listIndex)
	{
		if(playlist != null) playlist.setCurrentIndex(listIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem audioItem = null;

		if(adapter != null) audioItem = adapter.getItem(listIndex);
		if(audioItem != null && audioService != null)
		{
			// Hand the playlist to the service before starting playback.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", listIndex);
			startService(intent);
			// Dropping the cached title view makes the next updateSeekBar fetch the new
			// now-playing text, because it sets the title only when this reference is null.
			trackTitleView = null;

			// If the service is not bound yet, it is bound with the same intent and
			// serviceStartRequested is set, so onStart does not bind a second time.
			if(!audioServiceBound)
			{
				serviceStartRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else updateSeekBar();
		}
	}

	private void setCurrentTimeText(String s)
	{
		if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null) currentTimeView.setText(s);
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * statusText keeps the shown text so it survives recreation and can be compared with the
	 * no_track string by the receivers.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if(trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null) trackTitleView.setText(title);
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio288584_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	/**
	 * Builds a playlist shell with the current modes and class name, registers it with the manager
	 * before the intent is sent, then asks the manager to expand it from the resource arrays and
	 * save it. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288584.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288584_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.path = "Audio288584/playlist_772388_703316_288584";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Playlist list = builder.build();
		Audio288584_PlaylistManager.setCurrentPlaylist(list);

		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288584_track_files);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288584_track_titles);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288584_track_descriptions);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288584_track_types);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288584_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards only hands it the new playlist. It then
	 * scrolls back to the position saved by savePlaylistState.
	 */
	private void refreshList()
	{
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288584));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null) adapter.setPlaylist(playlist);
			}

			// These are the activity's private preferences, separate from the shared file that
			// holds the playback modes.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if(preferences != null)
			{
				final int listIndex = preferences.getInt("listIndex", 0);

				if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
			}

			if(pendingRefresh)
				if(playlist != null && audioService != null)
				{
					boolean servicePlaylistSame = playlist.matches(audioService.getPlaylist());

					// A pending refresh starts playback only if the service is stopped, or
					// is paused on a different list. A service that is playing is left alone.
					if(audioService.isStopped() || (audioService.isPaused() && !servicePlaylistSame)) playTrackAt(0);
					pendingRefresh = false;
				}
		}
	}

	/**
	 * The stored preference wins and defaults to OFF. The stored text must be a RepeatMode name,
	 * because valueOf throws on anything else.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);

		// Get the preferred mode. This will be used if the playlist and
		// audioService are null.
		if(preferences != null) repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if(repeatMode == null)
			if(playlist != null) repeatMode = playlist.repeatMode;
			else
				if(audioService != null) repeatMode = audioService.getRepeatMode();
				else repeatMode = Playlist.RepeatMode.OFF;

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode: the PLAYLIST_MODE preference, defaulting to SEQUENTIAL, with
	 * the same rule that the stored text must be an enum name.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);

		// Get the preferred mode. This will be used if the playlist and
		// audioService are null.
		if(preferences != null) shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if(shuffleMode == null)
			if(playlist != null) shuffleMode = playlist.shuffleMode;
			else if(audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's player state and current track index. refreshList reads the row back to restore
	 * scrolling.
	 */
	private void savePlaylistState()
	{
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if(listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if(playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * A negative index means no row, so the click is ignored.
	 */
	@Override
	public final void onItemClick(final int listIndex)
	{
		if(listIndex >= 0)
		{
			// Play the selected track.
			playTrackAt(listIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	// Indicate if the service is playing the current playlist.
	private boolean isServicePlayingPlaylist()
	{
		// True whenever the service holds a playlist that matches this one, even if it is paused
		// or stopped; the controls and receivers use this to decide whether an event belongs to
		// this screen.
		boolean isPlaylistActive = false;

		if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) isPlaylistActive = true;

		return isPlaylistActive;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime check for writing system settings, so it counts as
		// allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	// Devices without a phone type (or without a telephony service at all count as having one).
	private boolean hasTelephony()
	{
		// A missing telephony service counts as having telephony; otherwise any phone type other
		// than NONE does.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The group id of each item encodes the action and the item id holds the track index, which
	 * onContextItemSelected decodes. Track info needs a readable item, and the ringtone option
	 * also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, final int selectedIndex)
	{
		if(playlist != null && playlist.isValidIndex(selectedIndex))
		{
			AudioItem item = playlist.getItem(selectedIndex);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);

			if(ringtoneEnabled && hasTelephony()) menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
			if(notificationSoundEnabled) menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
			if(alarmSoundEnabled) menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
			if(shareEnabled) menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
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
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Sets up the controls, list and layout manager, restores the saved dialog and refresh state,
	 * and then chooses a playlist source. Restoring comes first because it affects the maximum age
	 * used for loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio288584_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// If the stub inflates to nothing, it is hidden so no empty controls bar is left.
			if(stub.inflate() == null) stub.setVisibility(View.GONE);
		}

		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffle_indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffle_indicator != null) shuffle_indicator.setOnClickListener(this);
		ImageButton repeat_indicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeat_indicator != null) repeat_indicator.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appLabelId == -1) appLabelId = AppInfo.getLabelId(this);

		boolean needTrackInfoTask = false;

		// A pending fetch or a visible track info dialog both mean track info is needed, which
		// later forces a reload with age 0.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if(pendingTrackInfoItem != null) needTrackInfoTask = true;
			if(showingTrackInfo) needTrackInfoTask = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;
		// If the manager is idle, an expandable list is loaded from the saved file, and any other
		// list is built at once from the resource arrays. If the manager is busy, its pending
		// broadcast will deliver the list, so only the flags and the spinner are set here.
		if(!Audio288584_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio288584_track_types, R.array.Audio288584_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				long maxAgeMilliseconds = 86400000L; // One day.

				// Reload right away when restoring the track info dialog.
				if(showingTrackInfo || needTrackInfoTask) maxAgeMilliseconds = 0;
				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.path = "Audio288584/playlist_772388_703316_288584";

				builder = builder.fromResources(this, R.array.Audio288584_track_files, R.array.Audio288584_track_titles, R.array.Audio288584_track_descriptions, R.array.Audio288584_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();

				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio288584_track_types, R.array.Audio288584_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio288584_PlaylistManager.isExpanding(this)) showRefreshAction();
		}

		// Ensure media volume only adjust playback sound level.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ad);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is read once here.
		if(display != null) rotation = display.getRotation();

		// -1 asks applyColorTheme to take the colors from the toolbar theme until the real swatch
		// arrives.
		applyColorTheme(-1);
	}

	/**
	 * The previous task is cancelled so only one pass runs at a time; the task reads the playlist
	 * and services through its activity field, which must be set before execute.
	 */
	private void updateCacheStates()
	{
		if(cacheTask != null) cacheTask.cancel(true);
		cacheTask = new PlaylistCacheTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * On a worker thread, reconciles each track's cache entry with disk and with playback. Entries
	 * whose file is gone are marked incomplete, queued downloads are resumed, and playing or
	 * streaming marks are moved to the track the service is actually on. onPostExecute redraws the
	 * list only if something changed.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio288584 activity;

		@Override
		protected final Boolean doInBackground(final Void[] args)
		{
			boolean changed = false;

			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService audioCacheService = activity.audioCacheService;
			if(playlist != null && audioCacheService != null)
			{
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				boolean downloadingEnabled = NetworkUtils.isDownloadAllowed();
				boolean servicePlayingTrack = false;

				if(audioService != null)
				{
					servicePlayingTrack = playlist.matches(audioService.getPlaylist());

					// Is the service playing this playlist?
					AudioItem currentItem = servicePlayingTrack ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					for(int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem purgedItem = playlist.getItem(index);

						if(purgedItem != null)
						{
							String url = purgedItem.uri;
							boolean currentMediaSame = purgedItem.isSameAs(currentItem);

							if(audioCacheService.contains(url))
							{
								CacheItem cacheItem = audioCacheService.getItem(url);
								// A complete entry stays complete only if the cache storage is
								// mounted and the file still exists on disk. Otherwise it is
								// marked incomplete.
								if(cacheItem.complete)
									if(!cacheEnabled || !activity.isCached(url))
									{
										audioCacheService.setComplete(url, false);
										changed = true;
									}

								CacheItem.CacheState state = cacheItem.state;

								// Queued entries are resumed only when downloading is allowed, and
								// only for remote items that are not live streams.
								if(downloadingEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if(purgedItem.isRemote() && !purgedItem.type.isLiveStream()) audioCacheService.download(purgedItem.uri, false, false);
								}
								else
									if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(servicePlayingTrack && currentMediaSame))
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
							}

							// Is this item the one the service is playing?
							if(servicePlayingTrack && currentMediaSame) if(audioService.isPlaying())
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
								else
									if(audioService.isPaused())
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
										changed = true;
									}
						}
					}
				}
				else
				{
					int count = playlist.size();

					for(int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem purgedItem = playlist.getItem(index);

						if(purgedItem != null)
						{
							String url = purgedItem.uri;

							// With no bound audio service, only complete entries are handled. This
							// uses the same rule as above: keep the entry only if the cache storage
							// is mounted and the file is cached.
							if(audioCacheService.contains(url) && audioCacheService.getItem(url).complete && !(cacheEnabled && activity.isCached(url)))
							{
								audioCacheService.setComplete(url, false);
								changed = true;
							}
						}
					}
				}
			}

			// The flag tells onPostExecute whether the list needs redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// A cancelled task leaves the list alone, because a newer task will report its own
			// result.
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds the two managed dialogs used with showDialog and removeDialog: 2 is the track info
	 * view, filled by onPrepareDialog, and 3 is an indeterminate progress dialog. Closing dialog 2
	 * clears showingTrackInfo so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		LayoutInflater factory;
		AlertDialog.Builder builder;

		switch(id)
		{
			case 2: // Track info
				factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);

				dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3: // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and removes the cached
						// dialog, so the next showDialog(3) runs a new fetch through
						// onPrepareDialog.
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
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Cancels any metadata fetch so it cannot show a dialog on a destroyed activity, and drops the
	 * service reference.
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

	/**
	 * The item id is the track index and the group id picks the action. Ringtone actions first
	 * need permission to write settings and then storage permission, while download, delete and
	 * cache actions go through the bound cache service or an intent to it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		final int selectedIndex = item.getItemId();

		if(selectedIndex != -1)
		{
			handled = true;

			switch(item.getGroupId())
			{
				case 1: // Ringtone
					// Write settings is checked first; only when it is allowed does the storage
					// permission flow begin, and otherwise onActivityResult resumes it.
					if(ringtoneEnabled)
						if(canWriteSettings()) setRingtoneWithPermission(1, selectedIndex);
						else requestWriteSettingsPermission(1, selectedIndex);
					break;

				case 2: // Notification sound
					if(notificationSoundEnabled)
						if(canWriteSettings()) setRingtoneWithPermission(2, selectedIndex);
						else requestWriteSettingsPermission(2, selectedIndex);
					break;

				case 3: // Alarm sound
					if(alarmSoundEnabled)
						if(canWriteSettings()) setRingtoneWithPermission(3, selectedIndex);
						else requestWriteSettingsPermission(3, selectedIndex);
					break;

				case 6: // Track info
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(selectedIndex);
						if(audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingTrackInfoItem = audioItem;
							// Showing the progress dialog makes onPrepareDialog start the fetch
							// for pendingTrackInfoItem.
							showDialog(3);
						}
					}
					break;

				case 4: // Share
					if(shareEnabled)
					{
						Intent intent = null;

						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(selectedIndex);

							if(audioItem != null)
							{
								String sText = describeItem(audioItem);
								if(sText.length() == 0) sText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, sText);
							}
							else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if(intent != null) startActivity(intent);
					}
					break;

				case 14: // Play
				case 15:
					playTrackAt(selectedIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 11: // Download and play
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(selectedIndex);

						if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							// Without a bound cache service the same download is sent as an
							// intent, with AUTOPLAY true for this action and false for plain
							// download.
							if(audioCacheService != null) audioCacheService.download(audioItem.uri, false, true);
							else
							{
								Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12: // Download
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(selectedIndex);

						if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
							if(audioCacheService != null) audioCacheService.download(audioItem.uri, false, false);
							else
							{
								Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
								startService(intent);
							}
					}
					break;

				case 13: // Cancel download
					if(playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(selectedIndex);

						if(audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
					}
					break;

				case 19: // Delete
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(selectedIndex);

						if(audioItem != null)
						{
							if(audioCacheService != null) audioCacheService.deleteCachedFile(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				case 16: // Pause
					// Pause and stop apply only when the service holds this list and the chosen
					// row is its current track.
					if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17: // Stop
					if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case 18: // Reset position
					if(audioService != null && playlist != null)
					{
						boolean worked = false;

						// For the current track, the service seeks to 0 and the stored progress is
						// cleared; for any other track only the stored progress in the cache
						// service is cleared.
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(audioCacheService != null) audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
							worked = true;
						}
						else
							if(audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
								worked = true;
							}

						if(worked)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		// The super version still needs to be called.
		else handled = super.onContextItemSelected(item);

		return handled;
	}

	/**
	 * Play hands the service this playlist and starts it at the playlist's current index. Previous
	 * and next are sent to the service when it holds this list, and otherwise only move the local
	 * index and redraw.
	 */
	@Override
	public void onClick(View clickedView)
	{
		if(clickedView != null)
		{
			int id = clickedView.getId();

			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentTrackIndex = 0;

					if(playlist != null) currentTrackIndex = playlist.getCurrentIndex();
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", currentTrackIndex);
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else
				if(id == R.id.pause)
				{
					if(audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				else
					if(id == R.id.stop)
					{
						if(audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					else
						if(id == R.id.prev)
						{
							if(isServicePlayingPlaylist()) startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
							else if(playlist != null)
								{
									playlist.previous();
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if(adapter != null) adapter.notifyDataSetChanged();
								}
								else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						else
							if(id == R.id.next)
							{
								if(isServicePlayingPlaylist()) startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
								else if(playlist != null)
									{
										playlist.next(Playlist.AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if(adapter != null) adapter.notifyDataSetChanged();
									}
									else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
								else
									if(id == R.id.indicator_shuffle)
									{
										// Shuffle toggles between the two modes and shows a toast
										// for the new state.
										if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
										else setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
									else
										if(id == R.id.indicator_repeat)
										{
											// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS,
											// then back to OFF.
											Playlist.RepeatMode mode = getRepeatMode();

											switch(mode)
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
										}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Checks the radio item matching the stored shuffle and repeat modes each time the menu is
	 * prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

		if(shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

			if(shuffleSubMenu != null)
			{
				int shuffleOptionId = R.id.shuffle_mode_on;

				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) shuffleOptionId = R.id.shuffle_mode_off;
				MenuItem shuffleOption = shuffleSubMenu.findItem(shuffleOptionId);
				if(shuffleOption != null) shuffleOption.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if(repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

			if(repeatSubMenu != null)
			{
				int repeatOptionId;
				Playlist.RepeatMode mode = getRepeatMode();

				switch(mode)
				{
					case OFF:
						repeatOptionId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						repeatOptionId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatOptionId = R.id.repeat_mode_all;
						break;

					default:
						repeatOptionId = R.id.repeat_mode_off;
				}

				MenuItem repeatOption = repeatSubMenu.findItem(repeatOptionId);
				if(repeatOption != null) repeatOption.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share is forced into the toolbar with its icon. The refresh item is kept only for expandable
	 * lists, and a spinner requested before the menu existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);

			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);

		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady) showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch(item.getItemId())
		{
			case R.id.share:
				String sText = "";

				// This has to handle cases where there's no current item.
				if(audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) sText = getString(R.string.listening_to, trackTitle);
					AudioItem currentItem = audioService.getCurrentItem();

					if(currentItem != null) if(currentItem.isRemote())
					{
						if(sText.length() > 0) sText += " ";
						sText += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) sText = describeItem(playlist.getCurrentItem());
				// Fallback is "listening to" followed by the app's own label.
				if(sText.length() == 0) sText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sText);
				startActivity(intent);
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// -----------------
			// Repeat sub-menu
			// -----------------

			case R.id.repeat_mode_off:
				// Repeat options take effect only when a playlist exists; otherwise the item falls
				// through to the superclass.
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// -----------------
			// Shuffle Sub-menu
			// -----------------

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.stop:
				if(audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding so refreshList can restore it when
				// the new list arrives.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll position and current track every time the screen leaves the foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, fills each section and hides its heading, rule line and text when the value is
	 * empty. For dialog 3, starts the fetcher that fits the track: stream metadata for live
	 * streams, tags from an asset descriptor for assets, or tags from a file path otherwise.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if(textView != null)
				{
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) textView.setText(trackInfoTitle);
					else textView.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null) artistHeading.setVisibility(View.GONE);
					if(artistLine != null) artistLine.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null) albumHeading.setVisibility(View.GONE);
					if(albumLine != null) albumLine.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null) yearHeading.setVisibility(View.GONE);
					if(yearLine != null) yearLine.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

					if(descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout; scrolling earlier would
						// leave the view at the top.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						// Scroll after layout so the saved Y position is kept;
						// otherwise the scroll view returns to the top.
						if(scrollView != null) scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
				else
				{
					if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if(descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else
			if(id == 3)
			{
				// Fetch the track info based on the type of URL.
				final AudioItem targetItem = pendingTrackInfoItem;

				if(targetItem != null)
				{
					MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener()
					{
						@Override
						public final void onTrackInfo(final TrackInfo2 trackInfo)
						{
							showTrackInfo(targetItem, trackInfo);
						}

						@Override
						public final void onError(String html, int errorCode)
						{
							// Only codes -3 and -1 (no status page) are remembered
							if(errorCode == -3 || errorCode == -1) lastBadHtml = html;
						}
					};
					// The tags of an asset or file fill artist, album and year; a track that can't
					// be read shows them blank.
					TrackInfoCallback tagListener = new TrackInfoCallback()
					{
						@Override
						public final void onTrackInfo(final TrackInfo tags)
						{
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = targetItem.title;
							trackInfoArtist = tags != null ? tags.artist : "";
							trackInfoAlbum = tags != null ? tags.album : "";
							trackInfoYear = tags != null ? tags.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = targetItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};

					// A live stream whose uri was last reported as bad is shown with empty
					// metadata instead of being fetched again.
					if(targetItem.type.isLiveStream())
					{
						if(hasChangedHtml(targetItem.uri))
						{
							MetadataFetchTask task = new MetadataFetchTask(listener);
							trackInfoTask = task;
							task.execute(targetItem.uri);
						}
						else showTrackInfo(targetItem, TrackInfo2.empty());
					}
					else
					{
						String filename = targetItem.uri;

						if(targetItem.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(tagListener);

							trackInfoTask = task;
							try
							{
								String folder = (playlist != null ? playlist.folder : null);

								// The playlist folder prefixes asset names; for example folder
								// "music" and uri "a.mp3" open "music/a.mp3".
								if(folder != null && !"".equals(folder)) filename = folder + '/' + filename;
								task.execute(getAssets().openFd(filename));
							}
							catch(IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if(handler != null) handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);
										showTrackInfo(targetItem, TrackInfo2.empty());
									}
								});
							}
						}
						else
						{
							FileMetadataTask task = new FileMetadataTask(tagListener);

							trackInfoTask = task;
							task.execute(filename);
						}
					}
				}
				else if(handler != null) handler.post(new Runnable() {
						@Override
						public final void run()
						{
							removeDialog(3);
							showDialog(2);
						}
					});
			}
	}

	// Handle restoring the state of the activity (just the state, not any preferences).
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
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Only expandable lists are checked. An EXPANDED status from the manager triggers a new
	 * expansion, and SAVED reloads the saved file with a one-day age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio288584_PlaylistManager.readStatus(this);

			if(status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if(status == PlaylistStatus.SAVED) loadPlaylist(86400000L); // One day.
		}
	}

	/**
	 * Saves the list unless the manager is already saving or expanding, then cancels the cache
	 * task, unbinds both services and unregisters the receivers. View references are dropped so
	 * onStart and updateSeekBar look them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if(playlistExpandable)
			if(!Audio288584_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if(audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			// Clearing this lets the next onStart bind again.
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

		if(blinkTimer != null) blinkTimer.stop();
		if(currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int complementaryColor)
	{
		// -1 means no toolbar color was found, so the controls keep their background and only the
		// icon colors are updated.
		if(toolbarColor != -1)
		{
			this.toolbarSwatchColor = toolbarColor;

			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);

			if(musicControlsLayout != null) musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
		}

		applyColorTheme(complementaryColor);
	}

	// Save the state of the activity (just the state, not any preferences).
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The scroll offset is read from the live dialog view so a restored dialog opens at the
		// same place.
		super.onSaveInstanceState(savedInstanceState);

		if(pendingTrackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() { }

	// Bind to the audio service and register the broadcast receivers.
	@Override
	protected void onStart()
	{
		// serviceStartRequested prevents a second bind while one started by playTrackAt or an
		// earlier onStart is still pending. Each receiver is registered only if it is null, which
		// onStop resets.
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if(!audioServiceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;

			Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound alongside; its connection switches to this screen's cache
		if(!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if(audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();

			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}

		if(setRingtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();

			filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
		}

		if(playlistManagerReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();

			filter.addAction("com.selroren.dsfchgktjigbf.Audio288584.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288584.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288584.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
		}

		// Runs before the bind completes, so it usually only disables the seek bar; the connection
		// callback calls it again once the service is bound.
		updateSeekBar();
	}

	// Update the seekbar/title if the service is playing the current playlist.
	private void updateSeekBar()
	{
		// The seek bar is looked up again on each call, because onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar == null) return;

		// Is the service playing the current playlist?
		if(audioService != null && isServicePlayingPlaylist())
		{
			seekBar.setEnabled(true);

			// The maximum is the track duration and the positions are in the same units; -1 from
			// the service shows as 0:00.
			if(audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());

				if(trackTitleView == null)
				{
					String text = audioService.getNowPlayingText();

					setTrackTitle(text);
				}

				int position = audioService.getPosition();

				if(position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if(duration != -1) setTotalTimeText(formatTime(duration));
				else setTotalTimeText("0:00");

				if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
			}
			else seekBar.setProgress(0);

			// Only user moves seek, and only when the service holds this list; updates made by the
			// code itself are ignored.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(final SeekBar seekBarView, final int progress, final boolean fromUser)
				{
					if(fromUser)
						if(audioService != null)
						{
							if(isServicePlayingPlaylist()) audioService.seekTo(progress);
							setCurrentTimeText(formatTime(progress));
						}
				}

				@Override
				public final void onStartTrackingTouch(final SeekBar seekBarView) { }
				@Override
				public final void onStopTrackingTouch(final SeekBar seekBarView) { }
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
		else seekBar.setEnabled(false);
	}

	// Stop blinking and leave the current time visible.
	private void stopBlinking()
	{
		if(blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hide the refresh progress.
	private void hideRefreshAction()
	{
		if(refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		progressWhenReady = false;
	}

	// Ask the playlist manager to save the playlist.
	private void savePlaylist()
	{
		// The current playlist is registered with the manager before the SAVE intent, which names
		// the same JSON file that loadPlaylist reads.
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288584.PlaylistManager.action.SAVE", null, this, Audio288584_PlaylistManager.class);

		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288584_playlist.json");
		Audio288584_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Show the refresh progress, or remember to once the menu item exists.
	private void showRefreshAction()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
			progressWhenReady = false;
		}
		else progressWhenReady = true;
	}

	/**
	 * Ignores every broadcast unless the service holds this screen's playlist. A state change
	 * updates the buttons, progress and title and then redraws the list and recomputes cache
	 * states; the other actions update the position, title or error text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only respond to events if the service is playing the current list.
			if(isServicePlayingPlaylist())
			{
				if("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action))
				{
					String stateEnumName = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
					intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					// The STATE extra must be a PlaybackState name, because valueOf throws on
					// anything else.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateEnumName);

					switch(state)
					{
						case Preparing:
							if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();
							if(seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						case Stopped:
							if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
							if(seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();

							// On stop, the title is blanked unless it already shows the no_track
							// text.
							if(statusText != null)
								if(!statusText.equals(getString(R.string.no_track))) setTrackTitle("");
							break;

						case Paused:
							updatePlayPauseButtons(false);
							if(blinkTimer != null) blinkTimer.start();
							break;

						default:
							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
					updateCacheStates();
				}
				else
					if("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action))
					{
						if(seekBar != null)
						{
							int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);

							seekBar.setProgress(position);
							setCurrentTimeText(formatTime(position));
						}
					}
					else
						if("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
						{
							String text = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");

							// Empty text becomes no_track. Text arriving while the service is
							// stopped is blanked unless the title currently shows no_track.
							if(text == null || text.length() == 0) text = getString(R.string.no_track);
							else
							{
								if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
								{
									if(statusText != null && !statusText.equals(getString(R.string.no_track))) text = "";
								}
							}

							setTrackTitle(text);
						}
						else
							if("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action))
							{
								// Nothing to do when the track changes.
							}
							else if("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action))
							{
								String errorMessage = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");

								if(errorMessage != null) setTrackTitle(errorMessage);
							}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Hand a freshly loaded playlist to the service, taking over the service's
	// current track and state when it already plays an equal playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Both callers set playlist to the new list before calling, so the isEqualTo test compares
		// the service's list with the new one. A service list that differs and does not match is
		// left untouched; a matching one moves its current index into the new list. For example,
		// if the service is on item X at index 3 and X sits at index 5 in the new list, indexOf
		// gives 5.
		if(audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if(audioServicePlaylist != null)
			{
				if(!audioServicePlaylist.isEqualTo(playlist))
				{
					if(!audioServicePlaylist.matches(newPlaylist)) return;

					int newIndex = audioServicePlaylist.getCurrentIndex();

					// Make sure the focus goes to the correct track: the service's index is kept
					// only if it points, in the new list, at the track the service plays.
					if(newIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();

						newIndex = -1;
						if(item != null)
						{
							newIndex = newPlaylist.indexOf(item);
							// If the item itself is not found, the uri is used to find the track.
							if(newIndex == -1) newIndex = newPlaylist.indexOfUri(item.uri);
						}
					}

					if(newPlaylist.isValidIndex(newIndex)) newPlaylist.setCurrentIndex(newIndex);
				}

				// The new list takes the service's playback state, so the rows show the right play
				// or pause marker.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, keep the stored shuffle and repeat
	 * modes, sync it to the service and refresh the list. LOADED also saves the list again,
	 * NOT_LOADED starts an expansion, and EXPANDED or an ERROR_EXPANDING status hide the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.selroren.dsfchgktjigbf.Audio288584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service with the old
				// list; a service with no list also counts.
				final boolean servicePlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio288584_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null)
				{
					// Use the new playlist, but take over the settings from the
					// old one.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if(servicePlayingThis)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if(audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if(blinkTimer != null) blinkTimer.start();
					}
				}
			}
			else if("com.selroren.dsfchgktjigbf.Audio288584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) expandPlaylist();
			else if("com.selroren.dsfchgktjigbf.Audio288584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean servicePlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio288584_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null)
				{
					// Use the new playlist, but take over the settings from the
					// old one.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if(servicePlayingThis)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			}
			else if("com.selroren.dsfchgktjigbf.Audio288584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) ;
			else if("com.selroren.dsfchgktjigbf.Audio288584.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");

				if(statusString != null)
				{
					// The STATUS extra must be a PlaylistStatus name, because valueOf throws on
					// anything else.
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Codes 1 to 3 match the ringtone types set by setRingtoneWithPermission. A grant applies the
	 * pending track, and every path, including a denial, clears the pending fields.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permissionRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Requires external storage to be mounted, a playlist, a valid index, a track that is not a
	 * live stream and, for ringtones, telephony. It then hands the item, folder and type to
	 * SetRingtoneService, and each failed check shows its own toast.
	 */
	private void setRingtoneForItem(int listIndex, final int ringtoneType)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null);

				if(item != null)
					if(item.type.isLiveStream()) Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					// Devices without telephony can't set a ringtone.
					else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			// No external storage mounted, so we can't save the file locally.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * -1 takes the active color from the toolbar theme's text color; any other value is used as
	 * given. The inactive color is derived from the active one when the theme exists, and is
	 * otherwise the same. The playback controls and times use the active color, while the
	 * indicators start inactive until their update methods tint them.
	 */
	private void applyColorTheme(int complementaryColor)
	{
		if(complementaryColor == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(theme != 0) activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
		}
		else activeColor = complementaryColor;
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if(theme != 0) inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), activeColor);

		ImageView imageView = (ImageView)findViewById(R.id.play);

		if(imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) textView.setTextColor(activeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) textView.setTextColor(activeColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if(imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if(imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null) textView.setTextColor(activeColor);
	}
}
