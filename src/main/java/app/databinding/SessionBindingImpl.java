/*
 * Builds the binding for a session screen that includes one toolbar layout and two slider bar
 * layouts. The public constructor maps the view tree into 23 slots using the include and id
 * tables. The private constructor casts those slots into the base fields, keeps the toolbar
 * binding privately, registers all three included bindings as children and invalidates everything.
 * Later, invalidateAll, hasPendingBindings and executeBindings act on this binding's own flags
 * first and then on the toolbar, sliderPanel and sliderBar bindings, in that order.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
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

public class SessionBindingImpl extends SessionBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;

    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // 23 slots: slot 0 is the root; the toolbar is included under slot 0 and stored at slot 3;
        // one sliderbar layout each is included under slots 1 and 2 and stored at slots 4 and 5;
        // slots 6 to 22 are views found by id.
        sIncludes = new ViewDataBinding.IncludedLayouts(23);
        sIncludes.setIncludes(0, new String[]{"toolbar"}, new int[]{3}, new int[]{R.layout.toolbar} );
        sIncludes.setIncludes(1, new String[]{"sliderbar"}, new int[]{4}, new int[]{R.layout.sliderbar} );
        sIncludes.setIncludes(2, new String[]{"sliderbar"}, new int[]{5}, new int[]{R.layout.sliderbar} );
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.root_linearLayout, 6);
        sViewsWithIds.put(R.id.toolbarLayout, 7);
        sViewsWithIds.put(R.id.session_mode_group, 8);
        sViewsWithIds.put(R.id.session_radio_one, 9);
        sViewsWithIds.put(R.id.session_radio_two, 10);
        sViewsWithIds.put(R.id.session_radio_three, 11);
        sViewsWithIds.put(R.id.session_summary_text, 12);
        sViewsWithIds.put(R.id.status_text, 13);
        sViewsWithIds.put(R.id.nightButton, 14);
        sViewsWithIds.put(R.id.restartButton, 15);
        sViewsWithIds.put(R.id.helpButton, 16);
        sViewsWithIds.put(R.id.musicButton, 17);
        sViewsWithIds.put(R.id.volumeButton, 18);
        sViewsWithIds.put(R.id.colorButton, 19);
        sViewsWithIds.put(R.id.favoriteButton, 20);
        sViewsWithIds.put(R.id.actionButton, 21);
        sViewsWithIds.put(R.id.settingsButton, 22);
    }

    /**
     * All bits set at first, so the binding reads as pending until its first binding pass.
     */
    private long dirtyFlags = -1L;

    /**
     * The base class exposes only the two slider bindings, so the toolbar binding from slot 3 is
     * kept here.
     */
    @NonNull
    private final ToolbarBinding toolbarBinding;

    public SessionBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {

        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }

    private SessionBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {

        // Two local fields are declared to the base class, which places the invalidate-all bit at
        // 0x4; sliderPanel comes from slot 4 and sliderBar from slot 5.
        super(bindingComponent, root, 2,
                (LinearLayout) bindings[0],
                (SliderPanelBinding) bindings[4],
                (ImageButton) bindings[20],
                (ImageButton) bindings[19],
                (ImageButton) bindings[18],
                (ImageButton) bindings[21],
                (LinearLayout) bindings[13],
                (ImageButton) bindings[17],
                (Button) bindings[14],
                (ImageButton) bindings[15],
                (ImageButton) bindings[22],
                (ImageButton) bindings[16],
                (TextView) bindings[6],
                (RelativeLayout) bindings[1],
                (RelativeLayout) bindings[2],
                (RadioGroup) bindings[8],
                (RadioButton) bindings[10],
                (RadioButton) bindings[11],
                (RadioButton) bindings[9],
                (AppCompatCheckBox) bindings[7],
                (TextView) bindings[12],
                (SliderPanelBinding) bindings[5]);

        this.rootLayout.setTag(null);

        // Registers the slider binding from slot 4 as a child; the toolbar and the slot 5 slider
        // follow below.
        setContainedBinding(sliderPanel);

        this.toolbarBinding = (ToolbarBinding) bindings[3];
        setContainedBinding(this.toolbarBinding);

        // Slots 1 and 2 are the panels that host the included slider bars, and their plain tags
        // are cleared like the root's.
        this.topPanel.setTag(null);
        this.bottomPanel.setTag(null);

        setContainedBinding(sliderBar);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // With two local fields, the invalidate-all bit is 1 << 2 = 0x4.
            dirtyFlags = 0x4L;
        }
        toolbarBinding.invalidateAll();
        sliderPanel.invalidateAll();
        sliderBar.invalidateAll();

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
        // The checks stop at the first binding with pending work: own flags, then toolbar, then
        // sliderPanel, then sliderBar.
        if (toolbarBinding.hasPendingBindings()) {
            return true;
        }
        if (sliderPanel.hasPendingBindings()) {
            return true;
        }
        if (sliderBar.hasPendingBindings()) {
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
            // during their pass survives for the next rebind.
            dirtyFlags = 0L;
        }
        executeBindingsOn(this.toolbarBinding);
        executeBindingsOn(sliderPanel);
        executeBindingsOn(sliderBar);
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
