/*
 * Checks two things in ble.protocol: the bounds ImageManager puts on its MTU, and the bytes
 * Transport.encode produces for plain BLE and for COAP_BLE. The MTU test needs a BleTransport,
 * which Robolectric's default adapter and application supply. The encoding test decodes CBOR back
 * into maps, so it compares map content rather than byte order.
 */
package nl.dradato.emdr_kit

import ble.protocol.BleTransport
import ble.protocol.ConnectionType
import ble.protocol.ImageManager
import ble.protocol.Transport
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.cbor.CBORFactory
import android.bluetooth.BluetoothAdapter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TransportTest {
    private val cbor = ObjectMapper(CBORFactory())

    @Test
    fun mtuStaysWithin20To65543() {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:00:0A")
        val images = ImageManager(BleTransport(RuntimeEnvironment.getApplication(), device))
        // A refused value leaves the MTU as it was, so the 65543 read next is the starting value.
        assertFalse(images.setMtu(19))
        assertEquals(65543, images.mtu)
        assertTrue(images.setMtu(20))
        assertTrue(images.setMtu(65543))
        // 65544 is one past the top, so it is refused and the 65543 set just before stays.
        assertFalse(images.setMtu(65544))
        assertEquals(65543, images.mtu)
    }

    /** BLE: 8-byte header (version 1, op, flags, length, group, sequence, command) then the CBOR map without "_h". */
    @Test
    fun encodesHeaderThenPayload() {
        // After the type come op 2, flags 0, group 1, sequence 7 and command 5. The first header
        // byte 0x0A carries version 1 and op 2 together (8 + 2), and bytes 4 and 5 hold group 1,
        // high byte first.
        val packet = Transport.encode(ConnectionType.BLE, 2, 0, 1, 7, 5, mutableMapOf<String, Any>("a" to 1, "_h" to byteArrayOf(9)))
        // Only the low length byte is compared as nonzero, so this holds while the payload stays
        // under 256 bytes.
        assertArrayEquals(byteArrayOf(0x0A, 0, 0, (packet.size - 8).toByte(), 0, 1, 7, 5), packet.copyOf(8))
        assertEquals(mapOf("a" to 1), cbor.readValue(packet.copyOfRange(8, packet.size), Map::class.java))
        // A null map encodes as an empty CBOR map, and group 63 lands in byte 5 as 0x3F.
        val empty = Transport.encode(ConnectionType.BLE, 0, 0, 63, 0, 0, null)
        assertEquals(emptyMap<String, Any>(), cbor.readValue(empty.copyOfRange(8, empty.size), Map::class.java))
        assertEquals(0x3F.toByte(), empty[5])

        val message = mutableMapOf<String, Any>("a" to 1)
        // COAP_BLE sends no prefix; the same header goes into the map under "_h". Its length
        // equals the BLE payload size because it counts the map without "_h". encode writes "_h"
        // into the caller's map, hence the mutable message.
        val coap = cbor.readValue(Transport.encode(ConnectionType.COAP_BLE, 2, 0, 1, 7, 5, message), Map::class.java)
        assertArrayEquals(byteArrayOf(0x0A, 0, 0, (packet.size - 8).toByte(), 0, 1, 7, 5), coap["_h"] as ByteArray)
        assertEquals(1, coap["a"])
        assertTrue(message.containsKey("_h"))
    }
}
