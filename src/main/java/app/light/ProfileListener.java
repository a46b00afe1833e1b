/*
 * A single callback without arguments; a listener reads the new state itself.
 */
package app.light;

/**
 * Told by BluetoothDeviceManager after every status packet it parsed.
 */
public interface ProfileListener {
  void onUpdated();
}
