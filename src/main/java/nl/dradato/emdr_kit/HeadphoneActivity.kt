/*
 * Lets the user set up the headphone stimulus held in HeadphoneStimulus: turning it on or off,
 * choosing a built-in sound or a picked audio file, a sync mode, a speed and the music stream
 * volume. onCreate first copies the current HeadphoneStimulus values into the checkboxes, radio
 * groups and sliders, then attaches listeners that write each change back. A picked file goes
 * through openSoundPicker, which needs the audio permission, then through onActivityResult, which
 * hands the returned Uri to loadSoundFile to read its display name. updateViews re-syncs the sound
 * radios and summary after every path that may change the sound.
 */
package nl.dradato.emdr_kit

import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import app.contract.ParseResultContract
import app.bluetooth.AudioPermissionHelper.instance as AudioPermissionHelper
import app.databinding.SettingsBinding
import app.cyvivex.DeviceScheduler
import app.light.HeadphoneStimulus
import app.light.DrabeVia
import app.ui.TimerActivity
import nl.dradato.emdr_kit.view.SliderBar

class HeadphoneActivity : TimerActivity() {
    private lateinit var binding: SettingsBinding

    private lateinit var audioManager: AudioManager

    /**
     * A radio is checked only when its sound code matches, so one of these five is checked for
     * codes 10 to 14 and none for any other value.
     */
    private fun updateViews() {
        binding.radioThree.isChecked = HeadphoneStimulus.sound == 10
        binding.radioFour.isChecked = HeadphoneStimulus.sound == 11
        binding.radioOne.isChecked = HeadphoneStimulus.sound == 12
        binding.radioTwo.isChecked = HeadphoneStimulus.sound == 13
        binding.radioEight.isChecked = HeadphoneStimulus.sound == 14

        binding.summaryText.text = HeadphoneStimulus.displayName
    }

    /**
     * Request 103 with RESULT_OK rechecks the permission and reopens the picker, and
     * PICK_SOUND_FILE_REQUEST with RESULT_OK loads the chosen Uri. Every other case, including a
     * cancelled picker or a non-OK result for either code, resets the sound to 10.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result is read through the project's contract, as androidx's result registry reads it.
        val result = ParseResultContract().parseResult(resultCode, data)
        // Back from the permission request
        if (103 == requestCode && result.resultCode == RESULT_OK) {
            if (AudioPermissionHelper.checkPermissions(this)) {
                openSoundPicker()
            }
        } else if (requestCode == PICK_SOUND_FILE_REQUEST && result.resultCode == RESULT_OK) {
            // An OK result with no data Uri leaves the sound unchanged and only refreshes the
            // radios.
            val uri = result.data?.getData()
            if (uri != null) {
                loadSoundFile(uri)
            } else {
                updateViews()
            }
        } else {
            HeadphoneStimulus.changeSound(this, 10)
            updateViews()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this,  R.layout.activity_headphone)

        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        setupToolbar("Headphone", findViewById<TextView>(R.id.toolbarTitle))

        binding.let {
            // The on/off checkbox starts from isActive, and its listener goes through
            // setSoundEnabled, which also refreshes the on/off text.
            it.checkBoxOne.isChecked = HeadphoneStimulus.isActive
            it.checkBoxOne.setOnCheckedChangeListener { button: CompoundButton, checked: Boolean ->
                this.onSoundSwitchChanged(this, button, checked)
            }
        }

        updateStatusText()

        binding.let {
            // These values must match onSyncedToChecked: radioSix is 2 and radioSeven is 1, not in
            // layout order.
            it.radioFive.isChecked = HeadphoneStimulus.soundMode == 0
            it.radioSix.isChecked = HeadphoneStimulus.soundMode == 2
            it.radioSeven.isChecked = HeadphoneStimulus.soundMode == 1

            // The listener is attached after the initial radios are set, so those checks do not
            // call setSoundMode.
            it.modeGroup.setOnCheckedChangeListener { group, id -> this.onSyncedToChecked(group, id) }
        }

        updateViews()

        binding.let {
            // Attached after updateViews, so setting the initial sound radios does not call
            // changeSound or open the picker.
            it.optionGroup.setOnCheckedChangeListener { group, id -> this.onSoundChecked(this, group, id) }
        }

        binding.let {
            // The slider is zero-based while the stimulus state starts at 1: state 5 shows at
            // position 4 and the maximum is maxValue - 1, and SpeedSliderListener adds the 1 back.
            it.sliderOne.sliderBar.setup(HeadphoneStimulus.state - 1,
                    DeviceScheduler.maxValue - 1, SpeedSliderListener())
        }

        binding.let {
            // This slider works directly in STREAM_MUSIC steps from 0 to the stream maximum; no
            // FLAG_SHOW_UI is passed when setting it, so the system volume panel is not shown.
            it.sliderTwo.sliderBar.setup(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), object : SliderBar.SliderListener {
                override fun getLabel(): String {
                    return "Volume"
                }

                override fun onValueChanged(newValue: Int) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newValue, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
                }
            })
        }

        binding.let {
            // Checked while the stimulus is not idle; unchecking it calls useSessionSpeed(true).
            it.checkBoxTwo.isChecked = !HeadphoneStimulus.isIdle
            it.checkBoxTwo.setOnCheckedChangeListener { button: CompoundButton, checked: Boolean ->
                this.onOwnSpeedChanged(this, button, checked)
            }
        }

        // Here active equals isIdle, so only the panel and slider are updated and the stimulus
        // state is left as it is.
        useSessionSpeed(HeadphoneStimulus.isIdle)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The volume keys change STREAM_MUSIC outside the slider, so on key release the slider is
        // moved to the new volume; the event still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            binding.sliderTwo.sliderBar.setValue(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), true)
            }

        return super.onKeyUp(keyCode, event)
    }

    /**
     * Runs for any request code and any grant outcome: if the audio permission is now held the
     * picker opens, otherwise the sound falls back to 10.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (AudioPermissionHelper.checkPermissions(this)) {
            openSoundPicker()
        } else {
            HeadphoneStimulus.changeSound(this, 10)
            updateViews()
        }
    }

    private fun loadSoundFile(uri: Uri) {
        // Reads OpenableColumns.DISPLAY_NAME from the document; an empty cursor leaves the sound
        // unchanged, and a missing column or null name throws and is only logged.
        val cursor = contentResolver.query(uri, null, null, null, null, null)
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    val displayName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                    HeadphoneStimulus.selectCustomSound(this, uri, displayName!!)
                    binding.summaryText.text = displayName
                }
            } catch (e: Exception) {
                Log.e("EMDR", "Error loading sound: $e")
            }
            // Closed after the try block whether or not loading worked, since the catch swallows
            // the exception.
            cursor.close()
        }
        updateViews()
    }

    private fun onSoundSwitchChanged(activity: HeadphoneActivity, button: CompoundButton, checked: Boolean) {
        activity.setSoundEnabled(checked)
    }

    /**
     * Maps the mode radios to soundMode 0, 2 and 1; an unknown id leaves the mode unchanged.
     */
    private fun onSyncedToChecked(radioGroup: RadioGroup, checkedId: Int) {
        when (checkedId) {
            R.id.radio_label_one -> HeadphoneStimulus.setSoundMode(0)
            R.id.radio_label_two -> HeadphoneStimulus.setSoundMode(2)
            R.id.radio_label_three -> HeadphoneStimulus.setSoundMode(1)
        }
    }

    private fun onSoundChecked(activity: HeadphoneActivity, radioGroup: RadioGroup, checkedId: Int) {
        // The picker option does not call changeSound here; the sound changes only once
        // onActivityResult loads a file, or falls back to 10 if the pick fails.
        if (checkedId == R.id.radio_option_five) {
            activity.openSoundPicker()
        } else {
            when (checkedId) {
                R.id.radio_option_two -> HeadphoneStimulus.changeSound(activity, 11)
                R.id.radio_option_three -> HeadphoneStimulus.changeSound(activity, 12)
                R.id.radio_option_one -> HeadphoneStimulus.changeSound(activity, 10)
                R.id.radio_option_four -> HeadphoneStimulus.changeSound(activity, 13)
            }

            activity.updateViews()
        }
    }

    private fun onOwnSpeedChanged(activity: HeadphoneActivity, button: CompoundButton, checked: Boolean) {
        activity.useSessionSpeed(!checked)
    }

    private fun openSoundPicker() {
        // Without the audio permission this returns silently and opens nothing.
        if (!AudioPermissionHelper.checkPermissions(this)) {
            return
        }

        // CATEGORY_OPENABLE limits the picker to audio documents that can be opened as a stream;
        // the returned Uri goes to loadSoundFile.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "audio/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        startActivityForResult(intent, PICK_SOUND_FILE_REQUEST)
    }

    /**
     * Enabling re-initialises the stimulus with this activity each time; disabling releases it
     * only for sound 14.
     */
    private fun setSoundEnabled(enabled: Boolean) {
        HeadphoneStimulus.setEnabled(enabled)

        if (enabled) {
            HeadphoneStimulus.init(this)
        } else if (HeadphoneStimulus.sound == 14) {
            // Source 14 plays the sound file picked by the user
            HeadphoneStimulus.release()
        }

        updateStatusText()
    }

    /**
     * active means following the session speed: turning it on resets the stimulus, and turning it
     * off copies DrabeVia's state as the starting speed. When active already equals isIdle the
     * stimulus is not touched.
     */
    private fun useSessionSpeed(active: Boolean) {
        if (active != HeadphoneStimulus.isIdle) {
            if (active) {
                HeadphoneStimulus.reset()
            } else {
                // The speed is copied from DrabeVia before the pending input is flagged.
                HeadphoneStimulus.setState(DrabeVia.state)
                DeviceScheduler.markInputPending()
            }
        }

        // INVISIBLE keeps the panel's space in the layout while the session speed is used.
        binding.leftPanel.visibility = if (active) View.INVISIBLE else View.VISIBLE

        if (!active) {
            // Re-syncs the slider to the copied speed, so a state of 3 puts the slider at 2.
            binding.sliderOne.sliderBar.setValue(HeadphoneStimulus.state - 1, true)
        }
    }

    private fun updateStatusText() {
        binding.titleText.text = if (HeadphoneStimulus.isActive) "on" else "off"
    }

    class SpeedSliderListener : SliderBar.SliderListener {
        override fun getLabel(): String {
            // The label uses the one-based state, so slider position 4 reads as Speed 5 /
            // maxValue.
            return "Speed " + HeadphoneStimulus.state + " / " + DeviceScheduler.maxValue
        }
        override fun onValueChanged(newValue: Int) {
            HeadphoneStimulus.setState(newValue + 1)
        }
    }

    companion object {
        /**
         * Checked in onActivityResult, apart from request code 103.
         */
        private const val PICK_SOUND_FILE_REQUEST = 1
    }
}
