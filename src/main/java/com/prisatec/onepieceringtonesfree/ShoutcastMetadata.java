/*
 * Parses a stream server's status page into station numbers and the current song title. parse
 * takes the text between the body tags, splits it into exactly seven fields and reads the first
 * six as integers. A missing tag, a short line or a bad number yields the shared none() value.
 */
package com.prisatec.onepieceringtonesfree;

/**
 * A stream server's station data, read from its 7.html status page: one comma-separated line of
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * the song title.
 */
public class ShoutcastMetadata
{
    /**
     * Shared empty value with all counts at 0 and an empty title, so callers can compare against
     * none() by reference.
     */
    private static final ShoutcastMetadata NONE = new ShoutcastMetadata();

    int currentListeners;
    int onlineStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts empty, so getNowPlaying never returns null, even for none().
     */
    private String nowPlaying = "";

    /**
     * The one value that stands for no station data.
     */
    static ShoutcastMetadata none()
    {
        return NONE;
    }

    String getNowPlaying()
    {
        return nowPlaying;
    }

    /**
     * The data in the page's body, or none() when the page is not in that format. The song title
     * may itself hold commas.
     */
    static ShoutcastMetadata parse(String page)
    {
        // The tags are searched in a lower-cased copy so that <BODY> also matches; the positions
        // found are then used to cut the original text.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // A missing opening tag, or a closing tag that is missing (indexOf gives -1) or comes
        // before it, means no data.
        if (start < 0 || end < start) return none();
        // start + 6 skips the six characters of "<body>". A limit of 7 splits only at the first
        // six commas, so "12,1,30,100,8,128,Artist - Song, Live" keeps "Artist - Song, Live" as
        // the title.
        String[] fields = page.substring(start + 6, end).trim().split(",", 7);
        if (fields.length < 7) return none();
        try
        {
            ShoutcastMetadata metadata = new ShoutcastMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.onlineStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.nowPlaying = fields[6].trim();
            return metadata;
        }
        catch (NumberFormatException e)
        {
            // Any non-integer among the first six fields, an empty one for example, gives none().
            return none();
        }
    }
}
