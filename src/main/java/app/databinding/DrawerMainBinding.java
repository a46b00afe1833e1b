/*
 * Binds the main drawer screen. One mapBindings pass fills 27 slots, and the constructor hands
 * them to MainBinding in that class's parameter order while keeping the toolbar binding and one
 * relative layout in private fields. The drawer list, slider and toolbar includes are registered
 * as children, so invalidateAll marks all three dirty along with this binding, hasPendingBindings
 * is true while any of them is dirty, and executeBindings clears this flag before running each
 * child. The layout has no variables or observed fields.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import nl.dradato.emdr_kit.R;

public class DrawerMainBinding extends MainBinding  {

    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewIds;
    static {
        // included layouts: tag, binding index and layout id
        includes = new ViewDataBinding.IncludedLayouts(27);
        // Parent slots: the drawer list include sits in slot 0 and takes slot 5, the toolbar in
        // slot 1 takes slot 3, and the sliderbar in slot 2 takes slot 4.
        includes.setIncludes(0, new String[] {"drawer_list_view"}, new int[] {5}, new int[] {R.layout.drawer_list_view});
        includes.setIncludes(1, new String[] {"toolbar"}, new int[] {3}, new int[] {R.layout.toolbar});
        includes.setIncludes(2, new String[] {"sliderbar"}, new int[] {4}, new int[] {R.layout.sliderbar});
        // view ids and their binding indexes
        viewIds = new SparseIntArray();
        // Slots 6 to 26 are found by id, and each is passed once to the parent constructor; for
        // example, limiterIcon in slot 6 is the first ImageView argument and interruptButton in
        // slot 26 is the first Button argument.
        viewIds.put(R.id.limiterIcon, 6);
        viewIds.put(R.id.textToolbarTitle, 7);
        viewIds.put(R.id.lightTubeBatteryText, 8);
        viewIds.put(R.id.devicesPanel, 9);
        viewIds.put(R.id.lightTubeIcon, 10);
        viewIds.put(R.id.ledPanel, 11);
        viewIds.put(R.id.ledSimulator, 12);
        viewIds.put(R.id.lightTubeText, 13);
        viewIds.put(R.id.lightTubeBattery, 14);
        viewIds.put(R.id.leftBatteryText, 15);
        viewIds.put(R.id.leftBattery, 16);
        viewIds.put(R.id.cableText, 17);
        viewIds.put(R.id.rightBatteryText, 18);
        viewIds.put(R.id.rightBattery, 19);
        viewIds.put(R.id.pulsatorsIcon, 20);
        viewIds.put(R.id.limiterText, 21);
        viewIds.put(R.id.headphoneIcon, 22);
        viewIds.put(R.id.headphoneText, 23);
        viewIds.put(R.id.tripleStartButton, 24);
        viewIds.put(R.id.sessionButton, 25);
        viewIds.put(R.id.interruptButton, 26);
    }
    /**
     * Slots 3 and 2 are held here because the parent constructor takes neither of them.
     */
    private final ToolbarBinding toolbarBinding;
    private final android.widget.RelativeLayout relativeRoot;

    public DrawerMainBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // 27 covers slots 0 to 26: three views outside viewIds, three includes and 21 views found
        // by id.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 27, includes, viewIds));
    }
    private DrawerMainBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two local fields go to ViewDataBinding; slot 0 is the only DrawerLayout cast, and slot 1
        // is the first LinearLayout argument.
        super(bindingComponent, root, 2
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.Button) bindings[26]
            , (android.widget.Button) bindings[25]
            , (android.widget.Button) bindings[24]
            , (android.widget.RelativeLayout) bindings[9]
            , (android.widget.RelativeLayout) bindings[11]
            , (androidx.drawerlayout.widget.DrawerLayout) bindings[0]
            , (ListPanelBinding) bindings[5]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageView) bindings[22]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ImageView) bindings[14]
            , (android.widget.ImageView) bindings[16]
            , (android.widget.ImageView) bindings[19]
            , (android.widget.ImageView) bindings[20]
            , (android.widget.LinearLayout) bindings[12]
            , (SliderPanelBinding) bindings[4]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[23]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[21]);
        // Clears the tags on the root and drawer views here, and on slot 2 below; the views found
        // by id keep their tags.
        this.rootLayout.setTag(null);
        this.drawerLayout.setTag(null);
        // The list panel is registered now; the toolbar is registered just below, once its private
        // field is set.
        setContainedBinding(this.listPanel);
        this.toolbarBinding = (ToolbarBinding) bindings[3];
        setContainedBinding(this.toolbarBinding);
        // Slot 2 is the view that holds the sliderbar include.
        this.relativeRoot = (android.widget.RelativeLayout) bindings[2];
        this.relativeRoot.setTag(null);
        setContainedBinding(this.sliderPanel);
        setRootTag(root);
        invalidateAll();   // requests rebind if necessary
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // The flag is read under the lock, and the children are asked only if this binding
            // itself is clean.
            if (this.dirtyFlags != 0) return true;
        }
        if (toolbarBinding.hasPendingBindings()) return true;
        if (sliderPanel.hasPendingBindings()) return true;
        if (listPanel.hasPendingBindings()) return true;
        return false;
    }
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 4 is 1 << 2, the bit just above the two local fields passed to the constructor.
            this.dirtyFlags = 4L;
        }
        toolbarBinding.invalidateAll();
        sliderPanel.invalidateAll();
        listPanel.invalidateAll();
        requestRebind();
    }
    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0L;
        }
        // The children run in the same order that hasPendingBindings uses: toolbar, then slider,
        // then list.
        ViewDataBinding.executeBindingsOn(toolbarBinding);
        ViewDataBinding.executeBindingsOn(sliderPanel);
        ViewDataBinding.executeBindingsOn(listPanel);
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
