/*
 * Binds the check layout by finding its five views in one pass of mapBindings and handing them to
 * CheckBinding. The layout has no variables or observed fields, so binding state is only a dirty
 * flag: invalidateAll sets it, hasPendingBindings reads it and executeBindings clears it, all
 * under the same lock.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import nl.dradato.emdr_kit.R;

public class CheckImplBinding extends CheckBinding  {

    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewIds;
    static {
        includes = null;
        // view ids and their binding indexes
        viewIds = new SparseIntArray();
        // Slot 0 is the root, and ids fill slots 1 to 4: welcomeIcon becomes iconView, welcomeText
        // labelText, welcomeCheckBox checkBox and welcomeButton actionButton.
        viewIds.put(R.id.welcomeIcon, 1);
        viewIds.put(R.id.welcomeText, 2);
        viewIds.put(R.id.welcomeCheckBox, 3);
        viewIds.put(R.id.welcomeButton, 4);
    }

    public CheckImplBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // The array size 5 covers slots 0 through 4 used below.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, includes, viewIds));
    }
    private CheckImplBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.Button) bindings[4]
            , (android.widget.CheckBox) bindings[3]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]);
        // Only the root is outside viewIds, and only its tag is cleared here.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();   // requests rebind if necessary
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) return true;
        }
        return false;
    }
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 1 is 1 << 0, the bit just above the zero local fields passed to the constructor.
            this.dirtyFlags = 1L;
        }
        requestRebind();
    }
    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0L;
        }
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
