package app.bluetooth

import android.bluetooth.BluetoothGattService
import android.os.Looper
import app.light.DeviceInfo
import app.light.DrabeVia
import app.light.PulsatorOneDevice
import app.light.PulsatorTwoDevice
import app.standin.StandInDevice
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ConnectionRulesTest {
    private val scanner = DeviceScanner.INSTANCE

    @Before
    fun setUp() {
        StandInDevice.bluetoothOn()
        scanner.stopScan()
        ConnectionManager.instance.hideProgressDialog()
        listOf(DrabeVia, PulsatorOneDevice.INSTANCE, PulsatorTwoDevice.INSTANCE).forEach { it.forgetConnection(true) }
    }

    private fun device(name: String, address: String, rssi: Int, service: String) =
        StandInDevice(name, address, rssi, UUID.fromString(service), BluetoothGattService(UUID.fromString(service), 0))

    private fun listed() = scanner.getDevices(true).map { (it as DeviceInfo).address }

    @Test
    fun eachScanModeListsItsOwnFamilyStrongestFirst() {
        val tube = StandInDevice.lightTube("C0:00:00:00:00:01").apply { rssi = -70 }
        val nearTube = StandInDevice.lightTube("C0:00:00:00:00:02").apply { rssi = -50 }
        val oldTube = device("EMDR Drabevia", "C0:00:00:00:00:03", -60, "00002222-0000-1000-8000-00805f9b34fb")
        val pulsator = StandInDevice.pulsator("C0:00:00:00:00:04").apply { rssi = -40 }
        val oldPulsator = device("EMDR Pulsator", "C0:00:00:00:00:05", -80, "0000aaaa-0000-1000-8000-00805f9b34fb")
        val nameless = device("", "C0:00:00:00:00:06", -30, "0000FE43-8E22-4541-9D4C-21EDAE82ED19")
        val all = listOf(tube, nearTube, oldTube, pulsator, oldPulsator, nameless)

        scanner.startDrabeViaScan()
        all.forEach { it.advertise() }
        assertEquals(listOf(nearTube.address, oldTube.address, tube.address), listed())
        assertEquals(listOf(nameless.address), DeviceScanner.getIgnoredAddresses())

        scanner.startPulsatorScan()
        all.forEach { it.advertise() }
        assertEquals(listOf(pulsator.address, oldPulsator.address), listed())

        // Reconnecting looks for remembered devices only: nothing is offered for binding.
        scanner.reconnectAll()
        all.forEach { it.advertise() }
        assertEquals(emptyList<String>(), listed())
        assertEquals(tube.device, scanner.getDevice2(tube.address))
    }
}
