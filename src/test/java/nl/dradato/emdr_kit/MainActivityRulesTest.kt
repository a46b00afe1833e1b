package nl.dradato.emdr_kit

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityRulesTest {

    @org.junit.Ignore @Test
    fun scratch() {
        StandInDevice.bluetoothOn()
        AppPreferences.instance.edit2().putBoolean("version_2.3", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val screen: MainBinding = DataBindingUtil.findBinding(main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))!!
        val list = main.findViewById<ListView>(R.id.third_button)
        for (row in 1..4) {
            list.performItemClick(null, row, 0)
            val s = shadowOf(main).nextStartedActivity
            println("ROW $row -> ${s?.component?.className} ${s?.extras?.get("connect_type")}")
        }
        for (id in listOf(R.id.first_button, R.id.title_text, R.id.footer_text)) {
            main.findViewById<View>(id).performClick()
            println("LINK ${(main.findViewById<View>(id) as TextView).text} -> ${shadowOf(main).nextStartedActivity?.dataString}")
        }
        println("VERSION ${screen.listPanel.footerText.text}")
        main.findViewById<View>(R.id.second_button).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("FORGET done, queue ${ConnectionManager.instance.queueSize}")

        val tube = StandInDevice.lightTube("C0:00:00:00:00:01")
        tube.setStatus(StandInDevice.statusPacket(1, "1.6.26", 0, 80))
        DrabeVia.connectDevice(tube.device)
        idleUntil("ready") { DrabeVia.isConnected && DrabeVia.sessionReady }
        DrabeVia.setEnabled(true)
        for ((charge, level) in listOf(0 to 71, 0 to 70, 0 to 46, 0 to 45, 0 to 31, 0 to 30, 0 to 11, 0 to 10, 2 to 50)) {
            tube.setStatus(StandInDevice.statusPacket(1, "1.6.26", charge, level))
            shadowOf(Looper.getMainLooper()).idle()
            println("BATT $charge $level -> ${RuntimeEnvironment.getApplication().resources.getResourceEntryName(shadowOf(screen.iconFour.drawable).createdFromResId)} charging=${DrabeVia.isCharging}")
        }
        println("LED sim vis=${screen.footerLayout.visibility} children=${screen.footerLayout.childCount} interrupt=${screen.firstButton.visibility}")
        println("reconnect=${main.findViewById<TextView>(R.id.reconnectButton).text} vis=${main.findViewById<View>(R.id.reconnectButton).visibility} disc=${main.findViewById<View>(R.id.toolbarStopButton).visibility}")
        list.performItemClick(null, 1, 0)
        println("ROW1 connected -> ${shadowOf(main).nextStartedActivity?.component?.className}")
        println("row1 colour ${(list.adapter.getView(1, null, list) as TextView).currentTextColor}  row2 ${(list.adapter.getView(2, null, list) as TextView).currentTextColor}")
        DrabeVia.disconnect()
        idleUntil("gone") { !DrabeVia.isConnected }
    }

    @Test
    fun scratchPermissions() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        AppPreferences.instance.edit2().putBoolean("version_2.3", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val d = ShadowDialog.getLatestDialog() as AlertDialog?
        println("PERM dialog ${d?.isShowing} ${d?.findViewById<TextView>(android.R.id.message)?.text}")
        d?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val req = shadowOf(main).lastRequestedPermission
        println("PERM request ${req?.requestCode} ${req?.requestedPermissions?.toList()}")
    }
}
