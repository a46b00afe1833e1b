/*
 * Shows whether a Bluetooth A2DP headphone is linked and offers a button into the system Bluetooth
 * settings. onCreate records the A2DP state as a baseline; each onResume compares the current
 * state with it, and when it has changed to connected it enables HeadphoneStimulus. The panel then
 * shows a success message naming the headphone, or the other text when nothing is connected.
 */
package nl.dradato.emdr_kit;

import kotlin.jvm.internal.Intrinsics;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.ui.TimerActivity;
import app.databinding.LinearPanelBinding;
import app.light.HeadphoneStimulus;

public final class ConnectHeadphoneActivity extends TimerActivity {
    private LinearPanelBinding binding;

    /**
     * Last A2DP state seen. Because it starts from onCreate's reading, an already connected
     * headphone does not trigger setEnabled; only a change to connected does. Example: false at
     * creation, the user pairs in settings and returns, onResume reads true and enables the
     * stimulus.
     */
    private boolean connected;

    /**
     * Opens the system Bluetooth settings screen; any pairing done there shows up when onResume
     * runs on return.
     */
    public final void onClickOpenSettings(View view) {
        Intent intent = new Intent();
        intent.setAction("android.settings.BLUETOOTH_SETTINGS");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewDataBinding contentView =
                DataBindingUtil.setContentView(this, R.layout.activity_connect_headphone);
        Intrinsics.checkNotNullExpressionValue(contentView, "setContentView(...)");
        this.binding = (LinearPanelBinding) contentView;
        TimerActivity.setupToolbarWithDefaults(this, "Connect headphone", null, 2, null);
        connected = HeadphoneStimulus.INSTANCE.isA2dpConnected();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state is read again here because it may have changed while the settings screen was
        // open.
        if (connected != HeadphoneStimulus.INSTANCE.isA2dpConnected()) {
            connected = HeadphoneStimulus.INSTANCE.isA2dpConnected();
            if (connected) {
                HeadphoneStimulus.INSTANCE.setEnabled(true);
            }
        }
        LinearPanelBinding linearPanelBinding = null;
        // Exactly one of labelText and valueText is visible: the label with the success text when
        // connected, valueText otherwise.
        if (connected) {
            LinearPanelBinding linearPanelBinding2 = binding;
            if (linearPanelBinding2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                linearPanelBinding2 = null;
            }
            linearPanelBinding2.labelText.setText("Connecting to headphone was done successfully to " + HeadphoneStimulus.INSTANCE.getName());
            LinearPanelBinding linearPanelBinding3 = binding;
            if (linearPanelBinding3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                linearPanelBinding3 = null;
            }
            linearPanelBinding3.labelText.setVisibility(View.VISIBLE);
            LinearPanelBinding linearPanelBinding4 = binding;
            if (linearPanelBinding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
            } else {
                linearPanelBinding = linearPanelBinding4;
            }
            linearPanelBinding.valueText.setVisibility(View.GONE);
            return;
        }
        LinearPanelBinding linearPanelBinding5 = binding;
        if (linearPanelBinding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            linearPanelBinding5 = null;
        }
        linearPanelBinding5.labelText.setVisibility(View.GONE);
        LinearPanelBinding linearPanelBinding6 = binding;
        if (linearPanelBinding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        } else {
            linearPanelBinding = linearPanelBinding6;
        }
        linearPanelBinding.valueText.setVisibility(View.VISIBLE);
    }
}
