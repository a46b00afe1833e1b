package app.light

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattService
import android.os.Looper
import app.drabevia.protocol.ChromaProtocol
import app.drabevia.protocol.PulsatorProtocol
import app.drabevia.protocol.SparkProtocol
import app.events.DeviceError
import app.standin.StandInDevice
import app.standin.StandInDevice.statusPacket
import no.nordicsemi.android.ble.error.GattError.GATT_CONN_TERMINATE_PEER_USER
import no.nordicsemi.android.ble.error.GattError.GATT_CONN_TIMEOUT
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What a connected device makes of its status packets, and how a lost link is reported. */
@RunWith(RobolectricTestRunner::class)
class DeviceStatusTest {
    private val events = mutableListOf<Any?>()

    @Before
    fun listen() {
        StandInDevice.bluetoothOn()
        // Suppression is turned off so that events reach the listener.
        DeviceEventHub.INSTANCE.setSuppressed(false)
        DeviceEventHub.INSTANCE.setListener { _, data -> synchronized(events) { events += data } }
    }

    private fun connect(device: BaseLightDevice, standIn: StandInDevice) {
        // Cleared first so that a ready event from an earlier connect cannot end the wait at once.
        synchronized(events) { events.clear() }
        device.connectDevice(standIn.device)
        StandInDevice.idleUntil("${device.name} ready") { synchronized(events) { "isReadyForSession" in events } }
    }

    private fun send(standIn: StandInDevice, packet: ByteArray) {
        standIn.setStatus(packet)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only the messages of DeviceError events are kept; other event data is skipped.
     */
    private fun errors() = synchronized(events) { events.filterIsInstance<DeviceError>().map { it.message } }

    @Test
    fun longStatusPacketsGiveFirmwareBatteryAndMode() {
        val tube = StandInDevice.lightTube("00:11:22:33:44:01")
        connect(DrabeVia, tube)
        assertEquals("1.6.26", DrabeVia.firmwareRevision)
        assertEquals("F: 1.6.26 H: 1.0.0", DrabeVia.versionInfo)
        assertEquals("Battery 80%", DrabeVia.batteryStatus)
        assertEquals(BaseLightDevice.LightMode.DrabeViaFixed, DrabeVia.mode)

        // The charge code, the third argument, picks the text: 2 is charging, 1 fully charged and
        // 4 low.
        send(tube, statusPacket(1, "1.6.26", 2, 55))
        assertEquals("Battery charging 55%", DrabeVia.batteryStatus)
        // Mode byte 1 puts the tube in flex mode.
        assertTrue(DrabeVia.isFlexMode)
        send(tube, statusPacket(1, "1.6.26", 1, 100))
        assertEquals("Fully charged 100%", DrabeVia.batteryStatus)
        send(tube, statusPacket(1, "1.6.26", 4, 9))
        assertEquals("Low battery 9%", DrabeVia.batteryStatus)
        // Other charge codes keep the plain text; other mode bytes keep the mode.
        send(tube, statusPacket(7, "1.6.27", 3, 50))
        assertEquals("Battery 50%", DrabeVia.batteryStatus)
        assertEquals(50, DrabeVia.batteryLevel)
        assertEquals("1.6.27", DrabeVia.firmwareRevision)
        assertEquals(BaseLightDevice.LightMode.DrabeViaFlex, DrabeVia.mode)
        // A packet too short for this layout is read as an unknown status.
        send(tube, byteArrayOf(1, 2, 3))
        assertEquals("?", DrabeVia.batteryStatus)
        DrabeVia.disconnect()
        StandInDevice.idleUntil("disconnected") { !DrabeVia.isConnected }
    }

    @Test
    fun shortStatusPacketsGiveVersionAndPulseFlag() {
        // The service has PulsatorProtocol's service UUID but carries Spark control and Chroma
        // status characteristics, and detection picks ChromaProtocol, as checked below.
        val service = BluetoothGattService(PulsatorProtocol.uuids.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(StandInDevice.characteristic(SparkProtocol.uuids.controlUuid, PROPERTY_WRITE_NO_RESPONSE))
        service.addCharacteristic(StandInDevice.characteristic(ChromaProtocol.uuids.serviceUuid, PROPERTY_NOTIFY or PROPERTY_READ))
        val standIn = StandInDevice("EMDR Pulsator", "00:11:22:33:44:02", -60, service.uuid, service)
        // 15 bytes: 3 status, 4-7 firmware, 8-9 hardware, 10-11 command bytes (bit 0 of 11: pulse flag).
        standIn.setStatus(byteArrayOf(0, 0, 0, -1, 2, 0, 1, 5, 3, 1, 0, 1, 0, 0, 0))
        val pulsator = PulsatorTwoDevice.INSTANCE
        // Cleared first so that a true hasPulseFlag can only come from the packet.
        pulsator.setPulseFlag(false)
        connect(pulsator, standIn)
        assertTrue(pulsator.connectionState is ChromaProtocol)
        // This protocol asks for its status before it is ready.
        assertArrayEquals(byteArrayOf(0x3f, 0x3f), standIn.written[0])
        // Worked: byte 3 is -1, read unsigned as 255, while firmware bytes 2, 0, 1, 5 and hardware
        // bytes 3, 1 are joined with dots.
        assertEquals("255", pulsator.batteryStatus)
        assertEquals("F: 2.0.1.5 H: 3.1", pulsator.versionInfo)
        assertTrue(pulsator.hasPulseFlag)

        // The packet is too short for the 15-byte layout, so both texts fall back to "?".
        send(standIn, byteArrayOf(1, 2, 3))
        assertEquals("?", pulsator.batteryStatus)
        assertEquals("?", pulsator.versionInfo)
        pulsator.disconnect()
        StandInDevice.idleUntil("disconnected") { !pulsator.isConnected }
    }

    @Test
    fun disconnectReasonsAreReportedUnlessTheAppDisconnected() {
        val reasons = mutableListOf<String?>()
        // A fresh stand-in per link: Robolectric would pass a drop to every earlier link too.
        for ((address, hciStatus) in listOf("00:11:22:33:44:03" to GATT_CONN_TERMINATE_PEER_USER, "00:11:22:33:44:04" to GATT_CONN_TIMEOUT, "00:11:22:33:44:05" to 0)) {
            val tube = StandInDevice.lightTube(address)
            connect(DrabeVia, tube)
            // 0: the app disconnects by itself.
            if (hciStatus == 0) DrabeVia.disconnect() else tube.dropLink(hciStatus)
            StandInDevice.idleUntil("link down") { !DrabeVia.isConnected }
            // One more idle delivers the error event posted after the link went down, before
            // errors() reads the list.
            shadowOf(Looper.getMainLooper()).idle()
            // connect clears the events on each pass, so only this link's errors are added.
            reasons += errors()
        }
        // Each dropped link gives one reason from its HCI status; the app's own disconnect gives
        // none.
        assertEquals(listOf("Reason terminate peer user", "Reason timeout"), reasons)
        assertTrue(!DrabeVia.sessionReady)
    }
}
