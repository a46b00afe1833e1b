/*
 * Adds nothing to PulsatorConnection but the UUID, so this pulsator gets the same 8-byte command
 * as the others.
 */
package app.drabevia.protocol;

import kotlin.jvm.internal.Intrinsics;

import java.util.UUID;

/**
 * The pulsator found only by its name "EMDR Pulsator", counterpart of DrabeviaProtocol. It has no
 * colour light (PulsatorStimulus treats this connection as light-only).
 */
public final class PulsatorLegacyProtocol extends PulsatorConnection {

    /** Same legacy characteristic as the name-detected light tube's. */
    @Override
    public UUID getServiceUuid() {
        // Parsed anew on each call; the tests advertise this same UUID for the old name-only light
        // tube.
        UUID uuid = UUID.fromString("00002222-0000-1000-8000-00805f9b34fb");
        Intrinsics.checkNotNullExpressionValue(uuid, "fromString(...)");
        return uuid;
    }
}
