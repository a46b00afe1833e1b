/*
 * Builds the binding for a screen whose root contains an included toolbar. The public constructor
 * maps the view tree into ten slots. The private constructor casts them into the base fields,
 * registers the toolbar binding as a child and invalidates everything. After that, invalidateAll,
 * hasPendingBindings and executeBindings each handle this binding's own flag first and then
 * forward to the toolbar binding, so the toolbar is rebound together with the screen.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import nl.dradato.emdr_kit.R;

public class ScreenBindingImpl extends ScreenBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Ten slots: slot 0 is the root, slot 1 holds the toolbar binding included under slot 0,
        // and slots 2 to 9 are views looked up by id.
        sIncludes = new ViewDataBinding.IncludedLayouts(10);
        sIncludes.setIncludes(0, new String[]{"toolbar"}, new int[]{1}, new int[]{R.layout.toolbar} );
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.panel_layout, 2);
        sViewsWithIds.put(R.id.header_text, 3);
        sViewsWithIds.put(R.id.detail_text, 4);
        sViewsWithIds.put(R.id.toolbar_layout, 5);
        sViewsWithIds.put(R.id.action_button, 6);
        sViewsWithIds.put(R.id.item_list, 7);
        sViewsWithIds.put(R.id.confirm_button, 8);
        sViewsWithIds.put(R.id.caption_text, 9);
    }

    private long dirtyFlags = -1L;

    public ScreenBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {

        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }

    private ScreenBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {

        // One local field is declared to the base class, which moves the invalidate-all bit used
        // in invalidateAll up to 0x2.
        super(bindingComponent, root, 1,
            (ConstraintLayout) bindings[0],
            (Button) bindings[6],
            (ImageView) bindings[7],
            (ConstraintLayout) bindings[2],
            (ListView) bindings[8],
            (TextView) bindings[3],
            (TextView) bindings[4],
            (TextView) bindings[9],
            (Button) bindings[5],
            (ToolbarBinding) bindings[1]);

        this.contentRoot.setTag(null);

        // Uses the inherited toolbarBinding field, which the super call above filled from slot 1.
        setContainedBinding(toolbarBinding);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // With one local field, the invalidate-all bit is 1 << 1 = 0x2.
            dirtyFlags = 0x2L;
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
        // Clear flags here still count as pending while the toolbar binding has unbound work.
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
            // Cleared before the toolbar is bound, so an invalidation raised during the child's
            // pass is not lost.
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
