/*
 * Keeps the settings of a single light tube device and turns them into writes over its connection.
 * Brightness, LED mode, colour and the enabled flag are read from preferences under lt_ keys at
 * start-up. Each setter stores them again through persistSettings and then calls syncHardware,
 * which encodes an intensity taken from DeviceScheduler. What is sent depends on the runtime type
 * of connectionState: LedFrame connections get single-byte commands and count as flex,
 * DrabeViaStatus connections get a zero intensity before each new one, and only a
 * DrabeViaConnection turns an intensity into bytes. setCommandBytes decides featureEnabled, which
 * gates effect levels above 0.
 */
package app.light

import android.graphics.Color
import app.bluetooth.AppPreferences
import app.errors.ChaosModeException
import app.errors.DrabeViaWidthException
import app.cyvivex.DeviceScheduler
import app.cyvivex.LedController
import app.drabevia.protocol.LightProtocol as BaseConnection
import app.drabevia.protocol.LedFrame
import app.drabevia.protocol.ProtocolEncoder as DrabeViaConnection
import app.drabevia.protocol.ExtendedPulsatorProtocol as DrabeViaStatus // the tube with a status characteristic
import app.requests.suspend

object DrabeVia : BaseLightDevice() {
    @JvmField val instance = this
    enum class LedMode(val value: Int) { Sweep(0), Blink(1), Chaos(2) }
    enum class DrabeViaColor(val rgb: String) {
        Random("0,0,0"),
        Red("255,0,0"),
        Yellow("255,255,0"),
        Orange("255,64,0"),
        Green("0,255,0"),
        Cyan("0,255,64"),
        Blue("0,0,255"),
        Magenta("255,0,255"),
        White("255,255,255");

        companion object {
            /**
             * Unknown strings fall back to Green, so a missing preference read as the empty string
             * gives Green.
             */
            fun fromRgb(rgb: String): DrabeViaColor = entries.firstOrNull { it.rgb == rgb } ?: Green
            /**
             * Returns colours in declaration order and never Random: 8 arrays when excludeRed is
             * false, 7 when it is true.
             */
            fun colorsFor(excludeRed: Boolean): ArrayList<IntArray> = ArrayList<IntArray>().also { result ->
                for (drabeViaColor: DrabeViaColor in entries)
                    if ((!excludeRed || drabeViaColor != Red) && drabeViaColor != Random) result.add(DrabeVia.toColorArray(drabeViaColor))
            }
        }
    }

    /**
     * 0x4B is 75; brightness stays within 5..100 both here and in setBrightness.
     */
    private var brightness: Int = 0x4B
    private var ledMode: LedMode = LedMode.Sweep
    private var color: DrabeViaColor = DrabeViaColor.Green
    private var featureEnabled: Boolean = false
    /**
     * Effect level 0..5, held at 0 while the LED mode is Chaos.
     */
    private var effectLevel: Int = 0

    init {
        setName("Light Tube")
        val prefs = AppPreferences.preferences
        // The flag only: setEnabled would persist the defaults over the settings not read yet.
        setEnabledFlag(prefs.getBoolean("lt_mActive", false))
        deviceAddress = prefs.getString("lt_mAddress", "") ?: ""
        brightness = prefs.getInt("lt_mBrightness", brightness)
        // A stored value out of range, such as 3 or 101, resets to 75.
        if (5 > brightness || brightness >= 101) { brightness = 0x4B }
        // Only Blink is restored; any other stored value loads as Sweep.
        ledMode = if (prefs.getInt("lt_mLedMode", 0) == LedMode.Blink.value) LedMode.Blink else LedMode.Sweep
        color = DrabeViaColor.fromRgb(prefs.getString("lt_mColor", "") ?: "")
        // This key has no lt_ prefix and defaults to 15.
        state = prefs.getInt("mSpeed", 15)
    }

    val isFlexConnected: Boolean get() = isConnected && connectionState is LedFrame
    val isSpeedCapable: Boolean get() = isConnected && connectionState is DrabeViaStatus
    override fun isActive(): Boolean = isEnabled
    val isFlexMode: Boolean get() = isFlexConnected && mode == LightMode.DrabeViaFlex
    val isFeatureEnabled: Boolean get() = featureEnabled
    /**
     * Only a device in DrabeViaFlex mode on a LedFrame connection can be known, by finding its
     * firmware revision in the supported list.
     */
    val isKnownDevice: Boolean get() = if (isFlexMode) LedFrame.commands.supportedVersions.contains(firmwareRevision) else false
    override val connectionKeyPrefix: String = "lt"
    val currentBrightness: Int get() = brightness

    /**
     * Orange and Cyan use display values that differ from their rgb strings (255,64,0 and
     * 0,255,64); the other colours use the parsed strings, so Random shows as black.
     */
    val colorRgb: Int get() = when (color) {
        DrabeViaColor.Orange -> Color.rgb(0xFF, 0x80, 0x00)
        DrabeViaColor.Cyan -> Color.rgb(0x00, 0xBF, 0xBF)
        else -> { val c = colorArray; Color.rgb(c[0], c[1], c[2]) }
    }

    /**
     * A positive level reads as 0 while the feature is off: 3 with featureEnabled false gives 0.
     */
    val effectiveLevel: Int get() = if (0 < effectLevel && !featureEnabled) 0 else effectLevel
    val colorIndex: Int get() = colorIndex(color)

    /**
     * Out-of-range indices, such as -1 or 9, give Green.
     */
    fun colorFromIndex(value: Int): DrabeViaColor = DrabeViaColor.entries.getOrElse(value) { DrabeViaColor.Green }

    /**
     * Black while inactive. For Random, allowBlack true returns 0,0,0, while false picks one of
     * the 8 non-Random colours, Red included, anew on each call.
     */
    fun rgbValues(allowBlack: Boolean): IntArray {
        if (brightness == 0 || !isActive()) return intArrayOf(0, 0, 0)
        val selected: IntArray = colorArray
        // An all-zero color (Random) picks one of the other colors unless black is allowed
        if (allowBlack || selected[0] + selected[1] + selected[2] != 0) return selected
        return DrabeViaColor.colorsFor(false).random()
    }

    /**
     * Writes the frames in list order, calling suspend() on each write before starting the next.
     */
    suspend fun sendBatch(frames: List<ByteArray>) {
        for (bytes: ByteArray in frames) { deviceBleManager.writeData(bytes).suspend() }
    }

    fun sendBytes(bytes: ByteArray) = writeBytes(bytes)

    /**
     * On a LedFrame connection the byte 0 goes out first; the zero intensity that follows only
     * produces bytes on a DrabeViaConnection.
     */
    fun turnOff() {
        if (connectionState is LedFrame) { writeBytes(byteArrayOf(0)) }
        sendIntensityCommand(0)
    }

    /**
     * Any other connection type, or none, makes this a silent no-op.
     */
    fun sendIntensityCommand(intensity: Int) {
        if (connectionState is DrabeViaConnection) {
            val drabeViaConnection = connectionState as DrabeViaConnection
            val commandArray: ByteArray = drabeViaConnection.encode(intensity, this)
            writeBytes(commandArray)
        }
    }

    /**
     * On a DrabeViaStatus connection a zero precedes the new value: applySpeed(20) sends
     * encode(0), then encode(20).
     */
    fun applySpeed(intensity: Int) {
        if (isSpeedCapable) { sendIntensityCommand(0) }
        sendIntensityCommand(intensity)
    }

    fun ensureOff() {
        // Turns off only when the connection is neither DrabeViaStatus nor LedFrame, a null
        // connection included.
        if (connectionState !is DrabeViaStatus && connectionState !is LedFrame) { turnOff() }
    }

    fun syncHardware() {
        val scheduler: DeviceScheduler = DeviceScheduler
        // While the scheduler runs, the intensity is the base duration for its base value;
        // otherwise it is 0.
        sendIntensityCommand(if (scheduler.isRunning()) scheduler.getBaseDuration(scheduler.baseValue) else 0)
    }

    fun setBrightness(value: Int) {
        // Values outside 5..100 are ignored, with nothing stored or sent.
        if (5 <= value && value < 101) { brightness = value; persistSettings(); syncHardware() }
    }

    fun setColor(drabeViaColor: DrabeViaColor) { color = drabeViaColor; persistSettings(); syncHardware() }

    fun setLedMode(mode: LedMode) {
        // The check runs before any state changes, so a rejected Chaos leaves the mode and effect
        // level untouched.
        if (!isFlexConnected && mode == LedMode.Chaos) throw ChaosModeException()
        // Entering Chaos zeroes the effect level and leaving Chaos resets LedController; switching
        // between Sweep and Blink does neither.
        if (mode == LedMode.Chaos) { effectLevel = 0 }
        else if (ledMode == LedMode.Chaos) { LedController.reset() }
        ledMode = mode
        persistSettings()
        syncHardware()
    }

    fun getLedMode(): LedMode {
        // Once connected without flex, a Chaos mode is demoted to Sweep in memory only.
        if (isConnected && !isFlexConnected && ledMode == LedMode.Chaos) ledMode = LedMode.Sweep
        return ledMode
    }

    fun setEffectLevel(value: Int) {
        // Repeated or out-of-range values are ignored. A positive level throws while the feature
        // is off and is stored as 0 in Chaos; while the scheduler runs, the new level is not sent
        // here.
        if (effectLevel != value && value >= 0 && value < 6) {
            if (0 < value && !featureEnabled) throw DrabeViaWidthException()
            effectLevel = if (0 < value && ledMode == LedMode.Chaos) 0 else value
            if (!DeviceScheduler.isRunning()) syncHardware()
        }
    }

    fun applyActiveStateLt() {
        // Non-flex connections resync the intensity; a flex connection gets byte 1 only while
        // active, otherwise nothing.
        if (!isFlexConnected) { syncHardware() }
        else if (isFlexConnected && isActive()) writeBytes(byteArrayOf(1))
    }

    suspend fun queryStatus() {
        // Runs only for an active device on a LedFrame connection and suspends on the write of the
        // value 0xA, encoded through that connection.
        if (connectionState is LedFrame && isActive()) {
            val cs: BaseConnection = connectionState ?: return
            val drabeViaConnection = cs as DrabeViaConnection
            val commandArray: ByteArray = drabeViaConnection.encode(0xA, this)
            deviceBleManager.writeData(commandArray).suspend()
        }
    }

    override fun setCommandBytes(byte1: Byte, byte2: Byte) {
        // byte1 is not read. On non-flex connections bit 0 of byte2 decides: 0x03 gives true, 0x02
        // false; flex connections always enable the feature.
        featureEnabled = isFlexConnected || (byte2.toInt() and 1) == 1
        // Non-flex connections get DrabeViaFlex mode. Flex connections take the manager's mode.
        setMode(if (!isFlexConnected) LightMode.DrabeViaFlex else deviceBleManager.mode)
    }

    override fun setEnabled(enable: Boolean) {
        // Bytes go out only when the flag changes on a flex connection: byte 0 if the scheduler
        // runs, else byte 2 when enabling; disabling while the scheduler is stopped sends nothing.
        if (isEnabled != enable && isFlexConnected) {
            if (DeviceScheduler.isRunning()) { sendBytes(byteArrayOf(0)) }
            else if (enable) sendBytes(byteArrayOf(2))
        }
        super.setEnabled(enable)
        persistSettings()
        syncHardware()
    }

    /**
     * Chaos is written with Sweep's value, so it never outlives a restart.
     */
    override fun persistSettings() {
        AppPreferences.instance.editor
            .putBoolean("lt_mActive", isEnabled)
            .putString("lt_mAddress", deviceAddress)
            .putInt("lt_mBrightness", brightness)
            .putInt("lt_mLedMode", (if (ledMode == LedMode.Blink) ledMode else LedMode.Sweep).value)
            .putString("lt_mColor", color.rgb)
            .putInt("mSpeed", state)
            .apply()
    }

    fun toColorArray(drabeViaColor: DrabeViaColor): IntArray {
        // Splits "255,64,0" into 255, 64, 0; a string without exactly three parts gives black, and
        // Random parses to 0,0,0.
        val parts: List<String> = drabeViaColor.rgb.split(",")
        return if (parts.size == 3) intArrayOf(parts[0].toInt(), parts[1].toInt(), parts[2].toInt()) else intArrayOf(0, 0, 0)
    }

    private val colorArray: IntArray get() = toColorArray(color)

    /**
     * Gives the position in declaration order: Green is 4.
     */
    private fun colorIndex(drabeViaColor: DrabeViaColor): Int = DrabeViaColor.entries.indexOf(drabeViaColor).let { index -> if (index < 0) 2 else index }
}
