package dorsafen.otv.sdk.statistics;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

/**
 * Message handler class.
 *
 * The handler is use to collect incoming timeline messages that need to be
 * processed. this is done using an item list.
 *
 */
class TimelineMessageHandler extends Handler {
    /* Constants */
    private static final String TAG = "TimelineMsgHandler";

    /* OTVEventTimeline */
    private final WeakReference<List<OTVEvent>> mTimeLineItemList;

    /* TimelineMessageHandler constructor, based on the given looper */
    TimelineMessageHandler(Looper looper, List<OTVEvent> xTimelineItemList) {
        super(looper);
        // Held weakly so the handler does not keep the list alive. Once the list is collected,
        // incoming events are logged and dropped.
        mTimeLineItemList = new WeakReference<>(xTimelineItemList);
    }

    /* TimelineMessageHandler constructor, based on the main looper */
    TimelineMessageHandler(List<OTVEvent> xTimelineItemList) {
        // handleMessage then runs on the main thread.
        super(Looper.getMainLooper());
        mTimeLineItemList = new WeakReference<>(xTimelineItemList);
    }

    /*
     * Handler callback
     *
     * @param msg the message
     */
    @Override
    public void handleMessage(Message msg) {
        // First, are we receiving the right message...
        if (msg.obj instanceof OTVEvent) {
            // The item
            OTVEvent lItem = (OTVEvent) msg.obj;
            // Add the item in a reliable way
            List<OTVEvent> lItemList = mTimeLineItemList.get();
            if (lItemList != null) {
                // The lock is this handler instance. It only excludes other code that synchronizes
                // on the same handler.
                synchronized (this) {
                    lItemList.add(lItem);
                }
            } else {
                OTVLog.w(TAG, "Timeline discarded: " + lItem.toString());
            }
        }
    }

}
