/*
 * Prepares and downloads an on-demand HLS stream for an OTVDownloadItem. When handlePreparedEvent
 * receives the prepared DownloadHelper, it rejects playlists without an end tag and builds stream
 * keys for the video variants and for the audio and subtitle renditions. It estimates each video
 * choice's total size and fills the asset's duration, media infos and PRM fields from the first
 * segment's key URI. It then stores the item and moves it to the prepared state. createDownloader
 * later turns the chosen stream keys into an HlsDownloader backed by a new thread pool.
 */
package dorsafen.otv.sdk.offline.impl;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.Downloader;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.offline.HlsDownloader;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.offline.OTVDownloadError;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;
import dorsafen.otv.sdk.offline.OTVDownloadMediaInfo;
import dorsafen.otv.sdk.offline.OTVDownloadState;
import dorsafen.otv.sdk.offline.database.DownloadRepository;

import org.json.JSONException;
import org.json.JSONObject;

public class HlsDownloadItemImpl extends DownloadItemImpl {

    private static final String TAG = "HlsDownloadItemImpl";
    /**
     * Estimated bytes of all audio and subtitle renditions together; it is reset at each prepare
     * and accumulated by generateStreamKeysFromRenditions.
     */
    private long mSizeWithoutVideo;

    /**
     * Sets the inherited fields directly and gives the helper callback a reference to this item;
     * the other constructor hands ready-made collaborators to the base class instead.
     */
    HlsDownloadItemImpl(Context context, OTVDownloadItem dlItem,
        OTVMediaDrmCallback mediaDrmCallback, OTVDownloadListener dlListener) {

        OTVLog.i(TAG, "Enter");
        mContext = context;
        mDlItem = dlItem;
        mDlListener = dlListener;
        mDBRepository = new DownloadRepository(context);
        mMediaDrmCallback = mediaDrmCallback;
        mDlHelpCallback = new DownloadHelperCallback(this);
        OTVLog.i(TAG, "Leave");
    }

    HlsDownloadItemImpl(Context context, OTVDownloadItem dlItem, OTVDownloadListener dlListener,
        DownloadRepository downloadRepository, DownloadHelperCallback dlHelperCallback,
        DownloadThread downloadThread, Downloader downloader) {

        super(context, dlItem, dlListener, downloadRepository, dlHelperCallback, downloadThread, downloader);
        OTVLog.i(TAG, "Enter & Leave");
    }

    @Override
    protected void handlePreparedEvent(DownloadHelper xDownloadHelper) {

        int i;
        OTVLog.i(TAG, "Enter");

        HlsManifest manifest = (HlsManifest) xDownloadHelper.getManifest();
        String encryptionKeyUri = null;

        // Returns without changing the state or storing the item when no media playlist was
        // loaded.
        if ((manifest == null) || (manifest.mediaPlaylist == null)) {
            OTVLog.e(TAG, "The manifest is not available for stream: " + mDlItem.getURI());
            return;
        }

        // Duration in seconds.
        long duration = manifest.mediaPlaylist.durationUs / C.MICROS_PER_SECOND;

        // D2G supports on demand HLS stream only , it does not support live stream
        if (!manifest.mediaPlaylist.hasEndTag) {
            // The rejection is recorded as a content error with an unsupported-manifest extra, and
            // the item is not stored.
            mDlItem.mErrorWhat = OTVDownloadError.ERROR_CONTENT;
            mDlItem.mErrorExtra = OTVDownloadError.ERROR_UNSUPPORTED_MANIFEST;
            updateState(OTVDownloadState.STATE_FAILED);
            OTVLog.e(TAG, "Live stream can not be supported for D2G: " + mDlItem.getURI());
            return;
        }

        // Reset so that a repeated prepare does not count rendition sizes twice; the duration
        // above is truncated to whole seconds, so for example 5,999,999 µs gives 5.
        mSizeWithoutVideo = 0;
        // Track info of period 0; its renderer types decide which key lists are built, so a stream
        // without an audio renderer gets no audio keys.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = xDownloadHelper.getMappedTrackInfo(0);

        for (i = 0; i < mappedTrackInfo.getRendererCount(); i++) {

            int trackType = mappedTrackInfo.getRendererType(i);
            switch(trackType) {

                case C.TRACK_TYPE_VIDEO:
                    OTVLog.i(TAG, "Generate VIDEO stream keys");
                    generateVideoStreamKeys(manifest, duration);
                    break;

                case C.TRACK_TYPE_AUDIO:
                    OTVLog.i(TAG, "Generate AUDIO stream keys");
                    // Audio renditions use group index 1 and subtitles group index 2, matching
                    // ExoPlayer's HLS stream key groups, where variants are group 0.
                    generateStreamKeysFromRenditions(manifest.multivariantPlaylist.audios, 1,
                        mAudioStreamKeys, duration);
                    break;

                case C.TRACK_TYPE_TEXT:
                    OTVLog.i(TAG, "Generate SUBTITLE stream keys");
                    generateStreamKeysFromRenditions(manifest.multivariantPlaylist.subtitles, 2,
                        mSubtitleStreamKeys, duration);
                    break;

                default:
                    OTVLog.w(TAG, "The track type is unknown.");
                    break;
            }
        }

        // Update size of video media infos, the size is video stream size plus audio and subtitle track sizes.
        for (OTVDownloadMediaInfo videoInfo : mVideoMediaInfos) {
            // Runs after the renderer loop, so the audio and subtitle total is complete whatever
            // order the renderers came in; a 150,000,000-byte video estimate plus one
            // 9,600,000-byte audio track becomes 159,600,000.
            videoInfo.mTotalSizeInBytesEstimate += mSizeWithoutVideo;
        }

        if (mDlItem.mAsset != null) {

            mDlItem.mAsset.mDuration = duration;
            mDlItem.mAsset.mMediasInfo = new OTVDownloadMediaInfo[mVideoMediaInfos.size()];
            for (i = 0; i < mVideoMediaInfos.size(); i++) {
                mDlItem.mAsset.mMediasInfo[i] = new OTVDownloadMediaInfo(mVideoMediaInfos.get(i));
            }

            if (!manifest.mediaPlaylist.segments.isEmpty()) {
                // Only the first segment's key URI is checked, and if it has one the whole asset
                // is marked protected.
                HlsMediaPlaylist.Segment seg = manifest.mediaPlaylist.segments.get(0);
                encryptionKeyUri = seg.fullSegmentEncryptionKeyUri;
                if (encryptionKeyUri != null) {
                    mDlItem.mAsset.mIsProtected = true;
                    OTVLog.i(TAG,"encryptionKeyUri: " + encryptionKeyUri);

                    Map<String, String> prmInfo = extractPrmSyntaxAndContentId(encryptionKeyUri);
                    mDlItem.mAsset.mPrmContentId = prmInfo.get("contentID");
                    mDlItem.mAsset.mPrmSyntax = prmInfo.get("prmSyntax");
                }
            }
        }

        // Stored before the state change, so the item is already in the repository when
        // updateState runs.
        mDBRepository.insertDownloadItem(mDlItem);
        updateState(OTVDownloadState.STATE_PREPARED);

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Get the PRM syntax and the content ID from the encryption key URI.
     *
     * <P>If the URI has a "prm" parameter, its value is the PRM syntax, a Base64 encoded JSON object holding
     * the content ID. Otherwise the content ID is taken from after the first "=".
     */
    private Map<String, String> extractPrmSyntaxAndContentId(String xKeyUri) {

        Map<String, String> prmInfo = new HashMap<>();
        String prmSyntax = "";
        String contentId = "";

        // The "prm=" test comes first because such a URI also contains "="; with "key=abc" the
        // second branch yields "abc". If neither marker is present, both entries are still put,
        // with empty values.
        if (xKeyUri.contains("prm=")) {
            // Header Shift PRM
            prmSyntax = xKeyUri.split("prm=")[1];
            contentId = decodeExtractContentId(prmSyntax);
        } else  if (xKeyUri.contains("=")) {
            // NetKey PRM
            contentId = xKeyUri.split("=")[1];
        } else {
            OTVLog.e(TAG,"prmSignalization not supported: " + xKeyUri);
        }

        prmInfo.put("prmSyntax", prmSyntax);
        prmInfo.put("contentID", contentId);

        return prmInfo;
    }

    private String decodeExtractContentId(String xPrmSyntax) {

        String contentId = "";
        try {
            // A bad Base64 string raises IllegalArgumentException, and a non-JSON payload or one
            // without "contentId" raises JSONException; both are logged and leave the content ID
            // empty.
            byte[] initByteArray = Base64.decode(xPrmSyntax, Base64.DEFAULT);
            JSONObject jsonObj = new JSONObject(new String(initByteArray));
            contentId = jsonObj.getString("contentId");
            OTVLog.i(TAG,"contentId: " + contentId);

        } catch (JSONException | IllegalArgumentException e) {
            OTVLog.e(TAG,"extract contentId exception: " + e.toString());
        }

        return contentId;
    }


    /**
     * Fills mVideoBitrateStreamKeyMap and mVideoMediaInfos from the variants; the key index is the
     * variant's position in the playlist, so the counter also advances past skipped trick-play
     * variants.
     */
    private void generateVideoStreamKeys(HlsManifest xManifest, long duration) {

        // Create a StreamKey for each variant, the stream index is the variant index.
        int i = 0;
        for (HlsMultivariantPlaylist.Variant variant : xManifest.multivariantPlaylist.variants) {

            Format format = variant.format;
            OTVLog.i(TAG, "Variant [" + i + "]: " + format.toString());

            // Exclude trick play video rates.
            if (format.roleFlags != C.ROLE_FLAG_TRICK_PLAY) {

                // Keyed by bitrate, so when two variants share a bitrate only the later key stays
                // in the map, while both still get media infos.
                mVideoBitrateStreamKeyMap.put(format.bitrate, new StreamKey(0, 0, i /* formatId */));

                // Add the media info of this stream.
                OTVDownloadMediaInfo videoInfo = new OTVDownloadMediaInfo(format.bitrate,
                    (format.width > 0 && format.height > 0) ? (format.width + "x" + format.height) : "",
                    mDlItem.uri);

                // Update the estimate size of each video stream.
                if (format.bitrate > 0) {
                    // Bits per second times whole seconds, divided by 8, gives bytes in long
                    // arithmetic: 2,000,000 bps for 600 s gives 150,000,000 bytes. A variant
                    // without a known bitrate keeps the estimate its constructor set.
                    videoInfo.mTotalSizeInBytesEstimate = format.bitrate * duration / 8;
                }

                mVideoMediaInfos.add(videoInfo);
            }
            i++;
        }
    }

    /**
     * Appends one key per rendition, indexed by its position, to the given list, and adds each
     * rendition's size to mSizeWithoutVideo; a 128,000 bps track over 600 s adds 9,600,000 bytes.
     */
    private void generateStreamKeysFromRenditions(List<HlsMultivariantPlaylist.Rendition> renditions,
        int groupIndex, List<StreamKey> streamKeyList, long duration) {

        List<StreamKey> streamKeys = new ArrayList<>();

        int i = 0;
        for (HlsMultivariantPlaylist.Rendition rendition : renditions) {
            OTVLog.i(TAG, "Rendition [" + i + "]: " + rendition.format.toString());
            streamKeys.add(new StreamKey(0, groupIndex, i++));

            // Update the size of audio and subtitle streams.
            if (rendition.format.bitrate > 0) {
                mSizeWithoutVideo += rendition.format.bitrate * duration / 8;
            }
        }

        streamKeyList.addAll(streamKeys);
    }

    @Override
    protected DownloadHelper createDownloadHelper() {

        MediaItem mediaItem = new MediaItem.Builder().setUri(mDlItem.uri).setMimeType(MimeTypes.APPLICATION_M3U8).build();

        // Requests use a default HTTP data source with the user agent "d2g", and no DRM session
        // manager is passed.
        return DownloadHelper.forMediaItem(
            mediaItem,
            DownloadHelper.getDefaultTrackSelectorParameters(mContext),
            new DefaultRenderersFactory(mContext),
            new DefaultHttpDataSource.Factory().setUserAgent("d2g"),
            null);
    }

    @Override
    protected Downloader createDownloader(Uri xUri, List<StreamKey> xDownloadStreamKeys) {

        MediaItem mediaItem = new MediaItem.Builder().setUri(xUri).setStreamKeys(xDownloadStreamKeys).build();

        // Each call creates a new pool of PARALLEL_DOWNLOAD_THREAD_NUMBER threads and stores it in
        // mExecutor, replacing the earlier reference; HlsDownloader uses the pool to fetch
        // segments in parallel.
        mExecutor = Executors.newFixedThreadPool(PARALLEL_DOWNLOAD_THREAD_NUMBER);
        return new HlsDownloader(mediaItem, generateCacheFactory(), mExecutor);
    }
}
