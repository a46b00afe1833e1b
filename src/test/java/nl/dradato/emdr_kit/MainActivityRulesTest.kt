/*
 * Robolectric tests that build MainActivity and check the rules it enforces: the Bluetooth
 * permission dialog that leads to request 102, the battery drawable shown for each level a
 * connected tube reports, and the dialogs that refuse connecting, profiles, the limiter and
 * disconnecting while DeviceScheduler runs. Each test acts through clicks and then idles the main
 * looper, so that posted work and dialogs settle before any assertion. DrabeVia, HeadphoneStimulus
 * and DeviceScheduler are shared singletons. Any test that connects a device or starts a session
 * therefore undoes it in a finally block.
 */
package nl.dradato.emdr_kit

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import app.bluetooth.AppPreferences
import app.cyvivex.DeviceScheduler
import app.cyvivex.waitFor
import app.databinding.MainBinding
import app.light.DrabeVia
import app.light.HeadphoneStimulus
import app.standin.StandInDevice
import app.standin.StandInDevice.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager

/** Main screen rules: the permission request, the battery icon per level, what a running session refuses, and Forget all ending it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityRulesTest {

    @Before
    fun welcomeDone() {
        // Runs before every test, so each MainActivity is built with this preference already true;
        // commit() writes synchronously, so the value is in place before setup().
        AppPreferences.instance.editor.putBoolean("version_2.3", true).commit()
        // The shadow package manager reports Bluetooth LE as present, so any FEATURE_BLUETOOTH_LE
        // check in the screen under test sees it as supported.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    }

    /**
     * Idles the main looper first, so a dialog shown from posted work exists. It then reads the
     * message view of the newest dialog; the !! fails the test at once if that dialog has no
     * message.
     */
    private fun dialogText(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun missingBluetoothPermissionsAreAskedForWithRequest102() {
        // Nothing here grants BLUETOOTH_CONNECT, so the explanation dialog appears as soon as
        // setup() has run create, start and resume.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Acme Therapy needs bluetooth connect to be enabled to connect with Acme Therapy hardware.", dialogText())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // lastRequestedPermission holds the requestPermissions call made after the positive
        // button. The next asserts pin both its request code and the order CONNECT then SCAN.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(102, request.requestCode)
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), request.requestedPermissions.toList())

        // A drawer row asks again instead of opening the connect screen.
        shadowOf(main).clearNextStartedActivities() // the system permission screen
        // Position 1 of the third_button list; a null view and id 0 are enough, because only the
        // position is passed on to the item click listener.
        main.findViewById<ListView>(R.id.third_button).performItemClick(null, 1, 0)
        // clearNextStartedActivities emptied the queue, so null here means the row click started
        // no activity at all.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun batteryIconFollowsTheLevel() {
        StandInDevice.bluetoothOn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // DataBindingUtil tagged the layout root when the activity inflated it, so the binding can
        // be found again from the content view's first child.
        val screen: MainBinding = DataBindingUtil.findBinding(main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))!!
        val tube = StandInDevice.lightTube("D0:00:00:00:00:71")
        // Status is set before connecting, so the first status the tube reports already carries
        // level 80, the fourth statusPacket argument.
        tube.setStatus(StandInDevice.statusPacket(1, "1.6.26", 0, 80))
        DrabeVia.connectDevice(tube.device)
        // Waits for both flags, so the level changes below reach a connection that is fully set
        // up.
        idleUntil("tube ready") { DrabeVia.isConnected && DrabeVia.sessionReady }
        try {
            // Levels come in pairs on either side of each step. From the expected list: 71 gives 5
            // bars, 70 and 46 give 4, 45 and 31 give 3, 30 and 11 give 2, and 10 gives 1. A step
            // that moves by one level fails this list.
            val icons = listOf(71, 70, 46, 45, 31, 30, 11, 10).map { level ->
                tube.setStatus(StandInDevice.statusPacket(1, "1.6.26", 0, level))
                shadowOf(Looper.getMainLooper()).idle()
                // createdFromResId gives the resource the ImageView's drawable was loaded from, so
                // icons are compared by resource id rather than by pixels.
                shadowOf(screen.iconFour.drawable).createdFromResId
            }
            assertEquals(listOf(R.drawable.device_battery_20_5_4, R.drawable.device_battery_20_4_4, R.drawable.device_battery_20_4_4,
                    R.drawable.device_battery_20_3_4, R.drawable.device_battery_20_3_4, R.drawable.device_battery_20_2_4,
                    R.drawable.device_battery_20_2_4, R.drawable.device_battery_20_1_4), icons)
            // Charging ("Battery charging 40%") shows the cable whatever the level.
            tube.setStatus(StandInDevice.statusPacket(1, "1.6.26", 2, 40))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(R.drawable.device_battery_20_cable, shadowOf(screen.iconFour.drawable).createdFromResId)
            // No level (0) hides the icon.
            tube.setStatus(StandInDevice.statusPacket(1, "1.6.26", 0, 0))
            shadowOf(Looper.getMainLooper()).idle()
            // INVISIBLE rather than GONE, so the icon keeps its place in the layout.
            assertEquals(View.INVISIBLE, screen.iconFour.visibility)
        } finally {
            // Runs even when an assert fails, so DrabeVia is disconnected before the next test
            // uses the same singleton.
            DrabeVia.disconnect()
            idleUntil("tube disconnected") { !DrabeVia.isConnected }
        }
    }

    @Test
    fun aRunningSessionRefusesConnectProfilesLimiterAndDisconnect() {
        StandInDevice.bluetoothOn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Reading nextStartedActivity drains the queue, so the assertNull at the end sees only
        // activities started by the clicks below.
        shadowOf(main).nextStartedActivity // none; the start only reconnects remembered devices
        // HeadphoneStimulus is the only active output, which is enough for the session button to
        // start DeviceScheduler.
        HeadphoneStimulus.setEnabled(true)
        try {
            main.findViewById<Button>(R.id.sessionButton).performClick()
            // The scheduler starts off the main thread, so the refusal checks must wait until it
            // reports running.
            waitFor("the session") { DeviceScheduler.isRunning() }

            // Position 2 of the same list, which leads to the connect refusal while a session
            // runs.
            main.findViewById<ListView>(R.id.third_button).performItemClick(null, 2, 0)
            // Each dialogText call reads the newest dialog, so every assertion checks the dialog
            // opened by the click just before it.
            assertEquals("Cannot connect new device during running program, please stop before connecting", dialogText())
            main.findViewById<View>(R.id.subtitle_text).performClick() // Profiles
            assertEquals("The profiles menu can not be opened during a running session.", dialogText())
            main.findViewById<View>(R.id.list_view).performClick() // Set limiter
            assertEquals("Cannot change the set limiter during an active session. Please stop the session and try again.", dialogText())
            main.findViewById<View>(R.id.toolbarStopButton).performClick()
            assertEquals("Please stop the session first before you are able to disconnect.", dialogText())
            assertNull(shadowOf(main).nextStartedActivity)

            // Forget all goes on: it clears the session, and the wake lock goes with it.
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
            // second_button is Forget all; dialogText idles the looper so its confirmation dialog
            // exists before its positive button is clicked.
            main.findViewById<View>(R.id.second_button).performClick()
            dialogText()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Both checks follow from the same confirmation: the scheduler stopped and the wake
            // lock taken for the session was released.
            assertFalse(DeviceScheduler.isRunning())
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        } finally {
            HeadphoneStimulus.setEnabled(false)
            // Halts only a session that is still running, then waits, so the next test starts with
            // the scheduler stopped.
            if (DeviceScheduler.isRunning()) DeviceScheduler.halt()
            waitFor("the session to end") { !DeviceScheduler.isRunning() }
        }
    }
}
