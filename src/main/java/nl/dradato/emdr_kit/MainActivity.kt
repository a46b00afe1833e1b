/*
 * Main session screen: it checks for Bluetooth LE support, loads profiles, wires the drawer, the
 * speed slider, the start/stop and interrupt buttons, and registers itself with DeviceEventHub as
 * the device state listener. Device events and the periodic onUpdate calls feed refreshUi,
 * updateStartButton and the LED preview methods, which run on the UI thread. Those methods redraw
 * battery, LED, pulsator and headphone icons from the shared singletons DrabeVia, the two pulsator
 * devices and DeviceScheduler. On every resume, navigateToStartupScreen chooses between the
 * welcome screen, the what's-new screen, a permission request or a pending reconnect.
 * onActivityResult matches the ActivityRequest codes to turn child screen results into connect or
 * permission actions.
 */
package nl.dradato.emdr_kit

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationSet
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.databinding.DataBindingUtil
import app.bluetooth.AppPreferences
import app.bluetooth.ConnectionManager.instance as ConnectionManager
import app.bluetooth.DeviceScanner.INSTANCE as DeviceScanner
import app.databinding.MainBinding
import app.events.DeviceError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.cyvivex.DeviceScheduler
import app.cyvivex.LedController
import app.cyvivex.ProfileStore.INSTANCE as ProfileStore
import app.cyvivex.ThresholdSettings
import app.light.BaseDevice
import app.light.BaseLightDevice
import app.light.DeviceEventHub.INSTANCE as DeviceEventHub
import app.light.HeadphoneStimulus
import app.light.DrabeVia
import app.light.PulsatorOneDevice.INSTANCE as PulsatorOneDevice
import app.light.PulsatorTwoDevice.INSTANCE as PulsatorTwoDevice
import nl.dradato.emdr_kit.view.SliderBar
import app.ui.TimerActivity

/**
 * Implementing BaseDevice.StateListener lets DeviceEventHub deliver device changes to
 * onDeviceEvent once onCreate has registered this activity.
 */
class MainActivity : TimerActivity(), BaseDevice.StateListener {

    /**
     * Request codes for the screens started for a result; onActivityResult tells results apart
     * only by these values. They must stay distinct from each other and from the literal 102 that
     * onActivityResult checks first.
     */
    enum class ActivityRequest(val code: Int) {
        Welcome(10),
        Intro(15),
        SetLimiter(90),
        Connect(20),
        DrabeViaSettings(30),
        PulsatorsSettings(40),
        HeadphoneSettings(50)
    }

    private lateinit var binding: MainBinding
    private lateinit var drawerToggle: ActionBarDrawerToggle
    private lateinit var adapterLeft: DrawerMenuAdapter
    private lateinit var ledSimulatorBackground: ShapeDrawable
    /**
     * Set by setConnectPending and consumed at most once by showPendingConnectDialog, which runs
     * reconnectAll and clears the flag on a later resume when permissions are present.
     */
    private var connectPending = false
    /**
     * Last DeviceScheduler.tick that started an LED animation. updateStartButton resets it to -1
     * whenever the scheduler is idle, so the first tick of the next run starts a new animation.
     */
    private var lastLedPosition = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)

        // Without BLE the activity shows a toast and finishes before any binding listener, adapter
        // or drawer toggle is set up.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Profiles are loaded before any view reads the scheduler or device state.
        ProfileStore.loadProfiles()

        // One ShapeDrawable is the background of every LED preview slot, so a single paint colour
        // change in updateLedSimulator recolours all slots at once.
        val ledSimulatorIconShape = OvalShape()
        ledSimulatorBackground = ShapeDrawable(ledSimulatorIconShape)
        ledSimulatorBackground.paint.setColor(Color.WHITE)
        ledSimulatorBackground.paint.setStyle(Paint.Style.FILL)


        // Tekst onderstrepen
        
        binding.listPanel.disclaimerLink.paintFlags = binding.listPanel.disclaimerLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        binding.listPanel.troubleshooterLink.paintFlags = binding.listPanel.troubleshooterLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        binding.listPanel.websiteLink.paintFlags = binding.listPanel.websiteLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        setupToolbar("", findViewById<TextView>(R.id.textToolbarTitle))
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar stop button goes through confirmDisconnect, which refuses while a session
        // runs. The toolbar start button only opens the drawer.
        findViewById<Button>(R.id.toolbarStopButton).setOnClickListener { confirmDisconnect() }
        findViewById<Button>(R.id.toolbarStartButton).setOnClickListener { binding.drawerLayout.openDrawer(GravityCompat.START, true) }

        adapterLeft = DrawerMenuAdapter(this)
        binding.listPanel.leftDrawer.adapter = adapterLeft
        // Positions 1 to 3 map to the ConnectType values and 4 opens the headphone screen;
        // position 0 has no action. When permissions are missing, the click only triggers the
        // request and is dropped, so the user has to tap again.
        binding.listPanel.leftDrawer.setOnItemClickListener { _, _, position, _ ->
            if (requestMissingPermissions()) return@setOnItemClickListener
            when (position) {
                1 -> openConnectDevice(ConnectDeviceActivity.ConnectType.DrabeVia.value)
                2 -> openConnectDevice(ConnectDeviceActivity.ConnectType.PulsatorLeft.value)
                3 -> openConnectDevice(ConnectDeviceActivity.ConnectType.PulsatorRight.value)
                4 -> openHeadphoneConnect()
            }
        }
        // The drawer indicator is disabled, so the drawer opens through toolbarStartButton or the
        // no-device dialog rather than a toolbar icon.
        drawerToggle = ActionBarDrawerToggle(this, binding.drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
        drawerToggle.setDrawerIndicatorEnabled(false)
        binding.drawerLayout.setDrawerListener(drawerToggle)


        binding.sliderPanel.valueText.gravity = Gravity.CENTER_HORIZONTAL
        // The slider is zero-based while DrabeVia.state runs from 1 to maxValue. Example: state 5
        // is slider position 4, and position 0 is speed 1.
        binding.sliderPanel.sliderBar.setup(DrabeVia.state - 1, DeviceScheduler.maxValue - 1, object : SliderBar.SliderListener {
            // Reads DrabeVia.state directly, so the label always shows the one-based speed. For
            // example, slider position 4 with maxValue 10 reads "Speed 5 / 10".
            override fun getLabel(): String {
                return "Speed " + DrabeVia.state + " / " + DeviceScheduler.maxValue
            }

            override fun onValueChanged(value: Int) {
                // Converts the zero-based slider position back to the one-based state, so position
                // 0 stores state 1.
                DrabeVia.state = value + 1
            }
        })

        // Drukt de startknop direct, na 500 ms en na 15 s in.
        binding.thirdButton.setOnClickListener { view ->
            view.postDelayed({ binding.secondButton.performClick() }, 0)
            view.postDelayed({ binding.secondButton.performClick() }, 500)
            view.postDelayed({ binding.secondButton.performClick() }, 15000)
        }

        binding.secondButton.setOnClickListener {
            if (requestMissingPermissions()) return@setOnClickListener
            // While a connected light bar is not sessionReady, taps are ignored; in that phase
            // onDeviceEvent shows "Preparing..." through updateStartButton(false).
            if (DrabeVia.isConnected && !DrabeVia.sessionReady) return@setOnClickListener
            val isStart = !DeviceScheduler.isRunning()

            if (isStart) {
                // A start needs at least one device that DeviceEventHub reports active, or an
                // active headphone stimulus; otherwise the user is offered the drawer to connect
                // one.
                if (!DeviceEventHub.isAnyActive() && !HeadphoneStimulus.isActive()) {
                    showNoDeviceDialog()
                    return@setOnClickListener
                }
                
                // The button is disabled so repeated taps cannot launch a second start sequence
                // while the device calls below are still running.
                binding.secondButton.isEnabled = false
                
                // The status query and the two flex pulses run in this order before
                // DeviceScheduler.start. runOnUiThread runs its block at once here because the
                // coroutine is already on the main dispatcher.
                CoroutineScope(Dispatchers.Main).launch {
                    DrabeVia.queryStatus()
                    PulsatorOneDevice.sendFlexPulse()
                    PulsatorTwoDevice.sendFlexPulse()

                    runOnUiThread {
                        DeviceScheduler.start()
                        binding.secondButton.isEnabled = true
                        updateStartButton()
                    }
                }
            } else {
                // The stop path leaves the button disabled with "Wait". Only updateStartButton
                // turns it back into an enabled Start button, and onUpdate calls it on each update
                // once the scheduler is no longer running.
                binding.secondButton.text = "Wait"
                binding.secondButton.isEnabled = false
                DeviceScheduler.halt()
            }
        }
        // The LED run starts at once, while the button stays grey and disabled for 1500 ms. After
        // that, updateStartButton works out its real enabled state and colour again, so it stays
        // off if the session ended meanwhile.
        binding.buttonInterrupt.setOnClickListener {
            binding.buttonInterrupt.isEnabled = false
            binding.buttonInterrupt.setBackgroundColor(Color.GRAY)
            binding.buttonInterrupt.postDelayed({
                binding.buttonInterrupt.isEnabled = true
                updateStartButton()
            }, 1500)
            LedController.startLedRun()
        }

        DeviceEventHub.setListener(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The toggle state is synced after the activity restores its state, as
        // ActionBarDrawerToggle expects.
        drawerToggle.syncState()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle gets the first chance to consume the menu item.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Charging takes priority over level. Otherwise the thresholds are 71 and up, 46 to 70, 31 to
     * 45, 11 to 30, and below 11. For example, level 45 fails the 71 and 46 checks and gets
     * device_battery_20_3_4.
     */
    private fun getBatteryIconRes(device: BaseLightDevice): Int {
        if (device.isCharging) {
            return R.drawable.device_battery_20_cable
        } else if (device.batteryLevel >= 71) {
            return R.drawable.device_battery_20_5_4
        } else if (device.batteryLevel >= 46) {
            return R.drawable.device_battery_20_4_4
        } else if (device.batteryLevel >= 31) {
            return R.drawable.device_battery_20_3_4
        } else if (device.batteryLevel >= 11) {
            return R.drawable.device_battery_20_2_4
        }
        return R.drawable.device_battery_20_1_4
    }

    private fun showPendingConnectDialog() {
        // Does nothing unless setConnectPending ran since the last reconnect, so one request
        // causes one reconnectAll.
        if (!connectPending) return
        ConnectionManager.reconnectAll(this, null)
        connectPending = false
    }

    // Volgorde: eerst welkomstscherm, dan nieuwigheden, anders permissies of herverbinden.
    private fun navigateToStartupScreen() {
        // Only the welcome and what's-new branches reach startActivityForResult. The else branch
        // handles permissions or the pending reconnect and returns. Because onResume calls this
        // method, it is evaluated again each time a child screen closes.
        val request: ActivityRequest
        val intent: Intent
        when {
            AppPreferences.needsVersionUpdate() -> {
                intent = Intent(this, WelcomeActivity::class.java)
                request = ActivityRequest.Welcome
            }
            AppPreferences.migrateVersion() -> {
                intent = Intent(this, WhatsNewActivity::class.java)
                request = ActivityRequest.Intro
            }
            else -> {
                if (DeviceScanner.hasPermissions(this)) {
                    showPendingConnectDialog()
                } else {
                    requestMissingPermissions()
                }
                return
            }
        }
        startActivityForResult(intent, request.code)
    }

    private fun openConnectDevice(deviceType: Int) {
        // Returns silently without permissions; the drawer click handler has already requested
        // them before calling this.
        if (!DeviceScanner.hasPermissions(this)) return
        // Geen nieuw apparaat verbinden tijdens een lopend programma; eerst stoppen.
        if (DeviceScheduler.isRunning()) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("Cannot connect new device during running program, please stop before connecting")
            builder.setPositiveButton("Ok", null)
            builder.show()
            return
        }
        // The "connect_type" extra carries ConnectType.value, and onActivityResult reads the same
        // key from the result intent to choose the device to connect.
        val intent = Intent(this, ConnectDeviceActivity::class.java).also { it.putExtra("connect_type", deviceType) }
        startActivityForResult(intent, ActivityRequest.Connect.code)
    }

    private fun openHeadphoneConnect() {
        // Started without a request code, so onActivityResult never sees a result from the
        // headphone screen.
        startActivity(Intent(this, ConnectHeadphoneActivity::class.java))
    }

    /** Een verbonden, gekend toestel kan een firmware update krijgen. */
    private fun needsFirmwareUpdate(): Boolean {
        // && binds tighter than ||, so each device counts only when it is both connected and
        // known.
        return DrabeVia.isConnected && DrabeVia.isKnownDevice ||
               PulsatorOneDevice.isConnected && PulsatorOneDevice.isKnownDevice ||
               PulsatorTwoDevice.isConnected && PulsatorTwoDevice.isKnownDevice
    }

    /** Reconnect all is mogelijk wanneer minimaal één toestel een bekend adres heeft. */
    private fun hasReconnectableDevice(): Boolean {
        return DrabeVia.hasDeviceAddress ||
               PulsatorOneDevice.hasDeviceAddress ||
               PulsatorTwoDevice.hasDeviceAddress
    }

    fun onClickProfiles(view: View?) {
        // Profiles cannot be opened during a running session; otherwise the drawer closes before
        // the profiles screen starts.
        if (DeviceScheduler.isRunning()) {
            showMessageDialog("Profiles", "The profiles menu can not be opened during a running session.")
            return
        }
        binding.drawerLayout.closeDrawers()
        val intent = Intent(this, ProfilesActivity::class.java)
        startActivity(intent)
    }

    fun onClickWebsite(view: View) {
        val browser = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.acme-pulse.example/"))
        startActivity(browser)
    }

    fun onClickTroubleshooter(view: View) {
        val browser = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.acme-pulse.example/troubleshooter/"))
        startActivity(browser)
    }

    fun onClickDrabeVia(view: View?) {
        // Taps on the device tiles are ignored while the drawer is open. A RESULT_FIRST_USER
        // result from this screen makes onActivityResult open the light bar connect flow.
        if (isDrawerOpen()) {
            return
        }
        val intent = Intent(this, DrabeViaActivity::class.java)
        startActivityForResult(intent, ActivityRequest.DrabeViaSettings.code)
    }

    fun onClickPulsators(view: View?) {
        // Same drawer guard. A RESULT_FIRST_USER result opens the connect flow for whichever
        // pulsator side is still free.
        if (isDrawerOpen()) {
            return
        }
        val intent = Intent(this, PulsatorsActivity::class.java)
        startActivityForResult(intent, ActivityRequest.PulsatorsSettings.code)
    }

    fun onClickHeadphone(view: View?) {
        if (isDrawerOpen()) {
            return
        }
        val intent = Intent(this, HeadphoneActivity::class.java)
        startActivityForResult(intent, ActivityRequest.HeadphoneSettings.code)
    }

    fun onClickSetLimiter(view: View) {
        // The limiter screen cannot be opened during an active session.
        if (DeviceScheduler.isRunning()) {
            showMessageDialog("Active session", "Cannot change the set limiter during an active session. Please stop the session and try again.")
            return
        }
        startActivityForResult(Intent(this, SetLimiterActivity::class.java), ActivityRequest.SetLimiter.code)
    }

    fun onClickReconnectAll(view: View) {
        val bt: Button = findViewById(R.id.reconnectButton)
        // The button has two roles, and the label set in refreshUi decides which one runs, so both
        // texts must match exactly. For a firmware update, the first connected known device in the
        // order light bar, left pulsator, right pulsator is passed to the update screen.
        if (bt.text == "Firmware update") {
            val connectType: ConnectDeviceActivity.ConnectType
            if (DrabeVia.isConnected && DrabeVia.isKnownDevice) {
                connectType = ConnectDeviceActivity.ConnectType.DrabeVia
            } else if (PulsatorOneDevice.isConnected && PulsatorOneDevice.isKnownDevice) {
                connectType = ConnectDeviceActivity.ConnectType.PulsatorLeft
            } else if (PulsatorTwoDevice.isConnected && PulsatorTwoDevice.isKnownDevice) {
                connectType = ConnectDeviceActivity.ConnectType.PulsatorRight
            } else {
                return
            }
            val intent = Intent(this, UpdateDeviceActivity::class.java).also { it.putExtra("connect_type", connectType.value) }
            startActivity(intent)
            return
        }
        // The drawer is closed before reconnectAll so connection progress is not hidden behind it.
        binding.drawerLayout.closeDrawers()
        ConnectionManager.reconnectAll(this, null)
    }

    fun onClickForgetAll(view: View?) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Are you sure you want to disconnect and forget all connections?\nHeadphone is not included. This can be done from the Bluetooth settings of your device.")
        // forgetAllConnections runs only after the user confirms; "No" just closes the dialog.
        builder.setPositiveButton("Yes") { dialog, which -> forgetAllConnections() }
        builder.setNegativeButton("No", null)
        builder.show()
    }

    fun onClickDisclaimer(view: View?) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.acme-pulse.example/en/terms-and-conditions/")))
    }

    private fun isDrawerOpen(): Boolean {
        return binding.drawerLayout.isDrawerOpen(GravityCompat.START)
    }

    /**
     * Returns true when a request had to be made, so each caller aborts its action instead of
     * continuing without permissions.
     */
    private fun requestMissingPermissions(): Boolean {
        if (DeviceScanner.hasPermissions(this)) {
            return false
        }
        DeviceScanner.requestPermissions(this)
        return true
    }

    /**
     * Selects the "Version " prefix in the version line that onResume builds.
     */
    private fun isDebugBuild(): Boolean = true

    private fun showNoDeviceDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("No device(s) connected")
        builder.setMessage("At least one Acme Pulse device should be connected to be able to start an EMDR session.")
        // "Connect" opens the drawer, which lists the devices to connect.
        builder.setPositiveButton("Connect") { dialog, which -> binding.drawerLayout.openDrawer(GravityCompat.START, true) }
        builder.setNegativeButton("Ok", null)
        builder.show()
    }

    private fun confirmDisconnect() {
        // Disconnecting is refused while the scheduler runs; the session must be stopped first.
        if (DeviceScheduler.isRunning()) {
            showMessageDialog("Disconnect not possible", "Please stop the session first before you are able to disconnect.")
            return
        }
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Are you sure you want to disconnect all connections?\nHeadphone is not include in the disconnect. This can be done from the Bluetooth settings of your device.")
        builder.setPositiveButton("Yes") { dialog, which -> disconnectAll() }
        builder.setNegativeButton("No", null)
        builder.show()
    }

    private fun disconnectAll() {
        // The scheduler is cleared before the connections are dropped.
        DeviceScheduler.clear()
        ConnectionManager.disconnectAll(this, null)
    }

    private fun forgetAllConnections() {
        DeviceScheduler.clear()
        // forgetAll gets a callback that redraws the status views and the start button after the
        // connections are forgotten.
        ConnectionManager.forgetAll(this) {
            refreshUi()
            updateStartButton()
        }
    }

    fun setConnectPending() {
        // Marks that a reconnect should run at the next resume, once permissions are granted.
        connectPending = true
    }

    private fun showMessageDialog(title: String, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton("Ok", null)
        builder.show()
    }

    /**
     * Rebuilds every status view from the singleton device and scheduler state. Callers off the UI
     * thread, such as onDeviceEvent, post it with runOnUiThread.
     */
    private fun refreshUi() {
        val settings: ThresholdSettings = ThresholdSettings.INSTANCE

        // The first icon shows whether ThresholdSettings is enabled or blocked.
        binding.iconOne.setImageResource(if (settings.isEnabled) R.drawable.bl else R.drawable.bl_blocked)

        binding.labelFour.setText("")

        // LED
        if (DrabeVia.isConnected && DrabeVia.isFlexConnected && DrabeVia.batteryLevel > 0) {
            binding.iconFour.setImageResource(getBatteryIconRes(DrabeVia))
            binding.iconFour.setVisibility(View.VISIBLE)
        } else {
            binding.iconFour.setVisibility(View.INVISIBLE)
        }

        // Links -> P1
        if (PulsatorOneDevice.isConnected && PulsatorOneDevice.isPulsatorFlex && PulsatorOneDevice.batteryLevel > 0) {
            binding.iconFive.setImageResource(getBatteryIconRes(PulsatorOneDevice))
            binding.iconFive.setVisibility(View.VISIBLE)
            binding.labelSix.setVisibility(View.VISIBLE)

        } else {
            binding.iconFive.setVisibility(View.INVISIBLE)
            binding.labelSix.setVisibility(View.INVISIBLE)
        }

        // Rechts -> P2
        if (PulsatorTwoDevice.isConnected && PulsatorTwoDevice.isPulsatorFlex && PulsatorTwoDevice.batteryLevel > 0) {
            binding.iconSix.setImageResource(getBatteryIconRes(PulsatorTwoDevice))
            binding.iconSix.setVisibility(View.VISIBLE)
            binding.labelSeven.setVisibility(View.VISIBLE)
        } else {
            binding.iconSix.setVisibility(View.INVISIBLE)
            binding.labelSeven.setVisibility(View.INVISIBLE)
        }

        // labelFour is emptied and labelFive hidden on every refresh.
        binding.labelFive.setVisibility(View.INVISIBLE)

        updateTimerView()

        binding.buttonInterrupt.setVisibility(if (DrabeVia.isFlexConnected) View.VISIBLE else View.GONE)

        updateLedSimulatorIcon()

        val left: BaseLightDevice = PulsatorOneDevice
        val right: BaseLightDevice = PulsatorTwoDevice
        // The first matching case wins: both active and connected, then left or right active, then
        // connected-only variants, then both connected but idle, then disconnected. For example,
        // left connected but inactive with right connected and active gives ic_pulses_right.
        val deviceImageResource = if (left.isActive() && right.isActive() && left.isConnected && right.isConnected) R.drawable.ic_pulses_both else
            if (left.isActive() && left.isConnected) R.drawable.ic_pulses_left else
                if (right.isActive() && right.isConnected) R.drawable.ic_pulses_right else
                    if (left.isConnected && !right.isConnected) R.drawable.ic_pulses_left_only else
                        if (!left.isConnected && right.isConnected) R.drawable.ic_pulses_right_only else
                            if (left.isConnected && right.isConnected) R.drawable.ic_pulses_both_off else R.drawable.ic_pulses_disconnected
        binding.iconSeven.setImageDrawable(ContextCompat.getDrawable(this, deviceImageResource))

        // An active headphone stimulus takes priority over a plain A2DP connection.
        val audioControlResource = if (HeadphoneStimulus.isActive()) R.drawable.ic_headphones_active else if (HeadphoneStimulus.isA2dpConnected()) R.drawable.ic_headphones_connected else R.drawable.ic_headphones_disconnected
        binding.iconTwo.setImageDrawable(ContextCompat.getDrawable(this, audioControlResource))

        val reconnectButton: Button = findViewById(R.id.reconnectButton)
        val disconnectButton = findViewById<Button>(R.id.toolbarStopButton)

        // The disconnect button shows when any device with a stored address is connected.
        // Otherwise the reconnect button shows only if some device has a stored address.
        if (DrabeVia.hasDeviceAddress && DrabeVia.isConnected || PulsatorOneDevice.hasDeviceAddress && PulsatorOneDevice.isConnected || PulsatorTwoDevice.hasDeviceAddress && PulsatorTwoDevice.isConnected) {
            disconnectButton.visibility = View.VISIBLE
            reconnectButton.visibility = View.INVISIBLE
        } else {
            disconnectButton.visibility = View.INVISIBLE
            val hasDevice = hasReconnectableDevice()
            if (hasDevice) {
                reconnectButton.visibility = View.VISIBLE
            } else {
                reconnectButton.visibility = View.INVISIBLE
            }
        }
        // The firmware label can only replace the button while it is hidden, which is the case
        // next to a visible disconnect button. The "Firmware update" text here is what
        // onClickReconnectAll compares against.
        if (reconnectButton.visibility == View.VISIBLE) {
            reconnectButton.setText("Reconnect all")
            reconnectButton.setBackgroundColor(resources.getColor(R.color.button, null))
        } else if (needsFirmwareUpdate()) {
            reconnectButton.text = "Firmware update"
            reconnectButton.setBackgroundColor(Color.parseColor("#FD8208"))
            reconnectButton.visibility = View.VISIBLE
        }

        updateLedSimulator()
        // Redraws the drawer so the connected-device colours in DrawerMenuAdapter match the new
        // state.
        adapterLeft.notifyDataSetChanged()
    }

    private fun updateLedSimulatorIcon() {
        // The LED icon is picked from three states: active and connected, connected only, or
        // disconnected. The footer alpha is changed only in the active branch, dimmed to 0.1 while
        // the LED controller runs or is paused.
        val drabeViaResource = if (DrabeVia.isActive() && DrabeVia.isConnected) {
            binding.footerLayout.alpha = if (LedController.isPaused() || LedController.isRunning()) 0.1f else 1.0f
            if (LedController.isRunning()) {
                // colorIndex values 1 to 8 each map to one icon; any other value falls back to the
                // idle icon.
                when (DrabeVia.colorIndex) {
                    1 -> R.drawable.ic_led_white
                    6 -> R.drawable.ic_led_yellow
                    5 -> R.drawable.ic_led_cyan
                    4 -> R.drawable.ic_led_green
                    7 -> R.drawable.ic_led_magenta
                    3 -> R.drawable.ic_led_blue
                    2 -> R.drawable.ic_led_red
                    8 -> R.drawable.ic_led_off
                    else -> R.drawable.ic_led_idle
                }
            } else if (LedController.isPaused()) R.drawable.ic_led_idle else R.drawable.ic_led_on
        } else if (DrabeVia.isConnected) {
            R.drawable.ic_led_active
        } else R.drawable.ic_led_disconnected
        binding.iconThree.setImageDrawable(ContextCompat.getDrawable(this, drabeViaResource))
    }

    private fun updateLedSimulator() {
        val ledsColor = DrabeVia.colorRgb
        // The slot count is always odd. For example, currentStep 3 gives 7 slots.
        val ledSlotCount = DeviceScheduler.currentStep * 2 + 1

        // The slots are rebuilt only when the count changes; otherwise the existing views are
        // reused and only recoloured below.
        if (binding.footerLayout.childCount != ledSlotCount) {
            for (i in binding.footerLayout.childCount - 1 downTo 0) {
                binding.footerLayout.removeViewAt(i)
            }
            for (i in 0 until ledSlotCount) {
                val imageView = ImageView(this)
                imageView.setImageResource(R.drawable.ic_led_disabled)
                imageView.background = ledSimulatorBackground
                binding.footerLayout.addView(imageView)
            }
        }

        // Because every slot shares ledSimulatorBackground, this one setColor changes all slots to
        // DrabeVia.colorRgb.
        ledSimulatorBackground.paint.setColor(ledsColor)
        for (i in 0 until ledSlotCount) {
            val imageView = binding.footerLayout.getChildAt(i)
            imageView.background = ledSimulatorBackground
        }

        // De LED-simulatie is alleen zichtbaar als de lichtbalk actief en verbonden is.
        if (DrabeVia.isActive() && DrabeVia.isConnected) {
            binding.footerLayout.setVisibility(View.VISIBLE)
        } else {
            binding.footerLayout.setVisibility(View.INVISIBLE)
        }
    }

    /**
     * overwriteState false shows a disabled "Preparing..." state while the scheduler is idle,
     * which onDeviceEvent uses for the session wait signal.
     */
    fun updateStartButton(overwriteState: Boolean = true) {
        binding.buttonInterrupt.setVisibility(if (DrabeVia.isFlexConnected) View.VISIBLE else View.GONE)
        
        // The interrupt button is usable only when the light bar is flex-connected, active and a
        // session is running.
        binding.buttonInterrupt.isEnabled = DrabeVia.isFlexConnected && DrabeVia.isActive() && DeviceScheduler.isRunning()
        
        val flashColor = if (binding.buttonInterrupt.isEnabled) resources.getColor(R.color.button_interrupt, null) else Color.GRAY
        binding.buttonInterrupt.setBackgroundColor(flashColor)

        if (!DeviceScheduler.isRunning()) {
            // Idle refreshes reset the animation marker so the next running tick starts a new LED
            // animation.
            lastLedPosition = -1
            updateLedSimulator()
            scheduleTick()

            if (!overwriteState) {
                binding.secondButton.setText("Preparing...")
                binding.secondButton.isEnabled = false
                binding.secondButton.setBackgroundColor(resources.getColor(R.color.button_disabled, null))
            } else {
                binding.secondButton.setText("Start")
                binding.secondButton.isEnabled = true
                binding.secondButton.setBackgroundColor(resources.getColor(R.color.button, null))
            }
        } else {
            // Only the colour and label change while running; isEnabled is left as the caller set
            // it, so Stop stays clickable after the start sequence re-enables the button.
            binding.secondButton.setBackgroundColor(resources.getColor(R.color.button_disabled, null))
            binding.secondButton.setText("Stop")
        }
    }

    /**
     * Events can arrive off the UI thread, so all view work is posted. refreshUi is posted for
     * every event, before the signal-specific work.
     */
    override fun onDeviceEvent(device: BaseLightDevice, args: Any?) {
        runOnUiThread { refreshUi() }
        when {
            // Two string signals adjust the start button: one enables Start, the other shows the
            // "Preparing..." state.
            args === "isReadyForSession" -> runOnUiThread { updateStartButton() }
            args === "waitForSession" -> runOnUiThread { updateStartButton(false) }
            else -> {
                // A DeviceError is logged and passed to ConnectionManager; a null message becomes
                // an empty string.
                if (args is DeviceError) {
                    Log.e("EMDR-app", "Error $device - $args")
                    ConnectionManager.onConnectError(this, device, args.message ?: "")
                }
            }
        }
    }

    private fun animateLeds(duration: Long) {
        // Clearing first keeps a new animation from stacking on the previous one. Nothing animates
        // unless the light bar is active and connected.
        binding.footerLayout.clearAnimation()
        if (DrabeVia.isActive() && DrabeVia.isConnected) {
            val width = binding.rightPanel.width
            // shift is the free horizontal space between the right panel and the LED footer, which
            // bounds how far the footer moves.
            val padding = width - binding.footerLayout.width
            val shift = padding.toFloat()
            val animationSet: AnimationSet?
            if (DrabeVia.getLedMode() == DrabeVia.LedMode.Blink) {
                animationSet = AnimationSet(false)
                val startAnimation: TranslateAnimation = TranslateAnimation(0F, shift / 2, 0F, 0F)
                startAnimation.setDuration(duration / 2)
                startAnimation.setInterpolator(StepInterpolator(false))
                val timeAnimation: TranslateAnimation = TranslateAnimation(0F, -shift, 0F, 0F)
                timeAnimation.setDuration(duration / 2)
                timeAnimation.setStartOffset(duration / 2)
                // The reversed step interpolator yields 0 at input 0, so this translation adds
                // nothing at its start.
                timeAnimation.setInterpolator(StepInterpolator(true))
                animationSet.addAnimation(startAnimation)
                animationSet.addAnimation(timeAnimation)
            } else {
                // In sweep mode the three translations add up to zero with a shared linear
                // interpolator. With 1000 ms the footer glides to +shift/2 by 250 ms, to -shift/2
                // by 750 ms and back to the centre at 1000 ms.
                animationSet = AnimationSet(true)
                val startAnimation: TranslateAnimation = TranslateAnimation(0F, shift / 2, 0F, 0F)
                startAnimation.setDuration(duration / 4)
                val timeAnimation: TranslateAnimation = TranslateAnimation(0F, -shift, 0F, 0F)
                timeAnimation.setDuration(duration / 2)
                timeAnimation.setStartOffset(duration / 4)
                val endAnimation: TranslateAnimation = TranslateAnimation(0F, shift / 2, 0F, 0F)
                endAnimation.setDuration(duration / 4)
                endAnimation.setStartOffset(duration / 2 + duration / 4)
                animationSet.addAnimation(startAnimation)
                animationSet.addAnimation(timeAnimation)
                animationSet.addAnimation(endAnimation)
                animationSet.setInterpolator(LinearInterpolator())
            }
            binding.footerLayout.startAnimation(animationSet)
        }
    }

    override fun onUpdate() {
        super.onUpdate()
        // While running, a new animation starts only when DeviceScheduler.tick changes, so
        // repeated updates within one tick do not restart it. While idle, the start button is
        // refreshed instead.
        val uiUpdate: Runnable = if (DeviceScheduler.isRunning()) {
            Runnable {
                updateLedSimulatorIcon()
                updateLedSimulator()
                if (lastLedPosition != DeviceScheduler.tick) {
                    lastLedPosition = DeviceScheduler.tick
                    val stepDuration = DeviceScheduler.getStepDuration(DeviceScheduler.baseValue)
                    // The animation length is the step duration at baseValue multiplied by window.
                    // For example, a 400 ms step with window 2.5 gives 1000 ms.
                    animateLeds((stepDuration * DeviceScheduler.window).toLong())
                }
            }
        } else {
            Runnable {
                updateStartButton()
                updateLedSimulatorIcon()
                updateLedSimulator()
            }
        }
        runOnUiThread(uiUpdate)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // The branches are checked in order, so the generic RESULT_FIRST_USER branch applies only
        // to results that match none of the earlier code checks.
        if (102 == requestCode && resultCode == RESULT_OK) {
            DeviceScanner.requestPermissions(this)
        } else if (ActivityRequest.Welcome.code == requestCode && resultCode == RESULT_OK) {
            AppPreferences.markVersion23Migrated()
        } else if (ActivityRequest.Intro.code == requestCode) {
            // The app version is saved whenever the what's-new screen returns, whatever its result
            // code.
            AppPreferences.saveAppVersion()
        } else if (ActivityRequest.Connect.code == requestCode && resultCode == RESULT_OK) {
            // A missing result intent gives a null mode and returns without connecting. The same
            // happens for any value that is not one of the three ConnectType values.
            val mode = if (intent != null) intent.getIntExtra("connect_type", 0) else null
            val device: BaseLightDevice = if (mode != null && mode == ConnectDeviceActivity.ConnectType.DrabeVia.value) {
                DrabeVia
            } else if (mode != null && mode == ConnectDeviceActivity.ConnectType.PulsatorLeft.value) {
                PulsatorOneDevice
            } else if (mode != null && mode == ConnectDeviceActivity.ConnectType.PulsatorRight.value) {
                PulsatorTwoDevice
            } else {
                return
            }
            ConnectionManager.connectDevice(device, this, null)
        } else if (resultCode == RESULT_FIRST_USER) {
            val type: ConnectDeviceActivity.ConnectType = if (requestCode == ActivityRequest.DrabeViaSettings.code) {
                ConnectDeviceActivity.ConnectType.DrabeVia
            } else if (requestCode == ActivityRequest.PulsatorsSettings.code) {
                // The pulsators settings screen asks for a connection. The right side is chosen
                // when the left one is already connected, otherwise the left.
                if (PulsatorOneDevice.isConnected) ConnectDeviceActivity.ConnectType.PulsatorRight else ConnectDeviceActivity.ConnectType.PulsatorLeft
            } else {
                return
            }
            val deviceType: Int = type.value
            openConnectDevice(deviceType)
        }
    }

    override fun onResume() {
        super.onResume()
        // Startup routing runs on every resume, so it can open the welcome or what's-new screen or
        // ask for permissions again after a child screen closes.
        navigateToStartupScreen()
        adapterLeft.notifyDataSetChanged()

        binding.listPanel.versionText.text = "${if (isDebugBuild()) "Version " else "release "}${this.versionName} #${this.versionCode} - Android ${Build.VERSION.RELEASE} ${Build.MANUFACTURER} ${Build.MODEL}"
        // The status views and start button are rebuilt here because device state may have changed
        // while another screen was in front.
        refreshUi()
        updateStartButton()

        // Slider gelijkzetten met de huidige snelheid
        binding.sliderPanel.sliderBar.setValue(DrabeVia.state - 1, true)
    }

    // Springt direct naar de eindwaarde; met reverse blijft hij aan het begin op 0.
    class StepInterpolator(private val reverse: Boolean) : Interpolator {
        override fun getInterpolation(input: Float): Float {
            // Without reverse the result is always 1, so the translation jumps to its end value at
            // once. With reverse only an input of exactly 0 gives 0.
            return if (!this.reverse || input != 0f) 1f else 0.0f
        }
    }

    /**
     * Row labels come from R.array.drawer_items. Rows 1 to 4 match the click handler's device
     * mapping and turn the button colour when that device is connected; all other rows are black,
     * and all rows are bold.
     */
    private class DrawerMenuAdapter(context: Context) : ArrayAdapter<String>(context, R.layout.drawer_list_item, context.getResources().getStringArray(R.array.drawer_items)) {
        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            val itemView = super.getView(position, view, parent)
            var device: BaseDevice? = null
            if (position == 1 && DrabeVia.isConnected) {
                device = DrabeVia
            }
            if (position == 2 && PulsatorOneDevice.isConnected) {
                device = PulsatorOneDevice
            }
            if (position == 3 && PulsatorTwoDevice.isConnected) {
                device = PulsatorTwoDevice
            }
            if (position == 4 && HeadphoneStimulus.isA2dpConnected()) {
                device = HeadphoneStimulus
            }
            // The cast requires the root view of drawer_list_item to be an AppCompatTextView.
            val textView = itemView as AppCompatTextView
            val textColor = if (device != null) context.getResources().getColor(R.color.button, null) else Color.BLACK
            textView.setTextColor(textColor)
            textView.setText(getItem(position))
            textView.setTypeface(null, Typeface.BOLD)
            return itemView
        }
    }
}
