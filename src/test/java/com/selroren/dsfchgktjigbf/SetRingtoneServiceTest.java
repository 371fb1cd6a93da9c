/*
 * Tests SetRingtoneService by starting it with an intent that carries an AudioItem, the playlist
 * folder and a RingtoneManager type, then running its handler and idling the main looper. A
 * receiver registered in setUp records the action of each outcome broadcast in results, so each
 * test can check that exactly one outcome was sent. The success test routes writes to the
 * media-store row URI it expects into a byte stream and compares them with the asset read from the
 * same folder. The failure test names a file that is not in the folder.
 */
package com.selroren.dsfchgktjigbf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService started as a screen's row menu starts it, with the item, the playlist folder
 * and a RingtoneManager type; the media store is Robolectric's recording content resolver.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The service is given this folder, and asset() reads the expected bytes from FOLDER + "/" +
     * name, so both look up the same path.
     */
    private static final String FOLDER = "Audio288585/playlist_772388_703316_288585";
    /**
     * Prefix shared by the extra keys and the broadcast actions; for example, the failure action
     * is EXTRA + "ERROR".
     */
    private static final String EXTRA = "com.selroren.dsfchgktjigbf.SetRingtoneService.";

    /**
     * Filled on the main looper, so each test idles the looper before reading it.
     */
    private final List<String> results = new ArrayList<String>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both outcome actions go to one receiver, so results holds them in the order they arrive.
        IntentFilter filter = new IntentFilter(EXTRA + "RINGTONE_SET");
        filter.addAction(EXTRA + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * create() runs only onCreate; the caller must still call handleIntent() to do the work.
     */
    private IntentServiceController<SetRingtoneService> service(String file, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(EXTRA + "AUDIO_ITEM", new AudioItem("Evening Chime", null, file, AudioItem.TrackType.ASSET,
                null, null, null, null));
        intent.putExtra(EXTRA + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(EXTRA + "RINGTONE_TYPE", type);
        return Robolectric.buildIntentService(SetRingtoneService.class, intent).create();
    }

    @Test
    public void notificationSoundBecomesTheDefault() throws IOException {
        IntentServiceController<SetRingtoneService> controller = service("evening_chime.ogg",
                RingtoneManager.TYPE_NOTIFICATION);
        ShadowContentResolver resolver = shadowOf(controller.get().getContentResolver());
        // The test expects the first insert into the external audio table to get row id 1.
        Uri inserted = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Bytes that the service writes to that URI through the resolver land in written instead
        // of a file.
        resolver.registerOutputStream(inserted, written);

        controller.handleIntent();
        // Broadcasts sent during handleIntent reach the receiver only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(inserted, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(asset("evening_chime.ogg"), written.toByteArray());
        // The first insert is the one whose row the copied bytes went to.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Notifications", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("evening_chime.ogg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(1, results.size());
        assertEquals(EXTRA + "RINGTONE_SET", results.get(0));
    }

    @Test
    public void missingTrackReportsAnErrorAndKeepsTheDefault() {
        // gone.ogg is not in FOLDER, so the service has no track to copy.
        service("gone.ogg", RingtoneManager.TYPE_ALARM).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // A fresh Robolectric environment has no alarm default, so null means the service left it
        // unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(1, results.size());
        assertEquals(EXTRA + "ERROR", results.get(0));
    }

    /**
     * Reads the bytes through Playlist.readAll and closes the stream even if reading fails.
     */
    private byte[] asset(String name) throws IOException {
        InputStream in = app.getAssets().open(FOLDER + "/" + name);
        try {
            return Playlist.readAll(in);
        } finally {
            in.close();
        }
    }
}
