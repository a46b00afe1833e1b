/*
 * Holds final references to a session screen's views and is filled once by a subclass constructor.
 * The views are two linear layouts, two relative layouts, eight image buttons, one plain button, a
 * radio group with three radio buttons, a check box and two text views. It also holds the bindings
 * of two included slider panels.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.databinding.ViewDataBinding;

public abstract class SessionBinding extends ViewDataBinding {

    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final ImageButton fourthButton;

    @NonNull
    public final ImageButton thirdButton;

    @NonNull
    public final ImageButton fifthButton;

    @NonNull
    public final LinearLayout controlLayout;

    @NonNull
    public final RadioButton blinkRadio;

    @NonNull
    public final ImageButton secondButton;

    @NonNull
    public final RadioButton chaosRadio;

    @NonNull
    public final ImageButton seventhButton;

    @NonNull
    public final Button actionButton;

    @NonNull
    public final RelativeLayout topPanel;

    @NonNull
    public final RadioGroup modeGroup;

    @NonNull
    public final RelativeLayout bottomPanel;

    @NonNull
    public final AppCompatCheckBox checkBox;

    @NonNull
    public final RadioButton sweepRadio;

    @NonNull
    public final ImageButton firstButton;

    @NonNull
    public final ImageButton sixthButton;

    @NonNull
    public final ImageButton eighthButton;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final TextView summaryText;

    /**
     * Both slider fields share the slider panel binding type and, unlike the view fields, carry no
     * NonNull annotation.
     */
    public final SliderPanelBinding sliderPanel;

    public final SliderPanelBinding sliderBar;

    /**
     * Arguments are matched by position, and this list mixes views and slider bindings in an order
     * unlike the field declarations, so callers must follow this list exactly.
     */
    protected SessionBinding(Object _bindingComponent, View _root, int _localFieldCount, 
        LinearLayout rootLayout, SliderPanelBinding sliderPanel, ImageButton firstButton, ImageButton secondButton, 
        ImageButton thirdButton, ImageButton fourthButton, LinearLayout controlLayout, ImageButton fifthButton, 
        Button actionButton, ImageButton sixthButton, ImageButton seventhButton, ImageButton eighthButton, 
        TextView statusText, RelativeLayout topPanel, RelativeLayout bottomPanel, RadioGroup modeGroup, 
        RadioButton blinkRadio, RadioButton chaosRadio, RadioButton sweepRadio, AppCompatCheckBox checkBox, 
        TextView summaryText, SliderPanelBinding sliderBar) {

        super(_bindingComponent, _root, _localFieldCount);
        this.rootLayout = rootLayout;
        this.sliderPanel = sliderPanel;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.fourthButton = fourthButton;
        this.controlLayout = controlLayout;
        this.fifthButton = fifthButton;
        this.actionButton = actionButton;
        this.sixthButton = sixthButton;
        this.seventhButton = seventhButton;
        this.eighthButton = eighthButton;
        this.statusText = statusText;
        this.topPanel = topPanel;
        this.bottomPanel = bottomPanel;
        this.modeGroup = modeGroup;
        this.blinkRadio = blinkRadio;
        this.chaosRadio = chaosRadio;
        this.sweepRadio = sweepRadio;
        this.checkBox = checkBox;
        this.summaryText = summaryText;
        this.sliderBar = sliderBar;
    }
}
