/*
 * Screen for the light tube that toggles its active state and picks the LED mode, brightness,
 * color and width. Every change is written straight to the static DrabeVia.instance, and
 * LedController is consulted about a chaos item's state. onCreate binds activity_light_tube, seeds
 * each control from the current DrabeVia state and then attaches listeners. updateStateLabel and
 * updateButtonHighlights redraw the on/off text and the color buttons after changes. Choosing to
 * connect a missing tube ends the activity with RESULT_FIRST_USER.
 */
package nl.dradato.emdr_kit;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.databinding.SessionBinding;

import app.light.DrabeVia;

import app.cyvivex.LedController;

import app.ui.TimerActivity;

import nl.dradato.emdr_kit.view.SliderBar;

public final class DrabeViaActivity extends TimerActivity {

    /**
     * Set once in onCreate; every listener and helper reaches the controls through it, so none of
     * them may run before that.
     */
    private SessionBinding binding;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewDataBinding localBinding = DataBindingUtil.setContentView(this, R.layout.activity_light_tube);
        binding = (SessionBinding) localBinding;

        setupToolbar("Light Tube", findViewById(R.id.toolbarTitle));

        // The box is set before its listener is attached, so loading the initial state doesn't
        // trigger it.
        binding.checkBox.setChecked(DrabeVia.instance.isActive());

        binding.checkBox.setOnCheckedChangeListener((checkBox, isChecked) -> {
            AlertDialog.Builder builder;
            // When shouldWait returns false the change is refused: the box is flipped back and a
            // message is shown.
            if (!LedController.instance.shouldWait()) {
                binding.checkBox.setChecked(!isChecked);
                builder = new AlertDialog.Builder(DrabeViaActivity.this);
                builder.setMessage("Not able to change active state during active chaos item.");
                builder.setNegativeButton("Ok", null);
                builder.show();
            } else {
                // Turning on without a connected tube is refused too: Yes finishes the screen with
                // RESULT_FIRST_USER, and No leaves the box off.
                if (isChecked && !DrabeVia.instance.isConnected()) {
                    binding.checkBox.setChecked(false);
                    builder = new AlertDialog.Builder(DrabeViaActivity.this);
                    builder.setMessage("No Light Tube connected through Bluetooth. Do you want to connect your Light Tube?");
                    builder.setPositiveButton("Yes", (dialog, which) -> {
                        setResult(RESULT_FIRST_USER);
                        finish();
                    });
                    builder.setNegativeButton("No", null);
                    builder.show();
                } else {
                    // Reached for turning off, or for turning on with a tube connected, once
                    // shouldWait allowed the change; only here does the state reach DrabeVia.
                    DrabeVia.instance.setEnabled(isChecked);
                    updateStateLabel();
                }
            }
        });

        // The three radios mirror the current mode, so at most one of them is checked.
        updateStateLabel();
        binding.sweepRadio.setChecked(DrabeVia.instance.getLedMode() == DrabeVia.LedMode.Sweep);
        binding.blinkRadio.setChecked(DrabeVia.instance.getLedMode() == DrabeVia.LedMode.Blink);
        binding.chaosRadio.setChecked(DrabeVia.instance.getLedMode() == DrabeVia.LedMode.Chaos);
        // Chaos can't be picked without a flex connection, so its radio is hidden.
        if (!DrabeVia.instance.isFlexConnected()) {
            binding.chaosRadio.setVisibility(View.GONE);
        }
        binding.modeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            SliderBar sliderBar = binding.sliderBar.sliderBar;
            // In chaos mode with the item not paused, the controller is reset before the new mode
            // is applied below.
            if (DrabeVia.instance.getLedMode() == DrabeVia.LedMode.Chaos) {
                // a paused chaos item only takes over the new mode
                if (LedController.instance.isPaused()) {
                    // Radio two maps to Blink and any other radio, three included, to Sweep;
                    // returning here leaves DrabeVia's mode and the width slider unchanged.
                    LedController.instance.setLedMode(checkedId == R.id.session_radio_two ? DrabeVia.LedMode.Blink : DrabeVia.LedMode.Sweep);
                    return;
                }
                LedController.instance.reset();
            }
            switch (checkedId) {
                case R.id.session_radio_two:
                    DrabeVia.instance.setLedMode(DrabeVia.LedMode.Blink);
                    break;
                case R.id.session_radio_one:
                    DrabeVia.instance.setLedMode(DrabeVia.LedMode.Sweep);
                    break;
                case R.id.session_radio_three:
                    DrabeVia.instance.setLedMode(DrabeVia.LedMode.Chaos);
                    // Entering chaos moves the width slider to DrabeVia's effective level.
                    sliderBar.setValue(DrabeVia.instance.getEffectiveLevel(), false);
                    break;
            }
            // The width slider can be moved in every mode except chaos.
            sliderBar.setEnabled(DrabeVia.instance.getLedMode() != DrabeVia.LedMode.Chaos);
        });

        // Inverse of BrightnessSliderListener's 5 + 5 × index: 50% gives (50 - 5) / 5 = 9, and
        // integer division drops the remainder, so 52% also gives 9.
        binding.sliderPanel.sliderBar.setup((DrabeVia.instance.getCurrentBrightness() - 5) / 5, 19, new BrightnessSliderListener());


        // Walks the color buttons from last to first; each child's tag must parse as an integer,
        // the color index passed to colorFromIndex on click.
        for (int index = binding.controlLayout.getChildCount() - 1; ! (index < 0); --index) {
            View child = binding.controlLayout.getChildAt(index);

            child.setOnClickListener(view -> {
                int colorValue = Integer.parseInt(view.getTag().toString());
                DrabeVia.instance.setColor(DrabeVia.instance.colorFromIndex(colorValue));
                updateButtonHighlights();
            });
        }
        // Marks the color that is already selected before any click.
        updateButtonHighlights();

        SliderBar sliderBar = binding.sliderBar.sliderBar;
        // The width slider starts at the effective level and is disabled while chaos is the mode.
        sliderBar.setup(DrabeVia.instance.getEffectiveLevel(), 5, new WidthSliderListener());
        sliderBar.setEnabled(DrabeVia.instance.getLedMode() != DrabeVia.LedMode.Chaos);
        // Without the feature, the bottom panel is hidden and the width slider stays enabled even
        // in chaos.
        if (! DrabeVia.instance.isFeatureEnabled()) {
            sliderBar.setEnabled(true);
            binding.bottomPanel.setVisibility(View.GONE);
        }
    }

    private void updateStateLabel() {
        binding.statusText.setText(DrabeVia.instance.isActive() ? "on" : "off");
    }

    private void updateButtonHighlights() {
        // Only ImageButton and Button children are restyled: the one whose tag equals the current
        // color index gets the selected background and all others the unselected one. A failure
        // inside the try is swallowed, so the remaining buttons still update.
        for (int childIndex = binding.controlLayout.getChildCount() - 1; ! (childIndex < 0); --childIndex) {
            View view = binding.controlLayout.getChildAt(childIndex);
            if (view instanceof ImageButton || view instanceof Button) {
                int colorValue = Integer.parseInt(view.getTag().toString());
                try {
                    view.setBackground(ContextCompat.getDrawable(this, colorValue == DrabeVia.instance.getColorIndex() ? R.drawable.color_button_selected : R.drawable.color_button_unselected));
                } catch (Exception ignored) {}
            }
        }
    }
}
