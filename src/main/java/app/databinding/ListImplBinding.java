/*
 * Binds the list layout. It finds the root, the list, the empty label and the toolbar include in
 * one mapBindings pass, passes them to ListBinding, and registers the toolbar as a child, so that
 * invalidating, checking or running this binding also reaches the toolbar. The layout has no
 * variables or observed fields.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import nl.dradato.emdr_kit.R;

public class ListImplBinding extends ListBinding  {

    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewIds;
    static {
        // included layouts: tag, binding index and layout id
        includes = new ViewDataBinding.IncludedLayouts(4);
        // The toolbar include sits in the root (slot 0) and takes slot 1.
        includes.setIncludes(0, new String[] {"toolbar"}, new int[] {1}, new int[] {R.layout.toolbar});
        // view ids and their binding indexes
        viewIds = new SparseIntArray();
        // profileList becomes recyclerView, and profilesEmptyText becomes emptyView.
        viewIds.put(R.id.profileList, 2);
        viewIds.put(R.id.profilesEmptyText, 3);
    }

    public ListImplBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Four slots: the root, the toolbar, the list and the empty label.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, includes, viewIds));
    }
    private ListImplBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (ToolbarBinding) bindings[1]);
        // Only the root is outside viewIds, and only its tag is cleared.
        this.rootLayout.setTag(null);
        setContainedBinding(this.toolbarBinding);
        setRootTag(root);
        invalidateAll();   // requests rebind if necessary
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // The flag is read under the lock that guards every write to it.
            if (this.dirtyFlags != 0) return true;
        }
        if (toolbarBinding.hasPendingBindings()) return true;
        return false;
    }
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 2 is 1 << 1, the bit just above the single local field passed to the constructor.
            this.dirtyFlags = 2L;
        }
        toolbarBinding.invalidateAll();
        requestRebind();
    }
    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0L;
        }
        // Runs the toolbar's pending bindings right after this binding's own flag is cleared.
        ViewDataBinding.executeBindingsOn(toolbarBinding);
    }

    // dirty flag
    private long dirtyFlags = -1;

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
