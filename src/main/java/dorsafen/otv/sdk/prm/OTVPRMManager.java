/*
 * Wraps a PAK core instance to create, start and release it, and to fetch, import and erase DRM
 * licenses through an app-supplied non-silent callback. The PAK notification listeners only post
 * message codes to a Handler. The package-private handle methods then do the work: they read the
 * agent's state, sessions or import state, call the callback for server round trips, import the
 * returned licenses and report to the ready listener or session listeners. The expected order is
 * preparePAK, then initializePrmWithCallbacks, then license calls, and releasePAK at the end. All
 * agent access goes through getDrmAgent, which returns null when there is no PakCore instance.
 */
package dorsafen.otv.sdk.prm;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import dorsafen.cpak.api.EPakReleaseAction;
import dorsafen.cpak.api.IPakCoreLicense;
import dorsafen.cpak.api.IPakCoreLogProvider;
import dorsafen.cpak.api.IPakCoreNotifListener;
import dorsafen.cpak.api.PakCore;
import dorsafen.cpak.api.PakCoreAndroidPlatformParameters;
import dorsafen.cpak.api.PakCoreDebugSettings;
import dorsafen.cpak.api.PakCoreDrmAgent;
import dorsafen.cpak.api.PakCoreDrmEntitlement;
import dorsafen.cpak.api.PakCoreDrmSession;
import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.utility.Utils;

/**
 * <p>
 * The OTVPRMManager allow to interact with the prm agent.
 * <p>
 */
public final class OTVPRMManager {

  private static final String TAG = "OTVPRMManager";

  /**
   * The five PAK_LOG_LEVEL_* values 0 to 4 are what setPakLogLevel accepts; getPAKLogLevel maps
   * each to the PAK debug level of the same name.
   */
  public static final int PAK_LOG_LEVEL_NONE = 0;

  public static final int PAK_LOG_LEVEL_ERROR = 1;

  public static final int PAK_LOG_LEVEL_WARNING = 2;

  public static final int PAK_LOG_LEVEL_INTEGRATION = 3;

  public static final int PAK_LOG_LEVEL_VERBOSE = 4;

  private static final String LEAVE_PAK_NOT_SUPPORTED = "Leave with PAK not supported";

  private static final String WITH_PRM_FLAVOR = "withprm";

  private static final String LICENSE_DCM = "dcm";

  private static final String LICENSE_DMM = "dmm";

  private static final String LICENSE_SIGNALING = "signaling";

  /**
   * Stays null until initializePrmWithCallbacks; the handle methods use it for every server round
   * trip (initialization, key and predelivery requests).
   */
  private OTVPRMNonSilentCallback mOTVPRMNonSilentCallback = null;

  /**
   * Gets onReady or onError from handleStateChanged, and onError when an initialization or
   * predelivery request fails.
   */
  private OTVPAKReadyListener mOTVPAKReadyListener = null;

  // Copy on write: listeners may be added or removed while the handler thread fires an event.
  private List<OTVPRMSessionEventListener> mPRMEventListenerList = new CopyOnWriteArrayList<OTVPRMSessionEventListener>();

  /**
   * Kept even with no PakCore instance, so a level set before preparePAK is applied when
   * enablePakLog runs.
   */
  private int mPAKLogLevel = PAK_LOG_LEVEL_WARNING;

  /**
   * Every PAK notification and every downloadLicense request is sent to this handler as a message
   * code, so the work runs on the handler's looper thread.
   */
  private Handler mPrmMessageHandler;

  /**
   * PAK calls this from its own thread. It posts MESSAGE_IMPORT_LICENSES_CHANGED so the work runs on
   * the handler thread, not inside the PAK callback.
   */
  private IPakCoreNotifListener mLicenseImportationStateChangedListener =
      () -> {
        OTVLog.v(TAG, "Enter");
        OTVLog.i(TAG, "Send MESSAGE_IMPORT_LICENSES_CHANGED event");
        Message msg = Message.obtain(mPrmMessageHandler, PRMMessageHandler.MESSAGE_IMPORT_LICENSES_CHANGED);
        mPrmMessageHandler.sendMessage(msg);
        OTVLog.v(TAG, "Leave");
      };

  /**
   * Routes every PAK log line to OTVLog at warning level, whatever level PAK tagged it with.
   */
  private IPakCoreLogProvider mPakCoreLogProvider = info -> OTVLog.w(TAG, "PAK Log: " + info);

  /**
   * Posts MESSAGE_PAK_STATE_CHANGED. The state is read later, on the handler thread.
   */
  private IPakCoreNotifListener mPakStateChangedListener =
      () -> {
        OTVLog.d(TAG, "send message of PakStateChanged");
        Message msg = Message.obtain(mPrmMessageHandler, PRMMessageHandler.MESSAGE_PAK_STATE_CHANGED);
        mPrmMessageHandler.sendMessage(msg);
      };

  /**
   * Posts MESSAGE_SESSIONS_CHANGED. The session list is read again when the message is handled.
   */
  private IPakCoreNotifListener mPakSessionsChangedListener =
      () -> {
        OTVLog.d(TAG, "send message of SessionsChanged");
        Message msg = Message.obtain(mPrmMessageHandler, PRMMessageHandler.MESSAGE_SESSIONS_CHANGED);
        mPrmMessageHandler.sendMessage(msg);
      };

  /**
   * Added to each session waiting on a missing entitlement in handleSessionChanged. Posts
   * MESSAGE_ACCESS_CHANGED.
   */
  private IPakCoreNotifListener mPakAccessChangedListener =
      () -> {
        OTVLog.d(TAG, "send message of AccessChanged");
        Message msg = Message.obtain(mPrmMessageHandler, PRMMessageHandler.MESSAGE_ACCESS_CHANGED);
        mPrmMessageHandler.sendMessage(msg);
      };

  /**
   * Constructor of OTVPRMManager.
   */
  public OTVPRMManager() {
    // The handler thread is started before getLooper(), because a HandlerThread has no looper
    // until it runs; the handler also gets this manager so its messages can reach the handle
    // methods.
    OTVLog.i(TAG, "Enter");
    HandlerThread handlerThread = new HandlerThread("PRMMsgHandlerThread");
    handlerThread.start();
    mPrmMessageHandler = new PRMMessageHandler(handlerThread.getLooper(), this);
    OTVLog.i(TAG, "Leave");
  }

  /**
   * Constructor of OTVPRMManager.
   */
  OTVPRMManager(PRMMessageHandler messageHandler) {
    // Takes a ready-made handler and starts no thread of its own; the notification listeners post
    // to whatever looper that handler uses.
    mPrmMessageHandler = messageHandler;
  }

  /**
   * Instantiate a PAK Instance.
   * <p>
   *
   * @param context Current Android context.
   * @param opVault OperatorVault buffer.
   * @return true if PAK created success , false if it did not created.
   */
  public boolean preparePAK(Context context, byte[] opVault) {
    OTVLog.i(TAG, "Enter");
    // This is the same support guard used by the other public entry points and by getDrmAgent;
    // when it fails nothing is created and false is returned.
    if (!Utils.isUTTest() && !WITH_PRM_FLAVOR.equals("noprm")) {
      OTVLog.e(TAG, LEAVE_PAK_NOT_SUPPORTED);
      return false;
    }

    // A new instance is created when none exists or when the existing one is not READY; a READY
    // instance returns true at once, with no new parameters, logging or listeners.
    if (PakCore.getInstance() == null || (!isPrmInitialized())) {
      PakCore.createInstance();
      if (PakCore.getInstance() == null) {
        OTVLog.e(TAG, "Leave with  PakCore createInstance failed!");
        return false;
      }
    } else {
      OTVLog.i(TAG, "Leave with PakCore has been initialized ");
      return true;
    }

    PakCore pakCore = PakCore.getInstance();
    OTVLog.always(TAG, "CPAK version: " + pakCore.getVersion());

    // The cast assumes the Android build of PAK, whose platform parameters take the Context, the
    // operator vault and a storage path.
    PakCoreAndroidPlatformParameters params =
        (PakCoreAndroidPlatformParameters) pakCore.getPlatformParameters();
    if (params == null) {
      OTVLog.e(TAG, "PakCore getPlatformParameters failed");
      return false;
    }
    //Fill up PAK platform parameters
    params.setContext(context);
    // The vault is checked by PAK here; a rejected buffer stops setup before start, leaving the
    // created instance unstarted.
    boolean isVaultSet = params.setOperatorVaultBuffer(opVault);
    if (!isVaultSet) {
      OTVLog.e(TAG, "Leave failure with invalid opVault");
      return false;
    }

    // The app's private files directory is used as the PAK user store, so releasePAK(true) affects
    // data kept under it.
    if(!params.setUserStoreFilePath(context.getFilesDir().toString())){
      OTVLog.e(TAG, "Leave failure setUserStoreFilePath with " + context.getFilesDir().toString());
      return false;
    }

    //Enable PAK log
    enablePakLog();

    //register listener
    registerListeners();

    //pak start
    OTVLog.always(TAG, "to call start");
    // Logging and listeners are set up before start(), so any notification PAK raises once started
    // is posted to the handler.
    if(!pakCore.start()) {
      OTVLog.e(TAG, "Leave with pakCore start failed");
      return false;
    }

    OTVLog.i(TAG, "Leave with success");
    return true;
  }

  private void enablePakLog() {
    // Sets the log provider and the level from mPAKLogLevel; under the guard nothing is changed
    // and PAK keeps its own defaults.
    if (Utils.isUTTest() || WITH_PRM_FLAVOR.equals("noprm")) {
      PakCoreDebugSettings debugSettings = PakCore.getInstance().getDebugSettings();
      debugSettings.setLogProvider(mPakCoreLogProvider);
      debugSettings.setLevel(getPAKLogLevel());
    }
  }

  /**
   * Any value outside 0 to 4 falls back to WARNING; for example setPakLogLevel(7) behaves like
   * PAK_LOG_LEVEL_WARNING.
   */
  private PakCoreDebugSettings.EPakCoreDebugLevel getPAKLogLevel() {
    switch (mPAKLogLevel) {
      case PAK_LOG_LEVEL_NONE:
        return PakCoreDebugSettings.EPakCoreDebugLevel.NONE;
      case PAK_LOG_LEVEL_ERROR:
        return PakCoreDebugSettings.EPakCoreDebugLevel.ERROR;
      case PAK_LOG_LEVEL_WARNING:
        return PakCoreDebugSettings.EPakCoreDebugLevel.WARNING;
      case PAK_LOG_LEVEL_INTEGRATION:
        return PakCoreDebugSettings.EPakCoreDebugLevel.INTEGRATION;
      case PAK_LOG_LEVEL_VERBOSE:
        return PakCoreDebugSettings.EPakCoreDebugLevel.VERBOSE;
      default:
        return PakCoreDebugSettings.EPakCoreDebugLevel.WARNING;
    }
  }

  /**
   * Set the PAK Log Level.
   * <p>
   * You can set the log level according to the indicated PAK_LOG_LEVEL_* values.
   *
   * @param xPakLogLevel The new level.
   */
  public void setPakLogLevel(int xPakLogLevel) {
    OTVLog.i(TAG, "Enter");
    // The level is stored first, so it also takes effect on a later preparePAK; with a live
    // instance it is applied at once.
    mPAKLogLevel = xPakLogLevel;
    if (PakCore.getInstance() != null) {
      PakCore.getInstance().getDebugSettings().setLevel(getPAKLogLevel());
    }
    OTVLog.i(TAG, "Leave");
  }

  /**
   * Initialize the PAK SDK.
   * <p>
   * This initialization step is about the DRM Initialization.
   *
   * @param xPrmNonSilentCallback non silent callbacks implementation.
   * @param xPakReadyListener     PakReady listener.
   */
  public void initializePrmWithCallbacks(OTVPRMNonSilentCallback xPrmNonSilentCallback, OTVPAKReadyListener xPakReadyListener) {
    OTVLog.i(TAG, "Enter");
    // Both callbacks are stored before the guards, so they are set even when the method returns
    // early and PAK is unavailable.
    mOTVPRMNonSilentCallback = xPrmNonSilentCallback;
    mOTVPAKReadyListener = xPakReadyListener;
    if ((!Utils.isUTTest() && !WITH_PRM_FLAVOR.equals("noprm"))) {
      OTVLog.e(TAG, LEAVE_PAK_NOT_SUPPORTED);
      return;
    }

    if (PakCore.getInstance() == null) {
      OTVLog.e(TAG, "Leave with Pak instance is not valid!");
      return;
    }

    // Only ERROR_CONNECTION_REQUIRED starts a server initialization; in other states the outcome
    // reaches the ready listener through the state-changed notification instead.
    if (getPakState() == PakCoreDrmAgent.EPakState.ERROR_CONNECTION_REQUIRED) {
      Message msg = Message.obtain(mPrmMessageHandler, PRMMessageHandler.MESSAGE_REQUEST_INITIALIZATION);
      mPrmMessageHandler.sendMessage(msg);
      OTVLog.i(TAG, "send message MESSAGE_REQUEST_INITIALIZATION");
    }
    OTVLog.i(TAG, "Leave");
  }

  /**
   * Check whether the PAK is ready to use.
   * <p>
   *
   * @return true means PAK is ready, otherwise false.
   */
  public boolean isPrmInitialized() {
    // Returns false both when there is no agent and for any state other than READY, such as a
    // connection-required or fatal state.
    PakCoreDrmAgent drmAgent = getDrmAgent();
    if (drmAgent == null) {
      OTVLog.e(TAG, "Leave with Instance of drmAgent is null");
      return false;
    }

    return drmAgent.getState() == PakCoreDrmAgent.EPakState.READY;
  }

  /**
   * Release the PAK session, to recover the memory from the DRM SDK.
   *
   * @param xErasePakDatabase This parameter provides the ability to erase all the data
   *                          that's stored. <b> Very useful in case of the user log off</b>
   */
  public void releasePAK(boolean xErasePakDatabase) {
    OTVLog.i(TAG, "Enter with xErasePakDatabase : " + xErasePakDatabase);
    if (!Utils.isUTTest() && !WITH_PRM_FLAVOR.equals("noprm")) {
      OTVLog.e(TAG, LEAVE_PAK_NOT_SUPPORTED);
      return;
    }

    if (PakCore.getInstance() == null) {
      OTVLog.e(TAG, "Leave with Pak instance is not valid!");
      return;
    }

    // Listeners are removed before releaseInstance, because unregisterListeners reaches the agent
    // through the instance that the release disposes of.
    unregisterListeners();
    EPakReleaseAction action;
    // true erases the stored PAK database (PAK_RELEASE_ERASE_DB); false uses the default release.
    if (xErasePakDatabase) {
      action = EPakReleaseAction.PAK_RELEASE_ERASE_DB;
    } else {
      action = EPakReleaseAction.PAK_RELEASE_DEFAULT;
    }

    PakCore.releaseInstance(action);
    OTVLog.i(TAG, "Leave");
  }

  /**
   * Register an implementation of OTVPRMSessionEventListener for listen to Prm events.
   * <p>
   *
   * @param listener the listener to be registered.
   */
  public void addPRMSessionEventListener(OTVPRMSessionEventListener listener) {
    OTVLog.i(TAG, "Enter");
    // The contains check keeps a listener from being added twice, so each registered listener gets
    // one callback per event.
    if (!mPRMEventListenerList.contains(listener)) {
      mPRMEventListenerList.add(listener);
    }
    OTVLog.i(TAG, "Leave");
  }

  /**
   * Remove an SessionEventListener for listen to Prm events.
   * <p>
   *
   * @param listener the listener to be removed
   */
  public final void removePRMSessionEventListener(OTVPRMSessionEventListener listener) {
    OTVLog.i(TAG, "Enter");
    if (mPRMEventListenerList.contains(listener)) {
      mPRMEventListenerList.remove(listener);
    }
    OTVLog.i(TAG, "Leave");
  }

  /**
   * Fetches DRM entitlements for a piece of content.
   * <p>
   * Used with a PRM syntax, entitlements for a specific piece of content (that is linked with
   * the previous syntax) are downloaded and updated in the DB.
   * <p>
   *
   * @param xPrmSyntax       PRM syntax specific to the Drm.
   * @param xContentID       Specific content ID.
   * @param xPersistLicense determine if license should be Persist or not.
   *
   */
  public void downloadLicense(final String xPrmSyntax, final String xContentID, final boolean xPersistLicense) {
    OTVLog.i(TAG, "Enter");
    // An empty or null content ID is rejected before the support guard, so no message is ever
    // posted for it.
    if(xContentID == null || xContentID.isEmpty()) {
      OTVLog.e(TAG, "Leave with contentId is invalid!");
      return;
    }

    if(!Utils.isUTTest() && !WITH_PRM_FLAVOR.equals("noprm")) {
      OTVLog.e(TAG, LEAVE_PAK_NOT_SUPPORTED);
      return;
    }

    if (PakCore.getInstance() == null ) {
      OTVLog.e(TAG, "Leave with Pak instance is invalid!");
      return;
    }

    // The boolean travels as an int in the message; for example true gives arg1 = 1, which
    // handlePredeliveryLicencesRequest turns back into persist = true.
    int persistLicense = xPersistLicense ? 1 : 0;

    OTVLog.i(TAG, "PRM syntax is: " + xPrmSyntax + " Content id is: " + xContentID + "Persist license is:" +xPersistLicense);

    // The message carries the content ID in obj and the persist flag in arg1. arg2 is unused.
    // xPrmSyntax is only logged.
    Message msg = Message.obtain(mPrmMessageHandler, PRMMessageHandler.MESSAGE_PREDELIVERY_LICENSES_REQUEST, persistLicense, 0,
        xContentID);
    mPrmMessageHandler.sendMessage(msg);
    OTVLog.i(TAG, "Leave");
  }

  /**
   * Removes DRM entitlements for a piece of content.
   * <p>
   *
   * @param xPrmSyntax       PRM syntax specific to the Drm.
   * @param xContentID       Specific content ID.
   */
  public void removeLicense(final String xPrmSyntax, final String xContentID) {
    // Unlike downloadLicense, removal runs at once on the caller's thread with no handler message.
    OTVLog.i(TAG, "Enter");
    if (!Utils.isUTTest() && !WITH_PRM_FLAVOR.equals("noprm")) {
      OTVLog.e(TAG, LEAVE_PAK_NOT_SUPPORTED);
      return;
    }

    if (xContentID == null || xContentID.isEmpty()) {
      OTVLog.e(TAG, "Leave with contentId is invalid!");
      return;
    }

    OTVLog.i(TAG, "PRM syntax is: " + xPrmSyntax + " Content id is: " + xContentID);

    PakCoreDrmAgent drmAgent = getDrmAgent();
    if (drmAgent == null) {
      OTVLog.e(TAG, "Leave with null agent");
      return;
    }

    OTVLog.i(TAG, "Delete the download license with contentId = " + xContentID);
    // Every stored entitlement matching the content ID is collected and erased in one call; if
    // none match, only a warning is logged.
    List<PakCoreDrmEntitlement> list = drmAgent.generateListOfStoredDrmEntitlements(null, xContentID);
    if (!list.isEmpty()) {
      drmAgent.eraseStoredEntitlements(list);
    }else {
      OTVLog.w(TAG, "Can not remove license with  contentId = " + xContentID);
    }

    OTVLog.i(TAG, "Leave");
  }

  /**
   * Listeners are called in turn on the handler thread; the copy-on-write list lets one of them
   * remove itself during the loop.
   */
  private void firePrmSessionLoadedEvent() {
    OTVLog.i(TAG, "The license is loaded.");
    for (OTVPRMSessionEventListener listener : mPRMEventListenerList) {
      listener.onPrmKeysLoadedSuccess();
    }
  }

  /**
   * Codes in use: 1 for a failed or empty key request, 2 for an invalid entitlement, 3 for an
   * expired license; each listener gets its own OTVPRMException.
   */
  private void firePrmSessionErrorEvent(int xErrorCode) {
    for (OTVPRMSessionEventListener listener : mPRMEventListenerList) {
      listener.onPrmKeysLoadedFail(new OTVPRMException(xErrorCode));
    }

    if (xErrorCode == 2) {
      OTVLog.w(TAG, "The entitlement is invalid.");
    } else if (xErrorCode == 3) {
      OTVLog.w(TAG, "The license is expired.");
    }
  }

  /**
   * Runs after initializePrmWithCallbacks saw ERROR_CONNECTION_REQUIRED; it needs
   * mOTVPRMNonSilentCallback and mOTVPAKReadyListener to be set.
   */
  void handleInitializationRequest() {
    OTVLog.i(TAG, "Enter");
    PakCoreDrmAgent drmAgent = getDrmAgent();
    if (drmAgent == null) {
      OTVLog.e(TAG, "Leave with null agent");
      return;
    }

    String deviceId = drmAgent.getDeviceId();
    String deviceUniqueId = drmAgent.getDeviceUniqueId();
    OTVLog.i(TAG, "deviceId = " + deviceId + ", deviceUniqueId = " + deviceUniqueId);
    // The callback's protected private data goes into the PAK payload, which is then sent together
    // with the device ID to the app's server.
    String initializationPayloadForServer = drmAgent.getInitializationPayloadForServer(
        mOTVPRMNonSilentCallback.getInitializationClientProtectedPrivateData());
    // execute the initialization request
    try {

      Pair<String, List<Map<String, String>>> initializationPayload =
          mOTVPRMNonSilentCallback.executeInitializeRequest(deviceId, initializationPayloadForServer);

      // The first element of the pair is the initialization response passed to
      // drmAgent.initialize; an empty response reports onError instead.
      if (initializationPayload.first.isEmpty()) {
        OTVLog.e(TAG, "InitializeRequest returned empty payload");
        mOTVPAKReadyListener.onError();
      } else {
        drmAgent.initialize(initializationPayload.first);
      }


      // The second element holds license maps that are imported with persist true, whether or not
      // initialize ran above.
      List<Map<String, String>> licensesList = initializationPayload.second;

      importPakLicenses(drmAgent, licensesList, true);
    } catch (Exception ex) {
      OTVLog.e(TAG, "InitializeRequest exception ");
      mOTVPAKReadyListener.onError();
    }

    OTVLog.i(TAG, "Leave");
  }

  /**
   * Rescans every session the agent reports, not only new ones, each time the sessions-changed
   * message arrives.
   */
  void handleSessionChanged() {
    OTVLog.i(TAG, "Enter");
    List<PakCoreDrmSession> sessions = getDrmSessions();
    if (sessions == null) {
      return;
    }

    OTVLog.d(TAG, "The session list size is: " + sessions.size());
    for (PakCoreDrmSession session : sessions) {
      printStates(session);

      PakCoreDrmSession.EDRMSessionStatus sessionStatus = session.getStatus();
      PakCoreDrmEntitlement entitlement = session.getRelatedDrmEntitlement();
      PakCoreDrmEntitlement.EEntitlementState entitlementState = entitlement.getState();

      // Only a session WAITING_FOR_ENTITLEMENT with a MISSING entitlement gets an access listener
      // and a key request; every other pairing is only logged.
      switch (sessionStatus) {
        case WAITING_FOR_ENTITLEMENT:
          switch (entitlementState) {
            case MISSING:
              session.addAccessChangedListener(mPakAccessChangedListener);
              // Without the non-silent callback there is no way to reach the server, so the access
              // listener is added but no license is requested.
              if (mOTVPRMNonSilentCallback != null) {
                handleRequestLicense(entitlement);
              }
              break;
          }
      }
    }
    OTVLog.i(TAG, "Leave");
  }

  /**
   * Reads the state on the handler thread, not when PAK raised it, so it reports the state current
   * at handling time.
   */
  void handleStateChanged() {
    OTVLog.i(TAG, "Enter");
    PakCoreDrmAgent.EPakState pakState = getPakState();
    if (mOTVPAKReadyListener != null) {
      // READY gives onReady and the four FATAL_ERROR states give onError; any other state, such as
      // connection required, is only logged.
      if (pakState == PakCoreDrmAgent.EPakState.READY) {
        mOTVPAKReadyListener.onReady();
      } else if (pakState == PakCoreDrmAgent.EPakState.FATAL_ERROR
          || pakState == PakCoreDrmAgent.EPakState.FATAL_ERROR_OPERATOR
          || pakState == PakCoreDrmAgent.EPakState.FATAL_ERROR_PHONE_STATE_PERMISSION
          || pakState == PakCoreDrmAgent.EPakState.FATAL_ERROR_STORAGE_PERMISSION) {
        mOTVPAKReadyListener.onError();
      }
    }

    OTVLog.i(TAG,"PAK new state is : " + getPakState());
    OTVLog.i(TAG, "Leave");
  }

  /**
   * Every session is checked again, so listeners may hear about a session more than once; for
   * example two GRANTED sessions give two onPrmKeysLoadedSuccess calls.
   */
  void handleSessionAccessChanged() {
    OTVLog.i(TAG, "Enter");
    List<PakCoreDrmSession> sessions = getDrmSessions();
    if (sessions == null) {
      return;
    }

    for (PakCoreDrmSession session : sessions) {
      printStates(session);
      PakCoreDrmSession.EDRMAccess access = session.getAccess();
      switch (access) {
        case GRANTED:
          firePrmSessionLoadedEvent();
          break;
        // Expired maps to code 3 and an invalid entitlement to code 2; other access values raise
        // no event.
        case DENIED_EXPIRED:
          firePrmSessionErrorEvent(3);
          break;
        case DENIED_INVALID_ENTITLEMENT:
          firePrmSessionErrorEvent(2);
          break;
        default:
          break;
      }
    }
    OTVLog.i(TAG, "Leave");
  }

  /**
   * xContentID is the obj that downloadLicense put in the message and xPersistLicense is its arg1.
   */
  void handlePredeliveryLicencesRequest(final Object xContentID, int xPersistLicense) {
    OTVLog.v(TAG, "Enter");
    PakCoreDrmAgent drmAgent = getDrmAgent();
    if (drmAgent == null) {
      OTVLog.e(TAG, "Leave with NULL agent");
      return;
    }

    // downloadLicense may come before initializePrmWithCallbacks has set the callback.
    if (mOTVPRMNonSilentCallback == null) {
      OTVLog.e(TAG, "Leave with no non-silent callback");
      return;
    }

    OTVLog.i(TAG, " handle preDelivery request for stream with contentID: "+ xContentID);
    // The predelivery payload is built before the request, so
    // getLicenseRequestClientProtectedPrivateData is called even if the server call later fails.
    String predeliveryPayloadForServer = drmAgent.getPrefetchLicensesPayloadForServer(
        mOTVPRMNonSilentCallback.getLicenseRequestClientProtectedPrivateData());
    try {
      String deviceID = drmAgent.getDeviceId();
      String contentID = (String) xContentID;
      List<Map<String, String>> licensesList = mOTVPRMNonSilentCallback
          .executePredeliveryKeyRequest(deviceID, contentID, predeliveryPayloadForServer);

      // Any non-zero value counts as persist, matching the 1 or 0 set by downloadLicense.
      boolean persist = xPersistLicense != 0;

      // The import result arrives later, through the license-importation notification and
      // handleImportationStateChanged.
      importPakLicenses(drmAgent, licensesList, persist);
    } catch (Exception ex) {
      OTVLog.e(TAG, "handlePredeliveryLicencesRequest exception: ", ex);
      mOTVPAKReadyListener.onError();
    }
    OTVLog.v(TAG, "Leave");
  }

  /**
   * Logs only; reads the session's entitlement, so it runs on the handler thread like its callers.
   */
  private void printStates(PakCoreDrmSession session) {
    PakCoreDrmEntitlement entitlement = session.getRelatedDrmEntitlement();

    String contentName = entitlement.getContentName();
    String contentId = entitlement.getContentId();
    OTVLog.d(TAG, "entitlement info contentName: " + contentName + ", contentID = " + contentId);

    PakCoreDrmSession.EDRMSessionStatus sessionStatus = session.getStatus();
    PakCoreDrmEntitlement.EEntitlementState entitlementState = entitlement.getState();

    OTVLog.d(TAG, "EDRMSessionStatus :" + sessionStatus);
    OTVLog.d(TAG, "entitlementState :" + entitlementState);
    OTVLog.d(TAG, "access :" + session.getAccess());
  }

  private void handleRequestLicense(PakCoreDrmEntitlement entitlement) {
    OTVLog.i(TAG, "Enter");
    // create entitlement request payload
    String entitlementPayLoadForServer = entitlement
        .getEntitlementPayloadForServer(mOTVPRMNonSilentCallback.getLicenseRequestClientProtectedPrivateData());

    try {
      PakCoreDrmAgent drmAgent = getDrmAgent();
      if (drmAgent == null) {
        OTVLog.e(TAG, "Leave with Instance of drmAgent is null");
        return;
      }

      // The returned pair goes straight to setEntitlement as its two values; a null pair is
      // reported as error code 1.
      Pair<String, String> license = mOTVPRMNonSilentCallback.executeKeyRequest(drmAgent.getDeviceId(),
          entitlement.getContentId(), entitlementPayLoadForServer);
      if (license != null){
        entitlement.setEntitlement(license.first, license.second);
      } else {
        firePrmSessionErrorEvent(1);
      }


    } catch (Exception e) {
      // in case of an exception, report the key request failure to the listeners
      OTVLog.w(TAG, "executeKeyRequest return exception: " + e.getMessage());
      firePrmSessionErrorEvent(1);
    }
    OTVLog.i(TAG, "Leave");
  }

  /**
   * Attaches the three agent-level listeners; the per-session access listener is added later, in
   * handleSessionChanged.
   */
  private void registerListeners() {
    PakCoreDrmAgent drmAgent = getDrmAgent();
    if (drmAgent == null) {
      OTVLog.e(TAG, "drmAgent is null, should never happen ...");
      return;
    }

    drmAgent.addPakStateChangedListener(mPakStateChangedListener);
    drmAgent.addSessionsChangedListener(mPakSessionsChangedListener);
    drmAgent.addLicenseImportationStateChangedListener(mLicenseImportationStateChangedListener);
  }

  /**
   * Must mirror registerListeners with the same listener objects, so each field is created once
   * and never replaced.
   */
  private void unregisterListeners() {
    PakCoreDrmAgent drmAgent = getDrmAgent();
    if (drmAgent == null) {
      OTVLog.w(TAG, "drmAgent is null. Nothing to unregister");
      return;
    }

    drmAgent.removePakStateChangedListener(mPakStateChangedListener);
    drmAgent.removeSessionsChangedListener(mPakSessionsChangedListener);
    drmAgent.removeLicenseImportationStateChangedListener(mLicenseImportationStateChangedListener);
  }

  /**
   * Every agent lookup passes through here, so the support guard and the missing-instance case
   * both come back as null.
   */
  private PakCoreDrmAgent getDrmAgent() {
    if (!Utils.isUTTest() && !WITH_PRM_FLAVOR.equals("noprm")) {
      OTVLog.w(TAG, "PAK not supported");
      return null;
    }

    PakCore pakCore = PakCore.getInstance();
    if (pakCore == null) {
      OTVLog.w(TAG, "Instance of PakCore is null!");
      OTVLog.w(TAG, "No valid DRM agent");
      return null;
    }

    return pakCore.getDrmAgent();
  }

  /**
   * Returns null rather than an empty list when there is no agent; both callers return early on
   * null.
   */
  private List<PakCoreDrmSession> getDrmSessions() {
    List<PakCoreDrmSession> sessions = null;

    PakCoreDrmAgent drmAgent = getDrmAgent();
    if (drmAgent == null) {
      OTVLog.e(TAG,"The Prm Agent is invalid");
    } else {
      sessions = drmAgent.getDrmSessions();
    }

    return sessions;
  }

  /**
   * Throws NullPointerException instead of returning null, so callers need a live agent;
   * initializePrmWithCallbacks checks the instance first.
   */
  private PakCoreDrmAgent.EPakState getPakState() {
    PakCoreDrmAgent drmAgent = getDrmAgent();
    if (drmAgent == null) {
      OTVLog.e(TAG,"The Prm Agent is invalid");
      throw new NullPointerException();
    }

    return drmAgent.getState();
  }

  /**
   * Builds one license per map, in order, from the dcm, dmm and signaling keys; a missing key
   * gives null for that part, so two maps give two licenses.
   */
  private List<IPakCoreLicense> generateLicensesList(List<Map<String, String>> xLicensesInfoList) {
    List<IPakCoreLicense> licensesList = new ArrayList<>();

    for (Map<String, String> licenseMap : xLicensesInfoList) {
      PAKCoreLicense license = new PAKCoreLicense(licenseMap.get(LICENSE_DCM), licenseMap.get(LICENSE_DMM), licenseMap.get(LICENSE_SIGNALING));
      licensesList.add(license);
    }

    return licensesList;
  }

  private void importPakLicenses(PakCoreDrmAgent xDrmAgent, List<Map<String, String>> xLicensesList, boolean xPersistLicense) {
    // An empty list makes no importLicenses call, so no importation notification follows for it.
    if (!xLicensesList.isEmpty()) {
      List<IPakCoreLicense> pakLicensesList = generateLicensesList(xLicensesList);
      if (!pakLicensesList.isEmpty()) {
        // import the licenses: this will trigger the Licenses import state changed event
        if (xDrmAgent.importLicenses(pakLicensesList, xPersistLicense) == false) {
          OTVLog.e(TAG, "Import Pak licenses failed");
        } else {
          OTVLog.i(TAG, "Import Pak licenses successfully");
        }
      }
    }
  }

  /**
   * Only the DONE state is acted on, and only by logging each stored entitlement's content ID and
   * syntax; other states are logged and ignored.
   */
  void handleImportationStateChanged() {
    OTVLog.v(TAG,"Enter");
    PakCoreDrmAgent drmAgent = getDrmAgent();
    if (drmAgent != null) {
      OTVLog.i(TAG, "ELicenseImportationState: " + drmAgent.getLicenseImportationState());
      if (drmAgent.getLicenseImportationState() == PakCoreDrmAgent.ELicenseImportationState.DONE) {
        List<PakCoreDrmEntitlement> list = drmAgent.generateListOfStoredDrmEntitlements(false);
        for (PakCoreDrmEntitlement entitlement : list) {
          OTVLog.i(TAG, "Content Id: "  + entitlement.getContentId() + " , Syntax: " + entitlement.generatePrmSyntax());
        }
      }
    }
    OTVLog.v(TAG,"Leave");
  }

}
