/*
 * Opens Audio288441 with its services run and calls its private describeItem by reflection. The
 * share text it checks gives the title, then Harbour Band, Harbour and the year in parentheses,
 * then the URL.
 */
package com.selroren.dsfchgktjigbf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** Audio288441's share text names a track's year, as every screen's does. */
@RunWith(RobolectricTestRunner.class)
public class Audio288441Test {
    @Test
    public void shareTextNamesTheYear() throws Exception {
        // AppServices is built first, so the screen finds the audio and cache bindings in place.
        AppServices services = new AppServices();
        Audio288441 screen = Robolectric.buildActivity(Audio288441.class).setup().get();
        services.run();
        AudioItem episode = new AudioItem("Tide", "The evening tide", "http://example.com/tide.ogg",
                AudioItem.TrackType.URL, "Harbour Band", "Harbour", "2024", null);
        Method describe = Audio288441.class.getDeclaredMethod("describeItem", AudioItem.class);
        describe.setAccessible(true);

        assertEquals("Listening to Tide (Harbour Band, Harbour, 2024) http://example.com/tide.ogg",
                describe.invoke(screen, episode));
    }
}
