/*
 * Reconnects through the shared DeviceScanner instance; UpdateDeviceActivity.onFinished posts it
 * 100 ms after an update finishes.
 */
package nl.dradato.emdr_kit;

import app.bluetooth.DeviceScanner;

public final class DelayedRestartRunnable implements Runnable {
    @Override
    public final void run() {
        DeviceScanner.INSTANCE.reconnectDevice();
    }
}
