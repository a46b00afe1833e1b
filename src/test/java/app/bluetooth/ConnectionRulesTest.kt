package app.bluetooth

import android.bluetooth.BluetoothGattService
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.drabevia.protocol.LedFrame
import app.light.BaseLightDevice
import app.light.DeviceInfo
import app.light.DrabeVia
import app.light.PulsatorOneDevice
import app.light.PulsatorTwoDevice
import app.standin.StandInDevice
import app.standin.StandInDevice.idleUntil
import nl.dradato.emdr_kit.MainActivity
import no.nordicsemi.android.ble.error.GattError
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
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ConnectionRulesTest {
    private val scanner = DeviceScanner.INSTANCE
    private val manager = ConnectionManager.instance
    private val pulsatorOne = PulsatorOneDevice.INSTANCE
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        StandInDevice.bluetoothOn()
        // commit writes synchronously, so MainActivity, built below, already sees the value.
        AppPreferences.instance.editor.putBoolean("version_2.3", true).commit()
        // The singletons keep scans, dialogs and bindings from an earlier test; these steps clear
        // them before MainActivity is built.
        scanner.stopScan()
        manager.hideProgressDialog()
        devices().forEach { it.forgetConnection(true) }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the work MainActivity posted to the main looper during setup.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun disconnect() { // the device objects outlive the test's app
        devices().forEach { if (it.isConnected) it.disconnect() }
        // Waits for sessionReady as well as isConnected, so no session is left open for the next
        // test.
        idleUntil("all disconnected") { devices().none { it.isConnected || it.sessionReady } }
        scanner.stopScan()
    }

    private fun devices() = listOf(DrabeVia, pulsatorOne, PulsatorTwoDevice.INSTANCE)

    private fun bind(device: BaseLightDevice, standIn: StandInDevice) =
        device.bindDevice(DeviceInfo(standIn.device, standIn.name, standIn.address, ""))

    /** As MainActivity does once ConnectDeviceActivity has bound the device. */
    private fun connect(device: BaseLightDevice, standIn: StandInDevice) {
        bind(device, standIn)
        scanner.startPulsatorScan()
        standIn.advertise()
        manager.connectDevice(device, main, null)
        // Returns only once the flow has ended with no dialog open, so the test goes on with a
        // settled manager.
        idleUntil("connected") { device.isConnected && device.sessionReady && flowDone() }
    }

    /**
     * No dialog at all also counts as finished.
     */
    private fun flowDone() = manager.queueSize == 0 && ShadowDialog.getLatestDialog()?.isShowing != true

    /**
     * Null when the latest dialog is gone or hidden, so a wait on its text cannot match a closed
     * dialog.
     */
    private fun dialogText() = (ShadowDialog.getLatestDialog() as AlertDialog?)
        ?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun clickDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        // Idling runs the click's posted work before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun device(name: String, address: String, rssi: Int, service: String) =
        StandInDevice(name, address, rssi, UUID.fromString(service), BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY))

    /**
     * Addresses in the scanner's order, which the tests check as strongest signal first.
     */
    private fun listed() = scanner.getDevices(true).map { (it as DeviceInfo).address }

    @Test
    fun eachScanModeListsItsOwnFamilyStrongestFirst() {
        val tube = StandInDevice.lightTube("C0:00:00:00:00:01").apply { rssi = -70 }
        val nearTube = StandInDevice.lightTube("C0:00:00:00:00:02").apply { rssi = -50 }
        val oldTube = device("EMDR Drabevia", "C0:00:00:00:00:03", -60, "00002222-0000-1000-8000-00805f9b34fb")
        val pulsator = StandInDevice.pulsator("C0:00:00:00:00:04").apply { rssi = -40 }
        val oldPulsator = device("EMDR Pulsator", "C0:00:00:00:00:05", -80, "0000aaaa-0000-1000-8000-00805f9b34fb")
        val nameless = device("", "C0:00:00:00:00:06", -30, LedFrame.commands.serviceUuid.toString())
        val all = listOf(tube, nearTube, oldTube, pulsator, oldPulsator, nameless)

        scanner.startDrabeViaScan()
        all.forEach { it.advertise() }
        // Ordered by RSSI -50, -60, -70, so the name-only old tube sits between the new ones. The
        // nameless device, though strongest at -30, appears only among the ignored addresses.
        assertEquals(listOf(nearTube.address, oldTube.address, tube.address), listed())
        assertEquals(listOf(nameless.address), DeviceScanner.getIgnoredAddresses())

        scanner.startPulsatorScan()
        all.forEach { it.advertise() }
        // A new scan mode lists only its own family; the tubes seen before are gone.
        assertEquals(listOf(pulsator.address, oldPulsator.address), listed())

        // Reconnecting looks for remembered devices only: nothing is offered for binding.
        scanner.reconnectAll()
        all.forEach { it.advertise() }
        assertEquals(emptyList<String>(), listed())
        // findDevice still finds the tube by its address although it is not listed.
        assertEquals(tube.device, scanner.findDevice(tube.address))
    }

    @Test
    fun reconnectAllConnectsEachRememberedDeviceWhenItIsSeen() {
        val tube = StandInDevice.lightTube("C0:00:00:00:00:01")
        val pulsator = StandInDevice.pulsator("C0:00:00:00:00:02")
        bind(DrabeVia, tube)
        bind(pulsatorOne, pulsator)
        var finished = 0
        manager.reconnectAll(main) { finished++ }
        // Both remembered devices are queued before either one is seen.
        assertEquals(2, manager.queueSize)

        pulsator.advertise()
        idleUntil("pulsator connected") { pulsatorOne.sessionReady && manager.queueSize == 1 }
        assertFalse(DrabeVia.isConnected)
        // The callback waits for the whole queue, not for the first device.
        assertEquals(0, finished)

        tube.advertise()
        idleUntil("tube connected") { DrabeVia.sessionReady && flowDone() }
        assertEquals(1, finished)
    }

    @Test
    fun aRememberedDeviceNotSeenInTimeIsPromptedFor() {
        val tube = StandInDevice.lightTube("C0:00:00:00:00:01")
        bind(DrabeVia, tube)
        manager.reconnectAll(main, null)
        manager.scheduleRetry(main, 0) // the wait for a sighting is over at once
        // The prompt is DeviceListDialog's not-found list, ending in the tube's line.
        idleUntil("prompt") { dialogText()?.endsWith("- Light Tube") == true }

        clickDialog(DialogInterface.BUTTON_POSITIVE) // keep looking
        tube.advertise()
        idleUntil("connected") { DrabeVia.sessionReady && flowDone() }
    }

    @Test
    fun disconnectFlowsTakeOnlyConnectedDevicesAndForgetAllForgetsEveryAddress() {
        val pulsator = StandInDevice.pulsator("C0:00:00:00:00:02")
        connect(pulsatorOne, pulsator)
        bind(DrabeVia, StandInDevice.lightTube("C0:00:00:00:00:01")) // remembered, not connected
        var finished = 0
        manager.forgetAll(main) { finished++ }
        // Only the connected pulsator is queued, yet the bound tube's address is cleared as well.
        assertEquals(1, manager.queueSize)
        idleUntil("forgotten") { finished == 1 }
        assertFalse(pulsatorOne.isConnected)
        assertTrue(devices().none { it.hasDeviceAddress })

        manager.disconnectAll(main) { finished++ } // nothing connected: done at once
        // No idleUntil here: with nothing connected, the callback must run inside disconnectAll.
        assertEquals(2, finished)
    }

    @Test
    fun aFailedConnectionOffersRetry() {
        val service = LedFrame.commands.serviceUuid
        val tube = StandInDevice("EMDR Kit Light Tube", "C0:00:00:00:00:01", -60, service, BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY))
        bind(DrabeVia, tube)
        scanner.startDrabeViaScan()
        tube.advertise()
        manager.connectDevice(DrabeVia, main, null)
        idleUntil("error") { dialogText() == "Light Tube: Reason not supported" }

        clickDialog(DialogInterface.BUTTON_POSITIVE) // Retry
        // Retry opens a second GATT connection, which fails the same way.
        idleUntil("second failure") { shadowOf(tube.device).bluetoothGatts.size == 2 && dialogText()?.contains("Reason") == true }
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(0, manager.queueSize)
        assertFalse(DrabeVia.isConnected)
    }

    @Test
    fun onlyADisconnectNotAskedForIsReportedWithItsReason() {
        val pulsator = StandInDevice.pulsator("C0:00:00:00:00:02")
        connect(pulsatorOne, pulsator)
        manager.disconnectDevice(pulsatorOne, null, main)
        // A requested disconnect ends without a report; flowDone would stay false while a dialog
        // showed.
        idleUntil("disconnected without a report") { !pulsatorOne.isConnected && flowDone() }

        connect(pulsatorOne, pulsator)
        assertEquals(70, pulsatorOne.batteryLevel) // read again on the reconnect
        pulsator.dropLink(GattError.GATT_CONN_TERMINATE_PEER_USER)
        // A link dropped by the device is reported with the reason taken from the GATT error.
        idleUntil("report") { dialogText() == "Pulsator 1: Reason terminate peer user" }
        scanner.startPulsatorScan()
        // Scanning and advertising come before Retry, so the reconnect can see the pulsator.
        pulsator.advertise()
        clickDialog(DialogInterface.BUTTON_POSITIVE) // Retry
        idleUntil("reconnected") { pulsatorOne.isConnected && pulsatorOne.sessionReady && flowDone() }
    }
}
