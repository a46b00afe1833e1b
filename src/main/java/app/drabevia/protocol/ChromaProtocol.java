/*
 * Uses PulsatorConnection's 8-byte command unchanged and only chooses where it is written. The
 * static Uuids instance supplies the separate status UUID, parsed from its string anew on each
 * call.
 */
package app.drabevia.protocol;

import kotlin.jvm.internal.Intrinsics;

import java.util.UUID;

/**
 * Pulsator with a status characteristic (second detector pass beside ExtendedPulsatorProtocol):
 * writes like SparkProtocol, and its short status packets carry the pulse flag.
 */
public final class ChromaProtocol extends PulsatorConnection {

    @Override
    public UUID getServiceUuid() {
        // Detection keys on Uuids.getServiceUuid; commands go to the plain pulsator's control.
        return SparkProtocol.uuids.getControlUuid();
    }

    public static final class Uuids {
        // No source gives it: the status characteristic takes the number after the tube's 69000004.
        public UUID getServiceUuid() {
            UUID uuid = UUID.fromString("69000005-fa22-4dad-bb35-7ec198c3c351");
            // fromString throws on a malformed string rather than returning null.
            Intrinsics.checkNotNullExpressionValue(uuid, "fromString(...)");
            return uuid;
        }

        private Uuids() {}
    }

    public static final Uuids uuids = new Uuids();
}
