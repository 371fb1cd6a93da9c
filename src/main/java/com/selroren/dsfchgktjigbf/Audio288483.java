/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService by sending it action intents while mirroring its state
 * through broadcast receivers. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio288483_PlaylistManager, whose broadcasts replace
 * currentPlaylist and sync it into the audio service. A second bound AudioCacheService handles
 * downloads and per-track cache states, which CacheCleanupTask reconciles in the background. The
 * track context menu leads to an info dialog, to ringtone setting through a permission flow into
 * SetRingtoneService, and to sharing. onStart binds and registers everything and onStop unbinds,
 * unregisters and saves, so the service fields are only usable between the two.
 */
package com.selroren.dsfchgktjigbf;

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
import android.content.res.AssetManager;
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

import com.selroren.dsfchgktjigbf.Playlist.AdvanceReason;
import com.selroren.dsfchgktjigbf.Playlist.ExpandMode;
import com.selroren.dsfchgktjigbf.Playlist.RepeatMode;
import com.selroren.dsfchgktjigbf.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every control button, and PlaylistAdapter calls back
 * into it for row taps (onItemClick) and for building a row's context menu
 * (onCreateTrackContextMenu).
 */
public class Audio288483 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; it is only consulted
	 * through isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Builds the share text for one item as "title (album, genre, year)", keeping only the
	 * non-empty parts and their commas, then wraps it in R.string.listening_to. For example, title
	 * "Song", no album, genre "Jazz", year "1999" gives "Song (Jazz, 1999)". A null item formats
	 * an empty string into the resource.
	 */
	private String getListeningText(AudioItem item)
	{
		String listeningTo = "";
		if (item != null) {
			listeningTo = item.title;
			if (listeningTo != null && listeningTo.length() > 0) {
				String album = item.album;
				String genre = item.genre;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveGenre = (genre != null && genre.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveAlbum || haveGenre || haveYear) {
					listeningTo += " (";
					if (haveAlbum) {
						listeningTo += album;
						if (haveGenre)
							listeningTo += ", " + genre;
						if (haveYear)
							listeningTo += ", " + year;
					}
					else if (haveGenre) {
						listeningTo += genre;
						if (haveYear)
							listeningTo += ", " + year;
					}
					else if (haveYear) {
						listeningTo += year;
					}
					listeningTo += ")";
				}
				// Remote items also get their uri after a space, so the shared text points at the
				// stream; local items never include it.
				if (item.isRemote()) {
					if (listeningTo.length() > 0)
						listeningTo += " ";
					listeningTo += item.uri;
				}
			}
			else {
				// An item without a title falls back to its bare uri, or to an empty string when
				// that is missing too. In this branch the remote check above is not applied.
				String url = item.uri;
				if (url != null && url.length() > 0)
					listeningTo = item.uri;
				else
					listeningTo = "";
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio288483_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Reachability of the parent screen is delegated to the static shared checker with the
	 * "material" key.
	 */
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(Audio288483.this, "material");
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Records the request code and track index in fields first, because the permission answer
	 * arrives later in onRequestPermissionsResult, which must know which sound to set and for
	 * which track. Without WRITE_EXTERNAL_STORAGE it either shows a rationale dialog that leads to
	 * the request, or requests at once. With the permission it calls setRingtone straight away and
	 * clears the pending state.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio288483.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							// Any button other than positive falls through to the negative case,
							// so only OK keeps the pending request alive.
							switch (which) {
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Passes the field rather than the parameter; both hold the same
								// value because the field was set on entry.
								ActivityCompat.requestPermissions(Audio288483.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// The switch reads the field just assigned from requestCode; a code other than the
			// three REQUEST_SET_* values sets nothing.
			switch (permissionRequestCode) {
			default:
				break;
			case REQUEST_SET_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// -1 is the sentinel for "no pending sound request", checked in onActivityResult
			// before resuming.
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAge milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver; the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.action.LOAD", null, Audio288483.this, Audio288483_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Negative indexes from the adapter are ignored. The getEventName and title calls have their
	 * results discarded.
	 */
	public final void onItemClick(int index)
	{
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Runs on return from the system write-settings screen opened by requestWriteSettings. If
	 * writing is now allowed and a request is pending, setSoundWithPermission resumes it, which
	 * may still ask for storage permission. Otherwise the pending request is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		default:
			break;
		case REQUEST_SET_WRITE_SETTINGS_PERMISSION:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			// Play hands the current playlist to the service and starts it at the playlist's
			// current index, or at 0 without a playlist. The action strings come from the
			// service's own getters, so each intent targets the service's class.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio288483.this, audioService.getClass());
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio288483.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio288483.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service is playing this playlist, previous and next go to the service.
				// Otherwise only the local playlist's current index moves and the list is redrawn,
				// and no playback starts.
				if (isPlayingCurrent()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio288483.this, audioService.getClass());
					startService(intent);
				}
				else if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(Audio288483.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrent()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio288483.this, audioService.getClass());
					startService(intent);
				}
				else if (currentPlaylist != null) {
					currentPlaylist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(Audio288483.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between its two modes; anything other than SEQUENTIAL
				// turns it off.
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				default:
					break;
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The menu item id carries the track index and the group id selects the action, matching how
	 * onCreateTrackContextMenu adds items. An id of -1 and any unknown group go to the base class.
	 * The method returns true for every group handled here.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean returnValue = true;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			default:
				returnValue = super.onContextItemSelected(item);
				break;
			// Track info only stores the item and shows the progress dialog. The fetch itself
			// starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO, which reads trackInfoItem.
			case 6:
				if (currentPlaylist != null) {
					AudioItem track = currentPlaylist.getItem(index);
					if (track != null) {
						track.type.isLiveStream();
						trackInfoItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Group 11 downloads with autoplay and group 12 below does the same without it. Live
			// streams and non-downloadable items are skipped. When the cache service is not bound,
			// the download goes through a DOWNLOAD intent carrying FROM_URI and AUTOPLAY extras
			// instead.
			case 11:
				if (currentPlaylist != null) {
					AudioItem track = currentPlaylist.getItem(index);
					if (track != null) {
						final String uri = track.uri;
						if (track.isDownloadable() && !track.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(uri, false, true);
							}
							else {
								Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", uri);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12:
				if (currentPlaylist != null) {
					AudioItem track = currentPlaylist.getItem(index);
					if (track != null) {
						final String uri = track.uri;
						if (track.isDownloadable() && !track.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(uri, false, false);
							}
							else {
								Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", uri);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Deletes the cached file either directly on the bound cache service or through a
			// DELETE intent.
			case 19:
				if (currentPlaylist != null) {
					AudioItem track = currentPlaylist.getItem(index);
					if (track != null) {
						final String uri = track.uri;
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(uri);
						}
						else {
							Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", uri);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling a download needs the bound cache service; it has no intent fallback, so
			// nothing happens while it is unbound.
			case 13:
				if (currentPlaylist != null && audioCacheService != null) {
					AudioItem track = currentPlaylist.getItem(index);
					if (track != null) {
						final String uri = track.uri;
						audioCacheService.cancelDownload(uri);
					}
				}
				break;
			case 14:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop (group 17) act only when the service holds a playlist matching this
			// one and the chosen index is its current track; for any other row they do nothing.
			case 16:
				if (audioService != null && currentPlaylist != null) {
					boolean pause = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
					if (pause) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio288483.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && currentPlaylist != null) {
					boolean stop = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
					if (stop) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio288483.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Group 18 resets a track's progress. For the service's current track it also seeks
			// playback to 0. For any other track only the cached progress is zeroed, and only when
			// the cache service is bound. The list is redrawn only if something was reset.
			case 18:
				if (audioService != null && currentPlaylist != null) {
					boolean refresh = false;
					boolean reset = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
					if (reset) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
						}
						refresh = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 1:
				// Groups 1 to 3 first need system write-settings access, which from API 23 means a
				// trip to the settings screen, and then storage permission inside
				// setSoundWithPermission.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_SET_RINGTONE, index);
					}
					else {
						requestWriteSettings(REQUEST_SET_RINGTONE, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_SET_NOTIFICATION, index);
					}
					else {
						requestWriteSettings(REQUEST_SET_NOTIFICATION, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_SET_ALARM, index);
					}
					else {
						requestWriteSettings(REQUEST_SET_ALARM, index);
					}
				}
				break;
			case 4:
				// The share text for the chosen row comes from getListeningText. A null playlist
				// or item shows an error toast and starts no share intent.
				if (shareEnabled) {
					Intent shareIntent = null;
					if (currentPlaylist != null) {
						AudioItem track = currentPlaylist.getItem(index);
						if (track != null) {
							String listeningTo = getListeningText(track);
							if (listeningTo.length() == 0)
								listeningTo = getString(R.string.listening_to, AppInfo.getLabel(Audio288483.this, appLabelIndex));

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
						}
						else {
							Toast.makeText(Audio288483.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Audio288483.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			}
		}
		else {
			returnValue = super.onContextItemSelected(item);
		}
		return returnValue;
	}

	/**
	 * The order matters: the controls stub is inflated before the buttons are looked up, the
	 * RecyclerView and layoutManager exist before refreshList can run, and saved state is restored
	 * before it decides how the playlist is obtained.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio288483_activity_title);
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With -1 as the inflated id, the inflated view keeps the id from its own layout; if
			// inflation yields nothing, the stub is hidden.
			viewStub.setInflatedId(-1);
			View view = viewStub.inflate();
			if (view == null)
				viewStub.setVisibility(View.GONE);
		}
		// The play and pause buttons are cached in fields and looked up only when the field is
		// still null; updatePlayButtons uses the same lazy pattern.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(Audio288483.this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(Audio288483.this);
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(Audio288483.this);
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(Audio288483.this);
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(Audio288483.this);
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(Audio288483.this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelIndex == -1)
			appLabelIndex = AppInfo.getLabelId(Audio288483.this);

		boolean paused = false;
		// A saved trackInfoItem means a track-info fetch was running when state was saved. This
		// sets paused, which later forces a maxAge of 0 for the playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
			trackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			if (trackInfoItem != null)
				paused = true;

			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null)
				setStatusTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		// refreshList and the service connection start the first track automatically only while
		// pendingRefresh is true.
		pendingRefresh = false;

		// If the manager is not already working, an expandable playlist is loaded through the
		// service with the refresh action enabled. Otherwise the playlist is built at once from
		// the resource arrays and shown.
		if (!Audio288483_PlaylistManager.isLoadingOrExpanding(Audio288483.this)) {
			playlistExpandable = Playlist.isExpandable(Audio288483.this, R.array.Audio288483_track_types, R.array.Audio288483_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				// A visible info dialog or a pending fetch passes 0 instead of 86400000 ms, which
				// is one day.
				if (showingTrackInfo || paused)
					maxAge = 0;
				else
					maxAge = 86400000;
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio288483.this);
				playlistExpander.path = "Audio288483" + "/" + PLAYLIST_PATH;
				playlistExpander = playlistExpander.fromResources(Audio288483.this, R.array.Audio288483_track_files, R.array.Audio288483_track_titles, R.array.Audio288483_track_descriptions, R.array.Audio288483_track_types);
				playlistExpander.expandMode = ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.className = getClass().getName();
				currentPlaylist = playlistExpander.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audio288483.this, R.array.Audio288483_track_types, R.array.Audio288483_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio288483_PlaylistManager.isExpanding(Audio288483.this))
				startRefreshAnimation();
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		final WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null)
			screenRotation = display.getRotation();

		// -1 makes applyColors derive colors from the toolbar theme; onToolbarSwatchReady calls it
		// again with a palette color later.
		applyColors(-1);
	}

	/**
	 * The track info view is kept in trackInfoView so that onPrepareDialog can fill it each time
	 * the dialog is shown. Both OK and cancel clear showingTrackInfo, the flag saved in the bundle
	 * and checked before filling.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).
				create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running metadata task and clears
				// trackInfoItem. removeDialog then discards the managed dialog so it is rebuilt on
				// the next request.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Zeroes the seek bar and shows "0:00", looking the seek bar up again if onStop cleared the
	 * cached reference.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * The share item becomes an always-visible action only when shareInActionBar is set, and is
	 * removed otherwise. The refresh item exists only when needRefreshAction is set, and a spinner
	 * requested before the menu existed (startProgressWhenReady) is started here.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * The task is cancelled so its callbacks don't reach a destroyed activity. The service
	 * reference is dropped here, but unbinding happens in onStop.
	 */
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio288483.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share:
			{
				String listeningTo = "";
				// The share text prefers the service's now-playing text, ignoring the no_track
				// placeholder and adding the uri of a remote item. Without a service track it uses
				// the local current item, and failing both it names the app by label.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						listeningTo = getString(R.string.listening_to, nowPlaying);
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (listeningTo.length() > 0)
							listeningTo += " ";
						listeningTo += item2.uri;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					AudioItem item2 = currentPlaylist.getCurrentItem();
					listeningTo = getListeningText(item2);
				}
				if (listeningTo.length() == 0)
					listeningTo = getString(R.string.listening_to, AppInfo.getLabel(Audio288483.this, appLabelIndex));

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
				startActivity(shareIntent);
				handled = true;
			}
			break;
		// The shuffle choices leave handled false, so the base class also receives these items.
		// The repeat choices count as handled only when a playlist exists.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.refresh:
			{
				// The scroll position is saved before expanding so that refreshList can restore it
				// when the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(Audio288483.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause, so the scroll state is on disk before the activity
	 * can be stopped or killed.
	 */
	protected void onPause()
	{
		super.onPause();

		saveListPosition();
		// configChanging is cleared here and set in onRetainCustomNonConfigurationInstance; no
		// code in this class reads it.
		configChanging = false;
	}

	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
		default:
			break;
		case DIALOG_TRACK_INFO:
			{
				// Each section (artist, album, year, trackInfoShoutcast and description) has a
				// heading, a divider line and a text view. All three are hidden when the field is
				// null or empty, so the dialog shows only what the fetch found.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0)
								titleTextView.setText(trackInfoTitle);
							else
								titleTextView.setText(getString(R.string.track_has_no_title));
						}
						{
							View headingView = trackInfoView.findViewById(R.id.artist_heading);
							View lineView = trackInfoView.findViewById(R.id.artist_line);
							TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
							if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
								if (headingView != null)
									headingView.setVisibility(View.VISIBLE);
								if (lineView != null)
									lineView.setVisibility(View.VISIBLE);
								if (textView != null) {
									textView.setText(trackInfoArtist);
									textView.setVisibility(View.VISIBLE);
								}
							}
							else {
								if (headingView != null)
									headingView.setVisibility(View.GONE);
								if (lineView != null)
									lineView.setVisibility(View.GONE);
								if (textView != null)
									textView.setVisibility(View.GONE);
							}
						}
						{
							View headingView = trackInfoView.findViewById(R.id.album_heading);
							View lineView = trackInfoView.findViewById(R.id.album_line);
							TextView textView = (TextView)trackInfoView.findViewById(R.id.album_text);
							if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
								if (headingView != null)
									headingView.setVisibility(View.VISIBLE);
								if (lineView != null)
									lineView.setVisibility(View.VISIBLE);
								if (textView != null) {
									textView.setText(trackInfoAlbum);
									textView.setVisibility(View.VISIBLE);
								}
							}
							else {
								if (headingView != null)
									headingView.setVisibility(View.GONE);
								if (lineView != null)
									lineView.setVisibility(View.GONE);
								if (textView != null)
									textView.setVisibility(View.GONE);
							}
						}
						{
							View headingView = trackInfoView.findViewById(R.id.year_heading);
							View lineView = trackInfoView.findViewById(R.id.year_line);
							TextView textView = (TextView)trackInfoView.findViewById(R.id.year_text);
							if (trackInfoYear != null && trackInfoYear.length() > 0) {
								if (headingView != null)
									headingView.setVisibility(View.VISIBLE);
								if (lineView != null)
									lineView.setVisibility(View.VISIBLE);
								if (textView != null) {
									textView.setText(trackInfoYear);
									textView.setVisibility(View.VISIBLE);
								}
							}
							else {
								if (headingView != null)
									headingView.setVisibility(View.GONE);
								if (lineView != null)
									lineView.setVisibility(View.GONE);
								if (textView != null)
									textView.setVisibility(View.GONE);
							}
						}
						{
							View headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
							View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
							TextView textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
							if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
								if (headingView != null)
									headingView.setVisibility(View.VISIBLE);
								if (lineView != null)
									lineView.setVisibility(View.VISIBLE);
								if (textView != null) {
									textView.setText(trackInfoShoutcast);
									textView.setVisibility(View.VISIBLE);
								}
							}
							else {
								if (headingView != null)
									headingView.setVisibility(View.GONE);
								if (lineView != null)
									lineView.setVisibility(View.GONE);
								if (textView != null)
									textView.setVisibility(View.GONE);
							}
						}
						{
							View headingView = trackInfoView.findViewById(R.id.description_heading);
							View lineView = trackInfoView.findViewById(R.id.description_line);
							TextView textView = (TextView)trackInfoView.findViewById(R.id.description_text);
							if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
								if (headingView != null)
									headingView.setVisibility(View.VISIBLE);
								if (lineView != null)
									lineView.setVisibility(View.VISIBLE);
								if (textView != null) {
									textView.setText(trackInfoDescription);
									textView.setVisibility(View.VISIBLE);
									final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
									if (scrollView != null) {
										// The scroll is posted so it runs after the dialog is laid
										// out; scrolling before layout would have no content to
										// move through.
										scrollView.post(new Runnable() {
												public void run()
												{
													scrollView.scrollTo(0, trackInfoScrollY);
												}
											});
									}
								}
							}
							else {
								if (headingView != null)
									headingView.setVisibility(View.GONE);
								if (lineView != null)
									lineView.setVisibility(View.GONE);
								if (textView != null)
									textView.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			{
				// Chooses how to fetch. Live streams use MetadataFetchTask on the uri unless that
				// uri equals lastBadHtml, in which case empty info is shown at once. Other items
				// read their tags with AssetMetadataTask for assets or FileMetadataTask otherwise.
				if (trackInfoItem != null) {
					final AudioItem item = trackInfoItem;
					final boolean isFullStream = item.type.isLiveStream();
					if (isFullStream) {
						if (isNewHtml(item.uri)) {
							trackInfoItem = item;
							MetadataFetchTask.DownloadListener trackInfoTaskCallbacks = new MetadataFetchTask.DownloadListener() {
								public void onTrackInfo(TrackInfo2 data)
								{
									// A status page counts as success and clears the remembered
									// HTML; a failed fetch ends here with the empty info.
									if (data != TrackInfo2.empty())
										lastBadHtml = null;
									showTrackInfo(item, data);
								}

								public void onError(String html, int errorCode)
								{
									// For blocked HTML (codes -3 and -1: no status page), the
									// HTML is remembered so that a repeat request for it skips
									// the fetch.
									if (errorCode == -3 || errorCode == -1)
										lastBadHtml = html;
								}
							};

							// The task is kept in trackInfoTask so the cancel listener and
							// onDestroy can cancel it.
							MetadataFetchTask metadataFetchTask = new MetadataFetchTask(trackInfoTaskCallbacks);
							trackInfoTask = metadataFetchTask;
							metadataFetchTask.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else {
						trackInfoItem = item;
						TrackInfoCallback trackInfoTaskCallbacks = new TrackInfoCallback() {
							public void onTrackInfo(TrackInfo data)
							{
								// No tags at all still opens the info dialog through
								// showTrackInfo, with only the title and description.
								if (data == null) {
									showTrackInfo(item, TrackInfo2.empty());
									return;
								}
								// The track's own tags fill artist, album and year.
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								// All the fields are set before showDialog because onPrepareDialog
								// reads them to fill the view.
								trackInfoTitle = item.title;
								trackInfoArtist = data.artist;
								trackInfoAlbum = data.album;
								trackInfoYear = data.year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};

						if (item.isAsset()) {
							final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoTaskCallbacks);
							trackInfoTask = assetMetadataTask;
							try {
								final AssetManager assets = getAssets();
								// The asset path is joined under the playlist folder when one is
								// set. For example, folder "music" and uri "a.mp3" give
								// "music/a.mp3", while a null or empty folder leaves the uri
								// unchanged.
								String assetPath = item.uri;
								String parentPath = (currentPlaylist != null ? currentPlaylist.folder : null);
								if (parentPath != null && !"".equals(parentPath))
									assetPath = parentPath + "/" + assetPath;
								AssetFileDescriptor afd = assets.openFd(assetPath);
								assetMetadataTask.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
											public void run()
											{
												showTrackInfo(item, TrackInfo2.empty());
											}
										});
								}
							}
						}
						else {
							FileMetadataTask fileMetadataTask = new FileMetadataTask(trackInfoTaskCallbacks);
							trackInfoTask = fileMetadataTask;
							fileMetadataTask.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// With no item to fetch, for example after a recreation where the fetch had
					// already finished, the progress dialog is removed. The removal is posted so
					// it happens after onPrepareDialog returns.
					if (handler != null) {
						handler.post(new Runnable() {
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
					}
				}
			}
			break;
		}
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes; the modes are read
	 * from preferences on every menu preparation.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffle = getShuffleMode();
				int itemId = shuffle == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				default:
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		case REQUEST_SET_RINGTONE:
			{
				// Only the first result is checked because exactly one permission was requested.
				// The track index comes from the pendingTrackIndex field, set before the request.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
		case REQUEST_SET_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
		case REQUEST_SET_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
		}
		// Pending state is cleared after every result, including request codes this class does not
		// handle.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Applies only to expandable playlists. A manager status of EXPANDED triggers a new expand and
	 * save, and SAVED reloads with a one-day age limit. Any other status leaves the playlist as it
	 * is.
	 */
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio288483_PlaylistManager.readStatus(Audio288483.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume()
	{
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * trackInfoItem is saved only while a fetch is pending, and its presence on restore marks that
	 * case. The dialog's scroll offset is read from the live view now, because the field may be
	 * stale.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, trackInfoItem);
		outState.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	protected void onStart()
	{
		super.onStart();

		// The player type is read from PodcastPreferences each time the screen starts; this class
		// only stores it.
		playerType = PodcastPreferences.getDefaultPlayMode(Audio288483.this);

		// serviceBinding prevents a second bindService while the first is still connecting. Both
		// flags are reset in onStop after unbinding.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, Audio288483.this, AudioService.class);
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound alongside; its connection loads this screen's cache
		if (!cacheServiceBound)
			bindService(new Intent(Audio288483.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered at most once because the null guard pairs with onStop, which
		// unregisters it and sets the field back to null.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		// Runs before the service connects too, in which case the seek bar is simply disabled
		// until onServiceConnected calls this again.
		updateSeekBar();
	}

	protected void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding, which
		// would write the file itself.
		if (playlistExpandable && !Audio288483_PlaylistManager.isSavingOrExpanding(Audio288483.this)) {
			savePlaylist();
		}
		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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
		// The blink timer is stopped and the time view made visible, since a stop mid-blink could
		// leave it invisible.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// The cached title view and seek bar are dropped so they are looked up again after
		// restart; progressUpdater stops when it finds seekBar null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The seek bar is enabled only when the service is playing this playlist. Position and
	 * duration of -1 show as "0:00", and a playing track schedules progressUpdater after 1000 ms.
	 * User drags always update the time text but seek only when this playlist is playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrent()) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed from the service only while trackTitleView is
					// uncached, as after onStop or playTrack clear it, so later calls don't
					// overwrite broadcast status text.
					if (trackTitleView == null)
						setStatusTitle(audioService.getNowPlayingText());
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrent())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {}

					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int paletteColor)
	{
		// A toolbar color of -1 keeps the current background, while the palette color always goes
		// to applyColors, where -1 means the theme colors.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(this.toolbarColor);
		}

		applyColors(paletteColor);
	}

	protected void onUserLeaveHint()
	{
		return;
	}

	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void updatePlayButtons(boolean isPlayingCurrent)
	{
		// Pause shows only when the caller says playing and the service's playlist matches this
		// one; playback of another playlist shows the play button.
		boolean playing = isPlayingCurrent && isPlayingCurrent();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The local current index is set first so the adapter highlights the row. Playback needs both
	 * an item at that position and a service. The title view is cleared so the next updateSeekBar
	 * reloads the title. When the service is unbound, the play intent is also used to bind it.
	 */
	private void playTrack(int trackIndex)
	{
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio288483.this, audioService.getClass());
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	private void refreshList()
	{
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// The first call creates the adapter with this activity as all three listeners;
				// later calls only swap the playlist, keeping the adapter.
				recyclerView.setAdapter(new PlaylistAdapter(Audio288483.this, Audio288483.this, Audio288483.this, currentPlaylist, R.layout.audio_list_row_audio288483));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(currentPlaylist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// The scroll position comes from SAVE_LIST_INDEX in the activity's own
				// preferences, or 0 when none was saved.
				int scrollPosition = prefs.getInt(SAVE_LIST_INDEX, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(scrollPosition);
			}
			// A pending refresh autoplays the first track only when the service is stopped or
			// paused on a different playlist, so it never interrupts this one.
			if (pendingRefresh && currentPlaylist != null && audioService != null) {
				boolean isPlayingCurrent = currentPlaylist.matches(audioService.getPlaylist());
				boolean pausedElsewhere = audioService.isPaused() && !isPlayingCurrent;
				if (audioService.isStopped() || pausedElsewhere)
					playTrack(0);
				pendingRefresh = false;
			}
		}
	}

	/**
	 * The manager's static current playlist is seeded with an empty build carrying the path, modes
	 * and class name. The service is then asked to expand from the four resource arrays and save
	 * afterwards, and its PLAYLIST_EXPANDED broadcast delivers the result.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288483_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio288483.this);
		playlistExpander.path = "Audio288483" + "/" + PLAYLIST_PATH;
		playlistExpander.expandMode = ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();
		Audio288483_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288483_track_files);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288483_track_titles);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288483_track_descriptions);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288483_track_types);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The mode is stored as the enum constant's name, defaulting to SEQUENTIAL. A stored string
	 * that names no constant makes valueOf throw IllegalArgumentException.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String shuffle = prefs.getString(SHUFFLE_PREFERENCE, ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffle);
		}
		if (shuffleMode == null) {
			if (currentPlaylist != null)
				shuffleMode = currentPlaylist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's player state name
	 * and current index. It uses commit, which writes synchronously before returning.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION)
				firstPosition = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(SAVE_LIST_INDEX, firstPosition);
					if (currentPlaylist != null) {
						editor.putString(SAVE_PLAYING_STATE, currentPlaylist.playerState.name());
						editor.putInt(SAVE_TRACK_INDEX, currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist goes to the service through the manager's static setter rather than the intent,
	 * so the service saves whichever playlist is set when it runs.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.action.SAVE", null, Audio288483.this, Audio288483_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio288483_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String repeat = prefs.getString(REPEAT_PREFERENCE, RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeat);
		}
		if (repeatMode == null) {
			if (currentPlaylist != null)
				repeatMode = currentPlaylist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * If the refresh menu item doesn't exist yet, the request is remembered in
	 * startProgressWhenReady, which onCreateOptionsMenu honors and the bundle preserves.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);
		startProgressWhenReady = false;
	}

	/**
	 * Stores the pending request, then after confirmation opens the system write-settings screen
	 * for this package. The answer returns in onActivityResult under
	 * REQUEST_SET_WRITE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
						startActivityForResult(intent, REQUEST_SET_WRITE_SETTINGS_PERMISSION);
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a missing
	 * manager is treated as telephony present.
	 */
	private boolean hasTelephony()
	{
		boolean result = false;
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			result = true;
		return result;
	}

	/**
	 * Hands the new playlist to the service while keeping the track it is playing. A service
	 * playlist that neither equals currentPlaylist nor matches the new one is left alone. A
	 * playlist that matches but is not equal gets its current index carried over.
	 */
	private void syncPlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				boolean same = oldPlaylist.isEqualTo(currentPlaylist);
				if (!same) {
					same = oldPlaylist.matches(playlist);
					if (!same)
						return;
					int oldTrackIndex = -1;
					oldTrackIndex = oldPlaylist.getCurrentIndex();
					boolean sameTrack;
					if (oldTrackIndex != -1) {
						// For example, if the service is playing the item at old index 3 and the
						// new list moved it to 5, the check at 3 fails and indexOf then finds 5.
						AudioItem audioItem = playlist.getItem(oldTrackIndex);
						// The old index only counts if the new list's item at that index is the one
						// the service is actually playing. Otherwise the index is looked up again
						// from the service's current item.
						sameTrack = AudioItem.areSame(audioItem, audioService.getCurrentItem());
					}
					else
						sameTrack = false;
					if (!sameTrack) {
						AudioItem trackAudioItem = audioService.getCurrentItem();
						if (trackAudioItem != null) {
							oldTrackIndex = playlist.indexOf(trackAudioItem);
							if (oldTrackIndex == -1)
								oldTrackIndex = playlist.indexOfUri(trackAudioItem.uri);
						}
						else
							oldTrackIndex = -1;
					}
					if (playlist.isValidIndex(oldTrackIndex)) {
						playlist.setCurrentIndex(oldTrackIndex);
					}
				}
				// The playback state is copied whenever the service had a playlist; a service
				// without one just receives the new list.
				playlist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	private void refreshIndicators()
	{
		ShuffleMode shuffleMode = getShuffleMode();
		updateShuffleIndicator(shuffleMode);
		RepeatMode repeatMode = getRepeatMode();
		updateRepeatIndicator(repeatMode);
	}

	/**
	 * Always yields "audio_event"; every caller in this class discards the result.
	 */
	private static String getEventName()
	{
		String activityName = "Audio";
		return activityName.toLowerCase() + "_event";
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the answer is true there.
	 */
	private boolean canWriteSettings()
	{
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(Audio288483.this);
		}
		else
			result = true;
		return result;
	}

	private void setStatusTitle(String status)
	{
		// statusText is stored so onSaveInstanceState can restore the title, and the broadcast
		// handlers compare against it.
		statusText = status;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(status);
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	/**
	 * Each menu item's id is the track index and its group id the action, which
	 * onContextItemSelected decodes. The info item appears only for an existing item, and the
	 * ringtone item only when the device has telephony.
	 */
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index)
	{
		if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
			AudioItem audioItem = currentPlaylist.getItem(index);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasTelephony())
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	private String getTypeName(int ringtoneType)
	{
		String type;
		switch (ringtoneType) {
		default:
			// Only the three RingtoneManager types used by setRingtone have names; any other value
			// throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		case RingtoneManager.TYPE_RINGTONE:
			type = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			type = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			type = getString(R.string.alarm_sound);
			break;
		}
		return type;
	}

	/**
	 * One Toast is reused, so quick repeated mode changes replace the text instead of queuing
	 * several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(Audio288483.this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The mode is applied to the service and the local playlist, shown on the indicator and
	 * persisted. Menu choices pass a null message so no toast is shown.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_PREFERENCE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Turning shuffle on shuffles the local list. The service's list is shuffled only when
	 * hasSameOrder says its order differs from the local one. Turning shuffle off here only
	 * changes the mode and reorders nothing.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean same = currentPlaylist != null ? serviceList.hasSameOrder(currentPlaylist) : false;
				if (!same) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_PREFERENCE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons share one click listener, which is why the callers switch on which.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, clickListener).
			setNegativeButton(android.R.string.cancel, clickListener).
			setOnCancelListener(cancelListener).
			create().
			show();
	}

	/**
	 * Requires mounted external storage, a valid index, a non-live item, and telephony for the
	 * ringtone type. It then passes the item, the playlist folder and the type to
	 * SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (currentPlaylist != null) {
				final AudioItem audioItem;
				if (currentPlaylist.isValidIndex(trackIndex))
					audioItem = currentPlaylist.getItem(trackIndex);
				else
					audioItem = null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Audio288483.this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio288483.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(Audio288483.this, SetRingtoneService.class);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(Audio288483.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio288483.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio288483.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			default:
			case SEQUENTIAL:
				{
					Drawable shuffleDisabledDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(shuffleDisabledDrawable);
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			// Shuffle on only retints the button; the drawable set for SEQUENTIAL stays in place.
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			default:
			case OFF:
				{
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(drawable);
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			case ONE_TRACK:
				{
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatIndicator.setImageDrawable(drawable);
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			// The later setColorFilter replaces the primaryColor filter, so ALL_TRACKS ends tinted
			// with activeColor. It differs from OFF by tint and from ONE_TRACK by drawable.
			case ALL_TRACKS:
				{
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(drawable);
					int primaryColor = ThemeUtils.resolveColor(Audio288483.this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(primaryColor);
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * inactiveColor is the toolbar theme's secondary variant of activeColor, or activeColor itself
	 * when no toolbar theme resolves. Shuffle and repeat start tinted inactive here, and the
	 * update*Indicator methods retint them by mode.
	 */
	private void applyColors(int paletteColor)
	{
		// -1 means no palette color: derive the active color from the toolbar theme
		if (paletteColor == -1) {
			int toolbarStyle = ThemeUtils.resolveResourceId(Audio288483.this, R.attr.toolbar_theme);
			if (toolbarStyle != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(Audio288483.this, toolbarStyle));
		}
		else
			activeColor = paletteColor;
		inactiveColor = activeColor;
		int toolbarStyle = ThemeUtils.resolveResourceId(Audio288483.this, R.attr.toolbar_theme);
		if (toolbarStyle != 0)
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(Audio288483.this, toolbarStyle), activeColor);
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);
		ImageView img = (ImageView)findViewById(R.id.prev);
		if (img != null)
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.next);
		if (img != null)
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.indicator_shuffle);
		if (img != null)
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img != null)
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * True only with a bound service whose playlist matches the local one; most service broadcasts
	 * and UI updates are gated on this.
	 */
	private boolean isPlayingCurrent()
	{
		return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
	}

	private void stopBlink()
	{
		// Visibility is restored because the blink may have stopped while the time view was
		// invisible.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink()
	{
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * False for a null uri and for the uri last remembered in lastBadHtml, so that stream skips
	 * the fetch.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once, then on the handler swaps the progress dialog for the info
	 * dialog. Live-stream stats fill trackInfoShoutcast and the artist, album and year fields are
	 * emptied.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (info != null && info != TrackInfo2.empty()) {
						String newLine = System.getProperty("line.separator");
						// The song title goes two line separators below the item title; for
						// example "Radio" and "Song" give "Radio", a blank line, then "Song".
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						{
							StringBuilder builder = new StringBuilder();
							// Any nonzero online value shows as online.
							builder.append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
							builder.append(newLine);
							builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
							builder.append(newLine);
							builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
							builder.append(newLine);
							builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
							builder.append(newLine);
							builder.append(getString(R.string.metadata_bitrate, info.bitrate));
							trackInfoShoutcast = builder.toString();
						}
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only when the cache service is bound and a file exists at the path it maps the uri to.
	 */
	private boolean hasCacheFile(String uriString)
	{
		boolean hasFile = false;
		if (audioCacheService != null && uriString != null && uriString.length() > 0) {
			String cachePathName = audioCacheService.getFilePath(uriString);
			File file = new File(cachePathName);
			if (file.exists())
				hasFile = true;
		}
		return hasFile;
	}

	/**
	 * Any earlier reconciliation still running is cancelled so at most one CacheCleanupTask
	 * updates the cache states at a time.
	 */
	private void updateCacheStates()
	{
		if (cacheCleanupTask != null)
			cacheCleanupTask.cancel(true);
		cacheCleanupTask = new CacheCleanupTask();
		cacheCleanupTask.activity = this;
		cacheCleanupTask.execute();
	}

	/**
	 * Walks the current playlist in the background and brings each track's cache record in line
	 * with the settings, the files on disk and the service's playback. It returns whether anything
	 * changed so onPostExecute can redraw the list.
	 */
	final class CacheCleanupTask extends AsyncTask
	{
		Audio288483 activity;

		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			final Playlist currentPlaylist = activity.currentPlaylist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService audioCacheService = activity.audioCacheService;
			if (currentPlaylist != null && audioCacheService != null) {
				boolean keepCached = NetworkUtils.isCacheEnabled();
				boolean autoResume = NetworkUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean mark;
					boolean equalsNowPlaying;
					AudioItem nowPlaying;
					// When the service plays another playlist, an empty item stands in as
					// now-playing, so no row counts as the current one.
					boolean isPlayingCurrent = currentPlaylist.matches(audioService.getPlaylist());

					if (isPlayingCurrent)
						nowPlaying = audioService.getCurrentItem();
					else
						nowPlaying = AudioItem.empty();
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							equalsNowPlaying = item.isSameAs(nowPlaying);
							mark = false;
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A complete entry is marked incomplete when caching is off or its
								// file has disappeared.
								if (cacheItem.complete) {
									if (!keepCached || !activity.hasCacheFile(uri)) {
										audioCacheService.setComplete(uri, false);
										mark = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries resume downloading when downloads are allowed,
								// skipping live streams and non-downloadable items.
								if (autoResume && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										audioCacheService.download(item.uri, false, false);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A row still marked PLAYING or STREAMING that isn't the
									// now-playing item of this playlist is set to STOPPED.
									boolean markStopped = !isPlayingCurrent || !equalsNowPlaying;
									if (markStopped) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										mark = true;
									}
								}
							}
							// The now-playing row takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isPlayingCurrent && equalsNowPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										mark = true;
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										mark = true;
									}
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									mark = true;
								}
							}
							if (mark)
								changed = true;
						}
					}
				}
				else {
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.complete) {
									if (!keepCached || !activity.hasCacheFile(uri)) {
										audioCacheService.setComplete(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		protected final void onCancelled()
		{}

		protected final void onPostExecute(Object result)
		{
			// A cancelled task doesn't redraw, and an unchanged result leaves the adapter alone.
			if (!isCancelled()) {
				boolean changed = ((Boolean)result).booleanValue();
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			// Both ringtone outcomes are matched but nothing is done for either.
			String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// screen's playback doesn't move these controls.
			if (isPlayingCurrent()) {
				if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
					intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState constant's name; valueOf throws
					// for null or any other string.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					default:
						break;
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlink();
						// Stopped clears the title unless it is already null or the no_track
						// placeholder.
						if (statusText == null || statusText.equals(getString(R.string.no_track)))
							break;
						setStatusTitle("");
						break;
					case Preparing:
						if (audioService != null)
							setStatusTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						startBlink();
						break;
					}
					// Every state change redraws the rows and reruns cache reconciliation, so the
					// row indicators follow playback.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					updateCacheStates();
				}
				else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int seekPosition = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track placeholder. While stopped with a real status
					// already showing, the title is blanked instead.
					if (nowPlaying == null || nowPlaying.length() == 0)
						nowPlaying = getString(R.string.no_track);
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
					setStatusTitle(nowPlaying);
				}
				else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
					final String message = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
					if (message != null)
						setStatusTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, final Intent intent)
		{
			String action = intent.getAction();
			final String innerStatus;
			if ("com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// has is computed before currentPlaylist is replaced. It is true when the service
				// has no playlist or its playlist matches the old local one, and false without a
				// service.
				final boolean has = audioService == null ? false : (audioService.getPlaylist() != null ? audioService.getPlaylist().matches(currentPlaylist) : true);
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist playlist = Audio288483_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					// The loaded playlist takes the stored repeat and shuffle modes, is synced
					// into the service, shown, and saved again.
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					Audio288483.this.syncPlaylist(currentPlaylist);
					refreshList();
					refreshIndicators();
					savePlaylist();
					if (has) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlink();
				}
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that can't be loaded is rebuilt by expanding, which ends in
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean has = audioService == null ? false : (audioService.getPlaylist() != null ? audioService.getPlaylist().matches(currentPlaylist) : true);
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist playlist = Audio288483_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					Audio288483.this.syncPlaylist(currentPlaylist);
					refreshList();
					refreshIndicators();
					if (has) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager delivered no playlist.
				stopRefreshAnimation();
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.broadcast.ERROR".equals(action)) {
				innerStatus = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
				if (innerStatus != null) {
					// Only ERROR_EXPANDING is acted on, by stopping the spinner. A status string
					// that names no PlaylistStatus makes valueOf throw.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(innerStatus);
					switch (playlistStatus) {
					default:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	final static String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	final static String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	final static String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	final static String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	final static String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	final static String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	final static String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	final static String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	final static String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
	final static String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	final static String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	final static String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	final static String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	final static String BUNDLE_STATUS_TEXT = "StatusText";

	/**
	 * Keys inside the PREFERENCES_NAME file, where the modes are stored by enum name.
	 */
	final static String REPEAT_PREFERENCE = "REPEAT_MODE";
	final static String SHUFFLE_PREFERENCE = "PLAYLIST_MODE";

	/**
	 * Codes 1 to 3 are used as permission request codes and as selectors for which sound to set;
	 * 50 identifies the write-settings activity result.
	 */
	private final static int REQUEST_SET_RINGTONE = 1;
	private final static int REQUEST_SET_NOTIFICATION = 2;
	private final static int REQUEST_SET_ALARM = 3;
	private final static int REQUEST_SET_WRITE_SETTINGS_PERMISSION = 50;

	private final static String PREFERENCES_NAME = "com.selroren.dsfchgktjigbf.AudioActivity";
	/**
	 * These keys go to the activity-private getPreferences file, not PREFERENCES_NAME.
	 */
	private final static String SAVE_LIST_INDEX = "listIndex";
	private final static String SAVE_TRACK_INDEX = "currentTrack";
	private final static String SAVE_PLAYING_STATE = "playerState";
	/**
	 * Joined under "Audio288483/" to form the expander path.
	 */
	private final static String PLAYLIST_PATH = "playlist_772388_703316_288483";
	private final static String PLAYLIST_FILENAME = "Audio288483_playlist.json";
	private final static String CACHE_FILENAME = "Audio288483_cache.dat";

	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_GETTING_TRACK_INFO = 3;

	private View trackInfoView;
	/**
	 * Filled before DIALOG_TRACK_INFO is shown, read by onPrepareDialog, and saved in the bundle
	 * so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private String statusText;

	/**
	 * -1 means the label id has not been resolved yet; onCreate resolves it once.
	 */
	int appLabelIndex = -1;

	private int toolbarColor;
	/**
	 * Both fields stay -1 except while a sound request waits on a dialog, a permission or the
	 * settings screen.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private boolean pendingRefresh;
	/**
	 * needRefreshAction decides whether the menu keeps the refresh item, and
	 * startProgressWhenReady holds a spinner request until that item exists.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	private boolean configChanging;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	private boolean blinkVisible = false;
	/**
	 * Initial tints, replaced by applyColors in onCreate.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	boolean showingTrackInfo;
	private PlayerType playerType = PlayerType.STREAM;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private Toast toast = null;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * The running metadata task and its item, set in onPrepareDialog and cleared when the dialog
	 * is shown, cancelled or destroyed.
	 */
	TrackInfoTask trackInfoTask;
	private CacheCleanupTask cacheCleanupTask;
	AudioItem trackInfoItem;
	/**
	 * The uri whose fetch last failed with code -1 or -3, compared in isNewHtml and kept across
	 * recreation.
	 */
	volatile String lastBadHtml;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created with the activity and bound to the thread that constructs it; used to defer dialog
	 * changes out of the current call.
	 */
	private final Handler handler = new Handler();
	private int screenRotation = -1;

	private CacheLoader cacheLoader;

	private Playlist currentPlaylist;
	private MenuItem refreshItem;

	/**
	 * Takes the service from the binder's serviceRef, loads this screen's cache file, and then
	 * reconciles the row states.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName componentName, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.loadCache(CACHE_FILENAME);
			updateCacheStates();
		}

		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * If the service has no playlist, it is given this one without autoplay. If its playlist
	 * matches, the activity adopts the service's instance so both share the same current index. A
	 * pending refresh then plays the first track.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName componentName, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlink();
			if (currentPlaylist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else {
					if (currentPlaylist.matches(serviceList)) {
						currentPlaylist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			refreshIndicators();
		}

		public final void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	/**
	 * While paused, each tick flips the current-time view between visible and invisible; stopBlink
	 * and onStop leave it visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public final void run()
		{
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
	 * Reposts itself every 1000 ms only while the service is playing, and stops once the seek bar
	 * reference is cleared in onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run()
		{
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
}
