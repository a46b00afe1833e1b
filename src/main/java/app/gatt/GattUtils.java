/*
 * A static helper that cannot be instantiated; it scans a service's characteristics in the order
 * the service lists them.
 */
package app.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public final class GattUtils {

  /**
   * First characteristic of the service with this UUID that has all the required properties
   * (BluetoothGattCharacteristic.PROPERTY_*), or null.
   */
  public static BluetoothGattCharacteristic findCharacteristic(BluetoothGattService service, UUID uuid, int requiredProperties) {
    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
      // Every required bit must be present and extra bits are allowed: READ|NOTIFY matches
      // READ|WRITE|NOTIFY, and 0 matches any characteristic with that UUID.
      if (uuid.equals(characteristic.getUuid()) && (characteristic.getProperties() & requiredProperties) == requiredProperties) {
        return characteristic;
      }
    }
    return null;
  }

  private GattUtils() {
  }
}
