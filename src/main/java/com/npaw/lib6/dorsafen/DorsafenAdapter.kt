package com.npaw.lib6.dorsafen

import android.media.MediaPlayer
import com.google.android.exoplayer2.Player
import com.npaw.youbora.lib6.Timer
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.YouboraUtil
import com.npaw.youbora.lib6.adapter.PlayerAdapter
import dorsafen.otv.sdk.OTVVideoView

/**
 * Connects an OTVVideoView to the analytics PlayerAdapter by turning ExoPlayer state, seek and
 * playWhenReady callbacks and player errors into fire* calls. Listeners and a join timer are set
 * up when the adapter is built and removed in unregisterListeners. Join is detected by polling:
 * after playback is requested, the timer fires join once the playhead passes the value recorded at
 * that moment. Getters turn player statistics into the values the base class reads, with times
 * converted from milliseconds to seconds. A rendition is reported only when the selected bitrate
 * index changes.
 */
open class DorsafenAdapter(player : OTVVideoView) : PlayerAdapter<OTVVideoView>(player) , Player.Listener {

    /**
     * The join timer is created in registerListeners and set to null in unregisterListeners. It is
     * started only while the view is not yet joined.
     */
    private var joinTimer: Timer? = null
    /**
     * This is the playhead in seconds when play was last requested. Join fires once the playhead
     * moves beyond it.
     */
    private var startPlayhead: Double = 0.0
    /**
     * A value of -1 means no rendition has been reported. It is reset when playback ends, so the
     * next rendition is reported again.
     */
    private var lastBitrateIndex = -1
    // Kept so that unregisterListeners can remove the same instance.
    private val errorListener = MediaPlayer.OnErrorListener { _, what, extra ->
        fireFatalError(what.toString(), extra.toString())
        false
    }

    init {
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()
        player?.addExoEventListener(this)
        player?.setOnErrorListener(errorListener)
        // Each registration makes a new timer and replaces the reference to the old one.
        joinTimer = createJoinTimer()
    }

    override fun unregisterListeners() {
        player?.removeExoEventListener(this)
        player?.removeEventListener(OTVVideoView.OTV_EVENT_TYPE_ERROR, errorListener)
        joinTimer?.stop()
        joinTimer = null
        super.unregisterListeners()
    }

    private fun createJoinTimer(): Timer {
        return Timer(object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                // With a start of 0.0 and a playhead of 0.1 on a tick, join fires and the timer
                // stops. A null playhead leaves the timer running.
                getPlayhead()?.let {
                    if (it > startPlayhead) {
                        fireJoin()
                        YouboraLog.debug("Detected join time at playhead: $it")
                        joinTimer?.stop()
                    }
                }
            }
        }, 100)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        var debugStr = "onPlaybackStateChanged: "
        when (playbackState) {
            // The idle state is logged only.
            Player.STATE_IDLE -> debugStr += "STATE_IDLE"
            Player.STATE_BUFFERING -> {
                debugStr += "STATE_BUFFERING"
                stateChangedBuffering()
            }
            Player.STATE_READY -> {
                debugStr += "STATE_READY"
                stateChangedReady()
            }
            Player.STATE_ENDED -> {
                debugStr += "STATE_ENDED"
                stateChangedEnded()
            }
        }
        YouboraLog.debug(debugStr)
    }

    protected open fun stateChangedBuffering() {
        fireBufferBegin()
    }

    protected open fun stateChangedEnded() {
        fireStop()
        lastBitrateIndex = -1
    }

    protected open fun stateChangedReady() {
        // A seek passes through buffering, so reaching ready closes both. The sequence is
        // seekBegin from the discontinuity, bufferBegin from buffering, then both end here.
        fireSeekEnd()
        fireBufferEnd()
    }

    override fun onPositionDiscontinuity(reason: Int) {
        YouboraLog.debug("onPositionDiscontinuity: reason - $reason")
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            fireSeekBegin()
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        if (playWhenReady) {
            // Both resume and start are fired, and the base class's flags decide which one takes
            // effect.
            fireResume()
            fireStart()

            getPlayhead()?.let {
                startPlayhead = it
            }

            if (!flags.isJoined) {
                joinTimer?.start()
            }

        } else {
            firePause()
        }

        YouboraLog.debug("onPlayWhenReadyChanged: playWhenReady - $playWhenReady, reason - $reason")
    }

    /**
     * Always return "Dorsafen".
     */
    override fun getPlayerName(): String {
        return "Dorsafen"
    }

    /**
     * Returns the duration of the media content in seconds.
     */
    override fun getDuration(): Double? {
        // A duration of 90500 ms becomes 90.5.
        return player?.getDuration()?.let { it / 1000.0 }
    }

    /**
     * Returns the playhead of the current video in seconds.
     */
    override fun getPlayhead(): Double? {
        return player?.getCurrentPosition()?.let { it / 1000.0 }
    }

    /**
     * Returns the number of dropped frames.
     */
    override fun getDroppedFrames(): Int? {
        return player?.renderingStatistics?.frameDrops
    }

    /**
     * Returns the playing URI
     */
    override fun getResource(): String? {
        return player?.networkStatistics?.contentServer?.url
    }

    override fun getVersion(): String {
        return BuildConfig.VERSION_NAME + "-" + getPlayerName()
    }

    /**
     * Returns the selected bitrate of the media content.
     */
    override fun getBitrate(): Long? {
        return player?.networkStatistics?.adaptiveStreaming?.selectedBitrate?.toLong()
    }

    override fun getFramesPerSecond(): Double? {
        return player?.getRenderingStatistics()?.getFramesPerSecond()?.toDouble()
    }

    /**
     * Returns the rendition built from the resolution and the selected bitrate,
     * or null while the bitrate index is unchanged.
     */
    override fun getRendition(): String? {
        // Finds the index of the available bitrate that equals the selected one. With no match,
        // the index stays -1 and the bitrate stays 0.0.
        var bitrateIndex: Int = -1
        var bitrate = 0.0
        player?.networkStatistics?.adaptiveStreaming?.let {
            it.availableBitrates?.forEachIndexed{index, item ->
                getBitrate()?.takeIf { selected -> selected.toInt() == item }?.let { selected ->
                    bitrate = selected.toDouble()
                    bitrateIndex = index
                }
            }
        }

        player?.let { player ->
            if (bitrateIndex != lastBitrateIndex) {
                lastBitrateIndex = bitrateIndex
                val resolution = player.playbackStatistics.resolution

                // The two parts of the resolution pair are passed in order, together with the
                // matched bitrate.
                return YouboraUtil.buildRenditionString(resolution.first, resolution.second, bitrate)
            }
        }

        return null
    }

    override fun getThroughput(): Long? {
        return player?.networkStatistics?.usage?.downloadBitrate?.toLong()
    }
}
