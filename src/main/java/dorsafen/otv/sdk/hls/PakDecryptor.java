package dorsafen.otv.sdk.hls;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import dorsafen.cpak.api.IPakCoreNotifListener;
import dorsafen.cpak.api.PakCore;
import dorsafen.cpak.api.PakCoreDescramblingSession;
import dorsafen.cpak.api.PakCoreDrmAgent;
import dorsafen.cpak.api.PakCoreDrmSession;
import dorsafen.cpak.api.PakCoreDrmSession.EDRMAccess;
import dorsafen.cpak.api.PakCoreDrmSession.EDRMSessionStatus;
import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVMediaPlayer;

/**
 * A decryptor based on PAK implementation
 *
 */
public class PakDecryptor implements PRMDecryptor {
  private static final String TAG = "PakDecryptor";
  /**
   * Sessions keyed by signalization string; accessed only from synchronized methods or their
   * helpers.
   */
  private Map<String, PakCoreDescramblingSession> mPakCoreDescramblingSessions = new LinkedHashMap<>();
  /**
   * Starts with no permits. Each access-changed notification from any session adds one, so a
   * waiter may wake for another key and must re-read access itself.
   */
  private Semaphore mWaitAccessSemaphore = new Semaphore(0);
  private IPakCoreNotifListener mAccessChangedListener = () -> {
    OTVLog.i(TAG, "AccessChanged onNotification callback");
    mWaitAccessSemaphore.release();
  };

  PakDecryptor() {
    OTVLog.i(TAG, "Enter & Leave");
  }

  @Override
  public synchronized boolean openDescramblingSession(String key) {
    OTVLog.d(TAG, "Enter with signalization = " + key);
    // Opening the same key again returns true without creating a second session.
    if (mPakCoreDescramblingSessions.containsKey(key)) {
      // Reuse the existing descrambling session
      OTVLog.d(TAG, "Leave - session already exists for this signalization");
      // Return a true as session is created
      return true;
    }

    final PakCore pakCore = PakCore.getInstance();
    if (pakCore == null) {
      OTVLog.i(TAG, "Leave - failure as pakCore is null");
      return false;
    }
    // check state of PAK before open the descrambling session
    checkPakState();
    // The key is both the session ID and the signalization; its private data is key.getBytes() in
    // the platform default charset.
    PakCoreDescramblingSession descramblingSession =
        pakCore.openDescramblingSession(
            key, // Descrambling session unique ID (reuse hls key so only one DRM per key is needed)
            key, // Signalization
            key.getBytes() // Private data needed to open the descrambling session
        );

    // throwPAKException always throws, so a null session never reaches getDrmSession().
    if (descramblingSession == null) {
      // Handle open descrambling session error
      OTVLog.e(TAG, "Leave - openDescramblingSession failed...");
      // Throw exception to terminate playback
      throwPAKException(OTVMediaPlayer.MEDIA_ERROR_PAK_UNKNOWN, "Open PAK descrambling session failed");
    }
    try {
      PakCoreDrmSession drmSession = descramblingSession.getDrmSession();
      drmSession.addAccessChangedListener(mAccessChangedListener);
      // Stored only after the listener is attached; if that throws, false is returned, the key
      // is not stored and the session is terminated.
      mPakCoreDescramblingSessions.put(key, descramblingSession);
      OTVLog.d(TAG, "Leave - Descrambling session created successfully");
      // Return a true as session is created
      return true;
    } catch (Exception e) {
      OTVLog.e(TAG, "Leave - getDrmSession exception = " + e.getMessage());
      descramblingSession.terminateDescramblingSession();
    }
    return false;
  }

  // Throw exception if state is not ready
  private void checkPakState() {
    PakCoreDrmAgent drmAgent = getDrmAgent();
    if (drmAgent != null) {
      if (drmAgent.getState() != PakCoreDrmAgent.EPakState.READY) {
        OTVLog.e(TAG, "PAK state is invalid : " + drmAgent.getState());
        throwPAKException(OTVMediaPlayer.MEDIA_ERROR_PAK_UNKNOWN, "Pak state is invalid");
      } else {
        OTVLog.i(TAG, "PAK state is ready");
      }
    }
  }

  @Override
  public synchronized void closeDescramblingSession(String key) {
    OTVLog.d(TAG, "Enter with signalization = " + key);
    if (!mPakCoreDescramblingSessions.containsKey(key)) {
      // descrambling session is already closed
      OTVLog.w(TAG, "Leave - session does not exist for this signalization");
      return;
    }

    PakCoreDescramblingSession descramblingSession = mPakCoreDescramblingSessions.remove(key);
    if (descramblingSession != null) {
      try {
        PakCoreDrmSession drmSession = descramblingSession.getDrmSession();
        drmSession.removeAccessChangedListener(mAccessChangedListener);
      } catch (Exception e) {
        OTVLog.w(TAG, e.getMessage());
      }
      descramblingSession.terminateDescramblingSession();
      OTVLog.i(TAG, "Terminate the descrambling session with signalization: " + key);
      // Drops permits left by notifications so they cannot satisfy a later wait on another
      // session.
      mWaitAccessSemaphore.drainPermits();
    }

    OTVLog.d(TAG, "Leave");
  }

  // Return empty byte[] if data is not ready to be decrypted
  @Override
  public synchronized byte[] decryptData(byte[] inputEncryptedData, String key, byte[] iv) {
    OTVLog.d(TAG, "Enter with inputEncryptedData.len = " + inputEncryptedData.length);
    byte[] outputData = new byte[0];

    boolean hasAccess = checkAndWaitAccess(key);
    if (!hasAccess) {
      OTVLog.i(TAG, "Leave with empty as no access to decrypt the data ...");
      // return with empty data, next steps will try to handle this
      return outputData;
    }

    PakCoreDescramblingSession descramblingSession = mPakCoreDescramblingSessions.get(key);
    if (descramblingSession != null) {
      // Descramble the data
      try {
        // A false enqueue, a null dequeue or an exception all leave the empty array, which the
        // data source reports as LENGTH_UNSET.
        boolean enqueued = descramblingSession.enqueueScrambledBuffer(inputEncryptedData, iv);
        if (enqueued) {
          byte[] clearData = descramblingSession.dequeueClearBuffer();
          if (clearData != null) {
            outputData = clearData;
          }
        } else {
          OTVLog.e(TAG, "enqueueScrambledBuffer returned false ...");
        }
      } catch (Exception e) {
        OTVLog.e(TAG, "enqueueScrambledBuffer exception: " + e.getMessage());
      }
    }

    OTVLog.d(TAG, "Leave - Clear data length = " + outputData.length);
    return outputData;
  }

  private PakCoreDrmAgent getDrmAgent() {
    PakCore pakCore = PakCore.getInstance();
    if (pakCore == null) {
      OTVLog.e(TAG, "Leave - Instance of PakCore is null!");
      return null;
    } else {
      OTVLog.i(TAG, "Leave");
      return pakCore.getDrmAgent();
    }
  }

  private boolean checkAndWaitAccess(String key) {
    OTVLog.i(TAG, "Enter");
    PakCoreDescramblingSession descramblingSession = mPakCoreDescramblingSessions.get(key);
    if(descramblingSession == null) {
      OTVLog.e(TAG, "Leave - no descramblingSession for this key = " + key);
      return false;
    }

    PakCoreDrmSession drmSession = null;
    try {
      drmSession = descramblingSession.getDrmSession();
    } catch (Exception e) {
      OTVLog.e(TAG, "Leave with no drmSession ...");
      return false;
    }

    EDRMSessionStatus sessionStatus = drmSession.getStatus();
    EDRMAccess access = drmSession.getAccess();
    OTVLog.d(TAG, "EDRMSessionStatus :" + sessionStatus);
    OTVLog.d(TAG, "access :" + access);

    // only decrypt data when access is granted; wait for it otherwise
    if (access != EDRMAccess.GRANTED) {
      try {
        // Waits once. After one permit, access is re-read; if it is still not GRANTED the method
        // returns false rather than waiting again.
        boolean acquired = mWaitAccessSemaphore.tryAcquire(30, TimeUnit.SECONDS);
        if (!acquired) {
          OTVLog.w(TAG, "Waiting for granted EDRM access has timed out after 30 seconds");
          throwPAKException(OTVMediaPlayer.MEDIA_ERROR_PAK_LICENSE_FETCH_FAILURE, "Timeout for fetching license");
        }
        sessionStatus = drmSession.getStatus();
        access = drmSession.getAccess();
        OTVLog.i(TAG, "updated EDRMSessionStatus :" + sessionStatus);
        OTVLog.i(TAG, "updated access :" + access);

      } catch (InterruptedException e) {
        OTVLog.e(TAG, e.getMessage());
        //save interrupted status
        Thread.currentThread().interrupt();
      }
    }

    // Denial while WAITING_FOR_ENTITLEMENT is not final; it returns false instead of throwing.
    if ((access == EDRMAccess.DENIED || access == EDRMAccess.DENIED_INVALID_ENTITLEMENT)
        && (sessionStatus != PakCoreDrmSession.EDRMSessionStatus.WAITING_FOR_ENTITLEMENT)) {
      // Access denied, throw an exception to terminate player
      throwPAKException(OTVMediaPlayer.MEDIA_ERROR_PAK_ACCESS_DENIED, "The access state is denied");
    }
    OTVLog.i(TAG, "Leave");
    return (access == EDRMAccess.GRANTED);
  }

  /**
   * Never returns normally; callers rely on it to stop execution.
   */
  private void throwPAKException(int errorCode, String message) {
    throw new PRMDecryptor.PRMRuntimeException(PRMRuntimeException.EXCEPTION_TYPE_PAK,
        errorCode, message);
  }
}
