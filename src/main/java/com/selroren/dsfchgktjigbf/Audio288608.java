/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback by binding to AudioService and sending it action
 * intents. The playlist is either built at once from resource arrays or, when expandable, loaded
 * and expanded by Audio288608_PlaylistManager, which answers through broadcasts handled by
 * PlaylistManagerReceiver. AudioCacheService is bound alongside for downloads and per-track cache
 * states, which CacheStatusTask reconciles in the background. The service references set by the
 * two ServiceConnections are shared by nearly every method, so service-dependent code null-checks
 * them; onStart binds and registers the receivers and onStop undoes both. Shuffle and repeat modes
 * persist in shared preferences, and track info runs through dialog 3 (progress) and then dialog 2
 * (details).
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

import com.selroren.dsfchgktjigbf.AudioService.PlaybackState;
import com.selroren.dsfchgktjigbf.CacheItem.CacheState;
import com.selroren.dsfchgktjigbf.Playlist.AdvanceReason;
import com.selroren.dsfchgktjigbf.Playlist.PlaylistExpander;
import com.selroren.dsfchgktjigbf.Playlist.ShuffleMode;
import com.selroren.dsfchgktjigbf.Playlist.ExpandMode;
import com.selroren.dsfchgktjigbf.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio288608 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Last text passed to setTrackTitle; kept even when the title view is missing so it can be
	 * saved in the instance state and shown again by onCreate, and compared with the no-track
	 * string when playback stops.
	 */
	private String statusText;
	/**
	 * Vertical scroll offset of the description in dialog 2; read from the ScrollView in
	 * onSaveInstanceState, reapplied by a posted runnable in onPrepareDialog, and reset to 0
	 * whenever new info is shown.
	 */
	int descriptionScrollY;
	/**
	 * The trackInfo* strings feed the sections of dialog 2; onPrepareDialog hides a section whose
	 * string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from the moment showTrackInfo opens dialog 2 until the user presses OK or cancels it;
	 * gates the dialog filling and the scroll-offset save.
	 */
	boolean showingTrackInfo;
	/**
	 * A live-stream URI for which isNewHtml answers false, so onPrepareDialog skips the metadata
	 * fetch for it and shows only the basic info; saved across re-creation.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched; set before showDialog(3) and cleared when the fetch ends
	 * or is cancelled. When it survives re-creation, onCreate reloads the playlist with a max age
	 * of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata fetch, if any; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True when the playlist comes through Audio288608_PlaylistManager rather than being built
	 * directly; decides whether the refresh action is shown, whether onStop saves the playlist and
	 * whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Set when the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner then.
	 */
	private boolean startRefreshWhenReady;
	/**
	 * Keeps the refresh item in the options menu; without it onCreateOptionsMenu removes the item.
	 */
	private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate looks the label up; used for the fallback share text.
     */
    int labelId = -1;
    private int toolbarColor;

	/**
	 * pendingType and pendingIndex hold a sound request waiting on a permission: type 1 ringtone,
	 * 2 notification, 3 alarm (the context-menu group codes) and the track position. -1 in either
	 * means no request; every path resets both once it finishes.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private static boolean initialized = true;
	/**
	 * Static, so one checker serves every instance of this activity; used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();
	/**
	 * Asks for track 0 to start once both the service and the playlist are ready;
	 * onServiceConnected and refreshList consume it. onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new mode message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private int themeColor = 0xdfffffff;
	private int iconTint = 0xdfffffff;
	/**
	 * serviceBound is true once onServiceConnected ran; serviceBinding is true while a bind is
	 * pending, so onStart does not issue a second bind before the first connects.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private Playlist currentPlaylist;
	private CacheLoader audioInfoTask;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	private View dialogView;
	/**
	 * Current phase of the blinking play-time text; flipped on each blink tick.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int initialRotation = -1;
	/**
	 * At most one cache check is kept; updateCacheStates cancels the previous task before starting
	 * another.
	 */
	private CacheStatusTask cacheStatusTask;
	private boolean cacheBound;
	/**
	 * The refresh menu item, or null before the menu is created or when the item was removed; the
	 * spinner methods act through it.
	 */
	private MenuItem refreshItem;
	
	/**
	 * On connect, the activity and the service settle on one playlist: if the service already
	 * holds a non-empty playlist that matches ours, the activity adopts the service's instance so
	 * both share the same object; if the service holds none or an empty one, ours is handed over.
	 * A non-empty playlist that does not match is left alone, so another list keeps playing.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder and its serviceRef read to get the service
			// object directly; any other binder type would make this cast throw
			// ClassCastException.
			Audio288608.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Audio288608.this.serviceBound = true;

			// Update the play position
			Audio288608.this.updateSeekBar();
			
			Playlist servicePlaylist = null;
			
			// A service already paused on connect makes the play time start blinking, matching the
			// Paused broadcast handling.
			if (Audio288608.this.audioService.getPlaybackState() == PlaybackState.Paused) {
				// Start the blink timer
				if (Audio288608.this.blinkTimer != null) {
					Audio288608.this.blinkTimer.start();
				}
			}

			if (Audio288608.this.currentPlaylist != null && Audio288608.this.audioService != null) {
				servicePlaylist = Audio288608.this.audioService.getPlaylist();
				
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service already has a playlist
					if (Audio288608.this.currentPlaylist.matches(servicePlaylist)) {
						// The service's playlist is the same as ours.  Use the service's.
						Audio288608.this.currentPlaylist = servicePlaylist;
						// startIndex 0 and autoplay off go with each playlist hand-over in this
						// class, so a later play request names its track through the TRACK_INDEX
						// extra.
						Audio288608.this.audioService.startIndex = 0;
						Audio288608.this.audioService.setAutoPlay(false);
						
						// The adapter is pointed at the adopted instance so the rows show the
						// service's current index and order.
						PlaylistAdapter adapter = (PlaylistAdapter)Audio288608.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service doesn't have a playlist.  Set ours.
					Audio288608.this.audioService.setPlaylist(Audio288608.this.currentPlaylist);
					Audio288608.this.audioService.startIndex = 0;
					Audio288608.this.audioService.setAutoPlay(false);
				}
				
				// Runs only when a playlist exists, since playTrack(0) needs one to set the index
				// on; the flag is cleared afterwards so it fires once.
				if (Audio288608.this.pendingAutoPlay) {
					Audio288608.this.playTrack(0);
					Audio288608.this.pendingAutoPlay = false;
				}
			}
			
			// Update our UI
	        Audio288608.this.updateShuffleIcon(Audio288608.this.getShuffleMode());
	        Audio288608.this.updateRepeatIcon(Audio288608.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the audioService reference and serviceBinding are
			// left as they are.
			Audio288608.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Same binder-cast pattern as the audio connection.
			Audio288608.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio288608.this.cacheBound = true;
			
			// Selects this screen's cache file before any cache query, so updateCacheStates reads
			// the entries for this playlist.
			Audio288608.this.cacheService.switchCache("Audio288608_cache.dat");
			Audio288608.this.updateCacheStates();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio288608.this.cacheBound = false;
			Audio288608.this.audioInfoTask = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible, which makes a paused
	 * position flash; started on Paused and stopped on Preparing, Playing, Stopped and in onStop,
	 * each stop also forcing the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio288608.this.currentTimeView != null) {
				if (Audio288608.this.blinkOn) {
					Audio288608.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio288608.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio288608.this.blinkOn = !Audio288608.this.blinkOn;
			}
		}
	});

	/**
	 * Polls the service for the play position once a second. A position of -1 means there is none,
	 * so the text shows 0:00. It re-posts itself on the seek bar only while the service reports
	 * playing, so the chain ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (Audio288608.this.audioService != null) {
				int position;
				
				if (Audio288608.this.seekBar != null) {
					position = Audio288608.this.audioService.getPosition();
				
					if (position != -1) {
						Audio288608.this.seekBar.setProgress(position);
						Audio288608.this.setCurrentTime(TimeFormatter.format(position));
					}
					else {
						Audio288608.this.seekBar.setProgress(position);
						Audio288608.this.setCurrentTime("0:00");
					}
					
					if (Audio288608.this.audioService.isPlaying()) {
						Audio288608.this.seekBar.postDelayed(Audio288608.this.progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as the -1 a RecyclerView reports for an item no longer bound,
		// are ignored.
		if (position >= 0) {
			this.playTrack(position);
			getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position)) {
			AudioItem item = this.currentPlaylist.getItem(position);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && this.hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio288608_activity_title);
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
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with a fixed "material" argument.
		return Audio288608.parentReachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingType != -1 && this.pendingIndex != -1) {
					this.checkRingtonePermission(this.pendingType, this.pendingIndex);
				}
			} else {
				this.pendingType = -1;
				this.pendingIndex = -1;
			}
		}
		
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
		
			if (id == R.id.play) {
				if (this.audioService != null) {
					// Play hands over this screen's playlist first, so pressing play always
					// switches the service to this list, starting at the playlist's current index
					// (0 when there is no playlist).
					this.audioService.setPlaylist(this.currentPlaylist);
					this.audioService.startIndex = 0;
	
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
	
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", (this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0));
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, previous goes to the service;
				// otherwise only the local cursor moves and the rows are redrawn to show the new
				// current track.
				if (this.isPlayingThisPlaylist()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					
					this.startService(intent);
				} else {
					if (this.currentPlaylist != null) {
						this.currentPlaylist.previous();
						
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					
					this.startService(intent);
				} else {
					if (this.currentPlaylist != null) {
						this.currentPlaylist.next(AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes and shows the matching toast.
				if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF on each tap.
				RepeatMode repeatMode = this.getRepeatMode();
				
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int position = item.getItemId();
		boolean result = true;
		
		if (position != -1) {
			switch (item.getGroupId()) {
			// Setting a sound needs two grants in turn: the write-settings right, checked here,
			// then the storage permission, checked in checkRingtonePermission. The group code 1, 2
			// or 3 travels through both steps as the pending type.
			case 1: // Set ringtone
				if (this.ringtoneEnabled) {
					if (canWriteSettings()) {
						checkRingtonePermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2: // Set notification sound
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						checkRingtonePermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3: // Set alarm sound
				if (this.alarmEnabled) {
					if (canWriteSettings()) {
						checkRingtonePermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4: // Share
				if (this.shareEnabled) {
					Intent shareIntent = null;

					if (this.currentPlaylist != null) {
						AudioItem audioItem = this.currentPlaylist.getItem(position);

						if (audioItem != null) {
							// The share text names the track; an empty result falls back to a line
							// naming the app.
							String listeningText = this.getListeningText(audioItem);

							if (listeningText.length() == 0) {
								listeningText = this.getString(R.string.listening_to, AppInfo.getLabel(this, this.labelId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			case 6: // Track info
				if (this.currentPlaylist != null) {
					AudioItem audioItem = this.currentPlaylist.getItem(position);
					
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The item is stored before showDialog(3) because onPrepareDialog for
						// dialog 3 reads trackInfoItem to start the fetch.
						this.trackInfoItem = audioItem;
						this.showDialog(3);
					}
				}
				break;
			case 11: // Download and play
				if (this.currentPlaylist != null) {
					AudioItem audioItem = this.currentPlaylist.getItem(position);
		
					// Only downloadable items that are not live streams are fetched. With the
					// cache service bound the call is direct; otherwise an intent starts the
					// service with the item URI and the autoplay flag, which mirrors the third
					// argument of the direct call.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
			
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
							this.startService(intent);
						}
			
						getEventName();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			case 12: // Download only
				if (this.currentPlaylist != null) {
					AudioItem audioItem = this.currentPlaylist.getItem(position);
		
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
			
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			case 13: // Cancel download
				// Cancelling needs the bound cache service; there is no intent path here.
				if (this.currentPlaylist != null && this.cacheService != null) {
					AudioItem audioItem = this.currentPlaylist.getItem(position);
					
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14: // Play
				// Groups 14 and 15 both start the chosen track.
				this.playTrack(position);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 15: // Play
				this.playTrack(position);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 16: // Pause
				// Pause is sent only when the service holds a playlist matching ours and the
				// chosen row is its current track, so pausing a row that is not playing does
				// nothing.
				if (this.audioService != null && this.currentPlaylist != null) {
					Playlist audioPlaylist = this.audioService.getPlaylist();
					boolean pausePlaylist = false;
					
					if (this.currentPlaylist.matches(audioPlaylist)) {
						if (this.currentPlaylist.isCurrentIndex(position)) {
							pausePlaylist = true;
						}
					}
					
					if (pausePlaylist) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);

						Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						
						this.startService(intent);
					}
				}
				break;
			case 17: // Stop
				if (this.audioService != null && this.currentPlaylist != null) {
					Playlist audioPlaylist = this.audioService.getPlaylist();
					boolean stopPlaylist = false;
					
					if (this.currentPlaylist.matches(audioPlaylist)) {
						if (this.currentPlaylist.isCurrentIndex(position)) {
							stopPlaylist = true;
						}
					}
					
					if (stopPlaylist) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);

						Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						
						this.startService(intent);
					}
				}
				break;
			// For the playing track the service seeks to 0 and the stored cache progress is
			// zeroed; for any other track only the stored progress is zeroed, which needs the
			// cache service. The rows are redrawn only when something changed.
			case 18: // Rewind to start of track
				if (this.audioService != null && this.currentPlaylist != null) {
					Playlist audioPlaylist = this.audioService.getPlaylist();
					boolean resetPlaylist = false;
					boolean updateUI = false;
					
					if (this.currentPlaylist.matches(audioPlaylist)) {
						if (this.currentPlaylist.isCurrentIndex(position)) {
							resetPlaylist = true;
						}
					}
					
					if (resetPlaylist) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						updateUI = true;
						
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.currentPlaylist.getUri(position), 0);
						}
					} else {
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.currentPlaylist.getUri(position), 0);
							updateUI = true;
						}
					}
					
					if (updateUI) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy directly when the cache service is bound, else through a
			// DELETE intent to it.
			case 19: // Delete cached file
				if (this.currentPlaylist != null) {
					AudioItem audioItem = this.currentPlaylist.getItem(position);
				
					if (audioItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean restoredTrackInfo = false;
		
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio288608_activity_title);
		
		// Inflate the music controls stub
	    ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
	    if (musicControlsStub != null) {
	        musicControlsStub.setLayoutResource(R.layout.music_controls);
	        // NO_ID leaves the inflated root with whatever ID its own layout gives it, instead of
	        // an override from the stub.
	        musicControlsStub.setInflatedId(View.NO_ID);
	        View inflated = musicControlsStub.inflate();
	        if (inflated == null) {
	            // A failed inflation hides the stub so no empty space is left.
	            musicControlsStub.setVisibility(View.GONE);
	        }
	    }
	
	    if (this.playButton == null) {
	    	this.playButton = (ImageButton)this.findViewById(R.id.play);
	    }
	
	    if (this.playButton != null) {
	    	this.playButton.setOnClickListener(this);
	    }
	    
	    if (this.pauseButton == null) {
	    	this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
	    }

	    if (this.pauseButton != null) {
	    	this.pauseButton.setOnClickListener(this);
	    }

	    ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
	    
	    if (prevButton != null) {
	    	prevButton.setOnClickListener(this);
	    }
	
	    ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
	    
	    if (nextButton != null) {
	    	nextButton.setOnClickListener(this);
	    }
	
	    ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
	    
	    if (shuffleIndicator != null) {
	    	shuffleIndicator.setOnClickListener(this);
	    }
	
	    ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
	    
	    if (repeatIndicator != null) {
	    	repeatIndicator.setOnClickListener(this);
	    }
	    
	    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView its size does not depend on the adapter contents,
        // so adapter changes do not trigger a full relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.labelId == -1) {
        	this.labelId = AppInfo.getLabelId(this);
        }

        // Restore our state from a previous instance, if possible.
        if (savedInstanceState != null) {
        	this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	restoredTrackInfo = (this.trackInfoItem != null);
    		this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		this.descriptionScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	this.statusText = savedInstanceState.getString("StatusText");
        	
        	if (this.statusText != null) {
        		this.setTrackTitle(this.statusText);
        	}

        	this.startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
		
       	this.pendingAutoPlay = false;
       	
    	// When the manager is idle, this instance decides where the playlist comes from. The load
    	// request is answered by a PLAYLIST_LOADED broadcast, or by PLAYLIST_NOT_LOADED, which
    	// makes the receiver expand the playlist afresh. The max age 86400000 is 24 × 60 × 60 ×
    	// 1000.
    	if (Audio288608_PlaylistManager.isLoadingOrExpanding(this) == false) {
    		this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio288608_track_types, R.array.Audio288608_track_files);
    	
    		if (this.playlistExpandable) {
    			// Load the saved playlist; reload at once when track info is being restored,
    			// otherwise only when the saved copy is older than a day.
    			this.needRefreshAction = true;
    			this.loadPlaylist(this.showingTrackInfo || restoredTrackInfo ? 0 : 86400000);
    		} else {
    			// Build the playlist directly.
    			PlaylistExpander expander = new PlaylistExpander(this);
    	    	expander.path = "Audio288608/playlist_772388_703316_288608";
    	    	expander = expander.fromResources(this, R.array.Audio288608_track_files, R.array.Audio288608_track_titles, R.array.Audio288608_track_descriptions, R.array.Audio288608_track_types);
    	    	expander.expandMode = ExpandMode.AUTOMATIC;
    	    	expander.shuffleMode = this.getShuffleMode();
    	    	expander.repeatMode = this.getRepeatMode();
    	    	expander.className = this.getClass().getName();
    			this.currentPlaylist = expander.build();
    			this.refreshList();
    		}
    	} else {
    		// The manager is busy loading or expanding, so the playlist arrives later by
    		// broadcast. Only a fresh start recomputes the expandable flag; a restored instance
    		// keeps its saved flags.
    		if (savedInstanceState == null) {
    			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio288608_track_types, R.array.Audio288608_track_files);
    			this.needRefreshAction = this.playlistExpandable;
    		}
    		
    		// Before the menu exists, startRefreshSpinner only records the request;
    		// onCreateOptionsMenu shows it.
    		if (Audio288608_PlaylistManager.isExpanding(this)) {
    			this.startRefreshSpinner();
	    	}
    	}
    	
        // Volume keys on this screen adjust the music stream rather than the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Remember the initial display rotation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null) {
        	this.initialRotation = display.getRotation();
        }
        
		// -1 makes applyTheme take its colours from the toolbar theme until a toolbar swatch
		// arrives.
		this.applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    
	    switch (id) {
	    case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            
            this.dialogView = inflater.inflate(R.layout.audio_track_info, null);
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder
	        	.setTitle(R.string.track_info_dialog_title)
	        	.setView(dialogView)
	        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                // Both OK and cancel clear the flag, so the dialog is not reopened after
	                // re-creation.
	                public final void onClick(DialogInterface dialog, int which) {
	                	showingTrackInfo = false;
	                }
	        	})
	        	.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public final void onCancel(DialogInterface dialog) {
	                	showingTrackInfo = false;
	                }
	        	});
	        
	    	dialog = builder.create();
	    	break;
	    case 3:
    		dialog = new ProgressDialog(this);
    		((ProgressDialog)dialog).setMessage(this.getString(R.string.getting_track_info));
    		((ProgressDialog)dialog).setIndeterminate(true);
       		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
       			@Override
    			public final void onCancel(DialogInterface dialog) {
    				// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
    				// builds a fresh one and runs onPrepareDialog again to start a new fetch.
    				if (trackInfoTask != null) {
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

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (this.shareInMenu) {
	        MenuItem shareItem = menu.findItem(R.id.share);

	        if (shareItem != null) {
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        	if (shareItem != null) {
		        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		        	shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
        
        if (this.needRefreshAction) {
        	this.refreshItem = menu.findItem(R.id.refresh);
        	if (this.startRefreshWhenReady) {
        		this.startRefreshSpinner();
        	}
        } else {
        	this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // A fetch still running when the activity is destroyed is cancelled so it does not call
	    // back into it.
	    if (this.trackInfoTask != null) {
	    	this.trackInfoTask.cancel(true);
	    	this.trackInfoTask = null;
	    }
		this.trackInfoItem = null;
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    
	    switch (item.getItemId()) {
	    case R.id.refresh:
	    	// The list position is saved before expanding so refreshList can scroll back to it
	    	// when the expanded playlist arrives.
	    	this.savePosition();
	    	this.expandPlaylist();
	    	getEventName();
	    	this.getActivityTitleForAnalytics();
	    	break;
	    case R.id.goto_current_track:
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	break;
	    case R.id.share:
	    	String trackName = "";
	    	
	    	// With a track in the service, the share text is its now-playing text (unless that is
	    	// the no-track string), followed by the URI for remote items. Without one it describes
	    	// this playlist's current item, and as a last resort it names the app.
	    	if (this.audioService != null && this.audioService.hasTrack()) {
	    		String streamTitle = this.audioService.getNowPlayingText();
	    		
	    		if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(this.getString(R.string.no_track))) {
	    			trackName = this.getString(R.string.listening_to, streamTitle);
	    		}
	    		
	    		AudioItem item2 = this.audioService.getCurrentItem();
	    		
	    		if (item2 != null && item2.isRemote()) {
		    		if (trackName.length() > 0) {
		    			trackName = trackName + " ";
		    		}
		    		
		    		trackName += item2.uri;
	    		}
	    	} else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
	    		trackName = this.getListeningText(this.currentPlaylist.getCurrentItem());
	    	}
	    	
	    	if (trackName.length() == 0) {
	    		trackName = this.getString(R.string.listening_to, AppInfo.getLabel(this, this.labelId));
	    	}
	    	
	        Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_TEXT, trackName);
	        this.startActivity(intent);
	    	break;
	    case R.id.stop:
			if (this.audioService != null) {
				Intent intent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				
				this.startService(intent2);
			}
	    	break;
	    // The shuffle items return false after setting the mode, so the base class also receives
	    // them.
	    case R.id.shuffle_mode_on:
	    	this.setShuffleMode(ShuffleMode.SHUFFLE, null);
	    	result = false;
	    	break;
	    case R.id.shuffle_mode_off:
	    	this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
	    	result = false;
	    	break;
	    // The repeat items count as handled only when a playlist exists; otherwise they go to the
	    // base class.
	    case R.id.repeat_mode_off:
	    	if (this.currentPlaylist != null) {
		    	this.setRepeatMode(RepeatMode.OFF, null);
	    	} else {
	    		result = false;
	    	}
	    	break;
	    case R.id.repeat_mode_single:
	    	if (this.currentPlaylist != null) {
		    	this.setRepeatMode(RepeatMode.ONE_TRACK, null);
	    	} else {
	    		result = false;
	    	}
	    	break;
	    case R.id.repeat_mode_all:
	    	if (this.currentPlaylist != null) {
		    	this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
	    	} else {
	    		result = false;
	    	}
	    	break;
	    default:
	    	result = false;
	    }
	
	    if (result == false) {
	    	result = super.onOptionsItemSelected(item);
	    }
	    
	    return result;
	}

	@Override
	protected void onPause() {
	    // The list position is saved on each pause so it survives the activity being killed.
	    super.onPause();
	    this.savePosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			if (this.showingTrackInfo && this.dialogView != null) {
				TextView textView = (TextView)this.dialogView.findViewById(R.id.title_text);
				
				if (textView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						textView.setText(this.trackInfoTitle);
					} else {
						textView.setText(this.getString(R.string.track_has_no_title));
					}
				}
				
				View headingView = this.dialogView.findViewById(R.id.artist_heading);
				View lineView = this.dialogView.findViewById(R.id.artist_line);
				textView = (TextView)this.dialogView.findViewById(R.id.artist_text);
	    		
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
		    		if (headingView != null) {
		    			headingView.setVisibility(View.VISIBLE);
		    		}

		    		if (lineView != null) {
		    			lineView.setVisibility(View.VISIBLE);
		    		}
		    				
		    		if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
		    		if (headingView != null) {
		    			headingView.setVisibility(View.GONE);
		    		}

		    		if (lineView != null) {
		    			lineView.setVisibility(View.GONE);
		    		}
		    				
		    		if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = this.dialogView.findViewById(R.id.album_heading);
				lineView = this.dialogView.findViewById(R.id.album_line);
				textView = (TextView)this.dialogView.findViewById(R.id.album_text);
	    		
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
		    		if (headingView != null) {
		    			headingView.setVisibility(View.VISIBLE);
		    		}

		    		if (lineView != null) {
		    			lineView.setVisibility(View.VISIBLE);
		    		}
		    				
		    		if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
		    		if (headingView != null) {
		    			headingView.setVisibility(View.GONE);
		    		}

		    		if (lineView != null) {
		    			lineView.setVisibility(View.GONE);
		    		}
		    				
		    		if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = this.dialogView.findViewById(R.id.year_heading);
				lineView = this.dialogView.findViewById(R.id.year_line);
				textView = (TextView)this.dialogView.findViewById(R.id.year_text);
	    		
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
		    		if (headingView != null) {
		    			headingView.setVisibility(View.VISIBLE);
		    		}

		    		if (lineView != null) {
		    			lineView.setVisibility(View.VISIBLE);
		    		}
		    				
		    		if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
		    		if (headingView != null) {
		    			headingView.setVisibility(View.GONE);
		    		}

		    		if (lineView != null) {
		    			lineView.setVisibility(View.GONE);
		    		}
		    				
		    		if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = this.dialogView.findViewById(R.id.shoutcast_heading);
				lineView = this.dialogView.findViewById(R.id.shoutcast_line);
				textView = (TextView)this.dialogView.findViewById(R.id.shoutcast_text);
	    		
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
		    		if (headingView != null) {
		    			headingView.setVisibility(View.VISIBLE);
		    		}

		    		if (lineView != null) {
		    			lineView.setVisibility(View.VISIBLE);
		    		}
		    				
		    		if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
		    		if (headingView != null) {
		    			headingView.setVisibility(View.GONE);
		    		}

		    		if (lineView != null) {
		    			lineView.setVisibility(View.GONE);
		    		}
		    				
		    		if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = this.dialogView.findViewById(R.id.description_heading);
				lineView = this.dialogView.findViewById(R.id.description_line);
				textView = (TextView)this.dialogView.findViewById(R.id.description_text);
	    		
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
		    		if (headingView != null) {
		    			headingView.setVisibility(View.VISIBLE);
		    		}

		    		if (lineView != null) {
		    			lineView.setVisibility(View.VISIBLE);
		    		}
		    				
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)this.dialogView.findViewById(R.id.scrollview);
						
						// Restore the saved scroll offset of the description
						if (scrollView != null) {
							// The scroll is posted so it runs after the pending layout pass;
							// scrolling before the ScrollView has measured its content would be
							// clamped to the top.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, descriptionScrollY);
								}
							});
						}
					}
				} else {
		    		if (headingView != null) {
		    			headingView.setVisibility(View.GONE);
		    		}

		    		if (lineView != null) {
		    			lineView.setVisibility(View.GONE);
		    		}
		    				
		    		if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			
		} else if (id == 3) {
			AudioItem item = this.trackInfoItem;
			
			if (item != null) {
				// Live streams fetch stream metadata through MetadataFetchTask unless the URI is
				// the one held in lastBadHtml, in which case the basic info is shown at once with
				// TrackInfo2.empty().
				if (item.type.isLiveStream()) {
					if (this.isNewHtml(item.uri)) {
						this.trackInfoItem = item;
						TrackLoadListener listener = new TrackLoadListener(this, item);
						MetadataFetchTask loader = new MetadataFetchTask(listener);
		
						this.trackInfoTask = loader;
						loader.execute(item.uri);
					} else {
						this.showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					this.trackInfoItem = item;
					Audio288608TrackInfoCallback listener = new Audio288608TrackInfoCallback(this, item);
					
					// Assets are opened through the asset manager under the playlist folder:
					// folder "music" and URI "a.mp3" open "music/a.mp3"; a null or empty folder
					// opens "a.mp3". Failure to open clears the fetch state and posts
					// ShowTrackRunnable instead of leaving the progress dialog waiting.
					if (item.isAsset()) {
						String trackUrl = item.uri;
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						this.trackInfoTask = assetTask;
						
						try {
							String folderName = (this.currentPlaylist != null ? this.currentPlaylist.folder : null);
							String assetName;
							
							if (folderName == null || "".equals(folderName)) {
								assetName = trackUrl;
							} else {
								assetName = folderName + "/" + trackUrl;
							}
							
							assetTask.execute(this.getAssets().openFd(assetName));
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							
							if (this.handler != null) {
								this.handler.post(new ShowTrackRunnable(this, item));
							}
						}
					} else {
						// Non-asset items are read from their URI by FileMetadataTask.
						FileMetadataTask urlTask = new FileMetadataTask(listener);
						this.trackInfoTask = urlTask;
						
						urlTask.execute(item.uri);
					}
				}
			} else {
				// Without an item to describe, an error runnable is posted rather than leaving the
				// progress dialog open.
				if (this.handler != null) {
					this.handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem item = menu.findItem(R.id.shuffle_mode);
	    
	    if (item != null) {
	        SubMenu submenu = item.getSubMenu();
	        if (submenu != null) {
	        	int shuffleId = R.id.shuffle_mode_on;
	            
	        	if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
	            	shuffleId = R.id.shuffle_mode_off;
	            }
	            item = submenu.findItem(shuffleId);
	            
	            if (item != null) {
	                item.setChecked(true);
	            }
	        }
	    }
	    
	    item = menu.findItem(R.id.repeat_mode);
	    
	    if (item != null) {
	        SubMenu submenu = item.getSubMenu();
	        
	        if (submenu != null) {
	        	int repeatId;
	        	RepeatMode repeatMode = getRepeatMode();
	            
	        	switch (repeatMode) {
	        	case OFF:
	            	repeatId = R.id.repeat_mode_off;
	            	break;
	        	case ONE_TRACK:
	        		repeatId = R.id.repeat_mode_single;
	            	break;
	        	case ALL_TRACKS:
	        		repeatId = R.id.repeat_mode_all;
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		this.pendingType = -1;
		this.pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		PlaylistStatus status;
		
		if (this.playlistExpandable) {
			AdManager.refresh();
		
	    	status = Audio288608_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
		    	this.expandPlaylist();
	    	
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		
		if (this.showingTrackInfo && this.dialogView != null) {
			// Save the vertical position of the description's ScrollView before it gets lost 
			View view = this.dialogView.findViewById(R.id.scrollview);
			
			if (view != null) {
				this.descriptionScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.descriptionScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startRefreshWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Start and bind to the audio service if it is not already running.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
			// Player type 0 is the same value the play button sends.
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
			this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is bound alongside; its connection switches to this screen's cache
		if (!this.cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Start the broadcast receiver
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
			
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.audioServiceReceiver = new AudioServiceReceiver();
			
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		
		// Start the ringtone receiver
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		// Start the playlist manager receiver
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		
		// Update the play position
		this.updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if (this.playlistExpandable && Audio288608_PlaylistManager.isSavingOrExpanding(this) == false) {
			this.savePlaylistState();
		}
		
		if (this.cacheStatusTask != null) {
			this.cacheStatusTask.cancel(true);
			this.cacheStatusTask = null;
		}
		
		// Unbind from the audio service.
		if (this.serviceBound) {
			this.unbindService(audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		
		if (this.cacheBound) {
			this.unbindService(cacheServiceConnection);
			this.cacheBound = false;
		}
		
		// Stop the broadcast receivers
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		
		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		
		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
		
		// Forget our widgets. They are no longer valid and are memory leak candidates.
		this.trackTitleView = null;
		this.seekBar = null;

		// If the refresh spinner is running, stop it.
		this.stopRefreshSpinner();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryDarkColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			
		    LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
		    
		    if (musicControls != null) {
		    	musicControls.setBackgroundColor(this.toolbarColor);
		    }
		}
		
		this.applyTheme(primaryDarkColor);
	}

	private void setCurrentTime(String timeText) {
		// Display the current play position in the UI
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeText);
		}
	}
	
	private void setTotalTime(String timeText) {
		// Display the total play time in the UI
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeText);
		}
	}
	
	private void setTrackTitle(String title) {
		// statusText is stored before the view check so the title survives when the view is
		// missing.
		this.statusText = title;
		
		// Display the track title in the UI
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private void applyTheme(int primaryDarkColor) {
		// With -1 the theme colour is the text colour of the toolbar theme, if that attribute
		// resolves; otherwise it is the given dark colour. iconTint is a secondary colour derived
		// from it and marks inactive shuffle and repeat icons, while active ones use themeColor.
		// SRC_IN recolours each icon while keeping its shape.
		if (primaryDarkColor == -1) {
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (attr != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
			}
		} else {
			this.themeColor = primaryDarkColor;
		}

    	this.iconTint = this.themeColor;
    	
    	int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (attr != 0) {
			this.iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, attr), this.themeColor);
		}
		
    	ImageView imageView1 = (ImageView)this.findViewById(R.id.play);
	    
	    if (imageView1 != null) {
	    	imageView1.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    }

    	ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
	    
	    if (imageView2 != null) {
	    	imageView2.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    }
	    
    	TextView textView = (TextView)this.findViewById(R.id.track_title);
	    
    	if (textView != null) {
    		textView.setTextColor(this.themeColor);
	    }
    	
    	textView = (TextView)this.findViewById(R.id.time_current);
	    
    	if (textView != null) {
    		textView.setTextColor(this.themeColor);
	    }

    	ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
	    
	    if (imageView3 != null) {
	    	imageView3.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    }

    	ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
	    
	    if (imageView4 != null) {
	    	imageView4.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    }

    	ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
	    
	    if (imageView5 != null) {
	    	imageView5.setColorFilter(this.iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
	    }

    	ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
	    
	    if (imageView6 != null) {
	    	imageView6.setColorFilter(this.iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
	    }

    	TextView textView2 = (TextView)this.findViewById(R.id.time_total);
	    
    	if (textView2 != null) {
    		textView2.setTextColor(this.themeColor);
	    }
	}
	
    @Override
    protected void onUserLeaveHint() {
    }

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	private void showToast(String message) {
		// Null or empty messages are ignored; the single Toast is created on first use.
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}
	
	private boolean hasPhoneService() {
		// Defaults to true when no TelephonyManager is available; false only when the phone type
		// is PHONE_TYPE_NONE.
		boolean result = true;
		TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		
		if (manager != null) {
			result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		
		return result;
	}
	
	private boolean canWriteSettings() {
		// Below API 23 the right to write system settings needs no runtime grant, so it counts as
		// granted.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}
	
	private void requestWriteSettings(int type, int index) {
		// The request is stored before the confirm dialog so onActivityResult can resume it. OK
		// opens the system write-settings screen for this package under request code 50; Cancel,
		// any other button and dismissal drop the request.
		this.pendingType = type;
		this.pendingIndex = index;
		
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                	
                	intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                	Audio288608.this.startActivityForResult(intent, 50);
                	break;
                	
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                	Audio288608.this.pendingType = -1;
                	Audio288608.this.pendingIndex = -1;
                	break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
                Audio288608.this.pendingType = -1;
            	Audio288608.this.pendingIndex = -1;
			}
        });
	}
	
	private void checkRingtonePermission(int type, int index) {
		// If storage permission is already granted the sound is set at once and the pending
		// request cleared. Otherwise permission is requested with the type as request code, after
		// a rationale dialog when the platform asks for one, and onRequestPermissionsResult
		// finishes the job using pendingIndex.
		this.pendingType = type;
		this.pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed and ask again if the user agrees;
				// forget the request if the user declines or cancels.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio288608.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio288608.this.pendingType);
                        	break;
                        	
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        	Audio288608.this.pendingType = -1;
                        	Audio288608.this.pendingIndex = -1;
                        	break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
	                    Audio288608.this.pendingType = -1;
	                	Audio288608.this.pendingIndex = -1;
					}
                });
			} else {
				// No explanation needed.  Request the permission directly.
	            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// We already have write access permission.  Proceed.
			switch (type) {
			case 1: // Set ringtone
				this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // Set notification sound
				this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: // Set alarm sound
				this.setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

	        this.pendingType = -1;
        	this.pendingIndex = -1;
        }
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
		// The same listener serves both buttons, so callers switch on the button code they
		// receive.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, handler)
        .setNegativeButton(android.R.string.cancel, handler)
        .setOnCancelListener(cancelHandler)
        .create()
        .show();
	}

	private void expandPlaylist() {
		// Starts a background expansion: a skeleton playlist carrying the path and the current
		// modes is handed to the manager through its static setter, and the resource array IDs
		// tell it what to expand. The manager saves to the JSON file afterwards and broadcasts
		// PLAYLIST_EXPANDED, whose handler stops the spinner; an ERROR_EXPANDING status stops it
		// too.
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio288608_PlaylistManager.class);
		PlaylistExpander builder = new PlaylistExpander(this);
    	builder.path = "Audio288608/playlist_772388_703316_288608";
    	builder.expandMode = ExpandMode.AUTOMATIC;
    	builder.shuffleMode = this.getShuffleMode();
    	builder.repeatMode = this.getRepeatMode();
    	builder.className = this.getClass().getName();
    	Audio288608_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288608_track_files);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288608_track_titles);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288608_track_descriptions);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288608_track_types);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288608_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
    	this.startRefreshSpinner();
	}

	private void loadPlaylist(long staleMillis) {
		// The manager answers with PLAYLIST_LOADED when a saved copy younger than staleMillis
		// exists, or with PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.action.LOAD", null, this, Audio288608_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288608_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", staleMillis);
		this.startService(intent);
	}
	
	private void refreshList() {
    	// Creates the adapter on first call and later only swaps its playlist, then scrolls to the
    	// saved list index. A pending autoplay starts track 0 only when the service is stopped, or
    	// paused on a different playlist, so a paused session of this same list is not restarted;
    	// the flag is consumed either way.
    	if (this.recyclerView != null) {
    		if (this.recyclerView.getAdapter() == null) {
    			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio288608));
    		} else {
    			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    			
    			if (adapter != null) {
    				adapter.setPlaylist(this.currentPlaylist);
    			}
    		}
		    
		    // Scroll back to the last saved list position
			SharedPreferences sharedPreferences = this.getPreferences(0);
			
			if (sharedPreferences != null) {
			    int position = sharedPreferences.getInt("listIndex", 0);
		   		
			    if (this.layoutManager != null) {
			    	this.layoutManager.scrollToPosition(position);
			    }
			}
			
			if (this.pendingAutoPlay && this.currentPlaylist != null && this.audioService != null) {
	        	boolean samePlaylist = this.currentPlaylist.matches(this.audioService.getPlaylist());
	        	
	        	if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
		        	this.playTrack(0);
	        	}
	        	 
				this.pendingAutoPlay = false;
			}
    	}
	}
    
	private ShuffleMode getShuffleMode() {
		// The stored preference wins over the playlist and the service; an absent preference gives
		// SEQUENTIAL, and valueOf throws IllegalArgumentException on a stored name that is not a
		// ShuffleMode.
		ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
		
		if (sharedPreferences != null) {
			shuffleMode = ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null) {
			if (this.currentPlaylist != null) {
				shuffleMode = this.currentPlaylist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}
	
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		// Sets the mode on the local playlist and on the service's, shuffling each when the mode
		// is SHUFFLE. The service's list is reshuffled only when hasSameOrder reports it differs
		// from ours, so a list already in our order is not shuffled a second time. Switching to
		// SEQUENTIAL only changes the mode here. commit writes the preference synchronously.
		Playlist servicePlaylist = null;
		
		if (this.currentPlaylist != null) {
			this.currentPlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				this.currentPlaylist.shuffle();
			}
		}
		
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean samePlaylist = (this.currentPlaylist != null ? servicePlaylist.hasSameOrder(this.currentPlaylist) : false);
				
				if (!samePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		this.updateShuffleIcon(shuffleMode);
		
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
		
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
    
	private RepeatMode getRepeatMode() {
		// Same precedence as getShuffleMode, with OFF as the default.
		RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
		
		if (sharedPreferences != null) {
    		repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			if (this.currentPlaylist != null) {
				repeatMode = this.currentPlaylist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// The service is told through its setter and the local playlist by its field, so both
		// agree on the next advance.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		
		if (this.currentPlaylist != null) {
			this.currentPlaylist.repeatMode = repeatMode;
		}
		
		this.updateRepeatIcon(repeatMode);
		
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
		
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and tints it with themeColor; any other mode resets
        // the drawable and uses the muted iconTint.
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        
        if (imageButton != null) {
        	switch (shuffleMode) {
            case SEQUENTIAL:
            	imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	imageButton.setColorFilter(this.iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
            	break;
            case SHUFFLE:
            	imageButton.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
            	break;
            default:
            	imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	imageButton.setColorFilter(this.iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
            	break;
            }
        }
	}
    
	private void updateRepeatIcon(RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one drawable. For ALL_TRACKS the second setColorFilter
        // replaces the first, so the icon ends in themeColor.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        
        if (imageView != null) {
        	switch (repeatMode) {
            case OFF:
            	imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	imageView.setColorFilter(this.iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
            	break;
            case ONE_TRACK:
            	imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            	imageView.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
            	break;
            case ALL_TRACKS:
            	imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            	imageView.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
            	break;
            default:
            	imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	imageView.setColorFilter(this.iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
            	break;
            }
        }
	}
    
	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds a playlist matching ours, whether it is playing, paused
		// or stopped.
		boolean result = false;
		
		if (this.audioService != null && this.currentPlaylist != null) {
			result = this.currentPlaylist.matches(this.audioService.getPlaylist());
		}
		
		return result;
	}

	private boolean cachedFileExists(String url) {
		// True when the cache service has a file on disk for this URL
		return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
	}

	private void setRingtone(int index, int type) {
		// Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
		// and phone service when the type is ringtone. Each failure shows its own message; success
		// hands the item, its folder and the type to SetRingtoneService.
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
        	if (this.currentPlaylist != null) {
				AudioItem audioItem = (this.currentPlaylist.isValidIndex(index) ? this.currentPlaylist.getItem(index) : null);
				
        		if (audioItem != null) {
		        	if (audioItem.type.isLiveStream()) {
		        		Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)), Toast.LENGTH_LONG).show();
		        	} else {
		        		if (this.hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
				        	Intent intent = new Intent(this, SetRingtoneService.class);
							
				        	intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
			        		intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
		        		} else {
		        			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		        		}
		        	}
        		} else {
        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
		} else {
    		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void savePlaylistState() {
		// The playlist is passed through the manager's static setter before the intent starts it,
		// so the service finds it when handling SAVE.
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.action.SAVE", null, this, Audio288608_PlaylistManager.class);
		
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288608_playlist.json");
		Audio288608_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
		this.startService(intent);
	}

	private void savePosition() {
		// Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition
		// returns -1 (empty list or no row wholly on screen), plus the player state and current
		// track when a playlist exists. getPreferences(0) keeps these private to this activity.
		if (this.layoutManager != null) {
		    int completelyFirstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		    
		    if (completelyFirstVisiblePosition == -1) {
		    	completelyFirstVisiblePosition = 0;
		    }
			SharedPreferences sharedPreferences = this.getPreferences(0);
			
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				
				if (editor != null) {
				    editor.putInt("listIndex", completelyFirstVisiblePosition);
		
				    if (this.currentPlaylist != null) {
				        editor.putString("playerState", this.currentPlaylist.playerState.name());
				        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
				    }
				    
				    editor.commit();
				}
			}
		}
	}

	private void startRefreshSpinner() {
		// Without the menu item the request is remembered, and onCreateOptionsMenu starts the
		// spinner once the item exists.
		if (this.refreshItem != null) {
        	MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress_action_view);
        	this.startRefreshWhenReady = false;
		} else {
			this.startRefreshWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		// Clearing the flag also cancels a start that was still waiting for the menu.
		if (this.refreshItem != null) {
        	MenuItemCompat.setActionView(this.refreshItem, (View) null);
		}
		
		this.startRefreshWhenReady = false;
	}

	private void updateSeekBar() {
		// Forget our old widget
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				
				if (this.audioService.hasTrack()) {
				   	this.seekBar.setMax(this.audioService.getDuration());
				   	
					if (this.trackTitleView == null) {
						String trackTitle = this.audioService.getNowPlayingText();
						this.setTrackTitle(trackTitle);
					}
		
			    	int position = this.audioService.getPosition();
				
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTime(TimeFormatter.format(position));
					}
					else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

			    	position = this.audioService.getDuration();
		
			    	if (position != -1) {
						this.setTotalTime(TimeFormatter.format(position));
			    	}
					else {
						this.setTotalTime("0:00");
					}
			
					// Keep the seek bar moving while playing
					if (this.audioService.isPlaying()) {
						// Starts the once-a-second progress polling; it stops by itself when
						// playback stops.
						this.seekBar.postDelayed(this.progressRunnable, 1000);
					}
				}
				else {
					// Wipe the seek bar
					this.seekBar.setProgress(0);
				}
				
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service still holds this
						// playlist; the time text follows the thumb either way.
						if (fromUser && Audio288608.this.audioService != null) {
							if (Audio288608.this.isPlayingThisPlaylist()) {
								Audio288608.this.audioService.seekTo(progress);
							}
							Audio288608.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}
			
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) { }
			
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) { }
				});
				
				this.updateControls(this.audioService.isPlaying());

			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	private void updateControls(boolean playing) {
		// Pause is shown and play hidden only while playing this screen's playlist; in every other
		// case play is shown.
		boolean show = (playing && this.isPlayingThisPlaylist());
		
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		
		if (this.playButton != null) {
			if (show) this.playButton.setVisibility(View.GONE);
			else      this.playButton.setVisibility(View.VISIBLE);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		
		if (this.pauseButton != null) {
			if (show) this.pauseButton.setVisibility(View.VISIBLE);
			else      this.pauseButton.setVisibility(View.GONE);
		}
	}
	
	private String getTypeName(int type) {
		// Callers pass only RingtoneManager's ringtone, notification and alarm types; any other
		// value throws IllegalArgumentException.
		String typeName;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = this.getString(R.string.ringtone); break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = this.getString(R.string.notification_sound); break;
		case RingtoneManager.TYPE_ALARM:
			typeName = this.getString(R.string.alarm_sound); break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	private void playTrack(int index) {
		// The row's item comes from the adapter, which refreshList keeps on currentPlaylist. With
		// the service bound, it gets our playlist and a play intent naming the index; if it is not
		// yet bound, the same intent is used to bind, and onServiceConnected then refreshes the
		// UI. Without a service only the local index changes.
		if (this.currentPlaylist != null) {
			this.currentPlaylist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
		
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.currentPlaylist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
			this.startService(intent);
			
			// Force the view to refresh as soon as it can to reflect the new title
			this.trackTitleView = null;
			
			if (!this.serviceBound) {
				// Bind to the service
				this.serviceBinding = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateSeekBar();
			}
		}
	}

	private boolean isNewHtml(String html) {
		// A null URI counts as not new, so no fetch starts for it.
		return (html != null && !html.equals(this.lastBadHtml));
	}
	
	// The steps of showTrackInfo that the track-info helpers (Audio288608TrackInfoCallback,
	// ShowTrackRunnable) take by these names: the fetch is over, so its task and item are
	// cleared, and the dialog opens at the top.
	static void resetTrackState(Audio288608 activity) {
		activity.trackInfoTask = null;
	}

	static void prepareTrackView(Audio288608 activity) {
		activity.trackInfoItem = null;
	}

	static void refreshTrackView(Audio288608 activity) {
		activity.descriptionScrollY = 0;
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// The fetch state is cleared at once, and the UI work is posted to the handler, which was
		// created with the activity on the main thread, so callers on background threads can call
		// this too.
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Drops the progress dialog so the next fetch builds a fresh one.
					removeDialog(3);
			
					// The info is compared by identity with the shared empty value. With a song
					// title, the title becomes the item title, two line breaks and the song title,
					// e.g. "Radio One", blank line, "Band - Song". trackInfoShoutcast gets lines
					// for online status, current and unique listeners, peak, maximum and bitrate.
					if (info != null && info != TrackInfo2.empty()) {
						String lineBreak = System.getProperty("line.separator");
						
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						
						trackInfoShoutcast =
								(info.online != 0
								? Audio288608.this.getString(R.string.metadata_status_online)
								: Audio288608.this.getString(R.string.metadata_status_offline)) + lineBreak +
								
								Audio288608.this.getString(R.string.metadata_current_listeners, 
								info.currentListeners, info.uniqueListeners) + lineBreak +
							
								Audio288608.this.getString(R.string.metadata_peak_listeners, 
								info.peakListeners) + lineBreak +
								
								Audio288608.this.getString(R.string.metadata_max_listeners, 
								info.maxListeners) + lineBreak +
								
								Audio288608.this.getString(R.string.metadata_bitrate, 
								info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// Artist, album and year are emptied, so their sections are hidden; the
					// description is the item's own and opens scrolled to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					descriptionScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					Audio288608.this.isNewHtml(item.uri);
				}
			});
		}
	}
	
	private String getListeningText(AudioItem audioItem) {
		// Builds "title (artist, album, genre)" from the parts present, then adds the URI for
		// remote items. Title "Song", artist "A", no album, genre "G" gives "Song (A, G)". With no
		// title the URI is used alone, and with neither the text is empty. The result is inserted
		// into the listening_to string.
		String result = "";
		
		if (audioItem != null) {
			result = audioItem.title;
			if (result != null && result.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String genre = audioItem.genre;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasGenre = (genre != null && genre.length() > 0);
				
				if (hasArtist || hasAlbum || hasGenre) {
					result += " (";
					
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasGenre) {
							result += ", " + genre;
						}
					} else if (hasAlbum) {
						result += album;
						if (hasGenre) {
							result += ", " + genre;
						}
					} else if (hasGenre) {
						result += genre;
					}
					
					result += ")";
				}
				
				if (audioItem.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					
					result += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				
				if (url != null && url.length() > 0) {
					result = audioItem.uri;
				} else {
					result = "";
				}
			}
		}
		
		return this.getString(R.string.listening_to, result);
	}
	
	private void updateCacheStates() {
		// Only one check runs at a time; a new cache state request cancels the one still running.
		if (this.cacheStatusTask != null) {
			this.cacheStatusTask.cancel(true);
		}
		this.cacheStatusTask = new CacheStatusTask();
		this.cacheStatusTask.activity = this;
		this.cacheStatusTask.execute();
	}
	
	/**
	 * Runs in the background, so it reads activity fields once into locals. It fixes cache entries
	 * whose file is gone, queues auto-downloads, and marks the playing item's cache state. It
	 * returns whether rows need redrawing.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio288608 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			
			// The activity fields are read once into locals so the loop works on one consistent
			// set even if the UI thread replaces them.
			final Playlist currentPlaylist = this.activity.currentPlaylist;
			final AudioService audioService = this.activity.audioService;
			final AudioCacheService cache = this.activity.cacheService;
			if (currentPlaylist != null && cache != null) {
				// With file keeping off, every complete entry is marked incomplete, since the
				// check passes only when keeping is on and the file exists. With keeping on, only
				// entries whose file is missing are marked.
				boolean keepFiles = NetworkUtils.isCacheEnabled();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();
				
				if (audioService != null) {
					boolean serviceMatchesPlaylist = currentPlaylist.matches(audioService.getPlaylist());
					// When the service is on another playlist, the empty item stands in so no row
					// counts as the one playing.
					AudioItem streamingItem = (serviceMatchesPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					int count = currentPlaylist.size();
					
					for (int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem item = currentPlaylist.getItem(index);
						
						if (item != null) {
							String url = item.uri;
							boolean playingThisItem = item.isSameAs(streamingItem);
							
							if (cache.contains(url)) {
								CacheItem cacheItem = cache.getItem(url);
								
								if (cacheItem.complete && !(keepFiles && this.activity.cachedFileExists(url))) {
									// The cached file is gone.  Mark the item incomplete.
									cache.setComplete(url, false);
									changed = true;
								}

								CacheState status = cacheItem.state;
								
								// Queued entries are downloaded only while auto-download is
								// allowed, and never for live streams or non-downloadable items.
								if (autoDownload && status == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cache.download(item.uri, false, false);
									}
								} else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
									if (!(serviceMatchesPlaylist && playingThisItem)) {
										cache.setStatus(url, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// The service's current item gets its live state; this sets changed on
							// every pass while something plays or is paused, so the rows are
							// redrawn.
							if (serviceMatchesPlaylist && playingThisItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cache.setStatus(url, CacheState.STREAMING);
										changed = true;
									} else {
										cache.setStatus(url, CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									cache.setStatus(url, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file-existence check runs.
					int count = currentPlaylist.size();
					
					for (int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem item = currentPlaylist.getItem(index);
						
						if (item != null) {
							String url = item.uri;
							
							if (cache.contains(url)) {
								CacheItem cacheItem = cache.getItem(url);
								
								if (cacheItem.complete && !(keepFiles && this.activity.cachedFileExists(url))) {
									// The cached file is gone.  Mark the item incomplete.
									cache.setComplete(url, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() { }
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			
			if (!this.isCancelled()) {
				if (changed && this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Receives the manager's answers to load, expand and save requests, installs the new playlist
	 * and keeps the service in step.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced: true when the service has no
				// playlist or is on the list this screen had until now, so the new list is handed
				// over only in those cases.
				boolean comparePlaylists = (Audio288608.this.audioService != null && (Audio288608.this.audioService.getPlaylist() == null || Audio288608.this.audioService.getPlaylist().matches(Audio288608.this.currentPlaylist)));
				RepeatMode repeatMode = Audio288608.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio288608.this.getShuffleMode();
				Playlist playlist = Audio288608_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null) {
					// The stored modes are applied to the fresh list, because the copy from the
					// manager may carry other ones.
					Audio288608.this.currentPlaylist = playlist;
					Audio288608.this.currentPlaylist.repeatMode = repeatMode;
					Audio288608.this.currentPlaylist.shuffleMode = shuffleMode;
					Audio288608.this.setPlaylistFromManager(Audio288608.this.currentPlaylist);
					Audio288608.this.refreshList();
					
					Audio288608.this.updateShuffleIcon(Audio288608.this.getShuffleMode());
					Audio288608.this.updateRepeatIcon(Audio288608.this.getRepeatMode());
					
					// Save the loaded playlist.
					Audio288608.this.savePlaylistState();
					
					// Hand the new playlist to the service if it was using ours
					if (comparePlaylists) {
						Audio288608.this.audioService.setPlaylist(Audio288608.this.currentPlaylist);
						Audio288608.this.audioService.startIndex = 0;
					}
		        	
					// Update the play position
					Audio288608.this.updateSeekBar();

					// A service paused on this list makes the play time blink again after the
					// reload.
					if (Audio288608.this.audioService != null 
					&& Audio288608.this.isPlayingThisPlaylist()
					&& Audio288608.this.audioService.getPlaybackState() == PlaybackState.Paused) {
						// Start the blink timer
						if (Audio288608.this.blinkTimer != null) {
							Audio288608.this.blinkTimer.start();
						}
					}
				}
				
			} else if ("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the playlist is rebuilt from scratch.
				Audio288608.this.expandPlaylist();
				
			} else if ("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED without the save, since the expand request already
				// asked the manager to save afterwards, and the refresh spinner is stopped.
				boolean comparePlaylists = (Audio288608.this.audioService != null && (Audio288608.this.audioService.getPlaylist() == null || Audio288608.this.audioService.getPlaylist().matches(Audio288608.this.currentPlaylist)));
				RepeatMode repeatMode = Audio288608.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio288608.this.getShuffleMode();
				Playlist playlist = Audio288608_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null) {
					Audio288608.this.currentPlaylist = playlist;
					Audio288608.this.currentPlaylist.repeatMode = repeatMode;
					Audio288608.this.currentPlaylist.shuffleMode = shuffleMode;
					Audio288608.this.setPlaylistFromManager(Audio288608.this.currentPlaylist);
					
					Audio288608.this.refreshList();
					
					Audio288608.this.updateShuffleIcon(Audio288608.this.getShuffleMode());
					Audio288608.this.updateRepeatIcon(Audio288608.this.getRepeatMode());
					
					// Hand the new playlist to the service if it was using ours
					if (comparePlaylists) {
						Audio288608.this.audioService.setPlaylist(Audio288608.this.currentPlaylist);
						Audio288608.this.audioService.startIndex = 0;
					}
				}
				
				Audio288608.this.stopRefreshSpinner();
				
			} else if ("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
				
				if (statusString != null) {
					// valueOf throws on a status name that is not a PlaylistStatus; only
					// ERROR_EXPANDING has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status) {
					case ERROR_EXPANDING:
						Audio288608.this.stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every branch is skipped unless the service holds this screen's playlist, so broadcasts
		 * about another screen's playback leave this UI alone.
		 */
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();

			// Only react to broadcasts about this activity's playlist
			if (!Audio288608.this.isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
				intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
				// STATE_CHANGED carries the state by its enum name; valueOf throws on a name that
				// is not a PlaybackState.
				PlaybackState state = PlaybackState.valueOf(stateName);

				switch (state) {
				// Preparing: the title is taken from the service, pause is shown, the blink stops
				// and the position resets to 0:00.
				case Preparing:
					if (Audio288608.this.audioService != null) {
						Audio288608.this.setTrackTitle(Audio288608.this.audioService.getNowPlayingText());
					}
					Audio288608.this.updateControls(true);
					if (Audio288608.this.blinkTimer != null && Audio288608.this.currentTimeView != null) {
						Audio288608.this.blinkTimer.stop();
						Audio288608.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					if (Audio288608.this.seekBar != null) {
						Audio288608.this.seekBar.setProgress(0);
					}
					Audio288608.this.setCurrentTime("0:00");
					break; 

				case Playing:
					// Playing: updateSeekBar sets the max and restarts the polling; the blink
					// stops with the time visible.
					Audio288608.this.updateSeekBar();
					Audio288608.this.updateControls(true);
					if (Audio288608.this.blinkTimer != null && Audio288608.this.currentTimeView != null) {
						Audio288608.this.blinkTimer.stop();
						Audio288608.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// Paused: play is shown and the time starts blinking.
				case Paused:
					Audio288608.this.updateControls(false);
					
					if (Audio288608.this.blinkTimer != null) {
						Audio288608.this.blinkTimer.start();
					}
					break;

				case Stopped:
					// Update the play position and title
					if (Audio288608.this.seekBar == null) {
						Audio288608.this.seekBar = (SeekBar)Audio288608.this.findViewById(R.id.seekbar);
					}
					if (Audio288608.this.seekBar != null) {
						Audio288608.this.seekBar.setProgress(0);
					}
					Audio288608.this.setCurrentTime("0:00");
					Audio288608.this.updateControls(false);
					
					if (Audio288608.this.blinkTimer != null && Audio288608.this.currentTimeView != null) {
						Audio288608.this.blinkTimer.stop();
						Audio288608.this.currentTimeView.setVisibility(View.VISIBLE);
					}

					// The title is cleared unless it already shows the no-track string.
					if (Audio288608.this.statusText != null && !Audio288608.this.statusText.equals(getString(R.string.no_track))) {
						String trackName = "";
						Audio288608.this.setTrackTitle(trackName);
					}

					break;

				default:
					break;
				}
				
		    	// After any state change the rows are redrawn and the cache states recomputed,
		    	// since the playing row's cache state follows playback.
		    	RecyclerView.Adapter adapter = Audio288608.this.recyclerView.getAdapter();
		    	
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
		    	Audio288608.this.updateCacheStates();
			
			} else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the position
				if (Audio288608.this.seekBar != null) {
					// The position comes in the broadcast, so the bar moves without asking the
					// service.
					int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
					Audio288608.this.seekBar.setProgress(position);
					Audio288608.this.setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no-track string. While stopped, a non-empty text is
				// replaced by an empty title when the current title is something other than the
				// no-track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio288608.this.getString(R.string.no_track);
				} else {
					if (Audio288608.this.audioService != null && Audio288608.this.audioService.getPlaybackState() == PlaybackState.Stopped) {
						if (Audio288608.this.statusText != null && !Audio288608.this.statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				Audio288608.this.setTrackTitle(nowPlayingText);

			} else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
				// The service's error message is shown in place of the track title.
				String statusString = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
				
				if (statusString != null) {
					Audio288608.this.setTrackTitle(statusString);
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
	
	private static String getEventName() {
		// Always "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}

	private void setPlaylistFromManager(Playlist playlistFromManager) {
		// Hands a playlist from the manager to the service. When the service's list is not equal
		// to ours and does not match the new one, the service is left alone. When it matches, the
		// new list's current index is set to the playing item: the service's index is kept if the
		// new list has the same item there, otherwise the item is searched by identity and then by
		// URI. E.g. playing "b.mp3" at index 3, found at 5 in the new list, sets index 5.
		Playlist servicePlaylist = null;
		
		if (this.audioService != null && playlistFromManager != null) {
			servicePlaylist = this.audioService.getPlaylist();
			
			if (servicePlaylist != null) {
		        if (!servicePlaylist.isEqualTo(this.currentPlaylist)) {
					if (!servicePlaylist.matches(playlistFromManager)) {
						// The playlists aren't the same.  Do nothing.
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					
					if (index == -1 || !AudioItem.areSame(playlistFromManager.getItem(index), this.audioService.getCurrentItem())) {
						// The playlists are the same, but the new list's item at the stored index
						// isn't the current item.
						AudioItem audioItem = this.audioService.getCurrentItem();
						index = -1;
						
						if (audioItem != null) {
							index = playlistFromManager.indexOf(audioItem);
							
							if (index == -1) {
								index = playlistFromManager.indexOfUri(audioItem.uri);
							}
						}
					}
					
					if (playlistFromManager.isValidIndex(index)) {
						// Make the new playlist match the old playlist's current index
						playlistFromManager.setCurrentIndex(index);
					}
				}
	
		        // The player state is copied only when the service already had a playlist; the new
		        // list is handed over in either case.
		        playlistFromManager.playerState = this.audioService.getPlaybackState();
			}
	
			this.audioService.setPlaylist(playlistFromManager);
			this.audioService.startIndex = 0;
		}
	}
}
