/*
 * Contract for anything that supplies a service UUID and a control UUID.
 */
package app.ids;

import java.util.UUID;

public interface UuidProvider {
    UUID getServiceUuid();
    UUID getControlUuid();
}
