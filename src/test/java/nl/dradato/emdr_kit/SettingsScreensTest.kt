/*
 * Robolectric tests for the device settings screens: DrabeViaActivity, PulsatorsActivity,
 * HeadphoneActivity, ConnectHeadphoneActivity and SetLimiterActivity. Each screen is built and its
 * bound controls are clicked or set. The result is then checked on the DrabeVia, pulsator,
 * HeadphoneStimulus and ThresholdSettings singletons, in AppPreferences and in the frames each
 * StandInDevice recorded. connect() waits for the "isReadyForSession" callback and then clears the
 * recorded frames, so later checks see only what the settings caused. The Sounds provider serves a
 * picked file for the custom sound path, and @After disconnects every device connect() linked.
 */
package nl.dradato.emdr_kit

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import app.bluetooth.AppPreferences
import app.cyvivex.ThresholdSettings
import app.databinding.ColorPickerBinding
import app.databinding.LinearPanelBinding
import app.databinding.PickerBinding
import app.databinding.SessionBinding
import app.databinding.SettingsBinding
import app.light.BaseLightDevice
import app.light.DrabeVia
import app.light.HeadphoneStimulus
import app.light.PulsatorOneDevice
import app.light.PulsatorTwoDevice
import app.standin.StandInDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.atomic.AtomicBoolean

/** The settings screens, the headphone connection and the what's-new page, run as the app runs them. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val connected = ArrayList<BaseLightDevice>()

    @Before
    fun bluetoothOn() = StandInDevice.bluetoothOn()

    @After
    fun disconnect() {
        connected.forEach { it.setEnabled(false); it.disconnect() }
        // Waits only for isConnected to drop before the next test runs.
        StandInDevice.idleUntil("the devices to disconnect") { connected.none { it.isConnected } }
    }

    private fun connect(device: BaseLightDevice, standIn: StandInDevice): StandInDevice {
        connected.add(device)
        val ready = AtomicBoolean()
        // The ready flag is set from the device callback, so an AtomicBoolean carries it to the
        // waiting loop.
        device.setSecondaryListener { _, data -> if (data == "isReadyForSession") ready.set(true) }
        device.connectDevice(standIn.device)
        StandInDevice.idleUntil("${device.name} to be ready") { ready.get() }
        // Removed once the device is ready, so the listener does not see later events.
        device.setSecondaryListener(null)
        // Drops the frames written while connecting, so the checks see only the frames the
        // settings sent.
        standIn.written.clear()
        return standIn
    }

    private inline fun <reified B : ViewDataBinding> binding(screen: Activity): B =
        DataBindingUtil.getBinding<B>((screen.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0))!!

    /**
     * Checks the message before clicking, so a button press on the wrong dialog fails the test;
     * the idle then lets the button's effects run.
     */
    private fun answerDialog(button: Int, message: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun lightTubeSettingsAreStoredAndSentToTheTube() {
        // Without a tube, ticking "active" asks to connect one; Yes hands result 1 to the main screen.
        DrabeVia.setEnabled(false)
        var screen = Robolectric.buildActivity(DrabeViaActivity::class.java).setup().get()
        binding<SessionBinding>(screen).checkBox.performClick()
        answerDialog(AlertDialog.BUTTON_POSITIVE, "No Light Tube connected through Bluetooth. Do you want to connect your Light Tube?")
        // Yes closes the screen with result code 1 and leaves the tube inactive.
        assertTrue(screen.isFinishing)
        assertEquals(1, shadowOf(screen).resultCode)
        assertFalse(DrabeVia.isActive())
        assertEquals(View.GONE, binding<SessionBinding>(screen).chaosRadio.visibility) // Chaos needs a flex tube

        // With a tube connected, a fresh screen is built so it reads the connected state.
        val tube = connect(DrabeVia, StandInDevice.lightTube("C0:00:00:00:00:11"))
        screen = Robolectric.buildActivity(DrabeViaActivity::class.java).setup().get()
        val ui = binding<SessionBinding>(screen)
        assertEquals(View.VISIBLE, ui.chaosRadio.visibility)
        ui.checkBox.performClick()
        assertTrue(DrabeVia.isActive())
        assertEquals("on", ui.statusText.text.toString())
        ui.blinkRadio.performClick()
        assertEquals(DrabeVia.LedMode.Blink, DrabeVia.getLedMode())
        ui.controlLayout.getChildAt(0).performClick() // tag 1: red
        assertEquals(DrabeVia.DrabeViaColor.Red, DrabeVia.colorFromIndex(DrabeVia.colorIndex))
        // Tube brightness is 5 × (index + 1), so index 9 gives 50 % and index 19 gives 100 %.
        ui.sliderPanel.sliderBar.setValue(9, true) // slider index 9: 50 %
        assertEquals(50, DrabeVia.currentBrightness)
        ui.sliderBar.sliderBar.setValue(2, true) // width 5
        // effectiveLevel holds the raw slider value 2, not the width shown for it.
        assertEquals(2, DrabeVia.effectiveLevel)

        // The preferences already hold the active flag, the Blink mode and the brightness, read
        // back under their lt_m keys.
        val prefs = AppPreferences.instance.preferences
        assertTrue(prefs.getBoolean("lt_mActive", false))
        assertEquals(DrabeVia.LedMode.Blink.value, prefs.getInt("lt_mLedMode", -1))
        assertEquals(50, prefs.getInt("lt_mBrightness", 0))
        // The tube was switched on and got the intensity frame: brightness 50, red.
        StandInDevice.idleUntil("the tube's frames") {
            tube.written.any { it.contentEquals(byteArrayOf(2)) } &&
                tube.written.any { it.size == 15 && it[0].toInt() == 4 && it[3].toInt() == 50 && it.copyOfRange(6, 9).contentEquals(byteArrayOf(-1, 0, 0)) }
        }
    }

    @Test
    fun colourAndBrightnessMappings() {
        // Light tube brightness runs 5..100 % in steps of 5 on a 20-step slider; 52 % shows as 50 %.
        DrabeVia.setBrightness(52)
        val ui = binding<SessionBinding>(Robolectric.buildActivity(DrabeViaActivity::class.java).setup().get())
        // 52 lands on step 9, the step shown as 50 %.
        assertEquals(9, ui.sliderPanel.seekBar.progress)
        ui.sliderPanel.sliderBar.setValue(19, true)
        assertEquals("Brightness 100%", ui.sliderPanel.valueText.text.toString())
        DrabeVia.setBrightness(101)
        DrabeVia.setBrightness(4)
        // Neither 101 nor 4 changed the stored value: the 100 set through the slider above
        // remains.
        assertEquals(100, DrabeVia.currentBrightness)
        // Tube colours: an unknown index or rgb is green; orange is drawn brighter than it is sent.
        assertEquals(DrabeVia.DrabeViaColor.Green, DrabeVia.colorFromIndex(99))
        assertEquals(DrabeVia.DrabeViaColor.Green, DrabeVia.DrabeViaColor.fromRgb("1,2,3"))
        DrabeVia.setColor(DrabeVia.DrabeViaColor.Orange)
        assertEquals(android.graphics.Color.rgb(255, 128, 0), DrabeVia.colorRgb)

        // Pulsator colours by chooser position.
        val pulsator = PulsatorOneDevice.INSTANCE
        pulsator.setColorActive(true)
        // Sets each chooser position from 0 to 4 in turn, then pairs the position's name with the
        // RGB the pulsator would send for it.
        val colours = (0..4).map { pulsator.setColorPosition(it, false); pulsator.colorName(it) to pulsator.rgbForMode().toList() }
        assertEquals(listOf("Green" to listOf(0, 255, 0), "Red" to listOf(255, 0, 0), "Blue" to listOf(0, 0, 255),
                "Purple" to listOf(128, 0, 128), "White" to listOf(200, 255, 255)), colours)
        // Pulsator brightness takes 1..100 %, intensity 5..100 %.
        pulsator.setBrightnessLevel(1)
        pulsator.setBrightnessLevel(0)
        pulsator.setIntensity(5)
        pulsator.setIntensity(4)
        // Brightness 0 and intensity 4 are each below their lowest value, so the earlier 1 and 5
        // are kept.
        assertEquals(listOf(1, 5), listOf(pulsator.currentBrightness, pulsator.intensityLevel))
        // Colour goes off again, so the shared pulsator does not start the next test with colour
        // on.
        pulsator.setColorActive(false)
    }

    @Test
    fun pulsatorSettingsGoToBothPulsators() {
        // Both pulsators are disabled, have colour off and forget their connection, so the screen
        // sees neither as connected.
        listOf(PulsatorOneDevice.INSTANCE, PulsatorTwoDevice.INSTANCE).forEach { it.setEnabled(false); it.setColorActive(false); it.forgetConnection(true) }
        var screen = Robolectric.buildActivity(PulsatorsActivity::class.java).setup().get()
        binding<ColorPickerBinding>(screen).checkBoxFirst.performClick()
        answerDialog(AlertDialog.BUTTON_POSITIVE, "No Pulsator connected through Bluetooth. Do you want to connect your Pulsators?")
        // As with the tube, Yes hands result code 1 back.
        assertEquals(1, shadowOf(screen).resultCode)

        val left = connect(PulsatorOneDevice.INSTANCE, StandInDevice.pulsator("C0:00:00:00:00:12"))
        screen = Robolectric.buildActivity(PulsatorsActivity::class.java).setup().get()
        binding<ColorPickerBinding>(screen).checkBoxFirst.performClick()
        // With one connected, "No" switches both on anyway.
        answerDialog(AlertDialog.BUTTON_NEGATIVE, "Only one Pulsator connected. Do you want to connect the other Pulsator?")
        assertTrue(PulsatorOneDevice.INSTANCE.isActive && PulsatorTwoDevice.INSTANCE.isActive)

        val right = connect(PulsatorTwoDevice.INSTANCE, StandInDevice.pulsator("C0:00:00:00:00:13"))
        screen = Robolectric.buildActivity(PulsatorsActivity::class.java).setup().get()
        val ui = binding<ColorPickerBinding>(screen)
        assertEquals("on", ui.stateText.text.toString())
        // Same scale as the tube: index 3 gives 5 × 4 = 20 %, and index 7 below gives 40 %.
        ui.intensitySliderBinding.sliderBar.setValue(3, true) // intensity 20 %
        // Setting isChecked directly fires the checked-change listener, as a tap would.
        ui.checkBoxSecond.isChecked = true // light colour on
        assertEquals(View.VISIBLE, ui.colorChooserBinding.colorChooser.visibility)
        ui.colorChooserBinding.buttonTwo.performClick()
        ui.brightnessSliderBinding.sliderBar.setValue(7, true) // brightness 40 %
        for (device in listOf(PulsatorOneDevice.INSTANCE, PulsatorTwoDevice.INSTANCE)) {
            assertEquals(20, device.intensityLevel)
            assertEquals(40, device.currentBrightness)
            assertTrue(device.isColorActive)
        }
        // The position is read from the button's tag, which is how the chooser identifies the
        // button.
        val position = ui.colorChooserBinding.buttonTwo.tag.toString().toInt()
        assertEquals(position, PulsatorOneDevice.INSTANCE.currentColorPosition)
        assertEquals(20, AppPreferences.instance.preferences.getInt("p_intensity", 0))
        // Each pulsator got the same settings packet: intensity, brightness, the chosen colour (then the tempo).
        val rgb = PulsatorOneDevice.INSTANCE.rgbForMode().map { it.toByte() }.toByteArray()
        // Expected start of each pulsator's settings frame: 4, 0, intensity 20, brightness 40,
        // then the three colour bytes.
        val packet = byteArrayOf(4, 0, 20, 40) + rgb
        for (standIn in listOf(left, right)) {
            // copyOf(7) compares only the first seven bytes, because the tempo follows them in the
            // same frame.
            StandInDevice.idleUntil("the settings packet") { standIn.written.lastOrNull()?.copyOf(7)?.contentEquals(packet) == true }
        }
    }

    @Test
    fun headphoneSettingsAndACustomSoundFile() {
        val screen = Robolectric.buildActivity(HeadphoneActivity::class.java).setup().get()
        val ui = binding<SettingsBinding>(screen)
        ui.radioSix.performClick() // synced to the pulsators
        ui.radioOne.performClick() // Beep 1
        assertEquals(2, HeadphoneStimulus.soundMode)
        // Beep 1 is sound 12; the next line shows the value is also written to preferences.
        assertEquals(12, HeadphoneStimulus.sound)
        assertEquals(12, AppPreferences.instance.preferences.getInt("headphone_mSound", 0))
        ui.sliderTwo.sliderBar.setValue(4, true)
        // Slider value 4 sets the STREAM_MUSIC volume to 4 directly, with no scaling.
        assertEquals(4, screen.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_MUSIC))

        // A custom file: the storage permission is explained, asked for (103), then the picker opens.
        ui.radioEight.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val permission = shadowOf(screen).lastRequestedPermission
        assertEquals(103, permission.requestCode)
        // The permissions are granted on the shadow application, and the result callback is then
        // called by hand with request code 103.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permission.requestedPermissions)
        screen.onRequestPermissionsResult(103, permission.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Holds both the picker intent and its request code, so receiveResult below can answer
        // this exact request.
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)

        val uri = Uri.parse("content://sounds.test/42")
        // Registers Sounds under "sounds.test", so resolving the picked URI returns the name
        // Rain.mp3.
        Robolectric.setupContentProvider(Sounds::class.java, "sounds.test")
        // Gives ShadowMediaPlayer media info for this URI (a duration of 1000 ms), so using the
        // URI as a data source does not fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen, uri), ShadowMediaPlayer.MediaInfo(1000, 0))
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("Rain.mp3", ui.summaryText.text.toString())
        // Sound 14 is the custom file, the same value the profile description reads as "Custom:
        // …".
        assertEquals(14, HeadphoneStimulus.sound)
        assertEquals(uri, HeadphoneStimulus.selectedUri)
        // A beat plays it: the music player starts on the picked file.
        HeadphoneStimulus.setEnabled(true)
        HeadphoneStimulus.applyActiveState(false)
        // Reflection reaches the private music player, so its playing state and data source can be
        // checked.
        val player = HeadphoneStimulus::class.java.getDeclaredField("soundPlayer").apply { isAccessible = true }.get(HeadphoneStimulus)
        val music = player.javaClass.getDeclaredField("musicPlayer").apply { isAccessible = true }.get(player) as MediaPlayer
        assertTrue(music.isPlaying)
        assertEquals(DataSource.toDataSource(screen, uri), shadowOf(music).dataSource)
        HeadphoneStimulus.setEnabled(false)
        // Sound 10 is restored for later tests.
        HeadphoneStimulus.changeSound(screen, 10)
    }

    /** The picked sound file: one row with its display name, served through a content URI. */
    class Sounds : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the URI and its selection and always returns one row: display name Rain.mp3,
         * size 1000.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf("Rain.mp3", 1000)) }
        override fun getType(uri: Uri) = "audio/mpeg"
        /**
         * Writes are not supported: insert returns null and delete and update report 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun connectingAnA2dpHeadphoneEnablesIt() {
        HeadphoneStimulus.setEnabled(false)
        // Reaches the same AudioManager instance HeadphoneStimulus holds, so the output devices
        // set on its shadow are the ones the screen reads.
        val audio = HeadphoneStimulus::class.java.getDeclaredField("audioManager").apply { isAccessible = true }.get(HeadphoneStimulus) as AudioManager
        shadowOf(audio).setOutputDevices(emptyList())
        val screen = Robolectric.buildActivity(ConnectHeadphoneActivity::class.java).setup()
        screen.get().findViewById<View>(R.id.panel_value_text).performClick()
        // The panel click opens the system Bluetooth settings screen.
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(screen.get()).nextStartedActivity.action)
        val ui = binding<LinearPanelBinding>(screen.get())
        assertEquals(View.GONE, ui.labelText.visibility)

        // Back from the settings with a headphone on A2DP.
        val phones = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
        shadowOf(audio).setOutputDevices(listOf(phones))
        // Pausing and resuming, as when coming back from the settings, makes the screen read the
        // new A2DP output.
        screen.pause().resume()
        // The productName is whatever the builder gave the device, so the text is matched against
        // it and not against a literal.
        assertEquals("Connecting to headphone was done successfully to ${phones.productName}", ui.labelText.text.toString())
        assertEquals(View.VISIBLE, ui.labelText.visibility)
        assertTrue(HeadphoneStimulus.isActive())
        HeadphoneStimulus.setEnabled(false)
        // Headphone and outputs are reset for later tests.
        shadowOf(audio).setOutputDevices(emptyList())
    }

    @Test
    fun setLimiterKeepsItsValuesInThresholdSettings() {
        val screen = Robolectric.buildActivity(SetLimiterActivity::class.java).setup().get()
        val ui = binding<PickerBinding>(screen)
        // Setting isChecked fires the listener, which turns on ThresholdSettings.
        ui.enableCheckBox.isChecked = true
        assertTrue(ThresholdSettings.enabled)
        assertEquals("on", ui.textLimiterState.text.toString())

        ui.modeGroup.check(R.id.radioButtonSets)
        // The listener is called directly with new value 4, and the stored threshold is 5, so sets
        // are one more than the picker value.
        shadowOf(ui.numberPickerSets).onValueChangeListener.onValueChange(ui.numberPickerSets, 0, 4)
        assertEquals(5, ThresholdSettings.setsThreshold)
        // Switching to seconds hides the sets picker and shows the minute picker.
        ui.modeGroup.check(R.id.radioButtonSeconds)
        assertEquals(ThresholdSettings.ThresholdMode.Seconds, ThresholdSettings.mode)
        assertEquals(View.GONE, ui.numberPickerSets.visibility)
        assertEquals(View.VISIBLE, ui.numberPickerMin.visibility)
        // 2 min then 30 s: 150 s.
        shadowOf(ui.numberPickerMin).onValueChangeListener.onValueChange(ui.numberPickerMin, 0, 2)
        shadowOf(ui.numberPickerSec).onValueChangeListener.onValueChange(ui.numberPickerSec, 0, 30)
        // The minute and second pickers combine into one value: 2 × 60 + 30 = 150.
        assertEquals(150, ThresholdSettings.secondsThreshold)
        // Unticking turns the limiter off again, so it does not carry over to other tests.
        ui.enableCheckBox.isChecked = false
    }
}
