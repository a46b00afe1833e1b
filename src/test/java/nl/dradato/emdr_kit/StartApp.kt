/*
 * Boots the app under Robolectric, draws its first screen into a PNG and lists the texts that are
 * visible. start() makes the shadowed package manager report Bluetooth LE and grants both
 * Bluetooth permissions. It then builds MainActivity through setup(), drains the main looper,
 * draws the window's decor view into a bitmap and writes the file. shownTexts then walks that same
 * view tree.
 */
package nl.dradato.emdr_kit

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README, "Start"): EMDRApplication and MainActivity on a phone-sized screen
 * with Bluetooth LE and its permissions. Saves the main screen as target/main-screen.png and prints
 * the texts it shows. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The feature and the permissions go on the shadows before the activity is built, because
        // setup() runs its create, start and resume at once.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs whatever the startup posted to the main looper, so the picture and the texts
        // include its results.
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        // The size comes from the layout that setup() did; createBitmap throws if either side is
        // zero.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/main-screen.png")
        // The path is relative to the working directory; its parent is "target", so parentFile is
        // never null here, and mkdirs creates the folder when it is missing.
        file.parentFile!!.mkdirs()
        // PNG is lossless, so the quality 100 is ignored; use closes the stream even if compress
        // throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("Main screen saved to ${file.absolutePath}")
        println("Texts on the main screen:")
        shownTexts(screen).forEach { println("  $it") }
    }

    /**
     * Works depth-first in child order. Groups are only searched. A TextView, buttons included,
     * counts only if isShown (it and every ancestor are visible) and its text is not blank.
     */
    private fun shownTexts(view: View): List<String> = when {
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        view is TextView && view.isShown && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
