package nl.dradato.emdr_kit;

import I0.a_2;

import J0.m_2;

import app.databinding.ProgressBinding;

import x0.q_2;

/**
 * Runs once the post-upgrade connect completes. It rebuilds the transport and refetches with
 * allowCleanup true, so leftover slots are cleaned once.
 */
final class UpgradeCompleteCallback extends m_2 implements a_2 {
    final UpdateDeviceActivity activity;

    public final void onUpgradeFinished() {
        ProgressBinding progressBinding = UpdateDeviceActivity.getBinding(this.activity);

        progressBinding.messageText.setText("Upgrade complete, last check...");
        UpdateDeviceActivity.reconnectDevice(this.activity);
        this.activity.fetchFirmwareInfo(true);
    }

    @Override
    public Object c() {
        onUpgradeFinished();
        return q_2.a;
    }

    UpgradeCompleteCallback(UpdateDeviceActivity updateDeviceActivity) {
        super(0);
        this.activity = updateDeviceActivity;
    }
}
