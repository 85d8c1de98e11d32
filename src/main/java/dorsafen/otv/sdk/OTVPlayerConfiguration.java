package dorsafen.otv.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds configuration parameters for the player, grouped by area (ABR, HTTP data source, live
 * start, track selection, buffering, live playback and experimental features).
 */
public final class OTVPlayerConfiguration implements Parcelable {
  /**
   * Shared default for both fallback bounds. With the minimum equal to the maximum, the fallback
   * range is the single speed 1.00.
   */
  private static final float DEFAULT_FALLBACK_PLAYBACK_SPEED = 1.00f;
  /**
   * Represents an unset or unknown playback rate. */
  public static final float RATE_UNSET = -Float.MAX_VALUE;
  /**
   * Represents an unset time or duration. Equivalent to {@code Long.MIN_VALUE + 1}.
   */
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;

  /**
   * Configuration parameters for the ABR logic.
   */
  public static final class OTVAbrConfiguration {
    /**
     * The minimum duration of buffered media, in milliseconds, required before a switch to a
     * higher quality format is considered.
     */
    public final int minDurationForQualityIncreaseMs;
    /**
     * The maximum duration of buffered media, in milliseconds, up to which a switch to a lower
     * quality format is considered.
     */
    public final int maxDurationForQualityDecreaseMs;
    /**
     * The minimum duration of media, in milliseconds, that must be retained when discarding
     * buffered media.
     */
    public final int minDurationToRetainAfterDiscardMs;
    /**
     * The fraction of the available bandwidth that the ABR logic should use for selecting a track.
     */
    public final float bandwidthFraction;
    /**
     * The fraction of the buffered duration to the live edge used when considering a switch to a
     * higher quality format.
     */
    public final float bufferedFractionToLiveEdgeForQualityIncrease;

    /**
     * Only the outer class creates this group, from a Builder. The values are copied, so the group
     * does not change when the builder does.
     */
    private OTVAbrConfiguration(OTVPlayerConfiguration.Builder builder) {
      minDurationForQualityIncreaseMs = builder.minDurationForQualityIncreaseMs;
      maxDurationForQualityDecreaseMs = builder.maxDurationForQualityDecreaseMs;
      minDurationToRetainAfterDiscardMs = builder.minDurationToRetainAfterDiscardMs;
      bandwidthFraction = builder.bandwidthFraction;
      bufferedFractionToLiveEdgeForQualityIncrease =
          builder.bufferedFractionToLiveEdgeForQualityIncrease;
    }
  }

  /**
   * Configuration parameters relating to HTTP data source behavior.
   */
  public static final class OTVHttpDataSourceConfiguration {
    /**
     * Whether cross-protocol redirects (i.e. redirects from HTTP to HTTPS and vice versa) are
     * enabled.
     */
    public final boolean allowCrossProtocolRedirects;
    /**
     * On connection, timeout milliseconds for opening data source.
     */
    public final int connectTimeoutMillis;
    /**
     * On connection, timeout milliseconds for reading data.
     */
    public final int readTimeoutMillis;
    /**
     * Minimum number of times to retry loading data prior to propagating the error.
     */
    public final int minimumLoadableRetryCount;

    /**
     * Copies the HTTP settings as set on the builder. The two timeouts are in milliseconds.
     */
    private OTVHttpDataSourceConfiguration(OTVPlayerConfiguration.Builder builder) {
      connectTimeoutMillis = builder.connectTimeoutMillis;
      readTimeoutMillis = builder.readTimeoutMillis;
      allowCrossProtocolRedirects = builder.allowCrossProtocolRedirects;
      minimumLoadableRetryCount = builder.minimumLoadableRetryCount;
    }
  }

  /**
   * Configuration parameters for DASH live streams.
   */
  public static final class OTVDashLiveStartConfiguration {
    /**
     * How many milliseconds of media will be configured when starting to play a live stream.
     *
     * <p>This only has an effect for DASH streams.
     */
    public final long livePresentationDelayMs;
    /**
     * Whether {@link #livePresentationDelayMs} overrides the value specified in the DASH media
     * manifest.
     */
    public final boolean livePresentationDelayOverridesManifest;

    /**
     * The delay may still be TIME_UNSET here, and it is copied unchanged.
     */
    private OTVDashLiveStartConfiguration(OTVPlayerConfiguration.Builder builder) {
      livePresentationDelayMs = builder.livePresentationDelayMs;
      livePresentationDelayOverridesManifest = builder.livePresentationDelayOverridesManifest;
    }
  }

  /**
   * Configuration parameters for HLS live streams.
   */
  public static final class OTVHlsLiveStartConfiguration {
    /**
     * How many segments from the end of the stream that playback will start. The larger the value,
     * the farther back from the live edge that playback will start.
     *
     * <p>This only has an effect for HLS streams.
     */
    public final int startSegmentIndex;

    /**
     * Holds a single int. The default of 3 counts segments back from the end of the stream.
     */
    private OTVHlsLiveStartConfiguration(OTVPlayerConfiguration.Builder builder) {
      startSegmentIndex = builder.startSegmentIndex;
    }
  }

  /**
   * Configuration parameters for the track selector. These configuration parameters relate to
   * audio and video format selection.
   */
  public static final class OTVTrackSelectorConfiguration {
    /**
     * Maximum allowed video width.
     **/
    public final int maxVideoWidth;
    /**
     * Maximum allowed video height.
     **/
    public final int maxVideoHeight;
    /**
     * Minimum allowed video width.
     **/
    public final int minVideoWidth;
    /**
     * Minimum allowed video height.
     **/
    public final int minVideoHeight;
    /**
     * Maximum allowed video frame rate.
     **/
    public final int maxVideoFrameRate;
    /**
     * Minimum allowed video frame rate.
     **/
    public final int minVideoFrameRate;
    /**
     * Maximum allowed video bitrate.
     **/
    public final int maxVideoBitrate;
    /**
     * Minimum allowed video bitrate.
     **/
    public final int minVideoBitrate;
    /**
     * Maximum allowed audio channel count.
     **/
    public final int maxAudioChannelCount;
    /**
     * Maximum allowed audio bitrate.
     **/
    public final int maxAudioBitrate;
    /**
     * Whether to exceed audio constraints when no selection can be made otherwise.
     **/
    public final boolean exceedAudioConstraintsIfNecessary;
    /**
     * Whether to allow adaptive audio selections with mixed MIME types.
     **/
    public final boolean allowAudioMixedMimeTypeAdaptiveness;
    /**
     * Whether to allow adaptive audio selections with mixed sample rates.
     **/
    public final boolean allowAudioMixedSampleRateAdaptiveness;
    /**
     * Whether to allow adaptive audio selections with mixed channel counts.
     **/
    public final boolean allowAudioMixedChannelCountAdaptiveness;

    /**
     * Copies the track limits as set. Nothing here checks that each minimum stays at or below its
     * maximum.
     */
    private OTVTrackSelectorConfiguration(OTVPlayerConfiguration.Builder builder) {
      maxVideoWidth = builder.maxVideoWidth;
      maxVideoHeight = builder.maxVideoHeight;
      minVideoWidth = builder.minVideoWidth;
      minVideoHeight = builder.minVideoHeight;
      maxVideoFrameRate = builder.maxVideoFrameRate;
      minVideoFrameRate = builder.minVideoFrameRate;
      maxVideoBitrate = builder.maxVideoBitrate;
      minVideoBitrate = builder.minVideoBitrate;
      maxAudioChannelCount = builder.maxAudioChannelCount;
      maxAudioBitrate = builder.maxAudioBitrate;
      exceedAudioConstraintsIfNecessary = builder.exceedAudioConstraintsIfNecessary;
      allowAudioMixedMimeTypeAdaptiveness = builder.allowAudioMixedMimeTypeAdaptiveness;
      allowAudioMixedSampleRateAdaptiveness = builder.allowAudioMixedSampleRateAdaptiveness;
      allowAudioMixedChannelCountAdaptiveness = builder.allowAudioMixedChannelCountAdaptiveness;
    }
  }

  /**
   * Configuration parameters for buffering. These parameters configure the amounts of/conditions
   * for buffering.
   **/
  public static final class OTVBufferingControlConfiguration {
    /**
     * The minimum duration of media that the player will attempt to ensure is buffered at all times,
     * in milliseconds.
     **/
    public final int minBufferMs;
    /**
     * The maximum duration of media that the player will attempt to buffer, in milliseconds.
     **/
    public final int maxBufferMs;
    /**
     * The duration of media that must be buffered for playback to start or resume following a user
     * action such as a seek, in milliseconds.
     **/
    public final int bufferForPlaybackMs;
    /**
     * The duration of media that must be buffered for playback to resume after a rebuffer,
     * in milliseconds.
     **/
    public final int bufferForPlaybackAfterRebufferMs;

    /**
     * Copies the buffer durations as set. With the defaults, the minimum and maximum are both
     * 50000 ms.
     */
    private OTVBufferingControlConfiguration(OTVPlayerConfiguration.Builder builder) {
      minBufferMs = builder.minBufferMs;
      maxBufferMs = builder.maxBufferMs;
      bufferForPlaybackMs = builder.bufferForPlaybackMs;
      bufferForPlaybackAfterRebufferMs = builder.bufferForPlaybackAfterRebufferMs;
    }
  }

  /**
   * Configuration parameters for live playback offsets and speeds.
   */
  public static final class OTVLiveConfiguration {
    /**
     * The target offset to keep between media live-edge and player's buffer, in milliseconds.
     **/
    public final long liveTargetOffsetMs;
    /**
     * The minimum offset to keep between media live-edge and player's buffer, in milliseconds.
     **/
    public final long liveMinOffsetMs;
    /**
     * The maximum offset to keep between media live-edge and player's buffer, in milliseconds.
     **/
    public final long liveMaxOffsetMs;
    /**
     * The minimum playback speed that the player is allowed to apply to keep the position at the
     * target offset, for live playbacks.
     **/
    public final float liveMinPlaybackSpeed;
    /**
     * The maximum playback speed that the player is allowed to apply to keep the position at the
     * target offset, for live playbacks.
     **/
    public final float liveMaxPlaybackSpeed;

    /**
     * Unset offsets hold TIME_UNSET and unset speeds hold RATE_UNSET. Readers must test for those
     * values before using them.
     */
    private OTVLiveConfiguration(OTVPlayerConfiguration.Builder builder) {
      liveTargetOffsetMs = builder.liveTargetOffsetMs;
      liveMinOffsetMs = builder.liveMinOffsetMs;
      liveMaxOffsetMs = builder.liveMaxOffsetMs;
      liveMinPlaybackSpeed = builder.liveMinPlaybackSpeed;
      liveMaxPlaybackSpeed = builder.liveMaxPlaybackSpeed;
    }
  }

  /**
   * Configuration parameters for live playback speed control.
   */
  public static final class OTVLivePlaybackSpeedControl {
    /**
     * The fallback playback speed range, used when no live playback speed range is available.
     **/
    public final float fallbackMinPlaybackSpeed;
    /**
     * Upper bound of the fallback range described on the field above. It is paired with
     * fallbackMinPlaybackSpeed and defaults to the same 1.00.
     */
    public final float fallbackMaxPlaybackSpeed;
    /**
     * The minimum interval between playback speed changes, in milliseconds.
     **/
    public final long minUpdateIntervalMs;
    /**
     * The calculated target playback speed is equal to
     * {@code 1.0f + proportionalControlFactor * (current-live-offset - target-live-offset)}.
     * This determines how aggressively the speed is changed in order to align to the target live
     * offset.
     **/
    public final float proportionalControlFactor;
    /**
     * The maximum live offset error, in milliseconds, for which the unit playback speed is kept.
     **/
    public final long maxLiveOffsetErrorMsForUnitSpeed;
    /**
     * While catching up with the target live offset, this is the step size for increasing the target
     * offset if a rebuffer occurs.
     **/
    public final long targetLiveOffsetIncrementOnRebufferMs;
    /**
     * The minimum smoothing factor used when estimating the smallest possible live offset.
     **/
    public final float minPossibleLiveOffsetSmoothingFactor;

    /**
     * Copies the speed control settings as set. With the defaults, the fallback minimum and
     * maximum are both 1.00.
     */
    private OTVLivePlaybackSpeedControl(OTVPlayerConfiguration.Builder builder) {
      fallbackMinPlaybackSpeed = builder.fallbackMinPlaybackSpeed;
      fallbackMaxPlaybackSpeed = builder.fallbackMaxPlaybackSpeed;
      minUpdateIntervalMs = builder.minUpdateIntervalMs;
      proportionalControlFactor = builder.proportionalControlFactor;
      maxLiveOffsetErrorMsForUnitSpeed = builder.maxLiveOffsetErrorMsForUnitSpeed;
      targetLiveOffsetIncrementOnRebufferMs = builder.targetLiveOffsetIncrementOnRebufferMs;
      minPossibleLiveOffsetSmoothingFactor = builder.minPossibleLiveOffsetSmoothingFactor;
    }
  }

  /**
   * Configuration parameters for experimental features.
   */
  public static final class OTVExperimentalConfiguration {
    /**
     * Experimental. Whether to enable asynchronous buffer queueing to
     * {@link android.media.MediaCodec} instances.
     */
    public final boolean enableAsynchronousBufferQueueing;
    /**
     * Experimental. Whether to force the asynchronous queueing synchronization workaround.
     */
    public final boolean forceAsyncQueueingSynchronizationWorkaround;
    /**
     * Experimental. Whether to enable synchronizing codec interactions with asynchronous buffer
     * queueing.
     */
    public final boolean enableSynchronizeCodecInteractionsWithQueueing;

    /**
     * Copies the three experimental flags, which are all false by default.
     */
    private OTVExperimentalConfiguration(OTVPlayerConfiguration.Builder builder) {
      enableAsynchronousBufferQueueing = builder.enableAsynchronousBufferQueueing;
      forceAsyncQueueingSynchronizationWorkaround =
          builder.forceAsyncQueueingSynchronizationWorkaround;
      enableSynchronizeCodecInteractionsWithQueueing =
          builder.enableSynchronizeCodecInteractionsWithQueueing;
    }
  }

  /** ABR related configuration. */
  public final OTVAbrConfiguration abr;
  /** HTTP data source related configuration. */
  public final OTVHttpDataSourceConfiguration httpDataSource;
  /** DASH live start related configuration. */
  public final OTVDashLiveStartConfiguration dashLiveStart;
  /** HLS live start related configuration. */
  public final OTVHlsLiveStartConfiguration hlsLiveStart;
  /** Track selector configuration. */
  public final OTVTrackSelectorConfiguration trackSelector;
  /** Buffering control configuration. */
  public final OTVBufferingControlConfiguration bufferingControl;
  /** Live configuration. */
  public final OTVLiveConfiguration liveConfiguration;
  /** Live playback speed control related configuration. */
  public final OTVLivePlaybackSpeedControl livePlaybackSpeedControl;
  /** Experimental configuration. */
  public final OTVExperimentalConfiguration experimentalConfiguration;

  /**
   * Returns a {@link Builder} initialized with the values of this instance.
   */
  public Builder buildUpon() {
    // Returns a separate Builder holding copies of all values. Changing it never affects this
    // instance, whose groups hold only final primitive fields.
    return new Builder(this);
  }

  /**
   * Every group is filled from the same builder in one pass, so an instance is a consistent
   * snapshot. Setter calls made on the builder afterwards do not reach it.
   */
  private OTVPlayerConfiguration(OTVPlayerConfiguration.Builder builder) {
    abr = new OTVAbrConfiguration(builder);
    httpDataSource = new OTVHttpDataSourceConfiguration(builder);
    dashLiveStart = new OTVDashLiveStartConfiguration(builder);
    hlsLiveStart = new OTVHlsLiveStartConfiguration(builder);
    trackSelector = new OTVTrackSelectorConfiguration(builder);
    bufferingControl = new OTVBufferingControlConfiguration(builder);
    liveConfiguration = new OTVLiveConfiguration(builder);
    livePlaybackSpeedControl = new OTVLivePlaybackSpeedControl(builder);
    experimentalConfiguration = new OTVExperimentalConfiguration(builder);
  }

  /** A builder for {@link OTVPlayerConfiguration} instances. */
  public static final class Builder {
    /**
     * Tag for the OTVLog calls that every setter makes, including the calls made while
     * unparcelling.
     */
    private static final String TAG = "OTVPlayerConfiguration.Builder";

    private int minDurationForQualityIncreaseMs;
    private int maxDurationForQualityDecreaseMs;
    private int minDurationToRetainAfterDiscardMs;
    private float bandwidthFraction;
    private float bufferedFractionToLiveEdgeForQualityIncrease;
    private int connectTimeoutMillis;
    private int readTimeoutMillis;
    private boolean allowCrossProtocolRedirects;
    private int minimumLoadableRetryCount;
    private long livePresentationDelayMs;
    private boolean livePresentationDelayOverridesManifest;
    private int startSegmentIndex;
    private int maxVideoWidth;
    private int maxVideoHeight;
    private int minVideoWidth;
    private int minVideoHeight;
    private int maxVideoFrameRate;
    private int minVideoFrameRate;
    private int maxVideoBitrate;
    private int minVideoBitrate;
    private int maxAudioChannelCount;
    private int maxAudioBitrate;
    private boolean exceedAudioConstraintsIfNecessary;
    private boolean allowAudioMixedMimeTypeAdaptiveness;
    private boolean allowAudioMixedSampleRateAdaptiveness;
    private boolean allowAudioMixedChannelCountAdaptiveness;
    private int minBufferMs;
    private int maxBufferMs;
    private int bufferForPlaybackMs;
    private int bufferForPlaybackAfterRebufferMs;
    private long liveTargetOffsetMs;
    private long liveMinOffsetMs;
    private long liveMaxOffsetMs;
    private float liveMinPlaybackSpeed;
    private float liveMaxPlaybackSpeed;
    private float fallbackMinPlaybackSpeed;
    private float fallbackMaxPlaybackSpeed;
    private long minUpdateIntervalMs;
    private float proportionalControlFactor;
    private long maxLiveOffsetErrorMsForUnitSpeed;
    private long targetLiveOffsetIncrementOnRebufferMs;
    private float minPossibleLiveOffsetSmoothingFactor;
    private boolean enableAsynchronousBufferQueueing;
    private boolean forceAsyncQueueingSynchronizationWorkaround;
    private boolean enableSynchronizeCodecInteractionsWithQueueing;

    /**
     * Creates an instance with default values.
     */
    public Builder() {
      // Defaults for every field. The Parcel constructor also starts from these values before it
      // overwrites each one.
      minDurationForQualityIncreaseMs = 10000;
      maxDurationForQualityDecreaseMs = 25000;
      minDurationToRetainAfterDiscardMs = 25000;
      // Worked example with 0.95: an estimate of 4,000,000 bits per second leaves 3,800,000 for
      // choosing a track.
      bandwidthFraction = 0.95f;
      // With the default 0.75, a switch to a higher quality format is weighed against three
      // quarters of the buffered duration to the live edge.
      bufferedFractionToLiveEdgeForQualityIncrease = 0.75f;
      // Both HTTP timeouts default to 8000 ms, which is 8 seconds each.
      connectTimeoutMillis = 8000;
      readTimeoutMillis = 8000;
      allowCrossProtocolRedirects = false;
      // By default, loading is retried at least 3 times before the error is passed on.
      minimumLoadableRetryCount = 3;
      // The delay is unset and the override flag is false, so by default this delay does not
      // replace the value in the DASH manifest.
      livePresentationDelayMs = TIME_UNSET;
      livePresentationDelayOverridesManifest = false;
      // HLS live playback starts three segments back from the end of the stream by default.
      startSegmentIndex = 3;
      // The video and audio limits default to the widest int values, Integer.MAX_VALUE for maxima
      // and 0 for minima.
      maxVideoWidth = Integer.MAX_VALUE;
      maxVideoHeight = Integer.MAX_VALUE;
      minVideoWidth = 0;
      minVideoHeight = 0;
      maxVideoFrameRate = Integer.MAX_VALUE;
      minVideoFrameRate = 0;
      maxVideoBitrate = Integer.MAX_VALUE;
      minVideoBitrate = 0;
      maxAudioChannelCount = Integer.MAX_VALUE;
      maxAudioBitrate = Integer.MAX_VALUE;
      // Audio constraints may be exceeded by default when no selection fits otherwise. Mixed MIME
      // type, sample rate and channel count adaptiveness are all off.
      exceedAudioConstraintsIfNecessary = true;
      allowAudioMixedMimeTypeAdaptiveness = false;
      allowAudioMixedSampleRateAdaptiveness = false;
      allowAudioMixedChannelCountAdaptiveness = false;
      // The minimum and maximum buffer are both 50000 ms (50 seconds) by default, so the two
      // bounds coincide.
      minBufferMs = 50000;
      maxBufferMs = 50000;
      // After a seek, 2500 ms of media must be buffered before playback starts. After a rebuffer,
      // twice that, 5000 ms, is required.
      bufferForPlaybackMs = 2500;
      bufferForPlaybackAfterRebufferMs = 5000;
      // Live offsets start as TIME_UNSET (Long.MIN_VALUE + 1) and live speeds as RATE_UNSET. Check
      // for TIME_UNSET before any arithmetic: for example, TIME_UNSET - 2 wraps around to
      // Long.MAX_VALUE. RATE_UNSET is the finite value -Float.MAX_VALUE, so an == comparison
      // against it works, which it would not for NaN.
      liveTargetOffsetMs = TIME_UNSET;
      liveMinOffsetMs = TIME_UNSET;
      liveMaxOffsetMs = TIME_UNSET;
      liveMinPlaybackSpeed = RATE_UNSET;
      liveMaxPlaybackSpeed = RATE_UNSET;
      // Both fallback bounds take the same constant, so the fallback range is the single speed
      // 1.00.
      fallbackMinPlaybackSpeed = DEFAULT_FALLBACK_PLAYBACK_SPEED;
      fallbackMaxPlaybackSpeed = DEFAULT_FALLBACK_PLAYBACK_SPEED;
      // A default of 1000 ms allows at most one playback speed change per second.
      minUpdateIntervalMs = 1000L;
      // With the default factor of 0.1 in 1.0f + factor * (current offset - target offset), an
      // offset difference of 2 gives a target speed of 1.0 + 0.1 * 2 = 1.2. A difference of -2
      // gives 0.8.
      proportionalControlFactor = 0.1f;
      // While the live offset error stays within 20 ms, the speed is held at 1.0.
      maxLiveOffsetErrorMsForUnitSpeed = 20L;
      // Each rebuffer during catch-up raises the target offset by 500 ms, so two rebuffers add
      // 1000 ms.
      targetLiveOffsetIncrementOnRebufferMs = 500L;
      // The smallest-possible-live-offset estimate is smoothed with a factor of at least 0.999.
      minPossibleLiveOffsetSmoothingFactor = 0.999f;
      // All three experimental flags are off unless set explicitly.
      enableAsynchronousBufferQueueing = false;
      forceAsyncQueueingSynchronizationWorkaround = false;
      enableSynchronizeCodecInteractionsWithQueueing = false;
    }

    /**
     * Sets the minimum duration of media that needs to be buffered for a switch to a higher quality
     * format to be considered.
     *
     * @param minDurationForQualityIncreaseMs The minimum duration of media that needs to be buffered
     *     for a switch to a higher quality format to be considered, in milliseconds.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setMinDurationForQualityIncreaseMs(int minDurationForQualityIncreaseMs) {
      // Every setter logs the value at info level and stores it unchanged. No setter compares a
      // value with related fields, so a minimum above its maximum is accepted as given.
      OTVLog.i(TAG, "Enter and Leave: " + minDurationForQualityIncreaseMs);
      this.minDurationForQualityIncreaseMs = minDurationForQualityIncreaseMs;
      return this;
    }

    /**
     * Sets the maximum duration of buffered media up to which a switch to a lower quality format
     * is considered.
     *
     * @param maxDurationForQualityDecreaseMs The maximum duration of buffered media, in
     *     milliseconds.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setMaxDurationForQualityDecreaseMs(int maxDurationForQualityDecreaseMs) {
      OTVLog.i(TAG, "Enter and Leave: " + maxDurationForQualityDecreaseMs);
      this.maxDurationForQualityDecreaseMs = maxDurationForQualityDecreaseMs;
      return this;
    }

    /**
     * Sets the minimum duration of media that must be retained when discarding buffered media.
     *
     * @param minDurationToRetainAfterDiscardMs The minimum duration of media that must be retained
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setMinDurationToRetainAfterDiscardMs(int minDurationToRetainAfterDiscardMs) {
      OTVLog.i(TAG, "Enter and Leave: " + minDurationToRetainAfterDiscardMs);
      this.minDurationToRetainAfterDiscardMs = minDurationToRetainAfterDiscardMs;
      return this;
    }

    /**
     * Sets the fraction of the available bandwidth that the ABR logic should use for selecting a
     * track.
     *
     * @param bandwidthFraction The fraction [0.0, 1.0] of the available bandwidth.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setBandwidthFraction(float bandwidthFraction) {
      // The value is stored as given; staying inside the [0.0, 1.0] range stated in the doc is up
      // to the caller.
      OTVLog.i(TAG, "Enter and Leave: " + bandwidthFraction);
      this.bandwidthFraction = bandwidthFraction;
      return this;
    }

    /**
     * See {@link OTVAbrConfiguration#bufferedFractionToLiveEdgeForQualityIncrease}.
     *
     * @param bufferedFractionToLiveEdgeForQualityIncrease The fraction of the buffered duration to
     *     the live edge.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setBufferedFractionToLiveEdgeForQualityIncrease(float bufferedFractionToLiveEdgeForQualityIncrease) {
      OTVLog.i(TAG, "Enter and Leave: " + bufferedFractionToLiveEdgeForQualityIncrease);
      this.bufferedFractionToLiveEdgeForQualityIncrease = bufferedFractionToLiveEdgeForQualityIncrease;
      return this;
    }

    /**
     * Sets the timeout in milliseconds to use for connections.
     *
     * @param connectTimeoutMillis The connect timeout, in milliseconds, that will be used.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setConnectTimeoutMillis(int connectTimeoutMillis) {
      OTVLog.i(TAG, "Enter and Leave: " + connectTimeoutMillis);
      this.connectTimeoutMillis = connectTimeoutMillis;
      return this;
    }

    /**
     * Sets the timeout in milliseconds to use for reading.
     *
     * @param readTimeoutMillis The read timeout, in milliseconds, that will be used.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setReadTimeoutMillis(int readTimeoutMillis) {
      OTVLog.i(TAG, "Enter and Leave: " + readTimeoutMillis);
      this.readTimeoutMillis = readTimeoutMillis;
      return this;
    }

    /**
     * Sets whether to allow cross protocol redirects.
     *
     * @param allowCrossProtocolRedirects Whether to allow cross protocol redirects.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
      OTVLog.i(TAG, "Enter and Leave: " + allowCrossProtocolRedirects);
      this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
      return this;
    }

    /**
     * Sets the minimum number of times to retry if a loading error occurs.
     *
     * @param minimumLoadableRetryCount The minimum number of times to retry if a loading error occurs.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setMinimumLoadableRetryCount(int minimumLoadableRetryCount) {
      OTVLog.i(TAG, "Enter and Leave: " + minimumLoadableRetryCount);
      this.minimumLoadableRetryCount = minimumLoadableRetryCount;
      return this;
    }

    /**
     * Sets how many milliseconds of media will be configured when starting to play a stream.
     *
     * <p>This only has an effect for DASH streams.
     *
     * @param livePresentationDelayMs How many milliseconds of media will be configured when
     *     starting to play a stream.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setLivePresentationDelayMs(long livePresentationDelayMs) {
      OTVLog.i(TAG, "Enter and Leave: " + livePresentationDelayMs);
      this.livePresentationDelayMs = livePresentationDelayMs;
      return this;
    }

    /**
     * Sets whether the configured live presentation delay overrides the value specified in the
     * DASH media manifest.
     *
     * @param livePresentationDelayOverridesManifest Whether the configured live presentation delay
     *                                               overrides the manifest value.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setLivePresentationDelayOverridesManifest(
            boolean livePresentationDelayOverridesManifest) {
      OTVLog.i(TAG, "Enter and Leave: " + livePresentationDelayOverridesManifest);
      this.livePresentationDelayOverridesManifest = livePresentationDelayOverridesManifest;
      return this;
    }

    /**
     * Sets how many segments from the end of the stream that playback will start.
     *
     * <p>This only has an effect for HLS streams.
     *
     * @param startSegmentIndex How many segments from the end of the stream that playback will start.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setStartSegmentIndex(int startSegmentIndex) {
      OTVLog.i(TAG, "Enter and Leave: " + startSegmentIndex);
      this.startSegmentIndex = startSegmentIndex;
      return this;
    }

    /**
     * Sets the maximum allowed video width.
     *
     * @param maxVideoWidth Maximum allowed video width.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setMaxVideoWidth(int maxVideoWidth) {
      OTVLog.i(TAG, "Enter and Leave: " + maxVideoWidth);
      this.maxVideoWidth = maxVideoWidth;
      return this;
    }

    /**
     * Sets the maximum allowed video height.
     *
     * @param maxVideoHeight Maximum allowed video height.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setMaxVideoHeight(int maxVideoHeight) {
      OTVLog.i(TAG, "Enter and Leave: " + maxVideoHeight);
      this.maxVideoHeight = maxVideoHeight;
      return this;
    }


    /**
     * Sets the minimum allowed video width.
     *
     * @param minVideoWidth Minimum allowed video width.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setMinVideoWidth(int minVideoWidth) {
      OTVLog.i(TAG, "Enter and Leave: " + minVideoWidth);
      this.minVideoWidth = minVideoWidth;
      return this;
    }

    /**
     * Sets the minimum allowed video height.
     *
     * @param minVideoHeight Minimum allowed video height.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setMinVideoHeight(int minVideoHeight) {
      OTVLog.i(TAG, "Enter and Leave: " + minVideoHeight);
      this.minVideoHeight = minVideoHeight;
      return this;
    }

    /**
     * Sets the maximum allowed video frame rate.
     *
     * @param maxVideoFrameRate Maximum allowed video frame rate.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setMaxVideoFrameRate(int maxVideoFrameRate) {
      OTVLog.i(TAG, "Enter and Leave: " + maxVideoFrameRate);
      this.maxVideoFrameRate = maxVideoFrameRate;
      return this;
    }

    /**
     * Sets the minimum allowed video frame rate.
     *
     * @param minVideoFrameRate Minimum allowed video frame rate.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setMinVideoFrameRate(int minVideoFrameRate) {
      OTVLog.i(TAG, "Enter and Leave: " + minVideoFrameRate);
      this.minVideoFrameRate = minVideoFrameRate;
      return this;
    }

    /**
     * Sets the maximum allowed video bitrate.
     *
     * @param maxVideoBitrate Maximum allowed video bitrate.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setMaxVideoBitrate(int maxVideoBitrate) {
      OTVLog.i(TAG, "Enter and Leave: " + maxVideoBitrate);
      this.maxVideoBitrate = maxVideoBitrate;
      return this;
    }

    /**
     * Sets the minimum allowed video bitrate.
     *
     * @param minVideoBitrate Minimum allowed video bitrate.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setMinVideoBitrate(int minVideoBitrate) {
      OTVLog.i(TAG, "Enter and Leave: " + minVideoBitrate);
      this.minVideoBitrate = minVideoBitrate;
      return this;
    }

    /**
     * Sets the maximum allowed audio channel count.
     *
     * @param maxAudioChannelCount Maximum allowed audio channel count.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setMaxAudioChannelCount(int maxAudioChannelCount) {
      OTVLog.i(TAG, "Enter and Leave: " + maxAudioChannelCount);
      this.maxAudioChannelCount = maxAudioChannelCount;
      return this;
    }

    /**
     * Sets the maximum allowed audio bitrate.
     *
     * @param maxAudioBitrate Maximum allowed audio bitrate.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setMaxAudioBitrate(int maxAudioBitrate) {
      OTVLog.i(TAG, "Enter and Leave: " + maxAudioBitrate);
      this.maxAudioBitrate = maxAudioBitrate;
      return this;
    }

    /**
     * Whether to exceed audio constraints when no selection can be made otherwise.
     *
     * @param exceedAudioConstraintsIfNecessary Whether to exceed audio constraints when no selection can be made otherwise.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setExceedAudioConstraintsIfNecessary(
            boolean exceedAudioConstraintsIfNecessary) {
      OTVLog.i(TAG, "Enter and Leave: " + exceedAudioConstraintsIfNecessary);
      this.exceedAudioConstraintsIfNecessary = exceedAudioConstraintsIfNecessary;
      return this;
    }

    /**
     * Whether to allow adaptive audio selections with mixed MIME types.
     *
     * @param allowAudioMixedMimeTypeAdaptiveness Whether to allow adaptive selections with mixed MIME types.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setAllowAudioMixedMimeTypeAdaptiveness(
            boolean allowAudioMixedMimeTypeAdaptiveness) {
      OTVLog.i(TAG, "Enter and Leave: " + allowAudioMixedMimeTypeAdaptiveness);
      this.allowAudioMixedMimeTypeAdaptiveness = allowAudioMixedMimeTypeAdaptiveness;
      return this;
    }

    /**
     * Whether to allow adaptive audio selections with mixed sample rates.
     *
     * @param allowAudioMixedSampleRateAdaptiveness Whether to allow adaptive selections with mixed sample rates.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setAllowAudioMixedSampleRateAdaptiveness(
            boolean allowAudioMixedSampleRateAdaptiveness) {
      OTVLog.i(TAG, "Enter and Leave: " + allowAudioMixedSampleRateAdaptiveness);
      this.allowAudioMixedSampleRateAdaptiveness = allowAudioMixedSampleRateAdaptiveness;
      return this;
    }

    /**
     * Whether to allow adaptive audio selections with mixed channel counts.
     *
     * @param allowAudioMixedChannelCountAdaptiveness Whether to allow adaptive selections with mixed channel counts.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setAllowAudioMixedChannelCountAdaptiveness(
            boolean allowAudioMixedChannelCountAdaptiveness) {
      OTVLog.i(TAG, "Enter and Leave: " + allowAudioMixedChannelCountAdaptiveness);
      this.allowAudioMixedChannelCountAdaptiveness = allowAudioMixedChannelCountAdaptiveness;
      return this;
    }

    /**
     * Sets the minimum duration of media that the player will attempt to ensure is buffered
     * at all times, in milliseconds.
     *
     * @param minBufferMs The minimum duration of media that the player will attempt to ensure is
     *     buffered at all times, in milliseconds.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setMinBufferMs(int minBufferMs) {
      OTVLog.i(TAG, "Enter and Leave: " + minBufferMs);
      this.minBufferMs = minBufferMs;
      return this;
    }

    /**
     * Sets the maximum duration of media that the player will attempt to buffer, in
     * milliseconds.
     *
     * @param maxBufferMs The maximum duration of media that the player will attempt to buffer, in
     *     milliseconds.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setMaxBufferMs(int maxBufferMs) {
      OTVLog.i(TAG, "Enter and Leave: " + maxBufferMs);
      this.maxBufferMs = maxBufferMs;
      return this;
    }

    /**
     * Sets the duration of media that must be buffered for playback to start or resume
     * following a user action such as a seek, in milliseconds.
     *
     * @param bufferForPlaybackMs The duration of media that must be buffered for playback to
     *     start or resume following a user action such as a seek, in milliseconds.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setBufferForPlaybackMs(int bufferForPlaybackMs) {
      OTVLog.i(TAG, "Enter and Leave: " + bufferForPlaybackMs);
      this.bufferForPlaybackMs = bufferForPlaybackMs;
      return this;
    }

    /**
     * Sets the duration of media that must be buffered for playback to resume after a
     * rebuffer, in milliseconds.
     *
     * @param bufferForPlaybackAfterRebufferMs The duration of media that must be buffered for
     *     playback to resume after a rebuffer, in milliseconds.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setBufferForPlaybackAfterRebufferMs(
            int bufferForPlaybackAfterRebufferMs) {
      OTVLog.i(TAG, "Enter and Leave: " + bufferForPlaybackAfterRebufferMs);
      this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
      return this;
    }

    /**
     * Sets the target offset to keep between media live-edge and player's buffer, in
     * milliseconds.
     *
     * @param liveTargetOffsetMs The target offset to keep between media live-edge and
     *     player's buffer, in milliseconds.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setLiveTargetOffsetMs(long liveTargetOffsetMs) {
      OTVLog.i(TAG, "Enter and Leave: " + liveTargetOffsetMs);
      this.liveTargetOffsetMs = liveTargetOffsetMs;
      return this;
    }

    /**
     * Sets the minimum offset to keep between media live-edge and player's buffer, in
     * milliseconds.
     *
     * @param liveMinOffsetMs The minimum offset to keep between media live-edge and player's
     *     buffer, in milliseconds.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setLiveMinOffsetMs(long liveMinOffsetMs) {
      OTVLog.i(TAG, "Enter and Leave: " + liveMinOffsetMs);
      this.liveMinOffsetMs = liveMinOffsetMs;
      return this;
    }

    /**
     * Sets the maximum offset to keep between media live-edge and player's buffer, in
     * milliseconds.
     *
     * @param liveMaxOffsetMs The maximum offset to keep between media live-edge and player's
     *     buffer, in milliseconds.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setLiveMaxOffsetMs(long liveMaxOffsetMs) {
      OTVLog.i(TAG, "Enter and Leave: " + liveMaxOffsetMs);
      this.liveMaxOffsetMs = liveMaxOffsetMs;
      return this;
    }

    /**
     * Sets the minimum playback speed that the player is allowed to apply to keep the
     * position at the target offset, for live playbacks.
     *
     * @param liveMinPlaybackSpeed The minimum playback speed that the player is allowed to
     *     apply to keep the position at the target offset, for live playbacks.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setLiveMinPlaybackSpeed(float liveMinPlaybackSpeed) {
      OTVLog.i(TAG, "Enter and Leave: " + liveMinPlaybackSpeed);
      this.liveMinPlaybackSpeed = liveMinPlaybackSpeed;
      return this;
    }

    /**
     * Sets the maximum playback speed that the player is allowed to apply to keep the
     * position at the target offset, for live playbacks.
     *
     * @param liveMaxPlaybackSpeed The maximum playback speed that the player is allowed to
     *     apply to keep the position at the target offset, for live playbacks.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setLiveMaxPlaybackSpeed(float liveMaxPlaybackSpeed) {
      OTVLog.i(TAG, "Enter and Leave: " + liveMaxPlaybackSpeed);
      this.liveMaxPlaybackSpeed = liveMaxPlaybackSpeed;
      return this;
    }

    /**
     * Sets the fallback minimum playback speed.
     *
     * @param fallbackMinPlaybackSpeed The fallback minimum playback speed.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setFallbackMinPlaybackSpeed(
            float fallbackMinPlaybackSpeed) {
      OTVLog.i(TAG, "Enter and Leave: " + fallbackMinPlaybackSpeed);
      this.fallbackMinPlaybackSpeed = fallbackMinPlaybackSpeed;
      return this;
    }

    /**
     * Sets the fallback maximum playback speed.
     *
     * @param fallbackMaxPlaybackSpeed The fallback maximum playback speed.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setFallbackMaxPlaybackSpeed(
            float fallbackMaxPlaybackSpeed) {
      OTVLog.i(TAG, "Enter and Leave: " + fallbackMaxPlaybackSpeed);
      this.fallbackMaxPlaybackSpeed = fallbackMaxPlaybackSpeed;
      return this;
    }

    /**
     * Sets the minimum interval between playback speed changes.
     *
     * @param minUpdateIntervalMs The minimum interval between playback speed changes, in
     *     milliseconds.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setMinUpdateIntervalMs(long minUpdateIntervalMs) {
      OTVLog.i(TAG, "Enter and Leave: " + minUpdateIntervalMs);
      this.minUpdateIntervalMs = minUpdateIntervalMs;
      return this;
    }

    /**
     * Sets the proportional control factor used to calculate the target playback speed as
     * {@code 1.0f + proportionalControlFactor * (current-live-offset - target-live-offset)}.
     *
     * @param proportionalControlFactor The proportional control factor.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setProportionalControlFactor(
            float proportionalControlFactor) {
      // The factor is stored as given; its sign and size directly scale the speed correction in
      // the formula above.
      OTVLog.i(TAG, "Enter and Leave: " + proportionalControlFactor);
      this.proportionalControlFactor = proportionalControlFactor;
      return this;
    }

    /**
     * Sets the maximum live offset error for which the unit playback speed is kept.
     *
     * @param maxLiveOffsetErrorMsForUnitSpeed The maximum live offset error, in milliseconds.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setMaxLiveOffsetErrorMsForUnitSpeed(
            long maxLiveOffsetErrorMsForUnitSpeed) {
      // A larger value widens the band around the target offset inside which the speed stays at
      // 1.0.
      OTVLog.i(TAG, "Enter and Leave: " + maxLiveOffsetErrorMsForUnitSpeed);
      this.maxLiveOffsetErrorMsForUnitSpeed = maxLiveOffsetErrorMsForUnitSpeed;
      return this;
    }

    /**
     * Sets the step size for increasing the target offset if a rebuffer occurs.
     *
     * @param targetLiveOffsetIncrementOnRebufferMs step size for increasing the target offset if a
     *     rebuffer occurs
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setTargetLiveOffsetIncrementOnRebufferMs(
            long targetLiveOffsetIncrementOnRebufferMs) {
      // The value is added to the target offset once per rebuffer while catching up.
      OTVLog.i(TAG, "Enter and Leave: " + targetLiveOffsetIncrementOnRebufferMs);
      this.targetLiveOffsetIncrementOnRebufferMs = targetLiveOffsetIncrementOnRebufferMs;
      return this;
    }

    /**
     * Sets the minimum smoothing factor used when estimating the smallest possible live offset.
     *
     * @param minPossibleLiveOffsetSmoothingFactor The minimum smoothing factor.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder setMinPossibleLiveOffsetSmoothingFactor(
            float minPossibleLiveOffsetSmoothingFactor) {
      OTVLog.i(TAG, "Enter and Leave: " + minPossibleLiveOffsetSmoothingFactor);
      this.minPossibleLiveOffsetSmoothingFactor = minPossibleLiveOffsetSmoothingFactor;
      return this;
    }

    /**
     * Experimental. Sets whether to enable asynchronous buffer queueing to
     * {@link android.media.MediaCodec} instances.
     *
     * @param enabled Whether to enable asynchronous buffer queueing.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder experimentalSetAsynchronousBufferQueueingEnabled(
            boolean enabled) {
      // The experimental setters follow the same pattern as the others: log the flag, then store
      // it.
      OTVLog.i(TAG, "Enter and Leave: " + enabled);
      enableAsynchronousBufferQueueing = enabled;
      return this;
    }

    /**
     * Experimental. Sets whether to force the asynchronous queueing synchronization workaround.
     *
     * @param enabled Whether to enable the workaround.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder experimentalSetForceAsyncQueueingSynchronizationWorkaround(
            boolean enabled) {
      OTVLog.i(TAG, "Enter and Leave: " + enabled);
      forceAsyncQueueingSynchronizationWorkaround = enabled;
      return this;
    }

    /**
     * Experimental. Sets whether to enable synchronizing codec interactions with asynchronous
     * buffer queueing.
     *
     * @param enabled Whether to enable synchronizing codec interactions with asynchronous buffer
     *     queueing.
     * @return This builder instance.
     */
    public OTVPlayerConfiguration.Builder experimentalSetSynchronizeCodecInteractionsWithQueueingEnabled(
            boolean enabled) {
      OTVLog.i(TAG, "Enter and Leave: " + enabled);
      enableSynchronizeCodecInteractionsWithQueueing = enabled;
      return this;
    }

    /**
     * Returns an {@link OTVPlayerConfiguration} instance configured with the current builder values.
     */
    public OTVPlayerConfiguration build() {
      // May be called repeatedly. Each call takes a fresh snapshot of the current builder values
      // into a new, independent instance.
      return new OTVPlayerConfiguration(this);
    }

    /**
     * Copy constructor behind buildUpon(). It reads every field back out of the nine groups. It
     * does not start from the defaults of the public constructor, so a field left out here would
     * fall back to the Java default of 0, 0.0f or false, not to the Builder default.
     */
    private Builder(OTVPlayerConfiguration otvPlayerConfiguration) {
      minDurationForQualityIncreaseMs = otvPlayerConfiguration.abr.minDurationForQualityIncreaseMs;
      maxDurationForQualityDecreaseMs = otvPlayerConfiguration.abr.maxDurationForQualityDecreaseMs;
      minDurationToRetainAfterDiscardMs = otvPlayerConfiguration.abr.minDurationToRetainAfterDiscardMs;
      bandwidthFraction = otvPlayerConfiguration.abr.bandwidthFraction;
      bufferedFractionToLiveEdgeForQualityIncrease =
              otvPlayerConfiguration.abr.bufferedFractionToLiveEdgeForQualityIncrease;
      connectTimeoutMillis = otvPlayerConfiguration.httpDataSource.connectTimeoutMillis;
      readTimeoutMillis = otvPlayerConfiguration.httpDataSource.readTimeoutMillis;
      allowCrossProtocolRedirects = otvPlayerConfiguration.httpDataSource.allowCrossProtocolRedirects;
      minimumLoadableRetryCount = otvPlayerConfiguration.httpDataSource.minimumLoadableRetryCount;
      livePresentationDelayMs = otvPlayerConfiguration.dashLiveStart.livePresentationDelayMs;
      livePresentationDelayOverridesManifest = otvPlayerConfiguration.dashLiveStart.livePresentationDelayOverridesManifest;
      startSegmentIndex = otvPlayerConfiguration.hlsLiveStart.startSegmentIndex;
      maxVideoWidth = otvPlayerConfiguration.trackSelector.maxVideoWidth;
      maxVideoHeight = otvPlayerConfiguration.trackSelector.maxVideoHeight;
      minVideoWidth = otvPlayerConfiguration.trackSelector.minVideoWidth;
      minVideoHeight = otvPlayerConfiguration.trackSelector.minVideoHeight;
      maxVideoFrameRate = otvPlayerConfiguration.trackSelector.maxVideoFrameRate;
      minVideoFrameRate = otvPlayerConfiguration.trackSelector.minVideoFrameRate;
      maxVideoBitrate = otvPlayerConfiguration.trackSelector.maxVideoBitrate;
      minVideoBitrate = otvPlayerConfiguration.trackSelector.minVideoBitrate;
      maxAudioChannelCount = otvPlayerConfiguration.trackSelector.maxAudioChannelCount;
      maxAudioBitrate = otvPlayerConfiguration.trackSelector.maxAudioBitrate;
      exceedAudioConstraintsIfNecessary = otvPlayerConfiguration.trackSelector.exceedAudioConstraintsIfNecessary;
      allowAudioMixedMimeTypeAdaptiveness = otvPlayerConfiguration.trackSelector.allowAudioMixedMimeTypeAdaptiveness;
      allowAudioMixedSampleRateAdaptiveness = otvPlayerConfiguration.trackSelector.allowAudioMixedSampleRateAdaptiveness;
      allowAudioMixedChannelCountAdaptiveness = otvPlayerConfiguration.trackSelector.allowAudioMixedChannelCountAdaptiveness;
      minBufferMs = otvPlayerConfiguration.bufferingControl.minBufferMs;
      maxBufferMs = otvPlayerConfiguration.bufferingControl.maxBufferMs;
      bufferForPlaybackMs = otvPlayerConfiguration.bufferingControl.bufferForPlaybackMs;
      bufferForPlaybackAfterRebufferMs = otvPlayerConfiguration.bufferingControl.bufferForPlaybackAfterRebufferMs;
      liveTargetOffsetMs = otvPlayerConfiguration.liveConfiguration.liveTargetOffsetMs;
      liveMinOffsetMs = otvPlayerConfiguration.liveConfiguration.liveMinOffsetMs;
      liveMaxOffsetMs = otvPlayerConfiguration.liveConfiguration.liveMaxOffsetMs;
      liveMinPlaybackSpeed = otvPlayerConfiguration.liveConfiguration.liveMinPlaybackSpeed;
      liveMaxPlaybackSpeed = otvPlayerConfiguration.liveConfiguration.liveMaxPlaybackSpeed;
      fallbackMinPlaybackSpeed = otvPlayerConfiguration.livePlaybackSpeedControl.fallbackMinPlaybackSpeed;
      fallbackMaxPlaybackSpeed = otvPlayerConfiguration.livePlaybackSpeedControl.fallbackMaxPlaybackSpeed;
      minUpdateIntervalMs = otvPlayerConfiguration.livePlaybackSpeedControl.minUpdateIntervalMs;
      proportionalControlFactor = otvPlayerConfiguration.livePlaybackSpeedControl.proportionalControlFactor;
      maxLiveOffsetErrorMsForUnitSpeed = otvPlayerConfiguration.livePlaybackSpeedControl.maxLiveOffsetErrorMsForUnitSpeed;
      targetLiveOffsetIncrementOnRebufferMs = otvPlayerConfiguration.livePlaybackSpeedControl.targetLiveOffsetIncrementOnRebufferMs;
      minPossibleLiveOffsetSmoothingFactor = otvPlayerConfiguration.livePlaybackSpeedControl.minPossibleLiveOffsetSmoothingFactor;
      enableAsynchronousBufferQueueing = otvPlayerConfiguration.experimentalConfiguration.enableAsynchronousBufferQueueing;
      forceAsyncQueueingSynchronizationWorkaround = otvPlayerConfiguration.experimentalConfiguration.forceAsyncQueueingSynchronizationWorkaround;
      enableSynchronizeCodecInteractionsWithQueueing = otvPlayerConfiguration.experimentalConfiguration.enableSynchronizeCodecInteractionsWithQueueing;
    }
  }
  // Parcelable implementation.

  public static final Parcelable.Creator<OTVPlayerConfiguration> CREATOR =
          new Parcelable.Creator<OTVPlayerConfiguration>() {

            @Override
            public OTVPlayerConfiguration createFromParcel(Parcel in) {
              // Delegates to the Parcel constructor, which must read the fields in the order
              // writeToParcel wrote them.
              return new OTVPlayerConfiguration(in);
            }

            @Override
            public OTVPlayerConfiguration[] newArray(int size) {
              // Returns an array of the requested size with every element null, as
              // Parcelable.Creator expects.
              return new OTVPlayerConfiguration[size];
            }
          };
  @Override
  public int describeContents() {
    // Zero means the flattened form carries no special objects such as file descriptors.
    return 0;
  }

  /**
   * Rebuilds an instance from a Parcel filled by writeToParcel. The reads must keep exactly the
   * same order and the same int, long and float types as the writes. It starts from a default
   * Builder, so a field that is not read here would keep its default instead of the sender's
   * value; at present all 45 Builder fields are read. Each setter call also logs, so one unparcel
   * emits 45 info lines under the Builder tag.
   */
  OTVPlayerConfiguration(Parcel in) {
    OTVPlayerConfiguration.Builder builder = new OTVPlayerConfiguration.Builder();
    // Booleans arrive as ints. Only 1 maps to true; 0 and any other value map to false.
    builder.setAllowCrossProtocolRedirects(in.readInt() == 1);
    builder.setLivePresentationDelayOverridesManifest(in.readInt() == 1);
    builder.setBufferedFractionToLiveEdgeForQualityIncrease(in.readFloat());
    builder.setBandwidthFraction(in.readFloat());
    builder.setMinDurationForQualityIncreaseMs(in.readInt());
    builder.setMaxDurationForQualityDecreaseMs(in.readInt());
    builder.setMinDurationToRetainAfterDiscardMs(in.readInt());
    builder.setConnectTimeoutMillis(in.readInt());
    builder.setReadTimeoutMillis(in.readInt());
    builder.setMinimumLoadableRetryCount (in.readInt());
    builder.setLivePresentationDelayMs(in.readLong());
    builder.setStartSegmentIndex(in.readInt());
    builder.setMinVideoWidth(in.readInt());
    builder.setMaxVideoWidth(in.readInt());
    builder.setMinVideoHeight(in.readInt());
    builder.setMaxVideoHeight(in.readInt());
    builder.setMinVideoBitrate(in.readInt());
    builder.setMaxVideoBitrate(in.readInt());
    builder.setMinVideoFrameRate(in.readInt());
    builder.setMaxVideoFrameRate(in.readInt());
    builder.setMaxAudioBitrate(in.readInt());
    builder.setMaxAudioChannelCount (in.readInt());
    builder.setAllowAudioMixedChannelCountAdaptiveness(in.readInt() == 1);
    builder.setAllowAudioMixedMimeTypeAdaptiveness(in.readInt() == 1);
    builder.setExceedAudioConstraintsIfNecessary(in.readInt() == 1);
    builder.setAllowAudioMixedSampleRateAdaptiveness(in.readInt() == 1);
    builder.setMinBufferMs(in.readInt());
    builder.setMaxBufferMs(in.readInt());
    builder.setBufferForPlaybackMs(in.readInt());
    builder.setBufferForPlaybackAfterRebufferMs (in.readInt());
    builder.setLiveTargetOffsetMs(in.readLong());
    builder.setLiveMinOffsetMs(in.readLong());
    builder.setLiveMaxOffsetMs(in.readLong());
    builder.setLiveMinPlaybackSpeed(in.readFloat());
    builder.setLiveMaxPlaybackSpeed(in.readFloat());
    builder.setFallbackMinPlaybackSpeed(in.readFloat());
    builder.setFallbackMaxPlaybackSpeed(in.readFloat());
    builder.setMinUpdateIntervalMs(in.readLong());
    builder.setProportionalControlFactor(in.readFloat());
    builder.setMaxLiveOffsetErrorMsForUnitSpeed(in.readLong());
    builder.setTargetLiveOffsetIncrementOnRebufferMs(in.readLong());
    builder.setMinPossibleLiveOffsetSmoothingFactor (in.readFloat());
    builder.experimentalSetAsynchronousBufferQueueingEnabled(in.readInt() == 1);
    builder.experimentalSetForceAsyncQueueingSynchronizationWorkaround (in.readInt() == 1);
    builder.experimentalSetSynchronizeCodecInteractionsWithQueueingEnabled(in.readInt() == 1);

    // Repeats the group construction of the private constructor, because this path does not go
    // through it. A group added there has to be added here as well.
    abr = new OTVAbrConfiguration(builder);
    httpDataSource = new OTVHttpDataSourceConfiguration(builder);
    dashLiveStart = new OTVDashLiveStartConfiguration(builder);
    hlsLiveStart = new OTVHlsLiveStartConfiguration(builder);
    trackSelector = new OTVTrackSelectorConfiguration(builder);
    bufferingControl = new OTVBufferingControlConfiguration(builder);
    liveConfiguration = new OTVLiveConfiguration(builder);
    livePlaybackSpeedControl = new OTVLivePlaybackSpeedControl(builder);
    experimentalConfiguration = new OTVExperimentalConfiguration(builder);
  }

  /**
   * Writes every field in a fixed order and type sequence that the Parcel constructor reads back
   * one for one. Moving, adding or removing a write without the matching read shifts every later
   * value into the wrong field. Each boolean goes out as 1 or 0, because the reading side treats
   * only 1 as true.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This first write pairs with the first read in the Parcel constructor. Keep the two lists in
    // step line for line, including the int, long or float type at each position.
    dest.writeInt(this.httpDataSource.allowCrossProtocolRedirects?1:0);
    dest.writeInt(this.dashLiveStart.livePresentationDelayOverridesManifest?1:0);
    dest.writeFloat(this.abr.bufferedFractionToLiveEdgeForQualityIncrease);
    dest.writeFloat(this.abr.bandwidthFraction);
    dest.writeInt(this.abr.minDurationForQualityIncreaseMs);
    dest.writeInt(this.abr.maxDurationForQualityDecreaseMs);
    dest.writeInt(this.abr.minDurationToRetainAfterDiscardMs);
    dest.writeInt(this.httpDataSource.connectTimeoutMillis);
    dest.writeInt(this.httpDataSource.readTimeoutMillis);
    dest.writeInt(this.httpDataSource.minimumLoadableRetryCount);
    // Written as a long, so TIME_UNSET survives the round trip unchanged. Narrowing it to an int
    // would lose that marker.
    dest.writeLong(this.dashLiveStart.livePresentationDelayMs);
    dest.writeInt(this.hlsLiveStart.startSegmentIndex);
    dest.writeInt(this.trackSelector.minVideoWidth);
    dest.writeInt(this.trackSelector.maxVideoWidth);
    dest.writeInt(this.trackSelector.minVideoHeight);
    dest.writeInt(this.trackSelector.maxVideoHeight);
    dest.writeInt(this.trackSelector.minVideoBitrate);
    dest.writeInt(this.trackSelector.maxVideoBitrate);
    dest.writeInt(this.trackSelector.minVideoFrameRate);
    dest.writeInt(this.trackSelector.maxVideoFrameRate);
    dest.writeInt(this.trackSelector.maxAudioBitrate);
    dest.writeInt(this.trackSelector.maxAudioChannelCount);
    dest.writeInt(this.trackSelector.allowAudioMixedChannelCountAdaptiveness?1:0);
    dest.writeInt(this.trackSelector.allowAudioMixedMimeTypeAdaptiveness?1:0);
    dest.writeInt(this.trackSelector.exceedAudioConstraintsIfNecessary?1:0);
    dest.writeInt(this.trackSelector.allowAudioMixedSampleRateAdaptiveness?1:0);
    dest.writeInt(this.bufferingControl.minBufferMs);
    dest.writeInt(this.bufferingControl.maxBufferMs);
    dest.writeInt(this.bufferingControl.bufferForPlaybackMs);
    dest.writeInt(this.bufferingControl.bufferForPlaybackAfterRebufferMs);
    // The three live offsets are longs and may hold TIME_UNSET; the matching reads use readLong in
    // the same order.
    dest.writeLong(this.liveConfiguration.liveTargetOffsetMs);
    dest.writeLong(this.liveConfiguration.liveMinOffsetMs);
    dest.writeLong(this.liveConfiguration.liveMaxOffsetMs);
    // RATE_UNSET is a finite float, so it round-trips exactly through writeFloat and readFloat.
    dest.writeFloat(this.liveConfiguration.liveMinPlaybackSpeed);
    dest.writeFloat(this.liveConfiguration.liveMaxPlaybackSpeed);
    dest.writeFloat(this.livePlaybackSpeedControl.fallbackMinPlaybackSpeed);
    dest.writeFloat(this.livePlaybackSpeedControl.fallbackMaxPlaybackSpeed);
    dest.writeLong(this.livePlaybackSpeedControl.minUpdateIntervalMs);
    dest.writeFloat(this.livePlaybackSpeedControl.proportionalControlFactor);
    dest.writeLong(this.livePlaybackSpeedControl.maxLiveOffsetErrorMsForUnitSpeed);
    dest.writeLong(this.livePlaybackSpeedControl.targetLiveOffsetIncrementOnRebufferMs);
    dest.writeFloat(this.livePlaybackSpeedControl.minPossibleLiveOffsetSmoothingFactor);
    dest.writeInt(this.experimentalConfiguration.enableAsynchronousBufferQueueing?1:0);
    dest.writeInt(this.experimentalConfiguration.forceAsyncQueueingSynchronizationWorkaround?1:0);
    dest.writeInt(this.experimentalConfiguration.enableSynchronizeCodecInteractionsWithQueueing?1:0);
  }
}
