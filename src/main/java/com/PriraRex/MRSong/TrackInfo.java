/*
 * Holds one lookup result in plain public fields, which the lookups set directly and the listeners
 * read.
 */
package com.PriraRex.MRSong;

/**
 * The result of a track info lookup. A stream lookup fills the title (the song now playing) and
 * the figures of the server's status page; a file lookup fills title, artist, album and year from
 * the file's metadata. Fields the lookup did not give stay null or 0.
 */
public final class TrackInfo {
    /**
     * Created once, when the class loads, and shared by every caller of empty().
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public String title;
    public String artist;
    public String album;
    public String year;
    /** Stream status from the status page: 1 when the source is connected, 0 when it is not. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** Stream bitrate in kbps. */
    public int bitrate;

    /**
     * The one shared "no info" result. Callers recognise it by identity, so it is never filled.
     */
    public static TrackInfo empty() {
        // The same object comes back every time, so writing to its fields would change every
        // result that came from empty().
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
