/*
 * Holds final references to a pager screen's action button and ViewPager2, set once by a subclass
 * through the protected constructor; neither the root nor the toolbar is exposed here.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class PagerBinding extends ViewDataBinding  {

    public final android.widget.Button actionButton;
    public final androidx.viewpager2.widget.ViewPager2 viewPager;

    protected PagerBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.Button actionButton
        , androidx.viewpager2.widget.ViewPager2 viewPager
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.actionButton = actionButton;
        this.viewPager = viewPager;
    }
}
