/*
 * Only logs: it keeps no state and changes nothing, so the two Log.d calls under the tag EMDR-app
 * are its whole effect, each made when its owner starts or stops.
 */
package nl.dradato.emdr_kit.library

import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

// Watches the whole process (EMDRApplication registers it with ProcessLifecycleOwner) and logs
// when the app comes to the foreground or goes to the background.
class AppLifecycleObserver : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        Log.d("EMDR-app", "App in foreground")
    }

    override fun onStop(owner: LifecycleOwner) {
        Log.d("EMDR-app", "App in background")
    }
}
