/*
 * Holds a scanned device's name, address and service UUID with a running signal-strength average.
 * updateRssi folds each reading into the average. getSmoothedRssi returns the average and restarts
 * the count, so the next reading replaces it. commitRssi copies the average to the value that
 * getLastRssi reports.
 */
package app.light;

import android.bluetooth.BluetoothDevice;

import org.jetbrains.annotations.NotNull;

public final class DeviceInfo {
  private final String name;
  private final String address;
  private final BluetoothDevice device;
  private int mSampleCount;
  private int mSmoothedRssi;
  private int mLastRssi;
  private final String serviceUuid;

  public DeviceInfo(@NotNull BluetoothDevice device, @NotNull String name, @NotNull String address, @NotNull String serviceUuid) {
    this.device = device;
    this.name = name;
    this.address = address;
    this.serviceUuid = serviceUuid;
    // Both stay -256 until a reading arrives and commitRssi runs.
    mSmoothedRssi = -256;
    mLastRssi = -256;
  }

  public final boolean isConnectable() {
    return false;
  }

  public final String getAddress() {
    return address;
  }


  @NotNull
  public final BluetoothDevice getDevice() {
    return device;
  }

  @NotNull
  public final String getName() {
    return name;
  }

  public final int getSmoothedRssi() {
    mSampleCount = 0;
    return mSmoothedRssi;
  }

  public final void updateRssi(int rssi) {
    // Zero and positive readings are ignored and do not count as samples.
    if (rssi >= 0) {
      return;
    }

    int sampleCount = mSampleCount;
    if (sampleCount != 0) {
      // Divides by the samples seen so far with this one. With an average of -70 after 1 sample,
      // a reading of -80 gives -70 + (-10)/2 = -75. Integer division truncates toward zero.
      rssi = mSmoothedRssi + (rssi - mSmoothedRssi) / (sampleCount + 1);
    }

    mSmoothedRssi = rssi;
    mSampleCount = sampleCount + 1;
  }

  public final int getLastRssi() {
    return mLastRssi;
  }

  public final void commitRssi() {
    mLastRssi = mSmoothedRssi;
  }

  @NotNull
  public final String getServiceUuid() {
    return serviceUuid;
  }
}
