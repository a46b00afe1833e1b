package ble.protocol;

public enum ConnectionType {
  /**
   * Plain BLE.
   */
  BLE,
  /**
   * CoAP over BLE.
   */
  COAP_BLE,
  /**
   * CoAP over UDP.
   */
  COAP_UDP;

  /**
   * Both CoAP variants carry the header inside the map. Only BLE prepends it.
   */
  public boolean isCoap() {
    return this == COAP_BLE || this == COAP_UDP;
  }
}
