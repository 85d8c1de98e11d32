package dorsafen.otv.sdk.drm;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;

/**
 * Posts key requests straight to a license server over HTTP. Properties, default URL and exception
 * wrapping come from the base class.
 */
public final class OTVHttpMediaDrmCallback extends OTVCommonMediaDrmCallback {

	private static final String TAG = "OTVHttpMediaDrmCallback";

	/**
	 * @param defaultLicenseUrl The default license URL. Used for key requests that do not specify
	 *                          a license server URL.
	 */
	public OTVHttpMediaDrmCallback(String defaultLicenseUrl) {
		super(defaultLicenseUrl);
		OTVLog.i(TAG, "Enter & Leave");
	}

	/**
	 * Executes a key request by posting it to the license server.
	 * @param uuid The UUID of the scheme for which keys are required.
	 * @param request The request to execute.
	 * @return The license server response data in bytes.
	 * @throws MediaDrmCallbackException If the request to the license server failed.
	 */
	@Override
	public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
		OTVLog.i(TAG, "Enter");

		String licenseServerUrl = request.getLicenseServerUrl();
		// The URL in the request wins unless it is empty.
		if (licenseServerUrl.isEmpty()) {
			licenseServerUrl = mDefaultLicenseUrl;
		}
		OTVLog.i(TAG, "licenseServerUrl = " + licenseServerUrl);

		Map<String, String> requestProperties = new HashMap<>();
		// A copy, so the PlayReady headers added below never change the stored key request
		// properties.
		synchronized (mKeyRequestProperties) {
			requestProperties.putAll(mKeyRequestProperties);
		}

		// For PlayReady, a non-empty default URL overrides the URL in the request, unlike other
		// schemes. The SOAP headers replace caller values with the same names.
		if (uuid.equals(C.PLAYREADY_UUID)) {
			if(null!=mDefaultLicenseUrl&&!mDefaultLicenseUrl.isEmpty())
				licenseServerUrl = mDefaultLicenseUrl;
			requestProperties.put("Content-Type", "text/xml");
			requestProperties.put("SOAPAction",
					"http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
		}
		try {
			OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_start", OTVEvent.buildEventExtraJson(licenseServerUrl, null));
			byte[] response = executePost(licenseServerUrl, request.getData(), requestProperties);
			OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_success", OTVEvent.buildEventExtraJson(licenseServerUrl, null));
			OTVLog.i(TAG, "Leave");
			return response;
		} catch (IOException e) {
			OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_failure", OTVEvent.buildEventExtraJson(licenseServerUrl, e.getMessage()));
			// The failure is recorded on the timeline before the wrapped exception is thrown.
			throw generateDrmCBException(e);
		}
	}
}
