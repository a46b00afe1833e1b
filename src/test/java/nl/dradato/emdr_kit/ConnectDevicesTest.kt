package nl.dradato.emdr_kit

import android.os.Looper
import android.widget.ListView
import app.bluetooth.AppPreferences
import app.bluetooth.ConnectionManager
import app.bluetooth.DeviceScanner
import app.light.DrabeVia
import app.light.PulsatorOneDevice
import app.light.PulsatorTwoDevice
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
class ConnectDevicesTest {
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        StandInDevice.bluetoothOn()
        AppPreferences.instance.edit2().putBoolean("version_2.3", true).commit()
        DeviceScanner.INSTANCE.stopScan()
        ConnectionManager.instance.hideProgressDialog()
        listOf(DrabeVia, PulsatorOneDevice.INSTANCE, PulsatorTwoDevice.INSTANCE).forEach { it.forgetConnection(true) }
        if (false) main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Drawer row -> ConnectDeviceActivity lists the stand-in -> tap -> result back to MainActivity. */
    private fun pick(row: Int, standIn: StandInDevice) {
        main.findViewById<ListView>(R.id.list_view).performItemClick(null, row, 0)
        val started = shadowOf(main).nextStartedActivityForResult
        val connect = Robolectric.buildActivity(ConnectDeviceActivity::class.java, started.intent).setup().get()
        standIn.advertise()
        val list = ConnectDeviceActivity.getBinding(connect).itemList
        idleUntil("device listed") { list.adapter.count > 0 }
        list.performItemClick(null, 0, 0)
        assertTrue(connect.isFinishing)
        shadowOf(main).receiveResult(started.intent, shadowOf(connect).resultCode, shadowOf(connect).resultIntent)
    }

    @Test
    fun explore() {
        val tube = StandInDevice.lightTube("C0:00:00:00:00:01")
        val intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), ConnectDeviceActivity::class.java).putExtra("connect_type", 1)
        val connect = Robolectric.buildActivity(ConnectDeviceActivity::class.java, intent).setup().get()
        tube.advertise()
        val list = ConnectDeviceActivity.getBinding(connect).itemList
        idleUntil("device listed") { list.adapter.count > 0 }
        list.performItemClick(null, 0, 0)
        assertTrue(connect.isFinishing)
        ConnectionManager.instance.connectDevice(DrabeVia, connect, null)
        idleUntil("tube ready") { DrabeVia.sessionReady }
        println("written " + tube.written.size)
        assertEquals(80, DrabeVia.batteryLevel)
    }

    @Test
    fun lightTubeConnectsAndIsReady() {
        val tube = StandInDevice.lightTube("C0:00:00:00:00:01")
        pick(1, tube)
        idleUntil("tube ready") { DrabeVia.sessionReady }
        assertEquals("C0:00:00:00:00:01", DrabeVia.deviceAddress)
        assertEquals(80, DrabeVia.batteryLevel)
        assertEquals("1.6.26", DrabeVia.manufacturerName)
    }
}
