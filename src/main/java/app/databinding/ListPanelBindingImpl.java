/*
 * Builds the binding for a layout that includes no other layouts. The public constructor maps the
 * view tree into nine slots, with slot 0 as the root and slots 1 to 8 found through the id table.
 * The private constructor casts those slots into the base class fields and marks the binding
 * dirty. Having no variables, observed fields or child bindings, it tracks only one dirty flag,
 * which invalidateAll sets and executeBindings clears.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import nl.dradato.emdr_kit.R;

public class ListPanelBindingImpl extends ListPanelBinding {

    /**
     * Null because this layout pulls in no other layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.first_button, 1);
        sViewsWithIds.put(R.id.second_button, 2);
        sViewsWithIds.put(R.id.third_button, 3);
        sViewsWithIds.put(R.id.title_text, 4);
        sViewsWithIds.put(R.id.footer_text, 5);
        sViewsWithIds.put(R.id.body_text, 6);
        sViewsWithIds.put(R.id.subtitle_text, 7);
        sViewsWithIds.put(R.id.list_view, 8);
    }

    /**
     * All bits set at first, so hasPendingBindings is true before the constructor's invalidateAll
     * runs.
     */
    private long dirtyFlags = -1L;

    public ListPanelBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {

        // Nine is the highest slot index, 8, plus one.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }

    private ListPanelBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {

        super(bindingComponent, root, 0,
            (Button) bindings[7],
            (Button) bindings[8],
            (Button) bindings[2],
            (ListView) bindings[3],
            (ConstraintLayout) bindings[0],
            (TextView) bindings[4],
            (TextView) bindings[1],
            (TextView) bindings[5],
            (TextView) bindings[6]);

        // Clears the root layout's plain tag once the view tree has been mapped.
        this.rootLayout.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPendingBindings() {
        // With no child bindings, pending work means only that a bit is still set here.
        synchronized (this) {
            return dirtyFlags != 0L;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void executeBindings() {
        // Nothing is written to the views; clearing the flag is the whole binding pass, and
        // afterwards hasPendingBindings returns false.
        synchronized (this) {
            dirtyFlags = 0L;
        }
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
