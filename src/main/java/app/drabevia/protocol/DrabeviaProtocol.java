/*
 * Encodes a tube's state as a 9-byte command: an on flag, the duration as high and low bytes, RGB,
 * LED mode, brightness scaled by 2.55 and a trailing 0x0A. getServiceUuid names the BLE service
 * the command belongs to.
 */
package app.drabevia.protocol;

import kotlin.jvm.internal.Intrinsics;

import app.light.DrabeVia;

import java.util.UUID;

public final class DrabeviaProtocol extends LightProtocol implements ProtocolEncoder {

    @Override
    public byte[] encode(int duration, DrabeVia deviceDrabeVia) {
        int scaledBrightness = (int) (deviceDrabeVia.getCurrentBrightness() * 2.55);
        // An inactive tube forces both values to zero, so the on flag, the duration bytes and
        // rgbValues(false) all take the off path.
        if (!deviceDrabeVia.isActive()) {
            duration = 0;
            scaledBrightness = 0;
        }
        int mode = duration > 0 ? 1 : 0;
        int durationHigh = 0;
        int durationLow = 0;
        if (duration > 0) {
            // For example, 300 splits into 1 and 44. The byte casts keep only the low 8 bits, so
            // durations of 65536 or more lose their top part.
            durationHigh = duration / 256;
            durationLow = duration % 256;
        }
        int[] rgb = deviceDrabeVia.rgbValues(duration > 0);
        byte colorMode = (byte) deviceDrabeVia.getLedMode().getValue();
        return new byte[]{(byte) mode, (byte) durationHigh, (byte) durationLow, (byte) rgb[0], (byte) rgb[1], (byte) rgb[2], colorMode, (byte) scaledBrightness, (byte) 10};
    }
    
    /** BLE service UUID */
    @Override
    public UUID getServiceUuid() {
        UUID uuid = UUID.fromString("00002222-0000-1000-8000-00805f9b34fb");
        Intrinsics.checkNotNullExpressionValue(uuid, "fromString(...)");

        return uuid;
    }

}
