/*
 * Encodes commands for the pulsator protocol with the same 9-byte layout as DrabeviaProtocol. It
 * also exposes the UUIDs used to find it. LightProtocol.Detector matches uuids.getControlUuid
 * against a device's characteristics in its third pass, and getServiceUuid returns that same
 * control UUID.
 */
package app.drabevia.protocol;

import kotlin.jvm.internal.Intrinsics;

import app.light.DrabeVia;

import java.util.UUID;

public final class PulsatorProtocol extends LightProtocol implements ProtocolEncoder {

    /**
     * 9-byte command: on flag, duration high/low, RGB, LED mode, brightness scaled to 0-255, 0x0A.
     */
    @Override
    public byte[] encode(int duration, DrabeVia deviceDrabeVia) {
        // Same 2.55 scaling as DrabeviaProtocol; for example, 40 gives 102.
        int scaledBrightness = (int) (deviceDrabeVia.getCurrentBrightness() * 2.55);
        // When the tube is inactive, zero duration and zero brightness make the type byte 0x00 and
        // select rgbValues(false).
        if (!deviceDrabeVia.isActive()) {
            duration = 0;
            scaledBrightness = 0;
        }
        int durationHigh, durationLow;
        int type = duration > 0 ? 0x01 : 0x00;
        // For example, 300 gives a high byte of 1 and a low byte of 44. The byte casts keep only
        // the low 8 bits, so 65536 or more loses its top part.
        if (duration > 0) {
            durationHigh = duration / 256;
            durationLow = duration % 256;
        } else {
            durationHigh = 0;
            durationLow = 0;
        }

        int[] rgb = deviceDrabeVia.rgbValues(duration > 0);
        // The mode value is narrowed to one byte by the cast.
        byte colorMode = (byte) deviceDrabeVia.getLedMode().getValue();

        return new byte[]{(byte)type, (byte)durationHigh, (byte)durationLow, (byte)rgb[0], (byte)rgb[1], (byte)rgb[2], colorMode, (byte)scaledBrightness, (byte)0x0A};
    }
    
    
    /** Control UUID */
    @Override
    public UUID getServiceUuid() {
        return uuids.getControlUuid();
    }
    
    
    /** Uuids object */
    public static final class Uuids {
         /**
          * This value differs from the one the outer getServiceUuid returns, which is the control
          * UUID.
          */
         public UUID getServiceUuid() {
            UUID uuid = UUID.fromString("69000001-fa22-4dad-bb35-7ec198c3c351");
            Intrinsics.checkNotNullExpressionValue(uuid, "fromString(...)");
            return uuid;
        }



        /**
         * The detector's third pass compares this UUID with each characteristic. It is the same
         * string that ExtendedPulsatorProtocol.getServiceUuid returns.
         */
        public  UUID getControlUuid() {
            UUID uuid = UUID.fromString("69000002-fa22-4dad-bb35-7ec198c3c351");
            Intrinsics.checkNotNullExpressionValue(uuid, "fromString(...)");
            return uuid;
        }

        private Uuids() {}
    }

    public static final Uuids uuids = new Uuids();
}
