package nl.dradato.emdr_kit

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import app.bluetooth.AppPreferences
import app.bluetooth.ConnectionManager
import app.bluetooth.DeviceScanner
import app.databinding.MainBinding
import app.light.DrabeVia
import app.light.PulsatorOneDevice
import app.light.PulsatorTwoDevice
import app.standin.StandInDevice
import app.standin.StandInDevice.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Connect the light tube and a pulsator from the drawer; disconnect all, then reconnect all. */
@RunWith(RobolectricTestRunner::class)
class ConnectDevicesTest {
    private lateinit var main: MainActivity
    private lateinit var screen: MainBinding

    @Before
    fun setUp() {
        StandInDevice.bluetoothOn()
        // Written before MainActivity is built so its start reads it; pick expects the first
        // request for a result to be the connect screen.
        AppPreferences.instance.editor.putBoolean("version_2.3", true).commit()
        DeviceScanner.INSTANCE.stopScan()
        ConnectionManager.instance.hideProgressDialog()
        // Every shared device forgets its stored connection before each test.
        devices().forEach { it.forgetConnection(true) }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The binding belongs to the content view's first child, and !! fails the setup if that
        // view has none.
        screen = DataBindingUtil.findBinding(main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))!!
    }

    @After
    fun disconnect() { // the device objects outlive the test's app
        // Only connected devices are disconnected, but the wait also covers sessionReady, which
        // can still be set.
        devices().forEach { if (it.isConnected) it.disconnect() }
        idleUntil("all disconnected") { devices().none { it.isConnected || it.sessionReady } }
        DeviceScanner.INSTANCE.stopScan()
    }

    private fun devices() = listOf(DrabeVia, PulsatorOneDevice.INSTANCE, PulsatorTwoDevice.INSTANCE)

    /** Drawer row -> ConnectDeviceActivity lists the stand-in -> tap -> result back to MainActivity. */
    private fun pick(row: Int, vararg standIns: StandInDevice) {
        // Row 1 is the light tube and row 2 the left pulsator, in the drawer order checked in
        // AppStartTest.
        main.findViewById<ListView>(R.id.third_button).performItemClick(null, row, 0) // the drawer list
        val started = shadowOf(main).nextStartedActivityForResult
        val connectScreen = Robolectric.buildActivity(ConnectDeviceActivity::class.java, started.intent).setup()
        standIns.forEach { it.advertise() }
        val list = ConnectDeviceActivity.getBinding(connectScreen.get()).itemList
        idleUntil("devices listed") { list.adapter.count == standIns.size }
        // Sorting puts the strongest signal first, so row 0 is that device whatever order they
        // advertised in.
        connectScreen.get().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.actionSort, 0)
        list.performItemClick(null, 0, 0) // the strongest signal
        finish(connectScreen, started.intent)
    }

    private fun finish(connectScreen: ActivityController<ConnectDeviceActivity>, intent: Intent) {
        // The tap must have finished the screen, which is destroyed before its result goes back.
        assertTrue(connectScreen.get().isFinishing)
        connectScreen.pause().stop().destroy()
        shadowOf(main).receiveResult(intent, shadowOf(connectScreen.get()).resultCode, shadowOf(connectScreen.get()).resultIntent)
    }

    /** The flow's progress dialog has closed itself, so the next flow may start. */
    private fun flowDone() = ConnectionManager.instance.queueSize == 0 && ShadowDialog.getLatestDialog()?.isShowing != true

    /**
     * Gives the resource id the icon's drawable was created from.
     */
    private fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    private fun clickDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        // Idles so the click's handlers run before the next check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun lightTubeFromTheDrawerConnectsAndIsReady() {
        val tube = StandInDevice.lightTube("C0:00:00:00:00:09")
        val farTube = StandInDevice.lightTube("C0:00:00:00:00:01").apply { rssi = -90 } // listed first until sorted
        // farTube advertises first at -90, yet after sorting the tap picks tube, as the address
        // check below shows.
        pick(1, farTube, tube)
        // Waits for the main screen's start button too, not only the device.
        idleUntil("tube ready") { DrabeVia.sessionReady && screen.secondButton.isEnabled }
        assertEquals(tube.address, DrabeVia.deviceAddress)
        assertEquals(80, DrabeVia.batteryLevel)
        assertEquals("1.6.26", DrabeVia.firmwareRevision)
        assertTrue(tube.written.isNotEmpty()) // the colour frames
        assertEquals(R.drawable.ic_led_on, icon(screen.iconThree))
        assertEquals(View.VISIBLE, screen.iconFour.visibility)
        assertEquals("Start", screen.secondButton.text.toString())
    }

    @Test
    fun leftPulsatorFromTheDrawerConnectsAndIsReady() {
        val pulsator = StandInDevice.pulsator("C0:00:00:00:00:02")
        pick(2, pulsator)
        idleUntil("pulsator ready") { PulsatorOneDevice.INSTANCE.sessionReady && screen.secondButton.isEnabled }
        assertTrue(PulsatorOneDevice.INSTANCE.isPulsatorFlex)
        // Only the left object took the address; the right pulsator still has none.
        assertFalse(PulsatorTwoDevice.INSTANCE.hasDeviceAddress)
        assertEquals(70, PulsatorOneDevice.INSTANCE.batteryLevel)
        assertTrue(pulsator.written.any { it.contentEquals(byteArrayOf(0x3f, 0x3f)) }) // status query
        assertEquals(R.drawable.ic_pulses_left, icon(screen.iconSeven))
        assertEquals(View.VISIBLE, screen.iconFive.visibility)
    }

    @Test
    fun disconnectAllThenReconnectAll() {
        val tube = StandInDevice.lightTube("C0:00:00:00:00:01")
        pick(1, tube)
        idleUntil("tube ready") { DrabeVia.sessionReady }
        // The disconnect flow must not start while the connect flow's queue or dialog is still
        // open.
        idleUntil("flow done") { flowDone() }

        main.findViewById<View>(R.id.toolbarStopButton).performClick()
        // Confirms the stop dialog to disconnect every device.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        idleUntil("disconnected") { !DrabeVia.isConnected && flowDone() }
        assertTrue(main.findViewById<View>(R.id.reconnectButton).isShown)
        // Disconnecting all keeps the tube's address, which reconnecting uses.
        assertEquals(tube.address, DrabeVia.deviceAddress) // still remembered
        val unseen = Robolectric.buildActivity(ConnectDeviceActivity::class.java).setup().pause().get() // the tube's connect screen
        assertEquals(View.INVISIBLE, ConnectDeviceActivity.getBinding(unseen).confirmButton.visibility) // no Reconnect until seen
        // Called directly, with the reconnect button as its view.
        main.onClickReconnectAll(main.findViewById(R.id.reconnectButton))
        // The tube advertises only after reconnecting has been asked for.
        tube.advertise()
        idleUntil("reconnected") { DrabeVia.isConnected && DrabeVia.sessionReady }
        assertEquals(R.drawable.ic_led_on, icon(screen.iconThree))
    }

    @Test
    fun connectScreenDisconnectsReconnectsAndForgets() {
        val tube = StandInDevice.lightTube("C0:00:00:00:00:01")
        pick(1, tube)
        idleUntil("tube ready") { DrabeVia.sessionReady && flowDone() }

        // Row 1 again, this time with the tube connected.
        main.findViewById<ListView>(R.id.third_button).performItemClick(null, 1, 0)
        val started = shadowOf(main).nextStartedActivityForResult
        val connectScreen = Robolectric.buildActivity(ConnectDeviceActivity::class.java, started.intent).setup()
        val panel = ConnectDeviceActivity.getBinding(connectScreen.get())
        assertEquals("Connected Light Tube", panel.headerText.text.toString())
        assertEquals("Disconnect", panel.confirmButton.text.toString())

        panel.confirmButton.performClick()
        idleUntil("disconnected") { !DrabeVia.isConnected && flowDone() }
        // After disconnecting, the same button offers Reconnect.
        assertEquals("Reconnect", panel.confirmButton.text.toString())
        tube.advertise()
        // The button stays hidden until the tube is seen advertising again.
        idleUntil("seen again") { panel.confirmButton.visibility == View.VISIBLE }
        panel.confirmButton.performClick()
        finish(connectScreen, started.intent)
        idleUntil("reconnected") { DrabeVia.sessionReady && flowDone() }

        main.findViewById<ListView>(R.id.third_button).performItemClick(null, 1, 0)
        val again = Robolectric.buildActivity(ConnectDeviceActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup()
        // The handler is called with no view.
        again.get().onClickForgetLinkedDevice(null)
        idleUntil("forgotten") { !DrabeVia.hasDeviceAddress && flowDone() }
        // Once the device is forgotten, its panel is gone.
        assertEquals(View.GONE, ConnectDeviceActivity.getBinding(again.get()).panelLayout.visibility)
    }
}
