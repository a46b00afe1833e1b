/*
 * A no-argument Kotlin function that UpdateDeviceActivity.onFinished hands to ConnectionManager.
 * Invoking it shows a last-check message, rebuilds the transport and controller through
 * reconnectDevice, then lists images again with allowCleanup true, so a leftover slot is erased
 * without asking.
 */
package nl.dradato.emdr_kit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import app.databinding.ProgressBinding;

import kotlin.Unit;

final class UpgradeCompleteCallback extends Lambda implements Function0 {
    final UpdateDeviceActivity activity;

    public final void onUpgradeFinished() {
        ProgressBinding progressBinding = UpdateDeviceActivity.getBinding(this.activity);

        progressBinding.messageText.setText("Upgrade complete, last check...");
        // Must come before the fetch, which uses the controller this call rebuilds.
        UpdateDeviceActivity.reconnectDevice(this.activity);
        this.activity.fetchFirmwareInfo(true);
    }

    @Override
    public Object invoke() {
        onUpgradeFinished();
        return Unit.INSTANCE;
    }

    UpgradeCompleteCallback(UpdateDeviceActivity updateDeviceActivity) {
        super(0);
        this.activity = updateDeviceActivity;
    }
}
