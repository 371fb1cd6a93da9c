/*
 * Runs on the IntentService's worker thread: onHandleIntent reads the track, its asset folder and
 * the sound type from the intent extras, then saveSound does the work. saveSound picks the shared
 * directory for the type, builds the media store row, and copies in the bytes that openTrack
 * opens. The URI it returns becomes the system default for that type. From Android 10 the row is
 * inserted first and the bytes are written through it; before that, the file is written directly
 * and its path is registered afterwards. The outcome goes out as a broadcast with the default
 * category.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, registers it with the
 * media store and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR when
 * the track cannot be copied or registered.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys: the parcelled AudioItem, the asset subfolder it is read from, and a
     * RingtoneManager type constant.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        // The name labels the IntentService's worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the type extra the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The action starts as ERROR and is switched only after setActualDefaultRingtoneUri
        // returns, so an IOException from any step leaves ERROR in place.
        String action = "com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR";
        try {
            Uri sound = saveSound(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            action = "com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The broadcast is sent after an IOException as well as on success, so a listener hears
        // one of the two actions in either case.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /** Writes the track into the shared folder of the type and returns its media store URI. */
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Only the three RingtoneManager types have a shared folder; any other value, such as
        // TYPE_ALL, fails here before a stream is opened.
        if (type == RingtoneManager.TYPE_RINGTONE)
            directory = Environment.DIRECTORY_RINGTONES;
        else if (type == RingtoneManager.TYPE_NOTIFICATION)
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        else if (type == RingtoneManager.TYPE_ALARM)
            directory = Environment.DIRECTORY_ALARMS;
        else
            throw new IOException("Unknown sound type " + type);

        // The copy keeps the last segment of the item's URI as its name; for example
        // "sounds/bell.ogg" gives the name "bell.ogg" and the extension "ogg".
        String name = Uri.parse(item.uri).getLastPathSegment();
        String extension = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "";
        // The extension is lowercased with a fixed locale, so "MP3" maps like "mp3" under any
        // device language; when no type is found, audio/mpeg is stored instead.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Without a title, the file name doubles as the title.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three kind flags is true, matching the chosen type, and IS_MUSIC is
        // written false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // The input is opened before the try, so the finally closes it on every path that leaves
        // the try, including both returns and every thrown IOException.
        InputStream in = openTrack(item, folder);
        try {
            // From API 29 the row carries RELATIVE_PATH instead of a file path, and the bytes go
            // through the content URI that the insert returns.
            if (Build.VERSION.SDK_INT >= 29) {
                // Shared storage is written through the media store from Android 10 on.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                    throw new IOException("Media store refused " + name);
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null)
                    throw new IOException("Cannot write " + uri);
                // copy closes the output stream itself.
                copy(in, out);
                return uri;
            }
            // Before API 29 the file is written straight into the public directory; mkdirs creates
            // the folder when it does not exist yet.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            // DATA ties the row to the written file, and the collection URI is chosen from that
            // same path.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A file copied there before is registered again with the new values.
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            Uri uri = resolver.insert(collection, values);
            // A null from insert becomes an IOException, so the service broadcasts ERROR.
            if (uri == null)
                throw new IOException("Media store refused " + name);
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * An asset opens under the playlist folder. A web track is read from its cached copy when
     * there is one, else downloaded; a local track is read from its file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // An asset is looked up under the folder when one is given, so folder "tones" and uri
        // "bell.mp3" open "tones/bell.mp3"; a null or empty folder opens the uri from the asset
        // root.
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        if (item.isRemote()) {
            // The cached copy's path comes from AudioCacheMap.makePath for the same uri, so a
            // track downloaded earlier is not fetched again.
            File cached = new File(new AudioCacheMap().makePath(item.uri));
            if (cached.isFile())
                return new FileInputStream(cached);
            return new URL(item.uri).openStream();
        }
        Uri uri = Uri.parse(item.uri);
        // A local uri with no scheme is a plain file path; one with a scheme, such as content:,
        // goes through the content resolver.
        if (uri.getScheme() == null)
            return new FileInputStream(item.uri);
        return getContentResolver().openInputStream(uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads in 8192-byte chunks until read returns -1 at end of stream, and writes only
            // the n bytes each read filled.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            // out is closed even when a read or write fails; in is left to the caller to close.
            out.close();
        }
    }
}
