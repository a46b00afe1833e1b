/*
 * Subclasses choose only the UUID. The same buildCommand serves all of them and reads the
 * pulsator's current settings on every call.
 */
package app.drabevia.protocol;

import app.light.PulsatorStimulus;

/**
 * Base of the pulsator protocols without flex pulses: the pulse mode is switched by one packet.
 */
public abstract class PulsatorConnection extends LightProtocol {

    /**
     * 8-byte command in the 9-byte light layout's style: on flag, intensity and brightness scaled
     * to 0-255, RGB, colour flag, 0x0A.
     */
    public byte[] buildCommand(boolean pulse, PulsatorStimulus device) {
        // Off, like an inactive device, is encoded with zero intensity and brightness.
        boolean on = pulse && device.isActive();
        // Percent levels become 0-255 by multiplying by 2.55, and the int cast truncates the
        // result.
        int scaledIntensity = on ? (int) (device.getIntensityLevel() * 2.55) : 0;
        int scaledBrightness = on ? (int) (device.getCurrentBrightness() * 2.55) : 0;
        int[] rgb = device.rgbForMode();
        // Byte order: 0 on flag, 1 intensity, 2-4 RGB, 5 colour flag, 6 brightness, 7 the closing
        // 0x0A.
        return new byte[]{(byte) (on ? 0x01 : 0x00), (byte) scaledIntensity, (byte) rgb[0], (byte) rgb[1], (byte) rgb[2], (byte) (device.isColorActive() ? 0x01 : 0x00), (byte) scaledBrightness, (byte) 0x0A};
    }
}
