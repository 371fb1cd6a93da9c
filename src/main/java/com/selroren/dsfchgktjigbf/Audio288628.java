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

public class Audio288628 extends AndromoActivity
   implements View.OnClickListener,
              PlaylistAdapter.ItemClickListener,
              PlaylistAdapter.TrackContextMenuListener
{
   // Request codes
   private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
   private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
   private static final int PERMISSION_REQUEST_CODE_ALARM = 3;

   private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

   private static final int DIALOG_ID_TRACK_INFO = 2;
   private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

   private static final int ITEM_GROUP_RINGTONE = 1;
   private static final int ITEM_GROUP_NOTIFICATION = 2;
   private static final int ITEM_GROUP_ALARM = 3;
   private static final int ITEM_GROUP_SHARE = 4;
   private static final int ITEM_GROUP_INFO = 6;
   private static final int ITEM_GROUP_DOWNLOAD_AND_PLAY = 11;
   private static final int ITEM_GROUP_DOWNLOAD = 12;
   private static final int ITEM_GROUP_CANCEL_DOWNLOAD = 13;
   private static final int ITEM_GROUP_PLAY = 14;
   private static final int ITEM_GROUP_PLAY_CACHED = 15;
   private static final int ITEM_GROUP_PAUSE = 16;
   private static final int ITEM_GROUP_STOP = 17;
   private static final int ITEM_GROUP_RESTART = 18;
   private static final int ITEM_GROUP_DELETE_DOWNLOAD = 19;

   private static boolean firstLaunch = true;
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   private int toolbarColor;
   private String statusText;

   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheBound;

   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private CacheStatusTask cacheTask;

   // Used when showing the track info dialog
   private View trackInfoView;

   /* package */ int trackInfoScrollY;
   /* package */ String trackInfoTitle;
   /* package */ String trackInfoAlbum;
   /* package */ String trackInfoArtist;
   /* package */ String trackInfoYear;
   /* package */ String trackInfoShoutcast;
   /* package */ String trackInfoDescription;

   // Used by the "get track info" dialog
   /* package */ AudioItem pendingItem;

   /* package */ TrackInfoTask metadataTask;
   /* package */ volatile String lastBadHtml;
   private boolean playlistExpandable;
   private boolean pendingResume;
   private boolean retainingInstance;
   protected RecyclerView playlistView;
   protected LinearLayoutManager layoutManager;

   private MenuItem refreshItem;
   private boolean startProgressWhenReady;
   private boolean needRefreshAction;
   /* package */ boolean showingTrackInfo;
   private Playlist playlist;
   private CacheLoader pendingLoader;
   private SeekBar progressBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   // Id of the default label used when sharing
   int appLabelId = -1;
   private int pendingRequestType = -1;
   private int pendingTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   private int activeColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;
   private boolean serviceBound = false;
   private boolean serviceStarting = false;
   private boolean showRingtoneMenu = true;
   private boolean showNotificationMenu = true;
   private boolean showAlarmMenu = true;
   private boolean showShareMenu = true;
   private boolean showShareAction = true;
   private boolean blinkOn = false;

   /**
    * The Handler used to post work to the UI thread.
    */
   private final Handler handler = new Handler();
   private int lastRotation = -1;
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      // Called when the connection with the service is established
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         // Get the service object
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;

         // Now update the UI
         updateSeekBar();
         // A paused service on connect means the activity was recreated mid-pause, so the blinking
         // time display is resumed straight away.
         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
         {
            if (blinker != null)
            {
               blinker.start();
            }
         }

         // The audioService check is repeated because the field is set above only from the binder;
         // this block still needs a playlist already built or loaded.
         if (playlist != null && audioService != null)
         {
            // Is this the right playlist?
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with a non-empty playlist keeps it. If it is the same playlist, the
            // activity adopts the service's instance so both share the current index and state.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               if (playlist.matches(servicePlaylist))
               {
                  // Replacing the local playlist with the service's object means later shuffle and
                  // repeat changes made here affect the playing list.
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // A pending resume starts the first track only once both the playlist and the service
            // exist. It is cleared so it fires at most once.
            if (pendingResume)
            {
               playTrack(0);
               pendingResume = false;
            }
         }

         // Update the shuffle and repeat icons
         updateShuffleIcon(getShuffleMode());

         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared. audioService keeps its stale reference, so code must not rely
         // on it being null after a disconnect.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheBound = true;
         // The cache service is given this screen's own cache file, so each audio screen keeps a
         // separate download cache.
         cacheService.switchCache("Audio288628_cache.dat");
         updateCacheStates();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // Any pending loader depends on the cache service, so it is dropped when the connection
         // is lost.
         pendingLoader = null;
      }
   };

   // Blinks the current-time field to indicate that playback is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         if (currentTimeView != null)
         {
            if (blinkOn)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
         }
      }
   });
   /**
    * The progress updater polls the service once per second and reschedules itself only while the
    * service reports playing, so it stops by itself on pause or stop.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null)
         {
            if (progressBar != null)
            {
               int position = audioService.getPosition();
               // A position of -1 means the service has no position yet. The bar still receives
               // -1, but the text shows 0:00.
               if (position != -1)
               {
                  progressBar.setProgress(position);

                  // Update the current time too
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  progressBar.setProgress(position);
                  setCurrentTime("0:00");
               }

               // If the player is playing, schedule this method to run again in one second
               if (audioService.isPlaying())
               {
                  // The update is posted on the bar itself, so it only runs while the bar is
                  // attached to a window.
                  progressBar.postDelayed(progressUpdater, 1000);
               }
            }  // end if (progressBar != null)
         }  // end if (audioService != null)
      }
   };

   /**
    * Convenience method that, given an {@link AudioItem} reference for a track,
    * returns the announcement text for that track.
    *
    * @param track the AudioItem object for which to get the announcement
    * text.  May be {@code null}.
    *
    * @return the "listening to" text for the track; for a {@code null} track
    * the text is built from an empty name.
    */
   private String describeTrack(AudioItem track)
   {
      String trackName = "";

      // Get the title
      if (track != null)
      {
         String s = track.title;
         if (s != null && s.length() > 0)
         {
            // Append the album, artist, and year, if specified
            String album = track.album;
            String artist = track.artist;
            String year = track.year;
            boolean showAlbum = !(album == null || album.length() <= 0);
            boolean showArtist = !(artist == null || artist.length() <= 0);
            boolean showYear = !(year == null || year.length() <= 0);
            // The parentheses are added only when at least one of album, artist or year is
            // non-empty, so a bare title has no empty "()".
            if (showAlbum || showArtist || showYear)
            {
               trackName = s + " (";
               if (showAlbum)
               {
                  trackName += album;
                  if (showArtist)
                  {
                     trackName += ", " + artist;
                  }
                  if (showYear)
                  {
                     trackName += ", " + year;
                  }
               }
               else if (showArtist)
               {
                  trackName += artist;
                  if (showYear)
                  {
                     trackName += ", " + year;
                  }
               }
               else if (showYear)
               {
                  trackName += year;
               }
               trackName += ")";
            }
            else
            {
               trackName = s;
            }

            // Append the URL if the item asks for it
            if (track.isRemote())
            {
               if (trackName.length() > 0)
               {
                  trackName += " ";
               }
               trackName += track.uri;
            }
         }   // end if (s != null && s.length() > 0)
         else
         {
            // There's no title, so use the URL
            String s2 = track.uri;
            if (s2 != null && s2.length() > 0)
            {
               trackName = track.uri;
            }
            else
            {
               trackName = "";
            }
         }
      }  // end if (track != null)
      else
      {
         // Track is null
         trackName = "";
      }

      return getString(R.string.listening_to, trackName);
   }

   /**
    * Sets a ringtone, notification or alarm sound once storage write permission is held. The
    * request code and index are remembered so the permission callback can finish the job.
    */
   private void setSoundWithPermission(int requestCode, int index)
   {
      // Save the request type and index for if we get write permission before handling the request
      pendingRequestType = requestCode;
      pendingTrackIndex = index;

      // Make sure we have write permission
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // We don't have permission to edit the external storage
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // Show a dialog explaining why we need the permission
            String message = getString(R.string.file_save_permission_request);
            showPermissionDialog(message, new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        // The user wants to continue, so request permission
                        // Don't clear pendingRequestType or pendingTrackIndex, as it's still waiting on processing
                        ActivityCompat.requestPermissions(Audio288628.this,
                           new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                        break;
                     }
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                     {
                        // The user did not grant permission, so we can't do anything here
                        // Clear pendingRequestType and pendingTrackIndex to indicate there's no longer a pending request
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                     }
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  // The user canceled, so clear pendingRequestType and pendingTrackIndex to indicate there's no longer a pending request
                  pendingRequestType = -1;
                  pendingTrackIndex = -1;
               }
            });
         }
         else
         {
            // No explanation needed, so just request the permission
            // Don't clear pendingRequestType or pendingTrackIndex, as it's still waiting on processing
            ActivityCompat.requestPermissions(this,
               new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         }
      }
      else
      {
         // Request codes 1 to 3 map one-to-one to the RingtoneManager types. Any other code does
         // nothing, but the pending state is still cleared.
         switch (requestCode)
         {
            case PERMISSION_REQUEST_CODE_RINGTONE:
               startSetSound(index, RingtoneManager.TYPE_RINGTONE);
               break;
            case PERMISSION_REQUEST_CODE_NOTIFICATION:
               startSetSound(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case PERMISSION_REQUEST_CODE_ALARM:
               startSetSound(index, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }

         // Clear pendingRequestType and pendingTrackIndex to indicate there's no longer a pending request
         pendingRequestType = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Starts the PlaylistManager service for the purpose of loading the playlist.
    * @param maxAge the maximum age, in milliseconds, passed to the playlist manager
    */
   private void loadPlaylist(long maxAge)
   {
      // Loading runs in the playlist manager service. The result comes back as a PLAYLIST_LOADED
      // or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
      Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.action.LOAD", null, this, Audio288628_PlaylistManager.class);
      intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288628_playlist.json");
      // maxAge 0 makes a saved copy unusable by age, and 86400000 ms allows one up to 24 hours
      // old; the manager applies this limit.
      intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Shows an alert dialog with the specified information about the specified item.
    *
    * @param item the item to show
    * @param trackInfo the track information
    */
   private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
   {
      // The task and pending item are cleared first, so a cancel or a save after this point does
      // not restart or cancel the finished fetch.
      metadataTask = null;
      pendingItem = null;

      // The dialog work is posted to the UI thread because this is reached from metadata task
      // callbacks.
      if (handler != null)
      {
         // Run the code below on the UI thread
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               // Remove any existing dialog so we get new values
               removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

               // Build the text for the dialog
               String lineSeparator = System.getProperty("line.separator");
               String titleText = "";
               String shoutcastText = "";
               String artistText = "";
               String albumText = "";
               String yearText = "";
               String descriptionText = "";

               // TrackInfo2.empty() is compared by identity. Only the shared empty instance counts
               // as "no metadata", so a fetched but blank result still shows the stream section.
               if (trackInfo != null && trackInfo != TrackInfo2.empty())
               {
                  // The dialog is based on the provided track info
                  titleText = "";
                  if (trackInfo.getSongTitle().length() > 0)
                  {
                     // With a song title from metadata, the dialog shows the item title, a blank
                     // line and then the current song title.
                     titleText = item.title + lineSeparator + lineSeparator
                           + trackInfo.getSongTitle();
                  }
                  else
                  {
                     titleText = item.title;
                  }

                  // A status of 0 is shown as offline and any other value as online.
                  shoutcastText = (trackInfo.online != 0)
                        ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline);
                  shoutcastText += lineSeparator;
                  shoutcastText += getString(
                        R.string.metadata_current_listeners,
                        trackInfo.currentListeners, trackInfo.uniqueListeners);
                  shoutcastText += lineSeparator;
                  shoutcastText += getString(
                        R.string.metadata_peak_listeners, trackInfo.peakListeners);
                  shoutcastText += lineSeparator;
                  shoutcastText += getString(R.string.metadata_max_listeners,
                        trackInfo.maxListeners);
                  shoutcastText += lineSeparator;
                  shoutcastText += getString(R.string.metadata_bitrate,
                        trackInfo.bitrate);
               }
               else
               {
                  // The dialog is based only on what's already in the AudioItem
                  titleText = item.title;

                  shoutcastText = "";
               }

               // Artist, album and year are always blank here, so those sections of the dialog
               // stay hidden.
               artistText = "";
               albumText = "";
               yearText = "";

               descriptionText = item.description;

               trackInfoTitle = titleText;
               trackInfoArtist = artistText;
               trackInfoAlbum = albumText;
               trackInfoYear = yearText;
               trackInfoShoutcast = shoutcastText;
               trackInfoDescription = descriptionText;
               // A new dialog always opens scrolled to the top. Only a saved instance state
               // restores an earlier scroll offset.
               trackInfoScrollY = 0;

               // Show the dialog
               showingTrackInfo = true;
               // showingTrackInfo must be set before showDialog, because onPrepareDialog fills the
               // view only while it is true.
               showDialog(DIALOG_ID_TRACK_INFO);

               isNewBadHtml(item.uri);
            }  // end run()
         });
      }
   }

   /**
    * Updates the shuffle indicator button with an icon indicating the specified state.
    *
    * @param mode the shuffle mode
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode)
   {
      // Update the UI
      ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null)
      {
         switch (mode)
         {
            // SEQUENTIAL resets the drawable, but SHUFFLE only changes the tint and keeps whatever
            // drawable the button already has.
            case SEQUENTIAL:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               // Show sequential mode for unrecognized/unsupported modes
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies the shuffle mode to both the activity's playlist and the service's playlist, then
    * stores it as the preference that getShuffleMode reads first.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
   {
      // Update the playlist that this activity is using
      if (playlist != null)
      {
         // Update the shuffle mode; if we're now shuffling, make sure the shuffle list is current
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            // Turning shuffle on reshuffles immediately, so the shuffle order is rebuilt each time
            // shuffle is switched on.
            playlist.shuffle();
         }
      }

      // Get the playlist that the service is using
      Playlist servicePlaylist = null;
      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            // The service playlist is reshuffled only when it does not already share the
            // activity's shuffle order. When both are the same object, reshuffling twice would
            // give a different order.
            if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
            {
               servicePlaylist.shuffle();
            }
         }
      }

      // Update the shuffle icon
      updateShuffleIcon(shuffleMode);

      // Save the shuffle mode in the preferences
      SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit() writes synchronously, so the new mode is readable at once by
            // getShuffleMode, including from other components.
            editor.commit();
         }
      }

      // A null or empty message suppresses the toast; the options-menu paths pass null.
      if (toastMessage != null && toastMessage.length() > 0)
      {
         showToast(toastMessage);
      }
   }

   /**
    * Updates the repeat indicator with an icon indicating the specified state.
    *
    * @param mode the repeat mode
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode)
   {
      // Update the UI
      ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null)
      {
         switch (mode)
         {
            case OFF:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               // The first filter is replaced by the next line, so ALL_TRACKS ends up tinted with
               // the active color like ONE_TRACK.
               view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               // Show repeat off for unrecognized/unsupported modes
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies the repeat mode to the service and the activity's playlist, then persists it under
    * REPEAT_MODE, the key getRepeatMode checks first.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }

      // Update the repeat icon
      updateRepeatIcon(repeatMode);

      // Save the repeat mode in the preferences
      SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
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
      {
         showToast(toastMessage);
      }
   }

   // Shows a "permission request" dialog when the user tries to set
   // ringtones or notification sounds without having granted permission
   private void showPermissionDialog(String message, DialogInterface.OnClickListener viewSettingsListener, DialogInterface.OnCancelListener cancelListener)
   {
      // The same listener is registered for both dialog buttons, so it must tell them apart by its
      // "which" argument.
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, viewSettingsListener)
         .setNegativeButton(android.R.string.cancel, viewSettingsListener)
         .setOnCancelListener(cancelListener)
         .create().show();
   }

   /**
    * Updates the "play" and "pause" buttons to show or hide.
    * @param isPlaying if true and the service is playing this playlist, this method hides the
    * "play" button and shows the "pause" button.  Otherwise, this method shows
    * the "play" button and hides the "pause" button.
    */
   private void updatePlayPauseVisibility(boolean isPlaying)
   {
      // Update the play/pause buttons
      boolean isPlayingThisPlaylist = isPlaying;
      if (isPlayingThisPlaylist)
      {
         // Only show the playing state if the service is playing this playlist
         isPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());
      }

      // Find the play button if we don't already have a reference to it
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (isPlayingThisPlaylist)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      // Find the pause button if we don't already have a reference to it
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (isPlayingThisPlaylist)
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
    * Returns false for a null URL or for the URL recorded in lastBadHtml. Live streams with that
    * URL then skip the network fetch and show only local data.
    */
   private boolean isNewBadHtml(String url)
   {
      if (url == null || url.equals(lastBadHtml))
      {
         return false;
      }

      return true;
   }

   // Checks whether the cached copy of the given URL exists on disk
   private boolean isCachedFileAvailable(String url)
   {
      // Short-circuiting avoids asking the cache service for a path when it is unbound or the URL
      // is empty.
      return cacheService != null && url != null && url.length() > 0
         && new File(cacheService.getFilePath(url)).exists();
   }

   /**
    * Request permission from the user to edit settings to set ringtones and notification sounds.
    * The request code and track index are saved so the operation can continue once the user
    * has granted the permission.
    * @param requestCode the request code specifying the type of operation.  Note that unlike
    * most permission request codes, this does not specify the permission to request.
    * @param index the index of the track to set as the ringtone or notification sound
    */
   private void requestWriteSettingsFor(int requestCode, int index)
   {
      // Save the request type and index so that if we get permission, we'll complete the
      // operation successfully
      pendingRequestType = requestCode;
      pendingTrackIndex = index;

      // Ask the user for permission
      // Show a dialog explaining why we need the permission
      String message = getString(R.string.write_settings_permission_request);
      showPermissionDialog(message, new DialogInterface.OnClickListener()
      {
         @Override
         public final void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  // The user wants to continue, so request permission
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI opens the settings page for this app directly rather than the
                  // general list.
                  intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));

                  // We can't use ActivityCompat.requestPermissions() to do this, so
                  // just launch the Android Settings activity to allow the user to set the permission
                  startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                  // DO NOT clear pendingRequestType or pendingTrackIndex, as they will
                  // still be used when the result arrives
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE:
               default:
               {
                  // The user didn't want to give us permission to do so, so we can't do anything here
                  // Clear pendingRequestType and pendingTrackIndex to indicate there's no longer a pending request
                  pendingRequestType = -1;
                  pendingTrackIndex = -1;
                  break;
               }
            }
         }
      }, new DialogInterface.OnCancelListener()
      {
         @Override
         public final void onCancel(DialogInterface dialog)
         {
            // The user canceled, so clear pendingRequestType and pendingTrackIndex to indicate there's no longer a pending request
            pendingRequestType = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   /**
    * A single Toast instance is reused, so a new message replaces the one on screen instead of
    * queuing behind it.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Applies the specified toolbar text color to the player controls: the play, pause,
    * previous, next, shuffle and repeat icons and the time and title texts.
    *
    * @param color the text color to use, or -1 to derive it from the toolbar theme
    */
   private void applyToolbarColors(int color)
   {
      if (color == -1)
      {
         // Get the default colors of the toolbar
         int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (styleId != 0)
         {
            activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleId));
         }
      }
      else
      {
         activeColor = color;
      }

      // The inactive color is derived from the toolbar color and the active color
      inactiveColor = activeColor;
      int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (styleId != 0)
      {
         inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, styleId), activeColor);
      }

      ImageView view = (ImageView) findViewById(R.id.play);
      if (view != null)
      {
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.pause);
      if (view != null)
      {
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView tv = (TextView) findViewById(R.id.track_title);
      if (tv != null)
      {
         tv.setTextColor(activeColor);
      }
      tv = (TextView) findViewById(R.id.time_current);
      if (tv != null)
      {
         tv.setTextColor(activeColor);
      }

      view = (ImageView) findViewById(R.id.prev);
      if (view != null)
      {
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.next);
      if (view != null)
      {
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle and repeat start out in the inactive color. Their update methods later switch to
      // the active color for enabled modes.
      view = (ImageView) findViewById(R.id.indicator_shuffle);
      if (view != null)
      {
         view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null)
      {
         view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      tv = (TextView) findViewById(R.id.time_total);
      if (tv != null)
      {
         tv.setTextColor(activeColor);
      }
   }

   private void startSetSound(int index, int ringtoneType)
   {
      // Make sure the external storage is mounted
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem track = null;

            // Out-of-range indexes give a null track and the "could not get selected item" message
            // rather than an exception.
            if (playlist.isValidIndex(index))
            {
               track = playlist.getItem(index);
            }
            if (track != null)
            {
               // Live streams have no fixed file to copy, so they are refused for every sound
               // type.
               if (track.type.isLiveStream())
               {
                  // We can't set live streams as the ringtone
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).show();
               }
               else
               {
                  // We also can't set ringtones without a phone service (Wi-Fi-only tablets)
                  if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     // Start the service that sets the sound
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     // The playlist folder goes with the item so the service can resolve relative
                     // asset paths, as the asset metadata path does.
                     intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", track);
                     intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  }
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
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage,
               getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }  // end startSetSound()

   /**
    * Sets the text in the "total time" field of the player
    * @param time the text to set in the field
    */
   private void setTotalTime(String time)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(time);
      }
   }

   /**
    * Plays the specified track.
    * @param track the track to play.
    */
   private void playTrack(int track)
   {
      // Update the current track so the UI highlights it
      if (playlist != null)
      {
         // The current index is set even if the play request below is skipped, so the list
         // highlight can move without playback.
         playlist.setCurrentIndex(track);
      }

      // Make sure the track index is a valid position
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      AudioItem selectedAudioItem = adapter != null ? adapter.getItem(track) : null;
      if (selectedAudioItem != null)
      {
         // Send the track to the audio service for playback
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", track);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar fetch and set the new now-playing
            // text.
            titleView = null;

            // If we don't already have the service bound, bind it here
            if (!serviceBound)
            {
               serviceStarting = true;
               bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
               updateSeekBar();
            }
         }  // end if (audioService != null)
      }  // end if (selectedAudioItem != null)
   }  // end playTrack()

   private void setCurrentTime(String time)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(time);
      }
   }

   private static String getEventName()
   {
      // Always yields "audio_event".
      return "Audio".toLowerCase() + "_" + "event";
   }

   /**
    * Returns a string containing the sound type title.
    * @param ringtoneType the ringtone type
    * @return the {@code ringtone}, {@code notification_sound} or {@code alarm_sound}
    * string for {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION}
    * or {@link RingtoneManager#TYPE_ALARM}.
    * @throws IllegalArgumentException if {@code ringtoneType} is not one of these types
    */
   private String getSoundTypeName(int ringtoneType)
   {
      String typeName;

      switch (ringtoneType)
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return typeName;
   }

   private void setTrackTitle(String trackTitle)
   {
      statusText = trackTitle;
      if (titleView == null)
      {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null)
      {
         titleView.setText(trackTitle);
      }
   }

   private void expandPlaylist()
   {
      // Create the playlist expander and hand its result to the playlist manager before asking it to expand
      Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288628_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio288628/playlist_772388_703316_288628";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.className = getClass().getName();
      // The built playlist is handed over before startService, so the manager sees it when it
      // handles the EXPAND action.
      Audio288628_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288628_track_files);
      intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288628_track_titles);
      intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288628_track_descriptions);
      intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288628_track_types);
      intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288628_playlist.json");
      intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // The activity indicator stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
      // hides it.
      showRefreshButton();
   }

   private void refreshPlaylistView()
   {
      // Don't update the view if we haven't been created yet
      if (playlistView != null)
      {
         // The adapter is created once; later refreshes only swap the playlist, which keeps the
         // RecyclerView's scroll state.
         if (playlistView.getAdapter() == null)
         {
            // Null adapter -- create the new adapter
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
               R.layout.audio_list_row_audio288628));
         }
         else
         {
            // The list already has an adapter, so just update the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
               adapter.setPlaylist(playlist);
            }
         }

         // Restore the scroll position
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            // The index saved by savePlaybackPosition is reapplied on every refresh, so a reload
            // returns the list to where the user was.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
               layoutManager.scrollToPosition(listIndex);
            }
         }

         // Start playback at the top of the list if a resume is pending
         if (pendingResume && playlist != null && audioService != null)
         {
            boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            // A pending resume starts track 0 if the service is stopped, or if it is paused on
            // another playlist. A pause on this playlist is left for the user to resume.
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
            {
               playTrack(0);
            }
            pendingResume = false;
         }
      }
   }

   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;

      // First try getting the preference
      SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         // valueOf throws for a stored name that is not a RepeatMode constant. Because the default
         // is OFF, the fallbacks below only run when prefs is null.
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      // Next, try getting the repeat mode from the playlist
      if (repeatMode == null)
      {
         if (playlist != null)
         {
            repeatMode = playlist.repeatMode;
         }
         // Then get the repeat mode from the audio service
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

   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = null;

      // First try getting the preference
      SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         // Same as the repeat mode: with prefs available, the stored or default SEQUENTIAL value
         // is always used and the later fallbacks are skipped.
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      // Next, try getting the shuffle mode from the playlist
      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            shuffleMode = playlist.shuffleMode;
         }
         // Then get the shuffle mode from the audio service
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

   // Saves the scroll position so the activity starts where the user left off.
   private void savePlaybackPosition()
   {
      if (layoutManager != null)
      {
         // The first fully visible row is saved. NO_POSITION, for an empty or unlaid list, is
         // stored as 0.
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == RecyclerView.NO_POSITION)
         {
            position = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", position);

               // Save the player's state and current track from the playlist
               if (playlist != null)
               {
                  // The playback state and current index are saved only when a playlist exists.
                  // The list position is saved regardless.
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Returns {@code true} if the audio service is playing the same playlist as
    * this activity, {@code false} if the audio service is playing another playlist
    * or is not available.
    * @return {@code true} if the audio service is playing the same playlist as
    * this activity, {@code false} otherwise.
    */
   private boolean isPlayingThisPlaylist()
   {
      // Either side missing means "not this playlist", so callers can use this as a null guard on
      // audioService.
      if (audioService == null || playlist == null)
      {
         return false;
      }
      return playlist.matches(audioService.getPlaylist());
   }

   private boolean canWriteSettings()
   {
      // Below SDK 23 no runtime check is needed
      if (Build.VERSION.SDK_INT >= 23)
      {
         return Settings.System.canWrite(this);
      }
      else
      {
         return true;
      }
   }

   /**
    * Indicates whether the device includes a telephony service.
    * @return {@code true} if the phone type is not {@code PHONE_TYPE_NONE} or the
    * telephony manager is not available; {@code false} otherwise.
    */
   private boolean hasPhoneService()
   {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager is treated as having phone service, so the ringtone option is
      // kept rather than hidden.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private void showRefreshButton()
   {
      // When the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
      // replays it once the item is created.
      if (refreshItem != null)
      {
         MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }

   private void hideRefreshButton()
   {
      if (refreshItem != null)
      {
         MenuItemCompat.setActionView(refreshItem, (View) null);
      }
      // Hiding also cancels a remembered request, so a later menu creation will not restart the
      // indicator.
      startProgressWhenReady = false;
   }

   private void updateSeekBar()
   {
      // The seek bar is looked up again on each call because onStop nulls the field.
      progressBar = (SeekBar) findViewById(R.id.seekbar);

      if (progressBar != null)
      {
         // The bar is interactive only while the service plays this playlist. Otherwise it is
         // disabled and its value left unchanged.
         if (audioService != null && isPlayingThisPlaylist())
         {
            progressBar.setEnabled(true);

            // If the service has a track, set up the bar
            if (audioService.hasTrack())
            {
               // The bar's maximum is the track duration, so progress and seek values share the
               // service's position units.
               progressBar.setMax(audioService.getDuration());

               // Set the title if it's not already set
               if (titleView == null)
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               // Set the position if it's available
               int progressValue = audioService.getPosition();
               if (progressValue != -1)
               {
                  progressBar.setProgress(progressValue);

                  // Set the time text
                  setCurrentTime(TimeFormatter.format(progressValue));
               }
               else
               {
                  // Set the progress bar to zero and set the time text to zero
                  progressBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               // Set the total time text
               int maxValue = audioService.getDuration();
               if (maxValue != -1)
               {
                  setTotalTime(TimeFormatter.format(maxValue));
               }
               else
               {
                  setTotalTime("0:00");
               }

               // If the player is playing, start polling it
               if (audioService.isPlaying())
               {
                  // Starts the one-second polling loop in progressUpdater, which stops itself when
                  // playback stops.
                  progressBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               progressBar.setProgress(0);
            }

            // Set up for seeking
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser && audioService != null)
                  {
                     // Seek only if the service is playing this playlist, but update the text regardless
                     if (isPlayingThisPlaylist())
                     {
                        audioService.seekTo(progress);
                     }

                     // Update the current time text
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar)
               {

               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            // Make sure the play and pause buttons are set correctly
            updatePlayPauseVisibility(audioService.isPlaying());
         }
         else
         {
            // Disable the progress bar
            progressBar.setEnabled(false);
         }
      }  // end if (progressBar != null)
   }

   /**
    * The playlist is passed to the manager statically before the SAVE intent is started, as with
    * expanding.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.action.SAVE", null, this, Audio288628_PlaylistManager.class);
      intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288628_playlist.json");
      // Hand the current playlist to the playlist manager
      Audio288628_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   // Passes the loaded playlist to the audio service, keeping its current track where possible
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist oldPlaylist = audioService.getPlaylist();
         if (oldPlaylist != null)
         {
            // The new playlist only takes the service's current track when the service still
            // holds the same playlist under different content.
            if (!oldPlaylist.isEqualTo(playlist))
            {
               if (!oldPlaylist.matches(newPlaylist))
               {
                  return;
               }

               int index = oldPlaylist.getCurrentIndex();
               // The stored index is trusted only when it points, in the new playlist, at the item
               // the service is playing. Otherwise the item is looked up in the new playlist, first
               // as an object and then by URL.
               if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1)
                     {
                        // URL lookup is the fallback for when the item was rebuilt by the reload,
                        // so object matching fails but the source is unchanged.
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               // An index of -1, meaning the track was not found, fails this check, so the new
               // playlist keeps its own current index.
               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The playback state is copied whenever the service had a playlist, even when the
            // playlists differ, so the list shows the service's state.
            newPlaylist.playerState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         // Playback of the handed-over playlist always starts from the beginning of a track rather
         // than a remembered offset.
         audioService.startIndex = 0;
      }
   }

   @Override
   public final void onItemClick(int index)
   {
      // Negative indexes are ignored. The analytics getters are called without using their
      // results.
      if (index >= 0)
      {
         playTrack(index);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int index)
   {
      if (playlist != null && playlist.isValidIndex(index))
      {
         // Get the item
         AudioItem item = playlist.getItem(index);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);

            // Add the option to show track metadata
            menu.add(ITEM_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry is hidden on devices without phone service, matching the check in
         // startSetSound.
         if (showRingtoneMenu && hasPhoneService())
         {
            menu.add(ITEM_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (showNotificationMenu)
         {
            menu.add(ITEM_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (showAlarmMenu)
         {
            menu.add(ITEM_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (showShareMenu)
         {
            menu.add(ITEM_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
         }
      }
   }   // end onCreateTrackMenu()

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio288628_activity_title);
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
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      // "material" is passed through to the parent checker as shown.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   } // Enable the ToolBar

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Continue a pending request once the user has granted the write settings permission
      switch (requestCode)
      {
         case WRITE_SETTINGS_REQUEST_CODE:
             // Only a granted write-settings permission continues the pending request; both the
             // type and the index must still be set.
             if (canWriteSettings())
            {
               if (pendingRequestType != -1 &&
                  pendingTrackIndex != -1)
               {
                  // Re-entering here runs the external storage permission step, which may ask
                  // again before the sound is set.
                  setSoundWithPermission(pendingRequestType, pendingTrackIndex);
               }
            }
            else
            {
               // Clear pendingRequestType and pendingTrackIndex to indicate there's no longer a pending request
               pendingRequestType = -1;
               pendingTrackIndex = -1;
            }

            break;
         default:
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view)
   {
      if (view == null)
      {
         return;
      }

      // Views without a handled id fall through every branch and are ignored.
      int id = view.getId();

      if (id == R.id.play)
      {
         if (audioService != null)
         {
            // Play hands the service this playlist and asks for its current index. With no
            // playlist, index 0 is sent alongside a null playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int currentTrackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", currentTrackIndex);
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
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.prev)
      {
         // Pass the previous command to the audio service if it's playing
         // this playlist.  Otherwise, update the playlist in the activity.
         if (isPlayingThisPlaylist())
         {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null)
         {
            playlist.previous();

            // Redraw the now-playing image
            RecyclerView.Adapter adapter = playlistView.getAdapter();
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
         if (isPlayingThisPlaylist())
         {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null)
         {
            playlist.next(Playlist.AdvanceReason.MANUAL);

            // Redraw the now-playing image
            RecyclerView.Adapter adapter = playlistView.getAdapter();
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
         // Toggle the shuffle mode
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
         // Rotate the indicator from Off to Repeat Current to Repeat All
         Playlist.RepeatMode repeatMode = getRepeatMode();

         switch (repeatMode)
         {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;

            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;

            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // An item id of -1 means that no track is selected
      int trackIndex = item.getItemId();
      if (trackIndex == -1)
      {
         return super.onContextItemSelected(item);
      }

      // Process the user's selection
      switch (item.getGroupId())
      {
         case ITEM_GROUP_RINGTONE:
            // Each sound entry first ensures the write-settings grant, then the storage
            // permission, before the sound is set.
            if (showRingtoneMenu)
            {
               if (canWriteSettings())
               {
                  setSoundWithPermission(PERMISSION_REQUEST_CODE_RINGTONE, trackIndex);
               }
               else
               {
                  requestWriteSettingsFor(PERMISSION_REQUEST_CODE_RINGTONE, trackIndex);
               }
            }
            break;
         case ITEM_GROUP_NOTIFICATION:
            if (showNotificationMenu)
            {
               if (canWriteSettings())
               {
                  setSoundWithPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, trackIndex);
               }
               else
               {
                  requestWriteSettingsFor(PERMISSION_REQUEST_CODE_NOTIFICATION, trackIndex);
               }
            }
            break;
         case ITEM_GROUP_ALARM:
            if (showAlarmMenu)
            {
               if (canWriteSettings())
               {
                  setSoundWithPermission(PERMISSION_REQUEST_CODE_ALARM, trackIndex);
               }
               else
               {
                  requestWriteSettingsFor(PERMISSION_REQUEST_CODE_ALARM, trackIndex);
               }
            }
            break;
         case ITEM_GROUP_SHARE:
            if (showShareMenu)
            {
               AudioItem track = null;

               Intent shareIntent = null;

               if (playlist != null)
               {
                  // getItem is called without an index check; an out-of-range index relies on it
                  // returning null.
                  track = playlist.getItem(trackIndex);
                  if (track != null)
                  {
                     String shareText = describeTrack(track);
                     // describeTrack always returns the listening_to text, so this fallback only
                     // applies if that string resource formats to empty.
                     if (shareText.length() == 0)
                     {
                        // Use the default announcement text
                        shareText = (getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId)));
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                  }  // end if (track != null)
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }  // end if (playlist != null)
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (shareIntent != null)
               {
                  startActivity(shareIntent);
               }
            }
            break;
         case ITEM_GROUP_INFO:
            if (playlist != null)
            {
               AudioItem selectedItem = playlist.getItem(trackIndex);
               if (selectedItem != null)
               {
                  // The result of this call is not used; the info path handles live streams in
                  // onPrepareDialog.
                  selectedItem.type.isLiveStream();

                  // Remember the item and show the "getting track info" dialog
                  pendingItem = selectedItem;
                  showDialog(DIALOG_ID_GETTING_TRACK_INFO);
               }  // end if (selectedItem != null)
            }  // end if (playlist != null)
            break;
         case ITEM_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null)
            {
               AudioItem selectedItem = playlist.getItem(trackIndex);

               // Downloads are offered only for remote items that are not live streams.
               if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
               {
                  // Queue the item in the download service with autoplay on
                  if (cacheService != null)
                  {
                     // With the cache service bound, the call is direct. Otherwise a DOWNLOAD
                     // intent carries the same URL and autoplay flag.
                     cacheService.download(selectedItem.uri, false, true);
                  }
                  else
                  {
                     String fromUri = selectedItem.uri;
                     Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", fromUri);
                     intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                     startService(intent);
                  }

                  getEventName();
                  getActivityTitleForAnalytics();
               }  // end if (selectedItem != null)
            }  // end if (playlist != null)
            break;
         case ITEM_GROUP_DOWNLOAD:
            if (playlist != null)
            {
               AudioItem selectedItem = playlist.getItem(trackIndex);
               if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
               {
                  // Queue the item in the download service with autoplay off
                  if (cacheService != null)
                  {
                     cacheService.download(selectedItem.uri, false, false);
                  }
                  else
                  {
                     String fromUri = selectedItem.uri;
                     Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", fromUri);
                     intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }  // end if (selectedItem != null)
            }  // end if (playlist != null)
            break;
         case ITEM_GROUP_CANCEL_DOWNLOAD:
            if (playlist != null && cacheService != null)
            {
               AudioItem selectedItem = playlist.getItem(trackIndex);

               if (selectedItem != null)
               {
                  cacheService.cancelDownload(selectedItem.uri);
               }  // end if (selectedItem != null)
            }
            break;
         case ITEM_GROUP_PLAY:
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case ITEM_GROUP_PLAY_CACHED:
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case ITEM_GROUP_PAUSE:
            {
               // Pause the selected track if the service is playing it from this playlist
               boolean isPlayingThisPlaylist = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
               if (isPlayingThisPlaylist)
               {
                  // Pause applies only when the selected row is the current track of the playlist
                  // being played.
                  if (playlist.isCurrentIndex(trackIndex))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            }
         case ITEM_GROUP_STOP:
            {
               // Stop the selected track if the service is playing it from this playlist
               boolean isPlayingThisPlaylist = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
               if (isPlayingThisPlaylist)
               {
                  if (playlist.isCurrentIndex(trackIndex))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            }
         case ITEM_GROUP_RESTART:
            {
               if (audioService != null && playlist != null)
               {
                  boolean updateView = false;
                  // The seek to zero needs the selected row to be the track being played.
                  // Otherwise only the stored cache position is reset.
                  boolean isPlayingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                  if (isPlayingThisTrack)
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);

                     // Return to the beginning of the track
                     audioService.seekTo(0);

                     if (cacheService != null)
                     {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                     }

                     updateView = true;
                  }
                  else if (cacheService != null)
                  {
                     // A non-playing track can be restarted only through its stored cache
                     // position, so nothing happens without the cache service.
                     cacheService.setProgress(playlist.getUri(trackIndex), 0);
                     updateView = true;
                  }

                  // If we need to, update the view
                  if (updateView)
                  {
                     RecyclerView.Adapter adapter = playlistView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }  // end case ITEM_GROUP_RESTART
         case ITEM_GROUP_DELETE_DOWNLOAD:
            if (playlist != null)
            {
               AudioItem selectedItem = playlist.getItem(trackIndex);

               if (selectedItem != null)
               {
                  // Delete the file associated with the item
                  if (cacheService != null)
                  {
                     // As with downloads, a bound cache service is called directly and otherwise a
                     // DELETE intent is used.
                     cacheService.deleteCachedFile(selectedItem.uri);
                  }
                  else
                  {
                     String fromUri = selectedItem.uri;
                     Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", fromUri);
                     startService(intent);
                  }
               }  // end if (selectedItem != null)
            }  // end if (playlist != null)
            break;
         default:
            return super.onContextItemSelected(item);
      }  // end switch (item.getGroupId())

      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio288628_activity_title);

      ViewStub musicControlView = (ViewStub) findViewById(R.id.music_controls);
      if (musicControlView != null)
      {
         musicControlView.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the stub's own id off the inflated layout, so the controls keep their
         // layout ids.
         musicControlView.setInflatedId(View.NO_ID);
         View controlView = musicControlView.inflate();
         if (controlView == null)
         {
            musicControlView.setVisibility(View.GONE);
         }
      }
      // Set listeners for the playback buttons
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

      ImageButton b = (ImageButton) findViewById(R.id.prev);
      if (b != null)
      {
         b.setOnClickListener(this);
      }
      b = (ImageButton) findViewById(R.id.next);
      if (b != null)
      {
         b.setOnClickListener(this);
      }

      b = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (b != null)
      {
         b.setOnClickListener(this);
      }
      b = (ImageButton) findViewById(R.id.indicator_repeat);
      if (b != null)
      {
         b.setOnClickListener(this);
      }

      // Use the linear layout manager
      playlistView = ((RecyclerView) findViewById(R.id.recycler));
      playlistView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      playlistView.setLayoutManager(layoutManager);

      // Look up the default label
      if (appLabelId == -1)
      {
         appLabelId = AppInfo.getLabelId(this);
      }

      // Restore the saved state, if any
      boolean restoreTrackInfo = false;
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         restoreTrackInfo = showingTrackInfo;
         // The key "LastBad7Html" must match the one used in onSaveInstanceState.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // If we were getting track info, we still need to get it
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A saved pending item means the info fetch was interrupted, so the saved playlist is
         // loaded without an age limit.
         if (pendingItem != null)
         {
            restoreTrackInfo = true;
         }

         // Restore the track info data so it is shown when the onPrepareDialog() callback occurs
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // Set the status text
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }  // end if (savedInstanceState != null)

      // A resume is never pending after creation; playTrack(0) from the connection or list refresh
      // fires only if something sets this later.
      this.pendingResume = false;

      // If the playlist manager isn't loading or expanding, load or create the playlist here
      if (!Audio288628_PlaylistManager.isLoadingOrExpanding(this))
      {
         // Determine whether the playlist requires expansion
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio288628_track_types, R.array.Audio288628_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // Ask the playlist manager to start loading the playlist
            long maxAge = 0;
            // While track info is showing or being restored, maxAge stays 0.
            if (!showingTrackInfo && !restoreTrackInfo)
            {
               // Accept a saved playlist up to 24 hours old
               maxAge = 86400000;
            }
            loadPlaylist(maxAge);
         }
         else
         {
            // The playlist isn't expandable, so create the playlist here
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio288628/playlist_772388_703316_288628";
            // Add the tracks from the resource arrays
            Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio288628_track_files, R.array.Audio288628_track_titles, R.array.Audio288628_track_descriptions, R.array.Audio288628_track_types);
            tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
            tracks.shuffleMode = getShuffleMode();
            tracks.repeatMode = getRepeatMode();
            tracks.className = getClass().getName();
            playlist = tracks.build();

            refreshPlaylistView();
         }  // end else !expandable
      }  // end if (!isLoadingOrExpanding(activity))
      else
      {
         // The playlist manager is busy loading or expanding
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio288628_track_types, R.array.Audio288628_track_files);
            needRefreshAction = playlistExpandable;
         }

         // If the playlist manager is busy expanding, show the activity indicator
         if (Audio288628_PlaylistManager.isExpanding(this))
         {
            showRefreshButton();
         }
      }  // end else

      // Set the hardware volume keys to control the app volume
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout contentAdLayout = ((LinearLayout) findViewById(R.id.contentAdLayout));
      AdManager.loadContentAd(this, contentAdLayout);

      // Remember the current rotation
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         lastRotation = display.getRotation();
      }

      // Apply the toolbar colors to the player controls
      applyToolbarColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
         case DIALOG_ID_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The dialog view is kept in a field so onPrepareDialog and onSaveInstanceState can
            // reach its fields and scroll view.
            trackInfoView = inflater
               .inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  // Both closing paths clear showingTrackInfo, so the dialog is not reshown after
                  // recreation.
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
         case DIALOG_ID_GETTING_TRACK_INFO:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  // Cancelling does nothing while no metadata task runs, so the progress dialog
                  // cannot be cancelled during that window.
                  if (metadataTask != null)
                  {
                     metadataTask.cancel(true);
                     metadataTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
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
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Show the share icon if appropriate
      if (showShareAction)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // The extra null check repeats the outer one, and the icon is set on the same item.
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         // Remove the menu item
         menu.removeItem(R.id.share);
      }

      // Clear the refresh item's reference if we don't support refreshing
      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            showRefreshButton();
         }
      }
      else
      {
         refreshItem = null;
         // Remove the menu item
         menu.removeItem(R.id.refresh);
      }

      // This is the base class's three-argument overload, with false as its last argument.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // The running metadata task is cancelled so its listener does not call showTrackInfo on a
      // destroyed activity.
      if (metadataTask != null)
      {
         metadataTask.cancel(true);
         metadataTask = null;
      }

      pendingItem = null;

      audioService = null;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = true;

      switch (item.getItemId())
      {
         case R.id.goto_current_track:
            // This always reports that there is no current track, whatever is playing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.refresh:
            // Save the current scroll position before expanding the playlist again
            savePlaybackPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case R.id.repeat_mode_off:
            // Repeat changes from the menu need a playlist. Without one they report unhandled and
            // go to the superclass.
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
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Shuffle changes report unhandled even after applying the mode, so the superclass
            // also receives the item.
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.share:
            // The user wants to share the current track
            String listeningText = "";

            // The service's now-playing text is preferred and the "no track" text is excluded.
            // Without a service track, the playlist's current item is described instead.
            if (audioService != null && audioService.hasTrack())
            {
               // Get the track title
               String trackText = audioService.getNowPlayingText();
               if (trackText != null && trackText.length() > 0)
               {
                  if (!trackText.equals(getString(R.string.no_track)))
                  {
                     listeningText = getString(R.string.listening_to, trackText);
                  }
               }

               // Append the URL if the item asks for it
               AudioItem track = audioService.getCurrentItem();
               if (track != null && track.isRemote())
               {
                  if (listeningText.length() > 0)
                  {
                     listeningText += " ";
                  }
                  listeningText += track.uri;
               }
            }   // end if (audioService != null && audioService.hasTrack())
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               listeningText = describeTrack(playlist.getCurrentItem());
            }
            if (listeningText.length() == 0)
            {
               listeningText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
            startActivity(intent);
            break;
         case R.id.stop:
            if (audioService != null)
            {
               Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent2);
            }
            break;
         default:
            handled = false;
            break;
      }

      // Unhandled items are passed to the superclass.
      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // Save the scroll position so the list starts from it whenever the user
      // returns to this activity
      savePlaybackPosition();

      // Cleared on pause, so the flag only reflects a retain that follows this pause.
      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // Set dialog properties
      if (id == DIALOG_ID_TRACK_INFO)
      {
         // The view is filled only while showingTrackInfo holds; a dialog shown after it is
         // cleared keeps its old contents.
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
               {
                  tv.setText(trackInfoTitle);
               }
               else
               {
                  tv.setText(getString(R.string.track_has_no_title));
               }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View view = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, line and text are shown or hidden together, based on whether
            // its text is non-empty.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (view != null)
               {
                  view.setVisibility(View.VISIBLE);
               }
               if (tv != null)
               {
                  tv.setText(trackInfoArtist);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (view != null)
               {
                  view.setVisibility(View.GONE);
               }
               if (tv != null)
               {
                  tv.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            view = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (view != null)
               {
                  view.setVisibility(View.VISIBLE);
               }
               if (tv != null)
               {
                  tv.setText(trackInfoAlbum);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (view != null)
               {
                  view.setVisibility(View.GONE);
               }
               if (tv != null)
               {
                  tv.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            view = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (view != null)
               {
                  view.setVisibility(View.VISIBLE);
               }
               if (tv != null)
               {
                  tv.setText(trackInfoYear);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (view != null)
               {
                  view.setVisibility(View.GONE);
               }
               if (tv != null)
               {
                  tv.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            view = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (view != null)
               {
                  view.setVisibility(View.VISIBLE);
               }
               if (tv != null)
               {
                  tv.setText(trackInfoShoutcast);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (view != null)
               {
                  view.setVisibility(View.GONE);
               }
               if (tv != null)
               {
                  tv.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            view = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }
               if (view != null)
               {
                  view.setVisibility(View.VISIBLE);
               }
               if (tv != null)
               {
                  tv.setText(trackInfoDescription);
                  tv.setVisibility(View.VISIBLE);
                  // Restore the saved scroll position
                  final ScrollView scroll = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                  if (scroll != null)
                  {
                     // The scroll is posted so it runs after layout, when the description height
                     // is known; scrolling earlier could be clamped to zero.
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
            }   // end if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }
               if (view != null)
               {
                  view.setVisibility(View.GONE);
               }
               if (tv != null)
               {
                  tv.setVisibility(View.GONE);
               }   // end else if (tv != null)
            }  // end else
         }  // end if (showingTrackInfo && trackInfoView != null)
      }  // end if (id == DIALOG_ID_TRACK_INFO)
      else if (id == DIALOG_ID_GETTING_TRACK_INFO)
      {
         final AudioItem item = pendingItem;
         if (item != null)
         {
            // Live streams are queried for their metadata; other items are read from the file or asset
            if (item.type.isLiveStream())
            {
               // Live streams query the network only when the URL is not the one recorded as bad.
               // Otherwise the empty info is shown immediately.
               if (isNewBadHtml(item.uri))
               {
                  // Fetch the stream's metadata
                  MetadataFetchTask.DownloadListener downloadListener = new MetadataFetchTask.DownloadListener()
                  {
                     @Override
                     public void onTrackInfo(TrackInfo2 trackInfo)
                     {
                        showTrackInfo(item, trackInfo);
                     }

                     @Override
                     public void onError(String html, int errorCode)
                     {
                        // Only codes -3 and -1 (no status page) are remembered
                        if (errorCode == -3 || errorCode == -1)
                        {
                           lastBadHtml = html;
                        }
                     }
                  };
                  MetadataFetchTask fetchTask = new MetadataFetchTask(downloadListener);
                  // The task is stored before execute so the progress dialog's cancel listener can
                  // stop it.
                  metadataTask = fetchTask;
                  fetchTask.execute(item.uri);
               }
               else
               {
                  // Show the dialog with only the item's own data
                  TrackInfo2 dummyTrackInfo = TrackInfo2.empty();
                  showTrackInfo(item, dummyTrackInfo);
               }
            }  // end if (item.type.isLiveStream())
            else
            {
               TrackInfoCallback callback = new TrackInfoCallback()
               {
                  @Override
                  public void onTrackInfo(TrackInfo trackInfo)
                  {
                     // A file that can't be read shows the title and description only; otherwise
                     // its tags fill artist, album and year.
                     if (trackInfo == null)
                     {
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                     }
                     metadataTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                     trackInfoTitle = item.title;
                     trackInfoArtist = trackInfo.artist;
                     trackInfoAlbum = trackInfo.album;
                     trackInfoYear = trackInfo.year;
                     trackInfoShoutcast = "";
                     trackInfoDescription = item.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(DIALOG_ID_TRACK_INFO);
                  }
               };
               // If it's an asset, get the track info that way
               if (item.isAsset())
               {
                  AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                  metadataTask = assetTask;
                  AssetFileDescriptor assetFd = null;
                  try
                  {
                     String assetPath = item.uri;
                     // Asset paths are relative to the playlist folder when one is set; for
                     // example, folder "x" and url "a.mp3" open "x/a.mp3".
                     String folder = (playlist != null ? playlist.folder : null);
                     if (folder != null && !"".equals(folder))
                     {
                        assetPath = folder + "/" + assetPath;
                     }
                     assetFd = getAssets().openFd(assetPath);
                     assetTask.execute(assetFd);
                  }
                  catch (IOException e)
                  {
                     // A missing asset still opens the info dialog, filled from the item's own
                     // fields.
                     e.printStackTrace();
                     metadataTask = null;
                     pendingItem = null;
                     if (handler != null)
                     {
                        // Run the code below on the UI thread
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              showTrackInfo(item, TrackInfo2.empty());
                           }
                        });
                     }
                  }
               }
               else
               {
                  // It's not an asset, so read it from its file
                  FileMetadataTask fileTask = new FileMetadataTask(callback);
                  metadataTask = fileTask;
                  fileTask.execute(item.uri);
               }
            }  // end else if (item.type.isLiveStream())
         }  // end if (item != null)
         else
         {
            // A prepare with no pending item, for example after recreation, removes the progress
            // dialog instead of leaving it spinning.
            if (handler != null)
            {
               // Run the code below on the UI thread
               handler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                  }
               });
            }
         }
      }
   }   // end onPrepareDialog()

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Configure the shuffle-mode menu
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         SubMenu shuffleModeMenu = item.getSubMenu();
         if (shuffleModeMenu != null)
         {
            // Select the option based on the mode
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL checks the "on" entry.
            int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

            MenuItem shuffleItem = shuffleModeMenu.findItem(id);
            if (shuffleItem != null)
            {
               shuffleItem.setChecked(true);
            }
         }
      }

      // Configure the repeat-mode menu
      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu repeatModeMenu = item.getSubMenu();
         if (repeatModeMenu != null)
         {
            // Select the option based on the mode
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int id = R.id.repeat_mode_off;
            switch (repeatMode)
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
                  // Select repeat off if we get something unexpected
                  id = R.id.repeat_mode_off;
                  break;
            }

            MenuItem repeatItem = repeatModeMenu.findItem(id);
            if (repeatItem != null)
            {
               repeatItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
   {
      // The request code tells which type of sound was requested
      switch (requestCode)
      {
         case PERMISSION_REQUEST_CODE_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            {
               // The permission was granted, so continue the operation
               startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case PERMISSION_REQUEST_CODE_NOTIFICATION:
            // If request is cancelled, the result arrays are empty.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            {
               // The permission was granted, so continue the operation
               startSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case PERMISSION_REQUEST_CODE_ALARM:
            // If request is cancelled, the result arrays are empty.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            {
               // The permission was granted, so continue the operation
               startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, results);
            break;
      }

      // Clear pendingRequestType and pendingTrackIndex to indicate there's no longer a pending request
      pendingRequestType = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Refresh the playlist if necessary
      if (playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus playlistStatus = Audio288628_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (playlistStatus == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000);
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

   /**
    * Returns an arbitrary object containing data representing the current
    * non-configuration instance of the activity.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Indicate that the instance state will be retained
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      if (pendingItem != null)
      {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
      }
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live view only while the dialog is showing; otherwise
      // no offset is saved and 0 is restored.
      if (showingTrackInfo && trackInfoView != null)
      {
         // Save the current scroll position, if applicable
         View sv = trackInfoView.findViewById(R.id.scrollview);
         if (sv != null)
         {
            trackInfoScrollY = sv.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getDefaultPlayMode(this);

      // Bind the audio player service so we can communicate with it
      if (!serviceBound && !serviceStarting)
      {
         serviceStarting = true;
         Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null,
            this, AudioService.class);
         intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is bound alongside; its connection switches to this screen's cache
      if (!cacheBound)
      {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Register receivers
      if (audioServiceReceiver == null)
      {
         // These actions must match the strings AudioServiceReceiver compares against.
         IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
         filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
         filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
         filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         // Set up the receiver and register it
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            registerReceiver(audioServiceReceiver, filter);
         }
      }

      // Listen for broadcasts from the SetRingtoneService
      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            registerReceiver(ringtoneReceiver, filter);
         }
      }

      // Listen for broadcasts from the playlist manager
      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            registerReceiver(playlistReceiver, filter);
         }
      }

      // Update the seek bar
      updateSeekBar();
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // Save the playlist unless the playlist manager is busy with it
      boolean playlistManagerIsBusy = Audio288628_PlaylistManager.isSavingOrExpanding(this);
      // The playlist is saved on stop only when it came through the manager and the manager is not
      // already saving or expanding.
      if (playlistExpandable && !playlistManagerIsBusy)
      {
         savePlaylist();
      }

      // Cancel the cache status task
      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (serviceBound)
      {
         // Unbinding only when bound avoids the IllegalArgumentException Android throws for an
         // unknown connection.
         unbindService(playerConnection);
         serviceBound = false;
         serviceStarting = false;
      }

      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // Unregister the receivers
      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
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

      if (blinker != null)
      {
         blinker.stop();
      }
      if (currentTimeView != null)
      {
         currentTimeView.setVisibility(View.VISIBLE);
      }

      // Views are dropped on stop and looked up again by updateSeekBar and setTrackTitle after the
      // next start.
      titleView = null;
      progressBar = null;

      hideRefreshButton();
   }

   @Override
   protected void onToolbarSwatchReady(int vibrantColor, int textColor)
   {
      // -1 means the swatch gave no vibrant color, so the control bar keeps its background. The
      // text color is applied either way.
      if (vibrantColor != -1)
      {
         toolbarColor = vibrantColor;
         LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (bottomLayout != null)
         {
            bottomLayout.setBackgroundColor(toolbarColor);
         }
      }

      // Apply the text color to the player controls
      applyToolbarColors(textColor);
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
    * Receives the broadcasts sent by the SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Both known actions end without further work; any other action returns early.
         if (!"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            if (!"com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action))
            {
               // Unhandled case -- just return
               return;
            }
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         boolean updateService = false;

         String action = intent.getAction();
         if ("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // This is computed before the playlist field is replaced, so the comparison is against
            // the playlist the activity showed before the load.
            updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist newPlaylist = Audio288628_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               // The stored repeat and shuffle preferences override whatever modes the loaded
               // playlist carried.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The service is synced before the list is refreshed, so the refreshed list already
               // reflects the service's current track and state.
               syncServicePlaylist(playlist);

               refreshPlaylistView();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // A freshly loaded playlist is written straight back through the playlist manager,
               // so its saved copy matches what is shown.
               savePlaylist();

               // The service only adopts the new playlist when it had none or was already on this
               // playlist, so playback of another playlist is left alone.
               if (updateService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updateSeekBar();

               // If the service is paused on this playlist, resume blinking the current time
               if (audioService != null && isPlayingThisPlaylist())
               {
                  if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                  {
                     if (blinker != null)
                     {
                        blinker.start();
                     }
                  }
               }
            }
         }
         else if ("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            expandPlaylist();
         }
         else if ("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // The PLAYLIST_EXPANDED branch mirrors the load branch, but it does not save again;
            // the expand request already asked the manager to save after expanding.
            updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist newPlaylist = Audio288628_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshPlaylistView();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (updateService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }  // end if (newPlaylist != null)

            // The progress indicator is cleared even when the manager returned no playlist, so a
            // failed expand does not leave it spinning.
            hideRefreshButton();
         }  // end if (PLAYLIST_EXPANDED.equals(action))
         else if ("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // Nothing to do here
         }
         else if ("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");

            if (statusString != null)
            {
               // valueOf throws for a status string that is not a PlaylistStatus constant.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
                  case ERROR_EXPANDING:
                     hideRefreshButton();
                     break;
                  default:
                     break;
               }  // end switch (status)
            }  // end if (statusString != null)
         }  // end if (ERROR.equals(action))
      }
   }  // end class PlaylistManagerReceiver


   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // If we're not playing this playlist, ignore messages
         if (!isPlayingThisPlaylist())
         {
            return;
         }

         if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action))
         {
            // Update play/pause/buffering indicator
            String statusString = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");

            intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            // valueOf throws on a null or unknown state string, so the service must always send a
            // valid PlaybackState name.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(statusString) ;
            switch (playbackState)
            {
               case Stopped:
                  if (progressBar == null)
                  {
                     progressBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (progressBar != null)
                  {
                     progressBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayPauseVisibility(false);
                  // Stop the blinker and show the current time
                  if (blinker != null && currentTimeView != null)
                  {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // Clear the status display
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               case Preparing:
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  if (progressBar != null)
                  {
                     progressBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayPauseVisibility(true);
                  if (blinker != null && currentTimeView != null)
                  {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               case Playing:
                  updateSeekBar();
                  updatePlayPauseVisibility(true);
                  if (blinker != null && currentTimeView != null)
                  {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               case Paused:
                  updatePlayPauseVisibility(false);
                  // Blink the current time while the player is paused
                  if (blinker != null)
                  {
                     blinker.start();
                  }
                  break;
               default:
                  break;
            }

            // Refresh the display in case the track finished
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
            updateCacheStates();
         }
         else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action))
         {
            // Sent by the audio service when the playback position changes
            if (progressBar != null)
            {
               // The position extra is taken as the seek bar value, in the same units as the
               // duration set in updateSeekBar.
               int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
               progressBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         }
         else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // Sent by the audio service when the "now playing" text changes
            String title = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
            // An empty title becomes the "no track" text. A non-empty title that arrives after a
            // stop is blanked, unless the current text is already the placeholder.
            if (title == null || title.length() == 0)
            {
               title = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
               // The player is stopped, so clear the text
               title = "";
            }
            setTrackTitle(title);
         }
         else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action))
         {
            // Nothing to do here
         }
         else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action))
         {
            // Show the error message
            String message = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
            if (message != null)
            {
               setTrackTitle(message);
            }
         }
      }  // end onReceive()
   }  // end public class AudioServiceReceiver extends BroadcastReceiver

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Nothing to do here
      }
   }

   private void updateCacheStates()
   {
      if (cacheTask != null)
      {
         cacheTask.cancel(true);
      }
      cacheTask = new CacheStatusTask();
      cacheTask.activity = this;
      cacheTask.execute();
   }

   /**
    * Reconciles cache entries with the current playlist off the UI thread. It reads activity
    * fields directly, so activity must be set before execute.
    */
   final class CacheStatusTask extends AsyncTask
   {
      Audio288628 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean modified = false;

         final Playlist playlist = activity.playlist;
         final AudioService audioService = activity.audioService;
         final AudioCacheService cacheService = activity.cacheService;
         if (playlist != null && cacheService != null)
         {
            boolean cacheAllowed = NetworkUtils.isCacheEnabled();
            boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

            if (audioService != null)
            {
               // If the service is playing this playlist, get the currently playing item
               boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
               // When another playlist is playing, the empty item is matched instead, so no entry
               // counts as now playing.
               AudioItem nowPlayingItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

               int count = playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  // Get the current item
                  AudioItem item = playlist.getItem(i);
                  if (item != null)
                  {
                     String fileName = item.uri;
                     boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);

                     // Test for circumstances that require us to change download status
                     if (cacheService.contains(fileName))
                     {
                        CacheItem cacheItem = cacheService.getItem(fileName);
                        // Clear the downloaded flag if caching is not allowed or the cached file is gone
                        if (cacheItem.complete && !(cacheAllowed && activity.isCachedFileAvailable(fileName)))
                        {
                           cacheService.setComplete(fileName, false);
                           modified = true;
                        }

                        // Resume queued downloads, and stop items that are no longer playing
                        CacheItem.CacheState currentState = cacheItem.state;
                        // Queued items are only restarted when downloading is allowed, and only
                        // for remote items that are not live streams.
                        if (downloadAllowed && currentState == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isRemote() && !item.type.isLiveStream())
                           {
                              cacheService.download(item.uri, false, false);
                           }
                        }
                        else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                        {
                           // Playing and streaming states are reset to STOPPED for every item
                           // except the one the service is on.
                           if (!isPlayingThisPlaylist || !isNowPlayingItem)
                           {
                              // It's stopped now
                              cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                              modified = true;
                           }
                        }
                     }

                     // Update the state of the item that is now playing
                     if (isPlayingThisPlaylist && isNowPlayingItem)
                     {
                        if (audioService.isPlaying())
                        {
                           if (audioService.isStreaming())
                           {
                              cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                              modified = true;
                           }
                           else
                           {
                              cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                              modified = true;
                           }
                        }
                        else if (audioService.isPaused())
                        {
                           cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                           modified = true;
                        }
                     } // end if (isPlayingThisPlaylist && isNowPlayingItem)
                  }  // end if (item != null)
               }  // end for (i = 0)
            }  // end if (audioService != null)
            else
            {
               // There is no audio service, so only check the downloaded flags
               int count = playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  // Get the current item
                  AudioItem item = playlist.getItem(i);
                  if (item != null)
                  {
                     String fileName = item.uri;

                     if (cacheService.contains(fileName)
                        && cacheService.getItem(fileName).complete
                        && !(cacheAllowed && activity.isCachedFileAvailable(fileName)))
                     {
                        cacheService.setComplete(fileName, false);
                        modified = true;
                     }
                  }  // end if (item != null)
               }  // end for (i = 0)
            }  // end else audioService == null
         }  // end if (playlist != null && cacheService != null)

         // The result is boxed because the raw AsyncTask passes an Object to onPostExecute.
         return new Boolean(modified);
      }  // end doInBackground

      @Override
      protected final void onCancelled()
      {
      }

      // Refreshes the list if any cache state was changed
      @Override
      protected final void onPostExecute(Object obj)
      {
         // This method runs on the UI thread
         Boolean modified = (Boolean) obj;

         // The list is redrawn only when an entry changed and the task was not cancelled.
         if (!isCancelled() && modified && activity.playlistView != null)
         {
            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }  // end class CacheStatusTask

}  // end Audio288628
