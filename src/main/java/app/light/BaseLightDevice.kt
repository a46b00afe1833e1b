/*
 * Tracks one BLE light's connection lifecycle and passes its state to registered listeners.
 * initialize creates the BluetoothDeviceManager and registers this object as both its connection
 * observer and its listener, so it must run before any member that reads deviceBleManager.
 * Connection callbacks update sessionReady, lastConnectTime and the command bytes, then report
 * through notifyListeners with a Boolean, a status string or a DeviceError. The disconnecting flag
 * links disconnect() to getDisconnectReason so that a requested disconnect produces no error.
 */
package app.light

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import app.bluetooth.AppPreferences
import app.bluetooth.DeviceScanner.INSTANCE as DeviceScanner
import no.nordicsemi.android.ble.observer.ConnectionObserver
import app.events.DeviceError
import app.cyvivex.LedController
import app.cyvivex.ProfileStore.INSTANCE as ProfileStore
import app.drabevia.protocol.PulsatorFlex
import app.drabevia.protocol.LedFrame
import app.drabevia.protocol.ChromaProtocol
import app.drabevia.protocol.PulsatorProtocol
import app.requests.suspend
import kotlinx.coroutines.launch

// Abstract base for BLE light devices.
// Handles connect/disconnect callbacks and notifies listeners of state changes.
abstract class BaseLightDevice : BaseDevice(), ConnectionObserver, ProfileListener {
  /**
   * lateinit: any getter below throws if it is read before initialize has run.
   */
  protected lateinit var deviceBleManager: BluetoothDeviceManager
  /**
   * Prefix for the preferences key that connectionClassName reads.
   */
  abstract val connectionKeyPrefix: String

  /**
   * An empty string means no device is bound; bindDevice sets it and forgetConnection clears it.
   */
  var deviceAddress: String = ""
    protected set
  /**
   * Zero while not connected; set to wall-clock milliseconds once a session is set up.
   */
  private var lastConnectTime: Long = 0

  open val isConnected: Boolean
    get() = deviceBleManager.isConnected
  var sessionReady = false
    private set
  /**
   * Set while a disconnect was requested here or reported by the peer, so a REASON_SUCCESS
   * disconnect is not reported as an error.
   */
  private var disconnecting = false

  val batteryLevel: Int get() = deviceBleManager.batteryLevel
  val batteryStatus: String get() = deviceBleManager.status
  val bluetoothDevice: BluetoothDevice? get() = deviceBleManager.bluetoothDevice
  val firmwareRevision: String get() = deviceBleManager.firmwareRevision
  val versionInfo: String get() = deviceBleManager.versionInfo
  val connectionState get() = deviceBleManager.profile
  val mode: LightMode get() = deviceBleManager.mode
  val isCharging: Boolean
    get() {
      // True for the charging statuses parseData sets: "Battery charging N%" and "Fully charged N%".
      return batteryStatus.contains("charging") || batteryStatus.contains("charged")
    }

  val hasDeviceAddress: Boolean
    get() = deviceAddress.isNotEmpty()

  /**
   * Does nothing while connected unless everything is true. For example, forgetConnection(true)
   * clears and persists the binding even during a live link.
   */
  fun forgetConnection(everything: Boolean = false) {
    if (!isConnected || everything) {
      deviceAddress = ""
      isEnabled = false
      lastConnectTime = 0
      persistSettings()
    }
  }

  /**
   * Plain substring checks; the default "empty" matches neither version.
   */
  val isVersion1: Boolean get() = connectionClassName.contains("v1")
  val isVersion2: Boolean get() = connectionClassName.contains("v2")
  val connectionClassName: String
  get() {
    val key = connectionKeyPrefix + "_connectionClassName"
    // "empty" is returned when the key is absent, and "?" only when getString yields null.
    return AppPreferences.instance.preferences.getString(key, "empty") ?: "?"
  }

  fun initialize(context: Context) {
    deviceBleManager = BluetoothDeviceManager(context)
    deviceBleManager.setConnectionObserver(this)
    deviceBleManager.setListener(this)
  }

  /**
   * Payloads seen here are a Boolean for the connection, the strings "waitForSession",
   * "isReadyForSession" and "found", a DeviceError, or null for an update.
   */
  protected fun notifyListeners(data: Any? = null) = updateDelegates(data)

  // Clears the session state and the command bytes.
  private fun resetConnection() {
    sessionReady = false
    lastConnectTime = 0
    setCommandBytes(0, 0)
  }

  private fun onConnectionChanged(connected: Boolean) {
    notifyListeners(connected)
    if (connected) {
      // Pending profile settings are applied only on connect, never on disconnect.
      ProfileStore.applyPendingSettings()
    }
  }

  override fun onDeviceConnecting(device: BluetoothDevice) {
  }

  // ConnectionObserver's "ready": services, profile and the first status packet are known by now.
  override fun onDeviceReady(device: BluetoothDevice) {
    // The command bytes are set before any session work, so the branches below run with the
    // current version.
    setCommandBytes(deviceBleManager.versionMajor, deviceBleManager.versionMinor)
    if (deviceBleManager.profile is LedFrame) {
      notifyListeners("waitForSession")
      // Listeners get "waitForSession" right away and "isReadyForSession" later from this
      // coroutine.
      DeviceScanner.scope.launch {
        sessionReady = false
        try {
          LedController.preloadAll()
          DrabeVia.sendBatch(LedFrame.commands.buildColorFrames() as List<ByteArray>)
        } catch (e: Exception) {
          // Failures are ignored; the session is marked ready regardless.
        }
        sessionReady = true
        notifyListeners("isReadyForSession")
      }
    } else if (deviceBleManager.profile is PulsatorProtocol) {
      notifyListeners("waitForSession")
      DeviceScanner.scope.launch {
        sessionReady = false
        sessionReady = true
        notifyListeners("isReadyForSession")
      }
    } else if (deviceBleManager.profile is PulsatorFlex || deviceBleManager.profile is ChromaProtocol) {
      // This branch also reports the connection inside the coroutine and returns, so here
      // "isReadyForSession" comes before the connected notification.
      notifyListeners("waitForSession")
      DeviceScanner.scope.launch {
        sessionReady = false
        // Two bytes are written and the coroutine waits for the write to finish, then waits 500 ms
        // more before marking the session ready.
        deviceBleManager.writeData(byteArrayOf(0x3f, 0x3f)).suspend()
        Thread.sleep(500)
        sessionReady = true
        notifyListeners("isReadyForSession")
        lastConnectTime = System.currentTimeMillis()
        onConnectionChanged(true)
      }
      return
    } else {
      // Other profiles are ready at once and send no session strings.
      sessionReady = true
    }
    // For LedFrame and PulsatorProtocol this runs before the launched coroutine sets sessionReady, so
    // listeners hear "connected" ahead of "isReadyForSession".
    lastConnectTime = System.currentTimeMillis()
    onConnectionChanged(true)
  }

  override fun onDeviceDisconnecting(device: BluetoothDevice) {
    disconnecting = true
  }

  override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
    // State is reset before listeners hear false. The disconnecting flag is cleared last because
    // getDisconnectReason reads it.
    resetConnection()
    onConnectionChanged(false)
    val reasonText = getDisconnectReason(reason)
    if (reasonText != null) {
      notifyListeners(DeviceError(reasonText, this))
    }
    disconnecting = false
  }

  // Link up only; the device counts as connected once ready.
  override fun onDeviceConnected(device: BluetoothDevice) {
  }

  /**
   * Handled like a disconnect, but the disconnecting flag is left as it is.
   */
  override fun onDeviceFailedToConnect(device: BluetoothDevice, error: Int) {
    resetConnection()
    onConnectionChanged(false)
    val msg = getDisconnectReason(error)
    if (msg != null) {
      notifyListeners(DeviceError(msg, this))
    }
  }

  /**
   * Applies the two command bytes reported by the device manager.
   *
   * @param major First command byte.
   * @param minor Second command byte.
   */
  protected abstract fun setCommandBytes(major: Byte, minor: Byte)

  // Disconnection reason codes for logging and error notification
  private fun getDisconnectReason(reason: Int): String? {
    // REASON_SUCCESS gives null (no DeviceError) while disconnecting is true and "Reason lost
    // connection" otherwise; codes not listed also give null.
    return if (reason == ConnectionObserver.REASON_UNKNOWN) {
      "Reason unknown"
    } else if (reason == ConnectionObserver.REASON_SUCCESS) {
      if (disconnecting) {
        null
      } else {
        "Reason lost connection"
      }
    } else if (reason == ConnectionObserver.REASON_TERMINATE_LOCAL_HOST) {
      "Reason terminate local host"
    } else if (reason == ConnectionObserver.REASON_TERMINATE_PEER_USER) {
      "Reason terminate peer user"
    } else if (reason == ConnectionObserver.REASON_LINK_LOSS) {
      "Reason link loss"
    } else if (reason == ConnectionObserver.REASON_NOT_SUPPORTED) {
      "Reason not supported"
    } else if (reason == ConnectionObserver.REASON_CANCELLED) {
      "Reason cancelled"
    } else if (reason == ConnectionObserver.REASON_TIMEOUT) {
      "Reason timeout"
    } else {
      null
    }
  }

  /**
   * A device that is not connected and not enabled gives "0 / false".
   */
  fun describeConnection(): String {
    return lastConnectTime.toString() + " / " + isEnabled
  }

  /**
   * Re-applies the command bytes and notifies listeners.
   */
  override fun onUpdated() {
    // The command bytes are re-read from the manager on every update, not only when the device
    // becomes ready.
    setCommandBytes(deviceBleManager.versionMajor, deviceBleManager.versionMinor)
    notifyUpdated()
  }

  /**
   * Notifies listeners that the device was found.
   */
  fun notifyFound() {
    notifyListeners("found")
  }

  /**
   * Notifies listeners without an argument.
   */
  private fun notifyUpdated() {
    notifyListeners()
  }

  /**
   * Bind a known device to this class.
   *
   * Does nothing while a device is connected.
   *
   * @param device DeviceInfo object to bind.
   */
  fun bindDevice(device: DeviceInfo) {
    // Binding is refused while connected, so the stored address cannot change under a live link.
    if (!isConnected) {
      deviceAddress = device.address
      isEnabled = true
      persistSettings()
    }
  }

  fun connectDevice(device: BluetoothDevice) {
    // The connect request is retried up to 4 times 300 ms apart, without autoConnect, with a 10 s
    // timeout. Any exception resets state and tells listeners false.
    DeviceScanner.scope.launch {
      try {
        deviceBleManager.connect(device)
            .retry(4, 300)
            .useAutoConnect(false)
            .timeout(10000)
            .suspend()
      } catch (e: Exception) {
        resetConnection()
        onConnectionChanged(false)
        Log.e("EMDR-app", "failed connect reason ${e.message} - $e")
      }
    }
  }

  protected fun writeBytes(bytes: ByteArray) {
    // Fire-and-forget: the caller does not wait for the write and gets no error from it.
    DeviceScanner.scope.launch {
      deviceBleManager.writeData(bytes).suspend()
    }
  }

  fun disconnect() {
    // The flag is set before the request is queued so the resulting disconnect callback is treated
    // as requested.
    disconnecting = true
    deviceBleManager.disconnect().enqueue()
  }

  fun setMode(mode: LightMode) {
    deviceBleManager.setMode(mode)
  }

  /**
   * Each mode carries an integer code; None uses -1.
   */
  enum class LightMode(private val code: Int) {
    None(-1),
    DrabeVia(1),
    Pulsator(2),
    DrabeViaFixed(10),
    DrabeViaFlex(11),
    PulsatorFlex(12);
  }
}
