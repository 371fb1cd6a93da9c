/*
 * Android screen that lists a playlist of audio tracks and drives a separately running playback
 * service and an audio cache service from it. onStart binds both services and registers receivers
 * for playback, ringtone and playlist-manager broadcasts, and onStop undoes all of it, so service
 * references and receivers are only live between those two calls. The playlist is either built at
 * once from resource arrays or loaded and expanded by a playlist manager service, which hands it
 * back through a static slot and a broadcast; the receiver then reconciles it with the playlist
 * the playback service holds. A per-track context menu offers setting the track as ringtone,
 * notification or alarm sound (behind write-settings and storage permission steps), sharing, a
 * track-info dialog filled by background tasks, and cache download or delete. Shuffle and repeat
 * modes are kept in shared preferences and pushed to both the local and the service playlist.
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

public class Audio287635 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Ids for the managed dialogs: onCreateDialog builds them, onPrepareDialog fills or starts
	 * work for them, and removeDialog discards the progress one once its fetch ends.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * -1 means the label resource id has not been looked up yet; onCreate resolves it once, and
	 * the share paths use it for the fallback "listening to" text.
	 */
	int appLabelId = -1;
	/**
	 * Pending sound request (1 ringtone, 2 notification, 3 alarm) and the track position it is
	 * for, kept across the permission dialogs and the settings screen; -1 in both means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Replaced on every onStart from the stored default play mode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Single toast reused by showToast, so repeated mode changes update one toast.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tints for the control icons and texts; applyToolbarColors replaces both from the theme or
	 * the toolbar swatch, and the shuffle and repeat icons switch between them to show on and off.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;
	/**
	 * True only while the playback connection is established; onStop unbinds only when it is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called so onStart does not bind a second time before the
	 * connection callback arrives.
	 */
	private boolean bindRequested = false;
	/**
	 * Feature switches read when the track context menu is built and again when one of its items
	 * is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Last text given to setTrackTitle, saved across recreation and compared with the "no track"
	 * string when playback stops.
	 */
	private String statusText;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * At most one cache-state task is kept; updateCacheStates cancels the previous one before
	 * starting a new one.
	 */
	private CacheStateTask cacheStateTask;
	/**
	 * Content view of the track-info dialog, created in onCreateDialog and read in onPrepareDialog
	 * and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Track-info dialog content; saved in onSaveInstanceState and restored in onCreate so the
	 * dialog can be shown again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null from the menu choice until a result or cancel
	 * arrives, and saved as a parcelable so a recreated screen resumes the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so the latest value is visible across threads; set by the metadata fetch error
	 * callback and compared by isNewFailedUrl.
	 */
	volatile String lastFailedUrl;
	/**
	 * Whether the playlist comes from the playlist manager; decides whether onStop saves it and
	 * onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once both the playlist and the service are ready;
	 * onCreate clears it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, null until the options menu exists or when the refresh action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * A refresh animation asked for before refreshItem existed; onCreateOptionsMenu starts it once
	 * the item is created.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps the refresh item; restored from saved state.
	 */
	private boolean needsRefreshAction;
	/**
	 * True while the track-info dialog should be shown; cleared by its OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	private static boolean trackingEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * The playlist shown in the list; it may be replaced by the service's own instance in
	 * onServiceConnected.
	 */
	private Playlist playlist;
	private CacheLoader cacheBinder;
	/**
	 * Looked up again on every updateSeekBar call and nulled in onStop.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Maps a RingtoneManager type to its display label for the error toasts in setAsSound.
	 */
	private String getTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString( R.string.ringtone );
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString( R.string.notification_sound );
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString( R.string.alarm_sound );
			}
		}
		// Any type other than ringtone, notification or alarm is rejected here, so callers must
		// pass one of those three constants.
		throw new IllegalArgumentException( "Invalid type: " + type );
	}
	
	/**
	 * Below API 23 there is no runtime check for writing system settings, so it counts as allowed.
	 */
	private boolean canWriteSystemSettings() {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return Settings.System.canWrite( this );
		} else {
			return true;
		}
	}
	
	/**
	 * Used to hide the ringtone option and to refuse a ringtone on devices without a phone radio.
	 */
	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		
		// A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
		// returns false.
		return ( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}
	
	/**
	 * Builds the share text for a track; a null item gives an empty description wrapped in the
	 * "listening to" string.
	 */
	private String describeTrack( AudioItem item ) {
		String info = "";
		
		if( item != null ) {
			String title = item.title;
			
			if( title != null && title.length() > 0 ) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = ( artist != null && artist.length() > 0 );
				boolean hasAlbum = ( album != null && album.length() > 0 );
				boolean hasYear = ( year != null && year.length() > 0 );
				
				info = title;
				
				// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
				// with only a year it gives "Song (1999)", and with none of the three no
				// parentheses are added.
				if( hasArtist || hasAlbum || hasYear ) {
					info += " (";
					
					if( hasArtist ) {
						info += artist;
						
						if( hasAlbum ) {
							info += ", " + album;
						}
						
						if( hasYear ) {
							info += ", " + year;
						}
					} else if( hasAlbum ) {
						info += album;
						
						if( hasYear ) {
							info += ", " + year;
						}
					} else if( hasYear ) {
						info += year;
					}
					
					info += ")";
				}
				
				// Remote tracks also get their URI appended after a space, so the shared text
				// points at the source.
				if( item.isRemote() ) {
					if( info.length() > 0 ) {
						info += " ";
					}
					
					info += item.uri;
				}
			} else {
				// Without a title the URI alone is used, and with neither the description stays
				// empty.
				String uri = item.uri;
				
				if( uri != null && uri.length() > 0 ) {
					info = item.uri;
				}
			}
		}
		
		// The description is passed as the format argument of the "listening to" string.
		return getString( R.string.listening_to, info );
	}
	
	// Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
	private void saveToStorageWithPermission( final int type, final int position ) {
		// The type is stored because onRequestPermissionsResult only receives the request code and
		// must find the position in pendingTrackIndex.
		pendingRequestCode = type;
		pendingTrackIndex = position;
		
		// Storage permission is checked first; only when it is already granted is the sound set
		// right away.
		if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			// Should we show an explanation?
			if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				// The positive button requests the permission with pendingRequestCode as the
				// request code; the negative button, any other button and cancelling all clear the
				// pending request.
				showPermissionDialog( getString( R.string.file_save_permission_request ),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick( DialogInterface dialog, int whichButton ) {
							switch( whichButton ) {
								case DialogInterface.BUTTON_NEGATIVE: {
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
								case DialogInterface.BUTTON_POSITIVE: {
									// Request the permission
									ActivityCompat.requestPermissions( Audio287635.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode );
									break;
								}
								default: {
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel( DialogInterface dialog ) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					} );
			} else {
				// The request code is the sound type itself, so onRequestPermissionsResult maps
				// codes 1 to 3 back to ringtone, notification and alarm.
				ActivityCompat.requestPermissions( this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type );
			}
		} else {
			// Permission is already granted: the type picks the RingtoneManager constant, and a
			// type outside 1 to 3 sets nothing.
			switch( type ) {
				case 1: {
					setAsSound( position, RingtoneManager.TYPE_RINGTONE );
					break;
				}
				case 2: {
					setAsSound( position, RingtoneManager.TYPE_NOTIFICATION );
					break;
				}
				case 3: {
					setAsSound( position, RingtoneManager.TYPE_ALARM );
					break;
				}
			}
			
			// Cleared here because no asynchronous result will arrive for this request.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	private void startPlaylistLoad( long maxAge ) {
		// Asks the playlist manager service to load the saved playlist file; its results come back
		// as broadcasts handled by PlaylistManagerReceiver.
		final Intent serviceIntent = new Intent( "com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.action.LOAD",
			null,
			this,
			Audio287635_PlaylistManager.class );
		
		serviceIntent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio287635_playlist.json" );
		// maxAge is in milliseconds; onCreate passes 0 while track info is shown or being fetched,
		// otherwise 86,400,000 (24 hours), as does onRestart.
		serviceIntent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( serviceIntent );
	}
	
	private void showTrackInfo( final AudioItem item, final TrackInfo2 info ) {
		// Task complete
		pendingTrackInfoItem = null;
		trackInfoTask = null;
		
		// The dialog work is posted to handler, which was created with the activity on the main
		// thread, so dialogs are shown from that thread whatever thread called this method.
		if( handler != null ) {
			handler.post( new Runnable() {
				@Override
				public final void run() {
					removeDialog( DIALOG_GETTING_TRACK_INFO );
					
					// info is compared by identity with TrackInfo2.empty(), so only a real server
					// reply fills in the stream status; the empty marker shows the plain title.
					if( info != null && info != TrackInfo2.empty() ) {
						final String lineBreak = System.getProperty( "line.separator" );
						
						if( info.getSongTitle().length() > 0 ) {
							// Example: title "Station" and song "Tune" give "Station", two line
							// breaks, then "Tune".
							trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						
						// The status block has one line each for online or offline, current and
						// unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast =
							( info.online != 0 ? getString( R.string.metadata_status_online ) :
								getString( R.string.metadata_status_offline ) ) + lineBreak
								+ getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + lineBreak
								+ getString( R.string.metadata_peak_listeners, info.peakListeners ) + lineBreak
								+ getString( R.string.metadata_max_listeners, info.maxListeners ) + lineBreak
								+ getString( R.string.metadata_bitrate, info.bitrate );
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// Stream info carries no tag data, so artist, album and year are blanked and
					// their sections hide in onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					isNewFailedUrl( item.uri );
				}
			} );
		}
	}
	
	private boolean isNewFailedUrl( String url ) {
		// Example: with lastFailedUrl "u", a request for "u" gives false and the caller shows
		// empty info without a network fetch; a null URL also gives false.
		boolean newFailure = false;
		
		if( url != null && !url.equals( lastFailedUrl ) ) {
			newFailure = true;
		}
		
		return newFailure;
	}
	
	private boolean isCachedFile( String uri ) {
		// True only while the cache service is bound and the file at the path it reports for this
		// URI exists on disk.
		return cacheService != null && uri != null && uri.length() > 0 && new File( cacheService.getFilePath( uri ) ).exists();
	}
	
	// Brings the given playlist in line with the one the playback service is using
	private void syncWithServicePlaylist( Playlist newPlaylist ) {
		// Does nothing until the service is bound; with no playlist on the service the new
		// playlist is handed over without index or state reconciliation.
		if( audioService != null && newPlaylist != null ) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			
			if( servicePlaylist != null ) {
				// When the service already holds the same playlist as this screen, the index is
				// left alone and only the playback state is copied.
				if( !servicePlaylist.isEqualTo( playlist ) ) {
					// A service playlist that does not match the new one belongs elsewhere, so it
					// is left untouched and the method returns without handing anything over.
					if( !servicePlaylist.matches( newPlaylist ) ) {
						return;
					}
					
					// The service's current index is only trusted if it points, in the new playlist,
					// at the item the service is playing. Otherwise the item is looked up in the new
					// playlist, first as an item and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					
					// Example: service index 3, but item 3 of the new playlist differs from the
					// playing item, so the item is searched for; if neither search finds it, index
					// is -1 and the current index is not set.
					if( index == -1 || !AudioItem.areSame( newPlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
						final AudioItem currentItem = audioService.getCurrentItem();
						
						if( currentItem != null ) {
							index = newPlaylist.indexOf( currentItem );
							
							if( index == -1 ) {
								index = newPlaylist.indexOfUri( currentItem.uri );
							}
						} else {
							index = -1;
						}
					}
					
					if( newPlaylist.isValidIndex( index ) ) {
						newPlaylist.setCurrentIndex( index );
					}
				}
				
				// Copies the service's playback state into the new playlist so the list shows the
				// right play or pause state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			
			// The service then plays from the reconciled playlist and its startIndex is reset to
			// 0.
			audioService.setPlaylist( newPlaylist );
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick( int position ) {
		if( position >= 0 ) {
			playTrackAt( position );
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	private void requestWriteSettingsPermission( final int type, final int position ) {
		// Stores the pending request before the dialog so onActivityResult can resume it after the
		// system settings screen.
		pendingRequestCode = type;
		pendingTrackIndex = position;
		
		showPermissionDialog( getString( R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick( DialogInterface dialog, int whichButton ) {
					switch( whichButton ) {
						case DialogInterface.BUTTON_POSITIVE: {
							final Intent permissionIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							
							// The settings screen is opened for this app's own package.
							permissionIntent.setData( Uri.parse( "package:com.selroren.dsfchgktjigbf" ) );
							// Request code 50 is what onActivityResult checks to resume the sound
							// request.
							startActivityForResult( permissionIntent, 50 );
							break;
						}
						// Cancel, like any non-OK button, drops the pending request.
						default: {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel( DialogInterface dialog ) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			} );
	}
	
	/**
	 * The group id encodes the action and the item id the track position; onContextItemSelected
	 * decodes both, so they must stay in step with it.
	 */
	@Override
	public void onCreateTrackContextMenu( ContextMenu menu, int position ) {
		if( playlist != null && playlist.isValidIndex( position ) ) {
			final AudioItem item = playlist.getItem( position );
			
			// Create the context menu
			if( item != null ) {
				menu.setHeaderTitle( item.title );
				// Group 6 is track info, offered only when the position has an item.
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			
			// The ringtone option also needs a phone radio; notification and alarm do not.
			if( ringtoneEnabled && hasTelephony() ) {
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}
			
			if( notificationEnabled ) {
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}
			
			if( alarmEnabled ) {
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}
			
			if( shareEnabled ) {
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}
	
	/**
	 * Returns true for every handled group; unknown groups and a position of -1 go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		// The menu item id holds the track position, set when the menu was built.
		final int position = item.getItemId();
		boolean result;
		
		if( position != -1 ) {
			switch( item.getGroupId() ) {
				// Each sound option first needs write access to system settings, then storage
				// permission; the flag is checked again in case it changed since the menu was
				// built.
				case 1: {
					if( ringtoneEnabled ) {
						if( canWriteSystemSettings() ) {
							saveToStorageWithPermission( 1, position );
						} else {
							requestWriteSettingsPermission( 1, position );
						}
					}
					break;
				}
				case 2: {
					if( notificationEnabled ) {
						if( canWriteSystemSettings() ) {
							saveToStorageWithPermission( 2, position );
						} else {
							requestWriteSettingsPermission( 2, position );
						}
					}
					break;
				}
				case 3: {
					if( alarmEnabled ) {
						if( canWriteSystemSettings() ) {
							saveToStorageWithPermission( 3, position );
						} else {
							requestWriteSettingsPermission( 3, position );
						}
					}
					break;
				}
				// Shares a text description of the chosen track, or shows an error toast when
				// there is no playlist or no item at that position.
				case 4: {
					if( shareEnabled ) {
						final Intent shareIntent;
						
						if( playlist != null ) {
							final AudioItem audioItem = playlist.getItem( position );
							
							if( audioItem != null ) {
								String message = describeTrack( audioItem );
								
								// Falls back to "listening to" followed by the app label when the
								// description is empty.
								if( message.length() == 0 ) {
									message = getString( R.string.listening_to, AppInfo.getLabel( this, appLabelId ) );
								}
								
								shareIntent = new Intent( Intent.ACTION_SEND );
								shareIntent.setType( "text/plain" );
								shareIntent.putExtra( Intent.EXTRA_TEXT, message );
							} else {
								shareIntent = null;
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						} else {
							shareIntent = null;
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
						
						if( shareIntent != null ) {
							startActivity( shareIntent );
						}
					}
					break;
				}
				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// actual fetch.
				case 6: {
					if( playlist != null ) {
						final AudioItem audioItem = playlist.getItem( position );
						
						if( audioItem != null ) {
							audioItem.type.isLiveStream();
							pendingTrackInfoItem = audioItem;
							showDialog( DIALOG_GETTING_TRACK_INFO );
						}
					}
					break;
				}
				// Group 11 downloads the track and plays it afterwards (true as the last argument
				// or the AUTOPLAY extra); group 12 downloads without playing; live streams and
				// non-downloadable items are skipped.
				case 11: {
					if( playlist != null ) {
						final AudioItem audioItem = playlist.getItem( position );
						
						if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
							if( cacheService != null ) {
								cacheService.download( audioItem.uri, false, true );
							} else {
								// With no bound cache service the request is sent as a start
								// intent with the application context, so it does not hold this
								// activity.
								final Intent intent = new Intent( "com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
									null,
									// Instead of passing an instance of an Activity, pass an application context
									getApplicationContext(),
									AudioCacheService.class );
								
								intent.putExtra( "com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri );
								intent.putExtra( "com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true );
								startService( intent );
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: {
					if( playlist != null ) {
						final AudioItem audioItem = playlist.getItem( position );
						
						if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
							if( cacheService != null ) {
								cacheService.download( audioItem.uri, false, false );
							} else {
								final Intent intent = new Intent( "com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
									null,
									// Instead of passing an instance of an Activity, pass an application context
									getApplicationContext(),
									AudioCacheService.class );
								
								intent.putExtra( "com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri );
								intent.putExtra( "com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false );
								startService( intent );
							}
						}
					}
					break;
				}
				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13: {
					if( playlist != null && cacheService != null ) {
						final AudioItem audioItem = playlist.getItem( position );
						
						if( audioItem != null ) {
							cacheService.cancelDownload( audioItem.uri );
						}
					}
					break;
				}
				// Groups 14 and 15 both play the track at the position.
				case 14: {
					playTrackAt( position );
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrackAt( position );
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause (16) and stop (17) act only when the service is playing this playlist and
				// the position is its current track; otherwise they do nothing.
				case 16: {
					if( audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						startService( new Intent( audioService.getPauseAction(),
							null,
							this,
							audioService.getClass() ) );
					}
					break;
				}
				case 17: {
					if( audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						startService( new Intent( audioService.getStopAction(),
							null,
							this,
							audioService.getClass() ) );
					}
					break;
				}
				// Resets a track's progress: the current track is also sought to 0 in the service,
				// and any other track only has its stored cache progress set to 0.
				case 18: {
					if( audioService != null && playlist != null ) {
						boolean resetProgress = false;
						
						if( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
							audioService.startIndex = 0;
							audioService.setAutoPlay( false );
							audioService.seekTo( 0 );
							
							if( cacheService != null ) {
								cacheService.setProgress( playlist.getUri( position ), 0 );
							}
							
							resetProgress = true;
						} else if( cacheService != null ) {
							cacheService.setProgress( playlist.getUri( position ), 0 );
							resetProgress = true;
						}
						
						// The list is redrawn so the reset progress shows.
						if( resetProgress ) {
							final RecyclerView.Adapter adapter = trackList.getAdapter();
							
							if( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached file directly when the cache service is bound, otherwise
				// through a DELETE start intent.
				case 19: {
					if( playlist != null ) {
						final AudioItem audioItem = playlist.getItem( position );
						
						if( audioItem != null ) {
							if( cacheService != null ) {
								cacheService.deleteCachedFile( audioItem.uri );
							} else {
								final Intent intent = new Intent( "com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
									null,
									// Instead of passing an instance of an Activity, pass an application context
									getApplicationContext(),
									AudioCacheService.class );
								
								intent.putExtra( "com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri );
								startService( intent );
							}
						}
					}
					break;
				}
				// Returns at once so the shared result = true below is not used for unknown
				// groups.
				default: {
					return super.onContextItemSelected( item );
				}
			}
			
			result = true;
		} else {
			result = super.onContextItemSelected( item );
		}
		
		return result;
	}
	
	/**
	 * Order matters: the controls layout is inflated before the buttons are looked up, state is
	 * restored before the playlist is started, and the tints are applied last once all views
	 * exist.
	 */
	@Override
	public void onCreate( Bundle inBundle ) {
		super.onCreate( inBundle );
		setToolbarTitle(R.string.Audio287635_activity_title);
		// Inflate the layout and embed it into the main layout
		final ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );
		
		// Without the stub the controls are looked up directly in the main layout.
		if( viewStub != null ) {
			viewStub.setLayoutResource( R.layout.music_controls );
			// NO_ID keeps the inflated view's own id instead of replacing it.
			viewStub.setInflatedId( ViewStub.NO_ID );
			
			View inflated = viewStub.inflate();
			
			if( inflated == null ) {
				viewStub.setVisibility( View.GONE );
			}
		}
		
		// The buttons may already be cached from earlier lookups, so they are only searched for
		// when still null.
		if( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		
		if( playButton != null ) {
			playButton.setOnClickListener( this );
		}
		
		if( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		
		if( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}
		
		final ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
		
		if( prevButton != null ) {
			prevButton.setOnClickListener( this );
		}
		
		final ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		
		if( nextButton != null ) {
			nextButton.setOnClickListener( this );
		}
		
		final ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		
		if( shuffleButton != null ) {
			shuffleButton.setOnClickListener( this );
		}
		
		final ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
		
		if( repeatButton != null ) {
			repeatButton.setOnClickListener( this );
		}
		
		// The list view must exist in the layout; it is used without a null check.
		trackList = (RecyclerView) findViewById( R.id.recycler );
		
		// If we know each item's height and width will not change, this setting will improve performance
		trackList.setHasFixedSize( true );
		
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager( this );
		trackList.setLayoutManager( layoutManager );
		
		// Resolved only once per instance.
		if( appLabelId == -1 ) {
			appLabelId = AppInfo.getLabelId( this );
		}
		
		boolean retrievingTrackInfo = false;
		
		// Saved state is read only after a recreation; the keys match those written in
		// onSaveInstanceState.
		if( inBundle != null ) {
			showingTrackInfo = inBundle.getBoolean( "ShowingTrackInfo" );
			lastFailedUrl = inBundle.getString( "LastBad7Html" );
			pendingTrackInfoItem = (AudioItem) inBundle.getParcelable( "GettingTrackInfo" );
			
			if( pendingTrackInfoItem != null ) {
				retrievingTrackInfo = true;
			}
			
			trackInfoTitle = inBundle.getString( "TrackInfoTitle" );
			trackInfoAlbum = inBundle.getString( "TrackInfoAlbum" );
			trackInfoArtist = inBundle.getString( "TrackInfoArtist" );
			trackInfoYear = inBundle.getString( "TrackInfoYear" );
			trackInfoShoutcast = inBundle.getString( "TrackInfoShoutcast" );
			trackInfoDescription = inBundle.getString( "TrackInfoDescription" );
			trackInfoScrollY = inBundle.getInt( "TrackInfoScrollY", 0 );
			statusText = inBundle.getString( "StatusText" );
			
			// Shows the restored now-playing text right away.
			if( statusText != null ) {
				setTrackTitle(statusText);
			}
			
			refreshPending = inBundle.getBoolean( "StartProgressWhenActionReady" );
			needsRefreshAction = inBundle.getBoolean( "NeedRefreshAction" );
			playlistExpandable = inBundle.getBoolean( "PlaylistIsExpandable" );
		}
		
		// Don't autoplay as soon as we add to the list
		pendingAutoPlay = false;
		
		// When the manager is already loading or expanding, no new load starts here; its broadcast
		// will deliver the playlist.
		if( !Audio287635_PlaylistManager.isLoadingOrExpanding( this ) ) {
			// Check to see whether the playlist is expandable
			playlistExpandable = Playlist.isExpandable( this,
				R.array.Audio287635_track_types,
				R.array.Audio287635_track_files );
			
			// An expandable playlist is loaded through the manager, which also enables the refresh
			// menu item.
			if( playlistExpandable ) {
				// We can display a refresh action
				needsRefreshAction = true;
				long maxAge = 0;
				
				// While track info is shown or being fetched maxAge stays 0; otherwise 24 hours is
				// allowed.
				if( !showingTrackInfo && !retrievingTrackInfo ) {
					// The default is 24 hours
					maxAge = 24 * 60 * 60 * 1000L;
				}
				
				startPlaylistLoad( maxAge );
			} else {
				// A non-expandable playlist is built directly from the resource arrays and shown
				// at once, with no manager round trip.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.path = "Audio287635/playlist_772388_703316_287635";
				final Playlist.PlaylistExpander resourceExpander = expander
					.fromResources( this,
						R.array.Audio287635_track_files,
						R.array.Audio287635_track_titles,
						R.array.Audio287635_track_descriptions,
						R.array.Audio287635_track_types );
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				// The stored shuffle and repeat modes are applied before build, so the new
				// playlist starts in the saved modes.
				playlist = resourceExpander.build();
				refreshTrackList();
			}
		} else {
			// On a fresh start the expandable flag is computed here; after recreation the restored
			// value is kept.
			if( inBundle == null ) {
				playlistExpandable = Playlist.isExpandable( this,
					R.array.Audio287635_track_types,
					R.array.Audio287635_track_files );
				needsRefreshAction = playlistExpandable;
			}
			
			// Shows the refresh progress now, or later through refreshPending once the menu
			// exists.
			if( Audio287635_PlaylistManager.isExpanding( this ) ) {
				startRefreshAnimation();
			}
		}
		
		// Set volume controls to affect music
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		// Show ad
		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
		final WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
		
		final Display dp = wm.getDefaultDisplay();
		
		// Remembers the starting display rotation in lastRotation.
		if( dp != null ) {
			// Get initial orientation
			lastRotation = dp.getRotation();
		}
		
		// -1 means no toolbar swatch yet, so the theme's toolbar text colour is used.
		applyToolbarColors( -1 );
	}
	
	/**
	 * Managed dialogs: each is created once per id and reused until removeDialog discards it.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {
		final Dialog dialog;
		
		switch( id ) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from( this );
				
				// The view is kept so onPrepareDialog and onSaveInstanceState can reach its
				// fields.
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
				dialog = new AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title )
					.setView( trackInfoView )
					.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
						// OK and cancel both clear showingTrackInfo, so a recreated screen does
						// not show the dialog again.
						@Override
						public final void onClick( DialogInterface dialog, int whichButton ) {
							showingTrackInfo = false;
						}
					} )
					.setOnCancelListener( new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel( DialogInterface dialog ) {
							showingTrackInfo = false;
						}
					} )
					.create();
				break;
			}
			// Indeterminate progress dialog shown while track info is fetched.
			case DIALOG_GETTING_TRACK_INFO: {
				final ProgressDialog progressDialog = new ProgressDialog( this );
				
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialog ) {
						// Cancelling stops the task and clears the pending item so the result is
						// not shown; with no task the dialog stays.
						if( trackInfoTask != null ) {
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog( DIALOG_GETTING_TRACK_INFO );
						}
					}
				} );
				break;
			}
			// Other ids go to the superclass.
			default: {
				dialog = super.onCreateDialog( id );
				break;
			}
		}
		
		return dialog;
	}
	
	/**
	 * The share and refresh items are kept or removed according to the flags, then the superclass
	 * finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Inflate the menu; this adds options to the action bar if it is present
		final MenuInflater inflater = getMenuInflater();
		
		inflater.inflate( R.menu.audio_list_options_menu, menu );
		
		// Show the "Share" menu item as an action button
		if( shareMenuVisible ) {
			// With shareMenuVisible the share item is forced into the action bar with its icon.
			final MenuItem item = menu.findItem( R.id.share );
			
			if( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				
				if( item != null ) {
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			// Sharing is removed from the menu when it is not shown.
			menu.removeItem( R.id.share );
		}
		
		// Display a refresh item
		if( needsRefreshAction ) {
			// refreshItem is stored so startRefreshAnimation and stopRefreshAnimation can swap its
			// action view.
			refreshItem = menu.findItem( R.id.refresh );
			
			// A refresh requested before the menu existed starts now.
			if( refreshPending ) {
				startRefreshAnimation();
			}
		} else {
			// Without a refresh action the item is removed and its reference dropped, so the
			// animations become no-ops.
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		
		return super.onCreateOptionsMenu( inflater, menu, false );
	}
	
	/**
	 * Cancels any running info task and drops the pending item and service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if( trackInfoTask != null ) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		audioService = null;
	}
	
	/**
	 * Handled items return true; the rest, including the shuffle items, also pass through the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean result;
		
		// Handle item selection
		switch( item.getItemId() ) {
			case R.id.goto_current_track: {
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				result = true;
				break;
			}
			// The scroll position is saved before the playlist is re-expanded.
			case R.id.refresh: {
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			// Repeat options need a playlist; without one they report not handled.
			case R.id.repeat_mode_all: {
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					result = true;
				} else {
					result = false;
				}
				
				break;
			}
			case R.id.repeat_mode_off: {
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					result = true;
				} else {
					result = false;
				}
				
				break;
			}
			case R.id.repeat_mode_single: {
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					result = true;
				} else {
					result = false;
				}
				
				break;
			}
			// The share text prefers the service's now-playing text, then the current playlist
			// item, then the app label.
			case R.id.share: {
				String message = "";
				
				if( audioService != null && audioService.hasTrack() ) {
					final String nowPlaying = audioService.getNowPlayingText();
					
					// The "no track" placeholder is not shared as a track.
					if( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals( getString( R.string.no_track ) ) ) {
						message = getString( R.string.listening_to, nowPlaying );
					}
					
					final AudioItem currentItem = audioService.getCurrentItem();
					
					// A remote current item adds its URI after the text.
					if( currentItem != null && currentItem.isRemote() ) {
						if( message.length() > 0 ) {
							message += " ";
						}
						
						message += currentItem.uri;
					}
				} else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
					// Used only when the service has no track and the playlist has a current
					// index.
					final AudioItem audioItem = playlist.getCurrentItem();
					
					message = describeTrack( audioItem );
				}
				
				// Fallback when no track text could be built.
				if( message.length() == 0 ) {
					message = getString( R.string.listening_to, AppInfo.getLabel( this, appLabelId ) );
				}
				
				final Intent shareIntent = new Intent( Intent.ACTION_SEND );
				
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, message );
				startActivity( shareIntent );
				result = true;
				break;
			}
			// The shuffle items return false so the superclass also sees them.
			case R.id.shuffle_mode_off: {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				result = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				result = false;
				break;
			}
			// Stop reports handled even without a bound service.
			case R.id.stop: {
				if( audioService != null ) {
					startService( new Intent( audioService.getStopAction(),
						null,
						this,
						audioService.getClass() ) );
				}
				result = true;
				break;
			}
			default: {
				result = false;
				break;
			}
		}
		
		// The superclass is called only when this method did not handle the item.
		return ( result || super.onOptionsItemSelected( item ) );
	}
	
	/**
	 * Saves the list position and current track each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Written to the activity's preferences, from which refreshTrackList restores the scroll
		// position.
		savePlaylistPosition();
		retainingInstance = false;
	}
	
	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if( requestCode == 50 ) {
			if( canWriteSystemSettings() ) {
				// With settings access granted the pending request moves on to the storage
				// permission step, which clears the pending values itself.
				if( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
					saveToStorageWithPermission( pendingRequestCode, pendingTrackIndex );
				}
			} else {
				// Still no settings access, so the request is dropped.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult( requestCode, resultCode, data );
	}
	
	/**
	 * For the info dialog this fills every section from the stored fields; for the progress dialog
	 * this is where the background fetch starts.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		
		if( id == DIALOG_TRACK_INFO ) {
			// Fills the view only while the dialog is meant to be shown and its view exists.
			if( showingTrackInfo && trackInfoView != null ) {
				View view;
				TextView textView;
				
				textView = (TextView) trackInfoView.findViewById( R.id.title_text );
				
				if( textView != null ) {
					// An empty title shows the "no title" text instead.
					if( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
						textView.setText( trackInfoTitle );
					} else {
						textView.setText( getString( R.string.track_has_no_title ) );
					}
				}
				
				// Each section has a heading, a divider line and a text; all three are shown
				// together when the text is non-empty and hidden together otherwise.
				view = trackInfoView.findViewById( R.id.artist_heading );
				
				View view2 = trackInfoView.findViewById( R.id.artist_line );
				
				TextView artistView = (TextView) trackInfoView.findViewById( R.id.artist_text );
				
				if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if( view != null ) {
						view.setVisibility( View.VISIBLE );
					}
					
					if( view2 != null ) {
						view2.setVisibility( View.VISIBLE );
					}
					
					if( artistView != null ) {
						artistView.setText( trackInfoArtist );
						artistView.setVisibility( View.VISIBLE );
					}
				} else {
					if( view != null ) {
						view.setVisibility( View.GONE );
					}
					
					if( view2 != null ) {
						view2.setVisibility( View.GONE );
					}
					
					if( artistView != null ) {
						artistView.setVisibility( View.GONE );
					}
				}
				
				// Album section, same show or hide rule as artist.
				view = trackInfoView.findViewById( R.id.album_heading );
				
				view2 = trackInfoView.findViewById( R.id.album_line );
				
				TextView albumView = (TextView) trackInfoView.findViewById( R.id.album_text );
				
				if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if( view != null ) {
						view.setVisibility( View.VISIBLE );
					}
					
					if( view2 != null ) {
						view2.setVisibility( View.VISIBLE );
					}
					
					if( albumView != null ) {
						albumView.setText( trackInfoAlbum );
						albumView.setVisibility( View.VISIBLE );
					}
				} else {
					if( view != null ) {
						view.setVisibility( View.GONE );
					}
					
					if( view2 != null ) {
						view2.setVisibility( View.GONE );
					}
					
					if( albumView != null ) {
						albumView.setVisibility( View.GONE );
					}
				}
				
				// Year section, same show or hide rule.
				view = trackInfoView.findViewById( R.id.year_heading );
				
				view2 = trackInfoView.findViewById( R.id.year_line );
				
				TextView yearView = (TextView) trackInfoView.findViewById( R.id.year_text );
				
				if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if( view != null ) {
						view.setVisibility( View.VISIBLE );
					}
					
					if( view2 != null ) {
						view2.setVisibility( View.VISIBLE );
					}
					
					if( yearView != null ) {
						yearView.setText( trackInfoYear );
						yearView.setVisibility( View.VISIBLE );
					}
				} else {
					if( view != null ) {
						view.setVisibility( View.GONE );
					}
					
					if( view2 != null ) {
						view2.setVisibility( View.GONE );
					}
					
					if( yearView != null ) {
						yearView.setVisibility( View.GONE );
					}
				}
				
				// Stream status section, filled only for live streams.
				view = trackInfoView.findViewById( R.id.shoutcast_heading );
				
				view2 = trackInfoView.findViewById( R.id.shoutcast_line );
				
				TextView shoutcastView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				
				if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if( view != null ) {
						view.setVisibility( View.VISIBLE );
					}
					
					if( view2 != null ) {
						view2.setVisibility( View.VISIBLE );
					}
					
					if( shoutcastView != null ) {
						shoutcastView.setText( trackInfoShoutcast );
						shoutcastView.setVisibility( View.VISIBLE );
					}
				} else {
					if( view != null ) {
						view.setVisibility( View.GONE );
					}
					
					if( view2 != null ) {
						view2.setVisibility( View.GONE );
					}
					
					if( shoutcastView != null ) {
						shoutcastView.setVisibility( View.GONE );
					}
				}
				
				// Description section; it also carries the saved scroll position.
				view = trackInfoView.findViewById( R.id.description_heading );
				
				view2 = trackInfoView.findViewById( R.id.description_line );
				
				TextView descriptionView = (TextView) trackInfoView.findViewById( R.id.description_text );
				
				if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if( view != null ) {
						view.setVisibility( View.VISIBLE );
					}
					
					if( view2 != null ) {
						view2.setVisibility( View.VISIBLE );
					}
					
					if( descriptionView != null ) {
						descriptionView.setText( trackInfoDescription );
						descriptionView.setVisibility( View.VISIBLE );
						
						// Restore the scroll position once the dialog has been laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						
						// The scroll is posted so it runs after layout, when the content height is
						// known.
						if( scrollView != null ) {
							scrollView.post( new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				} else {
					if( view != null ) {
						view.setVisibility( View.GONE );
					}
					
					if( view2 != null ) {
						view2.setVisibility( View.GONE );
					}
					
					if( descriptionView != null ) {
						descriptionView.setVisibility( View.GONE );
					}
				}
			}
		} else if( id == DIALOG_GETTING_TRACK_INFO ) {
			// A null item, for example after a cancel, only closes the progress dialog.
			final AudioItem audioItem = pendingTrackInfoItem;
			
			if( audioItem != null ) {
				// Live streams query the stream server; other tracks read the tags of an asset or
				// a local file.
				if( audioItem.type.isLiveStream() ) {
					// Live streams get their information from the stream server, unless that already failed for this URL
					if( isNewFailedUrl( audioItem.uri ) ) {
						pendingTrackInfoItem = audioItem;
						
						// The fetch reports either info, passed to showTrackInfo, or an error that
						// records the URL.
						final MetadataFetchTask fetchTask = new MetadataFetchTask( new MetadataFetchTask.DownloadListener() {
							@Override
							public final void onTrackInfo( TrackInfo2 info ) {
								showTrackInfo( audioItem, info );
							}
							
							@Override
							public final void onError( String html, int errorCode ) {
								// The failing URL is recorded before the task shows the empty info,
								// so the next request for it skips the network.
								lastFailedUrl = audioItem.uri;
							}
						} );
						
						// Stored so cancel and onDestroy can stop the fetch.
						trackInfoTask = fetchTask;
						fetchTask.execute( new String[] { audioItem.uri } );
					} else {
						// This URL already failed, so empty info is shown without a network
						// request.
						showTrackInfo( audioItem, TrackInfo2.empty() );
					}
				} else {
					pendingTrackInfoItem = audioItem;
					
					// One callback serves both the asset and the file tasks.
					final TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo( TrackInfo info ) {
							// The track's own tags fill artist, album and year. A track that
							// can't be read gives no info, which a toast tells.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog( DIALOG_GETTING_TRACK_INFO );
							if( info == null ) {
								Toast.makeText( Audio287635.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
								return;
							}
							// Tag data fills artist, album and year; the stream status is blanked
							// and the scroll starts at the top.
							trackInfoTitle = audioItem.title;
							trackInfoArtist = info.artist;
							trackInfoAlbum = info.album;
							trackInfoYear = info.year;
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog( DIALOG_TRACK_INFO );
						}
					};
					
					// Asset tracks are opened through the asset manager; other URIs are treated as
					// file paths.
					if( audioItem.isAsset() ) {
						// Load info from asset file
						final AssetMetadataTask assetTask = new AssetMetadataTask( listener );
						trackInfoTask = assetTask;
						
						try {
							String path = audioItem.uri;
							// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; an empty
							// or null folder uses the URI as it is.
							final String folder = ( playlist != null ? playlist.folder : null );
							
							if( folder != null && !"".equals( folder ) ) {
								path = folder + "/" + path;
							}
							
							assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
						} catch( IOException e ) {
							// An asset that cannot be opened still closes the progress dialog and
							// shows the info dialog with the title only.
							e.printStackTrace();
							
							// Task complete
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
							if( handler != null ) {
								handler.post( new Runnable() {
									@Override
									public final void run() {
										showTrackInfo( audioItem, TrackInfo2.empty() );
									}
								} );
							}
						}
					} else {
						// Load info from file on local file system
						final FileMetadataTask fileTask = new FileMetadataTask( listener );
						trackInfoTask = fileTask;
						// The file task receives the URI as its path.
						fileTask.execute( new String[] { audioItem.uri } );
					}
				}
			} else {
				// Posted rather than done directly so the removal runs after the current
				// showDialog call finishes.
				if( handler != null ) {
					handler.post( new Runnable() {
						@Override
						public void run() {
							removeDialog( DIALOG_GETTING_TRACK_INFO );
						}
					} );
				}
			}
		}
	}
	
	/**
	 * Checks the submenu entries that match the stored modes each time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		// Ensure shuffle menu item reflects current shuffle mode
		MenuItem item = menu.findItem( R.id.shuffle_mode );
		
		if( item != null ) {
			SubMenu subMenu = item.getSubMenu();
			
			if( subMenu != null ) {
				boolean checked;
				
				// Any mode other than SEQUENTIAL checks the "shuffle on" entry.
				checked = ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL );
				
				if( checked ) {
					item = subMenu.findItem( R.id.shuffle_mode_off );
				} else {
					item = subMenu.findItem( R.id.shuffle_mode_on );
				}
				
				if( item != null ) {
					item.setChecked( true );
				}
			}
		}
		
		// Ensure repeat menu item reflects current repeat mode
		item = menu.findItem( R.id.repeat_mode );
		
		if( item != null ) {
			final SubMenu subMenu = item.getSubMenu();
			
			if( subMenu != null ) {
				Playlist.RepeatMode mode;
				int menuId;
				
				mode = getRepeatMode();
				
				// Unknown modes fall through to OFF.
				switch( mode ) {
					default:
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
				}
				
				item = subMenu.findItem( menuId );
				
				if( item != null ) {
					item.setChecked( true );
				}
			}
		}
		
		return super.onPrepareOptionsMenu( menu );
	}
	
	/**
	 * Request codes 1 to 3 come from saveToStorageWithPermission and equal the sound type.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode,
	                                        String permissions[], int[] grantResults ) {
		// The sound is set only when the first result is a grant; an empty result array means the
		// request was cancelled.
		switch( requestCode ) {
			case 1: {
				// If request is cancelled, the result arrays are empty
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			}
			// Other codes go to the superclass.
			default: {
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
			}
		}
		
		// The pending request is cleared whatever the outcome, including for codes passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * statusText is updated even when the view is missing, so the text survives into saved state.
	 */
	private void setTrackTitle( String text ) {
		statusText = text;
		
		// The view is found lazily; onStop and playTrackAt null it to force a new lookup.
		if( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		
		if( trackTitleView != null ) {
			trackTitleView.setText( text );
		}
	}
	
	/**
	 * Same lazy lookup as setTrackTitle, for the current time.
	 */
	private void setCurrentTimeText( String text ) {
		if( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		
		if( currentTimeView != null ) {
			currentTimeView.setText( text );
		}
	}
	
	/**
	 * Same lazy lookup, for the total time.
	 */
	private void setTotalTimeText( String text ) {
		if( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}
		
		if( totalTimeView != null ) {
			totalTimeView.setText( text );
		}
	}
	
	/**
	 * Shows exactly one of play and pause: pause only when playingAudio is true and the service
	 * holds this playlist.
	 */
	private void updatePlayPauseButtons( boolean playingAudio ) {
		// Example: playing audio from another screen's playlist still shows the play button here.
		boolean isPlaying = ( playingAudio && isPlayingCurrentPlaylist() );
		
		if( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		
		if( playButton != null ) {
			if( isPlaying ) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		
		if( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		
		if( pauseButton != null ) {
			if( isPlaying ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Marks that the instance is being retained for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Keys must match those read in onCreate.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		
		// The pending item is saved only while a fetch is running, so onCreate knows to keep
		// maxAge at 0.
		if( pendingTrackInfoItem != null ) {
			outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
		}
		
		outState.putString( "LastBad7Html", lastFailedUrl );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		
		// The live scroll position is read only while the dialog is shown; otherwise no scroll
		// value is written and onCreate defaults it to 0.
		if( showingTrackInfo && trackInfoView != null ) {
			final View scrollView = trackInfoView.findViewById( R.id.scrollview );
			
			if( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		// refreshPending is stored under this key and read back in onCreate.
		outState.putBoolean( "StartProgressWhenActionReady", refreshPending );
		outState.putBoolean( "NeedRefreshAction", needsRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}
	
	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast( String message ) {
		if( message != null && message.length() > 0 ) {
			// Created once with empty text and reused; later calls only change its text.
			if( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			
			if( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}
	
	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return ( "Audio".toLowerCase() + "_event" );
	}
	
	/**
	 * Binds the services and registers the receivers that onStop tears down; each one is guarded
	 * so a second onStart without an onStop does nothing.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Refreshes the default play mode on every start.
		playerType = PodcastPreferences.getDefaultPlayMode( this );
		
		// Bind to the playback service
		if( !serviceBound && !bindRequested ) {
			// bindRequested is set before the call so a repeat call cannot bind twice while
			// waiting for the connection.
			bindRequested = true;
			final Intent binderIntent = new Intent( "com.selroren.dsfchgktjigbf.audio.action.START",
				null,
				this,
				AudioService.class );
			
			// Player type 0 is sent with the bind intent.
			binderIntent.putExtra( "com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0 );
			bindService( binderIntent, playbackConnection, Context.BIND_AUTO_CREATE );
		}
		
		// The cache service is bound alongside; its connection switches to this screen's cache
		if( !cacheBound ) {
			// The cache connection switches the service to this screen's cache file once
			// connected.
			bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}
		
		// Listen for status updates from the playback service
		if( audioReceiver == null ) {
			// The broadcast actions registered here must match the action strings compared in
			// AudioServiceReceiver.
			final IntentFilter filter = new IntentFilter( "com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED" );
			
			filter.addAction( "com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.selroren.dsfchgktjigbf.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			
			if( audioReceiver != null ) {
				registerReceiver( audioReceiver, filter );
			}
		}
		
		// Listen for notification when ringtone is set
		if( ringtoneReceiver == null ) {
			// Ringtone service results: success and error.
			final IntentFilter filter = new IntentFilter( "com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET" );
			
			filter.addAction( "com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if( ringtoneReceiver != null ) {
				registerReceiver( ringtoneReceiver, filter );
			}
		}
		
		// Listen for playlist manager updates
		if( playlistReceiver == null ) {
			// Playlist manager results: loaded, not loaded, saved, expanded and error.
			final IntentFilter filter = new IntentFilter( "com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			
			filter.addAction( "com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			
			if( playlistReceiver != null ) {
				registerReceiver( playlistReceiver, filter );
			}
		}
		
		// Uses whatever service reference is held now; the connection callback refreshes the seek
		// bar again once bound.
		updateSeekBar();
	}
	
	/**
	 * Undoes onStart: saves the playlist, cancels the cache task, unbinds both services and
	 * unregisters the three receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Dump the playlist to a JSON file in internal/private application storage
		if( playlistExpandable ) {
			// The playlist file is not saved while the manager is already saving or expanding.
			if( !Audio287635_PlaylistManager.isSavingOrExpanding( this ) ) {
				savePlaylistFile();
			}
		}
		
		// Cancelled so it does not run on a stopped screen.
		if( cacheStateTask != null ) {
			cacheStateTask.cancel( true );
			cacheStateTask = null;
		}
		
		// Both bind flags are reset so the next onStart binds again.
		if( serviceBound ) {
			unbindService( playbackConnection );
			serviceBound = false;
			bindRequested = false;
		}
		
		if( cacheBound ) {
			unbindService( cacheConnection );
			cacheBound = false;
		}
		
		// Each receiver is nulled so onStart registers a new one.
		if( audioReceiver != null ) {
			unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		
		if( ringtoneReceiver != null ) {
			unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		
		if( playlistReceiver != null ) {
			unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		
		// The blink is stopped and the time made visible so it is not left hidden mid-blink.
		if( blinkScheduler != null ) {
			blinkScheduler.stop();
		}
		if( currentTimeView != null ) {
			currentTimeView.setVisibility( View.VISIBLE );
		}
		
		// Cached views are dropped and looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		// Clears refreshPending too, so no stale animation starts later.
		stopRefreshAnimation();
	}
	
	@Override
	protected void onUserLeaveHint() {
		// Intentionally left empty
	}
	
	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}
	
	/**
	 * -1 means use the toolbar theme's text colour; any other value is used as the active tint
	 * directly.
	 */
	private void applyToolbarColors( int swatch ) {
		// Without a toolbar theme attribute the active tint keeps its previous value.
		if( swatch == -1 ) {
			int themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			
			if( themeId != 0 ) {
				activeTint = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this, themeId ) );
			}
		} else {
			activeTint = swatch;
		}
		
		// Default to active color
		inactiveTint = activeTint;
		
		// The inactive tint is derived from the active one by the theme's secondary colour;
		// without a theme it stays equal to the active tint.
		final int themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		
		if( themeId != 0 ) {
			inactiveTint = ThemeUtils.getSecondaryColor( ThemeUtils.createThemedContext( this, themeId ), activeTint );
		}
		
		// Transport buttons, title and times use the active tint.
		final ImageView playButton = (ImageView) findViewById( R.id.play );
		
		if( playButton != null ) {
			playButton.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
		}
		
		final ImageView pauseButton = (ImageView) findViewById( R.id.pause );
		
		if( pauseButton != null ) {
			pauseButton.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
		}
		
		final TextView trackTitle = (TextView) findViewById( R.id.track_title );
		
		if( trackTitle != null ) {
			trackTitle.setTextColor( activeTint );
		}
		
		final TextView currentTime = (TextView) findViewById( R.id.time_current );
		
		if( currentTime != null ) {
			currentTime.setTextColor( activeTint );
		}
		
		final ImageView prevButton = (ImageView) findViewById( R.id.prev );
		
		if( prevButton != null ) {
			prevButton.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
		}
		
		final ImageView nextButton = (ImageView) findViewById( R.id.next );
		
		if( nextButton != null ) {
			nextButton.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
		}
		
		// The shuffle and repeat indicators start inactive; updateShuffleIcon and updateRepeatIcon
		// switch them to active when a mode is on.
		final ImageView shuffleIcon = (ImageView) findViewById( R.id.indicator_shuffle );
		
		if( shuffleIcon != null ) {
			shuffleIcon.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
		}
		
		final ImageView repeatIcon = (ImageView) findViewById( R.id.indicator_repeat );
		
		if( repeatIcon != null ) {
			repeatIcon.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
		}
		
		final TextView totalTime = (TextView) findViewById( R.id.time_total );
		
		if( totalTime != null ) {
			totalTime.setTextColor( activeTint );
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Current blink phase; false means the next tick hides the time.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler(); /// handler for updating the UI.
	
	// Blinks the current time while playback is paused
	private BlinkTimer blinkScheduler = new BlinkTimer( new Runnable() {
		// Each tick flips the current time view; BlinkTimer decides the timing, start and stop.
		@Override
		public final void run() {
			if( currentTimeView != null ) {
				// Example: the first tick after start hides the time, the second shows it again.
				if( blinkOn ) {
					currentTimeView.setVisibility( View.VISIBLE );
				} else {
					currentTimeView.setVisibility( View.INVISIBLE );
				}
				
				blinkOn = !blinkOn;
			}
		}
	} );
	
	private Runnable progressUpdater = new Runnable() {
		// Updates the bar and time once per call, then reschedules itself through
		// seekBar.postDelayed while the service is playing.
		@Override
		public final void run() {
			if( audioService != null ) {
				if( seekBar != null ) {
					int currentPosition = audioService.getPosition();
					
					// A position of -1 is passed to the bar unchanged and shows as "0:00".
					if( currentPosition != -1 ) {
						seekBar.setProgress( currentPosition );
						setCurrentTimeText( TimeFormatter.format( currentPosition ) );
					} else {
						seekBar.setProgress( currentPosition );
						setCurrentTimeText( "0:00" );
					}
					
					// The chain stops once playback stops; updateSeekBar starts it again.
					if( audioService.isPlaying() ) {
						// Run again in 1 second (1,000 milliseconds).
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				}
			}
		}
	};
	
	// Set total audio time
	private void updateSeekBar() {
		// The seek bar is looked up again on every call.
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		
		if( seekBar != null ) {
			// Disabled when there is no service or the service holds a different playlist, since a
			// drag would then seek the wrong track.
			if( ( audioService == null ) || ( !isPlayingCurrentPlaylist() ) ) {
				seekBar.setEnabled( false );
			} else {
				seekBar.setEnabled( true );
				
				if( audioService.hasTrack() ) {
					// The bar's range is the track duration, so progress values are positions in
					// the same unit.
					seekBar.setMax( audioService.getDuration() );
					
					// The title is set here only when trackTitleView is null, as playTrackAt
					// arranges after starting a track.
					if( trackTitleView == null ) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int currentPosition = audioService.getPosition();
					
					if( currentPosition != -1 ) {
						seekBar.setProgress( currentPosition );
						setCurrentTimeText( TimeFormatter.format( currentPosition ) );
					} else {
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
					
					// The variable is reused for the duration; -1 also shows as "0:00".
					currentPosition = audioService.getDuration();
					
					if( currentPosition != -1 ) {
						setTotalTimeText( TimeFormatter.format( currentPosition ) );
					} else {
						setTotalTimeText( "0:00" );
					}
					
					// Starts the once-per-second progress loop only while playing.
					if( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				} else {
					seekBar.setProgress( 0 );
				}
				
				// A new listener replaces the old one on each call.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch( SeekBar seekBar ) {
						// Nothing to do
					}
					
					@Override
					public void onStartTrackingTouch( SeekBar seekBar ) {
						// Nothing to do
					}
					
					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
						// Only user drags act; the service seeks only while it still holds this
						// playlist, but the time text follows the drag either way.
						if( fromUser && ( audioService != null ) ) {
							if( isPlayingCurrentPlaylist() ) {
								audioService.seekTo( progress );
							}
							
							setCurrentTimeText( TimeFormatter.format( progress ) );
						}
					}
				} );
				
				// Syncs play and pause visibility with the service state.
				updatePlayPauseButtons( audioService.isPlaying() );
			}
		}
	}
	
	/**
	 * The same listener serves OK and Cancel; it tells them apart by the button value it receives.
	 */
	private void showPermissionDialog( String message, final DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener ) {
		new AlertDialog.Builder( this )
			.setMessage( message )
			.setPositiveButton(android.R.string.ok,  listener )
			.setNegativeButton(android.R.string.cancel,  listener )
			.setOnCancelListener( cancelListener )
			.create()
			.show();
	}
	
	/**
	 * A background of -1 leaves the controls background unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady( int backgroundColor, int textColor ) {
		if( backgroundColor != -1 ) {
			toolbarColor = backgroundColor;
			final LinearLayout llayout = (LinearLayout) findViewById( R.id.music_controls );
			
			if( llayout != null ) {
				llayout.setBackgroundColor( toolbarColor );
			}
		}
		
		// The text colour is passed on as the swatch, where -1 again means use the theme colour.
		applyToolbarColors( textColor );
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio287635_activity_title );
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray( R.array.activity_000_classes );
	}
	
	/**
	 * Set in onCreate from the display's rotation; -1 until then.
	 */
	private int lastRotation = -1;
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable( this, "material" );
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Receives the results of loading, expanding and saving the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to each playlist manager broadcast by installing the delivered playlist and
		 * updating the UI, the service and the refresh animation.
		 */
		@Override
		public void onReceive( Context context, Intent intent ) {
			final String action = intent.getAction();
			
			// A loaded playlist replaces the current one, takes the stored modes, is reconciled
			// with the service and is saved again.
			if( "com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				boolean needsServiceUpdate = false;
				
				// Decided before the playlist is replaced: the service is updated only if it has
				// no playlist or holds one matching the old local playlist.
				if( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ) ) ) {
					needsServiceUpdate = true;
				}
				
				// The stored modes win over those saved in the loaded playlist.
				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio287635_PlaylistManager.getCurrentPlaylist();
				
				if( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// syncWithServicePlaylist may already hand the playlist to the service;
					// needsServiceUpdate covers the case it skips.
					syncWithServicePlaylist( playlist );
					refreshTrackList();
					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );
					// Saving writes the playlist with its new modes back to the file.
					savePlaylistFile();
					
					if( needsServiceUpdate ) {
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}
					
					updateSeekBar();
					
					// Resumes the paused-time blink when the service is paused on this playlist.
					if( audioService != null && ( isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) ) {
						if( blinkScheduler != null ) {
							blinkScheduler.start();
						}
					}
				}
			} else if( "com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// A playlist that could not be loaded is rebuilt by expanding it.
				expandPlaylist();
			} else if( "com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				// Same handling as a load, but without saving, since the expand request asked the
				// manager to save afterwards, and the refresh animation ends.
				boolean needsServiceUpdate = false;
				
				if( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ) ) ) {
					needsServiceUpdate = true;
				}
				
				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio287635_PlaylistManager.getCurrentPlaylist();
				
				if( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncWithServicePlaylist( playlist );
					refreshTrackList();
					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );
					
					if( needsServiceUpdate ) {
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}
				}
				
				// Stops the refresh animation even when no playlist was delivered.
				stopRefreshAnimation();
			} else if( "com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
				// Nothing to do once the playlist has been saved
			} else if( "com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				// The status is the name of a PlaylistStatus constant; only ERROR_EXPANDING
				// changes the UI.
				String extra = intent.getStringExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS" );
				
				if( extra != null ) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf( extra );
					
					switch( status ) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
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
	 * Connection to the playback service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		
		// Takes the service from the binder, then either adopts the service's playlist or gives it
		// this one, and applies any pending autoplay.
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service ) {
			// We've bound to our service, cast the IBinder and get our service object.
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds a reference to the service object.
			audioService = (AudioService) binder.serviceRef.get();
			// We now have access to our service object.
			serviceBound = true;
			updateSeekBar();
			
			// Starts blinking the time when the service is already paused.
			if( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
				if( blinkScheduler != null ) {
					blinkScheduler.start();
				}
			}
			
			if( playlist != null && audioService != null ) {
				Playlist currentPlaylist = audioService.getPlaylist();
				
				// The service's playlist is reused only when it is non-empty and matches; an empty
				// or null one is replaced by this screen's playlist.
				if( currentPlaylist != null && currentPlaylist.size() != 0 ) {
					// Reuse the service's playlist if it is the same one
					if( playlist.matches( currentPlaylist ) ) {
						// Sharing the service's instance keeps the list's current track and state
						// in step with playback.
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						
						if( adapter != null ) {
							adapter.setPlaylist( currentPlaylist );
						}
					}
				} else {
					// The service receives this playlist but does not start playing.
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
				}
				
				// A pending autoplay starts the first track once the service is reachable.
				if( pendingAutoPlay ) {
					playTrackAt( 0 );
					pendingAutoPlay = false;
				}
			}
			
			// Icons reflect the stored modes.
			updateShuffleIcon( getShuffleMode() );
			updateRepeatIcon( getRepeatMode() );
		}
		
		// Only the bound flag is cleared; the service reference is kept.
		@Override
		public final void onServiceDisconnected( ComponentName arg0 ) {
			serviceBound = false;
		}
	};
	
	/**
	 * Updates the controls from playback service broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			final String action = intent.getAction();
			
			// Broadcasts are ignored unless the service holds this screen's playlist.
			if( isPlayingCurrentPlaylist() ) {
				if( "com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals( action ) ) {
					final String stateName = intent.getStringExtra( "com.selroren.dsfchgktjigbf.extra.STATE" );
					intent.getIntExtra( "com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0 );
					
					// This section is only concerned with updating the UI; it has no effect on the service
					switch( AudioService.PlaybackState.valueOf( stateName ) ) {
						// Preparing shows the new title and the pause button and resets the
						// position to 0.
						case Preparing: {
							if( audioService != null ) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							
							updatePlayPauseButtons( true );
							
							if( blinkScheduler != null && currentTimeView != null ) {
								blinkScheduler.stop();
								currentTimeView.setVisibility( View.VISIBLE );
							}
							
							if( seekBar != null ) {
								seekBar.setProgress( 0 );
							}
							
							setCurrentTimeText( "0:00" );
							
							break;
						}
						// Stopped resets the bar and time and shows the play button.
						case Stopped: {
							if( seekBar == null ) {
								seekBar = (SeekBar) findViewById( R.id.seekbar );
							}
							
							if( seekBar != null ) {
								seekBar.setProgress( 0 );
							}
							
							setCurrentTimeText( "0:00" );
							updatePlayPauseButtons( false );
							
							if( blinkScheduler != null && currentTimeView != null ) {
								blinkScheduler.stop();
								currentTimeView.setVisibility( View.VISIBLE );
							}
							
							// Clear the track title unless it already shows "no track"
							if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
								setTrackTitle( "" );
							}
							
							break;
						}
						// Playing restarts the progress loop through updateSeekBar.
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons( true );
							
							if( blinkScheduler != null && currentTimeView != null ) {
								blinkScheduler.stop();
								currentTimeView.setVisibility( View.VISIBLE );
							}
							
							break;
						}
						// Paused starts the time blink.
						case Paused: {
							updatePlayPauseButtons( false );
							
							if( blinkScheduler != null ) {
								blinkScheduler.start();
							}
							
							break;
						}
						default: {
							break;
						}
					}
					
					// We need to see whether the adapter's view has changed in response to the change in playback state
					RecyclerView.Adapter adapter = trackList.getAdapter();
					
					// Redrawn after every state change so the rows show the new state.
					if( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
					// Cache states are recomputed against the new playback state.
					updateCacheStates();
				} else if( "com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals( action ) ) {
					if( seekBar != null ) {
						// A missing position extra counts as 0.
						int seekPosition = intent.getIntExtra( "com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0 );
						
						seekBar.setProgress( seekPosition );
						setCurrentTimeText( TimeFormatter.format( seekPosition ) );
					}
				} else if( "com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
					String text = intent.getStringExtra( "com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT" );
					
					// Empty text shows the "no track" string.
					if( text == null || text.length() == 0 ) {
						text = getString( R.string.no_track );
					} else if( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) {
						// While stopped, a title that isn't already "no track" is blanked instead
						// of showing stale text.
						if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
							text = "";
						}
					}
					
					setTrackTitle( text );
				} else if( "com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals( action ) ) {
					// Nothing to do when the track changes
				} else if( "com.selroren.dsfchgktjigbf.broadcast.ERROR".equals( action ) ) {
					// Error messages replace the track title.
					final String message = intent.getStringExtra( "com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE" );
					
					if( message != null ) {
						setTrackTitle( message );
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}
	
	/**
	 * Connection to the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		// Binds the cache service and makes it use this screen's cache file before the first state
		// update.
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service ) {
			// We've bound to our service, cast the IBinder and get our service object.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			// We now have access to our service object.
			cacheBound = true;
			// Switched first so updateCacheStates reads this screen's cache.
			cacheService.switchCache( "Audio287635_cache.dat" );
			updateCacheStates();
		}
		
		// Clears the bound flag and cacheBinder; cacheService itself is kept.
		@Override
		public final void onServiceDisconnected( ComponentName arg0 ) {
			cacheBound = false;
			cacheBinder = null;
		}
	};
	
	/**
	 * Receives the ringtone service's set and error broadcasts, which are accepted without any UI
	 * change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			final String action = intent.getAction();
			
			if( "com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				// Nothing to do once the sound has been set
			} else if( "com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals( action ) ) {
				// Errors are not reported here
			}
		}
	}
	
	/**
	 * Starts a background pass that reconciles cache entries with files and playback state.
	 */
	private void updateCacheStates() {
		// A cancelled task does not run onPostExecute, so only the newest pass refreshes the list.
		if( cacheStateTask != null ) {
			cacheStateTask.cancel( true );
		}
		cacheStateTask = new CacheStateTask();
		// The task reads the playlist and services through this reference, so it must be set
		// before execute.
		cacheStateTask.activity = this;
		cacheStateTask.execute();
	}
	
	/**
	 * Background pass over the playlist that corrects cache entries and returns whether any
	 * changed, so the list is redrawn only when needed.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio287635 activity;
		
		@Override
		protected final Object doInBackground( final Object[] params ) {
			boolean changesMade;
			
			// Reads the references once so one pass uses one consistent set.
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService cacheService = activity.cacheService;
			if( playlist != null && cacheService != null ) {
				// Without a playlist or a bound cache service nothing is checked.
				final boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				final boolean connected = NetworkUtils.isConnected();
				
				if( audioService != null ) {
					// currentItem is only meaningful when the service holds this playlist; the
					// isCurrent branch also requires samePlaylist.
					final boolean samePlaylist = playlist.matches( audioService.getPlaylist() );
					final AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					
					changesMade = false;
					
					// isCancelled is checked on every item so a cancelled pass stops early.
					for( int index = 0; index < count && !isCancelled(); index++ ) {
						final AudioItem trackItem = playlist.getItem( index );
						
						if( trackItem != null ) {
							final String uri = trackItem.uri;
							final boolean isCurrent = trackItem.isSameAs( currentItem );
							
							// Example: with caching disabled, every entry marked complete is
							// marked incomplete, since the cached file no longer counts.
							if( cacheService.contains( uri ) ) {
								final CacheItem cacheItem = cacheService.getItem( uri );
								
								// Temporary files are only kept while the cache's storage is mounted and still present
								if( cacheItem.complete && !( cacheEnabled && activity.isCachedFile( uri ) ) ) {
									cacheService.setComplete( uri, false );
									changesMade = true;
								}
								
								final CacheItem.CacheState status = cacheItem.state;
								
								// Queued downloads start only while connected, and never for live
								// streams or non-downloadable items.
								if( connected && status == CacheItem.CacheState.QUEUED ) {
									if( trackItem.isDownloadable() && !trackItem.type.isLiveStream() ) {
										cacheService.download( trackItem.uri, false, false );
									}
								} else if( ( status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING ) && ( !samePlaylist || !isCurrent ) ) {
									// Only the current track may show playing or streaming; any
									// other such entry is reset to STOPPED.
									cacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
									changesMade = true;
								}
							}
							
							// The current track's status follows the service: streaming, playing
							// or paused.
							if( samePlaylist && isCurrent ) {
								if( audioService.isPlaying() ) {
									if( audioService.isStreaming() ) {
										cacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
										changesMade = true;
									} else {
										cacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
										changesMade = true;
									}
								} else if( audioService.isPaused() ) {
									cacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
									changesMade = true;
								}
							}
						}
					}
				} else {
					// Without a service only the complete flags are checked against the files.
					final int count = playlist.size();
					
					changesMade = false;
					
					for( int index = 0; index < count && !isCancelled(); index++ ) {
						final AudioItem trackItem = playlist.getItem( index );
						
						if( trackItem != null ) {
							final String uri = trackItem.uri;
							
							if( cacheService.contains( uri ) && cacheService.getItem( uri ).complete
								&& !( cacheEnabled && activity.isCachedFile( uri ) ) ) {
								// Same rule as above: complete entries without a usable cached
								// file are marked incomplete.
								cacheService.setComplete( uri, false );
								changesMade = true;
							}
						}
					}
				}
			} else {
				changesMade = false;
			}
			
			// The result tells onPostExecute whether to redraw the list.
			return new Boolean( changesMade );
		}
		
		/**
		 * Runs on the main thread, so it may touch the adapter.
		 */
		@Override
		protected final void onPostExecute( Object result ) {
			final Boolean changesMade = (Boolean) result;
			
			// A cancelled pass or a pass with no changes leaves the list alone.
			if( !isCancelled() && changesMade && activity.trackList != null ) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
			// Empty
		}
	}
	
	/**
	 * The stored mode name wins; with none stored OFF is used.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode value = null;
		SharedPreferences prefs = getSharedPreferences( "com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE );
		
		if( prefs != null ) {
			// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
			// constant.
			value = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		}
		
		// These fallbacks apply only when no preferences object is returned.
		if( value == null ) {
			if( playlist != null ) {
				value = playlist.repeatMode;
			} else if( audioService != null ) {
				value = audioService.getRepeatMode();
			} else {
				value = Playlist.RepeatMode.OFF;
			}
		}
		
		return value;
	}
	
	/**
	 * Same rules as getRepeatMode, with SEQUENTIAL as the default and the "PLAYLIST_MODE" key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode value = null;
		SharedPreferences prefs = getSharedPreferences( "com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE );
		
		if( prefs != null ) {
			value = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		}
		
		if( value == null ) {
			if( playlist != null ) {
				value = playlist.shuffleMode;
			} else if( audioService != null ) {
				value = audioService.getShuffleMode();
			} else {
				value = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return value;
	}
	
	/**
	 * For expandable playlists, reacts to what the manager last recorded.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if( playlistExpandable ) {
			AdManager.refresh();
			PlaylistStatus managerStatus = Audio287635_PlaylistManager.readStatus( this );
			
			// EXPANDED expands again; SAVED reloads with a 24-hour age limit; any other status
			// does nothing.
			if( managerStatus == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if( managerStatus == PlaylistStatus.SAVED ) {
				// Reload the saved playlist if it is older than 24 hours
				startPlaylistLoad( 24 * 60 * 60 * 1000L );
			}
		}
	}
	
	/**
	 * Shows the current playlist, restores the scroll position and applies any pending autoplay.
	 */
	private void refreshTrackList() {
		if( trackList != null ) {
			// The first call creates the adapter with this activity as click and context-menu
			// listener; later calls only swap the playlist.
			if( trackList.getAdapter() == null ) {
				final PlaylistAdapter adapter = new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio287635 );
				
				trackList.setAdapter( adapter );
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				
				if( adapter != null ) {
					adapter.setPlaylist( playlist );
				}
			}
			
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			
			if( prefs != null ) {
				// Restores the first visible row saved by savePlaylistPosition, 0 when none was
				// saved.
				final int topIndex = prefs.getInt( "listIndex", 0 );
				
				if( layoutManager != null ) {
					layoutManager.scrollToPosition( topIndex );
				}
			}
			
			// Autoplay waits for both the playlist and the service; the flag is cleared once
			// checked.
			if( pendingAutoPlay && playlist != null && audioService != null ) {
				final boolean samePlaylist = playlist.matches( audioService.getPlaylist() );
				
				// Plays only when the service is stopped, or paused on a different playlist, so it
				// never interrupts paused playback of this list.
				if( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) ) {
					playTrackAt( 0 );
				}
				
				pendingAutoPlay = false;
			}
		}
	}
	
	/**
	 * Builds a fresh playlist with the stored modes and asks the manager to expand and then save
	 * it.
	 */
	private void expandPlaylist() {
		// Uses the application context so the intent does not hold this activity.
		final Intent intent = new Intent( "com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.action.EXPAND",
			null,
			// Instead of passing an instance of an Activity, pass an application context
			getApplicationContext(),
			Audio287635_PlaylistManager.class );
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
		
		playlistExpander.path = "Audio287635/playlist_772388_703316_287635";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();
		
		// The playlist is handed over through a static slot before the service starts. The manager
		// returns it through getCurrentPlaylist.
		Audio287635_PlaylistManager.setCurrentPlaylist( playlistExpander.build() );
		// The manager receives the resource array ids for files, titles, descriptions and types.
		intent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio287635_track_files );
		intent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio287635_track_titles );
		intent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio287635_track_descriptions );
		intent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio287635_track_types );
		intent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio287635_playlist.json" );
		// Asks the manager to save after expanding, which is why the expanded handler does not
		// save again.
		intent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		// Deferred through refreshPending if the menu item does not exist yet.
		startRefreshAnimation();
	}
	
	/**
	 * Stores the scroll position and the playlist's state and current index in the activity's
	 * preferences.
	 */
	private void savePlaylistPosition() {
		if( layoutManager != null ) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			// NO_POSITION, for example on an empty list, is stored as 0.
			if( firstVisibleItem == RecyclerView.NO_POSITION ) {
				firstVisibleItem = 0;
			}
			
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			
			if( prefs != null ) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				
				if( prefsEditor != null ) {
					prefsEditor.putInt( "listIndex", firstVisibleItem );
					
					if( playlist != null ) {
						// Playlist state is stored only when a playlist exists.
						prefsEditor.putString( "playerState", playlist.playerState.name() );
						prefsEditor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					
					// commit writes synchronously before the screen moves on.
					prefsEditor.commit();
				}
			}
		}
	}
	
	/**
	 * True whenever the service's playlist matches this one, whatever the playback state.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ( audioService != null ) && ( playlist != null ) && ( playlist.matches( audioService.getPlaylist() ) );
	}
	
	/**
	 * Checks storage, item and device, then asks SetRingtoneService to set the sound; its
	 * broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsSound( final int position, final int type ) {
		// External storage must be mounted before a sound can be set.
		final boolean storageReady = Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
		
		if( storageReady ) {
			if( playlist != null ) {
				AudioItem item;
				
				// An invalid position is treated like a missing item.
				if( playlist.isValidIndex( position ) ) {
					item = playlist.getItem( position );
				} else {
					item = null;
				}
				
				if( item != null ) {
					// Live streams cannot be set as a sound.
					if( item.type.isLiveStream() ) {
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getTypeName( type ) ), Toast.LENGTH_LONG ).show();
					} else if( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					} else {
						// Generate a service intent to set this track as the selected sound
						Intent serviceIntent;
						// The service receives the item, the playlist's folder and the sound type.
						serviceIntent = new Intent( this, SetRingtoneService.class );
						serviceIntent.putExtra( "com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item );
						serviceIntent.putExtra( "com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						serviceIntent.putExtra( "com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type );
						startService( serviceIntent );
					}
				} else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getTypeName( type ) ), Toast.LENGTH_LONG ).show();
		}
	}
	
	/**
	 * Asks the manager to write the current playlist to the JSON file.
	 */
	private void savePlaylistFile() {
		final Intent intent = new Intent( "com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.action.SAVE",
			null,
			this,
			Audio287635_PlaylistManager.class );
		
		intent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio287635_playlist.json" );
		// The playlist is placed in the manager's static slot before the service starts so the
		// manager can read it.
		Audio287635_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}
	
	/**
	 * Sets the current index, then asks the service to play the track at that position.
	 */
	private void playTrackAt( final int position ) {
		if( playlist != null ) {
			// The index moves even without a service, so the list shows the selection.
			playlist.setCurrentIndex( position );
		}
		
		// The track is looked up through the adapter; with no adapter or no track at that position
		// nothing is played.
		final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem track;
		
		if( adapter != null ) {
			track = adapter.getItem( position );
		} else {
			track = null;
		}
		
		// Without a service reference nothing is sent, so playback needs a service that has
		// connected at least once.
		if( track != null ) {
			if( audioService != null ) {
				// Set the service playlist in case playlist has changed since the service was closed
				audioService.setPlaylist( playlist );
				// The play intent then names the position in the TRACK_INDEX extra.
				audioService.startIndex = 0;
				audioService.setAutoPlay( false );
				
				final Intent intent = new Intent( audioService.getPlayAction(),
					null,
					Audio287635.this,
					audioService.getClass() );
				
				intent.putExtra( "com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", position );
				startService( intent );
				// Nulled so the next updateSeekBar reloads the now-playing text into the title.
				trackTitleView = null;
				
				// When not bound, the play intent is also used to bind, and onServiceConnected
				// refreshes the bar.
				if( serviceBound ) {
					updateSeekBar();
				} else {
					bindRequested = true;
					bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
				}
			}
		}
	}
	
	/**
	 * SEQUENTIAL, and any unknown mode, shows the shuffle drawable in the inactive tint; SHUFFLE
	 * keeps the drawable and uses the active tint.
	 */
	private void updateShuffleIcon( Playlist.ShuffleMode mode ) {
		ImageButton button;
		
		button = (ImageButton) findViewById( R.id.indicator_shuffle );
		
		if( button != null ) {
			switch( mode ) {
				default:
				case SEQUENTIAL: {
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					button.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
					break;
				}
				case SHUFFLE: {
					button.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
					break;
				}
			}
		}
	}
	
	/**
	 * Applies the mode to both playlists, updates the icon, stores the mode and shows the message.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String message ) {
		if( playlist != null ) {
			// Switching on reshuffles the local playlist immediately.
			playlist.shuffleMode = mode;
			
			if( mode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		
		// The service's playlist is updated as well when the service holds one.
		Playlist apl = audioService != null ? audioService.getPlaylist() : null;
		
		if( apl != null ) {
			apl.shuffleMode = mode;
			
			if( mode == Playlist.ShuffleMode.SHUFFLE ) {
				if( playlist != null ) {
					// When both already share the same order, for example after onServiceConnected
					// adopted the service's instance, the service playlist is not shuffled a
					// second time.
					if( !apl.hasSameOrder( playlist ) ) {
						apl.shuffle();
					}
				} else {
					apl.shuffle();
				}
			}
		}
		
		updateShuffleIcon( mode );
		
		// Stored under "PLAYLIST_MODE", which getShuffleMode reads.
		SharedPreferences prefs = getSharedPreferences( "com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE );
		
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if( editor != null ) {
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}
		
		if( message != null && message.length() > 0 ) {
			showToast( message );
		}
	}
	
	/**
	 * OFF, and any unknown mode, uses the inactive tint; ALL_TRACKS and ONE_TRACK use the active
	 * tint and differ in the drawable.
	 */
	private void updateRepeatIcon( Playlist.RepeatMode mode ) {
		ImageView button;
		
		button = (ImageView) findViewById( R.id.indicator_repeat );
		
		if( button != null ) {
			switch( mode ) {
				default:
				case OFF: {
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					button.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
					break;
				}
				case ALL_TRACKS: {
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					button.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					button.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
					break;
				}
				case ONE_TRACK: {
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					button.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
					break;
				}
			}
		}
	}
	
	/**
	 * Sets the mode on the service and the local playlist, updates the icon and stores it under
	 * "REPEAT_MODE".
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message ) {
		if( audioService != null ) {
			audioService.setRepeatMode( mode );
		}
		
		if( playlist != null ) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon( mode );
		
		SharedPreferences prefs = getSharedPreferences( "com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE );
		
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if( editor != null ) {
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		
		if( message != null && message.length() > 0 ) {
			showToast( message );
		}
	}
	
	/**
	 * With no menu item yet, the request is remembered in refreshPending and started by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if( refreshItem != null ) {
			MenuItemCompat.setActionView( refreshItem, R.layout.refresh_progress_action_view );
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}
	
	/**
	 * Always clears refreshPending, even when the item is missing.
	 */
	private void stopRefreshAnimation() {
		if( refreshItem != null ) {
			MenuItemCompat.setActionView( refreshItem, (View) null );
		}
		
		refreshPending = false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Handles the transport buttons and the shuffle and repeat indicators.
	 */
	@Override
	public void onClick( View v ) {
		if( v != null ) {
			final int viewId = v.getId();
			
			// Play hands this playlist to the service first, then plays its current index, or 0
			// without a playlist.
			if( viewId == R.id.play ) {
				if( audioService != null ) {
					// Set the service playlist in case playlist has changed since the service was closed
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					Intent intent = new Intent( audioService.getPlayAction(), null, Audio287635.this, audioService.getClass() );
					intent.putExtra( "com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", ( playlist != null ? playlist.getCurrentIndex() : 0 ) );
					intent.putExtra( "com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0 );
					startService( intent );
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if( viewId == R.id.pause ) {
				// Pause and stop only need a service reference.
				if( audioService != null ) {
					startService( new Intent( audioService.getPauseAction(),
						null,
						this,
						audioService.getClass() ) );
				}
			} else if( viewId == R.id.stop ) {
				if( audioService != null ) {
					startService( new Intent( audioService.getStopAction(),
						null,
						this,
						audioService.getClass() ) );
				}
			} else if( viewId == R.id.prev ) {
				// When the service holds this playlist it moves to the previous track; otherwise
				// only the local index moves and the list is redrawn.
				if( isPlayingCurrentPlaylist() ) {
					startService( new Intent( audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass() ) );
				} else {
					if( playlist != null ) {
						playlist.previous();
						final RecyclerView.Adapter adapter = trackList.getAdapter();
						
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText( Audio287635.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			} else if( viewId == R.id.next ) {
				// Same rule as previous, for the next track.
				if( isPlayingCurrentPlaylist() ) {
					startService( new Intent( audioService.getNextAction(),
						null,
						this,
						audioService.getClass() ) );
				} else {
					if( playlist != null ) {
						playlist.next( Playlist.AdvanceReason.MANUAL );
						final RecyclerView.Adapter adapter = trackList.getAdapter();
						
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText( Audio287635.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			} else if( viewId == R.id.indicator_shuffle ) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows the matching message.
				final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				
				if( currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				} else {
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			} else if( viewId == R.id.indicator_repeat ) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				
				switch( currentRepeatMode ) {
					case OFF: {
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					}
					case ONE_TRACK: {
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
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
