/*
 * TempoActionBase maps the five TempoHandler calls onto two per-side state fields and two hooks
 * that each subclass fills in. tryApplyTempo marks sides pending, and startPendingActions acts on
 * them at a beat's start. The base stops a side only from state 2, so middle and end calls do
 * nothing for an idle or pending side.
 */
package app.tempo

import app.light.PulsatorOneDevice.INSTANCE as PulsatorOneDevice
import app.light.PulsatorTwoDevice.INSTANCE as PulsatorTwoDevice

/**
 * Programs the two pulsators for SyncModeController: a changed key offers a new tempo, then each
 * beat brings its start (level 0), middle (41) and end (50).
 */
interface TempoHandler {
    fun handle(level: Int, key: String): Boolean
    fun onLevelStart()
    fun onLevelMiddle()
    fun onLevelEnd()
    fun reset()
}

/**
 * Side states: 0 idle, 1 start pending, 2 running (closed in the middle on the left and at the
 * end on the right), 3 start and close.
 */
abstract class TempoActionBase : TempoHandler {
    protected var leftState = 0
    protected var rightState = 0
    protected var accepted = false

    abstract fun tryApplyTempo(level: Int, lastTempoKey: String): Boolean
    abstract fun startPendingActions()

    open fun stopLeft() {
        if (leftState == 2) {
            PulsatorOneDevice.stopOutput()
            leftState = 0
        }
    }

    open fun stopRight() {
        if (rightState == 2) {
            PulsatorTwoDevice.stopOutput()
            rightState = 0
        }
    }

    override fun handle(level: Int, key: String): Boolean = tryApplyTempo(level, key)
    override fun onLevelStart() = startPendingActions()
    // The left side is closed first, in the middle of the beat, the right one at its end.
    override fun onLevelMiddle() = stopLeft()
    override fun onLevelEnd() = stopRight()

    /**
     * accepted is cleared too, so a subclass that checks it stays idle until a tempo is accepted
     * again.
     */
    override fun reset() {
        leftState = 0
        rightState = 0
        accepted = false
    }
}
