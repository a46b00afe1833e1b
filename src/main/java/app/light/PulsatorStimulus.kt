/*
 * Base for pulsator light devices. It keeps the intensity, brightness, colour choice and enabled
 * flag in preferences under p_ keys, and turns them into writes that depend on the connection
 * type. A PulsatorFlex connection receives single bytes and buildCommand output, and
 * refreshIntensity pushes the settings to it after each setter. A PulsatorConnection is driven
 * through sendPulseMode, and a PulsatorLightConnection has no colour. setCommandBytes sets
 * pulseFlag, which decides whether rgbForMode resolves a Random colour locally.
 */
package app.light

import app.bluetooth.AppPreferences
import app.drabevia.protocol.LightProtocol as BaseConnection
import app.drabevia.protocol.PulsatorConnection
import app.drabevia.protocol.PulsatorFlex
import app.drabevia.protocol.PulsatorLegacyProtocol as PulsatorLightConnection // the only pulsator without colour light
import app.errors.PulsatorLightException
import app.cyvivex.DeviceScheduler
import kotlin.math.roundToInt
import app.requests.suspend

abstract class PulsatorStimulus : BaseLightDevice() {
    enum class PulsatorColor(val value: Int) { Green(0), Red(1), Blue(2), Purple(3), White(4), Random(5) }

    private var pulseFlag: Boolean = false
    private var intensity: Int = 50
    private var brightness: Int = 75
    private var colorActive: Boolean = false
    private var colorPosition: Int = 0

    init {
        val prefs = AppPreferences.preferences
        // The flag only: setEnabled would persist the defaults over the settings not read yet.
        setEnabledFlag(prefs.getBoolean("p_active", false))
        intensity = prefs.getInt("p_intensity", 50)
        brightness = prefs.getInt("p_brightness", 75)
        // A stored brightness outside 1..100 resets to 75; intensity is loaded without a range
        // check.
        if (1 > brightness || brightness >= 101) brightness = 75
        colorActive = prefs.getBoolean("p_colorActive", false)
        colorPosition = prefs.getInt("p_colorListPosition", 0)
    }

    val isPulsatorFlex: Boolean get() = isConnected && connectionState is PulsatorFlex
    val isColorActive: Boolean get() = colorActive
    /**
     * Unlike supportsColor, this is also true while no device address is stored.
     */
    val isColorAvailable: Boolean get() = !hasDeviceAddress || (isConnected && connectionState !is PulsatorLightConnection)
    val supportsColor: Boolean get() = isConnected && connectionState !is PulsatorLightConnection
    val isKnownDevice: Boolean get() = if (isPulsatorFlex) PulsatorFlex.supportedVersions.contains(firmwareRevision) else false
    /**
     * While idle this reports the scheduler's base value instead of state.
     */
    val currentIntensity: Int get() = if (isIdle) DeviceScheduler.baseValue else state
    val currentBrightness: Int get() = brightness
    val currentColorPosition: Int get() = colorPosition
    val intensityLevel: Int get() = intensity
    val hasPulseFlag: Boolean get() = pulseFlag
    override fun isActive(): Boolean = isEnabled

    fun setPulseFlag(value: Boolean) { pulseFlag = value }

    fun setColorActive(active: Boolean) {
        if (!supportsColor) { colorActive = false }
        colorActive = active
        refreshIntensity()
        persistSettings()
    }

    fun setColorActiveChecked(active: Boolean) {
        // Only enabling colour is checked; turning it off always passes.
        if (!supportsColor && active) throw PulsatorLightException()
        setColorActive(active)
    }

    /**
     * With persist false the device is updated but the position is not stored.
     */
    fun setColorPosition(pos: Int, persist: Boolean) {
        colorPosition = pos
        refreshIntensity()
        if (!persist) return
        persistSettings()
    }

    fun sendPulse() {
        // Byte 1 goes out only on an active PulsatorFlex connection.
        if (connectionState is PulsatorFlex && isActive()) writeBytes(byteArrayOf(1))
    }

    fun stopOutput() {
        // Non-flex connections stop through sendPulseMode(false), which writes only on a
        // PulsatorConnection.
        if (connectionState is PulsatorFlex) writeBytes(byteArrayOf(0))
        else sendPulseMode(false)
    }

    override fun setCommandBytes(byte1: Byte, byte2: Byte) {
        // byte1 is not read; bit 0 of byte2 or a flex connection sets the flag.
        pulseFlag = (byte2.toInt() and 1) == 1 || isPulsatorFlex
        // The manager's mode wins unless it is None, which falls back to Pulsator.
        setMode(if (deviceBleManager.mode != LightMode.None) deviceBleManager.mode else LightMode.Pulsator)
    }

    fun setBrightnessLevel(value: Int) {
        // Values outside 1..100 are ignored.
        if (1 <= value && value < 101) { brightness = value; refreshIntensity(); persistSettings() }
    }

    fun setIntensity(value: Int) {
        // Values outside 5..100 are ignored.
        if (value in 5..100) { intensity = value; refreshIntensity(); persistSettings() }
    }

    override fun persistSettings() {
        AppPreferences.instance.editor
            .putBoolean("p_active", isEnabled)
            .putInt("p_intensity", intensity)
            .putInt("p_brightness", brightness)
            .putBoolean("p_colorActive", colorActive)
            .putInt("p_colorListPosition", colorPosition)
            .apply()
    }

    override fun setEnabled(enable: Boolean) {
        // Stores the flag but sends nothing to the device.
        super.setEnabled(enable)
        persistSettings()
    }

    fun rgbForMode(): IntArray {
        val arr = IntArray(3)
        // With colour off the result is pure blue, 0,0,255.
        if (!isColorActive) { arr[2] = 0xFF; return arr }
        // Random is resolved here unless the device handles it itself
        val actualColorMode = if (colorPosition != PulsatorColor.Random.value || pulseFlag) colorPosition else (Math.random() * 4).roundToInt()
        // Local Random rounds a value in [0,4), so Green (0) and White (4) each come up 1/8 of the
        // time, and Red, Blue and Purple 1/4 each. With pulseFlag set, Random stays 5, matches no
        // branch and yields 0,0,0.
        when (actualColorMode) {
            PulsatorColor.Green.value -> arr[1] = 0xFF
            PulsatorColor.Red.value -> arr[0] = 0xFF
            PulsatorColor.Blue.value -> arr[2] = 0xFF
            // Purple is half red plus half blue: 128,0,128.
            PulsatorColor.Purple.value -> { arr[0] = 0x80; arr[2] = 0x80 }
            PulsatorColor.White.value -> { arr[0] = 0xC8; arr[1] = 0xFF; arr[2] = 0xFF }
        }
        return arr
    }

    override fun reset() {
        super.reset()
        // A flex device also gets the stop byte after the base reset.
        if (isPulsatorFlex) stopOutput()
    }

    /**
     * Suspends on the write of the command built with true, unlike refreshIntensity, which builds
     * with false and uses writeBytes.
     */
    suspend fun sendFlexPulse() {
        if (connectionState is PulsatorFlex) {
            val cs: BaseConnection = connectionState ?: return
            val pulsatorFlex: PulsatorFlex = cs as PulsatorFlex
            val data: ByteArray = pulsatorFlex.buildCommand(true, this)
            deviceBleManager.writeData(data).suspend()
        }
    }

    fun sendPulseMode(pulse: Boolean) {
        // Flex connections are skipped, and only a PulsatorConnection receives the command.
        if (connectionState is PulsatorFlex) return
        if (connectionState is PulsatorConnection) {
            val pulsatorConnection: PulsatorConnection = connectionState as PulsatorConnection
            val commandBytes = pulsatorConnection.buildCommand(pulse, this)
            writeBytes(commandBytes)
        }
    }

    /**
     * Position 0 and any unknown position, such as 7, give Green.
     */
    fun colorName(position: Int): String = when (position) {
        PulsatorColor.Red.value -> "Red"
        PulsatorColor.Blue.value -> "Blue"
        PulsatorColor.Purple.value -> "Purple"
        PulsatorColor.White.value -> "White"
        PulsatorColor.Random.value -> "Random"
        else -> "Green"
    }

    fun refreshIntensity() {
        // Only flex connections receive the settings; with any other connection this does nothing.
        if (isPulsatorFlex && connectionState is PulsatorFlex) {
            val pulsatorFlex: PulsatorFlex = connectionState as PulsatorFlex
            val commandBytes: ByteArray = pulsatorFlex.buildCommand(false, this)
            writeBytes(commandBytes)
        }
    }
}
