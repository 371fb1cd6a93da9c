package com.selroren.dsfchgktjigbf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its SHOUTcast server: the page 7.html at the server's root,
 * whose body holds "current listeners,online,peak listeners,max listeners,unique listeners,
 * bitrate,song title". The listener gets onTrackInfo with the status. On a failure it gets
 * onError(url, code) and then onTrackInfo(TrackInfo2.empty()), so every fetch ends in
 * onTrackInfo. Codes -1 (the page is not a status page) and -3 (the server has no such page) mean
 * the url is no SHOUTcast stream; -2 (the server could not be read) may pass.
 */
class MetadataFetchTask extends TrackInfoTask<String, TrackInfo2>
{
    interface DownloadListener
    {
        void onTrackInfo(TrackInfo2 info);

        void onError(String html, int errorCode);
    }

    /**
     * DOTALL lets the body span lines. The greedy group runs to the last closing body tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Applies to connecting and to reading, so a silent server is given up after 15 seconds at
     * each stage.
     */
    private static final int TIMEOUT = 15000;
    // a status page is a few hundred bytes; a server that sends a stream instead is not read on
    private static final int MAX_PAGE = 65536;

    private final DownloadListener listener;
    /**
     * Set on the worker thread in read and used again in onPostExecute. errorCode only means
     * something when read gave null.
     */
    private String url;
    private int errorCode;

    MetadataFetchTask(DownloadListener listener)
    {
        this.listener = listener;
    }

    @Override
    TrackInfo2 read(String url)
    {
        this.url = url;
        try
        {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection)new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            try
            {
                // SHOUTcast gives its status page to browsers only; other clients get the stream
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                // Any status other than 200 counts as the server having no status page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    errorCode = -3;
                    return null;
                }
                TrackInfo2 info = parse(readPage(connection.getInputStream()));
                if (info == null)
                    errorCode = -1;
                return info;
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException ex)
        {
            // Covers a malformed url, a failed connect, a timeout and a read error.
            errorCode = -2;
            return null;
        }
    }

    private static String readPage(InputStream in) throws IOException
    {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // The size is checked before each read, so the page can go past MAX_PAGE by at most one
        // buffer, up to 69632 bytes.
        while (page.size() < MAX_PAGE && (count = in.read(buffer)) != -1)
            page.write(buffer, 0, count);
        in.close();
        return page.toString("UTF-8");
    }

    /** Gives null for a page that is not a status page. */
    private static TrackInfo2 parse(String page)
    {
        Matcher body = BODY.matcher(page);
        if (!body.find())
            return null;

        // the song title is last and may hold commas itself
        String[] values = body.group(1).split(",", 7);
        if (values.length < 7)
            return null;
        try
        {
            // The arguments do not follow the page's order: the second value comes first, then the
            // first, fifth, third, fourth and sixth values, then the title.
            return new TrackInfo2(number(values[1]), number(values[0]), number(values[4]),
                    number(values[2]), number(values[3]), number(values[5]), values[6]);
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
    }

    private static int number(String value)
    {
        // Spaces around a value are allowed. A blank or non-numeric value throws, which makes the
        // whole page count as no status page.
        return Integer.parseInt(value.trim());
    }

    @Override
    protected void onPostExecute(TrackInfo2 info)
    {
        // info is null only when read failed, and that same call set errorCode.
        if (info == null)
        {
            listener.onError(url, errorCode);
            info = TrackInfo2.empty();
        }
        listener.onTrackInfo(info);
    }
}
