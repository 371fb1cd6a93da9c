/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by sending intents to AudioService while bound to it. The playlist
 * is built straight from resource arrays, or, when it is expandable, loaded, expanded and saved by
 * Audio288690_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver.
 * onStart binds AudioService and AudioCacheService and registers three receivers, and onStop
 * undoes all of this. The connection callbacks and syncPlaylist reconcile the activity's playlist
 * with the one the service holds, and a CacheCleanupTask reconciles per-track cache state off the
 * main thread. Shuffle and repeat modes persist in shared preferences under a fixed file name.
 * Track context menus set sounds after write-settings and storage permission steps, share, manage
 * downloads, and open a track-info dialog that background tasks fill.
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
 * Acts as the click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, because refreshAdapter passes this activity three times to
 * PlaylistAdapter, so row taps and long-presses reported by the adapter come back here.
 */
public class Audio288690 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean sFirstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * -1 means unresolved; onCreate fills it from AppInfo.getLabelId, and the share paths use it
	 * to build the fallback "listening to" text from the app label.
	 */
	int appNameResId = -1;
	/**
	 * Holds the requested sound type (1 ringtone, 2 notification, 3 alarm) across the confirm
	 * dialog, the system settings screen and the permission callback; -1 means nothing is pending,
	 * and the type also serves as the permission request code.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist index of the track waiting to become a sound; reset to -1 together with
	 * pendingPermissionType on every denial, cancel or completion.
	 */
	private int pendingPermissionIndex = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and then reused for every later message.
	 */
	private Toast toast = null;
    
	/**
	 * Starting tint only; applyThemeColors replaces both colours in onCreate and again when a
	 * toolbar swatch arrives.
	 */
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	
	private int toolbarColor;

	/**
	 * True from the bindService call until onStop unbinds, so onStart never issues a second bind
	 * while one is already in flight.
	 */
	private boolean serviceBinding = false;
	/**
	 * Feature switches read when building the context menu and options menu; with a switch off,
	 * the matching entry is not added or its action is skipped.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on every blink tick so the current-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during field initialisation, so it posts to the main looper; showTrackInfo and the
	 * metadata error paths use it to reach the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation recorded when the activity is created.
	 */
	private int lastRotation = -1;

    /**
     * Views are looked up lazily and cached; onStop nulls seekBar and titleView so they are found
     * again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    
    /**
     * Last text written by setTrackTitle; saved in the bundle, and compared with the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;
    private TextView titleView;
    
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader serviceConnectionHolder;
    
	/**
	 * Set when the refresh progress must be shown but the menu item does not exist yet;
	 * onCreateOptionsMenu shows it once the menu is built.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh item captured in onCreateOptionsMenu, whose action view is swapped for a
	 * progress view and back.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * True while the track-info dialog is open; with trackInfoScrollY it lets the dialog reopen at
	 * the same scroll offset after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Content view of dialog 2, inflated once in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView;
	
	/**
	 * Texts for the track-info dialog, written by setTrackInfoFields and round-tripped through the
	 * saved state bundle.
	 */
	String trackInfoTitle;
	String trackInfoDescription;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	
	/**
	 * Track whose info is being fetched; onPrepareDialog for dialog 3 reads it to start the fetch,
	 * and it is parcelled so a rotation can restart it.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because it is compared here and may be read from other threads; hasNewHtml compares
	 * a URI against it.
	 */
	volatile String lastBadHtml;
	
    /**
     * The activity's playlist; after the service connects it may be the very object the service
     * holds, so changes through either side affect both.
     */
    private Playlist playlist;
    /**
     * True when the track arrays describe an expandable playlist, which routes loading through the
     * playlist manager.
     */
    private boolean playlistExpandable;
    private boolean needsReload;
	private boolean retainingInstance;
	/**
	 * Tracks the cache binding independently of serviceBound so onStop unbinds each connection
	 * only when it is held.
	 */
	private boolean cacheBound;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
    private AudioService audioService;
    private boolean serviceBound;
    
    private AudioCacheService cacheService;
    
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Latest cache reconciliation task; updateCacheStates cancels it before starting a new one,
     * and onStop cancels and drops it.
     */
    private CacheCleanupTask cleanupTask;
    
    /**
     * Builds the share text for one track. A titled track becomes title plus a parenthesised list
     * of the non-empty artist, album and year, joined with ", "; for example title "Song", artist
     * "A", no album and year "1999" give "Song (A, 1999)". Remote tracks get their URI appended
     * after a space. An untitled track falls back to its URI alone, and a null item to an empty
     * string. The result is always formatted through the listening_to resource.
     */
    private String buildTrackLabel(AudioItem item) {
    	String text = "";
		if (item != null) {
			String title = item.title;
			
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				text = title;
				
				// The parentheses are only added when at least one of the three fields has text,
				// so a bare title never gets "()".
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";

					if (hasArtist) {
						text += artist;
						
						if (hasAlbum) {
							text += ", " + album;
						}
						
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasAlbum) {
						text += album;
						
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasYear) {
						text += year;
					}
					
					text += ")";
				}
				
				// Remote items carry the URI so the recipient can open the stream; text is
				// non-empty here because the title was.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					
					text += item.uri;
				}
			}
			else {
				// With no title the URI is the only label left; a null or empty URI leaves the
				// text empty.
				String url = item.uri;
				
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, text);
    }
	
    /**
     * On connect, takes the service from the binder and reconciles playlists: if the service holds
     * a non-empty playlist that matches this one, the activity adopts the service's instance and
     * hands it to the adapter; otherwise the activity's playlist is pushed into the service. It
     * then refreshes the seek bar and blink state and redraws the shuffle and repeat icons from
     * preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder sb = (ServiceBinder) binder;
	        audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            
            // audioService must be assigned before this call, because updateSeekBar reads
            // position, duration and state from it.
            updateSeekBar();

            // A service that is already paused when the activity binds starts the blinking time
            // label straight away.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinkTimer();
            }
            
            if (playlist != null && audioService != null) {
            	Playlist servicePlaylist = audioService.getPlaylist();
    			if (servicePlaylist != null && servicePlaylist.size() != 0) {
    				if (playlist.matches(servicePlaylist)) {
    					// Taking the service's object instead of copying keeps the current index
    					// and play state shared, so later list redraws show the service's
    					// progress.
    					playlist = servicePlaylist;

    					// Resets the service's start index to 0 and turns auto-play off on every
    					// reconcile.
    					audioService.startIndex = 0;
    					audioService.setAutoPlay(false);

    		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
    		            if (adapter != null) {
    		            	((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
    		            }
    				}
    			}
    			else {
    				// The service has no playlist, or an empty one, so the activity's playlist
    				// becomes the service's.
    				audioService.setPlaylist(playlist);
    				audioService.startIndex = 0;
					audioService.setAutoPlay(false);
    			}
    			
    			// A pending reload starts the first track once the service exists, then the flag
    			// is cleared so it happens once.
    			if (needsReload) {
    				playTrackAt(0);
    				needsReload = false;
    			}
            }
            
			// Icons follow the persisted modes rather than the service's, keeping the buttons
			// consistent with the menus.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
        }

		@Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    
    /**
     * On connect, switches the cache service to this screen's cache file before updateCacheStates
     * runs, so the reconciliation reads the right entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder cb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) cb.serviceRef.get();
            
            cacheBound = true;
            
            cacheService.switchCache("Audio288690_cache.dat");
            updateCacheStates();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			serviceConnectionHolder = null;
		}
    };
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Reacts to playback broadcasts, but only while the service is playing this activity's
     * playlist; broadcasts for another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			
			// Checked before the action so that another screen's playback never touches this
			// screen's controls or title.
			if (!isPlayingPlaylist()) {
				return;
			}
			
            if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
				intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
						resetBlinkTimer();

						// A stop blanks the title unless it already shows the no_track text, so
						// that message survives.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						
						break;
                    }
                    
                    // A track is starting: the title is taken from the service, the pause button
                    // appears, and the seek bar and time label return to zero.
                    case Preparing: {
                    	if (audioService != null) {
                    		setTrackTitle(audioService.getNowPlayingText());
                    	}

                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                        
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
                        break;
                    }
                    
                    // updateSeekBar also restarts the once-a-second progressUpdater, which stops
                    // posting itself whenever playback is not running.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
						resetBlinkTimer();
                        break;
                    }
                    
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinkTimer();
                        break;
                    }
                    
                    default:
                        break;
                }
                
    			// After any state change the list is redrawn so row states follow the service, and
    			// cache states are reconciled again.
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    			updateCacheStates();
            }
            else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
            	// seekBar is null after onStop, so position broadcasts arriving then are dropped.
            	if (seekBar != null) {
	                int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
	                
	                seekBar.setProgress(position);
	                setCurrentTimeText(TimeFormatter.format(position));
            	}
            }
			else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track message; non-empty text is blanked if the
				// service has stopped and the title shows something other than no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						   && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
            else if (!"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)
            		&& "com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
            	String message = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
            	if (message != null) {
            		setTrackTitle(message);
            	}
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
			
			if (!"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action);
			}
		}
    }
    
    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, keep the persisted shuffle and repeat modes, sync it with the service and redraw
     * the list; LOADED also saves it back. NOT_LOADED falls back to expanding from resources, and
     * an ERROR with status ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
			boolean needPlay = false;
			
			if ("com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds one matching the old activity playlist. For example, while the service
				// plays another screen's playlist, needPlay is false and that playlist is not
				// replaced by the needPlay branch.
				needPlay = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) : false;
				
				// Modes come from preferences so a freshly loaded playlist keeps the user's
				// choices instead of whatever the loaded data carries.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio288690_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// playlist already refers to the loaded object here, so syncPlaylist's
					// comparison with the activity playlist compares the service's copy against
					// the loaded one.
					syncPlaylist(playlist);

		            refreshAdapter();
		            
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					
					// The manager reads the playlist from its static current slot, which
					// savePlaylistFile sets before starting the save.
					savePlaylistFile();

					if (needPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

		            updateSeekBar();
		            
					// A paused service restarts the blinking time label after the list has been
					// rebuilt.
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							startBlinkTimer();
						}
					}
				}
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable loaded playlist came back, so the playlist is rebuilt from the
				// resource arrays.
				expandPlaylist();
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				needPlay = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) : false;
				
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio288690_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

		            refreshAdapter();
		            
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (needPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// Runs whether or not a playlist arrived, so the refresh progress never stays on
				// after an expand broadcast.
				hideRefreshMenu();
			}
			else if (!"com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;
				if (statusString != null) {
					// valueOf throws if the status names no PlaylistStatus constant; a missing
					// extra leaves status null and nothing happens.
					status = PlaylistStatus.valueOf(statusString);
				}
				
				if (status != null) {
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshMenu();
							break;
						}
						
						default: {
							break;
						}
					}
				}
			}
		}
    }
    
	/**
	 * Polls the service position into the seek bar and time label and reposts itself every 1000 ms
	 * while the service is playing; once playback stops it posts nothing more, and updateSeekBar
	 * starts it again. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
    };
    
    /**
     * Cancels the previous task with interruption before starting a new one, so at most one
     * reconciliation is still live and the newest view of the playlist wins.
     */
    private void updateCacheStates() {
    	if (cleanupTask != null) {
    		cleanupTask.cancel(true);
    	}
    	cleanupTask = new CacheCleanupTask();
    	cleanupTask.activity = this;
    	cleanupTask.execute();
    }
    
    /**
     * Reconciles per-track cache entries with reality on a background thread. Complete flags are
     * cleared when the file is no longer on disk; queued items start downloading when downloads
     * are allowed; PLAYING or STREAMING states are reset to STOPPED on tracks that are not
     * current; and the current track gets STREAMING, PLAYING or PAUSED from the service. The
     * Boolean result tells onPostExecute whether to redraw the list.
     */
    final class CacheCleanupTask extends AsyncTask {
		Audio288690 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean dataChanged = false;
			
			// References are read once so the loop works with the same playlist, service and cache
			// even if the activity's fields change mid-run.
			final Playlist playlist = activity.playlist;
			final AudioService service = activity.audioService;
			final AudioCacheService cache = activity.cacheService;
			if (playlist != null && cache != null) {
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				boolean allowQueuedDownloads = NetworkUtils.isDownloadAllowed();
				
				if (service != null) {
					// With another playlist playing, an empty item is the comparison target, so
					// isPlayingItem is false for every row and all playing states get reset.
					boolean isPlayingPlaylist = playlist.matches(service.getPlaylist());
					AudioItem playingItem = null;
					if (isPlayingPlaylist) {
						playingItem = service.getCurrentItem();
					}
					else {
						playingItem = AudioItem.empty();
					}
					
					int count = playlist.size();
					
					// isCancelled is checked each iteration so a task replaced by
					// updateCacheStates or cancelled in onStop stops early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
							
							if (cache.contains(uri)) {
								CacheItem cacheItem = cache.getItem(uri);
								
								boolean isComplete = cacheItem.complete;
								if (isComplete) {
									// The complete flag is cleared when the file is missing, and
									// also whenever the cache's storage is not mounted, because
									// cachedOnDisk is then false.
									boolean cachedOnDisk = cacheEnabled && activity.isCachedOnDisk(uri);
									if (!cachedOnDisk) {
										cache.setComplete(uri, false);
										dataChanged = true;
									}
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								
								// Queued downloads need both the global download setting and a
								// downloadable, non-live item; the arguments match the Predownload
								// menu action.
								if (allowQueuedDownloads && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cache.download(item.uri, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item of this playlist is stale and becomes
									// STOPPED.
									if (!isPlayingPlaylist || !isPlayingItem) {
										cache.setStatus(uri, CacheItem.CacheState.STOPPED);
										dataChanged = true;
									}
								}
							}
			
							// The current track's state is written on every run while it plays or
							// is paused, so dataChanged is then true and the list is redrawn each
							// time; a stopped service leaves its state untouched.
							if (isPlayingPlaylist && isPlayingItem) {
								AudioService audioService = service;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cache.setStatus(uri, CacheItem.CacheState.STREAMING);
										dataChanged = true;
									}
									else {
										cache.setStatus(uri, CacheItem.CacheState.PLAYING);
										dataChanged = true;
									}
								}
								else if (audioService.isPaused()) {
									cache.setStatus(uri, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound player only the complete flags can be checked, since no play
					// state is known.
					int count = playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						
						if (item != null) {
							String uri = item.uri;
							
							if (cache.contains(uri)) {
								CacheItem cacheItem = cache.getItem(uri);
								boolean isComplete = cacheItem.complete;
								
								if (isComplete) {
									boolean cachedOnDisk = cacheEnabled && activity.isCachedOnDisk(uri);
									if (!cachedOnDisk) {
										cache.setComplete(uri, false);
										dataChanged = true;
									}
								}
							}
						}
					}
				}
			}
			
			return new Boolean(dataChanged);
		}

		@Override
		protected final void onCancelled() {
		}
		
		/**
		 * Runs on the main thread; a cancelled task skips the redraw so an outdated result cannot
		 * overwrite a newer one.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean dataChanged = (Boolean) result;

			if (!isCancelled()) {
				if (dataChanged && activity.recyclerView != null) {
		            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		            if (adapter != null) {
		            	adapter.notifyDataSetChanged();
		            }
				}
			}
		}
	}
	
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

	/**
	 * -1 means the swatch produced no colour, so the toolbar and control background keep their
	 * colours; the accent, possibly -1, goes to applyThemeColors, which treats -1 as "use the
	 * theme".
	 */
	@Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(accentColor);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio288690_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	// Event name used for analytics of this activity type
	private static String getAnalyticsEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
    /**
     * Inflates the control bar, wires the buttons, sets up the list, restores saved state and then
     * chooses the playlist source: an idle manager plus an expandable playlist starts a load, a
     * non-expandable one is built synchronously from resources, and a busy manager is left to
     * finish and report by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio288690_activity_title);
        
		// The stub is replaced by the music_controls layout; with NO_ID the inflated root keeps
		// the id from its own layout instead of taking the stub's.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
        
        // Buttons are wired only if present in the layout; missing buttons are tolerated here and
        // in the other view helpers.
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
        
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }
        
		// The recycler view is required; every later adapter lookup dereferences it without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        
		boolean trackInfoPending = false;
		
    	if (appNameResId == -1) {
    		appNameResId = AppInfo.getLabelId(this);
    	}
    	
    	if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		
    		// Keys must match onSaveInstanceState exactly; this one is also written there as
    		// "LastBad7Html".
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		
    		pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
    		// True when the dialog was open or a fetch was in progress before recreation; it
    		// changes the playlist load's maximum age below.
    		trackInfoPending = pendingItem != null || showingTrackInfo;
    		
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		

    		statusText = savedInstanceState.getString("StatusText");
    		// The previous title is restored at once so the bar does not flash empty while the
    		// service reconnects.
    		if (statusText != null) {
    			setTrackTitle(statusText);
    		}
    		
    		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}

		needsReload = false;
		
		// Only an idle manager is asked to load; starting another load while it loads or expands
		// would race with the running one.
		if (!Audio288690_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio288690_track_types, 
				R.array.Audio288690_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, but 0 when the
				// track-info dialog is being restored, and it is sent to the manager as
				// MAX_AGE_MILLISECS.
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0);
			}
			else {
				// A playlist that needs no expansion is built synchronously from the four resource
				// arrays and shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				expander.path = "Audio288690/playlist_772388_703316_288690";
				
				expander = expander.fromResources(this, 
					R.array.Audio288690_track_files, 
					R.array.Audio288690_track_titles, 
					R.array.Audio288690_track_descriptions, 
					R.array.Audio288690_track_types);
				
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();
				
				playlist = expander.build();
				
				refreshAdapter();
			}
		}
		else {
			// On recreation these flags came from the bundle; on a fresh launch they are
			// recomputed, so the refresh item appears for expandable playlists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio288690_track_types, 
					R.array.Audio288690_track_files);
			
				needRefreshAction = playlistExpandable;
			}
			
			// The playlist manager is still expanding
			if (Audio288690_PlaylistManager.isExpanding(this))
			{
				showRefreshMenu();
			}
		}

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
    	if (display != null) {
    		lastRotation = display.getRotation();
    	}
    	
		// -1 asks applyThemeColors for theme colours until a toolbar swatch arrives.
		applyThemeColors(-1);
    }
    
    
    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the accent colour; SHUFFLE only
     * retints to the primary colour and keeps the current drawable, so the two states differ by
     * tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
        	switch (shuffleMode) {
        	case SEQUENTIAL: {
        		shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        	
        	case SHUFFLE: {
                shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        	
        	default: {
        		shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        	}
        }
    }
    
	/**
	 * Applies the mode to the activity playlist, shuffling it for SHUFFLE, and to the service's
	 * playlist. The service copy is shuffled only when its order differs from the activity's, so
	 * an order already equal to the activity's is not shuffled a second time. The mode is
	 * persisted under PLAYLIST_MODE with commit, which writes synchronously, and a toast is shown
	 * only for non-empty text; menu selections pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean isSamePlaylist = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!isSamePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(shuffleMode);

		SharedPreferences sharedPreferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedEdit = sharedPreferences.edit();
			if (sharedEdit != null) {
				sharedEdit.putString("PLAYLIST_MODE", shuffleMode.name());
				sharedEdit.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
     * primary colour; OFF and unknown modes show the plain icon in the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
        	switch (repeatMode) {
        	case OFF: {
        		repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        	}
        	
        	case ONE_TRACK: {
        		repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
        	}
        	
        	case ALL_TRACKS: {
        		repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The tint applied here is replaced by the SRC_IN filter on the next line, so the
                // primary colour is what appears.
                repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
        	}
        	
        	default: {
        		repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        	}
        	}
        }
    }
    
    /**
     * Sets the mode on the service, the activity playlist and the icon, then persists it under
     * REPEAT_MODE so loadRepeatMode returns it after a restart.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    	if (audioService != null) {
        	audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = repeatMode;
    	}
    	updateRepeatIcon(repeatMode);
    	SharedPreferences sharedPreferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedEdit = sharedPreferences.edit();
			if (sharedEdit != null) {
				sharedEdit.putString("REPEAT_MODE", repeatMode.name());
				sharedEdit.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
    }
    
    
    /**
     * Both buttons share one listener that tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
    
    /**
     * The pause button replaces play only when isPlaying is true and the service is playing this
     * playlist; in every other case play is shown, so exactly one of the two is visible when both
     * exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
    	boolean showStop = isPlaying;
    	if (showStop && isPlayingPlaylist()) {
    		showStop = true;
    	}
    	else {
    		showStop = false;
    	}
    	
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
	    	if (showStop) {
	    		playButton.setVisibility(View.GONE);
	    	}
	    	else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
        }

        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (showStop) {
        		pauseButton.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		pauseButton.setVisibility(View.GONE);
	    	}
        }
    }
    
    /**
     * Asks the cache service for the file path of a URI and checks that the file exists; without a
     * bound cache service or with an empty URI the answer is false. Called from the cleanup task's
     * background thread.
     */
    private boolean isCachedOnDisk(String uri) {
    	boolean isCached = false;

    	if (cacheService != null) {
    		if (uri != null && uri.length() > 0) {
        		String filename = cacheService.getFilePath(uri);
        		File file = new File(filename);

        		if (file.exists()) {
        			isCached = true;
        		}
    		}
    	}
    	
		return isCached;
    }
	
	/**
	 * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE means no
	 * phone, which blocks setting a ringtone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * True for any non-null value different from lastBadHtml.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Without metadata, or with info equal by reference to TrackInfo2.empty(), the title is the
	 * track title and the stream section stays empty. Otherwise a non-empty song title is appended
	 * after two line separators, for example "Radio" and "Tune" give "Radio", a blank line, then
	 * "Tune", and the stream section lists status, listeners, peak, maximum and bitrate on
	 * separate lines. Artist, album and year are blanked so their rows hide.
	 */
	private void setTrackInfoFields(AudioItem item, TrackInfo2 info) {
		if (info == null || info == TrackInfo2.empty()) {
			trackInfoTitle = item.title;
			
			trackInfoShoutcast = "";
		}
		else {
			String newLine = System.getProperty("line.separator");
			
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			
			StringBuilder sb = new StringBuilder();
			// Any non-zero online value counts as online.
			sb.append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
			sb.append(newLine);
			sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			sb.append(newLine);
			sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			sb.append(newLine);
			sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			sb.append(newLine);
			sb.append(getString(R.string.metadata_bitrate, info.bitrate));
			trackInfoShoutcast = sb.toString();
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Clears the task and pending item, then posts the UI work to the main handler: close the
	 * progress dialog, fill the fields, reset the scroll to the top and open dialog 2, whose
	 * content onPrepareDialog fills from the fields.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					// removeDialog discards the cached progress dialog, so dialog 3 is rebuilt the
					// next time it is shown.
					removeDialog(3);
					setTrackInfoFields(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

    /**
     * Before Android M apps can write system settings without asking, so only M and later check
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
		return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			   ? Settings.System.canWrite(this)
			   : true;
	}

	/**
	 * Remembers the pending request, then asks the user. OK opens the system screen for granting
	 * write-settings to this package with request code 50, and onActivityResult continues with the
	 * storage step; No or cancel forgets the request.
	 */
	private void ensureWriteSettingsPermission(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(
				message,
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent =
									new Intent(
											Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// ACTION_MANAGE_WRITE_SETTINGS expects a "package:" URI naming the
								// app whose permission the screen shows.
								intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
								startActivityForResult(intent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
	}
    
    /**
     * Second permission step. With storage already granted the sound is set at once; otherwise a
     * rationale dialog comes first when Android advises one, and the request is issued with the
     * sound type as request code, matched by cases 1 to 3 in onRequestPermissionsResult.
     */
    private void ensureStoragePermission(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					String message = getString(R.string.file_save_permission_request);

					showConfirmDialog(
						message,
						new DialogInterface.OnClickListener() {
							
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// The request code is read from the field when the user
										// confirms, matching the type stored at the top of this
										// method.
										ActivityCompat.requestPermissions(Audio288690.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionType);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingPermissionType = -1;
										pendingPermissionIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else {
			// Types 1, 2 and 3 map to ringtone, notification and alarm; any other type sets
			// nothing but still clears the pending request.
			switch (type) {
				case 1: {
					setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setItemAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}
    
    
    /**
     * BlinkTimer is created with the activity, so the null check only guards ordering during
     * construction.
     */
    private void startBlinkTimer() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

    
    private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
    
    /**
     * Each tick toggles the current-time label between visible and invisible; blinkVisible holds
     * the state for the next tick. It does nothing while the label has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable() {
			public final void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}

					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Stops blinking and forces the label visible, so a stop or play never leaves the time hidden
	 * mid-blink; without a cached label nothing is done.
	 */
	private void resetBlinkTimer() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * The text is stored in statusText before the view lookup, so it is saved and restored even
	 * when the title view is not yet available.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
	/**
	 * Picks the primary colour from the swatch, or for -1 from the text colour of the toolbar
	 * theme; the accent is the theme's secondary colour derived from that primary, or the primary
	 * itself when no toolbar theme is set. Play, pause, previous, next and the time and title
	 * texts take the primary colour, and the shuffle and repeat indicators take the accent.
	 */
	private void applyThemeColors(int swatchAccent) {
		if (swatchAccent == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		}
		else {
			primaryColor = swatchAccent;
		}

		accentColor = primaryColor;
		
	        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
			}
		
			ImageView imageView = (ImageView)findViewById(R.id.play);
			if (imageView != null) {
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}

			imageView = (ImageView)findViewById(R.id.pause);
			if (imageView != null) {
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}

			View view = findViewById(R.id.track_title);
			if (view != null) {
				((TextView)view).setTextColor(primaryColor);
			}

			view = findViewById(R.id.time_current);
			if (view != null) {
				((TextView)view).setTextColor(primaryColor);
			}


			imageView = (ImageView)findViewById(R.id.prev);
			if (imageView != null) {
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}

			imageView = (ImageView)findViewById(R.id.next);
			if (imageView != null) {
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}

			
			imageView = (ImageView)findViewById(R.id.indicator_shuffle);
			if (imageView != null) {
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}

			imageView = (ImageView)findViewById(R.id.indicator_repeat);
			if (imageView != null) {
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}

			view = findViewById(R.id.time_total);
			if (view != null) {
				((TextView)view).setTextColor(primaryColor);
			}
	}

	/**
	 * Reusing one Toast means a quick run of messages replaces the text shown instead of queueing
	 * several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Maps a RingtoneManager type to its label for error messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name = null;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return name;
	}



	
	/**
	 * Moves the playlist cursor, reads the row's item from the adapter, and only with a bound
	 * service pushes the playlist and sends the play intent carrying TRACK_INDEX. Binds if needed,
	 * otherwise refreshes the seek bar at once.
	 */
	private void playTrackAt(int position) {
    	if (playlist != null) {
        	playlist.setCurrentIndex(position);
    	}
    	
    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	
    	AudioItem item = null;
    	if (adapter != null) {
    		item = ((PlaylistAdapter)adapter).getItem(position);
    	}
    	
    	if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				playIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Dropping the cached title view makes the next updateSeekBar re-read the
				// now-playing text for the new track.
				titleView = null;
				
				// When the service is not bound yet, binding is started with the same play intent
				// and the connection callback refreshes the controls later.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
    	}
	}
	
	@Override
    public final void onItemClick(int position) {
    	// Negative positions, which can come from rows no longer in the adapter, are ignored.
    	if (position >= 0) {
    		playTrackAt(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
    	}
	}
	
	/**
	 * Each entry uses its group id for the action and its item id for the track index, which
	 * onContextItemSelected reads back. Info comes first when the item exists, ringtone only on
	 * phone devices, then notification, alarm and share according to the feature switches.
	 */
	@Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				
				if (item != null) {
					String header = item.title;

					menu.setHeaderTitle(header);

					menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				if (ringtoneEnabled) {
					TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					boolean isPhone = tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
					if (isPhone) {
						menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
					}
				}
				
				if (notificationEnabled) {
					menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				
				if (alarmEnabled) {
					menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				
				if (shareEnabled) {
					menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Dispatches on the group id, using the item id as the track index; an item id of -1 goes
	 * straight to the base class. Sound groups 1 to 3 run the write-settings step first and the
	 * storage step after, and groups 11 to 19 handle downloads, playback and cache clearing for
	 * one row.
	 */
	@Override
    public boolean onContextItemSelected(final MenuItem item) {
		boolean found = false;
		
		int id = item.getItemId();
		if (id != -1) {
			switch (item.getGroupId()) {
				case 1: { //Ringtone
					if (ringtoneEnabled) {
						// Example on Android M and later without write access: the confirm dialog,
						// then the settings screen, then onActivityResult with code 50 calls
						// ensureStoragePermission with the saved type and index.
						if (canWriteSettings()) {
							ensureStoragePermission(1, id);
						} else {
							ensureWriteSettingsPermission(1, id);
						}
					}
					found = true;
					break;
				}
				
				case 2: { //Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, id);
						}
						else {
							ensureWriteSettingsPermission(2, id);
						}
					}
					found = true;
					break;
				}
					
				case 3: { //Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, id);
						}
						else {
							ensureWriteSettingsPermission(3, id);
						}
					}
					found = true;
					break;
				}
					
				case 4: { //Share
					if (shareEnabled) {
						Intent shareIntent = null;
						
						if (playlist != null) {
							AudioItem playItem = playlist.getItem(id);
							if (playItem != null) {
								String shareText = buildTrackLabel(playItem);
								
								// Falls back to the app label when the built text is empty.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appNameResId));
								}
								
								shareIntent = new Intent(android.content.Intent.ACTION_SEND); 
								shareIntent.setType("text/plain");  
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					found = true;
					break;
				}
				
				case 6: { //Track info
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null) {
							item1.type.isLiveStream();
							// Storing the item before showDialog(3) matters, because
							// onPrepareDialog reads pendingItem to choose and start the metadata
							// task.
							pendingItem = item1;
							showDialog(3);
						}
					}
					
					found = true;
					break;
				}
				
				case 11: { //Download
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null) {
							if (item1.isDownloadable()) {
								if (!item1.type.isLiveStream()) {
									if (cacheService != null) {
										// Download passes true as the last argument and
										// Predownload false; when the cache service is not bound
										// the same choice travels as the AUTOPLAY extra of a
										// DOWNLOAD intent.
										cacheService.download(item1.uri, false, true);
									}
									else {
										Intent downloadIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item1.uri);
										downloadIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
										startService(downloadIntent);
									}
									
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
							}
						}
					}
					
					found = true;
					break;
				}
					
				case 12: { //Predownload
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null) {
							if (item1.isDownloadable()) {
								if (!item1.type.isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(item1.uri, false, false);
									}
									else {
										Intent downloadIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item1.uri);
										downloadIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
										startService(downloadIntent);
									}
								}
							}
						}
					}
					
					found = true;
					break;
				}
					
				case 13: { //Cancel
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem item1 = playlist.getItem(id);
							if (item1 != null) {
								cacheService.cancelDownload(item1.uri);
							}
						}
					}
					found = true;
					break;
				}
					
				case 14: { //Play
					playTrackAt(id);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					found = true;
					break;
				}
					
				case 15: { //Play
					playTrackAt(id);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					found = true;
					break;
				}
					
				case 16: { //Pause
					if (audioService != null) {
						if (playlist != null) {
							boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
							// Pause and Stop act only when the chosen row is the current track of
							// the playlist the service is playing; for any other row they do
							// nothing.
							if (isSamePlaylist && playlist.isCurrentIndex(id))
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		
								startService(playIntent);
							}
						}
					}
					
					found = true;
					break;
				}
					
				case 17: { //Stop
					if (audioService != null) {
						if (playlist != null) {
							boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
							if (isSamePlaylist && playlist.isCurrentIndex(id))
							{
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		
								startService(playIntent);
							}
						}
					}
						
					found = true;
					break;
				}
					
				case 18: { //Reset
					if (audioService != null) {
						if (playlist != null) {
							boolean changed = false;
							
							boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
							// For the current track the player seeks to 0 and the stored progress
							// is zeroed; for other tracks only the stored progress is zeroed,
							// which needs the cache service. The list is redrawn only if something
							// changed.
							if (isSamePlaylist && playlist.isCurrentIndex(id)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								
								if (cacheService != null) {
									cacheService.setProgress(playlist.getUri(id), 0);
								}
								changed = true;
							}
							else if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(id), 0);
								changed = true;
							}
							
							if (changed) {
					            RecyclerView.Adapter adapter = recyclerView.getAdapter();
					            if (adapter != null) {
					            	adapter.notifyDataSetChanged();
					            }
							}
						}
					}
						
					found = true;
					break;
				}
					
				case 19: { //Clear
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null) {
							if (cacheService != null) {
								// With a bound cache service the file is deleted directly;
								// otherwise a DELETE intent starts the cache service to do it.
								cacheService.deleteCachedFile(item1.uri);
							}
							else {
								Intent clearIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								clearIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item1.uri);
								startService(clearIntent);
							}
						}
					}
					
					found = true;
					break;
				}
					
				default: {
					found = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else {
			found = super.onContextItemSelected(item);
		}
		
		return found;
	}
	

	@Override
    public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			
			// Play needs a bound service; it resumes at the playlist's current index, or index 0
			// without a playlist. Without a service the tap does nothing.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					
					playIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next are delegated to it;
				// otherwise only the local cursor moves and the list is redrawn to show it.
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else {
					if (playlist != null) {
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
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else {
					if (playlist != null) {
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
			}
			else if (id == R.id.indicator_shuffle) {
				// The toggle reads the persisted mode, not the playlist field, so it stays correct
				// even before a playlist exists.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					
					default: {
						break;
					}
				}
			}
		}
	}

	
	/**
	 * Writes the keys onCreate reads back. The dialog's scroll offset is captured only while the
	 * info dialog is showing; otherwise the key is left out and onCreate restores 0.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		View view = trackInfoView != null && showingTrackInfo ? trackInfoView.findViewById(R.id.scrollview) : null;
		if (view != null) {
			trackInfoScrollY = view.getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	/**
	 * Needs mounted external storage, a playlist, a valid index and a non-live track, and a
	 * ringtone further needs a phone device. When all hold, SetRingtoneService receives the item,
	 * the playlist folder and the sound type; each failed check shows its own toast instead.
	 */
	private void setItemAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent setIntent = new Intent(this, SetRingtoneService.class);

							setIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);

							setIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
							
							startService(setIntent);
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	

	/**
	 * Makes the service hold loadedPlaylist while keeping its current track. Afterwards the loaded
	 * playlist carries the service's play state, and the service's start index is reset to 0.
	 */
	private void syncPlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
			
				// When the service holds a different copy of the same playlist, its current track
				// is carried over to the loaded playlist. The track is found by its index in the
				// loaded playlist, then by item, then by URL. An index of -1 means no match, and the loaded playlist's
				// cursor is left as it was.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(loadedPlaylist)) {
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					
					// Example: the service's index is 3 but item 3 of the loaded playlist is not
					// the service's current item, so the item is searched by identity and then by
					// URI; no match leaves -1 and the cursor unchanged.
					if (index == -1 || !AudioItem.areSame(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
	 * saved as "listIndex" by savePlaybackState, defaulting to the top.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
	        if (recyclerView.getAdapter() == null) {
        		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288690));
	        }
	        else {
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	            	((PlaylistAdapter)adapter).setPlaylist(playlist);
	            }
	        }

			SharedPreferences sharedPreferences = null;
			
			sharedPreferences = getPreferences(MODE_PRIVATE);
			
	        if (sharedPreferences != null) {
    			int position = sharedPreferences.getInt("listIndex", 0);
    			
            	if (layoutManager != null) {
            		layoutManager.scrollToPosition(position);
            	}
	        }
	        
			if (needsReload && playlist != null && audioService != null) {
				boolean serviceIsSame = playlist.matches(audioService.getPlaylist());
				
				// && binds tighter than ||, so this starts the first track whenever the service is
				// stopped, or when it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !serviceIsSame) {
					playTrackAt(0);
				}
				
	            needsReload = false;
			}
		}
	}
	
	/**
	 * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
	 * the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent loadIntent =
			new Intent(
					"com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.action.LOAD",
					null,
					this,
					Audio288690_PlaylistManager.class);
		loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288690_playlist.json");
		loadIntent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(loadIntent);
	}
	
	/**
	 * Places a fresh base playlist with the persisted modes in the manager's static slot, then
	 * asks the manager to expand it from the four resource arrays and save the result. Refresh
	 * progress shows until PLAYLIST_EXPANDED or an expand error arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent =
				new Intent(
						"com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Audio288690_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Audio288690/playlist_772388_703316_288690";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();

		expander.className = getClass().getName();

		Audio288690_PlaylistManager.setCurrentPlaylist(expander.build());
		
		expandIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288690_track_files);
		expandIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288690_track_titles);
		expandIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288690_track_descriptions);
		expandIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288690_track_types);
		expandIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288690_playlist.json");
		expandIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);
		
		showRefreshMenu();
	}
	
	/**
	 * The static slot must be filled before the service starts, since the save intent carries only
	 * the file name.
	 */
	private void savePlaylistFile() {
		Intent saveIntent =
			new Intent(
					"com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.action.SAVE",
					null,
					this,
					Audio288690_PlaylistManager.class);
		saveIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				"Audio288690_playlist.json");

		Audio288690_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}
	
	/**
	 * Stores the first fully visible row, 0 when none is, plus the playlist's play state and
	 * current index in this activity's private preferences; refreshAdapter reads the row back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int scrollState = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (scrollState == -1) {
				scrollState = 0;
			}
			
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor sharedEdit = sharedPreferences.edit();
				if (sharedEdit != null) {
					sharedEdit.putInt("listIndex", scrollState);

					if (playlist != null) {
						sharedEdit.putString("playerState", playlist.playerState.name());
						sharedEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					sharedEdit.commit();
				}
			}
		}
	}
	
	/**
	 * Preferences win and default to SEQUENTIAL; the playlist, then the service, is consulted only
	 * if no mode could be read. valueOf throws if the stored text names no ShuffleMode constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences sharedPreferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String shuffleModeString = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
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
	 * Same order as loadShuffleMode: preferences defaulting to OFF, then the playlist, the
	 * service, and finally OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences sharedPreferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String repeatModeString = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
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
	
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Code 50 is the return from the write-settings screen; if access is now granted the saved
		// request continues to the storage step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					ensureStoragePermission(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	

	/**
	 * Request codes equal the sound types 1 to 3 used by ensureStoragePermission. An empty result
	 * array, which comes from an interrupted request, counts as denied, and the pending request is
	 * cleared on every path, including the default one.
	 */
	@Override
    public void onRequestPermissionsResult(
		int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
					   && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0
					   && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0
					   && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}
    
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the sub-menu entries that match the persisted modes each time the menu is shown,
		// so they follow changes made with the toolbar buttons.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				
				int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				
				MenuItem menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				
				int menuId = R.id.repeat_mode_off;
				
				switch (repeatMode) {
					case OFF: {
						menuId = R.id.repeat_mode_off;
						break;
					}
					
					case ONE_TRACK: {
						menuId = R.id.repeat_mode_single;
						break;
					}
					
					case ALL_TRACKS: {
						menuId = R.id.repeat_mode_all;
						break;
					}
					
					default: {
						menuId = R.id.repeat_mode_off;
						break;
					}
				}
				
				MenuItem menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Keeps or removes the share and refresh items. The refresh item is captured so
	 * showRefreshMenu and hideRefreshMenu can swap its action view, and a progress request that
	 * arrived before the menu existed is applied now.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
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
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshMenu();
			}
		}
		else {
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
		}
		
    	return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean found = false;
		
		// The shuffle cases leave found false, so the base class also receives those items; the
		// repeat cases count as handled only with a playlist.
		switch (item.getItemId()) {
			case R.id.refresh: {
				// The scroll position and track are saved first so the list can return to them
				// after the expanded playlist replaces it.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				found = true;
				break;
			}

            case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

            case R.id.shuffle_mode_on: {
            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			
            case R.id.repeat_mode_off: {
            	if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.OFF, null);
					found = true;
            	}
            	break;
			}
			
            case R.id.repeat_mode_all: {
            	if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					found = true;
            	}
            	break;
			}
			
            case R.id.repeat_mode_single: {
            	if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					found = true;
            	}
            	break;
			}
			
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				found = true;
				break;
			}
			
			case R.id.share: {
				String shareText = "";
				
				// With a track in the service, the share text is the now-playing text, unless it
				// is empty or the no_track message, plus the URI for remote items; otherwise the
				// playlist's current item is labelled by buildTrackLabel.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null) {
						if (playingItem.isRemote()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += playingItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildTrackLabel(playlist.getCurrentItem());
				}
				
				// Every share path ends with non-empty text, falling back to the app label.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appNameResId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				found = true;
				break;
			}
			
			case R.id.stop: {
		        if (audioService != null) {
		        	Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        	startService(stopIntent);
		        }
		        found = true;
        		break;
            }
            
            default: {
            	break;
            }
        }

    	if (!found) {
			found = super.onOptionsItemSelected(item);
		}
		
        return found;
	}
	

	@Override
	protected void onResume() {
		super.onResume();
    }
	
	/**
	 * Only expandable playlists refresh on return. A manager status of EXPANDED triggers a new
	 * expansion, and SAVED triggers a reload with the one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus playlistStatus = Audio288690_PlaylistManager.readStatus(this);
			
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
    }
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
	    retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saving on pause stores the scroll row and current track even if the process is later killed
	 * without onStop.
	 */
	@Override
    protected void onPause() {
		super.onPause();
		
		savePlaybackState();
		
		retainingInstance = false;
	}

	/**
	 * Saves the expandable playlist only when the manager is neither saving nor expanding, then
	 * cancels the cache task, unbinds both services, unregisters the three receivers and stops
	 * blinking with the time left visible. Cached views are dropped so onStart finds them again.
	 */
	@Override
    protected void onStop() {
		super.onStop();

    	if (playlistExpandable && !Audio288690_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
    	}
    	
		if (cleanupTask != null) {
	        cleanupTask.cancel(true);
			cleanupTask = null;
		}
		
		if (serviceBound) {
			unbindService(playerConnection);
			
            serviceBound = false;
            serviceBinding = false;
		}
		
		if (cacheBound) {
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

		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		titleView = null;
		seekBar = null;

		hideRefreshMenu();
	}
	
	/**
	 * Binds the player with the START action and PLAYER_TYPE 0 and binds the cache service, then
	 * registers receivers for playback, ringtone and playlist manager broadcasts. Each step is
	 * skipped if already done, so repeated starts do not double-register.
	 */
	@Override
    protected void onStart() {
		super.onStart();

    	playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
            
			Intent startIntent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
	        startIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
        	
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		
		// The cache service is bound alongside; its connection switches to this screen's cache
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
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
		
		if (setRingtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if (setRingtoneReceiver != null) {
            	registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288690.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            
            if (playlistManagerReceiver != null) {
            	registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
        updateSeekBar();
	}
	
	/**
	 * Restores the plain refresh item and clears the deferred request, so the progress does not
	 * reappear when the menu is built again.
	 */
	void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		
		startProgressWhenReady = false;
	}

	// The steps of showTrackInfo that the track-info helpers take one by one: clearing the
	// finished lookup and opening the info at its top.
	void setTrackInfoDialog() {
		trackInfoTask = null;
		pendingItem = null;
	}

	void displayImage() {
		trackInfoScrollY = 0;
	}

	/**
	 * With the menu item available the progress view is installed at once; otherwise the request
	 * is deferred to onCreateOptionsMenu.
	 */
	private void showRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
			startProgressWhenReady = false;
		}
		else {
			// Menu not created yet; show progress once it is
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Looks the seek bar up again each time because onStop drops it. The bar is enabled only while
	 * the service plays this playlist; then its maximum is the track duration, position and total
	 * time are shown with -1 read as "0:00", and progressUpdater is started while playing. The
	 * play and pause buttons follow the service state.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int dur = audioService.getDuration();
					if (dur != -1) {
						setTotalTimeText(TimeFormatter.format(dur));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						// fromTouch filters out the setProgress calls made by progressUpdater and
						// the broadcasts, so only a user drag seeks; the label still moves when
						// the drag happens on another playlist.
						if (fromTouch && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
	
					
					public final void onStartTrackingTouch(SeekBar seekBar) { }
					
					
					public final void onStopTrackingTouch(SeekBar seekBar) { }
				});
				
				boolean isPlaying = audioService.isPlaying();
				
				updatePlayPauseButtons(isPlaying);
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Resets the bar and label to zero but keeps the bar enabled and its maximum; updateSeekBar
	 * sets those.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
    /**
     * Dialog 2 is the track-info view, whose OK or cancel clears showingTrackInfo; dialog 3 is an
     * indeterminate progress whose cancel stops the fetch. Other ids go to the base class.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						// Cancelling with no running task leaves the dialog cached, and it is only
						// removed when a task was cancelled.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;

							removeDialog(3);
						}
					}
				});
				break;
			}
				
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
	
	/**
	 * Cancels a running fetch so its callback cannot reach a destroyed activity, and drops the
	 * service reference kept after unbinding.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingItem = null;
		audioService = null;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 is refilled from the fields on each showing; every row is hidden when its text
		// is empty, and the title falls back to the track_has_no_title text.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						}
						else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// Scrolling is posted so it runs after the new text has been laid
								// out; scrolling sooner could be clamped to the old content
								// height.
								scroll.post(new Runnable() {
									public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts the fetch for pendingItem. Live streams fetch stream metadata when
			// hasNewHtml accepts their URI and otherwise show the dialog with empty info; other
			// tracks read asset or file metadata; with no pending item an error runnable is
			// posted.
			if (pendingItem != null) {
				AudioItem item = pendingItem;
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingItem = item;
						Audio288690TrackInfoTaskCallback callback = new Audio288690TrackInfoTaskCallback(this, item);
						
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else {
					pendingItem = item;
					Audio288690AssetInfoCallback callback = new Audio288690AssetInfoCallback(this, item);
				
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
						
						try {
							String assetPath = item.uri;
							
							String folder = (playlist != null ? playlist.folder : null);
							// Assets live under the playlist folder when one is set: folder
							// "music" and URI "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							
							task.execute(getAssets().openFd(assetPath));
						}
						catch (IOException e) {
							// If the asset cannot be opened, the task is forgotten and the error
							// runnable is posted instead of leaving the progress dialog waiting.
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingItem = null;
							
							if (handler != null) {
								handler.post(new Audio288690AssetErrorRunnable(this, item));
							}
						}
					}
					else
					{
						FileMetadataTask task = new FileMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Audio288690MissingItemRunnable(this));
				}
			}
		}
				
	}
}
