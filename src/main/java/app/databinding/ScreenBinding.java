/*
 * Holds final references to a screen's two constraint layouts, two buttons, an image view, a list
 * view and three text views, plus the binding of an included toolbar, all set once by a subclass
 * constructor.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class ScreenBinding extends ViewDataBinding {

    @NonNull
    public final ConstraintLayout contentRoot;

    @NonNull
    public final Button actionButton;

    @NonNull
    public final ImageView imageView;

    @NonNull
    public final ConstraintLayout panelLayout;

    @NonNull
    public final ListView itemList;

    @NonNull
    public final TextView headerText;

    @NonNull
    public final TextView detailText;

    @NonNull
    public final TextView captionText;

    @NonNull
    public final Button confirmButton;

    public final ToolbarBinding toolbarBinding;

    /**
     * The listView parameter fills the itemList field. Unlike the view fields, the toolbarBinding
     * field has no NonNull annotation.
     */
    protected ScreenBinding(Object _bindingComponent, View _root, int _localFieldCount, 
        ConstraintLayout contentRoot, Button actionButton, ImageView imageView, ConstraintLayout panelLayout, 
        ListView listView, TextView headerText, TextView detailText, TextView captionText, 
        Button confirmButton, ToolbarBinding toolbarBinding) {

        super(_bindingComponent, _root, _localFieldCount);
        this.contentRoot = contentRoot;
        this.actionButton = actionButton;
        this.imageView = imageView;
        this.panelLayout = panelLayout;
        this.itemList = listView;
        this.headerText = headerText;
        this.detailText = detailText;
        this.captionText = captionText;
        this.confirmButton = confirmButton;
        this.toolbarBinding = toolbarBinding;
    }
}
