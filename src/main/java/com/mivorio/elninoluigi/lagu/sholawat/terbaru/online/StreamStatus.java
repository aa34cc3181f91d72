/*
 * Holds the seven values of a status line as immutable fields. The song title is private so that
 * its getter can promise a non-null string.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

/**
 * The status of a SHOUTcast v1 stream, as its 7.html page gives it. empty() is the sentinel for
 * "no status"; the screens compare it by identity.
 */
public class StreamStatus {

    /**
     * There is one shared instance, so an all-zero status built elsewhere does not count as
     * empty() under an identity check.
     */
    private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    /**
     * The page's STREAMSTATUS value, its second field.
     */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    public StreamStatus(int online, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String songTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static StreamStatus empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when the stream gives no title.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
