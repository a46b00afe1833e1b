/*
 * Holds one fixed pair of service and control UUIDs as static constants and returns them through
 * UuidProvider.
 */
package app.ids;

import java.util.UUID;

public class ServiceUuids implements UuidProvider {
    /**
     * Parsed once when the class loads and shared by every instance.
     */
    public static final UUID serviceUuid=UUID.fromString("8D53DC1D-1DB7-4CD3-868B-8A527460AA84");
    public static final UUID controlUuid=UUID.fromString("DA2E7828-FBCE-4E01-AE9E-261174997C48");

    @Override
    public UUID getServiceUuid(){
       return serviceUuid;
    }
    
    @Override
    public UUID getControlUuid() { return controlUuid; }
}
