package com.dorsafen.nxg.quickmarkview;

import java.util.ArrayList;

/**
 * <p>This is the main class of the Helper component<p/>
 *
 * <p>It maintains a main reference to the current blob<br/>
 * It manages the timeline and to the image refresh<p/>
 *
 * @attention This class is not intended to be used by external developer (for internal use only)
 */
class Core {
  //user interface
  private final QMMessageListener messageListener;

  //internal error handling
  private final QMErrorListener errorListener;

  //current blob, the mechanism for refreshing the timeline
  private int entryIdx;
  /**
   * Replaced wholesale by updateBlob, and null until the first non-reuse blob is installed.
   */
  private ArrayList<TimelineEntry> timelineEntries;
  /**
   * Passed as previousSurfaceId to each new Blob, but updated only when a blob getter is set. In
   * push mode it therefore stays null, and reuse blobs are rejected.
   */
  private String surfaceId;

  /** one-shot timer to refresh the image */
  private final OneShotTimer refreshImageTimer;

  /** one-shot timer to refresh the timeline */
  private OneShotTimer refreshBlobTimer;

  private final SignatureCalculator signatureCalculator;
  private final BlobSaver blobSaver;
  private final ImageViewUpdater imageViewUpdater;
  private final BlobGetter blobGetter;

  Core(QMMessageListener messageListener, QMErrorListener errorListener,
       SignatureCalculator signatureCalculator, BlobSaver blobSaver,
       ImageViewUpdater imageViewUpdater, BlobGetter blobGetter) throws BadParameterException
  {
    entryIdx = 0;

    if(signatureCalculator == null)
      throw new BadParameterException("signatureCalculator cannot be null");
    if(errorListener == null)
      throw new BadParameterException("errorListener cannot be null");
    if(imageViewUpdater == null)
      throw new BadParameterException("imageViewUpdater cannot be null");

    this.messageListener = messageListener;
    this.errorListener = errorListener;
    this.signatureCalculator = signatureCalculator;
    this.blobSaver = blobSaver;
    this.imageViewUpdater = imageViewUpdater;
    this.blobGetter = blobGetter;

    refreshImageTimer = new OneShotTimer("image", messageListener);

    // refreshBlobTimer stays null without a blob getter, and every use of it is guarded by a null
    // check or by blobGetter.
    if(blobGetter != null)
      refreshBlobTimer = new OneShotTimer("blob", messageListener);
  }

  /** @return the surface ID (hash) of the timeline being currently displayed */
  String getSurfaceId() { return surfaceId; }

  /**
   * Timers are paused only while a non-empty timeline is installed.
   */
  synchronized void pauseTimeline() {
    if((timelineEntries != null) && !timelineEntries.isEmpty()) {
      if (refreshBlobTimer != null)
        refreshBlobTimer.pause();
      if (refreshImageTimer != null)
        refreshImageTimer.pause();
    }
  }

  synchronized void resumeTimeline() {
    if((timelineEntries != null) && !timelineEntries.isEmpty()) {
      if (refreshBlobTimer != null)
        refreshBlobTimer.resume();
      if (refreshImageTimer != null)
        refreshImageTimer.resume();
    }
  }

  /**
   * Handler for timeline refresh timer<br/>
   * It selects the next entry in the timeline entry list<br/>
   * It reschedules a timer for that / the next entry
   */
  synchronized void processNextImage() {
    if(timelineEntries.size() > 0) {
      int newIdx;
      // The index wraps modulo the size, so 3 entries cycle 0,1,2,0. With one entry newIdx equals
      // entryIdx, so no timer is rescheduled and the single image stays.
      newIdx = (entryIdx + 1) % timelineEntries.size();

      if (newIdx != entryIdx) {
        if (messageListener != null) messageListener.onMessage("core - switching to img " + newIdx + " / " + timelineEntries.size());
        entryIdx = newIdx;

        notifySurface();

        scheduleNextImage();
      }
    }
  }

  /** send notification to surface display to switch to the image identified by entryIdx */
  private void notifySurface() {
    if (imageViewUpdater != null) {
      byte[] data = timelineEntries.get(entryIdx).surface;
      imageViewUpdater.updateImageView(data);
    }
  }

  /**
   * start timer for next image in timeline
   */
  private void scheduleNextImage() {
    TimelineEntry entry = timelineEntries.get(entryIdx);
    // Durations are in milliseconds. Values under 1000, including zero or negative ones, become
    // 1000.
    int dur = entry.duration;

    //enforce a minimal display duration of 1s
    if(dur < 1000)
      dur = 1000;

    refreshImageTimer.fireAfter(dur, new RefreshImageTask());
    if(messageListener != null) messageListener.onMessage("core - schedule timer for next image in " + dur + "ms");
  }

  /**
   * Parses the given blob, schedules the next blob refresh (if a blob getter is set)
   * and installs the new timeline
   * @param blobData the byte[] representation of the entire blob
   * @param enableDTGMode if set to true, then the timeline won't be validated with regards to the validity period (start issue date, expiration date)
   * @throws BlobParsingException
   */
  void updateBlob(byte[] blobData, boolean enableDTGMode) throws BlobParsingException {
    Blob blob;
    try {
      // The current surfaceId is handed in so a reuse blob can be matched against the timeline on
      // screen.
      blob = new Blob(blobData, enableDTGMode, surfaceId, signatureCalculator, blobSaver);
      blob.parse();
    } catch (BlobParsingException e) {
      if (messageListener != null) messageListener.onMessage("core.updateBlob - error: " + e.getMessage());
      // Both failure kinds are rethrown as BlobParsingException carrying only the message.
      throw new BlobParsingException(e.getMessage());
    } catch (BadParameterException e) {
      if (messageListener != null) messageListener.onMessage("core.updateBlob - error: " + e.getMessage());
      throw new BlobParsingException(e.getMessage());
    }

    // The next fetch is scheduled before the reuse check, so polling continues for reuse blobs as
    // well.
    if(blobGetter != null) {
      //request new blob
      int dur = blob.getFetchInterval();
      // A fetch interval below 5000 ms, including 0, is raised to 5000.
      if (dur < 5000) dur = 5000;

      surfaceId = blob.getSurfaceId();
      OneShotTimerListener task = new Core.RefreshBlobTask(blobGetter, errorListener, messageListener, surfaceId);

      if (messageListener != null)
        messageListener.onMessage("core - updateBlob - schedule timer for next blob in " + dur + "ms");

      refreshBlobTimer.fireAfter(dur, task);
    }

    //check if the timeline entries have to change
    if(blob.isReusePreviousTimeline()) {
      // A reuse blob leaves the entries, the index and the image timer untouched.
      return;
    }

    //extract the new timeline
    synchronized(this) {
      // Index reset, list swap and first notification happen under the lock so processNextImage
      // never pairs an old index with the new list.
      entryIdx = 0;
      timelineEntries = blob.getTimelineEntries();

      notifySurface();
      // parse rejects non-reuse blobs without entries, so this holds whenever the blob parsed.
      if(timelineEntries.size() > 0)
        scheduleNextImage();
    }
  }

  /** This method must be called just before closing the app in order to free all resources */
  void close() {
    if(timelineEntries != null)
      timelineEntries.clear();
  }

  /**
   * Non-static so the timer callback reaches this Core's processNextImage.
   */
  class RefreshImageTask implements OneShotTimerListener {

    @Override
    public void onTimerElapsed() {
      processNextImage();
    }
  }

  /**
   * Task executed periodically to refresh the timeline from the backoffice
   */
  static class RefreshBlobTask implements OneShotTimerListener {

    private final BlobGetter mBlobGetter;
    private final QMErrorListener mErrorListener;
    private final QMMessageListener mMessageListener;
    private final String mSurfaceId;

    RefreshBlobTask(BlobGetter blobGetter, QMErrorListener errorListener,
                    QMMessageListener messageListener, String surfaceId)
    {
      mBlobGetter = blobGetter;
      mErrorListener = errorListener;
      mMessageListener = messageListener;
      mSurfaceId = surfaceId;
    }

    /**
     * A fetch is rescheduled only when a new blob is parsed. If getNewBlob fails, polling stops
     * here and the failure is reported as networkError.
     */
    @Override
    public void onTimerElapsed() {
      if (mBlobGetter != null) {
        if (false == mBlobGetter.getNewBlob(mSurfaceId)) {
          if (mMessageListener != null)
            mMessageListener.onMessage("core - getNewBlobCb failed: blob won't be refreshed anymore");
          mErrorListener.onError(Error.networkError, "failed to get blob");
        }
      }
    }
  }
}
