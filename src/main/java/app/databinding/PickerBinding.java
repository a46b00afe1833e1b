package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Abstract holder for the picker. It has hour, minute and second number pickers, a radio group
 * with two options, a check box and a title. The toolbar is not a field here; the subclass keeps
 * it privately.
 */
public abstract class PickerBinding extends ViewDataBinding  {

    public final android.widget.LinearLayout rootLayout;
    public final android.widget.TextView titleText;
    public final android.widget.NumberPicker hourPicker;
    public final android.widget.NumberPicker minutePicker;
    public final android.widget.NumberPicker secondPicker;
    public final android.widget.RadioGroup modeGroup;
    public final android.widget.RadioButton optionOneButton;
    public final android.widget.RadioButton optionTwoButton;
    public final androidx.appcompat.widget.AppCompatCheckBox enableCheckBox;

    protected PickerBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.LinearLayout rootLayout
        , android.widget.TextView titleText
        , android.widget.NumberPicker hourPicker
        , android.widget.NumberPicker minutePicker
        , android.widget.NumberPicker secondPicker
        , android.widget.RadioGroup modeGroup
        , android.widget.RadioButton optionOneButton
        , android.widget.RadioButton optionTwoButton
        , androidx.appcompat.widget.AppCompatCheckBox enableCheckBox
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.rootLayout = rootLayout;
        this.titleText = titleText;
        this.hourPicker = hourPicker;
        this.minutePicker = minutePicker;
        this.secondPicker = secondPicker;
        this.modeGroup = modeGroup;
        this.optionOneButton = optionOneButton;
        this.optionTwoButton = optionTwoButton;
        this.enableCheckBox = enableCheckBox;
    }
}
