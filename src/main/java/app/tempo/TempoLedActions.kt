/*
 * Tracks a pulse state for each of the two pulsators: 0 idle, 1 flex pulse pending, 3 flex pulse
 * then stop pending, and 2 stop pending. tryApplyTempo arms both sides, startPendingActions
 * launches the flex pulses, and stopLeft and stopRight send the closing pulse.
 */
package app.tempo

import app.bluetooth.DeviceScanner.INSTANCE as DeviceScanner
import app.light.PulsatorOneDevice.INSTANCE as PulsatorOneDevice
import app.light.PulsatorTwoDevice.INSTANCE as PulsatorTwoDevice
import kotlinx.coroutines.launch

class TempoLedActions : TempoActionBase() {
    override fun tryApplyTempo(level: Int, lastTempoKey: String): Boolean {
        // A new tempo is taken only while neither side still has a flex pulse pending, and both
        // sides get the same state.
        if (leftState != 1 && leftState != 3 && rightState != 1 && rightState != 3) {
            when {
                lastTempoKey == "3" -> leftState = 3
                lastTempoKey == "2" -> leftState = 2
                else -> leftState = 1
            }
            rightState = leftState
            accepted = false

            return true
        }
        return false
    }
    override fun startPendingActions() {

        if (leftState == 1 || leftState == 3) {
            DeviceScanner.getScope().launch {
                PulsatorOneDevice.sendFlexPulse()
            }
            // State 3 moves to 2 so the matching stop call still sends its pulse, while state 1
            // ends at 0.
            leftState = if (leftState ==  3) 2 else 0
        }

        if (rightState == 1 || rightState == 3) {
            DeviceScanner.getScope().launch {
                PulsatorTwoDevice.sendFlexPulse()
            }
            rightState = if (rightState == 3) 2 else 0

        }
    }
    override fun stopRight() {
        if (rightState == 2) {
            PulsatorTwoDevice.sendPulse()
            rightState = 0
        }
    }

    override fun stopLeft() {
        if (leftState == 2) {
            PulsatorOneDevice.sendPulse()
            leftState = 0
        }
    }

}
