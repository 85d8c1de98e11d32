package dorsafen.otv.sdk.statistics;

import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

/**
 * OTV Events tracker. Has 1 instance.
 */
@SuppressWarnings("unused")
public class OTVEventTimeline {

    private static final String TAG = "OTVEventTimeline";
    private static final String THREAD_NAME = "TimelineThread";

    private static OTVEventTimeline gOTVEventTimeline;
    private final Comparator<OTVEvent> dateComparator = (a, b) -> a.getTimestamp().compareTo(b.getTimestamp());

    private List<OTVEvent> mTimelineItemList = new ArrayList<>();
    private TimelineMessageHandler mMessageHandler;
    private boolean mEnabled = false;

    /**
     * Created on first use; injectOTVEventTimelineInstance can replace the shared instance.
     */
    public static OTVEventTimeline instance() {
        if (gOTVEventTimeline == null) {
            gOTVEventTimeline = new OTVEventTimeline();
        }
        return gOTVEventTimeline;
    }

    OTVEventTimeline() {
        // Runs at background priority. The handler processes messages on this thread and is given
        // this same list instance.
        HandlerThread thread = new HandlerThread(THREAD_NAME, android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mMessageHandler = new TimelineMessageHandler(thread.getLooper(), mTimelineItemList);
    }

    /**
     * Returns if this Timeline is tracking OTVEvents.
     *
     * @return True if tracking was enabled with 'enable(true)'. False otherwise
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    public void enable(boolean xEnable) {
        mEnabled = xEnable;
    }

    public TimelineMessageHandler getMessageHandler() {
        return mMessageHandler;
    }

    /**
     * Burn it all down, remove every OTVEvent up to the desired date.
     *
     * @param xOlder Date to remove OTVEvents up to
     */
    public synchronized void removeTimeline(Date xOlder) {
        //Find item that is closest to the desired date
        int toIndex = findFirstOccurrence(mTimelineItemList, xOlder);
        // When every event is older than xOlder, the insertion point equals the size, so the list
        // is simply cleared.
        if (toIndex == mTimelineItemList.size()) {
            mTimelineItemList.clear();
        } else {
            // Keeps events stamped at or after xOlder. Example: timestamps 1, 2, 2, 3 with xOlder
            // 2 give index 1, keeping 2, 2, 3.
            mTimelineItemList.subList(0, toIndex).clear();
        }
    }

    /**
     * Get the whole timeline tracked until this date.
     *
     * @return Timeline Copy of the timeline list
     */
    public synchronized List<OTVEvent> getTimelineList() {
        //Return a copy of the list
        return new ArrayList<>(mTimelineItemList);
    }

    /**
     * Get the last 'xNumber' of OTVEvents.
     *
     * @param xNumber Number of items wanted
     * @return list of n OTVEvents or total amount if n is greater than total number of items
     */
    public List<OTVEvent> getTimelineList(int xNumber) {
        // Works on a copy, so the returned view does not follow later changes to the timeline.
        // Example: 10 events and xNumber 3 give indices 7 to 9.
        List<OTVEvent> events = getTimelineList();
        int fullSize = events.size();
        if (xNumber > fullSize) {
            return events;
        }
        int fromIndex = fullSize - xNumber;
        return events.subList(fromIndex, fullSize);
    }

    /**
     * Get OTVEvents from a range of dates.
     *
     * @param xFrom Initial period
     * @param xTo   Final period
     * @return List of OTVEvents from the desired range
     */
    public List<OTVEvent> getTimelineList(Date xFrom, Date xTo) {
        List<OTVEvent> events = getTimelineList();
        if (events.isEmpty()) {
            return events;
        }
        //Find item that is closest to the desired date
        int fromIndex = findFirstOccurrence(events, xFrom);
        // The range is half-open: events at xFrom are included, events at xTo are not.
        int toIndex = findFirstOccurrence(events, xTo);

        //Since they probably don't exactly equal this desired date, make a list
        // of OTVEvents from this particular date
        return events.subList(fromIndex, toIndex);
    }

    /**
     * Get OTVEvents of a specific type.
     *
     * @param xType Type to filter events with
     * @return List of OTVEvents with 'xType' as being their type
     */
    public List<OTVEvent> getTimelineList(@OTVEvent.Type String xType) {
        List<OTVEvent> events = getTimelineList();
        if (events.isEmpty()) {
            return events;
        }
        ArrayList<OTVEvent> newList = new ArrayList<>();
        for (OTVEvent item : events) {
            if (item.getType().equals(xType)) {
                newList.add(item);
            }
        }
        return newList;
    }

    /**
     * Get the index of the first occurrence of an OTVEvent that contains the desired date
     * Works on collections already ordered by date.
     *
     * @param events OTVEvents to search on
     * @param date   Date to search for
     * @return the index of the first occurrence of 'xDate' in 'events' or it's insertion point if it does not exist
     */
    private int findFirstOccurrence(List<OTVEvent> events, Date date) {
        // Requires events sorted by timestamp. The probe event carries only the date the
        // comparator looks at.
        int index;
        //Find item that is closest to the desired date
        OTVEvent event = new OTVEvent(date, OTVEvent.TYPE_UNKNOWN, OTVEvent.UNKNOWN_COMMAND_UNKNOWN, null);
        index = Collections.binarySearch(events, event, dateComparator);

        // binarySearch returns -(insertion point) - 1 when absent. Example: timestamps 10, 20, 30
        // and date 25 give -3, so index 2.
        if (index < 0) {
            //Not found: return the insertion point
            index = -index - 1;
        } else {
            //getting first occurrence
            while (index > 0 && events.get(index - 1).getTimestamp().equals(events.get(index).getTimestamp())) {
                index--;
            }
        }
        return index;
    }

    /**
     * Add this data to the timeline.
     *
     * @param xType    Type of the OTVEvent
     * @param xCommand Command of the OTVEvent
     * @param xExtra   Extra json info for this event
     */
    public static void addToTimeline(@OTVEvent.Type String xType, @OTVEvent.Command String xCommand, String xExtra) {
        OTVEventTimeline tlInst = OTVEventTimeline.instance();

        // A null extra is stored as an empty string. The event is stamped here, at call time, not
        // when the handler processes it.
        OTVEvent item = new OTVEvent(xType, xCommand, xExtra == null ? "" : xExtra);
        // While disabled, nothing is queued and the event is discarded.
        if (tlInst.isEnabled()) {
            Message msg = Message.obtain(tlInst.getMessageHandler(), 0, item);
            OTVLog.d(TAG, "Logging OTVEvent: " + item.toString());
            tlInst.getMessageHandler().sendMessage(msg);
        }
    }

    public static void injectOTVEventTimelineInstance(OTVEventTimeline xInstance) {
        gOTVEventTimeline = xInstance;
    }

    public void injectMessageHandler(TimelineMessageHandler handler) {
        mMessageHandler = handler;
    }

    //For test purposes only
    public void injectTimelineList(List<OTVEvent> list) {
        mTimelineItemList = list;
    }
}
