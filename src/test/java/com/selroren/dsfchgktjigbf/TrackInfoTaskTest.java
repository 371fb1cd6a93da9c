package com.selroren.dsfchgktjigbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info tasks as the screens run them: through the raw TrackInfoTask field. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings({"rawtypes", "unchecked"})
public class TrackInfoTaskTest
{
    // Gives real files that ParcelFileDescriptor.open and the file paths need.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    // Holds TrackInfo, TrackInfo2, or an error string of the form first argument + " " + code, in
    // call order.
    private final List<Object> reports = new ArrayList<>();

    private final TrackInfoCallback tags = new TrackInfoCallback()
    {
        @Override
        public void onTrackInfo(TrackInfo info)
        {
            reports.add(info);
        }
    };

    // In these tests the first argument of onError is the requested URL, as the expected strings
    // show.
    private final MetadataFetchTask.DownloadListener status = new MetadataFetchTask.DownloadListener()
    {
        @Override
        public void onTrackInfo(TrackInfo2 info)
        {
            reports.add(info);
        }

        @Override
        public void onError(String html, int errorCode)
        {
            reports.add(html + " " + errorCode);
        }
    };

    @After
    public void stopServer()
    {
        // Null when a test has already stopped the server and cleared the field.
        if (server != null)
            server.stop(0);
    }

    @Test
    public void assetGivesItsTags() throws Exception
    {
        File file = folder.newFile("song.mp3");
        // A one-element array, so the anonymous subclass can set it.
        final boolean[] closed = { false };
        // Robolectric on Java 17 can't close a ParcelFileDescriptor (java.io is not opened to it),
        // so the close is only recorded
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10)
        {
            @Override
            public void close()
            {
                closed[0] = true;
            }
        };
        // The shadow finds metadata by data source, so this key uses the same descriptor, offset 0
        // and length 10 as the AssetFileDescriptor the task is given.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        TrackInfoTask task = new AssetMetadataTask(tags);
        task.execute(asset);
        finish(task);

        TrackInfo info = (TrackInfo)reports.get(0);
        assertEquals("Band", info.artist);
        assertEquals("Record", info.album);
        assertEquals("1999", info.year);
        // Shows that the task closed the descriptor after reading it.
        assertTrue(closed[0]);
    }

    @Test
    public void fileGivesItsTags() throws Exception
    {
        String path = folder.newFile("track.ogg").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");

        TrackInfoTask task = new FileMetadataTask(tags);
        task.execute(path);
        finish(task);

        TrackInfo info = (TrackInfo)reports.get(0);
        assertEquals("Singer", info.artist);
        assertEquals("Live", info.album);
        assertEquals("2004", info.year);
    }

    @Test
    public void unreadableFileGivesNull() throws Exception
    {
        // The file is never created; the registered exception makes setting this path as the data
        // source throw, and the task reports null once.
        String path = folder.getRoot().getPath() + "/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());

        TrackInfoTask task = new FileMetadataTask(tags);
        task.execute(path);
        finish(task);

        assertEquals(1, reports.size());
        assertNull(reports.get(0));
    }

    @Test
    public void statusPageGivesListenersAndBitrate() throws Exception
    {
        // serve() answers only /7.html, so a result shows that the task asks for /7.html rather
        // than the given path. Fields as the assertions read them: 12 current, 1 online, 40 peak,
        // 100 max, 9 unique, 128 bitrate, and the rest ("Band - Song, live", comma included) as
        // the title.
        String url = serve("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band - Song, live</body></html>") + "/;stream.mp3";

        TrackInfoTask task = new MetadataFetchTask(status);
        task.execute(url);
        finish(task);

        TrackInfo2 info = (TrackInfo2)reports.get(0);
        assertEquals(1, info.online);
        assertEquals(12, info.currentListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live", info.getSongTitle());
    }

    @Test
    public void plainPageIsNoStatusPage() throws Exception
    {
        // 7.html has no status fields here, so the task reports code -1 and then the empty info.
        String url = serve("<html><body><h1>Welcome</h1><p>1,2,3</p></body></html>") + "/stream";

        TrackInfoTask task = new MetadataFetchTask(status);
        task.execute(new String[] { url });
        finish(task);

        assertEquals(url + " -1", reports.get(0));
        // onError comes before onTrackInfo, and the empty info is one shared instance, so
        // assertSame holds.
        assertSame(TrackInfo2.empty(), reports.get(1));
    }

    @Test
    public void unreachableServerIsNotMarkedBad() throws Exception
    {
        // The port is closed before the task runs, so the connection fails and the task reports
        // code -2.
        String url = serve("") + "/";
        server.stop(0);
        server = null;

        TrackInfoTask task = new MetadataFetchTask(status);
        task.execute(url);
        finish(task);

        assertEquals(url + " -2", reports.get(0));
        assertSame(TrackInfo2.empty(), reports.get(1));
    }

    @Test
    public void cancelStopsTheTask() throws Exception
    {
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler blocks until the test releases answer, which keeps the request open while
        // cancel() is called.
        server.createContext("/", exchange -> {
            asked.countDown();
            try
            {
                // The reply is still sent after an interrupt or a timeout; the test only checks
                // that the task delivers nothing.
                answer.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException ex)
            {
            }
            byte[] page = "<html><body>1,1,1,1,1,64,x</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();

        TrackInfoTask task = new MetadataFetchTask(status);
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // Waits until the request has reached the server, so the cancel hits a task that is
        // mid-request.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        task.cancel(true);
        // The handler is released only after cancel(true), so the page cannot arrive before the
        // cancel.
        answer.countDown();
        finish(task);

        assertTrue(task.isCancelled());
        // A cancelled task calls neither listener method.
        assertTrue(reports.isEmpty());
    }

    /** Serves the page as /7.html (other paths are not found); gives the server's base URL. */
    private String serve(String page) throws Exception
    {
        final byte[] body = page.getBytes("UTF-8");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any other path gets 404, with -1 meaning no body.
            if (!exchange.getRequestURI().getPath().equals("/7.html"))
            {
                exchange.sendResponseHeaders(404, -1);
            }
            else
            {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // No trailing slash; callers append the path.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Lets the background work end and the main looper deliver its result. */
    private static void finish(AsyncTask task) throws InterruptedException
    {
        // AsyncTask turns FINISHED only on the main thread after delivering its result, so the
        // loop idles the main looper each round; the limit is 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the deadline passed first.
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }
}
