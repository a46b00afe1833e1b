package app.contract;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.contract.a_2;

import y0.B_2;
import y0.f_2;
import y0.l_2;

/**
 * Activity result contract that maps requested permissions to their grant results.
 */
public final class RequestPermissionsContract extends a_2 {

  /**
   * Companion object.
   */
  public static final class Companion {
    private Companion() {
    }
  } // end class Companion

  public static final Companion companion = new Companion();

  @Override
  public Map<String, Boolean> a(int resultCode, Intent intent) {
    // A non-OK result, missing data and a missing array all yield the same B_2.d() result.
    if (resultCode != Activity.RESULT_OK) {
      return B_2.d();
    } // end if (result not OK)
    if (intent == null) {
      return B_2.d();
    } // end if (no result data)
    String[] permissionNames =
        intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
    int[] grantedSymbols =
        intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
    if (grantedSymbols == null || permissionNames == null) {
      return B_2.d();
    } // end if (no outcomes)
    List<Boolean> grantedList =
        new ArrayList<>(grantedSymbols.length);
    for (int symbol : grantedSymbols) {
      // Only PERMISSION_GRANTED maps to true. Every other code maps to false.
      grantedList.add((symbol == PackageManager.PERMISSION_GRANTED));
    } // end foreach grant symbol
    // Names and results are paired by index.
    return B_2.j(
        l_2.w(f_2.i(permissionNames), grantedList)
    );
  } // end method a

} // end class RequestPermissionsContract
