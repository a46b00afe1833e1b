/*
 * Timer task that restartScanTimer schedules; when it fires, it ends the scan by calling stopScan
 * on the Timer's thread.
 */
package app.bluetooth;

import java.util.TimerTask;

public final class ScanTimeoutTask extends TimerTask {
   @Override
   public void run() {
      DeviceScanner.INSTANCE.stopScan();
   }

   ScanTimeoutTask() {
   }
}
