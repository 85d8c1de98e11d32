/*
 * Builds OTVMediaPlayer instances around an ExoPlayer configured from an OTVPlayerConfiguration.
 * create puts a track selector, a load control and a speed-reporting live speed control into an
 * ExoPlayer.Builder and then prepares an optional DRM session manager. buildOTVMediaPlayer then
 * builds the player, wraps it, and attaches DRM handling on the chosen looper. The DRM property
 * maps are static and shared by every call. createDrmSessionManager clears and refills them just
 * before preparing its manager, and the provider lambda reads them when it creates a MediaDrm. A
 * MediaDrm created later therefore sees whatever the most recent call stored. Failures are logged
 * and return null rather than throwing.
 */
package dorsafen.otv.sdk;

import android.content.Context;
import android.media.MediaDrm;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLivePlaybackSpeedControl;
import com.google.android.exoplayer2.LivePlaybackSpeedControl;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.DummyExoMediaDrm;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.util.Clock;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dorsafen.otv.sdk.drm.OTVDRM;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.utility.Utils;

@SuppressWarnings({"checkstyle:nonetocheck", "checkstyle:MemberNameCheck"})
final class OTVMediaPlayerFactory {
    private static final String TAG = "OTVMediaPlayerFactory";

    // String properties set on each MediaDrm the provider creates. They are shared by all players
    // and are cleared and refilled every time a DRM session manager is created.
    private static HashMap<String, String> mDrmProperties = new HashMap<>();
    // Byte-array counterpart of mDrmProperties; the provider applies these before the string
    // properties.
    private static HashMap<String, byte[]> mDrmByteArrayProperties = new HashMap<>();

    // Creates the platform MediaDrm for the scheme chosen in createDrmSessionManager and pushes
    // the current static properties into it. ExoMediaDrm.Provider declares no checked exception,
    // so UnsupportedDrmException has to be caught here, and a DummyExoMediaDrm is returned in its
    // place.
    private static ExoMediaDrm.Provider mExoMediaDrmProvider = uuid -> {
        try {
            OTVLog.i(TAG, "UUID = " + uuid.toString());
            FrameworkMediaDrm frameworkMediaDrm = FrameworkMediaDrm.newInstance(uuid);

            // Only the Connect scheme gets its plugin version logged and its log level set from
            // Utils.getConnectLogConfig().
            if (OTVDRM.CONNECT_UUID.equals(uuid)) {
                String version = frameworkMediaDrm.getPropertyString("version");
                OTVLog.always(TAG, "Connect Plugin Version: " + version);
                frameworkMediaDrm.setPropertyString("dorsafenLogLevel", Utils.getConnectLogConfig());
            }

            // Both maps hold what the latest createDrmSessionManager call stored, which is not
            // necessarily the call that built the manager now asking for this MediaDrm.
            for (Map.Entry<String, byte[]> entry : mDrmByteArrayProperties.entrySet()) {
                frameworkMediaDrm.setPropertyByteArray(entry.getKey(), entry.getValue());
            }

            for (Map.Entry<String, String> entry : mDrmProperties.entrySet()) {
                OTVLog.d(TAG, entry.getKey() + " = " + entry.getValue());
                frameworkMediaDrm.setPropertyString(entry.getKey(), entry.getValue());
            }

            return frameworkMediaDrm;

        } catch (UnsupportedDrmException e) {
            OTVLog.e(TAG, "Failed to instantiate a FrameworkMediaDrm for uuid: "
                    + uuid + ".");
            return new DummyExoMediaDrm();
        }
    };

    // The class holds only static methods, so it is never instantiated.
    private OTVMediaPlayerFactory() {
    }

    // Test variant of create. It uses no track selector, no speed-reporting wrapper and no offline
    // key, and the player runs on the caller's looper or the main one. Any exception, including an
    // unsupported DRM scheme, is only logged and yields null.
    @Nullable
    static OTVMediaPlayer createForUnitTest(@NonNull Context appCtx,
                                            @NonNull OTVPlayerConfiguration playerConfig,
                                            @NonNull OTVMediaDrmCallback mediaDrmCallback,
                                            @NonNull MediaPlayer.OnErrorListener errorListener,
                                            @NonNull AnalyticsListener analyticsListener) {
        OTVMediaPlayer mediaPlayer;
        try {
            DrmSessionManager drmSessionManager =
                    createDrmSessionManager(mediaDrmCallback, null);
            DefaultTrackSelector trackSelector = null;
            DefaultLoadControl loadControl = createLoadControl(playerConfig);
            DefaultLivePlaybackSpeedControl livePlaybackSpeedControl =
                    createLivePlaybackSpeedControl(playerConfig);

            final ExoPlayer.Builder builder =
                    createBuilder(appCtx, trackSelector, loadControl,
                            livePlaybackSpeedControl, playerConfig);

            mediaPlayer = buildOTVMediaPlayer(appCtx, builder,
                    drmSessionManager, analyticsListener, false);

        } catch (Exception e) {
            OTVLog.e(TAG, "Create MediaPlayer failed: " + e.getMessage());
            mediaPlayer = null;
        }
        return mediaPlayer;
    }

    // Returns a fully configured player, or null on any failure. An unsupported or unrecognised
    // DRM scheme is first reported to errorListener as MEDIA_ERROR_OPY_DRM_NOT_SUPPORTED with a
    // null player argument. Other exceptions, such as buffer durations rejected by
    // DefaultLoadControl, are only logged. forceUseMainLooper pins both the player and its
    // handlers to the main looper.
    @Nullable
    static OTVMediaPlayer create(@NonNull Context appCtx,
                                 @NonNull OTVPlayerConfiguration playerConfig,
                                 @Nullable OTVMediaDrmCallback mediaDrmCallback,
                                 @Nullable MediaPlayer.OnErrorListener errorListener,
                                 @NonNull AnalyticsListener analyticsListener,
                                 @Nullable
                                 PlaybackSpeedChangedListener liveSpeedListener,
                                 @Nullable byte[] offlineKeySetId,
                                 boolean forceUseMainLooper) {
        OTVMediaPlayer mediaPlayer;
        try {
            DefaultTrackSelector trackSelector = createTrackSelector(appCtx, playerConfig);
            DefaultLoadControl loadControl = createLoadControl(playerConfig);
            // Wraps the default speed control together with liveSpeedListener and a handler on the
            // looper that getLooper picks for this call.
            LivePlaybackSpeedControl livePlaybackSpeedControl =
                    new SpeedReportingLivePlaybackSpeedControl(
                            createLivePlaybackSpeedControl(playerConfig), liveSpeedListener,
                            new Handler(getLooper(forceUseMainLooper)));

            final ExoPlayer.Builder builder =
                    createBuilder(appCtx, trackSelector, loadControl, livePlaybackSpeedControl,
                            playerConfig);

            // The DRM manager is built after the player parts. Once it is prepared,
            // buildOTVMediaPlayer releases it if the player cannot be made.
            DrmSessionManager drmSessionManager =
                    createDrmSessionManager(mediaDrmCallback, offlineKeySetId);

            mediaPlayer = buildOTVMediaPlayer(appCtx, builder,
                    drmSessionManager, analyticsListener, forceUseMainLooper);

        } catch (UnsupportedDrmException e) {
            if (errorListener != null) {
                errorListener.onError(
                        null, OTVMediaPlayer.MEDIA_ERROR_OPY_DRM_NOT_SUPPORTED, 0);
            }

            mediaPlayer = null;

        } catch (Exception e) {
            OTVLog.e(TAG, "create OTVMediaPlayer failed: " + e.getMessage());
            mediaPlayer = null;
        }

        return mediaPlayer;
    }

    // Builds the ExoPlayer, wraps it in OTVMediaPlayer, and hands over the DRM manager together
    // with a DRM event listener. Returns null on any failure.
    private static OTVMediaPlayer buildOTVMediaPlayer(
            @NonNull Context appCtx,
            @NonNull ExoPlayer.Builder builder,
            @Nullable DrmSessionManager drmSessionManager,
            @NonNull AnalyticsListener analyticsListener,
            boolean forceUseMainLooper) {
        OTVMediaPlayer mediaPlayer;
        try {
            // The looper must be set before build(), because it fixes the thread used for calls to
            // the player and for its listener callbacks.
            if (forceUseMainLooper) {
                builder.setLooper(Looper.getMainLooper());
            }

            ExoPlayer exoPlayer = builder.build();
            // CLOSEST_SYNC makes seeks land on the nearest sync frame rather than the exact
            // position, trading accuracy for seek speed.
            exoPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC);
            exoPlayer.addAnalyticsListener(analyticsListener);

            mediaPlayer = new OTVMediaPlayer(appCtx, exoPlayer);

            if (drmSessionManager != null) {
                mediaPlayer.setDrmSessionManager(drmSessionManager);

                OTVDrmSessionEventListener eventListener =
                        new OTVDrmSessionEventListener(mediaPlayer);
                // DRM events use the same looper choice as the player, so with forceUseMainLooper
                // both run on the main thread.
                Handler eventListenerHandler = new Handler(getLooper(forceUseMainLooper));
                mediaPlayer.setDrmEventListener(eventListenerHandler, eventListener);
            }

        } catch (Exception e) {
            OTVLog.e(TAG, "create OTVMediaPlayer failed: ", e);
            mediaPlayer = null;
            // No player will release the prepared DRM manager and its MediaDrm, so it is done here.
            if (drmSessionManager != null) {
                drmSessionManager.release();
            }
        }

        return mediaPlayer;
    }

    // Picks the looper for handlers. The main looper is used when forced; otherwise the calling
    // thread's looper, or the main looper if that thread has none. For example, a plain worker
    // thread with forceUseMainLooper false gets the main looper.
    private static Looper getLooper(boolean forceUseMainLooper) {
        Looper looper = Looper.myLooper();
        if (forceUseMainLooper) {
            looper = Looper.getMainLooper();
        } else if (looper == null) {
            OTVLog.i(TAG, "No looper associated with the current thread - "
                    + "defaulting to application looper");
            looper = Looper.getMainLooper();
        }
        return looper;
    }

    // Builds an adaptive track selector. config.abr tunes its quality switching, and
    // config.trackSelector bounds the candidate tracks by video size, frame rate, bitrate and
    // audio limits.
    private static DefaultTrackSelector createTrackSelector(@NonNull Context appCtx,
                                                            @NonNull OTVPlayerConfiguration config) {

        DefaultTrackSelector.Parameters.Builder trackSelectorParamsBuilder;
        DefaultTrackSelector trackSelector;

        // The arguments are positional and must keep this order: quality increase and decrease
        // durations, retain-after-discard duration, bandwidth fraction, then the live-edge
        // buffered fraction.
        final ExoTrackSelection.Factory trackSelectionFactory =
                new AdaptiveTrackSelection.Factory(
                        config.abr.minDurationForQualityIncreaseMs,
                        config.abr.maxDurationForQualityDecreaseMs,
                        config.abr.minDurationToRetainAfterDiscardMs,
                        config.abr.bandwidthFraction,
                        config.abr.bufferedFractionToLiveEdgeForQualityIncrease,
                        Clock.DEFAULT);

        trackSelector =
                new DefaultTrackSelector(appCtx, trackSelectionFactory);

        trackSelectorParamsBuilder =
                trackSelector.buildUponParameters()
                        .setMaxVideoSize(config.trackSelector.maxVideoWidth,
                                config.trackSelector.maxVideoHeight)
                        .setMinVideoSize(config.trackSelector.minVideoWidth,
                                config.trackSelector.minVideoHeight)
                        .setMaxVideoFrameRate(config.trackSelector.maxVideoFrameRate)
                        .setMinVideoFrameRate(config.trackSelector.minVideoFrameRate)
                        .setMaxVideoBitrate(config.trackSelector.maxVideoBitrate)
                        .setMinVideoBitrate(config.trackSelector.minVideoBitrate)
                        .setMaxAudioChannelCount(config.trackSelector.maxAudioChannelCount)
                        .setMaxAudioBitrate(config.trackSelector.maxAudioBitrate)
                        .setExceedAudioConstraintsIfNecessary(
                                config.trackSelector.exceedAudioConstraintsIfNecessary)
                        .setAllowAudioMixedMimeTypeAdaptiveness(
                                config.trackSelector.allowAudioMixedMimeTypeAdaptiveness)
                        .setAllowAudioMixedSampleRateAdaptiveness(
                                config.trackSelector.allowAudioMixedSampleRateAdaptiveness)
                        .setAllowAudioMixedChannelCountAdaptiveness(
                                config.trackSelector.allowAudioMixedChannelCountAdaptiveness);

        // Nothing in the builder chain above affects the selector until this setParameters call
        // applies it.
        trackSelector.setParameters(trackSelectorParamsBuilder);

        return trackSelector;
    }

    // Creates the default live speed control from config.livePlaybackSpeedControl; its fallback
    // speeds apply when a live item gives no speed limits. It then seeds the control with the
    // target offsets and speeds from config.liveConfiguration.
    private static DefaultLivePlaybackSpeedControl createLivePlaybackSpeedControl(
            @NonNull OTVPlayerConfiguration config) {

        DefaultLivePlaybackSpeedControl defaultLivePlaybackSpeedControl =
                new DefaultLivePlaybackSpeedControl.Builder()
                        .setFallbackMinPlaybackSpeed(
                                config.livePlaybackSpeedControl.fallbackMinPlaybackSpeed)
                        .setFallbackMaxPlaybackSpeed(
                                config.livePlaybackSpeedControl.fallbackMaxPlaybackSpeed)
                        .setMinUpdateIntervalMs(
                                config.livePlaybackSpeedControl.minUpdateIntervalMs)
                        .setProportionalControlFactor(
                                config.livePlaybackSpeedControl.proportionalControlFactor)
                        .setMaxLiveOffsetErrorMsForUnitSpeed(
                                config.livePlaybackSpeedControl.maxLiveOffsetErrorMsForUnitSpeed)
                        .setTargetLiveOffsetIncrementOnRebufferMs(
                                config.livePlaybackSpeedControl
                                        .targetLiveOffsetIncrementOnRebufferMs)
                        .setMinPossibleLiveOffsetSmoothingFactor(
                                config.livePlaybackSpeedControl.minPossibleLiveOffsetSmoothingFactor)
                        .build();

        MediaItem.LiveConfiguration liveConfiguration =
                new MediaItem.LiveConfiguration.Builder()
                        .setMaxPlaybackSpeed(
                                config.liveConfiguration.liveMaxPlaybackSpeed)
                        .setMinPlaybackSpeed(
                                config.liveConfiguration.liveMinPlaybackSpeed)
                        .setMaxOffsetMs(config.liveConfiguration.liveMaxOffsetMs)
                        .setMinOffsetMs(config.liveConfiguration.liveMinOffsetMs)
                        .setTargetOffsetMs(config.liveConfiguration.liveTargetOffsetMs)
                        .build();

        // Seeds the control before any media is set. The player can later pass a live item's own
        // configuration, which takes over.
        defaultLivePlaybackSpeedControl.setLiveConfiguration(liveConfiguration);

        return defaultLivePlaybackSpeedControl;
    }

    // Sets the buffering thresholds in milliseconds. DefaultLoadControl.Builder throws
    // IllegalArgumentException for inconsistent values, such as minBufferMs below
    // bufferForPlaybackMs or maxBufferMs below minBufferMs, and the callers turn that into a null
    // player. For example, 15000, 50000, 2500, 5000 is a valid set.
    private static DefaultLoadControl createLoadControl(@NonNull OTVPlayerConfiguration config) {
        DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();

        builder.setBufferDurationsMs(
                config.bufferingControl.minBufferMs,
                config.bufferingControl.maxBufferMs,
                config.bufferingControl.bufferForPlaybackMs,
                config.bufferingControl.bufferForPlaybackAfterRebufferMs);

        return builder.build();
    }

    // Creates the builder with the given load control, live speed control and track selector. The
    // looper is chosen later, in buildOTVMediaPlayer.
    private static ExoPlayer.Builder createBuilder(
            @NonNull Context appCtx,
            @Nullable DefaultTrackSelector trackSelector,
            @Nullable DefaultLoadControl loadControl,
            @Nullable LivePlaybackSpeedControl livePlaybackSpeedControl,
            @NonNull OTVPlayerConfiguration otvConfig) {

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(appCtx);
        // With extension renderers off, only the renderers built into the library are created.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        renderersFactory.experimentalSetSynchronizeCodecInteractionsWithQueueingEnabled(
                otvConfig.experimentalConfiguration.enableSynchronizeCodecInteractionsWithQueueing);

        ExoPlayer.Builder builder = new ExoPlayer.Builder(appCtx, renderersFactory);
        builder.setLoadControl(loadControl);
        builder.setLivePlaybackSpeedControl(livePlaybackSpeedControl);
        builder.setTrackSelector(trackSelector);

        return builder;
    }

    // Returns null when there is neither a callback nor an offline key, which gives a player
    // without DRM. Otherwise it maps the DRM type name to a scheme UUID and throws
    // UnsupportedDrmException for ClearKey or any scheme the device cannot handle. It then
    // refreshes the shared property maps and builds and prepares the manager.
    private static DrmSessionManager createDrmSessionManager(
            @Nullable OTVMediaDrmCallback callback,
            @Nullable byte[] offlineKeySetId)
            throws UnsupportedDrmException {

        if (callback == null && offlineKeySetId == null) {
            return null;
        }

        // An offline key fixes the type, so callback may be null in that case. Without a key, the
        // early return guarantees callback is non-null.
        DefaultDrmSessionManager drmSessionManager;
        // Offline playback always uses Widevine
        String drmType = (offlineKeySetId != null) ?
                "Widevine" : callback.getDrmType();

        // Multi-session stays off unless a callback asks for it, so offline playback without a
        // callback is single-session.
        boolean bMultiSession = false;
        if (callback != null) {
            bMultiSession = callback.isMultiSession();
        }
        OTVLog.i(TAG, "multiple session support is " + bMultiSession);

        // ClearKey is the default, so any name other than Widevine, PlayReady or Connect (matched
        // ignoring case) stays ClearKey and is rejected below. For example, "widevine" selects
        // WIDEVINE_UUID.
        UUID drmSchemeUuid = C.CLEARKEY_UUID;
        if (drmType.equalsIgnoreCase("Widevine")) {
            drmSchemeUuid = C.WIDEVINE_UUID;

        } else if (drmType.equalsIgnoreCase("PlayReady")) {
            drmSchemeUuid = C.PLAYREADY_UUID;

        } else if (drmType.equalsIgnoreCase("Connect")) {
            drmSchemeUuid = OTVDRM.CONNECT_UUID;
        }

        // ClearKey is always refused here, even when the device supports it; the other schemes
        // must pass MediaDrm.isCryptoSchemeSupported.
        if (C.CLEARKEY_UUID.equals(drmSchemeUuid) ||
                !MediaDrm.isCryptoSchemeSupported(drmSchemeUuid)) {
            OTVLog.w(TAG, "Could not create a DRM session manager for callback of type "
                    + drmType);
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        }

        // Clearing before refilling stops properties from an earlier call reaching this manager's
        // MediaDrm. With no callback, both maps stay empty.
        mDrmProperties.clear();
        mDrmByteArrayProperties.clear();

        if (callback != null) {
            setDrmProperties(callback);
        }

        DefaultDrmSessionManager.Builder drmSessionManagerBuilder =
                createDrmSessionManagerBuilder(callback, drmSchemeUuid, bMultiSession);

        // The callback is passed as the MediaDrmCallback that carries out provisioning and key
        // requests.
        drmSessionManager = drmSessionManagerBuilder.build(callback);

        // prepare() acquires the MediaDrm through mExoMediaDrmProvider, which reads the maps
        // filled just above, so these steps must stay in this order.
        drmSessionManager.prepare();

        if (offlineKeySetId != null) {
            // MODE_PLAYBACK with a key set ID makes sessions use the stored offline license.
            drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, offlineKeySetId);
        }

        return drmSessionManager;
    }

    // Sets the scheme and the shared provider, the multi-session mode and, when the callback
    // supplies them, key request parameters. A null map leaves the library default.
    private static DefaultDrmSessionManager.Builder createDrmSessionManagerBuilder(
            @Nullable OTVMediaDrmCallback callback, @NonNull UUID drmSchemeUuid,
            boolean bMultiSession) {

        DefaultDrmSessionManager.Builder drmSessionManagerBuilder =
                new DefaultDrmSessionManager.Builder();
        drmSessionManagerBuilder.setUuidAndExoMediaDrmProvider(drmSchemeUuid, mExoMediaDrmProvider);

        drmSessionManagerBuilder.setMultiSession(bMultiSession);

        if (callback != null) {
            HashMap<String, String> keyRequestOptions = callback.getKeyRequestOptions();
            if (keyRequestOptions != null) {
                drmSessionManagerBuilder.setKeyRequestParameters(keyRequestOptions);
            }
        }

        return drmSessionManagerBuilder;
    }

    // Copies the callback's string and byte-array properties into the shared maps; a null or empty
    // map adds nothing.
    private static void setDrmProperties(@NonNull OTVMediaDrmCallback callback) {

        HashMap<String, String> drmPropertyStrings = callback.getDrmPropertyStrings();
        if (drmPropertyStrings != null && !drmPropertyStrings.isEmpty()) {
            mDrmProperties.putAll(drmPropertyStrings);
        }

        HashMap<String, byte[]> drmPropertyByteArrays = callback.getDrmPropertyByteArray();
        if (drmPropertyByteArrays != null && !drmPropertyByteArrays.isEmpty()) {
            mDrmByteArrayProperties.putAll(drmPropertyByteArrays);
        }

    }
}
