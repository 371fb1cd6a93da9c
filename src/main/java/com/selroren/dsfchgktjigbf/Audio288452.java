/*
 * Drives a playlist screen for audio tracks: it lists the tracks and runs the play, pause, seek,
 * shuffle and repeat controls. It also offers per-track actions: set as ringtone, notification or
 * alarm sound, share, cache download and metadata display. Playback runs in AudioService and
 * caching in AudioCacheService; onStart binds both and registers broadcast receivers, and onStop
 * unbinds and unregisters them. The Audio288452_PlaylistManager service loads, expands or saves
 * the playlist and answers with broadcasts that replace the playlist field and hand it to the
 * player. The playlist, the bound services and the pending-request and track-info fields are
 * shared by all callbacks, while shuffle and repeat modes persist in shared preferences.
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
 * Acts as its own click listener for the music control buttons and as the adapter's listener for
 * row taps and per-row context menus, so every user action reaches the handlers below on the main
 * thread.
 */
public class Audio288452
   extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
   /*********************************************************************************************
   * Fields.
   ********************************************************************************************/
   
   protected RecyclerView recyclerView;
   /**
    * Kept so saveListPosition can read the first fully visible row and refreshPlaylistView can
    * scroll back to it from the stored "listIndex" preference.
    */
   protected LinearLayoutManager layoutManager;
   
   /**
    * Vertical scroll offset of the description inside the track info dialog; onSaveInstanceState
    * reads it from the live ScrollView and onPrepareDialog posts a scroll back to it once the view
    * is laid out.
    */
   int trackInfoScrollY;
   /**
    * The track-info strings are the text of the info dialog; onPrepareDialog shows each section
    * only when its string is non-empty, and showTrackInfo sets artist, album and year to "" so
    * those sections stay hidden unless restored from saved state.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being fetched; non-null means a fetch is pending, so it is saved as a
    * parcelable under "GettingTrackInfo" and onPrepareDialog uses it to start the fetch task.
    */
   AudioItem pendingItem;
   /**
    * Saved and restored under the key "LastBad7Html"; isNotLastBadHtml compares a track uri with
    * it to skip a metadata fetch.
    */
   volatile String lastBadHtml;      // last stream source whose SHOUTcast metadata was bad
   
   /**
    * True from showTrackInfo until the dialog's OK button or cancel clears it; onPrepareDialog
    * fills the views only while it is true, and it is saved across recreation.
    */
   boolean showingTrackInfo;
   /**
    * The running metadata task, if any; the progress dialog's cancel listener and onDestroy cancel
    * it, and the result paths set it back to null.
    */
   TrackInfoTask trackInfoTask;
   
   private static boolean firstLaunch = true;
   /**
    * One checker shared by every instance; isParentReachable asks it about the "material" parent.
    */
   private static ParentChecker parentChecker = new ParentChecker();
   
   private boolean retainingInstance;              // true while the instance is retained across a configuration change
   /**
    * True when Playlist.isExpandable reports the track resource arrays need expanding; it selects
    * the load or expand path in onCreate and makes onStop save and onRestart reload the playlist.
    */
   private boolean playlistExpandable;
   
   /**
    * Playlist shown in the list; the manager's loaded or expanded broadcast replaces it, and the
    * player connection swaps in the service's own instance when the two match.
    */
   private Playlist playlist;
   /**
    * Registered in onStart and unregistered and nulled in onStop, so the null check in onStart
    * registers exactly one receiver per start.
    */
   private PlaylistManagerReceiver playlistReceiver;
   
   private CacheLoader cacheTaskHolder;
   /**
    * At most one sync task runs: updateCacheStates cancels the previous one before starting
    * another, and onStop cancels and drops it.
    */
   private CacheSyncTask cacheSyncTask;
   private AudioServiceReceiver audioServiceReceiver;

   /**
    * Null until onCreateOptionsMenu finds the refresh item, or when refresh is removed from the
    * menu; the show and hide helpers check it before setting an action view.
    */
   private MenuItem refreshMenuItem;
   private boolean startProgressWhenReady;   // when true, show progress once the Refresh action is available
   private boolean needRefreshAction;        // when true, keep the Refresh action in the options menu
   /**
    * When true, refreshPlaylistView or the player connection starts the first track and then
    * clears it; onCreate resets it to false on every creation.
    */
   private boolean needsRefresh;
   
   /**
    * -1 means not resolved; onCreate looks up the app label id once, and the share actions use it
    * as fallback text.
    */
   int appLabelResource = -1;
   
   /**
    * Ids of the two managed dialogs: TRACK_INFO_DIALOG shows the gathered text,
    * GET_TRACK_INFO_DIALOG is the indeterminate progress shown while a fetch runs.
    */
   private static final int TRACK_INFO_DIALOG = 2;
   private static final int GET_TRACK_INFO_DIALOG = 3;
   
   // bound services
   private AudioService audioService;
   /**
    * Set by cacheConnection; while it is null the context menu download and delete actions fall
    * back to sending intents to AudioCacheService.
    */
   private AudioCacheService cacheService;
   
   /**
    * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts in onStart and
    * unregistered in onStop.
    */
   private SetRingtoneReceiver ringtoneReceiver;
   /**
    * Together with pendingTrackIndex, carries a set-as-sound request across the storage permission
    * dialog and the system write-settings screen; -1 in either means nothing is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
    * across recreation and compared with the no_track string to decide when a stopped player
    * clears the title.
    */
   private String statusText;
   
   /**
    * The three request codes double as selectors in requestWriteAndSetSound and
    * onRequestPermissionsResult, mapping to ringtone, notification and alarm types; 50 is the
    * separate request code for the write-settings screen.
    */
   private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
   private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
   private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;
   private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION = 50;
   
   // player state
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Created once by showToast and reused, so a new message replaces the text of one still on
    * screen instead of stacking toasts.
    */
   private Toast toast = null;
   private int toolbarColor;
   /**
    * Tint for the transport buttons, time texts and active indicators; applyThemeColors replaces
    * the initial value from the toolbar theme or swatch.
    */
   private int controlColor = 0xdfffffff;
   /**
    * Tint for inactive shuffle and repeat indicators, derived from controlColor by
    * applyThemeColors.
    */
   private int indicatorColor = 0xdfffffff;
   /**
    * serviceBound is set by the player connection; serviceStarting marks a bindService call still
    * waiting for it, so onStart and playTrackAt do not bind twice.
    */
   private boolean serviceBound = false;
   private boolean cacheBound;
   private boolean serviceStarting = false;
   /**
    * The four context menu flags gate both the creation of each menu item and the handling of its
    * selection.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * Decides whether onCreateOptionsMenu keeps the toolbar Share item or removes it.
    */
   private boolean shareOptionEnabled = true;
   /**
    * Toggled on every blinker tick to alternate the current time text between visible and
    * invisible while paused.
    */
   private boolean blinkOn = false;
   
   // UI widgets
   private ImageButton playButton;
   /**
    * Cached widget references, looked up lazily; trackTitleView and seekBar are nulled in onStop,
    * and trackTitleView in playTrackAt, so the next use finds the view again.
    */
   private ImageButton pauseButton;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private SeekBar seekBar;
   
   /**
    * Inflated when onCreateDialog builds the track info dialog; onPrepareDialog and
    * onSaveInstanceState read its child views.
    */
   private View trackInfoView;
   
   /**
    * Bound to the looper of the thread that constructed the activity, the main thread, so
    * track-info results posted through it touch views on the UI thread.
    */
   private final Handler uiHandler = new Handler();
   
   /**
    * Rotation of the default display recorded in onCreate, -1 until then.
    */
   private int displayRotation = -1;
   
   
   /**
    * Restarts the cache reconciliation; called after the cache service connects and after every
    * player state change broadcast.
    */
   private void updateCacheStates()
   {
      if ( cacheSyncTask != null )
         cacheSyncTask.cancel( true );
      cacheSyncTask = new CacheSyncTask();
      // The activity reference must be set before execute, because doInBackground reads the
      // playlist and both services through it.
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
   }
   
   
   /*********************************************************************************************
   * Inner classes
   ********************************************************************************************/
   
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Set by updateCacheStates before execute; the task reads the activity's fields from a
       * background thread.
       */
      Audio288452 activity;

      /**
       * Reconciles cache entries with the files on disk and the player state, and returns a
       * Boolean telling onPostExecute whether the list needs redrawing.
       */
      @Override
      protected final Object doInBackground( Object[] arg0 )
      {
         boolean changed;
         
         // The three references are read once, so the loop keeps working on the same objects even
         // if the activity fields change while it runs.
         final Playlist playlist = activity.playlist;
         final AudioService audioService = activity.audioService;
         final AudioCacheService cacheService = activity.cacheService;
         // Without a playlist or a bound cache service there is nothing to reconcile, and the
         // result is false.
         if ( playlist != null && cacheService != null )
         {
            // Both network flags are read once per run and apply to every track in the loop.
            boolean cacheEnabled = NetworkUtils.isCacheEnabled();
            boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

            // With a player bound the loop also syncs playing statuses; without one only the
            // existence of cached files is checked.
            if ( audioService != null )
            {
               // When the service plays another list, current is the empty item; isCurrent then
               // never matters, because every use of it is combined with playingPlaylist.
               boolean playingPlaylist = playlist.matches( audioService.getPlaylist() );
               AudioItem current = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
               int count = playlist.size();
               changed = false;
               
               // The loop checks cancellation on each track; a cancelled run returns a partial
               // result, which onPostExecute ignores.
               for ( int i = 0; i < count && isCancelled() == false; ++i )
               {
                  AudioItem track = playlist.getItem( i );
                  
                  if ( track != null )
                  {
                     String uri = track.uri;
                     boolean isCurrent = track.isSameAs( current );
                     
                     if ( cacheService.contains( uri ) )
                     {
                        CacheItem cacheItem = cacheService.getItem( uri );
                        
                        // if the cache file does not exist, mark it as incomplete
                        if ( cacheItem.complete && !( cacheEnabled && activity.cacheFileExists( uri ) ) )
                        {
                           cacheService.setComplete( uri, false );
                           changed = true;
                        }
                        
                        CacheItem.CacheState status = cacheItem.state;
                        
                        // Queued downloads start only when downloads are allowed, and never for live
                        // or non-cacheable tracks.
                        if ( downloadAllowed && status == CacheItem.CacheState.QUEUED )
                        {
                           // start queued downloads
                           if ( track.isDownloadable() && !track.type.isLiveStream() )
                           {
                              // Same arguments as the download-without-playing context action, so
                              // queued tracks are fetched without starting playback.
                              cacheService.download( track.uri, false, false );
                           }
                        }
                        else if ( status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING )
                        {
                           // reset the status of tracks that are no longer playing
                           if ( !playingPlaylist || !isCurrent )
                           {
                              cacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                              changed = true;
                           }
                        }
                     }
                     
                     // update the status of the current track
                     if ( playingPlaylist && isCurrent )
                     {
                        if ( audioService.isPlaying() )
                        {
                           if ( audioService.isStreaming() )
                           {
                              cacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
                              changed = true;
                           }
                           else
                           {
                              cacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
                              changed = true;
                           }
                        }
                        else if ( audioService.isPaused() )
                        {
                           cacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
                           changed = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // ensure cache files actually exist
               int count = playlist.size();
               changed = false;
               
               for ( int i = 0; i < count && isCancelled() == false; ++i )
               {
                  AudioItem track = playlist.getItem( i );
                  
                  if ( track != null )
                  {
                     String uri = track.uri;
                     
                     if ( cacheService.contains( uri ) && cacheService.getItem( uri ).complete
                        && !( cacheEnabled && activity.cacheFileExists( uri ) ) )
                     {
                        cacheService.setComplete( uri, false );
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
         
         // Boxed because the raw AsyncTask passes its result as an Object.
         return new Boolean( changed );
      }
      
      /**
       * A cancelled run leaves the list untouched.
       */
      @Override
      protected final void onCancelled()
      {
      }

      /**
       * The list is redrawn only when the run finished uncancelled, changed something and the
       * recycler view exists.
       */
      @Override
      protected final void onPostExecute( Object result )
      {
         Boolean changed = (Boolean)result;

         if ( !isCancelled() && changed && activity.recyclerView != null )
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            
            if ( adapter != null )
               adapter.notifyDataSetChanged();
         }
      }
   }
   
   
   /*********************************************************************************************
   * Private implementation.
   ********************************************************************************************/

   private String getNowPlayingText( AudioItem item )
   {
      // Builds "title (artist, album, year)" plus the uri for remote items, and falls back to the
      // uri alone when the title is empty. For example, title "Song", artist "A", no album, year
      // "1999" on a remote item gives "Song (A, 1999) " followed by the uri.
      String nowPlayingText = "";
      
      if ( item != null )
      {
         String newNowPlayingText = item.title;
         
         if ( newNowPlayingText == null || newNowPlayingText.length() <= 0 )
         {
            newNowPlayingText = item.uri;

            if ( newNowPlayingText != null && newNowPlayingText.length() > 0 )
               nowPlayingText = item.uri;
            else
               nowPlayingText = "";
         }
         else
         {
            String art = item.artist;
            String alb = item.album;
            String year = item.year;

            boolean hasArt = art != null && art.length() > 0;
            boolean hasAlb = alb != null && alb.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // The parenthesis appears only when at least one of artist, album and year is
            // non-empty, and commas go only between present parts.
            if ( hasArt || hasAlb || hasYear )
            {
               newNowPlayingText += " (";

               if ( hasArt )
               {
                  newNowPlayingText += art;
                  
                  if ( hasAlb )
                     newNowPlayingText += ", " + alb;
                  
                  if ( hasYear )
                     newNowPlayingText += ", " + year;
               }
               else if ( hasAlb )
               {
                  newNowPlayingText += alb;
                  
                  if ( hasYear )
                     newNowPlayingText += ", " + year;
               }
               else if ( hasYear )
                  newNowPlayingText += year;

               newNowPlayingText += ")";
            }

            // Only remote items get their uri appended, separated by a space.
            if ( item.isRemote() )
            {
               if ( newNowPlayingText.length() > 0 )
                  newNowPlayingText += " ";

               newNowPlayingText += item.uri;
            }

            nowPlayingText = newNowPlayingText;
         }
      }

      // The result is always wrapped in the listening_to format string, even when the text is
      // empty.
      return getString( R.string.listening_to, nowPlayingText );
   }
   
   /**
    * Stores the request, then either shows a rationale dialog, asks the system for
    * WRITE_EXTERNAL_STORAGE, or, when already granted, sets the sound at once. The pending fields
    * are cleared here only on the granted path or when the dialog is declined; a system request is
    * resolved in onRequestPermissionsResult.
    */
   private void requestWriteAndSetSound( int requestCode, int position )
   {
      // request permission to write files to external storage
      pendingRequestCode = requestCode;
      pendingTrackIndex = position;
      
      if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE )
         != PackageManager.PERMISSION_GRANTED )
      {
         // Should we show an explanation?
         if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
         {
            // An explanation is needed to be shown to the user
            String message = getString( R.string.file_save_permission_request );
            // showPermissionDialog wires this one listener to both buttons, so it must tell them
            // apart by which.
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick( DialogInterface dialog, int which )
               {
                  switch ( which )
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        
                        // ask the system for the permission
                        ActivityCompat.requestPermissions( Audio288452.this,
                           new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                           pendingRequestCode );
                        break;
                        
                     case DialogInterface.BUTTON_NEGATIVE:
                        
                        // user doesn't want to save file, so don't ask
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                     
                     default:
                        
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                  }
               }
            };
            
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel( DialogInterface dialog )
               {
                  // user doesn't want to save file, so don't ask
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            };
            
            showPermissionDialog( message, okListener, cancelListener );
         }
         else
         {
            // no explanation needed, so request the permission directly
            ActivityCompat.requestPermissions( this,
               new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
               requestCode );
            
            // requestCode will be one of the PERMISSIONS_REQUEST_* constants; when
            // dialog closes, onRequestPermissionsResult will attempt to set the sound
         }
      }
      else
      {
         // permission is already granted, set according to requested request code
         switch ( requestCode )
         {
            case PERMISSIONS_REQUEST_RINGTONE:
               
               setAsSound( position, RingtoneManager.TYPE_RINGTONE );
               break;
            
            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
               
               setAsSound( position, RingtoneManager.TYPE_NOTIFICATION );
               break;
            
            case PERMISSIONS_REQUEST_ALARM_SOUND:
               
               setAsSound( position, RingtoneManager.TYPE_ALARM );
               break;
            
            default:
               break;
         }
         
         // reset state
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing maxAge through as
    * its max age in milliseconds. Callers pass 86400000 (24 hours) or 0, and the answer comes back
    * as a LOADED or NOT_LOADED broadcast to PlaylistManagerReceiver.
    */
   private void loadPlaylist( long maxAge )
   {
      Intent intent = new Intent( "com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.action.LOAD",
         null, this, Audio288452_PlaylistManager.class );
      
      intent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288452_playlist.json" );
      intent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
      startService( intent );
   }
   
   // The track-info callbacks (Audio288452TrackInfoCallback, ShowTrackDialogTask) take the
   // steps showTrackInfo does inline through these three.
   void clearTrackInfoViews()
   {
      // With the task reference cleared, a later cancel of the progress dialog finds no task to
      // stop.
      trackInfoTask = null;
   }
   
   void updateTrackInfoText()
   {
      // With no pending item, onSaveInstanceState stores none and onPrepareDialog treats a
      // re-shown progress dialog as an error.
      pendingItem = null;
   }
   
   void updateTrackInfoMenu()
   {
      // A new dialog then starts at the top of the description.
      trackInfoScrollY = 0;
   }
   
   /**
    * Clears the fetch state on the calling thread, then on the UI handler removes the progress
    * dialog, builds the dialog text from the item and the optional info, and shows the track info
    * dialog.
    */
   void showTrackInfo( final AudioItem item, final TrackInfo2 info )
   {
      trackInfoTask = null;
      pendingItem = null;
      
      if ( uiHandler != null )
      {
         uiHandler.post( new Runnable()  
         {
            @Override
            public final void run()
            {
               // removeDialog also drops the cached progress dialog, so the next fetch builds a
               // fresh one.
               removeDialog( GET_TRACK_INFO_DIALOG );
               
               // An info object that is, by reference, TrackInfo2.empty() counts as no info,
               // leaving the title alone and the SHOUTcast section empty.
               if ( info != null && info != TrackInfo2.empty() )
               {
                  String separator = System.getProperty( "line.separator" );
                  
                  // With title "Station" and song title "Tune" the dialog title becomes "Station",
                  // two platform line separators, then "Tune".
                  if ( info.getSongTitle().length() > 0 )
                     trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                  else
                     trackInfoTitle = item.title;
                  
                  // Five lines: online or offline (any nonzero online counts as online), current
                  // and unique listeners, peak, maximum listeners and bitrate.
                  trackInfoShoutcast = ( info.online != 0 ? getString( R.string.metadata_status_online ) :
                     getString( R.string.metadata_status_offline ) ) + separator +
                     getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + separator +
                     getString( R.string.metadata_peak_listeners, info.peakListeners ) + separator +
                     getString( R.string.metadata_max_listeners, info.maxListeners ) + separator +
                     getString( R.string.metadata_bitrate, info.bitrate );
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
               trackInfoScrollY = 0;
               
               // Must be set before showDialog, because onPrepareDialog fills the views only while
               // it is true.
               showingTrackInfo = true;
               showDialog( TRACK_INFO_DIALOG );
               isNotLastBadHtml( item.uri );
            }
         });
      }   
   }
   
   private void updateShuffleIndicator( Playlist.ShuffleMode mode )
   {
      // SHUFFLE only re-tints the current drawable with the control color; SEQUENTIAL and any
      // other mode reset the icon and use the dimmer indicator color.
      ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
      
      if ( shuffleButton != null )
      {
         switch ( mode )
         {
            case SEQUENTIAL:
               
               // OFF
               shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
               shuffleButton.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
               break;
            
            case SHUFFLE:
               
               // ON
               shuffleButton.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
               break;
            
            default:
               
               shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
               shuffleButton.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
               break;
         }
      }
   }
   
   /**
    * Applies the mode to the local playlist, then to the service's playlist, then updates the
    * indicator, persists the mode and shows the optional toast; the menu path passes null text, so
    * it stays silent.
    */
   private void setShuffleMode( Playlist.ShuffleMode mode, String toastText )
   {
      // set mode in loaded playlist
      if ( this.playlist != null )
      {
         this.playlist.shuffleMode = mode;
         
         // Choosing SHUFFLE reorders the local list right away.
         if ( mode == Playlist.ShuffleMode.SHUFFLE )
            this.playlist.shuffle();
      }
      
      // if audioService is configured, update mode in service playlist
      Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
      
      if ( playlist != null )
      {
         playlist.shuffleMode = mode;
         
         // The service list is shuffled unless hasSameOrder reports it already in the local list's
         // new order, and it is always shuffled when there is no local list.
         if ( mode == Playlist.ShuffleMode.SHUFFLE && ( this.playlist != null ? !playlist.hasSameOrder( this.playlist ) : true ) )
            playlist.shuffle();
      }
      
      // update shuffle indicator image and state
      updateShuffleIndicator( mode );
      
      // update preferences
      SharedPreferences prefs = getSharedPreferences( "com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE );
      
      if ( prefs != null )
      {
         SharedPreferences.Editor editor = prefs.edit();
         
         if ( editor != null )
         {
            editor.putString( "PLAYLIST_MODE", mode.name() );
            editor.commit();
         }
      }
      
      // issue user toast if applicable
      if ( toastText != null && toastText.length() > 0 )
         showToast( toastText );
   }
   
   /**
    * OFF shows the plain icon in the indicator color, ONE_TRACK the repeat-one icon in the control
    * color, and ALL_TRACKS the plain icon in the control color, so OFF and ALL_TRACKS differ only
    * by tint.
    */
   private void updateRepeatIndicator( Playlist.RepeatMode mode )
   {
      ImageView repeatButton = (ImageView)findViewById( R.id.indicator_repeat );
      
      if ( repeatButton != null )
      {
         switch ( mode )
         {
            case OFF:
               
               // OFF
               repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
               repeatButton.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
               break;
            
            case ONE_TRACK:
               
               // REPEAT SINGLE ITEM
               repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
               repeatButton.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
               break;
            
            case ALL_TRACKS:
               
               // REPEAT ALL ITEMS
               repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
               repeatButton.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
               repeatButton.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
               break;
            
            default:
               
               repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
               repeatButton.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
               break;
         }
      }
   }
   
   /**
    * The mode goes to the player directly, so repeat takes effect in the service even when it
    * plays another list, then to the local playlist, the indicator and the REPEAT_MODE preference.
    */
   private void setRepeatMode( Playlist.RepeatMode mode, String toastText )
   {
      // set mode in player
      if ( audioService != null )
         audioService.setRepeatMode( mode );
      
      // set mode in playlist
      if ( playlist != null )
         playlist.repeatMode = mode;
      
      // update repeat indicator image and state
      updateRepeatIndicator( mode );
      
      // update preferences
      SharedPreferences prefs = getSharedPreferences( "com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE );
      
      if ( prefs != null )
      {
         SharedPreferences.Editor editor = prefs.edit();
         
         if ( editor != null )
         {
            editor.putString( "REPEAT_MODE", mode.name() );
            editor.commit();
         }
      }
      
      // issue user toast if applicable
      if ( toastText != null && toastText.length() > 0 )
         showToast( toastText );
   }
   
   /**
    * Both buttons report to okListener, which must switch on the button; back or an outside touch
    * goes to cancelListener instead.
    */
   private void showPermissionDialog( String message,
      DialogInterface.OnClickListener okListener,
      DialogInterface.OnCancelListener cancelListener )
   {
      new AlertDialog.Builder( this )
         .setMessage( message )
         .setPositiveButton( android.R.string.ok, okListener )
         .setNegativeButton( android.R.string.cancel, okListener )
         .setOnCancelListener( cancelListener )
         .create()
         .show();
   }
   
   /**
    * Shows exactly one of play or pause; pause appears only when playing is true and the service
    * plays this screen's list, so a service playing another list leaves play visible.
    */
   private void updatePlayPauseButtons( boolean playing )
   {
      boolean playingPlaylist = playing && isPlayingPlaylist();
      
      if ( playButton == null )
         playButton = (ImageButton)findViewById( R.id.play );
      
      if ( playButton != null )
      {
         if ( playingPlaylist )
            playButton.setVisibility( View.GONE );
         else
            playButton.setVisibility( View.VISIBLE );
      }
      
      if ( pauseButton == null )
         pauseButton = (ImageButton)findViewById( R.id.pause );
      
      if ( pauseButton != null )
      {
         if ( playingPlaylist )
            pauseButton.setVisibility( View.VISIBLE );
         else
            pauseButton.setVisibility( View.GONE );
      }
   }
   
   /**
    * Returns false for a null or empty uri or an unbound cache service; otherwise checks for the
    * file at the path the cache service gives. It is called from the background sync task.
    */
   private boolean cacheFileExists( String uri )
   {
      return cacheService != null && uri != null && uri.length() > 0 && new File( cacheService.getFilePath( uri ) ).exists();
   }
   
   /**
    * For example, with lastBadHtml null, "x" gives true and null gives false.
    */
   private boolean isNotLastBadHtml( String html )
   {
      // returns true if the specified source does not equal the last source that returned bad metadata
      
      boolean result = true;
      
      if ( html == null || html.equals( lastBadHtml ) )
         result = false;
      
      return result;
   }
   
   /**
    * Stores the request and asks the user to allow system settings changes; the positive button
    * opens the system screen, and onActivityResult resumes the request when the user returns with
    * the permission granted.
    */
   private void requestWriteSettingsPermission( int requestCode, int position )
   {
      // set pending types in case the user grants permission
      pendingRequestCode = requestCode;
      pendingTrackIndex = position;
      
      String message = getString( R.string.write_settings_permission_request );
      DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
      {
         @Override
         public final void onClick( DialogInterface dialog, int which )
         {
            switch ( which )
            {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
                  // The package uri makes the system screen open directly on this app's own entry.
                  intent.setData( Uri.parse( "package:com.selroren.dsfchgktjigbf" ) );
                  startActivityForResult( intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION );
                  break;
               }
               
               case DialogInterface.BUTTON_NEGATIVE:
                  
                  // reset pending state
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
               
               default:
                  
                  // reset pending state
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      };
      
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
         @Override
         public final void onCancel( DialogInterface dialog )
         {
            // reset pending state
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      };
      
      showPermissionDialog( message, okListener, cancelListener );
   }
   
   /**
    * Hands a freshly loaded list to the player, moving its current index to the item the service
    * is playing. When the service list differs from the old local list and does not match the new
    * one, it returns without touching the service.
    */
   private void syncServicePlaylist( Playlist newPlaylist )
   {
      // make the service playlist agree with the newly loaded playlist
      if ( audioService != null && newPlaylist != null )
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         
         if ( servicePlaylist != null )
         {
            // When the service already holds a list equal to the old local one, no index mapping
            // is needed; only the player state is copied.
            if ( !servicePlaylist.isEqualTo( playlist ) )
            {
               if ( !servicePlaylist.matches( newPlaylist ) )
                  return;
               
               // Example: the service plays item X at index 3, and the new list has X at 5; new[3]
               // is not X, so indexOf finds 5, or indexOfUri finds it by uri when the objects
               // differ, and 5 becomes current.
               int servicePlayingIndex = servicePlaylist.getCurrentIndex();

               // The stored index is trusted only when it points, in the new list, at the item the
               // service is playing; otherwise the item is looked up in the new list, first as an
               // item and then by uri.
               if ( servicePlayingIndex == -1 ||
                  !AudioItem.areSame( newPlaylist.getItem( servicePlayingIndex ), audioService.getCurrentItem() ) )
               {
                  AudioItem trackItem = audioService.getCurrentItem();
                  
                  if ( trackItem != null )
                  {
                     servicePlayingIndex = newPlaylist.indexOf( trackItem );
                     
                     if ( servicePlayingIndex == -1 )
                        servicePlayingIndex = newPlaylist.indexOfUri( trackItem.uri );
                  }
                  else
                     servicePlayingIndex = -1;
               }

               // An index of -1 or one out of range leaves the new list's current index unchanged.
               if ( newPlaylist.isValidIndex( servicePlayingIndex ) )
                  newPlaylist.setCurrentIndex( servicePlayingIndex );
            }

            newPlaylist.playerState = audioService.getPlaybackState();
         }
         
         // Reached also when the service had no list at all, so it always receives the new list,
         // with startIndex reset to 0.
         audioService.setPlaylist( newPlaylist );
         audioService.startIndex = 0;
      }
   }
   
   /**
    * Null or empty text is ignored.
    */
   private void showToast( String text )
   {
      if ( text != null && text.length() > 0 )
      {
         if ( toast == null )
            toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
         
         if ( toast != null )
         {
            toast.setText( text );
            toast.show();
         }
      }
   }
   
   /**
    * A swatch of -1 means none: the control color then comes from the toolbar theme's text color,
    * or keeps its previous value if the theme attribute does not resolve. The indicator color is
    * derived from it, and the buttons, time texts and indicators are tinted; the shuffle and
    * repeat indicator helpers later re-tint by mode.
    */
   private void applyThemeColors( int toolbarSwatch )
   {
      // set and apply foreground control colors
      if ( toolbarSwatch == -1 )
      {
         // get toolbar theme
         int toolbarThemeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme ); 
         
         if ( toolbarThemeId != 0 )
            controlColor = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this, toolbarThemeId ) );
      }
      else
      {
         controlColor = toolbarSwatch;
      }
      
      // indicators start with the control color
      indicatorColor = controlColor;
      
      // derive the indicator color from the toolbar theme
      int toolbarThemeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme ); 
      
      if ( toolbarThemeId != 0 )
         indicatorColor = ThemeUtils.getSecondaryColor( ThemeUtils.createThemedContext( this, toolbarThemeId ), controlColor );
      
      // play button
      ImageView view = (ImageView)findViewById( R.id.play );
      if ( view != null )
         view.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
      
      // pause button
      view = (ImageView)findViewById( R.id.pause );
      if ( view != null )
         view.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
      
      // track title
      TextView textView = (TextView)findViewById( R.id.track_title );
      if ( textView != null )
         textView.setTextColor( controlColor );
      
      // current time marker
      textView = (TextView)findViewById( R.id.time_current );
      if ( textView != null )
         textView.setTextColor( controlColor );
      
      // prev button
      view = (ImageView)findViewById( R.id.prev );
      if ( view != null )
         view.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
      
      // next button
      view = (ImageView)findViewById( R.id.next );
      if ( view != null )
         view.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
      
      // shuffle indicator
      view = (ImageView)findViewById( R.id.indicator_shuffle );
      if ( view != null )
         view.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
      
      // repeat indicator
      view = (ImageView)findViewById( R.id.indicator_repeat );
      if ( view != null )
         view.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
      
      // time total marker
      textView = (TextView)findViewById( R.id.time_total );
      if ( textView != null )
         textView.setTextColor( controlColor );
   }
   
   /**
    * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
    * track is not a live stream and, for a ringtone, the device has a phone radio. Each failure
    * shows a long toast; on success SetRingtoneService receives the item, the playlist folder and
    * the sound type.
    */
   private void setAsSound( int position, int type )
   {
      String state = Environment.getExternalStorageState();
      
      if ( Environment.MEDIA_MOUNTED.equals( state ) )
      {
         if ( playlist != null )
         {
            // An invalid position such as -1 gives a null item and the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex( position ) ? playlist.getItem( position ) : null;
            
            if ( item != null )
            {
               // can't set live stream item
               if ( item.type.isLiveStream() )
                  Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
               else if ( !hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE )
                  Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
               else
               {
                  Intent intent = new Intent( this, SetRingtoneService.class );
                  intent.putExtra( "com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item );
                  intent.putExtra( "com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                  intent.putExtra( "com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type );
                  this.startService( intent );
               }
            }
            else
               Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
         }
         else
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
      }
      else
      {
         Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
      }
   }
   
   /**
    * The view is looked up once and cached in totalTimeView.
    */
   private void setTotalTimeText( String text )
   {
      TextView textView = totalTimeView;
      
      if ( textView == null )
      {
         totalTimeView = textView = (TextView)findViewById( R.id.time_total );
      }
      
      if ( textView != null )
      {
         textView.setText( text );
      }
   }
   
   /**
    * Makes the tapped track current, hands the whole playlist to the player and sends a play
    * intent with the index. When the service is not yet bound it also binds with that intent; once
    * bound, only the seek bar is refreshed.
    */
   private void playTrackAt( int trackIndex )
   {
      if( playlist != null )
         playlist.setCurrentIndex( trackIndex );
      
      Object obj = null;
      // Relies on recyclerView having been set in onCreate; the adapter supplies the track so the
      // index matches what the row shows.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      
      if ( adapter != null )
         obj = adapter.getItem( trackIndex );
      
      AudioItem track = obj != null ? (AudioItem)obj : null;
      
      if ( track != null && audioService != null )
      {
         // pass play list
         audioService.setPlaylist( playlist );
         audioService.startIndex = 0;
         // Clears auto-play and resets startIndex so that only the index in the play intent
         // decides which track starts.
         audioService.setAutoPlay( false );
         
         // issue play intent
         Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
         intent.putExtra( "com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", trackIndex );
         startService( intent );

         // Dropping the cached title view makes setupSeekBar take the new now-playing text from
         // the service.
         trackTitleView = null;
         
         if ( !serviceBound )
         {
            serviceStarting = true;
            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
         }
         else
            setupSeekBar();
      }
   }
   
   /**
    * Same lazy lookup as the total time, cached in currentTimeView.
    */
   private void setCurrentTimeText( String text )
   {
      TextView textView = currentTimeView;
      
      if ( textView == null )
      {
         currentTimeView = textView = (TextView)findViewById( R.id.time_current );
      }
      
      if ( textView != null )
         textView.setText( text );
   }
   
   /**
    * Returns "audio_event".
    */
   private static String getAnalyticsEvent()
   {
      return "Audio".toLowerCase() + "_" + "event";
   }
   
   /**
    * Maps the three RingtoneManager types to display names; any other type throws
    * IllegalArgumentException, and the callers here pass only those three.
    */
   private String getSoundTypeName( int type )
   {
      String result;
      
      switch ( type )
      {
         case RingtoneManager.TYPE_RINGTONE:
            result = getString( R.string.ringtone );
            break;
         
         case RingtoneManager.TYPE_NOTIFICATION:
            result = getString( R.string.notification_sound );
            break;
            
         case RingtoneManager.TYPE_ALARM:
            result = getString( R.string.alarm_sound );
            break;
            
         default:
            
            throw new IllegalArgumentException( "Invalid type: " + type );
      }
      
      return result;
   }
   
   /**
    * statusText is updated before the view lookup, so the text is saved and restored even when the
    * title view is missing.
    */
   private void setTrackTitle( String text )
   {
      statusText = text;
      
      TextView textView = trackTitleView;
      
      if ( textView == null )
      {
         trackTitleView = textView = (TextView)findViewById( R.id.track_title );
      }
      
      if ( textView != null )
      {
         textView.setText( text );
      }
   }
   
   /**
    * Builds an automatic expander for this playlist's path with the saved shuffle and repeat
    * modes, publishes its playlist through the manager's static slot, and asks the manager service
    * to expand it from the resource arrays and save it. The result arrives as an EXPANDED or ERROR
    * broadcast, and the refresh spinner shows meanwhile.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent( "com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Audio288452_PlaylistManager.class );

      // create and set playlist expander
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
      expander.path = "Audio288452/playlist_772388_703316_288452";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.className = getClass().getName();
      
      // The receiver later reads this slot back with getCurrentPlaylist when the expanded
      // broadcast arrives.
      Audio288452_PlaylistManager.setCurrentPlaylist( expander.build() );
      
      // set service intent parameters
      intent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288452_track_files );
      intent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288452_track_titles );
      intent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288452_track_descriptions );
      intent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288452_track_types );
      intent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288452_playlist.json" );
      intent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
      
      startService( intent );
      
      // show refresh progress while the list expands
      showRefreshAction();
   }
   
   /**
    * Creates the adapter the first time, or swaps the playlist into the existing one, then scrolls
    * to the stored first row. If a refresh is pending it starts track 0 when the player is
    * stopped, or paused on another list; paused on this list it stays paused.
    */
   private void refreshPlaylistView()
   {
      // refresh recycler view
      if ( recyclerView != null )
      {
         if ( recyclerView.getAdapter() == null )
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist,
            R.layout.audio_list_row_audio288452 ) );
         
         else
         {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null )
               adapter.setPlaylist( playlist );
         }
         
         // restore scroll position
         SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
         
         if ( prefs != null )
         {
            int firstIndex = prefs.getInt( "listIndex", 0 );
            
            if ( layoutManager != null )
               layoutManager.scrollToPosition( firstIndex );
         }
         
         // start playback at the top of the list if a refresh is pending
         if ( needsRefresh && playlist != null && audioService != null )
         {
            boolean serviceHasThisPlaylist = playlist.matches( audioService.getPlaylist() );
            
            boolean continuePlay = audioService.isStopped() || ( audioService.isPaused() && !serviceHasThisPlaylist );
            
            if ( continuePlay )
               playTrackAt( 0 );
            
            // Cleared whether or not playback started, but only once both a playlist and the
            // player exist.
            needsRefresh = false;
         }
      }
   }
   
   /**
    * The stored name wins, with OFF as default; valueOf returns a mode or throws, so the playlist,
    * service and OFF fallbacks apply only when getSharedPreferences gives null. An unknown stored
    * name throws IllegalArgumentException.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode result = null;
      
      // if preferences exist, query repeat mode
      SharedPreferences prefs = getSharedPreferences( "com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE );
      
      if ( prefs != null )
         result = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
      
      // if still don't know state, try current playlist
      if ( result == null )
      {
         if ( playlist != null )
            result = playlist.repeatMode;
         
         else
         {
            // if still don't know state, query audio service
            if ( audioService != null )
               result = audioService.getRepeatMode();
            else
               result = Playlist.RepeatMode.OFF;
         }
      }
      
      return result;
   }
   
   /**
    * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as default.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode result = null;
      
      // if preferences exist, query shuffle mode
      SharedPreferences prefs = getSharedPreferences( "com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE );
      
      if ( prefs != null )
         result = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
      
      // if still don't know state, try current playlist
      if ( result == null )
      {
         if ( playlist != null )
            result = playlist.shuffleMode;
         
         else
         {
            // if still don't know state, query audio service
            if ( audioService != null )
               result = audioService.getShuffleMode();
            else
               result = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      
      return result;
   }
   
   /**
    * Stores the first completely visible row, or 0 when none is fully visible, plus the player
    * state name and current track, in this activity's own preferences, apart from the shared mode
    * preferences. It runs in onPause and before a refresh.
    */
   private void saveListPosition()
   {
      if ( layoutManager != null )
      {
         // save scroll position and state of list items
         int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         
         // no completely visible item
         if ( firstIndex == -1 )
            firstIndex = 0;
         
         SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
         
         if ( prefs != null )
         {
            SharedPreferences.Editor editor = prefs.edit();
            
            if ( editor != null )
            {
               editor.putInt( "listIndex", firstIndex );
               
               if ( playlist != null )
               {
                  editor.putString( "playerState", playlist.playerState.name() );
                  editor.putInt( "currentTrack", playlist.getCurrentIndex() );
               }
               
               editor.commit();
            }
         }
      }
   }
   
   /**
    * True only when the player is bound and its playlist matches this screen's; it gates the
    * transport actions and every broadcast from the player.
    */
   private boolean isPlayingPlaylist()
   {
      boolean result = audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() );
      return result;
   }
   
   /**
    * From API 23 the app needs the user's grant to change system settings; below that it is
    * treated as allowed.
    */
   private boolean canWriteSettings()
   {
      boolean canWrite;
      
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
      {
         canWrite = Settings.System.canWrite( this );
      }
      else
         canWrite = true;
      
      return canWrite;
   }
   
   /**
    * A missing TelephonyManager counts as having a radio; PHONE_TYPE_NONE, as on a device with no
    * phone radio, counts as none.
    */
   private boolean hasPhoneRadio()
   {
      TelephonyManager manager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
      boolean result = ( manager == null ) || ( manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
      
      return result;
   }
   
   /**
    * If the menu item exists it gets the progress view now; otherwise startProgressWhenReady
    * defers it until onCreateOptionsMenu finds the item.
    */
   private void showRefreshAction()
   {
      if ( refreshMenuItem != null )
      {
         MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress_action_view );
         startProgressWhenReady = false;
      }
      else
         startProgressWhenReady = true;
   }
   
   /**
    * Also clears the deferred flag, so a menu created later shows no spinner.
    */
   private void hideRefreshAction()
   {
      if ( refreshMenuItem != null )
         MenuItemCompat.setActionView( refreshMenuItem, (View)null );
      
      startProgressWhenReady = false;
   }
   
   /**
    * Finds the seek bar again and enables it only when the player plays this list. It then sets
    * range, position and time texts from the service and starts the one-second progress updater if
    * playing; otherwise the bar is disabled.
    */
   private void setupSeekBar()
   {
      seekBar = (SeekBar)findViewById( R.id.seekbar );

      if ( seekBar != null )
      {
         if ( audioService != null && isPlayingPlaylist() )
         {
            seekBar.setEnabled( true );
            
            if ( audioService.hasTrack() )
            {
               seekBar.setMax( audioService.getDuration() );
               
               // The title comes from the service only when no title view is cached, that is after
               // playTrackAt or onStop dropped it.
               if ( trackTitleView == null )
                  setTrackTitle( audioService.getNowPlayingText() );
               
               int currentPosition = audioService.getPosition();
               
               // A position of -1 from the service shows as 0 and "0:00"; a duration of -1
               // likewise shows "0:00".
               if ( currentPosition != -1 )
               {
                  seekBar.setProgress( currentPosition );
                  setCurrentTimeText( TimeFormatter.format( currentPosition ) );
               }
               else
               {
                  seekBar.setProgress( 0 );
                  setCurrentTimeText( "0:00" );
               }
               
               int duration = audioService.getDuration();
               
               if ( duration != -1 )
                  setTotalTimeText( TimeFormatter.format( duration ) );
               else
                  setTotalTimeText( "0:00" );
               
               if ( audioService.isPlaying() )
                  seekBar.postDelayed( progressUpdater, 1000L );
            }
            else
               seekBar.setProgress( 0 );
            
            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onStartTrackingTouch( SeekBar seekBar )
               {
               }
               
               @Override
               public final void onStopTrackingTouch( SeekBar seekBar )
               {
               }
               
               @Override
               public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
               {
                  // fromUser filters out the programmatic setProgress calls from the updater and
                  // broadcasts, so only drags seek the player, and only when it plays this list.
                  if ( fromUser && audioService != null )
                  {
                     // seek player to the corresponding part of the file
                     if ( isPlayingPlaylist() )
                        audioService.seekTo( progress );

                     // update time text to reflect the seek position
                     setCurrentTimeText( TimeFormatter.format( progress ) );
                  }
               }
            } );
            
            updatePlayPauseButtons( audioService.isPlaying() );
         }
         else
            seekBar.setEnabled( false );
      }
   }
   
   /**
    * Publishes the current playlist through the manager's static slot and asks the manager service
    * to write it to the JSON file.
    */
   private void savePlaylist()
   {
      // updated saved playlist
      Intent intent = new Intent( "com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.action.SAVE",
         null, this, Audio288452_PlaylistManager.class );
      intent.putExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288452_playlist.json" );
      Audio288452_PlaylistManager.setCurrentPlaylist( playlist );
      startService( intent );
   }
   
   
   /*********************************************************************************************
   * BroadcastReceiver implementations.
   ********************************************************************************************/
   

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         // Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; no activity state
         // changes here.
         String action = intent.getAction();
         
         if ( !"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals( action ) )
            "com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals( action );
      }
   }
   
   /**
    * Handles the playlist manager's broadcasts: loaded and expanded adopt the published playlist,
    * not loaded triggers an expansion, and an ERROR with status ERROR_EXPANDING hides the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         String action = intent.getAction();
         
         if ( "com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
         {
            // Computed before the playlist is replaced: true when the service has no list or one
            // matching the old local list, so it must follow the new one.
            boolean serviceHasThisPlaylist = ( audioService != null )
               && ( audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ) );
            
            // playlist was successfully loaded
            Playlist.RepeatMode savedRepeatMode = getRepeatMode();
            Playlist.ShuffleMode savedPlaylistMode = getShuffleMode();
            
            Playlist savedPlaylist = Audio288452_PlaylistManager.getCurrentPlaylist();
            
            if ( savedPlaylist != null )
            {
               playlist = savedPlaylist;
               
               // ensure correct repeat and shuffle modes
               playlist.repeatMode = savedRepeatMode;
               playlist.shuffleMode = savedPlaylistMode;
               
               // syncServicePlaylist may return early when the service plays an unrelated list;
               // the explicit hand-over below still applies when the service followed the old one.
               syncServicePlaylist( playlist );
               
               refreshPlaylistView();
               
               // update repeat and playlist view state
               updateShuffleIndicator( getShuffleMode() );
               updateRepeatIndicator( getRepeatMode() );
               
               // Saving right after a load writes the restored modes back to the file.
               savePlaylist();

               if ( serviceHasThisPlaylist )
               {
                  audioService.setPlaylist( playlist );
                  audioService.startIndex = 0;
               }
               
               // Restores the seek bar and resumes blinking if the player is paused on this list.
               setupSeekBar();
               
               // blink while paused
               if ( audioService != null && isPlayingPlaylist() )
               {
                  if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                  {
                     if ( blinker != null )
                        blinker.start();
                  }
               }
            }
         }
         else if ( "com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
         {
            // need to expand the playlist
            expandPlaylist();
         }
         else if ( "com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
         {
            // Same adoption as the loaded case, without the save step because the expand request
            // already asked the manager to save, and the spinner is hidden even when no playlist
            // was published.
            boolean serviceHasThisPlaylist = ( audioService != null )
               && ( audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ) );
            
            // playlist was successfully expanded and status updated
            Playlist.RepeatMode savedRepeatMode = getRepeatMode();
            Playlist.ShuffleMode savedPlaylistMode = getShuffleMode();
            
            Playlist savedPlaylist = Audio288452_PlaylistManager.getCurrentPlaylist();
            
            if ( savedPlaylist != null )
            {
               playlist = savedPlaylist;
               
               // ensure correct repeat and shuffle modes
               playlist.repeatMode = savedRepeatMode;
               playlist.shuffleMode = savedPlaylistMode;              
               
               syncServicePlaylist( playlist );
               
               refreshPlaylistView();
               
               // update repeat and playlist view state
               updateShuffleIndicator( getShuffleMode() );
               updateRepeatIndicator( getRepeatMode() );
               
               if ( serviceHasThisPlaylist )
               {
                  audioService.setPlaylist( playlist );
                  audioService.startIndex = 0;
               }
            }
            
            // hide refresh progress
            hideRefreshAction();
         }
         else if ( !"com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
            && "com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.broadcast.ERROR".equals( action ) )
         {
            String statusText = intent.getStringExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS" );
            
            if ( statusText != null )
            {
               PlaylistStatus status = PlaylistStatus.valueOf( statusText );
               
               switch ( status )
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
   
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
      }
   }
   
   /**
    * Turns the player's broadcasts into UI updates, but only while the player plays this screen's
    * list; broadcasts about other lists are ignored.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         String action = intent.getAction();

         if ( isPlayingPlaylist() )
         {
            if ( "com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals( action ) )
            {
               String stateText = intent.getStringExtra( "com.selroren.dsfchgktjigbf.extra.STATE" );
               intent.getIntExtra( "com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0 );

               // The state extra must be a PlaybackState name; valueOf throws for any other.
               switch ( AudioService.PlaybackState.valueOf( stateText ) )
               {
                  // Stopped resets the bar and time, shows play, ends blinking with the time
                  // visible, and clears the title unless it already reads no_track.
                  case Stopped:
                     
                     if ( seekBar == null )
                        seekBar = (SeekBar)findViewById( R.id.seekbar );
                     
                     if ( seekBar != null )
                        seekBar.setProgress( 0 );
                     
                     setCurrentTimeText( "0:00" );
                     updatePlayPauseButtons( false );
                     
                     // stop blinking
                     if ( blinker != null )
                     {
                        if ( currentTimeView != null )
                        {
                           blinker.stop();
                           currentTimeView.setVisibility( View.VISIBLE );
                        }
                     }
                     
                     // clear a status text that is not the "no track" text
                     if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        setTrackTitle( "" );

                     break;
                     
                  // Preparing shows the new now-playing text and the pause button, and resets the
                  // progress display while the track loads.
                  case Preparing:
                     
                     if ( audioService != null )
                        setTrackTitle( audioService.getNowPlayingText() );
                     
                     updatePlayPauseButtons( true );
                     
                     // stop blinking
                     if ( blinker != null )
                     {
                        if ( currentTimeView != null )
                        {
                           blinker.stop();
                           currentTimeView.setVisibility( View.VISIBLE );
                        }
                     }
                     
                     if ( seekBar != null )
                        seekBar.setProgress( 0 );
                     
                     setCurrentTimeText( "0:00" );
                     break;
                     
                  // Playing rebuilds the seek bar from the service, which also restarts the
                  // progress updater.
                  case Playing:
                     
                     setupSeekBar();
                     updatePlayPauseButtons( true );
                     
                     // stop blinking
                     if ( blinker != null )
                     {
                        if ( currentTimeView != null )
                        {
                           blinker.stop();
                           currentTimeView.setVisibility( View.VISIBLE );
                        }
                     }
                     
                     break;
                     
                  // Paused shows play and makes the current time blink.
                  case Paused:
                     
                     updatePlayPauseButtons( false );
                     
                     // start blinking
                     if ( blinker != null )
                        blinker.start();
                     
                     break;
                     
                  default:
                     break;
               }
               
               // Every state change redraws the rows and restarts cache reconciliation so row
               // statuses follow the player.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if ( adapter != null )
                  adapter.notifyDataSetChanged();
               updateCacheStates();
            }
            else if ( "com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals( action ) )
            {
               if ( seekBar != null )
               {
                  int seekPosition = intent.getIntExtra( "com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0 );
                  seekBar.setProgress( seekPosition );
                  setCurrentTimeText( TimeFormatter.format( seekPosition ) );
               }
            }
            else if ( "com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
               String text = intent.getStringExtra( "com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT" );
               
               if ( text == null || text.length() == 0 )
               {
                  text = getString( R.string.no_track );
               }
               else if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped )
               {
                  if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                  {
                     // clear status text
                     text = "";
                  }
               }
               
               setTrackTitle( text );
            }
            else if ( !"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals( action )
               && "com.selroren.dsfchgktjigbf.broadcast.ERROR".equals( action ) )
            {
               String msg = intent.getStringExtra( "com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE" );
               
               if ( msg != null )
               {
                  // show the error as the track title
                  setTrackTitle( msg );
               }
            }
         }
      }
   }

   
   /*********************************************************************************************
   * View event listeners.
   ********************************************************************************************/

   @Override
   protected void onStop()
   {
      super.onStop();

      // Saves unless the manager is already saving or expanding.
      if ( playlistExpandable && !Audio288452_PlaylistManager.isSavingOrExpanding( this ) )
         savePlaylist();

      if ( cacheSyncTask != null )
      {
         cacheSyncTask.cancel( true );
         cacheSyncTask = null;
      }
      
      // serviceStarting is reset with the binding so the next onStart binds again; the
      // audioService reference itself stays set.
      if ( serviceBound )
      {
         unbindService( playerConnection );
         serviceBound = false;
         serviceStarting = false;
      }
      
      if ( cacheBound )
      {
         unbindService( cacheConnection );
         cacheBound = false;
      }

      // Each receiver is nulled after unregistering so onStart registers a fresh one.
      if ( audioServiceReceiver != null )
      {
         unregisterReceiver( audioServiceReceiver );
         audioServiceReceiver = null;
      }
      
      if ( ringtoneReceiver != null )
      {
         unregisterReceiver( ringtoneReceiver );
         ringtoneReceiver = null;
      }
      
      if ( playlistReceiver != null )
      {
         unregisterReceiver( playlistReceiver );
         playlistReceiver = null;
      }
      
      if ( blinker != null )
         blinker.stop();
      if ( currentTimeView != null )
         currentTimeView.setVisibility( View.VISIBLE );
      
      // Cached views are dropped so the next start finds them again.
      trackTitleView = null;
      seekBar = null;
      
      // Hiding the spinner also cancels any deferred spinner.
      hideRefreshAction();
   }

   /**
    * Routes the control buttons: play and pause go to the service as intents, prev and next move
    * either the player or only the local cursor, and the indicators cycle shuffle and repeat
    * modes.
    */
   @Override
   public void onClick( View view )
   {
      // ignore a null view
      if ( view == null )
         return;
      
      int id = view.getId();
      
      // play button click
      if ( id == R.id.play )
      {
         // Play hands this playlist to the service and starts at its current index, or 0 without a
         // playlist, with player type 0.
         if ( audioService != null )
         {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra( "com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", trackIndex );
            intent.putExtra( "com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0 );
            
            startService( intent );
            
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
         }
         
      }
      // pause button click
      else if ( id == R.id.pause )
      {
         if ( audioService != null )
         {
            Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
            startService( intent );
         }
      }
      
      else if ( id == R.id.stop )
      {
         if ( audioService != null )
         {
            Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
            startService( intent );
         }
      }
      // previous button click
      else if ( id == R.id.prev )
      {
         // When the player plays this list the service moves tracks; otherwise only the local
         // cursor moves and the rows redraw to mark the new current track.
         if ( isPlayingPlaylist() )
         {
            Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
            startService( intent );
         }
         else
         {
            if ( playlist != null )
            {
               playlist.previous();
               
               // only move the play list position
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               
               if ( adapter != null )
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
         }
      }
      // next button click
      else if ( id == R.id.next )
      {
         if ( isPlayingPlaylist() )
         {
            Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
            startService( intent );
         }
         else
         {
            if ( playlist != null )
            {
               playlist.next( Playlist.AdvanceReason.MANUAL );
               
               // only move the play list position
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               
               if ( adapter != null )
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
         }
      }
      else if ( id == R.id.indicator_shuffle )
      {
         // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
         Playlist.ShuffleMode mode = getShuffleMode();
         
         if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
            setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
         else
            setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
      }
      else if ( id == R.id.indicator_repeat )
      {
         // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast each step.
         Playlist.RepeatMode mode = getRepeatMode();
         
         switch ( mode )
         {
            case OFF: // Repeat off -> single repeat
               
               setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
               break;
            
            case ONE_TRACK: // Repeat single -> repeat all
               
               setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
               break;
            
            case ALL_TRACKS: // Repeat all -> no repeat
               
               setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
               break;
               
            default:
               break;
         }
      }
   }

   /**
    * Tapping a row plays it; a negative position is ignored.
    */
   @Override
   public final void onItemClick( int position )
   {
      // a negative position means no track was selected
      if ( position >= 0 )
      {
         playTrackAt( position );
         
         getAnalyticsEvent();
         getActivityTitleForAnalytics();
      }
   }

   
   /*********************************************************************************************
   * Menu and menu item event handlers.
   ********************************************************************************************/

   @Override
   public final void onCreateTrackContextMenu( ContextMenu menu, int position )
   {
      // The group id encodes the action and the item id the row position, which
      // onContextItemSelected decodes; the track info item appears only when the row has an item.
      if ( playlist != null && playlist.isValidIndex( position ) )
      {
         AudioItem audioItem = playlist.getItem( position );
         
         if ( audioItem != null )
         {
            menu.setHeaderTitle( audioItem.title );
            menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
         }
         else
            menu.setHeaderTitle( R.string.audio_context_menu_title );
         
         // the Ringtone item needs a phone radio
         if ( ringtoneMenuEnabled && hasPhoneRadio() )
            menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
         
         if ( notificationMenuEnabled )
            menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
         
         if ( alarmMenuEnabled )
            menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
         
         if ( shareMenuEnabled )
            menu.add( 4, position, 0, R.string.audio_context_menu_share );
      }
   }

   /**
    * Inflates the options menu, pins Share to the toolbar with its icon or removes it, and keeps
    * Refresh only for expandable playlists. A spinner requested before the menu existed appears
    * now.
    */
   @Override
   public boolean onCreateOptionsMenu( Menu menu )
   {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate( R.menu.audio_list_options_menu, menu );
      
      // remove the shareOption if disabled
      if ( shareOptionEnabled )
      {
         // show Share in the action bar
         MenuItem item = menu.findItem( R.id.share );
         
         if ( item != null )
         {
            item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
            
            if ( item != null )
            {
               item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
               item.setIcon( R.drawable.ic_share_black_24dp );
            }
         }
      }
      else
         menu.removeItem( R.id.share );
      
      // if the playlist can be expanded, keep the refresh action
      if ( needRefreshAction )
      {
         // get reference to refresh button
         refreshMenuItem = menu.findItem( R.id.refresh );
         
         // if refresh progress is pending, show it now
         if ( startProgressWhenReady )
            showRefreshAction();
         
      }
      // refresh action not available, hence disable refresh
      else
      {
         refreshMenuItem = null;
         menu.removeItem( R.id.refresh );
      }
      
      return super.onCreateOptionsMenu( menuInflater, menu, false );
   }

   /**
    * The item id is the track position and the group id the action; -1 or an unknown group goes to
    * the base class. Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 13 download or
    * cancel, 14 to 18 control playback, and 19 deletes the cached file.
    */
   @Override
   public boolean onContextItemSelected( MenuItem item )
   {
      boolean handled = true;
      int position = item.getItemId();

      if ( position != -1 )
      {
         int filter = item.getGroupId();
         
         switch ( filter )
         {
            case 1:
               
               // Ringtone
               if ( ringtoneMenuEnabled )
               {               
                  // Setting a sound takes two grants in turn: the write-settings screen first when
                  // needed, then the storage permission; onActivityResult continues from the first
                  // to the second.
                  if ( canWriteSettings() )
                     requestWriteAndSetSound( PERMISSIONS_REQUEST_RINGTONE, position );
                  else
                     requestWriteSettingsPermission( PERMISSIONS_REQUEST_RINGTONE, position );
               }
               
               break;
            
            case 2:
               
               // Notifications sound
               if ( notificationMenuEnabled )
               {
                  if ( canWriteSettings() )
                     requestWriteAndSetSound( PERMISSIONS_REQUEST_NOTIFICATION_SOUND, position );
                  else
                     requestWriteSettingsPermission( PERMISSIONS_REQUEST_NOTIFICATION_SOUND, position );
               }
               
               break;
            
            case 3:
               
               // Alarm
               if ( alarmMenuEnabled )
               {
                  if ( canWriteSettings() )
                     requestWriteAndSetSound( PERMISSIONS_REQUEST_ALARM_SOUND, position );
                  else
                     requestWriteSettingsPermission( PERMISSIONS_REQUEST_ALARM_SOUND, position );
               }
               
               break;
               
            case 4:
               
               // Share
               if ( shareMenuEnabled )
               {
                  Intent intent = null;
                  
                  if ( playlist != null )
                  {
                     AudioItem audioItem = playlist.getItem( position );
                     
                     if ( audioItem != null )
                     {
                        // Shares the row's title text; if it comes out empty, the app label is
                        // used instead.
                        String nowPlayingText = getNowPlayingText( audioItem );
                        boolean hasText = nowPlayingText.length() != 0;
                        
                        if ( !hasText )
                           nowPlayingText = getString( R.string.listening_to, AppInfo.getLabel( this, appLabelResource ) );
                        
                        intent = new Intent( android.content.Intent.ACTION_SEND );
                        intent.setType( "text/plain" );
                        intent.putExtra( android.content.Intent.EXTRA_TEXT, nowPlayingText );
                     }
                     else
                        Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                  }
                  else
                     Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                  
                  if ( intent != null )
                     startActivity( intent );
               }
               
               break;
               
            case 6:
               
               // request track info
               AudioItem audioItem = playlist != null ? playlist.getItem( position ) : null;

               if ( audioItem != null )
               {
                  // The info request only records the item and shows the progress dialog;
                  // onPrepareDialog starts the fetch.
                  audioItem.type.isLiveStream();
               
                  pendingItem = audioItem;
                  showDialog( GET_TRACK_INFO_DIALOG );
               }
               
               break;
               
            case 11:
               
               // download and play
               audioItem = playlist != null ? playlist.getItem( position ) : null;

               // Downloads are offered only for downloadable, non-live items; a bound cache
               // service is called directly, otherwise an intent with the autoplay flag reaches
               // the cache service.
               if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
               {
                  if ( cacheService != null )
                     cacheService.download( audioItem.uri, false, true );
                  else
                  {
                     Intent downloadIntent = new Intent( "com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class );

                     downloadIntent.putExtra( "com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri );
                     downloadIntent.putExtra( "com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true );
                     startService( downloadIntent );
                  }

                  getAnalyticsEvent();
                  getActivityTitleForAnalytics();
               }
               
               break;

            case 12:
               
               // download without playing
               audioItem = playlist != null ? playlist.getItem( position ) : null;

               if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
               {
                  if ( cacheService != null )
                     cacheService.download( audioItem.uri, false, false );
                  else
                  {
                     Intent downloadIntent = new Intent( "com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class );

                     downloadIntent.putExtra( "com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri );
                     downloadIntent.putExtra( "com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false );
                     startService( downloadIntent );
                  }
               }
               
               break;
               
            case 13:
               
               // Cancel Download
               if ( playlist != null && cacheService != null )
               {
                  audioItem = playlist.getItem( position );
                  
                  if ( audioItem != null )
                     cacheService.cancelDownload( audioItem.uri );
               }
               
               break;
               
            case 14:
               
               // play
               playTrackAt( position );
               
               getAnalyticsEvent();
               getActivityTitleForAnalytics();
               break;
               
            case 15:
               
               // play immediately
               playTrackAt( position );
               
               getAnalyticsEvent();
               getActivityTitleForAnalytics();
               break;
               
            case 16:
               
               // pause
               boolean needSeek = ( audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) );
               
               if ( needSeek )
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay( false );
                  Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                  startService( intent );
               }
               
               break;
               
            case 17:
               
               // stop
               needSeek = ( audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) );
               
               if ( needSeek )
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay( false );
                  Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                  startService( intent );
               }
               
               break;
               
            case 18:
               
               // reset
               if ( audioService != null && playlist != null )
               {
                  // Reset rewinds to 0 if the row is playing and clears its stored progress in the
                  // cache; the rows redraw only when something was reset.
                  needSeek = ( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) );
                  
                  boolean updateCacheStatus = false;
                  
                  if ( needSeek )
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay( false );
                     
                     // reset playback to beginning of track
                     audioService.seekTo( 0 );
                     
                     if ( cacheService != null )
                     {
                        cacheService.setProgress( playlist.getUri( position ), 0 );
                     }
                     
                     updateCacheStatus = true;
                  }
                  else if ( cacheService != null )
                  {
                     cacheService.setProgress( playlist.getUri( position ), 0 );
                     updateCacheStatus = true;
                  }
                  
                  if ( updateCacheStatus )
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     
                     if ( adapter != null )
                        adapter.notifyDataSetChanged();
                  }
               }
               
               break;
               
            case 19:
               
               // remove (from cache)
               audioItem = playlist != null ? playlist.getItem( position ) : null;

               if ( audioItem != null )
               {
                  if ( cacheService != null )
                     cacheService.deleteCachedFile( audioItem.uri );
                  else
                  {
                     Intent deleteIntent = new Intent( "com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class );

                     deleteIntent.putExtra( "com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri );
                     startService( deleteIntent );
                  }
               }

               break;
               
            default:
               
               handled = super.onContextItemSelected( item );
         }
      }
      else
         handled = super.onContextItemSelected( item );
      
      return handled;
   }
   
   /**
    * Handles the options menu: shuffle and repeat choices, sharing the now-playing text, stop, the
    * current track notice and refresh; anything unhandled goes to the base class.
    */
   @Override
   public boolean onOptionsItemSelected( MenuItem item )
   {
      boolean handled = false;
      
      switch ( item.getItemId() )
      {
         case R.id.shuffle_mode_off:
            
            setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            break;
            
         case R.id.shuffle_mode_on:
            
            setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
            break;
            
         // Repeat choices apply only when a playlist exists.
         case R.id.repeat_mode_off:
            
            if ( playlist != null )
            {
               setRepeatMode( Playlist.RepeatMode.OFF, null );
               handled = true;
            }
            
            break;
            
         case R.id.repeat_mode_all:
            
            if ( playlist != null )
            {
               setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
               handled = true;
            }
            
            break;
            
         case R.id.repeat_mode_single:
            
            if ( playlist != null )
            {
               setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
               handled = true;
            }
            
            break;
            
         case R.id.share:
         {
            String nowPlayingText = "";
            
            // The service's now-playing text is used unless it is empty or no_track, and the uri
            // is appended for a remote track; without a track the local current item is described,
            // and the app label is the last fallback.
            if ( audioService != null && audioService.hasTrack() )
            {
               String title = audioService.getNowPlayingText();
               
               if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
                  nowPlayingText = getString( R.string.listening_to, title );
               
               AudioItem track = audioService.getCurrentItem();
               
               if ( track != null && track.isRemote() )
               {
                  if ( nowPlayingText.length() > 0 )
                     nowPlayingText += " ";
                  
                  nowPlayingText += track.uri;
               }
            }
            else if ( playlist != null && playlist.getCurrentIndex() != -1 )
            {
               AudioItem currentItem = playlist.getCurrentItem();
               nowPlayingText = getNowPlayingText( currentItem );
            }
            
            boolean hasNowPlayingText = nowPlayingText.length() != 0;
            
            if ( !hasNowPlayingText )
               nowPlayingText = getString( R.string.listening_to, AppInfo.getLabel( this, appLabelResource ) );
            
            Intent intent = new Intent( android.content.Intent.ACTION_SEND );
            intent.setType( "text/plain" );
            intent.putExtra( android.content.Intent.EXTRA_TEXT, nowPlayingText );
            startActivity( intent );
            
            handled = true;
            break;
         }
            
         case R.id.stop:
            
            if ( audioService != null )
            {
               Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
               startService( intent );
            }
            
            handled = true;
            break;
            
         case R.id.goto_current_track:
         {
            // Always answers with the no-current-track toast.
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
            
            handled = true;
            break;
         }
         
         case R.id.refresh:
         {
            // remember current list position
            saveListPosition();
            
            // expand playlist
            expandPlaylist();
            
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            
            // set return state
            handled = true;
            break;
         }
         
         default:
            break;
      }
      
      // if menu item wasn't handled, call the base class onOptionsItemSelected.
      if ( !handled )
         handled = super.onOptionsItemSelected( item );
      
      return handled;
   }

   /**
    * Checks the shuffle and repeat submenu entries that match the current modes before the menu
    * opens.
    */
   @Override
   public boolean onPrepareOptionsMenu( Menu menu )
   {
      // set state of shuffle mode item
      MenuItem parentMenuItem = menu.findItem( R.id.shuffle_mode );
      
      if ( parentMenuItem != null )
      {
         SubMenu submenu = parentMenuItem.getSubMenu();
         
         if ( submenu != null )
         {
            int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem menuItem = submenu.findItem( itemId );
            
            if ( menuItem != null )
               menuItem.setChecked( true );
         }
      }
      
      // set state of repeat mode item
      parentMenuItem = menu.findItem( R.id.repeat_mode );
      
      if ( parentMenuItem != null )
      {
         SubMenu submenu = parentMenuItem.getSubMenu();
         
         if ( submenu != null )
         {
            Playlist.RepeatMode mode = getRepeatMode();
            int itemId = R.id.repeat_mode_off;

            switch ( mode )
            {
               case OFF:
                  
                  itemId = R.id.repeat_mode_off;
                  break;
                  
               case ONE_TRACK:
                  
                  itemId = R.id.repeat_mode_single;
                  break;
                  
               case ALL_TRACKS:
                  
                  itemId = R.id.repeat_mode_all;
                  break;
                  
               default:
                  break;
            }
            
            MenuItem menuItem = submenu.findItem( itemId );
            
            if ( menuItem != null )
               menuItem.setChecked( true );
         }
      }
      
      // default implementation
      return super.onPrepareOptionsMenu( menu );
   }
   
   /**
    * Finishes a set-as-sound request: the result's request code picks the type, and
    * pendingTrackIndex, stored before asking, picks the track. Only the first result counts
    * because one permission is requested, and the pending state is cleared whatever the outcome.
    */
   @Override
   public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
   {
      switch ( requestCode )
      {
         case PERMISSIONS_REQUEST_RINGTONE:
            
            if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
            {
               // permission was granted
               setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
            }
            
            break;
            
         case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
            
            if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
            {
               // permission was granted
               setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
            }
            
            break;
            
         case PERMISSIONS_REQUEST_ALARM_SOUND:
            
            if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
            {
               // permission was granted
               setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
            }
            
            break;
            
         default:
            
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            break;
      }
      
      // reset pending state
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Builds the two managed dialogs: the info dialog around an inflated layout kept in
    * trackInfoView, and an indeterminate progress dialog whose cancel stops the running fetch.
    */
   @Override
   protected Dialog onCreateDialog( int id )
   {
      ProgressDialog progress;
      Dialog dialog;
      
      switch ( id )
      {
         case TRACK_INFO_DIALOG:

            trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
            dialog = new AlertDialog.Builder( this )
               .setTitle( R.string.track_info_dialog_title )
               .setView( trackInfoView )
               .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick( DialogInterface dialog, int which )
                  {
                     // Both dismissal paths clear showingTrackInfo, so it is not saved as showing.
                     showingTrackInfo = false;
                  }
               } )
               .setOnCancelListener( new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel( DialogInterface dialog )
                  {
                     showingTrackInfo = false;
                  }
               } )
               .create();
            break;

         case GET_TRACK_INFO_DIALOG:
            
            progress = new ProgressDialog( this );
            dialog = progress;
            
            progress.setMessage( getString( R.string.getting_track_info ) );
            progress.setIndeterminate( true );
            
            progress.setOnCancelListener( new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel( DialogInterface dialog )
               {
                  // stop the fetch task
                  if ( trackInfoTask != null )
                  {
                     trackInfoTask.cancel( true );
                     trackInfoTask = null;
                     pendingItem = null;
                     // Removing the dialog discards the cached instance so the next request builds
                     // a fresh one.
                     removeDialog( GET_TRACK_INFO_DIALOG );
                  }
               }
            });
            break;

         default:
            
            dialog = super.onCreateDialog( id );
            break;
      }
      
      return dialog;
   }
   
   /**
    * Runs on every showDialog: it fills the info dialog from the track-info fields, or starts the
    * metadata fetch for the progress dialog.
    */
   @Override
   protected void onPrepareDialog( int id, Dialog dialog )
   {
      super.onPrepareDialog( id, dialog );
      
      if ( id == TRACK_INFO_DIALOG )
      {
         if ( showingTrackInfo && trackInfoView != null )
         {
            TextView titleView = (TextView)trackInfoView.findViewById( R.id.title_text );
            
            if ( titleView != null )
            {
               if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                  titleView.setText( trackInfoTitle );
               else
                  titleView.setText( getString( R.string.track_has_no_title ) );
            }
            
            View heading = trackInfoView.findViewById( R.id.artist_heading );
            View line = trackInfoView.findViewById( R.id.artist_line );
            TextView artistView = (TextView)trackInfoView.findViewById( R.id.artist_text );
            
            // Each section shows its heading, line and text only for a non-empty value and hides
            // all three otherwise; artist, album, year, SHOUTcast and description follow the same
            // rule.
            if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
            {
               if ( heading != null )
                  heading.setVisibility( View.VISIBLE );
               
               if ( line != null )
                  line.setVisibility( View.VISIBLE );
               
               if ( artistView != null )
               {
                  artistView.setText( trackInfoArtist );
                  artistView.setVisibility( View.VISIBLE );
               }
            }
            else
            {
               if ( heading != null )
                  heading.setVisibility( View.GONE );
               
               if ( line != null )
                  line.setVisibility( View.GONE );
               
               if ( artistView != null )
                  artistView.setVisibility( View.GONE );
            }
            
            heading = trackInfoView.findViewById( R.id.album_heading );
            line = trackInfoView.findViewById( R.id.album_line );
            TextView albumView = (TextView)trackInfoView.findViewById( R.id.album_text );
            
            if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
            {
               if ( heading != null )
                  heading.setVisibility( View.VISIBLE );
               
               if ( line != null )
                  line.setVisibility( View.VISIBLE );
               
               if ( albumView != null )
               {
                  albumView.setText( trackInfoAlbum );
                  albumView.setVisibility( View.VISIBLE );
               }
            }
            else
            {
               if ( heading != null )
                  heading.setVisibility( View.GONE );
               
               if ( line != null )
                  line.setVisibility( View.GONE );
               
               if ( albumView != null )
                  albumView.setVisibility( View.GONE );
            }
            
            heading = trackInfoView.findViewById( R.id.year_heading );
            line = trackInfoView.findViewById( R.id.year_line );
            TextView yearView = (TextView)trackInfoView.findViewById( R.id.year_text );
            
            if ( trackInfoYear != null && trackInfoYear.length() > 0 )
            {
               if ( heading != null )
                  heading.setVisibility( View.VISIBLE );
               
               if ( line != null )
                  line.setVisibility( View.VISIBLE );
               
               if ( yearView != null )
               {
                  yearView.setText( trackInfoYear );
                  yearView.setVisibility( View.VISIBLE );
               }
            }
            else
            {
               if ( heading != null )
                  heading.setVisibility( View.GONE );
               
               if ( line != null )
                  line.setVisibility( View.GONE );
               
               if ( yearView != null )
                  yearView.setVisibility( View.GONE );
            }
            
            heading = trackInfoView.findViewById( R.id.shoutcast_heading );
            line = trackInfoView.findViewById( R.id.shoutcast_line );
            TextView shoutcastView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
            
            if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
            {
               if ( heading != null )
                  heading.setVisibility( View.VISIBLE );
               
               if ( line != null )
                  line.setVisibility( View.VISIBLE );
               
               if ( shoutcastView != null )
               {
                  shoutcastView.setText( trackInfoShoutcast );
                  shoutcastView.setVisibility( View.VISIBLE );
               }
            }
            else
            {
               if ( heading != null )
                  heading.setVisibility( View.GONE );
               
               if ( line != null )
                  line.setVisibility( View.GONE );
               
               if ( shoutcastView != null )
                  shoutcastView.setVisibility( View.GONE );
            }
            
            heading = trackInfoView.findViewById( R.id.description_heading );
            line = trackInfoView.findViewById( R.id.description_line );
            TextView descriptionView = (TextView)trackInfoView.findViewById( R.id.description_text );
            
            if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
            {
               if ( heading != null )
                  heading.setVisibility( View.VISIBLE );
               
               if ( line != null )
                  line.setVisibility( View.VISIBLE );
               
               if ( descriptionView != null )
               {
                  descriptionView.setText( trackInfoDescription );
                  descriptionView.setVisibility( View.VISIBLE );
                  
                  // The scroll is posted so it runs after the text has been laid out; an immediate
                  // scrollTo could be clamped to the old content height.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                  
                  if ( scrollView != null )
                  {
                     scrollView.post( new Runnable()
                     {
                        @Override
                        public final void run() 
                        {
                           scrollView.scrollTo( 0, trackInfoScrollY );
                        }
                     });
                  }
               }
            }
            else
            {
               if ( heading != null )
                  heading.setVisibility( View.GONE );
               
               if ( line != null )
                  line.setVisibility( View.GONE );
               
               if ( descriptionView != null )
                  descriptionView.setVisibility( View.GONE );
            }
         }
      }
      else if ( id == GET_TRACK_INFO_DIALOG )
      {
         // The fetch starts from pendingItem here; a null item posts ShowTrackErrorTask instead.
         final AudioItem item = pendingItem;
         
         // if we are getting track info and it hasn't been cancelled yet
         if ( item != null )
         {
            // Live streams query their metadata through MetadataFetchTask, unless this uri last
            // returned bad metadata, in which case the empty info is shown directly.
            if ( item.type.isLiveStream() )
            {
               // skip the fetch if this source returned bad metadata last time
               if ( isNotLastBadHtml( item.uri ) )
               {
                  pendingItem = item;
                  
                  AudioLoadListener callback = new AudioLoadListener( this, item );
                  MetadataFetchTask task = new MetadataFetchTask( callback );
                  trackInfoTask = task;
                  task.execute( new String[] { item.uri } );
               }
               else
               {
                  showTrackInfo( item, TrackInfo2.empty() );
               }
            }
            else
            {
               pendingItem = item;
               
               Audio288452TrackInfoCallback callback = new Audio288452TrackInfoCallback( this, item );
                  
               if ( item.isAsset() )
               {
                  // read the metadata of a bundled asset
                  AssetMetadataTask task = new AssetMetadataTask( callback );
                  trackInfoTask = task;
                  
                  try
                  {
                     String relAudioPath = item.uri;
                     
                     // prefix the audio folder, if there is one
                     String audioFolder = ( playlist != null ? playlist.folder : null );                 
                     // A non-empty playlist folder prefixes the asset path: folder "audio" and uri
                     // "a.mp3" open "audio/a.mp3".
                     if( audioFolder != null && !"".equals( audioFolder ) )
                     {
                        relAudioPath = audioFolder + "/" + relAudioPath;
                     }
                     
                     task.execute( new AssetFileDescriptor[] { getAssets().openFd( relAudioPath ) } );
                  }
                  catch ( IOException ex )
                  {
                     ex.printStackTrace();
                     
                     trackInfoTask = null;
                     pendingItem = null;
                     
                     if ( uiHandler != null )
                        uiHandler.post( new ShowTrackDialogTask( this, item ) );
                  }
               }
               else // assume this is a file track
               {
                  FileMetadataTask task = new FileMetadataTask( callback );
                  trackInfoTask = task;
                  
                  task.execute( new String[] { item.uri } );
               }
               
            }
         }
         // something went wrong in the interim
         else
         {
            if ( uiHandler != null )
               uiHandler.post( new ShowTrackErrorTask( this ) );
         }
      }
   }
   
   /**
    * Returning from the write-settings screen: if the grant was given, the pending request
    * continues with the storage check; otherwise it is dropped.
    */
   @Override
   protected void onActivityResult( int requestCode, int resultCode, Intent data )
   {
      if ( requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION )
      {
         if ( canWriteSettings() )
         {
            // if there is a pending request, go on setting the sound
            if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
            {
               requestWriteAndSetSound( pendingRequestCode, pendingTrackIndex );
            }
         }
         else
         {
            // user didn't grant the permission, remove pending settings
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      
      super.onActivityResult( requestCode, resultCode, data );
   }
   
   /**
    * Cancels any metadata fetch and drops the player reference so nothing late updates this
    * destroyed screen.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      
      if ( trackInfoTask != null )
      {
         trackInfoTask.cancel( true );
         trackInfoTask = null;
      }
      
      pendingItem = null;
      audioService = null;
   }
   
   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Saves the list position whenever the screen leaves the foreground; retainingInstance stays
    * false until the next retain call.
    */
   @Override
   protected void onPause()
   {
      super.onPause();
      
      saveListPosition();                                         // save list view state
      retainingInstance = false;
   }

   /**
    * For expandable playlists coming back from stopped: status EXPANDED re-expands, SAVED reloads
    * with a 24-hour max age, and any other status does nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if ( playlistExpandable )
      {
         AdManager.refresh();
         
         PlaylistStatus status = Audio288452_PlaylistManager.readStatus( this );
         
         if ( status == PlaylistStatus.EXPANDED )
            expandPlaylist();
         else if ( status == PlaylistStatus.SAVED )
            loadPlaylist( 86400000L );
         
      }
   }

   
   /*********************************************************************************************
   * Lifecycle function wrappers and overrides.
   ********************************************************************************************/

   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      // Sets up the controls and list, restores saved dialog and spinner state, then gets a
      // playlist in one of three ways: load the saved file, build directly from resources, or wait
      // for a manager already busy.
      super.onCreate( savedInstanceState );
      
      setToolbarTitle( R.string.Audio288452_activity_title );
      
      // inflate the music controls
      ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
      
      if ( stub != null )
      {
         stub.setLayoutResource( R.layout.music_controls );
         // NO_ID keeps the id from the inflated layout instead of giving it the stub's id.
         stub.setInflatedId( View.NO_ID );
         
         if ( stub.inflate() == null )
            stub.setVisibility( View.GONE );
      }
      
      if ( playButton == null )
         playButton = (ImageButton)findViewById( R.id.play );
      
      if ( playButton != null )
         playButton.setOnClickListener( this );
      
      if ( pauseButton == null )
         pauseButton = (ImageButton)findViewById( R.id.pause );
      
      if ( pauseButton != null )
         pauseButton.setOnClickListener( this );
      
      ImageButton button = (ImageButton)findViewById( R.id.prev );
      if ( button != null )
         button.setOnClickListener( this );
      
      button = (ImageButton)findViewById( R.id.next );
      if ( button != null )
         button.setOnClickListener( this );
      
      button = (ImageButton)findViewById( R.id.indicator_shuffle );
      if ( button != null )
         button.setOnClickListener( this );
      
      button = (ImageButton)findViewById( R.id.indicator_repeat );
      if ( button != null )
         button.setOnClickListener( this );
      
      recyclerView = (RecyclerView)findViewById( R.id.recycler );
      recyclerView.setHasFixedSize( true );
      layoutManager = new LinearLayoutManager( this );
      recyclerView.setLayoutManager( layoutManager );
      
      if ( appLabelResource == -1 )
         appLabelResource = AppInfo.getLabelId( this );
      
      boolean gettingTrackInfo;
      
      if ( savedInstanceState != null )
      {
         // Info is being gathered if a pending item was saved or the info dialog was showing.
         boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
         lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
         pendingItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
         gettingTrackInfo = pendingItem != null ? true : wasShowingTrackInfo;
         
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
      }
      else
         gettingTrackInfo = false;
      
      needsRefresh = false;
      
      if ( !Audio288452_PlaylistManager.isLoadingOrExpanding( this ) )
      {
         playlistExpandable = Playlist.isExpandable( this, R.array.Audio288452_track_types, R.array.Audio288452_track_files );
         
         // Expandable lists load their saved file, with a 24-hour max age normally and 0 while
         // track info is involved; the broadcast then delivers the list.
         if ( playlistExpandable )
         {
            needRefreshAction = true;
            
            // reload the saved playlist; use any age while track info is shown
            loadPlaylist( !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L );
         }
         else
         {
            // A non-expandable list is built straight from the resource arrays and shown at once,
            // with no service round trip.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
            expander.path = "Audio288452/playlist_772388_703316_288452";
            
            Playlist.PlaylistExpander resourceExpander = expander.fromResources( this, R.array.Audio288452_track_files,
               R.array.Audio288452_track_titles, R.array.Audio288452_track_descriptions, R.array.Audio288452_track_types );
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.className = getClass().getName();
            
            playlist = resourceExpander.build();
            refreshPlaylistView();
         }
      }
      else
      {
         // While the manager is busy, the flags are recomputed only on a fresh start, and the
         // spinner is shown if an expansion is running; the result arrives through the receiver
         // registered in onStart.
         if ( savedInstanceState == null )
            needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Audio288452_track_types, R.array.Audio288452_track_files );
         
         if ( Audio288452_PlaylistManager.isExpanding( this ) )
            showRefreshAction();
      }
      
      // Volume keys adjust the music stream while this screen is shown.
      setVolumeControlStream( AudioManager.STREAM_MUSIC );
      
      AdManager.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
      
      Display defaultDisplay = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
      
      if ( defaultDisplay != null )
         displayRotation = defaultDisplay.getRotation();
      
      // Initial colors come from the toolbar theme; onToolbarSwatchReady reapplies them when a
      // swatch arrives.
      applyThemeColors( -1 );
   }
   
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString( R.string.Audio288452_activity_title );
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
   public String[] getParentClassNamesArray()
   {
      // Parent class names come from a string array resource.
      return getResources().getStringArray( R.array.activity_000_classes );
   }
   
   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }
   
   @Override
   protected boolean isParentReachable()
   {
      // Delegates to the shared checker with "material".
      return parentChecker.isReachable( this, "material" );
   }
   
   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }
   
   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }
   
   /**
    * Marks that the instance is being retained across a configuration change; onPause resets the
    * flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the pending item, the last bad source, the info dialog text and scroll offset, the
    * spinner flags and the title under the keys onCreate reads back.
    */
   @Override
   public void onSaveInstanceState( Bundle savedInstanceState )
   {
      super.onSaveInstanceState( savedInstanceState );

      if ( pendingItem != null )
         savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
      
      // save last bad metadata source so it isn't fetched again
      savedInstanceState.putString( "LastBad7Html", lastBadHtml );
      
      savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
      
      if ( showingTrackInfo && trackInfoView != null )
      {
         View view = trackInfoView.findViewById( R.id.scrollview );
         
         if ( view != null )
         {
            // The offset is taken from the live scroll view, so it is stored only while the dialog
            // is showing.
            trackInfoScrollY = view.getScrollY();
            savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
         }
      }
      
      savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
      savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
      savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
      savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
      savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
      savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

      savedInstanceState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
      savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
      savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
      
      savedInstanceState.putString( "StatusText", statusText );
   }

   @Override
   protected void onRestoreInstanceState( Bundle state )
   {
      super.onRestoreInstanceState( state );
   }

   /**
    * Binds the player with the START action unless a binding exists or is pending, binds the cache
    * service, registers the three receivers, and refreshes the seek bar from any player state
    * already known.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getDefaultPlayMode( this );
      
      if ( !serviceBound && !serviceStarting )
      {
         serviceStarting = true;
         Intent bindIntent = new Intent( "com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class );
         bindIntent.putExtra( "com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0 );
         bindService( bindIntent, playerConnection, Context.BIND_AUTO_CREATE );
      }
      
      // The cache service is bound alongside; its connection switches to this screen's cache
      if ( !cacheBound )
         bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
      
      if ( audioServiceReceiver == null )
      {
         // The player receiver listens for state, now-playing text, position, track change and
         // error broadcasts.
         IntentFilter filter = new IntentFilter( "com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED" );
         filter.addAction( "com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED" );
         filter.addAction( "com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED" );
         filter.addAction( "com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED" );
         filter.addAction( "com.selroren.dsfchgktjigbf.broadcast.ERROR" );
         filter.addCategory( Intent.CATEGORY_DEFAULT );

         audioServiceReceiver = new AudioServiceReceiver();

         if ( audioServiceReceiver != null )
            registerReceiver( audioServiceReceiver, filter );
      }

      if ( ringtoneReceiver == null )
      {
         IntentFilter filter = new IntentFilter( "com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET" );
         filter.addAction( "com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR" );        
         filter.addCategory( Intent.CATEGORY_DEFAULT );

         ringtoneReceiver = new SetRingtoneReceiver();

         if ( ringtoneReceiver != null )
            registerReceiver( ringtoneReceiver, filter );
      }
      
      if ( playlistReceiver == null )
      {
         // The playlist receiver listens for all five manager outcomes, including SAVED, which it
         // ignores.
         IntentFilter filter = new IntentFilter( "com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.broadcast.PLAYLIST_LOADED" );
         filter.addAction( "com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
         filter.addAction( "com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.broadcast.PLAYLIST_SAVED" );
         filter.addAction( "com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
         filter.addAction( "com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.broadcast.ERROR" );
         filter.addCategory( Intent.CATEGORY_DEFAULT );

         playlistReceiver = new PlaylistManagerReceiver();

         if ( playlistReceiver != null )
            registerReceiver( playlistReceiver, filter );
      }
      
      // ensure seek bar has proper progress according to current playlist and player state
      setupSeekBar();
   }
   
   /**
    * A background of -1 means no swatch color: the controls keep their background and only the
    * foreground colors are reapplied.
    */
   @Override
   protected void onToolbarSwatchReady( int backgroundColor, int foregroundColor )
   {
      if ( backgroundColor != -1 )
      {
         toolbarColor = backgroundColor;
         
         LinearLayout controls = (LinearLayout)findViewById( R.id.music_controls );
         
         if ( controls != null )
            controls.setBackgroundColor( toolbarColor );
      }
      
      applyThemeColors( foregroundColor );
   }
   
   @Override
   protected void onUserLeaveHint()
   {
      // user leave hints are ignored
   }
   
   @Override
   protected void setContentView()
   {
      // Inflates the main audio layout.
      setContentView( R.layout.audio_main );
   }

   
   /*********************************************************************************************
   * Utilities and miscellaneous implementation.
   ********************************************************************************************/

   private Runnable progressUpdater = new Runnable()
   {
      // Polls the player once a second while it plays and reschedules itself only while isPlaying
      // holds, so pausing or stopping ends the loop. A position of -1 is passed to setProgress,
      // which clamps it to 0, and the time shows "0:00".
      @Override
      public final void run()
      {
         if ( audioService != null )
         {
            if ( seekBar != null )
            {
               int position = audioService.getPosition();
               
               if ( position != -1 )
               {
                  seekBar.setProgress( position );
                  setCurrentTimeText( TimeFormatter.format( position ) );
               }
               else
               {
                  seekBar.setProgress( position );
                  setCurrentTimeText( "0:00" );
               }
               
               if ( audioService.isPlaying() )
               {
                  // repeat every second while playing
                  seekBar.postDelayed( progressUpdater, 1000L );
               }
            }
         }
      }
   };
   
   /**
    * On connect it stores the service, refreshes the seek bar, starts blinking if paused, and
    * reconciles playlists: a matching non-empty service list replaces the local one, and an empty
    * or missing one receives the local list. A pending refresh starts track 0; disconnect only
    * clears the bound flag.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected( ComponentName className, IBinder service )
      {
         audioService = (AudioService)( (ServiceBinder)service ).serviceRef.get();
         serviceBound = true;

         // ensure now playing and seek bar text is updated
         setupSeekBar();
         
         // init paused state
         if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
         {
            if ( blinker != null )
               blinker.start();
         }
         
         if ( playlist != null )
         {
            if ( audioService != null )
            {
               Playlist servicePlaylist = audioService.getPlaylist();
               
               // A service list with no items counts as no list and is replaced by this screen's.
               if ( servicePlaylist != null && servicePlaylist.size() != 0 )
               {
                  if ( playlist.matches( servicePlaylist ) )
                  {
                     // Taking the service's instance means the list and the player share one
                     // object, so cursor moves show in both.
                     playlist = servicePlaylist;
                     
                     // reset the start position and clear the paused flag
                     audioService.startIndex = 0;
                     audioService.setAutoPlay( false );
                     
                     // show the service's playlist instance in the list
                     PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                     
                     if ( adapter != null )
                        adapter.setPlaylist( servicePlaylist );
                  }
               }
               else
               {
                  // hand the loaded playlist to the service
                  audioService.setPlaylist( playlist );
                  
                  // reset the start position and clear the paused flag
                  audioService.startIndex = 0;
                  audioService.setAutoPlay( false );
               }
               
               // automatically start playing?
               if ( needsRefresh )
               {
                  playTrackAt( 0 );
                  needsRefresh = false;
               }
            }
         }

         // update shuffle and repeat indicators
         updateShuffleIndicator( getShuffleMode() );
         updateRepeatIndicator( getRepeatMode() );
      }
      
      @Override
      public final void onServiceDisconnected( ComponentName className )
      {
         serviceBound = false;
      }
   };
   
   /**
    * After binding, the cache service switches to this screen's cache file before the first
    * reconciliation; on disconnect the cache task holder is dropped.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected( ComponentName className, IBinder service )
      {
         cacheService = (AudioCacheService)( (ServiceBinder)service ).serviceRef.get();
         cacheBound = true;
         cacheService.switchCache( "Audio288452_cache.dat" );
         updateCacheStates();
      }
      
      @Override
      public final void onServiceDisconnected( ComponentName className )
      {
         cacheBound = false;
         cacheTaskHolder = null;
      }
   };
   
   /**
    * Each tick flips the current time between visible and invisible; blinkOn carries the phase
    * between ticks, and callers restore visibility after stopping it.
    */
   private BlinkTimer blinker = new BlinkTimer( new Runnable()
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
      }
   } );
   
}
