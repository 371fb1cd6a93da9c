package com.selroren.dsfchgktjigbf;

/**
 * A live stream's status as its SHOUTcast server reports it. empty() is the one "no status"
 * instance: the screens compare with it by identity and then show only the item's own title.
 */
class TrackInfo2
{
    /**
     * The "no status" marker. It is compared by identity, so a new all-zero instance with "" does
     * not count as empty.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    /** 0 when the server reports the stream offline. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    TrackInfo2(int online, int currentListeners, int uniqueListeners, int peakListeners,
               int maxListeners, int bitrate, String songTitle)
    {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always the same instance, which the identity comparison depends on.
     */
    static TrackInfo2 empty()
    {
        return EMPTY;
    }

    /** The song now playing; "" when there is none. */
    String getSongTitle()
    {
        return songTitle;
    }
}
