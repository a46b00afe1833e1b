/*
 * Holds one session's device settings as a map from string keys to integers, with yes/no settings
 * stored as 1 or 0. The map is filled from saved JSON or, when that gives no parameters, from the
 * current state of the light tube, both pulsators, the headphone and the limiter. describe turns
 * the map into readable text, and toJson writes it back into the same JSON shape the constructor
 * reads. applyParameters pushes every value to the devices. A value a disconnected device rejects
 * may be parked in ProfileStore.pendingSettings, and every failure's message is returned.
 */
package app.cyvivex

import android.content.Context
import android.net.Uri
import app.errors.ChaosModeException
import app.errors.FeatureException
import app.errors.DrabeViaWidthException
import app.errors.PulsatorLightException
import app.light.HeadphoneStimulus
import app.light.DrabeVia
import app.light.PulsatorOneDevice.INSTANCE as PulsatorOneDevice
import app.light.PulsatorTwoDevice.INSTANCE as PulsatorTwoDevice
import org.json.JSONObject

/**
 * With no JSON, or with JSON whose sessionParameters object is empty, the settings are captured
 * from the live devices in init.
 */
class SessionSettings(
    json: JSONObject? = null
) {
    /**
     * Stays "?" only when no JSON is given, because the JSON path requires a name.
     */
    var name = "?"
    /**
     * Keyed by SettingKey.key strings rather than enum entries, so the map can be passed straight
     * to JSONObject in toJson.
     */
    private var parameters = HashMap<String, Int>()
    /**
     * Holds a Uri in string form, and together with the title below it is used only when hp_sound
     * is 14.
     */
    private var headphoneCustomSound: String? = null
    private var headphoneCustomSoundTitle: String? = null

    init {
        if (json != null) {
            name = json.getString("name")
            // optString gives a string rather than null when the key is absent, so after loading
            // from JSON both custom-sound fields are non-null and toJson writes them back.
            headphoneCustomSound = json.optString("sessionHeadphoneCustomSound")
            headphoneCustomSoundTitle = json.optString("sessionHeadphoneCustomSoundTitle")

            // getString, getJSONObject and getInt throw JSONException for a missing key or a
            // non-integer value, so a malformed session fails construction as a whole.
            val params = json.getJSONObject("sessionParameters")
            val keys = params.keys()

            // Every key is copied, including ones SettingKey does not know. Those survive toJson,
            // but applyParameters never looks at them.
            while (keys.hasNext()) {
                val key = keys.next()
                val value = params.getInt(key)
                parameters[key] = value
            }
        }

        // If device state is loaded here, it also replaces any custom-sound fields read above.
        if (parameters.isEmpty()) {
            loadFromDevice()
        }
    }

    /**
     * Builds one block per active device group plus the limiter line. Groups whose active flag is
     * not 1, including missing ones, are left out.
     */
    fun describe(): String {
        val speed = parameters[SettingKey.DrabeViaSpeed.key]
        val maxValue = DeviceScheduler.maxValue
        var settings = "Speed $speed / $maxValue\n\n"

        if (parameters[SettingKey.DrabeViaActive.key] == 1) {
            settings += "Light Tube is active with:\n"
            settings += "- Brightness: ${parameters[SettingKey.DrabeViaBrightness.key]}%\n"

            // Any unrecognised mode value is shown as Sweep, matching the fallback in
            // applyParameters.
            val mode = when (parameters[SettingKey.DrabeViaLedMode.key]) {
                DrabeVia.LedMode.Blink.value -> "Blink"
                DrabeVia.LedMode.Chaos.value -> "Chaos"
                else -> "Sweep"
            }
            settings += "- Mode: $mode\n"
            settings += "- Color: ${DrabeVia.instance.colorFromIndex(parameters[SettingKey.DrabeViaColor.key] ?: 0)}\n"

            // The stored level is shown as a lit width of level * 2 + 1, for example level 3 shows
            // as 7. Level 0 or a missing level hides the line.
            if ((parameters[SettingKey.DrabeViaWidth.key] ?: 0) > 0)
                settings += "- Width: ${(parameters[SettingKey.DrabeViaWidth.key] ?: 0) * 2 + 1}\n"

            settings += "\n"
        }

        if (parameters[SettingKey.PulsatorsActive.key] == 1) {
            settings += "Pulsators are active with:\n"
            settings += "- Intensity: ${parameters[SettingKey.PulsatorsIntensity.key]}%\n"

            // Color and brightness only matter when the color option is on, so they are printed
            // only then.
            if (parameters[SettingKey.PulsatorsColorActive.key] == 1) {
                settings += "- Color: ${PulsatorOneDevice.colorName(parameters[SettingKey.PulsatorsColor.key] ?: 0)}\n"

                settings += "- Brightness: ${parameters[SettingKey.PulsatorsBrightness.key]}%\n"
            }

            // A custom speed of 0 means the pulsators follow the shared speed, so only a positive
            // value is listed.
            if ((parameters[SettingKey.PulsatorsCustomSpeed.key] ?: 0) > 0)
                settings += "- Use different speed: ${parameters[SettingKey.PulsatorsCustomSpeed.key]}\n"
            settings += "\n"
        }

        if (parameters[SettingKey.HeadphoneActive.key] == 1) {
            settings += "Headphone is active with:\n"

            // Uses the same code mapping as applyParameters: 2 is Pulsators, 1 is Random, and
            // anything else is Light Tube.
            val soundModeValue =  parameters[SettingKey.HeadphoneSoundMode.key] ?: 0
            settings += "- Sound synched to: ${when(soundModeValue) {
                2 -> "Pulsators"
                1 -> "Random"
                else -> "Light Tube"
            }}\n"

            val soundValue =  parameters[SettingKey.HeadphoneSound.key] ?: 0
            // Sound codes run from 10 to 14, the same values passed to changeSound in
            // applyParameters. Code 14 shows the stored custom title, and any unknown code is
            // shown as Click 1.
            settings += "- Sound: ${when(soundValue) {
                14 -> "Custom: $headphoneCustomSoundTitle"
                13 -> "Beep 2"
                12 -> "Beep 1"
                11 -> "Click 2"
                else -> "Click 1"
            }}\n"

            if ((parameters[SettingKey.HeadphoneCustomSpeed.key] ?: 0) > 0)
                settings += "- Use different speed: ${parameters[SettingKey.HeadphoneCustomSpeed.key]}\n"
            settings += "\n"
        }

        // Any limiter mode other than the Seconds id is described as a set count.
        if (parameters[SettingKey.LimiterActive.key] == 1) {
            settings += "Set Limiter is active with limit on "

            if (parameters[SettingKey.LimiterMode.key] == ThresholdSettings.ThresholdMode.Seconds.id)
                settings += "${TimeFormat.formatTime(parameters[SettingKey.LimiterSeconds.key] ?: 0)}\n"
            else
                settings += "${parameters[SettingKey.LimiterSets.key] ?: 0} sets\n"
        }

        // Each section ends with a blank line, and trim removes the last one.
        return settings.trim()
    }

    /**
     * The custom-sound keys are written only when both fields are set, so a session captured from
     * devices without sound 14 omits them.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("name", name)
        json.put("sessionParameters", JSONObject(parameters))
        if (headphoneCustomSound != null && headphoneCustomSoundTitle != null) {
            json.put("sessionHeadphoneCustomSound", headphoneCustomSound)
            json.put("sessionHeadphoneCustomSoundTitle", headphoneCustomSoundTitle)
        }
        return json
    }

    /**
     * Entries are applied in SettingKey declaration order, and a missing key counts as 0. Each key
     * has its own try, so one rejected value does not stop the rest. The returned list is empty
     * when no key failed.
     */
    fun applyParameters(context: Context): List<String> {
        val errors = ArrayList<String>()

        SettingKey.entries.forEach { entry ->
            val value = parameters[entry.key] ?: 0
            try {
                when (entry) {
                    SettingKey.DrabeViaActive -> DrabeVia.instance.setEnabled(value == 1)
                    SettingKey.DrabeViaBrightness -> DrabeVia.instance.setBrightness(value)
                    // Mode values that are neither Blink nor Chaos fall back to Sweep.
                    SettingKey.DrabeViaLedMode -> {
                        when (value) {
                            DrabeVia.LedMode.Blink.value -> DrabeVia.instance.setLedMode(DrabeVia.LedMode.Blink)
                            DrabeVia.LedMode.Chaos.value -> DrabeVia.instance.setLedMode(DrabeVia.LedMode.Chaos)
                            else -> DrabeVia.instance.setLedMode(DrabeVia.LedMode.Sweep)
                        }
                    }
                    SettingKey.DrabeViaColor -> DrabeVia.instance.setColor(DrabeVia.instance.colorFromIndex(value))
                    SettingKey.DrabeViaSpeed -> DrabeVia.instance.setState(value)
                    SettingKey.DrabeViaWidth -> DrabeVia.instance.setEffectLevel(value)

                    // Each pulsator setting goes to both devices with the same value, while
                    // loadFromDevice reads it back from PulsatorOne alone.
                    SettingKey.PulsatorsActive -> {
                        PulsatorOneDevice.setEnabled(value == 1)
                        PulsatorTwoDevice.setEnabled(value == 1)
                    }
                    SettingKey.PulsatorsIntensity -> {
                        PulsatorOneDevice.setIntensity(value)
                        PulsatorTwoDevice.setIntensity(value)
                    }
                    SettingKey.PulsatorsBrightness -> {
                        PulsatorOneDevice.setBrightnessLevel(value)
                        PulsatorTwoDevice.setBrightnessLevel(value)
                    }
                    SettingKey.PulsatorsColor -> {
                        PulsatorOneDevice.setColorPosition(value, true)
                        PulsatorTwoDevice.setColorPosition(value, true)
                    }
                    SettingKey.PulsatorsColorActive -> {
                        PulsatorOneDevice.setColorActiveChecked(value == 1)
                        PulsatorTwoDevice.setColorActiveChecked(value == 1)
                    }
                    // Zero resets each pulsator to the shared speed, and a positive value gives it
                    // its own speed.
                    SettingKey.PulsatorsCustomSpeed -> {
                        if (value > 0) PulsatorOneDevice.setState(value) else PulsatorOneDevice.reset()
                        if (value > 0) PulsatorTwoDevice.setState(value) else PulsatorTwoDevice.reset()
                    }

                    SettingKey.HeadphoneActive -> HeadphoneStimulus.instance.setEnabled(value == 1)
                    SettingKey.HeadphoneSoundMode -> {
                        when (value) {
                            2 -> HeadphoneStimulus.instance.setSoundMode(2)
                            1 -> HeadphoneStimulus.instance.setSoundMode(1)
                            else -> HeadphoneStimulus.instance.setSoundMode(0)
                        }
                    }
                    SettingKey.HeadphoneSound -> {
                        when (value) {
                            // Code 14 plays the stored custom sound rather than a built-in one,
                            // with an empty title if none was saved.
                            14 -> HeadphoneStimulus.instance.selectCustomSound(
                                context,
                                Uri.parse(headphoneCustomSound),
                                headphoneCustomSoundTitle ?: ""
                            )
                            13 -> HeadphoneStimulus.instance.changeSound(context, 13)
                            12 -> HeadphoneStimulus.instance.changeSound(context, 12)
                            11 -> HeadphoneStimulus.instance.changeSound(context, 11)
                            else -> HeadphoneStimulus.instance.changeSound(context, 10)
                        }
                    }
                    // The same rule as for the pulsators: 0 resets to the shared speed, and a
                    // positive value sets the headphone's own speed.
                    SettingKey.HeadphoneCustomSpeed -> if (value > 0) HeadphoneStimulus.instance.setState(value) else HeadphoneStimulus.instance.reset()

                    SettingKey.LimiterActive -> ThresholdSettings.enabled = value == 1
                    // Only the Sets id selects Sets, and every other value, 0 included, selects
                    // Seconds.
                    SettingKey.LimiterMode -> ThresholdSettings.mode =
                        if (value == ThresholdSettings.ThresholdMode.Sets.id) ThresholdSettings.ThresholdMode.Sets else ThresholdSettings.ThresholdMode.Seconds
                    SettingKey.LimiterSets -> ThresholdSettings.setsThreshold = value
                    SettingKey.LimiterSeconds -> ThresholdSettings.secondsThreshold = value

                }
            } catch (e: FeatureException) {
                // Keep the value pending when the device it belongs to is not connected
                if (e is ChaosModeException && !DrabeVia.instance.isConnected) ProfileStore.pendingSettings[SettingKey.DrabeViaLedMode] =
                    value
                // Whichever key raised the exception, the value is stored under the key named
                // here. For ChaosModeException the same holds for DrabeViaLedMode.
                if (e is DrabeViaWidthException && !DrabeVia.instance.isConnected) ProfileStore.pendingSettings[SettingKey.DrabeViaWidth] =
                    value
                // A pulsator color failure is parked only when neither pulsator is connected.
                if (e is PulsatorLightException && !PulsatorOneDevice.isConnected && !PulsatorTwoDevice.isConnected) ProfileStore.pendingSettings[SettingKey.PulsatorsColorActive] =
                    value
                // The message is reported even when the value was parked. Exceptions that are not
                // FeatureException are not caught here and leave the loop.
                errors.add(e.message.toString())
            }
        }

        return errors
    }

    /**
     * The strings are the keys inside sessionParameters, so changing one makes saved sessions read
     * that setting as 0. Declaration order sets the order in which applyParameters applies values.
     */
    enum class SettingKey(val key: String) {
        DrabeViaActive("lt_active"),
        DrabeViaBrightness("lt_brightness"),
        DrabeViaLedMode("lt_ledMode"),
        DrabeViaColor("lt_colorListIndex"),
        DrabeViaSpeed("lt_speed"),
        DrabeViaWidth("lt_width"),

        PulsatorsActive("p_active"),
        PulsatorsIntensity("p_intensity"),
        PulsatorsBrightness("p_brightness"),
        PulsatorsColor("p_colorListIndex"),
        PulsatorsColorActive("p_colorActive"),
        PulsatorsCustomSpeed("p_customSpeed"),

        HeadphoneActive("hp_active"),
        HeadphoneSoundMode("hp_soundMode"),
        HeadphoneSound("hp_sound"),
        /**
         * The "h_" prefix differs from the other headphone keys, but it must stay as it is to
         * match stored JSON.
         */
        HeadphoneCustomSpeed("h_customSpeed"),

        LimiterActive("limiter_active"),
        LimiterMode("limiter_mode"),
        LimiterSets("limiter_sets"),
        LimiterSeconds("limiter_seconds");
    }

    /**
     * Overwrites every SettingKey entry with the current device values. Pulsator values are read
     * from PulsatorOne only.
     */
    fun loadFromDevice() {
        val settings: Map<SettingKey, Int> = buildMap {
            put(SettingKey.DrabeViaActive, if (DrabeVia.instance.isActive()) 1 else 0)
            put(SettingKey.DrabeViaBrightness, DrabeVia.instance.currentBrightness)
            put(SettingKey.DrabeViaLedMode, DrabeVia.instance.getLedMode().value)
            put(SettingKey.DrabeViaColor, DrabeVia.instance.colorIndex)
            put(SettingKey.DrabeViaSpeed, DrabeVia.instance.getState())
            put(SettingKey.DrabeViaWidth, DrabeVia.instance.effectiveLevel)

            put(SettingKey.PulsatorsActive, if (PulsatorOneDevice.isActive()) 1 else 0)
            put(SettingKey.PulsatorsIntensity, PulsatorOneDevice.intensityLevel)
            put(SettingKey.PulsatorsBrightness, PulsatorOneDevice.currentBrightness)
            put(SettingKey.PulsatorsColor, PulsatorOneDevice.currentColorPosition)
            put(SettingKey.PulsatorsColorActive, if (PulsatorOneDevice.isColorActive) 1 else 0)
            put(SettingKey.PulsatorsCustomSpeed, PulsatorOneDevice.getState())

            put(SettingKey.HeadphoneActive, if (HeadphoneStimulus.instance.isActive()) 1 else 0)
            put(SettingKey.HeadphoneSoundMode, HeadphoneStimulus.instance.soundMode)
            put(SettingKey.HeadphoneSound, HeadphoneStimulus.instance.sound)
            put(SettingKey.HeadphoneCustomSpeed, HeadphoneStimulus.instance.getState())

            put(SettingKey.LimiterActive, if (ThresholdSettings.enabled) 1 else 0)
            put(SettingKey.LimiterMode, ThresholdSettings.mode.id)
            put(SettingKey.LimiterSets, ThresholdSettings.setsThreshold)
            put(SettingKey.LimiterSeconds, ThresholdSettings.secondsThreshold)
        }

        // Only SettingKey entries are replaced, so extra keys from JSON remain.
        settings.forEach { (key, value) ->
            parameters[key.key] = value
        }

        // Sound 14 is the user's custom sound
        if (HeadphoneStimulus.instance.sound == 14) {
            // The Uri and title are kept so that toJson and applyParameters can restore the custom
            // sound later.
            headphoneCustomSound = HeadphoneStimulus.instance.selectedUri.toString()
            headphoneCustomSoundTitle = HeadphoneStimulus.instance.displayName
        } else {
            // Clearing both fields keeps toJson from saving a custom sound that is no longer
            // selected.
            headphoneCustomSound = null
            headphoneCustomSoundTitle = null
        }
    }
}
