/*
 * Builds the command packets for the LedFrame protocol, which LightProtocol.Detector picks in its
 * first pass when a characteristic matches commands.getServiceUuid. encode turns a tube's state
 * into one 15-byte status frame and reads step timing from DeviceScheduler.INSTANCE. The Commands
 * singleton holds the characteristic UUIDs and the builders for the solid-colour, colour, palette
 * and animation packets. These builders read the shared DrabeVia.instance instead of taking a
 * device. Multi-byte durations and step times are written low byte first.
 */
package app.drabevia.protocol;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import app.cyvivex.DeviceScheduler;
import app.light.DrabeVia;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/** LedFrame: protocol using 15-byte command packets. */
public final class LedFrame extends LightProtocol implements ProtocolEncoder {
    /**
     * Single shared instance, since the Commands constructor is private.
     */
    public static final Commands commands = new Commands();

    
    /**
     * Builds the 15-byte command packet.
     * A single 0x03 byte is sent when the tube is not active.
     */
    @Override
    public byte[] encode(int duration, DrabeVia deviceDrabeVia) {
        if (!deviceDrabeVia.isActive()) {
            return new byte[]{0x03};
        }

        // Unlike the other encoders, brightness goes out unscaled.
        int localBrightness = deviceDrabeVia.getCurrentBrightness();
        // The scheduler's base value wins when it is positive. Otherwise the step time comes from
        // the shared DrabeVia.instance state, not from the device passed in.
        int stepDuration = DeviceScheduler.INSTANCE.getStepDuration(DeviceScheduler.INSTANCE.getBaseValue() > 0 ? DeviceScheduler.INSTANCE.getBaseValue() : DrabeVia.instance.getState());
        byte frameType;
        // A positive duration gives 0x01 for Blink and 0x00 for any other mode. Zero or a negative
        // duration gives 0x02.
        if (duration > 0)
            frameType = deviceDrabeVia.getLedMode() == DrabeVia.LedMode.Blink ? (byte) 0x01 : 0x00;
        else
            frameType = 0x02;
        int widthByte = (deviceDrabeVia.getEffectiveLevel() * 2) + 1;
        int[] rgb = deviceDrabeVia.rgbValues(duration > 0);
        // Region 0x02 follows frame type 0x02. Otherwise colour index 0 picks 0x01 and any other
        // index picks 0x00.
        byte mainRegion = (byte) (frameType == 0x02 ? 0x02 : deviceDrabeVia.getColorIndex() == 0 ? 0x01 : 0x00);

        byte[] packet = new byte[15];
        packet[0] = 0x04;
        // Low byte first. For example, a step time of 300 gives 0x2C here and 0x01 in the next
        // byte.
        packet[1] = (byte) (stepDuration & 0xFF);
        packet[2] = (byte) ((stepDuration >> 8) & 0xFF);
        packet[3] = (byte) localBrightness;
        packet[4] = (byte) widthByte;
        packet[5] = frameType;

        packet[6] = (byte) rgb[0];
        packet[7] = (byte) rgb[1];
        packet[8] = (byte) rgb[2];
        packet[9] = mainRegion;
        // Bytes 10 to 14 are always zero in this frame.
        packet[10] = 0x00;
        packet[11] = 0x00;
        packet[12] = 0x00;
        packet[13] = 0x00;
        packet[14] = 0x00;
        return packet;
    }
    
    
    
    
     /** Service UUID */
    @Override
    public  UUID getServiceUuid() {
        // Same UUID as Commands.getServiceUuid, which is the value the detector matches.
        UUID uuid = UUID.fromString("0000FE43-8E22-4541-9D4C-21EDAE82ED19");
        Intrinsics.checkNotNullExpressionValue(uuid, "fromString(...)");
        return uuid;
    }


    /** Commands object */
    public static final class Commands {
        public UUID getNotifyUuid() {
            // Each getter parses its UUID anew on every call.
            UUID uuid = UUID.fromString("0000FE41-0000-1000-8000-00805f9b34fb");
            Intrinsics.checkNotNullExpressionValue(uuid, "fromString(...)");
            return uuid;
        }

        public UUID getWriteUuid() {
            UUID uuid = UUID.fromString("0000FE42-8E22-4541-9D4C-21EDAE82ED19");
            Intrinsics.checkNotNullExpressionValue(uuid, "fromString(...)");
            return uuid;
        }


        public UUID getServiceUuid() {
            UUID uuid = UUID.fromString("0000FE43-8E22-4541-9D4C-21EDAE82ED19");
            Intrinsics.checkNotNullExpressionValue(uuid, "fromString(...)");
            return uuid;
        }

        public List<String> getSupportedVersions() {
            // A fixed list, rebuilt on every call. getVersion returns a value that is not in this
            // list.
            return CollectionsKt.listOf(new String[]{"1.6.11", "1.6.15", "1.6.16", "1.6.17", "1.6.20", "1.6.21", "1.6.22", "1.6.24", "1.6.25"});
        }

         public String getVersion() {
            return "1.6.26";
        }

        /**  build solid color BLE command; a random palette color is used when the tube's color is black */
        public byte[] buildSolidColor(int duration) {
            DrabeVia instance = DrabeVia.instance;
            // Brightness is capped at 0x4B (75). For example, 90 is sent as 75 and 40 stays 40.
            int safeBrightness = Math.min(instance.getCurrentBrightness(), 0x4B);
            int encodedDuration = duration & 0xFF;
            // Duration is split low byte first. For example, 1000 gives 0xE8 then 0x03, and bits
            // above 16 are dropped.
            int durationHigh = duration >> 8 & 0xFF;
            int[] rgb = instance.rgbValues(true);
            // An all-zero RGB (black) is swapped for a random colour from colorsFor(true). A new
            // Random is made on each call, so repeated calls can pick different colours. This
            // fails if colorsFor returns an empty list.
            if (rgb[0] + rgb[1] + rgb[2] == 0) {
                List<int[]> colors = DrabeVia.DrabeViaColor.Companion.colorsFor(true);
                int randomIndex = (new Random()).nextInt(colors.size());
                rgb = colors.get(randomIndex);
            }

            // Flex mode only changes the header bytes 1 to 8. RGB, duration and brightness sit at
            // bytes 9 to 14 in both 15-byte forms.
            return instance.isFlexMode() ? (new byte[]{(byte) 0x05, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) rgb[0], (byte) rgb[1], (byte) rgb[2], (byte) encodedDuration, (byte) durationHigh, (byte) safeBrightness}) :
                    (new byte[]{0x05, 0x00, 0x0F, (byte) 0xFF, (byte) 0xFC, 0x00, 0x00, 0x00, 0x00, (byte) rgb[0], (byte) rgb[1], (byte) rgb[2], (byte) encodedDuration, (byte) durationHigh, (byte) safeBrightness});
        }

        /** Build color command */
        public byte[] buildColorCommand(int duration, boolean playing, int baseFlag) {
            DrabeVia instance = DrabeVia.instance;
            // baseFlag 0 caps brightness at 0x4B (75), and any other value caps it at 0x64 (100).
            // baseFlag is also sent as the last byte.
            int safeBrightness = Math.min(instance.getCurrentBrightness(), baseFlag == 0 ? 0x4B : 0x64);
            int encodedDuration = duration & 0xFF;
            int durationHigh = duration >> 8 & 0xFF;
            int[] rgb = instance.rgbValues(true);
            // Black gets the same random palette substitute as in buildSolidColor.
            if (rgb[0] + rgb[1] + rgb[2] == 0) {
                List<int[]> colors = DrabeVia.DrabeViaColor.Companion.colorsFor(true);
                int randomIndex = (new Random()).nextInt(colors.size());
                rgb = colors.get(randomIndex);
            }

            // Byte 9 carries the playing flag as 0x01 or 0x00.
            return new byte[]{0x04, (byte) encodedDuration, (byte) durationHigh, (byte) safeBrightness, 0x01, 0x03, (byte) rgb[0], (byte) rgb[1], (byte) rgb[2], (byte) (playing ? 0x01 : 0x00), 0x00, 0x00, 0x00, 0x00, (byte) baseFlag};
        }

        /** Packs the palette into frames of up to four RGB colors each. */
        public List buildColorFrames() {
            List frames = new ArrayList();
            // Each frame is 0x07, the start index, a colour count, then up to four RGB triples in
            // bytes 3 to 14. An empty palette yields no frames.
            List colLightTubes = DrabeVia.DrabeViaColor.Companion.colorsFor(false);

            for (int index = 0; index < colLightTubes.size(); ) {
                byte[] frame = new byte[15];
                frame[0] = 0x07;
                frame[1] = (byte) index;
                // The count starts at 4 and drops only when the palette runs out part way through
                // a frame. Unused slots stay zero.
                frame[2] = 0x04;
                int slot = 0;
                while (slot < 4) {
                    frame[3 + slot * 3] = (byte) ((int[]) colLightTubes.get(index))[0];
                    frame[4 + slot * 3] = (byte) ((int[]) colLightTubes.get(index))[1];
                    frame[5 + slot * 3] = (byte) ((int[]) colLightTubes.get(index))[2];
                    ++index;
                    // For example, with 10 colours the frames start at 0, 4 and 8 with counts 4, 4
                    // and 2. The start index byte wraps after 255.
                    if (index >= colLightTubes.size()) {
                        frame[2] = (byte) (slot + 1);
                        break;
                    }
                    ++slot;
                }
                frames.add(frame);
            }
            return frames;
        }


        /** Packs the animation frames two per packet; a missing second frame is filled with 0xFF. */
        public List buildAnimationPackets(int baseValue, List animation) {

            List result = new ArrayList();
            int index = 0;

            // Each 20-byte packet holds 8, baseValue, the index of its first frame and a count,
            // followed by eight bytes from each of two frames. Every frame must have at least 8
            // bytes.
            for(int size = animation.size(); index < size; index += 2) {
                byte[] firstFrame = (byte[])animation.get(index);
                int secondFlag;
                byte[] secondFrame;
                // For example, 5 frames give packets at indices 0, 2 and 4. The last one has count
                // 1 and its second half filled with 0xFF (the -1 bytes).
                if (animation.size() > index + 1) {
                    secondFrame = (byte[]) animation.get(index + 1);
                    secondFlag = 2;
                } else {
                    secondFrame = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
                    secondFlag = 1;
                }

                byte[] command = new byte[]{8, (byte) baseValue, (byte) index, (byte) secondFlag, firstFrame[0], firstFrame[1], firstFrame[2], firstFrame[3],
                    firstFrame[4], firstFrame[5], firstFrame[6], firstFrame[7], secondFrame[0], secondFrame[1], secondFrame[2],
                    secondFrame[3], secondFrame[4], secondFrame[5], secondFrame[6], secondFrame[7]};
                result.add(command);
            }

            return result;
        }

        private Commands() {}
    }
}
