/*
 * Builds the binding for the slider panel layout, which includes no other layouts. The public
 * constructor maps the view tree into five slots, slot 0 being the SliderBar root and slots 1 to 4
 * the views found by id. The private constructor casts those slots into the base fields and marks
 * the binding dirty. Only a single dirty flag is tracked; invalidateAll sets it and
 * executeBindings clears it.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import nl.dradato.emdr_kit.R;
import nl.dradato.emdr_kit.view.SliderBar;

public class SliderPanelBindingImpl extends SliderPanelBinding {

    /**
     * Null because the slider panel pulls in no other layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.value_text, 1);
        sViewsWithIds.put(R.id.primary_button, 2);
        sViewsWithIds.put(R.id.secondary_button, 3);
        sViewsWithIds.put(R.id.seek_bar, 4);
    }

    /**
     * All bits set at first, so the panel reads as pending until its first binding pass.
     */
    private long dirtyFlags = -1L;

    public SliderPanelBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {

        // Five is the highest slot index, 4, plus one.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private SliderPanelBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {

        super(bindingComponent, root, 0,
                (Button) bindings[2],
                (Button) bindings[3],
                (SeekBar) bindings[4],
                (SliderBar) bindings[0],
                (TextView) bindings[1]);

        // The SliderBar is the layout root at slot 0, so its plain tag is the one cleared.
        this.sliderBar.setTag(null);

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
        synchronized (this) {
            // With no child bindings, any set bit is the only sign of pending work.
            return dirtyFlags != 0L;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void executeBindings() {
        synchronized (this) {
            // No view is written; clearing the flag completes the pass and ends the pending state.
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
