package dorsafen.otv.sdk.drm;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVMediaPlayer;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;

/**
 * Bridges SSM session setup to license requests: executeKeyRequest blocks until a listener
 * callback releases the setup semaphore, then posts with the session token appended; after one
 * successful post, later requests go through renew.
 */
public final class OTVSSMHttpMediaDrmCallback extends OTVCommonMediaDrmCallback {
	private static final String TAG = "OTVSSMDrmCallback";
	private static final String AUTHORIZATION_KEY = "nv-authorizations";
	private static final String ENTER_WITH = "Enter with ";
	private static final int SESSION_SETUP_TIMEOUT_SECONDS = 60;
	private static final int SESSION_TEARDOWN_TIMEOUT_SECONDS = 3;

	private String mSessionToken = "";
	private OTVSSMClient mSSMClient;
	private SSMException mSsmException;
	private boolean mTeardownSynchronousMode;
	private Semaphore mSetupSemaphore;
	private Semaphore mTeardownSemaphore;
	private boolean mIsRenew = false;
	private SSMErrorListener mOnErrorListener;
	
	/**
	 * Uses the given client instead of building one, and registers this callback's listener on it.
	 */
	OTVSSMHttpMediaDrmCallback(String defaultLicenseUrl,
								OTVSSMClient client,
								boolean teardownSyncMode) {
		super(defaultLicenseUrl);
		OTVLog.d(TAG, "Enter");
		mTeardownSynchronousMode = teardownSyncMode;
		mSetupSemaphore = new Semaphore(0);
		mTeardownSemaphore = new Semaphore(0);
		mSSMClient = client;	
		client.addListener(mSSMRequestListener);
		OTVLog.d(TAG, "Leave");
	}
	
	/**
	 * The constructor that allows you to assign the default license service URL
	 * and the SSM license service URL.
	 * 
	 * @param defaultLicenseUrl
	 *            The default license server URL.
	 * @param ssmLicenseUrl
	 *            The SSM license server URL.
	 */
	public OTVSSMHttpMediaDrmCallback(String defaultLicenseUrl, String ssmLicenseUrl) {
		this(defaultLicenseUrl, ssmLicenseUrl, true);
	}
	
	/**
	 * The constructor that allows you to assign the default license service URL
	 * and the SSM license service URL.
	 * 
	 * @param defaultLicenseUrl
	 *            The default license server URL.
	 * @param ssmLicenseUrl
	 *            The SSM license server URL.
	 * @param teardownSyncMode
	 *            Whether the teardown is executed in synchronous mode. It can be true or false.
	 *            
	 */
	public OTVSSMHttpMediaDrmCallback(String defaultLicenseUrl, String ssmLicenseUrl,
			boolean teardownSyncMode) {
		super(defaultLicenseUrl);
		OTVLog.i(TAG, ENTER_WITH + "defaultLicenseUrl = " + defaultLicenseUrl
				+ ",ssmLicenseUrl = " + ssmLicenseUrl + ",teardownSyncMode = "
				+ teardownSyncMode);
		mTeardownSynchronousMode = teardownSyncMode;
		mSetupSemaphore = new Semaphore(0);
		mTeardownSemaphore = new Semaphore(0);
		mSSMClient = new OTVSSMClient(ssmLicenseUrl);
		mSSMClient.addListener(mSSMRequestListener);
		OTVLog.i(TAG, "Leave");
	}
	
	@Override
	public void setKeyRequestProperty(String name, String value) {
		// This should be "nv-authorizations"
		OTVLog.d(TAG, "Enter");
		super.setKeyRequestProperty(name, value);
		
		if (name.equalsIgnoreCase(AUTHORIZATION_KEY)) {
			// Start to setup SSM
			OTVLog.i(TAG, "Start to setup SSM");
			// Drops permits left from an earlier setup, so the next wait blocks for this setup's
			// result.
			mSetupSemaphore.drainPermits();
			// Clear the exception
			mSsmException = null;
			// Only the first comma-separated token goes to the SSM server, e.g. "a,b" sends "a".
			mSSMClient.setContentToken(tokenWorkaroundForSSMServer(value));
			mSSMClient.setup();
		}
		OTVLog.d(TAG, "Leave");
	}

	public boolean tearDown() {
		OTVLog.i(TAG, ENTER_WITH + "token set = " + !mSessionToken.isEmpty());
		boolean ret = true;
		// Ensure that this will not be executed twice
		if (!mSessionToken.isEmpty()) {
			// Drops a permit left by an earlier teardown that answered after its wait had timed
			// out, so the wait below is for this teardown's result.
			mTeardownSemaphore.drainPermits();
			mSSMClient.tearDown();
			mSessionToken = "";
			mIsRenew = false;
			// In synchronous mode this stays false unless the teardown callback arrives within 3
			// seconds.
			ret = false;
			if (mTeardownSynchronousMode) {					
				try {
					ret = waitSSMTeardownFinish(SESSION_TEARDOWN_TIMEOUT_SECONDS);
				} catch (InterruptedException e) {
					OTVLog.w(TAG, "SSM teardown thread interrupted: " + e.getMessage());
					// Restores the interrupt flag so callers can still see the interruption.
					Thread.currentThread().interrupt();
				}
				OTVLog.i(TAG, "Leave with " + ret);
			} else {
				ret = true;
			}
		}
		OTVLog.i(TAG, "Leave");
		return ret;
	}

	public void setOnErrorListener(SSMErrorListener listener) {
		mOnErrorListener = listener;
	}

	@Override
	public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request)
			throws MediaDrmCallbackException {
		OTVLog.i(TAG, "Enter");
		byte[] licenseResponse = new byte[0];
		
		// mIsRenew is set only after a successful first license post, so a failed post repeats the
		// setup path.
		if (!mIsRenew) {
			boolean setupResult = waitSSMSetupFinish(SESSION_SETUP_TIMEOUT_SECONDS);
			// A setup that timed out or gave no session token without reporting an exception
			// fails with a setup error too.
			if (setupResult && !mSessionToken.isEmpty()) {
				licenseResponse = requestLicense(request);
			} else {
				OTVLog.w(TAG, "executeKeyRequest leave with setupResult: " + setupResult + ", mSessionToken empty: " + mSessionToken.isEmpty());
				throw generateDrmCBException(mSsmException != null ? mSsmException
						: new SSMException("SSM setup failed", OTVMediaPlayer.MEDIA_ERROR_OPY_SSM_SETUP_FAILURE, 0));
			}
		} else {
			licenseResponse = renewLicense(request);
			if(mSsmException != null) {
				OTVLog.w(TAG, "Renew SSM got exception. " + mSsmException.printException());
				throw generateDrmCBException(mSsmException);
			}
		}
		// Cleared on success so a stale exception cannot fail a later request.
		mSsmException = null;
		OTVLog.i(TAG, "Leave");
		return licenseResponse;
	}
	
	private byte[] renewLicense(ExoMediaDrm.KeyRequest request)
			throws MediaDrmCallbackException {
		OTVLog.i(TAG, "Enter");
		byte[] licenseResponse;
		try {
			licenseResponse = mSSMClient.renew(request);
		} catch (IOException e) {
			OTVLog.w(TAG, "got IOException: " + e.getMessage());
			throw generateDrmCBException(e);
		}
		OTVLog.i(TAG,"Leave");
		return licenseResponse;
	}
	
	private byte[] requestLicense(ExoMediaDrm.KeyRequest request)
			throws MediaDrmCallbackException {
		byte[] licenseResponse;
		// An empty URL in the request falls back to the default license URL.
		final String licenseServerUrl = request.getLicenseServerUrl().isEmpty() ? mDefaultLicenseUrl
				: request.getLicenseServerUrl();
		try {
			OTVEventTimeline.addToTimeline("LICENCE_REQUEST",
					"key_request_start",
					OTVEvent.buildEventExtraJson(licenseServerUrl, null));
			licenseResponse = executePost(licenseServerUrl, request.getData(),
					generateRequestProperties());
			OTVEventTimeline.addToTimeline("LICENCE_REQUEST",
					"key_request_success",
					OTVEvent.buildEventExtraJson(licenseServerUrl,null));
		} catch (IOException e) {
			OTVEventTimeline.addToTimeline(
					"LICENCE_REQUEST",
					"key_request_failure",
					OTVEvent.buildEventExtraJson(licenseServerUrl,
							e.getMessage()));
			throw generateDrmCBException(e);
		}
		mIsRenew = true;
		return licenseResponse;
	}
	
	/*
	 * If there are multiple tokens as a comma separated string, only the
	 * first one is passed to the SSM server as the content token.
	 */
	private String tokenWorkaroundForSSMServer(String text) {
		// The token is actually several tokens separated with comma
		return text.split(",")[0];
	}

	/**
	 * Add session token to the existing token in the request property.
	 * 
	 * @return The key request properties whose authorization token has the
	 *         session token appended.
	 */
	private Map<String, String> generateRequestProperties() {
		Map<String, String> requestProperties;
		synchronized (mKeyRequestProperties) {
			requestProperties = new HashMap<String, String>(mKeyRequestProperties);
		}
		// Appends the session token to the stored value, e.g. "t1,t2" with session "s1" gives
		// "t1,t2,s1".
		String token = requestProperties.get(AUTHORIZATION_KEY) + ","
				+ mSessionToken;
		requestProperties.put(AUTHORIZATION_KEY, token);

		return requestProperties;
	}

	private void fireErrorEvent(int errorType, int errorCode) {
		if (mOnErrorListener != null) {
			OTVLog.w(TAG, "Fire error event...");
			mOnErrorListener.onError(errorType, errorCode);
		}
	}

	private OTVSSMClient.SsmRequestListener mSSMRequestListener = new OTVSSMClient.SsmRequestListener() {
		@Override
		public void onSetupSuccess(String token) {
			OTVLog.i(TAG, ENTER_WITH + "session token received = " + (token != null && !token.isEmpty()));
			mSessionToken = token;
			// Wakes the executeKeyRequest thread blocked in waitSSMSetupFinish.
			mSetupSemaphore.release();
			OTVLog.i(TAG, "Leave");
		}

		@Override
		public void onSetupFailure(SSMException exception) {
			OTVLog.w(TAG, ENTER_WITH + exception.printException());
			mSsmException = exception;
			// Failure also releases, so the waiter returns at once and throws the stored exception
			// instead of waiting out 60 seconds.
			mSetupSemaphore.release();
			OTVLog.w(TAG, "Leave");
		}

		@Override
		public void onTeardownSuccess() {
			OTVLog.i(TAG, "Enter");
			mTeardownSemaphore.release();
			OTVLog.i(TAG, "Leave");
		}

		@Override
		public void onTeardownFailure(SSMException exception) {
			OTVLog.w(TAG, ENTER_WITH + exception.printException());
			mSsmException = exception;
			mTeardownSemaphore.release();
			// Teardown failure is also reported to the error listener, if one is set.
			fireErrorEvent(exception.mErrorType, exception.mErrorCode);
			OTVLog.w(TAG, "Leave");
		}
		
		@Override
		public void onRenewFailure(SSMException exception) {
			OTVLog.w(TAG, ENTER_WITH + exception.printException());
			// No semaphore is released here; executeKeyRequest checks this field after renew
			// returns.
			mSsmException = exception;
			OTVLog.w(TAG, "Leave");
		}
	};

	private boolean waitSSMSetupFinish(int timeout) {
		// The check for session token is to make sure that the occasional
		// session setup will not happen when the session is already setup
		if (!mSessionToken.isEmpty()) {
			OTVLog.d(TAG, "Setup finished because the session token is not empty.");
			return true;
		}

		// A stored setup exception of this type fails at once without waiting.
		if (mSsmException != null && mSsmException.mErrorType == OTVMediaPlayer.MEDIA_ERROR_OPY_SSM_SETUP_FAILURE) {
			OTVLog.e(TAG, "Got SSM setup exception.");
			return false;
		}

		boolean ret = false;
		try {
			// Takes one permit; false if none is released within the timeout.
			ret = mSetupSemaphore.tryAcquire(timeout, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			OTVLog.w(TAG, e.getMessage());
			Thread.currentThread().interrupt();
		}
		if (!ret) {
			OTVLog.w(TAG, "SSM client setup has timed out beyond " + timeout
					+ " seconds");
		}
		return ret;
	}

	private boolean waitSSMTeardownFinish(int timeout)
			throws InterruptedException {
		boolean ret = mTeardownSemaphore.tryAcquire(timeout, TimeUnit.SECONDS);
		if (!ret) {
			OTVLog.w(TAG, "SSM client teardown has timed out beyond " + timeout
					+ " seconds");
		}
		return ret;
	}
}
