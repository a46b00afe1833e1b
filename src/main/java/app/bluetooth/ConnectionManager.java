/*
 * Runs connect and disconnect flows over the kit's light devices, one device at a time, with a
 * progress dialog and a retry timer. A public entry point sets the mode, queues devices and calls
 * startFlow, which posts the progress dialog on the main thread and schedules the first step. Each
 * step connects or disconnects a queued device. scheduleNext, which is public, then either
 * schedules the next step or, once the queue is empty, posts finishFlow to run the stored
 * callback. All state is static and shared, so a flow started while a progress dialog exists is
 * ignored.
 */
package app.bluetooth;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.dialog.ConnectProgressDialog;
import app.dialog.DeviceListDialog;
import app.light.BaseLightDevice;
import app.light.DrabeVia;
import app.light.PulsatorOneDevice;
import app.light.PulsatorTwoDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

/* This class manages the process of (dis)connecting to Bluetooth devices of the kit. */
public final class ConnectionManager
{
    public static final ConnectionManager instance = new ConnectionManager();
    /**
     * Devices in the current flow. Connect flows admit only devices that are not yet connected,
     * disconnect flows admit only connected ones, and no device is queued twice.
     */
    private static final ConcurrentLinkedQueue<BaseLightDevice> devices = new ConcurrentLinkedQueue<>();
    /**
     * Main-thread handler created by startFlow. scheduleNext posts nothing while it is still null.
     */
    private static Handler handler;
    /**
     * The single pending retry timer. scheduleRetry replaces it, and cancelTimer drops it once the
     * queue is empty.
     */
    private static Timer timer;
    /**
     * Each public entry point sets this before queueing, because queueDevice, scheduleNext and the
     * dialog callbacks read it to choose between connect and disconnect behaviour.
     */
    private static ConnectMode mode = ConnectMode.None;
    /**
     * While this is true, connectNextDevice starts nothing. It is set by a started connection or
     * by the confirm prompt, and cleared by removeDevice, queueRememberedDevices and onConfirm.
     */
    private static boolean connecting;

    private enum ConnectMode {
        ConnectDevice,
        DisconnectDevice,
        ReconnectAll,
        DisconnectAll,
        ForgetAll,
        None
    }

    /**
     * Callback of the current flow. finishFlow runs it once and then clears it.
     */
    private static Function0<Unit> pendingCallback;
    /**
     * Non-null from showProgressDialog until hideProgressDialog. While it is set, startFlow
     * refuses to start.
     */
    private static ConnectProgressDialog progressDialog;

    private ConnectionManager()
    {
    }

    /**
     * Runs when scheduleNext finds the queue empty. It refreshes the dialog, clears the queue, and
     * runs and then drops the callback.
     */
    private static void finishFlow()
    {
        if (progressDialog != null)
            progressDialog.update();
        ConnectionManager.instance.clearQueue();
        if (pendingCallback != null)
            pendingCallback.invoke();
        pendingCallback = null;
    }

    private static void connectDelayed(BaseLightDevice device, BluetoothDevice deviceBT)
    {
        device.connectDevice(deviceBT);
    }

    /**
     * onConnectError has already hidden the progress dialog before this retry dialog appears, so
     * startFlow is not blocked here.
     */
    static private void onRetryClicked(final BaseLightDevice device, final Activity activity, DialogInterface dialog, int id)
    {
        instance.queueDevice(device);
        dialog.cancel();
        instance.startFlow(activity, "Retry connecting");
    }

    private static void onTimeout(final Activity activity, final BaseLightDevice device)
    {
        instance.showRetryDialog(activity, device);
    }

    /**
     * Clears connecting so connectNextDevice can proceed. A single-device flow uses
     * reconnectDevice. The retry timer is re-armed at 10000 ms.
     */
    static private void onConfirm(final Activity activity, DialogInterface dialog, int id)
    {
        dialog.cancel();
        connecting = false;
        if (mode == ConnectMode.ConnectDevice)
            DeviceScanner.INSTANCE.reconnectDevice();
        else
            DeviceScanner.INSTANCE.reconnectAll();
        // Starts only the first queued device that the scanner can already find. The rest wait
        // until connecting is cleared again.
        instance.connectNextDevice();
        instance.scheduleRetry(activity, 10000);
    }

    /**
     * Hides the dialog and empties the queue without running pendingCallback, so that callback
     * stays stored until a later finishFlow.
     */
    private static void onCancel(DialogInterface dialog, int id)
    {
        dialog.cancel();
        instance.hideProgressDialog();
        instance.clearQueue();
    }

    private static void processNextDelayed()
    {
        instance.processNextDevice();
    }

    /**
     * The dialog receives an iterator over the live queue, not a copy, together with whether this
     * is a connect flow.
     */
    private static void showProgressDialog(final Activity activity, String title)
    {
        Iterator<BaseLightDevice> iterator = devices.iterator();
        progressDialog = new ConnectProgressDialog(activity, iterator, instance.isConnectFlow(), title);
        instance.updateProgressDialog();
    }

    private static void showErrorDialog(final BaseLightDevice device, final String errorMessage, final Activity activity)
    {
        new DeviceListDialog().withError(device, errorMessage).show(activity,
            (dialog, id) -> retryConnect(device, activity, dialog, id), null);
    }

    /**
     * In ReconnectAll every remembered device is queued again, not only the one that failed.
     */
    private static void retryConnect(final BaseLightDevice device, final Activity activity, DialogInterface dialog, int id)
    {
        instance.reconnectOrQueue(device);
        dialog.cancel();
        instance.startFlow(activity, "Retry connecting");
    }

    /**
     * connecting is set before the dialog appears, so connectNextDevice stays idle until the user
     * confirms. The dialog receives a snapshot copy of the queue. If the queue is empty, no dialog
     * appears and connecting stays set.
     */
    private static void showConfirmDialog(final Activity activity)
    {
        connecting = true;
        instance.showDeviceDialog(activity, new ArrayList<>(devices), (dialog, id) -> onConfirm(activity, dialog, id), (dialog, id) -> onCancel(dialog, id));
    }

    public int getQueueSize()
    {
        return devices.size();
    }

    private void cancelTimer()
    {
        if (timer != null)
        {
            if (timer != null)
                timer.cancel();
            timer = null;
        }
    }

    private void updateProgressDialog()
    {
        if (hasProgressDialog() == false)
            return;
        if (progressDialog != null)
            progressDialog.update();
    }

    private void reconnectOrQueue(BaseLightDevice device)
    {
        if (mode == ConnectMode.ReconnectAll)
            queueRememberedDevices();
        else
            queueDevice(device);
    }

    private void showRetryDialog(final Activity activity, final BaseLightDevice device)
    {
        showDeviceDialog(activity, Collections.singletonList(device), (dialog, id) -> onRetryClicked(device, activity, dialog, id), null);
    }

    /**
     * An empty list shows nothing, and neither listener is ever called.
     */
    public void showDeviceDialog(final Activity activity, final List devices, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener)
    {
        if (devices.isEmpty())
            return;
        new DeviceListDialog().withDevices(devices).show(activity, okListener, cancelListener);
    }

    /**
     * Only devices with a stored address are queued. This order (PulsatorOne, PulsatorTwo,
     * DrabeVia) becomes the processing order.
     */
    private void queueRememberedDevices()
    {
        if (PulsatorOneDevice.INSTANCE.getHasDeviceAddress())
            queueDevice(PulsatorOneDevice.INSTANCE);
        if (PulsatorTwoDevice.INSTANCE.getHasDeviceAddress())
            queueDevice(PulsatorTwoDevice.INSTANCE);
        if (DrabeVia.instance.getHasDeviceAddress())
            queueDevice(DrabeVia.instance);
        // Clearing this lets a freshly queued ReconnectAll start its first connection.
        connecting = false;
    }

    /**
     * Devices without a stored address are never queued. The check depends on mode already being
     * set. For example, in DisconnectAll a remembered device that is not connected is left out.
     */
    private void queueDevice(BaseLightDevice device)
    {
        if (device.getHasDeviceAddress() == false)
            return;
        if (isConnectFlow())
        {
            if (devices.contains(device))
                return;
            if (device.isConnected())
                return;
        }
        else
        {
            if (devices.contains(device))
                return;
            if (device.isConnected() == false)
                return;
        }
        devices.add(device);
    }

    /**
     * Clears connecting so that connectNextDevice can move on to another queued device.
     */
    public void removeDevice(BaseLightDevice device)
    {
        devices.remove(device);
        connecting = false;
    }

    /**
     * A null callback leaves any earlier pendingCallback in place. If the device is already
     * connected, nothing is queued, startFlow returns early and the callback does not run.
     */
    public void connectDevice(BaseLightDevice deviceBluetooth, Activity activity, Function0<Unit> callback)
    {
        mode = ConnectMode.ConnectDevice;
        if (callback != null)
            pendingCallback = callback;
        queueDevice(deviceBluetooth);
        startFlow(activity, "Connecting");
    }

    public void disconnectDevice(BaseLightDevice deviceBluetooth, final Function0<Unit> delegate, Activity activity)
    {
        mode = ConnectMode.DisconnectDevice;
        pendingCallback = delegate;
        queueDevice(deviceBluetooth);
        startFlow(activity, "Disconnecting");
    }

    public void promptDevices(final Activity activity)
    {
        activity.runOnUiThread(() -> showConfirmDialog(activity));
    }

    /**
     * A null activity returns before anything is cleared. Otherwise the dialog and queue are
     * cleared before the mode check, so a failing disconnect flow stops without a dialog or
     * callback. The message "time_out" leads to the retry dialog, and any other message to the
     * error dialog. Both are posted on the main looper.
     */
    public void onConnectError(Activity activity, final BaseLightDevice device, final String errorMessage)
    {
        if (activity == null)
            return;
        instance.hideProgressDialog();
        instance.clearQueue();
        if (isConnectFlow() == false)
            return;
        final Handler handler = new Handler(Looper.getMainLooper());
        if (errorMessage.equals("time_out"))
            handler.post(() -> onTimeout(activity, device));
        else
            handler.post(() -> showErrorDialog(device, errorMessage, activity));
    }

    public void reconnectAll(Activity activity, final Function0<Unit> callback)
    {
        pendingCallback = callback;
        mode = ConnectMode.ReconnectAll;
        queueRememberedDevices();
        startFlow(activity, "Reconnect all");
    }

    /**
     * When no remembered device is connected, the callback runs at once and no flow or dialog is
     * started.
     */
    public void disconnectAll(Activity activity, final Function0<Unit> callback)
    {
        mode = ConnectMode.DisconnectAll;
        queueRememberedDevices();
        if (devices.isEmpty())
        {
            if (callback != null)
                callback.invoke();
            return;
        }
        pendingCallback = callback;
        startFlow(activity, "Disconnect all");
    }

    /**
     * The three devices are forgotten in both branches. In the queued branch this happens right
     * after startFlow, which only posts delayed work, so the forgetConnection calls run before the
     * queued disconnect steps.
     */
    public void forgetAll(Activity activity, final Function0<Unit> delegate)
    {
        mode = ConnectMode.ForgetAll;
        instance.queueRememberedDevices();
        if (devices.isEmpty())
        {
            DrabeVia.instance.forgetConnection(true);
            PulsatorOneDevice.INSTANCE.forgetConnection(true);
            PulsatorTwoDevice.INSTANCE.forgetConnection(true);
            delegate.invoke();
        }
        else
        {
            pendingCallback = delegate;
            instance.startFlow(activity, "Disconnect and forget all");
            DrabeVia.instance.forgetConnection(true);
            PulsatorOneDevice.INSTANCE.forgetConnection(true);
            PulsatorTwoDevice.INSTANCE.forgetConnection(true);
        }
    }

    /**
     * ConnectDevice and ReconnectAll count as connect flows. Every other mode, including None, is
     * treated as a disconnect flow.
     */
    private boolean isConnectFlow()
    {
        return mode == ConnectMode.ReconnectAll || mode == ConnectMode.ConnectDevice;
    }

    /**
     * Uses peek, so the device stays at the head of the queue until something removes it. If the
     * scanner has not found the device yet, the method returns without scheduling another attempt.
     * In a disconnect flow, a device that is not connected is reported straight to the scanner as
     * disconnected.
     */
    private void processNextDevice()
    {
        final BaseLightDevice device = devices.peek();
        if (device == null)
            return;
        Log.e("EMDR-app", "isConnectFlow " + isConnectFlow() + " - " + device.getDeviceAddress());
        final DeviceScanner bluetoothController = DeviceScanner.INSTANCE;
        device.setSecondaryListener(bluetoothController);
        if (isConnectFlow())
        {
            BluetoothDevice deviceBT = bluetoothController.findDevice(device.getDeviceAddress());
            if (deviceBT == null) {
                Log.e("EMDR-app", "Device not there yet " + device.getName() + " - " + device.getDeviceAddress());
                return;
            }
            device.connectDevice(deviceBT);
        }
        else
        {
            if (device.isConnected())
                device.disconnect();
            else
                bluetoothController.onDeviceEvent(device, false);
        }
    }
    
    private boolean hasProgressDialog()
    {
        return progressDialog != null;
    }

    /**
     * Returns early while a dialog exists or nothing is queued. Each start creates a new
     * main-looper handler, which later posts go through.
     */
    private void startFlow(Activity activity, String title)
    {
        if (hasProgressDialog() || devices.isEmpty())
            return;
        // Show a progress dialog
        handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(() -> showProgressDialog(activity, title));
        // When reconnecting all, set up Bluetooth for every queued device
        if (mode == ConnectMode.ReconnectAll)
        {
            DeviceScanner.INSTANCE.reconnectAll();
            for (final BaseLightDevice device : devices)
            {
                device.setSecondaryListener(DeviceScanner.INSTANCE);
            }
            // ReconnectAll uses a 15000 ms retry timer, while onConfirm re-arms it at 10000 ms.
            scheduleRetry(activity, 15000);
        }
        scheduleNext();
    }

    /**
     * With an empty queue, it cancels the timer and runs finishFlow after 500 ms in ForgetAll or
     * after 100 ms otherwise. Otherwise ReconnectAll calls connectNextDevice directly, and the
     * other modes run processNextDevice after 50 ms for ConnectDevice or 500 ms for disconnects.
     */
    public void scheduleNext()
    {
        if (devices.isEmpty())
        {
            cancelTimer();
            if (handler != null)
            {
                int delayMs = mode == ConnectMode.ForgetAll ? 500 : 100;
                handler.postDelayed(ConnectionManager::finishFlow, delayMs);
            }
        }
        else
        {
            updateProgressDialog();
            if (mode != ConnectMode.ReconnectAll)
            {
                if (handler != null)
                {
                    int delayMs = isConnectFlow() ? 50 : 500;
                    handler.postDelayed(ConnectionManager::processNextDelayed, delayMs);
                }
            }
            else
                connectNextDevice();
        }
    }

    /**
     * Walks the queue in order and skips devices that the scanner has not found. It starts one
     * connection after 50 ms and sets connecting, so later calls return until the flag is cleared.
     * If no device is found, nothing happens until the retry timer fires.
     */
    public void connectNextDevice()
    {
        if (connecting)
            return;
        for (final BaseLightDevice device : devices)
        {
            BluetoothDevice deviceBT = DeviceScanner.INSTANCE.findDevice(device.getDeviceAddress());
            if (deviceBT == null)
                continue;
            connecting = true;
            assert (handler != null);
            handler.postDelayed(() -> connectDelayed(device, deviceBT), 50);
            break;
        }
    }

    /**
     * Restarts the scanner's scan timer and replaces any pending timer. DialogTimerTask runs on
     * the Timer's background thread, and promptDevices moves the dialog onto the UI thread.
     */
    public void scheduleRetry(final Activity activity, long delay)
    {
        DeviceScanner.INSTANCE.restartScanTimer();
        cancelTimer();
        timer = new Timer();
        final DialogTimerTask timerTask = new DialogTimerTask(activity);
        timer.schedule(timerTask, delay);
    }

    /**
     * Clearing the field allows startFlow to run again.
     */
    public void hideProgressDialog()
    {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * The dialog shares the queue through its iterator, so it is refreshed after the queue is
     * emptied.
     */
    private void clearQueue()
    {
        devices.clear();
        if (progressDialog != null)
            progressDialog.update();
    }
}
