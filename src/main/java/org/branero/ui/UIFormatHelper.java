package org.branero.ui;

/**
 * The UI format helper class for formatting time and byte informations.
 */
public class UIFormatHelper {

    /**
     * Formats time in seconds as minute and second values and converts the 
     * result to a readable string of the format <code>mm:ss</code>.
     * @param seconds The time in seconds
     * @return The formatted time as string in minute and second
     */
    public static String formatTime(final long seconds) {
        // Negative input gives the placeholder instead of a minus sign.
        if (seconds < 0) {
            return "--:--";
        }

        // Minutes are not capped: 125 s gives "02:05" and 6000 s gives "100:00".
        final long min = seconds / 60l;
        final long sec = seconds % 60l;

        final String formattedTime = (min < 10 ? "0" : "") + min + ':' + (sec < 10 ? "0" : "") + sec;

        return formattedTime;
    }

    /**
     * Formats bytes as B, kB, MB or GB and converts the result to a readable string.
     * @param byteCount The byte count
     * @return The formatted byte count as readable string
     */
    public static String formatByteCount(final long byteCount) {
        // Units are decimal and truncated: 1999 gives "1kB" and 999999 gives "999kB".
        if (byteCount < 1000l) {
            return byteCount + "B";
        } else if (byteCount < 1000000l) {
            return (byteCount / 1000l) + "kB";
        } else if (byteCount < 1000000000l) {
            return (byteCount / 1000000l) + "MB";
        }
        return (byteCount / 1000000000l) + "GB";
    }
}
