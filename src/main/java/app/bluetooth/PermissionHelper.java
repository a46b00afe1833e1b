/*
 * Chooses once, at class load, which runtime permissions Bluetooth scanning needs on the running
 * Android version, and requests any that are still missing. DeviceScanner reads this list to check
 * and explain permissions and calls checkPermissions from its dialog's OK button.
 */
package app.bluetooth;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class PermissionHelper {
   public static final PermissionHelper INSTANCE = new PermissionHelper();
   private static final List requiredPermissions;

   /**
    * Gathers every missing permission and asks for all of them in one system request with code
    * 102, whose answer reaches the activity's permission-result callback; returns true only when
    * none are missing.
    */
   private final boolean requestMissingPermissions(Activity activity) {
      List missing = new ArrayList();

      for (Object permission : requiredPermissions) {
         if (ContextCompat.checkSelfPermission(activity, (String)permission) != PackageManager.PERMISSION_GRANTED) {
            missing.add(permission);
         }
      }

      if (missing.isEmpty()) {
         return true;
      } else {
         ActivityCompat.requestPermissions(activity, (String[])missing.toArray(new String[0]), 102);
         return false;
      }
   }

   public final List getRequiredPermissions() {
      return requiredPermissions;
   }

   public final boolean checkPermissions(Activity activity) {
      Intrinsics.checkNotNullParameter(activity, "activity");
      return this.requestMissingPermissions(activity);
   }

   private PermissionHelper() {
   }

   static {
      List permissions;
      // API below 29 needs coarse location, 31 and above needs Bluetooth connect and scan, and 29
      // or 30 needs fine location; for example, API 30 yields only ACCESS_FINE_LOCATION.
      if (Build.VERSION.SDK_INT < 29) {
         permissions = CollectionsKt.listOf("android.permission.ACCESS_COARSE_LOCATION");
      } else if (Build.VERSION.SDK_INT >= 31) {
         permissions = CollectionsKt.listOf(new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"});
      } else {
         permissions = CollectionsKt.listOf("android.permission.ACCESS_FINE_LOCATION");
      }

      requiredPermissions = permissions;
   }
}
