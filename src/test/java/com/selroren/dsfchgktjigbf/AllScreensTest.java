package com.selroren.dsfchgktjigbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Opens every audio screen that is in the build from the home screen and plays its first track.
 * Every web request (feeds) is answered from 127.0.0.1 with an empty podcast feed, so a screen
 * lists its bundled tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {
    private HttpServer server;
    private ProxySelector oldProxy = ProxySelector.getDefault();

    @After
    public void tearDown() {
        ProxySelector.setDefault(oldProxy);
        server.stop(0);
    }

    private void serveEmptyFeeds() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title></channel></rss>"
                    .getBytes("UTF-8");
            exchange.sendResponseHeaders(200, feed.length);
            OutputStream out = exchange.getResponseBody();
            out.write(feed);
            out.close();
        });
        server.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY : proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Test
    public void everyScreenInTheBuildPlaysItsFirstTrack() throws IOException {
        serveEmptyFeeds();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.home_list);
        int opened = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shadowOf(list).performItemClick(i);
            Intent intent = shadowOf(home).getNextStartedActivity();
            String name = intent.getComponent().getClassName();
            Class<? extends Activity> screen;
            try {
                screen = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                continue; // not in the build
            }
            AppServices services = new AppServices();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            services.run();

            RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
            recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 720, 1000);
            View first = recycler.getChildAt(0);
            assertNotNull(name + " lists no track", first);
            first.performClick();
            services.run();

            assertTrue(name, services.get(AudioService.class).isPlaying());
            assertEquals(name, ((TextView) first.findViewById(R.id.row_title)).getText().toString(),
                    ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
            controller.pause().stop().destroy();
            opened++;
        }
        assertTrue(opened > 0);
    }
}
