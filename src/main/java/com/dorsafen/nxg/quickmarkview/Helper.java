package com.dorsafen.nxg.quickmarkview;

/**
 * <p>This is the main Interface. The developer should not instantiate any other class
 * of this library<p/>
 */
class Helper implements QMErrorListener, BlobReceiver, BlobGetter {
  /**
   * Set only by the pull-mode constructor and null in push mode. Every use is reached only through
   * isPullMode, cancelledRequest or the Core blob getter.
   */
  protected NetworkService networkService;
  private final Core core;

  private boolean hasStarted;
  private boolean enableBandwidthReduction;
  /**
   * Set by onError, onBlobReceived and a restart request that could not be issued, and lets
   * start() and setToken() restart polling after a failure.
   */
  private boolean isErrorOccurred;

  private final boolean isPullMode;
  /**
   * True only when pauseTimeline cancelled a pending request, in which case resumeTimeline
   * reissues it.
   */
  private boolean cancelledRequest;
  private QMErrorListener errorListener;
  private QMMessageListener messageListener;

  /**
   * Constructor used to instantiate Helper in Push Mode
   * @param signatureCalculator a callback to compute the signature of the timeline blob, cannot be null
   * @param blobSaver a callback handler to save the received blob
   * @param errorListener a callback to be invoked whenever some error occur on the helper side
   * @param imageViewUpdater a callback to switch the view on the device
   * @throws BadParameterException
   */
  Helper(SignatureCalculator signatureCalculator, BlobSaver blobSaver, QMErrorListener errorListener,
         QMMessageListener messageListener, ImageViewUpdater imageViewUpdater) throws BadParameterException
  {
    hasStarted = false;
    enableBandwidthReduction = true;
    isErrorOccurred = false;

    if(signatureCalculator == null)
      throw new BadParameterException("signatureCalculator cannot be null");
    if(errorListener == null)
      throw new BadParameterException("errorListener cannot be null");
    if(imageViewUpdater == null)
      throw new BadParameterException("imageViewUpdater cannot be null");

    commonInit("Push Mode", errorListener, messageListener);
    isPullMode = false;
    // Core gets a null blob getter, so push mode never schedules blob fetches.
    core = new Core(messageListener, errorListener, signatureCalculator, blobSaver, imageViewUpdater, null);
  }

  /**
   * Constructor used to instantiate Helper in Pull Mode
   * @param token the first opaque token
   * @param apiKey the API Key
   * @param url the URL that this library should use to contact the QuickMarkView backoffice
   * @param signatureCalculator a callback to compute the signature of the timeline blob, cannot be null
   * @param blobSaver a callback handler to save the received blob
   * @param errorListener a callback to be invoked whenever some error occur on the helper side
   * @param imageViewUpdater a callback to switch the view on the device
   * @throws BadParameterException
   */
  Helper(String token, String apiKey, String url, SignatureCalculator signatureCalculator,
         BlobSaver blobSaver, QMErrorListener errorListener, QMMessageListener messageListener,
         ImageViewUpdater imageViewUpdater) throws BadParameterException
  {
    hasStarted = false;
    enableBandwidthReduction = true;
    isErrorOccurred = false;

    // apiKey is not validated and is passed on as given.
    if((token == null) || (token.isEmpty()))
      throw new BadParameterException("token cannot be null or empty");
    if((url == null) || (url.isEmpty()))
      throw new BadParameterException("url cannot be null or empty");
    if(signatureCalculator == null)
      throw new BadParameterException("signatureCalculator cannot be null");
    if(errorListener == null)
      throw new BadParameterException("errorListener cannot be null");
    if(imageViewUpdater == null)
      throw new BadParameterException("imageViewUpdater cannot be null");

    commonInit("Pull Mode", errorListener, messageListener);
    isPullMode = true;
    // Helper is both blob receiver and error listener, so network results come back through
    // onBlobReceived and onError.
    networkService = new NetworkService(url, token, apiKey, this, messageListener, this);
    // Helper is also the blob getter, so Core's fetch timer calls back into getNewBlob.
    core = new Core(messageListener, errorListener, signatureCalculator, blobSaver, imageViewUpdater, this);
  }

  private void commonInit(String logMsg, QMErrorListener errorListener, QMMessageListener messageListener) {
    this.messageListener = messageListener;
    this.errorListener = errorListener;

    if (messageListener != null) {
      messageListener.onMessage("Helper - " + logMsg);
    }
  }

  /**
   *
   * By calling this method, the player supplies the next token for authenticating with the backoffice
   * This method is only allowed in pull mode; if an error occurred after the helper was started,
   * a new blob request is issued
   * @param token the new QuickMarkView token
   * @throws ForbiddenMethodException
   * @throws BadParameterException
   * @throws StartFailedException
   */
  void setToken(String token) throws ForbiddenMethodException, BadParameterException, StartFailedException {
    if(!this.isPullMode)
      throw new ForbiddenMethodException("call to setToken is forbidden in push mode");

    if((token == null) || (token.isEmpty()))
      throw new BadParameterException("the token string cannot be null or empty");

    networkService.setToken(token);

    // A new token restarts polling only after a started helper has hit an error.
    if(hasStarted && isErrorOccurred) {
      cancelledRequest = false;
      isErrorOccurred = false;
      // The restart request sends no surface ID. If it cannot be issued, the error stays set so a
      // later start() or setToken() retries.
      if(false == networkService.getBlob(null)) {
        isErrorOccurred = true;
        throw new StartFailedException("getBlob failed");
      }
    }
  }

  /**
   * Starts the helper
   *
   * In the pull mode, this method initiates the polling to the QuickMarkView backoffice
   * @throws ForbiddenMethodException
   * @throws StartFailedException
   */
  void start()
      throws ForbiddenMethodException, StartFailedException
  {
    if(!this.isPullMode)
      throw new ForbiddenMethodException("start call forbidden in push mode");

    // A repeated start is ignored while running. After an error it restarts polling from scratch.
    if(hasStarted && !isErrorOccurred) {
      if(messageListener != null) {
            messageListener.onMessage("Helper - ignored call to start(): already started");
      }
      return;
    }

    if(isErrorOccurred) {
      if(messageListener != null) {
        messageListener.onMessage("Helper - start() after an error - restarting");
      }
    }

    cancelledRequest = false;
    isErrorOccurred = false;

    //start
    if(!networkService.getBlob(null)) {
      // The error stays set, so a started helper whose restart failed is not taken as running.
      isErrorOccurred = hasStarted;
      throw new StartFailedException("getBlob failed (internal error)");
    }

    // hasStarted is set only if the first request was issued, so after a failure start may be
    // called again.
    hasStarted = true;
  }

  /**
   * Method, internal to Helper, to PAUSE the execution of a timeline<br/>
   *
   * In Pull Mode, if there was a request to the backoffice, this request is stopped<br/>
   *
   * In any mode, the method pauses the timer controlling the image switch
   */
  void pauseTimeline() {
    core.pauseTimeline();

    if(isPullMode) {
      // The result of cancelRequest decides whether resumeTimeline reissues a request.
      cancelledRequest = networkService.cancelRequest();
    }
  }

  /**
   * Method (internal to Helper) to RESUME the execution of a timeline.
   * Resuming the timeline means in Pull mode restarting the request interaction with QuickMarkView
   * backoffice and in Push mode / and any mode, restarting the timer for controlling when
   * the surface is refreshed with the next image
   */
  void resumeTimeline() {
    core.resumeTimeline();

    if(cancelledRequest) {
      if (messageListener != null)
        messageListener.onMessage("Helper - resumeTimeline: restarting ");
      cancelledRequest = false;
      // Like the fetch timer, the current surface ID is sent only with bandwidth reduction enabled.
      getNewBlob(core.getSurfaceId());
    }
  }

  /**
   * Installs the new timeline blob received in push mode<br/>
   * @param blobData the byte[] representation of the entire blob
   * @param enableDTGMode if set to true, then the timeline won't be validated with regards to the validity period (start issue date, expiration date)
   * @throws BlobParsingException
   * @throws ForbiddenMethodException
   */
  void updateBlob(byte[] blobData, boolean enableDTGMode)
      throws BlobParsingException, ForbiddenMethodException
  {
    if (isPullMode) {
      throw new ForbiddenMethodException("updateBlob call forbidden in pull mode");
    }

    core.updateBlob(blobData, enableDTGMode);
  }

  /**
   * @return the surface ID (hash) of the timeline being currently displayed
   */
  String getSurfaceId() { return core.getSurfaceId(); }

  /**
   * <p>This method is disabling the bandwidth reduction in pull mode<br/>
   * <p/>
   * <p>It is always enabled by default
   * @attention Do not use this method unless QuickMarkView representative advises you to do
   */
  void disableBandwidthReduction() { this.enableBandwidthReduction = false; }

  // internal callbacks

  /**
   * forwarding errors to the outside world
   */
  @Override
  public void onError(Error error, String descr) {
    // Any error marks the helper so that start() or setToken() can restart it.
    isErrorOccurred = true;
    errorListener.onError(error, descr);
  }

  /**
   * This callback is invoked when a blob has been received
   * @param blob the byte[] representation of the entire blob
   */
  @Override
  public void onBlobReceived(byte[] blob) {
    try {
      // Pulled blobs always have validity checks enabled, so valid non-reuse ones are also handed
      // to the blob saver.
      core.updateBlob(blob, false);
    } catch (Exception e) {
      // Core throws before scheduling the next fetch, so polling stops until start or setToken is
      // called.
      isErrorOccurred = true;
      onError(Error.pullModeInvalidBlob, e.getMessage() == null?"parsing failed":e.getMessage());
    }
  }

  /**
   * This callback, implemented by Helper, is invoked by the Core class (and by resumeTimeline) in
   * order to renew the blob
   * @param currentSurfaceId the surface ID of the current timeline, sent only when bandwidth reduction is enabled
   * @return true on success, false otherwise
   */
  @Override
  public boolean getNewBlob(String currentSurfaceId) {
    // With bandwidth reduction disabled, null is sent instead of the surface ID.
    return networkService.getBlob(enableBandwidthReduction?currentSurfaceId: null);
  }

  /**
   * Application shall invoke this method on exit in order to release the resources
   */
  void close() {
    // Pausing first stops the timers and cancels any pending request before the entries are
    // cleared.
    pauseTimeline();

    core.close();
  }
}
