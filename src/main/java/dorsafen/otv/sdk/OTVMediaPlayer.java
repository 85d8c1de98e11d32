/*
 * Adapts an already built ExoPlayer to the android MediaPlayer API and adds stream, track, DRM and
 * offline controls on top of it. The constructor attaches an OTVEventListener to the player. Each
 * setSource variant first builds a MediaSourceFactory for HLS (0), DASH (1) or progressive (2)
 * content, then configures retries and DRM, wraps the URI in a MediaItem, creates the source and
 * prepares the player, so setConfiguration, setDrmSessionManager and setDrmEventListener must come
 * before it. Track change events reach updateTracks, which rebuilds the mTracks array that
 * selectTrack and deselectTrack index into. Offline playback reads through a SimpleCache that
 * either this object or the download manager owns, and dispose() ends use of the player and that
 * cache.
 */
package dorsafen.otv.sdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dorsafen.otv.sdk.ext.RawDashManifestParser;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.impl.DownloadManagerImpl;
import dorsafen.otv.sdk.utility.ContentTypeHelper;
import dorsafen.otv.sdk.utility.PlaybackExceptionHelper;
import dorsafen.otv.sdk.utility.QueryStreamTypeTask;
import dorsafen.otv.sdk.utility.Utils;

/**
 * The overrides here call ExoPlayer rather than super, so the platform player's own state takes no
 * part in playback. Callers can still use it wherever a MediaPlayer is expected.
 */
public class OTVMediaPlayer extends MediaPlayer {
    // Constants
    private static final String TAG = "OTVMediaPlayer";

    /**
     * Values that mCCTrackInfo can hold, set through setCCTrackInfo and checked by isTrackValid
     * for HLS closed caption tracks. 3 stands for both caption formats at once.
     */
    static final private int CC_INVALID = 0;
    private static final int CC_608_AVAILABLE = 1;
    private static final int CC_708_AVAILABLE = 2;
    private static final int CC_608_AND_708_AVAILABLE = 3;

    /**
     * These public constants hide the inherited MediaPlayer fields of the same names, so a
     * reference through OTVMediaPlayer resolves to the values declared here.
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;
    public static final int MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED = 1;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_LOAD_START = 798;
    public static final int MEDIA_INFO_STALLED = 799;
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;

    /**
     * Error codes are grouped by name prefix into families with separate numeric blocks.
     * MEDIA_ERROR_UNKNOWN keeps the same value as the platform constant.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_CONNECT = -3000;
    public static final int MEDIA_ERROR_CONNECT_UNKNOWN = -3001;
    public static final int MEDIA_ERROR_CONNECT_LICENSE_FETCH_FAILURE = -3002;
    public static final int MEDIA_ERROR_CONNECT_KEY_STATUS_INVALID = -3003;
    public static final int MEDIA_ERROR_CONNECT_NOT_PROVISIONED = -3004;
    public static final int MEDIA_ERROR_CONNECT_DECRYPTION_FAILURE = -3005;
    public static final int MEDIA_ERROR_CONNECT_PROVISION_FAILURE = -3006;
    public static final int MEDIA_ERROR_PAK = -2000;
    public static final int MEDIA_ERROR_PAK_UNKNOWN = -2001;
    public static final int MEDIA_ERROR_PAK_LICENSE_FETCH_FAILURE = -2002;
    public static final int MEDIA_ERROR_PAK_ACCESS_DENIED = -2003;
    @Deprecated
    public static final int MEDIA_ERROR_OPY_LICENSE_INVALID = -1350;
    @Deprecated
    public static final int MEDIA_ERROR_OPY_LICENSE_EXPIRED = -1351;
    public static final int MEDIA_ERROR_OPY_SSM_SETUP_FAILURE = -1352;
    public static final int MEDIA_ERROR_OPY_SSM_RENEWAL_FAILURE = -1353;
    public static final int MEDIA_ERROR_OPY_SSM_TEARDOWN_FAILURE = -1354;
    public static final int MEDIA_ERROR_OPY_DRM_DECRYPTION_FAILURE = -1355;
    public static final int MEDIA_ERROR_OPY_DRM_NOT_SUPPORTED = -1356;
    public static final int MEDIA_ERROR_DECODER_ERROR = -1357;
    public static final int MEDIA_ERROR_LICENSE_KEY_EXPIRED = -1358;
    public static final int MEDIA_ERROR_LICENSE_SESSION_FAILURE = -1359;
    public static final int MEDIA_ERROR_LICENSE_SCHEME_DATA_FAILURE = -1360;
    public static final int MEDIA_ERROR_LICENSE_DRM_SESSION_FAILURE = -1361;
    public static final int MEDIA_ERROR_SSP = -3100;
    public static final int MEDIA_ERROR_PROVISION = -3200;

    /**
     * Null until setLatestError is called; getLatestError hands back the same pair object.
     */
    private Pair<Integer, Integer> latestError = null;

    // Player Component
    private ExoPlayer mExoPlayer = null;
    /**
     * Created in addEventListeners during construction, so it is non-null from then on. The
     * setters below still check it before forwarding.
     */
    private OTVEventListener mExoPlayerEventListener = null;
    /**
     * Built by this class rather than taken from the player. It is passed as the transfer listener
     * to some HTTP data source factories, so only those downloads produce bandwidth events.
     */
    private DefaultBandwidthMeter mBandwidthMeter = null;
    private DefaultTrackSelector mTrackSelector = null;
    private MediaSourceFactory mMediaSourceFactory = null;
    private MediaSource mMediaSource = null;
    private SingleSampleMediaSource.Factory mSubtitleSourceFactory = null;
    private SurfaceView mSurfaceView = null;
    /**
     * The cache read by offline playback. It is null for streamed sources and is set to null again
     * by dispose().
     */
    private SimpleCache mSimpleCache = null;
    /**
     * True only when setSource(OTVDownloadItem) had to open the cache itself. In that case this
     * object releases it; otherwise the cache is handed back to the download manager for
     * mDownloadItem.
     */
    private boolean mPlayOwnsCache = false;

    /**
     * Rebuilt whole by updateTracks. An index passed to selectTrack or deselectTrack refers to the
     * array from the latest update.
     */
    private OTVTrackInfo[] mTracks = null;
    private OTVMediaSourceEventListener mExoMediaSourceListener = null;

    /**
     * Kept here instead of forwarded, because this class raises errors itself in setSource and
     * handlePlaybackError.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = null;
    private OTVVideoView.OnNetworkStatisticsListener mInternalNetworkStatisticsListener;

    /**
     * 0 while the source is usable. It becomes MediaPlayer.MEDIA_ERROR_IO after a non-recoverable
     * source error and goes back to 0 in recoverPlayback.
     */
    private int mSourceState = 0;

    private OTVDownloadItem mDownloadItem = null;

    private int mCCTrackInfo = CC_INVALID;

    private Context mContext = null;

    /**
     * -1 until a source is set; afterwards 0, 1 or 2. isTrackValid applies its caption filter only
     * when this is 0.
     */
    private int mContentType = -1;

    private DrmSessionManager mDrmSessionManager = null;
    private Handler mDrmEventHandler = null;
    private DrmSessionEventListener mDrmEventListener = null;

    /**
     * Read each time a factory, data source or media item is built. Replacing it changes only what
     * is built afterwards.
     */
    private OTVPlayerConfiguration mConfiguration = new OTVPlayerConfiguration.Builder().build();

    /**
     * Registered on the main looper in createMediaSource and removed in dispose(). Both long
     * values are narrowed to int before they are forwarded.
     */
    private BandwidthMeter.EventListener mBandwidthListener =
            (elapsedMs, bytes, bitrate) -> {
                if (mInternalNetworkStatisticsListener != null) {
                    mInternalNetworkStatisticsListener.onBandwidthChange((int)bytes, (int)bitrate);
                }
            };

    public interface SourceBitrateChangedListener {
        /**Callback when source bitrate changed.*/
        void onBitrateChanged(int bitrate);
    }

    // Simple constructor
    public OTVMediaPlayer(ExoPlayer exoPlayer) {
        // Passes a null context. The context is used later for the bandwidth meter, the download
        // manager and the cache database.
        this(null, exoPlayer);
    }

    /**
     * mExoPlayer must be assigned before addEventListeners, which registers a listener on it.
     */
    public OTVMediaPlayer(Context context, ExoPlayer exoPlayer) {

        OTVLog.i(TAG, "Enter");
        mContext = context;
        mExoPlayer = exoPlayer;

        // Created once per player and shared by every source factory built later.
        mBandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        addEventListeners();
        OTVLog.i(TAG, "Leave");
    }



    /**
     * Stores the pair as given; null is accepted and clears the value.
     */
    public void setLatestError(Pair<Integer, Integer> error) {
        latestError = error;
    }

    public Pair<Integer, Integer> getLatestError() {
        return latestError;
    }


    /**
     * Creates a {@link MediaSourceFactory} for the given content type:
     * 0 for HLS, 1 for DASH, 2 for progressive (MP4) media.
     *
     * @return A new {@link MediaSourceFactory}, or null if the content type is unknown.
     */
    static MediaSourceFactory createMediaSourceFactory(int contentType,
            DefaultBandwidthMeter bandwidthMeter, OTVPlayerConfiguration config) {
        // Each call builds new HTTP factories, so the user agent and timeouts come from config as
        // it is at the time of the call.
        OTVLog.i(TAG, "Enter - contentType: " + contentType);
        MediaSourceFactory mediaSourceFactory = null;
        switch (contentType) {
            case 1:
                OTVLog.i(TAG, "Creating DASH source factory");
                // Segment loads go through a factory that reports to the bandwidth meter. The
                // manifest factory on the next statement gets a null listener, so manifest fetches
                // do not count toward bandwidth.
                DefaultDashChunkSource.Factory dashFactory =
                        new DefaultDashChunkSource.Factory(
                                createHttpDataSourceFactory(bandwidthMeter, config));
                DashMediaSource.Factory dashMediaSourceFactory =
                        new DashMediaSource.Factory(
                                dashFactory, createHttpDataSourceFactory(null, config));
                OTVLog.i(TAG, "DASH live PresentationDelayMs: " +
                              config.dashLiveStart.livePresentationDelayMs + " , "
                              + "DASH live PresentationDelayOverridesManifest : "
                              + config.dashLiveStart.livePresentationDelayOverridesManifest);
                // The delay from config is the fallback target live offset, used when the manifest
                // and media item give none. createMediaItem may also set it as the item's own
                // target.
                dashMediaSourceFactory.setFallbackTargetLiveOffsetMs(
                        config.dashLiveStart.livePresentationDelayMs);
                dashMediaSourceFactory.setManifestParser(new RawDashManifestParser());
                mediaSourceFactory = dashMediaSourceFactory;
                break;
            case 0:
                OTVLog.i(TAG, "Creating HLS source factory");
                // A single factory carries the bandwidth listener for every HLS request, playlists
                // as well as segments.
                DefaultHttpDataSource.Factory hlsDataSourceFactory =
                        createHttpDataSourceFactory(bandwidthMeter, config);
                // The same parser factory instance serves both as the playlist parser and as the
                // wrapper for media segment sources.
                OTVHlsPlaylistParserFactory hlsParserFactory =
                        new OTVHlsPlaylistParserFactory(config.hlsLiveStart.startSegmentIndex);
                // Media segments under a PRM key are decrypted by the PRM decryptor.
                HlsMediaSource.Factory hlsMediaSourceFactory =
                        new HlsMediaSource.Factory(dataType -> dataType == C.DATA_TYPE_MEDIA
                                ? hlsParserFactory.decrypting(hlsDataSourceFactory.createDataSource())
                                : hlsDataSourceFactory.createDataSource());
                OTVLog.i(TAG, "HLS live startSegmentIndex: " +
                              config.hlsLiveStart.startSegmentIndex);
                hlsMediaSourceFactory.setPlaylistParserFactory(hlsParserFactory);
                mediaSourceFactory = hlsMediaSourceFactory;
                break;
            case 2:
                OTVLog.i(TAG, "Creating MP4 source factory");
                // Progressive media uses a factory without a transfer listener, so MP4 playback
                // reports no bandwidth events.
                ProgressiveMediaSource.Factory progressiveMediaSourceFactory =
                        new ProgressiveMediaSource.Factory(
                                createHttpDataSourceFactory(null, config));
                mediaSourceFactory = progressiveMediaSourceFactory;
                break;
            // The method returns null here. setSource(Uri, int) only passes 0, 1 or 2, and
            // configMediaSourceFactory and createMediaSource both skip a null factory.
            default:
                OTVLog.e(TAG, "Content type unknown");
        }
        OTVLog.i(TAG, "Leave");
        return mediaSourceFactory;
    }

    /**
     * Stops the player and releases all resources.
     *
     */

    void dispose() {
        // Listeners are removed before stop() so the resulting state change is not forwarded to
        // clients. The DRM manager is released before the player stops, while the playback thread
        // that its sessions release on still runs.
        OTVLog.i(TAG, "Enter");

        // Sessions are released here before the player listeners are removed and the player is
        // stopped.
        if (mDrmSessionManager != null) {
            mDrmSessionManager.release();
        }
        if (mExoPlayer != null) {
            removeEventListeners();
            mExoPlayer.stop();
            mExoPlayer.release();
        }

        // The cache is let go the same way setSource(OTVDownloadItem) does it. An owned cache is
        // released directly, and a borrowed one is handed back for the item it was obtained for.
        if (mSimpleCache != null) {
            if (mPlayOwnsCache) {
                mSimpleCache.release();
            } else if (mDownloadItem != null) {
                DownloadManagerImpl downloadManager = DownloadManagerImpl.gGetInstance(mContext);
                downloadManager.releaseSimpleCache(mDownloadItem);
            }
            // Clearing the field keeps a second dispose() from releasing the same cache again.
            mSimpleCache = null;
        }

        // Keep-screen-on has to be cleared before the view reference is dropped. Once mSurfaceView
        // is null, updateSurfaceScreenWake does nothing.
        updateSurfaceScreenWake(false);
        mSurfaceView = null;

        // Stops bandwidth events reaching the client's network statistics listener after disposal.
        if (mBandwidthMeter != null) {
            mBandwidthMeter.removeEventListener(mBandwidthListener);
        }

        OTVLog.i(TAG, "Leave");
    }


    /**
     * Sets the {@link Uri} of the stream. If the stream type cannot be determined from the URI,
     * it is queried asynchronously and the source is set once it is known.
     *
     *
     *@param uri The stream's URI.
     */
    public void setSource(Uri uri) {
        OTVLog.i(TAG, "Enter - URI: " + uri.toString());
        // The helper returns -1 when it cannot tell the type from the URI string.
        int contentType = ContentTypeHelper.getContentType(uri.toString());
        if (contentType != -1) {
            setSource(uri, contentType);
        } else {
            // On this path the method returns before any source is set. setSource(Uri, int) runs
            // later on the player's application looper, once mOnStreamTypeReportedListener gets
            // the type.
            requestContentTypeAndSetDataSourceAsync(uri.toString());
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Sets the stream source with a known stream type.
     *
     * @param uri The stream's URI.
     * @param contentType The stream type: 0 for HLS, 1 for DASH, 2 for MP4.
     *
     */
    public void setSource(Uri uri, int contentType) {
        OTVLog.i(TAG, "Enter - URI: " + uri.toString() + ", contentType: " + contentType);

        // An unsupported type changes no state. It is only reported through the error listener, if
        // one is set, with MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_MALFORMED.
        if (contentType != 0
                && contentType != 1
                && contentType != 2) {
            OTVLog.w(TAG, "The content type is not supported: " + contentType);
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
            }
        } else {
            // The factory has to be configured before createMediaSource. The retry policy and DRM
            // manager apply only to sources the factory creates afterwards.
            mMediaSourceFactory = createMediaSourceFactory(contentType,
                                    mBandwidthMeter, mConfiguration);
            configMediaSourceFactory();
            // Set before the player is prepared, so isTrackValid sees the new type when the first
            // track events arrive.
            mContentType = contentType;
            createMediaSource(createMediaItem(uri));
        }
        OTVLog.i(TAG, "Leave");
    }


    public boolean addSubtitleSource(String url, String contentType, String language) {
        // The Format is used only to carry the MIME type, language and selection flags into the
        // subtitle configuration.
        Format textFormat =
                new Format.Builder()
                        .setId(null)
                        .setSampleMimeType(contentType)
                        .setSelectionFlags(0)
                        .setLanguage(language)
                        .build();

        // Made on first use and then reused, so later calls keep the HTTP settings of the
        // configuration current at that first call.
        if (mSubtitleSourceFactory == null) {
            DefaultHttpDataSource.Factory dataSourceFactory =
                    createHttpDataSourceFactory(null, mConfiguration);
            mSubtitleSourceFactory = createSingleSampleMediaSourceFactory(dataSourceFactory);
        }
        boolean result = false;
        // A null MIME type returns false without touching the player or the current source.
        if (textFormat.sampleMimeType != null) {
            MediaItem.SubtitleConfiguration subtitle =
                    new MediaItem.SubtitleConfiguration.Builder(Uri.parse(url))
                            .setMimeType(textFormat.sampleMimeType)
                            .setLanguage(textFormat.language)
                            .setSelectionFlags(textFormat.selectionFlags)
                            .build();

            // C.TIME_UNSET leaves the subtitle duration unknown to the single-sample source.
            MediaSource textMediaSource = mSubtitleSourceFactory.createMediaSource(
                    subtitle, C.TIME_UNSET);
            // Each call wraps the current source one level deeper. After two subtitle calls the
            // player holds a merge of a merge of the original source and the first subtitle, plus
            // the second subtitle.
            mMediaSource = new MergingMediaSource(mMediaSource, textMediaSource);
            // Setting the merged source replaces the player's source and prepare() starts loading
            // it again.
            mExoPlayer.setMediaSource(mMediaSource);
            mExoPlayer.prepare();
            result = true;
        }

        return result;
    }

    static SingleSampleMediaSource.Factory createSingleSampleMediaSourceFactory(
            DefaultHttpDataSource.Factory dataSourceFactory) {
        return new SingleSampleMediaSource.Factory(dataSourceFactory);
    }

    /**
     * To play an offline saved stream source with its download item.
     *
     *
     * @param xDownloadItem {@link OTVDownloadItem}
     *
     */
    public void setSource(OTVDownloadItem xDownloadItem) {
        OTVLog.i(TAG, "Enter");
        // The key string is decoded by Utils.decodeStreamKeys into stream keys further down, for
        // both DASH and HLS.
        String keys = xDownloadItem.getAsset().getStreamKeys();
        // The singleton is looked up with mContext, which is null when the one-argument
        // constructor was used.
        DownloadManagerImpl downloadManager = DownloadManagerImpl.gGetInstance(mContext);
        // A cache held for an earlier item is let go first, as dispose() does, so its folder is
        // free again and ownership is decided afresh below.
        if (mSimpleCache != null) {
            if (mPlayOwnsCache) {
                mSimpleCache.release();
            } else if (mDownloadItem != null) {
                downloadManager.releaseSimpleCache(mDownloadItem);
            }
        }
        // Ownership is decided again for every item. A cache supplied by the download manager
        // stays owned by it.
        mPlayOwnsCache = false;
        mSimpleCache = downloadManager.getSimpleCache(xDownloadItem);
        // When the download manager has no cache for the item, one is opened on the item's local
        // folder. NoOpCacheEvictor keeps the downloaded data from ever being evicted.
        if (mSimpleCache == null) {
            mSimpleCache = new SimpleCache(new File(xDownloadItem.getLocalURI()),
                    new NoOpCacheEvictor(), new StandaloneDatabaseProvider(mContext));
            mPlayOwnsCache = true;
        }
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
        mediaItemBuilder.setUri(xDownloadItem.getURI());
        // Reads are served from the cache first. The HTTP upstream factory handles any data the
        // cache does not hold.
        CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory();
        cacheDataSourceFactory.setCache(mSimpleCache)
            .setUpstreamDataSourceFactory(createHttpDataSourceFactory(null, mConfiguration));
        // DASH filters the manifest to the downloaded representations through
        // FilteringManifestParser. HLS instead sets the stream keys on the media item.
        if (xDownloadItem.getContentType() == 1) {
            mMediaSourceFactory = new DashMediaSource.Factory(cacheDataSourceFactory);
            ((DashMediaSource.Factory)mMediaSourceFactory).setManifestParser(
                    new FilteringManifestParser<>(
                            new RawDashManifestParser(), Utils.decodeStreamKeys(keys)));
        } else if (xDownloadItem.getContentType() == 0) {
            mMediaSourceFactory = new HlsMediaSource.Factory(cacheDataSourceFactory);
            mediaItemBuilder.setStreamKeys(Utils.decodeStreamKeys(keys));
        }
        configMediaSourceFactory();
        // This media item carries no live configuration, unlike the one built by createMediaItem
        // for streamed sources.
        createMediaSource(mediaItemBuilder.build());
        // Recorded so that dispose() and the next offline setSource know which item to return a
        // borrowed cache for.
        mDownloadItem = xDownloadItem;
        mContentType = xDownloadItem.getContentType();
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Does nothing when the factory is null, for example after an unknown content type.
     */
    private void createMediaSource(MediaItem item) {
        if (mMediaSourceFactory != null) {
            mMediaSource = mMediaSourceFactory.createMediaSource(item);

            if (mMediaSource != null) {
                // Source events are delivered on the main thread through a new handler, whichever
                // thread calls this method.
                mMediaSource.addEventListener(getHandler(), mExoMediaSourceListener);
                // The DRM listener is attached only when setDrmEventListener was called before
                // this source was made.
                if (mDrmEventListener != null) {
                    mMediaSource.addDrmEventListener(mDrmEventHandler, mDrmEventListener);
                }

                if (mBandwidthMeter != null) {
                    mBandwidthMeter.addEventListener(getHandler(), mBandwidthListener);
                }
                // setMediaSource replaces whatever the player held, and prepare() starts loading.
                // Playback itself waits until play() sets playWhenReady.
                mExoPlayer.setMediaSource(mMediaSource);
                mExoPlayer.prepare();
            }
        }
    }

    private MediaItem createMediaItem(Uri uri) {
        //Set media item config.
        long offset = mConfiguration.liveConfiguration.liveTargetOffsetMs;

        // The DASH delay is used only when no general target offset is set. For example, an unset
        // liveTargetOffsetMs with the override flag on and a 3000 ms delay gives a target of 3000.
        // A configured target of 5000 stays 5000 whatever the flag says.
        if ((mConfiguration.dashLiveStart.livePresentationDelayOverridesManifest)
            && (offset == C.TIME_UNSET)) {
            offset = mConfiguration.dashLiveStart.livePresentationDelayMs;
        }
        MediaItem.LiveConfiguration liveConfig = new MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(offset)
                .setMinOffsetMs(mConfiguration.liveConfiguration.liveMinOffsetMs)
                .setMaxOffsetMs(mConfiguration.liveConfiguration.liveMaxOffsetMs)
                .setMinPlaybackSpeed(mConfiguration.liveConfiguration.liveMinPlaybackSpeed)
                .setMaxPlaybackSpeed(mConfiguration.liveConfiguration.liveMaxPlaybackSpeed)
                .build();
        return new MediaItem.Builder().setUri(uri)
                .setLiveConfiguration(liveConfig)
                .build();
    }

    /**
     * Requests the stream type for the given path and sets the data source
     * asynchronously when available.
     *
     * @param path The stream path.
     */
    private void requestContentTypeAndSetDataSourceAsync(String path) {
        OTVLog.i(TAG, "Enter");
        // A new task runs for each request. Its result arrives through
        // mOnStreamTypeReportedListener.
        QueryStreamTypeTask task = new QueryStreamTypeTask(mOnStreamTypeReportedListener);
        task.execute(path);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Listener invoked when stream type is reported.
     */
    private QueryStreamTypeTask.OnStreamTypeReportedListener mOnStreamTypeReportedListener =
        data -> new Handler(mExoPlayer.getApplicationLooper()).post(
                () -> setSource(Uri.parse(data.getPath()), data.getStreamType()));

    /**
     * Sets SurfaceView for the player.
     *
     * @param surfaceView the SurfaceView to render the video.
     */
    public void setVideoSurfaceView(SurfaceView surfaceView) {
        OTVLog.i(TAG, "Enter");
        // The view is kept so that play() and dispose() can set keep-screen-on through its holder.
        mSurfaceView = surfaceView;
        mExoPlayer.setVideoSurfaceView(surfaceView);
        OTVLog.i(TAG, "Leave");
    }

    void addExoEventListener(Player.Listener listener) {
        if (mExoPlayer != null) {
            mExoPlayer.addListener(listener);
        }
    }

    void removeExoEventListener(Player.Listener listener) {
        if (mExoPlayer != null) {
            mExoPlayer.removeListener(listener);
        }
    }

    /**
     * Has no effect if the event listener does not exist yet.
     */
    void addMetadataOutput(OTVVideoView.OnMetadataOutput listener) {
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setOnMetadataOutput(listener);
        }
    }

    /**
     * Returns null when there is no player.
     */
    Timeline getCurrentTimeline() {
        Timeline timeline = null;
        if (mExoPlayer != null) {
            timeline = mExoPlayer.getCurrentTimeline();
        }
        return timeline;
    }

    /**
     * Sets the {@link Surface} to be used by a {@code MediaPlayer}
     *
     * @param surface the {@link Surface} to be used by a {@code MediaPlayer}
     */
    @Override
    public void setSurface(Surface surface) {
        OTVLog.i(TAG, "Enter");
        // The surface goes straight to ExoPlayer. mSurfaceView is not updated, so keep-screen-on
        // is not managed for a surface set this way.
        mExoPlayer.setVideoSurface(surface);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * After player has prepared successfully, play can be called to start to
     * play.
     *
     */
    public void play() {
        OTVLog.i(TAG, "Enter");
        // The screen is kept on before playback is requested. With playWhenReady set, playback
        // starts once the player is ready, which may be later if it is still buffering.
        updateSurfaceScreenWake(true);
        mExoPlayer.setPlayWhenReady(true);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * To pause the video playback.
     *
     */
    @Override
    public void pause() {
        OTVLog.i(TAG, "Enter");
        // Keep-screen-on set by play() is left as it is here; dispose() is where it is cleared.
        mExoPlayer.setPlayWhenReady(false);
        // For a stream that is not live, ExoPlayer reports C.TIME_UNSET as the live offset.
        OTVLog.i(TAG, "current live actual offset: " + mExoPlayer.getCurrentLiveOffset());
        OTVLog.i(TAG, "Leave");
    }

    /**
     * To move the playback to a new position.
     *
     * @param msec offset in milliseconds from the beginning to move to.
     */
    @Override
    public void seekTo(int msec) {
        OTVLog.i(TAG, "Enter - location: " + msec);
        // The int position is widened to a long for ExoPlayer.
        mExoPlayer.seekTo(msec);
        // getDuration returns -1 for live or unknown durations, so the end check applies only to
        // known durations. With a duration of 60000, seekTo(60000) reports the ended state at
        // once, while seekTo(59999) does not.
        int duration = getDuration();
        if (duration >= 0 && duration <= msec) {
            // Seeking to or past the end: report the ended state directly.
            mExoPlayerEventListener.onPlaybackStateChanged(Player.STATE_ENDED);
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Returns a copy of the array of available video, audio, and text tracks.
     *
     * @return An array of track info objects, or null if none are known yet.
     */
    public OTVTrackInfo[] getOTVTrackInfo() {
        // The clone is shallow, so the array is new but the OTVTrackInfo objects are shared with
        // this player.
        return mTracks != null ? mTracks.clone() : null;
    }

    /**
     * Gets the current playback position.
     *
     * @return current position in milliseconds.
     */
    @Override
    public int getCurrentPosition() {

        // -1 signals that there is no player. The cast to int holds positions up to
        // Integer.MAX_VALUE ms, about 24.8 days.
        int pos = -1;
        if (mExoPlayer != null) {
            pos = (int) mExoPlayer.getCurrentPosition();
        }
        OTVLog.d(TAG, "current position: " + pos);
        return pos;

    }

    /**
     * Gets the duration of the media.
     *
     * @return duration of the media in milliseconds, if the duration is
     * indeterminate then negative value is returned.
     */

    @Override
    public int getDuration() {

        // A live stream returns -1 without asking the player, as does a duration the player has
        // not resolved yet.
        long duration = -1;

        if (mExoPlayer != null && !isLive()) {
            duration = mExoPlayer.getDuration();
            if (duration == C.TIME_UNSET) {
                OTVLog.w(TAG, "duration is unset yet");
                duration = -1;
            }
        }
        OTVLog.d(TAG, "duration: " + duration);
        return (int) duration;
    }

    /**
     * To check this is a live stream.
     *
     * @return true if the stream is a live streaming
     */

    private boolean isLive() {
        return mExoPlayer.isCurrentMediaItemLive();
    }

    /**
     * Get seekable range information of the stream source.
     *
     * @return the left value of the array is the start of the seekable range; the right value is
     * the  end of the seekable range.
     */

    public long[] getSeekableRangeInfo() {
        // The range always starts at 0. For example, a known duration of 120000 gives {0, 120000},
        // and an unknown duration gives null.
        long[] range = null;
        if (mExoPlayer != null) {
            long duration = mExoPlayer.getDuration();
            if (duration != C.TIME_UNSET) {
                range = new long[] {0, duration};
            }
        }
        return range;
    }

    /**
     * Sets whether playback should loop.
     *
     * @param looping whether playback should loop.
     */
    @Override
    public void setLooping(boolean looping) {
        // With a single media item, REPEAT_MODE_ALL replays it. isLooping reports true only for
        // that mode, so REPEAT_MODE_ONE set elsewhere reads as false.
        mExoPlayer.setRepeatMode(looping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
    }

    /**
     * Checks whether looping is enabled.
     *
     * @return true if looping is enabled, false otherwise.
     */
    @Override
    public boolean isLooping() {
        return (mExoPlayer.getRepeatMode() == Player.REPEAT_MODE_ALL);
    }
    /**
     * Sets the volume of the player.
     *
     * @param leftVolume left volume
     * @param rightVolume right volume
     */
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // ExoPlayer has one volume, so both channels are averaged and then clamped to 0..1. Left
        // 1.0 and right 0.0 give 0.5, both at 1.5 give 1.0, and negative sums give 0.
        float volume = (leftVolume + rightVolume) / 2;
        volume = (float) Math.max(0, Math.min(1.0, volume));
        mExoPlayer.setVolume(volume);
    }

    /**
     * Gets the width of the video.
     *
     * @return the width of the video.
     */
    @Override
    public int getVideoWidth() {
        // Returns 0 until a video format is known, for example before the first video frame or for
        // audio-only media.
        if (mExoPlayer.getVideoFormat() != null) {
            OTVLog.i(TAG, "width: " + mExoPlayer.getVideoFormat().width);
            return mExoPlayer.getVideoFormat().width;
        }
        return 0;
    }
    /**
    * Gets the height of the video.
    *
    * @return the height of the video.
    */
    @Override
    public int getVideoHeight() {
        if (mExoPlayer.getVideoFormat() != null) {
            OTVLog.i(TAG, "height: " + mExoPlayer.getVideoFormat().height);
            return mExoPlayer.getVideoFormat().height;
        }
        return 0;
    }
    /**
     * Checks whether playback is playing.
     *
     * @return true if playing, false otherwise.
     */
    @Override
    public boolean isPlaying() {
        // False when there is no player.
        return mExoPlayer != null && (mExoPlayer.isPlaying());
    }

    /**
     * Does nothing when no SurfaceView was given or it has no holder.
     */
    private void updateSurfaceScreenWake(boolean on) {
        if (mSurfaceView != null) {
            SurfaceHolder holder = mSurfaceView.getHolder();
            if (holder != null) {
                holder.setKeepScreenOn(on);
            }
        }
    }

    private void addEventListeners() {
        // The player listener is registered right away. The media source listener is only created
        // here and is attached to each new source in createMediaSource.
        mExoPlayerEventListener = new OTVEventListener(this);
        mExoPlayer.addListener(mExoPlayerEventListener);
        mExoMediaSourceListener = new OTVMediaSourceEventListener(this);
    }

    /**
     * Only the player listener is removed. The media source listener stays attached to its source.
     */
    private void removeEventListeners() {
        if (mExoPlayerEventListener != null) {
            mExoPlayer.removeListener(mExoPlayerEventListener);
        }
    }

    /**
     * Gets the current buffering level between 0-100%.
     *
     * @return percentage of the buffer.
     */

    public int getBufferPercentage() {
        OTVLog.d(TAG, "Enter and Leave");
        // ExoPlayer reports this as a whole number from 0 to 100.
        return mExoPlayer.getBufferedPercentage();
    }

    /**
     * Get the buffered duration in seconds.
     *
     * @return Total buffered duration from {@link #getCurrentPosition} to the end of the stream.
     */
    public long getBufferedDuration() {
        if (mExoPlayer == null) {
            return 0;
        }
        // Milliseconds become whole seconds through integer division, so 2500 ms gives 2.
        return mExoPlayer.getTotalBufferedDuration() / 1000;
    }

    /**
     * Set max bandwidth for playing stream.
     *
     *
     * @param bandwidth The max bandwidth.
     */

    public void setMaxBandwidth(int bandwidth) {
        OTVLog.i(TAG, "Enter - bandwidth: " + bandwidth);

        // The current parameters are the starting point, so constraints set elsewhere are kept.
        TrackSelectionParameters.Builder builder = mExoPlayer.getTrackSelectionParameters().buildUpon();

        // 0 or a negative value means no limit. For example, -5 becomes Integer.MAX_VALUE, while
        // 2000000 excludes video tracks above that bitrate. Audio is not affected.
        if (bandwidth <= 0) {
            bandwidth = Integer.MAX_VALUE;
        }
        builder.setMaxVideoBitrate(bandwidth);

        mExoPlayer.setTrackSelectionParameters(builder.build());
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Set max resolution for playing stream.
     *
     *
     * @param width The resolution width.
     * @param height The resolution height.
     */
    public void setMaxResolution(int width, int height) {
        OTVLog.i(TAG, "Enter - max resolution: " + width + "x" + height);

        TrackSelectionParameters.Builder builder = mExoPlayer.getTrackSelectionParameters().buildUpon();
        // A non-positive or Integer.MAX_VALUE value leaves that dimension unlimited; only when both
        // are unlimited are the size limits cleared.
        if ((width <= 0 || width == Integer.MAX_VALUE) && (height <= 0 || height == Integer.MAX_VALUE)) {
            builder.clearVideoSizeConstraints();
        } else {
            // A dimension given as non-positive becomes Integer.MAX_VALUE, so (1280, 0) limits
            // only the width to 1280. (Integer.MAX_VALUE, 720) limits only the height, since
            // MAX_VALUE is positive and passes through unchanged.
            builder.setMaxVideoSize(width > 0 ? width : Integer.MAX_VALUE, height > 0 ? height : Integer.MAX_VALUE);
        }

        mExoPlayer.setTrackSelectionParameters(builder.build());
        OTVLog.i(TAG, "Leave");
    }

    public int getFramesPerSecondNominal() {
        int fps = 0;
        if (mExoPlayer != null) {
            Format format = mExoPlayer.getVideoFormat();
            if (format != null) {
                // The float rate is truncated, so 29.97 gives 29. An unknown rate,
                // Format.NO_VALUE, comes out as -1.
                fps = (int) format.frameRate;
            }
        }
        return fps;
    }

    public int getFrameRenderCount() {
        int renderCount = 0;
        if (mExoPlayer != null) {
            // The counters are null until a video decoder is enabled, and the count stays 0 then.
            DecoderCounters counts = mExoPlayer.getVideoDecoderCounters();
            if (counts != null) {
                renderCount = counts.renderedOutputBufferCount;
            }
        }
        return renderCount;
    }

    public int getFrameDropCount() {
        int dropCount = 0;
        if (mExoPlayer != null) {
            DecoderCounters counts = mExoPlayer.getVideoDecoderCounters();
            if (counts != null) {
                // Reports the video decoder's dropped buffer count. It is 0 when there is
                // no player or no counters.
                dropCount = counts.droppedBufferCount;
            }
        }
        return dropCount;
    }

    // MediaPlayer event listener interface
    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setOnPreparedListener(listener);
        }
    }
    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setOnCompletionListener(listener);
        }
    }
    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setOnVideoSizeChangedListener(listener);
        }
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setOnSeekCompleteListener(listener);
        }
    }

    /**
     * Stored locally rather than forwarded, because this class raises errors itself.
     */
    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        // Both listeners get the same info listener: player events and media source events each
        // raise info callbacks.
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setOnInfoListener(listener);
        }
        if (mExoMediaSourceListener != null) {
            mExoMediaSourceListener.setOnInfoListener(listener);
        }
    }

    public void setOnCuesListener(OTVVideoView.OnCuesListener listener) {
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setOnCuesListener(listener);
        }
    }

    public void setMetadataListener(OTVVideoView.MetadataListener listener) {
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setMetadataListener(listener);
        }
    }

    void setSourceBitrateChangedListener(SourceBitrateChangedListener listener) {
        if (mExoMediaSourceListener != null) {
            mExoMediaSourceListener.setSourceBitrateChangedListener(listener);
        }
    }

    /**
     * Also kept locally, because this class itself reports bandwidth and available video bitrates
     * to it.
     */
    void setOnNetworkStatisticsListener(OTVVideoView.OnNetworkStatisticsListener listener) {
        if (mExoMediaSourceListener != null) {
            mExoMediaSourceListener.setNetworkStatisticsListener(listener);
        }
        // Pick up information on Bandwidth changes
        mInternalNetworkStatisticsListener = listener;
    }

    void setOnPlaybackListener(OTVVideoView.OnPlaybackListener listener) {
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setPlaybackListener(listener);
        }
    }

    /**
     * Synchronized because it is called both from track change handling and from setCCTrackInfo. A
     * null argument leaves the previous list as it was.
     */
    synchronized void updateTracks(Tracks tracksInfo) {
        if (tracksInfo == null) {
            return;
        }

        List<OTVTrackInfo> trackInfoList = new ArrayList<>();
        List<Tracks.Group> trackGroupInfos = tracksInfo.getGroups();

        for (int i = 0; i < trackGroupInfos.size(); i++) {
            Tracks.Group trackGroupInfo = trackGroupInfos.get(i);

            // Invalid tracks return null and the walk goes on to the next index. After the first
            // valid track of a group that is not a caption group, the inner loop stops. So an
            // audio group with two renditions yields one entry that stands for the whole group.
            for (int j = 0; j < trackGroupInfo.getMediaTrackGroup().length; j++) {

                OTVTrackInfo otvTrackInfo = exoTrackGroupToOtvTrackInfo(trackGroupInfo, j);

                if (otvTrackInfo != null) {
                    trackInfoList.add(otvTrackInfo);

                    if (trackGroupInfo.getType() == C.TRACK_TYPE_VIDEO) {
                        // Runs once per video group that has a valid track, because the loop stops
                        // after that group's first valid track.
                        updateNetworkStatisticInfo(trackGroupInfo.getMediaTrackGroup());
                    }

                    // Every CC track of a group is listed; other groups contribute only their first valid track
                    if (!isCCEncodeType(otvTrackInfo.getEncodeType())) {
                        break;
                    }
                }
            }
        }
        // The whole array is replaced. Indices kept from an earlier update may point to other
        // tracks now.
        mTracks = trackInfoList.toArray(new OTVTrackInfo[0]);
    }

    private OTVTrackInfo exoTrackGroupToOtvTrackInfo(Tracks.Group trackGroupInfo,
            int trackIndex) {
        Format format = trackGroupInfo.getMediaTrackGroup().getFormat(trackIndex);
        int trackType = trackGroupInfo.getType();
        TrackGroup trackGroup = trackGroupInfo.getMediaTrackGroup();

        // Utils.convertTrackType maps ExoPlayer's type to this SDK's numbering, which isTrackValid
        // then checks.
        int otvTrackType = Utils.convertTrackType(trackType);
        if (!isTrackValid(otvTrackType, format)) {
            return null;
        }

        int encodeType = Utils.convertTrackEncodeType(format);
        boolean isSelected = false;
        // A caption track is selected on its own index, so it reads its own selection state. Other
        // tracks stand for their group, so they report whether the group is selected.
        if (isCCEncodeType(encodeType)) {
            isSelected = trackGroupInfo.isTrackSelected(trackIndex);
        } else {
            isSelected = trackGroupInfo.isSelected();
        }

        // A missing language becomes an empty string, and the same value serves as both the track
        // id and the label.
        String language = format.language != null ? format.language : "";

        String characteristics = Utils.translateRoleFlags(format.roleFlags);

        List<OTVVideoTrackInfo> videoTrackInfoList = null;
        // Only type 1 tracks carry the list of renditions from extractVideoTrackInfos.
        if (otvTrackType == 1) {
            videoTrackInfoList = extractVideoTrackInfos(trackGroupInfo);
        }

        OTVTrackInfo otvTrackInfo = new OTVTrackInfo(
                otvTrackType,
                encodeType,
                language, // track id
                language, // track label
                characteristics,
                videoTrackInfoList,
                isSelected);

        OTVLog.i(TAG, "New Track Info : " + otvTrackInfo.toString());
        // The group and index stored here are what selectTrack and deselectTrack pass to ExoPlayer
        // later.
        otvTrackInfo.setExoTrackGroup(trackGroup, trackIndex);

        return otvTrackInfo;
    }

    private boolean isCCEncodeType(int encodeType) {
        // Encode types 1 and 2 are the values from Utils.convertTrackEncodeType that this class
        // treats as caption tracks.
        return encodeType == 1
                || encodeType == 2;
    }

    private List<OTVVideoTrackInfo> extractVideoTrackInfos(Tracks.Group trackGroupInfo) {

        List<OTVVideoTrackInfo> videoTrackInfos = new ArrayList<>();
        TrackGroup trackGroup = trackGroupInfo.getMediaTrackGroup();

        // Unsupported renditions are skipped, so list positions need not match the indices in the
        // group.
        for (int i = 0; i < trackGroup.length; i++) {
            Format format = trackGroup.getFormat(i);
            boolean isSupported = trackGroupInfo.isTrackSupported(i);
            if (isSupported) {
                videoTrackInfos.add(new OTVVideoTrackInfo(format.bitrate, format.width, format.height,
                        format.frameRate, format.codecs, format.pixelWidthHeightRatio));
            }
        }

        return videoTrackInfos;
    }

    private void updateNetworkStatisticInfo(TrackGroup updatedGroup) {

        int[] availableBitrate;
        if (updatedGroup != null) {
            // Every rendition is listed in group order, supported or not. An unknown bitrate
            // appears as Format.NO_VALUE, which is -1.
            availableBitrate = new int[updatedGroup.length];
            for (int i = 0; i < updatedGroup.length; i++) {
                Format format = updatedGroup.getFormat(i);
                OTVLog.d(TAG, "Available video bitrate: " + format.bitrate);
                availableBitrate[i] = format.bitrate;
            }
        } else {
            // A null group yields an empty array, so the listener never receives null.
            availableBitrate = new int[]{};
        }

        if (mInternalNetworkStatisticsListener != null) {
            mInternalNetworkStatisticsListener.onAvailableBitrateChange(availableBitrate);
        }
    }

    void setCCTrackInfo(int trackInfo) {
        // Setting the same value again does nothing.
        if (trackInfo != mCCTrackInfo) {
            // CC tracks info changed
            mCCTrackInfo = trackInfo;
            // An empty or null list counts as no track event yet. The first track event will then
            // apply the new value through isTrackValid.
            if (mTracks != null && mTracks.length > 0) {
                // Old track list already handled at least one event,
                // Update listener directly
                updateTracks(mExoPlayer.getCurrentTracks());
                if (mExoPlayerEventListener != null) {
                    mExoPlayerEventListener.onTracksChanged(mExoPlayer.getCurrentTracks());
                }
            }
            // Otherwise, still waiting for initial track changed event.
        }
    }

    private boolean isTrackValid(int otvTrackType, Format format) {
        boolean isValid = true;
        // Only converted types 1, 2 and 3 can be listed.
        if (otvTrackType != 2
                && otvTrackType != 1
                && otvTrackType != 3) {
            isValid = false;
        } else {
            // Trick-play renditions are always left out.
            boolean isTrickPlay = (format.roleFlags & C.ROLE_FLAG_TRICK_PLAY) != 0;
            if (isTrickPlay) {
                isValid = false;
            }

            String mimeType = format.sampleMimeType;
            // Only need check the mime type for hls
            if (mimeType != null && mContentType == 0) {
                // Exclude CC tracks whose type is not reported as available
                if (mimeType.equals(com.google.android.exoplayer2.util.MimeTypes.APPLICATION_CEA608)) {
                    // Example: with CC_608_AVAILABLE, 608 tracks stay and 708 tracks are dropped.
                    // CC_INVALID drops both, and CC_608_AND_708_AVAILABLE keeps both. DASH and MP4
                    // caption tracks skip this filter.
                    if (mCCTrackInfo != CC_608_AVAILABLE && mCCTrackInfo != CC_608_AND_708_AVAILABLE) {
                        isValid = false;
                    }
                }

                if (mimeType.equals(com.google.android.exoplayer2.util.MimeTypes.APPLICATION_CEA708)) {
                    if (mCCTrackInfo != CC_708_AVAILABLE && mCCTrackInfo != CC_608_AND_708_AVAILABLE) {
                        isValid = false;
                    }
                }
            }
        }

        return isValid;
    }
    /**
     * Selects a track for the current source.
     *
     * @param index The index of the track to be selected. The index must be in the range of
     *     0 to the number of tracks - 1. The track could be audio, video or subtitle.
     */
    @Override
    public void selectTrack(int index) {
        OTVLog.i(TAG, "Enter with index = " + index);

        // Out-of-range indices, or a call before any track list exists, only log a warning.
        if (mTracks != null && index >= 0 && index < mTracks.length) {
            OTVTrackInfo selectTrack = mTracks[index];
            OTVLog.i(TAG, "Select track: " + selectTrack.toString());
            // Selecting an active track returns at once without changing the track selection
            // parameters.
            if (selectTrack.isActive()) {
                OTVLog.i(TAG, "The track has been activated. return directly");
                return;
            }

            TrackSelectionOverride newTrackOverride;
            // A caption track is selected on its own. Other types list every index of the group,
            // so the player can still adapt between renditions.
            if (isCCEncodeType(selectTrack.getEncodeType())) {
                List<Integer> trackIndices = new ArrayList<>();
                trackIndices.add(selectTrack.getExoTrackIndex());
                newTrackOverride =
                        new TrackSelectionOverride(selectTrack.getExoTrackGroup(),
                                trackIndices);
            } else {
                List<Integer> trackIndices = new ArrayList<>();
                for (int i = 0; i < selectTrack.getExoTrackGroup().length; i++) {
                    trackIndices.add(i);
                }
                newTrackOverride =
                        new TrackSelectionOverride(selectTrack.getExoTrackGroup(), trackIndices);
            }

            // setOverrideForType replaces any existing override for the same track type, so
            // picking a new audio group drops the previous audio choice.
            mExoPlayer.setTrackSelectionParameters(
                    mExoPlayer.getTrackSelectionParameters().buildUpon()
                            .setOverrideForType(newTrackOverride)
                            .build());

        } else {
            OTVLog.w(TAG, "The index is invalid");
        }

        OTVLog.i(TAG, "Leave");
    }


    /**
     * DeSelects a track for the current source.
     *
     * @param index The index of the track to be deselected.
     *              The track could be audio, video or subtitle.
     */
    @Override
    public void deselectTrack(int index) {
        OTVLog.i(TAG, "Enter with index = " + index);
        if (mTracks != null && index >= 0 && index < mTracks.length) {
            OTVTrackInfo track = mTracks[index];
            OTVLog.i(TAG, "Select track: " + track.toString());

            // An inactive track is left alone.
            if (!track.isActive()) {
                OTVLog.i(TAG, "The track has NOT been activated. return directly");
                return;
            }

            // An override with no indices asks the selector to take none of this group's tracks.
            // It replaces earlier overrides of the same type.
            List<Integer> trackIndices = new ArrayList<>();
            TrackSelectionOverride newTrackOverride =
                    new TrackSelectionOverride(track.getExoTrackGroup(),
                            trackIndices);

            mExoPlayer.setTrackSelectionParameters(
                    mExoPlayer.getTrackSelectionParameters().buildUpon()
                            .setOverrideForType(newTrackOverride)
                            .build());

        } else {
            OTVLog.w(TAG, "The index is invalid");
        }

        OTVLog.i(TAG, "Leave");
    }


    void handlePlaybackError(ExoPlaybackException playbackException) {

        OTVLog.w(TAG, "Enter with playbackException.type = " + playbackException.type
                     + ", message = " + playbackException.getMessage());

        // A recoverable error is handled silently by re-preparing at the default position, and no
        // error event reaches the client.
        if (PlaybackExceptionHelper.isRecoverableException(playbackException)) {
            recoverPlayback(true);
        } else {
            PlaybackExceptionHelper.fireErrorEvents(this, mOnErrorListener, playbackException);
            // Only source errors mark the source state. Other fatal errors are reported but leave
            // it unchanged.
            if (PlaybackExceptionHelper.isSourceException(playbackException)) {
                mSourceState = MediaPlayer.MEDIA_ERROR_IO;
            }
        }
        OTVLog.w(TAG, "Leave");
    }


    void recoverPlayback(boolean recoverPosition) {
        OTVLog.i(TAG, "Enter reset Position: " + recoverPosition);
        // The state is reset before re-preparing, so getSourceState reads 0 while recovery runs.
        mSourceState = 0;
        if (recoverPosition) {
            // When true, playback moves to the window's default position, which for a live stream
            // lies near the live edge.
            mExoPlayer.seekToDefaultPosition();
        }
        mExoPlayer.prepare();
        OTVLog.i(TAG, "Leave");
    }

    /**
     * @return the looper of the thread that may use this player
     */
    public Looper getApplicationLooper() {
        // ExoPlayer has to be called on this looper, which is why stream type reports are posted
        // to it.
        return mExoPlayer.getApplicationLooper();
    }

    void setDrmSessionManager(DrmSessionManager drmSessionManager) {
        // Must be set before setSource. configMediaSourceFactory reads it when the factory is
        // made, and dispose() releases it.
        mDrmSessionManager = drmSessionManager;
    }

    /**
     * DRM session events of each media source made from now on go to this listener.
     */
    void setDrmEventListener(Handler handler, DrmSessionEventListener listener) {
        // The handler decides which thread receives the events. Sources that already exist keep
        // their earlier listener.
        mDrmEventHandler = handler;
        mDrmEventListener = listener;
    }

    Object getManifest() {
        // Returns null when there is no player. Otherwise it is whatever manifest object the
        // current source produced.
        return (mExoPlayer != null ? mExoPlayer.getCurrentManifest() : null);
    }

    int getSourceState() {
        // Either 0 or MediaPlayer.MEDIA_ERROR_IO.
        return mSourceState;
    }

    void setConfiguration(OTVPlayerConfiguration xConfig) {
        // The current media source keeps its settings; the new configuration takes effect at the
        // next setSource or subtitle factory creation.
        mConfiguration = xConfig;
    }

    /**
     * Creates a {@link DefaultHttpDataSource.Factory}.
     *
     * @param listener An optional listener to register with the factory.
     * @return A new {@link DefaultHttpDataSource.Factory}.
     */
    private static DefaultHttpDataSource.Factory createHttpDataSourceFactory(
        TransferListener listener, OTVPlayerConfiguration config) {
        // The user agent is read fresh for each factory. A null listener means the factory's
        // transfers raise no bandwidth events.
        String userAgent = OTVSDK.getUserAgent();
        OTVLog.i(TAG, "current user agent: " + userAgent);
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setTransferListener(listener)
                .setConnectTimeoutMs(config.httpDataSource.connectTimeoutMillis)
                .setReadTimeoutMs(config.httpDataSource.readTimeoutMillis)
                .setAllowCrossProtocolRedirects(config.httpDataSource.allowCrossProtocolRedirects);
    }

    private void configMediaSourceFactory() {
        if (mMediaSourceFactory != null) {
            // minimumLoadableRetryCount from the configuration is passed to
            // DefaultLoadErrorHandlingPolicy as its minimum retry count for failed loads.
            mMediaSourceFactory.setLoadErrorHandlingPolicy(
                    new DefaultLoadErrorHandlingPolicy(
                            mConfiguration.httpDataSource.minimumLoadableRetryCount));

            if (mDrmSessionManager != null) {
                // The provider reads the field each time it is asked, and gives the same manager
                // for every media item. It is installed only if a manager existed when the factory
                // was configured.
                mMediaSourceFactory.setDrmSessionManagerProvider(mediaItem -> mDrmSessionManager);
            }
        }
    }

    private Handler getHandler() {
        // Builds a new handler on each call. Events sent through it arrive on the main thread,
        // which need not be the player's application looper.
        return new Handler(Looper.getMainLooper());
    }
}
