/*
 * Prepares and downloads a DASH stream for offline use on top of DownloadItemImpl.
 * createDownloadHelper builds a helper whose MPD parser keeps the manifest text. The callback
 * created in the constructor routes the prepared helper into handlePreparedEvent. That path
 * fetches any offline license for the first period, turns its audio, video and text
 * representations into stream keys, and estimates a size for each video option. It then stores the
 * item through the repository and sets STATE_PREPARED. createDownloader later fetches the chosen
 * keys through a cache-backed DashDownloader, and renewLicense reuses the saved or cached manifest
 * text to fetch a new license.
 */
package dorsafen.otv.sdk.offline.impl;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.Downloader;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.offline.DashDownloader;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.ext.RawDashManifest;
import dorsafen.otv.sdk.ext.RawDashManifestParser;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;
import dorsafen.otv.sdk.offline.OTVDownloadMediaInfo;
import dorsafen.otv.sdk.offline.OTVDownloadState;
import dorsafen.otv.sdk.offline.database.DownloadRepository;
import dorsafen.otv.sdk.utility.MpdParser;

public class DashDownloadItemImpl extends DownloadItemImpl {

    private static final String TAG =  "DashDownloadItemImpl";
    /**
     * Holds the raw MPD text captured during preparation. It stays empty until then, and in that
     * case renewLicense reads the text back from the cache.
     */
    private String mManifest = "";
    /**
     * Running total of estimated bytes for all audio and text tracks, added to every video
     * option's estimate after the track loop.
     */
    private long mSizeWithoutVideo ;

    /**
     * Fills the base fields directly and creates the repository plus a helper callback that holds
     * this object weakly.
     */
    DashDownloadItemImpl(Context context,
                                OTVDownloadItem dlItem,
                                OTVMediaDrmCallback mediaDrmCallback,
                                OTVDownloadListener dlListener) {
        OTVLog.i(TAG,"Enter");
        mContext = context;
        mDlItem = dlItem;
        mDlListener = dlListener;
        mDBRepository = new DownloadRepository(context);
        mMediaDrmCallback = mediaDrmCallback;

        mDlHelpCallback = new DownloadHelperCallback(this);
        OTVLog.i(TAG,"Leave");
    }

    /**
     * Takes every collaborator ready-made and passes them all to the superclass instead of
     * building them here.
     */
    DashDownloadItemImpl(Context context,
                         OTVDownloadItem dlItem,
                         OTVDownloadListener dlListener,
                         DownloadRepository downloadRepository,
                         DownloadHelperCallback dlHelperCallback,
                         DownloadThread downloadThread,
                         Downloader dashDownloader) {
        super(context, dlItem, dlListener, downloadRepository, dlHelperCallback, downloadThread, dashDownloader);
        OTVLog.i(TAG,"Enter & Leave");
    }
    /**
     * Duration is kept in whole seconds, so durationMs 125500 gives 125 through integer division.
     * Only period 0 is read. If the license step fails, the method returns before any track is
     * collected, and nothing is stored and STATE_PREPARED is not set.
     */
    private void updateWithDashManifest(RawDashManifest xManifest) {
        long duration = xManifest.durationMs / C.MILLIS_PER_SECOND;
        // Reset before the track loop starts adding to it.
        mSizeWithoutVideo = 0;

        Period period = xManifest.getPeriod(0);
        if (!requestLicense(period, mMediaDrmCallback)) {
            return;
        }

        List<AdaptationSet> adaptationSets = period.adaptationSets;
        // The loop index i is the adaptation-set position that becomes the group index of each
        // StreamKey. Sets of other types are skipped but still use up an index, which keeps the
        // indexes aligned with the manifest.
        for (int i = 0; i < adaptationSets.size(); ++i) {
            AdaptationSet adaptSet = adaptationSets.get(i);
            switch (adaptSet.type) {
                case C.TRACK_TYPE_AUDIO:
                case C.TRACK_TYPE_VIDEO:
                case C.TRACK_TYPE_TEXT:
                    updateStreamKeys(i, adaptSet, duration);
                    break;
                default:
                    break;
            }
        }

        // add the sizeWithoutVideo to each video medias size
        for (OTVDownloadMediaInfo videoInfo : mVideoMediaInfos) {
            videoInfo.mTotalSizeInBytesEstimate += mSizeWithoutVideo;
        }

        // The asset receives new media-info objects built from each list entry. The manifest text
        // is saved only when an asset exists; otherwise mManifest stays empty.
        if (mDlItem.mAsset != null) {
            mManifest = xManifest.getRawManifest();
            mDlItem.mAsset.mDuration = duration;
            mDlItem.mAsset.mMediasInfo = new OTVDownloadMediaInfo[mVideoMediaInfos.size()];
            for (int i = 0; i < mVideoMediaInfos.size(); i++) {
                mDlItem.mAsset.mMediasInfo[i] = new OTVDownloadMediaInfo(mVideoMediaInfos.get(i));
            }
        }
        // The item is stored even when the asset is null. The insert result is not checked before
        // the state moves to STATE_PREPARED.
        mDBRepository.insertDownloadItem(mDlItem);
        updateState(OTVDownloadState.STATE_PREPARED);
    }

    /**
     * Only a protected period changes anything: the asset is flagged, a license is fetched, and
     * the returned keyset id is cloned onto the asset. An unprotected period or a null keyset id
     * still returns true. Only a DrmSessionException returns false, after it has been reported.
     */
    private boolean requestLicense(Period xPeriod, OTVMediaDrmCallback xDrmCallback) {
        if (OfflineLicenseDownloader.isAssetProtected(xPeriod)) {
            mDlItem.getAsset().mIsProtected = true;

            byte[] offlineKeySetId = null;
            try {
                offlineKeySetId = OfflineLicenseDownloader.downloadLicense(xPeriod, xDrmCallback);
            } catch (DrmSession.DrmSessionException exception) {
                reportDownloadLicenseFailure(exception);
                return false;
            }

            if (offlineKeySetId != null) {
                mDlItem.getAsset().mOfflineKeysetId = offlineKeySetId.clone();
            }
        }
        return true;
    }

    /**
     * Each representation gets StreamKey(0, groupIndex, trackIndex), which matches period 0. Audio
     * and text tracks add bitrate*duration/8 bytes to mSizeWithoutVideo; for example, a 128000 bps
     * track over 125 s adds 2,000,000 bytes. Tracks with an unknown or zero bitrate add nothing.
     */
    private void updateStreamKeys(int groupIndex, AdaptationSet adaptationSet, long duration) {
        for (int trackIndex = 0; trackIndex < adaptationSet.representations.size(); trackIndex++) {
            StreamKey streamKey = new StreamKey(0, groupIndex, trackIndex);
            Format format = adaptationSet.representations.get(trackIndex).format;
            switch (adaptationSet.type) {
                case C.TRACK_TYPE_AUDIO:
                    mAudioStreamKeys.add(streamKey);

                    if (format.bitrate > 0) {
                        // bitrate is an int but duration is a long, so the product is computed in
                        // long arithmetic and does not wrap for long durations.
                        mSizeWithoutVideo += format.bitrate * duration / 8;
                    }
                    break;
                case C.TRACK_TYPE_VIDEO:
                    updateVideoStreamKeys(duration, streamKey, format);
                    break;
                case C.TRACK_TYPE_TEXT:
                    mSubtitleStreamKeys.add(streamKey);
                    if (format.bitrate > 0) {
                        mSizeWithoutVideo += format.bitrate * duration / 8;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each video track that is not trick-play gets a bitrate-to-key entry and a media info
     * labelled width x height, such as 1280x720. When the bitrate is positive, the info also gets
     * a size estimate: 3,000,000 bps over 125 s gives 3,000,000*125/8 = 46,875,000 bytes before
     * the non-video bytes are added.
     */
    private void updateVideoStreamKeys(long duration, StreamKey streamKey, Format format) {
        boolean isTrickMode = (format.roleFlags & C.ROLE_FLAG_TRICK_PLAY) != 0 ;
        // trick-play tracks are not offered for download
        if (!isTrickMode) {
            mVideoBitrateStreamKeyMap.put(format.bitrate, streamKey);

            String resolution = format.width + "x" + format.height;
            OTVDownloadMediaInfo videoInfo = new OTVDownloadMediaInfo(format.bitrate, resolution, mDlItem.uri);

            if (format.bitrate > 0) {
                videoInfo.mTotalSizeInBytesEstimate = format.bitrate * duration / 8;
            }
            mVideoMediaInfos.add(videoInfo);
        }
    }

    @Override
    protected void handlePreparedEvent(DownloadHelper xDownloadHelper) {
        // The cast holds because the helper was built with a DASH source parsing RawDashManifest.
        // A null manifest is ignored.
        RawDashManifest manifest = (RawDashManifest) xDownloadHelper.getManifest();
        if (manifest != null) {
            updateWithDashManifest(manifest);
        }
    }

    @Override
    protected DownloadHelper createDownloadHelper() {
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(mDlItem.uri)
                .setMimeType(MimeTypes.APPLICATION_MPD)
                .build();
        // No DRM session manager is passed here; licenses are fetched separately in
        // requestLicense. The MPD is parsed by RawDashManifestParser, so the prepared manifest
        // is a RawDashManifest that keeps its text.
        return new DownloadHelper(
                mediaItem,
                new DashMediaSource.Factory(new DefaultHttpDataSource.Factory().setUserAgent("d2g"))
                        .setManifestParser(new RawDashManifestParser())
                        .createMediaSource(mediaItem),
                DownloadHelper.getDefaultTrackSelectorParameters(mContext),
                DownloadHelper.getRendererCapabilities(new DefaultRenderersFactory(mContext)));
    }

    /**
     * Creates a new fixed pool of PARALLEL_DOWNLOAD_THREAD_NUMBER threads on every call and stores
     * it in mExecutor. DashDownloader fetches only the representations named by
     * xDownloadStreamKeys and writes through the cache built by generateCacheFactory.
     */
    @Override
    protected Downloader createDownloader(Uri xUri, List<StreamKey> xDownloadStreamKeys) {
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(xUri)
                .setStreamKeys(xDownloadStreamKeys)
                .build();
        mExecutor = Executors.newFixedThreadPool(PARALLEL_DOWNLOAD_THREAD_NUMBER);
        return new DashDownloader(mediaItem,
                                generateCacheFactory(),
                                mExecutor);
    }

    /**
     * Uses the manifest text kept from preparation when it is available, and otherwise reads it
     * from the download cache. The text is re-parsed with MpdParser and period 0 is licensed
     * again. The asset row is updated only on success, so a new keyset id is persisted.
     */
    @Override
    protected boolean renewLicense(OTVMediaDrmCallback xDrmCallback) {
        OTVLog.i(TAG,"Enter");
        if (mManifest.isEmpty()) {
            mManifest = getManifestStringFromCache();
        }

        Period period = MpdParser.parseDashManifest(mDlItem.uri,mManifest).getPeriod(0);
        boolean ret = true;
        if (!requestLicense(period, xDrmCallback)) {
            ret = false;
        } else {
            mDBRepository.updateAsset(mDlItem);
        }
        OTVLog.i(TAG,"Leave with "+ret);
        return ret;
    }

    /**
     * Reads the whole manifest at mDlItem.getURI() through a CacheDataSource, which serves cached
     * bytes where present and fetches the rest over HTTP. When mCache is null, a cache is opened
     * on the item's local directory and released afterwards, while a shared mCache stays open.
     * Returns an empty string if reading fails.
     */
    private String getManifestStringFromCache() {
        String manifest = "";
        SimpleCache cache = null;
        boolean isExternalCache = false;
        if (mCache != null) {
            cache = mCache;
        } else {
            cache = new SimpleCache(new File(mDlItem.getLocalURI()),
                    new NoOpCacheEvictor(),
                    new StandaloneDatabaseProvider(mContext));
            isExternalCache = true;
        }

        CacheDataSource.Factory cacheDataSourceFactory =  new CacheDataSource.Factory();
        cacheDataSourceFactory.setCache(cache).setUpstreamDataSourceFactory(new DefaultHttpDataSource.Factory()
                .setUserAgent("d2g"));

        CacheDataSource cacheDataSource = cacheDataSourceFactory.createDataSource();

        // Starting at position 0 with no length reads to the end of the resource. FLAG_ALLOW_GZIP
        // lets the server send compressed bytes.
        DataSpec dataSpec = new DataSpec.Builder().setUri(mDlItem.getURI())
                .setUriPositionOffset(0)
                .setPosition(0)
                .setFlags(DataSpec.FLAG_ALLOW_GZIP)
                .build();
        DataSourceInputStream dataSourceInputStream = new DataSourceInputStream(cacheDataSource, dataSpec);

        try {
            manifest = Util.fromUtf8Bytes(Util.toByteArray(dataSourceInputStream));
        } catch (IOException exception) {
            OTVLog.e(TAG,"exception "+exception.getMessage());
        }
        finally {
            // The stream is closed even after a failed read.
            try {
                dataSourceInputStream.close();
            } catch (IOException ex) {
                OTVLog.e(TAG,"get exception " +ex.getMessage());
            }
        }

        if (isExternalCache) {
            cache.release();
        }

        return manifest;
    }
}
