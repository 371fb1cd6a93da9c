/*
 * Runs a screen that lists one playlist of audio tracks and drives playback through a bound
 * AudioService. The playlist is either built straight from resource arrays or loaded and expanded
 * by Audio287629_PlaylistManager, whose results come back as broadcasts to
 * PlaylistManagerReceiver; the activity then hands the list to the service and refreshes the
 * RecyclerView. Playback changes return through AudioServiceReceiver, which updates the seek bar,
 * the play and pause buttons, the title and the paused blink. A second bound AudioCacheService
 * holds per-track download state, which CacheStatusTask brings in line with the player and the
 * disk. Both bindings and all receivers are set up in onStart and released in onStop.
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

public class Audio287629
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
	
	private static boolean firstRun = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static final String EVENT_CATEGORY = "Audio";
	
	private int accentColor;
	/**
	 * The three storage codes serve as both the runtime permission request code and the value kept
	 * in pendingPermissionRequest, so onRequestPermissionsResult can map a code back to a ringtone
	 * type. REQUEST_WRITE_SETTINGS is the startActivityForResult code for the system
	 * write-settings screen.
	 */
	private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * A context menu item's group id selects the action in onContextItemSelected, while its item
	 * id carries the playlist position of the row.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * 86400000 ms is one day. It is passed as the max age on a normal load, and 0 is passed
	 * instead when the screen comes back with track info shown or being fetched.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Preference file that holds the shuffle and repeat modes by enum name. It is separate from
	 * getPreferences, which holds the list scroll position.
	 */
	private static final String PREF_FILE_ACTIVITY = "com.selroren.dsfchgktjigbf.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	int appLabelId = -1;
	/**
	 * Both fields hold -1 when nothing is pending. pendingPermissionRequest holds the request type
	 * (1 to 3), and pendingPermissionType holds the playlist position despite its name. They carry
	 * the choice across the write-settings screen and the permission dialog.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Replaced from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	private boolean retainingInstance;
	private String statusText;
	private Toast statusToast = null;
	/**
	 * Starting tint for the controls until applyThemeColors replaces it with a color from the
	 * toolbar theme or the toolbar swatch.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound becomes true only when the connection callback arrives. serviceBindRequested
	 * stops a second bindService call in the gap before that. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * True while the track info dialog is up. It is saved across recreation, and onCreate uses it
	 * to choose the playlist max age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * startProgressWhenReady records a refresh spinner asked for before the options menu existed.
	 * needRefreshAction decides whether the refresh item stays in the menu. playlistIsExpandable
	 * says whether the playlist goes through the manager service.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistIsExpandable;
	private MenuItem refreshMenuItem;

	/**
	 * gettingTrackInfoItem is the item whose info is being fetched, and it survives recreation
	 * through the instance state. metadataTask is the running fetch, kept so it can be cancelled.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask metadataTask;
	/**
	 * URI of the last stream whose metadata fetch reported an error. isNewHtml compares against it
	 * to skip the network. Being volatile, a write on one thread is visible on others.
	 */
	volatile String lastBad7Html;

	/**
	 * The track info fields hold the text of the info dialog, so onPrepareDialog can fill it again
	 * and onSaveInstanceState can carry it across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	View trackInfoView;

	private CacheLoader cacheHelper;
	private int lastRotation = -1;

	/**
	 * Created with the activity on the main thread, so posts to it run dialog and view work on the
	 * UI thread even when a metadata callback arrives elsewhere.
	 */
	private final Handler handler = new Handler();
	private ImageButton playButton, pauseButton;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean blinkVisible = false;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * When true, the next service connection or refreshList starts track 0 and then clears the
	 * flag. onCreate always resets it to false.
	 */
	boolean pendingPlaylistRefresh;
	private CacheStatusTask cacheStatusTask;
	private AudioService audioService;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;

	/**
	 * Once connected, it reconciles the two playlists. If the service already has a non-empty list
	 * that matches this one, the activity adopts the service's object so the current index and
	 * state carry over. If the service list is null or empty, this list is pushed to it. A
	 * non-empty list that does not match is left alone.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service instance, so the cast needs the bound
			// service to be an AudioService in this process.
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			
			updateSeekBar();
			// The time text blinks when the activity attaches to an already paused player.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0)
				{
					if (playlist.matches(newPlaylist))
					{
						playlist = newPlaylist;
						
						// Each handover resets startIndex to 0 and turns autoplay off, the same
						// pattern used wherever the activity gives the service a playlist.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(newPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A refresh asked for before the service was bound is carried out here by playing
				// the first track.
				if (pendingPlaylistRefresh)
				{
					playTrackAt(0);
					pendingPlaylistRefresh = false;
				}
			}
			updateModeIndicators();
		}

		// This runs only when the connection is lost. audioService keeps its last reference, so
		// later calls still reach the old object.
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Points the cache service at this screen's own cache file before the track states are
			// computed.
			cacheService.switchCache("Audio287629_cache.dat");
			updateCacheStates();
		}

		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Only the flag and cacheHelper are cleared; cacheService keeps its reference.
			cacheHelper = null;
		}
	};

	// Makes the current time text blink while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each tick flips blinkVisible, so the view alternates between shown and hidden at the
		// BlinkTimer's rate.
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every second only while the service reports playing, so it stops by itself on
	 * pause or stop and updateSeekBar restarts it. A position of -1 means there is no position
	 * yet, and the text shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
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
						// Posting through the seek bar runs the next tick on the UI thread. The
						// tick reads the seekBar field again, so once onStop sets it to null the
						// chain ends.
						seekBar.postDelayed(Audio287629.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics()
	{
    	return getString(R.string.Audio287629_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return EVENT_CATEGORY;
	}
	
	/**
	 * If storage write is already granted, the ringtone is set at once and the pending state is
	 * cleared. Otherwise the type and position are recorded and a request is made, with an
	 * explanation first when the system asks for one. The answer arrives in
	 * onRequestPermissionsResult, with the type as the request code. For example, type 2 at
	 * position 5 ends in setRingtone(5, TYPE_NOTIFICATION).
	 */
	private void requestStoragePermission(int type, int position)
	{
		pendingPermissionRequest = type;
		pendingPermissionType = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the request type saved in the field, which still equals the
								// type argument when the dialog was built.
								ActivityCompat.requestPermissions(
									Audio287629.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest);
								break;
							// showConfirmDialog wires both buttons to this listener, so the
							// negative button lands here and drops the pending request.
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		}
		else
		{
			switch (type)
			{
				case REQUEST_WRITE_STORAGE_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_STORAGE_NOTIFICATION:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_STORAGE_ALARM:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}
	
	/**
	 * The playlist position comes from pendingPermissionType, which requestStoragePermission
	 * saved. A denial or an empty grantResults array (an interrupted request) sets nothing. Every
	 * path, including codes passed on to super, clears the pending state.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
	    {
			case REQUEST_WRITE_STORAGE_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_WRITE_STORAGE_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_WRITE_STORAGE_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
	    }
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}
	
	/**
	 * Back from the system write-settings screen, the flow goes on to the storage step with the
	 * saved type and position if the permission is now held. If it is not, the pending request is
	 * dropped. Every result code is still passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
					{
						requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Asks the manager service to load the saved playlist file no older than the given age. The
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second triggers
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.action.LOAD", null,
			this, Audio287629_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio287629_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    
    @Override
    public void onItemClick(final int position)
    {
    	// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    	if (position >= 0)
    	{
    		playTrackAt(position);
    		getEventName();
    		getActivityTitleForAnalytics();
    	}
    }
	
	/**
	 * Nothing is added when there is no playlist or the position is out of range. Each item uses
	 * the row position as its item id, which onContextItemSelected reads back. The ringtone entry
	 * appears only on devices with telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneMenu && hasTelephony())
			{
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu)
			{
				menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu)
			{
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu)
			{
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * An item id of -1 carries no row and goes to super. The three ringtone groups first check
	 * WRITE_SETTINGS: without it, the system screen is asked for, and the storage step follows in
	 * onActivityResult. Each group checks its visibility flag again before acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case MENU_GROUP_RINGTONE:
				{
					if (showRingtoneMenu)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(REQUEST_WRITE_STORAGE_RINGTONE, position);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, position);
						}
					}
					break;
				}
				case MENU_GROUP_NOTIFICATION:
				{
					if (showNotificationMenu)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
						}
					}
					break;
				}
				case MENU_GROUP_ALARM:
				{
					if (showAlarmMenu)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(REQUEST_WRITE_STORAGE_ALARM, position);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, position);
						}
					}
					break;
				}
				case MENU_GROUP_SHARE:
				{
					if (showShareMenu)
					{
						Intent intent = null;
						if (playlist != null)
						{
							// A share without a current item, or without a playlist, shows a toast
							// and starts no activity, since intent stays null.
							AudioItem clickedItem = playlist.getItem(position);
							if (clickedItem != null)
							{
								String shareBody = buildNowPlayingText(clickedItem);
								if (shareBody.length() == 0)
								{
									shareBody = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
		
								intent.putExtra(Intent.EXTRA_TEXT, shareBody);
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
				
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						// The item is stored before showDialog, because onPrepareDialog for
						// DIALOG_GETTING_TRACK_INFO reads it to start the fetch.
						AudioItem clickedItem = playlist.getItem(position);
						if (clickedItem != null)
						{
							clickedItem.type.isLiveStream();
							gettingTrackInfoItem = clickedItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 11:
					// Download the track and play it when ready
					if (playlist != null)
					{
						AudioItem clickedItem = playlist.getItem(position);
						if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream())
						{
							// When the cache service is not bound, a start intent carrying the URI
							// and the autoplay flag asks the service to do the same work.
							if (cacheService != null)
							{
								cacheService.download(clickedItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", clickedItem.uri);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					// Download the track without playing it
					if (playlist != null)
					{
						AudioItem clickedItem = playlist.getItem(position);
						if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(clickedItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", clickedItem.uri);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancel a running download
					if (playlist != null && cacheService != null)
					{
						AudioItem clickedItem = playlist.getItem(position);
						if (clickedItem != null)
						{
							cacheService.cancelDownload(clickedItem.uri);
						}
					}
					break;
				case 14:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause the track if it is the current one
					if (audioService != null && playlist != null)
					{
						// Acts only when this screen's playlist is the one loaded in the service
						// and the row is its current index; other rows are left alone.
						boolean isCurrentItem = playlist.matches(audioService.getPlaylist());
						if (isCurrentItem && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					// Stop the track if it is the current one
					if (audioService != null && playlist != null)
					{
						boolean isCurrentItem = playlist.matches(audioService.getPlaylist());
						if (isCurrentItem && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					// Rewind the track to its start
					if (audioService != null && playlist != null)
					{
						boolean changed;
						// For the row now playing in the service, playback seeks to 0 and the
						// stored progress is reset. For any other row only the stored progress is
						// reset, which needs the cache service. The list is redrawn only when one
						// of these happened.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete the downloaded file
					if (playlist != null)
					{
						AudioItem clickedItem = playlist.getItem(position);
						if (clickedItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(clickedItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", clickedItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * These are managed dialogs. The track info view is kept in a field so onPrepareDialog and
	 * onSaveInstanceState can reach its child views. Both OK and cancel clear showingTrackInfo, so
	 * a recreated screen does not show it again.
	 */
	@Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        switch (id)
        {
			case DIALOG_TRACK_INFO:
				trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling interrupts the running fetch and removes the dialog, so a
						// later showDialog builds it again and starts a new fetch.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfoItem = null;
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

	/**
	 * With stream info, the title gets the song on two more lines: item "Radio One" with song
	 * "Tune" gives "Radio One", a blank line, then "Tune". The status block stacks online state,
	 * current and unique listeners, peak, max and bitrate, one per line, and online counts as any
	 * non-zero value. Artist, album and year are always cleared on this path.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info)
	{
		// TrackInfo2.empty() is compared by identity, so only that shared instance counts as
		// no metadata.
		if (info != null && info != TrackInfo2.empty())
		{
			String separator = System.getProperty("line.separator");
			
			if (info.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			
			trackInfoShoutcast = 
				(info.online != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)) + separator +
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
				getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
				getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
				getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

    /**
     * The task fields are cleared at once on the calling thread, while the dialog work is posted
     * to the handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
    	metadataTask = null;
    	gettingTrackInfoItem = null;

        if (handler != null)
        {
			handler.post(new Runnable()
			{
				public void run()
				{
		    		removeDialog(DIALOG_GETTING_TRACK_INFO);
		    		fillTrackInfo(item, info);
		    		trackInfoScrollY = 0;

		    		showingTrackInfo = true;
		    		showDialog(DIALOG_TRACK_INFO);
		    		
		    		isNewHtml(item.uri);
				}
	    	});
        }
    }

	/**
	 * Example: title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". A remote item
	 * then gets " " and its URI added. With no title the URI alone is used. The result is always
	 * wrapped in the listening_to format, and a null item wraps an empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlayingText = trackTitle + " (";
					if (hasArtist)
					{
						nowPlayingText += trackArtist;
						
						if (hasAlbum)
							nowPlayingText += ", " + trackAlbum;
						
						if (hasYear)
							nowPlayingText += ", " + trackYear;
					}
					else if (hasAlbum)
					{
						nowPlayingText += trackAlbum;
						
						if (hasYear)
							nowPlayingText += ", " + trackYear;
					}
					else if (hasYear)
					{
						nowPlayingText += trackYear;
					}

					nowPlayingText += ")";

				}
				else
				{
					nowPlayingText = trackTitle;
				}
				
				String trackUrl = item.uri;
				if (item.isRemote())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += trackUrl;
				}
			}
			else
			{
		    	String trackUrl = item.uri;
		    	if (trackUrl != null && trackUrl.length() > 0)
		    	{
		    		nowPlayingText = item.uri;
		    	}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	private boolean isNewHtml(String html)
	{
		// True for any non-null URI that differs from the last failed one, and so true for every
		// non-null URI while lastBad7Html is null.
		return html != null && !html.equals(lastBad7Html);
	}

	private boolean isCachedFilePresent(String url)
	{
		// False when the cache service is not bound or the URL is null or empty. Otherwise it
		// checks that the file exists at the path the service gives for the URL.
		return cacheService != null && url != null && url.length() > 0 &&
			new File(cacheService.getFilePath(url)).exists();
	}
	
	/**
	 * Records the pending type and position, then on confirm opens the system write-settings
	 * screen for this package. The return lands in onActivityResult under REQUEST_WRITE_SETTINGS.
	 * Cancel and the negative button drop the pending state.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingPermissionRequest = type;
		pendingPermissionType = position;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
	                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                    intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
	                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		});
	}
	
	/**
	 * Both buttons share one click listener, so callers switch on BUTTON_POSITIVE. Back or a touch
	 * outside goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * One Toast is reused, so a new status replaces the text shown instead of queuing another
	 * toast. Null or empty text is ignored.
	 */
	private void showToast(String statusText)
	{
		if (statusText != null && statusText.length() > 0)
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
				statusToast.setText(statusText);
				statusToast.show();
			}
		}
	}
	
	/**
	 * A primaryColor of -1 means take the text color of the toolbar theme, and when no toolbar
	 * theme resolves the previous primaryColor stays. secondaryColor starts equal to primary and
	 * is then derived from the theme. Primary tints the transport buttons, title and times, while
	 * secondary tints the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int primaryColor)
	{
		if (primaryColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		}
		else
		{
			this.primaryColor = primaryColor;
		}
		
		secondaryColor = this.primaryColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), this.primaryColor);
		}
		
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.primaryColor);
		}
		
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(this.primaryColor);
		}
		
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(this.primaryColor);
		}
	}
	
	/**
	 * The checks run in order: storage mounted, playlist present, index valid, item not a live
	 * stream, and telephony when the type is ringtone. Each failure shows its own toast. On
	 * success the item, the playlist folder and the type go to SetRingtoneService.
	 */
	private void setRingtone(int itemIndex, int type)
	{
		String externalStorage = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorage))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(itemIndex))
				{
					selectedItem = playlist.getItem(itemIndex);
				}
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						Toast.makeText(
							this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtoneIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
		// none.
		TelephonyManager telephonyService = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private String getRingtoneTypeName(int type)
	{
		String typeName;
		// Only the three RingtoneManager types are accepted, and any other value throws
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	
	/**
	 * The playlist descriptor, with the saved shuffle and repeat modes, is handed to the manager
	 * through its static setCurrentPlaylist before the EXPAND intent starts, so the service finds
	 * it when it runs. The intent names the resource arrays to read and asks for a save
	 * afterwards. The refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio287629_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio287629/playlist_772388_703316_287629";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio287629_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio287629_track_files);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio287629_track_titles);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio287629_track_descriptions);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio287629_track_types);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio287629_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	
	/**
	 * The first call creates the adapter, and later calls swap the playlist into it. Scroll
	 * position comes from the "listIndex" preference that savePlaylistState writes. A pending
	 * refresh plays track 0 only if the service is stopped, or paused on a different playlist;
	 * either way the flag is cleared.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio287629));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingPlaylistRefresh && playlist != null && audioService != null)
			{
				Playlist newPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.matches(newPlaylist);
				
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
				pendingPlaylistRefresh = false;
			}
		}
	}
	
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The playlist index moves even when nothing can start. Playback starts only when the adapter
	 * has an item at the position and the service is bound. If the service is not yet connected,
	 * the same play intent is also used to bind it. recyclerView must already be set by onCreate.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", position);
			startService(intent);
			// With trackTitleView null, updateSeekBar writes the service's now-playing text, since
			// it does so only when that field is null; setTrackTitle then looks the view up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playlistServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	// Brings the service's playlist in line with a freshly loaded one
	private void assignLoadedPlaylist(Playlist loadedPlaylist)
	{
		// The two shown callers assign the field first, so here playlist is the loaded list. When
		// the service has no playlist, or holds one equal to it, the loaded list is assigned
		// without remapping the index. A service list that neither equals nor matches the loaded
		// one is kept, and the method returns early.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.matches(loadedPlaylist))
					{
						return;
					}
					// This tries to keep the service's current track selected in the new playlist.
					// It first trusts the service's index, and searches the loaded list only when
					// that index is -1 or points, in the loaded list, at a different item than the
					// one playing.
					int newPosition = servicePlaylist.getCurrentIndex();
					// Example: the service index is 3, but loaded item 3 is not the item playing,
					// so the item is searched by identity, then by URI. If both searches give -1,
					// the loaded list keeps its own index.
					if (newPosition == -1 || !AudioItem.areSame(loadedPlaylist.getItem(newPosition), audioService.getCurrentItem()))
					{
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null)
						{
							newPosition = loadedPlaylist.indexOf(oldItem);
							if (newPosition == -1)
							{
								newPosition = loadedPlaylist.indexOfUri(oldItem.uri);
							}
						}
						else
						{
							newPosition = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(newPosition))
					{
						loadedPlaylist.setCurrentIndex(newPosition);
					}
				}
				// Copying the service's playback state keeps the loaded list's stored state in
				// line with the player.
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}
	
    /**
     * The seek bar is looked up on every call and is enabled only while the service holds this
     * playlist. The max becomes the duration, positions of -1 show 0:00, and progressUpdater
     * starts when playing. The listener seeks only on user drags, and only while the service still
     * holds this playlist.
     */
    private void updateSeekBar()
    {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
        {
			if (audioService != null && isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int curTime = audioService.getPosition();
					if (curTime != -1)
					{
						seekBar.setProgress(curTime);
						setCurrentTimeText(TimeFormatter.format(curTime));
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
					
					if (audioService.isPlaying())
					{
					    seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onStopTrackingTouch(SeekBar seekBar) {}

					public void onStartTrackingTouch(SeekBar seekBar) {}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isServicePlayingPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
        }
    }

	private void resetSeekBar()
	{
		// The view is looked up only when the field is null. The time text resets to 0:00 even
		// when no seek bar is found.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void stopBlinking()
	{
		// Forcing the view visible keeps it from staying hidden if the timer stops mid-blink.
		// Nothing is stopped until timeCurrentView has been looked up.
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators()
	{
		// Both indicators read the persisted modes, not the playlist's own fields.
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	private void savePlaylist()
	{
		Intent savePlaylistIntent = new Intent("com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.action.SAVE",
			null, this, Audio287629_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio287629_playlist.json");
		Audio287629_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved, and NO_POSITION (an empty or mid-layout list)
			// saves 0. commit writes synchronously, so the value is stored before onPause returns.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			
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
					
					editor.commit();
				}
			}
		}
	}
	
	private Playlist.RepeatMode loadRepeatMode()
	{
		// The stored name defaults to OFF. valueOf throws IllegalArgumentException for a name not
		// in the enum. The playlist, service and OFF fallbacks apply only when no preferences
		// object is returned.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings =
			getSharedPreferences(PREF_FILE_ACTIVITY, Context.MODE_PRIVATE);
		if (settings != null)
		{
			String repeatName = settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
			   	repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * The mode goes to the service, the playlist, the indicator and the preference file, in that
	 * order. A toast appears only for non-empty status text, so menu choices, which pass null,
	 * change it silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	   	
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings =
			getSharedPreferences(PREF_FILE_ACTIVITY, Context.MODE_PRIVATE);
		
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (status != null && status.length() > 0)
		{
			showToast(status);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			// OFF shows the plain repeat icon in secondaryColor. ALL_TRACKS shows the same icon in
			// primaryColor, because its second setColorFilter replaces the first. ONE_TRACK shows
			// the repeat-one icon in primaryColor.
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings =
			getSharedPreferences(PREF_FILE_ACTIVITY, Context.MODE_PRIVATE);

		if (settings != null)
		{
			String shuffleName = settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
			   	shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Turning shuffle on reshuffles the activity's list. The service's list is reshuffled only
	 * when no activity list exists or its order differs, so a list the two share is not shuffled
	 * twice. Turning shuffle off here only sets the mode field on each.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist service_playlist = (audioService != null) ? audioService.getPlaylist() : null;
		if (service_playlist != null)
		{
			service_playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null ? !service_playlist.hasSameOrder(playlist) : true)
				{
					service_playlist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		SharedPreferences settings =
			getSharedPreferences(PREF_FILE_ACTIVITY, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		
		if (status != null && status.length() > 0)
		{
			showToast(status);
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE keeps whatever icon is already shown and only tints it with
				// primaryColor.
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    private boolean canWriteSettings()
	{
		boolean hasPermission = true;
		// Below API 23 there is no runtime write-settings check, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
			{
				hasPermission = false;
			}
		}
		return hasPermission;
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
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Decided by the shared ParentChecker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    @Override
    public void onClick(View v)
	{
		if (v != null)
		{
			Intent intent;
	        int id = v.getId();
	        // Play hands the whole playlist to the service with its current index, or 0 when there
	        // is no playlist, and PLAYER_TYPE 0.
	        if (id == R.id.play)
	        {
            	if (audioService != null)
            	{
        			audioService.setPlaylist(playlist);
        			audioService.startIndex = 0;
            		intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", trackIndex);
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
				// While the service holds this playlist, prev and next go to the service.
				// Otherwise only the local index moves and the list is redrawn, without starting
				// playback.
				if (isServicePlayingPlaylist())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
				    playlist.previous();
				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if (adapter != null)
				    {
				    	adapter.notifyDataSetChanged();
				    }
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	        }
			else if (id == R.id.next)
	        {
				if (isServicePlayingPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    if (adapter != null)
				    {
				    	adapter.notifyDataSetChanged();
				    }
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
		   		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		   		if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
		   		{
		   			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		   		}
		   		else
		   		{
		   			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		   		}
			}
			else if (id == R.id.indicator_repeat)
			{
	   			// Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	   			Playlist.RepeatMode repeatMode = loadRepeatMode();
	   			switch (repeatMode)
	   			{
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
	   			}
			}
		}
	}
    
	/**
	 * The control bar is inflated from its stub and every button is wired to onClick. State from a
	 * previous instance restores the track info fields, status text and refresh flags. Then the
	 * playlist is obtained: an idle manager with an expandable list gets a load request, a
	 * non-expandable list is built from resources at once, and a busy manager is left to report
	 * through the broadcasts registered in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	    setToolbarTitle(R.string.Audio287629_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
	        stub.setLayoutResource(R.layout.music_controls);
	        // -1 equals View.NO_ID, so the stub does not set an id on the inflated view.
	        stub.setInflatedId(-1);
	        View inflated = stub.inflate();
	        if (inflated == null)
	        {
	        	stub.setVisibility(View.GONE);
	        }
    	}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
        if (playButton != null)
        {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if (pauseButton != null)
        {
			pauseButton.setOnClickListener(this);
        }
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
        {
			prevButton.setOnClickListener(this);
        }
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
        {
			nextButton.setOnClickListener(this);
        }
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
        {
			shuffleIndicator.setOnClickListener(this);
        }
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
        {
			repeatIndicator.setOnClickListener(this);
        }

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// The app label id is looked up only once per instance.
		if (appLabelId == -1)
		{
			appLabelId = AppInfo.getLabelId(this);
		}
		boolean startedManually;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// The screen counts as restored by hand when track info was shown or still being
			// fetched, and then max age 0 is used for the load.
			startedManually = gettingTrackInfoItem != null ? true : showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			startedManually = false;
		}
		pendingPlaylistRefresh = false;
		// A load or expansion already running is not started again. Its result still arrives,
		// because the receivers are registered in onStart.
		if (!Audio287629_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = 
					Playlist.isExpandable(this, R.array.Audio287629_track_types,
							R.array.Audio287629_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				startPlaylistLoad(!showingTrackInfo && !startedManually ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			}
			else
			{
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio287629/playlist_772388_703316_287629";
				Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this,
						R.array.Audio287629_track_files,
						R.array.Audio287629_track_titles,
						R.array.Audio287629_track_descriptions,
						R.array.Audio287629_track_types
				);
				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = loadShuffleMode();
				loadedExpander.repeatMode = loadRepeatMode();
				loadedExpander.className = getClass().getName();
				playlist = loadedExpander.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistIsExpandable = 
						Playlist.isExpandable(this, R.array.Audio287629_track_types,
								R.array.Audio287629_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			if (Audio287629_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// With -1, the controls take the toolbar theme's text color until onToolbarSwatchReady
		// gives a real color.
		applyThemeColors(-1);
	}
	
	/**
	 * The share item is pinned to the toolbar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner asked for before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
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
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
            	showRefreshAction();
            }
        }
        else
        {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The metadata fetch is cancelled here. The service binding was already released in
		// onStop, and the reference is simply dropped.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
        switch (item.getItemId())
        {
		    case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    	break;
            case R.id.refresh:
            	// The scroll position is saved before the list is rebuilt, so refreshList can
            	// restore it after expansion.
            	savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            	break;
		    case R.id.repeat_mode_all:
	   			if (playlist != null)
	   			{
	    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	   			}
	   			else
	   			{
	   				handled = false;
	   			}
	    		break;
		    case R.id.repeat_mode_off:
	   			if (playlist != null)
	   			{
	    			setRepeatMode(Playlist.RepeatMode.OFF, null);
	   			}
	   			else
	   			{
	   				handled = false;
	   			}
	    		break;
		    case R.id.repeat_mode_single:
	   			if (playlist != null)
	   			{
	    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	   			}
	   			else
	   			{
	   				handled = false;
	   			}
	    		break;
		    case R.id.share:
            	// The share text comes from the service's current track first, then from the
            	// playlist's current item, and last from the app label. The no_track placeholder
            	// is never shared as a title.
            	String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && 
						!trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
				}
				
		        Intent shareIntent = new Intent(Intent.ACTION_SEND);
		        shareIntent.setType("text/plain");

		        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
		    	break;
		    case R.id.shuffle_mode_off:
    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    			// handled stays false for both shuffle items, so super also receives them after
    			// the mode is applied.
    			handled = false;
		    	break;
		    case R.id.shuffle_mode_on:
    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    			handled = false;
    			break;
		    case R.id.stop:
				if (audioService != null)
				{
	                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(intent);
				}
	            break;
		    default:
		    	handled = false;
		    	break;
		}
        if (!handled)
        {
        	handled = super.onOptionsItemSelected(item);
        }
        return handled;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving the scroll position on every pause keeps it for the next refreshList, even if the
		// process ends.
		savePlaylistState();
		retainingInstance = false;
	}
	
	/**
	 * Runs on each showDialog. For track info, each section (artist, album, year, stream status,
	 * description) is shown only when its text is non-empty, and the saved scroll is applied after
	 * layout through a post. For the fetch dialog, the fetch starts here, picking the task by item
	 * kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
    		if (showingTrackInfo && trackInfoView != null)
    		{
    			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
    			if (title != null)
    			{
    				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
    				{
    					title.setText(trackInfoTitle);
    				}
    				else
    				{
    					title.setText(getString(R.string.track_has_no_title));
    				}
    			}
    			
    			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    			View artistLine = trackInfoView.findViewById(R.id.artist_line);
    			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
    			{
    				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
    				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
    				if (artistText != null)
    				{
    					artistText.setText(trackInfoArtist);
    					artistText.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
    				if (artistLine != null) artistLine.setVisibility(View.GONE);
    				if (artistText != null) artistText.setVisibility(View.GONE);
    			}

    			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    			View albumLine = trackInfoView.findViewById(R.id.album_line);
    			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
    			{
    				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
    				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
    				if (albumText != null)
    				{
    					albumText.setText(trackInfoAlbum);
    					albumText.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
    				if (albumLine != null) albumLine.setVisibility(View.GONE);
    				if (albumText != null) albumText.setVisibility(View.GONE);
    			}

    			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    			View yearLine = trackInfoView.findViewById(R.id.year_line);
    			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0)
    			{
    				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
    				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
    				if (yearText != null)
    				{
    					yearText.setText(trackInfoYear);
    					yearText.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
    				if (yearLine != null) yearLine.setVisibility(View.GONE);
    				if (yearText != null) yearText.setVisibility(View.GONE);
    			}

    			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
    			{
    				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
    				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
    				if (shoutcastText != null)
    				{
    					shoutcastText.setText(trackInfoShoutcast);
    					shoutcastText.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
    				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
    				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
    				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
    			}

    			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
    			{
    				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
    				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
    				if (descriptionText != null)
    				{
    					descriptionText.setText(trackInfoDescription);
    					descriptionText.setVisibility(View.VISIBLE);
    					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
    					if(scrollView != null)
    					{
    						scrollView.post(new Runnable()
    						{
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
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
    		}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = gettingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A stream whose URI matches the last failed one skips the network and shows
					// the dialog with no stream info.
					if (isNewHtml(item.uri))
					{
						gettingTrackInfoItem = item;
						MetadataFetchTask.DownloadListener streamCallback = new MetadataFetchTask.DownloadListener()
						{
							public void onTrackInfo(TrackInfo2 metadata)
							{
								showTrackInfo(item, metadata);
							}

							public void onError(String html, int errorCode)
							{
								// Records the failing URL so that later requests for it skip the
								// network. The task then reports empty info.
								lastBad7Html = item.uri;
							}
						};
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(streamCallback);
						metadataTask = shoutcastTask;
						shoutcastTask.execute(item.uri);
					}
					else
					{
					    showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					gettingTrackInfoItem = item;
					TrackInfoCallback trackInfoCallback = new TrackInfoCallback()
					{
						public void onTrackInfo(TrackInfo metadata)
						{
							// The track's own tags fill artist, album and year. A track that
							// can't be read gives no info, which a toast tells.
							metadataTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							if (metadata == null)
							{
								Toast.makeText(Audio287629.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
								return;
							}
							trackInfoTitle = item.title;
							trackInfoArtist = metadata.artist;
							trackInfoAlbum = metadata.album;
							trackInfoYear = metadata.year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallback);
						metadataTask = assetTask;
						try
						{
							String fileName = item.uri;
							String folder = (playlist != null ? playlist.folder : null);
							// Example: folder "music" and file "a.mp3" open "music/a.mp3". A null
							// or empty folder opens "a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							AssetFileDescriptor assetDescriptor = getAssets().openFd(assetPath);
							assetTask.execute(assetDescriptor);
						}
						catch (IOException ioex)
						{
							ioex.printStackTrace();
							metadataTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										fillTrackInfo(item, TrackInfo2.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						FileMetadataTask urlTask = new FileMetadataTask(trackInfoCallback);
						metadataTask = urlTask;
						urlTask.execute(item.uri);
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Audio287629.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
   		// The checked entries reflect the persisted modes, so the menu agrees with the indicators
   		// whatever the playlist's own fields hold.
   		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null)
		{
			SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
			if (shuffleModeSubMenu != null)
			{
				int shuffleModeId = 
					(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(shuffleModeId);
				if (shuffleModeItem != null)
				{
					shuffleModeItem.setChecked(true);
				}
			}
		}
		
   		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null)
		{
			SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				int repeatModeId;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					default:
						repeatModeId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeItem = repeatModeSubMenu.findItem(repeatModeId);
				if (repeatModeItem != null)
				{
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists react. An EXPANDED status expands again, and a SAVED status
		// reloads with the one-day max age; other statuses do nothing.
		if (playlistIsExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status = Audio287629_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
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
		// Marks a configuration-change retain. onPause sets the flag back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown. Otherwise
		// no value is written, and onCreate reads the default of 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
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
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * The player binding is requested only once until the connection arrives or onStop resets the
	 * flags, and the cache binding only while unbound. Each receiver is registered only if it is
	 * not already there. updateSeekBar runs at once with whatever service reference is already
	 * held.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
	   		Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
	   		// PLAYER_TYPE 0 here matches the value onClick sends with play.
	   		intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
       		bindService(intent, playlistServiceConnection, BIND_AUTO_CREATE);
        }

		// The cache service is bound alongside; its connection switches to this screen's cache
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
	        IntentFilter intentFilter =
	        	new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	        {
	        	registerReceiver(audioServiceReceiver, intentFilter);
	        }
		}
		if (setRingtoneReceiver == null)
		{
	        IntentFilter intentFilter =
	        	new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null)
	        {
	        	registerReceiver(setRingtoneReceiver, intentFilter);
	        }
		}
		if (playlistManagerReceiver == null)
		{
	        IntentFilter intentFilter =
	        	new IntentFilter("com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null)
	        {
	        	registerReceiver(playlistManagerReceiver, intentFilter);
	        }
		}
		updateSeekBar();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	    
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistIsExpandable &&
			!Audio287629_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (serviceBound)
		{
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		// View references are dropped after the bindings are released, so the next start looks
		// them up fresh. The blink is stopped and the time forced visible, so a paused screen does
		// not come back hidden.
		if (timeCurrentView != null)
		{
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * An actionBarColor of -1 leaves the control bar background alone. The text color goes to
	 * applyThemeColors, where -1 also means use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int textColor)
	{
	    if (actionBarColor != -1)
	    {
	        accentColor = actionBarColor;
	        LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
	        if (musicControlsView != null)
	        {
	        	musicControlsView.setBackgroundColor(accentColor);
	        }
	    }
	    applyThemeColors(textColor);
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

	/**
	 * With the menu item present the spinner view is set now. Otherwise startProgressWhenReady
	 * tells onCreateOptionsMenu to set it.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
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
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void setCurrentTimeText(String text)
	{
		// The view is looked up once and kept until onStop; every call writes the text if the view
		// exists.
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText doubles as saved state: onSaveInstanceState stores it, and the receiver
		// compares it with the no_track placeholder.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private boolean isServicePlayingPlaylist()
	{
		// True when a service reference exists and its playlist matches this one, whether or not
		// audio is actually playing.
		return audioService != null && playlist != null &&
			playlist.matches(audioService.getPlaylist());
	}
	
	private void updatePlayPauseButtons(boolean showPauseButton)
	{
		// The pause button shows only when playing was asked for and the service holds this
		// playlist; exactly one of the two buttons is visible whenever both exist.
		boolean isPlaying = showPauseButton && isServicePlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Every broadcast is ignored while the service holds some other playlist. After each state
     * change the list is redrawn and the cache states recomputed, so row icons follow the player.
     */
    public class AudioServiceReceiver
	extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
    		if (isServicePlayingPlaylist())
    		{
    			String statusString, nowPlayingText;
    			if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action))
    			{
    				statusString = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
    				intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
    				
					switch (AudioService.PlaybackState.valueOf(statusString))
    				{
    					case Preparing:
					    	if (audioService != null)
		        			{
								setTrackTitle(audioService.getNowPlayingText());
		        			}
				        	updatePlayPauseButtons(true);
				        	stopBlinking();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
					    	break;
    					case Stopped:
    						resetSeekBar();
				        	updatePlayPauseButtons(false);
				        	stopBlinking();
					    	// On stop, any title other than the no_track placeholder is cleared,
					    	// and the placeholder itself stays.
					    	if (statusText != null && 
					    		!statusText.equals(getString(R.string.no_track)))
					    	{
					    		setTrackTitle("");
					    	}
					    	break;
    					case Playing:
		        			updateSeekBar();
				        	updatePlayPauseButtons(true);
				        	stopBlinking();
				        	break;
    					case Paused:
				        	updatePlayPauseButtons(false);
				        	startBlinking();
				        	break;
    					default:
    						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					updateCacheStates();
    			}
    			else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action))
    			{
	    			if (seekBar != null)
	    			{
			    		int seekPosition = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
			            seekBar.setProgress(seekPosition);
			            setCurrentTimeText(TimeFormatter.format(seekPosition));
	    			}
    			}
    			else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
    			{
    				// Empty text becomes the no_track placeholder. Non-empty text is blanked when
    				// the service is stopped and the current title is not the placeholder, which
    				// keeps a stopped player from showing an old title.
    				nowPlayingText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
			    	if (nowPlayingText != null && nowPlayingText.length() != 0)
			    	{
				    	if (audioService != null && audioService.getPlaybackState() ==
				    		AudioService.PlaybackState.Stopped &&
				    		statusText != null && 
				    		!statusText.equals(getString(R.string.no_track)))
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
    			else if (!"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action) &&
    				"com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action))
    			{
		    		// Only ERROR reaches this branch; its message replaces the title when present.
		    		nowPlayingText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
			    	if (nowPlayingText != null)
			    	{
			    		setTrackTitle(nowPlayingText);
			    	}
    			}
    		}
        }
    }

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
    		if ("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action))
    		{
    		}
    		else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action))
    		{
    		}
        }
    }
	
	/**
	 * Loaded and expanded lists follow the same path: replace the playlist, apply the saved modes,
	 * reconcile with the service, redraw and update the indicators. Only a load also saves the
	 * list again and refreshes the seek bar; only an expansion hides the spinner. NOT_LOADED falls
	 * back to expanding from resources.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            PlaylistStatus status;
            if ("com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
        		// Worked out before the field is replaced, so it compares the service with the
        		// previous list. It is false with no service, and true when the service has no
        		// list or a list matching the old one.
        		boolean isServicePlaying = !(audioService == null ||
        					(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
        		Playlist.RepeatMode repeatMode = loadRepeatMode();
        		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio287629_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					assignLoadedPlaylist(playlist);
					
					refreshList();
					updateModeIndicators();
					
					savePlaylist();
					
					// If the service was on the old list, it is switched to the new one, even when
					// assignLoadedPlaylist returned early.
					if (isServicePlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();
					// The blink restarts when the refreshed seek bar belongs to a paused player on
					// this playlist.
					if (audioService != null && isServicePlayingPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
            }
            else if ("com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            	expandPlaylist();
            }
            else if ("com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
        		boolean isServicePlaying = !(audioService == null ||
    					(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
        		Playlist.RepeatMode repeatMode = loadRepeatMode();
        		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio287629_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					assignLoadedPlaylist(playlist);
					
					refreshList();
					updateModeIndicators();

					if (isServicePlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
            	hideRefreshAction();
            }
            else if (!"com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
            	"com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.broadcast.ERROR".equals(action))
            {
            	// Only the ERROR_EXPANDING status hides the spinner; other statuses are read and
            	// ignored.
            	String statusString = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
            	if (statusString != null)
            	{
					status = PlaylistStatus.valueOf(statusString);
	            	switch (status)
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

    // Syncs the cache state of each playlist item with the player and the files on disk
	private void updateCacheStates()
	{
		// Any running task is cancelled and a new one started, so only the latest pass redraws the
		// list. The task reads activity fields from its background thread.
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
		}
		cacheStatusTask = new CacheStatusTask();
		// activity must be set before execute, because doInBackground reads all of its state
		// through this field.
		cacheStatusTask.activity = this;
		cacheStatusTask.execute();
	}

    final class CacheStatusTask extends AsyncTask
    {
    	Audio287629 activity;
    	
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed;
			// Reading each field once means a field replaced mid-pass cannot mix two objects in
			// one run.
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService cacheService = activity.cacheService;
			if (playlist != null && cacheService != null)
			{
				boolean autoclean = NetworkUtils.isCacheEnabled();
				boolean autoqueue = NetworkUtils.isDownloadAllowed();
				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					// When the service is on another playlist, currentItem is AudioItem.empty()
					// rather than a track from this list.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = playlist.size();
					changed = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean sameItem = item.isSameAs(currentItem);
							if (cacheService.contains(url))
							{
								CacheItem cacheItem = cacheService.getItem(url);
								// A complete entry is marked incomplete unless autoclean is on and
								// its file exists on disk, so with autoclean off every complete
								// entry gets cleared.
								if (cacheItem.complete && !(autoclean && activity.isCachedFilePresent(url)))
								{
									cacheService.setComplete(url, false);
									changed = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								
								// With downloads allowed, a queued downloadable non-live track is
								// started. Otherwise an entry marked PLAYING or STREAMING that is
								// not the service's current track is set back to STOPPED.
								if (autoqueue && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										cacheService.download(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!isCurrentPlaylist || !sameItem))
								{
									cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state mirrors the service: STREAMING or PLAYING
							// while playing, and PAUSED while paused. It is set even when the
							// cache has no entry yet for that URL.
							if (isCurrentPlaylist && sameItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								    changed = true;
								}
							}
						}
					}
				}
				else
				{
					// With no player bound, only the completeness check runs, and play states are
					// left as they are.
					int itemCount = playlist.size();
					changed = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (cacheService.contains(url) && cacheService.getItem(url).complete &&
								!(autoclean && activity.isCachedFilePresent(url)))
							{
								cacheService.setComplete(url, false);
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
			// Boxed because the raw AsyncTask passes its result as an Object to onPostExecute.
			return new Boolean(changed);
		}
		
        @Override
        protected final void onCancelled() { }
 
        @Override
        protected final void onPostExecute(Object result)
        {
        	Boolean boxedValue = (Boolean) result;
		    // Runs on the UI thread and redraws only when the pass changed something and was not
		    // cancelled.
		    if (!isCancelled() && boxedValue && activity.recyclerView != null)
			{
        		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        		if (adapter != null)
        		{
	        		adapter.notifyDataSetChanged();
        		}
			}
        }
    }
}
