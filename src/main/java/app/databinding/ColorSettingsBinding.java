/*
 * Binds a layout whose root is a ColorChooser and holds a TextView and six buttons, passing each
 * view to the ColorChooserBinding fields. It declares no variables and watches no fields, so its
 * dirty flags only record that a rebind was requested, and executeBindings clears them.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import nl.dradato.emdr_kit.R;
import nl.dradato.emdr_kit.view.ColorChooser;

public class ColorSettingsBinding extends ColorChooserBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  /**
   * Starts with every bit set, so hasPendingBindings() reports pending changes until
   * executeBindings() clears them.
   */
  private long mDirtyFlags = -1L;

  static {
    sIncludes = null;
    // Maps each view id to its slot in the array that mapBindings fills. Slot 0 is left for the
    // root view.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.pickerColor, 1);
    sViewsWithIds.put(R.id.neutralButton, 2);
    sViewsWithIds.put(R.id.tealGreenButton, 3);
    sViewsWithIds.put(R.id.leftButton, 4);
    sViewsWithIds.put(R.id.purpleButton, 5);
    sViewsWithIds.put(R.id.orangeButton, 6);
    sViewsWithIds.put(R.id.rightButton, 7);
  }

  public ColorSettingsBinding(@NonNull final DataBindingComponent bindingComponent, @NonNull final View root) {
    // The array holds 8 slots: the root at 0 and the seven ids at 1 to 7.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, sIncludes, ColorSettingsBinding.sViewsWithIds));
  }

  private ColorSettingsBinding(final DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
      // The slots are cast in the order of the superclass constructor's parameters, so a change to
      // the id table must keep these indices in step. The root ColorChooser comes from slot 0.
      super(bindingComponent, root, 0
          , (android.widget.Button) bindings[4]
          , (android.widget.Button) bindings[2]
          , (android.widget.Button) bindings[5]
          , (android.widget.Button) bindings[7]
          , (android.widget.Button) bindings[3]
          , (android.widget.Button) bindings[6]
          , (ColorChooser) bindings[0]
          , (android.widget.TextView) bindings[1]
      );
        // Clears the tag on the root before setRootTag attaches this binding to it.
        this.colorChooser.setTag(null);
        setRootTag(root);
        // Sets a dirty flag and requests the first rebind.
        invalidateAll();
    }

  @Override
  protected void executeBindings() {
      synchronized(this) {
          this.mDirtyFlags = 0;
      }
  }

  @Override
  public boolean hasPendingBindings() {
      synchronized(this) {
          if(this.mDirtyFlags != 0) {
              return true;
          }
      }
      return false;
  }

  @Override
  public void invalidateAll() {
      synchronized(this) {
          // Sets a single bit, then calls requestRebind() outside the lock.
          this.mDirtyFlags = 1L;
      }
      this.requestRebind();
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
