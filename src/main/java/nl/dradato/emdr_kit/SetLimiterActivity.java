/*
 * Lets the user turn a limiter on or off, choose whether it counts sets or seconds, and pick a
 * threshold on number pickers. Each change is written straight into the shared
 * ThresholdSettings.INSTANCE singleton. onCreate reads that singleton to seed the checkbox, radio
 * group and pickers, then attaches listeners that route to the static handlers. The seconds
 * threshold is one stored total split across a minute and a second picker, so each of those
 * handlers keeps the part the other picker owns.
 */
package nl.dradato.emdr_kit;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.databinding.PickerBinding;

import app.cyvivex.ThresholdSettings;
import app.cyvivex.ThresholdSettings.ThresholdMode;

import app.ui.TimerActivity;

import java.util.Arrays;

public final class SetLimiterActivity extends TimerActivity {
    /**
     * Read by every handler and helper, so nothing may touch them before onCreate assigns it.
     */
    private PickerBinding binding;

    private static final void onLimiterToggled(SetLimiterActivity setLimiterActivity, CompoundButton compoundButton, boolean isChecked) {
        setLimiterActivity.setLimiterEnabled(isChecked);
    }

    private static final void onModeChanged(SetLimiterActivity setLimiterActivity, RadioGroup radioGroup, int checkedId) {
        // Any checked id other than the seconds button selects Sets mode; the visibility refresh
        // afterwards shows only that mode's pickers.
        ThresholdSettings.INSTANCE.setMode(checkedId == R.id.radioButtonSeconds ? ThresholdMode.Seconds : ThresholdMode.Sets);
        setLimiterActivity.updatePickerVisibility();
    }

    private static final void onPickerValueChanged(SetLimiterActivity setLimiterActivity, NumberPicker sender, int oldValue, int newValue) {
        PickerBinding pickerBinding = setLimiterActivity.binding;
        if (sender == pickerBinding.numberPickerSets) {
            // Picker index 0 stands for one set
            ThresholdSettings.INSTANCE.setSetsThreshold(newValue + 1);
        } else {
            if (sender == pickerBinding.numberPickerMin) {
                ThresholdSettings thresholdSettings = ThresholdSettings.INSTANCE;
                // Keeps the stored seconds part: a total of 125 with the minute picker moved to 3
                // gives 3*60 + 125%60 = 185.
                thresholdSettings.setSecondsThreshold((newValue * 60) + (thresholdSettings.getSecondsThreshold() % 60));
            } else {
                if (sender == pickerBinding.numberPickerSec) {
                    ThresholdSettings thresholdSettings2 = ThresholdSettings.INSTANCE;
                    // Keeps the stored minutes part: a total of 125 with the second picker moved
                    // to 40 gives floor(125/60)*60 + 40 = 160.
                    thresholdSettings2.setSecondsThreshold((((int) Math.floor(((double) thresholdSettings2.getSecondsThreshold()) / 60.0d)) * 60) + newValue);
                }
            }
        }
    }

    private final void setLimiterEnabled(boolean enabled) {
        ThresholdSettings.INSTANCE.setEnabled(enabled);
        // Refreshing after the store keeps the label in step with the saved flag.
        updateLimiterText();
    }

    private final void updateLimiterText() {
        this.binding.textLimiterState.setText(ThresholdSettings.INSTANCE.isEnabled() ? "on" : "off");
    }

    private final void updatePickerVisibility() {
        PickerBinding pickerBinding = this.binding;
        ThresholdSettings thresholdSettings = ThresholdSettings.INSTANCE;
        // Only the pickers for the current mode take up space.
        pickerBinding.numberPickerSets.setVisibility(thresholdSettings.getMode() == ThresholdMode.Sets ? View.VISIBLE : View.GONE);
        pickerBinding.numberPickerSec.setVisibility(thresholdSettings.getMode() == ThresholdMode.Seconds ? View.VISIBLE : View.GONE);
        pickerBinding.numberPickerMin.setVisibility(thresholdSettings.getMode() == ThresholdMode.Seconds ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewDataBinding contentView = DataBindingUtil.setContentView(this, R.layout.activity_set_limiter);
        this.binding = (PickerBinding) contentView;
        TimerActivity.setupToolbarWithDefaults(this, "Limiter", null, 2, null);
        PickerBinding pickerBinding = this.binding;
        // The stored state is applied before the listener exists, so seeding the checkbox does not
        // call onLimiterToggled; the radio group below follows the same order.
        pickerBinding.enableCheckBox.setChecked(ThresholdSettings.INSTANCE.isEnabled());
        pickerBinding.enableCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onLimiterToggled(this, compoundButton, isChecked));
        updateLimiterText();
        pickerBinding.modeGroup.check(ThresholdSettings.INSTANCE.getMode() == ThresholdMode.Seconds ? R.id.radioButtonSeconds : R.id.radioButtonSets);
        pickerBinding.modeGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> onModeChanged(this, radioGroup, checkedId));
        // Index i is labelled i+1 sets, from "1 sets" to "260 sets", which matches the +1 in
        // onPickerValueChanged and the -1 in setupPicker.
        String[] strArr = new String[260];
        int i = 0;
        Arrays.fill(strArr, "");
        int i2 = 0;
        while (i2 < 260) {
            int i3 = i2 + 1;
            strArr[i2] = i3 + " sets";
            i2 = i3;
        }
        // Minute and second labels start at 0, so a picker index equals its value.
        String[] strArr2 = new String[60];
        Arrays.fill(strArr2, "");
        for (int i4 = 0; i4 < 60; i4++) {
            strArr2[i4] = i4 + " min";
        }
        String[] strArr3 = new String[60];
        Arrays.fill(strArr3, "");
        while (i < 60) {
            strArr3[i] = i + " sec";
            i++;
        }
        setupPicker(strArr, pickerBinding.numberPickerSets);
        setupPicker(strArr2, pickerBinding.numberPickerMin);
        setupPicker(strArr3, pickerBinding.numberPickerSec);
        updatePickerVisibility();
    }

    private final void setupPicker(String[] strArr, NumberPicker numberPicker) {
        numberPicker.setMinValue(0);
        // The range 0..length-1 matches the label array, which setDisplayedValues needs to cover
        // the full range.
        numberPicker.setMaxValue(strArr.length - 1);
        PickerBinding pickerBinding = this.binding;
        if (numberPicker == pickerBinding.numberPickerSets) {
            // The stored count is one-based, so a threshold of 1 set selects index 0.
            numberPicker.setValue(ThresholdSettings.INSTANCE.getSetsThreshold() - 1);
        } else {
            if (numberPicker == pickerBinding.numberPickerMin) {
                // A total of 125 seconds shows as 2 here and as 5 on the second picker.
                numberPicker.setValue((int) Math.floor(((double) ThresholdSettings.INSTANCE.getSecondsThreshold()) / 60.0d));
            } else {
                if (numberPicker == pickerBinding.numberPickerSec) {
                    numberPicker.setValue(ThresholdSettings.INSTANCE.getSecondsThreshold() % 60);
                }
            }
        }
        numberPicker.setDisplayedValues(strArr);
        // Lets the wheel step from the last label back to the first.
        numberPicker.setWrapSelectorWheel(true);
        // One shared handler serves all three pickers and tells them apart by comparing the sender
        // with the binding's fields.
        numberPicker.setOnValueChangedListener((sender, oldValue, newValue) -> onPickerValueChanged(this, sender, oldValue, newValue));
    }
}
