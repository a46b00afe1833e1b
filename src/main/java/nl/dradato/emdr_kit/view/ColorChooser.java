/*
 * Wires every Button in the inflated tree, however deeply nested, once inflation finishes. setup
 * and a tap both go through mark, which walks the same tree. A tap redraws the choice first and
 * then calls the listener, so setOnCheckedChangeListener has to be called before the user can tap.
 */
package nl.dradato.emdr_kit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Root of the color_chooser_view layout. Each colour button carries its position as its tag; the
 * chosen one is drawn opaque, the others faded, and a tap reports the position to the listener.
 */
public class ColorChooser extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(int position);
    }

    private OnCheckedChangeListener listener;

    public ColorChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the layout's children exist, so the walk finds every button.
        bindButtons(this);
    }

    private void bindButtons(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) {
                child.setOnClickListener(v -> {
                    // Every button's tag must be a whole-number string such as "2", or parseInt
                    // throws.
                    int position = Integer.parseInt(v.getTag().toString());
                    setup(position);
                    listener.onCheckedChanged(position);
                });
            } else if (child instanceof ViewGroup) {
                bindButtons((ViewGroup) child);
            }
        }
    }

    /** Marks the button whose tag equals position as the chosen one. */
    public void setup(int position) {
        mark(this, position);
    }

    private void mark(ViewGroup group, int position) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) {
                // setup(2) makes the button tagged "2" selected and fully opaque and fades the
                // rest to 0.35; a position that no tag carries fades every button.
                boolean chosen = Integer.parseInt(child.getTag().toString()) == position;
                child.setSelected(chosen);
                child.setAlpha(chosen ? 1.0f : 0.35f);
            } else if (child instanceof ViewGroup) {
                mark((ViewGroup) child, position);
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }
}
