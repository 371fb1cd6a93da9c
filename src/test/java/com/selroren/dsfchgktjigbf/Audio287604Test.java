/*
 * Opens Audio287604 with its services run, then calls its private describeTrack by reflection on a
 * fixed item and checks the share text: the title, then in parentheses Harbour, Harbour Band and
 * the year, then the URL.
 */
package com.selroren.dsfchgktjigbf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** Audio287604's share text names a track's year, as every screen's does. */
@RunWith(RobolectricTestRunner.class)
public class Audio287604Test {
    @Test
    public void shareTextNamesTheYear() throws Exception {
        // AppServices is created before the activity, so its service bindings are already
        // registered when the screen binds.
        AppServices services = new AppServices();
        Audio287604 screen = Robolectric.buildActivity(Audio287604.class).setup().get();
        services.run();
        AudioItem episode = new AudioItem("Tide", "The evening tide", "http://example.com/tide.ogg",
                AudioItem.TrackType.URL, "Harbour Band", "Harbour", "2024", null);
        // getDeclaredMethod finds only methods that the class itself declares.
        Method describe = Audio287604.class.getDeclaredMethod("describeTrack", AudioItem.class);
        describe.setAccessible(true);

        assertEquals("Listening to Tide (Harbour, Harbour Band, 2024) http://example.com/tide.ogg",
                describe.invoke(screen, episode));
    }
}
