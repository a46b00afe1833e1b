/*
 * Lets the user pick a scanned Bluetooth light device for one of three slots and hands the chosen
 * slot back to the caller. onCreate reads the slot from the "connect_type" extra and fixes
 * linkedDevice to that slot's singleton, and every later step reads or changes that one object.
 * While the screen is resumed, a one-second timer has DeviceListAdapter.refreshDevices rebuild the
 * shared deviceList from DeviceScanner, and a ten-second timer may open a connection dialog if
 * nothing has been found by then. Selecting an eligible row binds that device into the slot and
 * finishes with RESULT_OK, while the panel buttons disconnect, forget or reconnect the current
 * linked device. onPause cancels both timers and onResume creates fresh ones.
 */
package nl.dradato.emdr_kit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.ui.TimerActivity;
import app.databinding.ScreenBinding;
import app.light.BaseLightDevice;
import app.light.DeviceInfo;
import app.light.DrabeVia;
import app.light.PulsatorOneDevice;
import app.light.PulsatorTwoDevice;
import app.bluetooth.ConnectionManager;
import app.bluetooth.DeviceScanner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * binding, linkedDevice and listAdapter are assigned in onCreate; every method below assumes
 * onCreate has run and throws through Intrinsics if one of them is still null.
 */
public final class ConnectDeviceActivity extends TimerActivity {
    private DeviceListAdapter listAdapter;
    private ScreenBinding binding;
    /**
     * Singleton of the slot being configured; connectDevice rebinds this same object through the
     * slot's singleton rather than replacing the reference.
     */
    private BaseLightDevice linkedDevice;
    /**
     * Both timers are created anew in each onResume and cancelled in onPause; a cancelled
     * java.util.Timer cannot schedule again, so the fields are replaced rather than reused.
     */
    private Timer refreshTimer;
    private Timer promptTimer;

    /**
     * Handed to the ArrayAdapter constructor, so the adapter shows this list directly;
     * refreshDevices clears and refills it in place and then notifies the adapter.
     */
    private final ArrayList deviceList = new ArrayList();

    /**
     * getBinding, getListAdapter and getLinkedDevice give the timer tasks and the disconnect
     * callback class below a way to read this activity's private fields.
     */
    public static final ScreenBinding getBinding(ConnectDeviceActivity connectDeviceActivity) { return connectDeviceActivity.binding; }
    public static final ArrayList getDeviceList(ConnectDeviceActivity connectDeviceActivity) { return connectDeviceActivity.deviceList; }
    public static final BaseLightDevice getLinkedDevice(ConnectDeviceActivity connectDeviceActivity) { return connectDeviceActivity.linkedDevice; }
    public static final DeviceListAdapter getListAdapter(ConnectDeviceActivity connectDeviceActivity) { return connectDeviceActivity.listAdapter; }

    /**
     * Passed to ConnectionManager.showDeviceDialog as a dialog click handler in showConnectPrompt;
     * whatever dialog it is called with is cancelled, and the button index is ignored.
     */
    private static final void dismissDialog(DialogInterface dialog, int which) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        dialog.cancel();
    }

    /**
     * The slot travels through the "connect_type" extra as getValue(), not the ordinal. DrabeVia
     * has ordinal 0 but value 1, so both ends must use getValue().
     */
    public enum ConnectType {
        DrabeVia(1),
        PulsatorLeft(2),
        PulsatorRight(3);

        private final int value;

        public final int getValue() { return this.value; }

        ConnectType(int value) { this.value = value; }
    }

    /**
     * Placeholder until onCreate maps the intent extra; connectDevice, finishWithConnectType and
     * onResume all branch on this value.
     */
    private ConnectType connectType = ConnectType.DrabeVia;

    /**
     * Hands back the slot value, not the device, as the result; it runs both after a new device is
     * bound and from the reconnect button when nothing is connected.
     */
    private final void finishWithConnectType() {
        Intent result = new Intent();
        result.putExtra("connect_type", this.connectType.getValue());
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Frees the slot before binding: a connected linked device blocks the change with a dialog and
     * leaves the screen open, while a remembered but disconnected one is forgotten first. The new
     * DeviceInfo is then bound to the slot's singleton, which is the same object as linkedDevice,
     * and the screen finishes with the slot value.
     */
    private final void connectDevice(DeviceInfo deviceInfo) {
        BaseLightDevice baseLightDevice = null;
        BaseLightDevice baseLightDevice2 = this.linkedDevice;
        if (baseLightDevice2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
            baseLightDevice2 = null;
        }
        if (baseLightDevice2.getHasDeviceAddress()) {
            BaseLightDevice baseLightDevice3 = this.linkedDevice;
            if (baseLightDevice3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
                baseLightDevice3 = null;
            }
            if (baseLightDevice3.isConnected()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Please disconnect current device first before connecting");
                builder.setPositiveButton("Ok", null);
                builder.show();
                return;
            }
            BaseLightDevice baseLightDevice4 = this.linkedDevice;
            if (baseLightDevice4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
                baseLightDevice4 = null;
            }
            baseLightDevice4.forgetConnection(false);
        }
        // Each branch binds to the same singleton onCreate chose, so linkedDevice reflects the new
        // binding without being reassigned.
        switch (this.connectType) {
            case DrabeVia:
                baseLightDevice = DrabeVia.instance;
                baseLightDevice.bindDevice(deviceInfo);
                break;
            case PulsatorLeft:
                baseLightDevice = PulsatorOneDevice.INSTANCE;
                baseLightDevice.bindDevice(deviceInfo);
                break;
            case PulsatorRight:
                baseLightDevice = PulsatorTwoDevice.INSTANCE;
                baseLightDevice.bindDevice(deviceInfo);
                break;
            // Unreachable with the three constants; the screen still finishes after the switch.
            default:
                break;
        }
        finishWithConnectType();
    }

    /**
     * Registered on the ListView in onCreate; the position indexes deviceList as last filtered by
     * refreshDevices, and a null item is ignored.
     */
    private static final void onItemClick(ConnectDeviceActivity this$0, AdapterView adapterView, View view, int i, long l) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        DeviceListAdapter deviceListAdapter = this$0.listAdapter;
        if (deviceListAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("listAdapter");
            deviceListAdapter = null;
        }
        DeviceInfo deviceInfo = (DeviceInfo) deviceListAdapter.getItem(i);
        if (deviceInfo != null) {
            this$0.onDeviceSelected(deviceInfo);
        }
    }

    /**
     * Run once by promptTimer ten seconds after resume. The code here only ever hides captionText,
     * and only after a refresh reports devices, so the dialog opens only when no refresh reported
     * any device in that time and the linked device is not connected.
     */
    public final void showConnectPrompt() {
        ScreenBinding screenBinding = this.binding;
        if (screenBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            screenBinding = null;
        }
        if (screenBinding.captionText.getVisibility() != View.INVISIBLE) {
            BaseLightDevice baseLightDevice = this.linkedDevice;
            if (baseLightDevice == null) {
                Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
                baseLightDevice = null;
            }
            if (!baseLightDevice.isConnected()) {
                ConnectionManager connectionManager = ConnectionManager.instance;
                BaseLightDevice device = this.linkedDevice;
                if (device == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
                }
                // The dialog is offered for this slot's device alone, wrapped in a one-element
                // list.
                List<BaseLightDevice> typeList = CollectionsKt.listOf(device);
                connectionManager.showDeviceDialog(
                        this, typeList, (dialog, i) -> dismissDialog(dialog, i), null);
            }
        }
    }

    /**
     * Only entries whose isConnectable() returns false go on to connectDevice; the others are
     * drawn grey with the unknown-signal icon in getView and do nothing when tapped. Called both
     * from the ListView listener and from each row's own click listener.
     */
    public final void onDeviceSelected(DeviceInfo deviceInfo) {
        Intrinsics.checkNotNullParameter(deviceInfo, "device");
        if (!deviceInfo.isConnectable()) {
            connectDevice(deviceInfo);
        }
    }

    /**
     * Rebuilds the linked-device panel from linkedDevice alone: hidden when no address is stored,
     * otherwise showing connected or remembered state, name, address and version. For a
     * disconnected device the button copies imageView's visibility, so the result depends on the
     * last refreshDevices call.
     */
    public final void updateUi() {
        BaseLightDevice device;
        ScreenBinding binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding = null;
        }
        View panelLayout = binding.panelLayout;
        BaseLightDevice baseLightDevice = this.linkedDevice;
        if (baseLightDevice == null) {
            Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
            device = null;
        } else {
            device = baseLightDevice;
        }
        panelLayout.setVisibility(device.getHasDeviceAddress() ? View.VISIBLE : View.GONE);
        BaseLightDevice baseLightDevice2 = this.linkedDevice;
        if (baseLightDevice2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
            baseLightDevice2 = null;
        }
        if (baseLightDevice2.getHasDeviceAddress()) {
            BaseLightDevice baseLightDevice3 = this.linkedDevice;
            if (baseLightDevice3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
                baseLightDevice3 = null;
            }
            if (baseLightDevice3.isConnected()) {
                ScreenBinding screenBinding = this.binding;
                if (screenBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    screenBinding = null;
                }
                // A connected device always gets a visible Disconnect button, whatever the scan
                // shows.
                screenBinding.confirmButton.setText("Disconnect");
                ScreenBinding screenBinding2 = this.binding;
                if (screenBinding2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    screenBinding2 = null;
                }
                TextView textView = screenBinding2.headerText;
                BaseLightDevice baseLightDevice4 = this.linkedDevice;
                if (baseLightDevice4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
                    baseLightDevice4 = null;
                }
                textView.setText("Connected " + baseLightDevice4.getName());
                ScreenBinding screenBinding3 = this.binding;
                if (screenBinding3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    screenBinding3 = null;
                }
                screenBinding3.confirmButton.setVisibility(View.VISIBLE);
            } else {
                ScreenBinding screenBinding4 = this.binding;
                if (screenBinding4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    screenBinding4 = null;
                }
                screenBinding4.confirmButton.setText("Reconnect");
                ScreenBinding screenBinding5 = this.binding;
                if (screenBinding5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    screenBinding5 = null;
                }
                TextView textView2 = screenBinding5.headerText;
                BaseLightDevice baseLightDevice5 = this.linkedDevice;
                if (baseLightDevice5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
                    baseLightDevice5 = null;
                }
                textView2.setText("Recent " + baseLightDevice5.getName());
                ScreenBinding screenBinding6 = this.binding;
                if (screenBinding6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    screenBinding6 = null;
                }
                // For a remembered but disconnected device, Reconnect shows exactly when imageView
                // does, which refreshDevices makes visible only if the latest scan saw that device
                // and its isConnectable() was false.
                screenBinding6.confirmButton.setVisibility(
                        screenBinding6.imageView.getVisibility());
            }
            ScreenBinding screenBinding7 = this.binding;
            if (screenBinding7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                screenBinding7 = null;
            }
            TextView textView3 = screenBinding7.detailText;
            BaseLightDevice baseLightDevice6 = this.linkedDevice;
            if (baseLightDevice6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
                baseLightDevice6 = null;
            }
            String deviceAddress = baseLightDevice6.getDeviceAddress();
            BaseLightDevice baseLightDevice7 = this.linkedDevice;
            if (baseLightDevice7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
                baseLightDevice7 = null;
            }
            // Address and version info on two lines, for example the stored address, a newline,
            // then getVersionInfo().
            textView3.setText(deviceAddress + "\n" + baseLightDevice7.getVersionInfo());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BaseLightDevice baseLightDevice;
        super.onCreate(savedInstanceState);
        ViewDataBinding contentView =
                DataBindingUtil.setContentView(this, R.layout.activity_connect_device);
        Intrinsics.checkNotNullExpressionValue(contentView, "setContentView(...)");
        this.binding = (ScreenBinding) contentView;

        // A missing extra reads as 0 and, like any value other than 2 or 3, selects DrabeVia.
        int intExtra = getIntent().getIntExtra("connect_type", 0);
        this.connectType = intExtra == ConnectType.PulsatorLeft.getValue() ? ConnectType.PulsatorLeft :
                intExtra == ConnectType.PulsatorRight.getValue() ? ConnectType.PulsatorRight :
                        ConnectType.DrabeVia;

        // Each slot has its own singleton device; the default branch cannot be reached with the
        // three constants.
        switch (this.connectType) {
            case DrabeVia:
                baseLightDevice = DrabeVia.instance;
                break;
            case PulsatorLeft:
                baseLightDevice = PulsatorOneDevice.INSTANCE;
                break;
            case PulsatorRight:
                baseLightDevice = PulsatorTwoDevice.INSTANCE;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        this.linkedDevice = baseLightDevice;

        ScreenBinding screenBinding = null;
        if (this.linkedDevice == null) {
            Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
            baseLightDevice = null;
        }

        // Toolbar title names the slot's device, for example "Connect " followed by getName().
        TimerActivity.setupToolbarWithDefaults(this, "Connect " + baseLightDevice.getName(), null, 2, null);

        // The adapter must exist before the ListView, the menu action and the timers in onResume
        // use it.
        this.listAdapter = new DeviceListAdapter(this);
        ScreenBinding screenBinding2 = this.binding;
        if (screenBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            screenBinding2 = null;
        }
        ListView listView = screenBinding2.itemList;
        DeviceListAdapter deviceListAdapter = this.listAdapter;
        if (deviceListAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("listAdapter");
            deviceListAdapter = null;
        }
        listView.setAdapter(deviceListAdapter);
        ScreenBinding screenBinding3 = this.binding;
        if (screenBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        } else {
            screenBinding = screenBinding3;
        }
        screenBinding.itemList.setOnItemClickListener((parent, view, position, id) ->
                onItemClick(this, parent, view, position, id));
        // Shows the stored linked-device state before any scan result arrives; the list stays
        // empty until the first timer tick.
        updateUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        getMenuInflater().inflate(R.menu.connect_device, menu);
        return true;
    }

    /**
     * Menu action: refreshes at once with clearCache true, unlike the timer's refreshes, which
     * pass false.
     */
    public final void actionSort(MenuItem item) {
        DeviceListAdapter deviceListAdapter = this.listAdapter;
        if (deviceListAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("listAdapter");
            deviceListAdapter = null;
        }
        deviceListAdapter.refreshDevices(true);
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    public final void onClickForgetLinkedDevice(View view) {
        BaseLightDevice baseLightDevice = null;
        BaseLightDevice baseLightDevice2 = this.linkedDevice;
        if (baseLightDevice2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
            baseLightDevice2 = null;
        }
        if (baseLightDevice2.getHasDeviceAddress()) {
            BaseLightDevice baseLightDevice3 = this.linkedDevice;
            if (baseLightDevice3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
                baseLightDevice3 = null;
            }
            if (baseLightDevice3.isConnected()) {
                ConnectionManager connectionManager = ConnectionManager.instance;
                BaseLightDevice baseLightDevice4 = this.linkedDevice;
                if (baseLightDevice4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
                } else {
                    baseLightDevice = baseLightDevice4;
                }
                // Forgets the linked device once the disconnect has finished
                final class ForgetAfterDisconnect extends Lambda implements Function0 {
                    public final void onDisconnected() {
                        BaseLightDevice device = ConnectDeviceActivity.getLinkedDevice(ConnectDeviceActivity.this);
                        if (device == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
                            device = null;
                        }
                        // Runs after the disconnect; updateUi then hides the panel when the device
                        // no longer reports a stored address.
                        device.forgetConnection(false);
                        ConnectDeviceActivity.this.updateUi();
                    }

                    @Override
                    public Object invoke() {
                        onDisconnected();
                        return Unit.INSTANCE;
                    }

                    ForgetAfterDisconnect() {
                        super(0);
                    }
                }
                // disconnectDevice receives the device, the callback and this activity; this
                // method returns right after the call, and the forgetting happens in the callback.
                connectionManager.disconnectDevice(
                        baseLightDevice,
                        new ForgetAfterDisconnect(),
                        this);
                return;
            }
        }
        BaseLightDevice baseLightDevice5 = this.linkedDevice;
        if (baseLightDevice5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
            baseLightDevice5 = null;
        }
        if (baseLightDevice5.getHasDeviceAddress()) {
            BaseLightDevice baseLightDevice6 = this.linkedDevice;
            if (baseLightDevice6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
                baseLightDevice6 = null;
            }
            baseLightDevice6.forgetConnection(false);
            updateUi();
        }
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    public final void onClickToggleConnectLinkedDevice(View view) {
        BaseLightDevice baseLightDevice = null;
        BaseLightDevice baseLightDevice2 = this.linkedDevice;
        if (baseLightDevice2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
            baseLightDevice2 = null;
        }
        if (baseLightDevice2.isConnected()) {
            ConnectionManager connectionManager = ConnectionManager.instance;
            BaseLightDevice baseLightDevice3 = this.linkedDevice;
            if (baseLightDevice3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
            } else {
                baseLightDevice = baseLightDevice3;
            }
            // Refreshes the screen once the disconnect has finished
            final class RefreshAfterDisconnect extends Lambda implements Function0 {
                public final void onDisconnected() {
                    ConnectDeviceActivity.this.updateUi();
                }

                @Override
                public Object invoke() {
                    onDisconnected();
                    return Unit.INSTANCE;
                }

                RefreshAfterDisconnect() {
                    super(0);
                }
            }
            connectionManager.disconnectDevice(
                    baseLightDevice,
                    new RefreshAfterDisconnect(),
                    this);
            return;
        }
        finishWithConnectType();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Timer timer = this.refreshTimer;
        if (timer != null) {
            timer.cancel();
        }
        Timer timer2 = this.promptTimer;
        if (timer2 != null) {
            timer2.cancel();
        }
    }

    /**
     * Both pulsator slots share one scan type; only DrabeVia uses its own scan.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateUi();

        if (this.connectType == ConnectType.DrabeVia) {
            DeviceScanner.INSTANCE.startDrabeViaScan();
        } else {
            DeviceScanner.INSTANCE.startPulsatorScan();
        }
        // Fixed-rate refresh starting at once and repeating every 1000 ms. TimerTask runs on the
        // timer's own thread, so the work is posted with runOnUiThread before it touches the
        // adapter or views.
        Timer timer = new Timer();
        this.refreshTimer = timer;
        Intrinsics.checkNotNull(timer);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ConnectDeviceActivity activity = ConnectDeviceActivity.this;
                activity.runOnUiThread(() -> {
                    DeviceListAdapter deviceListAdapter =
                            ConnectDeviceActivity.getListAdapter(activity);
                    if (deviceListAdapter == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("listAdapter");
                        deviceListAdapter = null;
                    }
                    // True when the scanner gave at least one device, counting ones then filtered
                    // out as already linked, and also when another refresh is still running. The
                    // caption is hidden in that case, which also keeps showConnectPrompt from
                    // opening its dialog.
                    if (deviceListAdapter.refreshDevices(false)) {
                        ScreenBinding binding = ConnectDeviceActivity.getBinding(activity);
                        if (binding == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            binding = null;
                        }
                        binding.captionText.setVisibility(View.INVISIBLE);
                        activity.updateUi();
                    }
                });
            }
        }, 0L, 1000L);

        Timer timer2 = new Timer();
        this.promptTimer = timer2;
        Intrinsics.checkNotNull(timer2);
        // One-shot prompt 10000 ms after resume; if onPause comes first, the cancel stops it.
        timer2.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        ConnectDeviceActivity activity =
                                ConnectDeviceActivity.this;
                        activity.runOnUiThread(
                                () -> activity.showConnectPrompt());
                    }
                },
                10000L);
    }

    /**
     * Inner class so it can reach the activity's deviceList, binding and linkedDevice; besides
     * drawing rows, refreshDevices also updates the activity's imageView.
     */
    public final class DeviceListAdapter extends ArrayAdapter {
        // Guards against a refresh starting while another one is running
        private boolean scanning;

        public DeviceListAdapter(Context context) {
            // Resource id 0 because getView inflates its own row layout; deviceList becomes the
            // adapter's data.
            super(context, 0, deviceList);
            Intrinsics.checkNotNull(context);
        }

        /**
         * Reuses the recycled view when one is given, otherwise inflates a row. Each bind replaces
         * the row's click listener, so a reused row always selects the device it currently shows.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            final DeviceInfo device = (DeviceInfo) getItem(position);
            View rowView = view;
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                rowView = inflater.inflate(R.layout.device_list_item, parent, false);
                Intrinsics.checkNotNullExpressionValue(rowView, "inflate(...)");
            }
            ImageView deviceImage =
                    rowView.findViewById(R.id.deviceSignal);
            TextView deviceName =
                    rowView.findViewById(R.id.deviceName);
            TextView deviceAddress =
                    rowView.findViewById(R.id.deviceAddress);

            if (device != null) {
                rowView.findViewById(R.id.deviceRow)
                        .setOnClickListener(
                                v -> ConnectDeviceActivity.this.onDeviceSelected(device));
                deviceName.setText(device.getName());
                deviceAddress.setText(device.getAddress());
                // Grey text marks entries whose isConnectable() is true, the same entries
                // onDeviceSelected ignores.
                deviceName.setTextColor(device.isConnectable() ? Color.GRAY : Color.WHITE);
                deviceAddress.setTextColor(device.isConnectable() ? Color.GRAY : Color.WHITE);
                deviceImage.setImageDrawable(createSignalIcon(device));
            }
            return rowView;
        }

        /**
         * Maps smoothed RSSI to one of five bar icons in steps of 10; a connectable entry or an
         * RSSI of 0 or above gets the unknown icon. Example: -65 is below -60 but not below -70,
         * so it gets ic_signal_3.
         */
        private final Drawable createSignalIcon(DeviceInfo deviceInfo) {
            int iconId =
                    (!deviceInfo.isConnectable() && deviceInfo.getSmoothedRssi() < 0
                            ? deviceInfo.getSmoothedRssi() >= -50
                            ? R.drawable.ic_signal_5
                            : deviceInfo.getSmoothedRssi() >= -60
                            ? R.drawable.ic_signal_4
                            : deviceInfo.getSmoothedRssi() >= -70
                            ? R.drawable.ic_signal_3
                            : deviceInfo.getSmoothedRssi() >= -80 ? R.drawable.ic_signal_2 : R.drawable.ic_signal_1
                            : R.drawable.ic_signal_unknown);
            // These models use signal thresholds shifted by 10
            if (Intrinsics.areEqual(deviceInfo.getName(), "EMDR Kit Flex")
                    || Intrinsics.areEqual(deviceInfo.getName(), "EMDR Kit Light Tube")) {
                // Same ladder moved down by 10: -65 now reaches the -70 step and gets ic_signal_4,
                // and only values below -90 give one bar.
                iconId =
                        (!deviceInfo.isConnectable() && deviceInfo.getSmoothedRssi() < 0
                                ? deviceInfo.getSmoothedRssi() >= -60
                                ? R.drawable.ic_signal_5
                                : deviceInfo.getSmoothedRssi() >= -70
                                ? R.drawable.ic_signal_4
                                : deviceInfo.getSmoothedRssi() >= -80
                                ? R.drawable.ic_signal_3
                                : deviceInfo.getSmoothedRssi() >= -90 ? R.drawable.ic_signal_2 : R.drawable.ic_signal_1
                                : R.drawable.ic_signal_unknown);
            }
            return ContextCompat.getDrawable(getContext(), iconId);
        }

        /**
         * Rebuilds deviceList from DeviceScanner and updates the activity's signal image, then
         * returns whether the scanner returned any device before filtering. The scanning flag
         * makes a nested call return true at once without touching the list.
         */
        public final boolean refreshDevices(boolean clearCache) {
            if (scanning)
                return true;
            DeviceInfo deviceInfo = null;
            scanning = true;

            deviceList.clear();
            List devices =
                    DeviceScanner.INSTANCE.getDevices(clearCache);

            deviceList.addAll(devices);
            // Measured before filtering, so a scan that found only already-linked devices still
            // counts as found.
            boolean hasDevices = !deviceList.isEmpty();
            // Devices already linked to any slot are taken out of the list
            Iterator iterator = deviceList.iterator();
            Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
            while (iterator.hasNext()) {
                Object next = iterator.next();
                Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                DeviceInfo info = (DeviceInfo) next;
                if ((DrabeVia.instance.getHasDeviceAddress()
                                && Intrinsics.areEqual(DrabeVia.instance.getDeviceAddress(), info.getAddress()))
                        || ((PulsatorOneDevice.INSTANCE.getHasDeviceAddress()
                                && Intrinsics.areEqual(
                                PulsatorOneDevice.INSTANCE.getDeviceAddress(), info.getAddress()))
                        || (PulsatorTwoDevice.INSTANCE.getHasDeviceAddress()
                                && Intrinsics.areEqual(
                                PulsatorTwoDevice.INSTANCE.getDeviceAddress(), info.getAddress())))) {
                    BaseLightDevice baseLightDevice = linkedDevice;
                    if (baseLightDevice == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
                        baseLightDevice = null;
                    }
                    // The linked device's own scan entry is kept for the signal image below,
                    // although it is removed from the list like the other linked entries.
                    if (Intrinsics.areEqual(baseLightDevice.getDeviceAddress(), info.getAddress())) {
                        deviceInfo = info;
                    }
                    iterator.remove();
                }
            }
            BaseLightDevice baseLightDevice2 = linkedDevice;
            if (baseLightDevice2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("linkedDevice");
                baseLightDevice2 = null;
            }
            // Signal image: hidden when the linked device is disconnected and either was not seen
            // or is marked connectable; shown with its signal icon when it was seen otherwise;
            // hidden when connected but not seen.
            if (!baseLightDevice2.isConnected()
                    && (deviceInfo == null || deviceInfo.isConnectable())) {
                ScreenBinding screenBinding = binding;
                if (screenBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    screenBinding = null;
                }
                screenBinding.imageView.setVisibility(View.INVISIBLE);
            } else if (deviceInfo != null) {
                ScreenBinding screenBinding2 = binding;
                if (screenBinding2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    screenBinding2 = null;
                }
                screenBinding2.imageView.setImageDrawable(createSignalIcon(deviceInfo));
                ScreenBinding screenBinding3 = binding;
                if (screenBinding3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    screenBinding3 = null;
                }
                screenBinding3.imageView.setVisibility(View.VISIBLE);
            } else {
                ScreenBinding screenBinding4 = binding;
                if (screenBinding4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    screenBinding4 = null;
                }
                screenBinding4.imageView.setVisibility(View.INVISIBLE);
            }
            // Needed after the in-place rewrite of deviceList so the ListView redraws from the new
            // contents.
            notifyDataSetChanged();
            // Cleared only after the list and image are updated, so a call arriving in between
            // returns true without rebuilding.
            scanning = false;
            return hasDevices;
        }
    }
}
