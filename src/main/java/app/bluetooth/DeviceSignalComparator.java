/*
 * Two-argument function that getDevices uses to sort DeviceInfo records by their last RSSI, higher
 * values first.
 */
package app.bluetooth;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.light.DeviceInfo;

// Orders devices by strongest signal first
final class DeviceSignalComparator extends Lambda implements Function2 {
   public static final DeviceSignalComparator INSTANCE = new DeviceSignalComparator();

   DeviceSignalComparator() {
      super(2);
   }

   public final Integer invoke(DeviceInfo deviceA, DeviceInfo deviceB) {
      Intrinsics.checkNotNullParameter(deviceA, "deviceA");
      Intrinsics.checkNotNullParameter(deviceB, "deviceB");
      // Example: RSSI -50 against -70 gives -1, so the -50 device comes first; equal values give
      // 0.
      return (deviceA.getLastRssi() > deviceB.getLastRssi()) ? -1 : ((deviceA.getLastRssi() < deviceB.getLastRssi()) ? 1 : 0);
   }

   /**
    * Generic entry point that casts both arguments to DeviceInfo and uses the typed comparison.
    */
   @Override
   public Object invoke(Object deviceA, Object deviceB) {
      return invoke((DeviceInfo)deviceA, (DeviceInfo)deviceB);
   }
}
