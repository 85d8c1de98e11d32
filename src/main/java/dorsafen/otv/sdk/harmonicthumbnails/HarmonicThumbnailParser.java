/*
 * Builds a HarmonicThumbnailPlaylist from a JSON index. parse downloads the index, keeps its
 * directory as baseUrl, and for each entry of segmentList downloads a WebVTT file whose thumbnails
 * are appended to one shared list. For a finished stream (isEnded true), each cue gives a
 * thumbnail with times from its cue line and an optional sprite rectangle after "#xywh=". For a
 * live stream, each WebVTT file gives one thumbnail timed from that segment's programDateTime and
 * durationInMs. baseUrl and isLive are instance state set by parse and read by the helpers, so the
 * helpers depend on parse having run first.
 */
package dorsafen.otv.sdk.harmonicthumbnails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.utility.SimpleHttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HarmonicThumbnailParser
{
    /**
     * Keys read from the JSON index; the org.json getters throw JSONException when one is missing,
     * and parse passes that on to its caller.
     */
    private static final String HARMONIC_TARGET_DURATION_IN_SECS = "targetDurationInSec";
    private static final String HARMONIC_SEGMENT_LIST            = "segmentList";
    private static final String HARMONIC_WEBVTT_SEGMENT_URL      = "segmentUrl";
    private static final String HARMONIC_IS_ENDED                = "isEnded";

    private static final String TAG = "OTVHarmonicParser";

    /**
     * Directory of the last parsed index URL, ending in "/"; WebVTT URLs and the image paths
     * inside them are both resolved against it.
     */
    private String  baseUrl = "";
    private boolean isLive;

    /**
     * Shared by every instance: requestHeaders go with the JSON index request, webvttHeaders with
     * each WebVTT request.
     */
    static Map<String, String> requestHeaders;
    static Map<String, String> webvttHeaders;

    static {
        requestHeaders = new HashMap<>();
        requestHeaders.put("Content-Type", "application/json");

        webvttHeaders = new HashMap<>();
        webvttHeaders.put("Content-Type", "text/vtt");
    }

    /**
     * Returns milliseconds. Needs "HH:MM:SS.mmm" with an hours field, e.g.
     * "01:02:03.500" gives (3600+120+3)*1000+500 = 3723500. A time without hours throws an index
     * exception.
     */
    private long convertToMs(String timeString) {
        String [] time = timeString.split(":");
        String [] msStr = time[2].split("[.]");
        // The fraction is added as a plain integer, so it must have three digits: "00:00:01.5"
        // gives 1005, not 1500.
        return (Integer.parseInt(time[0].trim())* 60L * 60L + Integer.parseInt(time[1].trim())*60L + Integer.parseInt(msStr[0].trim()))*1000L + Integer.parseInt(msStr[1].trim());
    }

    private void parseWebvtt(String webvttData, long targetDurationInMs, String programDateTime, List<HarmonicThumbnail> thumbnails)
    {
        String [] time;
        String [] url;
        String [] webvtt = webvttData.split("\n");
        HarmonicThumbnail thumbnail;

        if(isLive == false) {
            for (int i = 0; i <= (webvtt.length - 4) / 2; i++) {
                time = webvtt[(i * 2) + 2].split("-->");
                // Without "#xywh=" the location is null, and the whole image is the thumbnail.
                url = webvtt[(i * 2) + 3].split("#xywh=");
                thumbnail = new HarmonicThumbnail(
                        convertToMs(time[0]),
                        convertToMs(time[1]), baseUrl + url[0],
                        (url.length > 1) ? url[1] : null);
                thumbnails.add(thumbnail);
            }
        }
        else
        {
            long epoch = 0;
            long endTime;
            // If programDateTime is null or not UTC with milliseconds, the error is logged and
            // epoch stays 0, so the thumbnail spans 0 to targetDurationInMs.
            SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            try
            {
                sdf.setTimeZone (TimeZone.getTimeZone ("UTC"));
                Date date = sdf.parse (programDateTime);
                epoch = date.getTime();
            }
            catch(ParseException pe)
            {
                OTVLog.e(TAG, "Parser exception in time calculation for Live", pe);
            }
            catch(NullPointerException npe)
            {
                OTVLog.e(TAG, "Null pointer exception in time calculation for Live", npe);
            }

            endTime = epoch + targetDurationInMs;
            String liveUrl = webvtt[3];
            thumbnail = new HarmonicThumbnail(epoch, endTime, baseUrl + liveUrl, null);

            thumbnails.add(thumbnail);
        }
    }

    private void downloadAndParseHarmonicWebvtt(String webvttUrl, long targetDurationInMs, String programDateTime, List<HarmonicThumbnail> thumbnails)
    {
        // A failed download only logs and skips this segment; the remaining segments are still
        // processed.
        String webvttContent = fetchUrlContent(webvttUrl, webvttHeaders);

        if(webvttContent != null)
        {
            parseWebvtt(webvttContent, targetDurationInMs, programDateTime, thumbnails);
        }
        else
        {
            OTVLog.e(TAG, "Failed to download Webvtt " + webvttUrl);
        }
    }

    private JSONObject createJSONObject(String jsonString) throws JSONException
    {
        // An empty body becomes an empty object, whose missing keys then make the lookups in parse
        // throw JSONException.
        return jsonString.isEmpty() ? new JSONObject() : new JSONObject(jsonString);
    }

    private String fetchUrlContent(String url, Map<String,String> headers)
    {
        SimpleHttpRequest simpleHttpRequest =  new SimpleHttpRequest(url, headers, null);
        simpleHttpRequest.makeRequest(SimpleHttpRequest.HTTP_METHOD.GET);
        int responseCode = simpleHttpRequest.getResponseCode();

        if (responseCode >= 200 && responseCode <= 299) {
            // Decoded with the platform default charset; any status outside 200-299 gives null,
            // which callers treat as a failed download.
            return new String(simpleHttpRequest.getResponseData());
        }
        return null;
    }

    public HarmonicThumbnailPlaylist parse(String url) throws JSONException
    {
        String resStr = null;

        OTVLog.d(TAG, "Received request to parse " + url);

        if(url != null)
        {
            // Keeps everything up to and including the last "/", e.g. "a/b/index.json" gives
            // "a/b/".
            baseUrl = url.substring(0, url.lastIndexOf("/")+1);

            resStr = fetchUrlContent(url, requestHeaders);
        }

        if(resStr != null) {
            OTVLog.d(TAG, "Parsing : " + url);
        } else {
            OTVLog.e(TAG, "Failed to download Json " +  url);
            // A null url also ends here, since resStr stays null.
            return null;
        }

        List<HarmonicThumbnail> thumbnails = new ArrayList<>();
        JSONArray segmentList;

        JSONObject jsonData = createJSONObject(resStr);
        String programDateTime = null;

        // For a live stream this is overwritten per segment, so the playlist reports the last
        // segment's durationInMs, or this index value if segmentList is empty.
        long targetDurationInMs = jsonData.getInt(HARMONIC_TARGET_DURATION_IN_SECS)*1000L;

        boolean isEnded = jsonData.getBoolean(HARMONIC_IS_ENDED);
        isLive = !isEnded;

        segmentList = jsonData.getJSONArray(HARMONIC_SEGMENT_LIST);

        for(int i = 0; i < segmentList.length(); i++)
        {
            if(isLive)
            {
                // Each live segment supplies its own duration and start, which parseWebvtt uses to
                // time that segment's single thumbnail.
                targetDurationInMs = Integer.parseInt(segmentList.getJSONObject(i).getString("durationInMs"));
                programDateTime = segmentList.getJSONObject(i).getString("programDateTime");
            }

            downloadAndParseHarmonicWebvtt(baseUrl + segmentList.getJSONObject(i).getString(HARMONIC_WEBVTT_SEGMENT_URL), targetDurationInMs, programDateTime, thumbnails);
        }

        return new HarmonicThumbnailPlaylist(targetDurationInMs, isEnded, thumbnails);
    }

}
