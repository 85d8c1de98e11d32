package dorsafen.otv.sdk.utility;

import java.util.Map;

/**
 * Parameters of an HttpRequestWithRetries task. The same instance is handed on to each retry, so
 * retryNo keeps counting across tasks.
 */
class HttpRequestWithRetriesParams {
    String requestUrl;
    Map<String, String> requestProperties;
    byte[] requestBody;
    SimpleHttpRequest.HTTP_METHOD requestMethod;
    SimpleHttpRequest.ResponseHandler responseHandler;
    int connectTimeoutMs;
    int readTimeoutMs;
    int maxRetries;
    int retryNo;
    long retryDelayMs;
}
