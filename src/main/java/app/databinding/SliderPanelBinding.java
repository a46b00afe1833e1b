/*
 * Holds final references to a slider panel's two buttons, its seek bar, a SliderBar view and a
 * value text view, each set once by a subclass constructor.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import nl.dradato.emdr_kit.view.SliderBar;

public abstract class SliderPanelBinding extends ViewDataBinding {

    @NonNull
    public final Button primaryButton;

    @NonNull
    public final Button secondaryButton;

    @NonNull
    public final SliderBar sliderBar;

    @NonNull
    public final SeekBar seekBar;

    @NonNull
    public final TextView valueText;

    /**
     * The seekBar argument comes before sliderBar here but after it in field order; views are
     * matched by this list's positions.
     */
    protected SliderPanelBinding(Object _bindingComponent, View _root, int _localFieldCount, 
        Button primaryButton, Button secondaryButton, SeekBar seekBar, SliderBar sliderBar, TextView valueText) {

        super(_bindingComponent, _root, _localFieldCount);
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.seekBar = seekBar;
        this.sliderBar = sliderBar;
        this.valueText = valueText;
    }
}
