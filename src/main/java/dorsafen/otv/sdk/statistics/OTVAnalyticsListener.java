package dorsafen.otv.sdk.statistics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorsafen.otv.sdk.utility.Utils;

/**
 * Writes the player's playback and download events to the OTVEventTimeline: the first frame, and
 * the start, end, cancel or failure of each manifest and segment download. Each finished download
 * also goes to the network statistics given, as an HTTPProcessing, for their listener.
 */
public class OTVAnalyticsListener implements AnalyticsListener {
    private static final Pattern STATUS_LINE = Pattern.compile("HTTP/[\\d.]+ (\\d{3})( .*)?");
    @Nullable
    private final OTVNetworkStatistics mHttpListener;

    /**
     * @param xHttpListener network statistics told of each finished download, or null
     */
    public OTVAnalyticsListener(@Nullable OTVNetworkStatistics xHttpListener) {
        mHttpListener = xHttpListener;
    }

    @Override
    public void onRenderedFirstFrame(@NonNull EventTime eventTime, @NonNull Object output, long renderTimeMs) {
        OTVEventTimeline.addToTimeline(OTVEvent.TYPE_PLAYBACK, OTVEvent.PLAYBACK_COMMAND_FIRSTFRAME, null);
    }

    @Override
    public void onLoadStarted(@NonNull EventTime eventTime, @NonNull LoadEventInfo loadEventInfo,
                              @NonNull MediaLoadData mediaLoadData) {
        OTVEventTimeline.addToTimeline(typeOf(mediaLoadData), OTVEvent.NETWORK_COMMAND_START,
                OTVEvent.buildEventExtraJson(loadEventInfo.dataSpec.uri.toString(), null));
    }

    @Override
    public void onLoadCompleted(@NonNull EventTime eventTime, @NonNull LoadEventInfo loadEventInfo,
                                @NonNull MediaLoadData mediaLoadData) {
        OTVEventTimeline.addToTimeline(typeOf(mediaLoadData), OTVEvent.NETWORK_COMMAND_COMPLETE,
                OTVEvent.buildEventExtraJson(loadEventInfo.uri.toString(), null));
        // HttpURLConnection keeps the status line ("HTTP/1.1 206 Partial Content") under the null
        // key, which ExoPlayer's header map leaves out of its keys but not of its values.
        int status = 200;
        for (List<String> value : loadEventInfo.responseHeaders.values()) {
            Matcher statusLine = STATUS_LINE.matcher(value.isEmpty() ? "" : value.get(0));
            if (statusLine.matches()) {
                status = Integer.parseInt(statusLine.group(1));
            }
        }
        reportTransfer(loadEventInfo, status);
    }

    @Override
    public void onLoadCanceled(@NonNull EventTime eventTime, @NonNull LoadEventInfo loadEventInfo,
                               @NonNull MediaLoadData mediaLoadData) {
        OTVEventTimeline.addToTimeline(typeOf(mediaLoadData), OTVEvent.NETWORK_COMMAND_CANCEL,
                OTVEvent.buildEventExtraJson(loadEventInfo.uri.toString(), null));
    }

    @Override
    public void onLoadError(@NonNull EventTime eventTime, @NonNull LoadEventInfo loadEventInfo,
                            @NonNull MediaLoadData mediaLoadData, @NonNull IOException error,
                            boolean wasCanceled) {
        OTVEventTimeline.addToTimeline(typeOf(mediaLoadData), OTVEvent.NETWORK_COMMAND_ERROR,
                OTVEvent.buildEventExtraJson(loadEventInfo.uri.toString(), error.getMessage()));
        reportTransfer(loadEventInfo, Utils.parseException(error).getCode());
    }

    private static String typeOf(MediaLoadData mediaLoadData) {
        switch (mediaLoadData.dataType) {
            case C.DATA_TYPE_MANIFEST:
                return OTVEvent.TYPE_MANIFEST_DL;
            case C.DATA_TYPE_MEDIA:
            case C.DATA_TYPE_MEDIA_INITIALIZATION:
                return OTVEvent.TYPE_SEGMENT_DL;
            case C.DATA_TYPE_DRM:
                return OTVEvent.TYPE_DRM_DL;
            default:
                return OTVEvent.TYPE_UNKNOWN;
        }
    }

    private void reportTransfer(LoadEventInfo loadEventInfo, int status) {
        if (mHttpListener != null) {
            long endTime = System.currentTimeMillis();
            List<String> contentType = null;
            for (Map.Entry<String, List<String>> header : loadEventInfo.responseHeaders.entrySet()) {
                if ("Content-Type".equalsIgnoreCase(header.getKey())) {
                    contentType = header.getValue();
                }
            }
            mHttpListener.httpProcessingEnded(new HTTPProcessing(
                    endTime - loadEventInfo.loadDurationMs, endTime, loadEventInfo.loadDurationMs,
                    (int) loadEventInfo.bytesLoaded, loadEventInfo.uri.toString(), status,
                    contentType != null && !contentType.isEmpty() ? contentType.get(0) : null));
        }
    }
}
