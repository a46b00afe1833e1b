/*
 * Holds final references to a main screen's views and is filled once by a subclass constructor.
 * The views are a drawer layout, two linear layouts, two relative layouts, three buttons, seven
 * image views and eight text views. It also holds the bindings of an included slider panel and
 * list panel.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

public abstract class MainBinding extends ViewDataBinding {

    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final Button buttonInterrupt;

    @NonNull
    public final Button secondButton;

    @NonNull
    public final ImageView iconOne;

    @NonNull
    public final ImageView iconTwo;

    @NonNull
    public final TextView labelThree;

    @NonNull
    public final Button thirdButton;

    @NonNull
    public final RelativeLayout leftPanel;

    @NonNull
    public final RelativeLayout rightPanel;

    @NonNull
    public final ImageView iconSeven;

    @NonNull
    public final TextView labelOne;

    @NonNull
    public final ImageView iconThree;

    @NonNull
    public final TextView labelTwo;

    @NonNull
    public final ImageView iconFive;

    @NonNull
    public final ImageView iconSix;

    @NonNull
    public final TextView labelFour;

    @NonNull
    public final ImageView iconFour;

    @NonNull
    public final TextView labelFive;

    @NonNull
    public final LinearLayout footerLayout;

    @NonNull
    public final TextView labelSeven;

    @NonNull
    public final TextView labelSix;

    @NonNull
    public final TextView labelEight;

    /**
     * The drawer layout comes from the androidx drawer library, unlike the framework widget
     * fields.
     */
    @NonNull
    public final DrawerLayout drawerLayout;

    /**
     * This field and listPanel are the only fields without a NonNull annotation.
     */
    public final SliderPanelBinding sliderPanel;

    public final ListPanelBinding listPanel;

    /**
     * Arguments are matched by position: listPanel sits between drawerLayout and the icons, and
     * sliderPanel sits after footerLayout, an order unlike the field declarations.
     */
    protected MainBinding(Object _bindingComponent, View _root, int _localFieldCount, 
        LinearLayout rootLayout, Button buttonInterrupt, Button secondButton, Button thirdButton, 
        RelativeLayout leftPanel, RelativeLayout rightPanel, DrawerLayout drawerLayout, ListPanelBinding listPanel, 
        ImageView iconOne, ImageView iconTwo, ImageView iconThree, ImageView iconFour, ImageView iconFive, 
        ImageView iconSix, ImageView iconSeven, LinearLayout footerLayout, SliderPanelBinding sliderPanel, 
        TextView labelOne, TextView labelTwo, TextView labelThree, TextView labelFour, TextView labelFive, 
        TextView labelSix, TextView labelSeven, TextView labelEight) {

        // The base constructor runs before any field below is assigned.
        super(_bindingComponent, _root, _localFieldCount);
        this.rootLayout = rootLayout;
        this.buttonInterrupt = buttonInterrupt;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.leftPanel = leftPanel;
        this.rightPanel = rightPanel;
        this.drawerLayout = drawerLayout;
        this.listPanel = listPanel;
        this.iconOne = iconOne;
        this.iconTwo = iconTwo;
        this.iconThree = iconThree;
        this.iconFour = iconFour;
        this.iconFive = iconFive;
        this.iconSix = iconSix;
        this.iconSeven = iconSeven;
        this.footerLayout = footerLayout;
        this.sliderPanel = sliderPanel;
        this.labelOne = labelOne;
        this.labelTwo = labelTwo;
        this.labelThree = labelThree;
        this.labelFour = labelFour;
        this.labelFive = labelFive;
        this.labelSix = labelSix;
        this.labelSeven = labelSeven;
        this.labelEight = labelEight;
    }
}
