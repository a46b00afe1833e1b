/*
 * Holds final references to a toolbar and the two buttons, icon image and two text views inside
 * it, set once by a subclass constructor; the screen, session, settings and linear panel bindings
 * each hold one of these for their included toolbar.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

/**
 * Toolbar with an icon and title.
 */
public abstract class ToolbarBinding extends ViewDataBinding {

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final Button closeButton;

    @NonNull
    public final Button helpButton;

    @NonNull
    public final ImageView iconImageView;

    @NonNull
    public final TextView titleTextView;

    @NonNull
    public final TextView subtitleTextView;

    /**
     * Views are matched by their position in this list, which places both buttons before the image
     * and text views.
     */
    protected ToolbarBinding(Object _bindingComponent, View _root, int _localFieldCount, 
        Toolbar toolbar, Button closeButton, Button helpButton, ImageView iconImageView, 
        TextView titleTextView, TextView subtitleTextView) {

        super(_bindingComponent, _root, _localFieldCount);
        this.toolbar = toolbar;
        this.closeButton = closeButton;
        this.helpButton = helpButton;
        this.iconImageView = iconImageView;
        this.titleTextView = titleTextView;
        this.subtitleTextView = subtitleTextView;
    }
}
