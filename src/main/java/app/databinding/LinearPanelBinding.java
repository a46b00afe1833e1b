/*
 * Holds final references to a linear layout and its two text views, which a subclass passes in
 * once through the protected constructor after the base binding constructor has run; the fields
 * never change afterwards.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Linear layout with two text views.
 */
public abstract class LinearPanelBinding extends ViewDataBinding {

    @NonNull
    public final LinearLayout containerLayout;

    @NonNull
    public final TextView labelText;

    @NonNull
    public final TextView valueText;

    protected LinearPanelBinding(Object _bindingComponent, View _root, int _localFieldCount,
        LinearLayout containerLayout, TextView labelText, TextView valueText) {

        super(_bindingComponent, _root, _localFieldCount);
        this.containerLayout = containerLayout;
        this.labelText = labelText;
        this.valueText = valueText;
    }
}
