/*
 * One beat once a tempo is set: the start turns the left pulse mode on (left 1 to 2), and the
 * middle hands it to the right (left back to 1, right 2). At the end the base's stopRight stops
 * the right output and sets it to 0, so the next start pulses the left side again.
 */
package app.tempo

import app.light.PulsatorOneDevice.INSTANCE as PulsatorOneDevice
import app.light.PulsatorTwoDevice.INSTANCE as PulsatorTwoDevice

/**
 * Pulsators that take pulse mode but not flex pulses: the left one pulses in the first half of
 * every beat and the right one in the second half.
 */
class TempoPulseActions : TempoActionBase() {
    override fun tryApplyTempo(level: Int, lastTempoKey: String): Boolean {
        // Any new tempo restarts the alternation on the left side at the next beat.
        leftState = 1
        rightState = 0
        accepted = true
        return true
    }

    override fun startPendingActions() {
        if (accepted && leftState == 1) {
            PulsatorOneDevice.sendPulseMode(true)
            leftState = 2
        }
    }

    override fun stopLeft() {
        // The middle of the beat hands the pulse over; the end (stopRight) closes the right side.
        if (leftState == 2) {
            PulsatorOneDevice.sendPulseMode(false)
            PulsatorTwoDevice.sendPulseMode(true)
            leftState = 1
            rightState = 2
        }
    }
}
