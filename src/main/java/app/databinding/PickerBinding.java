package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Abstract holder for the set limiter. It has sets, minutes and seconds number pickers, a radio
 * group with two options, a check box and the limiter's state text. The toolbar is not a field
 * here; the subclass keeps it privately.
 */
public abstract class PickerBinding extends ViewDataBinding  {

    public final android.widget.LinearLayout rootLayout;
    public final android.widget.TextView textLimiterState;
    public final android.widget.NumberPicker numberPickerMin;
    public final android.widget.NumberPicker numberPickerSec;
    public final android.widget.NumberPicker numberPickerSets;
    public final android.widget.RadioGroup modeGroup;
    public final android.widget.RadioButton optionOneButton;
    public final android.widget.RadioButton optionTwoButton;
    public final androidx.appcompat.widget.AppCompatCheckBox enableCheckBox;

    protected PickerBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.LinearLayout rootLayout
        , android.widget.TextView textLimiterState
        , android.widget.NumberPicker numberPickerMin
        , android.widget.NumberPicker numberPickerSec
        , android.widget.NumberPicker numberPickerSets
        , android.widget.RadioGroup modeGroup
        , android.widget.RadioButton optionOneButton
        , android.widget.RadioButton optionTwoButton
        , androidx.appcompat.widget.AppCompatCheckBox enableCheckBox
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.rootLayout = rootLayout;
        this.textLimiterState = textLimiterState;
        this.numberPickerMin = numberPickerMin;
        this.numberPickerSec = numberPickerSec;
        this.numberPickerSets = numberPickerSets;
        this.modeGroup = modeGroup;
        this.optionOneButton = optionOneButton;
        this.optionTwoButton = optionTwoButton;
        this.enableCheckBox = enableCheckBox;
    }
}
