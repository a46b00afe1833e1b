/*
 * Binds the limiter picker layout. One mapBindings pass fills ten slots; nine go to PickerBinding,
 * and the toolbar include stays in a private field. The toolbar is registered as a child, so
 * invalidateAll marks it dirty too, hasPendingBindings checks it after this binding's own flag,
 * and executeBindings runs it after that flag is cleared. The layout has no variables or observed
 * fields.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import nl.dradato.emdr_kit.R;

public class PickerImplBinding extends PickerBinding  {

    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewIds;
    static {
        // included layouts: tag, binding index and layout id
        includes = new ViewDataBinding.IncludedLayouts(10);
        // The toolbar include sits in the root (slot 0) and takes slot 1.
        includes.setIncludes(0, new String[] {"toolbar"}, new int[] {1}, new int[] {R.layout.toolbar});
        // view ids and their binding indexes
        viewIds = new SparseIntArray();
        // stateText becomes textLimiterState, activeCheckBox becomes enableCheckBox,
        // radioGroupMode becomes modeGroup, radioButtonSeconds becomes optionOneButton and
        // radioButtonSets becomes optionTwoButton.
        viewIds.put(R.id.stateText, 2);
        viewIds.put(R.id.activeCheckBox, 3);
        viewIds.put(R.id.radioGroupMode, 4);
        viewIds.put(R.id.radioButtonSeconds, 5);
        viewIds.put(R.id.radioButtonSets, 6);
        viewIds.put(R.id.numberPickerSets, 7);
        viewIds.put(R.id.numberPickerMin, 8);
        viewIds.put(R.id.numberPickerSec, 9);
    }
    /**
     * Slot 1 holds the toolbar include's binding.
     */
    private final ToolbarBinding toolbarBinding;

    public PickerImplBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Ten slots: the root, the toolbar and eight views found by id.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 10, includes, viewIds));
    }
    private PickerImplBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There are no local fields. The slots do not follow the parameter order: minutes is 8,
        // seconds 9 and sets 7.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.TextView) bindings[2]
            , (android.widget.NumberPicker) bindings[8]
            , (android.widget.NumberPicker) bindings[9]
            , (android.widget.NumberPicker) bindings[7]
            , (android.widget.RadioGroup) bindings[4]
            , (android.widget.RadioButton) bindings[5]
            , (android.widget.RadioButton) bindings[6]
            , (androidx.appcompat.widget.AppCompatCheckBox) bindings[3]);
        // Only the root is outside viewIds, and only its tag is cleared.
        this.rootLayout.setTag(null);
        this.toolbarBinding = (ToolbarBinding) bindings[1];
        setContainedBinding(this.toolbarBinding);
        setRootTag(root);
        invalidateAll();   // requests rebind if necessary
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // This is the same lock that invalidateAll and executeBindings take to write the flag.
            if (this.dirtyFlags != 0) return true;
        }
        if (toolbarBinding.hasPendingBindings()) return true;
        return false;
    }
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 1 is 1 << 0, the bit just above zero local fields.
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
        // Clears the toolbar's pending work in the same pass as this binding.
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
