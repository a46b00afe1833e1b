/*
 * Holds final references to a list screen's root, RecyclerView, empty-state label and included
 * toolbar binding, which a subclass fills once through the protected constructor.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class ListBinding extends ViewDataBinding  {

    public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    public final androidx.recyclerview.widget.RecyclerView recyclerView;
    public final android.widget.TextView emptyView;
    public final ToolbarBinding toolbarBinding;

    /**
     * The arguments map one to one onto the like-named fields; the first three go to
     * ViewDataBinding unchanged.
     */
    protected ListBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.constraintlayout.widget.ConstraintLayout rootLayout
        , androidx.recyclerview.widget.RecyclerView recyclerView
        , android.widget.TextView emptyView
        , ToolbarBinding toolbarBinding
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.rootLayout = rootLayout;
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
        this.toolbarBinding = toolbarBinding;
    }
}
