/*
 * Encodes an 11-byte command for the extended pulsator. It uses the DrabeviaProtocol layout plus a
 * zero byte and a width byte before the trailing 0x0A. LightProtocol.Detector finds this protocol
 * in its second pass through uuids.getServiceUuid, which is a different value from the one the
 * outer getServiceUuid returns.
 */
package app.drabevia.protocol;

import kotlin.jvm.internal.Intrinsics;

import app.light.DrabeVia;

import java.util.UUID;

public final class ExtendedPulsatorProtocol extends LightProtocol implements ProtocolEncoder {

    @Override
    public byte[] encode(int duration, DrabeVia deviceDrabeVia) {
        int scaledBrightness = (int) (deviceDrabeVia.getCurrentBrightness() * 2.55);
        // Zeroing the duration here also makes the type byte 0x00 and asks rgbValues for its off
        // colours.
        if (!deviceDrabeVia.isActive()) {
            duration = 0;
            scaledBrightness = 0;
        }
        int type = duration > 0 ? 0x01 : 0x00;
        int durationHigh = 0;
        int durationLow = 0;
        if (duration > 0) {
            // For example, 300 gives 1 and 44. Only the low 8 bits of each value survive the byte
            // casts.
            durationHigh = duration / 256;
            durationLow = duration % 256;
        }
        // Each level maps to an odd width. Level 3 gives 7 and level 0 gives 1.
        int widthByte = deviceDrabeVia.getEffectiveLevel() * 2 + 1;
        int[] rgb = deviceDrabeVia.rgbValues(duration > 0);
        byte colorMode = (byte) deviceDrabeVia.getLedMode().getValue();
        return new byte[]{(byte) type, (byte) durationHigh, (byte) durationLow, (byte) rgb[0], (byte) rgb[1], (byte) rgb[2], colorMode, (byte) scaledBrightness, 0x00, (byte) widthByte, (byte) 0x0A};
    }

    @Override
    public UUID getServiceUuid() {
        UUID uuid = UUID.fromString("69000002-fa22-4dad-bb35-7ec198c3c351");
        Intrinsics.checkNotNullExpressionValue(uuid, "fromString(...)");

        return uuid;
    }

    /**
     * Holds the UUID that the detector compares against each characteristic. Its constructor is
     * private, so the static uuids field is its only instance.
     */
    public static final class Uuids {
        public UUID getServiceUuid() {
            UUID uuid = UUID.fromString("69000004-fa22-4dad-bb35-7ec198c3c351");
            Intrinsics.checkNotNullExpressionValue(uuid, "fromString(...)");
            return uuid;
        }

        private Uuids() {}
    }

    public static final Uuids uuids = new Uuids();
}
