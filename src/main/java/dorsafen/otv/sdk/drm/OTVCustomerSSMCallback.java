package dorsafen.otv.sdk.drm;

import android.util.Base64;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;

/**
 * Base for callbacks whose subclass supplies licenses through getLicense. Provisioning is handled
 * here over HTTP and cannot be overridden.
 */
public abstract class OTVCustomerSSMCallback implements OTVMediaDrmCallback {

	private static final String TAG = "OTVCustomerSSMCallback";
	/**
	 * Stays true until a key request returns a non-null license. It chooses whether getLicense is
	 * asked for "license-request" or "license-renewal", and reset() sets it back.
	 */
	private boolean mIsNewSession = true;

	/** This provides the upper interface no need to overrides.
	 * @param uuid The UUID of the scheme for which provisioning is required.
	 * @param request The request to execute.
	 * @return The response data.
	 */
	@Override
	public final byte[] executeProvisionRequest(
			UUID uuid, ExoMediaDrm.ProvisionRequest request)
			throws MediaDrmCallbackException {
		OTVLog.i(TAG, "Enter");
		// The signed request is appended with "&", so the default URL must already carry a query
		// string. The POST body is empty.
		String url = request.getDefaultUrl() + "&signedRequest=" + Util.fromUtf8Bytes(request.getData());
		OTVLog.i(TAG, "provision server url: " + url);
		try {
			OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_start", OTVEvent.buildEventExtraJson(url, null));
			byte[] response = executePost(url, Util.EMPTY_BYTE_ARRAY, /* requestProperties= */ null);
			OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_success", OTVEvent.buildEventExtraJson(url, null));
			OTVLog.i(TAG, "Leave");
			return response;
		} catch (IOException e) {
			OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_failure", OTVEvent.buildEventExtraJson(url, e.getMessage()));
			OTVLog.e(TAG, e.getMessage(), e);
			// Callers only get a ProvisionException as the cause; the IOException is logged and
			// timelined but not attached.
			throw new MediaDrmCallbackException(null, null, null, 0L, new ProvisionException("Provision failure"));
		}
	}

	/**
	 * This provides the upper interface no need to overrides.
	 * @param uuid            The UUID of the scheme for which keys are required.
	 * @param keyRequest      The request to execute.
	 * @return The license returned by {@link #getLicense}.
	 */
	@Override
	public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest keyRequest) {
		OTVLog.i(TAG, "Enter");
		String licenseServerUrl = keyRequest.getLicenseServerUrl();
		OTVSSMLicenseResponse drmResponse;
		OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_start", OTVEvent.buildEventExtraJson(licenseServerUrl, null));
		// After the first license of a session, later calls are sent as "license-renewal".
		drmResponse = getLicense(
				uuid.toString(),
				keyRequest.getData(),
				mIsNewSession ? "license-request" : "license-renewal");
		OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_success", OTVEvent.buildEventExtraJson(licenseServerUrl, null));
		// A null license leaves the flag set, so the next call is again sent as a first request.
		if (mIsNewSession && (drmResponse.getLicense() != null)) {
			mIsNewSession = false;
		}

		OTVLog.i(TAG, "Leave");
		return drmResponse.getLicense();
	}

	public abstract OTVSSMLicenseResponse getLicense(final String uuid,
													 final byte[] keyRequestBytes,
													 final String contentType);

	/**
	 * Call when a new session starts so the next key request is not treated as a renewal.
	 */
	public final void reset() {
		mIsNewSession = true;
	}

	/**
	 * HTTP posting.
	 * @param licenseServerUrl The HTTP post server url.
	 * @param postData The binary data to post to the server.
	 * @param requestProperties Key request options.
	 * @return The server response in bytes.
	 * @throws IOException IO exception thrown if receiving an error message from the server.
	  */
	protected byte[] executePost(String licenseServerUrl, byte[] postData,
								 Map<String, String> requestProperties) throws IOException {

		OTVLog.i(TAG, "Enter with licenseServerUrl = " + licenseServerUrl);

		OTVLog.i(TAG, "payload: " + Base64.encodeToString(postData, Base64.NO_WRAP));

		DataSourceInputStream inputStream = null;
		try {
			DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
			dataSourceFactory.setUserAgent("OTVSDK");
			HttpDataSource dataSource = dataSourceFactory.createDataSource();

			// The same headers go to both the data source and the DataSpec. Null properties mean
			// no extra headers.
			if (requestProperties != null) {
				for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
					OTVLog.d(TAG, requestProperty.getKey() + " = " + requestProperty.getValue());
					dataSource.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
				}
			}

			DataSpec dataSpec = new DataSpec.Builder()
					.setUri(licenseServerUrl)
					.setHttpRequestHeaders(
							requestProperties != null ? requestProperties : Collections.emptyMap())
					.setHttpMethod(DataSpec.HTTP_METHOD_POST)
					.setHttpBody(postData)
					.setFlags(DataSpec.FLAG_ALLOW_GZIP)
					.build();

			inputStream = new DataSourceInputStream(dataSource, dataSpec);
			byte[] retval = Util.toByteArray(inputStream);
			OTVLog.i(TAG, "Leave");
			return retval;
		} catch (IOException e) {
			OTVLog.e(TAG, "throw exception " + e.getMessage());
			throw e;
		} finally {
			// Close failures are only logged, so they never replace the returned response or the
			// IOException being rethrown.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				OTVLog.e(TAG, "get exception " + e.getMessage());
			}
		}
	}

}
