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

public class Audio288686 extends AndromoActivity implements View.OnClickListener,
																	 PlaylistAdapter.ItemClickListener,
																	 PlaylistAdapter.TrackContextMenuListener
{
	// Activity data
	private static boolean firstLaunch = true;
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	
	// Async tasks
	private CacheSyncTask cacheSyncTask;
	
	// Dialogs
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;

	// Layout
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;
	private boolean pendingRefresh;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader loadTask;
    private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * -1 means not resolved yet. onCreate fills it with the app name resource used as the share
     * fallback.
     */
    int fallbackLabelId = -1;

    // Permissions
    private int pendingPermissionType = -1;
    /**
     * -1 in this field and in pendingPermissionType means no ringtone request is waiting.
     */
    private int pendingTrackIndex = -1;

    // Services
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
	/**
	 * ARGB with alpha 0xdf. Overwritten by applyThemeColors once onCreate runs.
	 */
	private int themeColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
    private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
    private boolean cacheBound;

    // Changing menu visibility
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    // Other
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1; // unknown

    /**
	 * Handle connections to and disconnections from the audio player service.
	 */
    private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs each time the player service binds. The activity keeps its own Playlist object and
		// reconciles it with whatever the service already holds, so playback started by an earlier
		// instance of the activity is not interrupted.
		@Override
		public final void onServiceConnected( ComponentName name, IBinder service )
		{
			// Get a reference to the service
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
			// The seek bar is refreshed only after audioService is set, because updateSeekBar
			// enables the bar only when the service is playing this playlist.
			updateSeekBar();
			
			// Always blink the time if paused
			if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
				startBlinking();

			if ( playlist != null && audioService != null )
			{
				// See if the service has a playlist set yet
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					// Service has a playlist, see if it's this one
					if ( playlist.matches( servicePlaylist ) )
					{
						// Yes, so use it
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						// Binding alone must not start audio. The service is only told to play
						// explicitly, through playTrack or the play button.
						audioService.setAutoPlay( false );
						PlaylistAdapter oldAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( oldAdapter != null )
							oldAdapter.setPlaylist( servicePlaylist );

					} // End if ( playlist.matches( servicePlaylist ) )

				} // End if ( servicePlaylist != null && servicePlaylist.size() != 0 )

				else
				{
					// Service doesn't have a playlist yet, so initialize it
					// with the application's current playlist 
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
					
				} // End else [Service doesn't have a playlist yet]
				
				// pendingRefresh asks for playback from the first track once both the playlist and
				// the service are ready. It is cleared after one use so a later rebind does not
				// restart playback.
				if ( pendingRefresh )
				{
					// Start the playlist from the beginning
					playTrack( 0 );
					pendingRefresh = false;

				} // End if ( pendingRefresh )

			} // End if ( playlist != null && audioService != null )

			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
			
		} // End onServiceConnected()

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			// Lost service connection
			serviceBound = false;
			
		} // End onServiceDisconnected()

	}; // End playerConnection

	/**
	 * Handle connections to and disconnections from the caching service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName name, IBinder service )
		{
			// Get a reference to the cache service
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Switch caches
			cacheService.switchCache( "Audio288686_cache.dat" );
			updateCacheStates();
			
		} // End onServiceConnected()

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			// Lost service connection
			cacheBound = false;
			
			// Clear any references that use the cache.
			loadTask = null;

		} // End onServiceDisconnected()

	}; // End cacheConnection

	/**
	 * Blinks the time readout while the player is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
	{
		@Override
		public final void run()
		{
			if ( currentTimeView != null )
			{
				if ( blinkOn )
				     currentTimeView.setVisibility( View.VISIBLE );
				else
					currentTimeView.setVisibility( View.INVISIBLE );
				
				blinkOn = !blinkOn;
			}
			
		} // End run()

	}); // End blinkTimer

	/**
	 * Reschedules itself every second only while the service is playing, so the loop stops by
	 * itself on pause or stop. A position of -1 means unknown and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ( audioService != null && seekBar != null )
			{
				int time = audioService.getPosition();
				if ( time != -1 )
				{
					seekBar.setProgress( time );
					setCurrentTimeText( TimeFormatter.format( time ) );

				} // End if ( time != -1 )

				else
				{
					seekBar.setProgress( time );
					setCurrentTimeText( "0:00" );

				} // End else [time is -1]

				if ( audioService.isPlaying() )
				     seekBar.postDelayed( progressUpdater, 1000L );

			} // End if ( audioService != null && seekBar != null )

		} // End run()

	}; // End progressUpdater

	/**
	 * Builds the share text as title followed by "(artist, album, year)", listing only the parts
	 * that exist. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Web
	 * links also append the URI. With no title the URI alone is used.
	 */
	private String getListeningToText( AudioItem item )
	{
		String labelText = "";
		if ( item != null )
		{
			String trackTitle = item.title;
			if ( trackTitle != null && trackTitle.length() > 0 )
			{
				labelText = trackTitle;
				
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean haveYear = trackYear != null && trackYear.length() > 0;
				if ( haveArtist || haveAlbum || haveYear )
				{
					labelText += " (";
					if ( haveArtist )
					{
						labelText += trackArtist;
						if ( haveAlbum )
						  labelText += ", " + trackAlbum;
						if ( haveYear )
						  labelText += ", " + trackYear;
					}
					else
					{
						if ( haveAlbum )
						{
							labelText += trackAlbum;
							if ( haveYear )
							  labelText += ", " + trackYear;						
						}
						else if ( haveYear )
						{
							labelText += trackYear;
						}
					}
					labelText += ")";
					
				} // End if ( haveArtist || haveAlbum || haveYear )
				
				// Include the URI as a link
				if ( item.isRemote() )
				{
					if ( labelText.length() > 0 )
					     labelText += " ";
					labelText += item.uri;
				}
				
			} // End if ( trackTitle != null && trackTitle.length() > 0 )
		
			// No title, use the URI if there is one
			else
			{
				String trackURI = item.uri;
				if ( trackURI != null && trackURI.length() > 0 )
					labelText = item.uri;

			} // End else [no title]

		} // End if ( item != null )

		return getString( R.string.listening_to, labelText );
		
	} // End getListeningToText()

	/**
	 * Check if the app has permission to write to external storage, and
	 * request it if necessary.
	 * 
	 * @param	permissionType	the permission type (1 = ringtone, 2 = notification, 3 = alarm)
	 */
	private void requestStoragePermission( int permissionType, int trackIndex )
	{
		// Save the permission type and track index for later
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
			!= PackageManager.PERMISSION_GRANTED )
 		{
			// Explain why the permission is needed before asking for it
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				DialogInterface.OnClickListener confirmListener =
					new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int which )
					{
					    switch ( which )
					    {
						    case DialogInterface.BUTTON_POSITIVE:
				                ActivityCompat.requestPermissions(
				                		Audio288686.this
					                ,	new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }
						            ,	pendingPermissionType
				                );
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Clear the pending information
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;

		                } // End switch()

					} // End onClick()

				}; // End confirmListener

				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						// Clear the pending information
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						
					} // End onCancel()
					
				}; // End cancelListener

				showConfirmDialog( getString( R.string.file_save_permission_request ), confirmListener, cancelListener );

			} // End if ( shouldShowRequestPermissionRationale() )

			else
			{
				ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType );

			} // End else [request permission directly]

		} // End if ( checkSelfPermission() != PERMISSION_GRANTED )

		// Permission available, proceed with saving
		else
		{
			switch ( permissionType )
			{			
				case 1:
					setAsRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
					break;

				case 2:
					setAsRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );			
					break;
	
				case 3:
					setAsRingtone( trackIndex, RingtoneManager.TYPE_ALARM );			
					break;

				default:
					break;
					
			} // End switch()
			
			// Clear the pending information now that it's been handled
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
			
		} // End else [Permission granted]

	} // End requestStoragePermission()

	private void loadPlaylist( long maxAge )
	{
		Intent allURIsIntent = new Intent(
				"com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.action.LOAD"
			,	null
			,	this
			,	Audio288686_PlaylistManager.class

		); // End intent
		allURIsIntent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288686_playlist.json" );
		allURIsIntent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( allURIsIntent );
		
	} // End loadPlaylist()

	void showTrackInfo( final AudioItem item, final TrackInfo2 info )
	{
		// Clearing these first marks the fetch as finished, so a later cancel of the spinner has
		// nothing to stop.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if ( handler != null )
		{
			// May be called from a fetch task's thread, so dialog work is posted to the UI thread.
			handler.post( new Runnable()
			{
				@Override
				public final void run()
				{
					// The spinner is removed, not dismissed, so it is built afresh next time.
					removeDialog( 3 );
					
					// Build the text for all the fields to insert into the
					// layout based on whether or not we got the track info
					String eol = System.getProperty( "line.separator" );
					// A null info or the shared empty instance both mean no stream metadata. Only
					// the item title is shown, and the stream section stays hidden because its
					// text is empty.
					if ( info == null || info == TrackInfo2.empty() )
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// Append the stream title if there is one
						if ( info.getSongTitle().length() > 0 )
						     trackInfoTitle = item.title + eol + eol + info.getSongTitle(); 
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast = ( ( info.online != 0 ) ? getString( R.string.metadata_status_online ) : getString( R.string.metadata_status_offline ) ) + eol +
											 getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + eol +
											 getString( R.string.metadata_peak_listeners, info.peakListeners ) + eol +
											 getString( R.string.metadata_max_listeners, info.maxListeners ) + eol +
											 getString( R.string.metadata_bitrate, info.bitrate );
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog always opens scrolled to the top. The saved offset applies only
					// when restoring after a configuration change.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					isNewErrorHtml( item.uri );
					
				} // End run()
				
			}); // End handler.post()

		} // End if ( handler != null )

	} // End showTrackInfo()

	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
	{
		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
		{
			switch ( shuffleMode )
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleButton.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleButton.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					break;
					
			} // End switch()
			
		} // End if ( shuffleButton != null )

	} // End updateShuffleIndicator()

	/**
	 * Mode changes apply to both the activity's and the service's playlist. The service list is
	 * not reshuffled when it already shares the activity list's order, so both stay aligned.
	 */
	private void setShuffleMode( Playlist.ShuffleMode newMode, String message )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = newMode;
			if ( newMode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
			
		} // End if ( playlist != null )

		Playlist servicePlaylist = null;
		if ( audioService != null )
			 servicePlaylist = audioService.getPlaylist();

		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = newMode;
			if ( newMode == Playlist.ShuffleMode.SHUFFLE )
			{
				// Shuffle the service's playlist too unless it already shares
				// the application playlist's order
				boolean dontShuffle = playlist != null && servicePlaylist.hasSameOrder( playlist );
				if ( !dontShuffle )
					servicePlaylist.shuffle();
				
			} // End if ( newMode == SHUFFLE )
	
		} // End if ( servicePlaylist != null )

		updateShuffleIndicator( newMode );
			
		// Keep a record of the setting now in effect
		SharedPreferences prefs = getSharedPreferences( "com.selroren.dsfchgktjigbf.AudioActivity", 0 );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", newMode.name() );
				editor.commit();
				
			} // End if ( editor != null )

		} // End if ( prefs != null )

		if ( message != null && message.length() > 0 )
			showToast( message );

	} // End setShuffleMode()

	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
	{
		ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null )
		{
			switch ( repeatMode )
			{
				case OFF:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					repeatIndicator.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					repeatIndicator.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					break;
					
			} // End switch()
			
		} // End if ( repeatIndicator != null )

	} // End updateRepeatIndicator()

	private void setRepeatMode( Playlist.RepeatMode newMode, String message )
	{
		if ( audioService != null )
			audioService.setRepeatMode( newMode );

		if ( playlist != null )
			 playlist.repeatMode = newMode;

		updateRepeatIndicator( newMode );
		
		// Keep a record of the setting now in effect
		SharedPreferences prefs = getSharedPreferences( "com.selroren.dsfchgktjigbf.AudioActivity", 0 );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", newMode.name() );
				editor.commit();
				
			} // End if ( editor != null )

		} // End if ( prefs != null )

		if ( message != null && message.length() > 0 )
			showToast( message );

	} // End setRepeatMode()

	private void showConfirmDialog( String message
		,	DialogInterface.OnClickListener confirmListener
		,	DialogInterface.OnCancelListener cancelListener
	)
	{
		new AlertDialog.Builder( this )
			.setMessage( message )
			.setPositiveButton( android.R.string.ok, confirmListener )
			.setNegativeButton( android.R.string.cancel, confirmListener )
			.setOnCancelListener( cancelListener )
			.create()
			.show();

	} // End showConfirmDialog()

	/**
	 * Show or hide the play and pause buttons as appropriate.
	 *
	 * @param	playing	<code>true</code> if the service is currently playing when
	 *                  this method is called.
	 */
	private void updatePlayPauseButtons( boolean playing )
	{
		// The pause button is shown only when the service is playing this activity's list. Another
		// list playing leaves the play button visible.
		playing = playing && isPlayingPlaylist();
		
		// Show and hide the play and pause buttons as appropriate
		if ( playButton == null )
			 playButton = (ImageButton) findViewById( R.id.play );
		
		if ( playButton != null )
		{
			if ( playing )
			     playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
			
		} // End if ( playButton != null )

		if ( pauseButton == null )
			 pauseButton = (ImageButton) findViewById( R.id.pause );
		
		if ( pauseButton != null )
		{
			if ( playing )
			     pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
			
		} // End if ( pauseButton != null )

	} // End updatePlayPauseButtons()

	/**
	 * Check whether a cached copy of the given URI exists on disk.
	 */
	private boolean isCachedFileAvailable( String audioURI )
	{
		// The file check is reached only with a bound cache service and a non-empty URI, so
		// getCachedFilePath is never called with empty input.
		return cacheService != null
			&& audioURI != null
			&& audioURI.length() > 0
			&& new File( cacheService.getFilePath( audioURI ) ).exists();

	} // End isCachedFileAvailable()

	/**
	 * The text counts as new when it differs from the last stored error page, and null counts as
	 * not new. The comparison is against lastBadHtml, which is restored across recreation.
	 */
	private boolean isNewErrorHtml( String errorHtml )
	{
		// The HTML is new if it differs from the last bad HTML seen
		return errorHtml != null && !errorHtml.equals( lastBadHtml );

	} // End isNewErrorHtml()

	/**
	 * Ask the user to allow the app to modify system settings.
	 * 
	 * @param	permissionType	the permission type (1 = ringtone, 2 = notification, 3 = alarm)
	 */
	private void requestWriteSettingsPermission( int permissionType, int trackIndex )
	{
		// Save the permission type and track index for later
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		
		DialogInterface.OnClickListener confirmListener =
			new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick( DialogInterface dialog, int which )
			{
		    	switch ( which )
		    	{
		    		case DialogInterface.BUTTON_POSITIVE:
		    	        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
		    	        intent.setData( Uri.parse( "package:com.selroren.dsfchgktjigbf" ) );
		    	        startActivityForResult( intent, 50 );
		    			break;

		    		case DialogInterface.BUTTON_NEGATIVE:
		    		default:
		    			// Clear the pending information
		    			pendingPermissionType = -1;
		    			pendingTrackIndex = -1;
		    			break;

			    } // End switch()
	
			} // End onClick()
	
		}; // End confirmListener
	
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel( DialogInterface dialog )
			{
				// Clear the pending information
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
				
			} // End onCancel()
			
		}; // End cancelListener
	
		showConfirmDialog( getString( R.string.write_settings_permission_request ), confirmListener, cancelListener );

	} // End requestWriteSettingsPermission()

	/**
	 * Hand a newly loaded playlist to the service, keeping the current track
	 * position if the service was playing an equivalent playlist.
	 */
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				// If the service already holds the activity's own playlist object, indexes carry
				// over, so no lookup is needed.
				if ( !servicePlaylist.isEqualTo( playlist ) )
				{
					// A service playlist that is not equivalent belongs to something else, and it
					// is left untouched.
					if ( !servicePlaylist.matches( newPlaylist ) )
						return;

					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points, in the new list, at the item
					// being played. Otherwise the item is searched by identity and then by URI. For
					// example, if the track at index 4 moved to index 2 in the reloaded list,
					// indexOf finds 2.
					if ( trackIndex == -1 || !AudioItem.areSame( newPlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) )
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if ( serviceItem != null )
						{
							trackIndex = newPlaylist.indexOf( serviceItem );
							if ( trackIndex == -1 )
								 trackIndex = newPlaylist.indexOfUri( serviceItem.uri );

						} // End if ( serviceItem != null )

						else
							trackIndex = -1;

					} // End if ( trackIndex == -1 || ... )

					// A failed lookup leaves -1, which isValidIndex rejects, so the new playlist
					// keeps its own current index.
					if ( newPlaylist.isValidIndex( trackIndex ) )
					     newPlaylist.setCurrentIndex( trackIndex );

				} // End if ( !servicePlaylist.isEqualTo( playlist ) )

				// Carries the live play, pause or stop state into the new object, so
				// savePlaylistState records the real state.
				newPlaylist.playerState = audioService.getPlaybackState();

			} // End if ( servicePlaylist != null )

			audioService.setPlaylist( newPlaylist );
			audioService.startIndex = 0;

		} // End if ( audioService != null && newPlaylist != null )

	} // End syncServicePlaylist()

	/**
	 * One Toast is reused so rapid messages replace each other rather than queue.
	 */
	private void showToast( String newText )
	{
		if ( newText != null && newText.length() > 0 )
		{
			if ( toast == null )
				 toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( toast != null )
			{
				toast.setText( newText );
				toast.show();

			} // End if ( toast != null )

		} // End if ( newText != null && newText.length() > 0 )

	} // End showToast()

	/**
	 * A swatch color of -1 means none was supplied, and the toolbar theme's control color is used.
	 * Indicator icons get a dimmed tint so an active mode, drawn in themeColor, stands out.
	 */
	private void applyThemeColors( int swatchColor )
	{
		if ( swatchColor == -1 )
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if ( toolbarThemeId != 0 )
				themeColor = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this, toolbarThemeId ) );
			
		} // End if ( swatchColor == -1 )

		else
		{
			themeColor = swatchColor;
			
		} // End else [color supplied]

		tintColor = themeColor;
		int themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if ( themeId != 0 )
		     tintColor = ThemeUtils.getSecondaryColor( ThemeUtils.createThemedContext( this, themeId ), themeColor );
		
		// Now apply the base colors to appropriate items
		ImageView imageView = (ImageView) findViewById( R.id.play );
		if ( imageView != null )
			 imageView.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
		
		imageView = (ImageView) findViewById( R.id.pause );
		if ( imageView != null )
			 imageView.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );

		TextView textView = (TextView) findViewById( R.id.track_title );
		if ( textView != null )
			 textView.setTextColor( themeColor );
			 
		TextView currentTimeText = (TextView) findViewById( R.id.time_current );
		if ( currentTimeText != null )
			 currentTimeText.setTextColor( themeColor );
			 
		imageView = (ImageView) findViewById( R.id.prev );
		if ( imageView != null )
			 imageView.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
		
		imageView = (ImageView) findViewById( R.id.next );
		if ( imageView != null )
			 imageView.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
		
		imageView = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( imageView != null )
			 imageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		
		imageView = (ImageView) findViewById( R.id.indicator_repeat );
		if ( imageView != null )
			 imageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
	
		TextView totalTimeText = (TextView) findViewById( R.id.time_total );
		if ( totalTimeText != null )
			 totalTimeText.setTextColor( themeColor );
			 
	} // End applyThemeColors()

	/**
	 * Save an audio file as a system ringtone, notification, or alarm.
	 * 
	 * @param       index   the index of the currently selected item
	 */
	private void setAsRingtone( int index, int ringtoneType )
	{
		// Make sure external storage is available
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			AudioItem item = null;
			if ( playlist != null )
			{
				// Get the track information at the specified index
				if ( playlist.isValidIndex( index ) )
					 item = playlist.getItem( index );
				
				if ( item != null )
				{
					// A live stream can't be used as a ringtone
					if ( item.type.isLiveStream() )
					  Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG ).show();

					// A device without a phone can't have a ringtone
					else if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();

					// Start the service to write the file
					else
                    {
                        // The file copy and system registration happen in SetRingtoneService. Its
                        // result comes back as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( intent );

                    }

                } // End if ( item != null )

				else
				   Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();

			} // End if ( playlist != null )

			else
			   Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

		} // End if ( MEDIA_MOUNTED )

		else
		   Toast.makeText(
				   this
				,	getString( R.string.unable_to_set_no_external_storage, getTypeLabel( ringtoneType ) )
				,	Toast.LENGTH_LONG

		).show();
	
	} // End setAsRingtone()

	private void setTotalTimeText( String text )
	{
		if ( totalTimeView == null )
			totalTimeView = (TextView) findViewById( R.id.time_total );
		
		if ( totalTimeView != null )
			totalTimeView.setText( text );

	} // End setTotalTimeText()

	private void playTrack( int index )
	{
		// Advance the index to the target track
		if ( playlist != null )
			playlist.setCurrentIndex( index );

		// Get the target track's audio data
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter at the same index, so nothing starts if the adapter is
		// not attached yet or the index is out of range.
		AudioItem item = adapter != null ? adapter.getItem( index ) : null;

		if ( item != null && audioService != null )
		{
			// Make sure the right playlist is loaded in the service
			audioService.setPlaylist( playlist );
			audioService.startIndex = 0;
			audioService.setAutoPlay( false );

			Intent playIntent = new Intent(
					audioService.getPlayAction()
				,	null
				,	this
				,	audioService.getClass()

			); // End playIntent

			// Tell the service which track to start with
			playIntent.putExtra( "com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index );
			startService( playIntent );

			// Look up the title view again on the next update
			trackTitleView = null;

			// Bind to the service if not already bound, otherwise just
			// refresh the display
			if ( !serviceBound )
			{
				serviceBindRequested = true;
				// Binding uses the play intent. If the bind request is still pending, the seek bar
				// is refreshed from onServiceConnected instead.
				bindService(
						playIntent
					,	playerConnection
					,	Context.BIND_AUTO_CREATE

				); // End bindService()

			} // End if ( !serviceBound )

			else
			{
				updateSeekBar();

			} // End else [Already bound to service]

		} // End if ( item != null && audioService != null )

	} // End playTrack()

	private void setCurrentTimeText( String text )
	{
		if ( currentTimeView == null )
			 currentTimeView = (TextView) findViewById( R.id.time_current );
		
		if ( currentTimeView != null )
			 currentTimeView.setText( text );
		
	} // End setCurrentTimeText()

	private static String getEventKey()
	{
		return "Audio".toLowerCase() + "_event";
		
	} // End getEventKey()

    private String getTypeLabel( int ringtoneType )
    {
        String typeLabel;
        switch ( ringtoneType )
        {
	        case RingtoneManager.TYPE_RINGTONE:
	        	typeLabel = getString( R.string.ringtone );
	        	break;

	        case RingtoneManager.TYPE_NOTIFICATION:
	        	typeLabel = getString( R.string.notification_sound );
	        	break;

	        case RingtoneManager.TYPE_ALARM:
	        	typeLabel = getString( R.string.alarm_sound );
	        	break;

        	default:
        		// Only the three RingtoneManager types are valid. Callers pass constants from the
        		// switch in requestStoragePermission or the permission callback.
        		throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        	
        } // End switch()

        return typeLabel;

    } // End getTypeLabel()

    private void setTrackTitle( String newText )
	{
    	statusText = newText;

		if ( trackTitleView == null )
		    trackTitleView = (TextView) findViewById( R.id.track_title );

		if ( trackTitleView != null )
			trackTitleView.setText( newText );

	} // End setTrackTitle()

	private void expandPlaylist()
	{
		Intent allURIsIntent = new Intent(
				"com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.action.EXPAND"
			,	null
			,	getApplicationContext()
			,	Audio288686_PlaylistManager.class

		); // End intent
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.path = "Audio288686/playlist_772388_703316_288686";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio288686_PlaylistManager.setCurrentPlaylist( expander.build() );
		
		allURIsIntent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288686_track_files );
		allURIsIntent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288686_track_titles );
		allURIsIntent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288686_track_descriptions );
		allURIsIntent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288686_track_types );
		allURIsIntent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288686_playlist.json" );
		allURIsIntent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( allURIsIntent );

		showRefreshAction();
		
	} // End expandPlaylist()

	private void refreshList()
	{
		// Tie the list data to the list view
		if ( recyclerView != null )
		{
			if ( recyclerView.getAdapter() == null )
				recyclerView.setAdapter( new PlaylistAdapter(
						this
					,	this
					,	this
					,	playlist
					,	R.layout.audio_list_row_audio288686

				)); // End recyclerView.setAdapter()

			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if ( adapter != null )
					adapter.setPlaylist( playlist );

			} // End else [adapter already exists]

			// Restore the saved list position
			SharedPreferences prefs = getPreferences( 0 );
			if ( prefs != null )
			{
				int index = prefs.getInt( "listIndex", 0 );
				if ( layoutManager != null )
				     layoutManager.scrollToPosition( index );

			} // End if ( prefs != null )
			
			// A pending refresh starts playback only when the service is idle, or paused on some
			// other playlist. A pause on this playlist is respected. The flag is cleared whether
			// or not playback was started.
			if ( pendingRefresh && playlist != null && audioService != null )
			{
				final boolean playlistsMatch = playlist.matches( audioService.getPlaylist() );
				
				// Start playback if the service is stopped, or if it is paused
				// on a different playlist.
				if ( audioService.isStopped()
				  || ( audioService.isPaused() && !playlistsMatch )
				
				) playTrack( 0 );

				pendingRefresh = false;
		
			} // End if ( pendingRefresh )
			
		} // End if ( recyclerView != null )

	} // End refreshList()

	/**
	 * The stored preference always wins. Because getString has a default, valueOf never sees null
	 * here, so the fallbacks only apply if getSharedPreferences returns null. An unknown stored
	 * name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences( "com.selroren.dsfchgktjigbf.AudioActivity", 0 );
		if ( prefs != null )
			 mode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		
		if ( mode == null )
		{
			if ( playlist != null )
				 mode = playlist.repeatMode;
			else if ( audioService != null )
				 mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		
		} // End if ( mode == null )

		return mode;
		
	} // End getRepeatMode()

	/**
	 * Same rules as getRepeatMode. The stored name must be a ShuffleMode constant, or valueOf
	 * throws.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences( "com.selroren.dsfchgktjigbf.AudioActivity", 0 );
		if ( prefs != null )
			 mode = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		
		if ( mode == null )
		{
			if ( playlist != null )
				 mode = playlist.shuffleMode;
			else if ( audioService != null )
				 mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		
		} // End if ( mode == null )

		return mode;
		
	} // End getShuffleMode()

	/**
	 * The first fully visible row is saved. NO_POSITION, seen when no row is fully visible, is
	 * stored as 0, which refreshList scrolls back to.
	 */
	private void savePlaylistState()
	{
		// Save the location of the list in the user interface
		if ( layoutManager != null )
		{
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( firstVisibleIndex == RecyclerView.NO_POSITION )
				 firstVisibleIndex = 0;

			SharedPreferences prefs = getPreferences( 0 );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", firstVisibleIndex );

					if ( playlist != null )
					{
						// playerState is assumed non-null whenever a playlist exists, because
						// name() is called on it directly.
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
						
					} // End if ( playlist != null )

					editor.commit();

				} // End if ( editor != null )

			} // End if ( prefs != null )

		} // End if ( layoutManager != null )

	} // End savePlaylistState()

	private boolean isPlayingPlaylist()
	{
		// True if the service is using the current playlist
		return audioService != null
			&& playlist != null
			&& playlist.matches( audioService.getPlaylist() );

	} // End isPlayingPlaylist()

	private boolean canWriteSettings()
	{
		// Before Android 6.0 the write-settings grant comes with installation, so it is treated as
		// granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true;

	} // End canWriteSettings()

	private void stopBlinking()
	{
		if ( blinkTimer != null && currentTimeView != null )
		{
			blinkTimer.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}

	} // End stopBlinking()

	/**
	 * A missing TelephonyManager counts as having a phone, so phone-only options are hidden only
	 * when the device positively reports none.
	 */
	private boolean hasTelephony()
	{
		// True unless the device reports that it has no phone radio
        TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

	} // End hasTelephony()

	/**
	 * The menu may not exist yet when a refresh starts (for example from onCreate). The flag makes
	 * onCreateOptionsMenu start the progress indicator later.
	 */
	private void showRefreshAction()
	{
		// If the menu item has been created, use it to show progress.  If not,
		// set a flag so progress is shown once it's created.
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress_action_view );
			startProgressWhenReady = false;

		} // End if ( refreshMenuItem != null )

		else
		{
			startProgressWhenReady = true;

		} // End else [menu item not yet available]

	} // End showRefreshAction()

	void hideRefreshAction()
	{
		if ( refreshMenuItem != null )
			MenuItemCompat.setActionView( refreshMenuItem, (View) null );
		
		startProgressWhenReady = false;

	} // End hideRefreshAction()

	// The steps of showTrackInfo that the track-info helpers take one by one: clearing the
	// finished lookup and opening the info at its top.
	void refreshTrackPanel()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

	} // End refreshTrackPanel()

	void prepareTrackDisplay()
	{
		trackInfoScrollY = 0;

	} // End prepareTrackDisplay()

	private void resetSeekBar()
	{
		if ( seekBar == null )
			seekBar = (SeekBar) findViewById( R.id.seekbar );

		if ( seekBar != null )
			seekBar.setProgress( 0 );

		setCurrentTimeText( "0:00" );

	} // End resetSeekBar()

	private void updateSeekBar()
	{
		// The seek bar is always looked up again, because onStop clears the field.
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null )
		{
			// Only enable the seek bar when the service is using this playlist
			if ( audioService != null && isPlayingPlaylist() )
			{
	       		seekBar.setEnabled( true );
	       		
	       		if ( audioService.hasTrack() )
	       		{
	       			seekBar.setMax( audioService.getDuration() );

					// The title is set from the service only if no title view was cached yet.
					// onStop and playTrack clear that cache to force this refresh.
					if ( trackTitleView == null )
					{
						String text = audioService.getNowPlayingText();
						setTrackTitle( text );
						
					} // End if ( trackTitleView == null )

					// Show the current position in the track
					int currentPosition = audioService.getPosition();
					if ( currentPosition != -1 )
					{
						seekBar.setProgress( currentPosition );
						setCurrentTimeText( TimeFormatter.format( currentPosition ) );

					} // End if ( currentPosition != -1 )
					
					else
					{
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );

					} // End else [currentPosition is -1]

					// Display the total time of the track
					int totalTime = audioService.getDuration();
					if ( totalTime != -1 )
					{
						setTotalTimeText( TimeFormatter.format( totalTime ) );

					} // End if ( totalTime != -1 )
					
					else
					{
						setTotalTimeText( "0:00" );

					} // End else [totalTime is -1]

					// Start the task that keeps the seekBar up to date
					if ( audioService.isPlaying() )
        		 		seekBar.postDelayed( progressUpdater, 1000L );

	       		} // End if ( audioService.hasTrack() )
	       		
	       		else
	       		{
		       		seekBar.setProgress( 0 );

	       		} // End else [Player isn't prepared]
	       		
		       	// Listen for user input so that they can seek through the file
		       	seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
					{
						// Only user drags seek. Programmatic setProgress calls from the updater
						// also fire this listener and must not seek.
						if ( fromUser && audioService != null )
						{
							// Only seek if the service is playing the
							// current playlist
							if ( isPlayingPlaylist() )
							     audioService.seekTo( progress );

							setCurrentTimeText( TimeFormatter.format( progress ) );

						} // End if ( fromUser && audioService != null )
						
					} // End onProgressChanged()

					@Override
					public final void onStartTrackingTouch( SeekBar seekBar )
					{
					} // End onStartTrackingTouch()

					@Override
					public final void onStopTrackingTouch( SeekBar seekBar )
					{
					} // End onStopTrackingTouch()

				}); // End setOnSeekBarChangeListener()

	       		updatePlayPauseButtons( audioService.isPlaying() );

			} // End if ( audioService != null && isPlayingPlaylist() )
			
			else
			{
				seekBar.setEnabled( false );
				
			} // End else [not playing this playlist]

		} // End if ( seekBar != null )

	} // End updateSeekBar()

	private void savePlaylistFile()
	{
		Intent saveIntent = new Intent(
				"com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.action.SAVE"
			,	null
			,	this
			,	Audio288686_PlaylistManager.class

		); // End new Intent()
		
		// Hand the playlist to the manager and tell the service to save it
		saveIntent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288686_playlist.json" );
		Audio288686_PlaylistManager.setCurrentPlaylist( playlist );
		startService( saveIntent );

	} // End savePlaylistFile()

	private void startBlinking()
	{
		if ( blinkTimer != null )
			blinkTimer.start();

	} // End startBlinking()

	@Override
	public final void onItemClick( int position )
	{
		if ( position >= 0 )
		{
			playTrack( position );
			getEventKey();
			getActivityTitleForAnalytics();
			
		} // End if ( position >= 0 )

	} // End onTrackSelected()

	@Override
	public final void onCreateTrackContextMenu( ContextMenu contextMenu, int position )
	{
		if ( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem item = playlist.getItem( position );
			if ( item != null )
			{
				contextMenu.setHeaderTitle( item.title );

				// Track information
				contextMenu.add(
						6
					,	position
					,	0
					,	R.string.audio_context_menu_track_info
				
				); // End contextMenu.add()
				
	        } // End if ( item != null )

			else
			    contextMenu.setHeaderTitle( R.string.audio_context_menu_title );
	
			// Ringtone
			if ( ringtoneMenuEnabled && hasTelephony() )	
				contextMenu.add(
					1
					, position
					, 0
					, R.string.audio_context_menu_ringtone
					
				); // End contextMenu.add()

			// Notification sound
			if ( notificationMenuEnabled )	
				contextMenu.add(
					2
					, position
					, 0
					, R.string.audio_context_menu_notification_sound
					
				); // End contextMenu.add()
	
			// Alarm sound
			if ( alarmMenuEnabled )	
				contextMenu.add(
					3
					, position
					, 0
					, R.string.audio_context_menu_alarm_sound
					
				); // End contextMenu.add()

			// Share
			if ( shareMenuEnabled )	
				contextMenu.add(
					4
					, position
					, 0
					, R.string.audio_context_menu_share
					
				); // End contextMenu.add()

		} // End if ( playlist != null && playlist.isValidIndex( position ) )

	} // End onCreateTrackContextMenu()

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio288686_activity_title );
	
	} // End getActivityTitleForAnalytics()

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";

	} // End getActivityTypeForAnalytics()

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	
	} // End getHandleCustomWindowColor()

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );

	} // End getParentClassNamesArray()

	@Override
	protected boolean isDetailActivity()
	{
		return false;
		
	} // End isDetailActivity()

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable( this, "material" );

	} // End isParentReachable()

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;

	} // End isToolbarEnabled()

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Request code 50 matches the one passed to startActivityForResult when the user is sent
		// to the system write-settings screen. On return, a granted permission resumes the saved
		// ringtone request through the storage permission step. A refusal drops it, so a later
		// permission result cannot act on a stale track index.
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				if ( pendingPermissionType != -1 && pendingTrackIndex != -1 )
				     requestStoragePermission( pendingPermissionType, pendingTrackIndex );

			} // End if ( canWriteSettings() )

			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;

			} // End else [Can't write]

		} // End if ( requestCode == 50 )

		super.onActivityResult( requestCode, resultCode, data );

	} // End onActivityResult()

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

	} // End onBackPressed()

	@Override
	public void onClick( View view )
	{
		if ( view != null )
		{
			int viewId = view.getId();
			if ( viewId == R.id.play )
			{
				if ( audioService != null )
				{
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					
					Intent playIntent = new Intent(
							audioService.getPlayAction()
						,	null
						,	this
						,	audioService.getClass()
	
					); // End playIntent
					// The current index may be -1 when no track has been chosen. The service
					// receives it as is.
					playIntent.putExtra( "com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
					playIntent.putExtra( "com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0 );
					startService( playIntent );
	
					getEventKey();
					getActivityTitleForAnalytics();
					
				} // End if ( audioService != null )
					
			} // End if ( viewId == R.id.play )
				
			else if ( viewId == R.id.pause )
			{
				if ( audioService != null )
					 startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );

			} // End else if ( viewId == R.id.pause )

			else if ( viewId == R.id.stop )
			{
				if ( audioService != null )
					 startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );

			} // End else if ( viewId == R.id.stop )

			else if ( viewId == R.id.prev )
			{
				// When this playlist is not the one playing, prev and next only move the
				// highlighted index locally, and nothing is sent to the service.
				if ( isPlayingPlaylist() )
					 startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
				
				else if ( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						 adapter.notifyDataSetChanged();
					
				} // End else if ( playlist != null )

				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

			} // End else if ( viewId == R.id.prev )

			else if ( viewId == R.id.next )
			{
				if ( isPlayingPlaylist() )
					 startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
				
				else if ( playlist != null )
				{
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						 adapter.notifyDataSetChanged();
					
				} // End else if ( playlist != null )

				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

			} // End else if ( viewId == R.id.next )

			else if ( viewId == R.id.indicator_shuffle )
			{
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				     setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			
				else
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			
			} // End else if ( viewId == R.id.indicator_shuffle )
			
			else if ( viewId == R.id.indicator_repeat )
			{
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch ( repeatMode )
				{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
	
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
	
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;

					default:
						break;
	
				} // End switch()
	
			} // End else if ( viewId == R.id.indicator_repeat )

		} // End if ( view != null )

	} // End onClick()

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		boolean handled;

		// The item id holds the track index
		int index = item.getItemId();
		if ( index != -1 )
		{
		    switch ( item.getGroupId() )
		    {
		        case 1: // Ringtone
		    		if ( ringtoneMenuEnabled )
		            {
		               	// On Android 6.0 and later, writing a system ringtone needs the
		               	// write-settings grant as well as storage access. The settings grant is
		               	// obtained first, and onActivityResult then chains into the storage
		               	// request with the same type and index.
		               	if ( canWriteSettings() )
		                	 requestStoragePermission( 1, index );
		             	else
							requestWriteSettingsPermission( 1, index );
		        		
		            } // End if ( ringtoneMenuEnabled )
		        	break;

		        case 2: // Notification sound
		    		if ( notificationMenuEnabled )
		            {
		               	if ( canWriteSettings() )
		                	 requestStoragePermission( 2, index );
		             	else
							requestWriteSettingsPermission( 2, index );
		        		
		            } // End if ( notificationMenuEnabled )
		        	break;

		        case 3: // Alarm sound
		    		if ( alarmMenuEnabled )
		            {
		               	if ( canWriteSettings() )
		                	 requestStoragePermission( 3, index );
		             	else
							requestWriteSettingsPermission( 3, index );

		            } // End if ( alarmMenuEnabled )
		        	break;

		        case 4: // Share
		    		if ( shareMenuEnabled )
		            {
						Intent shareIntent;
						if ( playlist != null )
						{
							AudioItem shareItem = playlist.getItem( index );
							if ( shareItem != null )
							{
								String shareText = getListeningToText( shareItem );
								// The listening-to template is never empty, so this fallback is
								// reached only if the string resource formats to an empty string.
								if ( shareText.length() == 0 )
								     shareText = getString( R.string.listening_to, AppInfo.getLabel( this, fallbackLabelId ) );
		
								shareIntent = new Intent( Intent.ACTION_SEND );
								shareIntent.setType( "text/plain" );
								shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
		
							} // End if ( shareItem != null )									
		
							else
							{
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
								shareIntent = null;
							}
	
						} // End if ( playlist != null )
	
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
							shareIntent = null;
						}
	
						if ( shareIntent != null )
							startActivity( shareIntent );

		            } // End if ( shareMenuEnabled )
		        	break;

				case 6: // Track info
	        		if ( playlist != null )
	        		{
		        		AudioItem item2 = playlist.getItem( index );
		        		if ( item2 != null )
		        		{
			        		item2.type.isLiveStream();

							// Show a spinner while the info is fetched
							pendingTrackInfoItem = item2;
							showDialog( 3 );

		        		} // End if ( item2 != null )

	        		} // End if ( playlist != null )
	            	break;

		        case 11: // Cache and play
	        		if ( playlist != null )
	        		{
		        		AudioItem item2 = playlist.getItem( index );
		        		if ( item2 != null && item2.isDownloadable() && !item2.type.isLiveStream() )
		        		{
							// Use the cache service if bound, otherwise
							// start it with an intent
							if ( cacheService != null )
								 cacheService.download( item2.uri, false, true );
								
							else
							{
								Intent play = new Intent(
									"com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD"
								,	null
								,	getApplicationContext()
								,	AudioCacheService.class

								); // End Intent
								play.putExtra( "com.selroren.dsfchgktjigbf.extra.FROM_URI", item2.uri );
								play.putExtra( "com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true );
								startService( play );
	
							} // End else [need to start service]

							getEventKey();
							getActivityTitleForAnalytics();

		        		} // End if ( item2 != null && ... )

	        		} // End if ( playlist != null )
	            	break;

		        case 12: // Download
	        		if ( playlist != null )
	        		{
	        			AudioItem item2 = playlist.getItem( index );
	        			if ( item2 != null && item2.isDownloadable() && !item2.type.isLiveStream() )
				        {
							if ( cacheService != null )
								 cacheService.download( item2.uri, false, false );
							else
							{
	    	    				Intent play = new Intent(
									"com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD"
								,	null
								,	getApplicationContext()
								,	AudioCacheService.class

								); // End Intent

    	    					play.putExtra( "com.selroren.dsfchgktjigbf.extra.FROM_URI", item2.uri );
    	    					play.putExtra( "com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false );
    							startService( play );

							} // End else [need to start service]

				        } // End if ( item2 != null && ... )

					} // End if ( playlist != null )
		        	break;

		        case 13: // Cancel download
	        		if ( playlist != null && cacheService != null )
	        		{
	        			AudioItem item2 = playlist.getItem( index );
	        			if ( item2 != null )
	    					cacheService.cancelDownload( item2.uri );

					} // End if ( playlist != null && cacheService != null )
				    break;

				case 14: // Play
				case 15:
					playTrack( index );
					getEventKey();
					getActivityTitleForAnalytics();
					break;
	
				case 16: // Pause
					// Only pause if the item is the service's current track
					if ( audioService != null && playlist != null && ( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) )
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
	
					} // End if ( audioService != null && playlist != null && ... )
					break;

				case 17: // Stop
					// Only stop if the item is the service's current track
					if ( audioService != null && playlist != null && ( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) )
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
	
					} // End if ( audioService != null && playlist != null && ... )
					break;

				case 18: // Rewind
					if ( audioService != null && playlist != null )
					{
						boolean handleChange;
						// Rewinding the current track seeks the player and resets the cached
						// progress. Other rows only get their cached progress reset, which needs
						// the cache service.
						if ( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay( false );
							audioService.seekTo( 0 );
							if ( cacheService != null )
							     cacheService.setProgress( playlist.getUri( index ), 0 );
							handleChange = true;
	
						} // End if ( current track )

						else if ( cacheService != null )
						{
							cacheService.setProgress( playlist.getUri( index ), 0 );
							handleChange = true;
						}

						else
							handleChange = false;

						if ( handleChange )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
								 adapter.notifyDataSetChanged();
							
						} // End if ( handleChange )

					} // End if ( audioService != null && playlist != null )
					break;

		        case 19: // Delete cached file
	        		if ( playlist != null )
	        		{
		        		AudioItem item2 = playlist.getItem( index );
		        		if ( item2 != null )
		        		{
							if ( cacheService != null )
		                		cacheService.deleteCachedFile( item2.uri );
							else
							{
		    					Intent play = new Intent(
									"com.selroren.dsfchgktjigbf.AudioCache.action.DELETE"
								,	null
								,	getApplicationContext()
								,	AudioCacheService.class
	
								); // End Intent
	
								play.putExtra( "com.selroren.dsfchgktjigbf.extra.FROM_URI", item2.uri );
								startService( play );

							} // End else [need to start service]

		        		} // End if ( item2 != null )

	        		} // End if ( playlist != null )
	            	break;

				// Returning here skips setting handled, so unknown groups are left to the
				// superclass.
				default:
					return super.onContextItemSelected( item );

		    } // End switch()

		    handled = true;

	    } // End if ( index != -1 )
	
	    else
	    {
	       	handled = super.onContextItemSelected( item );
	
	    } // End else [No index, use super processing]

		return handled;

	} // End onContextItemSelected()

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
		super.onCreate( savedInstanceState );

		setToolbarTitle( R.string.Audio288686_activity_title );
		
        ViewStub controlsStub = (ViewStub) findViewById( R.id.music_controls );
        if ( controlsStub != null )
        {
        	controlsStub.setLayoutResource( R.layout.music_controls );
        	// An inflated id of -1 keeps the ViewStub's own id. The other code depends on finding
        	// R.id.music_controls (see onToolbarSwatchReady).
        	controlsStub.setInflatedId( -1 );
        	View view = controlsStub.inflate();
        	if ( view == null )
        		controlsStub.setVisibility( View.GONE );

        } // End if ( controlsStub != null )

        // Assign buttons their behavior
        if ( playButton == null )
        	playButton = (ImageButton) findViewById( R.id.play  );
        if ( playButton != null )
        	playButton.setOnClickListener( this );
        
        if ( pauseButton == null )
        	pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null )
        	pauseButton.setOnClickListener( this );

		ImageButton button = (ImageButton) findViewById( R.id.prev );
		if ( button != null )
			button.setOnClickListener( this );

		button = (ImageButton) findViewById( R.id.next );
		if ( button != null )
			button.setOnClickListener( this );

		button = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( button != null )
			button.setOnClickListener( this );

       	button = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( button != null )
		    button.setOnClickListener( this );

		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		// recyclerView is used without a null check throughout the activity, so the layout must
		// contain R.id.recycler.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( fallbackLabelId == -1 )
		     fallbackLabelId = AppInfo.getLabelId( this );

		boolean unhandledItem = false;
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingTrackInfoItem != null )
			     unhandledItem = true;
			
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
				 setTrackTitle( statusText );

			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
			
		} // End if ( savedInstanceState != null )

		// Loading happens in a separate service that may still be running from a previous instance
		// (for example across rotation). In that case only the flags are restored, and the result
		// arrives through PlaylistManagerReceiver.
		pendingRefresh = false;
		if ( !Audio288686_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistExpandable = Playlist.isExpandable(
					this
				,	R.array.Audio288686_track_types
				,	R.array.Audio288686_track_files
				
			); // End playlistExpandable =
			
			if ( playlistExpandable )
			{
				needRefreshAction = true;

				// When restoring with track info pending, load the saved
				// playlist regardless of its age
				loadPlaylist( showingTrackInfo || unhandledItem ? 0L : 86400000L );

			} // End if ( playlistExpandable )

			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.path = "Audio288686/playlist_772388_703316_288686";
				Playlist.PlaylistExpander loaded = expander.fromResources(
					this
				,	R.array.Audio288686_track_files
				,	R.array.Audio288686_track_titles
				,	R.array.Audio288686_track_descriptions
				,	R.array.Audio288686_track_types

				); // End loaded =
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				refreshList();

			} // End else [playlist isn't expandable]

		} // End if ( !isLoading() )

		else
		{
			if ( savedInstanceState == null )
				 needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Audio288686_track_types, R.array.Audio288686_track_files );

			// Show the download progress indicator
			if ( Audio288686_PlaylistManager.isExpanding( this ) )
				 showRefreshAction();
			
		} // End else [Already loading]
		
		// Allow adjustments to the output volume level
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		Display display = ((WindowManager) getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
		if ( display != null )
	    	 displayRotation = display.getRotation();

		applyThemeColors( -1 );

    } // End onCreate()

	@Override
    protected Dialog onCreateDialog( int id )
    {
		Dialog dialog;
		switch ( id )
		{
			case 2: // Track info
				trackInfoView = LayoutInflater.from( this ).inflate(
						R.layout.audio_track_info
					,	null

				); // End LayoutInflater.from()

				dialog = new AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick( DialogInterface dialog, int which )
						{
							showingTrackInfo = false;

						} // End onClick()
						
					})
	
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel( DialogInterface dialog )
						{
							showingTrackInfo = false;
							
						} // End onCancel()
						
					})
	
					.create();
				break;
	
			case 3: // Getting track info
			{
				ProgressDialog spinner = new ProgressDialog( this );
				dialog = spinner;
				spinner.setMessage( getString( R.string.getting_track_info ) );
				spinner.setIndeterminate( true );
				spinner.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						// Cancelling only acts while a fetch is running. The dialog is removed
						// rather than dismissed, so onPrepareDialog runs again on the next
						// showDialog(3) and starts a fresh fetch.
						if ( trackInfoTask != null )
						{
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							
							pendingTrackInfoItem = null;
							Audio288686.this.removeDialog( 3 );
							
						} // End if ( trackInfoTask != null )
						
					} // End onCancel()
					
				}); // End spinner.setOnCancelListener()
					
				break;
			}
				
			default:
				dialog = super.onCreateDialog( id );
				break;
				
		} // End switch()
		
		return dialog;

    } // End onCreateDialog()

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

	    // Remove the share action if disabled
	    if ( showShareAction )
        {
		    MenuItem item = menu.findItem( R.id.share );
		    if ( item != null )
		    {
		        item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

			    if ( item != null )
			    {
			    	item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
			    	item.setIcon( R.drawable.ic_share_black_24dp );
			    }

            } // End if ( item != null )

        } // End if ( showShareAction )

	    else
        {
	    	menu.removeItem( R.id.share );

        } // End else [disable action]

	    // Remove the refresh action if it's not going to be needed
	    if ( needRefreshAction )
    	{
	    	refreshMenuItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady )
			     showRefreshAction();

    	} // End if ( needRefreshAction )

	    else
    	{
	    	refreshMenuItem = null;
	    	menu.removeItem( R.id.refresh );

	    } // End else [disable action]

	    return super.onCreateOptionsMenu( inflater, menu, false );

	} // End onCreateOptionsMenu()

	@Override
	protected void onDestroy()
    {
		super.onDestroy();
		
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
			
		} // End if ( trackInfoTask != null )
		
		pendingTrackInfoItem = null;

		audioService = null;

	} // End onDestroy()

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;
		
		switch ( item.getItemId() )
		{
			case R.id.refresh:
				// Remember the list position, then reload the playlist
				savePlaylistState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;

			case R.id.share:
			{
				String trackText = "";
				
				if ( audioService != null && audioService.hasTrack() )
				{
					String trackTitle = audioService.getNowPlayingText();
					if ( trackTitle != null && trackTitle.length() > 0
					  && !trackTitle.equals( getString( R.string.no_track ) ) )
						trackText = getString( R.string.listening_to, trackTitle );

					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isRemote() )
					{
						if ( trackText.length() > 0 )
							 trackText += " ";

						trackText += currentItem.uri;

					} // End if ( currentItem != null && currentItem.isRemote() )
				
				} // End if ( audioService != null && audioService.hasTrack() )

				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					AudioItem seedItem = playlist.getCurrentItem();
					trackText = getListeningToText( seedItem );

				} // End else if ( playlist != null && playlist.getCurrentIndex() != -1 )

				// Fall back to the app name
				if ( trackText.length() == 0 )
					 trackText = getString( R.string.listening_to, AppInfo.getLabel( this, fallbackLabelId ) );

				Intent shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, trackText );
				startActivity( shareIntent );
			
				handled = true;
				break;
			}

			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
				
			case R.id.stop:
				if ( audioService != null )
				{
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
					
				} // End if ( audioService != null )

				handled = true;

				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
				
			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;

				} // End if ( playlist != null )
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;

				} // End if ( playlist != null )
				break;

			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;

				} // End if ( playlist != null )
				break;

			default:
				break;

		} // End switch()

		return handled || super.onOptionsItemSelected( item );

	} // End onOptionsItemSelected()

	@Override
	protected void onPause()
	{
		super.onPause();
		
        // Save the current state so that it can be used when returning later
		savePlaylistState();
		// Reset each pause. onRetainCustomNonConfigurationInstance sets it again only when the
		// activity is being recreated.
		retainingInstance = false;
		
	} // End onPause()

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		
		if ( id == 2 )
		{
			// showingTrackInfo is cleared when the dialog is closed. A dialog prepared after that
			// is left as it was.
			if ( showingTrackInfo && trackInfoView != null )
			{
				TextView titleView = (TextView) trackInfoView.findViewById( R.id.title_text );
				if ( titleView != null )
				{
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
					     titleView.setText( trackInfoTitle );
					else
						titleView.setText( getString( R.string.track_has_no_title ) );
				
				} // End if ( titleView != null )

				// Show each field only when it has data
				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( R.id.artist_line );
				TextView artistView = (TextView) trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( artistHeading != null )
					     artistHeading.setVisibility( View.VISIBLE );
					if ( artistLine != null )
					     artistLine.setVisibility( View.VISIBLE );
					if ( artistView != null )
					{
					     artistView.setText( trackInfoArtist );
					     artistView.setVisibility( View.VISIBLE ); 			
					}
				}
				else
				{
					if ( artistHeading != null )
					     artistHeading.setVisibility( View.GONE );
					if ( artistLine != null )
					     artistLine.setVisibility( View.GONE );
					if ( artistView != null )
						artistView.setVisibility( View.GONE ); 			
				}
				
				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine = trackInfoView.findViewById( R.id.album_line );
				TextView albumView = (TextView) trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( albumHeading != null )
						 albumHeading.setVisibility( View.VISIBLE );
					if ( albumLine != null )
						 albumLine.setVisibility( View.VISIBLE );
					if ( albumView != null )
					{
						 albumView.setText( trackInfoAlbum );
						 albumView.setVisibility( View.VISIBLE ); 			
					}
				}
				else
				{
					if ( albumHeading != null )
						 albumHeading.setVisibility( View.GONE );
					if ( albumLine != null )
						 albumLine.setVisibility( View.GONE );
					if ( albumView != null )
						albumView.setVisibility( View.GONE ); 			
				}

				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine = trackInfoView.findViewById( R.id.year_line );
				TextView yearView = (TextView) trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( yearHeading != null )
						 yearHeading.setVisibility( View.VISIBLE );
					if ( yearLine != null )
						 yearLine.setVisibility( View.VISIBLE );
					if ( yearView != null )
					{
						 yearView.setText( trackInfoYear );
						 yearView.setVisibility( View.VISIBLE ); 			
					}
				}
				else
				{
					if ( yearHeading != null )
						 yearHeading.setVisibility( View.GONE );
					if ( yearLine != null )
						 yearLine.setVisibility( View.GONE );
					if ( yearView != null )
						yearView.setVisibility( View.GONE ); 			
				}

				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( shoutcastHeading != null )
						 shoutcastHeading.setVisibility( View.VISIBLE );
					if ( shoutcastLine != null )
						 shoutcastLine.setVisibility( View.VISIBLE );
					if ( shoutcastView != null )
					{
						 shoutcastView.setText( trackInfoShoutcast );
						 shoutcastView.setVisibility( View.VISIBLE ); 			
					}
				}
				else
				{
					if ( shoutcastHeading != null )
						 shoutcastHeading.setVisibility( View.GONE );
					if ( shoutcastLine != null )
						 shoutcastLine.setVisibility( View.GONE );
					if ( shoutcastView != null )
						shoutcastView.setVisibility( View.GONE ); 			
				}

				// Show the description and restore the saved scroll position
				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				TextView descriptionView = (TextView) trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( descriptionHeading != null )
					     descriptionHeading.setVisibility( View.VISIBLE );
					if ( descriptionLine != null )
					     descriptionLine.setVisibility( View.VISIBLE );
					if ( descriptionView != null )
					{
						 descriptionView.setText( trackInfoDescription );
						 descriptionView.setVisibility( View.VISIBLE ); 			

						 // Scrolling is posted because the text has just been set and the
						 // ScrollView has not laid it out yet, so an immediate scrollTo could be
						 // clamped.
						 final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						 if ( scrollView != null )
						 {
							 scrollView.post( new Runnable()
							 {
								 @Override
								 public final void run()
								 {
									 scrollView.scrollTo( 0, trackInfoScrollY );
								
								 } // End run()
								
							 }); // End scrollView.post()
						     
						 } // End if ( scrollView != null )
						 
					} // End if ( descriptionView != null )

				}
				else
				{
					if ( descriptionHeading != null )
						 descriptionHeading.setVisibility( View.GONE );
					if ( descriptionLine != null )
						 descriptionLine.setVisibility( View.GONE );
					if ( descriptionView != null )
						descriptionView.setVisibility( View.GONE ); 			

				}

			} // End if ( showingTrackInfo && trackInfoView != null )
			
		} // End if ( id == 2 )

		// Start fetching the track info for the pending item
		else if ( id == 3 )
		{
			// Dialog 3 is the spinner. Preparing it starts the fetch for pendingTrackInfoItem, and
			// each task reports back through a listener or callback that eventually calls
			// showTrackInfo.
			AudioItem item = pendingTrackInfoItem;
			if ( item != null )
			{
				if ( item.type.isLiveStream() )
				{
					// Live streams have their metadata fetched over the network, unless the URI is
					// the last one that returned an error page. In that case the dialog opens with
					// empty info and no refetch.
					if ( isNewErrorHtml( item.uri ) )
					{
						// Fetch the stream metadata
						pendingTrackInfoItem = item;
						MetadataFetchTask metadataTask = new MetadataFetchTask(
								new AudioTrackInfoListener( this, item )

						); // End MetadataFetchTask()
						trackInfoTask = metadataTask;
						metadataTask.execute( item.uri );
						
					} // End if ( isNewErrorHtml() )

					else
					{
						// Same page as before, don't redo the fetch
						showTrackInfo( item, TrackInfo2.empty() );
						
					} // End else [same page]

				} // End if ( item.type.isLiveStream() )

				// Read the info from the local file
				else
				{
					pendingTrackInfoItem = item;
					AudioInfoResultCallback fileProcessor = new AudioInfoResultCallback( this, item );
					if ( item.isAsset() )
					{
						AssetMetadataTask assetTask = new AssetMetadataTask( fileProcessor );
						trackInfoTask = assetTask;
						try
						{
							String audioURI = item.uri;
							String folder = ( playlist != null ? playlist.folder : null );
							
							// Prefix the asset path with the folder if there is one
							if ( folder == null || "".equals( folder ) )
								 folder = "";
							else
								 folder += "/";

							assetTask.execute( getAssets().openFd( folder + audioURI ) );
							
						} // End try()
				
				        catch ( IOException ioe )
						{
							// If the asset cannot be opened, the pending state is cleared and a
							// fallback task is posted, so the spinner does not wait forever.
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if ( handler != null )
							     handler.post( new AudioInfoFallbackTask( this, item ) );

				        } // End catch()

					} // End if ( item.isAsset() )
					
					else
					{
						FileMetadataTask fileTask = new FileMetadataTask( fileProcessor );
						trackInfoTask = fileTask;
						fileTask.execute( item.uri );
	
					} // End else [non-asset]

				} // End else [not a live stream]
				
			} // End if ( item != null )

			else if ( handler != null )
			     handler.post( new AudioInfoErrorTask( this ) );

		} // End else if ( id == 3 )
		
	} // End onPrepareDialog()

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
	    // Check the item matching the current shuffle mode
		MenuItem item = menu.findItem( R.id.shuffle_mode );
		if ( item != null )
 		{
	        SubMenu subMenu = item.getSubMenu();
	        if ( subMenu != null )
	        {
			     Playlist.ShuffleMode shuffleMode = getShuffleMode();
		        int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem( id );
				if ( item != null )
				     item.setChecked( true );
		
		    } // End if ( subMenu != null )

        } // End if ( item != null )
			
        // Check the item matching the current repeat mode
		item = menu.findItem( R.id.repeat_mode );
		if ( item != null )
		{
			SubMenu subMenu = item.getSubMenu();
			if ( subMenu != null )
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch ( repeatMode )
				{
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
					
				} // End switch()
	
				item = subMenu.findItem( id );
				if ( item != null )
					 item.setChecked( true );
		
			} // End if ( subMenu != null )
			
	    } // End if ( item != null )
			
		return super.onPrepareOptionsMenu( menu );

	} // End onPrepareOptionsMenu()

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        switch ( requestCode )
        {
            case 1:
            	// The request code is the permission type (1 ringtone, 2 notification, 3 alarm),
            	// because requestStoragePermission passes the type as the code. The track index is
            	// not carried by the system callback, so it is read back from pendingTrackIndex.
            	if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                     setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                break;

            case 2:
            	if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                     setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case 3:
            	if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                     setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;

        } // End switch()

        // Done, now clear the pending information
        pendingPermissionType = -1;
        pendingTrackIndex = -1;

    } // End onRequestPermissionsResult()

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Reload or re-expand the playlist depending on its saved status
		if ( playlistExpandable )
		{
			AdManager.refresh();

			PlaylistStatus status = Audio288686_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			     expandPlaylist();
			else if ( status == PlaylistStatus.SAVED )
		         loadPlaylist( 86400000L );

		} // End if ( playlistExpandable )
		
	} // End onRestart()

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
		
	} // End onRestoreInstanceState()

	@Override
	protected void onResume()
	{
		super.onResume();

	} // End onResume()

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();

	} // End onRetainCustomNonConfigurationInstance

    @Override
    public void onSaveInstanceState( Bundle saveState )
    {
		super.onSaveInstanceState( saveState );

		// The pending item is saved so the spinner can resume its fetch after recreation, which
		// onCreate detects as unhandledItem.
		if ( pendingTrackInfoItem != null )
			 saveState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );

		saveState.putString( "LastBad7Html", lastBadHtml );
		saveState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		
		// Remember the scroll position of the track info dialog
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				saveState.putInt( "TrackInfoScrollY", trackInfoScrollY );
				
			} // End if ( scrollView != null )
			
		} // End if ( showingTrackInfo && trackInfoView != null )
		
		saveState.putString( "TrackInfoTitle", trackInfoTitle );
		saveState.putString( "TrackInfoAlbum", trackInfoAlbum );
		saveState.putString( "TrackInfoArtist", trackInfoArtist );
		saveState.putString( "TrackInfoYear", trackInfoYear );
		saveState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		saveState.putString( "TrackInfoDescription", trackInfoDescription );

		saveState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		saveState.putBoolean( "NeedRefreshAction", needRefreshAction );
		saveState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		saveState.putString( "StatusText", statusText );
		
    } // End onSaveInstanceState()

    @Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode( this );

		// Bind to the audio service only once
		if ( !serviceBound && !serviceBindRequested )
		{
			serviceBindRequested = true;
			
			Intent getState = new Intent(
					"com.selroren.dsfchgktjigbf.audio.action.START"
				,	null
				,	this
				,	AudioService.class

			); // End intent
			// Player type 0 matches the value the play button sends.
			getState.putExtra( "com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0 );
			bindService( getState, playerConnection, Context.BIND_AUTO_CREATE );
			
		} // End if ( !serviceBound && !serviceBindRequested )

		// The cache service is bound alongside; its connection switches to this screen's cache
		if ( !cacheBound )
			bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );

		// Receive state changes from the audio service
		if ( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED" );
			filter.addAction( "com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.selroren.dsfchgktjigbf.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				 registerReceiver( audioServiceReceiver, filter );
		
		} // End if ( audioServiceReceiver == null )

		// Receive feedback from the ringtone service
		if ( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
		        registerReceiver( ringtoneReceiver, filter );

			} // End if ( ringtoneReceiver != null )
			
		} // End if ( ringtoneReceiver == null )

		// Receive updates from the playlist manager service
		if ( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
		         registerReceiver( playlistReceiver, filter );

		} // End if ( playlistReceiver == null )

		updateSeekBar();
		
	} // End onStart()

	@Override
	protected void onStop()
	{
		super.onStop();

		// Only an expandable playlist comes from the manager's file. Starting a save while one is
		// running is skipped.
		if ( playlistExpandable )
	    {
			// Don't start another save operation if it's already running.
			if ( !Audio288686_PlaylistManager.isSavingOrExpanding( this ) )
			     savePlaylistFile();
			
		} // End if ( playlistExpandable )

		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
			
		} // End if ( cacheSyncTask != null )

		if ( serviceBound )
		{
			unbindService( playerConnection );
			serviceBound = false;
			serviceBindRequested = false;

		} // End if ( serviceBound )

		if ( cacheBound )
		{
			unbindService( cacheConnection );
			cacheBound = false;

		} // End if ( cacheBound )

		if ( audioServiceReceiver != null )
		{
			unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;

		} // End if ( audioServiceReceiver != null )

		if ( ringtoneReceiver != null )
		{
			unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
			
		} // End if ( ringtoneReceiver != null )

		if ( playlistReceiver != null )
	    {
			unregisterReceiver( playlistReceiver );
			playlistReceiver = null;

	    } // End if ( playlistReceiver != null )

		if ( blinkTimer != null )
			blinkTimer.stop();
		if ( currentTimeView != null )
			currentTimeView.setVisibility( View.VISIBLE );

	    // Views are looked up again after restart, so cached references from the stopped state are
	    // dropped.
	    trackTitleView = null;
    	seekBar = null;
		hideRefreshAction();
		        		
	} // End onStop()

	@Override
	protected void onToolbarSwatchReady( int colorPrimary, int colorPrimaryDark )
	{
		// -1 means no primary swatch color, and the controls keep their layout background.
		if ( colorPrimary != -1 )
		{
			toolbarColor = colorPrimary;
			LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
			if ( controls != null )
	    		 controls.setBackgroundColor( toolbarColor );

		} // End if ( colorPrimary != -1 )

		applyThemeColors( colorPrimaryDark );

	} // End onToolbarSwatchReady()

	@Override
	protected void onUserLeaveHint()
	{
	} // End onUserLeaveHint()

	@Override
	protected void setContentView()
	{
		// Called by the base activity to supply this screen's layout. It must contain the recycler
		// and music_controls views used in onCreate.
		setContentView( R.layout.audio_main );

	} // End setContentView()

    /*
     * Listener for status messages from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent ringtoneIntent )
        {
        	String action = ringtoneIntent.getAction();
            if ( !"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals( action ) )
                "com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals( action );

        } // End onReceive()

    } // End SetRingtoneReceiver

    /*
     * Listener for status messages from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent updateIntent )
        {
        	String action = updateIntent.getAction();
            if ( "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
        		// Computed before playlist is replaced, because the comparison must be against the
        		// list the activity showed until now. A service with no playlist at all also
        		// counts, so it adopts the new one.
        		boolean playlistIsAlreadyPlaying = audioService != null
        									&& ( audioService.getPlaylist() == null
        									  || audioService.getPlaylist().matches( playlist ) );
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		Playlist newPlaylist = Audio288686_PlaylistManager.getCurrentPlaylist();
        		if ( newPlaylist != null )
        		{
        			playlist = newPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		syncServicePlaylist( playlist );

            		refreshList();
                	updateShuffleIndicator( getShuffleMode() );
                	updateRepeatIndicator( getRepeatMode() );
                	// After a load the playlist is written back to file right away, so the saved
                	// copy reflects the repeat and shuffle modes just applied.
                	savePlaylistFile();

            		if ( playlistIsAlreadyPlaying )
            		{
            			audioService.setPlaylist( playlist );
                		audioService.startIndex = 0;
                		
            		} // End if ( playlistIsAlreadyPlaying )

                	updateSeekBar();

                	if ( audioService != null && isPlayingPlaylist()
                	  && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                		startBlinking();

            	} // End if ( newPlaylist != null )

            } // End if ( PLAYLIST_LOADED.equals( action ) )

            else if ( "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
            	// No saved playlist could be loaded, so the track arrays are expanded from
            	// resources instead. That reports back as PLAYLIST_EXPANDED.
            	expandPlaylist();
                    		
            } // End if ( PLAYLIST_NOT_LOADED.equals( action ) )

            else if ( "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
        		boolean playlistIsAlreadyPlaying = audioService != null
        									&& ( audioService.getPlaylist() == null
        									  || audioService.getPlaylist().matches( playlist ) );
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		Playlist newPlaylist = Audio288686_PlaylistManager.getCurrentPlaylist();
        		if ( newPlaylist != null )
        		{
        			playlist = newPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		syncServicePlaylist( playlist );

            		refreshList();
                	updateShuffleIndicator( getShuffleMode() );
                	updateRepeatIndicator( getRepeatMode() );

            		if ( playlistIsAlreadyPlaying )
            		{
            			audioService.setPlaylist( playlist );
                		audioService.startIndex = 0;
                		
            		} // End if ( playlistIsAlreadyPlaying )
            		
            	} // End if ( newPlaylist != null )

            	// Done refreshing, stop spinning
            	hideRefreshAction();

            } // End if ( PLAYLIST_EXPANDED.equals( action ) )

            else if ( "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            	// Nothing to do

            } // End if ( PLAYLIST_SAVED.equals( action ) )

            else if ( "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String statusString = updateIntent.getStringExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS" );
                if ( statusString != null )
                {
                	// valueOf throws if the status string is not a PlaylistStatus name. The sender
                	// must use the enum names.
                	PlaylistStatus status = PlaylistStatus.valueOf( statusString );
                  	switch ( status )
                	{
                		case ERROR_EXPANDING:
                			hideRefreshAction();
                			break;

                		default:
                			break;
                
                	} // End switch()
                 	
                } // End if ( statusString != null )

            } // End if ( ERROR.equals( action ) )

        } // End onReceive()
        
    } // End PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent trackIntent )
        {
        } // End onReceive()
        
    } // End AudioCacheServiceReceiver

    /**
     * Handles player state, position, now-playing and error broadcasts from the
     * audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent trackIntent )
        {
            String action = trackIntent.getAction();
            // Broadcasts from the shared service are ignored unless it is playing this activity's
            // playlist. Otherwise another screen's playback would drive these controls.
            if ( isPlayingPlaylist() )
            {
		        if ( "com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals( action ) )
		        {
		            String actionKey = trackIntent.getStringExtra( "com.selroren.dsfchgktjigbf.extra.STATE" );
		            trackIntent.getIntExtra( "com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0 );
		
		            // valueOf throws on a missing or unknown state extra, so the service must
		            // always send a PlaybackState name.
		            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf( actionKey );
		            switch ( playbackState )
		            {
		            	case Preparing:
		                    if ( audioService != null )
		                        setTrackTitle( audioService.getNowPlayingText() );

		                	updatePlayPauseButtons( true );
		                	stopBlinking();

		                	if ( seekBar != null )
		                		 seekBar.setProgress( 0 );
	                    	setCurrentTimeText( "0:00" );
		                	break;
	
		            	case Stopped:
		            		resetSeekBar();
		                	updatePlayPauseButtons( false );
		                	stopBlinking();

		                	// Clear the title of the track that was playing
		                	if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
		                		 setTrackTitle( "" );
		                	break;
		                	
		            	case Playing:
		            		updateSeekBar();
		                	updatePlayPauseButtons( true );
		                	stopBlinking();
		            		break;
	
		            	case Paused:
		                	updatePlayPauseButtons( false );
		                	startBlinking();
		            		break;

		            	default:
		            		break;
	
		            } // End switch()
		            
		            // The list is redrawn on every state change, because row icons depend on which
		            // track is playing.
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if ( adapter != null )
		            	 adapter.notifyDataSetChanged();
		            updateCacheStates();
		            
		        } // End if ( STATE_CHANGED.equals( action ) )
		            
		        else if ( "com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals( action ) )
		        {
		        	if ( seekBar != null )
		        	{
			        	int currentPosition = trackIntent.getIntExtra( "com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0 );
			            seekBar.setProgress( currentPosition );
	                	setCurrentTimeText( TimeFormatter.format( currentPosition ) );

			        } // End if ( seekBar != null )
		        	
		        } // End else if ( POSITION_CHANGED.equals( action ) )

		        else if ( "com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
		        {
		    		String nowPlayingText = trackIntent.getStringExtra( "com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT" );
		    		if ( nowPlayingText != null && nowPlayingText.length() != 0 )
		    		{
		    			// Don't show a title while stopped
		    			if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
		    			  && statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
		    				 nowPlayingText = "";

		    		} // End if ( nowPlayingText not empty )
		    		else
		    			nowPlayingText = getString( R.string.no_track );
		    		setTrackTitle( nowPlayingText );

		        } // End else if ( NOW_PLAYING_TEXT_CHANGED.equals( action ) )

		        else if ( "com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals( action ) )
		        {
		        	// Nothing to do

		        } // End else if ( TRACK_CHANGED.equals( action ) )

		        else if ( "com.selroren.dsfchgktjigbf.broadcast.ERROR".equals( action ) )
		        {
		    		String errorText = trackIntent.getStringExtra( "com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE" );
		    		if ( errorText != null )
		    			setTrackTitle( errorText );
		
		        } // End else if ( ERROR.equals( action ) )
		        
            } // End if ( isPlayingPlaylist() )
            
        } // End onReceive()
        
    } // End AudioServiceReceiver

	private void updateCacheStates()
	{
		if ( cacheSyncTask != null )
			 cacheSyncTask.cancel( true );
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();

	} // End updateCacheStates()

	/**
	 * Brings the cache entries' states in line with the files on disk and the
	 * service's current playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * owner must be set before execute, since doInBackground reads it without a check.
		 */
		Audio288686 owner;

		@Override
		protected final Object doInBackground( Object[] params )
		{
			boolean cacheChanged;
			
			final Playlist playlist = owner.playlist;
			final AudioService audioService = owner.audioService;
			final AudioCacheService cacheService = owner.cacheService;
			if ( playlist != null && cacheService != null )
	    	{
				// Without a connection the file check is skipped, so every pinned entry is treated
				// as missing and unpinned.
				boolean checkFiles = NetworkUtils.isCacheEnabled();
				boolean resumeQueued = NetworkUtils.isDownloadAllowed();

		    	if ( audioService != null )
				{
					boolean servicePlaylist = playlist.matches( audioService.getPlaylist() );
					// When the service plays another list, an empty item is used, so no track here
					// matches the service.
					AudioItem serviceItem = servicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

			    	int trackCount = playlist.size();
			    	cacheChanged = false;
					// The loop checks isCancelled on each track, so onStop's cancel ends the pass
					// early. onPostExecute then skips the redraw.
					for ( int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++ )
					{
						AudioItem item = playlist.getItem( trackIndex );
						if ( item != null )
						{
							String audioURI = item.uri;
							boolean linkMatchesService = item.isSameAs( serviceItem );

							if ( cacheService.contains( audioURI ) )
							{
								CacheItem cacheItem = cacheService.getItem( audioURI );

								// Unpin entries whose file is missing
								if ( cacheItem.complete && !( checkFiles && owner.isCachedFileAvailable( audioURI ) ) )
								{
									cacheService.setComplete( audioURI, false );
									cacheChanged = true;

								} // End if ( cacheItem.complete && ... )

								CacheItem.CacheState cacheState = cacheItem.state;
								if ( resumeQueued && cacheState == CacheItem.CacheState.QUEUED )
								{
									// Restart queued downloads
									if ( item.isDownloadable() && !item.type.isLiveStream() )
										cacheService.download( item.uri, false, false );
								
								} // End if ( resumeQueued && cacheState == QUEUED )
								
								else if ( ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
									 && ( !servicePlaylist || !linkMatchesService )
								)
								{
									// Not the service's current track any more
									cacheService.setStatus( audioURI, CacheItem.CacheState.STOPPED );
									cacheChanged = true;

								} // End else if ( PLAYING or STREAMING and not current )

							} // End if ( contains( audioURI ) )
							
							// Mirror the service's state on its current track
							if ( servicePlaylist && linkMatchesService )
							{
								if ( audioService.isPlaying() )
								{
									if ( audioService.isStreaming() )
									{
										cacheService.setStatus( audioURI, CacheItem.CacheState.STREAMING );
										cacheChanged = true;

									} // End if ( isStreaming() )
									
									else
									{
										cacheService.setStatus( audioURI, CacheItem.CacheState.PLAYING );
										cacheChanged = true;

									} // End else [playing from file]
								
								} // End if ( isPlaying() )

								else if ( audioService.isPaused() )
								{
									cacheService.setStatus( audioURI, CacheItem.CacheState.PAUSED );
									cacheChanged = true;

								} // End else if ( isPaused() )
							
							} // End if ( servicePlaylist && linkMatchesService )

						} // End if ( item != null )

					} // End for ( trackIndex )

				} // End if ( audioService != null )

				else
				{
					int trackCount = playlist.size();
					cacheChanged = false;
					for ( int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++ )
					{
						AudioItem item = playlist.getItem( trackIndex );
						if ( item != null )
						{
							String audioURI = item.uri;
							if ( cacheService.contains( audioURI )
							  && cacheService.getItem( audioURI ).complete
							  && !( checkFiles && owner.isCachedFileAvailable( audioURI ) ) )
							{
								cacheService.setComplete( audioURI, false );
								cacheChanged = true;

							} // End if ( pinned entry with missing file )

						} // End if ( item != null )

					} // End for ( trackIndex )

				} // End else [no audio service]

			} // End if ( playlist != null && cacheService != null )

			else
			{
				cacheChanged = false;

			} // End else [no playlist or cache]
		
			return new Boolean( cacheChanged );

		} // End doInBackground()

		@Override
		protected final void onCancelled()
		{
		} // End onCancelled()

		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean cacheChanged = (Boolean) result;
			// The list is redrawn only if some entry changed and the task was not cancelled.
			if ( !isCancelled() && cacheChanged && owner.recyclerView != null )
		    {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if ( adapter != null )
					 adapter.notifyDataSetChanged();

		    } // End if ( cacheChanged )

		} // End onPostExecute()

	} // End CacheSyncTask

} // End Audio288686
