/*
 * Exposes the color picker's views and its four nested bindings as final fields, so screen code
 * reaches the sliders and the chooser through their own binding objects rather than through raw
 * views. The constructor's parameter order differs from the field order, with rootLayout first, so
 * a subclass must pass its arguments by position to match it.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Abstract holder for the color picker. It has three slider includes, a color chooser include,
 * three swatches with check boxes, a state label and a confirm button.
 */
public abstract class ColorPickerBinding extends ViewDataBinding  {

    /**
     * These are nested bindings, not views: each slider and the chooser keep their own views and
     * binding state, and the subclass ties them to this binding so that they rebind along with it.
     */
    public final SliderPanelBinding brightnessSliderBinding;
    public final android.widget.Button confirmButton;
    public final ColorChooserBinding colorChooserBinding;
    public final android.widget.LinearLayout previewLayout;
    public final SliderPanelBinding intensitySliderBinding;
    public final android.widget.LinearLayout rootLayout;
    public final android.widget.TextView stateText;
    public final android.widget.RelativeLayout swatchOne;
    public final android.widget.RelativeLayout swatchTwo;
    public final android.widget.RelativeLayout swatchThree;
    public final SliderPanelBinding speedSliderBinding;
    /**
     * The three check boxes are told apart only by field name; the subclass decides which layout
     * view lands in each one.
     */
    public final androidx.appcompat.widget.AppCompatCheckBox checkBoxFirst;
    public final androidx.appcompat.widget.AppCompatCheckBox checkBoxSecond;
    public final androidx.appcompat.widget.AppCompatCheckBox checkBoxThird;

    /**
     * Each argument is stored once in its like-named field; the first three go to ViewDataBinding
     * unchanged.
     */
    protected ColorPickerBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.LinearLayout rootLayout
        , SliderPanelBinding brightnessSliderBinding
        , android.widget.Button confirmButton
        , ColorChooserBinding colorChooserBinding
        , android.widget.LinearLayout previewLayout
        , SliderPanelBinding intensitySliderBinding
        , android.widget.TextView stateText
        , android.widget.RelativeLayout swatchOne
        , android.widget.RelativeLayout swatchTwo
        , android.widget.RelativeLayout swatchThree
        , SliderPanelBinding speedSliderBinding
        , androidx.appcompat.widget.AppCompatCheckBox checkBoxFirst
        , androidx.appcompat.widget.AppCompatCheckBox checkBoxSecond
        , androidx.appcompat.widget.AppCompatCheckBox checkBoxThird
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.brightnessSliderBinding = brightnessSliderBinding;
        this.confirmButton = confirmButton;
        this.colorChooserBinding = colorChooserBinding;
        this.previewLayout = previewLayout;
        this.intensitySliderBinding = intensitySliderBinding;
        this.rootLayout = rootLayout;
        this.stateText = stateText;
        this.swatchOne = swatchOne;
        this.swatchTwo = swatchTwo;
        this.swatchThree = swatchThree;
        this.speedSliderBinding = speedSliderBinding;
        this.checkBoxFirst = checkBoxFirst;
        this.checkBoxSecond = checkBoxSecond;
        this.checkBoxThird = checkBoxThird;
    }
}
