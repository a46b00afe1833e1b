/*
 * Drives a repeating beat on a single-thread scheduled executor and times level commands for two
 * sync controllers against it. start takes a snapshot of the device state, sets the epoch and
 * calls scheduleNext, which queues the next beat task plus a check 160 ms before it, then replays
 * the controllers that are in sync with the beat. Controllers not in sync run their own loop
 * through program and ProgramTask. Each check can halt on the sets threshold or mark a state
 * change, which scheduleNext applies at the next beat by restarting the epoch. initialize must run
 * before anything touches the wake lock; halt only sets a flag that a later task turns into
 * shutdown, while clear resets at once.
 */
package app.cyvivex

import android.content.Context
import android.os.PowerManager
import app.light.DrabeVia
import app.cyvivex.SyncModeController.INSTANCE as SyncModeController
import app.cyvivex.SyncTimingController.INSTANCE as SyncTimingController
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

object DeviceScheduler{

    /**
     * Set only by initialize; start, clear and releaseWakeLock use it, so calling them before
     * initialize throws because it is lateinit.
     */
    private lateinit var wakeLock: PowerManager.WakeLock
    private var baseState: Int = 0
    private var baseStep: Int = 0
    /**
     * Set by onScheduledTick when the state key changes; scheduleNext consumes it at the next beat
     * to restart the epoch with the new base state.
     */
    private var pending: Boolean = false
    private var startTime: Long = 0
    private var outputPending: Boolean = false
    private var inputPending: Boolean = false
    private var stateKey: String = ""
    /**
     * Set by halt; the next scheduleNext or program call sees it and shuts down instead of
     * scheduling, and reset clears it.
     */
    private var stopped: Boolean = false
    /**
     * Consumed at the next beat, which calls applyActiveStateLt once and clears it.
     */
    private var rescheduleNeeded: Boolean = false
    /**
     * Beats are timed from here on a fixed grid of epochTime plus phase intervals, so a late task
     * does not push later beats back.
     */
    private var epochTime: Long = 0
    /**
     * Copy-on-write lets notifyDelegates iterate while delegates are added or removed.
     */
    private val delegates = CopyOnWriteArrayList<Delegate>()
    /**
     * One thread, so beat tasks, checks and device commands run one at a time in delay order, and
     * releaseWakeLock treats an empty queue as nothing left to run.
     */
    private val executor = ScheduledThreadPoolExecutor(1)
    val baseValue: Int
        get() {
            if (baseState == 0) return DrabeVia.state
            else return baseState
        }
    var cycleLength = 0
        private set
    var tick = 0
        private set
    private var phase = 0

    /**
     * While running, this is the level captured at start or at the last state change, so window
     * stays fixed within an epoch; otherwise it follows the live effective level.
     */
    val currentStep: Int
        get() {
            if (isRunning()) return baseStep
            return DrabeVia.effectiveLevel
        }

    /**
     * Step 0 gives (42-0)*2 = 84 steps per beat; step 3 gives (42-6)*2 = 72.
     */
    val window: Int
        get() = (42 - currentStep * 2) * 2

    /**
     * For example, 2300 ms elapsed gives 1000 - 300 = 700, and an exact multiple of a second gives
     * 1000.
     */
    val remainingMs: Int
        get() {
            if (!isRunning()) return 0
            return 1000 - ((System.currentTimeMillis() - startTime) % 1000f).roundToInt()
        }

    fun markOutputPending() { outputPending = true }
    fun markInputPending() { inputPending = true }

    val defaultValue: Int
        get() = 84

    val maxValue: Int
        get() = 25

    /**
     * Rounded rather than truncated, so 1500 ms elapsed reports 2.
     */
    val elapsedSeconds: Int
        get() {
            if (!isRunning()) return 0
            return ((System.currentTimeMillis() - startTime) / 1000f).roundToInt()
        }

    fun isRunning(): Boolean = startTime > 0

    fun initialize(context: Context) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EMDR_KIT::Wake_lock")
    }

    /**
     * Sets startTime to zero, so isRunning turns false; it leaves the wake lock and the executor
     * queue as they are.
     */
    private fun reset(){
        cycleLength = 0
        baseState = 0
        baseStep = 0
        stateKey = ""
        startTime = 0
        epochTime = 0
        tick = 0
        phase = 0
        stopped = false
        rescheduleNeeded = false
        pending = false
        SyncModeController.reset()
        SyncTimingController.reset()
        LedController.reset()
    }

    /**
     * Runs 160 ms before each beat ends, so a halt or a state change is already in place when the
     * beat task calls scheduleNext.
     */
    private fun onScheduledTick() {
        // tick + 1 counts the beat about to end; once the threshold is reached, halt makes that
        // beat task shut down instead of scheduling another.
        if (ThresholdSettings.INSTANCE.isSetsThresholdReached(tick + 1)) {
            halt()
            return
        }

        if (stateChanged()) {
            baseState = DrabeVia.state
            // Devices without speed control get the new speed now; speed-capable ones get it in
            // scheduleNext together with the new epoch.
            if (!DrabeVia.isSpeedCapable) {
                DrabeVia.applySpeed(getBaseDuration(baseState))
            }
            pending = true
        }

        if (LedController.isChaosMode()) {
            LedController.scheduleNextStep()
        }
    }

    /**
     * A pending flag restarts SyncTimingController's own loop through program, which returns at
     * once if it is in sync; otherwise an in-sync controller has its commands queued again
     * relative to this beat.
     */
    private fun replayInput() {
        if (inputPending) {
            program(SyncTimingController)
            inputPending = false
        } else if (SyncTimingController.isInSync){
            for ((key, value) in SyncTimingController.values)
                scheduleCommand(SyncTimingController, key, value)
        }
    }

    /**
     * Same rules as replayInput, applied to SyncModeController.
     */
    private fun replayOutput() {
        if (outputPending) {
            program(SyncModeController)
            outputPending = false
        } else if (SyncModeController.isInSync) {
            for ((key, value) in SyncModeController.values)
                scheduleCommand(SyncModeController, key, value)
        }
    }

    /**
     * Only in-sync controllers are reset here; a controller running its own loop is reset when its
     * next program call sees stopped.
     */
    private fun shutdown() {
        if (SyncModeController.isInSync)
            SyncModeController.reset()
        if (SyncTimingController.isInSync)
            SyncTimingController.reset()

        releaseWakeLock()
        val reference = DrabeVia
        if(reference.isSpeedCapable || reference.isFlexConnected)
            reference.turnOff()
    }

    private fun releaseWakeLock(){
        if (wakeLock.isHeld) wakeLock.release()
        // The final reset and notice happen only if nothing is queued right now; otherwise a later
        // program call on the stopped scheduler repeats this check.
        if (executor.queue.isEmpty()) {
            reset()
            notifyDelegates()
        }
    }

    private fun notifyDelegates() {
        for (delegate in delegates)
            delegate.onUpdate()
    }

    /**
     * isRunning is checked when the task fires, so commands queued before clear do nothing.
     */
    private class DelayedProgram(
        private val programDevice: SyncControl, private val slot: Int) : Runnable {
        override fun run() {
            if (!isRunning()) return
            programDevice.setLevel(slot)
        }
    }

    private fun scheduleCommand(
        programDevice: SyncControl,
        slot: Int,
        delayMillis: Long
    ) {
        // Slot 0 runs at once on the calling thread, and delayMillis is ignored.
        if (slot == 0) { // we don't even have to push this up the queue
            DelayedProgram(programDevice, slot).run()
            return
        }
        executor.schedule(
            DelayedProgram(programDevice, slot),
            delayMillis, TimeUnit.MILLISECONDS)
    }

    /**
     * A null device marks the beat task, which advances the beat; a device restarts that
     * controller's own loop.
     */
    private class ProgramTask(private val programDevice: SyncControl?) : Runnable {
        override fun run() {
            if (programDevice == null)
                scheduleNext()
            else
                program(programDevice)
        }
    }

    // time left until the end of the current beat interval, measured from the epoch
    private fun computeDelay(level: Int): Long {
        // Example: step duration 55 and window 84 give a 4620 ms beat; if the phase-1 task runs at
        // epoch + 4650, elapsed is 30 and the next delay is 4590.
        val cellDuration = getStepDuration(level)
        val beatInterval = cellDuration * window
        val beatStart = epochTime + beatInterval * phase
        val now = System.currentTimeMillis()
        val elapsed = now - beatStart
        return beatInterval - elapsed
    }

    /**
     * @param level Level used to compute the step duration
     * @param offset Number of steps to wait
     */
    fun computeWait(level: Int, offset: Int, noShift: Boolean = false): Long {

        if (offset == 0) return 0
        var mOffset = offset

        // shifts the offset by the current step size when a step is active
        if (!noShift && currentStep > 0) {
            // Example with currentStep 3 (window 72): offset 50 is at least 15, so it becomes 44,
            // which is below 45 and stays; offset 60 becomes 54 and then 48.
            if (mOffset >= 21 - currentStep * 2 ) mOffset -= currentStep * 2

            if (mOffset >= window - 21 - currentStep * 2) mOffset -= currentStep * 2
        }

        return (mOffset * getStepDuration(level)).toLong()
    }

    /**
     * A positive offset is used as the step count; with offset 0, maxWait chooses window, else
     * defaultValue 84.
     */
    fun computeBaseWait(level: Int, offset: Int, maxWait: Boolean = true): Long {
        val beats = when {
            offset > 0 -> offset
            maxWait -> window
            else -> defaultValue
        }

        return (beats * getStepDuration(level)).toLong()
    }

    /**
     * Returns false while LedController.shouldWait() is false or after halt; the key is not
     * updated then, so a later check still sees the change.
     */
    private fun stateChanged(): Boolean {
        if (!LedController.shouldWait()) return false
        if (stopped) return false
        val key = buildStateKey()
        if (stateKey != key) {
            // connection part of the key changed while flex is connected
            if (!stateKey.endsWith("_${DrabeVia.describeConnection()}") && DrabeVia.isFlexConnected) {
                rescheduleNeeded = true
            }
            // Stored immediately so the same change is reported only once.
            stateKey = key
            return true
        }
        return false
    }

    private fun buildStateKey(): String {
        val reference = DrabeVia

        // A change in any of state, effective level or connection description counts as a state
        // change.
        return "S${reference.state}_W${reference.effectiveLevel}_${reference.describeConnection()}"
    }

    fun scheduleNext(){
        if (stopped) {
            shutdown()
            return
        }

        if (!isRunning()) return

        // tick counts beats over the whole run for the threshold, while phase counts only within
        // the current epoch; start sets both to -1 so the first beat is 0.
        tick++
        phase++
        if (rescheduleNeeded) {
            rescheduleNeeded = false
            DrabeVia.applyActiveStateLt()
        }
        // Restarting the epoch here makes the new base state and baseStep, and therefore window,
        // take effect on a beat boundary.
        if (pending) {
            pending = false
            epochTime = System.currentTimeMillis()
            phase = 0
            cycleLength = getBaseDuration(baseState)
            val reference = DrabeVia
            baseStep = reference.effectiveLevel

            if (reference.isSpeedCapable)
                reference.applySpeed(cycleLength)
        }
        val delay = computeDelay(baseState)
        executor.schedule(ProgramTask(null), delay, TimeUnit.MILLISECONDS)
        // A delay under 160 ms makes the check run immediately.
        executor.schedule(Runnable { onScheduledTick() }, delay - 160, TimeUnit.MILLISECONDS) // for threshold checking
        if (LedController.isChaosMode())
            LedController.updateSchedule()

        // Replays run after the next beat is queued, so in-sync commands are timed from the beat
        // that just started.
        replayOutput()
        replayInput()
        notifyDelegates()
    }

    /**
     * Each call queues its own next call one wait later along with this round's commands, so the
     * loop continues until stop, or until the controller is in sync and this returns early.
     */
    fun program(programDevice: SyncControl) {
        if (programDevice.isInSync) return
        if (stopped)
        {
            programDevice.reset()
            releaseWakeLock()
            return
        }

        if (!isRunning()) return

        val level = programDevice.level
        // With offset 0 this waits one full window (the headphone's own waits are shifted into
        // it), or 84 steps for the pulsators, whose own beat ends 150 ms before that, before
        // ProgramTask calls program for this device again.
        executor.schedule(ProgramTask(programDevice), computeBaseWait(level, 0, programDevice === SyncTimingController), TimeUnit.MILLISECONDS)
        // Each entry maps a slot to a delay in ms, which scheduleCommand uses.
        for ((key, value) in programDevice.values)
            scheduleCommand(programDevice, key, value)
    }

    fun start(){
        outputPending = false
        // These are cleared first so the replay in scheduleNext does not program the controllers;
        // the calls below program only ones not in sync.
        inputPending = false

        // The timeout caps the hold at one hour if shutdown or clear never releases it.
        wakeLock.acquire(60 * 60 * 1000L /*60 minutes*/)

        baseState = DrabeVia.state
        baseStep = DrabeVia.effectiveLevel
        tick = -1
        phase = -1
        startTime = System.currentTimeMillis()
        epochTime = startTime
        cycleLength = getBaseDuration(baseState)

        stateKey = buildStateKey()

        SyncModeController.updateSyncHandler()

        // Calling scheduleNext first brings tick and phase to 0 and queues the first beat before
        // the controllers' own loops start.
        scheduleNext()
        if (!SyncModeController.isInSync)
            program(SyncModeController)
        if (!SyncTimingController.isInSync)
            program(SyncTimingController)

        DrabeVia.applyActiveStateLt()
    }

    // stop the scheduler and turn off the lights
    fun halt(){
        // Shutdown follows when the next beat task or a controller's program call sees this flag.
        stopped = true
        DrabeVia.ensureOff()
    }

    fun addDelegate(delegate: Delegate){
        // Duplicates are ignored, so each delegate gets one onUpdate per notification.
        if (!delegates.contains(delegate)) delegates.add(delegate)
    }

    // stop the scheduler and reset all values
    fun clear(){
        reset()
        // Queued beat and command tasks then find isRunning false and return, so shutdown never
        // runs for them: the wake lock is released here.
        if (wakeLock.isHeld) wakeLock.release()
        DrabeVia.turnOff()
    }

    fun removeDelegate(delegate: Delegate){
        if (delegates.contains(delegate)) delegates.remove(delegate)
    }

    interface Delegate{
        fun onUpdate()
    }

    fun refresh(){
        notifyDelegates()
    }

    /**
     * Level 0: a base of 2365 ms gives 2365 / 42 = 56 ms with speed control or 2365 / 43 = 55 ms
     * without, because integer division drops the remainder.
     */
    fun getStepDuration(level: Int): Int {
        return if (DrabeVia.isSpeedCapable)
            (getBaseDuration(level) / 42)
        else
            (getBaseDuration(level) / 43)
    }

    /**
     * Level 0 gives (25-0)*2 + 5 = 55, and level 25 gives 5; each level up removes 2.
     */
    fun getPenalty(level: Int) : Int
    {
        return ((maxValue - level) * 2) + 5
    }

    // calculate the length of a level in ms
    fun getBaseDuration(level: Int): Int
    {
        // Level 0 gives 55 * 43 = 2365 ms, and level 25 gives 5 * 43 = 215 ms.
        return getPenalty(level) * 43
    }
}
