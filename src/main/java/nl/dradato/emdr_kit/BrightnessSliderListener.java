/*
 * Maps a slider index to a brightness of 5 + 5 × index percent (index 3 gives 20%) and labels the
 * slider with the current brightness.
 */
package nl.dradato.emdr_kit;

import app.light.DrabeVia;

import nl.dradato.emdr_kit.view.SliderBar;

final class BrightnessSliderListener implements SliderBar.SliderListener {

    @Override public void onValueChanged(int index) {
        DrabeVia.instance.setBrightness(5 + 5 * index);
    }

    @Override public String getLabel() {
        return "Brightness " + DrabeVia.instance.getCurrentBrightness() + '%';
    }
}
