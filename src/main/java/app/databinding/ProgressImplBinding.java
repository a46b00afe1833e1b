/*
 * Binds the progress layout. One mapBindings pass fills seven slots, the constructor casts them
 * into ProgressBinding's fields, and the toolbar include is registered as a child. invalidateAll
 * marks this binding and the toolbar dirty, hasPendingBindings is true while either one is dirty,
 * and executeBindings clears this flag and then runs the toolbar. The layout has no variables or
 * observed fields.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import nl.dradato.emdr_kit.R;

public class ProgressImplBinding extends ProgressBinding  {

    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewIds;
    static {
        // included layouts: tag, binding index and layout id
        includes = new ViewDataBinding.IncludedLayouts(7);
        // The toolbar include sits in the root (slot 0) and takes slot 1.
        includes.setIncludes(0, new String[] {"toolbar"}, new int[] {1}, new int[] {R.layout.toolbar});
        // view ids and their binding indexes
        viewIds = new SparseIntArray();
        // The parent's order differs from the slot order: slot 2 is titleText, 4 progressBar, 6
        // messageText, 5 percentText and 3 startButton.
        viewIds.put(R.id.updateTitle, 2);
        viewIds.put(R.id.updateButton, 3);
        viewIds.put(R.id.updateProgress, 4);
        viewIds.put(R.id.updatePercent, 5);
        viewIds.put(R.id.updateMessage, 6);
    }

    public ProgressImplBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Seven slots: the root, the toolbar and five views found by id.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, includes, viewIds));
    }
    private ProgressImplBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.TextView) bindings[2]
            , (android.widget.ProgressBar) bindings[4]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[5]
            , (android.widget.Button) bindings[3]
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
            // 2 is 1 << 1, the bit just above the one local field passed to the constructor.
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
        // Runs the toolbar's pending bindings in the same pass, after this binding's flag is
        // cleared.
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
