/*
 * Binds the pager layout. One mapBindings pass fills four slots; the button and the pager go to
 * PagerBinding, while the root and the toolbar binding stay in private fields. The toolbar is
 * registered as a child, so invalidateAll, hasPendingBindings and executeBindings each reach it
 * after handling this binding's own dirty flag.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import nl.dradato.emdr_kit.R;

public class PagerImplBinding extends PagerBinding  {

    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewIds;
    static {
        // included layouts: tag, binding index and layout id
        includes = new ViewDataBinding.IncludedLayouts(4);
        // The toolbar include sits in the root (slot 0) and takes slot 1.
        includes.setIncludes(0, new String[] {"toolbar"}, new int[] {1}, new int[] {R.layout.toolbar});
        // view ids and their binding indexes
        viewIds = new SparseIntArray();
        // whatsNewPager becomes viewPager and nextButton becomes actionButton; the parent takes
        // the button first, so slot 3 comes before slot 2 in the call below.
        viewIds.put(R.id.whatsNewPager, 2);
        viewIds.put(R.id.nextButton, 3);
    }
    /**
     * Slot 0 is kept here because PagerBinding has no root field.
     */
    private final android.widget.LinearLayout rootContainer;
    private final ToolbarBinding toolbarBinding;

    public PagerImplBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, includes, viewIds));
    }
    private PagerImplBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[3]
            , (androidx.viewpager2.widget.ViewPager2) bindings[2]);
        this.toolbarBinding = (ToolbarBinding) bindings[1];
        setContainedBinding(this.toolbarBinding);
        this.rootContainer = (android.widget.LinearLayout) bindings[0];
        // The root is outside viewIds, so its tag is cleared.
        this.rootContainer.setTag(null);
        setRootTag(root);
        invalidateAll();   // requests rebind if necessary
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // The flag is read under the lock, and the toolbar is asked only when this flag is
            // clear.
            if (this.dirtyFlags != 0) return true;
        }
        if (toolbarBinding.hasPendingBindings()) return true;
        return false;
    }
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 1 is 1 << 0, because zero local fields are passed to the constructor.
            this.dirtyFlags = 1L;
        }
        toolbarBinding.invalidateAll();
        requestRebind();
    }
    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0L;
        }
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
