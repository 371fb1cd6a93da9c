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

import com.selroren.dsfchgktjigbf.AudioService.PlaybackState;
import com.selroren.dsfchgktjigbf.CacheItem.CacheState;
import com.selroren.dsfchgktjigbf.Playlist.AdvanceReason;
import com.selroren.dsfchgktjigbf.Playlist.PlaylistExpander;
import com.selroren.dsfchgktjigbf.Playlist.ShuffleMode;
import com.selroren.dsfchgktjigbf.Playlist.ExpandMode;
import com.selroren.dsfchgktjigbf.Playlist.RepeatMode;
import com.selroren.dsfchgktjigbf.PlaylistAdapter.ItemClickListener;
import com.selroren.dsfchgktjigbf.PlaylistAdapter.TrackContextMenuListener;

import java.io.File;
import java.io.IOException;

public class Audio288652 extends AndromoActivity implements View.OnClickListener, ItemClickListener, TrackContextMenuListener
{	
	// Constants
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	private static final String PREF_PLAYER_STATE = "playerState";
	
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	
	private static final String SAVED_INSTANCE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	
	private static final String SAVED_INSTANCE_KEY_LAST_BAD_HTML = "LastBad7Html";
	
	private static final String SAVED_INSTANCE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	
	private static final String SAVED_INSTANCE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	
	private static final String SAVED_INSTANCE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	
	private static final String SAVED_INSTANCE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	
	private static final String SAVED_INSTANCE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	
	private static final String SAVED_INSTANCE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	
	private static final String SAVED_INSTANCE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	
	private static final String SAVED_INSTANCE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	
	private static final String SAVED_INSTANCE_KEY_START_PROGRESS = "StartProgressWhenActionReady";
	
	private static final String SAVED_INSTANCE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	
	private static final String SAVED_INSTANCE_KEY_IS_EXPANDABLE = "PlaylistIsExpandable";
	
	private static final String SAVED_INSTANCE_KEY_STATUS_TEXT = "StatusText";
	
	private static final int REQUEST_CHANGE_MODIFY_SETTINGS_PERMISSION = 50;
	
	private static final int DIALOG_TRACK_INFO = 2;
	
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	private static boolean firstRun = true;
	
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	
	// PlaylistManager receiver class
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This expandable playlist was loaded into Playlist Manager; update its data
				
				// Should we update the current playlist with this new one?
				boolean updatePlaylist = true;
				// The && binds tighter than ||, so this reads "no service, or the service holds a
				// different non-null playlist". A service with no playlist at all still counts as
				// a match and gets the new one.
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					updatePlaylist = false;
				}
				
				// Get any saved repeat mode setting
				RepeatMode repeatMode = loadRepeatMode();
				
				// Get any saved shuffle mode setting
				ShuffleMode shuffleMode = loadShuffleMode();
				
				// Get the reference to the current playlist in Playlist Manager
				Playlist tempPlaylist = Audio288652_PlaylistManager.getCurrentPlaylist();
				
				// If Playlist Manager has no current playlist, the broadcast is ignored and the
				// visible list, the service and the saved file stay as they were.
				if(tempPlaylist != null)
				{
					// Update main playlist
					playlist = tempPlaylist;
					
					// Copy the repeat mode to the new playlist
					playlist.repeatMode = repeatMode;
					
					// Copy the shuffle mode to the new playlist
					playlist.shuffleMode = shuffleMode;
					
					// This runs before the UI refresh so the service's current track index is
					// carried into the new playlist first. It returns early, leaving the service
					// untouched, when the service's playlist does not match.
					updateServicePlaylist(playlist);
					
					// Update the UI
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					
					// Save the playlist
					requestSave();
					
					// Update service with the main playlist
					if(updatePlaylist)
					{
						// audioService is non-null here, because updatePlaylist stays true only
						// when the service is bound.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					// Update the play control buttons
					syncWithService();
					
					// If the service is paused, start the buttons blinking
					if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused)
					{
						if(blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// This expandable playlist was not loaded into Playlist Manager; start expanding it
				expandPlaylist();
			}
			else if("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// This expandable playlist was expanded; update its data
				
				// Should we update the current playlist with this new one?
				boolean updatePlaylist = true;
				// Same rule as for PLAYLIST_LOADED: a null service, or a service holding another
				// non-null playlist, blocks the hand-off.
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					updatePlaylist = false;
				}
				
				// Get any saved repeat mode setting
				RepeatMode repeatMode = loadRepeatMode();
				
				// Get any saved shuffle mode setting
				ShuffleMode shuffleMode = loadShuffleMode();
				
				// Get the reference to the current playlist in Playlist Manager
				Playlist tempPlaylist = Audio288652_PlaylistManager.getCurrentPlaylist();
				
				if(tempPlaylist != null)
				{
					// Update main playlist
					playlist = tempPlaylist;
					
					// Copy the repeat mode to the new playlist
					playlist.repeatMode = repeatMode;
					
					// Copy the shuffle mode to the new playlist
					playlist.shuffleMode = shuffleMode;
					
					updateServicePlaylist(playlist);
					
					// Update the UI
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					
					// Update service with the main playlist
					if(updatePlaylist)
					{
						// Unlike the PLAYLIST_LOADED branch, no save is requested here; the expand
						// request itself asks Playlist Manager to save after expanding.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// Hide the progress UI
				hideRefresh();
			}
			else if(!"com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// There was an error in Playlist Manager; try to get status code
				String statusString = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					// Convert string into status enum value
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					// What should we do?
					switch(status)
					{
						// Only an expansion failure changes the UI: the refresh spinner started by
						// expandPlaylist() is stopped.
						case ERROR_EXPANDING:
						{
							// Stop the progress spinner
							hideRefresh();
							
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
		
	}
	
	
	// PlaylistManager receiver object
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// Toolbar swatch
	private int toolbarSwatch;
	
	
	// Get service if we're previously bound; otherwise, it's null
	private AudioService audioService;
	
	// Receiver for AudioCacheService broadcasts
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
		
	}
	
	
	// Whether the AudioCacheService was bound
	private boolean cacheBound;
	
	// The AudioCacheService object
	private AudioCacheService audioCacheService;
	
	
	// SetRingtone receiver to get ringtone status messages
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Both ringtone actions are received, but neither currently changes any state.
			if("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action) == false)
			{
				"com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action);
			}
		}
		
	}
	
	
	// Whether the AudioService has been bound
	private boolean serviceBound;
	
	// Whether the service is being bound
	private boolean serviceStarting;
	
	// Handle connection to the playback service
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is expected to be a ServiceBinder whose service reference holds an
			// AudioService; any other binder type throws ClassCastException.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			
			// Update the UI to reflect the service's state
			syncWithService();
			
			// If the service is paused, start the buttons blinking
			if(audioService.getPlaybackState() == PlaybackState.Paused)
			{
				if(blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
			
			// The playlist may still be null while an expandable playlist is loading; the service
			// is then left alone until a Playlist Manager broadcast arrives.
			if(playlist != null && audioService != null)
			{
				// Check for a valid current service playlist
				Playlist tempPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is treated as having nothing worth keeping,
				// so ours replaces it.
				if(tempPlaylist != null && tempPlaylist.size() != 0)
				{
					// See if the service's playlist is the same as the current visible playlist
					if(playlist.matches(tempPlaylist))
					{
						// Yes, use the service's playlist
						playlist = tempPlaylist;
						audioService.startIndex = 0;
						// Autoplay is turned off so that binding alone never starts playback.
						audioService.setAutoPlay(false);
						
						// Refresh the playlist adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(tempPlaylist);
						}
					}
				}
				else
				{
					// Update service's playlist with our own playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					// Do not start the service's player until user selects track from list
					audioService.setAutoPlay(false);
				}
				
				// Do we auto-start the current track?
				if(pendingPlay)
				{
					// Starts the first track when a play was requested before the service
					// connected. The flag is cleared so it fires once.
					playTrack(0);
					pendingPlay = false;
				}
				
			}
			
			// Update the shuffle and repeat mode indicator controls at bottom of list
			updateShuffleIndicator(loadShuffleMode());
			// The indicators are refreshed even when no playlist exists yet, using the saved
			// preferences.
			updateRepeatIndicator(loadRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// audioService keeps its last reference here; only serviceBound records the loss.
			serviceBound = false;
		}
	};
	
	// Handle connection to the cache service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binderBridge)
		{
			// Get a reference to the service
			audioCacheService = (AudioCacheService) ((ServiceBinder) binderBridge).serviceRef.get();
			cacheBound = true;
			
			// Switch the service's cache to the cache used by this activity
			audioCacheService.switchCache("Audio288652_cache.dat");
			updateCacheStates();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// infoTask is dropped together with the cache connection.
			infoTask = null;
		}
	};
	
	// Blinks the current time while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Before the time view has been looked up, ticks do nothing and blinkState does not
			// change.
			if(timeCurrent != null)
			{
				if(blinkState)
				{
					timeCurrent.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				// The flag flips after each tick, so the time view alternates between visible and
				// invisible on every tick while paused.
				blinkState = !blinkState;
			}
		}
	});
	
	// Specify whether the list has a static or expandable playlist
	private boolean playlistExpandable;
	
	// Whether the first track should start once the service connects
	private boolean pendingPlay;
	
	// Get a reference to the displayed list
	protected RecyclerView recycler;
	
	// Layout manager for the list
	protected LinearLayoutManager layoutManager;
	
	// Toolbar refresh menu item to show progress spinner when asynchronous tasks are running
	private MenuItem refreshItem;
	
	// Whether refreshItem should show a progress spinner
	private boolean refreshSpinning;
	
	// Whether the playlist is expandable and needs to show the refresh button
	private boolean needRefreshAction;
	
	// Whether the activity is being retained across a configuration change
	private boolean retaining;
	
	// Data for track info dialog
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	int trackInfoScrollY;
	private View trackInfoView;

	// Representation of track list
	private Playlist playlist;
	
	private String statusText;
	
	// Feed information retrieval task
	private CacheLoader infoTask;
	
	// Cache state synchronization task
	private CacheSyncTask cacheSyncTask;
	
	// Custom UI elements
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitle;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	// Get label in use by this activity
	int labelIndex = -1;
	
	// Playback service settings
	private PlayerType playerType = PlayerType.STREAM;
	
	// Keep track of permission requests
	private int pendingType = -1;
	private int pendingIndex = -1;
	
	private Toast toast = null;
	private int accentColor = 0xdfffffff;
	private int dimmedColor = 0xdfffffff;
	
	// Current display flags
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;
	
	private boolean blinkState = false;
	
	private final Handler handler = new Handler();
	
	private int displayRotation = -1;
	
	// Update progress based on runtime, if service is connected
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				// If the SeekBar has been created for the visible client,
				if(seekBar != null)
				{
					// Update the SeekBar
					int position = audioService.getPosition();
					// -1 from getPosition() means the service has no position; the bar is then
					// given -1 and the label shows "0:00".
					if(position != -1)
					{
						// Display current position
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						// Display that we've played nothing
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					// If we're still playing, loop this timer
					if(audioService.isPlaying())
					{
						// Schedule the next update in one second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
		
	};
	
	/**
	 * Builds the share text "listening to ..." for one item. For example, title "Song", artist
	 * "A", album "B" and year "1999" give "Song (A, B, 1999)". With no artist, album "B" and year
	 * "1999" give "Song (B, 1999)". Remote items get their URL appended after a space. An item
	 * with no title falls back to its URL, or to an empty name, and a null item gives an empty
	 * name.
	 */
	private String describeTrack(AudioItem currentItem)
	{
		String trackName = "";
		
		if(currentItem != null)
		{
			trackName = currentItem.title;
			if(trackName != null && trackName.length() > 0)
			{
				String artist = currentItem.artist;
				String album = currentItem.album;
				String year = currentItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if(hasArtist || hasAlbum || hasYear)
				{
					String details = "";
					
					boolean previous = false;
					
					// The parenthesised details are added only when at least one of artist, album
					// or year is non-empty, so a bare title gets no empty "()".
					details = details + trackName + " (";
					
					if(hasArtist)
					{
						details = details + artist;
						previous = true;
						
						if(hasAlbum)
						{
							if(previous)
							{
								details = details + ", ";
							}
							details = details + album;
						}
						
						if(hasYear)
						{
							if(previous)
							{
								details = details + ", ";
							}
							details = details + year;
						}
					}
					else
					{
						if(hasAlbum)
						{
							details = details + album;
							previous = true;
							
							if(hasYear)
							{
								if(previous)
								{
									details = details + ", ";
								}
								details = details + year;
							}
						}
						else if(hasYear)
						{
							details = details + year;
						}
					}
					
					details = details + ")";
					
					trackName = details;
				}
				
				// The URL is appended only in this branch, where the item has a title; the branch
				// below uses the URL in place of the title.
				if(currentItem.isRemote())
				{
					String url = currentItem.uri;
					
					if(trackName.length() > 0)
					{
						trackName += " ";
					}
					
					trackName += url;
				}
			}
			else
			{
				String url = currentItem.uri;
				if(url != null && url.length() > 0)
				{
					trackName = currentItem.uri;
				}
				else
				{
					trackName = "";
				}
			}
		}
		
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * type is 1 for ringtone, 2 for notification and 3 for alarm. It doubles as the permission
	 * request code, so onRequestPermissionsResult can map the answer back to the sound type. index
	 * is the playlist position, which is kept until that answer arrives.
	 */
	private void requestStoragePermission(int type, int index)
	{
		// Save permission details
		pendingType = type;
		pendingIndex = index;
		
		// Do we need permission to write external storage?
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Yes, show an explanation about why we need access to files
				String message = getString(R.string.file_save_permission_request);
				
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								// Reset pending values
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Show requester dialog
								ActivityCompat.requestPermissions(Audio288652.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							}
							default:
							{
								// Reset pending values
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
					
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface d)
					{
						// Reset pending values
						pendingType = -1;
						pendingIndex = -1;
					}
					
				};
				
				showPermissionDialog(message, listener, cancelListener);
			}
			else
			{
				// Show requester dialog
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// No need to show system permission dialog, we already have permission
			switch(type)
			{
				case 1:
				{
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}
			
			// Reset pending values
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks Playlist Manager to load the saved JSON playlist in the background; the answer comes
	 * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. expirationTime is the maximum
	 * file age in milliseconds, for example 86400000 = 24 × 60 × 60 × 1000, which is one day.
	 */
	private void loadPlaylist(long expirationTime)
	{
		// Start the service
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.action.LOAD", null, this, Audio288652_PlaylistManager.class);
		
		// Send filename to load from JSON
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288652_playlist.json");
		
		// Set the maximum age for a file before it is ignored and the playlist is reloaded
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
		
		// Start playlist manager service to load playlist asynchronously
		startService(intent);
	}

	/**
	 * May be called from a background task callback, so the fields are cleared at once but all
	 * dialog work is posted to the main-thread handler. A null or empty trackInfo still shows the
	 * dialog, using only the item's own title and description.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		// The task is complete
		trackInfoTask = null;
		gettingTrackInfo = null;
		
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Remove progress dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					// The comparison with TrackInfo2.empty() is by reference, so it only
					// recognises that exact returned instance as "no data".
					if(trackInfo != null && trackInfo != TrackInfo2.empty())
					{
						String line = System.getProperty("line.separator");
						
						if(trackInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + line + line + trackInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						
						// Each piece is a formatted string resource joined by the platform line
						// separator. The Integer.valueOf wrapping supplies the format arguments.
						trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + line + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + line + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + line + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// Stream info carries no tag fields, so artist, album and year are cleared to
					// hide those sections in onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = item.description;
					
					// Reset scroll position
					trackInfoScrollY = 0;
					
					// Show dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewHtml(item.uri);
				}
				
			});
		}
	}
	
	/**
	 * True only for a non-null URL that differs from lastBadHtml, so a URL already recorded as bad
	 * skips the network lookup.
	 */
	private boolean isNewHtml(String html)
	{
		// Do not show dialog if resource is already known to be bad
		return html != null && html.equals(lastBadHtml) == false;
	}

	/**
	 * A URL counts as cached only when the cache service is bound and the file at its cache path
	 * exists on disk.
	 */
	private boolean isFileCached(String url)
	{
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
	}

	/**
	 * Maps a RingtoneManager type to its display label. Any other value throws
	 * IllegalArgumentException, so callers must pass only the three sound types.
	 */
	private String typeLabel(int type)
	{
		String result;
		
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				result = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				result = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				result = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return result;
	}

	/**
	 * The checks run in this order: external storage mounted, playlist present, index valid, item
	 * not live, and ringtone only on a device with telephony. Each failure shows a toast and
	 * nothing is sent to SetRingtoneService.
	 */
	private void setAsSound(int index, int type)
	{
		// Is external storage available?
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item;
				if(playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				else
				{
					item = null;
				}
				
				if(item != null)
				{
					// A live stream has no fixed file to copy, so it cannot be used as a sound.
					if(item.type.isLiveStream())
					{
						// Live streams cannot be used as sounds
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if(!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Let the service copy the file and set the sound
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				// The group id selects the command and the item id carries the list position;
				// onContextItemSelected relies on this pairing. Group 6 is track info.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Ringtone is offered only on devices with telephony, matching the check in
			// setAsSound.
			if(ringtoneEnabled && isPhoneCapable())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareContextEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only when the service is playing this activity's playlist; playback of
		// another playlist shows the play button here.
		boolean playPause = isPlaying && isPlayingThisPlaylist();
		
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(playPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(playPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			// The shuffle case changes only the tint, so it keeps whatever drawable is already
			// set; the default case resets the drawable.
			switch(shuffleMode)
			{
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL:
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			switch(repeatMode)
			{
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF:
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Reads the saved shuffle mode and defaults to SEQUENTIAL when nothing is stored. valueOf
	 * throws if the stored name is not a constant. The playlist and service fallbacks apply only
	 * if the preferences object is null.
	 */
	private ShuffleMode loadShuffleMode()
	{
		ShuffleMode mode = null;
		
		// Get shared preferences
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			// Get saved shuffle mode
			mode = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	/**
	 * Same scheme as loadShuffleMode, with OFF as the default.
	 */
	private RepeatMode loadRepeatMode()
	{
		RepeatMode mode = null;
		
		// Get shared preferences
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			// Get saved repeat mode
			mode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}

	/**
	 * Applies the mode to the visible playlist and to the service's playlist, then persists it.
	 * commit() writes synchronously, so the next loadShuffleMode() sees the new value. The toast
	 * is skipped for a null or empty message, as the menu handlers pass.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			
			// If shuffling is turned on, shuffle the playlist
			if(shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			
			// If shuffling is turned on, shuffle the service's playlist unless it has the same tracks as ours
			if(shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? servicePlaylist.hasSameOrder(playlist) == false : true))
			{
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0)
		{
			// Display feedback
			showToast(message);
		}
	}

	/**
	 * Unlike shuffle, the repeat mode goes through the service's own setter rather than its
	 * playlist field.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0)
		{
			// Display feedback
			showToast(message);
		}
	}

	/**
	 * Stores the pending request, then explains why the system write-settings screen is needed. A
	 * positive answer opens that screen, and onActivityResult resumes the request. Any other
	 * answer or a cancel clears the pending values.
	 */
	private void showWriteSettingsPermission(int type, int index)
	{
		// Save permission details
		pendingType = type;
		pendingIndex = index;
		
		String message = getString(R.string.write_settings_permission_request);
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						// Reset pending values
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Launch settings activity
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
						startActivityForResult(intent, REQUEST_CHANGE_MODIFY_SETTINGS_PERMISSION);
						break;
					}
					default:
					{
						// Reset pending values
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			}
			
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface d)
			{
				// Reset pending values
				pendingType = -1;
				pendingIndex = -1;
			}
			
		};
		
		showPermissionDialog(message, listener, cancelListener);
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track where possible
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			// Get the current playlist
			Playlist oldPlaylist = audioService.getPlaylist();
			if(oldPlaylist != null)
			{
				// If the service already holds our playlist instance, no index remapping is
				// needed; only the playback state is copied.
				if(oldPlaylist.isEqualTo(playlist) == false)
				{
					// Only a matching playlist may replace the service's playlist
					if(oldPlaylist.matches(newPlaylist) == false)
					{
						return;
					}
					
					// Is current index valid and pointing to the item that the service is playing?
					int currentIndex = oldPlaylist.getCurrentIndex();
					// The old index is trusted only when it points, in the new playlist, at the item
					// the service is actually playing; otherwise the service item is looked up in
					// the new playlist.
					if(currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						// No, find the service item in the new playlist
						AudioItem serviceItem = audioService.getCurrentItem();
						if(serviceItem != null)
						{
							currentIndex = newPlaylist.indexOf(serviceItem);
							if(currentIndex == -1)
							{
								// Falls back to matching by URL when the item object itself is not
								// found, since a reloaded playlist holds new item instances.
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					
					// If we found the current index, set it
					if(newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				
				// Copy the playback state to the new playlist
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			
			// Update service with new playlist
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case REQUEST_CHANGE_MODIFY_SETTINGS_PERMISSION:
			{
				if(canWriteSettings())
				{
					// Both pending values must be set; -1 means the request was already cleared or
					// never made.
					if(pendingType != -1 && pendingIndex != -1)
					{
						requestStoragePermission(pendingType, pendingIndex);
					}
				}
				else
				{
					// Reset pending values
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			}
		}
		// super is called for every request code, including the one handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Marks index as current, hands the whole playlist to the service and starts it at that track.
	 * Nothing is sent if the adapter has no item at index or the service is not bound yet.
	 * recycler must already exist.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		
		AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
		
		if(selectedItem != null && audioService != null)
		{
			// Attach our playlist to the service
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			
			// Start at the selected track
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Clearing the cached title view makes the next syncWithService() set the status text
			// from the service again.
			trackTitle = null;
			
			// Binding with the same intent as startService lets this call connect the activity
			// while the service starts playing.
			if(serviceBound == false)
			{
				// Connect to the service
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				syncWithService();
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// Whether the bound service's current playlist matches the one on screen; most broadcasts
		// and controls are ignored when it does not.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			switch(v.getId())
			{
				case R.id.play:
				{
					if(audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, Audio288652.this, audioService.getClass());
						// Play resumes at the playlist's current index, or at 0 when there is no
						// playlist.
						intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
						startService(intent);
						
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause:
				{
					if(audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null, Audio288652.this, audioService.getClass()));
					}
					break;
				}
				case R.id.stop:
				{
					if(audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null, Audio288652.this, audioService.getClass()));
					}
					break;
				}
				case R.id.prev:
				{
					// Previous and next go to the service only while it plays this playlist;
					// otherwise they just move the local selection without starting playback.
					if(isPlayingThisPlaylist())
					{
						startService(new Intent(audioService.getPreviousAction(), null, Audio288652.this, audioService.getClass()));
					}
					else
					{
						if(playlist != null)
						{
							playlist.previous();
							
							// Update the list selection
							RecyclerView.Adapter adapter = recycler.getAdapter();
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
					break;
				}
				case R.id.next:
				{
					if(isPlayingThisPlaylist())
					{
						startService(new Intent(audioService.getNextAction(), null, Audio288652.this, audioService.getClass()));
					}
					else
					{
						if(playlist != null)
						{
							playlist.next(AdvanceReason.MANUAL);
							
							// Update the list selection
							RecyclerView.Adapter adapter = recycler.getAdapter();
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
					break;
				}
				case R.id.indicator_shuffle:
				{
					ShuffleMode shuffleMode = loadShuffleMode();
					
					// Clicking the shuffle indicator toggles between SEQUENTIAL and SHUFFLE based
					// on the saved mode, not on the playlist's field.
					switch(shuffleMode)
					{
						case SEQUENTIAL:
						{
							// Switch to shuffle
							setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
							break;
						}
						case SHUFFLE:
						default:
						{
							// Switch to sequential
							setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
							break;
						}
					}
					
					break;
				}
				case R.id.indicator_repeat:
				{
					RepeatMode repeatMode = loadRepeatMode();
					
					// Clicking the repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS,
					// then back to OFF.
					switch(repeatMode)
					{
						case OFF:
						{
							// Switch to repeat one track
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK:
						{
							// Switch to repeat all tracks
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS:
						{
							// Switch to repeat off
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
						default:
						{
							break;
						}
					}
					
					break;
				}
			}
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		if(index >= 0)
		{
			playTrack(index);
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id picks the command and the item id is the playlist position set in
	 * onCreateTrackMenu. Groups 1–3 are the sound types, 4 is share, 6 is info, 11–19 are playback
	 * and cache commands. Unknown groups go to super; known ones report handled even when nothing
	 * happened.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean performed;
		
		int itemId = item.getItemId();
		
		// Did we get a list index?
		if(itemId != -1)
		{
			// Yes, handle each menu command
			switch(item.getGroupId())
			{
				case 1:
				{
					// Do we support ringtones?
					if(ringtoneEnabled)
					{
						// Is the app able to change ringtone?
						if(canWriteSettings())
						{
							requestStoragePermission(1, itemId);
							// This break leaves the switch, so the write-settings dialog is shown
							// only when the permission is missing. Groups 2 and 3 follow the same
							// pattern.
							break;
						}
						
						// Show dialog explaining need to enable permission writing
						showWriteSettingsPermission(1, itemId);
					}
					break;
				}
				case 2:
				{
					// Do we support notification sounds?
					if(notificationEnabled)
					{
						// Is the app able to change notification sound?
						if(canWriteSettings())
						{
							requestStoragePermission(2, itemId);
							break;
						}
						
						// Show dialog explaining need to enable permission writing
						showWriteSettingsPermission(2, itemId);
					}
					break;
				}
				case 3:
				{
					// Do we support alarm sounds?
					if(alarmEnabled)
					{
						// Is the app able to change the alarm sound?
						if(canWriteSettings())
						{
							requestStoragePermission(3, itemId);
							break;
						}
						
						// Show dialog explaining need to enable permission writing
						showWriteSettingsPermission(3, itemId);
					}
					break;
				}
				case 4:
				{
					// Do we support sharing?
					if(shareContextEnabled)
					{
						Intent intent;
						if(playlist != null)
						{
							AudioItem item2 = playlist.getItem(itemId);
							if(item2 != null)
							{
								String trackName = describeTrack(item2);
								
								if(trackName.length() == 0)
								{
									// Falls back to the app label when the track gives no text.
									trackName = getString(R.string.listening_to, AppInfo.getLabel(this, labelIndex));
								}
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackName);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						
						if(intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				case 6:
				{
					if(playlist != null)
					{
						AudioItem item2 = playlist.getItem(itemId);
						if(item2 != null)
						{
							item2.type.isLiveStream();
							
							// Show progress dialog while getting the information
							gettingTrackInfo = item2;
							// The lookup itself starts in onPrepareDialog, which reads
							// gettingTrackInfo, so the field must be set before showDialog.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case 11:
				{
					if(playlist != null)
					{
						AudioItem item2 = playlist.getItem(itemId);
						
						// Is the item acceptable for caching?
						if(item2 != null && item2.isDownloadable() && item2.type.isLiveStream() == false)
						{
							if(audioCacheService != null)
							{
								// The second argument is false in both download groups; the third
								// carries the autoplay choice that the intent path sends as
								// AUTOPLAY.
								audioCacheService.download(item2.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item2.uri);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
								startService(intent);
							}
							
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12:
				{
					if(playlist != null)
					{
						AudioItem item2 = playlist.getItem(itemId);
						
						// Is the item acceptable for caching?
						if(item2 != null && item2.isDownloadable() && item2.type.isLiveStream() == false)
						{
							if(audioCacheService != null)
							{
								audioCacheService.download(item2.uri, false, false);
								// When the cache service is bound, the download is queued
								// directly; only an unbound service gets the start-service intent.
								break;
							}
							
							Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item2.uri);
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				}
				case 13:
				{
					if(playlist != null && audioCacheService != null)
					{
						AudioItem item2 = playlist.getItem(itemId);
						if(item2 != null)
						{
							audioCacheService.cancelDownload(item2.uri);
						}
					}
					break;
				}
				case 14:
				{
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15:
				{
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16:
				{
					if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, Audio288652.this, audioService.getClass()));
					}
					break;
				}
				case 17:
				{
					if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, Audio288652.this, audioService.getClass()));
					}
					break;
				}
				case 18:
				{
					if(audioService != null && playlist != null)
					{
						boolean reset;
						
						// If this item is the service's current track, jump to its start
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							
							if(audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							}
							
							reset = true;
						}
						else if(audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							reset = true;
						}
						else
						{
							reset = false;
						}
						
						// The list is redrawn only when some progress was actually reset.
						if(reset)
						{
							// Update the display
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					if(playlist != null)
					{
						AudioItem item2 = playlist.getItem(itemId);
						if(item2 != null)
						{
							if(audioCacheService != null)
							{
								// Deleting also goes through the service directly when bound, and
								// through an intent otherwise.
								audioCacheService.deleteCachedFile(item2.uri);
								break;
							}
							
							Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item2.uri);
							startService(intent);
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			
			performed = true;
		}
		else
		{
			performed = super.onContextItemSelected(item);
		}
		
		return performed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio288652_activity_title);
		
		// Inflate bottom controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// If the stub yields no view, it is hidden so no empty space is left for the controls.
			if(stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// Get play and pause buttons
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		// Hook up previous and next buttons
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if(prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if(next != null)
		{
			next.setOnClickListener(this);
		}
		
		// Hook up the shuffle and repeat indicator controls at bottom of list
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}
		
		// Get a reference to the displayed list
		recycler = (RecyclerView) findViewById(R.id.recycler);
		// recycler is required by the layout; later code such as playTrack and the receivers
		// dereferences it without a null check.
		recycler.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		
		// labelIndex is looked up only once per instance.
		if(labelIndex == -1)
		{
			labelIndex = AppInfo.getLabelId(this);
		}
		
		boolean restoringTrackInfo;
		if(savedInstanceState != null)
		{
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(SAVED_INSTANCE_KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVED_INSTANCE_KEY_LAST_BAD_HTML);
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(SAVED_INSTANCE_KEY_GETTING_TRACK_INFO);
			
			// Still fetching track info counts as showing it
			restoringTrackInfo = gettingTrackInfo != null ? true : wasShowingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_INSTANCE_KEY_STATUS_TEXT);
			if(statusText != null)
			{
				setStatusText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(SAVED_INSTANCE_KEY_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_INSTANCE_KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_KEY_IS_EXPANDABLE);
		}
		else
		{
			restoringTrackInfo = false;
		}
		
		// Assume we don't need to play
		pendingPlay = false;
		
		// While Playlist Manager is still loading, a second load is not started; its broadcast
		// will deliver the playlist.
		if(Audio288652_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// Do we have a playlist template?
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio288652_track_types, R.array.Audio288652_track_files);
			
			if(playlistExpandable)
			{
				// Yes, load the saved version using Playlist Manager
				needRefreshAction = true;
				
				// Unless track info is being shown, ignore saved playlists older than one day
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// No, create new static playlist
				PlaylistExpander builder = new PlaylistExpander(this);
				
				// Set identifier for new playlist items
				builder.path = "Audio288652/playlist_772388_703316_288652";
				
				// Add translated tracks to new playlist
				PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio288652_track_files, R.array.Audio288652_track_titles, R.array.Audio288652_track_descriptions, R.array.Audio288652_track_types);
				
				// Static playlists are built straight from the resource arrays and never go
				// through Playlist Manager.
				tracksBuilder.expandMode = ExpandMode.AUTOMATIC;
				
				// Set shuffle and repeat modes to saved preferences
				tracksBuilder.shuffleMode = loadShuffleMode();
				tracksBuilder.repeatMode = loadRepeatMode();
				
				// Set the class name to allow encoding on save
				tracksBuilder.className = getClass().getName();
				
				// Create new playlist
				playlist = tracksBuilder.build();
				
				refreshList();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				// Do we have a playlist template?
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio288652_track_types, R.array.Audio288652_track_files);
			}
			
			// If Playlist Manager is busy expanding the dynamic playlist, start the progress spinner
			if(Audio288652_PlaylistManager.isExpanding(this))
			{
				showRefresh();
			}
		}
		
		// Volume keys control the media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Create content ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Get current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			// Left at -1 if no display is returned.
			displayRotation = display.getRotation();
		}
		
		// -1 means the accent color comes from the theme.
		applyColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Should this menu include a share button?
		if(shareMenuEnabled)
		{
			// Show share command explicitly in order to enable it to appear in the action bar
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				// This repeats the action setting below; both branches run on the same non-null
				// item.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			// Hide all entries for share command
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only for expandable playlists; refreshItem stays null otherwise,
		// so showRefresh() just records the request.
		if(needRefreshAction)
		{
			// Get a reference to the refresh action control
			refreshItem = menu.findItem(R.id.refresh);
			
			// Start the spinner if it was requested before the menu existed
			if(refreshSpinning)
			{
				showRefresh();
			}
		}
		else
		{
			refreshItem = null;
			
			// Hide all entries for the refresh command
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The view is kept in a field because onPrepareDialog and onSaveInstanceState fill
				// and read it later.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Both dismissal paths clear the flag, so a recreated activity does not
						// show the dialog again.
						showingTrackInfo = false;
					}
					
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
					
				}).create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the running lookup and forgets the item, so its
						// callback no longer refers to a current request.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							
							gettingTrackInfo = null;
							
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// The service reference is dropped on destroy; unbinding happens in onStop.
		gettingTrackInfo = null;
		
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Was option handled?
		boolean handled = false;
		
		// Which item was chosen?
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// This item only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// Remember current position
				savePosition();
				
				// Attempt to get any new playlist tracks from primary source
				expandPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					// Switch to repeat all tracks
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					// Switch to repeat off
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					// Switch to repeat one track
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share:
			{
				// Start with no description
				String trackName = "";
				
				// A loaded service track is described first, from the service title plus a remote
				// URL. Otherwise the current playlist item is used, then the app label.
				if(audioService != null && audioService.hasTrack())
				{
					// See if we have a title
					String serviceTitle = audioService.getNowPlayingText();
					// The "no track" placeholder text is not used as a title.
					if(serviceTitle != null && serviceTitle.length() > 0 && serviceTitle.equals(getString(R.string.no_track)) == false)
					{
						trackName = getString(R.string.listening_to, serviceTitle);
					}
					
					// If current track has a URL, append it
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote())
					{
						if(trackName.length() > 0)
						{
							trackName += " ";
						}
						
						trackName += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					trackName = describeTrack(playlist.getCurrentItem());
				}
				
				if(trackName.length() == 0)
				{
					trackName = getString(R.string.listening_to, AppInfo.getLabel(this, labelIndex));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackName);
				
				startActivity(intent);
				
				handled = true;
				break;
			}
			// The shuffle items do not set handled, so these selections are also passed to super.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, Audio288652.this, audioService.getClass()));
				}
				handled = true;
				break;
			}
		}
		
		// Unhandled items fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Save any changed track list position
		savePosition();
		
		// Reset retaining flag
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if(id == DIALOG_TRACK_INFO)
		{
			// The views are filled only while the dialog is meant to be visible. Each section and
			// its heading and line are hidden when its text is null or empty.
			if(showingTrackInfo && trackInfoView != null)
			{
				// Set title
				TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(trackInfoTitleView != null)
				{
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						trackInfoTitleView.setText(trackInfoTitle);
					}
					else
					{
						trackInfoTitleView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Set artist
				
				View trackInfoArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoArtistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(trackInfoArtistHeadingView != null)
					{
						trackInfoArtistHeadingView.setVisibility(View.VISIBLE);
					}
					if(trackInfoArtistLineView != null)
					{
						trackInfoArtistLineView.setVisibility(View.VISIBLE);
					}
					if(trackInfoArtistView != null)
					{
						trackInfoArtistView.setText(trackInfoArtist);
						trackInfoArtistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(trackInfoArtistHeadingView != null)
					{
						trackInfoArtistHeadingView.setVisibility(View.GONE);
					}
					if(trackInfoArtistLineView != null)
					{
						trackInfoArtistLineView.setVisibility(View.GONE);
					}
					if(trackInfoArtistView != null)
					{
						trackInfoArtistView.setVisibility(View.GONE);
					}
				}
				
				// Set album
				
				View trackInfoAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View trackInfoAlbumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(trackInfoAlbumHeadingView != null)
					{
						trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);
					}
					if(trackInfoAlbumLineView != null)
					{
						trackInfoAlbumLineView.setVisibility(View.VISIBLE);
					}
					if(trackInfoAlbumView != null)
					{
						trackInfoAlbumView.setText(trackInfoAlbum);
						trackInfoAlbumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(trackInfoAlbumHeadingView != null)
					{
						trackInfoAlbumHeadingView.setVisibility(View.GONE);
					}
					if(trackInfoAlbumLineView != null)
					{
						trackInfoAlbumLineView.setVisibility(View.GONE);
					}
					if(trackInfoAlbumView != null)
					{
						trackInfoAlbumView.setVisibility(View.GONE);
					}
				}
				
				// Set year
				
				View trackInfoYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View trackInfoYearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(trackInfoYearHeadingView != null)
					{
						trackInfoYearHeadingView.setVisibility(View.VISIBLE);
					}
					if(trackInfoYearLineView != null)
					{
						trackInfoYearLineView.setVisibility(View.VISIBLE);
					}
					if(trackInfoYearView != null)
					{
						trackInfoYearView.setText(trackInfoYear);
						trackInfoYearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(trackInfoYearHeadingView != null)
					{
						trackInfoYearHeadingView.setVisibility(View.GONE);
					}
					if(trackInfoYearLineView != null)
					{
						trackInfoYearLineView.setVisibility(View.GONE);
					}
					if(trackInfoYearView != null)
					{
						trackInfoYearView.setVisibility(View.GONE);
					}
				}
				
				// Set shoutcast data
				
				View trackInfoShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View trackInfoShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(trackInfoShoutcastHeadingView != null)
					{
						trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if(trackInfoShoutcastLineView != null)
					{
						trackInfoShoutcastLineView.setVisibility(View.VISIBLE);
					}
					if(trackInfoShoutcastView != null)
					{
						trackInfoShoutcastView.setText(trackInfoShoutcast);
						trackInfoShoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(trackInfoShoutcastHeadingView != null)
					{
						trackInfoShoutcastHeadingView.setVisibility(View.GONE);
					}
					if(trackInfoShoutcastLineView != null)
					{
						trackInfoShoutcastLineView.setVisibility(View.GONE);
					}
					if(trackInfoShoutcastView != null)
					{
						trackInfoShoutcastView.setVisibility(View.GONE);
					}
				}
				
				// Set description
				
				View trackInfoDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View trackInfoDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(trackInfoDescriptionHeadingView != null)
					{
						trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if(trackInfoDescriptionLineView != null)
					{
						trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
					}
					if(trackInfoDescriptionView != null)
					{
						trackInfoDescriptionView.setText(trackInfoDescription);
						trackInfoDescriptionView.setVisibility(View.VISIBLE);
						
						// Restore scroll position
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scroll != null)
						{
							// Scrolling is posted until after layout, because the content height
							// is not known yet.
							scroll.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
								
							});
						}
					}
				}
				else
				{
					if(trackInfoDescriptionHeadingView != null)
					{
						trackInfoDescriptionHeadingView.setVisibility(View.GONE);
					}
					if(trackInfoDescriptionLineView != null)
					{
						trackInfoDescriptionLineView.setVisibility(View.GONE);
					}
					if(trackInfoDescriptionView != null)
					{
						trackInfoDescriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == DIALOG_GETTING_TRACK_INFO)
		{
			// A null item, for example after cancelling, removes the progress dialog without
			// starting a lookup.
			final AudioItem item = gettingTrackInfo;
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					// A stream whose URL is recorded as bad skips the network lookup and shows
					// only the item's own data.
					if(isNewHtml(item.uri))
					{
						// Start downloading the stream's details using background task
						gettingTrackInfo = item;
						MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener()
						{
							@Override
							public final void onTrackInfo(TrackInfo2 trackInfo)
							{
								showTrackInfo(item, trackInfo);
							}
							
							@Override
							public final void onError(String html, int errorCode)
							{
								// Only codes -1 and -3 (no status page) are remembered
								if(errorCode == -1 || errorCode == -3)
								{
									lastBadHtml = html;
								}
							}
							
						};
						
						// Create new task
						MetadataFetchTask loader = new MetadataFetchTask(callback);
						// The task is stored so that cancelling the progress dialog or onDestroy
						// can stop it.
						trackInfoTask = loader;
						loader.execute(new String[]{item.uri});
					}
					else
					{
						// Show dialog
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					// Start reading the file's details using background task
					gettingTrackInfo = item;
					TrackInfoCallback callback = new TrackInfoCallback()
					{
						@Override
						public final void onTrackInfo(final TrackInfo fileMetadata)
						{
							// The task is complete
							trackInfoTask = null;
							gettingTrackInfo = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										// Remove progress dialog
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										
										// Fill the dialog from the file's tags, falling back to the item's own data
										if(fileMetadata != null && fileMetadata.title != null && fileMetadata.title.length() > 0)
										{
											trackInfoTitle = fileMetadata.title;
										}
										else
										{
											trackInfoTitle = item.title;
										}
										// When metadata is null, artist, album and year become
										// empty and their sections are hidden. Field values that
										// are null are hidden as well.
										trackInfoArtist = fileMetadata != null ? fileMetadata.artist : "";
										trackInfoAlbum = fileMetadata != null ? fileMetadata.album : "";
										trackInfoYear = fileMetadata != null ? fileMetadata.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										
										// Reset scroll position
										trackInfoScrollY = 0;
										
										// Show dialog
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
									
								});
							}
						}
						
					};
					
					// Local asset
					if(item.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String url = item.uri;
							String folder = (playlist != null ? playlist.folder : null);
							// Asset paths are prefixed with the playlist folder unless the folder
							// is null or empty, for example folder "a" and url "b.mp3" give
							// "a/b.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch(IOException e)
						{
							// When the asset cannot be opened, the dialog still opens with the
							// item's own title and description.
							e.printStackTrace();
							
							// The task is complete
							trackInfoTask = null;
							gettingTrackInfo = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										// Remove progress dialog
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										
										// Show what the item itself knows
										showTrackInfo(item, TrackInfo2.empty());
									}
									
								});
							}
						}
					}
					// Remote file
					else
					{
						FileMetadataTask urlTask = new FileMetadataTask(callback);
						trackInfoTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				}
			}
			else if(handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
					
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check current shuffle mode
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if(subMenuItem != null)
		{
			SubMenu subMenu = subMenuItem.getSubMenu();
			if(subMenu != null)
			{
				MenuItem shuffleModeItem = subMenu.findItem(loadShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(shuffleModeItem != null)
				{
					shuffleModeItem.setChecked(true);
				}
			}
		}
		
		// Check current repeat mode
		MenuItem subMenuItem2 = menu.findItem(R.id.repeat_mode);
		if(subMenuItem2 != null)
		{
			SubMenu subMenu = subMenuItem2.getSubMenu();
			if(subMenu != null)
			{
				RepeatMode repeatMode = loadRepeatMode();
				int checkIndex;
				
				switch(repeatMode)
				{
					case ONE_TRACK:
					{
						checkIndex = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						checkIndex = R.id.repeat_mode_all;
						break;
					}
					case OFF:
					default:
					{
						checkIndex = R.id.repeat_mode_off;
						break;
					}
				}
				
				MenuItem repeatModeItem = subMenu.findItem(checkIndex);
				if(repeatModeItem != null)
				{
					repeatModeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			// Request codes 1–3 are the sound types passed to requestPermissions. The granted
			// action uses pendingIndex, which must survive until this answer arrives.
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
			
		}
		
		// Reset pending values
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void setContentView()
	{
		// Set view
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists are refreshed on restart. An EXPANDED status re-expands and a
		// SAVED status reloads with a one-day limit; other statuses do nothing.
		if(playlistExpandable)
		{
			// Resume ads
			AdManager.refresh();
			
			// Read current status from Playlist Manager
			PlaylistStatus status = Audio288652_PlaylistManager.readStatus(this);
			
			if(status == PlaylistStatus.EXPANDED)
			{
				// Expand the full version
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				// Reload the full version
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if(gettingTrackInfo != null)
		{
			// Only an in-progress item is stored, so a null item is never written.
			outState.putParcelable(SAVED_INSTANCE_KEY_GETTING_TRACK_INFO, gettingTrackInfo);
		}
		outState.putString(SAVED_INSTANCE_KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SAVED_INSTANCE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if(scroll != null)
			{
				// The scroll offset is read from the live view here, because the field is updated
				// only on save.
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt(SAVED_INSTANCE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_INSTANCE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_INSTANCE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_INSTANCE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_INSTANCE_KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_INSTANCE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_INSTANCE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_INSTANCE_KEY_START_PROGRESS, refreshSpinning);
		outState.putBoolean(SAVED_INSTANCE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_INSTANCE_KEY_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_INSTANCE_KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Try to bind to service if not already bound or being bound
		if(serviceBound == false && serviceStarting == false)
		{
			// Prepare to connect to the service
			serviceStarting = true;
			Intent audioIntent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is bound alongside; its connection switches to this screen's cache
		if(cacheBound == false)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Create the service message receivers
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
		
		// Create the ringtone receivers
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
		
		// Create the playlist manager receivers
		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Align our buttons to the service state
		syncWithService();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Make sure data has been saved
		if(playlistExpandable && Audio288652_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			requestSave();
		}
		
		// Kill any pending cache synchronization
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Disconnect from the service
		if(serviceBound)
		{
			// Only a completed binding is undone; a binding still in progress is left running.
			unbindService(playerConnection);
			
			serviceBound = false;
			serviceStarting = false;
		}
		
		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		// Stop receiving broadcast intents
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
		
		if(blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if(timeCurrent != null)
		{
			timeCurrent.setVisibility(View.VISIBLE);
		}
		
		// Clear resource values
		trackTitle = null;
		// The cached views are dropped so they are looked up again on the next start.
		seekBar = null;
		
		// Stop the progress spinner
		hideRefresh();
	}

	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor)
	{
		// A swatch of -1 leaves the controls background unchanged, but the text color is still
		// applied.
		if(swatch != -1)
		{
			toolbarSwatch = swatch;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarSwatch);
			}
		}
		
		applyColors(textColor);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio288652_activity_title);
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
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The reachability checker is static, so it is shared by all instances of this activity.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Retaining data; service can continue
		retaining = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the text so it survives recreation through the saved state, and shows it if the title
	 * view exists.
	 */
	private void setStatusText(String name)
	{
		statusText = name;
		
		// Update the track title display
		if(trackTitle == null)
		{
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitle != null)
		{
			trackTitle.setText(name);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		// Get a reference to the time display view, if needed
		if(timeCurrent == null)
		{
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		
		if(timeCurrent != null)
		{
			timeCurrent.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime)
	{
		// Get or create display elements
		if(timeTotal == null)
		{
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		
		if(timeTotal != null)
		{
			timeTotal.setText(totalTime);
		}
	}

	// BroadcastReceiver for receiving status updates from the AudioService
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Do we care about this broadcast?
			if(isPlayingThisPlaylist())
			{
				if("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action))
				{
					// Update the current playback state
					String stateString = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
					intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					// valueOf throws if the state extra is missing or is not a PlaybackState name.
					PlaybackState state = PlaybackState.valueOf(stateString);
					switch(state)
					{
						case Preparing:
						{
							if(audioService != null)
							{
								// Update the current track and status
								setStatusText(audioService.getNowPlayingText());
							}
							
							updatePlayPauseButtons(true);
							
							if(blinkTimer != null && timeCurrent != null)
							{
								blinkTimer.stop();
								timeCurrent.setVisibility(View.VISIBLE);
							}
							
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							
							// Show that we have played nothing yet
							setCurrentTime("0:00");
							
							break;
						}
						case Stopped:
						{
							// Reset the seek bar
							if(seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							
							// Show progress time starting over
							setCurrentTime("0:00");
							
							updatePlayPauseButtons(false);
							
							if(blinkTimer != null && timeCurrent != null)
							{
								blinkTimer.stop();
								timeCurrent.setVisibility(View.VISIBLE);
							}
							
							// If we have any text for the current track, clear it
							if(statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							{
								setStatusText("");
							}
							
							break;
						}
						case Playing:
						{
							syncWithService();
							
							updatePlayPauseButtons(true);
							
							if(blinkTimer != null && timeCurrent != null)
							{
								blinkTimer.stop();
								timeCurrent.setVisibility(View.VISIBLE);
							}
							
							break;
						}
						case Paused:
						{
							updatePlayPauseButtons(false);
							
							if(blinkTimer != null)
							{
								blinkTimer.start();
							}
							
							break;
						}
						default:
						{
							break;
						}
					}
					
					// Update the list to reflect the track that is playing
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					updateCacheStates();
				}
				else if("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						// Update the time display
						int seekPosition = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						
						// Update current time display
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Update the current track and status
					String trackName = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
					
					// Empty text is replaced by the "no track" placeholder. A stopped service also
					// blanks any non-placeholder text.
					if(trackName == null || trackName.length() == 0)
					{
						trackName = getString(R.string.no_track);
					}
					else
					{
						// If the service is stopped and we have any text for the current track, clear it
						if(audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						{
							trackName = "";
						}
					}
					
					setStatusText(trackName);
				}
				else if(!"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action) && "com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action))
				{
					// Get the error message sent from the service
					String errorMessage = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
					
					if(errorMessage != null)
					{
						setStatusText(errorMessage);
					}
				}
			}
		}
		
	}
	
	
	// BroadcastReceiver to use to recognize changes in media status
	private AudioServiceReceiver audioServiceReceiver;
	
	// SetRingtoneService listener
	private SetRingtoneReceiver setRingtoneReceiver;
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private void applyColors(int mainColor)
	{
		// Store new color
		if(mainColor == -1)
		{
			// Get from theme
			int accentResid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(accentResid != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, accentResid));
			}
		}
		else
		{
			// Use passed-in color
			accentColor = mainColor;
		}
		
		// Without a theme override, the dimmed color equals the accent color.
		dimmedColor = accentColor;
		
		// See if we should have a dimmed color
		int dimmedResid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(dimmedResid != 0)
		{
			// The same theme resource is used for both the accent and the dimmed color.
			dimmedColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, dimmedResid), accentColor);
		}
		
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if(playImage != null)
		{
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if(pauseImage != null)
		{
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Change current track color
		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if(trackTitleText != null)
		{
			trackTitleText.setTextColor(accentColor);
		}
		
		// Change position color
		TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
		if(timeCurrentText != null)
		{
			timeCurrentText.setTextColor(accentColor);
		}
		
		// Change controls color
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if(prevImage != null)
		{
			prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if(nextImage != null)
		{
			nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Change shuffle and repeat images
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Change length color
		TextView timeTotalText = (TextView) findViewById(R.id.time_total);
		if(timeTotalText != null)
		{
			timeTotalText.setTextColor(accentColor);
		}
	}

	// Starts the background check of the cache state of the playlist's tracks
	private void updateCacheStates()
	{
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * Runs off the main thread and reads the owner's fields directly. owner must be set before
	 * execute, or doInBackground throws. The result is a Boolean that says whether any cache state
	 * changed; only then does onPostExecute redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio288652 owner;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Track whether an item was changed
			boolean changed;
			
			final Playlist playlist = owner.playlist;
			final AudioService audioService = owner.audioService;
			final AudioCacheService audioCacheService = owner.audioCacheService;
			// If we have the current playlist and the cache service was set up,
			if(playlist != null && audioCacheService != null)
			{
				// Get desired settings
				boolean autoDelete = NetworkUtils.isCacheEnabled();
				boolean preloadQueued = NetworkUtils.isDownloadAllowed();
				
				// Do we have the service with its current playlist yet?
				if(audioService != null)
				{
					// Yes, see if it is the currently-playing playlist
					boolean playingCacheGroup = playlist.matches(audioService.getPlaylist());
					
					// Get a reference to the currently-playing track, or blank if no current playlist
					AudioItem audioItem = playingCacheGroup ? audioService.getCurrentItem() : AudioItem.empty();
					
					int count = playlist.size();
					changed = false;
					for(int i = 0; i < count && isCancelled() == false; i++)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							String url = item.uri;
							
							// Does this item match the currently-playing item?
							boolean currentTrack = item.isSameAs(audioItem);
							
							// Does the service have this track's state?
							if(audioCacheService.contains(url))
							{
								// Yes, get its state
								CacheItem cacheItem = audioCacheService.getItem(url);
								
								// Is it complete but not kept as a cached file?
								if(cacheItem.complete && !(autoDelete && owner.isFileCached(url)))
								{
									// Set new status to incomplete
									audioCacheService.setComplete(url, false);
									changed = true;
								}
								
								CacheState cacheState = cacheItem.state;
								if(preloadQueued && cacheState == CacheState.QUEUED)
								{
									// Start downloading it now
									if(item.isDownloadable() && item.type.isLiveStream() == false)
									{
										audioCacheService.download(item.uri, false, false);
									}
								}
								// Is the item now not playing?
								else if((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (playingCacheGroup == false || currentTrack == false))
								{
									audioCacheService.setStatus(url, CacheState.STOPPED);
									changed = true;
								}
							}
							
							// Should we update this item's highlight state?
							if(playingCacheGroup && currentTrack)
							{
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
									{
										audioCacheService.setStatus(url, CacheState.STREAMING);
										changed = true;
									}
									else
									{
										audioCacheService.setStatus(url, CacheState.PLAYING);
										changed = true;
									}
								}
								else if(audioService.isPaused())
								{
									audioCacheService.setStatus(url, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// With no service bound, only completion flags are reconciled; play marks stay
					// as they were.
					int count = playlist.size();
					changed = false;
					for(int i = 0; i < count && isCancelled() == false; i++)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							String url = item.uri;
							
							if(audioCacheService.contains(url) && audioCacheService.getItem(url).complete && !(autoDelete && owner.isFileCached(url)))
							{
								// Set new status to incomplete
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
			
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		// Refresh the list if any cache state changed
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean needRefresh = (Boolean) result;
			
			// Cancelled runs and a recycler already cleared by the owner do not redraw.
			if(isCancelled() == false && needRefresh && owner.recycler != null)
			{
				RecyclerView.Adapter adapter = owner.recycler.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
	/**
	 * Reattaches the seek bar to the service. When this playlist is playing, it sets the range,
	 * position, total time and status and starts the updater. Otherwise the bar is only disabled.
	 * A null bar skips everything, including the play and pause buttons.
	 */
	private void syncWithService()
	{
		// Get reference to seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			// If the service is bound and this playlist is playing, enable seeking
			if(audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				
				// If the service knows what the current track is,
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					// The status text is taken from the service only when the title view has not
					// been looked up, for example after playTrack cleared it.
					if(trackTitle == null)
					{
						setStatusText(audioService.getNowPlayingText());
					}
					
					// Update the SeekBar
					int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					// Display total runtime
					int runtime = audioService.getDuration();
					// -1 from getDuration() is shown as "0:00".
					if(runtime != -1)
					{
						setTotalTime(TimeFormatter.format(runtime));
					}
					else
					{
						setTotalTime("0:00");
					}
					
					// If the player is already playing, start updating the player UI
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// Seek while the user drags the slider handle
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while this playlist is playing;
						// programmatic setProgress calls are ignored.
						if(fromUser && audioService != null)
						{
							// Update playing position if currently playing
							if(isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							
							// Update current time display
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}
					
					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
					
				});
				
				// Show play or pause button icon
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// We're not playing, so disable seekbar so that it looks inactive
				seekBar.setEnabled(false);
			}
		}
	}

	private void refreshList()
	{
		if(recycler != null)
		{
			if(recycler.getAdapter() == null)
			{
				// The adapter is created once; later refreshes only swap its playlist.
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288652));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
				if(adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			// Restore the saved list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				// The position is read from the activity's own preferences, where savePosition()
				// writes it.
				int listIndex = prefs.getInt("listIndex", 0);
				if(layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if(pendingPlay && playlist != null && audioService != null)
			{
				boolean playingThis = playlist.matches(audioService.getPlaylist());
				// Parsed as isStopped() || (isPaused() && !playingThis), so a paused service
				// playing this same playlist is not restarted.
				if(audioService.isStopped() || audioService.isPaused() && !playingThis)
				{
					playTrack(0);
				}
				pendingPlay = false;
			}
		}
	}

	/**
	 * Saves the first fully visible row (0 if none), plus the playlist's playback state and
	 * current index when a playlist exists.
	 */
	private void savePosition()
	{
		if(layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == -1)
			{
				position = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", position);
					if(playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks Playlist Manager to expand the dynamic playlist
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288652_PlaylistManager.class);
		
		// Build a new playlist from local data in activity
		PlaylistExpander builder = new PlaylistExpander(this);
		
		// Set identifier for new playlist items
		builder.path = "Audio288652/playlist_772388_703316_288652";
		
		builder.expandMode = ExpandMode.AUTOMATIC;
		
		// Set shuffle and repeat modes to saved preferences
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		
		// Set the class name to allow encoding on save
		builder.className = getClass().getName();
		
		// The local playlist is placed in Playlist Manager before the expand request, so the
		// service can start from it.
		Audio288652_PlaylistManager.setCurrentPlaylist(builder.build());
		
		// Send array of resource IDs with local data
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288652_track_files);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288652_track_titles);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288652_track_descriptions);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288652_track_types);
		
		// Send filename to save the new content under
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288652_playlist.json");
		
		// Save immediately after expanding
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		// Start playlist manager service to expand playlist asynchronously
		startService(intent);
		
		// Show progress on the refresh item
		showRefresh();
	}

	private void requestSave()
	{
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.action.SAVE", null, this, Audio288652_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288652_playlist.json");
		// Playlist Manager saves its current playlist, so ours must be set before the save request
		// starts.
		Audio288652_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Set up the listener for both buttons
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			// A single Toast is reused, so a new message replaces the old one instead of queueing.
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean canWriteSettings()
	{
		boolean can = true;
		
		// Does this app need permission to change system settings, and is it missing?
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.provider.Settings.System.canWrite(this) == false)
		{
			can = false;
		}
		
		return can;
	}

	private boolean isPhoneCapable()
	{
		// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE disables
		// ringtones.
		boolean capable = true;
		
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(manager != null)
		{
			// Is this a full phone?
			if(manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				// No, cannot set ringtones
				capable = false;
			}
		}
		
		return capable;
	}

	private void showRefresh()
	{
		// Without a menu item yet, the request is kept in refreshSpinning and replayed by
		// onCreateOptionsMenu.
		if(refreshItem != null)
		{
			// Start progress spinner
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
			refreshSpinning = false;
		}
		else
		{
			// Start the spinner when the options menu is created
			refreshSpinning = true;
		}
	}

	private void hideRefresh()
	{
		if(refreshItem != null)
		{
			// Stop progress spinner
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		
		// Clear flag to start progress spinner on creation
		refreshSpinning = false;
	}
}
