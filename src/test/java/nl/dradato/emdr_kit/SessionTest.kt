/*
 * Robolectric tests that run whole sessions from MainActivity against StandInDevice connections.
 * @Before builds the main screen and sets DrabeVia's state to DeviceScheduler.maxValue. connect()
 * links a device and waits until it is ready, and @After halts the scheduler and disconnects every
 * device connect() recorded. DeviceScheduler and LedController run beats off the main thread.
 * Tests therefore click the session, slider and interrupt controls and then poll with waitFor,
 * checking the byte frames each StandInDevice stored in written. Order matters: devices are
 * connected and enabled before Start, and written is cleared just before the moment being checked.
 */
package nl.dradato.emdr_kit

import android.media.SoundPool
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.cyvivex.DeviceScheduler
import app.cyvivex.LedController
import app.cyvivex.ThresholdSettings
import app.cyvivex.waitFor
import app.light.BaseLightDevice
import app.light.DrabeVia
import app.light.HeadphoneStimulus
import app.light.PulsatorOneDevice
import app.light.PulsatorTwoDevice
import app.standin.StandInDevice
import nl.dradato.emdr_kit.view.SliderBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Sessions run from the main screen: start, beats to the devices, speed, interrupt, chaos, stop, limiter. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private lateinit var main: MainActivity
    private val connected = ArrayList<BaseLightDevice>()

    @Before
    fun openMainScreen() {
        StandInDevice.bluetoothOn()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).nextStartedActivity // the welcome screen of the first start
        DrabeVia.state = DeviceScheduler.maxValue // fastest beat: 420 ms
    }

    @After
    fun stopAndDisconnect() {
        // The limiter goes off first, so a limit set by one test cannot stop the next test's
        // session.
        ThresholdSettings.enabled = false
        if (DeviceScheduler.isRunning()) DeviceScheduler.halt()
        waitFor("the session to end") { !DeviceScheduler.isRunning() }
        HeadphoneStimulus.setEnabled(false)
        connected.forEach { it.setEnabled(false); it.disconnect() }
        // Waits until no device is connected or session ready, so the next test's connect starts
        // from a clean state.
        waitFor("the devices to disconnect") { connected.none { it.isConnected || it.sessionReady } }
    }

    private fun connect(device: BaseLightDevice, standIn: StandInDevice): StandInDevice {
        // Recorded before connecting, so @After still disconnects the device when waiting for
        // readiness fails.
        connected.add(device)
        device.connectDevice(standIn.device)
        // The tube is ready once it has its effects and colours (the colour frames, 0x07, go last).
        waitFor("${device.name} to be ready") {
            device.isConnected && device.sessionReady && (device != DrabeVia || standIn.written.any { it[0].toInt() == 7 })
        }
        // Enabled only after it is ready, so the session that starts next drives this device.
        device.setEnabled(true)
        return standIn
    }

    private val sessionButton get() = main.findViewById<Button>(R.id.sessionButton)!!
    /**
     * The toolbar title shows the session counter as "count / m:ss", which the regex and
     * startsWith checks below rely on.
     */
    private val timer get() = main.findViewById<TextView>(R.id.textToolbarTitle)!!.text.toString()
    /**
     * True for a one-byte frame holding exactly value, the form of the 1 and 0 pulses asserted
     * below.
     */
    private fun isPulse(bytes: ByteArray, value: Int) = bytes.size == 1 && bytes[0].toInt() == value

    /**
     * Reaches HeadphoneStimulus's private sound player and its SoundPool by field name, so the
     * shadow can report what was played.
     */
    private fun soundPool(): SoundPool {
        val player = HeadphoneStimulus::class.java.getDeclaredField("soundPlayer").apply { isAccessible = true }.get(HeadphoneStimulus)
        return player.javaClass.getDeclaredField("soundPool").apply { isAccessible = true }.get(player) as SoundPool
    }

    @Test
    fun startDrivesTheDevicesBeatByBeatAndStopTurnsThemOff() {
        val tube = connect(DrabeVia, StandInDevice.lightTube("00:11:22:33:44:01"))
        val left = connect(PulsatorOneDevice.INSTANCE, StandInDevice.pulsator("00:11:22:33:44:02"))
        val right = connect(PulsatorTwoDevice.INSTANCE, StandInDevice.pulsator("00:11:22:33:44:03"))
        HeadphoneStimulus.setEnabled(true)
        val sounds = shadowOf(soundPool())
        sounds.notifyResourceLoaded(R.raw.pair_10_left, true) // sound 10, the first start
        // Clears the frames written while connecting, so indexes such as written[0] refer to the
        // first frame after Start.
        listOf(tube, left, right).forEach { it.written.clear() }

        sessionButton.performClick()
        // Matches a count from 3 to 9 while the clock is still under 0:10, so at least three beats
        // ran in the first seconds.
        waitFor("three beats on the timer") { timer.matches(Regex("[3-9] / 0:0[0-9]")) }
        assertEquals("Stop", sessionButton.text.toString())
        // Queried and pulsed before the first beat, then the tube starts and the pulsators
        // alternate: left in the middle of the beat, right at its end.
        assertEquals(0x04, tube.written[0][0].toInt())
        assertTrue(tube.written.any { isPulse(it, 1) })
        listOf(left, right).forEach { pulsator ->
            assertEquals(0x04, pulsator.written[0][0].toInt())
            assertEquals(1, pulsator.written[0][1].toInt())
            assertTrue(pulsator.written.any { isPulse(it, 1) })
        }
        // The headphone alternates its two sounds, one per half beat.
        assertTrue(sounds.wasResourcePlayed(R.raw.pair_10_left) && sounds.wasResourcePlayed(R.raw.pair_10_right))

        sessionButton.performClick()
        // Directly after Stop the button reads Wait and is disabled; the waitFor below lasts until
        // the session has wound down and Start is enabled again.
        assertEquals("Wait", sessionButton.text.toString())
        assertFalse(sessionButton.isEnabled)
        waitFor("Start again") { sessionButton.text.toString() == "Start" && sessionButton.isEnabled }
        assertFalse(DeviceScheduler.isRunning())
        // The last frame each pulsator got is the single byte 0.
        assertTrue(isPulse(left.written.last(), 0) && isPulse(right.written.last(), 0))
        assertTrue(tube.written.any { isPulse(it, 0) })
        assertEquals(0x02, tube.written.last()[5].toInt()) // the intensity command with no duration: off
    }

    @Test
    fun speedSliderInterruptAndChaosItems() {
        val tube = connect(DrabeVia, StandInDevice.lightTube("00:11:22:33:44:04"))
        sessionButton.performClick()
        waitFor("the first beat") { DeviceScheduler.isRunning() }
        // The @Before state of maxValue gives the cycle length for speed 25.
        assertEquals(DeviceScheduler.getBaseDuration(25), DeviceScheduler.cycleLength)

        // Four steps slower on the slider: the next beat runs at speed 21 and the tube gets its
        // step duration (13 ms).
        val slider = find(main.window.decorView) { it is SliderBar } as SliderBar
        // Each click lowers the speed by one, so four clicks take 25 to 21.
        repeat(4) { slider.findViewById<View>(R.id.primary_button)!!.performClick() }
        assertEquals(21, DrabeVia.state)
        waitFor("the new speed") {
            DeviceScheduler.cycleLength == DeviceScheduler.getBaseDuration(21) && tube.written.any { it.size == 15 && it[0].toInt() == 4 && it[1].toInt() == 13 }
        }

        // The interrupt shows a solid colour on the tube for one window.
        main.findViewById<Button>(R.id.interruptButton)!!.performClick()
        // LedController reports running at once after the click, before any frame has been
        // checked.
        assertTrue(LedController.isRunning())
        waitFor("the solid colour") { tube.written.any { it[0].toInt() == 0x05 } }
        waitFor("the interrupt to end") { !LedController.isRunning() }

        // In chaos mode the beat pauses while the tube plays a transition effect (frame type 3),
        // then the tube sweeps again.
        tube.written.clear()
        DrabeVia.setLedMode(DrabeVia.LedMode.Chaos)
        waitFor("a transition effect") { LedController.isPaused() && tube.written.any { it.size == 15 && it[5].toInt() == 3 } }
        // Position of the last transition frame, so the resume check looks only at frames written
        // after it.
        val effect = tube.written.indexOfLast { it.size == 15 && it[5].toInt() == 3 }
        // Blink chosen during the pause is the mode the tube resumes in.
        Robolectric.buildActivity(DrabeViaActivity::class.java).setup().get().findViewById<View>(R.id.session_radio_two)!!.performClick()
        waitFor("the blink to resume") { !LedController.isPaused() && tube.written.drop(effect + 1).any { it.size == 15 && it[0].toInt() == 4 } }
        assertEquals(DrabeVia.LedMode.Blink, DrabeVia.getLedMode())
        // Sweep is restored, so the shared DrabeVia does not start the next test in Blink.
        DrabeVia.setLedMode(DrabeVia.LedMode.Sweep)
    }

    @Test
    fun setLimiterStopsTheSessionAndCountsDown() {
        // A limit of 3 sets, which @After disables again through ThresholdSettings.enabled.
        ThresholdSettings.INSTANCE.mode = ThresholdSettings.ThresholdMode.Sets
        ThresholdSettings.INSTANCE.setsThreshold = 3
        ThresholdSettings.INSTANCE.isEnabled = true
        // The headphone is the only active device, which is enough to start a session.
        HeadphoneStimulus.setEnabled(true)

        sessionButton.performClick()
        // tick counts the sets begun, so 1 means the first set is running.
        waitFor("one set") { DeviceScheduler.tick == 1 }
        // With the limiter on, the timer counts down: "2 / " shows two sets left.
        waitFor("the count down") { timer.startsWith("2 / ") }
        var lastSet = 0
        // Keeps the highest tick seen while polling until the scheduler stops; with a limit of 3
        // it peaks at 2.
        waitFor("the limit") { lastSet = maxOf(lastSet, DeviceScheduler.tick); !DeviceScheduler.isRunning() }
        waitFor("Start again") { sessionButton.text.toString() == "Start" }
        // Stopped before the third set was begun.
        assertEquals(2, lastSet)
    }

    @Test
    fun startWithoutDevicesAsksToConnectOne() {
        // No device is connected or enabled, so the button shows a dialog instead of starting the
        // scheduler.
        sessionButton.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's title sits in the appcompat alertTitle view, not in the message view.
        assertEquals("No device(s) connected", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertFalse(DeviceScheduler.isRunning())
    }

    /**
     * Depth-first search in child order; returns the first view that passes test, or null when
     * none does.
     */
    private fun find(view: View, test: (View) -> Boolean): View? {
        if (test(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
        return null
    }
}
