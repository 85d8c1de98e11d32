// Stand-in for the Youbora (NPAW lib6) analytics library's helpers, com.npaw.youbora.lib6.YouboraUtil.
// Written from this repository's callers only; it is not the published library.
package com.npaw.youbora.lib6;

import java.util.Locale;

public final class YouboraUtil {

    private YouboraUtil() {
    }

    /**
     * Joins the known parts of a rendition with '@': "1280x720@1.20Mbps", "1280x720" without a
     * bitrate, "850Kbps" without a size. A size is known when both sides are positive, a bitrate
     * when it is positive; with neither, returns null.
     */
    public static String buildRenditionString(Integer width, Integer height, double bitrate) {
        String size = null;
        if (width != null && height != null && width > 0 && height > 0) {
            size = width + "x" + height;
        }
        String rate = null;
        if (bitrate >= 1_000_000) {
            rate = String.format(Locale.US, "%.2fMbps", bitrate / 1_000_000);
        } else if (bitrate >= 1_000) {
            rate = String.format(Locale.US, "%.0fKbps", bitrate / 1_000);
        } else if (bitrate > 0) {
            rate = String.format(Locale.US, "%.0fbps", bitrate);
        }
        if (size != null && rate != null) {
            return size + "@" + rate;
        }
        return size != null ? size : rate;
    }
}
