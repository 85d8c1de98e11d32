package dorsafen.otv.sdk.drm;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;

import java.util.HashMap;
import java.util.UUID;

/**
 * Extends MediaDrmCallback with settings for the player. The defaults describe a single-session
 * Widevine callback with no extra options or DRM properties.
 */
public interface OTVMediaDrmCallback extends MediaDrmCallback {
	String OTV_DRMTYPE_WIDEVINE = "Widevine";
	String OTV_DRMTYPE_PLAYREADY = "PlayReady";
	String OTV_DRMTYPE_CONNECT = "Connect";

	/* Get DRM Type.
	 * @return: The DRM type name.
	 */
	default String getDrmType() {
		// Returns Widevine unless overridden. Callbacks for other schemes return one of the
		// constants above.
		return OTV_DRMTYPE_WIDEVINE;
	}

	/* Whether multiple DRM sessions are used.
	 * @return boolean true for multi-session
	 */
	default boolean isMultiSession() {
		// False by default, meaning a single DRM session.
		return false;
	}

	/**
	 * Get key request options.
	 * @return key request options.
	 */
	default HashMap<String, String> getKeyRequestOptions(){ return null;}

	/**
	 * Get the property strings to the DRM system prior to executing a request.
	 * @return The DRM properties in Strings.
	 */
	default HashMap<String, String> getDrmPropertyStrings() {
		// Null by default, meaning no string properties to apply.
		return null;
	}

	/**
	 * Get the property byte array to the DRM system prior to executing a request.
	 * @return The DRM properties in byte arrays.
	 */
	default HashMap<String, byte[]> getDrmPropertyByteArray() {
		// Null by default, meaning no byte array properties to apply.
		return null;
	}

	/**
	 * Executes a provisioning request.
	 *
	 * @param uuid    The UUID of the scheme for which provisioning is required.
	 * @param request The request to execute.
	 * @return The response data.
	 * @throws MediaDrmCallbackException If an error occurred executing the request.
	 */
	@Override
	byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException;

	/**
	 * Executes a key request.
	 *
	 * @param uuid    The UUID of the scheme for which keys are required.
	 * @param request The request to execute.
	 * @return The response data.
	 * @throws MediaDrmCallbackException If an error occurred executing the request.
	 */
	@Override
	byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException;

}
