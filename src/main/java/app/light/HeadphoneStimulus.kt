/*
 * Drives left and right sound cues for a stimulus through SoundPlayer and reports the Bluetooth
 * audio outputs that AudioManager sees. Settings come from preferences under headphone_ keys at
 * start-up. init(context) must run before any output query: until then the Bluetooth checks return
 * false, and getName dereferences a null AudioManager with !!. applyActiveState turns each
 * activity change into right or left playback, or in sound mode 1 into a batch of randomly timed
 * events that release cancels.
 */
package app.light

import android.content.Context
import android.net.Uri
import android.media.AudioDeviceInfo
import android.media.AudioManager
import app.bluetooth.AppPreferences
import app.bluetooth.SoundPlayer
import app.cyvivex.SyncTimingController
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToLong

object HeadphoneStimulus : BaseDevice() {
    @JvmField val instance = this
    private var audioManager: AudioManager? = null
    var displayName: String = ""
        private set
    var soundMode: Int = 0
        private set
    var sound: Int = 10
        private set
    var selectedUri: Uri? = null
        private set
    private var soundPlayer = SoundPlayer()
    private var randomTimer: Timer? = null

    init {
        val prefs = AppPreferences.preferences
        // The flag only: setEnabled would persist the defaults over the settings not read yet.
        setEnabledFlag(prefs.getBoolean("headphone_mActive", false))
        soundMode = prefs.getInt("headphone_mSoundMode", 0)
        sound = prefs.getInt("headphone_mSound", 10)
        soundPlayer = SoundPlayer()
    }

    fun isBluetoothConnected(): Boolean {
        val am = audioManager ?: return false
        return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            // Any of three output device types counts here, while isA2dpConnected and name look
            // only at A2DP.
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
        }
    }

    fun isA2dpConnected(): Boolean {
        val am = audioManager ?: return false
        return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
    }

    override fun getName(): String {
            val am = audioManager!!
            return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
                ?.let { "${it.productName}" } ?: ""
        }

    fun release() {
        // Cancelling drops every pending random event, and clearing the field makes
        // isRandomTimerActive false.
        randomTimer?.cancel()
        randomTimer = null
        soundPlayer.pauseMusic()
    }

    fun init(context: Context) {
        // Runs once: later calls return without reloading the sound.
        if (audioManager != null) return
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        soundPlayer.init(context)
        soundPlayer.selectSound(context, sound)
    }

    fun applyActiveState(active: Boolean) {
        if (!isActive()) return
        // In every mode but 1, active plays right and inactive plays left. Mode 1 schedules
        // random toggling when inactive and does nothing when active.
        if (soundMode != 1) {
            if (active) soundPlayer.playRight() else soundPlayer.playLeft()
        } else if (!active) {
            scheduleRandomSound()
        }
    }

    // Spreads randomly timed sound events over the period, one per 350-450 ms interval
    private fun scheduleRandomSound() {
        val remainingMs = SyncTimingController.INSTANCE.getScaledPosition()
        val intervalMs = 350 + (Math.random() * 100).roundToLong()
        // With 2000 ms remaining and a 400 ms interval there are 5 periods; a remainder of one
        // interval or less gives 1.
        val totalPeriods = if (remainingMs > intervalMs) remainingMs / intervalMs else 1L
        // The previous batch is cancelled first, so only one batch is pending at a time.
        randomTimer?.cancel()
        // The tasks run on a non-daemon timer thread.
        randomTimer = Timer("RandomSoundTimer", false)
        for (i in 1..totalPeriods) {
            val rootTime = remainingMs / totalPeriods
            // Event i lands in ((i-1)·rootTime, i·rootTime], so with a rootTime of 400 the third
            // event falls after 800 and by 1200 ms.
            val delay = (rootTime * i - Math.random() * rootTime).toLong()
            randomTimer?.schedule(RandomSoundTask(), delay)
        }
    }

    private class RandomSoundTask : TimerTask() {
        /**
         * Runs on the timer thread, not the caller's.
         */
        override fun run() {
            // Each event plays right or left with even odds, independently of the others.
            if (Math.random() >= 0.5) soundPlayer.playRight() else soundPlayer.playLeft()
        }
    }

    /**
     * Stays true after every event has fired, until release clears the timer.
     */
    fun isRandomTimerActive() = randomTimer != null

    fun playEffect() = soundPlayer.playEffect()

    fun changeSound(context: Context, vol: Int) {
        // Choosing the current id again changes nothing; any other id clears the custom name and
        // uri.
        if (sound == vol) return
        displayName = ""
        selectedUri = null
        sound = vol
        soundPlayer.selectSound(context, vol)
        // 14 marks a user-selected custom sound
        if (vol != 14) persistSettings()
    }

    /**
     * Sets the id only, with nothing loaded or stored.
     */
    fun setSound(vol: Int) { sound = vol }

    fun setSoundMode(mode: Int) {
        // Stores only when the mode actually changes.
        if (soundMode == mode) return
        soundMode = mode
        persistSettings()
    }

    fun selectCustomSound(context: Context, uri: Uri, name: String) {
        // A successful load selects the custom sound in memory only; neither the id, the uri nor
        // the name is stored.
        if (soundPlayer.loadMusic(context, uri)) {
            selectedUri = uri
            sound = 14
            displayName = name
        } else {
            changeSound(context, sound)
        }
    }

    override fun persistSettings() {
        AppPreferences.instance.editor
            .putBoolean("headphone_mActive", isEnabled)
            .putInt("headphone_mSoundMode", soundMode)
            .putInt("headphone_mSound", sound)
            .apply()
    }
}
