/*
 * Builds the flex pulsator's settings packet from the current PulsatorStimulus state and from the
 * scheduler's step duration for its intensity. getServiceUuid hands back the control UUID, so that
 * is where the packet goes. supportedVersions and getVersion are plain static values for callers;
 * nothing in this class reads them.
 */
package app.drabevia.protocol;

import app.cyvivex.DeviceScheduler;
import app.ids.UuidProvider;
import app.light.PulsatorStimulus;

import kotlin.collections.CollectionsKt;

import java.util.List;
import java.util.UUID;

/**
 * The flex pulsator: first detector pass beside LedFrame, long status packets (mode byte 2) like
 * LedFrame's. Pulses are single bytes (1 pulse, 0 stop); this packet carries the settings.
 */
public final class PulsatorFlex extends LightProtocol {
    // Its own pair beside the 69000001 family: app.ids.ServiceUuids is the firmware-update (SMP)
    // service that every kit device offers, so it cannot tell a pulsator (nor the scanner's filter).
    public static final UuidProvider uuids = new UuidProvider() {
        // Both getters parse their string on every call and return a new UUID object each time.
        public UUID getServiceUuid() { return UUID.fromString("69000006-fa22-4dad-bb35-7ec198c3c351"); }
        public UUID getControlUuid() { return UUID.fromString("69000007-fa22-4dad-bb35-7ec198c3c351"); }
    };

    /** Firmware revisions the bundled pulsator image can update (cf. LedFrame's supported versions). */
    public static final List<String> supportedVersions = CollectionsKt.listOf(new String[]{"1.2.0", "1.2.1", "1.2.2"});

    /** Version of the bundled pulsator firmware image. */
    public static String getVersion() {
        return "1.2.3";
    }

    /**
     * 9-byte settings packet (type 0x04 as in LedFrame): pulse flag, intensity and brightness in
     * percent as LedFrame writes them, RGB, then the step duration of the tempo it is sent for,
     * little-endian as in LedFrame. An inactive pulsator gets LedFrame's single 0x03.
     */
    public byte[] buildCommand(boolean value, PulsatorStimulus device) {
        if (!device.isActive()) {
            return new byte[]{0x03};
        }
        // With the random colour rgbForMode gives black: a flex pulsator picks its colours itself.
        int[] rgb = device.rgbForMode();
        int stepDuration = DeviceScheduler.INSTANCE.getStepDuration(device.getCurrentIntensity());
        // Intensity and brightness are cast straight to bytes without the 2.55 scaling of
        // PulsatorConnection. The duration goes low byte first, so 300 gives 0x2C then 0x01; bits
        // above 16 are dropped.
        return new byte[]{0x04, (byte) (value ? 0x01 : 0x00), (byte) device.getIntensityLevel(), (byte) device.getCurrentBrightness(), (byte) rgb[0], (byte) rgb[1], (byte) rgb[2], (byte) (stepDuration & 0xFF), (byte) ((stepDuration >> 8) & 0xFF)};
    }

    /** Control UUID: written, read and notified (status packets). */
    @Override
    public UUID getServiceUuid() {
        return uuids.getControlUuid();
    }
}
