package nl.dradato.emdr_kit

import android.widget.Button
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateDeviceTest {
    @Before
    fun setUp() {
        StandInDevice.bluetoothOn()
        AppPreferences.instance.edit2().putBoolean("version_2.3", true).commit()
        DeviceScanner.INSTANCE.stopScan()
        ConnectionManager.instance.hideProgressDialog()
        listOf(DrabeVia, PulsatorOneDevice.INSTANCE, PulsatorTwoDevice.INSTANCE).forEach { it.forgetConnection(true) }
    }

    /** A flex light tube running [version], connected through the app's connect flow. */
    private fun connectTube(main: MainActivity, tube: StandInDevice, version: String) {
        tube.setStatus(StandInDevice.statusPacket(1, version, 0, 80))
        DrabeVia.bindDevice(DeviceInfo(tube.device, tube.name, tube.address, ""))
        DeviceScanner.INSTANCE.reconnectDevice()
        ConnectionManager.instance.connectDevice(DrabeVia, main, null)
        tube.advertise()
        idleUntil("tube ready") { DrabeVia.sessionReady }
    }

    @Test
    fun updatesLightTubeFirmware() {
        val tube = StandInDevice.lightTube("C0:00:00:00:00:09")
        val smp = SmpService(tube, "1.6.25")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        connectTube(main, tube, "1.6.25")
        val button = main.findViewById<Button>(R.id.reconnectButton)
        idleUntil("update offered") { button.text == "Firmware update" }
        button.performClick()
        val update = Robolectric.buildActivity(UpdateDeviceActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val screen = UpdateDeviceActivity.getBinding(update)
        idleUntil("image list") { screen.actionButton.text == "Update now" }
        assertTrue(screen.titleText.text.contains("Currently installed firmware version: 1.6.25\nTo be installed firmware version: 1.6.26"))

        screen.actionButton.performClick()
        idleUntil("upload done") { screen.messageText.text == "Upload complete, reconnecting..." }
        assertEquals("100 %", screen.percentText.text)
        assertTrue(smp.chunks.size > 1)
        idleUntil("reconnect queued") { ConnectionManager.instance.queueSize > 0 }
        tube.advertise()
        idleUntil("update finished") { screen.titleText.text == "Update finished successfully" }
        assertEquals(1, smp.slots.size) // the old image was erased
        assertEquals("1.6.26", smp.slots[0]["version"])
        assertEquals(true, smp.slots[0]["confirmed"])
        assertEquals("1.6.26", DrabeVia.manufacturerName)
        assertEquals("Close", screen.actionButton.text)
    }
}
