/*
 * Finds a stream's type by sending a HEAD request to the URL passed as the first execute parameter
 * and mapping the response's content type through ContentTypeHelper. The listener given at
 * construction receives the path and the type. It is called from doInBackground, so on the
 * background thread, and only if the task was not cancelled.
 */
package dorsafen.otv.sdk.utility;

import android.os.AsyncTask;

import java.net.HttpURLConnection;

import dorsafen.otv.sdk.OTVLog;

public class QueryStreamTypeTask extends AsyncTask<String, Void, Void> {
    private static final String TAG = "QueryStreamTypeTask";

    public class StreamTypeData {
        private String mPath;
        private int    mStreamType;

        StreamTypeData(String path, int type) {
            mPath = path;
            mStreamType = type;
        };

        public String getPath() {
            return mPath;
        }

        public int getStreamType() {
            return mStreamType;
        }
    }

    public interface OnStreamTypeReportedListener {
        public void onStreamTypeReported(StreamTypeData stData);
    }

    private OnStreamTypeReportedListener mListener;

    public QueryStreamTypeTask(OnStreamTypeReportedListener listener) {
        mListener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        String contentPath = params[0];
        OTVLog.i(TAG, "Enter - URL: " + contentPath);
        // -1 means the stream type is unknown
        int streamType = -1;

        SimpleHttpRequest request = new SimpleHttpRequest(contentPath, null, null);

        request.makeRequest(SimpleHttpRequest.HTTP_METHOD.HEAD);
        // Any status other than 200, including other 2xx codes, leaves the type at -1.
        if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
            streamType = ContentTypeHelper.getContentTypeFromMime(request.getContentType());
        }

        // Cancellation is checked only after the request, so a cancelled task still sends the HEAD
        // request but reports nothing.
        if (!isCancelled()) {
            mListener.onStreamTypeReported(new StreamTypeData(contentPath, streamType));
        }

        OTVLog.i(TAG, "Leave with content-type " + streamType);
        return null;
    }
}
