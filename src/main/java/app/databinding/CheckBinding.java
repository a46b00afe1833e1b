/*
 * Holds final references to one layout's root constraint layout, button, check box, image and
 * label, so callers reach these views without lookups; a subclass finds each view and passes it to
 * the constructor once.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class CheckBinding extends ViewDataBinding  {

    public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    public final android.widget.Button actionButton;
    public final android.widget.CheckBox checkBox;
    public final android.widget.ImageView iconView;
    public final android.widget.TextView labelText;

    /**
     * The fields are assigned only here and never change afterward; the first three arguments go
     * to ViewDataBinding unchanged.
     */
    protected CheckBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.constraintlayout.widget.ConstraintLayout rootLayout
        , android.widget.Button actionButton
        , android.widget.CheckBox checkBox
        , android.widget.ImageView iconView
        , android.widget.TextView labelText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.rootLayout = rootLayout;
        this.actionButton = actionButton;
        this.checkBox = checkBox;
        this.iconView = iconView;
        this.labelText = labelText;
    }
}
