/*
 * Carries the device beside the message; toString gives "name: message" and so needs a non-null
 * device.
 */
package app.events;

import app.light.BaseLightDevice;

/**
 * A connection error of one device, sent to the device's listeners as event data.
 */
public final class DeviceError extends Exception {
  private final BaseLightDevice device;

  public DeviceError(String message, BaseLightDevice device) {
    super(message);
    this.device = device;
  }

  @Override
  public String toString() {
    return device.getName() + ": " + getMessage();
  }
}
