/*
 * Serves decrypted HLS segment bytes to the player as a DataSource. open reads the whole segment
 * from the upstream source into memory. It passes the data, the key URI and the IV to the shared
 * decryptor from PRMDecryptorFactory and keeps the clear bytes. read copies those bytes out from a
 * cursor until they run out, and close releases the upstream and clears both buffer and cursor.
 * Calls must go open, read, close, since only close resets the cursor.
 */
package dorsafen.otv.sdk.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.StatsDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import dorsafen.otv.sdk.OTVLog;

/**
 * Decryption data source for Conditional access system, inheriting from DataSource interface
 *
 */
public class PRMAes128DataSource implements DataSource {
  private static final String TAG = "PRMAes128DataSource";
  /**
   * Supplies the encrypted bytes; transfer listeners, URI, response headers and close are passed
   * straight through to it.
   */
  private final DataSource mUpstream;
  private byte mEncryptionIv[];

  /* Start of the code to access extracted encrypted data */
  private byte[] mDecodedData = null;
  private int mOffset = 0;
  private Uri mKeyUrl;
  /* End of the code to access extracted encrypted data */

  public  PRMAes128DataSource(DataSource upstream, DataSpec dataSpec, Uri keyUri, byte encryptionIv[])  {
    // dataSpec is used only for this log line; the spec actually read is the one later given to
    // open.
    OTVLog.d(TAG, "Enter - URI = " + dataSpec.uri);
    printIVArray(encryptionIv);
    mUpstream = upstream;
    mKeyUrl = keyUri;
    mEncryptionIv = encryptionIv;
    OTVLog.d(TAG, "Leave");
  }

  @Override
  public final void addTransferListener(TransferListener transferListener) {
    mUpstream.addTransferListener(transferListener);
  }

  @Override
  public final long open(DataSpec dataSpec) throws IOException {
    OTVLog.i(TAG, "Enter - DataSpec URI = " + dataSpec.uri);
    byte[] responseData = null;
    DataSourceInputStream inputStream = new DataSourceInputStream(mUpstream, dataSpec);

    try {
      // Reads the upstream to its end, so the whole encrypted segment is held in memory before
      // decryption starts.
      responseData = Util.toByteArray(inputStream);
      OTVLog.d(TAG, "responseData.length = " + responseData.length);
    } catch (IOException exc) {
        OTVLog.e(TAG, "Leave - IOException = " + exc.getMessage());
        throw exc;
    }

    PRMDecryptor decryptor = PRMDecryptorFactory.getDecryptor();
    // The key URI is passed as a string, which the decryptor uses to look up its descrambling
    // session.
    mDecodedData = decryptor.decryptData(responseData, mKeyUrl.toString(), mEncryptionIv);

    if (mDecodedData.length > 0) {
      //descrambling completed successfully
      OTVLog.i(TAG, "Leave - Decoded data length = " + mDecodedData.length);
      return mDecodedData.length;
    } else {
      //data not ready yet
      OTVLog.i(TAG, "Leave - Data not ready yet...");
      // An empty result still leaves mDecodedData set to an empty array, so the first read then
      // returns end of input rather than 0.
      return C.LENGTH_UNSET;
    }
  }

  @Override
  public final int read(byte[] buffer, int offset, int readLength) {

    if (readLength == 1) {
      OTVLog.w(TAG,"readLength == 1, this is wild ...");
    }

    // Returns 0 when open has not run since the last close, since only open fills the buffer.
    if (mDecodedData == null) {
      OTVLog.d(TAG,"Leave - return 0 as not data is not decrypted yet");
      return 0;
    }

    int remainingDataLength = mDecodedData.length - mOffset;

    if (remainingDataLength <= 0) {
      //end of current data
      OTVLog.d(TAG,"Leave - return -1 as end of this segment ...");
      return C.RESULT_END_OF_INPUT;
    }

    //check remaining data to be handled
    int lengthToBeCopied = Math.min (readLength, remainingDataLength);
    // For example, with 1000 decoded bytes, mOffset 600 and readLength 512, 400 bytes are copied,
    // mOffset becomes 1000 and the next read returns end of input.
    System.arraycopy(mDecodedData, mOffset, buffer, offset, lengthToBeCopied);
    mOffset += lengthToBeCopied;

    return lengthToBeCopied;
  }

  @Override
  public final Uri getUri() {
    return mUpstream.getUri();
  }

  @Override
  public final Map<String, List<String>> getResponseHeaders() {
    return mUpstream.getResponseHeaders();
  }

  @Override
  public void close() throws IOException {
    OTVLog.d(TAG, "Enter with uri = " + this.getUri());
    // The upstream byte count is compared with the clear length only to log a warning; nothing
    // else depends on it.
    if (mUpstream instanceof StatsDataSource && mDecodedData != null) {
      StatsDataSource statsDataSource = (StatsDataSource)mUpstream;
      if (statsDataSource.getBytesRead() != mDecodedData.length) {
        OTVLog.w(TAG, "Close stream with unread data = " + (mDecodedData.length - statsDataSource.getBytesRead()) + " bytes");
      }
    }

    mUpstream.close();
    mDecodedData = null;
    mOffset = 0;
    OTVLog.d(TAG,"Leave");
  }

  private void printIVArray(byte ivArray[]) {
    OTVLog.d(TAG,"IV length = "+ivArray.length );
    StringBuilder ivString = new StringBuilder("IV =");
    for (byte b:ivArray){
      ivString.append(" ").append(b);
    }
    OTVLog.d(TAG,ivString.toString());
  }
}
