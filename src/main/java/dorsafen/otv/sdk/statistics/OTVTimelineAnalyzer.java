package dorsafen.otv.sdk.statistics;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides a set of static methods to traverse the event timeline and perform useful common
 * tasks like computing start-up time and zap time.
 */
public class OTVTimelineAnalyzer {
    public static final String TAG = "OTVTimelineAnalyzer";

    /*
     * Default constructor
     */
    private OTVTimelineAnalyzer() {
        // Ensure that only we can create the object
    }

    /**
     * Method to determine the start-up time duration for all streams that succesfully completed start-up (received first-image event)
     *
     * @return a list of start-up durations stored as tuples of URL strings and millisecond values
     */
    public static List<Pair<String, Long>> getStartupTimeDurations() {
        // Let's start by getting the timeline information
        OTVEventTimeline lEventTimeline = OTVEventTimeline.instance();
        // Events are walked in stored order. Each "seturl" starts a new measurement, so a second
        // "seturl" before "firstframe" restarts timing for the new URL.
        List<OTVEvent> lTimelineList = lEventTimeline.getTimelineList();

        Date lStartTime = null;
        String lCurrentURL = "";

        List<Pair<String, Long>> lPairList = new ArrayList<>();

        // Now traverse the timeline list and handle each item
        for (OTVEvent lItem : lTimelineList) {
            // Check the type and handle
            if (lItem.getType().equals("PLAYBACK")) {
                // Handle the event
                if (lItem.getCommand().equals("seturl")) {
                    lStartTime = lItem.getTimestamp();
                    // An extra field with no readable URL yields "". The next "firstframe" is then
                    // not timed.
                    lCurrentURL = getUrlFromExtra(lItem.getExtra());
                } else if (!lCurrentURL.isEmpty() && (lStartTime != null)) {
                    // Handle a firstfame event, if we were in the middle of timing start-up
                    if (lItem.getCommand().equals("firstframe")) {
                        // We have determined start up time so compute and pass
                        long lStartupTimeDuration = lItem.getTimestamp().getTime() - lStartTime.getTime();
                        // Duration is the firstframe timestamp minus the seturl timestamp, e.g.
                        // 6250 - 5000 = 1250 ms. Only the URL is cleared afterwards, so a later
                        // "firstframe" without a new "seturl" is ignored.
                        lPairList.add(new Pair<>(lCurrentURL, lStartupTimeDuration));

                        // Log
                        OTVLog.d(TAG, "URL: " + lCurrentURL + ", start-up time: " + lStartupTimeDuration + "ms ");

                        // Reset start-up tracking to prepare for any future
                        // start tracking events that could arise.
                        lCurrentURL = "";
                    }
                }
            }
        }

        // We are done, return the start-up times associated to each URL
        return lPairList;
    }

    /**
     * Method to determine the start-up time durations of a stream that succesfully completed start-up (received first-image event)
     *
     * @param xUrl     the URL of the stream for which the start-up time duration is to be returned
     * @return a list of start-up durations in milliseconds
     */
    public static List<Long> getStartupTimeDurations(String xUrl) {
        // Let's start by getting the timeline information
        OTVEventTimeline lEventTimeline = OTVEventTimeline.instance();
        List<OTVEvent> lTimelineList = lEventTimeline.getTimelineList();

        Date lStartTime = null;

        List<Long> lDurations = new ArrayList<>();

        // Now traverse the timeline list and handle each item
        for (OTVEvent lItem : lTimelineList) {
            // Check the type and handle
            if (lItem.getType().equals("PLAYBACK")) {
                // Handle the event
                if (lItem.getCommand().equals("seturl")) {
                    // Get the URL; a "seturl" of another URL ends the timing of this one.
                    String lCurrentUrl = getUrlFromExtra(lItem.getExtra());
                    lStartTime = lCurrentUrl.equals(xUrl) ? lItem.getTimestamp() : null;
                } else if (lItem.getCommand().equals("firstframe") && lStartTime != null) {
                    // We have determined start up time so compute and pass
                    long lStartupTimeDuration = lItem.getTimestamp().getTime() - lStartTime.getTime();
                    // One entry per completed start-up. The list is empty if this URL never
                    // reached "firstframe".
                    lDurations.add(lStartupTimeDuration);

                    // Reset our start time (we no longer need it) and start-up tracking to prepare for any future
                    // start tracking events that could arise.
                    lStartTime = null;
                }
            }
        }

        // We are done, return the start-up times
        return lDurations;
    }

    /**
     * Method to return the list of streaming events related to a particular URL
     *
     * @param xUrl    the URL of the stream for which the stream events are to be returned
     * @return a list of events related to the specified URL
     */
    public static List<OTVEvent> getStreamEventDetails(String xUrl) {
        // Let's start by getting the timeline information
        OTVEventTimeline lEventTimeline = OTVEventTimeline.instance();
        List<OTVEvent> lTimelineList = lEventTimeline.getTimelineList();

        boolean lCaptureEvents = false;
        List<OTVEvent> lDetails = new ArrayList<>();

        // Now traverse the timeline list and handle each item
        for (OTVEvent lItem : lTimelineList) {
            // Check the type and handle
            if (lItem.getType().equals("PLAYBACK") && lItem.getCommand().equals("seturl")) {
                // Get the URL
                String lCurrentUrl = getUrlFromExtra(lItem.getExtra());
                // Capture begins at a "seturl" for this URL and lasts until the next "seturl" for
                // another URL. Events of every type in that window are included, not only
                // PLAYBACK.
                lCaptureEvents = lCurrentUrl.equals(xUrl);
                if (lCaptureEvents) {
                    lDetails.add(lItem);
                }
            } else if (lCaptureEvents) {
                lDetails.add(lItem);
            }
        }

        // We are done, return the list of events
        return lDetails;
    }

    /**
     * Method to determine the time taken to change the channel
     *
     * @param xUrlFrom    the URL of the stream for which playback had stopped
     * @param xUrlTo      the URL of the stream for which playback had started
     * @return the time in milliseconds taken to complete the transition from a start event to the eventual first frame event
     */
    public static long getZapDuration(String xUrlFrom, String xUrlTo) {
        // -1 is returned when either the start or the end event is never found.
        long lDuration = -1;

        // Let's start by getting the timeline information
        OTVEventTimeline lEventTimeline = OTVEventTimeline.instance();
        // Only PLAYBACK events are examined here.
        List<OTVEvent> lTimelineList = lEventTimeline.getTimelineList("PLAYBACK");

        OTVEvent lStartEvent = null;
        OTVEvent lEndEvent = null;

        // Now traverse the timeline list and handle each item
        for (OTVEvent lItem : lTimelineList) {
            // Handle the event (DISCRETE) "seturl" | (CONTINUOUS) "stop")
            if (lItem.getCommand().equals("seturl") && getUrlFromExtra(lItem.getExtra()).equals(xUrlFrom)) {
                // Later matches overwrite earlier ones until the first zap is complete. The start
                // moves from the "seturl" of xUrlFrom to a later "stop" made before the end reaches
                // a "firstframe", and the end moves from the "seturl" of xUrlTo (after a start) to
                // its "firstframe", where the walk ends. For example, a stop at 5000 and a
                // firstframe at 5800 give 800 ms. If both URLs are equal, the first branch always
                // wins and the result is -1.
                lStartEvent = lItem;
            } else if (lItem.getCommand().equals("stop") && lStartEvent != null
                    && (lEndEvent == null || !lEndEvent.getCommand().equals("firstframe"))) {
                lStartEvent = lItem;
            } else if (lItem.getCommand().equals("seturl") && lStartEvent != null
                    && getUrlFromExtra(lItem.getExtra()).equals(xUrlTo)) {
                lEndEvent = lItem;
            } else if (lItem.getCommand().equals("firstframe") && lEndEvent != null
                    && lEndEvent.getCommand().equals("seturl")) {
                lEndEvent = lItem;
                break;
            }
        }

        if (lStartEvent != null && lEndEvent != null) {
            lDuration = lEndEvent.getTimestamp().getTime() - lStartEvent.getTimestamp().getTime();
        }

        // We are done, return the duration
        return lDuration;
    }

    private static String getUrlFromExtra(String xExtra) {
        String lUrl = null;

        // Under Utils.isUTTest a regex replaces JSONObject. It matches only "url": followed by
        // exactly one space, and it stops at the first closing quote.
        if (!Utils.isUTTest()) {
            try {
                JSONObject lExtraJson = new JSONObject(xExtra);
                lUrl = (String) lExtraJson.get("url");
            } catch (JSONException e) {
                OTVLog.w(TAG, "unable to extract URL from OTVEvent extra value: "
                        + xExtra);
            }
        } else {
            Pattern lPattern = Pattern.compile("\"url\": \"(.*?)\"");
            Matcher lMatcher = lPattern.matcher(xExtra);
            if (lMatcher.find()) {
                lUrl = lMatcher.group(1);
            }
        }

        // Never returns null. A missing or unparseable URL becomes "", which callers use as "no
        // URL".
        if (lUrl == null) {
            lUrl = "";
        }

        return lUrl;
    }
}
