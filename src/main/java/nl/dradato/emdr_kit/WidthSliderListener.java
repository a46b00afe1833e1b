/*
 * Passes the slider index straight to the effect level and labels it "Width" 1 + 2 × level, so
 * level 2 reads "Width 5".
 */
package nl.dradato.emdr_kit;

import app.light.DrabeVia;

import nl.dradato.emdr_kit.view.SliderBar;

final class WidthSliderListener implements SliderBar.SliderListener {

    @Override public void onValueChanged(int index) {
        DrabeVia.instance.setEffectLevel(index);
    }

    @Override public String getLabel() {
        return "Width " + (1 + 2 * DrabeVia.instance.getEffectiveLevel());
    }
}
