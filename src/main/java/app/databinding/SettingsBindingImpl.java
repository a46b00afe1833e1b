/*
 * Builds the binding for a settings screen that includes one toolbar layout and two slider bar
 * layouts. The public constructor maps the view tree into 20 slots. The private constructor casts
 * the slots into the base fields, keeps the toolbar binding in a private field, registers all
 * three included bindings as children and invalidates everything. invalidateAll,
 * hasPendingBindings and executeBindings each handle this binding's own flags first and then visit
 * the toolbar, sliderTwo and sliderOne, always in that order.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import nl.dradato.emdr_kit.R;

public class SettingsBindingImpl extends SettingsBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // 20 slots: slot 0 is the root; the toolbar is included under slot 0 and stored at slot 3;
        // a sliderbar is included under each of slots 1 and 2 and stored at slots 4 and 5; slots 6
        // to 19 are views found by id.
        sIncludes = new ViewDataBinding.IncludedLayouts(20);
        sIncludes.setIncludes(0, new String[]{"toolbar"}, new int[]{3}, new int[]{R.layout.toolbar} );
        sIncludes.setIncludes(1, new String[]{"sliderbar"}, new int[]{4}, new int[]{R.layout.sliderbar} );
        sIncludes.setIncludes(2, new String[]{"sliderbar"}, new int[]{5}, new int[]{R.layout.sliderbar} );
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.root_linearLayout, 6);
        sViewsWithIds.put(R.id.toolbarLayout, 7);
        sViewsWithIds.put(R.id.modeGroup, 8);
        sViewsWithIds.put(R.id.radio_label_one, 9);
        sViewsWithIds.put(R.id.radio_label_two, 10);
        sViewsWithIds.put(R.id.radio_label_three, 11);
        sViewsWithIds.put(R.id.optionGroup, 12);
        sViewsWithIds.put(R.id.radio_option_one, 13);
        sViewsWithIds.put(R.id.radio_option_two, 14);
        sViewsWithIds.put(R.id.radio_option_three, 15);
        sViewsWithIds.put(R.id.radio_option_four, 16);
        sViewsWithIds.put(R.id.radio_option_five, 17);
        sViewsWithIds.put(R.id.summary_text, 18);
        sViewsWithIds.put(R.id.checkbox_layout, 19);
    }

    /**
     * All bits set at first, so the binding reads as pending until its first binding pass.
     */
    private long dirtyFlags = -1L;

    /**
     * The base class has no toolbar field, so the binding from slot 3 is held here.
     */
    @NonNull
    private final ToolbarBinding toolbarBinding;

    public SettingsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {

        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }

    private SettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {

        // Two local fields are declared to the base class, which places the invalidate-all bit at
        // 0x4; sliderOne takes slot 5 and sliderTwo takes slot 4.
        super(bindingComponent, root, 2,
            (LinearLayout) bindings[0],
            (TextView) bindings[6],
            (RelativeLayout) bindings[2],
            (RelativeLayout) bindings[1],
            (RadioGroup) bindings[8],
            (RadioGroup) bindings[12],
            (RadioButton) bindings[15],
            (RadioButton) bindings[16],
            (RadioButton) bindings[13],
            (RadioButton) bindings[14],
            (RadioButton) bindings[9],
            (RadioButton) bindings[10],
            (RadioButton) bindings[11],
            (RadioButton) bindings[17],
            (SliderPanelBinding) bindings[5],
            (AppCompatCheckBox) bindings[7],
            (AppCompatCheckBox) bindings[19],
            (TextView) bindings[18],
            (SliderPanelBinding) bindings[4]);

        this.rootLayout.setTag(null);

        this.toolbarBinding = (ToolbarBinding) bindings[3];
        setContainedBinding(this.toolbarBinding);

        // Slots 1 and 2 are the panels that host the included slider bars, and their plain tags
        // are cleared like the root's.
        this.leftPanel.setTag(null);
        this.rightPanel.setTag(null);

        setContainedBinding(sliderOne);
        setContainedBinding(sliderTwo);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // With two local fields, the invalidate-all bit is 1 << 2 = 0x4.
            dirtyFlags = 0x4L;
        }
        // Children are invalidated in the order toolbar, sliderTwo, sliderOne, the same order used
        // by hasPendingBindings and executeBindings.
        toolbarBinding.invalidateAll();
        sliderTwo.invalidateAll();
        sliderOne.invalidateAll();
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
        // Returns at the first child with pending work, so later children are not asked.
        if (toolbarBinding.hasPendingBindings()) {
            return true;
        }
        if (sliderTwo.hasPendingBindings()) {
            return true;
        }
        if (sliderOne.hasPendingBindings()) {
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
            // Own flags are cleared before the children are bound, so an invalidation raised
            // during their pass is kept.
            dirtyFlags = 0L;
        }
        executeBindingsOn(this.toolbarBinding);
        executeBindingsOn(sliderTwo);
        executeBindingsOn(sliderOne);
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
