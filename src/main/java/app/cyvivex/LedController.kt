/*
 * Runs a randomly timed chaos effect on the tube in step with DeviceScheduler.tick. updateSchedule
 * picks a start tick and refills a shuffled id list just before it. scheduleNextStep then pops an
 * id, sizes its preloaded sequence and sets endStep. On the start tick updateSchedule sends the
 * effect, but only if pendingBytes was set by then. When the next tick reaches endStep,
 * stopSession restores intensity and mode and clears the state.
 */
package app.cyvivex

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.light.HeadphoneStimulus
import app.light.DrabeVia
import app.light.DrabeVia.LedMode
import app.drabevia.protocol.LedFrame
import kotlin.math.ceil
import kotlinx.coroutines.delay
import kotlin.random.Random

object LedController {
    @JvmField val instance = this
    // Mode to restore on the tube once the session ends
    private var ledMode: LedMode? = null
    private val stepSequences = HashMap<Int, PresetSettings>()

    /**
     * -1 means no start has been picked, a positive value is the start tick, and 0 marks a started
     * session so updateSchedule stops resetting it.
     */
    private var startStep = -1
    private var ready = false
    private var paused = false
    private var running = false
    private var endStep = -1
    private var pendingBytes = 0
    private var selectedId = 0
    /**
     * resetState leaves this list and selectedId alone, so each id from 0 to 8 plays once per
     * shuffle before the list is refilled.
     */
    private var pendingIds = ArrayList<Int>()

    fun setLedMode(mode: LedMode) {
        ledMode = mode
    }

    fun reset() = resetState()

    fun isReady() = ready

    fun isChaosMode(): Boolean =
        DrabeVia.isFlexConnected &&
                DrabeVia.getLedMode() == LedMode.Chaos &&
                DrabeVia.effectiveLevel == 0

    fun isPaused() = paused
    fun isRunning() = running

    /**
     * Example: at tick 5 with nothing running, startStep 8 gives true, while startStep 6 or -1
     * gives false.
     */
    fun shouldWait(): Boolean {
        if (!isChaosMode()) return true
        if (paused || running) return false
        if (endStep != -1) return false
        return startStep > (DeviceScheduler.tick + 1)
    }

    fun scheduleNextStep() {
        val nextStep = DeviceScheduler.tick + 1

        if (nextStep == endStep) {
            stopSession()
            return
        }

        // Nothing happens while a session is already sized or no ids are queued.
        if (pendingIds.isEmpty() || pendingBytes > 0) return

        if (nextStep != startStep) return

        selectedId = pendingIds.removeLast()
        // An id with no loaded sequence is still consumed and leaves pendingBytes at 0, so no
        // effect is sent for this start.
        val sequence = stepSequences[selectedId] ?: return

        pendingBytes = LoadSizer.measure(sequence)
        // Number of ticks needed to play the sequence, counted from the next tick
        val stepSize = DeviceScheduler.getStepDuration(DeviceScheduler.baseValue) * 84
        // Example: a step duration of 10 gives 840, so 2000 bytes need ceil(2.38) = 3 ticks, and
        // at tick 7 endStep becomes 11.
        endStep = ceil(pendingBytes.toDouble() / stepSize).toInt() + DeviceScheduler.tick + 1
    }

    private fun stopSession() {
        DrabeVia.sendIntensityCommand(DeviceScheduler.cycleLength)

        // Errors while restoring the mode are swallowed, so the reset and refresh below still run.
        ledMode?.let {
            try {
                DrabeVia.setLedMode(it)
                DrabeVia.persistSettings()
            } catch (_: Exception) {
            }
        }

        resetState()
        DeviceScheduler.refresh()
    }

    private fun resetState() {
        startStep = -1
        endStep = -1
        running = false
        paused = false
        ready = false
        pendingBytes = 0
        // A mode given to setLedMode lasts only until the next reset, including the one
        // updateSchedule does while no start is picked.
        ledMode = null
    }

    fun startLedRun() {
        if (!DeviceScheduler.isRunning() || !DrabeVia.isFlexConnected) return

        running = true
        DeviceScheduler.refresh()

        if (HeadphoneStimulus.isRandomTimerActive()) HeadphoneStimulus.playEffect()

        val displayDuration = 42 * DeviceScheduler.getStepDuration(DeviceScheduler.baseValue)

        if (DeviceScheduler.isRunning() && DrabeVia.isFlexConnected) {
            // buildSolidColor is LedFrame's one builder of a single 16-bit value.
            DrabeVia.sendBytes(LedFrame.commands.buildSolidColor(displayDuration))
        }

        Handler(Looper.getMainLooper()).postDelayed({
            running = false
            DeviceScheduler.refresh()
        }, displayDuration.toLong())
    }

    private fun playHeadphoneEffect() {
        HeadphoneStimulus.playEffect()
    }

    suspend fun preloadAll() {
        for (transition in TransitionEffect.values()) {
            val sequence = LoadSizer.load(transition)
            stepSequences[transition.getId()] = sequence
            Log.e("EMDR-app", "Loaded ${transition.getId()} steps ${sequence.getStepCount()}")
        }
        delay(1500)
    }

    fun updateSchedule() {
        if (DeviceScheduler.tick == 0) endStep = -1

        if (DeviceScheduler.tick == 0) {
            resetState()
        } else if (startStep > 0 && startStep < DeviceScheduler.tick || startStep == -1) {
            resetState()
        }

        if (DrabeVia.getLedMode() == LedMode.Chaos && startStep == -1) {
            // nextInt(2, 5) yields 2 to 4, so at tick 10 the start falls on tick 12, 13 or 14.
            startStep = DeviceScheduler.tick + Random.nextInt(2, 5)
        }

        if (DeviceScheduler.tick + 1 == startStep) {
            if (pendingIds.isEmpty()) {
                pendingIds = arrayListOf(0, 1, 2, 3, 4, 5, 6, 7, 8)
                pendingIds.shuffle()
            }
        } else if (DeviceScheduler.tick == startStep && pendingBytes > 0) {
            paused = true
            ready = true
            startStep = 0
            DeviceScheduler.refresh()
            // The tube plays the chosen effect, loaded under its id at connect, until stopSession
            // sends the normal frame; the headphone waits meanwhile.
            DrabeVia.sendBytes(LedFrame.commands.buildColorCommand(DeviceScheduler.getStepDuration(DeviceScheduler.baseValue), true, selectedId))

            // About half the time, for sessions over 600 bytes, the headphone effect fires after
            // (pendingBytes - 500) / 1, 2 or 3 ms. For example, 1100 bytes gives 600, 300 or 200
            // ms.
            if (HeadphoneStimulus.isRandomTimerActive() &&
                Random.nextInt(0, 200) % 2 == 0 &&
                pendingBytes > 600
            ) {
                val stimulusDuration = (pendingBytes - 500) / Random.nextInt(1, 4)
                Handler(Looper.getMainLooper()).postDelayed({
                    playHeadphoneEffect()
                }, stimulusDuration.toLong())
            }
        }
    }
}
