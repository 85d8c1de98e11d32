/*
 * Tracks whether the viewer is active or passive during playback and reports each switch as an
 * analytics event. Calls to setActive restart a one-shot countdown, and if it runs out the timer
 * thread fires the passive event and stores PASSIVE. Every stored state is written by reflection
 * into a custom-dimension field of the shared Options. dispose stops the countdown.
 */
package com.npaw.youbora.lib6.productAnalytics

import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.plugin.Options
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicReference

internal class ProductAnalyticsUserState(activeStateDimension: Int,
                                         activeStateTimeout: Long,
                                         private val fireEventAdapter: (eventName: String, dimensions: Map<String, String?>, values: Map<String, String?>, metrics: Map<String, Double>) -> Unit,
                                         private val options: AtomicReference<Options>) {

    private var state: States = States.ACTIVE
    /**
     * Field name looked up by reflection on Options, e.g. activeStateDimension 3 gives
     * "contentCustomDimension3".
     */
    private val dimension: String = "contentCustomDimension$activeStateDimension"
    private val timerInterval = activeStateTimeout
    private var timerTask: TimerTask? = null
    private var timer: Timer? = null
    private var started = false

    init {
        storeState(States.ACTIVE)
    }

    fun dispose() {
        timerStop()
        // With started cleared, later setActive calls do nothing until one passes playerStarted =
        // true.
        started = false
    }

    /**
     * Before start, calls without playerStarted are ignored, and the starting call only arms the
     * countdown without firing an event.
     */
    fun setActive(eventName: String, playerStarted: Boolean = false) {
        val newState = States.ACTIVE

        if (started) {
            // Only a PASSIVE to ACTIVE change fires and stores, but every call while started
            // restarts the countdown.
            if (state != newState) {
                fireEvent(newState, eventName)
                storeState(newState)
            }

            timerStart()
        } else if (playerStarted){
            started = true
            timerStart()
        }
    }

    /**
     * Reads the old state for the log and "stateFromTo", so callers run it before storeState.
     */
    private fun fireEvent(newState: States, eventName: String?) {
        YouboraLog.notice("User changing from state $state to $newState")
        val dimensions = mutableMapOf<String, String?>()
        dimensions["eventType"] = "ContentPlayback"
        dimensions["newState"] = newState.toString()
        dimensions["triggerEvent"] = eventName
        dimensions["stateFromTo"] = "$state to $newState"

        when (newState) {
            States.ACTIVE -> fireEventAdapter(
                "[PLAYBACK STATE] Switch to Active",
                dimensions,
                mutableMapOf(),
                mutableMapOf()
            )
            States.PASSIVE -> fireEventAdapter(
                "[PLAYBACK STATE] Switch to Passive",
                dimensions,
                mutableMapOf(),
                mutableMapOf()
            )
        }

    }

    private fun storeState(newState: States) {
        // The enum's name, such as "ACTIVE", is what toString writes below.
        state = newState
        try {
            // Looks the field up on the runtime class of the current Options, and a missing field
            // is only logged.
            val field = options.get()::class.java.getDeclaredField(dimension)
            field.isAccessible = true
            field.set(options.get(), newState.toString())
        } catch (_: NoSuchFieldException){
            YouboraLog.warn("Invalid attribute name: ${dimension}")
        } catch (_: IllegalAccessException){
            YouboraLog.warn("Failed to set value for attribute: ${dimension}")
        }

    }

    private fun timerStart() {
        val newState = States.PASSIVE
        // Cancels the pending task and its timer's thread so only the latest countdown can switch
        // to PASSIVE.
        timerStop()

        // Trigger PASSIVE event when the timer ends
        val task = object : TimerTask() {
            override fun run() {
                fireEvent(newState, "timer")
                storeState(newState)
            }
        }
        timerTask = task

        // Each restart creates a new Timer with its own thread, and the delay is
        // activeStateTimeout in milliseconds.
        timer = Timer().apply { schedule(task, timerInterval) }
    }

    private fun timerStop() {
        timerTask?.cancel()
        timer?.cancel()
    }

    private enum class States(val state: String) {
        ACTIVE("active"), PASSIVE("passive")
    }

}
