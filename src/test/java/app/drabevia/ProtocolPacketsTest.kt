/*
 * Checks how LightProtocol.detector picks a protocol from a device name and its characteristic
 * UUIDs, and the exact bytes LedFrame and PulsatorFlex encode from a device's settings. The
 * encoders read shared device objects, with DrabeVia.state as the speed. Each test therefore sets
 * every value it checks before encoding. It ends by disabling the device, which both encoders
 * answer with the single byte 3.
 */
package app.drabevia

import android.bluetooth.BluetoothGattCharacteristic
import app.cyvivex.DeviceScheduler
import app.drabevia.protocol.ChromaProtocol
import app.drabevia.protocol.DrabeviaProtocol
import app.drabevia.protocol.ExtendedPulsatorProtocol
import app.drabevia.protocol.LedFrame
import app.drabevia.protocol.LightProtocol
import app.drabevia.protocol.PulsatorFlex
import app.drabevia.protocol.PulsatorLegacyProtocol
import app.drabevia.protocol.PulsatorProtocol
import app.drabevia.protocol.SparkProtocol
import app.light.DrabeVia
import app.light.PulsatorOneDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** The packets the light tube and the flex pulsator are driven with, and how a protocol is picked. */
@RunWith(RobolectricTestRunner::class)
class ProtocolPacketsTest {

    /**
     * The characteristics carry no properties or permissions, so detection can only go by UUIDs
     * and the name.
     */
    private fun detect(name: String, vararg uuids: UUID): LightProtocol? =
        LightProtocol.detector.detect(name, uuids.map { BluetoothGattCharacteristic(it, 0, 0) })

    @Test
    fun detectorTakesTheNewestProtocolThenFallsBackToTheName() {
        // PulsatorProtocol's control UUID is paired with the UUIDs of other protocols to show
        // which one wins.
        val plainTube = PulsatorProtocol.uuids.controlUuid
        // An earlier pass wins even when its characteristic comes later in the list.
        assertTrue(detect("", plainTube, ExtendedPulsatorProtocol.uuids.serviceUuid) is ExtendedPulsatorProtocol)
        assertTrue(detect("", plainTube, LedFrame.commands.serviceUuid) is LedFrame)
        assertTrue(detect("", ChromaProtocol.uuids.serviceUuid, PulsatorFlex.uuids.controlUuid) is PulsatorFlex)
        // PulsatorFlex wins over ChromaProtocol, and ChromaProtocol wins over SparkProtocol,
        // whatever order the list has.
        assertTrue(detect("", SparkProtocol.uuids.controlUuid, ChromaProtocol.uuids.serviceUuid) is ChromaProtocol)
        // The Spark control characteristic matches, so the name plays no part in this result.
        assertTrue(detect("EMDR Pulsator", SparkProtocol.uuids.controlUuid) is SparkProtocol)
        // The name counts only when no characteristic matched, and only exactly.
        assertTrue(detect("EMDR Drabevia", UUID.randomUUID()) is DrabeviaProtocol)
        assertTrue(detect("EMDR Pulsator") is PulsatorLegacyProtocol)
        // Matching is case-sensitive: the lower-case name detects nothing.
        assertNull(detect("emdr pulsator"))
    }

    @Test
    fun ledFramePackets() {
        DrabeVia.setEnabled(true)
        DrabeVia.setBrightness(40)
        DrabeVia.setColor(DrabeVia.DrabeViaColor.Red)
        DrabeVia.setLedMode(DrabeVia.LedMode.Blink)
        DrabeVia.setEffectLevel(0)
        // Stopped, the scheduler's base value is the tube's own speed; the step goes little-endian.
        val step = DeviceScheduler.getStepDuration(DrabeVia.state)
        // Worked: a step of 300 ms is 0x012C, which gives lo 44 and hi 1.
        val lo = (step and 0xFF).toByte()
        val hi = (step shr 8).toByte()
        // Blink with a duration is type 1; red (not colour index 0) is region 0; level 0 gives 1.
        assertArrayEquals(byteArrayOf(4, lo, hi, 40, 1, 1, -1, 0, 0, 0, 0, 0, 0, 0, 0), LedFrame().encode(300, DrabeVia))
        // Without a duration: type 2, region 2.
        assertArrayEquals(byteArrayOf(4, lo, hi, 40, 1, 2, -1, 0, 0, 2, 0, 0, 0, 0, 0), LedFrame().encode(0, DrabeVia))

        // The palette (8 colours without Random) goes out four colours a frame.
        @Suppress("UNCHECKED_CAST")
        val frames = LedFrame.commands.buildColorFrames() as List<ByteArray>
        // Eight colours at four a frame give two frames.
        assertEquals(2, frames.size)
        // Byte 0 is 7, byte 1 the first colour index and byte 2 the count; -1 is 0xFF as a Kotlin
        // Byte.
        assertArrayEquals(byteArrayOf(7, 0, 4, -1, 0, 0), frames[0].copyOf(6))
        // The second frame starts at colour index 4.
        assertArrayEquals(byteArrayOf(7, 4, 4, 0, -1, 64), frames[1].copyOf(6))

        DrabeVia.setEnabled(false)
        assertArrayEquals(byteArrayOf(3), LedFrame().encode(300, DrabeVia))
    }

    @Test
    fun flexPulsatorPackets() {
        val pulsator = PulsatorOneDevice.INSTANCE
        pulsator.setEnabled(true)
        pulsator.setIntensity(50)
        pulsator.setBrightnessLevel(75)
        pulsator.setColorActive(false)
        DrabeVia.state = 23
        // Colour off is plain blue; the tempo follows: 9 ms steps at speed 23, 7 ms at 24.
        assertArrayEquals(byteArrayOf(4, 1, 50, 75, 0, 0, -1, 9, 0), PulsatorFlex().buildCommand(true, pulsator))
        // Worked: (25 - 23) * 2 + 5 = 9 and (25 - 24) * 2 + 5 = 7, the same step formula as the
        // scheduler's.
        DrabeVia.state = 24
        assertArrayEquals(byteArrayOf(4, 1, 50, 75, 0, 0, -1, 7, 0), PulsatorFlex().buildCommand(true, pulsator))
        // Random colour is left to a device that sets the pulse flag: black.
        pulsator.setColorActive(true)
        pulsator.setColorPosition(5, false)
        pulsator.setPulseFlag(true)
        // Passing false instead of true turns byte 1 from 1 to 0.
        assertArrayEquals(byteArrayOf(4, 0, 50, 75, 0, 0, 0, 7, 0), PulsatorFlex().buildCommand(false, pulsator))

        pulsator.setEnabled(false)
        // A disabled pulsator gets only the single byte 3, just as LedFrame sends for a disabled
        // tube.
        assertArrayEquals(byteArrayOf(3), PulsatorFlex().buildCommand(true, pulsator))
    }
}
