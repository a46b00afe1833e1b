/*
 * Holds final references to six buttons, a ColorChooser view and a title label from one layout; a
 * subclass finds these views and passes them to the protected constructor once, after which the
 * references never change.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class ColorChooserBinding extends ViewDataBinding  {

    public final android.widget.Button buttonOne;
    public final android.widget.Button buttonTwo;
    public final android.widget.Button buttonThree;
    public final android.widget.Button buttonFour;
    public final android.widget.Button buttonFive;
    public final android.widget.Button buttonSix;
    public final nl.dradato.emdr_kit.view.ColorChooser colorChooser;
    public final android.widget.TextView titleText;

    /**
     * The eight view arguments are stored in the order of the fields; the first three arguments go
     * to ViewDataBinding unchanged.
     */
    protected ColorChooserBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.Button buttonOne
        , android.widget.Button buttonTwo
        , android.widget.Button buttonThree
        , android.widget.Button buttonFour
        , android.widget.Button buttonFive
        , android.widget.Button buttonSix
        , nl.dradato.emdr_kit.view.ColorChooser colorChooser
        , android.widget.TextView titleText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.buttonOne = buttonOne;
        this.buttonTwo = buttonTwo;
        this.buttonThree = buttonThree;
        this.buttonFour = buttonFour;
        this.buttonFive = buttonFive;
        this.buttonSix = buttonSix;
        this.colorChooser = colorChooser;
        this.titleText = titleText;
    }
}
