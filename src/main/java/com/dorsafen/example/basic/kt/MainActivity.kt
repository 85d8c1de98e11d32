/*
 * Starts a video screen that loads the OTV SDK, sets up the analytics plugin and puts a video view
 * into the layout frame. The view plays the stream from the launching Intent or the built-in URI,
 * and the plugin follows it through a DorsafenAdapter. Two buttons switch between pause and resume
 * and jump 10 seconds ahead. Lifecycle callbacks pause playback in onPause and start it again in
 * onResume.
 */
package com.dorsafen.example.basic.kt

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.npaw.lib6.dorsafen.DorsafenAdapter
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import dorsafen.otv.sdk.OTVSDK
import dorsafen.otv.sdk.OTVVideoView
import android.app.Activity

private const val STREAM_URI = "https://media.example/basic_dash_bbb_clear/bbb_public.mpd"

class MainActivity : Activity() {
    private lateinit var plugin: Plugin

    private lateinit var mOTVVideoView: OTVVideoView
    private lateinit var mFrame: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OTVSDK.load(this)
        setContentView(R.layout.activity_main)
        mFrame = findViewById(R.id.frame)
        // This must run before the adapter is set below, because plugin is lateinit and reading it
        // earlier throws UninitializedPropertyAccessException.
        initNpawClient()
        mOTVVideoView = OTVVideoView(this)

        // The launching Intent's data URI, when given, points the app at another stream.
        mOTVVideoView.setVideoPath(intent?.data?.toString() ?: STREAM_URI)
        // The adapter's init block registers its listeners on the view, so events are reported
        // from this point on.
        plugin.setAdapter(DorsafenAdapter(mOTVVideoView))
        mFrame.addView(mOTVVideoView)

        val buttonPlay = findViewById(R.id.btn_playpause) as Button
        val seekButton = findViewById(R.id.btn_seek) as Button

        buttonPlay.setOnClickListener(View.OnClickListener {
            if (mOTVVideoView.isPlaying()) {
                mOTVVideoView.pause()
            } else {
                mOTVVideoView.resume()
            }
        })
        seekButton.setOnClickListener(View.OnClickListener {
            // Positions are in milliseconds here, so 25000 becomes 35000, a 10 second jump.
            mOTVVideoView.seekTo(mOTVVideoView.getCurrentPosition() + 10000)
        })
    }

    private fun initNpawClient() {
        YouboraLog.setDebugLevel(YouboraLog.Level.VERBOSE)

        val options = Options()
        options.accountCode = "YOUR_ACCOUNT_CODE"
        plugin = Plugin(options, applicationContext)
        plugin.setActivity(this);
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The same view instance is taken out of the frame and added back, so the player is kept
        // across the change.
        mFrame.removeView(mOTVVideoView)
        mFrame.addView(mOTVVideoView)
    }

    override fun onPause() {
        super.onPause()
        mOTVVideoView.pause()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so playback starts at launch without a button
        // press.
        mOTVVideoView.start()
    }
}
