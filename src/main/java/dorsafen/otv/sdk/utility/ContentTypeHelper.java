package dorsafen.otv.sdk.utility;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import dorsafen.otv.sdk.OTVLog;

/**
 * Maps a URL or MIME type to 0 for HLS, 1 for DASH, 2 for progressive MP4, or -1 when unknown;
 * both lookups use the same codes.
 */
public class ContentTypeHelper {
    private static final String TAG = "ContentTypeHelper";
    private ContentTypeHelper() {

    }
    /** 
     * <h3>Description</h3>
     * <p>
     * Returns a int content type for given url
     * <hr />
     * <h3>Return value</h3>
     * @return 0 for HLS, 1 for DASH, 2 for progressive MP4.
     * Returns -1 if it cannot determine for a url in filename extension case.
     **/
    public static int getContentType(URL xUrl) {
        // URL.getPath leaves out the query, so only the path's extension counts. A null URL throws
        // NullPointerException.
        return getContentType(xUrl.getPath());
    }
    /** 
     * <h3>Description</h3>
     * <p>
     * Returns a int content type for given url
     * <hr />
     * <h3>Return Type</h3>
     * @return 0 for HLS, 1 for DASH, 2 for progressive MP4.
     * Returns -1 if it cannot determine for a url in filename extension case.
     **/
    public static int getContentType(URI xUrl) throws MalformedURLException {
        // toURL throws MalformedURLException for an unknown scheme and IllegalArgumentException
        // for a relative URI.
        return getContentType(xUrl.toURL().getPath());
    }
    /** 
     * <h3>Description</h3>
     * <p>
     * Returns a int content type for given url
     * <hr />
     * <h3>Return value</h3>
     * @return 0 for HLS, 1 for DASH, 2 for progressive MP4.
     * Returns -1 if it cannot determine for a url in filename extension case.
     **/
    public static int getContentType(String xUrl) {
        int res = -1;
        if(xUrl != null && xUrl.contains(".")) {
            // Cuts from the last '?', so "video.m3u8?token=a.b" becomes "video.m3u8". A '#'
            // fragment is not cut, so "a.mpd#t" gives -1.
            int index = (xUrl.lastIndexOf('?') != -1) ? xUrl.lastIndexOf('?') : xUrl.length();
            xUrl = xUrl.substring(0, index);

            // The only dot may have been in the stripped query part
            int extensionIndex = xUrl.lastIndexOf('.');
            // The extension runs from the last dot to the end and keeps the dot, compared ignoring
            // case. A path whose last dot is in a directory, such as "/v1.2/stream", gives
            // ".2/stream" and so -1.
            String fileType = (extensionIndex != -1) ? xUrl.substring(extensionIndex) : "";
            if(fileType.equalsIgnoreCase(".mpd")) {
                res = 1;
                OTVLog.d(TAG, "return value is DASH");
            } else if(fileType.equalsIgnoreCase(".m3u8") ||
                    fileType.equalsIgnoreCase(".m3u")) {
                res = 0;
                OTVLog.d(TAG, "return value is HLS");
            } else if(fileType.equalsIgnoreCase(".mp4")){
                res = 2;
                OTVLog.d(TAG, "return value is MP4");
            }
        }
        
        if(res == -1) {
            OTVLog.w(TAG, "return value is UNKNOWN");
        }
        return res;
    }
    
    /** 
     * <h3>Description</h3>
     * <p>
     * Returns a int content type for given mime type
     * <hr />
     * <h3>Return value</h3>
     * @return 0 for HLS, 1 for DASH, 2 for progressive MP4.
     * Returns -1 if no valid one can be determined.
     **/
    public static int getContentTypeFromMime(String xMime) {
        // Matches whole strings only, ignoring case, so a type with parameters such as "video/mp4;
        // codecs=..." gives -1, as does null.
        int res = -1;
        if(xMime != null) {
            if(isHLS(xMime)) {
                res = 0;
                OTVLog.d(TAG, "return value is HLS");
            } else if(isDASH(xMime)) {
                res = 1;
                OTVLog.d(TAG, "return value is DASH");
            } else if(isProgressiveMP4(xMime)) {
                res = 2;
                OTVLog.d(TAG, "return value is MP4");
            }
        }
        
        if(res == -1) {
            OTVLog.w(TAG, "return value is UNKNOWN");
        }
        return res;
    }

    private static boolean isHLS(String xMime) {
        return xMime.equalsIgnoreCase("application/vnd.apple.mpegurl")
               || xMime.equalsIgnoreCase("application/x-mpegurl")
               || xMime.equalsIgnoreCase("application/mpegurl")
               || xMime.equalsIgnoreCase("video/x-mpegurl")
               || xMime.equalsIgnoreCase("video/mpegurl")
               || xMime.equalsIgnoreCase("audio/x-mpegurl")
               || xMime.equalsIgnoreCase("audio/mpegurl");
    }

    private static boolean isDASH(String xMime) {
        return xMime.equalsIgnoreCase("application/dash+xml");
    }

    private static boolean isProgressiveMP4(String xMime) {
        return xMime.equalsIgnoreCase("video/mp4") || xMime.equalsIgnoreCase("audio/mp4");
    }
}
