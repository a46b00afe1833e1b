/*
 * Builds the data binding object for an inflated layout root. A static table maps each of sixteen
 * R.layout ids to a case number from 1 to 16. getDataBinder looks the id up, checks that the root
 * view's tag reads "layout/<name>_0" for that layout, and constructs the matching binding class.
 * getLayoutId works backwards from a tag to the layout id, and collectDependencies hands over the
 * library's base-adapters mapper.
 */
package nl.dradato.emdr_kit;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.databinding.ColorPickerImplBinding;
import app.databinding.ColorSettingsBinding;
import app.databinding.CheckImplBinding;
import app.databinding.DrawerMainBinding;
import app.databinding.EditDialogImplBinding;
import app.databinding.LinearPanelBindingImpl;
import app.databinding.ListImplBinding;
import app.databinding.ListPanelBindingImpl;
import app.databinding.PagerImplBinding;
import app.databinding.PickerImplBinding;
import app.databinding.ProgressImplBinding;
import app.databinding.ScreenBindingImpl;
import app.databinding.SessionBindingImpl;
import app.databinding.SettingsBindingImpl;
import app.databinding.SliderPanelBindingImpl;
import app.databinding.ToolbarBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Keys are R.layout ids and values are the case numbers used by the switches below; capacity 16
   * matches the sixteen entries put in the static block.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(16);

  static {
    // Numbers run from 1 to 16 in the same order as layoutNames, and getLayoutId relies on that:
    // case n is layoutNames[n - 1].
    layoutIds.put(R.layout.activity_connect_device, 1);

    layoutIds.put(R.layout.activity_connect_headphone, 2);

    layoutIds.put(R.layout.activity_headphone, 3);

    layoutIds.put(R.layout.activity_light_tube, 4);

    layoutIds.put(R.layout.activity_main, 5);

    layoutIds.put(R.layout.activity_profile_edit, 6);

    layoutIds.put(R.layout.activity_profiles, 7);

    layoutIds.put(R.layout.activity_pulsators, 8);

    layoutIds.put(R.layout.activity_set_limiter, 9);

    layoutIds.put(R.layout.activity_update_device, 10);

    layoutIds.put(R.layout.activity_welcome, 11);

    layoutIds.put(R.layout.activity_whats_new, 12);

    layoutIds.put(R.layout.color_chooser_view, 13);

    layoutIds.put(R.layout.drawer_list_view, 14);

    layoutIds.put(R.layout.sliderbar, 15);

    layoutIds.put(R.layout.toolbar, 16);
  }

  /**
   * The returned list holds one entry, the base-adapters mapper from the data binding library,
   * which is the only dependency declared here.
   */
  @Override
  public List collectDependencies() {
    ArrayList list = new ArrayList(1);
    list.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return list;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get yields 0 for an id not in the table, so a foreign layout skips the tag
    // check and ends at return null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      Object tag = view.getTag();
      // A known layout must carry a tag; a null tag throws before any case is tried.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case accepts only its exact tag, e.g. case 15 needs "layout/sliderbar_0"; any other
      // tag throws IllegalArgumentException naming the layout and the tag received.
      switch(localizedLayoutId) {
        case  1: {
          if ("layout/activity_connect_device_0".equals(tag)) {
            // Binding class names don't follow layout names (activity_connect_device builds
            // ScreenBindingImpl), so the pairing has to be read from each case.
            return new ScreenBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_connect_device is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/activity_connect_headphone_0".equals(tag)) {
            return new LinearPanelBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_connect_headphone is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/activity_headphone_0".equals(tag)) {
            return new SettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_headphone is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/activity_light_tube_0".equals(tag)) {
            return new SessionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_light_tube is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/activity_main_0".equals(tag)) {
            return new DrawerMainBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/activity_profile_edit_0".equals(tag)) {
            return new EditDialogImplBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_profile_edit is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/activity_profiles_0".equals(tag)) {
            return new ListImplBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_profiles is invalid. Received: " + tag);
        }
        case  8: {
          if ("layout/activity_pulsators_0".equals(tag)) {
            return new ColorPickerImplBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_pulsators is invalid. Received: " + tag);
        }
        case  9: {
          if ("layout/activity_set_limiter_0".equals(tag)) {
            return new PickerImplBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_set_limiter is invalid. Received: " + tag);
        }
        case  10: {
          if ("layout/activity_update_device_0".equals(tag)) {
            return new ProgressImplBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_update_device is invalid. Received: " + tag);
        }
        case  11: {
          if ("layout/activity_welcome_0".equals(tag)) {
            return new CheckImplBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_welcome is invalid. Received: " + tag);
        }
        case  12: {
          if ("layout/activity_whats_new_0".equals(tag)) {
            return new PagerImplBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_whats_new is invalid. Received: " + tag);
        }
        case  13: {
          if ("layout/color_chooser_view_0".equals(tag)) {
            return new ColorSettingsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for color_chooser_view is invalid. Received: " + tag);
        }
        case  14: {
          if ("layout/drawer_list_view_0".equals(tag)) {
            return new ListPanelBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for drawer_list_view is invalid. Received: " + tag);
        }
        case  15: {
          if ("layout/sliderbar_0".equals(tag)) {
            return new SliderPanelBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for sliderbar is invalid. Received: " + tag);
        }
        case  16: {
          if ("layout/toolbar_0".equals(tag)) {
            return new ToolbarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for toolbar is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for ids not in the table, because every matched case either returns or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array yields null before the table is read.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked, and a null tag still throws.
      Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // No case is listed, so a known layout with a tag falls through to null.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  /**
   * Layout names by case number minus one, as the tags "layout/<name>_0" checked above name them.
   */
  private static final String[] layoutNames = {"activity_connect_device", "activity_connect_headphone",
      "activity_headphone", "activity_light_tube", "activity_main", "activity_profile_edit", "activity_profiles",
      "activity_pulsators", "activity_set_limiter", "activity_update_device", "activity_welcome",
      "activity_whats_new", "color_chooser_view", "drawer_list_view", "sliderbar", "toolbar"};

  @Override
  public int getLayoutId(String tag) {
    // 0 means the tag names no layout handled here.
    for (int i = 0; i < layoutNames.length; i++) {
      // The tag must match exactly; a null tag matches nothing, so the result is 0.
      if (("layout/" + layoutNames[i] + "_0").equals(tag)) {
        // Maps back from case number to layout id: the tag "layout/sliderbar_0" matches at i = 14,
        // indexOfValue(15) finds that entry, and keyAt returns R.layout.sliderbar.
        return layoutIds.keyAt(layoutIds.indexOfValue(i + 1));
      }
    }
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // No layout declares variables, so only id 0 ("_all") exists.
    return localId == 0 ? "_all" : null;
  }
}
