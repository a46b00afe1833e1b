/*
 * Drives the firmware-update screen against a StandInDevice light tube whose SmpService holds
 * image slots that the test reads and changes. setUp clears the state that the app's singletons
 * (preferences, scanner, connection manager and the three device objects) carry over from earlier
 * tests, then builds MainActivity. connectTube runs the app's own connect flow until DrabeVia
 * reports a ready session. openUpdate builds UpdateDeviceActivity and waits for its image list.
 * Every action is followed by an idleUntil on the condition the next assertion needs.
 */
package nl.dradato.emdr_kit

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.bluetooth.AppPreferences
import app.bluetooth.ConnectionManager
import app.bluetooth.DeviceScanner
import app.light.DeviceInfo
import app.light.DrabeVia
import app.light.PulsatorOneDevice
import app.light.PulsatorTwoDevice
import app.standin.SmpService
import app.standin.StandInDevice
import app.standin.StandInDevice.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateDeviceTest {
    private val tube = StandInDevice.lightTube("C0:00:00:00:00:09")
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        StandInDevice.bluetoothOn()
        // commit() stores the flag synchronously, so it is in place before MainActivity is built
        // below.
        AppPreferences.instance.editor.putBoolean("version_2.3", true).commit()
        DeviceScanner.INSTANCE.stopScan()
        ConnectionManager.instance.hideProgressDialog()
        // Each test starts with none of the three devices connected, whatever the previous test
        // left.
        listOf(DrabeVia, PulsatorOneDevice.INSTANCE, PulsatorTwoDevice.INSTANCE).forEach { it.forgetConnection(true) }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() { // the device objects outlive the test's app
        if (DrabeVia.isConnected) DrabeVia.disconnect()
        // Waiting for sessionReady to drop as well matters: if it stayed true, the next test's
        // connectTube would pass its "tube ready" wait at once, before its own connection.
        idleUntil("tube disconnected") { !DrabeVia.isConnected && !DrabeVia.sessionReady }
        DeviceScanner.INSTANCE.stopScan()
    }

    /** The flex light tube (firmware [version], [battery] %) connected through the app's connect flow. */
    private fun connectTube(version: String, battery: Int = 80) {
        // The status is set before connecting so the connection reads this version and battery
        // level; the default 80 is enough to update, as updatesLightTubeFirmware shows.
        tube.setStatus(StandInDevice.statusPacket(1, version, 0, battery))
        DrabeVia.bindDevice(DeviceInfo(tube.device, tube.name, tube.address, ""))
        DeviceScanner.INSTANCE.reconnectDevice()
        ConnectionManager.instance.connectDevice(DrabeVia, main, null)
        // The tube advertises only after the connection is requested, the same order the update
        // test keeps for the reconnect after the upload.
        tube.advertise()
        idleUntil("tube ready") { DrabeVia.sessionReady }
    }

    private fun openUpdate(): UpdateDeviceActivity {
        // The connect_type extra selects the DrabeVia device for the update screen.
        val intent = Intent(main, UpdateDeviceActivity::class.java).putExtra("connect_type", ConnectDeviceActivity.ConnectType.DrabeVia.value)
        val update = Robolectric.buildActivity(UpdateDeviceActivity::class.java, intent).setup().get()
        // Waits only for the title to change from "Loading...", since each caller checks a
        // different title afterwards.
        idleUntil("image list") { UpdateDeviceActivity.getBinding(update).titleText.text != "Loading..." }
        return update
    }

    @Test
    fun updatesLightTubeFirmware() {
        // The tube runs 1.6.25, one version behind the 1.6.26 the app offers, as the title check
        // below shows.
        val smp = SmpService(tube, "1.6.25")
        connectTube("1.6.25")
        val button = main.findViewById<Button>(R.id.reconnectButton)
        // MainActivity relabels the reconnect button once the running version is older than the
        // offered one.
        idleUntil("update offered") { button.text == "Firmware update" }
        button.performClick()
        // Robolectric records the intent the click started without launching it, so the test
        // builds the update activity from that intent.
        val update = Robolectric.buildActivity(UpdateDeviceActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val screen = UpdateDeviceActivity.getBinding(update)
        idleUntil("image list") { screen.startButton.text == "Update now" }
        assertTrue(screen.titleText.text.contains("Currently installed firmware version: 1.6.25\nTo be installed firmware version: 1.6.26"))

        screen.startButton.performClick()
        idleUntil("upload done") { screen.messageText.text == "Upload complete, reconnecting..." }
        assertEquals("100 %", screen.percentText.text)
        // After the upload the tube has to be found again, so it advertises only once
        // ConnectionManager has queued the reconnect.
        idleUntil("reconnect queued") { ConnectionManager.instance.queueSize > 0 }
        tube.advertise()
        idleUntil("update finished") { screen.titleText.text == "Update finished successfully" }
        assertEquals(1, smp.slots.size) // the old image, swapped into slot 1, was erased
        assertEquals("1.6.26", smp.slots[0]["version"])
        assertEquals(true, smp.slots[0]["confirmed"])
        assertEquals("1.6.26", DrabeVia.firmwareRevision)
        assertEquals("Close", screen.startButton.text)
    }

    /** An equal version is up to date; a leftover slot is cleaned on Clean up; no running confirmed image is unknown. */
    @Test
    fun comparesRunningImageWithBundledVersion() {
        // All three stages share this SmpService; each openUpdate builds a fresh activity that
        // reads the slots again.
        val smp = SmpService(tube, "1.6.26")
        connectTube("1.6.26")
        var screen = UpdateDeviceActivity.getBinding(openUpdate())
        assertEquals("Update finished successfully", screen.titleText.text)
        assertEquals("Close", screen.startButton.text)

        // An unconfirmed 1.6.25 in slot 1 beside the running 1.6.26 turns the button into Clean
        // up; clicking it erases that slot and leaves one.
        smp.slots.add(SmpService.slot(1, "1.6.25", byteArrayOf(1), false))
        screen = UpdateDeviceActivity.getBinding(openUpdate())
        assertEquals("Clean up", screen.startButton.text)
        assertTrue(screen.titleText.text.contains("has the latest firmware version: 1.6.26"))
        screen.startButton.performClick()
        idleUntil("cleaned up") { screen.titleText.text == "Update finished successfully" }
        assertEquals(1, smp.slots.size)

        // With the only image unconfirmed, there is no confirmed running image, and the start
        // button is hidden.
        smp.slots[0]["confirmed"] = false
        screen = UpdateDeviceActivity.getBinding(openUpdate())
        assertTrue(screen.titleText.text.endsWith("\nSomething is wrong, no active image found"))
        assertEquals(View.INVISIBLE, screen.startButton.visibility)
    }

    @Test
    fun lowBatteryRefusesUpdate() {
        val smp = SmpService(tube, "1.6.25")
        // 40 % is refused while 80 % passed in the first test, so the limit lies above 40 and at
        // most 80.
        connectTube("1.6.25", battery = 40)
        val screen = UpdateDeviceActivity.getBinding(openUpdate())
        screen.startButton.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Battery status", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        assertTrue(dialog.findViewById<TextView>(android.R.id.message).text.contains("The current battery level is: 40%"))
        // The refusal only shows a dialog: the start button stays visible and no chunk reached the
        // tube.
        assertEquals(View.VISIBLE, screen.startButton.visibility)
        assertTrue(smp.chunks.isEmpty())
    }
}
