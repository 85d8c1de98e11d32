/*
 * Sends one HTTP request on an AsyncTask background thread and reports the result to the caller's
 * handler held in the params object. On a failure that carries a throwable, it retries while
 * retryNo is below maxRetries. Each retry waits, increments the counter in that same params
 * object, signals onRetry and starts a new task with those params. A failure without a throwable,
 * or one at the retry limit, goes straight to the caller's onFailure.
 */
package dorsafen.otv.sdk.utility;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.util.List;
import java.util.Map;

import dorsafen.otv.sdk.OTVLog;

/**
 * AsyncTask to perform HTTP Request with Retries if the request fails with an internal error 
 */

class HttpRequestWithRetries extends AsyncTask<HttpRequestWithRetriesParams, Void, Void> {
    
    private static final String TAG = "HttpRequestWithRetries";
    private HttpRequestWithRetriesParams mParams;
    
    @Override
    protected Void doInBackground(HttpRequestWithRetriesParams... params) {
        mParams = params[0];
        // An empty body reports failure with status -1 and makes no network attempt. A null body
        // throws NullPointerException.
        if (mParams.requestBody.length != 0) {
            sendData(mParams.requestUrl, mParams.requestProperties, mParams.requestBody, mParams.requestMethod);
        } else {
            mParams.responseHandler.onFailure(-1, null, "No data to send".getBytes(), null);
        } 
        return null;
    }
    
    private void sendData(String xUrl, Map<String, String> requestProperties, byte[] msgData, SimpleHttpRequest.HTTP_METHOD method) {
        SimpleHttpRequest request = new SimpleHttpRequest(xUrl, requestProperties, msgData, mInnerResponseHandler);
        // Timeouts are set before makeRequest so they apply to this attempt.
        request.setConnectTimeout(mParams.connectTimeoutMs);
        request.setReadTimeout(mParams.readTimeoutMs);
        request.makeRequest(method);
    }

    /**
     * Inner Response handler for SimpleHttpRequests. This handler wraps the instance of
     * the ResponseHandler which was passed in HttpRequestParams.
     */
    private SimpleHttpRequest.ResponseHandler mInnerResponseHandler = new SimpleHttpRequest.ResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> xResponseHeaders, byte[] response) {
            OTVLog.i(TAG, "Status code: " + statusCode 
                        + ", response: " + new String(response));
            mParams.responseHandler.onSuccess(statusCode, xResponseHeaders, response);
        }
        
        @Override
        public void onFailure(int statusCode, Map<String, List<String>> xResponseHeaders, byte[] errorResponse, Throwable throwable) {
            // Only failures carrying a throwable are retried. If retryNo starts at 0 and
            // maxRetries is 2, retries occur at 0 and 1, so there are three attempts.
            if (throwable != null && mParams.retryNo < mParams.maxRetries) {
                // This sleep blocks the thread that delivered onFailure for retryDelayMs.
                SystemClock.sleep(mParams.retryDelayMs);
                mParams.retryNo++;
                OTVLog.w(TAG, "Retrying (" + mParams.retryNo + "/" + mParams.maxRetries + ")"); 
                mParams.responseHandler.onRetry(mParams.retryNo);
                // A new task is created because an AsyncTask instance can be executed only once.
                // The shared params object carries the incremented count forward.
                HttpRequestWithRetries request = new HttpRequestWithRetries();
                request.execute(mParams);
            } else {
                OTVLog.e(TAG, "Status code: " + statusCode 
                        + ", response: " + ((errorResponse != null) ? new String(errorResponse) : "null")
                        + ", message: " + ((throwable != null) ? throwable.getMessage() : "null"));
                mParams.responseHandler.onFailure(statusCode, xResponseHeaders, errorResponse, throwable);
            }
        }
    };
}
