/*
 * Checks the first-start screens with Robolectric. The main screen requests the welcome screen,
 * whose accept button is enabled only after its checkbox is ticked. After an update it requests a
 * one-page What's New screen instead, and the footer text opens the browser. Robolectric only
 * records started activities, so the test builds each requested screen from its intent and hands
 * the result back to MainActivity with receiveResult. Every test starts with Bluetooth LE declared
 * and the connect and scan permissions granted.
 */
package nl.dradato.emdr_kit

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import app.bluetooth.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Before
    fun bluetoothPhone() {
        val app = RuntimeEnvironment.getApplication()
        // Set up before each test builds MainActivity, so the main screen starts as it would on a
        // phone with Bluetooth LE and both permissions.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    }

    @Test
    fun firstStartShowsWelcomeThenTheMainScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val welcomeRequest = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(WelcomeActivity::class.java.name, welcomeRequest.intent.component!!.className)

        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, welcomeRequest.intent).setup().get()
        val accept = welcome.findViewById<Button>(R.id.welcomeButton)
        // The button stays disabled until the checkbox is ticked.
        assertFalse(accept.isEnabled)
        welcome.findViewById<CheckBox>(R.id.welcomeCheckBox).performClick()
        accept.performClick()
        assertTrue(welcome.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).resultCode)

        // Accepted once, the welcome screen does not come back.
        shadowOf(main.get()).receiveResult(welcomeRequest.intent, Activity.RESULT_OK, null)
        // Pausing and resuming runs the main screen's resume path again after the result has been
        // received.
        main.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // The safe calls let the check pass when no activity was started at all.
        assertNotEquals(WelcomeActivity::class.java.name, shadowOf(main.get()).nextStartedActivity?.component?.className)

        assertEquals("Start", main.get().findViewById<Button>(R.id.sessionButton).text.toString())
        // The drawer is the ListView with id third_button, and each of its items is the row's
        // text.
        val rows = main.get().findViewById<ListView>(R.id.third_button).adapter
        assertEquals(listOf("Connect", "Light Tube", "Left pulsator", "Right pulsator", "Headphone"),
                (0 until rows.count).map { rows.getItem(it) })
    }

    @Test
    fun anUpdateShowsWhatsNewOnceWithOnePage() {
        // These stored values stand for an earlier install; the first request made afterwards is
        // then taken as What's New.
        AppPreferences.instance.editor.putBoolean("version_2.3", true).putString("app_version", "2.4.0.0").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val request = shadowOf(main.get()).nextStartedActivityForResult
        val activity = Robolectric.buildActivity(WhatsNewActivity::class.java, request.intent).setup().get()
        // Idles so that the description text is in place before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.findViewById<TextView>(R.id.descriptionText).text.contains("Light Tube software update"))

        val next = activity.findViewById<Button>(R.id.nextButton)
        // With only one page, the button reads Finish from the start.
        assertEquals("Finish", next.text.toString())
        next.performClick()
        assertTrue(activity.isFinishing)

        // Back on the main screen, and the next start does not show it again.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(activity).resultCode, null)
        main.pause().resume()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // generateSequence drains every recorded request until null, so What's New must be absent
        // from all of them, not just the first.
        assertTrue(generateSequence { shadowOf(again).nextStartedActivityForResult }.none { it.intent.component?.className == WhatsNewActivity::class.java.name })
    }

    @Test
    fun websiteLinkOpensTheBrowser() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drains the welcome request so that the next recorded start is the one from the footer.
        shadowOf(main).nextStartedActivity // the welcome screen of the first start

        main.findViewById<TextView>(R.id.footer_text).performClick()
        val browser: Intent = shadowOf(main).nextStartedActivity
        // The footer starts a plain view intent, which a browser handles.
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.acme-pulse.example/", browser.dataString)
    }
}
