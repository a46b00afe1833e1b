/*
 * Sets up the app process. It hands DeviceScanner the system Bluetooth manager and initializes the
 * scheduler, preferences and device singletons with the application context. It then registers a
 * process lifecycle observer and itself for activity callbacks. Only resumes are acted on: the
 * first resumed MainActivity is told a connection is pending, and device events are suppressed
 * while UpdateDeviceActivity is in front.
 */
package nl.dradato.emdr_kit

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import app.bluetooth.AppPreferences
import app.bluetooth.DeviceScanner
import app.cyvivex.DeviceScheduler
import app.light.DeviceEventHub
import app.light.HeadphoneStimulus
import app.light.DrabeVia
import app.light.PulsatorOneDevice
import app.light.PulsatorTwoDevice
import nl.dradato.emdr_kit.library.AppLifecycleObserver

class EMDRApplication : Application(), Application.ActivityLifecycleCallbacks {

    /**
     * Set on every resume and never cleared, since the other callbacks are empty.
     */
    private var currentActivity: Activity? = null

    override fun onCreate() {
        super.onCreate()

        DeviceScanner.INSTANCE.setBluetoothManager(getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)

        DeviceScheduler.initialize(this)
        AppPreferences.initPreferences(this)
        DrabeVia.initialize(this)
        PulsatorOneDevice.INSTANCE.initialize(this)
        PulsatorTwoDevice.INSTANCE.initialize(this)
        HeadphoneStimulus.init(this)

        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver())
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        // Only on the first resumed activity of the process
        if (currentActivity == null && activity is MainActivity) {
            activity.setConnectPending()
        }

        // Set on each resume, so moving from the update screen to any other activity lifts the
        // suppression.
        DeviceEventHub.INSTANCE.setSuppressed(activity is UpdateDeviceActivity)
        currentActivity = activity
    }
}
