/*
 * Drives a settings screen that applies each user change to both pulsator devices together.
 * onCreate reads the current state from PulsatorOneDevice to seed the checkboxes and sliders. It
 * then wires listeners that write the same value into PulsatorOneDevice and PulsatorTwoDevice and
 * pass a mode number to SyncModeController. The on/off checkbox runs togglePulsators, which checks
 * the Bluetooth connection of both devices and can end the activity with RESULT_FIRST_USER so the
 * caller can react. The mode checkbox runs updateMode, and the color controls are wired only when
 * both devices report color support.
 */
package nl.dradato.emdr_kit

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import app.databinding.ColorPickerBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.cyvivex.DeviceScheduler
import app.cyvivex.SyncModeController.INSTANCE as SyncModeController
import app.light.DrabeVia
import app.light.PulsatorOneDevice.INSTANCE as PulsatorOneDevice
import app.light.PulsatorTwoDevice.INSTANCE as PulsatorTwoDevice
import nl.dradato.emdr_kit.view.SliderBar
import app.ui.TimerActivity

class PulsatorsActivity : TimerActivity() {

    /**
     * Assigned in onCreate and read by every other method and the checkbox callbacks, so none of
     * them may run before onCreate.
     */
    private lateinit var binding: ColorPickerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflate and set contentView.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_pulsators)
        setupToolbar("Pulsators", findViewById<TextView>(R.id.toolbarTitle))

        // Configure first checkbox.
        val device = PulsatorOneDevice
        // The checked state is set before the listener is attached, so seeding it does not call
        // togglePulsators.
        binding.checkBoxFirst.isChecked = device.isActive
        binding.checkBoxFirst.setOnCheckedChangeListener { _, isChecked ->
            togglePulsators(isChecked)
        }
        updateToggleText()

        // Configure second checkbox (mode switch).
        binding.checkBoxThird.isChecked = !device.isIdle
        // Checked means the first device is not idle, and the listener inverts isChecked, so
        // clearing the box calls updateMode with continuous true. The later
        // updateMode(device.isIdle) in onCreate passes the current mode, so it changes no device
        // and only sets up the views.
        binding.checkBoxThird.setOnCheckedChangeListener { _, isChecked ->
            updateMode(!isChecked)
        }

        // Configure intensity slider.
        binding.intensitySliderBinding.sliderBar.setup(
            (device.intensityLevel - 5) / 5, (100 / 5 - 1), IntensitySliderListener()
        )

        // Configure speed slider.
        binding.speedSliderBinding.sliderBar.setup(
            device.state - 1, DeviceScheduler.maxValue - 1, SpeedSliderListener()
        )

        // Update mode.
        updateMode(device.isIdle)

        // If both pulsators support color or brightness level, show the color/brightness settings.
        if (device.isColorAvailable && PulsatorTwoDevice.isColorAvailable) {
            // Reached only when both devices report color support; the chooser and swatch follow
            // the first device's isColorActive.
            binding.colorChooserBinding.colorChooser.visibility = if (device.isColorActive) View.VISIBLE else View.GONE
            binding.colorChooserBinding.titleText.text = "Light color"
            binding.swatchOne.visibility = if (device.isColorActive) View.VISIBLE else View.GONE

            binding.checkBoxSecond.isChecked = device.isColorActive
            binding.checkBoxSecond.setOnCheckedChangeListener { _, isChecked ->
                onLightColorToggled(isChecked)
            }

            binding.colorChooserBinding.colorChooser.setup(device.currentColorPosition)
            binding.colorChooserBinding.colorChooser.setOnCheckedChangeListener(::onLightColorSelected)

            // Maps brightness 5..100 in steps of 5 to slider index 0..19 through
            // (currentBrightness - 5) / 5, so 40 gives index 7; BrightnessSliderListener reverses
            // this.
            binding.brightnessSliderBinding.sliderBar.setup(
                (device.currentBrightness - 5) / 5, (100 / 5 - 1), BrightnessSliderListener()
            )
        } else {
            // In this branch checkBoxSecond and the chooser get no listeners, so the color
            // handlers below cannot be reached.
            binding.previewLayout.visibility = View.GONE
            binding.colorChooserBinding.colorChooser.visibility = View.GONE
            binding.swatchOne.visibility = View.GONE
        }

        binding.confirmButton.visibility = View.GONE
    }

    /**
     * Writes the flag to both devices so they stay in step, then shows or hides the chooser and
     * swatch to match.
     */
    private fun onLightColorToggled(isChecked: Boolean) {
        PulsatorOneDevice.setColorActive(isChecked)
        PulsatorTwoDevice.setColorActive(isChecked)
        binding.colorChooserBinding.colorChooser.visibility = if (isChecked) View.VISIBLE else View.GONE
        binding.swatchOne.visibility = if (isChecked) View.VISIBLE else View.GONE
        SyncModeController.setMode(1)
    }

    /**
     * Both devices get the same position and flag, so the two pulsators keep one color.
     */
    private fun onLightColorSelected(position: Int) {
        PulsatorOneDevice.setColorPosition(position, true)
        PulsatorTwoDevice.setColorPosition(position, true)
        SyncModeController.setMode(1)
    }

    /**
     * Checking the box has three outcomes: neither device connected, exactly one connected, or
     * both connected. Only the last one starts output right away.
     */
    private fun togglePulsators(isChecked: Boolean) {
        if (isChecked) {
            val deviceOne = PulsatorOneDevice
            // Neither device is connected: the box is cleared again and a dialog offers to leave
            // the screen to connect.
            if (!deviceOne.isConnected && !PulsatorTwoDevice.isConnected) {
                binding.checkBoxFirst.isChecked = false
                AlertDialog.Builder(this).apply {
                    setMessage("No Pulsator connected through Bluetooth. Do you want to connect your Pulsators?")
                    // Finishing with RESULT_FIRST_USER hands the choice back to the activity that
                    // started this one.
                    setPositiveButton("Yes") { _, _ ->
                        setResult(RESULT_FIRST_USER)
                        finish()
                    }
                    setNegativeButton("No", null)
                }.show()
                return
            }

            // Reached only when exactly one device is connected, because the case with neither
            // returned above.
            if (!deviceOne.isConnected || !PulsatorTwoDevice.isConnected) {
                AlertDialog.Builder(this).apply {
                    setMessage("Only one Pulsator connected. Do you want to connect the other Pulsator?")
                    setPositiveButton("Yes") { _, _ ->
                        binding.checkBoxFirst.isChecked = false
                        setResult(RESULT_FIRST_USER)
                        finish()
                    }
                    // Declining to connect still enables both devices and refreshes the text, so
                    // output goes ahead with one device.
                    setNegativeButton("No") { _, _ ->
                        PulsatorOneDevice.isEnabled = true
                        PulsatorTwoDevice.isEnabled = true
                        SyncModeController.setMode(1)
                        updateToggleText()
                    }
                }.show()
                return
            }

            PulsatorOneDevice.isEnabled = true
            PulsatorTwoDevice.isEnabled = true
            // The checkbox is locked while the IO coroutine sends a flex pulse to each device in
            // turn and then sets the mode. It is unlocked on the UI thread, so the user cannot
            // toggle again mid-send.
            binding.checkBoxFirst.isEnabled = false
            CoroutineScope(Dispatchers.IO).launch {
                deviceOne.sendFlexPulse()
                PulsatorTwoDevice.sendFlexPulse()
                SyncModeController.setMode(2)
                runOnUiThread { binding.checkBoxFirst.isEnabled = true }
            }
        } else {
            PulsatorOneDevice.isEnabled = false
            PulsatorTwoDevice.isEnabled = false
            // With the scheduler running, output is stopped directly. Otherwise a flex pulse is
            // sent to each device on IO, with the same checkbox lock.
            if (DeviceScheduler.isRunning()) {
                SyncModeController.setMode(1)
                PulsatorOneDevice.stopOutput()
                PulsatorTwoDevice.stopOutput()
            } else {
                binding.checkBoxFirst.isEnabled = false
                CoroutineScope(Dispatchers.IO).launch {
                    PulsatorOneDevice.sendFlexPulse()
                    PulsatorTwoDevice.sendFlexPulse()
                    runOnUiThread { binding.checkBoxFirst.isEnabled = true }
                }
            }
        }
        // Runs right after any coroutine is launched, so the text shows isActive at this moment
        // and is not refreshed when the coroutine ends.
        updateToggleText()
    }

    /**
     * Shows "on" when either device is active.
     */
    private fun updateToggleText() {
        binding.stateText.text =
            if (PulsatorOneDevice.isActive || PulsatorTwoDevice.isActive) "on" else "off"
    }

    /**
     * Changes devices only when the requested mode differs from the first device's isIdle. In both
     * cases it updates the swatch and, when not continuous, the speed slider.
     */
    private fun updateMode(continuous: Boolean) {
        val device = PulsatorOneDevice
        val currentMode = device.isIdle
        if (continuous != currentMode) {
            if (continuous) {
                device.reset()
                PulsatorTwoDevice.reset()
                SyncModeController.setMode(3)
            } else {
                // Leaving continuous mode copies the DrabeVia state into both devices and marks
                // scheduler output as pending before setting the mode.
                val tube = DrabeVia
                device.state = tube.state
                PulsatorTwoDevice.state = tube.state
                DeviceScheduler.markOutputPending()
                SyncModeController.setMode(1)
            }
        }

        binding.swatchThree.visibility = if (continuous) View.GONE else View.VISIBLE
        if (!continuous) {
            // Moves the speed slider to the copied state using the same zero-based index as
            // SpeedSliderListener.
            binding.speedSliderBinding.sliderBar.setValue(device.state - 1, true)
        }
    }

    class IntensitySliderListener : SliderBar.SliderListener {
        override fun onValueChanged(value: Int) {
            // Slider index 0..19 becomes 5..100 percent; index 9 gives 50.
            val v = 5 + value * 5
            PulsatorOneDevice.setIntensity(v)
            PulsatorTwoDevice.setIntensity(v)
            SyncModeController.setMode(1)
        }

        override fun getLabel(): String {
            // Reads only the first device, since both are always set together here.
            return "Intensity ${PulsatorOneDevice.intensityLevel} %"
        }
    }

    class SpeedSliderListener : SliderBar.SliderListener {
        override fun onValueChanged(value: Int) {
            // The index is zero based: index 0 sets state 1, and the top index maxValue - 1 sets
            // state maxValue, matching the setup in onCreate.
            PulsatorOneDevice.state = 1 + value
            PulsatorTwoDevice.state = 1 + value
            SyncModeController.setMode(1)
        }

        override fun getLabel(): String {
            return "Pulsators speed ${PulsatorOneDevice.state} / ${DeviceScheduler.maxValue}"
        }
    }

    class BrightnessSliderListener : SliderBar.SliderListener {
        override fun onValueChanged(value: Int) {
            // Same mapping as intensity: index 0..19 becomes brightness 5..100, so index 7 gives
            // 40.
            val v = 5 + value * 5
            PulsatorOneDevice.setBrightnessLevel(v)
            PulsatorTwoDevice.setBrightnessLevel(v)
            SyncModeController.setMode(1)
        }

        override fun getLabel(): String {
            return "Brightness ${PulsatorOneDevice.currentBrightness}%"
        }
    }
}
