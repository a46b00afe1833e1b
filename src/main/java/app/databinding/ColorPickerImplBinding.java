/*
 * Binds the color picker layout. One mapBindings pass fills sixteen slots with views and included
 * bindings, and the constructor casts them into ColorPickerBinding's fields and registers the five
 * included bindings as children. After that, invalidateAll marks this binding and every child
 * dirty, hasPendingBindings is true while any of them is dirty, and executeBindings clears this
 * binding's flag and then runs each child. The layout has no variables or observed fields.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import nl.dradato.emdr_kit.R;

public class ColorPickerImplBinding extends ColorPickerBinding  {

    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewIds;
    static {
        // included layouts: tag, binding index and layout id
        includes = new ViewDataBinding.IncludedLayouts(16);
        // The first argument is the slot of the view that holds the include: the toolbar sits in
        // the root (slot 0) and takes slot 5, and the chooser sits in slot 1 and takes slot 9.
        includes.setIncludes(0, new String[] {"toolbar"}, new int[] {5}, new int[] {R.layout.toolbar});
        includes.setIncludes(1, new String[] {"color_chooser_view"}, new int[] {9}, new int[] {R.layout.color_chooser_view});
        // The three sliderbar includes share one layout and differ only in their parent slot:
        // parents 2, 3 and 4 hold slider slots 6, 7 and 8.
        includes.setIncludes(2, new String[] {"sliderbar"}, new int[] {6}, new int[] {R.layout.sliderbar});
        includes.setIncludes(3, new String[] {"sliderbar"}, new int[] {7}, new int[] {R.layout.sliderbar});
        includes.setIncludes(4, new String[] {"sliderbar"}, new int[] {8}, new int[] {R.layout.sliderbar});
        // view ids and their binding indexes
        viewIds = new SparseIntArray();
        // The views found by id take slots 10 to 15; the constructor routes activeCheckBox to
        // checkBoxFirst, colorCheckBox to checkBoxSecond and pulseCheckBox to checkBoxThird.
        viewIds.put(R.id.stateText, 10);
        viewIds.put(R.id.activeCheckBox, 11);
        viewIds.put(R.id.pulseCheckBox, 12);
        viewIds.put(R.id.previewLayout, 13);
        viewIds.put(R.id.colorCheckBox, 14);
        viewIds.put(R.id.confirmButton, 15);
    }
    /**
     * Slot 1 and the toolbar binding are kept only here, because ColorPickerBinding has no fields
     * for them.
     */
    private final android.widget.LinearLayout footerLayout;
    private final ToolbarBinding toolbarBinding;

    public ColorPickerImplBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Sixteen slots: 0 to 4 are views outside viewIds, 5 to 9 are included bindings, and 10 to
        // 15 are views found by id.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 16, includes, viewIds));
    }
    private ColorPickerImplBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There are four local fields. The slider slots are brightness 8, intensity 6 and speed 7,
        // so brightness sits in swatch one, intensity in swatch two and speed in swatch three.
        super(bindingComponent, root, 4
            , (android.widget.LinearLayout) bindings[0]
            , (SliderPanelBinding) bindings[8]
            , (android.widget.Button) bindings[15]
            , (ColorChooserBinding) bindings[9]
            , (android.widget.LinearLayout) bindings[13]
            , (SliderPanelBinding) bindings[6]
            , (android.widget.TextView) bindings[10]
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[2]
            , (android.widget.RelativeLayout) bindings[3]
            , (SliderPanelBinding) bindings[7]
            , (androidx.appcompat.widget.AppCompatCheckBox) bindings[11]
            , (androidx.appcompat.widget.AppCompatCheckBox) bindings[14]
            , (androidx.appcompat.widget.AppCompatCheckBox) bindings[12]);
        // The root, the footer and the three swatches are the views outside viewIds, and only
        // their tags are cleared; the views found by id keep their tags.
        this.rootLayout.setTag(null);
        // Registers each included binding as contained in this one, so it is linked to this
        // binding.
        setContainedBinding(this.brightnessSliderBinding);
        setContainedBinding(this.colorChooserBinding);
        setContainedBinding(this.intensitySliderBinding);
        this.toolbarBinding = (ToolbarBinding) bindings[5];
        setContainedBinding(this.toolbarBinding);
        // Slot 1 is the view that holds the color chooser include.
        this.footerLayout = (android.widget.LinearLayout) bindings[1];
        this.footerLayout.setTag(null);
        this.swatchOne.setTag(null);
        this.swatchTwo.setTag(null);
        this.swatchThree.setTag(null);
        setContainedBinding(this.speedSliderBinding);
        setRootTag(root);
        invalidateAll();   // requests rebind if necessary
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // The flag is read under the same lock that invalidateAll and executeBindings use to
            // write it; children are asked only when this flag is clear, and the first dirty child
            // ends the check.
            if (this.dirtyFlags != 0) return true;
        }
        if (toolbarBinding.hasPendingBindings()) return true;
        if (intensitySliderBinding.hasPendingBindings()) return true;
        if (speedSliderBinding.hasPendingBindings()) return true;
        if (brightnessSliderBinding.hasPendingBindings()) return true;
        if (colorChooserBinding.hasPendingBindings()) return true;
        return false;
    }
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 16 is 1 << 4, the bit just above the four local fields passed to the constructor.
            this.dirtyFlags = 16L;
        }
        toolbarBinding.invalidateAll();
        intensitySliderBinding.invalidateAll();
        speedSliderBinding.invalidateAll();
        brightnessSliderBinding.invalidateAll();
        colorChooserBinding.invalidateAll();
        requestRebind();
    }
    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0L;
        }
        // The children run in the same order that hasPendingBindings checks them, after this
        // binding's flag is cleared.
        ViewDataBinding.executeBindingsOn(toolbarBinding);
        ViewDataBinding.executeBindingsOn(intensitySliderBinding);
        ViewDataBinding.executeBindingsOn(speedSliderBinding);
        ViewDataBinding.executeBindingsOn(brightnessSliderBinding);
        ViewDataBinding.executeBindingsOn(colorChooserBinding);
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
