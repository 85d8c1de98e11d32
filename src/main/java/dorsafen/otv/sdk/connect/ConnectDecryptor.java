package dorsafen.otv.sdk.connect;

import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.exoplayer2.util.Util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVMediaPlayer;
import dorsafen.otv.sdk.hls.PRMDecryptor;

/**
 * This class is responsible for handling the DRM Framework.
 */
public class ConnectDecryptor implements PRMDecryptor {

    private static final String TAG = "ConnectDecryptor";

    /**
     * AES block size. Segment IVs are the 16 trailing bytes of the previous encrypted segment.
     */
    private static final int IV_LENGTH = 16;
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS7";
    private static final String MAC_ALGORITHM = "HmacSHA256";
    /**
     * 131072 bytes (128 KiB). Larger inputs are split into segments of this size.
     */
    private static final int MAX_CHUNK_SIZE_BYTES = 131072;

    /**
     * Recreated with zero permits before each status check. The key status listener releases it,
     * so a status change ends the wait early.
     */
    private volatile Semaphore mWaitAccessSemaphore = null;

    // The actual DRM Framework that handles the decryption
    private MediaDrm mConnectMediaDrm;

    /**
     * Both maps key sessions by the session ID bytes decoded as ISO-8859-1, which encodes back to
     * the same bytes, and must be kept in step:
     * signalization -> session ID -> Crypto.
     */
    private Map<String, String> mSignalizationToIdMap = new LinkedHashMap();
    private Map<String, Crypto> mIdToCryptoMap = new ConcurrentHashMap<String, Crypto>();

    /**
     * The key status list stays null until MediaDrm reports statuses for the session. Only its
     * first entry is ever read.
     */
    static class Crypto {
        MediaDrm.CryptoSession mCryptoSession;
        volatile List<MediaDrm.KeyStatus> mKeyStatusList;

        Crypto(MediaDrm.CryptoSession session, List<MediaDrm.KeyStatus> keyStatusList) {
            this.mCryptoSession = session;
            this.mKeyStatusList = keyStatusList;
        }
    }

    public ConnectDecryptor() {
        OTVLog.i(TAG, "Enter");

        // Get the MediaDrm instance used for Connect
        mConnectMediaDrm = OTVConnectManager.getInstance().getMediaDrm();

        // Prepare a handler which will be used by MediaDrm key status updates.
        HandlerThread handlerThread = new HandlerThread("ListenerHandlerThread");
        // Key status callbacks arrive on this separate looper. That lets them run while a
        // synchronized decryptData call is blocked waiting for a status.
        handlerThread.start();

        // Custom key status update listener that will be attached to MediaDrm object
        mConnectMediaDrm.setOnKeyStatusChangeListener(mKeyChangedListener,
                new Handler(handlerThread.getLooper()));

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Open descrambling session with the corresponding descrambling signalization.
     *
     * @param signalization descrambling signalization
     */
    @Override
    public synchronized boolean openDescramblingSession(String signalization) {
        OTVLog.i(TAG, "Enter with " + signalization);
        boolean ret = false;

        // A duplicate signalization reuses its existing session and sends no new license request.
        if (mSignalizationToIdMap.containsKey(signalization)) {
            OTVLog.i(TAG, "Leave - session already exists for this signalization");
            return true;
        }
        byte[] sessionID;
        try {
            sessionID = mConnectMediaDrm.openSession();
            OTVLog.i(TAG, "Open Session with ID: " + Util.fromUtf8Bytes(sessionID));
            mSignalizationToIdMap.put(signalization, new String(sessionID, StandardCharsets.ISO_8859_1));
            MediaDrm.CryptoSession cryptoSession = mConnectMediaDrm.getCryptoSession(sessionID,
                    CIPHER_ALGORITHM, MAC_ALGORITHM);

            // Statuses are unknown until the listener fires, so the first decrypt waits in
            // checkAndWaitAccess.
            mIdToCryptoMap.put(new String(sessionID, StandardCharsets.ISO_8859_1), new Crypto(cryptoSession, null));

            String syntax = parseSyntax(signalization);
            // If the line has no prm= value, an empty payload is sent.
            OTVConnectManager.getInstance().requestLicense(sessionID, syntax.getBytes());
            ret = true;
        }   catch (NotProvisionedException npe) {
            OTVLog.e(TAG, "The device is not provisioned. " + npe.getMessage());
            // Failures surface as PRMRuntimeException, not as a false return.
            throwConnectException(OTVMediaPlayer.MEDIA_ERROR_CONNECT_NOT_PROVISIONED,
                    "The device is not provisioned");
        } catch (ResourceBusyException rbe) {
            OTVLog.e(TAG, "Resource is busy: " + rbe.getMessage());
            throwConnectException(OTVMediaPlayer.MEDIA_ERROR_CONNECT_UNKNOWN,
                    "Resource is busy");
        } catch (RuntimeException e) {
            // A session opened before the failure is closed and forgotten, so a later open of
            // this signalization starts again.
            closeDescramblingSession(signalization);
            throw e;
        }
        OTVLog.i(TAG, "Leave");
        return ret;
    }

    /**
     * Close descrambling session for the specified descrambling signalization.
     *
     * @param signalization descrambling signalization
     */
    @Override
    public synchronized void closeDescramblingSession(String signalization) {
        OTVLog.i(TAG, "Enter with " + signalization);
        // An unknown signalization is ignored. After removal, decryptData for it returns an empty
        // array.
        if (mSignalizationToIdMap.containsKey(signalization)) {
            String sessionId = mSignalizationToIdMap.get(signalization);
            mConnectMediaDrm.closeSession(sessionId.getBytes(StandardCharsets.ISO_8859_1));
            mSignalizationToIdMap.remove(signalization);
            if(mIdToCryptoMap.containsKey(sessionId)) {
                mIdToCryptoMap.remove(sessionId);
            }
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Decrypt the provided encrypted data.
     *
     * @param inputEncryptedData encrypted data
     * @param keyUri keyUri corresponding to the descrambling signalization
     * @param encryptionIv initialization vector used for decryption of data
     * @return decrypted data. An empty byte array is returned if decryption was not successfully
     */
    @Override
    public synchronized byte[] decryptData(byte[] inputEncryptedData, String keyUri,
                                           byte[] encryptionIv) {
        OTVLog.d(TAG, "Enter with inputEncryptedData.len = " + inputEncryptedData.length);
        byte[] outputData = new byte[0];

        // keyUri is the map key, so it must be the exact string passed to openDescramblingSession.
        boolean hasAccess = checkAndWaitAccess(keyUri);
        if (!hasAccess) {
            OTVLog.i(TAG, "Leave with empty as no access to decrypt the data ...");
            return outputData;
        }

        Crypto crypto = getCrypto(keyUri);
        if(crypto != null) {
            byte[] keyid = getKeyId(keyUri);
            MediaDrm.CryptoSession cryptoSession = crypto.mCryptoSession;

            try {
                if (keyid.length != 0) {
                    outputData = decryptChunk(cryptoSession, keyid, inputEncryptedData, encryptionIv);
                } else {
                    OTVLog.w(TAG, "The key id is invalid");
                }
            } catch (IllegalStateException e) {
                OTVLog.w(TAG, "Got decryption error: " + e.getMessage());
                // Only IllegalStateException from MediaDrm is mapped to -3005. Other
                // segmented-decrypt errors yield an empty array.
                throwConnectException(
                        OTVMediaPlayer.MEDIA_ERROR_CONNECT_DECRYPTION_FAILURE,
                        e.getMessage());
            }
        } else {
            OTVLog.e(TAG, "The Crypto Session is invalid");
        }

        OTVLog.d(TAG, "Leave - Clear data length = " + outputData.length);
        return outputData;
    }

    private void updateCryptoInfo(List<MediaDrm.KeyStatus> keyStatusList, String sessionID)  {
        Crypto crypto = mIdToCryptoMap.get(sessionID);
        if(crypto != null) {
            crypto.mKeyStatusList = keyStatusList;
        }
    }

    /**
     * Returns true once the first key is usable, waiting up to 30 s for a status update if needed.
     * Throws -3002 on timeout. Throws -3003 for expired, internal-error or output-not-allowed
     * keys. Returns false for any other status.
     */
    private boolean checkAndWaitAccess(String keyUri) {
        OTVLog.i(TAG, "Enter");

        boolean ret = false;

        String sessionID = mSignalizationToIdMap.get(keyUri);
        if(sessionID == null) {
            OTVLog.e(TAG, " Leave with session id is invalid");
            return ret;
        }
        Crypto crypto = mIdToCryptoMap.get(sessionID);
        if(crypto == null) {
            OTVLog.e(TAG, " Leave with Crypto Session is invalid");
            return ret;
        }

        // Created before the status is read, so an update arriving in between still ends the wait.
        mWaitAccessSemaphore = new Semaphore(0);
        List<MediaDrm.KeyStatus> keyStatusList = crypto.mKeyStatusList;
        if(keyStatusList != null && keyStatusList.get(0).getStatusCode() ==
                MediaDrm.KeyStatus.STATUS_USABLE) {
            ret = true;
        } else {
            try {
                // block the thread with 30 seconds to check whether MediaDrm gets key/license updated.
                boolean acquired = false;
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);

                // The listener is not synchronized, so it can release this while the caller holds
                // the object's monitor. An update for another session releases it too, so the
                // wait goes on until this session has statuses.
                do {
                    acquired = mWaitAccessSemaphore.tryAcquire(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
                } while (acquired && crypto.mKeyStatusList == null);
                if (acquired == false) {
                    OTVLog.w(TAG, "Waiting for access granted time out after 30 seconds");
                    throwConnectException(OTVMediaPlayer.MEDIA_ERROR_CONNECT_LICENSE_FETCH_FAILURE,
                            "Timeout for fetching license");
                }

                // get updated keystatus again
                int keyStatus = crypto.mKeyStatusList.get(0).getStatusCode();
                OTVLog.i(TAG, "updated key status :" + keyStatus);
                if (keyStatus == MediaDrm.KeyStatus.STATUS_EXPIRED
                        || keyStatus == MediaDrm.KeyStatus.STATUS_INTERNAL_ERROR
                        || keyStatus == MediaDrm.KeyStatus.STATUS_OUTPUT_NOT_ALLOWED) {
                    throwConnectException(
                            OTVMediaPlayer.MEDIA_ERROR_CONNECT_KEY_STATUS_INVALID,
                            "The key state is not available");
                } else if (keyStatus == MediaDrm.KeyStatus.STATUS_USABLE) {
                    ret = true;
                }
            } catch (InterruptedException e) {
                OTVLog.e(TAG, e.getMessage());
                Thread.currentThread().interrupt();
            }
        }

        OTVLog.i(TAG, "Leave With " + ret);
        return ret;
    }

    private byte[] getKeyId(String signalization) {
        String sessionID = mSignalizationToIdMap.get(signalization);
        if(sessionID == null) {
            return new byte[0];
        }

        Crypto crypto = mIdToCryptoMap.get(sessionID);
        if(crypto == null) {
            return new byte[0];
        }

        return crypto.mKeyStatusList.get(0).getKeyId();
    }

    private Crypto getCrypto(String signalization) {
        String sessionID = mSignalizationToIdMap.get(signalization);
        if(sessionID == null) {
            return null;
        }

        return mIdToCryptoMap.get(sessionID);
    }

    /**
     * Case-insensitive. Returns the text after the first "prm=" up to the next double quote or the
     * end of the line, e.g. "...prm=ABC\"" gives "ABC". Returns "" when there is no match.
     */
    private String parseSyntax(String xKeyLine) {
        // pattern to find prm syntax
        String regxPRMSyntax = "(?i)prm=([^\"]+)";  // (?i) - is for case insensitive

        Pattern pattern = Pattern.compile(regxPRMSyntax);
        Matcher matcher = pattern.matcher(xKeyLine);

        // default value
        String syntax = "";

        if (matcher.find()) {
            OTVLog.d(TAG,"prmSyntax: " + matcher.group(1));
            syntax = matcher.group(1);
        }

        return syntax;
    }

    /**
     * Always throws, so code after a call to it runs only when no exception is raised.
     */
    private void throwConnectException(int errorCode, String errMessage) {
        throw new PRMDecryptor.PRMRuntimeException(PRMRuntimeException.EXCEPTION_TYPE_CONNECT,
                                                   errorCode,
                                                   errMessage);
    }

    private MediaDrm.OnKeyStatusChangeListener mKeyChangedListener =
            (mediaDrm, sessionId, keyStatusList, hasNewUsableKey) -> {
                String sessionIdStr = new String(sessionId, StandardCharsets.ISO_8859_1);
                MediaDrm.KeyStatus keyStatus = keyStatusList.get(0);
                OTVLog.i(TAG, "session id: " + sessionIdStr
                    + " key id : " + Util.fromUtf8Bytes(keyStatus.getKeyId())
                    + " key status: " + keyStatus.getStatusCode());
                updateCryptoInfo(keyStatusList, sessionIdStr);
                if (mWaitAccessSemaphore != null) {
                    mWaitAccessSemaphore.release();
                }
        };

    private byte[] decryptChunk(MediaDrm.CryptoSession cryptoSession, byte[] keyId,
                                byte[] inputEncryptedData, byte[] encryptionIv) {
        // Inputs up to 131072 bytes are decrypted in one call with the caller's IV unchanged.
        if(inputEncryptedData.length <= MAX_CHUNK_SIZE_BYTES) {
            // block is less or equal than 128k: call MediaDrm API directly
            try {
                OTVLog.d(TAG, "Encrypted data size : " + inputEncryptedData.length);
                // Decrypt the data
                byte[] decryptedData = cryptoSession.decrypt(keyId, inputEncryptedData, encryptionIv);
                OTVLog.d(TAG, "Decryption successful. Clear data " + decryptedData.length + " bytes");
                return decryptedData;
            } catch (IllegalStateException e) {
                OTVLog.w(TAG, "Couldn't decrypt chunk: " + e.getMessage());
                throw e;
            }
        }

        try {
            return decryptWithSmallSegments(cryptoSession, keyId, inputEncryptedData, encryptionIv);
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException | NullPointerException e) {
            OTVLog.w(TAG, "Got array exception: " + e.getMessage());
            return new byte[0];
        } catch (IllegalStateException e) {
            OTVLog.w(TAG, "Couldn't decrypt chunk: " + e.getMessage());
            throw e;
        }
    }

    /**
     * The segment IV is 17 bytes: a 16-byte IV plus a final flag byte (1 = last segment, 0 =
     * otherwise). Example: 300000 input bytes give segments at 0, 131072 and 262144. The third
     * holds 37856 bytes and is flagged last.
     */
    private byte[] decryptWithSmallSegments(MediaDrm.CryptoSession cryptoSession, byte[] keyId,
                                            byte[] inputEncryptedData, byte[] encryptionIv) {
        byte[] outputData = new byte[inputEncryptedData.length];

        int totalDecryptedCount = 0;
        for(int i = 0; i < inputEncryptedData.length; i += MAX_CHUNK_SIZE_BYTES) {
            // An input of exactly 262144 bytes marks the segment at 131072 as last, so no empty
            // segment follows.
            boolean isLastChunk = (i + MAX_CHUNK_SIZE_BYTES) >= inputEncryptedData.length;
            byte[] iv;

            // for the first 128k segment, the iv is the value from EXT-X-KEY(which is encryptionIv param)
            // for the following segments, the initialization vector is formed by the trailing
            // 16 bytes of the previous 128k. One extra byte is appended to the iv to indicate
            // whether this is the final segment (0x1) or not (0)
            if(i == 0) {
                // Extends the caller's IV by one zero byte, which is then overwritten with the
                // flag.
                iv = Arrays.copyOf(encryptionIv, encryptionIv.length + 1);
            } else {
                // the i - 16 is to calculate the iv based on previous 16 bytes
                iv = Arrays.copyOfRange(inputEncryptedData, i - IV_LENGTH, i+1);
            }
            iv[iv.length - 1] = (byte)(isLastChunk ? 1 : 0);

            final int endPosition = isLastChunk
                    ? inputEncryptedData.length
                    : i + MAX_CHUNK_SIZE_BYTES;

            byte[] inputData = Arrays.copyOfRange(inputEncryptedData, i, endPosition);
            OTVLog.d(TAG, "encrypted data size : " + inputData.length);

            // Decrypt the data
            byte[] clearData = cryptoSession.decrypt(keyId, inputData, iv);

            OTVLog.d(TAG,
                    "decryption successful. Clear data " + clearData.length + " bytes");
            System.arraycopy(clearData, 0, outputData, totalDecryptedCount, clearData.length);
            totalDecryptedCount += clearData.length;

            if(isLastChunk) {
                // Clear output can be shorter than the input (e.g. once padding is removed), so
                // the buffer is trimmed to the bytes actually written.
                if (totalDecryptedCount < outputData.length) {
                    outputData = Arrays.copyOf(outputData, totalDecryptedCount);
                }
                break;
            }
        }

        return outputData;
    }
}
