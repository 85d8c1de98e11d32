package dorsafen.otv.sdk.hls;

/**
 * Decryptor abstract interface definition to decrypt the data in HLS streaming
 *
 */
public interface PRMDecryptor {

  /**
   * Descramble data encrypted
   *
   * @param inputEncryptedData encrypted data to be decrypted
   * @param key key (signalization) value used to decrypt data
   * @param iv IV value used to decrypt data
   * @return clear bytes of encrypted data.
   */
  byte[] decryptData(byte[] inputEncryptedData, String key, byte[] iv);

  /**
   * Open descrambling session for a key
   *
   * @param key key (signalization) value used to open descrambling session
   * @return true if session is created successfully, false if error occurs
   */
  boolean openDescramblingSession(String key);

  /**
   * Close descrambling session for a key
   *
   * @param key key (signalization) value used to close descrambling session
   */
  void closeDescramblingSession(String key);


  /**
   * Define base RuntimeException class
   */
  final class PRMRuntimeException extends RuntimeException {
    /** Exception type: PAK */
    public static final int EXCEPTION_TYPE_PAK = 1;

    /** Exception type: CONNECT */
    public static final int EXCEPTION_TYPE_CONNECT = 2;

    /**
     * EXCEPTION_TYPE_PAK or EXCEPTION_TYPE_CONNECT.
     */
    private final int mType;
    /**
     * Chosen by the thrower; PakDecryptor uses -2001 (open or state failure), -2002 (access
     * timeout) and -2003 (access denied).
     */
    private final int mErrorCode;

    /**
     * Unchecked, so it passes through DataSource.open() without being declared.
     */
    public PRMRuntimeException(int exceptionType, int errorCode, String detailMessage) {
      super(detailMessage);
      mType = exceptionType;
      mErrorCode = errorCode;
    }

    public int getType() {
      return mType;
    }

    public int getErrorCode() {
      return mErrorCode;
    }
  }
}
