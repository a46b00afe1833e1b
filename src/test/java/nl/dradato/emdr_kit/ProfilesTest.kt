/*
 * Robolectric tests for profiles. ProfilesActivity and ProfileEditActivity add, rename, overwrite,
 * load and delete profiles. ProfileStore keeps them in memory, and AppPreferences stores them as a
 * JSON array under "profiles". SessionSettings takes a snapshot of the current device settings,
 * writes and reads it as JSON, describes it as text and applies it back to the devices. A profile
 * whose LED mode needs a tube that is not yet connected is parked in ProfileStore.pendingSettings
 * and applied once the tube reports it is ready. All of this lives in singletons, so @Before
 * empties the store and each test puts back the device state it changed.
 */
package nl.dradato.emdr_kit

import android.app.Activity
import android.media.SoundPool
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import app.bluetooth.AppPreferences
import app.cyvivex.ProfileStore
import app.cyvivex.SessionSettings
import app.cyvivex.SessionSettings.SettingKey
import app.databinding.EditDialogBinding
import app.databinding.ListBinding
import app.light.DrabeVia
import app.light.HeadphoneStimulus
import app.light.PulsatorOneDevice
import app.light.PulsatorTwoDevice
import app.standin.StandInDevice
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicBoolean

/** Profiles: saved, listed, edited and used through their screens, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class ProfilesTest {

    @Before
    fun noProfiles() {
        StandInDevice.bluetoothOn()
        // Clearing the profiles and pending settings in memory, and switching off colour on both
        // pulsators, gives each test an empty list and a known pulsator colour.
        ProfileStore.INSTANCE.profiles.clear()
        ProfileStore.INSTANCE.pendingSettings.clear()
        listOf(PulsatorOneDevice.INSTANCE, PulsatorTwoDevice.INSTANCE).forEach { it.setColorActive(false) }
    }

    /**
     * Finds the binding from the root of the activity's layout; the reified type parameter lets
     * callers name the binding class without passing a Class, and !! fails if the layout was not
     * bound.
     */
    private inline fun <reified B : ViewDataBinding> binding(screen: Activity): B =
        DataBindingUtil.getBinding<B>((screen.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0))!!

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads the saved profiles straight from preferences; the "[]" default makes a store that was
     * never saved parse as an empty array.
     */
    private fun stored() = JSONArray(AppPreferences.instance.preferences.getString("profiles", "[]"))

    /** Opens the profile editor the list screen asked for, types a name (when given) and saves. */
    private fun edit(list: Activity, name: String?, button: (EditDialogBinding) -> Button? = { null }): ProfileEditActivity {
        // Built from the intent the list screen started, so whatever it put in that intent, such
        // as which row is being edited, reaches the editor as it would in the app; reading it also
        // takes it off the queue.
        val editor = Robolectric.buildActivity(ProfileEditActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        val ui = binding<EditDialogBinding>(editor)
        // A null name keeps the text the editor already shows, which the overwrite and delete
        // paths need.
        if (name != null) ui.editText.setText(name)
        (button(ui) ?: editor.findViewById(R.id.ActionButton)).performClick()
        return editor
    }

    @Test
    fun profilesAreAddedListedEditedAndUsed() {
        // Brightness is set to a known 60 so the snapshot taken on save can be checked through
        // lt_brightness.
        DrabeVia.setBrightness(60)
        val list = Robolectric.buildActivity(ProfilesActivity::class.java).setup()
        list.get().findViewById<Button>(R.id.ActionButton).performClick() // Add
        // isFinishing shows the editor closed itself after saving.
        assertTrue(edit(list.get(), "Calm").isFinishing)
        assertEquals("Calm", stored().getJSONObject(0).getString("name"))
        assertEquals(60, stored().getJSONObject(0).getJSONObject("sessionParameters").getInt("lt_brightness"))

        // Pause, resume and idle make the recycler view rebind and lay out its rows before they
        // are read.
        list.pause().resume()
        idle()
        val rows = binding<ListBinding>(list.get()).recyclerView
        // findViewHolderForAdapterPosition returns null for a row that is not laid out; the !!
        // turns that into a failure.
        fun row(i: Int) = rows.findViewHolderForAdapterPosition(i)!!.itemView
        assertEquals("Calm", row(0).findViewById<TextView>(R.id.nameView).text.toString())

        // Edit: rename, overwrite with the current settings, and Use.
        row(0).findViewById<Button>(R.id.edit_button).performClick()
        // Rename: the same row's editor saves under the new name.
        edit(list.get(), "Calmer")
        DrabeVia.setBrightness(80)
        row(0).findViewById<Button>(R.id.edit_button).performClick()
        // Overwrite stores the current brightness, 80, in the existing entry; the asserts show
        // there is still one entry and no copy.
        edit(list.get(), null) { it.overwriteButton }
        assertEquals("Profile 'Calmer' has been overwritten", ShadowToast.getTextOfLatestToast())
        assertEquals(1, stored().length())
        assertEquals(80, stored().getJSONObject(0).getJSONObject("sessionParameters").getInt("lt_brightness"))
        // Dropping the brightness to 30 means that reading 80 after Use proves the profile was
        // applied.
        DrabeVia.setBrightness(30)
        row(0).findViewById<Button>(R.id.start_button).performClick()
        assertEquals(80, DrabeVia.currentBrightness)
        assertTrue(list.get().isFinishing)
        assertEquals("Profile 'Calmer' loaded", ShadowToast.getTextOfLatestToast())

        // A profile with Chaos needs a flex tube: it is listed as pending, then applied on connect.
        val chaos = SessionSettings().toJson().put("name", "Chaos")
        chaos.getJSONObject("sessionParameters").put(SettingKey.DrabeViaLedMode.key, DrabeVia.LedMode.Chaos.value)
        ProfileStore.INSTANCE.profiles.add(SessionSettings(chaos))
        // A fresh list screen reads both profiles, with Chaos at position 1 after Calmer.
        val again = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
        idle()
        binding<ListBinding>(again).recyclerView.findViewHolderForAdapterPosition(1)!!.itemView
                .findViewById<Button>(R.id.start_button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("The following features will be activated once connected to a EMDR Kit device that is compatible with those features:\n\n- Chaos mode",
                dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The Chaos mode is already pending while the dialog is still showing, before any of its
        // buttons is pressed.
        assertEquals(DrabeVia.LedMode.Chaos.value, ProfileStore.INSTANCE.pendingSettings[SettingKey.DrabeViaLedMode])
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertTrue(again.isFinishing)

        // The secondary listener reports "isReadyForSession" once the tube is ready; an
        // AtomicBoolean carries that flag from the callback to the waiting loop.
        val ready = AtomicBoolean()
        DrabeVia.setSecondaryListener { _, data -> if (data == "isReadyForSession") ready.set(true) }
        DrabeVia.connectDevice(StandInDevice.lightTube("C0:00:00:00:00:21").device)
        StandInDevice.idleUntil("the tube to be ready") { ready.get() }
        // Removed so the listener cannot fire during later connections.
        DrabeVia.setSecondaryListener(null)
        // Connecting applied the pending mode and emptied the pending map.
        assertTrue(ProfileStore.INSTANCE.pendingSettings.isEmpty())
        assertEquals(DrabeVia.LedMode.Chaos, DrabeVia.getLedMode())
        // Sweep is set back before disconnecting, so the shared DrabeVia does not keep Chaos for
        // later tests.
        DrabeVia.setLedMode(DrabeVia.LedMode.Sweep)
        DrabeVia.disconnect()
        StandInDevice.idleUntil("the tube to disconnect") { !DrabeVia.isConnected }

        // Delete.
        ProfileStore.INSTANCE.profiles.removeAt(1)
        row(0).findViewById<Button>(R.id.edit_button).performClick()
        edit(list.get(), null) { it.deleteButton }
        assertEquals(0, stored().length())
        assertEquals("Profile 'Calmer' has been deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aLoadedProfileGivesBackItsSoundAndOwnSpeeds() {
        val app = RuntimeEnvironment.getApplication()
        val devices = listOf(HeadphoneStimulus, PulsatorOneDevice.INSTANCE, PulsatorTwoDevice.INSTANCE)
        // Calm is snapshotted with sound 11 while the devices still have no own speed.
        HeadphoneStimulus.changeSound(app, 11) // Sound 2, no own speeds
        val calm = SessionSettings()
        HeadphoneStimulus.changeSound(app, 12)
        // All three devices get state 18 before the fast snapshot, so the two profiles differ in
        // sound and in speeds.
        devices.forEach { it.setState(18) }
        val fast = SessionSettings()
        // Calm was taken before the states were set, and applying it puts all three devices back
        // to 0.
        calm.applyParameters(app)
        assertEquals(listOf(0, 0, 0), devices.map { it.state })
        // A beat plays Sound 2's pair.
        val player = HeadphoneStimulus::class.java.getDeclaredField("soundPlayer").apply { isAccessible = true }.get(HeadphoneStimulus)
        val sounds = shadowOf(player.javaClass.getDeclaredField("soundPool").apply { isAccessible = true }.get(player) as SoundPool)
        sounds.clearPlayed()
        // Marks the left sample as loaded, as the real pool would report through its load
        // callback, before the beat tries to play it.
        sounds.notifyResourceLoaded(R.raw.pair_11_left, true)
        HeadphoneStimulus.setEnabled(true)
        HeadphoneStimulus.applyActiveState(false)
        HeadphoneStimulus.setEnabled(false)
        assertTrue(sounds.wasResourcePlayed(R.raw.pair_11_left))
        // Applying fast gives every device its own speed of 18 again.
        fast.applyParameters(app)
        assertEquals(listOf(18, 18, 18), devices.map { it.state })
        // Calm and sound 10 are restored, so later tests start from the same sound.
        calm.applyParameters(app)
        HeadphoneStimulus.changeSound(app, 10)
    }

    @Test
    fun settingsRoundTripThroughJsonAndDescribeThemselves() {
        // Every parameter key has a value, together with the custom sound URI and title, so the
        // round trip below covers each field.
        val json = JSONObject().put("name", "Evening")
                .put("sessionHeadphoneCustomSound", "content://sounds/7").put("sessionHeadphoneCustomSoundTitle", "Rain")
                .put("sessionParameters", JSONObject(mapOf(
                        "lt_active" to 1, "lt_brightness" to 50, "lt_ledMode" to 1, "lt_colorListIndex" to 1, "lt_speed" to 20, "lt_width" to 2,
                        "p_active" to 1, "p_intensity" to 60, "p_colorActive" to 1, "p_colorListIndex" to 3, "p_brightness" to 70, "p_customSpeed" to 0,
                        "hp_active" to 1, "hp_soundMode" to 2, "hp_sound" to 14, "h_customSpeed" to 7,
                        "limiter_active" to 1, "limiter_mode" to 1, "limiter_seconds" to 150)))
        // Maps each parameter key to its int, so the comparison does not depend on the order of
        // the JSON keys.
        fun params(j: JSONObject) = j.getJSONObject("sessionParameters").let { p -> p.keys().asSequence().associateWith { p.getInt(it) } }
        val settings = SessionSettings(json)
        // Goes through toJson and string parsing twice, so a field lost either in writing or in
        // reading shows up as a difference.
        val saved = JSONObject(SessionSettings(JSONObject(settings.toJson().toString())).toJson().toString())
        assertEquals(params(json), params(saved))
        assertEquals(listOf("Evening", "content://sounds/7", "Rain"),
                listOf("name", "sessionHeadphoneCustomSound", "sessionHeadphoneCustomSoundTitle").map { saved.getString(it) })
        // Worked values from the JSON above: lt_speed 20 reads "Speed 20 / 25", lt_width 2 reads
        // as width 5, hp_sound 14 with a title reads "Custom: Rain", and limiter_seconds 150 reads
        // 2:30.
        assertEquals("""
            Speed 20 / 25

            Light Tube is active with:
            - Brightness: 50%
            - Mode: Blink
            - Color: Red
            - Width: 5

            Pulsators are active with:
            - Intensity: 60%
            - Color: Purple
            - Brightness: 70%

            Headphone is active with:
            - Sound synched to: Pulsators
            - Sound: Custom: Rain
            - Use different speed: 7

            Set Limiter is active with limit on 2:30""".trimIndent(), settings.describe())

        // Sets mode, inactive devices: only the speed and the limit are told.
        val sets = JSONObject().put("name", "Short").put("sessionParameters", JSONObject(mapOf(
                "lt_speed" to 9, "limiter_active" to 1, "limiter_mode" to 0, "limiter_sets" to 12)))
        // limiter_mode 0 counts sets, so limiter_sets 12 reads "12 sets"; devices with no active
        // flag add no section of their own.
        assertEquals("Speed 9 / 25\n\nSet Limiter is active with limit on 12 sets", SessionSettings(sets).describe())
        // No parameters at all: the settings are read from the devices.
        DrabeVia.setBrightness(45)
        // An empty sessionParameters object makes SessionSettings read the devices, so the
        // brightness set just before (45) comes back out.
        val fromDevices = SessionSettings(JSONObject().put("name", "Now").put("sessionParameters", JSONObject()))
        assertEquals(45, fromDevices.toJson().getJSONObject("sessionParameters").getInt("lt_brightness"))
    }
}
