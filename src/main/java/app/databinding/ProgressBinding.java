/*
 * Holds final references to a progress screen's root, title, progress bar, message, percent label,
 * start button and included toolbar binding; a subclass finds them and passes them once to the
 * protected constructor, and they never change after that.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class ProgressBinding extends ViewDataBinding  {

    public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    public final android.widget.TextView titleText;
    public final android.widget.ProgressBar progressBar;
    public final android.widget.TextView messageText;
    public final android.widget.TextView percentText;
    public final android.widget.Button startButton;
    public final ToolbarBinding toolbarBinding;

    /**
     * Each view argument is stored in its like-named field; the first three arguments go to
     * ViewDataBinding unchanged.
     */
    protected ProgressBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.constraintlayout.widget.ConstraintLayout rootLayout
        , android.widget.TextView titleText
        , android.widget.ProgressBar progressBar
        , android.widget.TextView messageText
        , android.widget.TextView percentText
        , android.widget.Button startButton
        , ToolbarBinding toolbarBinding
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.rootLayout = rootLayout;
        this.titleText = titleText;
        this.progressBar = progressBar;
        this.messageText = messageText;
        this.percentText = percentText;
        this.startButton = startButton;
        this.toolbarBinding = toolbarBinding;
    }
}
