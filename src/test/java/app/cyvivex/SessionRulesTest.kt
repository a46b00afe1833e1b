package app.cyvivex

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattService
import android.os.Looper
import app.drabevia.protocol.ChromaProtocol
import app.drabevia.protocol.SparkProtocol
import app.light.DrabeVia
import app.light.HeadphoneStimulus
import app.light.PulsatorOneDevice
import app.light.PulsatorTwoDevice
import app.standin.StandInDevice
import app.tempo.TempoLedActions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The scheduler beats on its own thread in real time while devices answer through the main looper:
 * runs the looper, its clock kept with the real one, until the condition holds (at most 15 s).
 */
fun waitFor(what: String, condition: () -> Boolean) {
    // The deadline is fixed once, 15 000 ms after the call; past it the loop throws AssertionError
    // naming what it waited for instead of hanging the run.
    val end = System.currentTimeMillis() + 15000
    var last = System.currentTimeMillis()
    while (!condition()) {
        val now = System.currentTimeMillis()
        if (now > end) throw AssertionError("timed out waiting for $what")
        // The looper moves only by the real time since the previous pass, so a callback posted 5
        // ms ahead runs about 5 ms of wall time later instead of every pending callback firing at
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
        last = now
        // The short sleep gives the scheduler's thread time to run between checks.
        Thread.sleep(1)
    }
}

/** The rules a session's timing rests on: beat lengths, waits, the limiter, tempo changes. */
@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {

    @After
    fun stop() {
        // The wait after halt keeps the next test from starting while isRunning is still true.
        if (DeviceScheduler.isRunning()) DeviceScheduler.halt()
        waitFor("the session to end") { !DeviceScheduler.isRunning() }
        // Only beatsKeepToTheirGridFromTheStart turns the headphone on; turning it off here keeps
        // it off for the tests that follow.
        HeadphoneStimulus.setEnabled(false)
    }

    @Test
    fun beatLengthPerSpeedLevel() {
        // ((25 - level) * 2 + 5) * 43 ms; a 43rd of it per step without a speed-capable tube (the waits below).
        assertEquals(2365, DeviceScheduler.getBaseDuration(0))
        // Worked: level 25 gives ((25 - 25) * 2 + 5) * 43 = 5 * 43 = 215 and level 0 gives 55 * 43
        // = 2365, so each level up takes 86 ms off the beat.
        assertEquals(215, DeviceScheduler.getBaseDuration(25))
    }

    @Test
    fun waitsInStepsOfTheLevel() {
        // No width: the window is 84 steps and offsets are not shifted.
        assertEquals(84, DeviceScheduler.window)
        // At level 10 a step is (25 - 10) * 2 + 5 = 35 ms, so a wait is its step count times 35,
        // and an offset of 0 waits nothing.
        assertEquals(0L, DeviceScheduler.computeWait(10, 0))
        assertEquals(41L * 35, DeviceScheduler.computeWait(10, 41))
        assertEquals(3L * 35, DeviceScheduler.computeBaseWait(10, 3))
        // With false as the third argument an offset of 0 waits the whole window, 84 steps,
        // instead of none.
        assertEquals(84L * 35, DeviceScheduler.computeBaseWait(10, 0, false))
    }

    @Test
    fun widthShiftsTheWaitsAndNarrowsTheWindow() {
        StandInDevice.bluetoothOn()
        val tube = StandInDevice.lightTube("00:11:22:33:44:10")
        DrabeVia.connectDevice(tube.device)
        // A written packet whose first byte is 7 is a colour frame (its layout is checked in
        // ProtocolPacketsTest), so the link is already taking writes before the effect level
        // changes.
        waitFor("the tube") { DrabeVia.isConnected && tube.written.any { it[0].toInt() == 7 } }
        try {
            DrabeVia.setEffectLevel(3)
            // Effect level 3 takes 12 steps off the window.
            assertEquals(72, DeviceScheduler.window)
            // A wait of 20 steps is past the first bound only, 60 past both; noShift turns the shift off.
            assertEquals(14L * 5, DeviceScheduler.computeWait(25, 20))
            // At level 25 a step is 5 ms. Worked: 20 steps lose 6 and 60 steps lose 12, the same
            // 12 steps the window lost.
            assertEquals(48L * 5, DeviceScheduler.computeWait(25, 60))
            assertEquals(60L * 5, DeviceScheduler.computeWait(25, 60, true))
            // The base wait for offset 0 is now the narrowed window, 72 steps.
            assertEquals(72L * 5, DeviceScheduler.computeBaseWait(25, 0))
            // An own pulsator speed keeps its 84 steps (19 ms at speed 18), and Stop still ends the session.
            PulsatorOneDevice.INSTANCE.state = 18
            DrabeVia.state = 25
            // At pulsator speed 18 a step is (25 - 18) * 2 + 5 = 19 ms, while the tube stays at
            // 25.
            DeviceScheduler.start()
            waitFor("two beats") { DeviceScheduler.tick >= 2 }
            DeviceScheduler.halt()
            waitFor("the session to end") { !DeviceScheduler.isRunning() }
        } finally {
            // Level 0 restores the 84-step window the other tests expect, and the wait for both
            // link flags keeps the next test from meeting a half-closed link.
            DrabeVia.setEffectLevel(0)
            PulsatorOneDevice.INSTANCE.reset()
            DrabeVia.disconnect()
            waitFor("the tube to disconnect") { !DrabeVia.isConnected && !DrabeVia.sessionReady }
        }
    }

    @Test
    fun beatsKeepToTheirGridFromTheStart() {
        // Turns on the headphone, the only device this test sets up, so the session has an output
        // without any Bluetooth link.
        HeadphoneStimulus.setEnabled(true)
        DrabeVia.state = 25
        val start = System.currentTimeMillis()
        DeviceScheduler.start()
        waitFor("five beats") { DeviceScheduler.tick >= 5 }
        // Beat n falls n * 420 ms after the start (the upper bound leaves room for a loaded machine).
        val elapsed = System.currentTimeMillis() - start
        // Worked: five beats at 420 ms put the fifth at 2100 ms, and the lower bound of 2090
        // leaves 10 ms for the clock read taken before start.
        assertTrue("$elapsed ms", elapsed in 2090..3300)
    }

    @Test
    fun pulseTempoAlternatesTheSidesEveryBeat() {
        StandInDevice.bluetoothOn()
        // Pulsators without flex pulses whose status sets the pulse flag (bit 0 of byte 11).
        val pulsators = listOf(PulsatorOneDevice.INSTANCE, PulsatorTwoDevice.INSTANCE)
        val standIns = pulsators.mapIndexed { i, pulsator ->
            val service = BluetoothGattService(ChromaProtocol.uuids.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(StandInDevice.characteristic(SparkProtocol.uuids.controlUuid, PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE))
            service.addCharacteristic(StandInDevice.characteristic(ChromaProtocol.uuids.serviceUuid, PROPERTY_NOTIFY or PROPERTY_READ))
            val standIn = StandInDevice("EMDR Pulsator", "00:11:22:33:44:2$i", -60, service.uuid, service)
            standIn.setStatus(ByteArray(15).also { it[11] = 1 })
            pulsator.connectDevice(standIn.device)
            // The wait also needs hasPulseFlag, so the status has been read before the pulsator is
            // enabled.
            waitFor("pulsator $i") { pulsator.isConnected && pulsator.sessionReady && pulsator.hasPulseFlag }
            pulsator.setEnabled(true)
            standIn
        }
        try {
            // Clears the writes made while connecting, so only packets the session sends are
            // compared.
            standIns.forEach { it.written.clear() }
            DrabeVia.state = 25
            DeviceScheduler.start()
            waitFor("three beats") { DeviceScheduler.tick >= 3 }
            // Each beat: left on, then in its middle left off and right on, right off at its end.
            val (left, right) = standIns.map { standIn -> standIn.written.map { it[0].toInt() } }
            // (it + 1) % 2 expects 1 (on) at index 0 and 0 (off) at index 1, and so on. Three
            // beats give the left side on, off, on, off, on, so at least 5 writes, and the right
            // side on, off twice, so at least 4.
            assertTrue("$left", left.size >= 5 && left.indices.all { left[it] == (it + 1) % 2 })
            assertTrue("$right", right.size >= 4 && right.indices.all { right[it] == (it + 1) % 2 })
        } finally {
            pulsators.forEach { it.setEnabled(false); it.disconnect() }
            waitFor("the pulsators to disconnect") { pulsators.none { it.isConnected || it.sessionReady } }
        }
    }

    @Test
    fun limiterCountsSetsOrSeconds() {
        // INSTANCE is shared, so the test ends by disabling it again.
        val limiter = ThresholdSettings.INSTANCE
        limiter.mode = ThresholdSettings.ThresholdMode.Sets
        limiter.setsThreshold = 3
        assertFalse(limiter.isSetsThresholdReached(5)) // off
        limiter.isEnabled = true
        assertFalse(limiter.isSetsThresholdReached(2))
        // The limit is reached at equality: 3 sets of 3.
        assertTrue(limiter.isSetsThresholdReached(3))
        assertFalse(limiter.isSecondsThresholdReached(1000)) // the other mode's limit does not count
        limiter.mode = ThresholdSettings.ThresholdMode.Seconds
        limiter.secondsThreshold = 30
        assertFalse(limiter.isSecondsThresholdReached(29))
        // In the same way, 30 seconds of 30 reach the limit and 29 do not.
        assertTrue(limiter.isSecondsThresholdReached(30))
        // Only isEnabled is restored; mode and thresholds stay as set here.
        limiter.isEnabled = false
    }

    @Test
    fun ledTempoTakesANewKeyOnlyWhenNoPulseIsPending() {
        val tempo = TempoLedActions()
        assertTrue(tempo.handle(0, "3")) // both sides: pulse, then close
        assertFalse(tempo.handle(0, "2")) // still pending
        tempo.onLevelStart() // pulses sent: both sides wait to be closed
        assertTrue(tempo.handle(0, "1"))
        // Taking "1" leaves a pulse pending again, so "2" is refused.
        assertFalse(tempo.handle(0, "2"))
        tempo.reset()
        // reset clears what was pending, so a key is taken at once.
        assertTrue(tempo.handle(0, "2"))
    }
}
