/*
 * Adapts ExoPlayer's Player.Listener callbacks into MediaPlayer-style and OTVVideoView listener
 * events for the owning OTVMediaPlayer. Setters register optional listeners, and every callback
 * checks its listener for null, so events for an unset listener are dropped. Four flags carry
 * one-shot state across callbacks: onPrepared and the first-frame info fire at most once per
 * instance, completion is re-armed each time the player reaches READY, and a seek discontinuity
 * arms onSeekComplete for the next READY. Timeline changes also feed manifest data back: raw DASH
 * text to the metadata listener and an HLS closed-caption mask to the player.
 */
package dorsafen.otv.sdk;

import android.media.MediaPlayer;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

import dorsafen.otv.sdk.ext.RawDashManifest;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;
import dorsafen.otv.sdk.utility.Utils;

final class OTVEventListener implements Player.Listener
{
    private static final String TAG = "OTVEventListener";

    /**
     * Passed as the source argument to every MediaPlayer-style listener, and asked for the
     * manifest, track updates and error handling.
     */
    private OTVMediaPlayer mMediaPlayer;

    private OTVVideoView.MetadataListener mMetadataListener;
    private OTVVideoView.OnPlaybackListener mPlaybackListener;
    private OTVVideoView.OnMetadataOutput mOnMetadataOutput;
    private OTVVideoView.OnCuesListener mOnCuesListener;

    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    // Indicates if first video frame was rendered
    private boolean mFirstFrameEventFired = false;

    // Indicates if OnPrepared event has been fired
    private boolean mPreparedEventFired = false;

    // Indicates if OnSeekComplete event has been fired
    private boolean mSeekProcessedFired = false;

    // Indicates if Completion event has been fired
    private boolean mCompletionEventFired = false;

    /**
     * Last DASH manifest text handed to the metadata listener; a new manifest is sent only when
     * its text differs from this one.
     */
    private String mMetadata = "";

    @SuppressWarnings("unused")
    OTVEventListener(final OTVMediaPlayer mediaPlayer)
    {
        OTVLog.i(TAG, OTVLog.ENTER);

        mMediaPlayer = mediaPlayer;

        OTVLog.i(TAG, OTVLog.LEAVE);
    }

    /**
     * The setters only store the reference; passing null stops delivery of that event.
     */
    void setOnMetadataOutput(OTVVideoView.OnMetadataOutput onMetadataOutput)
    {
        mOnMetadataOutput = onMetadataOutput;
    }

    void setOnCuesListener(final OTVVideoView.OnCuesListener listener)
    {
        mOnCuesListener = listener;
    }

    void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener)
    {
        mOnPreparedListener = listener;
    }

    void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener)
    {
        mOnCompletionListener = listener;
    }

    void setOnSeekCompleteListener(final MediaPlayer.OnSeekCompleteListener listener)
    {
        mOnSeekCompleteListener = listener;
    }

    void setOnInfoListener(final MediaPlayer.OnInfoListener onInfoListener)
    {
        mOnInfoListener = onInfoListener;
    }

    void setMetadataListener(final OTVVideoView.MetadataListener xMetadataListener)
    {
        mMetadataListener = xMetadataListener;
    }

    void setPlaybackListener(final OTVVideoView.OnPlaybackListener xPlaybackListener)
    {
        mPlaybackListener = xPlaybackListener;
    }

    void setOnVideoSizeChangedListener(final MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener)
    {
        mOnVideoSizeChangedListener = onVideoSizeChangedListener;
    }

    @Override
    public void onTimelineChanged(@NonNull Timeline timeline, int reason)
    {
        OTVLog.d(TAG, OTVLog.ENTER);

        // Only RawDashManifest and HlsManifest are handled; any other result, including null,
        // falls through with nothing done.
        Object manifest = mMediaPlayer.getManifest();

        if (manifest instanceof RawDashManifest)
        {
            String manifestContent = ((RawDashManifest) manifest).getRawManifest();
            if (mMetadataListener != null)
            {
                // The comparison ignores case, so manifests differing only in letter case are not
                // re-sent. mMetadata is updated only while a listener is set, so a listener added
                // later still gets the current manifest on the next timeline change.
                if (!manifestContent.equalsIgnoreCase(mMetadata))
                {
                    mMetadataListener.onMetadataChanged(manifestContent);
                    mMetadata = manifestContent;
                }
            }
        }
        else if (manifest instanceof HlsManifest)
        {
            // Stock HLS sources report no CC tracks: they come from the multivariant playlist.
            mMediaPlayer.setCCTrackInfo(ccTrackInfoOf(((HlsManifest) manifest).multivariantPlaylist));
        }

        OTVLog.d(TAG, OTVLog.LEAVE);
    }

    /**
     * The closed-caption kinds an HLS multivariant playlist declares: 1 CEA-608, 2 CEA-708, 3 both.
     */
    private static int ccTrackInfoOf(HlsMultivariantPlaylist playlist)
    {
        // Bits are ORed, so repeated formats of one kind leave the result unchanged: one CEA-608
        // and one CEA-708 format give 1|2 = 3, two CEA-608 formats give 1. Other MIME types are
        // ignored, and a null list yields 0.
        int ccTrackInfo = 0;
        if (playlist.muxedCaptionFormats != null)
        {
            for (Format format : playlist.muxedCaptionFormats)
            {
                if (MimeTypes.APPLICATION_CEA608.equals(format.sampleMimeType))
                {
                    ccTrackInfo |= 1;
                }
                else if (MimeTypes.APPLICATION_CEA708.equals(format.sampleMimeType))
                {
                    ccTrackInfo |= 2;
                }
            }
        }
        return ccTrackInfo;
    }

    @Override
    public void onTracksChanged(@NonNull Tracks tracksInfo)
    {
        OTVLog.i(TAG, OTVLog.ENTER);

        // The player's track state is updated before the info event, so an onInfo handler that
        // queries tracks sees the new set.
        mMediaPlayer.updateTracks(tracksInfo);

        if (mOnInfoListener != null)
        {
            // Track changes reach MediaPlayer-style clients as a metadata-update info with the
            // tracks-changed extra.
            mOnInfoListener.onInfo(mMediaPlayer, OTVMediaPlayer.MEDIA_INFO_METADATA_UPDATE,
                    OTVMediaPlayer.MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED);
        }

        OTVLog.i(TAG, OTVLog.LEAVE);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading)
    {
        OTVLog.d(TAG, OTVLog.ENTER_AND_LEAVE);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState)
    {
        OTVLog.i(TAG, OTVLog.ENTER + " with playbackState = " + Utils.playbackStateString(playbackState));

        switch (playbackState)
        {
            // IDLE sends nothing; failures arrive through onPlayerError instead.
            case Player.STATE_IDLE:
                break;
            // Every entry into BUFFERING reports BUFFERING_START, including the first load before
            // onPrepared.
            case Player.STATE_BUFFERING:
                if (mOnInfoListener != null)
                {
                    OTVLog.i(TAG, "fire event MEDIA_INFO_BUFFERING_START.");
                    mOnInfoListener.onInfo(mMediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
                }
                break;
            case Player.STATE_READY:
                // The prepared flag is never cleared, so later BUFFERING-to-READY transitions skip
                // onPrepared. It is set only when a listener received the event, so a listener
                // registered later still gets onPrepared on the next READY.
                if ((mOnPreparedListener != null) && !mPreparedEventFired)
                {
                    OTVLog.i(TAG, "fire event onPrepared.");
                    mOnPreparedListener.onPrepared(mMediaPlayer);
                    mPreparedEventFired = true;
                    OTVEventTimeline.addToTimeline("PLAYBACK", "prepared", null);
                }
                // set completion event status as "not yet fired"
                mCompletionEventFired = false;
                // Seek completion is reported on the READY that follows a seek discontinuity, not
                // when the seek starts. The flag is cleared only inside this check, so without a
                // listener it stays armed.
                if ((mOnSeekCompleteListener != null) && mSeekProcessedFired)
                {
                    OTVLog.i(TAG, "fire event onSeekComplete.");
                    mOnSeekCompleteListener.onSeekComplete(mMediaPlayer);
                    // now reset seek event status
                    mSeekProcessedFired = false;
                }
                // READY always reports BUFFERING_END, even when no BUFFERING_START came before it,
                // so a handler must accept an END without a matching START.
                if (mOnInfoListener != null)
                {
                    OTVLog.i(TAG, "fire event MEDIA_INFO_BUFFERING_END.");
                    mOnInfoListener.onInfo(mMediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                }
                break;
            case Player.STATE_ENDED:
                // Completion fires at most once until the player reaches READY again, which
                // re-arms it, for example after seeking back from the end.
                if ((mOnCompletionListener != null) && !mCompletionEventFired)
                {
                    OTVLog.i(TAG, "fire event onCompletion.");
                    mOnCompletionListener.onCompletion(mMediaPlayer);
                    mCompletionEventFired = true;
                }
                break;
            default:
                break;
        }

        OTVLog.i(TAG, OTVLog.LEAVE);
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error)
    {
        OTVLog.w(TAG, OTVLog.ENTER + " with error = " + error.getMessage() + ",errorCode = " + error.getErrorCodeName());

        // Only ExoPlaybackException reaches the player's error handling; other PlaybackException
        // types are only logged.
        if (error instanceof ExoPlaybackException)
        {
            mMediaPlayer.handlePlaybackError((ExoPlaybackException) error);
        }
        else
        {
            OTVLog.w(TAG, "error object is not an instance of ExoPlaybackException");
        }

        OTVLog.w(TAG, OTVLog.LEAVE);
    }

    @Override
    public void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters)
    {
        OTVLog.i(TAG, OTVLog.ENTER);
        if (mPlaybackListener != null)
        {
            // Only the speed from the parameters is forwarded.
            mPlaybackListener.onPlaybackSpeedChanged(playbackParameters.speed);
        }

        OTVLog.i(TAG, OTVLog.LEAVE);
    }

    @Override
    public void onCues(@NonNull List<Cue> cues)
    {
        if (mOnCuesListener != null)
        {
            // Cues are passed through unchanged to the registered listener.
            mOnCuesListener.onCues(cues);
        }
    }

    @Override
    public void onMetadata(@NonNull Metadata metadata)
    {
        if (mOnMetadataOutput != null)
        {
            // Metadata is passed through unchanged; the DASH manifest text goes through a separate
            // listener in onTimelineChanged.
            mOnMetadataOutput.onMetadata(metadata);
        }
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition,
                                        @NonNull Player.PositionInfo newPosition, int reason)
    {
        OTVLog.i(TAG, OTVLog.ENTER);

        // Only seeks arm the flag; onPlaybackStateChanged consumes it on the next READY.
        if (reason == Player.DISCONTINUITY_REASON_SEEK)
        {
            mSeekProcessedFired = true;
        }

        OTVLog.i(TAG, OTVLog.LEAVE);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying)
    {
        OTVLog.i(TAG, OTVLog.ENTER + " with: " + isPlaying);

        if (mPlaybackListener != null)
        {
            // Starting playback clears the player's latest error pair set by
            // OTVDrmSessionEventListener. The reset sits inside the listener check, so it runs
            // only while a playback listener is set.
            if (isPlaying)
            {
                mPlaybackListener.onPlayback(OTVVideoView.PLAYBACK_EVENT_PLAY, 0);
                //if we have started the playback, reset the error ledger here
                mMediaPlayer.setLatestError(null);
            }
            else
            {
                mPlaybackListener.onPlayback(OTVVideoView.PLAYBACK_EVENT_PAUSE, 0);
            }
        }

        OTVLog.i(TAG, OTVLog.LEAVE);
    }

    @Override
    public void onVideoSizeChanged(@NonNull VideoSize videoSize)
    {
        OTVLog.i(TAG, OTVLog.ENTER + " with video width = " + videoSize.width + ", height = " + videoSize.height
                + ", pixelWidthHeightRatio: " + videoSize.pixelWidthHeightRatio);

        if (mOnVideoSizeChangedListener != null)
        {
            // Width is scaled by the pixel aspect ratio to get the display width, then truncated
            // by the int cast. For example, 1280 × 1.5 gives 1920 while the height stays 1080.
            float newWidth = videoSize.width * videoSize.pixelWidthHeightRatio;
            mOnVideoSizeChangedListener.onVideoSizeChanged(mMediaPlayer, (int) newWidth, videoSize.height);
        }

        OTVLog.i(TAG, OTVLog.LEAVE);
    }

    @Override
    public void onRenderedFirstFrame()
    {
        OTVLog.i(TAG, OTVLog.ENTER);

        // Rendering start is reported once per instance. Like prepared, the flag is set only when
        // a listener received the event.
        if ((mOnInfoListener != null) && !mFirstFrameEventFired)
        {
            mOnInfoListener.onInfo(mMediaPlayer, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            mFirstFrameEventFired = true;
        }

        OTVLog.i(TAG, OTVLog.LEAVE);
    }
}
