/*
 * Scan callback that DeviceScanner.startScan creates and registers and stopScan unregisters.
 */
package app.bluetooth;

import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Forwards sightings to DeviceScanner, skipping addresses already marked ignored. With a report
 * delay set, they arrive through onBatchScanResults.
 */
public final class ScanResultCallback extends ScanCallback {
   ScanResultCallback() {
   }

   @Override
   public void onScanFailed(int errorCode) {
      // A failure is only logged; nothing here changes DeviceScanner's state.
      Log.e("EMDR-app", "onScanFailed " + errorCode);
   }

   @Override
   public void onBatchScanResults(List<ScanResult> results) {
      Intrinsics.checkNotNullParameter(results, "results");
      for (ScanResult result : results) {
         // A nameless device joins the ignored list on its first sighting, so later batches drop
         // it before handleScanResult.
         if (DeviceScanner.getIgnoredAddresses().contains(result.getDevice().getAddress())) {
            continue;
         }

         DeviceScanner.INSTANCE.handleScanResult(result);
      }

   }

   @Override
   public void onScanResult(int callbackType, ScanResult result) {
      Intrinsics.checkNotNullParameter(result, "result");
      // Results delivered one at a time get the same filtering.
      if (!DeviceScanner.getIgnoredAddresses().contains(result.getDevice().getAddress())) {
         DeviceScanner.INSTANCE.handleScanResult(result);
      }

   }
}
