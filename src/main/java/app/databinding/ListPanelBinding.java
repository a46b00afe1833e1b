/*
 * Holds final references to a panel's three buttons, list view, constraint layout root and four
 * text views, each set once by a subclass constructor.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class ListPanelBinding extends ViewDataBinding {

    @NonNull
    public final Button firstButton;

    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final TextView disclaimerLink;

    @NonNull
    public final ListView leftDrawer;

    @NonNull
    public final Button secondButton;

    @NonNull
    public final Button thirdButton;

    @NonNull
    public final TextView troubleshooterLink;

    @NonNull
    public final TextView websiteLink;

    @NonNull
    public final TextView versionText;

    /**
     * Views are matched by their position in this parameter list, which follows a different order
     * from the field declarations, so a subclass must pass them in this order.
     */
    protected ListPanelBinding(Object _bindingComponent, View _root, int _localFieldCount,
        Button firstButton, Button secondButton, Button thirdButton, ListView leftDrawer, 
        ConstraintLayout rootLayout, TextView disclaimerLink, TextView troubleshooterLink, TextView websiteLink, TextView versionText) {

        super(_bindingComponent, _root, _localFieldCount);
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.leftDrawer = leftDrawer;
        this.rootLayout = rootLayout;
        this.disclaimerLink = disclaimerLink;
        this.troubleshooterLink = troubleshooterLink;
        this.websiteLink = websiteLink;
        this.versionText = versionText;
    }
}
