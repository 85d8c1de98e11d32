package com.dorsafen.nxg.quickmarkview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * <p>The view displaying the QuickMarkView timeline. It is the only class of this library
 * the developer should instantiate<p/>
 *
 * <p>In Push Mode the blobs are supplied through {@link #updateBlob(byte[], boolean)}; in Pull Mode
 * they are fetched from the QuickMarkView backoffice once {@link #start()} is called<p/>
 */
public class QuickMarkView extends ImageView implements ImageViewUpdater {
  private static final String VERSION = "2.0.0";

  private final Helper helper;

  /**
   * Constructor used to instantiate QuickMarkView in Push Mode
   * @param context the application context
   * @param signatureCalculator a callback to compute the signature of the timeline blob, cannot be null
   * @param blobSaver a callback handler to save the received blob
   * @param errorListener a callback to be invoked whenever some error occur, cannot be null
   * @param messageListener a callback receiving the log messages
   * @throws BadParameterException
   */
  public QuickMarkView(Context context, SignatureCalculator signatureCalculator, BlobSaver blobSaver,
                       QMErrorListener errorListener, QMMessageListener messageListener) throws BadParameterException
  {
    super(context);
    helper = new Helper(signatureCalculator, blobSaver, errorListener, messageListener, this);
  }

  /**
   * Constructor used to instantiate QuickMarkView in Pull Mode
   * @param context the application context
   * @param url the URL of the QuickMarkView backoffice, cannot be null or empty
   * @param token the first opaque token, cannot be null or empty
   * @param apiKey the API Key
   * @param signatureCalculator a callback to compute the signature of the timeline blob, cannot be null
   * @param blobSaver a callback handler to save the received blob
   * @param errorListener a callback to be invoked whenever some error occur, cannot be null
   * @param messageListener a callback receiving the log messages
   * @throws BadParameterException
   */
  public QuickMarkView(Context context, String url, String token, String apiKey,
                       SignatureCalculator signatureCalculator, BlobSaver blobSaver,
                       QMErrorListener errorListener, QMMessageListener messageListener) throws BadParameterException
  {
    super(context);
    helper = new Helper(token, apiKey, url, signatureCalculator, blobSaver, errorListener, messageListener, this);
  }

  /** @return the version of this library */
  public static String getVersion() { return VERSION; }

  /**
   * Starts the polling to the QuickMarkView backoffice (Pull Mode only)
   * @throws ForbiddenMethodException
   * @throws StartFailedException
   */
  public void start() throws ForbiddenMethodException, StartFailedException {
    helper.start();
  }

  /**
   * Supplies the next token for authenticating with the backoffice (Pull Mode only)
   * @param token the new token
   * @throws ForbiddenMethodException
   * @throws BadParameterException
   * @throws StartFailedException
   */
  public void setToken(String token) throws ForbiddenMethodException, BadParameterException, StartFailedException {
    helper.setToken(token);
  }

  /**
   * Installs a new timeline blob (Push Mode only)
   * @param blobData the byte[] representation of the entire blob
   * @param enableDTGMode if set to true, then the timeline won't be validated with regards to the validity period
   * @throws BlobParsingException
   * @throws ForbiddenMethodException
   */
  public void updateBlob(byte[] blobData, boolean enableDTGMode) throws BlobParsingException, ForbiddenMethodException {
    helper.updateBlob(blobData, enableDTGMode);
  }

  /** pauses the timeline (and in Pull Mode the request to the backoffice) */
  public void pauseTimeline() { helper.pauseTimeline(); }

  /** resumes the timeline (and in Pull Mode the request to the backoffice) */
  public void resumeTimeline() { helper.resumeTimeline(); }

  /** releases the resources; to be called on exit */
  public void close() { helper.close(); }

  /** @return the surface ID (hash) of the timeline being currently displayed */
  public String getSurfaceId() { return helper.getSurfaceId(); }

  /**
   * Decodes the image on the calling thread and displays it on the UI thread
   * @param data the encoded image of the timeline entry to display
   */
  @Override
  public void updateImageView(byte[] data) {
    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    post(new Runnable() {
      @Override
      public void run() {
        setImageBitmap(bitmap);
      }
    });
  }
}
