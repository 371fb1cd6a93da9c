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

import com.selroren.dsfchgktjigbf.CacheItem.CacheState;
import com.selroren.dsfchgktjigbf.Playlist.ShuffleMode;
import com.selroren.dsfchgktjigbf.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * track-context-menu listener; refreshList passes this activity to the adapter in all three roles.
 */
public class Audio288674 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
	private static boolean firstLaunch = true;

	/**
	 * Last text passed to setTrackTitle. It is saved and restored with the instance state, and the
	 * stop handling compares it with the no-track string to decide whether the title is blanked.
	 */
	private String m_StatusText;
	/**
	 * When set, whichever of refreshList or the service connection sees it first with both a
	 * playlist and a service starts track 0 and clears it, so the pending refresh acts once.
	 */
	private boolean m_PendingRefresh;
	/**
	 * Refresh action found in onCreateOptionsMenu, or null before the menu is built and when the
	 * playlist is not expandable; the refresh spinner is installed as its action view.
	 */
	private MenuItem m_RefreshMenuItem;
	
	/**
	 * -1 means the label has not been looked up; onCreate fills it once, and both share paths use
	 * it for the fallback sentence.
	 */
	int m_AppLabelId = -1;
	
	/**
	 * True while the track info dialog is open; opening the dialog sets it, OK or cancel clears
	 * it, and it is saved so onCreate can pick the playlist age and the dialog can be rebuilt
	 * after recreation.
	 */
	boolean m_ShowingTrackInfo;
	/**
	 * Vertical scroll offset of the track info dialog, read from the live dialog in
	 * onSaveInstanceState and reapplied after the description has been filled in onPrepareDialog.
	 */
	int m_TrackInfoScrollY;
	/**
	 * Contents of the track info dialog. They are saved and restored with the instance state, and
	 * a null or empty field hides its heading, divider and text when the dialog is prepared.
	 */
	String m_TrackInfoTitle;
	String m_TrackInfoAlbum;
	String m_TrackInfoArtist;
	String m_TrackInfoYear;
	String m_TrackInfoShoutcast;
	String m_TrackInfoDescription;
	
	/**
	 * Running track info fetch, cancelled when its progress dialog is cancelled or the activity is
	 * destroyed, and set back to null when a result arrives.
	 */
	TrackInfoTask m_TrackInfoTask;
	/**
	 * Source URI whose status fetch last failed with code -1 or -3; isNewHtml refuses a new fetch
	 * for that same URI. Being volatile, a write from any thread is visible to later reads on the
	 * UI thread.
	 */
	volatile String m_LastBadHtml;
	
	/**
	 * Track whose info is being fetched; it is read when progress dialog 3 is prepared and saved
	 * with the instance state, and onCreate treats a restored value as an interrupted fetch.
	 */
	AudioItem m_GettingTrackInfoItem;

	/**
	 * Shared by every instance of the screen and consulted only by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * Set by the connection callbacks. serviceBinding keeps onStart from starting a second bind
	 * while one is still in flight, and onStop clears both flags when it unbinds.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	
	/**
	 * At most one cache-status task runs; updateCacheStates cancels the previous one before
	 * starting a fresh instance.
	 */
	private CacheStatusTask cacheTask;
	private CacheLoader cacheRef;

	/**
	 * Views are looked up lazily; onStop nulls progressBar and trackTitleView so they are found
	 * again when the activity comes back.
	 */
	private SeekBar progressBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and read by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
		
	/**
	 * Playlist shown by the list. It may be replaced by the service's own instance when both
	 * describe the same list, and by the playlist manager's result after a load or expansion.
	 */
	private Playlist playlist;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Switches for the context menu entries and the share action; all start enabled and are
	 * checked both when the menus are built and when an entry is chosen.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;
	
	/**
	 * Sound request held across the permission and settings screens. -1 in both fields means
	 * nothing is pending, and each path that ends a request, whether granted, denied or cancelled,
	 * resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * m_StartProgressWhenActionReady queues the refresh spinner until the menu exists,
	 * m_NeedRefreshAction keeps the refresh item in the menu, and m_PlaylistIsExpandable marks a
	 * playlist loaded and expanded by the manager service; all three are saved with the instance
	 * state.
	 */
	private boolean m_StartProgressWhenActionReady;
	private boolean m_NeedRefreshAction;
	private boolean m_RetainingInstance;
	private boolean m_PlaylistIsExpandable;

	private PlayerType playerType = PlayerType.STREAM;

	// Make the current time view blink on and off
	private BlinkTimer blinker = new BlinkTimer(new Runnable() 
	{
		// Each tick flips the elapsed time view between visible and invisible, with blinkOn
		// holding the state for the next tick. Stopping the blinker leaves whatever visibility was
		// last set, which is why each stop elsewhere is followed by forcing the view visible.
		public void run() 
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reused by showToast, which only changes its text before showing it again.
	 */
	private Toast toast = null;

	/**
	 * defaultColor tints the playback buttons, time labels and active indicators, tintColor the
	 * inactive shuffle and repeat indicators; applyThemeColors recomputes both from onCreate and
	 * onToolbarSwatchReady.
	 */
	private int defaultColor = -536870913;
	private int tintColor = -536870913;
	
	private boolean blinkOn = false;
	
	// Handler used to execute code on the UI thread
	private final Handler handler = new Handler();
	
	private int lastRotation = -1;
	/**
	 * Last toolbar swatch colour applied to the controls bar.
	 */
	private int toolbarColor;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs when the bind completes. The seek bar is updated first, then the playlists are
		// reconciled: a service with no playlist or an empty one takes this playlist, and a
		// service already holding a matching playlist lends its instance so both share the current
		// index. A service playing some other playlist is left untouched.
		public void onServiceConnected(ComponentName className, IBinder service) {
		    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
		    serviceBound = true;
		    updateSeekBar();
			// A service that is already paused when the connection arrives starts the blink, so
			// the time shows as paused from the start.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
    		{
    			if (blinker != null)
    				blinker.start();
    		}
		    
		    if (playlist != null && audioService != null)
		    {
		    	// The service's playlist may be null or empty when nothing has been played yet.
		    	Playlist servicePlaylist = audioService.getPlaylist(); 
		    	if (servicePlaylist == null || servicePlaylist.size() == 0)
		    	{
		    		// Active playlist hasn't been set
		    		audioService.setPlaylist(playlist);
				    audioService.startIndex = 0;
					audioService.setAutoPlay(false);
		    	}
		    	else
		    	{
		    		// If the service plays this playlist, use the service's instance
		    		if (playlist.matches(servicePlaylist))
		    		{
		       			// Adopting the service's instance makes the list show its current index
		       			// and state; the adapter has to be pointed at the new object or it keeps
		       			// drawing the old one.
		       			playlist = servicePlaylist;
		       			audioService.startIndex = 0;
					    audioService.setAutoPlay(false);
		       			
		       			// Refresh the list
		       			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist);
		    		}
		    	}
		    	
			    // A refresh that was waiting for a service connection starts the first track now.
			    if(m_PendingRefresh)
				{
		    		playTrack(0);
		    		m_PendingRefresh = false;
				}
		    }
		    
		 	// Make sure the view shows the playlist properties
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}
		
		public void onServiceDisconnected(ComponentName arg0) {
		      serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Switches the shared cache service to this screen's own cache file, then runs a
		// cache-status pass so the list's download states match that file.
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("Audio288674" + "_cache.dat");
			updateCacheStates();
		}
		
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheRef = null;
		}
	};
	
	/**
	 * Each receiver exists only between onStart and onStop; null means it is not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Broadcasts from the player are ignored unless the service holds a playlist matching this
		 * one, so playback started from another screen does not disturb these controls. A state
		 * change resets or resumes the seek bar, times, buttons and blink, then redraws the list
		 * and re-checks cache states; position, now-playing text and error broadcasts each update
		 * only their own view.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist())
				return;

			if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) 
			{
				String state = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
				intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
				
				// valueOf throws IllegalArgumentException for a state name outside PlaybackState,
				// and a missing extra gives null, which valueOf rejects with an exception as well.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				case Stopped:
					// The seek bar may have been cleared by onStop, so it is looked up again
					// before it is reset.
					if (progressBar == null)
						progressBar = (SeekBar) findViewById(R.id.seekbar);
					if (progressBar!= null)
						progressBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && currentTimeView != null)
    				{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
    				}
					// On stop the title is blanked unless it is null or already shows the no-track
					// text, which is then kept.
					if (m_StatusText != null && !m_StatusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
					
				// Preparing already shows the pause button and a zero position before the track
				// has a duration.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
    				if (blinker != null && currentTimeView != null)
    				{
    					blinker.stop();
    					currentTimeView.setVisibility(View.VISIBLE);
    				}
					if (progressBar!= null)
						progressBar.setProgress(0);
					setCurrentTime("0:00");
					break;
					
				case Playing:
					// updateSeekBar sets the maximum from the service's duration and restarts the
					// one-second progress poll.
					updateSeekBar();
					updatePlayPauseButtons(true);
    				if (blinker != null && currentTimeView != null)
    				{
    					blinker.stop();
    					currentTimeView.setVisibility(View.VISIBLE);
    				}
					break;
					
				// A paused player blinks the elapsed time until a later state change stops the
				// blinker.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
        				blinker.start();
					break;

				default:
					break;
				}

				// Every state change redraws the list and starts a fresh cache pass, which marks
				// the current track as playing, streaming, paused or stopped.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				updateCacheStates();
			} 
			else 
			{
				if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) 
				{
					if (progressBar!= null)
					{
						// The position is in the same units as the seek bar maximum, which
						// updateSeekBar takes from the service's duration.
						int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} 
				else 
				{
					if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
					{
						String playingText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
						// Empty or missing text becomes the no-track string. Non-empty text is
						// replaced by an empty title while the service is stopped and the current
						// title is neither null nor the no-track text, matching the stop case
						// above.
						if (playingText == null || playingText.length() == 0)
							playingText = getString(R.string.no_track);
						else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && m_StatusText != null && !m_StatusText.equals(getString(R.string.no_track)))
							playingText = "";
						setTrackTitle(playingText);
					} 
					else 
					{
						if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) 
						{
							// A track change needs no update here
						}
						else
						{
							if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action))
							{
								// A broadcast without a message leaves the title unchanged.
								String errorText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
								if (errorText != null)
									setTrackTitle(errorText);
							}
						}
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
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) 
				"com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action);
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
			{
				// playing is worked out before the playlist field is replaced: it is false when
				// there is no service or the service holds a playlist that does not match the old
				// one, and true when the service holds a matching playlist or none.
				boolean playing = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
					playing = false;

				// Update reference to playlist
				RepeatMode rMode = loadRepeatMode();
				ShuffleMode sMode = loadShuffleMode();
				// The manager hands over its result through a static current-playlist slot; a null
				// there leaves the screen as it was.
				Playlist tempPlaylist = Audio288674_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = rMode;
					playlist.shuffleMode = sMode;
					// syncServicePlaylist runs after the field already points at the new list, so
					// its equality test compares the service's list with the new one.
					syncServicePlaylist(playlist);

					refreshList();
					// Make sure the view shows the playlist properties
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Saving again writes the loaded list with the modes just applied.
					savePlaylist();
					// A service that held a matching playlist, or none, takes the new instance
					// with its start index reset.
					if (playing)
					{
					    audioService.setPlaylist(playlist);
					    audioService.startIndex = 0;
					}
					// The seek bar is rechecked against the new playlist, and a paused service
					// restarts the blink that onStop stopped.
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
		        		{
		        			if (blinker != null)
		        				blinker.start();
		        		}
					}
				}
			} 
			else 
			{
				if ("com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
				{
					expandPlaylist(); // file could not be loaded or was stale
				} 
				else 
				{
					if ("com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
					{
						// Same decision as for a loaded playlist: made against the old playlist
						// before the swap.
						boolean playing = true;
						if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
							playing = false; 

						// Update reference to playlist
						RepeatMode rMode = loadRepeatMode();
						ShuffleMode sMode = loadShuffleMode();
						Playlist tempPlaylist = Audio288674_PlaylistManager.getCurrentPlaylist();
						if (tempPlaylist != null)
						{
							playlist = tempPlaylist;
							playlist.repeatMode = rMode;
							playlist.shuffleMode = sMode;
							syncServicePlaylist(playlist);

							refreshList();
							// Make sure the view shows the playlist properties
							updateShuffleIndicator(loadShuffleMode());
							updateRepeatIndicator(loadRepeatMode());

							if (playing)
							{
							    audioService.setPlaylist(playlist);
							    audioService.startIndex = 0;
							}
						}
						
						// The spinner is stopped whether or not the manager had a playlist to hand
						// over.
						stopRefreshAnimation();
					} 
					else 
					{
						if ("com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) 
						{
							// Nothing to update once the playlist is saved
						}
						else
						{
							if ("com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.broadcast.ERROR".equals(action)) 
							{
								// valueOf throws IllegalArgumentException for a name outside
								// PlaylistStatus; only ERROR_EXPANDING is acted on, by stopping
								// the spinner.
								String status = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
								if (status != null)
								{
									PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
									switch (statusEnum)
									{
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
				}
			}
		}
	}
	
	private void updateCacheStates()
	{
		// A running pass is cancelled with interruption and a new instance created, since an
		// AsyncTask instance can execute only once; the task gets this activity to read its
		// playlist and services.
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new CacheStatusTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Reconciles each playlist track with the cache service off the UI thread and returns whether
	 * any entry changed, so the list is redrawn only then. The playlist and both services are read
	 * once when the pass starts; with no playlist or no cache service it reports no change.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Void, Object>
	{
		Audio288674 activity; // Activity whose playlist is checked against the cache

		@Override
		protected final Object doInBackground(Object[] params) 
		{
			boolean changed = false;
			
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService cacheService = activity.cacheService;
			if (playlist != null && cacheService != null)
			{
				// Both settings are read once for the whole pass.
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				boolean downloadIfQueued = NetworkUtils.isDownloadAllowed();

				if (audioService != null)
				{
					// playing means the service holds a playlist matching this one; only then is
					// the service's current item compared with each track, otherwise the empty
					// item is used for the comparison.
					boolean playing = playlist.matches(audioService.getPlaylist());
					boolean onPlaylist;
					AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
					
					int numItems = playlist.size();
					// isCancelled is checked on every step, so a newer pass started by
					// updateCacheStates ends this one early.
					for (int i = 0; i < numItems && !isCancelled(); i++)
					{
						AudioItem currentTrack = playlist.getItem(i);
						if (currentTrack != null)
						{
							// The URI is the key of the track's cache entry in every cache call
							// below.
							String sourceUri = currentTrack.uri;
							
							onPlaylist = currentTrack.isSameAs(currentItem); 
							
							// Check if track is cached and if it was deleted from cache
							if (cacheService.contains(sourceUri))
							{
								CacheItem cacheItem = cacheService.getItem(sourceUri);
								
								// A complete entry is marked incomplete when its file is gone, and
								// also whenever caching is disabled. Example: with cacheEnabled
								// false, fileExists stays false, so setComplete(uri, false) runs
								// for every complete entry and changed becomes true.
								if (cacheItem.complete)
								{
									// Item is marked as deleted, but see if the cache file still exists
									boolean fileExists = false;
									if (cacheEnabled)
									{
										if (cacheService != null)
										{
											if (sourceUri != null && sourceUri.length() > 0)
											{
												String filePath = cacheService.getFilePath(sourceUri);
												File rawFile = new File(filePath);
												if (rawFile.exists())
													fileExists = true;
											}
										}
									}
									
									if (!fileExists)
									{
										cacheService.setComplete(sourceUri, false);
										changed = true;
									}
								}
								
								CacheState currentState = cacheItem.state;
								// Queued tracks are requested again when downloads are allowed;
								// live streams and tracks that cannot be downloaded are not
								// requested and keep their state.
								if (downloadIfQueued && currentState == CacheState.QUEUED)
								{
									// Track is queued - start getting it again
									if (currentTrack.isDownloadable() && !currentTrack.type.isLiveStream())
										cacheService.download(currentTrack.uri, false, false);
								}
								else if (currentState == CacheState.PLAYING || currentState == CacheState.STREAMING)
								{
									// Reset state if track is no longer streaming and/or playing
									if (!playing || !onPlaylist)
									{
										cacheService.setStatus(sourceUri, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// The current track then takes the service's live state: streaming or
							// playing while the player runs, paused when paused. A stopped service
							// leaves whatever state was set above.
							if (playing && onPlaylist)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setStatus(sourceUri, CacheState.STREAMING);
										changed = true;
									}
									else
									{
										cacheService.setStatus(sourceUri, CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(sourceUri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service there is no current track; only
					// drop entries whose cache files were deleted
					int numItems = playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++)
					{
						AudioItem currentTrack = playlist.getItem(i);
						if (currentTrack != null)
						{
							String sourceUri = currentTrack.uri;
							
							if (cacheService.contains(sourceUri))
							{
								CacheItem cacheItem = cacheService.getItem(sourceUri);
								
								if (cacheItem.complete)
								{
									boolean fileExists = false;
									if (cacheEnabled)
									{
										if (cacheService != null)
										{
											if (sourceUri != null && sourceUri.length() > 0)
											{
												String filePath = cacheService.getFilePath(sourceUri);
												File rawFile = new File(filePath);
												if (rawFile.exists())
													fileExists = true;
											}
										}
									}
									
									if (!fileExists)
									{
										cacheService.setComplete(sourceUri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
	
			// The flag is boxed because the task's result type is Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean bChanged = (Boolean) result;
			if (!isCancelled())
			{
				if (bChanged && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}			
	}
	
	// Update the UI as the track plays
	private Runnable progressUpdater = new Runnable() {
		// Polls the service position once a second on the seek bar's message queue and reschedules
		// itself only while the service is playing, so a pause or stop ends the loop after its
		// next tick. A position of -1 goes to the bar unchanged and shows 0:00 in the label.
		public void run() {
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int time = audioService.getPosition();
					if (time != -1)
					{
						progressBar.setProgress(time);
					    setCurrentTime(TimeFormatter.format(time));
					}
					else
					{
						progressBar.setProgress(time);
					    setCurrentTime("0:00");
					}
					
					// As long as it's playing, keep updating it
					if (audioService.isPlaying())
						progressBar.postDelayed(progressUpdater, 1000 /* millisecs */);
				}
			}
		}
    };

	/**
	 * Builds the controls and the list, restores the saved UI state, then obtains the playlist:
	 * built directly from resource arrays when it is not expandable, or requested from the manager
	 * service when it is. While the manager is already loading or expanding, only the refresh
	 * flags are set up and the manager's broadcast supplies the playlist later.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio288674_activity_title);
		
		// Set up onClick listeners for the play buttons
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// With NO_ID the inflated root keeps the id from its own layout instead of taking one from
		// the stub; a failed inflation hides the stub.
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null)
				viewStub.setVisibility(View.GONE);
		}
		
		// The buttons are found and cached here; updatePlayPauseButtons looks them up again if
		// they are still null.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton!= null)
			prevButton.setOnClickListener(this);
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        	repeatIndicator.setOnClickListener(this);
		

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
    	// setHasFixedSize tells the RecyclerView that its own size does not depend on adapter
    	// content.
    	recyclerView.setHasFixedSize(true);
    	
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        
    	// set the app label id if it hasn't been set already
    	if(m_AppLabelId==-1) 
    		m_AppLabelId = AppInfo.getLabelId(this);

        boolean pausedWhileGetTrackInfo = false;        
        // Restores the dialog contents, status line and refresh flags so the dialogs and the menu
        // can be rebuilt as they were.
        if (savedInstanceState != null) 
        {
			// Retrieve the current state
			m_ShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); 

			// The key must stay identical to the one written in onSaveInstanceState, spelling
			// included.
			m_LastBadHtml=savedInstanceState.getString("LastBad7Html");
			
			m_GettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored in-flight item means recreation happened during a fetch;
			// pausedWhileGetTrackInfo then makes the playlist load below use a maximum age of 0.
			if(m_GettingTrackInfoItem!=null) pausedWhileGetTrackInfo = true;
			
			// restore track info dialog contents
			m_TrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			m_TrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			m_TrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			m_TrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			m_TrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			m_TrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			m_TrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			
			// Restore the status bar
			m_StatusText = savedInstanceState.getString("StatusText");
			if (m_StatusText != null)
				setTrackTitle(m_StatusText);
			
			// Restore the refresh action status
			m_StartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			m_NeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			m_PlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		
        // Update the playlist depending on the mode
        m_PendingRefresh = false;
        // When the manager is idle the playlist source is chosen now; otherwise its running load
        // or expansion will broadcast the result to PlaylistManagerReceiver.
        if(!Audio288674_PlaylistManager.isLoadingOrExpanding(this))
        {
        	m_PlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio288674_track_types, R.array.Audio288674_track_files);
            if(m_PlaylistIsExpandable)
            {
            	m_NeedRefreshAction = true;
        		// The maximum age is 1000*60*60*24 ms, that is 86,400,000 ms or one day, unless
        		// the info dialog is open or a fetch was interrupted, in which case 0 is passed.
        		loadPlaylist(!m_ShowingTrackInfo&&!pausedWhileGetTrackInfo?1000*60*60*24:0);
            }
            else
            {
            	// Create the playlist from the static list of tracks
            	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            	// The path, expand mode, modes and class name here are the same values
            	// expandPlaylist gives its builder.
            	builder.path = "Audio288674/playlist_772388_703316_288674";
            	Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio288674_track_files,
            			R.array.Audio288674_track_titles,
            			R.array.Audio288674_track_descriptions,
            			R.array.Audio288674_track_types);
            	trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            	trackBuilder.shuffleMode = loadShuffleMode();
            	trackBuilder.repeatMode = loadRepeatMode();
            	trackBuilder.className = getClass().getName();
            	// The playlist must exist before refreshList, which hands it to the adapter.
            	playlist = trackBuilder.build();
        		refreshList(); // call to refresh has to be after playlist is loaded or created
            }
        }
		else
		{
			// Without saved state the flags are computed fresh; with saved state the restored
			// values are kept.
			if (savedInstanceState==null)
			{
				m_PlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio288674_track_types, R.array.Audio288674_track_files);
	        	m_NeedRefreshAction = m_PlaylistIsExpandable;
			}

			// A running expansion gets its spinner back; it is queued until the menu item exists.
			if(Audio288674_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
   	
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		applyThemeColors(-1); // default
	}
	
	/**
	 * Expand a partially downloaded playlist
	 */
	private void expandPlaylist()
	{
		// The manager gets a playlist built with this screen's path, class name and saved modes
		// through its static slot, plus the resource ids of the track arrays, the JSON file name
		// and SAVE_AFTER_EXPANDING; its outcome arrives through PlaylistManagerReceiver.
		Playlist.PlaylistExpander builder;
	    
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288674_PlaylistManager.class);

		builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio288674/playlist_772388_703316_288674";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Audio288674_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288674_track_files);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288674_track_titles);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288674_track_descriptions);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288674_track_types); 
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME","Audio288674"+"_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	
		startService(intent);
		
		// The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop,
		// stops it.
		startRefreshAnimation();
	}

    /*
     * Refresh the UI from current list of tracks
     */
    private void refreshList() 
    {
    	// The adapter is created once and afterwards only re-pointed at the current playlist; the
    	// list then scrolls to the row stored by savePlaybackState, 0 if none was stored.
    	if (recyclerView != null)
    	{
    		if (recyclerView.getAdapter() == null)
    			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288674));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
    	    
			if (m_PendingRefresh && playlist != null && audioService != null)
			{
				// Leave the playback alone if the service is already
				// playing one of this playlist's tracks
				boolean serviceMatches = playlist.matches(audioService.getPlaylist());
				// Track 0 starts when the service is stopped, or paused on a different playlist; a
				// paused matching playlist or a service that is playing is left as it is.
				if (audioService.isStopped() || (audioService.isPaused() && !serviceMatches))
				{
					playTrack(0);
				}
				
				// Cleared whether or not a track was started.
				m_PendingRefresh = false;
			}
    	}
    }
    
	
	/*
	 * Play the track that was selected in the list.
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position >= 0)
		{
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/*
	 * Fill the context menu of a track.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex)
	{
		// Each entry's group id names the action, 6 info, 1 ringtone, 2 notification, 3 alarm and
		// 4 share, and its item id carries the track index, which onContextItemSelected decodes.
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null)
			{
				// The header shows the track title, and the info entry is offered only when the
				// item exists.
				menu.setHeaderTitle(item.title);
				// Add track properties option
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				
			// The ringtone entry is offered only on devices that report a phone type.
			if (showRingtoneOption && isPhoneDevice()) 
				menu.add(1, itemIndex, 0, 	R.string.audio_context_menu_ringtone);
			if (showNotificationOption)
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmOption)
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareOption)
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}
	
    /**
     * Dispatches on the group id set when the menu was built and uses the item id as the track
     * index. Besides the sound, share and info entries it handles groups 11 to 19 for playing,
     * pausing, stopping, restarting, downloading, queueing, cancelling and deleting the same
     * index.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean returnValue = false;
	
		// Type of menu created has track index as item id
		int itemId = item.getItemId();
		// An item id of -1 carries no track index, so the base class handles it.
		if (itemId != -1)
		{
			int itemType = item.getGroupId();
			
			switch (itemType)
			{
			case 1: // ringtone
				if (showRingtoneOption)
				{
					// Each sound entry first needs the write-settings permission; once that is
					// held, the storage permission is checked before the sound is set.
					if (canWriteSettings())
						requestStoragePermissionThenSet(1, itemId);
					else
						requestWriteSettingsThenSet(1, itemId);
				}
				returnValue = true;
				break;
	
			case 2: // notification sound
				if (showNotificationOption)
				{
					if (canWriteSettings())
						requestStoragePermissionThenSet(2, itemId);
					else
						requestWriteSettingsThenSet(2, itemId);
				}
				returnValue = true;
				break;
	
			case 3: // alarm sound
				if (showAlarmOption)
				{
					if (canWriteSettings())
						requestStoragePermissionThenSet(3, itemId);
					else
						requestWriteSettingsThenSet(3, itemId);
				}
				returnValue = true;
				break;

			case 4: // share
				if (showShareOption)
				{
			    	Intent intent = null;
			    	
	        		if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null)
						{
							// The share text is the formatted title; the app-label sentence is
							// used only when that text comes back empty.
							String listeningTo = formatItemTitle(selectedItem);
							if (listeningTo.length() == 0)
								listeningTo = getString(R.string.listening_to, AppInfo.getLabel(Audio288674.this, m_AppLabelId));
					    	intent = new Intent(android.content.Intent.ACTION_SEND);
					    	intent.setType("text/plain");
					    	intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
		            if (intent != null) 
		            	startActivity(intent);
		           }
				returnValue = true;
				break;

			case 14:
				// Groups 14 and 15 both play the chosen track.
				playTrack(itemId);
		
				getEventName();
				getActivityTitleForAnalytics();
				
				returnValue = true;
				break;
				

			case 15:
				playTrack(itemId);
		
				getEventName();
				getActivityTitleForAnalytics();
				
				returnValue = true;
				break;
				
			case 16: // pause
				// Pause, stop and restart act on the service only when it holds this playlist and
				// the chosen index is its current track.
				if (audioService != null && playlist != null)
				{
					boolean match = playlist.matches(audioService.getPlaylist());
					if (match)
					{
						match = playlist.isCurrentIndex(itemId);
						if (match)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
				}
				returnValue = true;
				break;

			case 17: // stop
				if (audioService != null && playlist != null)
				{
					boolean match = playlist.matches(audioService.getPlaylist());
					if (match)
					{
						match = playlist.isCurrentIndex(itemId);
						if (match)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
				}
				returnValue = true;
				break;
				
			case 18: // restart
				if (audioService != null && playlist != null)
				{
					boolean match = playlist.matches(audioService.getPlaylist());
					if (match)
					{
						match = playlist.isCurrentIndex(itemId);
						if (match)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							
							// Restart seeks the current track to the start and also clears its
							// saved cache progress.
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(itemId), 0);
						}
					}
					
					// For a track that is not current only the saved cache progress is reset, and
					// match becomes true so the list is redrawn.
					if (!match && cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(itemId), 0);
						match = true;
					}
					
					if (match)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				returnValue = true;
				break;
				
			case 11: // download
				// Download needs a downloadable item that is not a live stream. Without a bound
				// cache service the request goes as a start-service intent whose AUTOPLAY extra
				// mirrors the last download argument: true here, false for enqueue.
				if (playlist != null)
				{
					AudioItem item2Download = playlist.getItem(itemId);
					if (item2Download != null && item2Download.isDownloadable())
					{
						if (!item2Download.type.isLiveStream())
						{
							if (cacheService != null)
								cacheService.download(item2Download.uri, false, true);
							else
							{
						        Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item2Download.uri);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
								startService(intent);
							}
				
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				returnValue = true;
				break;

			case 12: // enqueue
				if (playlist != null)
				{
					AudioItem item2Enqueue = playlist.getItem(itemId);
					if (item2Enqueue != null && item2Enqueue.isDownloadable())
					{
						if (!item2Enqueue.type.isLiveStream())
						{
							if (cacheService != null)
								cacheService.download(item2Enqueue.uri, false, false);
							else
							{
								Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item2Enqueue.uri);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				returnValue = true;
				break;

			case 13:
				if (playlist != null && cacheService != null)
				{
					// Cancelling a download needs a bound cache service; without one nothing is
					// sent.
					AudioItem item2Stop = playlist.getItem(itemId);
					if (item2Stop != null)
						cacheService.cancelDownload(item2Stop.uri);
				}
				returnValue = true;
				break;
				
			case 19: // delete
				// Delete likewise falls back to a DELETE intent when the cache service is not
				// bound.
				if (playlist != null)
				{
					AudioItem item2Delete = playlist.getItem(itemId);
					if (item2Delete != null)
					{
						if (cacheService != null)
							cacheService.deleteCachedFile(item2Delete.uri);
						else
						{
					        Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item2Delete.uri);
					        startService(intent);
						}
					}
				}
				returnValue = true;
				break;
	
			case 6: // track info
				if (playlist != null)
				{
					AudioItem item2Get = playlist.getItem(itemId);
					if (item2Get != null)
					{
						item2Get.type.isLiveStream();
						// The item is stored before progress dialog 3 is shown, because preparing
						// that dialog starts the fetch for m_GettingTrackInfoItem.
						m_GettingTrackInfoItem = item2Get;
						showDialog(3);
					}
				}
				returnValue = true;
				break;

			default:
				returnValue = super.onContextItemSelected(item);
				break;
			}
		}
		else
			returnValue = super.onContextItemSelected(item);
		
		return returnValue;
	}
	
    @Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/*
	 * Request the storage permission if needed then set the track as the
	 * requested sound.
	 */
	private void requestStoragePermissionThenSet(int requestCode, int trackIndex)
	{
		// The request is stored first because both the rationale dialog and the system prompt
		// finish later, in onRequestPermissionsResult, which reads pendingTrackIndex. The sound
		// code 1, 2 or 3 doubles as the permission request code.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
	    // Check for storage permission
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio288674.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() 
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				
				showConfirmDialog(getString(R.string.file_save_permission_request), buttonHandler, onCancel);
			} 
			else
			{
				// Without a rationale the system prompt appears at once.
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} 
		else 
		{
			// Permission has already been granted
			switch (requestCode)
			{
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/*
	 * Callback from requested permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		// Codes 1 to 3 are this class's sound requests and any other code goes to the base class.
		// The pending request is cleared afterwards in every case, so a denial simply drops it.
		switch (requestCode) 
		{
			case 1:
	        	// Check if the write permission was granted 
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		        break;

			case 2:
	        	// Check if the write permission was granted 
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		        break;

			case 3:
	        	// Check if the write permission was granted 
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		        break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/*
	 * Request permission to change system settings then set the track as
	 * the requested sound.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int trackIndex)
	{
		// The system write-settings screen is opened for result with request code 50, and
		// onActivityResult continues with the storage step if the permission was given there.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The data URI names this app's package so the settings screen opens on its
					// own entry.
					intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
					startActivityForResult(intent, 50);
					break;
					
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;

				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), buttonHandler, onCancel);
	}

	/*
	 * Result of the system settings screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The permission is checked directly; resultCode is not consulted. A granted permission
		// with a complete pending request moves on to the storage step, anything else clears the
		// request.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Permission was granted - process pending request
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/*
	 * Returns whether the WRITE_SETTINGS permission has been granted for this app.
	 * Below API23, it always returns true.
	 */
	private boolean canWriteSettings()
	{
		boolean returnValue = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			returnValue = Settings.System.canWrite(this);

		return returnValue;
	}
	
	/*
	 * Returns true unless the device reports that it has no phone.
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio288674_activity_title);
	}

	private static String getEventName()
	{
		String eventName = "Audio".toLowerCase() + "_event";		
		return eventName;
	}
	
	/*
	 * Start the animation, or queue it to be started when the action is available.
	 */
	private void startRefreshAnimation()
	{
		// If the menu has not been built yet the request is remembered, and onCreateOptionsMenu
		// starts the spinner once it finds the refresh item.
		if (m_RefreshMenuItem != null)
		{
			MenuItemCompat.setActionView(m_RefreshMenuItem, R.layout.refresh_progress_action_view);
			m_StartProgressWhenActionReady = false;
		}
		else
			m_StartProgressWhenActionReady = true; // progress action will be created
	}

	/*
	 * Stop the refresh animation
	 */
	private void stopRefreshAnimation()
	{
		if (m_RefreshMenuItem != null)
		{
			// Clearing the action view brings back the plain refresh icon.
			MenuItemCompat.setActionView(m_RefreshMenuItem, (View) null);
		}
		
		// Cancel any pending animation startup
		m_StartProgressWhenActionReady = false;
	}
	
	/* 
	 * Save information about the current playing track and playlist playback.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored, or 0 when none is fully visible; refreshList
			// scrolls back to it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before this method
					// returns.
					editor.commit();
				}
			}
		}
	}

	
	/*
	 * Show a dialog for confirming an action. The buttonHandler is used for both OK and Cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener onCancel)
	{
		// The same listener serves both buttons and tells them apart by its which argument; back
		// or an outside tap reaches onCancel instead.
		new AlertDialog.Builder(this)				
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, buttonHandler)
						.setNegativeButton(android.R.string.cancel, buttonHandler)
						.setOnCancelListener(onCancel)
						.create()
						.show();
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and for a ringtone that the device has a phone; each failure
	 * shows its own toast. On success SetRingtoneService gets the item, the playlist folder and
	 * the RingtoneManager type.
	 */
	private void setAsSound(int index, int type)
	{
		// Check for external storage
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if(playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(index))
				item = playlist.getItem(index);
			
			if (item != null)
			{
				if (!item.type.isLiveStream())
				{
					if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
						Toast.makeText(Audio288674.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	

	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}

	@Override
	protected boolean isParentReachable() 
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any in-flight info fetch and drops the service reference; unbinding already
		// happened in onStop.
		super.onDestroy();
		
	    if(m_TrackInfoTask != null)
	    {
	    	m_TrackInfoTask.cancel(true);
	    	m_TrackInfoTask = null;
	    }
		m_GettingTrackInfoItem = null;
		
		audioService = null;
	}
	
	@Override
	protected void onPause()
	{
		// Saves the list position and playback state each time the activity leaves the foreground.
		super.onPause();
		
		savePlaybackState();
		
        m_RetainingInstance = false;
	}

	/**
	 * Inflates the options menu and sets up the share and refresh actions.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// First, inflate the XML
        MenuInflater menuFlater = getMenuInflater();
		menuFlater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item is always shown as an action with a tintable
		// icon; otherwise it is removed.
		if(showShareMenu) 
		{
			MenuItem share = menu.findItem(R.id.share);
	        if(share!=null) 
	        {
	        	share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					
					// Use tintable drawable instead
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
	        }	
		}
        else 
        	menu.removeItem(R.id.share);
		
        // The refresh item is kept only while a refresh action is needed, and a spinner request
        // queued by startRefreshAnimation is replayed now that the item exists.
        if(m_NeedRefreshAction)
        {
			m_RefreshMenuItem = menu.findItem(R.id.refresh);
			if (m_StartProgressWhenActionReady)
				startRefreshAnimation();
        }
        else
        {
        	m_RefreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
		
		return super.onCreateOptionsMenu(menuFlater, menu, false);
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
	    m_RetainingInstance = true;

	    return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle sis)
	{
		super.onSaveInstanceState(sis);
			 
		// The in-flight item is saved only when present; onCreate takes its presence to mean a
		// fetch was interrupted.
		if(m_GettingTrackInfoItem!=null) 
			sis.putParcelable("GettingTrackInfo", m_GettingTrackInfoItem);
        sis.putString("LastBad7Html", m_LastBadHtml);

		sis.putBoolean("ShowingTrackInfo", m_ShowingTrackInfo);
		
		// Save the scroll position of the track info dialog
		if(m_ShowingTrackInfo && trackInfoView != null)
		{
			View scrollerView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollerView != null)
			{
				m_TrackInfoScrollY = scrollerView.getScrollY();
				sis.putInt("TrackInfoScrollY", m_TrackInfoScrollY);
			}
		}
		
		// Save track info so it can be recreated if needed
		sis.putString("TrackInfoTitle", m_TrackInfoTitle);
		sis.putString("TrackInfoAlbum", m_TrackInfoAlbum);
		sis.putString("TrackInfoArtist", m_TrackInfoArtist);
		sis.putString("TrackInfoYear", m_TrackInfoYear);
		sis.putString("TrackInfoShoutcast", m_TrackInfoShoutcast);
		sis.putString("TrackInfoDescription", m_TrackInfoDescription);

		// Save the refresh action status
		sis.putBoolean("StartProgressWhenActionReady", m_StartProgressWhenActionReady);
		sis.putBoolean("NeedRefreshAction", m_NeedRefreshAction);
		sis.putBoolean("PlaylistIsExpandable", m_PlaylistIsExpandable);
		    
		// Save the status bar
		sis.putString("StatusText", m_StatusText);
	}
	
    /**
     * Reads the default play mode, binds the audio service unless it is bound or a bind is
     * pending, binds the cache service, and registers the audio, ringtone and playlist receivers,
     * each only if it is not already registered. The seek bar is refreshed last.
     */
    @Override
    protected void onStart() 
    {
    	super.onStart();

		// Get the (possibly new) default play mode
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to service if it's not currently bound
	    if (!serviceBound && !serviceBinding)
	    {
	    	serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if needed; the result arrives in
			// serviceConnection.
			Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	    }

	    // The cache service is bound alongside; its connection switches to this screen's cache
	    if (!cacheBound)
	    	bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	    
	    // Create a receiver and register it for certain intents
	    if (audioReceiver == null)
	    {
	    	IntentFilter intentFilter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
	    	intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
	    	intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
	    	intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioReceiver = new AudioServiceReceiver();
	    	if (audioReceiver != null) 
		    	registerReceiver(audioReceiver, intentFilter);
	    }
	    
	    // Create a receiver and register it for certain intents
	    if (ringtoneReceiver == null)
	    {
	    	IntentFilter intentFilter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
	    	intentFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	ringtoneReceiver = new SetRingtoneReceiver();
	    	if (ringtoneReceiver != null) 
		    	registerReceiver(ringtoneReceiver, intentFilter);
	    }

		// Add a receiver for the PlaylistManager
	    if (playlistReceiver == null)
	    {
	    	// These actions carry this screen's name, so only its playlist manager's broadcasts
	    	// arrive here.
	    	IntentFilter intentFilter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistReceiver = new PlaylistManagerReceiver();
	    	if (playlistReceiver != null) 
		    	registerReceiver(playlistReceiver, intentFilter);
	    }

		updateSeekBar();

    }

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache pass, unbinds both services and unregisters all three receivers, resetting their
	 * fields so onStart sets them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (m_PlaylistIsExpandable && !Audio288674_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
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

		// The blink stops with the time left visible, and cached views are dropped so the next
		// start looks them up again.
		if (blinker != null)
			blinker.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);

		trackTitleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}
    
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists react. An EXPANDED status starts a new expansion and a SAVED
		// status reloads the file with a one-day maximum age; any other status does nothing.
		if(m_PlaylistIsExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio288674_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			{
				if (status == PlaylistStatus.SAVED)
				{
					loadPlaylist(1000*60*60*24);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each time the menu opens, the submenu items matching the saved shuffle and repeat modes
		// are checked; an unexpected repeat mode checks off.
		MenuItem shuffleSubMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleSubMenu != null)
		{
			SubMenu submenu = shuffleSubMenu.getSubMenu();
			if (submenu != null)
			{
				MenuItem menuItem = submenu.findItem(loadShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		
		MenuItem repeatSubMenu = menu.findItem(R.id.repeat_mode);
		if (repeatSubMenu != null)
		{
			SubMenu submenu = repeatSubMenu.getSubMenu();
			if (submenu != null)
			{
				MenuItem menuItem = null;
				RepeatMode mode = loadRepeatMode();

				switch (mode)
				{
				case OFF:
					menuItem = submenu.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					menuItem = submenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					menuItem = submenu.findItem(R.id.repeat_mode_all);
					break;
				default:
					menuItem = submenu.findItem(R.id.repeat_mode_off);
					break;
				}
				
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnValue = false;
		
		switch (item.getItemId())
		{
		// The list position is saved first so it can be restored once the expanded playlist
		// replaces the current one.
		case R.id.refresh:
			/* Save current playback state */
			savePlaybackState();

			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			
			returnValue = true;
			break;
			
		case R.id.share:
	    	// Initialize an intent to share the audio
	    	String trackName = "";
	    	// The share text prefers the service's now-playing text, with a remote item's URI
	    	// appended after a space; without a service track it uses the playlist's current item,
	    	// and with neither it falls back to the app-label sentence.
	    	if (audioService != null && audioService.hasTrack())
	    	{
    			String playingText = audioService.getNowPlayingText();
    			if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track)))
    				trackName = getString(R.string.listening_to, playingText);
    			AudioItem current = audioService.getCurrentItem();
    			if (current != null && current.isRemote())
    			{
    				if (trackName.length() > 0)
    					trackName = trackName + " ";
    				trackName = trackName + current.uri;
    			}
	    	}
	    	else if (playlist != null && playlist.getCurrentIndex() != -1)
	    	{
    			// The playlist's current item is wrapped in the listening_to string by
    			// formatItemTitle.
    			AudioItem item2Share = playlist.getCurrentItem();
    			trackName = formatItemTitle(item2Share);
	    	}
	    	
	    	String listeningTo = trackName;
	    	if (listeningTo.length() == 0)
	    		listeningTo = getString(R.string.listening_to, AppInfo.getLabel(Audio288674.this, m_AppLabelId));
	    	
	    	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	    	intent.setType("text/plain");
	    	
	    	intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
	    	      
	        startActivity(intent);
	        
			returnValue = true;
			break;
			
		// Repeat choices need a playlist and report unhandled without one. Shuffle choices work
		// without a playlist and still return false, so the base class also sees the item.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				returnValue = true;
			}
			else
				returnValue = false;
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				returnValue = true;
			}
			else
				returnValue = false;
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				returnValue = true;
			}
			else
				returnValue = false;
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			returnValue = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			returnValue = false;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			returnValue = true;
			break;
			
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			returnValue = true;
			break;
			
		default:
		    returnValue = false;
		}
		
		// The base class runs for every item not marked handled here.
		return returnValue || super.onOptionsItemSelected(item);
	}

	@Override
    protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 leaves the controls background unchanged; the text colour is applied in
		// either case, and -1 there makes applyThemeColors use the toolbar theme.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Dialog 2 shows the m_TrackInfo fields and dialog 3 is an indeterminate progress dialog
	 * during a fetch. Both are managed dialogs, so onPrepareDialog fills dialog 2 and starts the
	 * fetch for dialog 3 each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{

		case 2: // track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			    {
					public void onClick(DialogInterface dialog, int which)
					{
						// Closing the dialog by OK or cancel clears the flag that
						// onSaveInstanceState and onCreate read.
						m_ShowingTrackInfo = false;
					}
			    })
			    .setOnCancelListener(new DialogInterface.OnCancelListener()
			    {
			    	public void onCancel(DialogInterface dialog)
			    	{
			    		m_ShowingTrackInfo = false;
			    	}
			    })
			    .create();
			break;

		case 3: // getting track info
			ProgressDialog progDialog = new ProgressDialog(this);
			dialog = progDialog;
			progDialog.setMessage(getString(R.string.getting_track_info));
			progDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the dialog so it is
			// created afresh next time; with no task running, the cancel does nothing more.
			progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
				    if(m_TrackInfoTask != null)
				    {
				    	m_TrackInfoTask.cancel(true);
				    	m_TrackInfoTask = null;
				    	m_GettingTrackInfoItem = null;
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
		case 2: // track info
		    // Only an open dialog with its view inflated is filled. Each optional field shows its
		    // heading, divider and text only when non-empty, while the title always shows, falling
		    // back to a placeholder.
		    if (m_ShowingTrackInfo && trackInfoView != null)
		    {
				TextView textView;
		    	View view1, view2;
		
		        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
		        if (textView != null)
		        {
			        if (m_TrackInfoTitle != null && m_TrackInfoTitle.length() > 0)
			        	textView.setText(m_TrackInfoTitle);
			        else
			        	textView.setText(getString(R.string.track_has_no_title));
		        }
		
		        view1 = trackInfoView.findViewById(R.id.artist_heading);
		        view2 = trackInfoView.findViewById(R.id.artist_line);
		        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		        if (m_TrackInfoArtist != null && m_TrackInfoArtist.length() > 0)
		        {
			        if (view1 != null)
			        	view1.setVisibility(View.VISIBLE);
			        if (view2 != null)
			        	view2.setVisibility(View.VISIBLE);
			        if (textView != null)
			        {
			        	textView.setText(m_TrackInfoArtist);
			        	textView.setVisibility(View.VISIBLE);
			        }
		        }
		        else
		        {
			        if (view1 != null)
			        	view1.setVisibility(View.GONE);
			        if (view2 != null)
			        	view2.setVisibility(View.GONE);
			        if (textView != null)
			        	textView.setVisibility(View.GONE);
		        }
		
		        view1 = trackInfoView.findViewById(R.id.album_heading);
		        view2 = trackInfoView.findViewById(R.id.album_line);
		        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
		        if (m_TrackInfoAlbum != null && m_TrackInfoAlbum.length() > 0)
		        {
			        if (view1 != null)
			        	view1.setVisibility(View.VISIBLE);
			        if (view2 != null)
			        	view2.setVisibility(View.VISIBLE);
			        if (textView != null)
			        {
			        	textView.setText(m_TrackInfoAlbum);
			        	textView.setVisibility(View.VISIBLE);
			        }
		        }
		        else
		        {
			        if (view1 != null)
			        	view1.setVisibility(View.GONE);
			        if (view2 != null)
			        	view2.setVisibility(View.GONE);
			        if (textView != null)
			        	textView.setVisibility(View.GONE);
		        }
		
		        view1 = trackInfoView.findViewById(R.id.year_heading);
		        view2 = trackInfoView.findViewById(R.id.year_line);
		        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
		        if (m_TrackInfoYear != null && m_TrackInfoYear.length() > 0)
		        {
			        if (view1 != null)
			        	view1.setVisibility(View.VISIBLE);
			        if (view2 != null)
			        	view2.setVisibility(View.VISIBLE);
			        if (textView != null)
			        {
			        	textView.setText(m_TrackInfoYear);
			        	textView.setVisibility(View.VISIBLE);
			        }
		        }
		        else
		        {
			        if (view1 != null)
			        	view1.setVisibility(View.GONE);
			        if (view2 != null)
			        	view2.setVisibility(View.GONE);
			        if (textView != null)
			        	textView.setVisibility(View.GONE);
		        }
		        
		        view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
		        view2 = trackInfoView.findViewById(R.id.shoutcast_line);
		        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		        if (m_TrackInfoShoutcast != null && m_TrackInfoShoutcast.length() > 0)
		        {
			        if (view1 != null)
			        	view1.setVisibility(View.VISIBLE);
			        if (view2 != null)
			        	view2.setVisibility(View.VISIBLE);
			        if (textView != null)
			        {
			        	textView.setText(m_TrackInfoShoutcast);
			        	textView.setVisibility(View.VISIBLE);
			        }
		        }
		        else
		        {
			        if (view1 != null)
			        	view1.setVisibility(View.GONE);
			        if (view2 != null)
			        	view2.setVisibility(View.GONE);
			        if (textView != null)
			        	textView.setVisibility(View.GONE);
		        }
		        
		        view1 = trackInfoView.findViewById(R.id.description_heading);
		        view2 = trackInfoView.findViewById(R.id.description_line);
		        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
		        if (m_TrackInfoDescription != null && m_TrackInfoDescription.length() > 0)
		        {
			        if (view1 != null)
			        	view1.setVisibility(View.VISIBLE);
			        if (view2 != null)
			        	view2.setVisibility(View.VISIBLE);
			        if (textView != null)
			        {
			        	textView.setText(m_TrackInfoDescription);
			        	textView.setVisibility(View.VISIBLE);
					    // Restore the scroll position
					    final ScrollView scrollerView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					    if (scrollerView != null)
					    {
					    	// The scroll is posted so it runs after the new text has been laid
					    	// out.
					    	scrollerView.post(new Runnable()
					    	{
								@Override
								public void run()
								{
							        scrollerView.scrollTo(0, m_TrackInfoScrollY);
								}
					    	});
					    }
			        }
		        }
		        else
		        {
			        if (view1 != null)
			        	view1.setVisibility(View.GONE);
			        if (view2 != null)
			        	view2.setVisibility(View.GONE);
			        if (textView != null)
			        	textView.setVisibility(View.GONE);
		        }
		        
		    }
			break;

		case 3: // getting track info
		    // Live streams fetch status metadata unless the same URI failed last time, in which
		    // case empty info is shown; other tracks read their tags from an asset or a file. The
		    // tag-reader callback and showTrackInfo both remove dialog 3.
		    final AudioItem gettingInfoItem = m_GettingTrackInfoItem;
		    if(gettingInfoItem!=null)
		    {
		    	if(gettingInfoItem.type.isLiveStream())
				{
		    		if(isNewHtml(gettingInfoItem.uri))
		    		{
		    			m_GettingTrackInfoItem = gettingInfoItem;
		    	        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener()
		    	        {
		    				@Override
		    				public void onTrackInfo(TrackInfo2 trackInfo)
		    				{
								showTrackInfo(gettingInfoItem, trackInfo);
		    				}

		    				@Override
		    				public void onError(String html, int errorCode)
		    				{
		    					// Only codes -1 and -3 (no status page) are remembered
		    					if (errorCode == -1 || errorCode == -3)
		    						m_LastBadHtml = html;
		    				}
		    	        };
		    			// The task is kept in m_TrackInfoTask so cancelling the progress dialog or
		    			// destroying the activity can stop it.
		    			MetadataFetchTask loader = new MetadataFetchTask(listener);
		    			m_TrackInfoTask = loader;
		    			loader.execute(gettingInfoItem.uri);
		    		}
		    		else
		    			showTrackInfo(gettingInfoItem, TrackInfo2.empty());
				}
				else
				{
    		    	m_GettingTrackInfoItem = gettingInfoItem;
        	        TrackInfoCallback listener = new TrackInfoCallback()
        	        {
        				@Override
        				public void onTrackInfo(TrackInfo trackInfo)
        				{
        					// The track's own tags fill artist, album and year. A track that
        					// can't be read gives no info, which a toast tells.
        					m_TrackInfoTask = null;
        					m_GettingTrackInfoItem = null;
        					removeDialog(3);
        					// A null result ends with the toast, after the progress dialog has
        					// already been removed.
        					if (trackInfo == null)
        					{
        						Toast.makeText(Audio288674.this, R.string.unable_to_get_track_info,
        								Toast.LENGTH_LONG).show();
        						return;
        					}
        					m_TrackInfoTitle = gettingInfoItem.title;
        					m_TrackInfoArtist = trackInfo.artist;
        					m_TrackInfoAlbum = trackInfo.album;
        					m_TrackInfoYear = trackInfo.year;
        					// Tag-read tracks have no stream status block, so that field is
        					// emptied.
        					m_TrackInfoShoutcast = "";
        					m_TrackInfoDescription = gettingInfoItem.description;
        					m_TrackInfoScrollY = 0;
        					m_ShowingTrackInfo = true;
        					showDialog(2);
        				}
        	        };
    		        // Assets are opened through the asset manager, with the playlist folder as a
    		        // prefix when one is set. Example: folder music and URI a.mp3 give
    		        // music/a.mp3, while a null or empty folder keeps a.mp3.
    		        if(gettingInfoItem.isAsset())
    		    	{
    	    	        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
    	    	        m_TrackInfoTask = assetTask;
    	    	        try
    	    	        {
    		    	    	// Add the folder prefix to the path if required
    		    	    	String sourceUri = gettingInfoItem.uri;
    		    	    	String audioFolder = (playlist != null ? playlist.folder : null);
    		    	    	String assetPath = sourceUri;
    		    	    	if (audioFolder != null && !"".equals(audioFolder))
    		    	    		assetPath = audioFolder + "/" + sourceUri;
    	    	        	assetTask.execute(getAssets().openFd(assetPath));
    	    	        }
    	    	        catch(IOException e)
    	    	        {
    	    	        	// Thrown by openFd if file could not be opened
    	    	        	e.printStackTrace();
    	    			    m_TrackInfoTask = null;
           		    	    m_GettingTrackInfoItem = null;
        					// After an open failure the empty-info dialog is posted, so it runs
        					// after onPrepareDialog has returned.
        					if (handler != null)
        					{
        						handler.post(new Runnable()
        						{
        							@Override
        							public void run()
        							{
        						        showTrackInfo(gettingInfoItem, TrackInfo2.empty());
        							}
        						});
        					}
    	    	        }
    	    	    }
    		        else
    		        {
    		        	// Any track that is neither a live stream nor an asset is read as a file
    		        	// from its URI.
    		        	FileMetadataTask metadataTask = new FileMetadataTask(listener);
    		        	m_TrackInfoTask = metadataTask;
    		        	metadataTask.execute(gettingInfoItem.uri);
    		        }
				}
		    }
		    else
		    {
				// With no item to fetch, the progress dialog is removed on the next message-loop
				// turn, after the prepare call completes.
				if (handler != null)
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
			break;
			
		default:
			break;
		}
	}

	/**
	 * Clears the fetch state at once, then on the UI thread removes the progress dialog and fills
	 * the info fields. With stream info the song line is added to the title and a status block
	 * lists online state, current and unique listeners, peak, maximum and bitrate; with empty info
	 * only the item title and description remain. Artist, album and year are always emptied.
	 */
	private void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo)
	{
    	m_TrackInfoTask = null;
    	m_GettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Dismiss the progress dialog
					removeDialog(3);

					String newLine = System.getProperty("line.separator");

					// The empty marker is compared by reference.
					if (trackInfo != null && trackInfo != TrackInfo2.empty())
					{
						if (trackInfo.getSongTitle().length() > 0)
							m_TrackInfoTitle = trackItem.title + newLine + newLine + trackInfo.getSongTitle();
						else
							m_TrackInfoTitle = trackItem.title;

						
						StringBuilder sb = new StringBuilder(255);
						// A non-zero online value selects the online text, zero the offline one;
						// each line ends with the platform line separator except the bitrate line.
						int resId = trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						sb.append(getString(resId)).append(newLine);
						resId = R.string.metadata_current_listeners;
						sb.append(getString(resId, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(newLine);
						resId = R.string.metadata_peak_listeners;
						sb.append(getString(resId, trackInfo.peakListeners)).append(newLine);
						resId = R.string.metadata_max_listeners;
						sb.append(getString(resId, trackInfo.maxListeners)).append(newLine);
						resId = R.string.metadata_bitrate;
						sb.append(getString(resId, trackInfo.bitrate));
						m_TrackInfoShoutcast = sb.toString();
					}
					else
					{
						m_TrackInfoTitle = trackItem.title;
						m_TrackInfoShoutcast = "";
					}
					
					m_TrackInfoArtist = "";
					m_TrackInfoAlbum = "";
					m_TrackInfoYear = "";
					m_TrackInfoDescription = trackItem.description;
					m_TrackInfoScrollY = 0;
					
					m_ShowingTrackInfo = true;
					showDialog(2);
					isNewHtml(trackItem.uri);
				}
			});
		}
	}

    private boolean isNewHtml(String html) // false if this source already failed
    {
    	// A null URI is never fetched; any URI other than the last failed one is.
    	return html != null && !html.equals(m_LastBadHtml);
    }

	/**
	 * Routes the control buttons. Play hands this playlist to the service and plays its current
	 * index; pause and stop send service intents; previous and next go through the service when it
	 * holds this playlist and otherwise only move the playlist's index and redraw the list; the
	 * indicators cycle the shuffle and repeat modes with a toast.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		
		int id = v.getId();

		Intent intent;
		
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
			    audioService.startIndex = 0;

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the track index sent is 0.
				intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					// Moving the index while this playlist is not playing changes only which row
					// is current.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle indicator toggles between sequential and shuffle based on the saved
			// mode.
			if (loadShuffleMode() == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			RepeatMode mode = null;
			mode = loadRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (mode)
			{
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/*
	 * Hand a newly loaded playlist to the service, keeping the service's
	 * current track selected in it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist. When the service holds a list that
		// is not equal to the activity's playlist, it must match the new one or the method returns
		// without a hand-over; the service's current item is then located in the new list and
		// selected if found. Whenever the service had a list, the new list also takes its playback
		// state before being handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();
					// If the service's index does not point, in the new list, at its current item,
					// the item is looked up in the new list, first as an item and then by URI.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else
							index = -1;
					}

					// An index still -1 after the search leaves the new list's own selection
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Looks up the seek bar on every call and disables it unless the service holds this playlist.
	 * Otherwise the maximum, position, both time labels and the play and pause buttons come from
	 * the service, and the one-second poll starts while playing.
	 */
	private void updateSeekBar()
	{
		// Find the progress bar and add a listener to it
        progressBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (progressBar != null)
		{
			if (audioService == null || !isPlayingThisPlaylist())
			{
				progressBar.setEnabled(false);
			}
			else
			{
				progressBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					progressBar.setMax(audioService.getDuration());
					// The title is filled only when no title view is cached, which is the case
					// after onStop or playTrack cleared it.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int time = audioService.getPosition();
					// A position or duration of -1 is shown as 0:00.
					if (time != -1)
					{
						progressBar.setProgress(time);
					    setCurrentTime(TimeFormatter.format(time));
					}
					else
					{
						progressBar.setProgress(0);
					    setCurrentTime("0:00");
					}
					time = audioService.getDuration();
					if (time != -1)
						setTotalTime(TimeFormatter.format(time));
					else
						setTotalTime("0:00");
					
					if (audioService.isPlaying())
					{
						// As long as it's playing, keep updating it
						progressBar.postDelayed(progressUpdater, 1000 /* millisecs */);
					}		
				}
				else
				{
					progressBar.setProgress(0);
				}
				
	            // Dragging seeks only while this playlist plays, but the time label follows the
	            // drag whenever a service exists; programmatic progress changes are ignored.
	            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener ()
	            {
	            	public void onProgressChanged(SeekBar progressSeekBar, int progress, boolean fromUser)
	                {
	                    if (fromUser)
	                    {
	                        if (audioService != null)
	                        {
	                        	if (isPlayingThisPlaylist())
	                        		audioService.seekTo(progress);
	                        	setCurrentTime(TimeFormatter.format(progress));
	                        }
	                    }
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
		}
	}

    /**
     * Save the current playlist to a file
     */
    private void savePlaylist()
    {
    	Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.action.SAVE", null, Audio288674.this, Audio288674_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME","Audio288674"+"_playlist.json");
		// The playlist is handed to the manager through its static slot before the SAVE intent
		// starts, so the manager saves this instance.
		Audio288674_PlaylistManager.setCurrentPlaylist(playlist);
	
    	startService(intent);
    }
    
    /**
     * Load the current playlist from a file
     */
    private void loadPlaylist(long maxAgeMillis)
    {
    	// The manager reads the JSON file and answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED
    	// when the file cannot be used under the given maximum age, which leads to expandPlaylist.
    	Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.action.LOAD", null, Audio288674.this, Audio288674_PlaylistManager.class);
    	intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME","Audio288674"+"_playlist.json");
    	intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);    	
    }
	
	/*
	 * Load the repeat mode from either preferences, service, or playlist
	 */
	private RepeatMode loadRepeatMode()
	{
		// The stored preference is read first and defaults to OFF, so the playlist and service
		// fallbacks apply only when preferences are unavailable; a stored name outside RepeatMode
		// makes valueOf throw.
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			String modeText = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeText);
		}
		
		if (mode == null)
		{
    		if (playlist != null)
    			mode = playlist.repeatMode;
    		else if (audioService != null)
				mode = audioService.getRepeatMode();
    		else
    			mode = RepeatMode.OFF;
		}
		
		return mode;
	}
	
	/*
	 * Load the shuffle mode from preferences, service, or playlist
	 */
	private ShuffleMode loadShuffleMode()
	{
		// Same order as loadRepeatMode, with SEQUENTIAL as the stored default.
		ShuffleMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			String modeText = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeText);
		}
		
		if (mode == null)
		{
    		if (playlist != null)
    			mode = playlist.shuffleMode;
    		else if (audioService != null)
				mode = audioService.getShuffleMode();
    		else
    			mode = ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
        // Sequential sets the shuffle icon in tintColor; shuffle keeps the current drawable and
        // tints it with defaultColor.
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
        	switch (shuffleMode)
        	{
        	case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
         		break;
        	case SHUFFLE:
                shuffleView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        		break;
        	default:
        		shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        }
	}

	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
        // OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; only OFF
        // is drawn in tintColor.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
        	switch (repeatMode)
        	{
        	case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        		break;
        	case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        		break;
        	case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(Audio288674.this, R.attr.colorPrimary));
                repeatView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        		break;
        	default:
        		repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        }
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage)
	{
        // Applies the mode to the activity's playlist and to the service's playlist, reshuffling
        // when it is switched on, then updates the indicator, commits the mode to preferences and
        // shows the toast if one is given.
        if (playlist != null)
        {
        	playlist.shuffleMode = shuffleMode;
        	if (shuffleMode == ShuffleMode.SHUFFLE)
        		playlist.shuffle();
        }
        
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist(); 
        if (servicePlaylist != null)
        {
        	servicePlaylist.shuffleMode = shuffleMode;
        	if (shuffleMode == ShuffleMode.SHUFFLE)
        	{
    			// The service's list is shuffled only when there is no activity playlist or the
    			// two do not already have the same order.
    			if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
            		servicePlaylist.shuffle();
        	}
        }

    	updateShuffleIndicator(shuffleMode);

		// Save the shuffle mode in shared preferences
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
    	
    	if (toastMessage != null && toastMessage.length() > 0)
    		showToast(toastMessage);
	}
	
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
	{
        // Pushes the mode to the service and the playlist, updates the indicator and commits it to
        // preferences, where loadRepeatMode reads it first.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		updateRepeatIndicator(repeatMode);

		// Save the repeat mode in shared preferences
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
    	if (toastMessage != null && toastMessage.length() > 0)
    		showToast(toastMessage);
	}
	
	private void showToast(String toastMessage)
	{
		if (toastMessage != null && toastMessage.length() > 0)
		{
			// The toast is created once with empty text and reused; later calls only change its
			// text.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/*
	 * Show the pause button while this playlist plays, otherwise the play button
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playing && isPlayingThisPlaylist())
			playing = true;
		else
			playing = false;

		// The buttons are looked up again here in case onCreate ran before the controls were
		// inflated.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
            	playButton.setVisibility(View.GONE);
            else
            	playButton.setVisibility(View.VISIBLE);
        }
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
                pauseButton.setVisibility(View.GONE);
        }
	}
	
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getSoundTypeName(int type)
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}
	
	private void setTrackTitle(String title)
	{
		// The text is recorded even when the view is missing, so it can still be saved and
		// restored.
		m_StatusText = title;
		
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	/**
	 * Builds the listening line: the title, then album, artist and year in parentheses joined by
	 * commas, then the URI for remote items; without a title the URI alone is used. Example: title
	 * Song with artist Band gives Song (Band), and album Live added gives Song (Live, Band). The
	 * result is always wrapped in the listening_to string.
	 */
	private String formatItemTitle(AudioItem item)
	{
		String title;
		
		if (item != null)
		{
			title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					title = title + " (";
					if (hasAlbum)
					{
						title = title + album;
						if (hasArtist)
						{
							title = title + ", " + artist;
						}
						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else if (hasArtist)
					{
						title = title + artist;
						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else if (hasYear)
					{
						title = title + year;
					}
					title = title + ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
						title = title + " ";
					title = title + item.uri;
				}
			}
			else  
			{
				// Without a title, use the URL
				String url = item.uri;
				// An item with neither title nor URI yields an empty inner text.
				if (url != null && url.length() > 0)
					title = item.uri;
				else
					title = "";
			}
		}
		else
			title = "";

		return getString(R.string.listening_to, title);
	}
	
	/**
	 * Selects the index in the playlist, then, if the adapter has an item there and a service is
	 * known, hands the playlist to the service and sends a play intent for that index. The cached
	 * title view is dropped so updateSeekBar fills the title again.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(index);
		
		if (item != null && audioService != null)
		{
	    	audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;

			// When the service is not bound, the play intent is also used to bind, and the
			// connection callback updates the seek bar instead.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

    /*
     * Apply the theme colors to the music controls
     */
	private void applyThemeColors(int textColor)
	{
		if (textColor == -1)
		{
			// Use the text color of the toolbar theme
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme); 
	        // A theme id of 0 means the attribute did not resolve, which leaves defaultColor as it
	        // was.
	        if (toolbarTheme != 0)
	       		defaultColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
		}
		else
			defaultColor = textColor; 
		
        tintColor = defaultColor; 
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme); 
        if (toolbarTheme != 0)
        	tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), defaultColor);

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		
	    view = (ImageView) findViewById(R.id.pause);
	    if (view != null)
	    	view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
	    
	    TextView textView = (TextView) findViewById(R.id.track_title);
	    if (textView != null)
	    	textView.setTextColor(defaultColor);

	    textView = (TextView) findViewById(R.id.time_current);
	    if (textView != null)
	    	textView.setTextColor(defaultColor);

   	    view = (ImageView) findViewById(R.id.prev);
	    if (view != null)
	    	view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

   	    view = (ImageView) findViewById(R.id.next);
	    if (view != null)
	    	view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

   	    view = (ImageView) findViewById(R.id.indicator_shuffle);
	    if (view != null)
	    	view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	    
	    view = (ImageView) findViewById(R.id.indicator_repeat);
	    if (view != null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	    
	    textView = (TextView) findViewById(R.id.time_total);
	    if (textView != null)
	    	textView.setTextColor(defaultColor);
	}

}
