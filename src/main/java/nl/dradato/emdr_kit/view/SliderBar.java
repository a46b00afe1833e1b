/*
 * Finds its four child views by id when inflation finishes and wires them. setup must come before
 * any use, since it supplies the listener and the range. The buttons and the thumb both pass
 * positions to the listener, and after each one the label is read back from the listener, so the
 * text follows the listener's state.
 */
package nl.dradato.emdr_kit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import nl.dradato.emdr_kit.R;

/**
 * Root of the sliderbar layout: a label, a minus and a plus button and a SeekBar. Positions run
 * from 0 to the max given to setup. The listener names the label and receives each position the
 * user picks.
 */
public class SliderBar extends LinearLayout {

    public interface SliderListener {
        String getLabel();

        void onValueChanged(int value);
    }

    private TextView labelView;
    private SeekBar seekBar;
    private Button minusButton;
    private Button plusButton;
    private SliderListener listener;

    public SliderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        labelView = findViewById(R.id.value_text);
        seekBar = findViewById(R.id.seek_bar);
        minusButton = findViewById(R.id.primary_button);
        plusButton = findViewById(R.id.secondary_button);
        // One step per tap through setValue, so the result is clamped: minus at 0 reports 0 again.
        minusButton.setOnClickListener(v -> setValue(seekBar.getProgress() - 1, true));
        plusButton.setOnClickListener(v -> setValue(seekBar.getProgress() + 1, true));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Changes made in code by setProgress arrive with fromUser false and are skipped,
                // so setValue notifies at most once and setup not at all.
                if (fromUser) {
                    listener.onValueChanged(progress);
                    labelView.setText(listener.getLabel());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Each step is applied in onProgressChanged while the thumb moves.
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                labelView.setText(listener.getLabel());
            }
        });
    }

    public void setup(int position, int max, SliderListener listener) {
        this.listener = listener;
        // setMax comes first, so a position up to the new max is not clamped by the old one.
        seekBar.setMax(max);
        seekBar.setProgress(position);
        labelView.setText(listener.getLabel());
    }

    /**
     * Moves the thumb, kept within 0..max. With notify the listener receives the new position
     * before the label is read again.
     */
    public void setValue(int value, boolean notify) {
        // With max 10, 12 becomes 10 and -1 becomes 0.
        int position = Math.max(0, Math.min(value, seekBar.getMax()));
        seekBar.setProgress(position);
        if (notify) {
            listener.onValueChanged(position);
        }
        // The label is refreshed even without notify.
        labelView.setText(listener.getLabel());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The buttons and the bar are children, so disabling this layout alone would leave them
        // active.
        super.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        minusButton.setEnabled(enabled);
        plusButton.setEnabled(enabled);
    }
}
