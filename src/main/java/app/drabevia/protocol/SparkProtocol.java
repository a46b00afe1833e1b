/*
 * Only sets the characteristic: the command comes from PulsatorConnection, and ChromaProtocol
 * writes to this same control UUID through the static uuids field. Uuids has a private
 * constructor, so that field is its only instance.
 */
package app.drabevia.protocol;

import kotlin.jvm.internal.Intrinsics;

import java.util.UUID;

/**
 * Plain pulsator of the 69000001 family (third detector pass beside PulsatorProtocol, the tube's).
 */
public final class SparkProtocol extends PulsatorConnection {

    /** Control UUID, the value the detector matches this protocol on. */
    @Override
    public UUID getServiceUuid() {
        return uuids.getControlUuid();
    }

    public static final class Uuids {
        // No source gives the pulsator's control: it takes the number after the tube's 69000002,
        // which the detector would otherwise match first as PulsatorProtocol.
        public UUID getControlUuid() {
            // Parsed anew on every call, so each caller gets a new but equal UUID.
            UUID uuid = UUID.fromString("69000003-fa22-4dad-bb35-7ec198c3c351");
            Intrinsics.checkNotNullExpressionValue(uuid, "fromString(...)");
            return uuid;
        }

        private Uuids() {}
    }

    public static final Uuids uuids = new Uuids();
}
