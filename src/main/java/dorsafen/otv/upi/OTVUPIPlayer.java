/*
 * Adapts an OTVVideoView to the IOTVUPIPlayer interface. Caller commands such as play, pause,
 * seek, volume and track selection go to the view, and the view's callbacks come back as
 * IOTVUPIEventListener events. setSource reads the OTVUPISource, installs a DRM callback when a
 * license URL is given, and hands the path to the view; the view's prepare, info, error,
 * completion and seek callbacks then drive the load, track, error and end events. A
 * java.util.Timer task posts progress reports to the main looper; it starts on prepare or resume
 * and stops on completion, on stop and, depending on the duration, on pause. Track lists are
 * rebuilt from the view and kept per type in SparseArrays keyed by each track's position in the
 * view's full list, so a per-type index seen by the listener maps back to that position through
 * keyAt.
 */
package dorsafen.otv.upi;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVMediaPlayer;
import dorsafen.otv.sdk.OTVTrackInfo;
import dorsafen.otv.sdk.OTVVideoView;
import dorsafen.otv.sdk.drm.OTVCommonMediaDrmCallback;
import dorsafen.otv.sdk.drm.OTVHttpMediaDrmCallback;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.drm.OTVSSMHttpMediaDrmCallback;
import dorsafen.otv.sdk.utility.ContentTypeHelper;
import dorsafen.otv.upi.IOTVUPIEventListener.TrackInfo;

public class OTVUPIPlayer implements IOTVUPIPlayer {

  private static final String TAG = "OTVUPIPlayer";

  /**
   * Default progress period in milliseconds; 250 ms gives four onProgress reports per second until
   * setProgressUpdateInterval changes it.
   */
  private static final int PROGRESS_TIMER_MS = 250;

  /**
   * Created by the context constructor or supplied by the caller; playback commands and track
   * queries go through it.
   */
  private OTVVideoView mOTVVideoView = null;

  private IOTVUPIEventListener mEventListener;
  private OTVUPISource mSource;
  /**
   * Read only in the prepared listener, so changing it after prepare has no effect until the next
   * source is prepared.
   */
  private boolean mAutoplay = true;
  /**
   * Set by pause, play and setPaused; a true value at prepare time keeps autoplay from starting
   * the view.
   */
  private boolean mIsPaused = false;
  /**
   * Written by setPlaybackRate and by the view's speed-change callback.
   */
  private float mPlaybackRate = 1.0f;
  private float mVolume = 1.0f;
  /**
   * Last per-type selection reported to the listener, with -1 meaning none; the metadata handler
   * reports only indexes that differ from these. The video index starts at 0, so a first update
   * that finds video index 0 active fires no onVideoTrackSelected, while an active text or audio
   * track at index 0 does fire.
   */
  private int mCurrentSubtitleTrackIndex = -1;
  private int mCurrentAudioTrackIndex = -1;
  private int mCurrentVideoTrackIndex = 0;
  /**
   * Period used when the progress task is next scheduled; a running task keeps its old period
   * until startProgressTimer runs again.
   */
  private int mProgressIntervalMs = PROGRESS_TIMER_MS;

  /**
   * Kept so onConfigurationChanged can re-add the view; it is null until setView is called.
   */
  private ViewGroup mContainerView;

  /**
   * Guarded by this object's monitor: startProgressTimer and stopProgressTimer are synchronized,
   * and stop() cancels the Timer inside a synchronized block.
   */
  private Timer mProgressTimer;
  /**
   * Replaced by a fresh task on each start, because a java.util.TimerTask cannot be scheduled
   * again once it has been scheduled or cancelled.
   */
  private volatile TimerTask mProgressTimerTask;

  private static final String DRM_SCHEME_WIDEVINE = "widevine";
  private static final String DRM_SCHEME_PLAYREADY = "playready";
  /**
   * Built by setSource when a license URL is present and cleared by stop; configureDrmCallback
   * expects it to be non-null.
   */
  private OTVCommonMediaDrmCallback mMediaDrmCallback;

  /**
   * Keys are the track's position in the view's full track array. SparseArray keeps its keys
   * sorted, so valueAt order follows that array, and a track's position within each SparseArray is
   * the index the listener sees.
   */
  private SparseArray<OTVTrackInfo> mSubtitleTracks = new SparseArray<>();
  private SparseArray<OTVTrackInfo> mAudioTracks = new SparseArray<>();
  private SparseArray<OTVTrackInfo> mVideoTracks = new SparseArray<>();
  /**
   * Track count at the last metadata update, starting at 0; only a change in this count triggers
   * onTracksChanged.
   */
  private int mTotalTracks;
  private static final String TRACK_FORMAT_TEMPLATE = "Track %d";
  /**
   * Index value that setSelectedTextTrack treats as a request to turn subtitles off.
   */
  private static final int DISABLE_TEXT_TRACK = -1;

  /**
   * Returns true for every code, after forwarding buffering start as onWaiting and the first
   * rendered video frame as onPlaying; stalls are only logged.
   */
  private final MediaPlayer.OnInfoListener mInfoListener = (mp, what, extra) -> {
    switch (what) {
      case MediaPlayer.MEDIA_INFO_BUFFERING_START:
        if (mEventListener != null) {
          mEventListener.onWaiting();
        }
        break;
      case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
        if (mEventListener != null) {
          mEventListener.onPlaying();
        }
        break;
      // playback stalled
      case OTVMediaPlayer.MEDIA_INFO_STALLED:
        OTVLog.e(TAG, "onPlaybackStalled");
        break;

      // Refreshes the per-type arrays first, so the count and active flags below come from the
      // view's current list. Example: a first update with tracks [video, audio, subtitle] moves
      // mTotalTracks from 0 to 3 and fires onTracksChanged, then reports each active selection
      // that differs from its stored index.
      case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
        // use the events to update the tracks information
        updateAllTracks();

        // Check if track has changed.
        if (mTotalTracks != mOTVVideoView.getOTVTrackInfo().length) {
          mTotalTracks = mOTVVideoView.getOTVTrackInfo().length;
          dispatchOnTracksChanged();
        }

        // check what tracks are active and notify
        if (mEventListener != null) {
          // Each getSelected result is a per-type index, or -1 when no track of that type is
          // active.
          int textTrack = getSelected(mSubtitleTracks, 3);
          if (mCurrentSubtitleTrackIndex != textTrack) {
            mCurrentSubtitleTrackIndex = textTrack;
            mEventListener.onTextTrackSelected(textTrack);
          }

          int audioTrack = getSelected(mAudioTracks, 2);
          if (mCurrentAudioTrackIndex != audioTrack) {
            mCurrentAudioTrackIndex = audioTrack;
            mEventListener.onAudioTrackSelected(audioTrack);
          }

          int videoTrack = getSelected(mVideoTracks, 1);
          if (mCurrentVideoTrackIndex != videoTrack) {
            mCurrentVideoTrackIndex = videoTrack;
            mEventListener.onVideoTrackSelected(videoTrack);
          }
        }
        break;
      default:
        OTVLog.d(TAG, "Info listener. what = " + what);
        break;
    }
    return true;
  };

  /**
   * Runs once the view has prepared the source: it refreshes tracks so selection calls have data,
   * reports duration and natural size, then starts the progress task.
   */
  private final MediaPlayer.OnPreparedListener mPreparedListener = xMp -> {
    updateAllTracks();

    if (mEventListener != null) {
      int width = xMp.getVideoWidth();
      int height = xMp.getVideoHeight();
      // Only a width strictly greater than the height counts as landscape: 1920x1080 gives
      // landscape, while a square 1080x1080 or a 0x0 size gives portrait.
      String orientation = (width > height) ? "landscape" : "portrait";

      // player capability flags
      mEventListener.onLoad(xMp.getDuration(),
                            63,
                            new IOTVUPIEventListener.NaturalSize(width, height, orientation));
    }

    startProgressTimer();

    // A pause() or setPaused(true) made before prepare wins over mAutoplay, and the view is not
    // started.
    if (mAutoplay && !mIsPaused) {
      mOTVVideoView.start();
    }
  };

  /**
   * Maps the view's what/extra pair through convert2UPIError and forwards the result; the listener
   * receives the raw pair as well as the mapped code.
   */
  private final MediaPlayer.OnErrorListener mErrorListener = (xMp, xWhat, xExtra) -> {
    OTVUPIError error = convert2UPIError(xWhat, xExtra);
    if (mEventListener != null) {
      mEventListener.onError(error);
    }
    return false;
  };

  /**
   * Completion ends the periodic reports; a later setPaused(false) or a new prepare schedules a
   * fresh task.
   */
  private final MediaPlayer.OnCompletionListener mCompletionListener = xMp -> {
    if (mEventListener != null) {
      mEventListener.onEnd();
    }
    stopProgressTimer();
  };

  /**
   * Both onSeek arguments are the player position read after the seek has completed.
   */
  private final MediaPlayer.OnSeekCompleteListener mSeekCompletionListener = xMp -> {
    if (mEventListener != null) {
      mEventListener.onSeek(xMp.getCurrentPosition(), xMp.getCurrentPosition());
    }
  };

  // Pause/Resume listener
  private final OTVVideoView.OnPlaybackListener mPlayPauseListener = new OTVVideoView.OnPlaybackListener() {
    @Override
    public boolean onPlayback(int event, int extra) {
      OTVLog.i(TAG, "onPlayback event:" + event + ", extra: " + extra);
      // Only play and pause events are forwarded; other event codes are logged and still return
      // true.
      switch (event) {
        // play
        case OTVVideoView.PLAYBACK_EVENT_PLAY:
          OTVLog.i(TAG, "onPlayback play detected.");
          if (mEventListener != null) {
            mEventListener.onPlay();
          }
        break;
        // pause
        case OTVVideoView.PLAYBACK_EVENT_PAUSE:
          OTVLog.i(TAG, "onPlayback paused detected.");
          if (mEventListener != null) {
            mEventListener.onPaused();
          }
        break;
      }
      return true;
    }

    @Override
    public void onPlaybackSpeedChanged(float speed) {
      OTVLog.i(TAG, "onPlaybackSpeedChanged");
      // Keeps mPlaybackRate in step with the rate the view reports.
      mPlaybackRate = speed;
    }
  };

  /**
   * Creates its own view, wires the internal listeners and then loads the source. No event
   * listener can be registered yet, so the onLoadStart from this first setSource reaches no one.
   */
  public OTVUPIPlayer(@NonNull Context xContext, @NonNull OTVUPISource xSource) {
    if (null == mOTVVideoView) {
      mOTVVideoView = new OTVVideoView(xContext);
      setInternalEventListeners();
    }
    setSource(xSource);
  }

  /**
   * Wraps a view the caller already owns; no source is set and the internal listeners are not
   * registered here.
   */
  public OTVUPIPlayer(@NonNull OTVVideoView xOTVVideoView) {
    mOTVVideoView = xOTVVideoView;
  }

  /**
   * With a null Drm the three DRM strings stay empty and no DRM callback is built. An empty source
   * URL leaves the view untouched, but onLoadStart is still sent.
   */
  @Override
  public void setSource(@NonNull OTVUPISource xSource) {
    mSource = xSource;

    String sourceURL = xSource.getSrc();
    OTVUPISource.Drm drm = mSource.getDrm();
    String drmType = "";
    String licenseURL = "";
    String ssmServerURL = "";
    if (drm != null) {
      drmType = drm.getType();
      licenseURL = drm.getLicenseURL();
      ssmServerURL = drm.getSsmServerURL();
    }
    String token = mSource.getToken();
    // A content type of -1 makes setVideoViewWithPath call the one-argument setVideoPath, and
    // getContentTypeString reports it as Unknown.
    int contentType = ContentTypeHelper.getContentTypeFromMime(mSource.getType());

    if (!sourceURL.isEmpty()) {
      if (!licenseURL.isEmpty()) {
        // A non-empty SSM server URL selects the SSM callback, which takes both URLs; otherwise
        // the HTTP callback uses the license URL alone.
        if (!ssmServerURL.isEmpty()) {
          OTVLog.i(TAG, "setDrm setting SSM callback");
          mMediaDrmCallback = new OTVSSMHttpMediaDrmCallback(licenseURL, ssmServerURL, false);
        } else {
          OTVLog.i(TAG, "setDrm setting NON SSM callback");
          mMediaDrmCallback = new OTVHttpMediaDrmCallback(licenseURL);
        }
        // The DRM callback is installed on the view before the path is set, so the view already
        // holds it when setVideoPath is called.
        configureDrmCallback(drmType, token);
      }
      setVideoViewWithPath(sourceURL, contentType);
    }

    if (mEventListener != null) {
      mEventListener.onLoadStart(sourceURL, getContentTypeString(contentType));
    }
  }

  /**
   * Precondition: setSource has assigned mMediaDrmCallback. The scheme name is matched ignoring
   * case. The widevine scheme keeps the callback's default DRM type and the playready scheme
   * switches it, while any other name gets neither a type change nor a Content-Type header. The
   * token is set as a key request property for every scheme.
   */
  private void configureDrmCallback(String xDrmType, String xToken) {
    if (xDrmType.equalsIgnoreCase(DRM_SCHEME_WIDEVINE)) {
      // Nothing
    } else if (xDrmType.equalsIgnoreCase(DRM_SCHEME_PLAYREADY)) {
      OTVLog.i(TAG, "setDrm setting PLAYREADY callback");
      mMediaDrmCallback.setDrmType(OTVMediaDrmCallback.OTV_DRMTYPE_PLAYREADY);
    }

    mMediaDrmCallback.setKeyRequestProperty("nv-authorizations", xToken);

    if (xDrmType.equalsIgnoreCase(DRM_SCHEME_WIDEVINE)) {
      mMediaDrmCallback.setKeyRequestProperty("Content-Type", "application/octet-stream");
    } else if (xDrmType.equalsIgnoreCase(DRM_SCHEME_PLAYREADY)) {
      mMediaDrmCallback.setKeyRequestProperty("Content-Type", "text/xml");
    }
    mOTVVideoView.setMediaDrmCallback(mMediaDrmCallback);
  }

  /**
   * -1 means no known content type, so the view is given only the path; any other value is passed
   * through.
   */
  private void setVideoViewWithPath(String xSourceURL, int xContentType) {
    if (xContentType == -1) {
      mOTVVideoView.setVideoPath(xSourceURL);
    } else {
      mOTVVideoView.setVideoPath(xSourceURL, xContentType);
    }
  }

  @Override
  @NonNull
  public OTVUPISource getSource() {
    return mSource;
  }

  @Override
  public void setEventListener(@NonNull IOTVUPIEventListener xListener) {
    // Replaces any previous listener; events fired before this call, such as the constructor's
    // onLoadStart, are not replayed.
    mEventListener = xListener;
  }

  /**
   * The constructor that takes a context calls this once, right after creating the view.
   */
  private void setInternalEventListeners() {
    mOTVVideoView.setOnInfoListener(mInfoListener);
    mOTVVideoView.setOnPreparedListener(mPreparedListener);
    mOTVVideoView.setOnErrorListener(mErrorListener);
    mOTVVideoView.setOnCompletionListener(mCompletionListener);
    mOTVVideoView.setOnSeekCompleteListener(mSeekCompletionListener);
    // play/pause events
    mOTVVideoView.addEventListener(OTVVideoView.OTV_EVENT_TYPE_PLAYBACK, mPlayPauseListener);
  }

  /**
   * Undoes only the playback-event registration made with addEventListener; the listeners set
   * through the setOn...Listener calls stay in place.
   */
  private void removeInternalEventListeners() {
    mOTVVideoView.removeEventListener(OTVVideoView.OTV_EVENT_TYPE_PLAYBACK, mPlayPauseListener);
  }

  @Override
  public void setView(@NonNull ViewGroup xContainer) {
    // ViewGroup.addView throws if the view already has a parent, so a view placed elsewhere must
    // be detached first. addView also supplies default layout params, which is why getLayoutParams
    // is non-null on the next line.
    mContainerView = xContainer;
    xContainer.addView(mOTVVideoView);
    mOTVVideoView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    mOTVVideoView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
  }

  @Override
  public void detachPlayerView() {
    // Removes the view from whatever parent it has now, which may differ from mContainerView;
    // mContainerView stays set for onConfigurationChanged.
    if (null != mOTVVideoView.getParent()) {
      ViewGroup parent = (ViewGroup) mOTVVideoView.getParent();
      parent.removeView(mOTVVideoView);
    }
  }

  @Override
  public void play() {
    // Clearing the flag lets the prepared listener autoplay if prepare has not happened yet.
    mIsPaused = false;
    mOTVVideoView.start();
  }

  @Override
  public void stop() {
    // Cancels the periodic task first, so no new report is scheduled while the view is stopping.
    stopProgressTimer();
    // The Timer's thread ends here; the next start makes a new Timer.
    synchronized (this) {
      if (null != mProgressTimer) {
        mProgressTimer.cancel();
        mProgressTimer = null;
      }
    }

    // A failure in stopPlayback is logged and swallowed, so the listener still gets onEnd and the
    // DRM callback is still dropped.
    try {
      mOTVVideoView.stopPlayback();
    } catch (Exception e) {
      OTVLog.e(TAG, e.getMessage());
    }

    if (null != mEventListener) {
      mEventListener.onEnd();
    }

    mMediaDrmCallback = null;
  }

  @Override
  public void pause() {
    // The progress task stops only for a positive duration; with a duration of 0 or less, reports
    // keep coming while paused. setPaused(true) tests >= 0 instead, so a duration of exactly 0
    // stops reports there but not here.
    if (mOTVVideoView.getDuration() > 0) {
      stopProgressTimer();
    }

    mIsPaused = true;
    mOTVVideoView.pause();

    if (null != mEventListener) {
      mEventListener.onPaused();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration xConfig) {
    // Check if the view already has a parent
    if (null != mOTVVideoView.getParent()) {
      ViewGroup parent = (ViewGroup) mOTVVideoView.getParent();
      parent.removeView(mOTVVideoView);
    }

    // Requires setView to have run first, since mContainerView is null before that. The view is
    // removed from its parent just before this because addView rejects a child that still has one.
    mContainerView.addView(mOTVVideoView);
  }

  /**
   * Creates the Timer lazily, cancels any task still scheduled, then schedules a new one, so at
   * most one task from this class is scheduled at a time. The period is read from
   * mProgressIntervalMs at this moment.
   */
  private synchronized void startProgressTimer() {
    if (null == mProgressTimer) {
      mProgressTimer = new Timer();
    }
    stopProgressTimer();

    setupProgressTimerTask();
    // The first report comes one interval after scheduling. The task posts each report to the
    // main looper, so onProgress is called on the main thread.
    mProgressTimer.schedule(mProgressTimerTask, mProgressIntervalMs, mProgressIntervalMs);
  }

  /**
   * Only the task is cancelled; the Timer and its thread stay for reuse by the next start, until
   * stop() ends them.
   */
  private synchronized void stopProgressTimer() {
    // With no Timer or no task this only clears the field.
    if (null != mProgressTimer && null != mProgressTimerTask) {
      mProgressTimerTask.cancel();
    }
    mProgressTimerTask = null;
  }

  /**
   * Creates the task that periodically reports the playback progress to the event listener.
   */
  private void setupProgressTimerTask() {
    mProgressTimerTask = new TimerTask() {
      @Override
      public void run() {
        // The Timer's thread may not use the player, so the report is made on the main looper.
        new Handler(Looper.getMainLooper()).post(this::report);
      }

      // Runs on the main thread at each tick and reads the view directly.
      private void report() {
        if (null != mEventListener) {
          int currentPositionMs = mOTVVideoView.getCurrentPosition();
          int currentTimeMs = currentPositionMs;
          int bufferPercentage = mOTVVideoView.getBufferPercentage();
          long seekableStartTimeMs = 0L;
          long seekableEndTimeMs = 0L;
          // Falls back to a 0..0 window when the view returns no range or fewer than two values.
          long seekableRange[] = mOTVVideoView.getSeekableRangeInfo();
          if (seekableRange != null && seekableRange.length >= 2) {
            seekableStartTimeMs = seekableRange[0];
            seekableEndTimeMs = seekableRange[1];
          }
          int durationMs;
          // A non-negative duration is used as is; a negative one is treated as a sliding window.
          // Example: a window of 1,000,000..1,060,000 ms and a position of 30,000 give
          // currentTimeMs 1,030,000 and durationMs 60,000. With no range both ends are 0, so
          // durationMs is 0 and currentTimeMs equals the position.
          if (mOTVVideoView.getDuration() >= 0) {
            durationMs = mOTVVideoView.getDuration();
          } else {
            currentTimeMs += seekableStartTimeMs;
            durationMs = (int) (seekableEndTimeMs - seekableStartTimeMs);
          }
          // The buffer percentage is applied to the chosen duration, so 40 % of 600,000 ms gives
          // 240,000 ms. currentPositionMs stays the raw player position, while currentTimeMs may
          // carry the window offset.
          int bufferedPositionMs = (bufferPercentage * durationMs) / 100;
          mEventListener.onProgress(currentTimeMs, currentPositionMs, bufferedPositionMs, durationMs);
        }
      }
    };
  }

  @Override
  public void setAutoplay(boolean xEnabled) {
    // Takes effect only at the next prepare; calling it after prepare neither starts nor stops
    // playback.
    OTVLog.i(TAG, "set autoplay enabled: " + xEnabled);
    mAutoplay = xEnabled;
  }

  @Override
  public void setPlaybackRate(float xRate) {
    // Records the rate in mPlaybackRate, the same field the view's speed-change callback writes.
    OTVLog.i(TAG, "set playback rate: " + xRate);
    mPlaybackRate = xRate;
  }

  @Override
  public void setVolume(float xVolume) {
    // Sets both channels to the same level and remembers it. Called while muted, it applies the
    // level at once and so ends the mute.
    OTVLog.i(TAG, "set volume: " + xVolume);
    mOTVVideoView.setVolume(xVolume, xVolume);
    mVolume = xVolume;
  }

  @Override
  public void setPaused(boolean xPaused) {
    OTVLog.i(TAG, "set paused: " + xPaused);
    // Pausing matches pause() apart from the duration test. Resuming calls resume() on the view
    // and schedules a fresh progress task.
    if (xPaused) {
      mIsPaused = true;
      mOTVVideoView.pause();
      if (mOTVVideoView.getDuration() >= 0) {
        stopProgressTimer();
      }
      if (null != mEventListener) {
        mEventListener.onPaused();
      }
    } else {
      mIsPaused = false;
      mOTVVideoView.resume();
      startProgressTimer();
    }
  }

  @Override
  public void setMuted(boolean xMuted) {
    OTVLog.i(TAG, "set muted: " + xMuted);
    // Muting zeroes the view's volume without touching mVolume; unmuting goes through setVolume.
    if (xMuted) {
      // keep mVolume so that unmuting restores it
      mOTVVideoView.setVolume(0.0f, 0.0f);
    } else {
      setVolume(mVolume);
    }
  }

  @Override
  public void setProgressUpdateInterval(int xIntervalMs) {
    // Zero and negative values are ignored and the previous interval is kept; a new value applies
    // from the next startProgressTimer.
    if (xIntervalMs > 0) {
      mProgressIntervalMs = xIntervalMs;
    }
  }

  @Override
  public void seek(int xSeekToMs) {
    OTVLog.i(TAG, "seek to: " + xSeekToMs + " ms");
    // Completion is reported through the seek-complete listener as onSeek, not by this method.
    mOTVVideoView.seekTo(xSeekToMs);
  }

  @Override
  public void addTextTrack(String xUrl, String xMimeType, String xLanguage) {
    OTVLog.i(TAG, "add text track: " + xMimeType + ", lang: " + xLanguage);
    // The added track joins the per-type arrays only when updateAllTracks next runs, on prepare or
    // on a metadata update.
    mOTVVideoView.addSubtitleSource(xUrl, xMimeType, xLanguage);
  }

  @Override
  public void setSelectedTextTrack(int xIndex) {
    // Deselects the track at the last reported subtitle index, mapped back to its full-list
    // position with keyAt; if no subtitle is recorded as active, nothing happens.
    // mCurrentSubtitleTrackIndex itself changes only when the metadata handler sees the new state.
    if (xIndex == DISABLE_TEXT_TRACK) {
      OTVLog.i(TAG, "deselect track will deactivate track index: " + mCurrentSubtitleTrackIndex);
      if (mCurrentSubtitleTrackIndex >= 0 && mCurrentSubtitleTrackIndex < mSubtitleTracks.size()) {
        mOTVVideoView.deselectTrack(mSubtitleTracks.keyAt(mCurrentSubtitleTrackIndex));
      }
    } else {
      OTVLog.i(TAG, "select track index for text from subtitle array : " + xIndex);
      // Maps a per-type index to its full-list position. With tracks [video, audio, subtitle,
      // subtitle] the subtitle keys are {2, 3}, so index 1 selects position 3. Out-of-range
      // indexes are ignored.
      if (xIndex >= 0 && xIndex < mSubtitleTracks.size()) {
        mOTVVideoView.selectTrack(mSubtitleTracks.keyAt(xIndex));
      }
    }
  }

  @Override
  public void setSelectedVideoTrack(int xIndex) {
    String selectedTrack = "select track index for video from video tracks array : " + xIndex;
    OTVLog.i(TAG, "Selected track: " + selectedTrack);
    // Uses the same keyAt mapping as for text tracks; an index outside the video array is ignored.
    if (xIndex >= 0 && xIndex < mVideoTracks.size()) {
      mOTVVideoView.selectTrack(mVideoTracks.keyAt(xIndex));
    }
  }

  @Override
  public void setSelectedAudioTrack(int xIndex) {
    String selectedTrack = "select track index for audio from audiotracks array : " + xIndex;
    OTVLog.i(TAG, "Selected track: " + selectedTrack);
    // Out-of-range indexes are ignored; keyAt turns the audio index into the track's position in
    // the full list.
    if (xIndex >= 0 && xIndex < mAudioTracks.size()) {
      mOTVVideoView.selectTrack(mAudioTracks.keyAt(xIndex));
    }
  }

  /**
   * Returns the per-type index of the first active track of the given type, scanning in key order.
   * It returns -1 if none is active or the array is empty.
   */
  private int getSelected(SparseArray<OTVTrackInfo> xTracks, int xTrackType) {
    for (int index = 0 ; index < xTracks.size(); index++) {
      OTVTrackInfo track = xTracks.valueAt(index);
      if (track.isActive() && track.getTrackType() == xTrackType) {
        return index;
      }
    }
    return -1;
  }

  /**
   * Each array is replaced by a new one, so per-type indexes refer to the new lists once this has
   * run.
   */
  public void updateAllTracks() {
    // track types: 3 = subtitle, 2 = audio, 1 = video
    mSubtitleTracks = getTracks(3);
    mAudioTracks = getTracks(2);
    mVideoTracks = getTracks(1);
  }

  /**
   * Each match is stored under its position in the full array, which selectTrack and deselectTrack
   * later receive; a type with no tracks yields an empty array.
   */
  private SparseArray<OTVTrackInfo> getTracks(int xMediaType) {
    // cycle through all the tracks
    OTVTrackInfo[] allTracks = mOTVVideoView.getOTVTrackInfo();

    // create the tracks array for the requested type
    SparseArray<OTVTrackInfo> tracks = new SparseArray<>();
    for (int index = 0; index < allTracks.length; index++) {
      OTVTrackInfo track = allTracks[index];

      // evaluate the type
      if (track.getTrackType() == xMediaType) {
        tracks.put(index, track);
        OTVLog.d(TAG, String.format("Added track for index %d", index));
      }
    }
    return tracks;
  }

  /**
   * List positions match the per-type indexes used by the setSelected methods and by getSelected,
   * since all of them walk the SparseArrays in the same order.
   */
  private void dispatchOnTracksChanged() {
    List<TrackInfo> textTracksArray = makeTextTracks();
    List<TrackInfo> audioTracksArray = makeAudioTracks();
    List<TrackInfo> videoTracksArray = makeVideoTracks();

    // dispatch
    if (mEventListener != null) {
      mEventListener.onTracksChanged(textTracksArray, audioTracksArray, videoTracksArray);
    }
  }

  /**
   * Builds the listener entries in SparseArray order and passes the per-type index, so unnamed
   * tracks get a numbered name.
   */
  List<IOTVUPIEventListener.TrackInfo> makeTextTracks() {
    List<TrackInfo> tracksList = new ArrayList<>();
    for (int index = 0; index < mSubtitleTracks.size(); index++) {
      OTVTrackInfo track = mSubtitleTracks.valueAt(index);
      TrackInfo trackInfo = parseTextTrack(track, index);
      tracksList.add(trackInfo);
    }
    return tracksList;
  }

  List<TrackInfo> makeAudioTracks() {
    List<TrackInfo> tracksList = new ArrayList<>();
    for (int index = 0; index < mAudioTracks.size(); index++) {
      OTVTrackInfo track = mAudioTracks.valueAt(index);
      TrackInfo trackInfo = parseAudioTrack(track, index);
      tracksList.add(trackInfo);
    }
    return tracksList;
  }

  List<TrackInfo> makeVideoTracks() {
    List<TrackInfo> tracksList = new ArrayList<>();
    for (int index = 0; index < mVideoTracks.size(); index++) {
      OTVTrackInfo track = mVideoTracks.valueAt(index);
      TrackInfo trackInfo = parseVideoTrack(track, index);
      tracksList.add(trackInfo);
    }
    return tracksList;
  }

  /**
   * Unnamed tracks become "Track n" with a one-based n, so per-type index 0 gives "Track 1".
   * Locale.ENGLISH keeps the digits fixed whatever the device locale. Characteristics are
   * lower-cased and split on commas without trimming, so "SDH, Forced" gives ["sdh", " forced"].
   */
  private TrackInfo parseTextTrack(OTVTrackInfo xTrackInfo, int xIndex) {
    final String characteristics = xTrackInfo.getCharacteristics().toLowerCase();
    String[] characteristicsArray = {};
    String displayTrackName;

    if (xTrackInfo.getName().isEmpty()) {
      displayTrackName = String.format(Locale.ENGLISH, TRACK_FORMAT_TEMPLATE, xIndex + 1);
    } else {
      displayTrackName = xTrackInfo.getName();
    }

    if (!characteristics.isEmpty()) {
      characteristicsArray =
              characteristics.split(",");
    }

    // map the SDK text encoding type to the UPI one
    int encodeType;
    // SDK encode codes outside 0..6 map to TRACK_ENCODING_TYPE_UNKNOWN.
    switch (xTrackInfo.getEncodeType()) {
      case 0:
        encodeType = TrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_DVB_BITMAP;
        break;
      case 1:
        encodeType = TrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_EIA_608;
        break;
      case 2:
        encodeType = TrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_EIA_708;
        break;
      case 3:
        encodeType = TrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_ID3;
        break;
      case 4:
        encodeType = TrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_WEBVTT;
        break;
      case 5:
        encodeType = TrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_SRT;
        break;
      case 6:
        encodeType = TrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_SMPTE;
        break;
      default:
        encodeType = TrackInfo.TRACK_ENCODING_TYPE_UNKNOWN;
    }

    return new TrackInfo(xTrackInfo.getLanguage(), displayTrackName, encodeType, characteristicsArray);
  }

  private TrackInfo parseAudioTrack(OTVTrackInfo xTrackInfo, int xIndex) {
    final String characteristics = xTrackInfo.getCharacteristics().toLowerCase();
    String displayTrackName;

    if (xTrackInfo.getName().isEmpty()) {
      displayTrackName = String.format(Locale.ENGLISH, TRACK_FORMAT_TEMPLATE, xIndex + 1);
    } else {
      displayTrackName = xTrackInfo.getName();
    }

    String[] characteristicsArray = {};
    if (!characteristics.isEmpty()) {
      // Only a characteristics string that is exactly the describes-video value is kept, as a
      // one-element array. A list such as "public.accessibility.describes-video,x", or any other
      // value, yields an empty array.
      if (characteristics.equalsIgnoreCase("public.accessibility.describes-video")) {
        characteristicsArray = new String[]{"public.accessibility.describes-video"};
      }
    }

    // map the SDK audio encoding type to the UPI one
    int encodeType;
    // Codes outside 0..3 map to TRACK_ENCODING_TYPE_UNKNOWN.
    switch (xTrackInfo.getEncodeType()) {
      case 0:
        encodeType = TrackInfo.AUDIO_TRACK_ENCODING_TYPE_AAC;
        break;
      case 1:
        encodeType = TrackInfo.AUDIO_TRACK_ENCODING_TYPE_AC3;
        break;
      case 2:
        encodeType = TrackInfo.AUDIO_TRACK_ENCODING_TYPE_MPEG;
        break;
      case 3:
        encodeType = TrackInfo.AUDIO_TRACK_ENCODING_TYPE_DTS;
        break;
      default:
        encodeType = TrackInfo.TRACK_ENCODING_TYPE_UNKNOWN;
    }

    return new TrackInfo(xTrackInfo.getLanguage(), displayTrackName, encodeType, characteristicsArray);

  }

  /**
   * Video entries always carry an empty characteristics array and use the same "Track n" fallback
   * as text and audio.
   */
  private TrackInfo parseVideoTrack(OTVTrackInfo xTrackInfo, int xIndex) {
    String displayTrackName;

    if (xTrackInfo.getName().isEmpty()) {
      displayTrackName = String.format(Locale.ENGLISH, TRACK_FORMAT_TEMPLATE, xIndex + 1);
    } else {
      displayTrackName = xTrackInfo.getName();
    }

    // map the SDK video encoding type to the UPI one
    int encodeType = 0;
    // Codes other than 0 and 1 map to TRACK_ENCODING_TYPE_UNKNOWN.
    switch (xTrackInfo.getEncodeType()) {
      case 0:
        encodeType = TrackInfo.VIDEO_TRACK_ENCODING_TYPE_AVC;
        break;
      case 1:
        encodeType = TrackInfo.VIDEO_TRACK_ENCODING_TYPE_HEVC;
        break;
      default:
        encodeType = TrackInfo.TRACK_ENCODING_TYPE_UNKNOWN;
    }

    return new TrackInfo(xTrackInfo.getLanguage(), displayTrackName, encodeType, new String[0]);
  }


  /**
   * Used only for onLoadStart; -1 and any other unmapped type read as "Unknown".
   */
  private String getContentTypeString(int xType) {
    switch (xType) {
      case 0:
        return "HLS";
      case 1:
        return "DASH";
      case 2:
        return "MP4";
      default:
        return "Unknown";
    }
  }

  /**
   * The result keeps the raw pair alongside the mapped code and message. Example: what
   * MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO gives ERROR_SOURCE_NOT_FOUND, while what
   * MEDIA_ERROR_SERVER_DIED matches directly and gives ERROR_UNKNOWN. An unmatched code falls
   * through to ERROR_MEDIA_UNKNOWN.
   */
  private OTVUPIError convert2UPIError(int xWhat, int xExtra) {
    int errorCode;
    String errorMsg;
    // Source failures come as MEDIA_ERROR_UNKNOWN with their code in extra, as MediaPlayer reports
    // them; the SDK's own codes come in what.
    switch (xWhat == MediaPlayer.MEDIA_ERROR_UNKNOWN ? xExtra : xWhat) {
      case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
        errorCode = OTVUPIError.ERROR_UNKNOWN;
        errorMsg = "Unknown error";
        break;

      case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
        errorCode = OTVUPIError.ERROR_MEDIA_INVALID_STREAM_FORMAT;
        errorMsg = "Stream format not valid for progressive playback";
        break;

      case MediaPlayer.MEDIA_ERROR_IO:
        errorCode = OTVUPIError.ERROR_SOURCE_NOT_FOUND;
        errorMsg = "Source not found";
        break;

      case MediaPlayer.MEDIA_ERROR_MALFORMED:
        errorCode = OTVUPIError.ERROR_SOURCE_MANIFEST_ERROR;
        errorMsg = "Manifest error";
        break;

      case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
        errorCode = OTVUPIError.ERROR_NETWORK_RESPONSE_TIMEOUT;
        errorMsg = "Network response timeout";
        break;

      case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
        errorCode = OTVUPIError.ERROR_SOURCE_NOT_SUPPORTED;
        errorMsg = "Source is not supported";
        break;

      case OTVMediaPlayer.MEDIA_ERROR_OPY_DRM_DECRYPTION_FAILURE:
        errorCode = OTVUPIError.ERROR_DRM_CONTENT_DECRYPTION;
        errorMsg = "Content Decryption error";
        break;

      case OTVMediaPlayer.MEDIA_ERROR_LICENSE_SCHEME_DATA_FAILURE:
        errorCode = OTVUPIError.ERROR_DRM_LICENSE_DATA_ERROR;
        errorMsg = "DRM Scheme data missing";
        break;

      case OTVMediaPlayer.MEDIA_ERROR_LICENSE_SESSION_FAILURE:
        errorCode = OTVUPIError.ERROR_DRM_INSTANCE_CREATION_FAILURE;
        errorMsg = "DRM license session failure";
        break;

      case OTVMediaPlayer.MEDIA_ERROR_LICENSE_KEY_EXPIRED:
        errorCode = OTVUPIError.ERROR_DRM_LICENSE_EXPIRED;
        errorMsg = "License key expired";
        break;

      case OTVMediaPlayer.MEDIA_ERROR_LICENSE_DRM_SESSION_FAILURE:
        errorCode = OTVUPIError.ERROR_DRM_MANAGEMENT_NON_SPECIFIED;
        errorMsg = "Non-specified DRM session failure";
        break;

      case OTVMediaPlayer.MEDIA_ERROR_DECODER_ERROR:
        errorCode = OTVUPIError.ERROR_MEDIA_DEMUX_DECODE_ERROR;
        errorMsg = "Decoder error";
        break;

      case OTVMediaPlayer.MEDIA_ERROR_OPY_DRM_NOT_SUPPORTED:
        errorCode = OTVUPIError.ERROR_DRM_TYPE_NOT_SUPPORTED;
        errorMsg = "DRM type not supported";
        break;

      case OTVMediaPlayer.MEDIA_ERROR_PROVISION:
        errorCode = OTVUPIError.ERROR_DRM_PROVISIONING;
        errorMsg = "Provisioning error";
        break;

      case OTVMediaPlayer.MEDIA_ERROR_SSP:
        errorCode = OTVUPIError.ERROR_DRM_MANAGEMENT_SSP;
        errorMsg = "SSP error";
        break;
      case OTVMediaPlayer.MEDIA_ERROR_OPY_SSM_TEARDOWN_FAILURE:
        errorCode = OTVUPIError.ERROR_SSM_TEARDOWN;
        errorMsg = "SSM TearDown error";
        break;
      case OTVMediaPlayer.MEDIA_ERROR_OPY_SSM_SETUP_FAILURE:
        errorCode = OTVUPIError.ERROR_SSM_SETUP;
        errorMsg = "SSM Setup error";
        break;
      case OTVMediaPlayer.MEDIA_ERROR_CONNECT:
        errorCode = OTVUPIError.ERROR_DRM_MANAGEMENT_CONNECT;
        errorMsg = "CONNECT error";
        break;
      default:
        errorCode = OTVUPIError.ERROR_MEDIA_UNKNOWN;
        errorMsg = "Unknown media error";
    }

    return new OTVUPIError(errorCode, xWhat, xExtra, errorMsg);
  }

  /**
   * Registers the caller's listener for the view's size-change event; pass the same instance to
   * removeOnVideoSizeChangedListener to unregister it.
   */
  public void addOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
    // video size changed events
    mOTVVideoView.addEventListener(OTVVideoView.OTV_EVENT_TYPE_VIDEO_SIZE_CHANGED, listener);
  }

  public void removeOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
    mOTVVideoView.removeEventListener(OTVVideoView.OTV_EVENT_TYPE_VIDEO_SIZE_CHANGED, listener);
  }
}
