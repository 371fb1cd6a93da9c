/*
 * Shows a list of audio tracks with play, pause, skip, seek, shuffle and repeat controls, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloaded
 * copies. onStart binds both services and registers receivers for player, playlist manager and
 * ringtone broadcasts, and onStop undoes each of these steps. The playlist is either built inline
 * from resource arrays or loaded and expanded by Audio288669_PlaylistManager, whose static current
 * playlist passes lists in both directions. Shuffle and repeat modes are kept in shared
 * preferences. Context menus offer track info dialogs, sharing, and setting a track as a ringtone,
 * notification or alarm sound after permission checks.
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
 * The activity is the click listener for the transport buttons and, through PlaylistAdapter, the
 * listener for row taps and row context menus.
 */
public class Audio288669 extends AndromoActivity
								implements View.OnClickListener,
								PlaylistAdapter.ItemClickListener,
								PlaylistAdapter.TrackContextMenuListener {
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Cancels any running cache check before starting a new one, so only the newest task's
	 * onPostExecute passes its isCancelled check and redraws the list. It is called when the cache
	 * service connects and after each player state change.
	 */
	private void updateCacheStates() {
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
		}
		cacheStatusTask = new CacheStatusTask();
		cacheStatusTask.activity = this;
		cacheStatusTask.execute();
	}
	
	/**
	 * Background pass that reconciles the cache service's per-URL records with the disk and the
	 * player. It clears the complete flag of entries whose file is gone, starts queued background
	 * downloads, resets stale PLAYING or STREAMING states to STOPPED, and marks the service's
	 * current item as STREAMING, PLAYING or PAUSED. It returns whether anything changed, so the
	 * main thread redraws the list only then.
	 */
	final class CacheStatusTask extends AsyncTask {

		/**
		 * Set by updateCacheStates before execute. It is read on both the worker thread and the
		 * main thread.
		 */
		Audio288669 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// This runs off the UI thread, so playlist and the services are read once into locals;
			// the main thread may null or replace the fields while it runs.
			boolean changed = false;
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService cacheService = activity.cacheService;
			if ((playlist != null) && cacheService != null) {
				// Both settings are read once per pass. The first gates the on-disk existence
				// check and the second gates starting queued downloads.
				boolean deleteMissing = NetworkUtils.isCacheEnabled();
				boolean backgroundDownload = NetworkUtils.isDownloadAllowed();
				AudioItem playerItem = null;
				boolean isPlaylistCurrent = false;
				if (audioService != null) {
					// When the service plays a different list, playerItem is AudioItem.empty(),
					// and isPlaylistCurrent stays false. Any PLAYING or STREAMING entry in this
					// list is then reset below.
					isPlaylistCurrent = playlist.matches(audioService.getPlaylist());
					playerItem = isPlaylistCurrent ?
								audioService.getCurrentItem() :
								AudioItem.empty();
					int len = playlist.size();
					int ix = 0;
					// isCancelled is checked before each item, so a newer updateCacheStates call
					// or onStop ends the loop between items rather than mid-item.
					while ((ix < len) && !isCancelled()) {
						AudioItem item = playlist.getItem(ix);
						if (item != null) {
							String fileURL = item.uri;
							boolean isCurrentItem = item.isSameAs(playerItem);
							if (cacheService.contains(fileURL)) {
								CacheItem cacheItem = cacheService.getItem(fileURL);
								boolean completed = cacheItem.complete;
								if (completed) {
									// See if the file actually exists
									boolean exists = false;
					                // A completed entry keeps its complete flag only when this
					                // check runs and finds the file on disk. When the check is
					                // skipped, exists stays false and setComplete(false) is called
					                // for the entry.
					                if (deleteMissing && (cacheService != null)
					                			&& (fileURL != null) && (fileURL.length() > 0)) {
					                    File file = new File(cacheService.getFilePath(fileURL));
					                    exists = file.exists();
					                }
									if (!exists) {
										cacheService.setComplete(fileURL, false);
										changed = true;
									}
								}
								CacheItem.CacheState status = cacheItem.state;
								// With downloads allowed, a QUEUED entry whose item is
								// downloadable and not a live stream starts a download with both
								// flags false, the same flags the background-download context
								// action passes.
								if (backgroundDownload && (status == CacheItem.CacheState.QUEUED)) {
									// Start downloading it if we don't already have it
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											cacheService.download(item.uri, false, false);
										}
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING)
											|| (status == CacheItem.CacheState.STREAMING)) {
									// Make sure it's not supposed to be in this status
									if (!isPlaylistCurrent || !isCurrentItem) {
										// An entry marked PLAYING or STREAMING that the service is
										// not currently playing from this list is set back to
										// STOPPED.
										status = CacheItem.CacheState.STOPPED;
										cacheService.setStatus(fileURL, status);
										changed = true;
									}
								}
							}
							// The current item's state is taken from the service, whether or not
							// the cache already holds its URL. It becomes STREAMING or PLAYING
							// while playing, PAUSED while paused, and is left unchanged otherwise.
							if (isPlaylistCurrent && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(fileURL, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										cacheService.setStatus(fileURL, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused()) {
									cacheService.setStatus(fileURL, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
						++ix;
					}
				}
				else {
					// No audio service
					int len = playlist.size();
					int ix = 0;
					while ((ix < len) && !isCancelled()) {
						AudioItem item = playlist.getItem(ix);
						if (item != null) {
							String fileURL = item.uri;
							if (cacheService.contains(fileURL)) {
								CacheItem cacheItem = cacheService.getItem(fileURL);
								boolean completed = cacheItem.complete;
								if (completed) {
									// See if the file actually exists
									boolean exists = false;
					                if (deleteMissing && (cacheService != null)
					                			&& (fileURL != null) && (fileURL.length() > 0)) {
					                    File file = new File(cacheService.getFilePath(fileURL));
					                    exists = file.exists();
					                }
									if (!exists) {
										cacheService.setComplete(fileURL, false);
										changed = true;
									}
								}
							}
						}
						++ix;
					}
				}
			}
			// Boxed because the raw AsyncTask works with Object; onPostExecute casts it back.
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread and redraws every row when any cache record changed during
			// the pass.
			Boolean changed = (Boolean)result;
			if (!isCancelled()) {
				if (changed) {
					if (activity.recycler != null) {
						RecyclerView.Adapter adapter = activity.recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Mirrors player broadcasts onto the controls only while the service's playlist matches this
	 * screen's list. Broadcasts about another list are ignored entirely.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isPlayingCurrentPlaylist()) {
				if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
					String sStatus = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
					intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws IllegalArgumentException for a name outside
					// PlaybackState and NullPointerException when the extra is missing.
					AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(sStatus);
					switch (status) {
		                // Preparing refreshes the title, shows the pause button, stops the
		                // blinking clock and resets the bar and clock to 0:00 before playback
		                // starts.
		                case Preparing:
		                	if (audioService != null) {
		                		setTrackTitle(audioService.getNowPlayingText());
		                	}
		                	updatePlayButtons(true);
		                	if ((blinkTimer != null) && (currentTimeView != null)) {
		                		blinkTimer.stop();
		                		currentTimeView.setVisibility(View.VISIBLE);
		                	}
		                	if (seekBar != null) {
		                		seekBar.setProgress(0);
		                	}
		                	setCurrentTime("0:00");
		                    break;
		                // Paused starts the blinking clock, which keeps blinking until a later
		                // state stops the timer.
		                case Paused:
		                	updatePlayButtons(false);
		                	if (blinkTimer != null) {
		                		blinkTimer.start();
		                	}
		                    break;
		                case Playing:
		                	refreshSeekBar();
		                	updatePlayButtons(true);
		                	if ((blinkTimer != null) && (currentTimeView != null)) {
		                		blinkTimer.stop();
		                		currentTimeView.setVisibility(View.VISIBLE);
		                	}
		                    break;
		                case Stopped:
		                	// The seek bar field is nulled in onStop, so it may need to be looked
		                	// up again here.
		                	if (seekBar == null) {
		                		seekBar = (SeekBar)findViewById(R.id.seekbar);
		                	}
		                	if (seekBar != null) {
		                		seekBar.setProgress(0);
		                	}
		                	setCurrentTime("0:00");
		                	updatePlayButtons(false);
		                	if ((blinkTimer != null) && (currentTimeView != null)) {
		                		blinkTimer.stop();
		                		currentTimeView.setVisibility(View.VISIBLE);
		                	}
		                	// The title is cleared unless it already shows the no-track string.
		                	if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
		                		setTrackTitle("");
		                	}
		                    break;
		                default:
		                	break;
					}
					// Every state change redraws the rows and starts a new cache check, so row
					// marks and cache states follow the new player state.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					updateCacheStates();
				}
				else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The same position value sets both the bar progress and the formatted
						// clock text.
						int seekPosition = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						String sCurrentTime = TimeFormatter.format(seekPosition);
						setCurrentTime(sCurrentTime);
					}
				}
				else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no-track string. A non-empty text arriving while the
					// player is stopped is blanked, unless the title already shows the no-track
					// string.
					if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
						nowPlaying = getString(R.string.no_track);
					}
					else {
						if (audioService != null) {
							if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
										&& (statusText != null)
										&& (!statusText.equals(getString(R.string.no_track)))) {
		                		nowPlaying = "";
							}
						}
					}
					setTrackTitle(nowPlaying);
				}
				else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	/**
	 * Handles playlist manager results. A loaded or expanded list replaces the current one while
	 * keeping the user's shuffle and repeat modes. A failed load starts an expansion instead, and
	 * an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.selroren.dsfchgktjigbf.Audio288669.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced. It tells whether the service was playing
				// the old list or had no list at all, and only then is the new list pushed to the
				// service.
				boolean playListMatches = (audioService != null)
										&& ((audioService.getPlaylist() == null)
												|| (audioService.getPlaylist().matches(playlist)));
				// Keep the current shuffle and repeat modes
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				// The manager hands over the list through its static current playlist. A null list
				// leaves the screen unchanged.
				Playlist newList = Audio288669_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {    
					playlist = newList;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					applyPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the newly loaded list back through the manager's SAVE action.
					savePlaylistFile();
					if (playListMatches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Make sure the spot on the progress bar is correct
					refreshSeekBar();
					// A paused player restarts the blinking clock after the list swap.
					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
	                	if (blinkTimer != null) {
	                		blinkTimer.start();
	                	}
					}
                }
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the list again
				expandPlaylist();
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288669.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same replacement as for a loaded list, except that nothing is saved here and
				// the refresh spinner is stopped afterwards.
				boolean playListMatches = (audioService != null)
										&& ((audioService.getPlaylist() == null)
												|| (audioService.getPlaylist().matches(playlist)));
				// Keep the current shuffle and repeat modes
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist newList = Audio288669_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {    
					playlist = newList;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					applyPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playListMatches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Turn off the progress spinner
				stopRefreshSpinner();
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288669.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288669.PlaylistManager.broadcast.ERROR".equals(action)) {
				String sStatus = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
				if (sStatus != null) {
					// Only ERROR_EXPANDING has an effect. valueOf throws for a name outside
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
					switch (status) {
		                case ERROR_EXPANDING:
		                	// Turn off the progress spinner
		                	stopRefreshSpinner();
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
			}
			else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material"); //$NON-NLS-1$
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * A swatch color of -1 leaves the toolbar color and the controls background unchanged. The
	 * vibrant color goes to applyColors, where -1 means the tint is taken from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarVibrantColor) {
		if (toolbarSwatchColor != -1) {
			toolbarColor = toolbarSwatchColor;
			LinearLayout controlsOverlay = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsOverlay != null) {
				controlsOverlay.setBackgroundColor(toolbarColor); 
			}
		}
		
		applyColors(toolbarVibrantColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio288669_activity_title);
	}
	
	/**
	 * Handles the return from the system write-settings screen. When permission was granted, the
	 * pending set-as request is retried through checkAndSetAs; otherwise it is dropped. Other
	 * request codes go straight to the superclass.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent intent) {
		if (reqCode == MY_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
					checkAndSetAs(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(reqCode, resCode, intent);
	}
	
	/**
	 * These three codes are stored in pendingRequestCode and double as permission request codes,
	 * which onRequestPermissionsResult switches on to pick the sound type.
	 */
	private static final int WRITE_EXTERNAL_STORAGE_TYPE_RINGTONE = 1;
	private static final int WRITE_EXTERNAL_STORAGE_TYPE_NOTIFICATION = 2;
	private static final int WRITE_EXTERNAL_STORAGE_TYPE_ALARM = 3;
	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int MY_REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * -1 means no set-as request is waiting. Otherwise these hold the set-as code and the playlist
	 * position across the permission dialogs.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	
	/**
	 * Reads the shuffle mode saved by setShuffleMode, defaulting to SEQUENTIAL when none has been
	 * saved.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
															MODE_PRIVATE);
        if (prefs != null) {
        	// Enum.valueOf never returns null; it throws on an unknown name, so the fallback below
        	// is reached only when prefs is null.
        	shuffleMode = Playlist.ShuffleMode.valueOf(
        							prefs.getString("PLAYLIST_MODE",
        									Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
    		if (playlist != null) {
    			shuffleMode = playlist.shuffleMode; 
    		}
    		else if (audioService != null) {
    			shuffleMode = audioService.getShuffleMode();
    		}
    		else {
    			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
        }
		return shuffleMode;
	}
	
	/**
	 * Same lookup as getShuffleMode, for the REPEAT_MODE key, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
															MODE_PRIVATE);
        if (prefs != null) {
        	repeatMode = Playlist.RepeatMode.valueOf(
        						prefs.getString("REPEAT_MODE",
        										Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
    		if (playlist != null) {
    			repeatMode = playlist.repeatMode; 
    		}
    		else if (audioService != null) {
    			repeatMode = audioService.getRepeatMode();
    		}
    		else {
        		repeatMode = Playlist.RepeatMode.OFF;
    		}
        }
		return repeatMode;
	}
	
	/**
	 * Called from onPause and before a manual refresh. Stores the first fully visible row, the
	 * player state and the current track in this activity's own preferences; refreshList reads the
	 * row back to scroll the list.
	 */
	private void savePreferences() {
        // Save current list position to our app preferences
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1), as with an empty list, is stored as 0.
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LAST_LIST_INDEX_PREF, position);
                	if (playlist != null) {
                		editor.putString(PLAY_STATE_PREF, playlist.playerState.name());
                    	editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                	}
					// commit writes synchronously, so the values are stored before the caller
					// continues.
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Context menu group ids. Each menu item's group names the action and its item id carries the
	 * list position, which onContextItemSelected reads back.
	 */
	private static final int AUDIO_CONTEXT_MENU_SET_AS_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int AUDIO_CONTEXT_MENU_SET_AS_ALARM_SOUND = 3;
	private static final int AUDIO_CONTEXT_MENU_SHARE = 4; 
	private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6; 
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_TRACK_AND_PLAY = 11; 
	private static final int AUDIO_CONTEXT_MENU_BACKGROUND_DOWNLOAD_TRACK = 12; 
	private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD = 13; 
	private static final int AUDIO_CONTEXT_MENU_RESUME_TRACK = 14; 
	private static final int AUDIO_CONTEXT_MENU_PLAY_TRACK = 15; 
	private static final int AUDIO_CONTEXT_MENU_PAUSE_TRACK = 16; 
	private static final int AUDIO_CONTEXT_MENU_STOP_TRACK = 17; 
	private static final int AUDIO_CONTEXT_MENU_REPLAY_TRACK = 18; 
	private static final int AUDIO_CONTEXT_MENU_DELETE_TRACK = 19; 
	
	/**
	 * Adds the info entry only when the row has an item, then the set-as and share entries allowed
	 * by the can* flags. The ringtone entry also needs a telephony-capable device.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && isPhoneDevice()) {
				menu.add(AUDIO_CONTEXT_MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(AUDIO_CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(AUDIO_CONTEXT_MENU_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(AUDIO_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Repeat options take effect only with a playlist. Shuffle options apply without one but
	 * report unhandled, so the superclass also sees them. Unhandled ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
	        case R.id.repeat_mode_off:
	        	if (playlist != null) {
	        		setRepeatMode(Playlist.RepeatMode.OFF, null);
	        		handled = true;
	        	}
	        	break;
	        case R.id.repeat_mode_all:
	        	if (playlist != null) {
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        		handled = true;
	        	}
	        	break;
	        case R.id.repeat_mode_single:
	        	if (playlist != null) {
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        		handled = true;
	        	}
	        	break;
	        case R.id.shuffle_mode_off:
	        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		handled = false;
	        	break;
	        case R.id.shuffle_mode_on:
	        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        		handled = false;
	        	break;
	        case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
        		handled = true;
	        	break;
	       case R.id.refresh:
	    	    // The scroll position is saved first, so refreshList can restore it after the
	    	    // expanded list arrives.
	    	    savePreferences();
	        	expandPlaylist();
	            eventName();
	            getActivityTitleForAnalytics();
        		handled = true;
	        	break;
	        case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		handled = true;
	        	break;
	        // Share text is the service's now-playing text when it has a track, followed by the
	        // URI of a remote item. Otherwise it is this list's current item through
	        // describeNowPlaying, and otherwise the app label.
	        case R.id.share:
	        	String shareText = "";
	    		if ((audioService != null) && audioService.hasTrack()) {
	    			String sTitleOrURL = audioService.getNowPlayingText();
	    			if ((sTitleOrURL != null) && (sTitleOrURL.length() > 0)
	    					&& !sTitleOrURL.equals(getString(R.string.no_track))) {
	    				shareText = getString(R.string.listening_to, sTitleOrURL);
	    			}
	    			AudioItem playerItem = audioService.getCurrentItem();
	    			if ((playerItem != null) && playerItem.isRemote()) {
	    				if (shareText.length() > 0) {
	    					shareText += " ";
	    				}
	    				shareText = shareText + playerItem.uri;
	    			}
	    		}
	    		else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
	    			AudioItem playListItem = playlist.getCurrentItem();
	    			shareText = describeNowPlaying(playListItem);
	    		}
	            if (shareText.length() == 0) {
	            	shareText = getString(R.string.listening_to,
	   									AppInfo.getLabel(this, appLabelId));
	            }
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
        		handled = true;
	        	break;
	        default:
	        	handled = false;
	        	break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item); 
		}
		return handled;
	}
	
	/**
	 * Routes the transport and indicator buttons. Play hands this screen's playlist to the service
	 * and starts it at the list's current index, or at 0 without a list, so tapping play switches
	 * the player to this list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
            		audioService.setPlaylist(playlist);
            		audioService.startIndex = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					startService(startIntent);
		            eventName();
		            getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this list, the skip is sent to it. Otherwise only the
				// local cursor moves and the rows are redrawn; nothing is played.
				if (isPlayingCurrentPlaylist()) {
					Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Tapping toggles between SEQUENTIAL and SHUFFLE and shows a short message.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Tapping cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Decodes the group id as the action and the item id as the list position set in
	 * onCreateTrackContextMenu. Every known group reports handled even when its conditions fail;
	 * unknown groups and a position of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		if (position != -1) {
			int menuGroup = item.getGroupId();
			switch (menuGroup) {
				// Set-as actions need the system write-settings permission on Android M and later.
				// Without it, requestWriteSettings stores the request and offers to open the
				// settings screen.
				case AUDIO_CONTEXT_MENU_SET_AS_RINGTONE:
					if (canSetRingtone) {
						if (canWriteSettings()) {
							checkAndSetAs(WRITE_EXTERNAL_STORAGE_TYPE_RINGTONE, position);
						}
						else {
							requestWriteSettings(WRITE_EXTERNAL_STORAGE_TYPE_RINGTONE, position);
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
					if (canSetNotification) {
						if (canWriteSettings()) {
							checkAndSetAs(WRITE_EXTERNAL_STORAGE_TYPE_NOTIFICATION, position);
						}
						else {
							requestWriteSettings(WRITE_EXTERNAL_STORAGE_TYPE_NOTIFICATION, position);
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_SET_AS_ALARM_SOUND:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							checkAndSetAs(WRITE_EXTERNAL_STORAGE_TYPE_ALARM, position);
						}
						else {
							requestWriteSettings(WRITE_EXTERNAL_STORAGE_TYPE_ALARM, position);
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_SHARE:
					if (canShare) {
						Intent sendIntent = null;
						String shareText = "";
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null) {
								shareText = describeNowPlaying(item2);
                	        	if (shareText.length() == 0) {
                	        		shareText = getString(R.string.listening_to,
                											AppInfo.getLabel(this, appLabelId));
                	        	}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_TRACK_INFO:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							item2.type.isLiveStream();
							trackInfoItem = item2;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_DOWNLOAD_TRACK_AND_PLAY:
					// Downloads go to the bound cache service directly. Without a binding, the
					// same request is sent as an ACTION_DOWNLOAD service intent with the URI and
					// autoplay flag as extras. Non-downloadable items and live streams are
					// skipped.
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							if (item2.isDownloadable()) {
								if (!item2.type.isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(item2.uri, false, true);
									}
									else {
										// Use a service intent
										Intent downloadIntent = new Intent(ACTION_DOWNLOAD,
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item2.uri);
										downloadIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
										startService(downloadIntent);
									}
									eventName();
									getActivityTitleForAnalytics();
								}
							}
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_BACKGROUND_DOWNLOAD_TRACK:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							if (item2.isDownloadable()) {
								if (!item2.type.isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(item2.uri, false, false);
									}
									else {
										// Use a service intent
										Intent downloadIntent = new Intent(ACTION_DOWNLOAD,
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item2.uri);
										downloadIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
										startService(downloadIntent);
									}
								}
							}
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD:
					if ((playlist != null) && (cacheService != null)) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							cacheService.cancelDownload(item2.uri);
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_RESUME_TRACK:
					playTrack(position);
		            eventName();
		            getActivityTitleForAnalytics();
					break;
				case AUDIO_CONTEXT_MENU_PLAY_TRACK:
					playTrack(position);
		            eventName();
		            getActivityTitleForAnalytics();
					break;
				case AUDIO_CONTEXT_MENU_PAUSE_TRACK:
					// Pause and stop act only when the service is playing this list and the chosen
					// row is its current track.
					if ((audioService != null) && (playlist != null)
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case AUDIO_CONTEXT_MENU_STOP_TRACK:
					if ((audioService != null) && (playlist != null)
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case AUDIO_CONTEXT_MENU_REPLAY_TRACK:
					if ((audioService != null) && (playlist != null)) {
						boolean changed;
						// Replay on the current track seeks to 0 and resets the cache progress. On
						// another track only the cache progress is reset, and without a cache
						// service nothing changes.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								// Reset the cache progress to 0% too
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
						else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
		                    if (adapter != null) {
		                        adapter.notifyDataSetChanged();
		                    }
						}
					}
					break;
				// Deletes the cached copy directly, or through an ACTION_DELETE service intent
				// when the cache service is unbound.
				case AUDIO_CONTEXT_MENU_DELETE_TRACK:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(item2.uri);
							}
							else {
								// Use a service intent
								Intent deleteIntent = new Intent(ACTION_DELETE,
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item2.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public final void onItemClick(int position) {
		// Row taps play that row; a negative position is ignored.
		if (position >= 0) {
			playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
		}
	}
	
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate inflates the controls, wires the buttons and list, and restores dialog and menu
        // state. It then gets a playlist in one of three ways: wait for a manager load or
        // expansion already running, start a manager load for an expandable list, or build the
        // list inline.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio288669_activity_title);

        // When the stub inflates to nothing, it is hidden so it takes no space.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
    		stub.setLayoutResource(R.layout.music_controls);
    		// Let the inflated layout keep its own id
    	    stub.setInflatedId(View.NO_ID);
    	    View view = stub.inflate();
    	    if (view == null) {
    	    	stub.setVisibility(View.GONE);
    	    }
        }
    	// Play and pause are kept in fields because updatePlayButtons toggles their visibility;
    	// the other buttons are only wired to this listener.
    	if (playButton == null) {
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
        // recycler is assumed non-null from here on by playTrack and the receivers.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true); 
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        
        // appLabelId is cached; -1 means it has not been looked up yet.
        if (appLabelId == -1) {
        	appLabelId = AppInfo.getLabelId(this);
        }

        boolean getTrackInfo;
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			// A non-null item means a metadata fetch was under way, so the progress dialog's
			// prepare step fetches again.
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (trackInfoItem != null) {
				getTrackInfo = true;
			}
			else {
				getTrackInfo = showingTrackInfo;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_INFO_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        else {
        	getTrackInfo = false;
        }
        refreshPending = false;
        // Check first to see if the playlist is expanding or loading
        if (!Audio288669_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check to see if we need a local playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio288669_track_types, R.array.Audio288669_track_files);
            // An expandable list needs the refresh action and is loaded by the manager. The result
            // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            if (playlistExpandable) {
            	needRefreshAction = true;
        		// A pending fetch or an open info dialog makes the load use a max age of 0 instead
        		// of MILLISECS_PER_DAY (86,400,000 ms).
        		startPlaylistLoad((!showingTrackInfo && !getTrackInfo) ? MILLISECS_PER_DAY : 0);
            }
            else {
                // Build a playlist inline
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = ROOT_PLAYLIST_FOLDER;
                // The inline list is built from the four parallel resource arrays under the root
                // folder and shown at once, without the manager.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
	                        R.array.Audio288669_track_files,
	                        R.array.Audio288669_track_titles,
	                        R.array.Audio288669_track_descriptions,
	                        R.array.Audio288669_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
        	// While the manager is busy, a fresh start still decides whether the refresh action is
        	// needed, and a restart keeps the restored flag. The spinner shows only while an
        	// expansion runs.
        	if (savedInstanceState == null) {
                // Check to see if we need a local playlist
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio288669_track_types, R.array.Audio288669_track_files);
        		needRefreshAction = playlistExpandable;
        	}
        	if (Audio288669_PlaylistManager.isExpanding(this)) {
    			startRefreshSpinner();
        	}
        }
        
       setVolumeControlStream(AudioManager.STREAM_MUSIC);

       AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
       
		// The rotation seen at creation is recorded in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyColors take the tint from the toolbar theme until a swatch arrives.
		applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	// DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel aborts the
    	// fetch and forgets the item. DIALOG_SHOW_TRACK_INFO inflates the info layout into
    	// trackInfoView, which onPrepareDialog fills, and clears showingTrackInfo on OK or cancel.
    	Dialog dialog;
        switch (id) {
        case DIALOG_GETTING_TRACK_INFO:
        		ProgressDialog progress = new ProgressDialog(this);
        		dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // removeDialog discards the dialog, so the next request creates and
                        // prepares a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            break;
        case DIALOG_SHOW_TRACK_INFO:
    		LayoutInflater factory = LayoutInflater.from(this);
    		trackInfoView = factory.inflate(R.layout.audio_track_info, null);
    		dialog = new AlertDialog.Builder(this)
    					.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                                @Override
	                                public void onCancel(DialogInterface dialogInterface) {
	                                    showingTrackInfo = false;
	                                }
                                })
                        .create();
            break;
       default:
        	dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
       super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_GETTING_TRACK_INFO:
			// Preparing the progress dialog starts the fetch: live streams query stream metadata,
			// and assets and files read their tags. Each path ends in showTrackInfo or in the tag
			// callback, which close this dialog and open the info dialog.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose last fetch failed, as recorded in lastBadHtml, skips the
					// network and shows the item's own details.
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String html, int errorCode) {
								// The failing URL is remembered, so the next request for the same
								// stream skips the network fetch. The empty info that follows a
								// failure is shown by onTrackInfo.
								lastBadHtml = item.uri;
							}
						};
						MetadataFetchTask loader = new MetadataFetchTask(listener);
						trackInfoTask = loader;
						loader.execute(new String[]{item.uri});
					}
					else {
						// Known to have no stream info
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else {
					trackInfoItem = item;
					// Tag callback for assets and files. Unlike showTrackInfo, it swaps the
					// dialogs without posting to the handler.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// A track that can't be read shows the item's own title and
							// description; otherwise its tags fill artist, album and year.
							if (info == null) {
								showTrackInfo(item, TrackInfo2.empty());
								return;
							}
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							updateTrackInfo(item, TrackInfo2.empty());
							// Tags are applied after updateTrackInfo because it clears artist,
							// album and year.
							trackInfoArtist = info.artist;
							trackInfoAlbum = info.album;
							trackInfoYear = info.year;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_SHOW_TRACK_INFO);
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;
						try {
							String fullURL = item.uri;
							// Asset URIs are relative to the playlist folder. Example: folder
							// music and uri a.mp3 open music/a.mp3; a null or empty folder opens
							// the uri unchanged.
							String folder = (playlist != null ? playlist.folder : null);
							if ((folder != null) && !"".equals(folder)) { //$NON-NLS-1$
								fullURL = folder + "/" + fullURL; //$NON-NLS-1$
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullURL)});
						} catch (IOException e) {
							// When the asset can't be opened, the info dialog still shows the
							// item's own title and description; the dialog work is posted to the
							// handler.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
							}
						}
					}
					else {
						FileMetadataTask urlTask = new FileMetadataTask(listener);
						trackInfoTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// With no item to fetch, the progress dialog is removed after this call returns,
				// by posting to the handler.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
        case DIALOG_SHOW_TRACK_INFO:
       		// Fills the info layout from the trackInfo* fields. Artist, album, year, stream status
       		// and description each hide their heading, divider line and text when empty and show
       		// them otherwise; a missing title shows the no-title text.
       		if (showingTrackInfo && (trackInfoView != null)) {
          		TextView titleText = (TextView)trackInfoView
        					.findViewById(R.id.title_text);
      			if (titleText != null) {
      				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
      					titleText.setText(trackInfoTitle);
      				}
      				else {
      					titleText.setText(getString(R.string.track_has_no_title));
      				}
      			}
           		View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
           		View artistLine = trackInfoView.findViewById(R.id.artist_line);
           		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
           		if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
           			if (artistLabel != null) {
           				artistLabel.setVisibility(View.GONE);
           			}
           			if (artistLine != null) {
           				artistLine.setVisibility(View.GONE);
           			}
               		if (artistText != null) {
               			artistText.setVisibility(View.GONE);
               		}
           		}
           		else {
           			if (artistLabel != null) {
           				artistLabel.setVisibility(View.VISIBLE);
           			}
           			if (artistLine != null) {
           				artistLine.setVisibility(View.VISIBLE);
           			}
           			if (artistText != null) {
           				artistText.setText(trackInfoArtist);
           				artistText.setVisibility(View.VISIBLE);
               		}
           		}
           		View albumLabel = trackInfoView.findViewById(R.id.album_heading);
           		View albumLine = trackInfoView.findViewById(R.id.album_line);
           		TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
           		if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
           			if (albumLabel != null) {
           				albumLabel.setVisibility(View.GONE);
           			}
           			if (albumLine != null) {
           				albumLine.setVisibility(View.GONE);
           			}
           			if (albumText != null) {
           				albumText.setVisibility(View.GONE);
           			}
           		}
           		else {
           			if (albumLabel != null) {
           				albumLabel.setVisibility(View.VISIBLE);
           			}
           			if (albumLine != null) {
           				albumLine.setVisibility(View.VISIBLE);
           			}
           			if (albumText != null) {
           				albumText.setText(trackInfoAlbum);
           				albumText.setVisibility(View.VISIBLE);
           			}
           		}
           		View yearLabel = trackInfoView.findViewById(R.id.year_heading);
           		View yearLine = trackInfoView.findViewById(R.id.year_line);
           		TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
           		if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
           			if (yearLabel != null) {
           				yearLabel.setVisibility(View.GONE);
           			}
           			if (yearLine != null) {
           				yearLine.setVisibility(View.GONE);
           			}
           			if (yearText != null) {
           				yearText.setVisibility(View.GONE);
           			}
           		}
           		else {
           			if (yearLabel != null) {
           				yearLabel.setVisibility(View.VISIBLE);
           			}
           			if (yearLine != null) {
           				yearLine.setVisibility(View.VISIBLE);
           			}
           			if (yearText != null) {
           				yearText.setText(trackInfoYear);
           				yearText.setVisibility(View.VISIBLE);
           			}
           		}
           		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
           		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
           		TextView shoutcastInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
           		if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
	       			if (shoutcastHeading != null) {
	       				shoutcastHeading.setVisibility(View.GONE);
	       			}
	       			if (shoutcastLine != null) {
	       				shoutcastLine.setVisibility(View.GONE);
	       			}
                  		if (shoutcastInfoText != null) {
                  			shoutcastInfoText.setVisibility(View.GONE);
                  		}
           		}
           		else {
           			if (shoutcastHeading != null) {
           				shoutcastHeading.setVisibility(View.VISIBLE);
           			}
           			if (shoutcastLine != null) {
           				shoutcastLine.setVisibility(View.VISIBLE);
           			}
           			if (shoutcastInfoText != null) {
           				shoutcastInfoText.setText(trackInfoShoutcast);
           				shoutcastInfoText.setVisibility(View.VISIBLE);
           			}
           		}
           		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
           		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
           		TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
           		if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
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
           		else {
           			if (descriptionHeading != null) {
           				descriptionHeading.setVisibility(View.VISIBLE);
           			}
           			if (descriptionLine != null) {
           				descriptionLine.setVisibility(View.VISIBLE);
           			}
           			if (descriptionText != null) {
           				descriptionText.setText(trackInfoDescription);
           				descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView
                                                                .findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the text is laid out.
                        // trackInfoScrollY is 0 for a new dialog and the saved offset after a
                        // restart.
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
       		}
            break;
        }
    }

    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Pins the share item to the toolbar when showShareAction is set. The refresh item is kept
    	// only when needRefreshAction is set; if the spinner was requested before the menu
    	// existed, it is started now.
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);			
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
        	refreshItem = menu.findItem(R.id.refresh);
        	if (startProgressWhenReady) {
            	startRefreshSpinner();
            }
        }
        else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Checks the submenu entries that match the saved shuffle and repeat modes each time the
    	// menu opens. An unknown repeat mode checks OFF.
    	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
		    	MenuItem menuItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
		    										subMenu.findItem(R.id.shuffle_mode_off) :
		    										subMenu.findItem(R.id.shuffle_mode_on);
		    	if (menuItem != null) {
		    		menuItem.setChecked(true);
		    	}
	    	}
    	}
    	
    	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    	if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
		    	MenuItem menuItem = null;
		    	switch (repeatMode) {
			    	case OFF:
			    		menuItem = subMenu.findItem(R.id.repeat_mode_off);
			    		break;
			    	case ONE_TRACK:
			    		menuItem = subMenu.findItem(R.id.repeat_mode_single);
			    		break;
			    	case ALL_TRACKS:
			    		menuItem = subMenu.findItem(R.id.repeat_mode_all);
			    		break;
			    	default:
			    		menuItem = subMenu.findItem(R.id.repeat_mode_off);
	    		}
		    	if (menuItem != null) {
		    		menuItem.setChecked(true);
		    	}
	    	}
    	}
    	return super.onPrepareOptionsMenu(menu);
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
    protected void onPause() {
        super.onPause();
        // The list position and play state are stored on every pause.
        savePreferences();
        retainingInstance = false;
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the activity as being kept for a configuration change; onPause clears the flag
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
    
    @Override
    protected void onStop() {
        // Undoes onStart. It saves the playlist if the manager is not already saving or expanding,
        // stops the cache check, unbinds both services, unregisters the three receivers and stops
        // the blinking clock. The title view and seek bar are nulled so they are looked up again
        // on return.
        super.onStop();
        
        if (playlistExpandable && !Audio288669_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheStatusTask != null) {
        	cacheStatusTask.cancel(true);
        	cacheStatusTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // bindRequested is reset too, so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Each receiver is unregistered and nulled, which lets onStart register a new one.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
		// Cancels an unfinished metadata fetch. The service reference is dropped after the
		// superclass teardown.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
    	// Release the service reference
    	audioService = null;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves dialog and menu state for onCreate. The info dialog's scroll offset is read from
        // the live view only while it is shown; otherwise the key is left out and onCreate reads
        // 0.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
	    if (showingTrackInfo && (trackInfoView != null)) {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
	        	trackInfoScrollY = scrollView.getScrollY();
	        	outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
	        }
	    }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_INFO_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// bindRequested stops a second bind while the first connection is still pending.
		if (!serviceBound && !bindRequested) {
			// Bind to the service, creating it if needed
		    bindRequested = true;
			// The player is bound with its START action and player type 0; BIND_AUTO_CREATE
			// creates the service when it is not running.
			Intent startIntent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		
		// The cache service is bound alongside; its connection switches to this screen's cache
		if (!cacheBound) {
			// The cache service is bound whenever no binding is held; its connection switches the
			// service to this screen's cache file.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		// Register to receive messages from service
		if (audioReceiver == null) {
			// Each receiver is created and registered only when its field is null, matching
			// onStop, which unregisters the receiver and nulls the field.
			IntentFilter commonFilter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
			commonFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			commonFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
			commonFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
			commonFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
			commonFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, commonFilter);
			}
		}

		// Register to receive messages from service
		if (ringtoneReceiver == null) {
			IntentFilter commonFilter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
			commonFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			commonFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, commonFilter);
			}
		}

		// Register to receive messages from service
		if (playlistReceiver == null) {
			IntentFilter commonFilter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288669.PlaylistManager.broadcast.PLAYLIST_LOADED");
			commonFilter.addAction("com.selroren.dsfchgktjigbf.Audio288669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			commonFilter.addAction("com.selroren.dsfchgktjigbf.Audio288669.PlaylistManager.broadcast.PLAYLIST_SAVED");
			commonFilter.addAction("com.selroren.dsfchgktjigbf.Audio288669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			commonFilter.addAction("com.selroren.dsfchgktjigbf.Audio288669.PlaylistManager.broadcast.ERROR");
			commonFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, commonFilter);
			}
		}
		// Syncs the bar with the service if it is already bound. Otherwise the bar is disabled
		// until onServiceConnected calls this again.
		refreshSeekBar();
	}

	private void refreshSeekBar() {
		// Looks the seek bar up on each call. Only when the service plays this list is the bar
		// enabled, sized to the track's duration and positioned, with a listener that seeks on
		// user drags; a playing track also starts the one-second progress updater.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// See if the service has a current track
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getPosition();
					// A position of -1 from the service shows progress 0 and 0:00.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						String sCurrentTime = TimeFormatter.format(currentTime);
						setCurrentTime(sCurrentTime);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total time.
					if (totalTime != -1) {
						String sTotalTime = TimeFormatter.format(totalTime);
						setTotalTime(sTotalTime);
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// progressUpdater reposts itself every 1000 ms while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
		
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
		
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// User drags update the clock even when another list is playing, but they
						// seek only when the service plays this list.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String sCurrentTime = TimeFormatter.format(progress);
							setCurrentTime(sCurrentTime);
						}
					}
				});
				updatePlayButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void updatePlayButtons(boolean allowPauseButton) {
		// Pause replaces play only when the caller allows it and the service plays this list;
		// otherwise play is shown and pause is hidden.
		boolean showPauseButton = allowPauseButton && isPlayingCurrentPlaylist();
		if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
					playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Asset folder used as the root path for both inline and expanded playlists.
	 */
	private static final String ROOT_PLAYLIST_FOLDER = "Audio288669/playlist_772388_703316_288669"; //$NON-NLS-1$
	
	/**
	 * Dialog ids for showDialog: 3 is the progress dialog and 2 the info dialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	
    /**
     * Keys in this activity's getPreferences file, written by savePreferences.
     */
    private static final String LAST_LIST_INDEX_PREF = "listIndex"; //$NON-NLS-1$
	private static final String PLAY_STATE_PREF = "playerState"; //$NON-NLS-1$
	private static final String CURRENT_TRACK_PREF = "currentTrack"; //$NON-NLS-1$
	
	/**
	 * Instance state keys written in onSaveInstanceState and read in onCreate.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo"; //$NON-NLS-1$
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html"; //$NON-NLS-1$
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo"; //$NON-NLS-1$
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle"; //$NON-NLS-1$
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum"; //$NON-NLS-1$
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist"; //$NON-NLS-1$
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear"; //$NON-NLS-1$
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast"; //$NON-NLS-1$
	private static final String TRACK_INFO_INFO_KEY = "TrackInfoDescription"; //$NON-NLS-1$
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady"; //$NON-NLS-1$
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction"; //$NON-NLS-1$
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable"; //$NON-NLS-1$
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY"; //$NON-NLS-1$
    private static final String STATUS_TEXT_KEY = "StatusText"; //$NON-NLS-1$

	/**
	 * serviceBound is true from onServiceConnected until unbind or disconnect. bindRequested is
	 * true from the bind call until onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Playlist playlist;
	@SuppressWarnings("unused")
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Flags read when building and handling the track context menu.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	int appLabelId = -1;
	private boolean showShareAction = true;
	private boolean needRefreshAction;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Colors for the controls, replaced by applyColors. tintColor is used for active icons and
	 * texts, dimColor for inactive indicators.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;
	
	private int toolbarColor;
	
	private boolean refreshPending;
	private boolean retainingInstance;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheLoader cacheObserver;
	/**
	 * Created with the activity, on its thread, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    private static boolean flag = true;

	/**
	 * Track info state is shared between the dialog callbacks, the metadata tasks and the saved
	 * instance state. trackInfoItem is non-null while a fetch is pending.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	AudioItem trackInfoItem;
	/**
	 * Set in the stream fetch's error callback to the failing URI and compared in isNewBadHtml.
	 */
	volatile String lastBadHtml;
	private String statusText;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * View fields are looked up on first use, and some are nulled in onStop to force a fresh
	 * lookup.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	private Toast toast = null;
	
    /**
     * Returns audio_event.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$
    }

    /**
     * Counts as a phone when there is no TelephonyManager or its phone type is not
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneDevice() {
    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
	/**
	 * Builds title (album, year, artist) with only the parts present, adds a space and the URI for
	 * remote items, and falls back to the URI when the title is empty. Example: title Song, album
	 * A, no year, artist B gives Song (A, B).
	 */
	private String describeNowPlaying(AudioItem item) {
		String sDescription = ""; //$NON-NLS-1$
		if (item != null) {
			sDescription = item.title;
			if ((sDescription == null) || (sDescription.length() <= 0)) {
				sDescription = item.uri;
				if ((sDescription != null) && (sDescription.length() > 0)) {
					sDescription = item.uri;
				}
				else {
					sDescription = ""; //$NON-NLS-1$
				}
			}
			else {
				String album = item.album;
				String year = item.year;
				String artist = item.artist;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				if (hasAlbum || hasYear || hasArtist) {
					sDescription += " ("; //$NON-NLS-1$
					if (hasAlbum) {
						sDescription += album;
						if (hasYear) {
							sDescription += ", " + year; //$NON-NLS-1$
						}
						if (hasArtist) {
							sDescription += ", " + artist; //$NON-NLS-1$
						}
					}
					else if (hasYear) {
						sDescription += year;
						if (hasArtist) {
							sDescription += ", " + artist; //$NON-NLS-1$
						}
					}
					else if (hasArtist) {
						sDescription += artist; 
					}
					sDescription += ")"; //$NON-NLS-1$
				}
				if (item.isRemote()) {
					if (sDescription.length() > 0) {
						sDescription += " "; //$NON-NLS-1$
					}
					sDescription = sDescription + item.uri;
				}
			}
		}
		// The result is wrapped in the listening_to string even when the description is empty.
		return getString(R.string.listening_to, sDescription);
	}
	
	/**
	 * Stores the request, then asks for WRITE_EXTERNAL_STORAGE, with an explanation dialog first
	 * when Android suggests one. When the permission is already granted, it starts setting the
	 * sound and clears the request. The permission request code is the set-as type, which
	 * onRequestPermissionsResult uses to pick the sound type.
	 */
	private void checkAndSetAs(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation first, then request the permission
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio288669.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			switch (requestCode) {
				case WRITE_EXTERNAL_STORAGE_TYPE_RINGTONE:
					startSetAs(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case WRITE_EXTERNAL_STORAGE_TYPE_NOTIFICATION:
					startSetAs(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case WRITE_EXTERNAL_STORAGE_TYPE_ALARM:
					startSetAs(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private boolean canWriteSettings() {
		// Check if we can continue
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				|| Settings.System.canWrite(this);
	}

	/**
	 * The positive button opens the system write-settings screen for this package, and the result
	 * returns through onActivityResult with MY_REQUEST_WRITE_SETTINGS. Cancel or dismiss drops the
	 * pending request.
	 */
	private void requestWriteSettings(int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf")); //$NON-NLS-1$
								startActivityForResult(intent, MY_REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one click listener, which tells them apart by the button id it
		// receives.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Finishes a storage permission request for the stored position; a denial does nothing more.
	 * The pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_TYPE_RINGTONE: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case WRITE_EXTERNAL_STORAGE_TYPE_NOTIFICATION: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case WRITE_EXTERNAL_STORAGE_TYPE_ALARM: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Label for a RingtoneManager type, used in error toasts. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType); //$NON-NLS-1$
		}
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * for ringtones a phone device. Each failure shows a toast; otherwise SetRingtoneService
	 * receives the item, the playlist folder and the sound type.
	 */
	private void startSetAs(int index, int ringtoneType) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live streams can't be set as a sound
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age passed for normal playlist loads.
	 */
	private static final int MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
	
	/**
	 * Asks the playlist manager to load the saved playlist file, passing the age limit in
	 * milliseconds.
	 */
	private void startPlaylistLoad(long maxAgeInMilliSecs) {
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288669.PlaylistManager.action.LOAD", null, this, Audio288669_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
		startService(intent);
	}
	
	/**
	 * Seeds the manager's static current playlist with a fresh expander-built list, then asks the
	 * manager to expand from the four resource arrays and save afterwards. PLAYLIST_EXPANDED, or
	 * an ERROR with status ERROR_EXPANDING, stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288669.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288669_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = ROOT_PLAYLIST_FOLDER;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio288669_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio288669_track_files);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio288669_track_titles);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio288669_track_descriptions);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio288669_track_types);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Also records the text in statusText, which is saved across restarts and compared with the
	 * no-track string.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Creates the adapter on first use or gives it the current playlist, then scrolls to the row
	 * saved by savePreferences. With refreshPending set, the first track starts when the service
	 * is stopped, or paused on another list.
	 */
	private void refreshList() {
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
			    // Activity doubles as tap listener and context menu
				// creation listener
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288669);
				recycler.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Set position from saved prefs
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int lastIndex = prefs.getInt(LAST_LIST_INDEX_PREF, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(lastIndex);
				}
			}
			if (refreshPending && (playlist != null) && (audioService != null)) {
				// Restart playback if the service is stopped, or paused on another list
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
								&& !isCurrentPlaylist)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}
	
	/**
	 * Hands a newly loaded list to the service. When the service holds a different list that
	 * matches the new one, its current track is carried over and its player state copied in; a
	 * non-matching service list is left as is and nothing is pushed. isEqualTo is checked against
	 * the playlist field, which callers set to this same list first.
	 */
	private void applyPlaylist(Playlist playlist) {
		if ((audioService != null) && (playlist != null)) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				AudioItem item = null;
				if (!audioServicePlaylist.isEqualTo(this.playlist)) {
					if (!audioServicePlaylist.matches(playlist)) {
						// Not a copy of the list, so leave it alone
						return;
					}
					// Try to carry over the current track
					int newIndex = -1;
					int prevIndex = audioServicePlaylist.getCurrentIndex();
					// The old index is trusted only when the item at that index in the new list is
					// the item the service is playing. Otherwise the old index may point at a
					// different track after reordering.
					boolean prevItemMatches = (prevIndex != -1)
								&& AudioItem.areSame(playlist.getItem(prevIndex),
											audioService.getCurrentItem());
					// Example: the service was on index 3 and the new list moved that track to 5.
					// Index 3 no longer holds it, indexOf finds 5, and the new list's cursor moves
					// to 5.
					if (!prevItemMatches) {
						item = audioService.getCurrentItem();
						if (item != null) {
							// Search by item first
							newIndex = playlist.indexOf(item);
							if (newIndex == -1) {
								// Try again by using file URL as a key
								newIndex = playlist.indexOfUri(item.uri);
							}
						}
					}
					else {
						newIndex = prevIndex;
					}
					// When neither the item nor its URI is found, the new list keeps its own
					// cursor.
					if (playlist.isValidIndex(newIndex)) {
						playlist.setCurrentIndex(newIndex);
					}
				}
				// Reached for an equal or matching service list; copies the player state onto the
				// new list.
				playlist.playerState = audioService.getPlaybackState();
			}
			// Set the new list even if there's no valid index into it
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Moves the list cursor, then, when the adapter has an item there and the service is bound,
	 * gives the list to the service and sends a play action with the track index. trackTitleView
	 * is cleared so refreshSeekBar sets the title again; if the binding was lost, the play intent
	 * also rebinds.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				String tag = audioService.getPlayAction();
	    		Intent intent = new Intent(tag, null, this, audioService.getClass());
	    		intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
				startService(intent);
        		trackTitleView = null;
	            if (!serviceBound) {
	    		    bindRequested = true;
	    			bindService(intent, playerConnection, BIND_AUTO_CREATE);
	            }
	            else {
	            	refreshSeekBar();
	            }
			}
		}
	}

	/**
	 * Sets the mode on this list and on the service's list, shuffling each on SHUFFLE. The
	 * service's list is reshuffled only when its order differs from this list's. The mode is saved
	 * under PLAYLIST_MODE, where getShuffleMode reads it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!audioServicePlaylist.hasSameOrder(playlist)) {
						audioServicePlaylist.shuffle();
					}
				}
				else {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
	    SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
															MODE_PRIVATE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	        	editor.putString("PLAYLIST_MODE", shuffleMode.name());
	            editor.commit();
	    	}
	    }
	    if ((messageText != null) && (messageText.length() > 0)) {
	    		showToast(messageText);
	    }
	}
	
	/**
	 * Sets the repeat mode on the service and this list, updates the indicator, and saves the mode
	 * under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
	    SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
															MODE_PRIVATE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
            	editor.putString("REPEAT_MODE", repeatMode.name());
            	editor.commit();
	    	}
	    }
	    if ((messageText != null) && (messageText.length() > 0)) {
    		showToast(messageText);
	    }
	}
	
	/**
	 * SHUFFLE tints the current icon with tintColor; every other mode resets the shuffle icon and
	 * dims it.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
           	switch (shuffleMode) {
           		case SHUFFLE:
           			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
           			break;
           		case SEQUENTIAL:
               		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               		shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
           			break;
           		default:
               		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
           			shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
           			break;
           	}
		}
	}
	
	/**
	 * ONE_TRACK shows the repeat-one icon tinted, ALL_TRACKS the repeat icon tinted, and OFF or
	 * any other mode the repeat icon dimmed.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
           	switch (repeatMode) {
           		case ONE_TRACK:
           			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
           			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
           			break;
           		case ALL_TRACKS:
           			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
           			repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
           			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
           			break;
           		case OFF:
           			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
           			repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
           			break;
           		default:
           			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
           			repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
           			break;
           	}
		}
	}
	
	/**
	 * One Toast is reused, so quick taps replace the message instead of queueing several.
	 */
	private void showToast(String messageText) {
		if ((messageText != null) && (messageText.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(messageText);
				toast.show();
			}
		}
	}

	/**
	 * True when the service and this list both exist and the service's list matches this one. Most
	 * control updates depend on this test.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean status = false;
		if ((audioService != null) && (playlist != null)) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			status = playlist.matches(audioServicePlaylist);
		}
		return status;
	}
	
	/**
	 * Toggles the current-time text between visible and invisible on each tick while paused. The
	 * first tick hides it, since blinkVisible starts false.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;
	
	/**
	 * Moves the bar and clock to the service's position and reposts itself after 1000 ms only
	 * while playing, so it stops by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int startPosition = audioService.getPosition();
					if (startPosition != -1) {
						seekBar.setProgress(startPosition);
						setCurrentTime(TimeFormatter.format(startPosition));
					}
					else {
						seekBar.setProgress(startPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * When bound, keeps the service reference, syncs the seek bar and blinking clock, then
	 * reconciles playlists. A matching service list replaces this screen's list and adapter data,
	 * so both use one object; a service with no list or an empty one receives this list. The
	 * indicators then show the saved modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Set a progress update
            refreshSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            	if (blinkTimer != null) {
            		blinkTimer.start();
            	}
            }

            // Initialize player state if already prepared (e.g. screen has been rotated)
            if ((playlist != null) && (audioService != null)) {
            	Playlist audioServicePlaylist = audioService.getPlaylist();
        		if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
        			if (playlist.matches(audioServicePlaylist)) {
        				playlist = audioServicePlaylist;
        				audioService.startIndex = 0;
        				audioService.setAutoPlay(false);
        				PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        				if (adapter != null) {
        					adapter.setPlaylist(audioServicePlaylist);
        				}
        			}
        		}
        		else {
		        	// Service doesn't have a playlist yet - set it
            		audioService.setPlaylist(playlist);
    				audioService.startIndex = 0;
    				audioService.setAutoPlay(false);
        		}
        		if (refreshPending) {
        			// Start the new list
        			playTrack(0);
        			refreshPending = false;
        		}
        	}
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	// Only the flag is cleared; audioService keeps its reference until onDestroy.
        	serviceBound = false;
        }
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Switches the cache service to this screen's cache file before the first status check
            // runs.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            
            // Make sure the preferred cache name is used
            cacheService.switchCache(CACHE_FILENAME);
            updateCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	cacheBound = false;
        	cacheObserver = null;
        }
	};

	/**
	 * File names used with the cache service and the playlist manager.
	 */
	private static final String CACHE_FILENAME = "Audio288669_cache.dat"; //$NON-NLS-1$
    private static final String PLAYLIST_FILENAME = "Audio288669_playlist.json"; //$NON-NLS-1$
    
    private boolean cacheBound;
	private CacheStatusTask cacheStatusTask;
	
    /**
     * Service actions used when the cache service is not bound.
     */
    private static final String ACTION_DOWNLOAD = "com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.selroren.dsfchgktjigbf.AudioCache.action.DELETE";

	@Override
	protected void onRestart() {
		// Returning to the activity refreshes ads and, for expandable lists, continues from the
		// manager's last status. EXPANDED expands again, and SAVED reloads the file with a one-day
		// age limit.
		super.onRestart();
        if (playlistExpandable) {
			AdManager.refresh();
        	PlaylistStatus status = Audio288669_PlaylistManager.readStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
        	}
        	else if (status == PlaylistStatus.SAVED) {
	    		startPlaylistLoad(MILLISECS_PER_DAY);
        	}
        }
	}

	/**
	 * If the refresh item does not exist yet, startProgressWhenReady defers the spinner to
	 * onCreateOptionsMenu; the flag is saved across restarts.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
			startProgressWhenReady = false;
		}
    	else {
    		startProgressWhenReady = true;
    	}
	}
	
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}
	
    /**
     * The list goes to the manager through its static current playlist before the SAVE action is
     * sent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288669.PlaylistManager.action.SAVE", null, this, Audio288669_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio288669_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	/**
	 * Tints the transport buttons and time texts with tintColor and the shuffle and repeat
	 * indicators with dimColor. -1 takes tintColor from the toolbar theme's text color. dimColor
	 * is the theme's secondary color for that tint, or the tint itself when the theme can't be
	 * resolved.
	 */
	private void applyColors(int currentSwatchColor) {
		if (currentSwatchColor == -1) {
			// Use the toolbar color instead
			int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (styleResId != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleResId));
			}
		}
		else {
			tintColor = currentSwatchColor;
		}
		dimColor = tintColor;
		int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (styleResId != 0) {
			dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, styleResId), tintColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(tintColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(tintColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(tintColor);
		}
	}
	
	/**
	 * True for any non-null URI other than the last stream whose fetch failed.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null) && !html.equals(lastBadHtml);				
	}
	
	/**
	 * Fills the trackInfo* fields. With real stream metadata, compared by reference against the
	 * shared empty instance, the title gains the song title and the stream section lists status,
	 * listeners, peak, maximum and bitrate. Otherwise only the item title is used and the stream
	 * section is empty. Artist, album and year are cleared here.
	 */
	private void updateTrackInfo(AudioItem item, TrackInfo2 metadata) {
		if ((metadata != null) && (metadata != TrackInfo2.empty())) {
			String separator = System.getProperty("line.separator"); //$NON-NLS-1$
			// Example: item title Radio and song title Tune give Radio, a blank line, then Tune.
			if (metadata.getSongTitle().length() > 0) { 
				trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast =
				(metadata.online != 0 ?
					getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline))
				+ separator
				+ getString(R.string.metadata_current_listeners,
						metadata.currentListeners, metadata.uniqueListeners)
				+ separator
				+ getString(R.string.metadata_peak_listeners,
						metadata.peakListeners)
				+ separator
				+ getString(R.string.metadata_max_listeners,
						metadata.maxListeners)
				+ separator
				+ getString(R.string.metadata_bitrate,
						metadata.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = ""; //$NON-NLS-1$
		}
		trackInfoAlbum = ""; //$NON-NLS-1$
		trackInfoArtist = ""; //$NON-NLS-1$
		trackInfoYear = ""; //$NON-NLS-1$
		trackInfoDescription = item.description;
	}
	
	/**
	 * May be called from fetch callbacks, so the dialog work is posted to the handler. Clearing
	 * trackInfoItem first means a later save no longer records a fetch in progress.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										updateTrackInfo(item, metadata);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_SHOW_TRACK_INFO);
										isNewBadHtml(item.uri);
									}
							});
		}
	}

}
