/*
 * Holds final references to a settings screen's views and is filled once by a subclass
 * constructor. The views are a linear layout root, a title and a summary text view, two relative
 * layouts, two radio groups with eight radio buttons, and two check boxes. It also holds the
 * bindings of two included slider panels.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.databinding.ViewDataBinding;

public abstract class SettingsBinding extends ViewDataBinding {

    @NonNull
    public final LinearLayout rootLayout;

    /**
     * Unlike the slider fields of the session binding, both slider bindings here are marked
     * NonNull.
     */
    @NonNull
    public final SliderPanelBinding sliderOne;

    @NonNull
    public final AppCompatCheckBox checkBoxOne;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final RelativeLayout leftPanel;

    @NonNull
    public final RadioGroup modeGroup;

    @NonNull
    public final RelativeLayout rightPanel;

    @NonNull
    public final RadioButton radioOne;

    @NonNull
    public final RadioButton radioTwo;

    @NonNull
    public final RadioButton radioThree;

    @NonNull
    public final RadioButton radioFour;

    @NonNull
    public final RadioButton radioFive;

    @NonNull
    public final RadioButton radioSix;

    @NonNull
    public final RadioButton radioSeven;

    @NonNull
    public final RadioButton radioEight;

    @NonNull
    public final RadioGroup optionGroup;

    @NonNull
    public final SliderPanelBinding sliderTwo;

    @NonNull
    public final AppCompatCheckBox checkBoxTwo;

    @NonNull
    public final TextView summaryText;

    /**
     * Arguments are taken by position: the two radio groups come before all eight radio buttons,
     * and the two slider bindings are placed apart, so a subclass must follow this list rather
     * than the field order.
     */
    protected SettingsBinding(Object _bindingComponent, View _root, int _localFieldCount, 
        LinearLayout rootLayout, TextView titleText, RelativeLayout leftPanel, RelativeLayout rightPanel, 
        RadioGroup modeGroup, RadioGroup optionGroup, RadioButton radioOne, RadioButton radioTwo, 
        RadioButton radioThree, RadioButton radioFour, RadioButton radioFive, RadioButton radioSix, 
        RadioButton radioSeven, RadioButton radioEight, SliderPanelBinding sliderOne, AppCompatCheckBox checkBoxOne, 
        AppCompatCheckBox checkBoxTwo, TextView summaryText, SliderPanelBinding sliderTwo) {

        super(_bindingComponent, _root, _localFieldCount);
        this.rootLayout = rootLayout;
        this.titleText = titleText;
        this.leftPanel = leftPanel;
        this.rightPanel = rightPanel;
        this.modeGroup = modeGroup;
        this.optionGroup = optionGroup;
        this.radioOne = radioOne;
        this.radioTwo = radioTwo;
        this.radioThree = radioThree;
        this.radioFour = radioFour;
        this.radioFive = radioFive;
        this.radioSix = radioSix;
        this.radioSeven = radioSeven;
        this.radioEight = radioEight;
        this.sliderOne = sliderOne;
        this.checkBoxOne = checkBoxOne;
        this.checkBoxTwo = checkBoxTwo;
        this.summaryText = summaryText;
        this.sliderTwo = sliderTwo;
    }
}
