/*
 * Builds the binding for a layout whose root holds an included toolbar layout and two text views.
 * The public constructor maps the view tree into a four-slot array using the static include and id
 * tables. The private constructor casts each slot to its field, registers the toolbar binding as a
 * child and marks everything dirty. invalidateAll, hasPendingBindings and executeBindings each
 * handle this binding's own dirty flags first and then pass the same call on to the toolbar
 * binding.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import nl.dradato.emdr_kit.R;

public class LinearPanelBindingImpl extends LinearPanelBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Four slots: slot 0 is the root, slot 1 holds the toolbar binding included under the
        // root, and slots 2 and 3 are the two views looked up by id.
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        sIncludes.setIncludes(0, new String[]{"toolbar"}, new int[]{1}, new int[]{R.layout.toolbar} );
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.label_text, 2);
        sViewsWithIds.put(R.id.panel_value_text, 3);
    }

    /**
     * Starts with every bit set, so the binding reports pending work even before the constructor's
     * invalidateAll narrows the value to one bit.
     */
    private long dirtyFlags = -1L;

    @NonNull
    private final ToolbarBinding toolbarBinding;

    public LinearPanelBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {

        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private LinearPanelBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {

        super(bindingComponent, root, 0,
            (LinearLayout) bindings[0],
            (TextView) bindings[2],
            (TextView) bindings[3]);

        this.containerLayout.setTag(null);

        // The base class has no field for the toolbar, so its binding is kept here, taken from
        // slot 1.
        this.toolbarBinding = (ToolbarBinding) bindings[1];
        setContainedBinding(this.toolbarBinding);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // With zero local fields passed to super, the invalidate-all bit is bit 0, which is 1
            // << 0 = 0x1.
            dirtyFlags = 0x1L;
        }
        toolbarBinding.invalidateAll();

        requestRebind();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0L) {
                return true;
            }
        }
        // Even when this binding's own flags are clear, unbound work in the toolbar still counts
        // as pending.
        if (toolbarBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Flags are cleared under the lock before the toolbar is bound, so an invalidation
            // raised while the child is binding sets a fresh flag instead of being wiped out.
            dirtyFlags = 0L;
        }
        executeBindingsOn(this.toolbarBinding);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables, so none is set.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable field is bound, so no change needs a rebind.
        return false;
    }
}
