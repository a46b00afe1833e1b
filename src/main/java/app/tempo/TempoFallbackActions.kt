/*
 * tryApplyTempo ignores level and key, always returns true and marks both sides 1. The next
 * onLevelStart stops both outputs and returns them to 0, so the middle and end calls find nothing
 * to do.
 */
package app.tempo

import app.light.PulsatorOneDevice.INSTANCE as PulsatorOneDevice
import app.light.PulsatorTwoDevice.INSTANCE as PulsatorTwoDevice

/**
 * Neither side takes pulses: a new tempo only switches both outputs off at the next beat start.
 */
class TempoFallbackActions : TempoActionBase() {
    override fun tryApplyTempo(level: Int, lastTempoKey: String): Boolean {
        leftState = 1
        rightState = 1
        return true
    }

    override fun startPendingActions() {
        if (leftState == 1) PulsatorOneDevice.stopOutput()
        if (rightState == 1) PulsatorTwoDevice.stopOutput()
        leftState = 0
        rightState = 0
    }
}
