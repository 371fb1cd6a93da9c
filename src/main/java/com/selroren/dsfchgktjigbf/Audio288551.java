/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, stop, seek and skip commands to a bound AudioService,
 * mostly as intents carrying the service's own action strings. onStart binds AudioService and
 * AudioCacheService and registers three broadcast receivers; onStop saves the playlist, unbinds
 * and unregisters them, so the service fields and receivers are live only between those two
 * callbacks. Broadcasts from the audio service update the seek bar, title and play/pause buttons,
 * and a CacheStateTask reconciles each track's cache state with the player on a background thread.
 * Expandable playlists are loaded, expanded and saved by Audio288551_PlaylistManager, which hands
 * results back through a static current playlist plus a broadcast, while shuffle and repeat modes
 * live in shared preferences.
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

public class Audio288551 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean defaultEnabled = true;
	
	/**
	 * Set by playbackConnection when the bind completes and cleared in onDestroy. It is null until
	 * then, so callers test it for null before sending commands.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection. While it is null, the download and delete menu actions start
	 * AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	/**
	 * serviceBindRequested keeps onStart from issuing a second bindService while a bind is still
	 * pending; serviceBound becomes true only in onServiceConnected. onStop resets both after
	 * unbinding, so the next onStart binds again.
	 */
	private boolean serviceBindRequested = false;
	private boolean serviceBound = false;
	/**
	 * Guards both bindService in onStart and unbindService in onStop for the cache service, so
	 * each bind is matched by one unbind.
	 */
	private boolean cacheServiceBound;
	/**
	 * Holds the last swatch color from onToolbarSwatchReady and is used as the player controls'
	 * background.
	 */
	private int toolbarColor;
	/**
	 * These initial values last only until applyThemeColors runs at the end of onCreate.
	 * updateShuffleIcon and updateRepeatIcon tint the mode buttons with them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	
	/**
	 * This screen's playlist. It is replaced by the service's own instance when the two match on
	 * connect, and by the manager's playlist when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
	 */
	private Playlist playlist;
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	/**
	 * At most one reconciliation runs at a time: updateCacheStates cancels the previous task
	 * before starting another, and onStop cancels whatever is running.
	 */
	private CacheStateTask cacheStateTask;
	/**
	 * Each tick toggles currentTimeView and then flips blinkVisible, so ticks alternate.
	 * blinkVisible starts false, so the first tick hides the time and the second shows it. The
	 * timer is started when playback pauses and stopped, with the view forced visible, in every
	 * other state and in onStop.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Static, so every instance of this screen shares one checker, used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	// Context menu groups for track items.
	
	private static final int SET_AS_RINGTONE_MENU_GROUP = 1;
	private static final int SET_AS_NOTIFICATION_MENU_GROUP = 2;
	private static final int SET_AS_ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int TRACK_INFO_MENU_GROUP = 6;
	/**
	 * From here down the groups are dispatched by onContextItemSelected. In every group the menu
	 * item id carries the playlist position of the row.
	 */
	private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
	private static final int DOWNLOAD_MENU_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
	private static final int PLAY_MENU_GROUP = 14;
	private static final int PLAY_NOW_MENU_GROUP = 15;
	private static final int PAUSE_MENU_GROUP = 16;
	private static final int STOP_MENU_GROUP = 17;
	private static final int REWIND_MENU_GROUP = 18;
	private static final int DELETE_MENU_GROUP = 19;

	// Permission request codes.

	private static final int WRITE_RINGTONE_REQUEST_ID = 1;
	/**
	 * Each id serves three roles: the request code passed to requestPermissions, the value held in
	 * pendingRingtoneType, and the selector that requestWritePermission and
	 * onRequestPermissionsResult map to a RingtoneManager type.
	 */
	private static final int WRITE_NOTIFICATION_REQUEST_ID = 2;
	private static final int WRITE_ALARM_REQUEST_ID = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * ringtone flow.
	 */
	private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * 86,400,000 ms is 24 hours. It is sent to the playlist manager as the maximum age of a saved
	 * playlist it may load; onCreate sends 0 instead while track info is on screen.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Shuffle and repeat modes are stored in this named file. The list index, player state and
	 * current track go to the activity's own getPreferences file instead.
	 */
	private static final String PREFERENCES_NAME = "com.selroren.dsfchgktjigbf.AudioActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// The id is the row position set in onCreateTrackContextMenu. An id of -1 cannot be a row,
		// so the item goes to the superclass.
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		// Each group below that this switch knows returns true, even when its guard fails; unknown
		// groups go to the superclass and return its answer.
		switch (item.getGroupId()) {
		case SET_AS_RINGTONE_MENU_GROUP:
			if (ringtoneMenuEnabled) {
				// Write-settings access is checked first. If it is already allowed, the flow goes
				// straight to the storage-permission step. Otherwise requestSettingsPermission
				// explains the need and opens the system screen, and onActivityResult resumes with
				// requestWritePermission. The notification and alarm groups below follow the same
				// path with their own ids.
				if (canWriteSettings()) {
					requestWritePermission(WRITE_RINGTONE_REQUEST_ID, index);
				} else {
					requestSettingsPermission(WRITE_RINGTONE_REQUEST_ID, index);
				}
			}

			break;
		case SET_AS_NOTIFICATION_MENU_GROUP:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestWritePermission(WRITE_NOTIFICATION_REQUEST_ID, index);
				} else {
					requestSettingsPermission(WRITE_NOTIFICATION_REQUEST_ID, index);
				}
			}

			break;
		case SET_AS_ALARM_MENU_GROUP:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestWritePermission(WRITE_ALARM_REQUEST_ID, index);
				} else {
					requestSettingsPermission(WRITE_ALARM_REQUEST_ID, index);
				}
			}

			break;
		case SHARE_MENU_GROUP:
			if (shareMenuEnabled) {
				Intent intent;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						String text = buildNowPlayingLabel(audioItem);

						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
						}

						// The text is sent as plain text through ACTION_SEND, and the system
						// resolves which installed app receives it.
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						intent = null;
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					intent = null;
				}

				if (intent != null) {
					startActivity(intent);
				}
			}

			break;
		case TRACK_INFO_MENU_GROUP:
			// Get track info asynchronously.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// pendingTrackInfoItem is the hand-off to onPrepareDialog: preparing
					// DIALOG_GETTING_TRACK_INFO is what starts the fetch. The item is also saved
					// in onSaveInstanceState, so a recreated activity can carry on.
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			
			break;
		case DOWNLOAD_AND_PLAY_MENU_GROUP:

			// Cache the item and make it the new current item.

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				// Only downloadable, non-live items are cached. The third argument to download is
				// true here and false in the plain download group, matching the AUTOPLAY extra of
				// the intent fallback.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, true);
					} else {
						// Cache the item and autoplay via an intent.

						Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						// Without a bound cache service the request goes through startService,
						// which creates the service when needed. The DOWNLOAD and DELETE groups
						// use the same FROM_URI extra to name the item.
						intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
						startService(intent);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}

			break;
		case DOWNLOAD_MENU_GROUP:

			// Cache the item without making it the current item.

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, false);
						// Leaves the switch at once, skipping the intent fallback, and the method
						// still returns true.
						break;
					}

					// Cache the item and don't play it via an intent.

					Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
					startService(intent);
				}
			}

			break;
		case CANCEL_DOWNLOAD_MENU_GROUP:
			// Cancelling needs the bound service. Without it this group does nothing but still
			// reports the item as handled.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}

			break;
		case PLAY_MENU_GROUP:
			// PLAY and PLAY_NOW take the same path: move the current index and start that row in
			// the service.
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case PLAY_NOW_MENU_GROUP:
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case PAUSE_MENU_GROUP:

			// Pause playback, only for the current track.

			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

			break;
		case STOP_MENU_GROUP:

			// Stop playback, only for the current track.

			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			break;
		case REWIND_MENU_GROUP:

			// Move the track back to its start.

			if (audioService != null && playlist != null) {
				boolean updated;

				// If the row is the track the player holds, the player seeks to 0 and its stored
				// cache progress is zeroed. For any other row only the cache progress is zeroed,
				// which needs the cache service. updated records whether anything changed, so the
				// list is redrawn only then.
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
					}

					updated = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(index), 0);
					updated = true;
				} else {
					updated = false;
				}

				if (updated) {
					RecyclerView.Adapter adapter = trackList.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;
		case DELETE_MENU_GROUP:

			// Delete any previously downloaded data for this item.

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
						break;
					}

					// Delete the file via an intent to the cache service.

					Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
					startService(intent);
				}
			}

			break;
		default:
			// Unknown groups return the superclass result instead of true.
			return super.onContextItemSelected(item);
		}
		
		// Reached by every handled group, including those whose guard conditions failed.
		return true;
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					// Play the current item.
					
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0); // Regular playback.
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause/resume playback.

				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				// Stop playback.

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, previous and next go to the service, which
				// changes the track. Otherwise only the local current index moves, and the adapter
				// redraws to show the new highlight without starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Set the previous item, but don't start playing it, so the user can look through the list.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Set the next item, but don't start playing it, so the user can look through the list.
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Cycle shuffle mode.
				Playlist.ShuffleMode mode = loadShuffleMode();

				// The stored preference, not the playlist field, decides the current mode, so the
				// toggle stays correct even before any playlist exists.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle repeat mode.
				Playlist.RepeatMode mode = loadRepeatMode();

				// Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
				// OFF, with a toast naming each new mode.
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with a share icon; when sharing is hidden
		// it is removed from the menu entirely.
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);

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

		// Show the refresh action.
		if (needRefreshAction) {
			// The item is kept so showRefreshAction and hideRefreshAction can swap its action
			// view. If expansion began before the menu existed, startProgressWhenReady was set and
			// the spinner is shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady){
				showRefreshAction();
			}
		} else {
			// With no refresh item, showRefreshAction can only record startProgressWhenReady, and
			// hideRefreshAction has no view to clear.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancels any running track-info fetch and drops the pending item, so nothing is left to
		// resume for this instance.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled = true;
		
		switch (item.getItemId()) {
    	case R.id.goto_current_track:
    		// This item only shows a toast; it does not scroll the list.
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		break;
    	case R.id.refresh:
    		// Save the list scroll position and playlist state, then expand the playlist again.
    		
    		savePlaylistState();
    		expandPlaylist();

    		getAnalyticsEventName();
		    getActivityTitleForAnalytics();
		    
    		break;
    	case R.id.repeat_mode_all:
    		// The three repeat items count as handled only when a playlist exists; otherwise the
    		// superclass gets them.
    		if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        	} else {
        		handled = false;
        	}
    		
    		break;
    	case R.id.repeat_mode_off:
    		if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        	} else {
        		handled = false;
        	}
    		
    		break;
    	case R.id.repeat_mode_single:
    		if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        	} else {
        		handled = false;
        	}
    		
    		break;
    	case R.id.share:
			// Share now playing item.
			
			String nowPlaying = "";
			
			// With a track loaded, the service's now-playing text is used unless it is empty or
			// equals the no_track string. A remote item's URI is then added after a space; for
			// example, text "Song" and remote URI u give the listening_to text for "Song", then a
			// space and u.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();

				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, nowPlayingText);
				}

				// If it's a remote track, share the actual URL.
				
				AudioItem audioItem = audioService.getCurrentItem();

				if (audioItem != null && audioItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}

					nowPlaying += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = buildNowPlayingLabel(playlist.getCurrentItem());
			}
			
			// Last fallback: the listening_to text built from the app's label.
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
			}
			
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(i);
    		break;
    	case R.id.shuffle_mode_off:
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		// handled stays false, so after the mode changes the superclass also receives the
    		// item. The same holds for shuffle_mode_on.
    		handled = false;
    		break;
    	case R.id.shuffle_mode_on:
    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    		handled = false;
    		break;
    	case R.id.stop:
    		// Stop playback.

			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			break;
    	default:
    		handled = false;
    		break;
    	}
    	
    	// Short-circuit evaluation: the superclass sees the item only when this switch did not
    	// handle it.
    	return handled || super.onOptionsItemSelected(item);
    }
	
	@Override
	protected void onPause() {
		super.onPause();

		// Save the current scroll position of the list.
		
		savePlaylistState();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Two dialogs are driven from here. The track info dialog is filled from the trackInfo
		// fields, and preparing the progress dialog is what starts the metadata fetch.
		if (id == DIALOG_TRACK_INFO) {
			// Each optional section below shows its heading, divider and text when its value is
			// non-empty and hides all three otherwise. Dialogs created by onCreateDialog are
			// reused by showDialog, so without this an earlier track's values would stay visible.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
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
				} else {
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				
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
				} else {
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				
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
				} else {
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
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
				} else {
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				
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
						// The scroll is posted so it runs after layout, when the ScrollView knows
						// its content height. trackInfoScrollY is the offset saved in
						// onSaveInstanceState, or 0 for a fresh dialog.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) {
							scrollView.post(new Runnable() { 
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								} 
							});
						}
					}
				} else {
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The item is captured in a final local because the callbacks below run later, after
			// showTrackInfoDialog or the callback has already cleared pendingTrackInfoItem.
			final AudioItem item = pendingTrackInfoItem;
			
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Live stream: get the Shoutcast status page, unless it's the same one as last time.
					
					if (isDifferentFromLastHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
							@Override
							public void onTrackInfo(TrackInfo2 trackInfo) {
								showTrackInfoDialog(item, trackInfo);
							}

							@Override
							public void onError(String html, int errorCode) {
								// Only codes -3 and -1 (no status page) are remembered
								if (errorCode == -3 || errorCode == -1) {
									lastTrackInfoHtml = html;
								}
							}
						};
						MetadataFetchTask statusTask = new MetadataFetchTask(listener);
						// The task is kept in trackInfoTask so cancelling the progress dialog, or
						// destroying the activity, can cancel it.
						trackInfoTask = statusTask;
						statusTask.execute(new String[] { item.uri });
					} else {
						showTrackInfoDialog(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					// On a result the callback clears the task and the pending item, removes the
					// progress dialog, copies the fields and shows the info dialog with its scroll
					// reset to the top.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// The track's own tags fill artist, album and year; a track that
							// can't be read shows them blank.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTitle = item.title;
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					if (item.isAsset()) {
						// Assets. Use AssetFileDescriptor.
						
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						
						try {
							// Assets are opened relative to the playlist's folder when it has one.
							// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3"; with
							// a null or empty folder the uri is used alone.
							String filename = item.uri;
							String folder = (playlist != null ? playlist.folder : null);
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, which leads to the catch block below.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
							// The plain dialog is shown later through the handler rather than
							// inside this onPrepareDialog call. With a null TrackInfo2,
							// fillTrackInfo fills in only the title and the description.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// If there was an error, just show the plain track info.
										showTrackInfoDialog(item, null);
									}
								});
							}
						}
					} else {
						// URI. Use the URI.
						
						FileMetadataTask task = new FileMetadataTask(listener);
						// Items that are not assets pass their URI string to FileMetadataTask, and
						// the same callback finishes the flow.
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode.

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();

			if (shuffleMenu != null) {
				// The checked sub-items follow the stored preferences, which are read each time
				// the menu is prepared.
				Playlist.ShuffleMode mode = loadShuffleMode();

				shuffleItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		// Check the current repeat mode.
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();

			if (repeatMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int id;

				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}

				repeatItem = repeatMenu.findItem(id);

				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	int ringtoneType;
        
    	switch (requestCode) {
        case WRITE_RINGTONE_REQUEST_ID:
        	// A single permission is requested, so only index 0 is checked. An empty result array,
        	// as for an interrupted request, counts as a denial.
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	// Permission was granted.
        		
        		ringtoneType = RingtoneManager.TYPE_RINGTONE;
        		// pendingTrackIndex was saved by requestWritePermission before the permission
        		// prompt appeared.
        		setAsSound(pendingTrackIndex, ringtoneType);
        	}
        	
        	break;
        case WRITE_NOTIFICATION_REQUEST_ID:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	// Permission was granted.
        		
        		ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
        		setAsSound(pendingTrackIndex, ringtoneType);
        	}
        	
        	break;
        case WRITE_ALARM_REQUEST_ID:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	// Permission was granted.
        		
        		ringtoneType = RingtoneManager.TYPE_ALARM;
        		setAsSound(pendingTrackIndex, ringtoneType);
        	}
        	
        	break;
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;
        }
        
        // The pending values are cleared after every result, granted or denied, including request
        // codes passed to the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			// Reload or expand the playlist depending on the playlist manager's status.
			
			AdManager.refresh();
			// An EXPANDED status triggers a new expansion and a SAVED one reloads the file with
			// the one-day age limit; any other status leaves the list alone.
			PlaylistStatus status = Audio288551_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromDisk(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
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
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		// The pending item is written only while a fetch is in progress. On restore its presence
		// makes onCreate pass 0 instead of the one-day age limit to the playlist manager.
		if (pendingTrackInfoItem != null) {
			state.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		
		state.putString(STATE_LAST_BAD7_HTML, lastTrackInfoHtml);
		state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		
		// The dialog's live scroll offset is read from its view and also copied into
		// trackInfoScrollY.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		
		state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// The refresh flags survive recreation, so onCreateOptionsMenu can show the spinner again
		// if expansion is still running.
		state.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		state.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to audio service and get current item information.
		
		if (!serviceBound && !serviceBindRequested) {
			// Set before bindService so a second onStart, or playTrackAt, does not bind again
			// before the connection callback arrives.
			serviceBindRequested = true;

			// The bind intent carries the START action and PLAYER_TYPE 0. BIND_AUTO_CREATE creates
			// the service if it is not running, and playbackConnection receives the binder.
			Intent startIntent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0); // Regular playback.
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound alongside; its connection switches to this screen's cache
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Listen for broadcast messages from the audio service.
		
		if (audioServiceReceiver == null) {
			// Receivers are created once per start/stop cycle. onStop unregisters them and nulls
			// the fields, so the next onStart registers fresh ones.
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// Listen for broadcast messages from the SetRingtoneService.
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Listen for broadcast messages from the PlaylistManager.

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Until the bind completes, audioService is null and this disables the seek bar.
		// playbackConnection calls it again once connected.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Disconnect from services, but keep them running.

		// Save the playlist if it is expandable, unless the manager is already saving it.

		if (playlistExpandable && !Audio288551_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToDisk();
		}

		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		
		// Unbinding resets both bind flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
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

		// The timer is stopped and the time view forced visible, so the view is not left hidden
		// partway through a blink.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Cached view references are dropped; setTrackTitle and updateSeekBar look them up again
		// on the next start.
		trackTitleView = null;
		seekBar = null;

		// This also clears startProgressWhenReady, so a spinner request made before stopping is
		// not replayed.
		hideRefreshAction();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 means none was found. The controls keep their background, but text and
		// icon colors are still applied from textColor.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if (controls != null) {
				// Set the background color of the player controls.

				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint () {
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
	protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio288551_activity_title);
    }
    
    @Override
	protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
    }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
    @Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The result code is ignored; write-settings access is queried again directly.
    	switch (requestCode) {
    	case SETTINGS_PERMISSION_REQUEST_CODE:
    		// Check the flag again.

        	if (canWriteSettings()) {
        		// pendingRingtoneType holds a WRITE_*_REQUEST_ID set by requestSettingsPermission,
        		// so the flow resumes at the storage-permission step for the same track.
        		if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
            		// Writing system settings is allowed now; continue with the storage permission.
        			
        			requestWritePermission(pendingRingtoneType, pendingTrackIndex);
            	}
        	} else {
        		// No permission.
            	
        		pendingRingtoneType = -1;
                pendingTrackIndex = -1;
        	}
    	}
    	
    	// The superclass sees every result, including the settings one handled above.
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio288551_activity_title);
		
		// Lazy-load some of the layout.
		
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) keeps the id that the music_controls layout gives
			// its root instead of assigning the stub's id.
			musicControlsStub.setInflatedId(-1);
			View musicControlsView = musicControlsStub.inflate();
			
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		// Get the button views for the player controls.
		
		if (playButton == null) {
			// The play and pause buttons are cached in fields because updatePlayPauseButtons
			// toggles their visibility on every state change.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		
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
		
		// Initialize the track list.
		
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Declares that adapter changes don't alter the RecyclerView's own size, so updates skip a
		// full relayout.
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		// Parse saved state, if any.
		
		if (appLabelId == -1) {
			// -1 marks the label id as not yet resolved.
			appLabelId = AppInfo.getLabelId(this);
		}
		
		boolean playlistOnScreen = false;
		
		if (savedInstanceState != null) {
			// Restores the track info fields, status text and refresh flags saved in
			// onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastTrackInfoHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			
			if (pendingTrackInfoItem != null) {
				playlistOnScreen = true;
			}
			
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
		
		// Nothing restarts playback from the refresh path in refreshTrackList or
		// playbackConnection unless this flag is set again later.
		refreshPending = false;
		
		// While the playlist manager is not loading or expanding, the list is either loaded
		// through the playlist manager or built synchronously from the resource arrays. Otherwise
		// the flags come from saved state, unless this is a fresh start.
		if (!Audio288551_PlaylistManager.isLoadingOrExpanding(this)) {
			// Set whether the playlist is expandable based on the availability of information about the track files.

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio288551_track_types, R.array.Audio288551_track_files);

			// Expandable playlists load asynchronously. The reply arrives in
			// PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
			// triggers expandPlaylist.
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the saved playlist; don't accept an old one while track info is being shown.
				
				loadPlaylistFromDisk(showingTrackInfo || playlistOnScreen ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
			} else {
				// Build the playlist directly from the resource arrays.

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The resource arrays are expanded synchronously here, with the stored shuffle and
				// repeat modes and this activity's class name, so the list is ready before
				// onCreate returns.
				expander.path = "Audio288551/playlist_772388_703316_288551";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio288551_track_files, R.array.Audio288551_track_titles,
					R.array.Audio288551_track_descriptions, R.array.Audio288551_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();

				// The first call creates the adapter, and later calls only swap its playlist.
				refreshTrackList();
			}
		} else {
			// While the manager is busy, a fresh start derives the flags again, but after
			// recreation the restored flags stand.
			if (savedInstanceState == null) {
				// Set whether the playlist is expandable based on the availability of information about the track files.
				
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio288551_track_types, R.array.Audio288551_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// The spinner is requested now. If the menu is not built yet, this only sets
			// startProgressWhenReady.
			if (Audio288551_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Let the volume keys control the media volume.

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Content ad.

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		// Save the current display rotation.

		Display currentDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (currentDisplay != null) {
			// The rotation is recorded once per creation.
			displayRotation = currentDisplay.getRotation();
		}

		// -1 makes applyThemeColors resolve the active color from the toolbar theme rather than
		// from a swatch.
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The view is kept in a field because onPrepareDialog and onSaveInstanceState read the
			// views inside it.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag on OK or cancel stops onSaveInstanceState from
							// recording the dialog as open.
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Create a progress indicator.

			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			// Cancelling cancels the fetch and removes the dialog, so the next showDialog builds a
			// fresh one. With no task running, the cancel only closes it.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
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
    
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String nowPlayingText;
			String errorMessage;
			int seekPosition;
			
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this screen's playlist, so events
			// for another playlist do not touch these controls.
			if (isPlayingCurrentPlaylist()) {
				if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
					intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);

					// valueOf requires the STATE extra to name a PlaybackState constant exactly.
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Playing:
						updateSeekBar();

						updatePlayPauseButtons(true);
						
						// Stop blinking and keep the "current time" indicator visible.

						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						
						break;
					case Paused:
						updatePlayPauseButtons(false);
						
						// Blink the "current time" indicator while paused.

						if (blinkTimer != null) {
							blinkTimer.start();
						}
						
						break;
					// Preparing resets the progress to 0 and the time to 0:00 before the new track
					// reports a position.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						
						// Stop blinking and keep the "current time" indicator visible.

						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
					
						break;
					case Stopped:
						// Reset the seek bar and current time.

						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						
						updatePlayPauseButtons(false);
						
						// Stop blinking and keep the "current time" indicator visible.

						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						
						// After a stop the title is blanked unless it already shows the no_track
						// string.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					default:
						break;
					}

					// Change highlighted track.
					
					RecyclerView.Adapter adapter = trackList.getAdapter();
					
					// The redraw moves the highlighted row to match the new player state.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// A state change can alter which track is playing, streaming or paused, so the
					// cache states are reconciled again.
					updateCacheStates();
				} else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// SEEK_POSITION defaults to 0 when the extra is missing, and it is shown
						// in the same units as the seek bar's maximum.
						seekPosition = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					nowPlayingText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the no_track string. With the player stopped, any other
					// text is blanked unless the title already shows no_track. For example, a
					// stopped player reporting "Song" while the title reads "Song" leaves an empty
					// title.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}

					setTrackTitle(nowPlayingText);
				} else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
					errorMessage = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	private void updateCacheStates() {
		// Cancelling with interruption lets the old task's loop, which checks isCancelled each
		// pass, stop early.
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
		}
		cacheStateTask = new CacheStateTask();
		// host must be set before execute, because doInBackground reads the activity's fields
		// through it.
		cacheStateTask.host = this;
		cacheStateTask.execute();
	}

	final class CacheStateTask extends AsyncTask {
		Audio288551 host;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean updateDisplay;

			// The three references are read once into locals, so the loop uses one consistent set
			// even if the activity replaces its fields meanwhile.
			final Playlist playlist = host.playlist;
			final AudioService audioService = host.audioService;
			final AudioCacheService cacheService = host.cacheService;
			if (playlist != null && cacheService != null) {
				// Both network flags are read once per run and apply to every track in the loop.
				boolean cacheUsable = NetworkUtils.isCacheEnabled();
				boolean autodownload = NetworkUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean matchesAudioService = playlist.matches(audioService.getPlaylist());
					// When the playlists differ, each track is compared with AudioItem.empty().
					// Both later checks also test matchesAudioService, so no track is treated as
					// the current one in that case.
					AudioItem audioNowPlaying = matchesAudioService ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					updateDisplay = false;

					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isPlaying = audioItem.isSameAs(audioNowPlaying);

							// Reconcile the cache item state with the current state of the player.

							if (cacheService.contains(uri)) {
								// A complete flag is dropped when caching is unusable or the file
								// is gone from disk, and updateDisplay then requests a redraw.
								CacheItem cacheItem = cacheService.getItem(uri);

								// Forget the cached flag if the cached file can't be used.

								if (cacheItem.complete && !(cacheUsable && host.isCachedFileAvailable(uri))) {
									cacheService.setComplete(uri, false);
									updateDisplay = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// QUEUED items start downloading only when downloads are allowed.
								// A PLAYING or STREAMING mark on a track that is not the service's
								// current one is turned to STOPPED.
								if (autodownload && state == CacheItem.CacheState.QUEUED) {
									// Start a download for a queued item.

									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										cacheService.download(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matchesAudioService || !isPlaying)) {
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updateDisplay = true;
								}
							}

							// The current track then takes STREAMING, PLAYING or PAUSED from the
							// live player. A stopped player leaves that track's state unchanged.
							if (matchesAudioService && isPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										updateDisplay = true;
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										updateDisplay = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updateDisplay = true;
								}
							}
						}
					}
				} else {
					// No audio service.

					int count = playlist.size();
					updateDisplay = false;

					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;

							// Without a player, only stale complete flags are cleared.
							if (cacheService.contains(uri) && cacheService.getItem(uri).complete
									&& !(cacheUsable && host.isCachedFileAvailable(uri))) {
								cacheService.setComplete(uri, false);
								updateDisplay = true;
							}
						}
					}
				}
			} else {
				updateDisplay = false;
			}

			// The flag is boxed because the raw AsyncTask passes results as Object.
			return new Boolean(updateDisplay);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The cast matches the Boolean returned by doInBackground.
			Boolean updateDisplay = (Boolean)result;

			// Only update the display if the task wasn't cancelled.

			if (!isCancelled() && updateDisplay && host.trackList != null) {
				RecyclerView.Adapter adapter = host.trackList.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist loadedPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			String action = intent.getAction();
			
			// playlistsEqual is computed before the field is replaced. It is true when the service
			// has no playlist or its playlist matches the one shown so far.
			if ("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check if the current playlist matches the audio service's playlist.
				
				boolean playlistsEqual = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();
				// The manager hands the playlist over through its static current playlist, not
				// through the intent.
				loadedPlaylist = Audio288551_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Set the current repeat and shuffle modes.
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The order is: sync the service, rebind the adapter, update the icons, then
					// ask the manager to save the loaded list back to disk.
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIcons();
					savePlaylistToDisk();

					if (playlistsEqual) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();
					
					// Blink the "current time" indicator while paused.

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so expand it.

				expandPlaylist();
			} else if ("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same hand-over as PLAYLIST_LOADED, except that nothing is saved here; the
				// expansion intent already asked the manager to save.
				boolean playlistsEqual = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();
				loadedPlaylist = Audio288551_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Set the current repeat and shuffle modes.

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeIcons();

					if (playlistsEqual) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner is hidden after an expansion whether or not a playlist arrived.
				hideRefreshAction();
			} else if ("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name must match a PlaylistStatus constant exactly; only
				// ERROR_EXPANDING changes the screen, by hiding the spinner.
				String statusName = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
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
	
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrackAt(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry uses the row position as its item id, which onContextItemSelected reads back.
		// Track info appears only when the row has an item, and the ringtone entry only on devices
		// with a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
    		
    		if (item != null) {
    			menu.setHeaderTitle(item.title);
    			menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
    		} else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
			
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(SET_AS_RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationMenuEnabled) {
				menu.add(SET_AS_NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(SET_AS_ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private static String getAnalyticsEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text as "title (artist, album, year)", keeping only the parts that are
	 * present. Example: title "A", artist "B", year "2000" gives "A (B, 2000)". Remote tracks get their
	 * URI appended. Without a title the URI alone is used. The result is always wrapped in
	 * R.string.listening_to, even when empty.
	 */
	private String buildNowPlayingLabel(AudioItem item) {
		String text = "";
		
		if (item != null && item.title != null && item.title.length() > 0) {
			text = item.title;
			
			boolean hasArtist = item.artist != null && item.artist.length() > 0;
			boolean hasAlbum = item.album != null && item.album.length() > 0;
			boolean hasDate = item.year != null && item.year.length() > 0;
			
			// Further examples: with no artist, album "C" and year "1999", the text becomes "A (C,
			// 1999)"; with only a title it stays "A" with no parentheses.
			if (hasArtist || hasAlbum || hasDate) {
				text += " (";
				
				if (hasArtist) {
					text += item.artist;
					
					if (hasAlbum) {
		    			text += ", " + item.album;
		    		}
					
					if (hasDate) {
		    			text += ", " + item.year;
		    		}
				} else if (hasAlbum){
					text += item.album;
					
					if (hasDate) {
		    			text += ", " + item.year;
		    		}
				} else if (hasDate) {
					text += item.year;
				}
				
				text += ")";
			}
			
			if (item.isRemote()) {
				if (text.length() > 0) {
					text += " ";
				}

				text += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			// Without a title, the URI is used as it stands, remote or not.
			text =  item.uri;
		} else {
			text = "";
		}
		
		return getString(R.string.listening_to, text);
	}
    
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Set the shuffle mode in the playlists.

		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Entering SHUFFLE reorders the local list at once; returning to SEQUENTIAL only
				// changes the mode field.
				playlist.shuffle();
			}
		}

		Playlist otherPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (otherPlaylist != null) {
			otherPlaylist.shuffleMode = mode;

			// The service's list is reshuffled only when its order differs from the local one.
			// When both are the same object, or already share an order, the two stay aligned.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Don't reshuffle if it has the same order as this activity's playlist.

				if ((playlist != null ? !otherPlaylist.hasSameOrder(playlist) : true)) {
					otherPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Save the shuffle mode to the preferences.

		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, 0);

		// commit writes synchronously, so the next loadShuffleMode call, such as the one in
		// onPrepareOptionsMenu, sees the new value.
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				// The mode is stored by enum name, and loadShuffleMode parses it back with
				// valueOf.
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Set the repeat mode on the audio service and in the playlist.

		if (audioService != null) {
			// The service gets the mode through its setter, while the local playlist field is
			// assigned directly.
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Save the repeat mode to the preferences.

		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, 0);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			// SHUFFLE only changes the tint and keeps the current drawable; the other modes reset
			// the drawable and use the inactive tint.
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			// ONE_TRACK is the only mode with its own icon. OFF and ALL_TRACKS share a drawable
			// and differ only in tint.
			switch (mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateModeIcons() {
		// Both icons follow the stored preferences, not the playlist fields.
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}
	
	private boolean isDifferentFromLastHtml(String url) {
		// A null URL returns false.
		boolean isDifferent = false;

		if (url != null && !url.equals(lastTrackInfoHtml)) {
			isDifferent = true;
		}
		
		return isDifferent;
	}

	private boolean isCachedFileAvailable(String uri) {
		// False for a null or empty URI or without a cache service; otherwise it checks on disk
		// the path the cache service reports. CacheStateTask calls it on its background thread.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	private void refreshTrackList() {
		if (trackList != null) {
			// The first call creates the adapter, with this activity as click and context-menu
			// listener; later calls swap the playlist into it.
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288551));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the scroll position of the list.

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

			if (settings != null) {
				// With no saved index, the list scrolls to the top.
				int listIndex = settings.getInt(PREF_LIST_INDEX, 0);

				if (trackLayoutManager != null) {
					trackLayoutManager.scrollToPosition(listIndex);
				}
			}

			// The pending flag is cleared only when both a playlist and a service exist, so
			// otherwise the check runs again on a later refresh.
			if (refreshPending && playlist != null && audioService != null) {
				// Restart the playlist from the beginning if playback is stopped, or paused on another playlist.

				boolean playlist2IsPlaying = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlist2IsPlaying)) {
					playTrackAt(0);
				}

				refreshPending = false;
			}
		}

	}
	
	private void requestSettingsPermission(int ringtoneType, int trackIndex) {
		// Show our own dialog first; only show the system settings screen if the user asks for it in our own dialog.
		
		pendingRingtoneType = ringtoneType;
		// Both pending values must be set before the dialog, because onActivityResult resumes from
		// them after the settings screen closes.
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE: {
					// Request to write to system settings.

					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI points the settings screen at this app's own entry.
					intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
					startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE);
				}break;
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void requestWritePermission(int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		
		// Check if it has the permission to write to external storage.
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) {
			// After an earlier denial, an explanation dialog comes first. Its positive button
			// requests the permission, using pendingRingtoneType as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again.

				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRingtoneType still equals ringtoneType here, so
							// onRequestPermissionsResult maps the code back to the same sound
							// type.
							ActivityCompat.requestPermissions(Audio288551.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// The request code is the ringtone id itself, which onRequestPermissionsResult
				// uses to pick the RingtoneManager type.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Permission granted already.
			
			switch (ringtoneType) {
			// With the permission already granted, the sound is set at once and the pending values
			// are cleared, since no callback will follow.
			case WRITE_RINGTONE_REQUEST_ID:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case WRITE_NOTIFICATION_REQUEST_ID:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case WRITE_ALARM_REQUEST_ID:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private boolean canWriteSettings() {
		boolean result = true;

		// Runtime write-settings access exists from API 23 on, so older versions always report
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}
	
	private void applyThemeColors(int themeColor) {
		// -1 asks for the toolbar theme's text color. A resource id of 0 means the theme attribute
		// is missing, and activeColor keeps its previous value.
		if (themeColor == -1) {
			int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (id != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, id));
			}
		} else {
			activeColor = themeColor;
		}

		// The inactive color starts equal to the active one and is replaced by the theme's
		// secondary color when the toolbar theme resolves.
		inactiveColor = activeColor;
		
		// Derive the inactive color from the toolbar theme.
		
		int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (id != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, id), activeColor);
		}

		// Set the colors for the text and icons of the player controls.

		ImageView playIcon = (ImageView)findViewById(R.id.play);

		// Play, pause, prev, next and the time and title texts use the active color; the shuffle
		// and repeat buttons start inactive until their mode icons are updated.
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);

		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView)findViewById(R.id.track_title);

		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}

		TextView currentTimeText = (TextView)findViewById(R.id.time_current);

		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}

		ImageView prevIcon = (ImageView)findViewById(R.id.prev);

		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView)findViewById(R.id.next);

		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);

		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	private void setAsSound(int position, int type) {
		boolean isAllowed = false;
		AudioItem item = null;
		
		// Check if external storage is writable.

		String state = Environment.getExternalStorageState();

		// MEDIA_MOUNTED means read-write access; a read-only mount fails this check.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			isAllowed = true;
		}
		
		if (isAllowed) {
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					// Live streams are refused, with a toast naming the sound type.
					isAllowed = !item.type.isLiveStream();

					if (!isAllowed) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					isAllowed = false;
					
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				isAllowed = false;
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
		
		if (isAllowed && item != null) {
			// A ringtone needs a phone radio; notification and alarm sounds are set on any device.
			if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			} else {
				// The service receives the item, the playlist folder used to find asset files, and
				// the RingtoneManager type.
				String folder = playlist.folder;
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", folder);
				intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
		}
	}

	private String getRingtoneTypeName(int type) {
		String name = "";

		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		default:
			// Only the three RingtoneManager types are accepted; the callers here pass no others.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	private boolean hasTelephony() {
		// Defaults to true when no TelephonyManager is available.
		boolean result = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null) {
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}
	
	private boolean isPlayingCurrentPlaylist() {
		// True whenever the service holds a matching playlist, whether it is playing, paused or
		// stopped.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	// Hands the given playlist to the audio service, keeping the service's current track where possible.

	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// Callers assign the playlist field to newPlaylist beforehand. If the service
				// already holds an equal list, the index is left as is; a service list that does
				// not match the new one is not replaced, and the method returns early.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// Example: the service is at index 3 holding item X, but the new list has X at
					// index 5. The item at 3 differs, so indexOf finds 5, with a URI search as the
					// fallback when indexOf fails.
					int index = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only if it points, in the new list, at the
					// item actually loaded in the service. Otherwise the item is looked up again in
					// the new list.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index not found (-1) leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the player's state, so the adapter can mark the current row
				// correctly.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// The service always ends up with the new list, unless the early return above was
			// taken.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	private void loadPlaylistFromDisk(long maxAgeMillis) {
		// Ask the playlist manager to load the saved playlist.

		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.action.LOAD", null, this, Audio288551_PlaylistManager.class);
		// The manager loads this file and replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288551_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void savePlaylistState() {
		if (trackLayoutManager != null) {
			// -1 is returned when no row is fully visible, such as with an empty list, and is
			// stored as 0.
			int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}
			
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {
					// Save the index so we can recreate the list position.
					
					editor.putInt(PREF_LIST_INDEX, listIndex);

					// Save other playlist data.

					if (playlist != null) {
						// The player state is stored by enum name alongside the current index.
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
	
	private void expandPlaylist() {
		// Expand the playlist in the playlist manager via an intent so it doesn't block the UI thread.
		
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288551_PlaylistManager.class);
		// The expander is set up like the synchronous one in onCreate, with the stored shuffle and
		// repeat modes.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio288551/playlist_772388_703316_288551";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		// The built playlist goes into the manager's static field before the intent starts. The
		// intent carries only resource ids and the file name, and SAVE_AFTER_EXPANDING asks the
		// manager to save the result.
		Audio288551_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288551_track_files);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288551_track_titles);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288551_track_descriptions);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288551_track_types);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288551_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}
	
	private void savePlaylistToDisk() {
		// Ask the playlist manager to save the playlist.

		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.action.SAVE", null, this, Audio288551_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288551_playlist.json");
		// The playlist travels through the manager's static field, set before startService so the
		// manager finds it when it handles SAVE.
		Audio288551_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, 0);

		// Load the repeat mode from the preferences.

		if (settings != null) {
			// getString supplies OFF for a missing key, so the fallback chain below runs only when
			// getSharedPreferences returns null.
			mode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			// Get the repeat mode from the playlists.
			
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, 0);

		// Load the shuffle mode from the preferences.

		if (settings != null) {
			// Same pattern as loadRepeatMode, with SEQUENTIAL as the default.
			mode = Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			// Get the shuffle mode from the playlists.

			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	private void playTrackAt(int index) {
		// Update the current index in the playlist and start the track in the service.
		
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item is looked up through the adapter. Without an adapter or item nothing plays,
		// even though the playlist's current index has already moved.
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			// Autoplay is turned off before the explicit play intent is sent.
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index); // This is the playlist index.
			startService(intent);
			
			// Nulling the cached title view makes updateSeekBar set the title again from the
			// service.
			trackTitleView = null;
			
			// When not bound, as after onStop, the play intent itself is used to bind, and the
			// connection callback refreshes the seek bar.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	private void updateSeekBar() {
		// The view is looked up on each call, since onStop drops the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The maximum is the track duration, so positions from the service map
					// directly onto the bar.
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();

					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}

					// Polling starts only while playing. progressUpdater then schedules itself
					// every 1000 ms until the player stops playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Seek when the user drags the seek bar.

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser filters out the setProgress calls made by polling and
						// broadcasts; without it each update would seek the player.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The buttons are brought in line with the player each time the bar is refreshed.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the position once per tick and reschedules itself only while the service
			// reports playing.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}	
			}		
		}
	};
	
	private void setTrackTitle(String title) {
		// statusText mirrors the title for saved state and for the no_track checks in the
		// receiver.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void setCurrentTime(String text) {
		// The view is found on first use and cached; setTotalTime below follows the same pattern.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		// TrackInfo2.empty() is compared by reference, so only that instance counts as no data.
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String newLine = System.getProperty("line.separator");

			if (trackInfo.getSongTitle().length() > 0) {
				// With a song title, the dialog title is the item title, a blank line, then the
				// song title.
				trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// Set the track info from the Shoutcast status.

			trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
				+ newLine +
				getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
				getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
				getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
				getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			// Without status data, only the item title and description are shown.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always blank on this live-stream path.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo) {
		// The task and pending item are cleared at once, so the progress dialog's cancel listener
		// finds nothing to cancel.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			// The dialog work is posted to the handler, which was created with the activity on the
			// UI thread, so dialogs change there whatever thread calls this method.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}
	
	private void updatePlayPauseButtons(boolean playVisible) {
		// The pause button is shown only when playback is requested and the service holds this
		// playlist; in every other case the play button shows.
		if (playVisible && isPlayingCurrentPlaylist()) {
			// Hide the play button and show the pause button.
			
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}

			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			// Show the play button and hide the pause button.
			
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}

			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so rapid mode changes replace its text instead of stacking new
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void showRefreshAction() {
		// Show the progress indicator in the refresh menu item.
		
		if (refreshMenuItem != null) {
			// Replaces the icon with a progress view and clears the deferred request.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
			startProgressWhenReady = false;
		} else {
			// Wait until the menu is created to get the MenuItem object.
			
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshAction() {
		// Hide the progress indicator in the refresh menu item.

		if (refreshMenuItem != null) {
			// Restores the plain icon; with no menu item yet, only the deferred flag is cleared.
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		
		startProgressWhenReady = false;
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
	    // The same listener serves both buttons and tells them apart by the which argument;
	    // back-press cancellation goes to cancelListener.
	    new AlertDialog.Builder(this).
	    	setMessage(message).
	    	setPositiveButton(android.R.string.ok, dialogListener).
	    	setNegativeButton(android.R.string.cancel, dialogListener).
	    	setOnCancelListener(cancelListener).
	    	create().show();
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder, and the service is taken from its serviceRef.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			// Switches the service to this screen's cache file, then reconciles each track against
			// it.
			cacheService.switchCache("Audio288551_cache.dat");
			updateCacheStates();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// Only the bound flag and the loader are cleared; cacheService keeps its last
			// reference.
			cacheStateCallback = null;
		}
	};
	
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			updateSeekBar();
			
			// Blink the "current time" indicator while paused.

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Update the playlist from the audio service.
			
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				
				// A matching non-empty service playlist replaces the local one, so both sides
				// share one object and the adapter shows the service's current track.
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.matches(audioPlaylist)) {
						// The adapter is then pointed at the same instance.
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else { // The service has no playlist yet.
					// A service with no playlist, or an empty one, receives this screen's list
					// without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A refresh requested before the bind finished starts the list from track 0 now.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	
	/**
	 * Dialog ids used with showDialog, removeDialog and onCreateDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; renaming one loses that value on
	 * recreation.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	
	private String statusText;
	private boolean needRefreshAction;
	private boolean retainingInstance;

	private final Handler handler = new Handler();
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
    private View trackInfoView;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Non-null only while a track-info fetch is pending; it is saved and restored across
	 * recreation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	private CacheLoader cacheStateCallback;
	private PlayerType playerType = PlayerType.STREAM;
	private int displayRotation = -1;

	/**
	 * -1 until onCreate resolves the label id through AppInfo.
	 */
	int appLabelId = -1;
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * These flags gate both which context-menu and options-menu entries are created and whether
	 * their selections act.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	boolean showingTrackInfo;
	/**
	 * Volatile because the fetch listener that writes it may run off the UI thread.
	 */
	volatile String lastTrackInfoHtml;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private boolean startProgressWhenReady;
	private boolean refreshPending;
	private boolean playlistExpandable;
	/**
	 * Starts false, so the first blink tick hides the current time.
	 */
	private boolean blinkVisible = false;
}
