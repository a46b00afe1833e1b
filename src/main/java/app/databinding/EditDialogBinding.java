/*
 * Holds final references to an edit dialog's root, two buttons, title, text field and included
 * toolbar binding; a subclass finds them and passes them once to the constructor, and they stay
 * fixed after that.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class EditDialogBinding extends ViewDataBinding  {

    public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    public final android.widget.Button deleteButton;
    public final android.widget.Button overwriteButton;
    public final android.widget.TextView titleView;
    public final android.widget.EditText editText;
    public final ToolbarBinding toolbarBinding;

    /**
     * The toolbar is passed as a binding object rather than a view, so callers reach its views
     * through that binding; the first three arguments go to ViewDataBinding.
     */
    protected EditDialogBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.constraintlayout.widget.ConstraintLayout rootLayout
        , android.widget.Button deleteButton
        , android.widget.Button overwriteButton
        , android.widget.TextView titleView
        , android.widget.EditText editText
        , ToolbarBinding toolbarBinding
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.rootLayout = rootLayout;
        this.deleteButton = deleteButton;
        this.overwriteButton = overwriteButton;
        this.titleView = titleView;
        this.editText = editText;
        this.toolbarBinding = toolbarBinding;
    }
}
